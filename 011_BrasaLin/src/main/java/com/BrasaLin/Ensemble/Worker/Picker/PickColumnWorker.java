/*
 * Lets the user pick a value on a chosen column of an ensemble's trace table and applies that pick
 * when the worker runs. editorWidget builds the editor once, and each control change goes through
 * itemStateChanged, actionPerformed or handleParameterWidgetChanged into storeWidgetValues, which
 * writes params and broadcasts. work later reads params, optionally filters the ensemble, calls
 * EnsembleHelper.pick and addRange, and registers the pick for plotting. The processed ensemble is
 * kept in currentEnsemble and served as the single output. storeWidgetValues does nothing until
 * editorWidget has created editorLayout, and suppressEvents must be cleared before widget events
 * are handled again.
 */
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
import com.BrasaLin.Refraction.PickType;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionContext2;
import com.BrasaLin.Windows.Refraction.Picking.PickSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PickColumnWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	// /////////////////////////
	// ///  Members
	// /////////////////////////
	protected Ensemble currentEnsemble = null;
	protected float[] pickValues = null;
	protected LinearLayoutWidget editorLayout;
	protected JComboBox columnCombo;
	protected ArrayList<String> columnNames;
	protected JTextField pickValueField;
	protected PickSelectorWidget pickWidget;
	protected JButton refreshButton;
	protected JCheckBox limitCheck;
	protected JComboBox<String> limitCountCombo;
	protected JCheckBox rangeCheck;
	protected JTextField rangeField;
	protected JButton actionButton;
	protected JCheckBox markCheck;
	protected JCheckBox filterCheck;
	protected JTextField minField;
	protected JTextField maxField;
	/**
	 * Raised while populateColumns rebuilds the column combo, so the item events that rebuild
	 * fires are not stored or broadcast.
	 */
	protected boolean suppressEvents = false;
	protected String defaultColumnName;

	/**
	 * All titles, labels, parameter keys and broadcast messages this worker uses, addressed by
	 * position.
	 */
	private static final String[] strings;

	// Decodes the worker's string table
	static
	{
		// Holds 55 entries, and count advances once for each chunk produced.
		String[] decoded = new String[55];
		int count = 0;
		String[] encoded = { "", "" };
		int[] firstLengths = { 11, 8 };
		int[] keys = { 125, 38 };
		int[] masks = { 89, 105, 7, 46, 33, 40, 54 };
		for (int segment = 0; segment < encoded.length; segment++)
		{
			String source = encoded[segment];
			int chunkLength = firstLengths[segment];
			int position = -1;
			while (true)
			{
				position++;
				// Each chunk is chunkLength characters long. The character after a chunk gives the
				// length of the next chunk, and the segment ends once position reaches its end.
				char[] chars = source.substring(position, position + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++)
				{
					// Each character is XORed with the segment key combined with a mask that
					// repeats every seven characters.
					chars[i] = (char) (chars[i] ^ (keys[segment] ^ masks[i % 7]));
				}
				decoded[count++] = new String(chars).intern();
				position += chunkLength;
				if (position >= source.length())
					break;
				chunkLength = source.charAt(position);
			}
		}
		strings = decoded;
	}

	// /////////////////////////
	// ///  Construction
	// /////////////////////////
	public PickColumnWorker()
	{
		// Set before the try, so it is assigned even if a later assignment fails.
		defaultColumnName = strings[48];
		try
		{
			// Fields inherited from EnsembleWorker_Base, describing how the host presents this
			// worker.
			configurable = true;
			title = strings[4];
			this.group = strings[22];
			description = strings[52];
			editable = true;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		// A constant table entry that identifies this worker type.
		return strings[28];
	}

	// /////////////////////////
	// ///  Handle events
	// /////////////////////////
	/** Respond to widget changed events. */
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			// Passes true so that the stored change is also broadcast.
			storeWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// /////////////////////////
	// ///  Edit parameters
	// /////////////////////////
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// Without an editor there are no widgets to read. Passing false stores the values
			// without broadcasting.
			if (editorLayout == null)
				return;
			storeWidgetValues(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception
	{
		// The buffer from PickerWorker2 is consulted again in the limit-count loop and when
		// choosing the button label.
		int[] arr = PickerWorker2.getKeyBuffer();
		try
		{
			// The editor is built only on the first call, and later calls return the same layout.
			if (editorLayout == null)
			{
				RefractionContext context = RefractionContext.instance();
				boolean hasTraces = context.hasTraces();

				// Create a layout widget
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

				// Add a label and a combo box to select a column
				JLabel columnLabel = new JLabel(strings[54]);
				columnLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				columnCombo = new JComboBox();
				columnCombo.addItemListener(this);

				// Add a field to enter a value
				double pickValue = params.double_get(strings[44], 0.0);
				pickValueField = new JTextField(Double.toString(pickValue));
				pickValueField.addActionListener(this);

				// Add a widget that lists possible picks.
				pickWidget = new PickSelectorWidget();
				pickWidget.listeners().addListener(this);

				// Include a checkbox for the limited # of pick Pts
				limitCheck = new JCheckBox(strings[20]);
				limitCheck.addActionListener(this);

				// Include a combo box to specify the # of pick Pts
				limitCountCombo = new JComboBox();
				limitCountCombo.addItem(strings[7]);
				// After the fixed first entry, one formatted entry is added for each number from 1
				// to 9, giving ten items.
				int index = 1;
				while (true)
				{
					if (index < 10)
					{
						try
						{
							limitCountCombo.addItem(String.format(strings[14], Integer.valueOf(index)));
							index++;
							if (arr == null)
								break;
							if (arr != null)
								continue;
						}
						catch (Exception e)
						{
							throw unwrap(e);
						}
					}
					// The stored index is clamped to 0..6, so a stored 8 selects item 6 and a
					// stored -3 selects item 0.
					int selected = params.int_get(strings[36], 0);
					selected = Math.max(selected, 0);
					selected = Math.min(selected, 6);
					limitCountCombo.setSelectedIndex(selected);
					// The listener is attached after the initial selection, so restoring the
					// selection does not trigger storeWidgetValues.
					limitCountCombo.addItemListener(this);
					break;
				}

				// Restore the state of the limit checkbox.
				boolean doLimit = params.bool_get(strings[49], false);
				limitCheck.setSelected(doLimit);

				// Include an optional checkbox and field for including a range from this
				// pick point.
				rangeCheck = new JCheckBox(strings[9]);
				rangeCheck.addActionListener(this);
				boolean doRange = params.bool_get(strings[0], false);
				rangeCheck.setSelected(doRange);
				rangeField = new JTextField();
				rangeField.addActionListener(this);
				rangeField.setText(strings[1]);
				// The field keeps its fixed default text unless a double was stored. For example,
				// a stored 250 shows "250.0".
				if (params.double_exists(strings[25]))
				{
					double value = params.double_get(strings[25], 100.0);
					rangeField.setText(Double.toString(value));
				}

				// Layout the dialog
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
				int row = 0;
				grid.addSimple(row, new JLabel(strings[31]), columnCombo);
				// The refresh button sits in column 2 of the first row, beside the column combo.
				// The row advances only afterwards, so the pick selector lands on the second row.
				refreshButton = grid.createButton(strings[21], this, row++, 2);
				grid.addSimple(row++, new JLabel(strings[18]), pickWidget);
				grid.addSimple(row++, new JLabel(strings[35]), pickValueField);

				// Add mark checkbox
				boolean mark = params.bool_get(strings[11], true);
				markCheck = new JCheckBox(strings[2]);
				editorLayout.addComponent(markCheck, 0);
				markCheck.setSelected(mark);
				markCheck.addActionListener(this);

				// Add limit checkbox
				editorLayout.addHorzPair(limitCheck, 0, limitCountCombo, 10);
				// The count combo is usable only while limiting is checked, and storeWidgetValues
				// re-syncs this on every change.
				limitCountCombo.setEnabled(limitCheck.isSelected());

				// Add range checkbox and value
				editorLayout.addHorzPair(rangeCheck, 0, rangeField, 10);
				// The range field is editable and enabled only while the range checkbox is
				// selected.
				rangeField.setEditable(rangeCheck.isSelected());
				rangeField.setEnabled(rangeCheck.isSelected());

				// Add filter options to the dialog
				editorLayout.createGapLabel(20);
				grid = editorLayout.createGridLayoutWidget(0, strings[8], 0);
				row = 0;
				filterCheck = new JCheckBox(strings[34]);
				filterCheck.setSelected(params.bool_get(strings[39], false));
				grid.addComponent(filterCheck, row, 1, 1.0, 10.0);
				row++;

				minField = new JTextField(params.string_get(strings[40], ""));
				maxField = new JTextField(params.string_get(strings[50], strings[17]));
				grid.addSimple(row++, new JLabel(strings[12]), minField);
				grid.addSimple(row++, new JLabel(strings[15]), maxField);

				// Add a run button
				String buttonLabel = "";
				// With traces present and a non-null buffer, entry 10 is used. In every other case
				// entry 45 is used.
				if (hasTraces)
				{
					buttonLabel = strings[10];
					if (arr == null)
						buttonLabel = strings[45];
				}
				else
				{
					buttonLabel = strings[45];
				}
				actionButton = editorLayout.createButton(buttonLabel, this, 0);

				// Prevent the dialog from axpanding
				editorLayout.addStretch(10);

				// Make the fonts smaller
				Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);

				// Columns are filled last, once columnCombo and every other widget exist.
				populateColumns();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// After recording the exception, it is rethrown so the caller also sees the failure.
			throw e;
		}
		return editorLayout;
	}

	protected void populateColumns()
	{
		int[] arr = PickerWorker2.getKeyBuffer();
		try
		{
			// Removing and adding items fires item events, which this flag makes the handlers
			// ignore.
			suppressEvents = true;
			String defaultName = params.string_get(strings[23], strings[38]);
			RefractionContext context = RefractionContext.instance();
			// Column names come from the trace table of the context's current data.
			columnNames = context.currentData().traceTable().columns(strings[32]);
			columnCombo.removeAllItems();
			int index = 0;
			int defaultIndex = 0;
			Iterator<String> localIterator = columnNames.iterator();
			while (true)
			{
				if (localIterator.hasNext())
				{
					String col = localIterator.next();
					try
					{
						columnCombo.addItem(col);
						if (arr == null)
							break;
						// The match ignores case. If several columns match, the last one wins
						// because defaultIndex is overwritten, and with no match the first column
						// is selected.
						if (col.equalsIgnoreCase(defaultName))
							defaultIndex = index;
					}
					catch (Exception e)
					{
						throw unwrap(e);
					}
					index++;
					if (arr != null)
						continue;
				}
				columnCombo.setSelectedIndex(defaultIndex);
				break;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		// Placed outside the try, so event handling resumes even when populating failed.
		suppressEvents = false;
	}

	public void handleGenericObjectListener(Object sender, Object object)
	{
		try
		{
			// Only events from the pick selector matter, and they are broadcast only when
			// RefractionContext2 has notifyPicks set.
			if (sender != pickWidget)
				return;

			RefractionContext2 RC = RefractionContext2.instance();
			if (RC.notifyPicks)
			{
				broadcast(this, strings[53]);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void markUsed()
	{
		try
		{
			// Records a flag in params under its own key.
			params.bool_put(strings[24], true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// /////////////////////////
	// ///  Misc methods
	// /////////////////////////
	protected void storeWidgetValues(boolean responsToEvents)
	{
		try
		{
			if (editorLayout == null)
				return;

			// Save column name combo state
			String columnName = columnCombo.getSelectedItem().toString();
			params.string_put(strings[13], columnName);
			// Each numeric field is parsed with a default and bounds: the pick value within
			// -200000..200000, and the range within 0..200000 with default 100.
			double pickValue = Tools_Widget.extractDouble(pickValueField, 0.0, -200000.0, 200000.0);
			params.double_put(strings[51], pickValue);
			params.bool_put(strings[41], markCheck.isSelected());
			params.bool_put(strings[26], limitCheck.isSelected());
			params.int_put(strings[47], limitCountCombo.getSelectedIndex());
			limitCountCombo.setEnabled(limitCheck.isSelected());
			double outerRange = Tools_Widget.extractDouble(rangeField, 100.0, 0.0, 200000.0);
			try
			{
				params.bool_put(strings[33], rangeCheck.isSelected());
				params.double_put(strings[29], outerRange);
				rangeField.setEditable(rangeCheck.isSelected());
				rangeField.setEnabled(rangeCheck.isSelected());
				params.bool_put(strings[46], filterCheck.isSelected());
				// The filter bounds are read with default 0 and limits of 0..1e6.
				params.double_put(strings[3], Tools_Widget.extractDouble(minField, 0.0, 0.0, 1e+6));
				params.double_put(strings[43], Tools_Widget.extractDouble(maxField, 0.0, 0.0, 1e+6));
				// Only event-driven stores notify listeners, and getParametersFromWidget passes
				// false.
				if (responsToEvents)
					broadcast(this, strings[6]);
			}
			catch (Exception e)
			{
				throw unwrap(e);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName()
	{
		try
		{
			// Returns the stored column name, or the table fallback when none is stored. An empty
			// string is returned only after an exception.
			return params.string_get(strings[23], strings[38]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return "";
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	@Override
	public void itemStateChanged(ItemEvent event)
	{
		try
		{
			// Events raised while populateColumns runs are dropped.
			if (suppressEvents)
				return;
			storeWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (suppressEvents)
				return;
			// Refresh re-reads the columns, the action button broadcasts a request, and any other
			// control stores its values.
			if (event.getSource() == refreshButton)
				populateColumns();
			else if (actionButton == event.getSource())
				broadcast(this, strings[27]);
			else
				storeWidgetValues(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@SuppressWarnings("unused")
	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// Apply any filters
			boolean isFiltering = false;
			double filterMin = 0.0;
			double filterMax = 100000.0;
			// Filtering is considered only when the static PickerFlags.filterEnabled is set. In
			// that case the stored flag and bounds replace the local defaults.
			if (PickerFlags.filterEnabled)
			{
				isFiltering = params.bool_get(strings[39], false);
				filterMin = params.double_get(strings[40], 0.0);
				filterMax = params.double_get(strings[50], 0.0);
				try
				{
					if (isFiltering)
						ensemble.filter(strings[16], strings[30], filterMin, filterMax);
				}
				catch (Exception e)
				{
					throw unwrap(e);
				}
			}

			// Get info to use for the pick
			RefractionContext context = RefractionContext.instance();
			boolean hasTraces = context.hasTraces();
			// Stored before picking, so outputValid reports true even if a later step throws.
			this.currentEnsemble = ensemble;
			double pickValue = params.double_get(strings[44], 0.0);
			String sourceName = params.string_get(strings[23], strings[19]);
			params.bool_get(strings[37], false);
			boolean limit = params.bool_get(strings[49], false);
			int limitNumber = params.int_get(strings[36], 0);
			boolean doMark = params.bool_get(strings[11], true);
			// The pick type comes from RefractionContext2, and the pick value is narrowed to
			// float.
			PickType pickType = RefractionContext2.instance().pickType();
			EnsembleHelper.pick(ensemble, sourceName, pickType, (float) pickValue, limit, limitNumber, doMark);

			// Add an optional range around the inner pick
			boolean doRange = params.bool_get(strings[0], false);
			if (doRange)
			{
				// The outer range value defaults to 100 when none is stored.
				double outerValue = params.double_get(strings[25], 100.0);
				EnsembleHelper.addRange(ensemble, sourceName, (float) pickValue, (float) outerValue);
			}

			// Register the pick for plotting; draw it directly when there are no traces
			try
			{
				// The pick is always registered as required. Without traces it is also drawn
				// directly as a red filled oval of size 9.
				ensemble.pickPlotData().addRequiredPick(sourceName);
				if (!hasTraces)
				{
					ensemble.pickPlotData().add(sourceName, Color.red, 9, Java2D_PointSymbol.FilledOval);
				}
			}
			catch (Exception e)
			{
				throw unwrap(e);
			}

			// Commit to values to this object
			this.devVar1Set = true;
			this.devVar1 = sourceName;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			// A failure is reported through success and message instead of being thrown to the
			// caller.
			this.success = false;
			this.message = e.getMessage();
		}
	}

	// /////////////////////////
	// ///  Worker_Base methods
	// /////////////////////////
	public int outputCount()
	{
		// Only index 0 is a real output.
		return 1;
	}

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if (index != 0)
				return false;
			// Valid only for index 0 and only after work has stored an ensemble.
			return currentEnsemble != null;
		}
		catch (Exception e)
		{
			try
			{
				throw unwrap(e);
			}
			catch (Exception realM)
			{
				throw unwrap(realM);
			}
		}
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			// Index 0 gets its own name, and every other index gets entry 42.
			if (index == 0)
				return strings[5];
		}
		catch (Exception e)
		{
			throw unwrap(e);
		}
		return strings[42];
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			// Index 0 returns the processed ensemble, and any other index returns null.
			if (index == 0)
				return currentEnsemble;
		}
		catch (Exception e)
		{
			throw unwrap(e);
		}
		return null;
	}

	/**
	 * Returns its argument unchanged, so each rethrow keeps the original exception type and
	 * message.
	 */
	private static Exception unwrap(Exception throwable)
	{
		return throwable;
	}
}
