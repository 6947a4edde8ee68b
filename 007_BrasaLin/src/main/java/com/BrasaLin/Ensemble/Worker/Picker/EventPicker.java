/*
 * Provides an ensemble picking step with a two-tab editor for a threshold, type and value choices,
 * and an enabled flag with min and max fields. Widget changes are copied into the inherited
 * parameter store by pushParameters. work reads the store back, clamps and scales the threshold,
 * and attaches a plot and a required pick to the incoming ensemble, which it keeps as the only
 * output. All labels and parameter keys come from STRINGS, so its index order links the editor,
 * pushParameters and work.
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
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EventPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	/**
	 * Stays null until work runs, so outputValid reports false and output returns null before
	 * then.
	 */
	protected Ensemble outputEnsemble = null;
	protected float[] sampleBuffer = null;
	
	protected JTabbedPane tabs;
	protected SliderWidget thresholdSlider;
	protected JTextField pickNameField;
	protected JComboBox<String> typeCombo, valueCombo;
	protected JButton runButton;
	protected JCheckBox enabledCheckBox;
	protected JTextField minField, maxField;

	// Cached attributes
	public boolean enabled = false;
	/**
	 * Cached copies refreshed only by pushParameters; they keep their defaults until the editor
	 * exists.
	 */
	public double minValue = 0, maxValue = 0;
	
	// Cached members
	protected String label;

	/**
	 * Holds 49 entries filled once by the static initializer below; every label and key lookup
	 * indexes into it.
	 */
	private static final String[] STRINGS;

	// Decodes the string table used for labels and parameter keys
	static
	{
		// Reads the source string in chunks, each prefixed by a length character. Every character
		// of a chunk is XORed with the row key combined with a position mask, then interned and
		// stored at the next slot. Stage -1 handles the first source with key 55, then a second
		// source is read with key 57 at stage 0, which assigns STRINGS and exits when its data
		// runs out.
		String[] result = new String[49];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\t';
		int pos = -1;
		outer: while (true)
		{
			int key = 55;
			pos++;
			String chunk = data.substring(pos, pos + chunkLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int rowKey = key;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String decoded = new String(chars).intern();
						switch (currentStage)
						{
							case 0:
								result[count++] = decoded;
								// The character right after a chunk gives the next chunk's length;
								// the loop stops once pos passes the data length.
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									break;
								}
								STRINGS = result;
								break outer;
							default:
								result[count++] = decoded;
								if ((pos += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(pos);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u001f';
								pos = -1;
								break;
						}
						key = 57;
						pos++;
						chunk = data.substring(pos, pos + chunkLength);
						stage = 0;
						break;
					}
					char current = chars[index];
					int mask;
					// The mask cycles with period seven, so index 9 gives 9 % 7 = 2, mask 88, and
					// that character is XORed with rowKey ^ 88.
					switch (index % 7)
					{
						case 0:
							mask = 7;
							break;
						case 1:
							mask = 3;
							break;
						case 2:
							mask = 88;
							break;
						case 3:
							mask = 51;
							break;
						case 4:
							mask = 127;
							break;
						case 5:
							mask = 38;
							break;
						default:
							mask = 26;
							break;
					}
					chars[index] = (char) (current ^ (rowKey ^ mask));
					index++;
				}
			}
		}
	}
	
	public EventPicker()
	{
		// Set outside the try so the label exists even if a base-class assignment throws.
		label = STRINGS[12];
		try
		{
			autoLoad = true;
			category = STRINGS[44];
			description = STRINGS[27];
			group = STRINGS[7];
			visible = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override public String uniqueID()
	{
		return STRINGS[3];
	}
	// IParameterWidgetListener
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// EnsembleWorker_Base
	@Override public void getParametersFromWidget()
	{
		try
		{
			// Before editorWidget has built the widgets there is nothing to read, so this returns
			// early.
			if (tabs == null)
				return;
			pushParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override public boolean hasEditorWidget()
	{
		return true;
	}
	@Override public JComponent editorWidget() throws Exception
	{
		// The variant is read once here and only decides the run button caption further down.
		int variant = PickingEnsembleWorker.getVariant();
		try
		{
			// Widgets are built lazily on the first call; later calls return the same tab pane
			// unchanged.
			if (tabs == null)
			{
				RefractionProject project = RefractionProject.getInstance();
				boolean isPreview = project.isPreviewMode();

				tabs = new JTabbedPane();
				LinearLayoutWidget panel = LinearLayoutWidget.vert(3, null);
				tabs.addTab(STRINGS[41], panel);

				{
					// Parameters
					String title = STRINGS[4];
					JLabel label = new JLabel(title);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					panel.addComponent(label, 0);

					// Falls back to 20 when the key is absent; the slider is locked to the range
					// 0.1 to 100.
					double val = parameters.double_get(STRINGS[8], 20.0);
					thresholdSlider = new SliderWidget(this, null, STRINGS[34], 0, val, 0.1, 100.0);
					thresholdSlider.setRangeLocked(true);
					Tools_FontChanger.changeSizeOfFont(thresholdSlider, -1, null, true);
					panel.addComponent(thresholdSlider, 0);
				}

				{
					typeCombo = new JComboBox<String>();
					valueCombo = new JComboBox<String>();
					typeCombo.addItem(STRINGS[43]);
					typeCombo.addItem(STRINGS[25]);
					typeCombo.addItem(STRINGS[10]);
					typeCombo.addItem(STRINGS[39]);
					typeCombo.addItem(STRINGS[14]);
					typeCombo.addItem(STRINGS[40]);
					valueCombo.addItem(STRINGS[43]);
					valueCombo.addItem(STRINGS[25]);
					valueCombo.addItem(STRINGS[18]);
					valueCombo.addItem(STRINGS[21]);
					valueCombo.addItem(STRINGS[28]);
					valueCombo.addItem(STRINGS[35]);

					// If a stored string is not among the added items, setSelectedItem leaves the
					// first item selected.
					String type = parameters.string_get(STRINGS[22], STRINGS[18]);
					String value = parameters.string_get(STRINGS[29], STRINGS[43]);
					typeCombo.setSelectedItem(type);
					valueCombo.setSelectedItem(value);
					// Listeners are attached only after the initial selection, so loading saved
					// values does not call pushParameters.
					typeCombo.addActionListener(this);
					valueCombo.addActionListener(this);
	
					LinearLayoutWidget group = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[24], 0);
					LinearLayoutWidget row = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
					row.addComponent(new JLabel(STRINGS[5]), 0);
					row.addComponent(typeCombo, 10);
					row = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
					row.addComponent(new JLabel(STRINGS[20]), 0);
					row.addComponent(valueCombo, 10);
				}

				{
					String title = "";
					// In preview mode a nonzero variant gets the STRINGS[6] caption; every other
					// case uses STRINGS[38].
					if (isPreview)
					{
						title = STRINGS[6];
						if (variant == 0)
							title = STRINGS[38];
					}
					else
						title = STRINGS[38];
	
					runButton = panel.createButton(title, this, 0);
				}

				panel = LinearLayoutWidget.vert(3, null);
				tabs.addTab(STRINGS[30], panel);

				{
					GridLayoutWidget grid = panel.createGridLayoutWidget(0, STRINGS[47], 0);
					int row = 0;
					enabledCheckBox = new JCheckBox(STRINGS[23]);
					boolean enabled = parameters.bool_get(STRINGS[42], false);
					enabledCheckBox.setSelected(enabled);
					grid.addComponent(enabledCheckBox, row++, 1, 1, 10);

					minField = new JTextField(parameters.string_get(STRINGS[48], ""));
					maxField = new JTextField(parameters.string_get(STRINGS[9], STRINGS[32]));
					grid.addSimple(row++, new JLabel(STRINGS[1]), minField);
					grid.addSimple(row++, new JLabel(STRINGS[15]), maxField);

					panel.addStretch(10);
				}
						
				Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
			}
			return tabs;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// Logged and then rethrown so the caller still sees that the editor failed to build.
			throw e;
		}
	}
	public void markDirty()
	{
		try
		{
			parameters.bool_put(STRINGS[31], true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Copies each widget value into parameters and then reloads the cached fields from the store.
	 * The boolean decides whether listeners are notified.
	 */
	protected void pushParameters(boolean updateSettings)
	{
		try
		{
			// Guards the widget dereferences below, which would fail before the editor exists.
			if (tabs == null)
				return;

			parameters.double_put(STRINGS[8], thresholdSlider.getDoubleValue());
	
			parameters.string_put(STRINGS[22], typeCombo.getSelectedItem().toString());
			parameters.string_put(STRINGS[29], valueCombo.getSelectedItem().toString());
			parameters.bool_put(STRINGS[26], enabledCheckBox.isSelected());
			// Both text fields are parsed with the same bounds, 0 and 10E5 (one million).
			parameters.double_put(STRINGS[33], Tools_Widget.extractDouble(minField, 0, 0, 10E5));
			parameters.double_put(STRINGS[36], Tools_Widget.extractDouble(maxField, 0, 0, 10E5));
			// Read back from the store rather than from the widgets, so the cached fields match
			// what was saved; maxValue defaults to 10E5.
			enabled = parameters.bool_get(STRINGS[26], false);
			minValue = parameters.double_get(STRINGS[33], 0);
			maxValue = parameters.double_get(STRINGS[36], 10E5);

			// getParametersFromWidget passes false, so a plain read from the widgets never
			// broadcasts.
			if (updateSettings)
				broadcast(this, STRINGS[45]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override public String getColumnName()
	{
		try
		{
			// The column name is the stored value choice, with the same default the value combo
			// uses.
			return parameters.string_get(STRINGS[29], STRINGS[43]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}
	@Override public void itemStateChanged(ItemEvent ev)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override public void actionPerformed(ActionEvent ev)
	{
		try
		{
			// The run button only broadcasts its own message and returns, without pushing
			// parameters; combo changes fall through to pushParameters.
			if (runButton == ev.getSource())
			{
				broadcast(this, STRINGS[19]);
				return;
			}

			pushParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	protected void work(Ensemble ensemble) throws Exception
	{
		int variant = PickingEnsembleWorker.getVariant();
		try
		{
			RefractionProject project = RefractionProject.getInstance();
			boolean isPreview = project.isPreviewMode();

			outputEnsemble = ensemble;
					
			// Get params
			double threshold = parameters.double_get(STRINGS[0], 20);
			// Clamps to 0.1..100 before scaling, so a stored 150 becomes 100 and 0 becomes 0.1.
			threshold = Math.max(threshold, 0.1);
			threshold = Math.min(threshold, 100.0);
			String type = parameters.string_get(STRINGS[37], STRINGS[16]);
			String value = parameters.string_get(STRINGS[2], STRINGS[11]);
			parameters.bool_get(STRINGS[13], false);

			// Append plot to input ensemble
			double top = 0.01f;
			// top is the float 0.01f widened to double, so the threshold becomes about a hundredth
			// of itself: 20 gives roughly 0.2 and 100 about 1.0.
			threshold = top * threshold;
			try
			{
				EnsemblePlotHelper.addPlot(ensemble, type, value, (float)threshold);
				ensemble.pickPlotData().addRequiredPick(value);
				// Outside preview mode the pick is also drawn as a red filled oval of size 9.
				if (!isPreview)
					ensemble.pickPlotData().add(value, Color.red, 9, Java2D_PointSymbol.FilledOval);
			}
			catch (Exception e)
			{
				throw e;
			}

			// Reached only when plotting succeeded; a failure skips these and sets the failure
			// state in the catch below.
			ready = true;
			lastPickName = value;
		}
		catch (Exception e)
		{
			// The error is logged and stored for the caller instead of being rethrown, so the
			// variant step below still runs.
			ExceptionMonitor.add(e);
			succeeded = false;
			errorMessage = e.getMessage();
		}
		try
		{
			RefractionProject project = RefractionProject.getCurrentProject();
			// With no current project the shared variant is increased by one and stored, which
			// changes the run button caption the next time an editor is built.
			if (project == null)
			{
				variant += 1;
				PickingEnsembleWorker.setVariant(variant);
			}
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	/**
	 * Only index 0 is a real output; every method below treats any other index as absent.
	 */
	public int outputCount()
	{
		return 1;
	}
	public boolean outputValid(int output) throws Exception
	{
		try
		{
			if (output == 0)
				return outputEnsemble != null;
			return false;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	public String outputName(int output) throws Exception
	{
		try
		{
			// Index 0 gets STRINGS[46]; any other index falls through to STRINGS[17].
			if (output == 0)
				return STRINGS[46];
		}
		catch (Exception e)
		{
			throw e;
		}
		return STRINGS[17];
	}
	@Override public Ensemble output(int output) throws Exception
	{
		try
		{
			if (output == 0)
				return outputEnsemble;
			return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	public void reloadEditorWidgetFromParams()
	{
	}
}
