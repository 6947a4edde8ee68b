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

import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionModel2;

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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * The Class PickerWorker.
 */
public class PickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
	{
		// Class members.

	/** The ensemble. */
	protected Ensemble ensemble = null;

	/** The sampleBuffer. */
	protected float[] sampleBuffer = null;

	/** The tabs. */
	protected JTabbedPane tabs;

	/** The scale slider. */
	protected SliderWidget scaleSlider;

	/** The Input field. */
	protected JTextField inputField;

	/** The primary combo. */
	protected JComboBox<String> primaryCombo;

	/** The secondary combo. */
	protected JComboBox<String> secondaryCombo;

	/** The Action button. */
	protected JButton actionButton;

	/** The Enabled check box. */
	protected JCheckBox enabledCheckBox;

	/** The Min value field. */
	protected JTextField minValueField;

	/** The Max value field. */
	protected JTextField maxValueField;

	/** The enabled flag. */
	public boolean enabledFlag = false;

	/** The minimum value. */
	public double minValue = 0.0;

	/** The maximum value. */
	public double maxValue = 0.0;

	/** The display name. */
	protected String displayName;

	/**
	 * Constructor.
	 */
	public PickerWorker()
		{
		// Construct the class.

		displayName = lookupStrings[26];
		try
			{
			inputEnabled = true;
			workerName = lookupStrings[21];
			workerGroup = lookupStrings[18];
			workerDescription = lookupStrings[5];
			outputEnabled = true;
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}

	/*===================================================================================*/

	@Override
	public String uniqueID()
		{return lookupStrings[3];}

	public void handleParameterWidgetChanged(Object widget)
		{try { updateParameters(true); } catch (Exception exception) { ExceptionMonitor.add(exception); }}

	@Override
	public void getParametersFromWidget()
		{
		try
			{
			if (tabs==null) return;

			updateParameters(false);
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}

	@Override
	public boolean hasEditorWidget()
		{return true; }

	@Override
	public JComponent editorWidget() throws Exception
		{
		int[] dBuffer = PeakPickerWorker.getDecodeBuffer();
		try
			{
			if (tabs==null)
				{
				RefractionModel2 rModel = RefractionModel2.getInstance();
				boolean f = rModel.isReady();

				tabs = new JTabbedPane();

				LinearLayoutWidget layout = LinearLayoutWidget.vert(3,null);
				tabs.addTab(lookupStrings[13],layout);



				JLabel label = new JLabel(lookupStrings[36]);
				label.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(label,0);

				double scale=params.double_get(lookupStrings[4],20);
				scaleSlider = new SliderWidget(this,null,lookupStrings[0],0,scale,0.1,100);
				scaleSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(scaleSlider,-1,null,true);
				layout.addComponent(scaleSlider,0);


				primaryCombo = new JComboBox<String>();
				secondaryCombo = new JComboBox<String>();

				primaryCombo.addItem(lookupStrings[16]);
				primaryCombo.addItem(lookupStrings[42]);
				primaryCombo.addItem(lookupStrings[25]);
				primaryCombo.addItem(lookupStrings[27]);
				primaryCombo.addItem(lookupStrings[9]);
				primaryCombo.addItem(lookupStrings[22]);

				secondaryCombo.addItem(lookupStrings[39]);
				secondaryCombo.addItem(lookupStrings[12]);
				secondaryCombo.addItem(lookupStrings[23]);
				secondaryCombo.addItem(lookupStrings[37]);
				secondaryCombo.addItem(lookupStrings[44]);
				secondaryCombo.addItem(lookupStrings[31]);

				String primary = params.string_get(lookupStrings[17],lookupStrings[23]);
				String secondary = params.string_get(lookupStrings[19],lookupStrings[39]);

				primaryCombo.setSelectedItem(primary);
				secondaryCombo.setSelectedItem(secondary);

				primaryCombo.addActionListener(this);
				secondaryCombo.addActionListener(this);

				// Create the form's layout.
				LinearLayoutWidget vert = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,lookupStrings[46],0);
				LinearLayoutWidget horz = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				horz.addComponent(new JLabel(lookupStrings[30]),0);
				horz.addComponent(primaryCombo,10);
				horz = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
				horz.addComponent(new JLabel(lookupStrings[6]),0);
				horz.addComponent(secondaryCombo,10);

				// The button label depends on the model state and the decode buffer.
				String buttonLabel = "";
				if(f)
					{
					buttonLabel= lookupStrings[40];
					if(dBuffer==null) buttonLabel=lookupStrings[32];

					}
				else
					{
					buttonLabel=lookupStrings[32];
					}

				actionButton = layout.createButton(buttonLabel,this,0);

				// Now make the 2nd tab.
				layout = LinearLayoutWidget.vert(3,null);
				tabs.addTab(lookupStrings[33],layout);
				GridLayoutWidget grid = layout.createGridLayoutWidget(0,lookupStrings[29],0);
				int row = 0;
				enabledCheckBox = new JCheckBox(lookupStrings[38]);
				enabledCheckBox.setSelected(params.bool_get(lookupStrings[34],false));
				grid.addComponent(enabledCheckBox,row,1,1.0,10.0); row++;

				minValueField=new JTextField(params.string_get(lookupStrings[14],""));
				maxValueField=new JTextField(params.string_get(lookupStrings[7],lookupStrings[2]));
				grid.addSimple(row++,new JLabel(lookupStrings[48]),minValueField);
				grid.addSimple(row++,new JLabel(lookupStrings[8]),maxValueField);
				layout.addStretch(10);

				Tools_FontChanger.changeSizeOfFont(tabs,-2,null,true);
				}
			return tabs;
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			throw exception;
			}
		}

	/*===================================================================================*/
	/* Now the worker methods AFTER the editor methods for readability and workability.  */

	/**
	 * Marks this worker as configured.
	 */
	public void markConfigured()
		{
		try
			{
			params.bool_put(lookupStrings[24],true);
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}

	/**
	 * Stores the widget values in the parameters and optionally broadcasts the change.
	 * <p>
	 */
	protected void updateParameters(boolean broadcastChange)
		{
		try
			{
			if (tabs==null) return;

			params.double_put(lookupStrings[45],scaleSlider.getDoubleValue());
			params.string_put(lookupStrings[1],primaryCombo.getSelectedItem().toString());
			params.string_put(lookupStrings[43],secondaryCombo.getSelectedItem().toString());
			params.bool_put(lookupStrings[28],enabledCheckBox.isSelected());
			params.double_put(lookupStrings[47],Tools_Widget.extractDouble(minValueField,0.0,0.0,1000000));
			params.double_put(lookupStrings[10],Tools_Widget.extractDouble(maxValueField,0.0,0.0,1000000));
			this.enabledFlag=params.bool_get(lookupStrings[28],false);
			this.minValue=params.double_get(lookupStrings[47],0.0);
			this.maxValue=params.double_get(lookupStrings[10],1000000);

			if (broadcastChange)
				broadcast(this,lookupStrings[20]);
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}

	@Override
	public String getColumnName()
		{
		try{return params.string_get(lookupStrings[43],lookupStrings[39]);}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return "";
			}

		}

	@Override
	public void itemStateChanged(ItemEvent event)
		{try { updateParameters(true); } catch (Exception exception) { ExceptionMonitor.add(exception); }}

	@Override
	public void actionPerformed(ActionEvent event)
		{
		try
			{
			// Handle button first.
			if (actionButton==event.getSource())
				{broadcast(this,lookupStrings[41]); return;}

			updateParameters(true);
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}
		}

	protected void work(Ensemble ensemble) throws Exception
		{

		PeakPickerWorker.getDecodeBuffer();

		try
			{
			RefractionModel2  rModel = RefractionModel2.getInstance();
			boolean f=rModel.isReady();

			this.ensemble = ensemble;

			double scale=params.double_get(lookupStrings[45],20);
			scale = java.lang.Math.max(scale,0.1);
			scale = java.lang.Math.min(scale,100);

			String primaryName = params.string_get(lookupStrings[1],lookupStrings[12]);
			String secondaryName = params.string_get(lookupStrings[43],lookupStrings[39]);
			params.bool_get(lookupStrings[35],false);


			scale = 0.01f * scale;
			try
				{
				EnsembleHelper.applyPicker(ensemble, primaryName, secondaryName, (float)scale);
				ensemble.pickPlotData().addRequiredPick(secondaryName); // Add it to the plot.

				if (!f)
					{ensemble.pickPlotData().add(secondaryName,java.awt.Color.red,9,Java2D_PointSymbol.FilledOval);}
				}

			catch (Exception exception)
				{throw exception;}

			pickCreated = true;
			pickName = secondaryName;
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			workSucceeded = false;
			errorMessage = exception.getMessage();
			}

		// Reset the decode buffer when a model is available.
		try
			{
			if(RefractionModel2.getModel()!=null)
				PeakPickerWorker.setDecodeBuffer(new int[1]);
			}
		catch (Exception e){throw e;}

		}

	public int outputCount()
		{return 1;}


	public boolean outputValid(int portIndex) throws Exception
		{
		try
			{
			if (portIndex!=0) return false;

			return this.ensemble!=null;
			}
		catch (Exception e)
			{
			throw e;
			}
		}

	public String outputName(int index) throws Exception
		{
		try
			{
			if (index==0) return lookupStrings[11];
			return lookupStrings[15];
			}
		catch (Exception e)
			{
			throw e;
			}
		}

	@Override
	public Ensemble output(int portIndex) throws Exception
		{
		try
			{
			if (portIndex==0) return this.ensemble;
			return null;
			}
		catch (Exception e)
			{
			throw e;
			}
		}

	public void reloadEditorWidgetFromParams()
		{}

	private static final String[] lookupStrings;

	// Decodes the packed string table when the class is loaded.
	static
		{
		String[] decoded = new String[49];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '\u0011';
		int offset = -1;
		outer:
		while (true)
			{
			int key = 19;
			offset++;
			String chunk = packed.substring(offset, offset + chunkLength);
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
								if ((offset += chunkLength) < packedLength)
									{
									chunkLength = packed.charAt(offset);
									break;
									}
								lookupStrings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < packedLength)
									{
									chunkLength = packed.charAt(offset);
									continue outer;
									}
								packed = "";
								packedLength = "".length();
								chunkLength = '\u000e';
								offset = -1;
								break;
							}
						key = 83;
						offset++;
						chunk = packed.substring(offset, offset + chunkLength);
						pass = 0;
						break;
						}
					int mask;
					switch (index % 7)
						{
						case 0:
							mask = 35;
							break;
						case 1:
							mask = 84;
							break;
						case 2:
							mask = 69;
							break;
						case 3:
							mask = 94;
							break;
						case 4:
							mask = 60;
							break;
						case 5:
							mask = 79;
							break;
						default:
							mask = 80;
							break;
						}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
					}
				}
			}
		}
}
