package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Refraction.RefractionManager;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.Picking.RefractionModeComboBox;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickerWorker3
    extends EnsembleWorker_Base
    implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener  {

    protected Ensemble      outputEnsemble = null;
    protected float []      pickValues = null;
    protected LinearLayoutWidget layoutWidget;
    protected JTextField    amountField, pickNameField;
    protected RefractionModeComboBox pickWidget;
    protected JCheckBox     limitCheck, rangeCheck;
    protected JComboBox<String> limitCombo;
    protected JButton       actionButton;
    protected JCheckBox     enabledCheck, filterCheck;
    protected JTextField    rangeField, filterMinField, filterMaxField;
    
    protected String columnTitle = strings[43];

    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[52];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        outer: while (true) {
            int key = 38;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (pass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u001b';
                                position = -1;
                                break;
                        }
                        key = 88;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 102;
                            break;
                        case 1:
                            mask = 12;
                            break;
                        case 2:
                            mask = 113;
                            break;
                        case 3:
                            mask = 96;
                            break;
                        case 4:
                            mask = 33;
                            break;
                        case 5:
                            mask = 88;
                            break;
                        default:
                            mask = 20;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public PickerWorker3() {
        try {
        	configurable = true;
            displayName = strings[24];
            internalName = strings[14];
            groupName = strings[10];
            visible = true;
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public String uniqueID() { return strings[41]; }
    
    // Manage Parameter Layout Widget

    public void handleParameterWidgetChanged(Object source) {            
        try { saveParameters(true); } catch(Exception e) { ExceptionMonitor.add(e); }
    }
    
    @Override
    public void getParametersFromWidget() {
        try {
            if (layoutWidget == null) return;
            saveParameters(false); 
        }
        catch(Exception e) { ExceptionMonitor.add(e); }        
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }    
    
    @Override
    public JComponent editorWidget() throws Exception {
        int            p = PickerWorker4.getOffset();
        
        try {
            GridLayoutWidget    grid;

            if (layoutWidget == null) {
                RefractionProject r = RefractionProject.instance();
                boolean active = r.isActive();
                
                
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                
                JLabel titleLabel = new JLabel(strings[30]);
                titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                
                double pickAmount = params.double_get(strings[40], 0.0);
                pickNameField = new JTextField(strings[21]);
                pickNameField.addActionListener(this);
                pickNameField.setEnabled(false);
                
                amountField = new JTextField(Double.toString(pickAmount));
                amountField.addActionListener(this);
                
                pickWidget = new RefractionModeComboBox();
                pickWidget.getListeners().addListener(this);

                limitCheck = new JCheckBox(strings[39]);
                limitCheck.addActionListener(this);
                
				limitCombo = new JComboBox<>();
	                
	            limitCombo.addItem(strings[44]);
	            int i = 1;
	            while (true) {
	                if (i < 10) {
	                    try {
	                        limitCombo.addItem( String.format(strings[42], Integer.valueOf(i)) );
	                        ++i;
	                        if (p == 0) break;
	                        if (p != 0) continue;
	                    }
	                    catch (Exception e) { throw e; }
	                }
	
	                int limitItem = params.int_get(strings[13], 0);
	                limitItem = Math.max(limitItem, 0);
	                limitItem = Math.min(limitItem, 6);
	
	                limitCombo.setSelectedIndex(limitItem);
	                limitCombo.addItemListener(this);
	                break;
	            }
                

                limitCheck.setSelected(  params.bool_get( strings[36],false));
                
                rangeCheck = new JCheckBox(strings[50]);
                rangeCheck.addActionListener(this);
                rangeCheck.setSelected(params.bool_get(strings[45], false));

                rangeField = new JTextField();
                rangeField.addActionListener(this);
                
                rangeField.setText(strings[9]);
                if (params.double_exists(strings[2])) {
                    double pickRange = params.double_get(strings[2], 100.0);
                    rangeField.setText(Double.toString(pickRange));
                }
                
                grid = layoutWidget.createGridLayoutWidget(3, 0);
                int row = 0;
                
                grid.addSimple(row++, new JLabel(strings[12]), pickNameField);
                
                grid.addSimple(row++, new JLabel(strings[28]), pickWidget);
                
                grid.addSimple(row++, new JLabel(strings[15]), amountField);

                boolean enabled = params.bool_get(strings[23], true);
                enabledCheck = new JCheckBox(strings[4]);
                layoutWidget.addComponent(enabledCheck, 0);
                enabledCheck.setSelected(enabled);
                enabledCheck.addActionListener(this);

                layoutWidget.addHorzPair(limitCheck, 0, limitCombo, 10);
                limitCombo.setEnabled(limitCheck.isSelected());
                
                layoutWidget.addHorzPair(rangeCheck, 0, rangeField, 10);
                rangeField.setEditable(rangeCheck.isSelected());
                rangeField.setEnabled(rangeCheck.isSelected());
                
                layoutWidget.createGapLabel(20);
                GridLayoutWidget gridFilter = layoutWidget.createGridLayoutWidget(0, strings[3], 0);
                row = 0;
                filterCheck = new JCheckBox(strings[48]);
                filterCheck.setSelected(params.bool_get(strings[29], false));
                gridFilter.addComponent(filterCheck, row, 1, 1.0, 10.0);
                ++row;
                
                filterMinField = new JTextField( params.string_get(strings[46], ""));
                filterMaxField = new JTextField( params.string_get(strings[22], strings[33]));
                gridFilter.addSimple(row++, new JLabel(strings[17]), filterMinField);
                gridFilter.addSimple(row++, new JLabel(strings[1]), filterMaxField);
                
                String buttonText = "";
                if (active) {
					buttonText = strings[25];
					if (p == 0) {
						buttonText = strings[6];
					}
                }
                else {
                    buttonText = strings[6];
                }
                actionButton = layoutWidget.createButton(buttonText, this, 0);
                layoutWidget.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(layoutWidget, -2, null, true);
                
            }
            return layoutWidget;
        }
        catch (Exception e) { 
            ExceptionMonitor.add(e); 
            throw e;
        }
    }

	public void handleGenericObjectListener(Object source, Object target) {
		try {
            if (source != pickWidget) return;
            
            if (RefractionManager.get().changed) broadcast(this, strings[34]);
            
		}
		catch (Exception e) { ExceptionMonitor.add(e);  }
	}    

	public void markDirty() {
		try { params.bool_put(strings[5], true);     }
		catch (Exception e) { ExceptionMonitor.add(e); }
	}
    
    protected void saveParameters(boolean broadcast) {
        try {
            if (layoutWidget == null) return;
            
            double pickAmount = Tools_Widget.extractDouble(amountField, 0, -200000, 200000);
            params.double_put(strings[37], pickAmount);
            params.string_put(strings[0],pickNameField.getText());
            params.bool_put(strings[35], enabledCheck.isSelected());
            params.bool_put(strings[32], limitCheck.isSelected());
            params.int_put(strings[31], limitCombo.getSelectedIndex());
            limitCombo.setEnabled(  limitCheck.isSelected());
            double pickRange = Tools_Widget.extractDouble(rangeField, 100, 0, 200000);
            
			try {
				params.bool_put(strings[51], rangeCheck.isSelected());
				params.double_put(strings[26], pickRange);
				rangeField.setEditable( rangeCheck.isSelected());
				rangeField.setEnabled( rangeCheck.isSelected());
				params.bool_put(strings[8], filterCheck.isSelected());
				double fMin = Tools_Widget.extractDouble(filterMinField, 0, 0, 1000000);
				params.double_put(strings[38], fMin);
				double fMax = Tools_Widget.extractDouble(filterMaxField, 0, 0, 1000000);
				params.double_put(strings[18], fMax);
				if (broadcast) {
					this.broadcast(this, strings[49]);
				}
			}
			catch (Exception e) {
				throw e;
			}
		}
        catch (Exception e) { 
            ExceptionMonitor.add(e); 
        }
    }
    
    @Override
    public String getColumnName() {
        try {
            return strings[47];
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
        return "";
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {     
        try {
            saveParameters(true);
        }
        catch(Exception err) { ExceptionMonitor.add(err); }            
    }

    @Override
    public void actionPerformed(ActionEvent e) {     
        try {
            if (actionButton == e.getSource()) {
                this.broadcast(this, strings[16]);   // action was pressed
                return;   // avoid saving parameters
            }
            
            saveParameters(true);
        }
        catch (Exception err) { ExceptionMonitor.add(err); }            
    }

	protected void work(Ensemble ens)
	throws Exception {
		try {
			if (settings.filterAllowed) {
				boolean filterEnabled = params.bool_get(strings[29], false);
				double filterMin = params.double_get(strings[46], 0);
				double filterMax = params.double_get(strings[22], 0);
				try {
					if (filterEnabled) {
						ens.filter(strings[27], strings[19], filterMin, filterMax);
					}
				} catch(Exception e) { throw e; }
				
			}
			
			RefractionProject r = RefractionProject.instance();
			boolean active = r.isActive();
			
			outputEnsemble = ens;
			
			double pickAmount = params.double_get(strings[40], 0);
			String title = strings[47];
			params.bool_get(strings[7], false);
			boolean limit = params.bool_get(strings[36], false);
			int limitItem = params.int_get(strings[13], 0);
			boolean enabled = params.bool_get(strings[23], true);
			RefractionData rtData = RefractionManager.get().getData(); 
			
			EnsembleHelper.pickWithLimits(ens, title, rtData, (float)pickAmount, limit,limitItem, enabled);
	        
			boolean range = params.bool_get(strings[45], false);
			if (range) {
				double rangeAmount = params.double_get(strings[2], 100.0);
				EnsembleHelper.pickWithRange(ens, title,(float)pickAmount, (float)rangeAmount);
			}
			
			try {
				ens.pickPlotData().addRequiredPick(title);
			
                // only add color if we are not active
				if (!active) ens.pickPlotData().add(title, Color.red, 9, Java2D_PointSymbol.FilledOval); 
			}
			catch (Exception e) { throw e; }
	        
	        
	        hasOutputColumn = true;
	        outputColumn = title;
		}
		catch (Exception e) { 
	        ExceptionMonitor.add(e); 
	        workOk = false;
	        workError = e.getMessage(); 
		}	
	}


	public int outputCount() { return 1; }

	public boolean outputValid(int index)
	throws Exception { 
	    try {
            if (index != 0) return false;
            return (outputEnsemble != null); 
        }
        catch (Exception e) { throw e; }
    }
	
	public String outputName(int index) 
	throws Exception {
	    try {
            if (index == 0) return strings[20];
        }
        catch (Exception e) { throw e; }
		return strings[11];
	}
	
	@Override
	public Ensemble output(int index) 
	throws Exception { 
	    try {
            if (index == 0) return outputEnsemble;
            return null;
        }
        catch (Exception e) { throw e; }
    }

	public void reloadEditorWidgetFromParams() {}
}
