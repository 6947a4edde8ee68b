package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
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

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class PickerWorker4 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	protected Ensemble ensemble=null;
	protected float [] buffer=null;
	
	protected JTabbedPane tabs;
	protected SliderWidget thresholdSlider;
	protected JTextField pickNameField;
	protected RefractionModeComboBox pickingWidget;
	protected JButton pickButton;
	protected JCheckBox extraCheckBox;
	protected JCheckBox plotCheckBox;
	protected JTextField plotSizeField;
	protected JCheckBox markCheckBox;
	protected JTextField markValueField;
	protected JCheckBox filterCheckBox;
	protected JTextField minField, maxField;
	
	public boolean reloadPending = false;

	protected String workerName=STRINGS[9];
	private static int mode;
	private static final String[] STRINGS;

	// decodes the string table
	static
	{
		String[] decoded = new String[59];
		int count = 0;
		setMode(0);
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '(';
		int position = -1;
		outer: while (true)
		{
			int key = 76;
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			int pass = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (pass)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < packedLength)
								{
									chunkLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u0006';
								position = -1;
								break;
						}
						key = 102;
						position++;
						chunk = packed.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 41;
							break;
						case 1:
							mask = 102;
							break;
						case 2:
							mask = 27;
							break;
						case 3:
							mask = 57;
							break;
						case 4:
							mask = 41;
							break;
						case 5:
							mask = 20;
							break;
						default:
							mask = 5;
							break;
					}
					chars[index] = (char) (current ^ (key ^ mask));
					index++;
				}
			}
		}
	}

	public String uniqueID() { return STRINGS[42]; }

	public static void setMode(int m) { mode=m; }
	public static int getMode() { return mode; }
	
	public PickerWorker4() 
	{
		try 
		{
			batchCapable = true;
			sparkCapable = true;
			
			menuName = STRINGS[38];
			menuPath = STRINGS[19];
			launch = STRINGS[30];
			producesPicks = true;
	    }  
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			saveParameters(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void getParametersFromWidget()
	{
		try
		{
			if (tabs==null) return; 
			saveParameters(false);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public boolean hasEditorWidget() { return true; }	
	
	public JComponent editorWidget() throws Exception 
	{
		try
		{
			//different labels depending on mode.
			int currentMode=getMode();

			if (tabs==null) 
			{
				boolean PROCESSING=false;
					RefractionProject project = RefractionProject.instance();
					PROCESSING=project.isProcessing();
				
				tabs = new JTabbedPane();
				LinearLayoutWidget layout = LinearLayoutWidget.vert(3,null);
				tabs.addTab(STRINGS[24],layout);
	
				double threshold = parameters.double_get(STRINGS[40],0.8);
				thresholdSlider = new SliderWidget(this,null,STRINGS[49],0,threshold,0.01,1.0);
				thresholdSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(thresholdSlider,-1,null,true);
				layout.addComponent(thresholdSlider,0);
				
				pickNameField = new JTextField(STRINGS[16]);				
				pickNameField.addActionListener(this);
				pickNameField.setEnabled(false);
				
				pickingWidget = new RefractionModeComboBox();
				pickingWidget.listener().addListener(this);
				
				LinearLayoutWidget horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,STRINGS[56],0);
				horiz = horiz.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				horiz.addComponent(new JLabel(STRINGS[45]),0);
				horiz.addComponent(pickNameField,10);
				horiz.addComponent(new JLabel(STRINGS[35]),0);
				horiz.addComponent(pickingWidget,0);
				
				String buttonString=new String("");
				if (PROCESSING==true)
				{
					buttonString = STRINGS[55];
					if (currentMode!=0) buttonString = STRINGS[23];
				}
				else buttonString = STRINGS[23];
				
				pickButton = layout.createButton(buttonString,this,0);

				layout.addStretch(10);

				if (PROCESSING==true)
				{
					layout = LinearLayoutWidget.vert(3,null);
					tabs.addTab(STRINGS[57],layout);
						
					plotCheckBox = new JCheckBox(STRINGS[36]);
					boolean isPlotOn = parameters.bool_get(STRINGS[25],false);
					plotCheckBox.setSelected(isPlotOn);
					plotCheckBox.addActionListener(this);
					
					double plotSize = parameters.double_get(STRINGS[26],200.0);
					plotSizeField = new JTextField(Double.toString(plotSize));
					plotSizeField.addActionListener(this);
					
					horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,STRINGS[0],0);
					horiz.addComponent(new JLabel(STRINGS[31]),0);
					horiz.addComponent(plotSizeField,10);
					horiz.addComponent(plotCheckBox,0);

					markCheckBox = new JCheckBox(STRINGS[39]);
					markCheckBox.addActionListener(this);
					boolean marked = parameters.bool_get(STRINGS[41],false);
					markCheckBox.setSelected(marked);
					
					markValueField = new JTextField();
					markValueField.addActionListener(this);
					markValueField.setText(STRINGS[13]);
					if (parameters.double_exists(STRINGS[28])) 
					{
						double markValue = parameters.double_get(STRINGS[7], 100.0);
						markValueField.setText(Double.toString(markValue));
					}
					
					horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,STRINGS[43],0);
					horiz.addComponent(markCheckBox,0);
					horiz.addComponent(markValueField,10);
					markValueField.setEditable(markCheckBox.isSelected());
					markValueField.setEnabled(markCheckBox.isSelected());
										
					horiz = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,STRINGS[18],0);
					
					extraCheckBox = new JCheckBox(STRINGS[8]);
					boolean isExtraChecked = parameters.bool_get(STRINGS[51], false);
					extraCheckBox.setSelected(isExtraChecked);
					extraCheckBox.addActionListener(this);
					horiz.addComponent(extraCheckBox,0);
					horiz.addComponent(new JLabel(STRINGS[3]),0);

					layout.addStretch(10);
				}
				
				layout = LinearLayoutWidget.vert(3,null);
				tabs.addTab(STRINGS[33],layout);

				GridLayoutWidget grid = layout.createGridLayoutWidget(0,STRINGS[1],0);
				int row=0;
				filterCheckBox = new JCheckBox(STRINGS[20]);
				boolean fil = parameters.bool_get(STRINGS[37],false);
				filterCheckBox.setSelected(fil);
				grid.addComponent(filterCheckBox,row,1,1.0,10.0);
				row++;
				
				minField = new JTextField(parameters.string_get(STRINGS[53],""));
				maxField = new JTextField(parameters.string_get(STRINGS[4],STRINGS[15]));
				grid.addSimple(row++,new JLabel(STRINGS[22]),minField);
				grid.addSimple(row++,new JLabel(STRINGS[46]),maxField);
				
				layout.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(tabs,-2,null,true);
				
			}
			return tabs;
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
			throw ex;
		}
	}
	
	public void requestReload() 
	{
		try
		{
			parameters.bool_put(STRINGS[52],true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void handleGenericObjectListener(Object sender,Object context)
	{
		try
		{
			if (sender!=pickingWidget) return;
			
			RefractionManager m = RefractionManager.instance();
			if (m.pickOnChange) 
			{
				broadcast(this,STRINGS[11]);
			}
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	protected void saveParameters(boolean crunch)
	{
		try
		{
			try
			{
				parameters.double_put(STRINGS[49], thresholdSlider.getDoubleValue());
				parameters.string_put(STRINGS[29],pickNameField.getText());
				parameters.bool_put(STRINGS[2],filterCheckBox.isSelected());
				
				double v;
				v = Tools_Widget.extractDouble(minField, 0.0, 0.0, 1000000.0);
				parameters.double_put(STRINGS[44],v);
				v = Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1000000.0);
				parameters.double_put(STRINGS[17],v);
				
				if (extraCheckBox!=null) parameters.bool_put(STRINGS[12],extraCheckBox.isSelected());
			}
			catch(Exception ex) { throw rethrow(ex); }

			try
			{
				if (plotCheckBox!=null) parameters.bool_put(STRINGS[5],plotCheckBox.isSelected());
			}
			catch(Exception ex) { throw rethrow(ex); }
				
			try
			{
				if (plotSizeField!=null)
				{
					double size=Tools_Widget.extractDouble(plotSizeField,200.0,1.0,1000.0);
					parameters.double_put(STRINGS[58],size);
				}
			}
			catch(Exception ex) { throw rethrow(ex); }
			
			try
			{
				if (markCheckBox!=null) 
				{
					parameters.bool_put(STRINGS[54],markCheckBox.isSelected());
					double markValue = Tools_Widget.extractDouble(markValueField, 100.0, 0.0, 200000.0);
					parameters.double_put(STRINGS[7], markValue);
					markValueField.setEditable(markCheckBox.isSelected());
					markValueField.setEnabled(markCheckBox.isSelected());
				}
			}
			catch(Exception ex) { throw rethrow(ex); }

			try
			{
				if (crunch==true) broadcast(this,STRINGS[14]);
			}
			catch(Exception ex) { throw rethrow(ex); }
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public String getColumnName()
	{
		try
		{
			return STRINGS[6];
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return "";
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			saveParameters(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (pickButton==e.getSource())
			{
				reloadPending = false;
				saveParameters(false);
				broadcast(this,STRINGS[50]);
				return;
			}
				
			saveParameters(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}	
	
	protected void work(Ensemble input) throws Exception
	{
		try
		{
			boolean filterOn=false;
			double nearOffset=0.0;
			double farOffset=100000.0;
			boolean inSparky = getIsRunningInGeoSpark();
			
			try
			{
				if (runContext!=null && runContext.active==true)
				{
					ParameterTree params = parameters;
					filterOn = params.bool_get(STRINGS[2],false);
					
					nearOffset=params.double_get(STRINGS[44],0.0);
					farOffset=params.double_get(STRINGS[17],0.0);

					try
					{
						if (filterOn==true) input.filter(STRINGS[48],STRINGS[32],nearOffset,farOffset);
					}
					catch(Exception ex) { throw rethrow(ex); }
				}
			}
			catch(Exception ex) { throw rethrow(ex); }

			boolean PROCESSING=false;
				if (inSparky==false)
				{
					RefractionProject project=RefractionProject.instance();
					PROCESSING=project.isProcessing();
				}
			
			ensemble = input;
			
			ParameterTree params = parameters;
				boolean isExtraPicking = params.bool_get(STRINGS[12], false);
				double threshold = params.double_get(STRINGS[49],0.8);
				threshold = Math.max(threshold,0.01);
				threshold = Math.min(threshold,0.99);
				String pickName = STRINGS[6];
				String pickingMode = params.string_get(STRINGS[21],RefractionData.Peak.name());
				boolean isReversePolarity = params.bool_get(STRINGS[10],false);

				boolean isPlotOn = params.bool_get(STRINGS[5],false);
				double plotStart = 0.0;
				double plotEnd = params.double_get(STRINGS[58],200.0);
			
			RefractionManager rm = RefractionManager.instance();
			RefractionData refractionData = rm.pickMode();
			
			try
			{
				EnsembleHelper.pick(input,pickName,refractionData,(float)threshold,isPlotOn,(float)plotStart,(float)plotEnd,filterOn,nearOffset,farOffset);
				if (isExtraPicking==true) 
				{
					EnsembleHelper.pickExtra(input,pickName,refractionData);
				}
			}
			catch(Exception ex) { throw rethrow(ex); }

			params = parameters;
				boolean marked = params.bool_get(STRINGS[54], false);
			if (marked==true)
			{
				double markTime = params.double_get(STRINGS[7], 100.0);
				EnsembleHelper.markPicks(input, pickName, 0.0f, (float) markTime);
			}

			try
			{
				input.pickPlotData().addRequiredPick(pickName);
				if (PROCESSING==false)
				{
					input.pickPlotData().add(pickName,Color.red,9,Java2D_PointSymbol.FilledOval);
				}
			}
			catch(Exception ex) { throw rethrow(ex); }
			
			pickAdded = true;
			addedPickName = pickName;
		}
		catch(Exception ex) 
		{ 
			ExceptionMonitor.add(ex); 
			workSucceeded=false;
			workError = ex.getMessage();
		}
	}

	public int outputCount() { return 1; }
	
	public boolean outputValid(int outputNumber) throws Exception 
	{ 
		try
		{
			if (outputNumber!=0) return false; 
			return (ensemble!=null);
		}
		catch(Exception ex) 
		{ 
			throw rethrow(ex); 
		}
	}
	
	public String outputName(int outputNumber) throws Exception 
	{ 
		try
		{
			if (outputNumber==0) return STRINGS[47];
		}
		catch(Exception ex) 
		{ 
			throw rethrow(ex); 
		}
		return STRINGS[34];
	}
	
	public Ensemble output(int outputNumber) throws Exception 
	{ 
		try
		{
			if (outputNumber==0) return ensemble; 
		}
		catch(Exception ex) 
		{ 
			throw rethrow(ex); 
		}
		return null; 
	}

	public void reloadEditorWidgetFromParams() {}
	
	public static int getOffset()
	{
		int m = getMode();
		if (m==0) return 61;
		return 0;
	}

	private static Exception rethrow(Exception e)
	{
		return e;
	}
}
