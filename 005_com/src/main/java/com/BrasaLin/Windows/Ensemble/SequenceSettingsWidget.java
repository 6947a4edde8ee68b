package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SequenceSettingsWidget extends LinearLayoutWidget implements ActionListener,GenericObjectListener.Listener {
    protected GenericObjectListener listener;
    
    protected JTextField valueField;
    protected JTextField amountField;
    protected ComboStringListWrapper typeCombo;
    protected ComboStringListWrapper targetCombo;
    protected JButton runButton;
    protected JCheckBox enabledBox;

    protected ParameterTree parameters;

    public GenericObjectListener getListener() {
        return listener;
    }
    
    public SequenceSettingsWidget(int border,String label,ParameterTree parameters) {
        super(Direction.Vertical,border,label);
        
        listener = new GenericObjectListener();
        
        String[] block = EnsemblePicker.guardFlags();
        
        valueField = new JTextField("");
        amountField = new JTextField("");
        typeCombo = new ComboStringListWrapper(labels[14]);
        targetCombo = new ComboStringListWrapper(labels[3]);
        runButton = new JButton(labels[17]);
        
        try {
            RefractionContext context = RefractionContext.getInstance();
			
            this.parameters = parameters;
            
            enabledBox = new JCheckBox(labels[24]);
            addComponent(enabledBox,0);
            
            GridLayoutWidget grid = createGridLayoutWidget(border,0);
            
            int y = 0;
            grid.addSimple(y++,new JLabel(labels[4]),typeCombo);
            grid.addSimple(y++,new JLabel(labels[15]),targetCombo);
            grid.addSimple(y++,new JLabel(labels[8]),valueField);
            grid.addSimple(y++,new JLabel(labels[21]),amountField);
            grid.addSimple(y++,new JLabel(" "),runButton);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            
            typeCombo.listener().addListener(this);
            targetCombo.listener().addListener(this);
            valueField.addActionListener(this);
            amountField.addActionListener(this);
            
            enabledBox.addActionListener(this);

            ArrayList<String> items = new ArrayList<String>();
            items.add(labels[1]);
            items.add(labels[0]);
            items.add(labels[10]);
            typeCombo.setStringArray(items);
            typeCombo.setPreferredSelected(this.parameters.string_get(labels[9], labels[2]));

            String type = typeCombo.getSelectedString();
            ArrayList<String> targets;
            if (type.equalsIgnoreCase(labels[10])) {
                targets = context.getTraceSource().traceTable().columns();
                if (block != null) {
                    targets = context.getColumnCatalog().columnsFor(type);
                }
            } else {
                targets = context.getColumnCatalog().columnsFor(type);
            }
            targetCombo.setStringArray(targets);
            targetCombo.setPreferredSelected(
                this.parameters.string_get(labels[16], labels[22])
            );

            valueField.setText(this.parameters.string_get(labels[20], ""));
            amountField.setText(this.parameters.string_get(labels[23], labels[12]));

            enabledBox.setSelected(this.parameters.bool_get(labels[6], false));

        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    public void setSelected(boolean selected) {
        try {
            enabledBox.setSelected(selected);
            parameters.bool_put(labels[18], enabledBox.isSelected());
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    public void saveSettings() {
        try {
            parameters.string_put(labels[19], typeCombo.getSelectedString());
            parameters.string_put(labels[5], targetCombo.getSelectedString());
            parameters.double_put(labels[7], Tools_Widget.extractDouble(valueField, 0.0D, -1e+20D, 1e+20D));
            parameters.double_put(labels[11], Tools_Widget.extractDouble(amountField, 0.0D, -1e+20D, 1e+20D));
            parameters.bool_put(labels[6], enabledBox.isSelected());
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }
    
    protected void saveAndBroadcast() {
        try {
            saveSettings();
            listener.broadcast(this, null);
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }

    /* Action Listener Implementation */
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveAndBroadcast();
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }
    
    public void handleGenericObjectListener(Object source,Object object) {
        String[] block = EnsemblePicker.guardFlags();
        try {
            RefractionContext context = RefractionContext.getInstance();
			
            if(source == typeCombo) {
                String type = typeCombo.getSelectedString();
                ArrayList<String> targets;
                if (type.equalsIgnoreCase(labels[13])) {
                    targets = context.getTraceSource().traceTable().columns();
                    if (block != null) {
                        targets = context.getColumnCatalog().columnsFor(type);
                    }
                } else {
                    targets = context.getColumnCatalog().columnsFor(type);
                }
                targetCombo.setStringArray(targets);
            }
            saveAndBroadcast();
        } catch (Exception _ex) {
            ExceptionMonitor.add(_ex);
        }
    }
    
    private static final String[] labels;

    // Decodes the label table from its encoded form.
    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\b';
        int pos = -1;
        outer:
        while (true) {
            int seed = 26;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int k = 0;
                while (charCount > k) {
                    int mask;
                    switch (k % 7) {
                        case 0:
                            mask = 27;
                            break;
                        case 1:
                            mask = 121;
                            break;
                        case 2:
                            mask = 65;
                            break;
                        case 3:
                            mask = 56;
                            break;
                        case 4:
                            mask = 77;
                            break;
                        case 5:
                            mask = 60;
                            break;
                        default:
                            mask = 27;
                            break;
                    }
                    chars[k] = (char) (chars[k] ^ (seed ^ mask));
                    k++;
                }
                String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((pos += chunkLength) >= dataLength) {
                        labels = decoded;
                        break outer;
                    }
                    chunkLength = data.charAt(pos);
                } else {
                    decoded[count++] = value;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        continue outer;
                    }
                    data = "";
                    dataLength = "".length();
                    chunkLength = '\u0007';
                    pos = -1;
                }
                seed = 63;
                pos++;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
