package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ValuePickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
    private static final String[] lookupStrings;

    // decodes the lookup strings from the two packed blocks
    static {
        String[] decoded = new String[24];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '"';
        int position = -1;
        int key = 14;
        boolean lastBlock = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                switch (j % 7) {
                    case 0:
                        mask = 26;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 117;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastBlock) {
                break;
            }
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\u0005';
            position = -1;
            key = 32;
            lastBlock = true;
        }
        lookupStrings = decoded;
    }
	
	
	protected Ensemble outputEnsemble=null;
	protected float [] values=null;
	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JTextField minField;
	protected JTextField maxField;
	protected JTextField nameField;
	protected JButton button;
	protected String name;
	
	
	public String uniqueID(){return lookupStrings[21];}
	public void handleParameterWidgetChanged(Object param){try{saveFromWidgets(true);}catch(Exception x){ExceptionMonitor.add(x);}}
	public void getParametersFromWidget() {
		try{
			if(layout==null)return;
			saveFromWidgets(false);}
		catch(Exception x){ExceptionMonitor.add(x);}
		}
	public boolean hasEditorWidget(){return true;}
	public JComponent editorWidget()throws Exception{
		try{
			if(layout==null) {
				// creates the layout
				RefractionProject p=RefractionProject.getInstance();
				p.ensureValid();
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
				// creates the value and name fields
				GridLayoutWidget glayout=layout.createGridLayoutWidget(3,0);		
				minField=new JTextField("");
				String s=lookupStrings[19];
				maxField=new JTextField(s);
				nameField=new JTextField(lookupStrings[15]);
				int row=0;
				glayout.addSimple(row++,new JLabel(lookupStrings[4]),minField);
				glayout.addSimple(row++,new JLabel(lookupStrings[6]),maxField);
				glayout.addSimple(row++,new JLabel(lookupStrings[7]),nameField);
				minField.setText(parameters.string_get(lookupStrings[20],""));
				maxField.setText(parameters.string_get(lookupStrings[1],lookupStrings[2]));
				nameField.setText(parameters.string_get(lookupStrings[7],lookupStrings[15]));
				minField.addActionListener(this);
				maxField.addActionListener(this);
				layout.createGapLabel(20);
				button=layout.createButton(lookupStrings[23],this,0);
				layout.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);
				}
			return layout;
			}
		catch(Exception x){
			ExceptionMonitor.add(x);
			throw x;
			}
		}
	protected void saveFromWidgets(boolean broadcast){
		try{
			if(layout==null) return;
			parameters.double_put(lookupStrings[8],Tools_Widget.extractDouble(minField,0.0,0.0,5000e0));
			parameters.double_put(lookupStrings[9],Tools_Widget.extractDouble(maxField,0.0,0.0,5000e0));
			parameters.string_put(lookupStrings[7],nameField.getText());
			if(broadcast) broadcast(this,lookupStrings[12]);
			} // try
		catch(Exception x){ExceptionMonitor.add(x);}
		}
	public void itemStateChanged(ItemEvent event){	
		try{saveFromWidgets(true);}
		catch(Exception x){ExceptionMonitor.add(x);}
	   	}
	public void actionPerformed(java.awt.event.ActionEvent e){
		try{
			if(button==e.getSource())
				broadcast(this,lookupStrings[16]);
			else
				saveFromWidgets(true);
			}
		catch(Exception x){ExceptionMonitor.add(x);}
		}
	public String getColumnName(){
		try{return parameters.string_get(lookupStrings[14],lookupStrings[10]);}catch(Exception x){ExceptionMonitor.add(x);}
		return lookupStrings[15];
		}
		
	
	protected void work(Ensemble in)throws Exception{
		try{
			RefractionProject p=RefractionProject.getInstance();
			p.ensureValid();
			outputEnsemble=in;
			double min=parameters.double_get(lookupStrings[8],0.0);
			double max=parameters.double_get(lookupStrings[9],50.0);
			String name=parameters.string_get(lookupStrings[7],lookupStrings[15]);
			if(name.length()<2) {success=false;errorMessage=lookupStrings[18];return;}
			if(!Tools_Strings.isAlphaNumeric(name,true,false)) {success=false;errorMessage=lookupStrings[3];return;}
			EnsembleHelper.addValue(in,name,(float)min,(float)max);
			} // try	
		catch(Exception x){ExceptionMonitor.add(x);success=false;errorMessage=x.getMessage();}
		}
	public int outputCount(){return 1;}
	public boolean outputValid(int i)throws Exception{
		try{
			if(i!=0) return false;
			if(outputEnsemble!=null) return true;
			return false;
			}// try
		catch(Exception x){throw passThrough(x);}
		}
	public String outputName(int i)throws Exception{
		try{
			if(i==0)
				return lookupStrings[5];
			} // try
		catch(Exception x){throw passThrough(x);}
		return lookupStrings[22];		
		}
	public Ensemble output(int i)throws Exception{
		try{
			if(i==0)
				return outputEnsemble;
			return null;
			} // try
		catch(Exception x){throw passThrough(x);}
		}
	public void reloadEditorWidgetFromParams(){}
	public ValuePickerWorker(){
		name=lookupStrings[0];
		try{
			category=lookupStrings[11];
			family=lookupStrings[13];
			launch=lookupStrings[17];
			initialized=true;
			}
		catch(Exception x){ExceptionMonitor.add(x);}
		}
	private static Exception passThrough(Exception e){return e;}
	
	
	
	
	
	
	
	
	}
