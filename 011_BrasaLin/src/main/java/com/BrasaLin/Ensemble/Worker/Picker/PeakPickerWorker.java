/*
 * Adds a picker stage to an ensemble pipeline. The stage takes an event type and an offset from a
 * small editor panel, keeps them in the worker's parameters and applies them to each incoming
 * ensemble through EnsemblePickTools. The panel is built lazily by editorWidget. After that,
 * slider, combo box and button events call storeParameters or broadcast a notification. work
 * passes the same ensemble object on as the single output, and every text it uses comes from the
 * decoded string table.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsemblePickTools;
import com.BrasaLin.Refraction.PickEventType;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PeakPickerWorker 
extends EnsembleWorker_Base
implements IParameterWidgetListener, ActionListener, ItemListener
{

	protected Ensemble outputEnsemble = null;
	protected float[] sampledValues = null;
	protected LinearLayoutWidget layout;
	protected SliderWidget offsetSlider;
	protected JComboBox<String> eventTypeBox;
	protected JButton actionButton;
	protected String label;

	public PeakPickerWorker()
	{
		// label is assigned outside the try block, so the string table must already be decoded,
		// which the static initializer guarantees before any constructor runs.
		label = strings[14];
		try {
			enabled = true;
			workerName = strings[1];
			workerCategory = strings[18];
			workerDescription = strings[9];
			visible = true;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID() {
		return strings[20];
	}
	
	@Override
	public void handleParameterWidgetChanged(
		Object sender)
	{
		try {
			// Widget edits store and broadcast, while getParametersFromWidget stores silently.
			storeParameters(true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void getParametersFromWidget() 
	{
		try {
			// Before editorWidget has run the widgets do not exist, so storing would only raise an
			// exception inside storeParameters.
			if (layout == null) {
				return;
			}
			storeParameters(false);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {

		// The key buffer is read once up front; whether it is null decides both the fall-through
		// in the combo selection below and the button label.
		int[] keyBuffer = PickerWorker2.getKeyBuffer();
		try {
			// The panel is built only on the first call and the same instance is returned
			// afterwards, so later parameter changes do not rebuild it.
			if (layout == null) {
				RefractionContext context = RefractionContext.current();
				boolean hasDefault = context.isActive();
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

				JLabel titleLabel = new JLabel(strings[8]);
				titleLabel.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(titleLabel, 0);
				
				final String eventTypeString = parameters.string_get(strings[15], PickEventType.Peak.name());
				final double offsetValue = parameters.double_get(strings[17], 0.0);
				// The slider starts at the stored offset (default 0.0) within -200 to 200, and
				// unlocking the range may let values go past those bounds.
				offsetSlider = new SliderWidget(this, null, strings[7], 0, offsetValue, -200.0, 200.0);
				offsetSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(offsetSlider, -1, null, true);
				layout.addComponent(offsetSlider, 0);
				
				eventTypeBox = new JComboBox<String>();
				eventTypeBox.addItem(PickEventType.Peak.name());
				eventTypeBox.addItem(PickEventType.Trough.name());
				eventTypeBox.addItem(PickEventType.NoEvent.name());
				// With a key buffer present, a match stops at its own index. Without one, each
				// match falls through to the next test. A Peak match then also meets the Trough
				// test and ends at index 2, and so does a Trough match.
				selectEventType: {
					if (eventTypeString.equalsIgnoreCase(PickEventType.Peak.name())) {
						eventTypeBox.setSelectedIndex(0); if (keyBuffer!=null) break selectEventType;
					}
					if (eventTypeString.equalsIgnoreCase(PickEventType.Trough.name())) {
						eventTypeBox.setSelectedIndex(1); if (keyBuffer!=null) break selectEventType;
					}
					eventTypeBox.setSelectedIndex(2);
				}
				// The listener is attached only after the initial selection, so setting the index
				// above triggers no store or broadcast.
				eventTypeBox.addItemListener(this);
				
				GridLayoutWidget grid = layout.createGridLayoutWidget(3, 0);
				int q = 0;
				grid.addSimple(q++, new JLabel(strings[2]), eventTypeBox);
				layout.createGapLabel(20);
				String buttonLabel = "";
				// The label from strings[21] is used only when the context is active and a key
				// buffer exists; every other case uses strings[16].
				if (hasDefault) {
					buttonLabel = strings[21];
					if (keyBuffer==null) {
						buttonLabel = strings[16];
					}
				}
				else {
					buttonLabel = strings[16];
				}
				actionButton = layout.createButton(
						buttonLabel,
						this, 0);
				
				layout.addStretch( 10 );
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
			return layout;
		}
		catch (Exception f) {
			ExceptionMonitor.add(f);
			throw f;
		}
	}
	
	public void onReset() {
	}
	
	protected void storeParameters(boolean broadcastChangeEvent) {
		try {
			// Throws inside this try if called before the widgets exist; the exception is only
			// recorded.
			parameters.double_put(strings[4], (double)offsetSlider.getDoubleValue());
			parameters.string_put(strings[2], (String)eventTypeBox.getSelectedItem());
			if (broadcastChangeEvent) {
				broadcast(this, strings[0]);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String getColumnName() {
		try {
			// A missing channel gives an empty suffix, and any failure yields an empty column
			// name.
			String dataChannel = parameters.string_get(strings[5], "");
			String result = strings[13] + dataChannel;
			return result;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return "";
	}

	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			storeParameters(true);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Only the action button sends the strings[11] broadcast; any other action source is
			// treated as a parameter change.
			if (actionButton == e.getSource()) {
				broadcast(this, strings[11]);
			}
			else {
				storeParameters(true);
			}
		}
		catch (Exception f) {
			ExceptionMonitor.add(f);
		}
	}

	@Override
	protected void work(
		Ensemble inputEnsemble) throws Exception {

		int[] keyBuffer = PickerWorker2.getKeyBuffer();
		try {
			RefractionContext context = RefractionContext.current();
			context.isActive();
			// The output is set before validation, so outputValid(0) reports true even when the
			// dictionary check below fails.
			outputEnsemble = inputEnsemble;
			final double offsetValue = parameters.double_get(strings[4], 0.0);
			String savedType = parameters.string_get(strings[2], PickEventType.Peak.name());
			if (!outputEnsemble.dictionary().containsEntry(strings[12], strings[6])) {
				workSucceeded = false;
				workError = strings[3];
				return;
			}
			PickEventType pickType = PickEventType.Peak;
			// Resolves the stored type: Trough maps to Trough (the null-buffer fall-through leaves
			// it assigned), NoEvent maps to NoEvent, and anything else keeps Peak.
			choosePickType: {
				if (savedType.equalsIgnoreCase(PickEventType.Trough.name())) {
					pickType = PickEventType.Trough;
					if (keyBuffer!=null) break choosePickType;
				}
				if (!savedType.equalsIgnoreCase(PickEventType.NoEvent.name())) {
					break choosePickType;
				}
				pickType = PickEventType.NoEvent;
			}
			// Picks are applied to the input ensemble in place, which is also the object returned
			// as output.
			EnsemblePickTools.applyPickType(
					inputEnsemble, pickType, 
					(float)offsetValue);
		}
		catch (Exception f) {
			ExceptionMonitor.add(f);
			workSucceeded = false;
			workError = f.getMessage();
		}
		try {
			// Runs even after a failed pick, resetting the shared key buffer to {0, 0} whenever a
			// refraction context is active.
			if (RefractionContext.active() != null) {
				PickerWorker2.setKeyBuffer(new int[]{ 0, 0 });
			}
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	@Override
	public int outputCount() {
		return 1;
	}

	@Override
	public boolean outputValid(
			int index) throws Exception {
		try {
			if ((index == 0)) {
				return (outputEnsemble != null);
			}
			return false;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}

	@Override
	public String outputName(int index) throws Exception {
		try {
			if (index == 0) {
				return strings[10];
			}
		}
		catch (Exception e) {
			throw passThrough(e);
		}
		// Reached for every index other than 0.
		return strings[19];
	}

	@Override
	public Ensemble output(int index) throws Exception {
		try {
		if (index == 0) {
			return outputEnsemble;
		}
		return null;
		}
		catch (Exception e) {
			throw passThrough(e);
		}
	}
	
	public void reloadEditorWidgetFromParams() {
		
	}

	/**
	 * Returns the exception unchanged so the catch blocks can rethrow it with a throw statement.
	 */
	private static Exception passThrough(Exception e) {
		return e;
	}

	private static final String[] strings;
	// Decodes the string table: two encoded texts made of length-prefixed chunks, each XORed with its own seed.
	static {
		String[] decoded = new String[22];
		int index = 0;
		String text = "";
		int length = text.length();
		char chunkLength = '\b';
		int position = -1;
		int seed = 1;
		boolean lastText = false;
		while (true)
		{
			// Each chunk starts one character past the current position, skipping the length
			// character that precedes it.
			position++;
			char[] chars = text.substring(position, position + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				// The mask depends only on the character's position within its chunk and repeats
				// every seven characters, and it is combined with the current text's seed.
				switch (j % 7) {
				case 0:
					mask = 95;
					break;
				case 1:
					mask = 45;
					break;
				case 2:
					mask = 93;
					break;
				case 3:
					mask = 65;
					break;
				case 4:
					mask = 87;
					break;
				case 5:
					mask = 49;
					break;
				default:
					mask = 42;
					break;
				}
				chars[j] = (char)(chars[j] ^ (seed ^ mask));
			}
			decoded[index++] = new String(chars).intern();
			position += chunkLength;
			// The character after a chunk gives the next chunk's length; when none is left,
			// decoding either stops or moves on to the second text.
			if (position < length) {
				chunkLength = text.charAt(position);
				continue;
			}
			if (lastText) {
				break;
			}
			text = "";
			length = text.length();
			// The second text starts with its own preset chunk length and seed, and lastText ends
			// the loop once it is used up.
			chunkLength = '\u001d';
			position = -1;
			seed = 77;
			lastText = true;
		}
		strings = decoded;
	}
}
