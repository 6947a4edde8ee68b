/*
 * Runs a picker over an ensemble and registers the resulting pick column for plotting, with a
 * two-tab Swing editor whose choices are written into the worker's parameter store. The editor is
 * built lazily by the first editorWidget call. Until then tabbedPane is null, and
 * getParametersFromWidget and updateParameters return without touching parameters. Combo and
 * button events arrive in actionPerformed, and slider changes arrive in
 * handleParameterWidgetChanged. Either path copies widget values into parameters and broadcasts.
 * work later reads those parameters, calls EnsembleHelper.applyPicker, keeps the ensemble and
 * exposes it as the single output channel.
 */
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
import com.BrasaLin.Refraction.RefractionContext;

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
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/// Worker that applies the selected picker to an ensemble and adds the pick to its plot data
public class PlotPickerWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	// members
	protected Ensemble ensemble = null;
	protected float [] values = null;

	// editor widget
	protected JTabbedPane tabbedPane;								// tabbed pane
	/**
	 * Editor widgets stay null until editorWidget runs, which is why each reader first checks
	 * tabbedPane.
	 */
	protected SliderWidget sliderWidget;
	protected JTextField extraField;
	protected JComboBox<String> primaryCombo,secondaryCombo;
	protected JButton actionButton;
	protected JCheckBox enabledCheckBox;
	protected JTextField minField,maxField;

	// parameters
	public boolean checkEnabled = false;					// if true, check for limit of values to use
	public double firstValue = 0;									// bottom limit of values
	public double secondValue = 0;									// top limit of values
	protected String displayName;

	// constructor
	public PlotPickerWorker()
	{
		// setup super
		super();

		// This is assigned before the try, so the display name is set even if a later assignment
		// throws.
		displayName = stringTable[35];
		try
		{
			multiValued = true;
			unitName = stringTable[32];
			category = stringTable[14];
			description = stringTable[21];
			supportsPreview = true;

		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	@Override
	public String uniqueID(){ return stringTable[4]; }

	public void handleParameterWidgetChanged(Object object)
	{
		// this method is called whenever a widget changes in the parameter editor.
		// an example would be when a user presses a button.

		try
		{
			// Passing true makes updateParameters broadcast after storing the new values.
			updateParameters(true);					// update parameters from the GUI widget
		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	// handleParameterWidgetChanged()

	@Override
	public void getParametersFromWidget()
	{
		// this method updates the parameters from a user-modified made from widget

		try
		{
			// no editor widget yet
			if (tabbedPane == null)
				return;

			// update gui parameters
			updateParameters(false);
		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	@Override
	public boolean hasEditorWidget(){ return true; }

	@Override
	public JComponent editorWidget() throws Exception
	{
		// keyBuffer is used only to choose the action button's label further down.
		int [] keyBuffer = PickerWorker2.getKeyBuffer();
		try
		{
			// The pane is built once, and later calls return the same instance with its current
			// widget state.
			if (tabbedPane == null)
			{
				RefractionContext mvm = RefractionContext.getInstance();
				boolean base = mvm.isBase();

				// editor widget
				tabbedPane = new JTabbedPane();
				LinearLayoutWidget linearWidget = LinearLayoutWidget.vert(3,null);
				tabbedPane.addTab(stringTable[20],linearWidget);
					JLabel titleLabel = new JLabel(stringTable[28]);
					titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
					linearWidget.addComponent(titleLabel,0);

					// The slider starts from the stored value, falling back to 20.00 when none is
					// stored.
					double db_minSNR = parameters.double_get(stringTable[44],20.00);
					sliderWidget = new SliderWidget(this,null,stringTable[47],0,db_minSNR,0.1,100.0);		// creating with parent == null does not create border with title.  adding it to linearWidget does not either
					sliderWidget.setRangeLocked(true);
					Tools_FontChanger.changeSizeOfFont(sliderWidget,-1,null,true);
					linearWidget.addComponent(sliderWidget,0);

					// add combos
					primaryCombo = new JComboBox<String>();
					secondaryCombo = new JComboBox<String>();
					primaryCombo.addItem(stringTable[38]);
					primaryCombo.addItem(stringTable[10]);
					primaryCombo.addItem(stringTable[46]);
					primaryCombo.addItem(stringTable[9]);
					primaryCombo.addItem(stringTable[3]);
					primaryCombo.addItem(stringTable[42]);
					secondaryCombo.addItem(stringTable[12]);
					secondaryCombo.addItem(stringTable[26]);
					secondaryCombo.addItem(stringTable[11]);
					secondaryCombo.addItem(stringTable[0]);
					secondaryCombo.addItem(stringTable[17]);
					secondaryCombo.addItem(stringTable[36]);

					// set defaults
					String primary = parameters.string_get(stringTable[16],stringTable[11]);
					String secondary = parameters.string_get(stringTable[24],stringTable[12]);
					primaryCombo.setSelectedItem(primary);
					secondaryCombo.setSelectedItem(secondary);

					// add action after defaults set
					primaryCombo.addActionListener(this);
					secondaryCombo.addActionListener(this);

					LinearLayoutWidget layout_primary = linearWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,stringTable[5],0);
					LinearLayoutWidget layout_p2 = layout_primary.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
					layout_p2.addComponent(new JLabel(stringTable[31]),0);
					layout_p2.addComponent(primaryCombo,10);
					layout_p2 = layout_primary.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
					layout_p2.addComponent(new JLabel(stringTable[40]),0);
					layout_p2.addComponent(secondaryCombo,10);

					// action button
					String name = "";
					// The label is stringTable[22] only when the context is base and a key buffer
					// exists; every other case uses stringTable[45].
					if (base == true)
					{
						name = stringTable[22];
						if (keyBuffer == null)
							name = stringTable[45];
					}
					else
						name = stringTable[45];
					actionButton = linearWidget.createButton(name,this,0);

					// add limits tab
					linearWidget = LinearLayoutWidget.vert(3,null);
					tabbedPane.addTab(stringTable[23],linearWidget);
					// index numbers the grid rows: the checkbox is row 0, the minimum field row 1
					// and the maximum field row 2.
					int index = 0;
					GridLayoutWidget gridWidget = linearWidget.createGridLayoutWidget(0,stringTable[43],0);
					enabledCheckBox = new JCheckBox(stringTable[30]);
					enabledCheckBox.setSelected(parameters.bool_get(stringTable[41],false));
					gridWidget.addComponent(enabledCheckBox,index,1,1.0,10.0);
					index++;
					minField = new JTextField(parameters.string_get(stringTable[39],""));
					maxField = new JTextField(parameters.string_get(stringTable[13],stringTable[34]));
					gridWidget.addSimple(index++,new JLabel(stringTable[6]),minField);
					gridWidget.addSimple(index++,new JLabel(stringTable[18]),maxField);
					linearWidget.addStretch(10);

					Tools_FontChanger.changeSizeOfFont(tabbedPane,-2,null,true);

			}

			return tabbedPane;
		}
		catch (Exception e){ ExceptionMonitor.add(e); throw e; }
	}

	// editorWidget()

	public void reloadEditorWidgetFromParams(){}

	/**
	 * This only sets a boolean flag in parameters; nothing else here reads it.
	 */
	public void enableOption()
	{
		try
		{
			parameters.bool_put(stringTable[15],true);
		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	/**
	 * Widget values are written into parameters first and then read back into the public fields,
	 * so both views agree after each call. Combo selections are read with toString, so a null
	 * selection would throw and be caught below.
	 */
	protected void updateParameters(boolean call_back)
	{
		// this method is called to update the parameters.  it can be called when the widget
		// changes, or when changing parameters from a menu

		try
		{
			// no editor widget yet
			if (tabbedPane == null)
				return;

			// update gui parameters
			parameters.double_put(stringTable[48],sliderWidget.getDoubleValue());
			parameters.string_put(stringTable[1],primaryCombo.getSelectedItem().toString());
			parameters.string_put(stringTable[37],secondaryCombo.getSelectedItem().toString());
			parameters.bool_put(stringTable[2],enabledCheckBox.isSelected());
			parameters.double_put(stringTable[29],Tools_Widget.extractDouble(minField,0,0,1e6));
			parameters.double_put(stringTable[8],Tools_Widget.extractDouble(maxField,0,0,1e6));

			// update class parameters
			checkEnabled = parameters.bool_get(stringTable[2],false);
			firstValue = parameters.double_get(stringTable[29],0);
			secondValue = parameters.double_get(stringTable[8],1e6);

			// broadcast if needed
			if (call_back == true)
				broadcast(this,stringTable[7]);

		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}

	/**
	 * This returns the secondary pick name, which is the same key work uses as the picked column.
	 * On an exception it falls back to an empty string.
	 */
	@Override
	public String getColumnName()
	{
		try
		{
			return parameters.string_get(stringTable[37],stringTable[12]);
		}
		catch(Exception e){ ExceptionMonitor.add(e); }

		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			updateParameters(true);
		}
		catch (Exception e2){ ExceptionMonitor.add(e2); }
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		try
		{
			// A button press only broadcasts its own event and does not save widget values; any
			// other source, such as either combo, stores the values and broadcasts.
			if (actionButton == ae.getSource())
				broadcast(this,stringTable[33]);
			else
				updateParameters(true);
		}
		catch (Exception e){ ExceptionMonitor.add(e); }
	}
	/**
	 * This stores the ensemble for output() before picking, so output and outputValid see it even
	 * if picking later fails.
	 */
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			String primary_pick,secondary_pick;

			RefractionContext mvm = RefractionContext.getInstance();
			boolean base = mvm.isBase();

			this.ensemble = ensemble;				// save reference for output()

			// read parameters
			double db_minSNR = parameters.double_get(stringTable[48],20.00);
			// The value is clamped to the slider's range. For example, 250 becomes 100.0 and 0
			// becomes 0.1, which the percent-to-fraction step then turns into 1.0 and 0.001.
			db_minSNR = Math.max(db_minSNR,0.1);
			db_minSNR = Math.min(db_minSNR,100.0);
			primary_pick = parameters.string_get(stringTable[1],stringTable[26]);
			secondary_pick = parameters.string_get(stringTable[37],stringTable[12]);
			parameters.bool_get(stringTable[19],false);

			// set minimum (percent to fraction)
			db_minSNR *= 0.01f;

			try
			{
				// Any exception from picking or plot setup is passed through unwrapException and
				// reaches the outer catch below.
				EnsembleHelper.applyPicker(ensemble,primary_pick,secondary_pick,(float)db_minSNR);
				// The pick is always marked as required, but it is added as a red filled oval of
				// size 9 only when the context is not base.
				ensemble.pickPlotData().addRequiredPick(secondary_pick);
				if (base == false)
					ensemble.pickPlotData().add(secondary_pick,Color.red,9, Java2D_PointSymbol.FilledOval);
			}
			catch(Exception e)
			{
				throw unwrapException(e);
			}
			// succeeded and pickedColumn are set only when every picking step completed without
			// throwing.
			succeeded = true;
			pickedColumn = secondary_pick;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// On failure the worker is marked invalid and keeps the exception message for display;
			// the exception is not rethrown to the caller.
			valid = false;
			errorMessage = e.getMessage();
		}
	}

	// support methods
	public int outputCount(){ return 1; }
	/**
	 * Only channel 0 can be valid, and only after work has stored a non-null ensemble.
	 */
	public boolean outputValid(int i_channel) throws Exception
	{
		try
		{
			if (i_channel != 0)
				return false;
			return ensemble != null;
		}
		catch (Exception e){ throw unwrapException(e); }
	}

	public String outputName(int i_channel) throws Exception
	{
		try
		{
			if (i_channel == 0)
				return stringTable[27];
		}
		catch (Exception e){ throw unwrapException(e); }

		// Any channel other than 0 gets this fallback name.
		return stringTable[25];
	}

	@Override
	public Ensemble output(int i_channel) throws Exception
	{
		try
		{
			if (i_channel == 0)
				return ensemble;
		}
		catch (Exception e){ throw unwrapException(e); }
		// Channels other than 0 return null.
		return null;
	}

	// encrypted strings
	private static Exception unwrapException(Exception a) { return a; }
	private static final String stringTable[];
	/**
	 * This fills a table of 49 strings from length-prefixed parts. The character at the current
	 * position gives the next part's length. Each character of a part is XORed with key ^ mask,
	 * where mask cycles through seven constants by character index. When one source runs out, the
	 * loop resets to a second source and switches the key from 68 to 104 with pass set to 0.
	 * Reaching the end of the source in that pass publishes the table and leaves both loops.
	 */
	static
	{
		String table[] = new String[49];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char partLength = '\t';
		int position = -1;
		outer:
		while (true)
		{
			int key = 68;
			position++;
			String part = encoded.substring(position,position + partLength);
			int pass = -1;
			while (true)
			{
				char chars[] = part.toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					int mask;
					switch (i % 7)
					{
						case 0: mask = 4; break;
						case 1: mask = 65; break;
						case 2: mask = 24; break;
						case 3: mask = 47; break;
						case 4: mask = 33; break;
						case 5: mask = 65; break;
						default: mask = 60; break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				table[count++] = decoded;
				position += partLength;
				if (pass == 0)
				{
					if (position < encodedLength)
					{
						partLength = encoded.charAt(position);
					}
					else
					{
						stringTable = table;
						break outer;
					}
				}
				else
				{
					if (position < encodedLength)
					{
						partLength = encoded.charAt(position);
						continue outer;
					}
					encoded = "";
					encodedLength = "".length();
					partLength = '\u0011';
					position = -1;
				}
				key = 104;
				position++;
				part = encoded.substring(position,position + partLength);
				pass = 0;
			}
		}
	}


};
