/*
 * A vertical Swing panel that offers four mutually exclusive ways to pick traces from an ensemble:
 * every trace, a layer number from the delay-time model, a layer number from the hybrid model, or
 * a header value range chosen through a key selector. Radio clicks, Enter in the range fields,
 * combo changes and key selector signals all end in one broadcaster, which notifies listeners with
 * this panel as the source and null data. countMatchingTraces and updatePaintFlags apply the
 * current choice to an ensemble; the first counts the passing traces and the second sets flags on
 * each trace. Every control is registered with settingsPanel, so loadSettings and resetSettings
 * can restore them. The set* methods change the choice from code while suppressEvents is held
 * true.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DataLayout;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.HybridGLI.HybridGliModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.EnsembleKeySelector;
import com.BrasaLin.Windows.Shared.FrameHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickingPanel extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener {
	/**
	 * Each label, combo format, settings key and header name below is read from z by index, so the
	 * static block must fill it before any instance field initializer runs.
	 */
	private static final String[] z;

	// decodes the string table used by this panel in two passes with different keys
	static {
		final String[] obf = new String[30];
		int decodeCount = 0;
		String str = "";
		int length = str.length();
		char decodeChunk = '\021';
		int index = -1;
		int xorKey = 9;
		boolean secondPass = false;

		while (true) {
			index++;
			final char[] chars = str.substring(index, index + decodeChunk).toCharArray();

			for (int i = 0; i < chars.length; i++) {
				final int keyDiff;
				switch (i % 7) {
					case 0:
						keyDiff = 75;
						break;
					case 1:
						keyDiff = 93;
						break;
					case 2:
						keyDiff = 95;
						break;
					case 3:
						keyDiff = 127;
						break;
					case 4:
						keyDiff = 23;
						break;
					case 5:
						keyDiff = 106;
						break;
					default:
						keyDiff = 36;
						break;
				}
				chars[i] = (char) (chars[i] ^ (xorKey ^ keyDiff));
			}
			obf[decodeCount++] = new String(chars).intern();

			if ((index += decodeChunk) < length) {
				decodeChunk = str.charAt(index);
				continue;
			}
			if (secondPass) {
				break;
			}
			str = "";
			length = str.length();
			decodeChunk = '\r';
			index = -1;
			xorKey = 11;
			secondPass = true;
		}
		z = obf;
	}

	// members
	protected JRadioButton headerRadio = new JRadioButton(z[13]);
	protected JRadioButton rangeRadio = new JRadioButton(z[20]);

	protected JRadioButton indexRadio = new JRadioButton(z[6]);
	protected JRadioButton hybridRadio = new JRadioButton(z[7]);
	/**
	 * The group keeps at most one radio selected, and the constructor selects headerRadio, so
	 * exactly one mode applies from the start.
	 */
	protected ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * setPickPlane stores this value and passes it on to the key selector; nothing else in this
	 * class reads it.
	 */
	protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;

	protected LinearLayoutWidget indexRow;
	protected JComboBox<String> indexCombo = new JComboBox<>();

	protected LinearLayoutWidget hybridRow;
	protected JComboBox<String> hybridCombo = new JComboBox<>();

	protected LinearLayoutWidget rangeRow;
	protected EnsembleKeySelector ensembleKeySelector;
	protected JTextField minField = new JTextField("");
	protected JTextField maxField = new JTextField(z[19]);
	protected FrameHelper settingsPanel = new FrameHelper();
	protected GenericObjectListener broadcaster = new GenericObjectListener();
	/**
	 * Only itemStateChanged checks this flag, so combo changes made inside the set* methods stay
	 * silent, while actionPerformed still broadcasts.
	 */
	protected boolean suppressEvents = false;

	// getters and setters
	public boolean isIndexRadioSelected()
	{
		return indexRadio.isSelected();
	}

	// public methods
	public PickingPanel(String panelName)
	{
		super(Direction.Vertical, 3, panelName);

		// The whole build sits in one try, so a failure part-way is reported to ExceptionMonitor
		// and leaves a partly built panel instead of throwing from the constructor.
		try
		{
			ensembleKeySelector = new EnsembleKeySelector(3, z[28]);
			// Signals from the key selector arrive in handleGenericObjectListener, which
			// rebroadcasts them as this panel's own signal.
			ensembleKeySelector.getBroadcaster().addListener(this);

			radioGroup.add(headerRadio);
			radioGroup.add(rangeRadio);
			radioGroup.add(indexRadio);
			radioGroup.add(hybridRadio);

			minField.addActionListener(this);
			maxField.addActionListener(this);
			headerRadio.addActionListener(this);
			rangeRadio.addActionListener(this);
			indexRadio.addActionListener(this);
			hybridRadio.addActionListener(this);

			addComponent(headerRadio, 0);
			headerRadio.setSelected(true);
			createGapLabel(20);

			addComponent(indexRadio, 0);
			indexRow = createHorizontal(0, null, 0);
			indexRow.addComponent(new JLabel(z[5]), 0);
			indexRow.addComponent(indexCombo, 10);
			// Entry 0 is separate and entries 1..9 are formatted from the loop index, so a combo
			// index equals a layer number. The matching loops treat index 0 as every layer; for
			// example, index 3 matches traces whose layer header is 3.
			indexCombo.addItem(z[0]);

			for (int index = 1; index < 10; index++)
			{
				indexCombo.addItem(String.format(z[9], index));
			}
			indexCombo.setSelectedIndex(0);
			// The listener is added after setSelectedIndex(0), so filling the list does not
			// broadcast.
			indexCombo.addItemListener(this);

			createGapLabel(20);

			addComponent(hybridRadio, 0);
			hybridRow = createHorizontal(0, null, 0);
			hybridRow.addComponent(new JLabel(z[21]), 0);
			hybridRow.addComponent(hybridCombo, 10);
			hybridCombo.addItem(z[12]);

			for (int index = 1; index < 10; index++)
			{
				hybridCombo.addItem(String.format(z[18], index));
			}
			hybridCombo.setSelectedIndex(0);
			hybridCombo.addItemListener(this);

			createGapLabel(20);

			addComponent(rangeRadio, 0);
			rangeRow = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
			rangeRow.addComponent(ensembleKeySelector, 0);

			LinearLayoutWidget widget = rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
			widget.addComponent(new JLabel(z[2]), 0);
			widget.addComponent(minField, 10);
			widget.addComponent(new JLabel(z[23]), 0);
			widget.addComponent(maxField, 10);

			// rangeRadio is unselected at this point, so the range controls start disabled;
			// actionPerformed refreshes this on every click.
			rangeRow.setEnabled(rangeRadio.isSelected());

			// footer
			addStretch(10);
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

			// loadSettings and resetSettings act only on controls registered here, so a new
			// control needs its own registration. All four radio buttons share the same key.
			settingsPanel.registerComboBox(z[25], indexCombo, 0);
			settingsPanel.registerComboBox(z[15], hybridCombo, 0);
			settingsPanel.registerValue(z[26], 0);

			settingsPanel.registerRadioButton(z[1], headerRadio);
			settingsPanel.registerRadioButton(z[1], indexRadio);
			settingsPanel.registerRadioButton(z[1], hybridRadio);
			settingsPanel.registerRadioButton(z[1], rangeRadio);

			settingsPanel.registerKeySelector(z[27], ensembleKeySelector, z[24], z[11]);
			settingsPanel.registerTextField(z[10], minField, "");
			settingsPanel.registerTextField(z[4], maxField, z[14]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void loadSettings(ParameterTree tree)
	{
		try
		{
			// Settings come from a subtree looked up by a fixed key, so callers pass the parent
			// tree.
			ParameterTree panelTree = tree.ParameterTree_get(z[17]);
			settingsPanel.loadSettings(panelTree);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void resetSettings()
	{
		try
		{
			settingsPanel.resetSettings();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Returns how many traces the current mode selects. It returns 0 for a null ensemble, an empty
	 * layer model, a missing header entry or any exception. Header mode returns the ensemble's
	 * trace count. The layer modes count traces whose positive layer number equals the combo
	 * index, or any positive one when the index is 0. Range mode counts inclusive matches. The
	 * layer modes also write trace.h fields on every trace they visit.
	 */
	public int countMatchingTraces(Ensemble ensemble)
	{
		int traceCount = 0;

		try
		{
			if (ensemble == null)
			{
				return 0;
			}
			if (headerRadio.isSelected())
			{
				traceCount = ensemble.traceCount();
			}
			else if (hybridRadio.isSelected())
			{
				HybridGliModel layerModel = RefractionContext.getInstance().getHybridGliModel();
				// With fewer than one layer there is nothing to match, so the count is 0 and the
				// ensemble is left untouched.
				if (layerModel.getDataLayout().getLayerCount() < 1)
				{
					return 0;
				}
				DataLayout layout = layerModel.getDataLayout();
				// This is called before the dictionary check, so any header entry it adds is
				// visible to containsEntry below.
				layout.assignHeaders(ensemble, z[16]);

				if (ensemble.dictionary().containsEntry(z[22], z[3]) == false)
				{
					return 0;
				}
				int selectedLayer = hybridCombo.getSelectedIndex();
				int groupIndex = ensemble.dictionary().getEntryIndex(z[22], z[3]);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					int thisLayerNumber = trace.header().getInt(groupIndex);
					trace.h.i = false;
					// Layer numbers below 1 never count, even on combo index 0. For headers 0, 2
					// and 5, selectedLayer 0 gives 2 and selectedLayer 2 gives 1.
					if (thisLayerNumber < 1)
					{
						continue;
					}
					if (thisLayerNumber == selectedLayer || selectedLayer == 0)
					{
						traceCount++;
					}
				}
			}
			else if (indexRadio.isSelected())
			{
				DelayTimeModel timeModel = RefractionContext.getDelayTimeModel();
				if (timeModel.getLayout().getLayerCount() < 1)
				{
					return 0;
				}
				if (ensemble.dictionary().containsEntry(z[22], z[29]) == false)
				{
					return 0;
				}
				int selectedLayer = indexCombo.getSelectedIndex();
				int groupIndex = ensemble.dictionary().getEntryIndex(z[22], z[8]);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					int thisLayerNumber = trace.header().getInt(groupIndex);
					trace.h.i = false;
					trace.h.h = false;

					if (thisLayerNumber < 1)
					{
						continue;
					}
					if (thisLayerNumber == selectedLayer || selectedLayer == 0)
					{
						traceCount++;
						// This branch also sets trace.h.h on counted traces, which the hybrid
						// branch does not do.
						trace.h.h = true;
					}
				}
			}
			else if (rangeRadio.isSelected())
			{
				String group = ensembleKeySelector.getGroupName();
				String key = ensembleKeySelector.getKeyName();

				if (ensemble.dictionary().containsEntry(group, key) == false)
				{
					return 0;
				}
				int dictionaryIndex = ensemble.dictionary().getEntryIndex(group, key);

				double min = Tools_Widget.extractDouble(minField, 0, -1e30, 1e30);
				double max = Tools_Widget.extractDouble(maxField, 0, -1e30, 1e30);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					double value = trace.header().getDouble(dictionaryIndex);
					// Both bounds are inclusive: with min 100 and max 200, the values 100 and 200
					// count but 200.5 does not. When min is greater than max, nothing matches.
					if (value >= min && value <= max)
					{
						traceCount++;
					}
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			return 0;
		}
		return traceCount;
	}
	/**
	 * Sets both trace.h fields to true on every trace first, so header mode and every early return
	 * leave all traces set. The layer modes then clear the fields and set them back only on
	 * matching traces. Range mode sets trace.h.i from the range test.
	 */
	public void updatePaintFlags(Ensemble ensemble)
	{
		try
		{
			if (ensemble == null)
			{
				return;
			}
			for (int index = 0; index < ensemble.traceCount(); index++)
			{
				EnsembleTrace trace = ensemble.trace(index);
				trace.h.i = true;
				trace.h.h = true;
			}
			if (hybridRadio.isSelected())
			{
				HybridGliModel layerModel = RefractionContext.getInstance().getHybridGliModel();
				if (layerModel.getDataLayout().getLayerCount() < 1)
				{
					// Falls back to header mode when the model has no layers. setSelected fires no
					// action event, so no broadcast follows.
					headerRadio.setSelected(true);
					return;
				}
				DataLayout picks = layerModel.getDataLayout();
				picks.assignHeaders(ensemble, z[3]);

				if (ensemble.dictionary().containsEntry(z[22], z[3]) == false)
				{
					return;
				}
				int selectedLayer = hybridCombo.getSelectedIndex();
				int groupIndex = ensemble.dictionary().getEntryIndex(z[22], z[3]);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					int thisLayerNumber = trace.header().getInt(groupIndex);
					trace.h.i = false;
					if (thisLayerNumber < 1)
					{
						continue;
					}
					// This is the negated form of the counting test. With selectedLayer 2, only
					// layer-2 traces are set again; with 0, every trace with a layer of at least 1
					// is set.
					if (thisLayerNumber != selectedLayer && selectedLayer != 0)
					{
						continue;
					}
					trace.h.i = true;
				}
			}
			else if (indexRadio.isSelected())
			{
				DelayTimeModel timeModel = RefractionContext.getDelayTimeModel();
				if (timeModel.getLayout().getLayerCount() < 1)
				{
					headerRadio.setSelected(true);
					return;
				}
				if (ensemble.dictionary().containsEntry(z[22], z[8]) == false)
				{
					return;
				}
				int selectedLayer = indexCombo.getSelectedIndex();
				int groupIndex = ensemble.dictionary().getEntryIndex(z[22], z[8]);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					int thisLayerNumber = trace.header().getInt(groupIndex);

					trace.h.i = false;
					trace.h.h = false;
					if (thisLayerNumber < 1)
					{
						continue;
					}
					if (thisLayerNumber != selectedLayer && selectedLayer != 0)
					{
						continue;
					}
					trace.h.i = true;
					trace.h.h = true;
				}
			}
			else if (rangeRadio.isSelected())
			{
				String group = ensembleKeySelector.getGroupName();
				String key = ensembleKeySelector.getKeyName();

				if (ensemble.dictionary().containsEntry(group, key) == false)
				{
					return;
				}
				int dictionaryIndex = ensemble.dictionary().getEntryIndex(group, key);

				double min = Tools_Widget.extractDouble(minField, 0, -1e30, 1e30);
				double max = Tools_Widget.extractDouble(maxField, 0, -1e30, 1e30);

				for (int index = 0; index < ensemble.traceCount(); index++)
				{
					EnsembleTrace trace = ensemble.trace(index);

					double value = trace.header().getDouble(dictionaryIndex);
					// trace.h.h keeps the true value from the first loop on every trace in range
					// mode.
					trace.h.i = (value >= min && value <= max);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * All five mouse callbacks are empty, so mouse events have no effect here.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}
	@Override
	public void mouseEntered(MouseEvent e)
	{
	}
	@Override
	public void mouseExited(MouseEvent e)
	{
	}
	@Override
	public void mousePressed(MouseEvent e)
	{
	}
	@Override
	public void mouseReleased(MouseEvent e)
	{
	}
	public void setHeaderDictionary(EnsembleHeaderDictionary dictionary)
	{
		try
		{
			// The key selector supplies the group and key names that range mode looks up.
			ensembleKeySelector.setHeaderDictionary(dictionary);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public GenericObjectListener getBroadcaster()
	{
		// Listeners added here receive every signal, with this panel as the source and null data.
		return broadcaster;
	}
	public void selectIndex(int layerNumber)
	{
		try
		{
			// The bound comes from indexCombo, and both combos are filled with ten items. Each
			// combo whose index actually changes fires itemStateChanged, which is not suppressed
			// here, so this can broadcast more than once.
			if (layerNumber < 0 || layerNumber >= indexCombo.getItemCount())
			{
				return;
			}
			indexCombo.setSelectedIndex(layerNumber);
			hybridCombo.setSelectedIndex(layerNumber);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void setPickPlane(PickPlaneEnum pickPlane)
	{
		try
		{
			this.pickPlane = pickPlane;
			ensembleKeySelector.setPickPlane(pickPlane);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void setRangeSelection(String groupName, String keyName, double min, double max, boolean triggerListeners)
	{
		try
		{
			try
			{
				// The finally block restores the flag even if a step throws; the outer catch then
				// reports the failure.
				suppressEvents = true;
				ensembleKeySelector.setSelection(groupName, keyName);
				// Double.toString writes 1500 as 1500.0, and the range branches read that text
				// back.
				minField.setText(Double.toString(min));
				maxField.setText(Double.toString(max));
				rangeRadio.setSelected(true);

				// With triggerListeners set, listeners get exactly one signal for the whole change
				// instead of one per control.
				if (triggerListeners)
				{
					broadcaster.broadcast(this, null);
				}
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void setHeaderSelected(boolean triggerListeners)
	{
		try
		{
			try
			{
				suppressEvents = true;
				headerRadio.setSelected(true);

				if (triggerListeners)
				{
					broadcaster.broadcast(this, null);
				}
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void setIndexSelected(boolean triggerListeners)
	{
		try
		{
			try
			{
				suppressEvents = true;
				indexRadio.setSelected(true);
				// Resetting to index 0 makes index mode match every positive layer after this
				// call.
				indexCombo.setSelectedIndex(0);

				if (triggerListeners)
				{
					broadcaster.broadcast(this, null);
				}
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	// overrides
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Runs for any radio click or Enter in either range field. It refreshes the enabled
			// state of the range controls first, then broadcasts.
			rangeRow.setEnabled(rangeRadio.isSelected());
			broadcaster.broadcast(this, null);
		}
		catch (Exception e2)
		{
			ExceptionMonitor.add(e2);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (suppressEvents)
			{
				return;
			}
			// JComboBox sends one event for the deselected item and one for the selected item, so
			// a single user change broadcasts twice.
			broadcaster.broadcast(this, null);
		}
		catch (Exception e2)
		{
			ExceptionMonitor.add(e2);
		}
	}
	@Override
	public void handleGenericObjectListener(Object source, Object signalData)
	{
		try
		{
			// Key selector signals are passed on with this panel as the source, and signalData is
			// dropped.
			broadcaster.broadcast(this, null);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
}
