package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePlotHelper;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker extends EnsembleWorker_Base 
          implements IParameterWidgetListener,ActionListener,ItemListener 
{
    /**output ensemble*/
    protected Ensemble ensemble=null;

    protected float[] samples=null;

    /**The main tabs container.*/
    protected JTabbedPane tabs;

	protected SliderWidget valueSlider;

	protected JTextField infoField;

    protected JButton pickButton;

    protected JCheckBox flagBox;

    protected JCheckBox enabledBox;

    protected JTextField sizeField;

    protected JCheckBox rangeBox;

    protected JTextField rangeField;

    protected JCheckBox limitBox;

    protected JTextField minField;

    protected JTextField maxField;

    public boolean limitEnabled=false;
    public double minLimit=0.0;
    public double maxLimit=0.0;

    protected String pickLabel;

    public PickerWorker()
    {
    	pickLabel=strings[15];
    	
    	try {
			configurable=true;
	    	workerName=strings[46];
	    	workerGroup=strings[21];
	    	workerDescription=strings[13];
	    	selectable=true;
		} catch (Exception e) {
    		ExceptionMonitor.add(e);
		}
    }
    
    /** Returns the unique identifier of this worker.*/
    @Override
    public String uniqueID()
    {
        return strings[2];
    }

    /**Stores the widget values when a parameter widget changes.*/

    public void handleParameterWidgetChanged(Object source)
    {
    	try {
			storeWidgetValues(true);
	    } catch (Exception e) {
			ExceptionMonitor.add(e);
	    }
    }

    /**Gets parameters from the interface widgets.*/
    @Override
    public void getParametersFromWidget()
    {
    	try {
	         if(tabs==null) return;
	         storeWidgetValues(false);
	     } catch (Exception e) {
			ExceptionMonitor.add(e);
	     }
    }

    /**Do we have any parameters that can be set through an interface*/
    @Override
	public boolean hasEditorWidget()
    {
        return true;
    }

	/**Gets the interface for this object.*/
	@Override
	public JComponent editorWidget() throws Exception
	{ 
		int variant=VariantInfo.getVariant();
		try {
	        if(tabs==null)
	        {
	        	RefractionProject rp=RefractionProject.instance();
	        	boolean live=rp.isLive();
	            tabs=new JTabbedPane();
	            LinearLayoutWidget vl;
	            LinearLayoutWidget hl;

	            vl=LinearLayoutWidget.vert(3,null);
	            tabs.addTab(strings[3],vl);

		        String labelData=strings[51];
		        JLabel infoLabel=new JLabel(labelData);
		        infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
		        vl.addComponent(infoLabel,0);

	            double value=params.double_get(strings[34],20.0);
	            valueSlider=new SliderWidget(this,null,strings[47],0,value,0.1,100.0);
	            valueSlider.setRangeLocked(true);
	            Tools_FontChanger.changeSizeOfFont(valueSlider, -1, null,true);
	            vl.addComponent(valueSlider,0);

	            String s=strings[53];
        		infoField=new JTextField(s);
        		infoField.addActionListener(this);
        		infoField.setEnabled(false);
	            LinearLayoutWidget fieldGroup=vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,strings[44],0);
	            hl=fieldGroup.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
	            hl.addComponent(new JLabel(strings[45]),0);
	            hl.addComponent(infoField,10);
	            String buttonStr="";
	            if(live!=true) buttonStr=strings[22];
	            else {
	            	buttonStr=strings[54];
	             	if(variant==0) buttonStr=strings[22];
	            }
        		pickButton=vl.createButton(buttonStr,this,0);

        		if(live)
        		{
		            vl=LinearLayoutWidget.vert(3,null);
		            tabs.addTab(strings[24],vl);

		            enabledBox=new JCheckBox(strings[5]);
		            boolean currentValue=params.bool_get(strings[29],false);
		            enabledBox.setSelected(currentValue);
		            enabledBox.addActionListener(this);

		            double size=params.double_get(strings[31],200.0);
		            sizeField=new JTextField(Double.toString(size));
		            sizeField.addActionListener(this);

		            hl=vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,strings[32],0);
		            hl.addComponent(new JLabel(strings[10]),0);
		            hl.addComponent(sizeField,10);
		            hl.addComponent(enabledBox,0);

		            rangeBox=new JCheckBox(strings[18]);
		            rangeBox.addActionListener(this);
		            currentValue=params.bool_get(strings[1],false);
		            rangeBox.setSelected(currentValue);

		            rangeField=new JTextField();
		            rangeField.addActionListener(this);
		            rangeField.setText(strings[36]);
		            if(params.double_exists(strings[7]))
		            {
			            double rangeValue=params.double_get(strings[7],100.0);
			            rangeField.setText(java.lang.Double.toString(rangeValue));
		            }

		            hl=vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,strings[17],0);
		            hl.addComponent(rangeBox,0);
		            hl.addComponent(rangeField,10);
		            rangeField.setEditable(rangeBox.isSelected());
		            rangeField.setEnabled(rangeBox.isSelected());            

		            vl=vl.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,strings[27],0);
		            flagBox=new JCheckBox(strings[23]);
		            currentValue=params.bool_get(strings[8],false);
		            flagBox.setSelected(currentValue);
		            flagBox.addActionListener(this);
		            vl.addComponent(flagBox,0);

		            JLabel label=new JLabel(strings[30]);
		            vl.addComponent(label,0);            
        		}

        		{
					// ================ Limit Frame ========================
					vl=LinearLayoutWidget.vert(3,null);
					tabs.addTab(strings[33],vl);
					GridLayoutWidget grid=vl.createGridLayoutWidget(0,strings[19],0);
					int row=0;

					limitBox=new JCheckBox(strings[14]);
					boolean checked=params.bool_get(strings[35],false);
					limitBox.setSelected(checked);
					grid.addComponent(limitBox,row,1,1.0,10.0);
					row++;

					String minValue=params.string_get(strings[40],"");
					String maxValue=params.string_get(strings[43],strings[11]);
					minField=new JTextField(minValue);
					maxField=new JTextField(maxValue);
					grid.addSimple(row++,new JLabel(strings[52]),minField);
					grid.addSimple(row++,new JLabel(strings[48]),maxField);
					vl.addStretch(10);
	            }

	            Tools_FontChanger.changeSizeOfFont(tabs,-2,null,true);
	        }
	        return tabs;
    	} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
    }

    /**Flags that a reload is required*/

    public void flagReload()
    {
    	try {
	         params.bool_put(strings[9],true);;
	     } catch (Exception e) {
			ExceptionMonitor.add(e);
	     }
    }

    /**Stores values from the widget into the parameter tree.*/

    protected void storeWidgetValues(boolean executeActionListener)
    {
    	try {
	         if(tabs==null) return;

	         try {

	        	 params.double_put(strings[42],valueSlider.getDoubleValue());
	        	 if(flagBox!=null) params.bool_put(strings[37],flagBox.isSelected());

	         } catch (Exception e ) {
	        	throw wrapError(e);
	         }
	         
	         try {
	             if(enabledBox!=null) params.bool_put(strings[6],enabledBox.isSelected());
	         } catch (Exception e ) {
        		throw wrapError(e);
	         }
	
	         try {
		         if(sizeField!=null)
		         {
		             double size=Tools_Widget.extractDouble(sizeField,200.0,1.0,1000.0);
		             params.double_put(strings[49],size);
		         }
	         } catch (Exception e ) {
	        	throw wrapError(e);
	         }

	         try {
		         if(rangeBox!=null) 
		         {

		        	 params.bool_put(strings[26],rangeBox.isSelected());
		             double currentValue=Tools_Widget.extractDouble(rangeField,100.0,0.0,200000.0);
		        	 params.double_put(strings[0],currentValue);

		             rangeField.setEditable(rangeBox.isSelected());
		             rangeField.setEnabled(rangeBox.isSelected());
		         }
	         } catch (Exception e ) {
	        	throw wrapError(e);
	         }

	         // =================== Start Limits ====================
	         try {
	        	 params.bool_put(strings[38],limitBox.isSelected());
	        	 params.double_put(strings[41],Tools_Widget.extractDouble(minField,0.0,0.0,1000000.0));
	        	 params.double_put(strings[20],Tools_Widget.extractDouble(maxField,0.0,0.0,1000000.0));

	        	 limitEnabled=params.bool_get(strings[35],false);
	        	 minLimit=params.double_get(strings[40],0.0);
	        	 maxLimit=params.double_get(strings[43],1000000.0);

	        	 if(executeActionListener) broadcast(this,strings[25]);
	         } catch (Exception e ) {
	        	throw wrapError(e);
	         }
	         // =================== End Limits ====================

    	} catch (Exception e) {
			ExceptionMonitor.add(e);
    	 }
    }

    /**Returns the name of the pick column.*/
    @Override
	public String getColumnName()
	{
    	try {
	         return strings[50];
	    } catch (Exception e) {
			ExceptionMonitor.add(e);
	     }
	     return "";
	}

    /**Stores the widget values when an item state changes.*/
    @Override
    public void itemStateChanged(ItemEvent e)
    {
    	try {
			storeWidgetValues(true);
	     } catch (Exception ex) {
			ExceptionMonitor.add(ex);
	     }
    }

    /**Handles action events.*/
    @Override
    public void actionPerformed(ActionEvent ae) 
    {
    	try {
	         if(pickButton==ae.getSource())
	         {
	        	 broadcast(this,strings[16]);;
	        	 return;
	         }
	
	         storeWidgetValues(true);
	     } catch (Exception e) {
			ExceptionMonitor.add(e);
	     }
    }

    /**Sets up the pick column on the input ensemble.*/

    @Override
    protected void work(Ensemble input)  throws Exception
    {
    	try {
	         RefractionProject rp=RefractionProject.instance();
	         boolean live=rp.isLive();

	         ensemble=input;
	
	         params.bool_get(strings[8],false);
	         double size=params.double_get(strings[34],20.0);
	         size=java.lang.Math.max(size,0.1);
	         size=java.lang.Math.min(size,100.0);
	         String ensembleName=strings[50];
	         params.bool_get(strings[4],false);
	         boolean selectEnabled=params.bool_get(strings[29],false);
	         double selectSize=params.double_get(strings[31],200.0);
	         double scanSize=size*0.01f;

	         try {
	        	 EnsemblePlotHelper.configurePick(input,ensembleName,(float)scanSize,selectEnabled,0.0f,(float)selectSize);
	        	 if(selectEnabled) EnsemblePlotHelper.setSelectSize(input, ensembleName,(float)selectSize);;
	         } catch (Exception e ) {
	        	throw wrapError(e);
	         }

	         boolean showRange=params.bool_get(strings[1],false);
	         if(showRange==true)
	         {
	             double rangeValue=params.double_get(strings[7],100.0);
	        	 EnsemblePlotHelper.setPickRange(input, ensembleName,0.0f,(float)rangeValue);
	         }

	         try {
		        input.pickPlotData().addRequiredPick(ensembleName);
	            if(live!=true) input.pickPlotData().add(ensembleName,Color.red,9,Java2D_PointSymbol.FilledOval);
	        } catch (Exception e ) {
	           	throw wrapError(e);
	        }

	         columnCreated=true;
	         columnName=ensembleName;

    	}  catch (Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded=false;
			workMessage=e.getMessage();
	    }
    }

    /**How many outputs are there.*/

    public int outputCount()
    {
        return 1;
    }

    /**Is this output valid.*/

    public boolean outputValid(int outputNumber) throws Exception
    {
        try {
			if(outputNumber==0)
			{
				return (ensemble!=null);
			}
			return false;
		} catch (Exception e) {
			throw wrapError(e);
		}
    }

    /**Given an output number, return the name.*/

    public String outputName(int outputNumber) throws Exception
    {
		try {
			if(outputNumber==0) return strings[28];
		} catch (Exception e ) {
			throw wrapError(e);
		}
        return strings[39];
    }

    /**Returns a specific output from this worker.*/
    @Override
    public Ensemble output(int port) throws Exception
    {
        try {
    		if(port==0) return ensemble;
    		return null;
    	} catch (Exception e ) {
			throw wrapError(e);
		}
    }

    public void reloadEditorWidgetFromParams()
    {
 
    }

	private static Exception wrapError(Exception e) {
		return e;
	}
    
	private static final String[] strings;
	static {
		String[] decoded=new String[55];
		int count=0;
		String packed="";
		int packedLength="".length();
		char chunkLength='\u000f';
		int position=-1;
		outer: while(true) {
			int key=39;
			position++;
			String chunk=packed.substring(position,position+chunkLength);
			int mode=-1;
			while(true) {
				char[] chars=chunk.toCharArray();
				for(int i=0;i<chars.length;i++) {
					int mask;
					switch(i%7) {
						case 0:
							mask=119;
							break;
						case 1:
							mask=113;
							break;
						case 2:
							mask=12;
							break;
						case 3:
							mask=24;
							break;
						case 4:
							mask=38;
							break;
						case 5:
							mask=38;
							break;
						default:
							mask=64;
							break;
					}
					chars[i]=(char)(chars[i]^(key^mask));
				}
				String value=new String(chars).intern();
				switch(mode) {
					case 0:
						decoded[count++]=value;
						if((position+=chunkLength)<packedLength) {
							chunkLength=packed.charAt(position);
							break;
						}
						strings=decoded;
						break outer;
					default:
						decoded[count++]=value;
						if((position+=chunkLength)<packedLength) {
							chunkLength=packed.charAt(position);
							continue outer;
						}
						// switch to the second packed block
						packed="";
						packedLength="".length();
						chunkLength='\u0007';
						position=-1;
						break;
				}
				key=72;
				position++;
				chunk=packed.substring(position,position+chunkLength);
				mode=0;
			}
		}
	}
}
