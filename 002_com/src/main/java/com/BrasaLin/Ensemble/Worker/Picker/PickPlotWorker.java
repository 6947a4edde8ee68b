/*
 * Applies the refraction delay model to each input ensemble and passes that ensemble through as
 * the worker's single output. Work runs only when the refraction context is active and the model
 * holds at least one item. Five display flags read from the parameter tree go to the model, and
 * afterwards a required pick and a plotted pick series are registered on the ensemble. An editor
 * panel with five checkboxes is built on first request; toggling any checkbox writes the states
 * into the parameters and broadcasts a change. Every name, label, key and message comes by index
 * from a string table filled once when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickPlotWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Set before any check in work, so output 0 counts as valid even when work returns early or
	 * fails.
	 */
	protected Ensemble inputEnsemble = null;
	protected float [] sampleValues = null;
	/**
	 * Stays null until editorWidget is first called; the checkbox fields are created at the same
	 * time, so code that reads them checks this field first.
	 */
	protected LinearLayoutWidget editorLayout;
	
	protected JCheckBox labelsCheckBox;
	protected JCheckBox gridCheckBox;
	protected JCheckBox legendCheckBox;
	protected JCheckBox axesCheckBox;
	protected JCheckBox markersCheckBox;

	/**
	 * Holds 27 entries, and every index used in this class must stay below 27.
	 */
	private static final String[] stringTable;

	static {
		String[] table = new String[27];
		int count = 0;
		String encoded = "";
		int length = encoded.length();
		// Parts are read one after another: the character just after each part gives the length of
		// the next one. When the first block runs out, decoding switches to a second block with
		// its own starting length, and mode 0 then leaves the outer loop once that block is
		// exhausted.
		char partLength = '\u001c';
		int index = -1;
		outer:
		while (true) {
			index++;
			String part = encoded.substring(index, index + partLength);
			int mode = -1;
			while (true) {
				String decoded = decodeString0(part);
				switch (mode) {
					case 0:
						table[count++] = decoded;
						if ((index += partLength) < length) {
							partLength = encoded.charAt(index);
							break;
						}
						break outer;
					default:
						table[count++] = decoded;
						if ((index += partLength) < length) {
							partLength = encoded.charAt(index);
							continue outer;
						}
						// first block exhausted, continue with the second one
						encoded = "";
						length = encoded.length();
						partLength = '\u0010';
						index = -1;
						break;
				}
				index++;
				part = encoded.substring(index, index + partLength);
				mode = 0;
			}
		}
		stringTable = table;
	}

	// XOR-decodes one entry of the string table
	private static String decodeString0(final String part) {
		final char[] chars = part.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key depends on the character's position modulo 7 and is combined with 30 before
			// the XOR; interning lets equal entries share one String instance.
			switch (i % 7) {
				case 0: key = 64; break;
				case 1: key = 27; break;
				case 2: key = 71; break;
				case 3: key = 94; break;
				case 4: key = 82; break;
				case 5: key = 49; break;
				default: key = 69; break;
			}
			chars[i] = (char) (chars[i] ^ (30 ^ key));
		}
		return new String(chars).intern();
	}
	
	public PickPlotWorker()
	{
		// An exception while setting the worker's metadata is recorded with ExceptionMonitor
		// rather than thrown, so construction still completes.
		try {
			workerName = stringTable[18];
			workerCategory = stringTable[11];
			workerDescription = stringTable[9];
			listedInMenu = true;
			autoRun = true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public String uniqueID() { return stringTable[7]; }
	
	@Override
	public void actionPerformed(ActionEvent arg0)
	{
		try {
			// Checkbox states are copied into the parameters before the broadcast, so anything
			// reacting to it reads the updated values.
			getParametersFromWidget();
			broadcast(this, stringTable[3]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	@Override
	public void handleParameterWidgetChanged(Object source) {}

	@Override
	public void getParametersFromWidget()
	{
		try {
			// Without the editor the checkbox fields are still null, so the parameters are left
			// untouched.
			if(editorLayout == null) return;
			ParameterTree tree = parameters;
			tree.bool_put(stringTable[24], labelsCheckBox.isSelected());
			parameters.bool_put(stringTable[19], legendCheckBox.isSelected());
			parameters.bool_put(stringTable[16], gridCheckBox.isSelected());
			parameters.bool_put(stringTable[22], axesCheckBox.isSelected());
			parameters.bool_put(stringTable[10], markersCheckBox.isSelected());
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception
	{
		try {
			// The panel is built only once; later calls return the same instance and do not reload
			// the checkbox states from the parameters.
			if(editorLayout == null) {
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				editorLayout.addComponent(new JLabel(stringTable[21]), 0);
				editorLayout.createGapLabel(15);
				
				editorLayout.addComponent(new JLabel(stringTable[1]), 0);
				editorLayout.createGapLabel(15);

				// A key absent from the parameters defaults to true, so a new worker starts with
				// all five options checked.
				final boolean gridVisible = parameters.bool_get(stringTable[2], true);
				final boolean legendVisible = parameters.bool_get(stringTable[4], true);
				final boolean labelsVisible = parameters.bool_get(stringTable[20], true);
				final boolean axesVisible = parameters.bool_get(stringTable[26], true);
				final boolean markersVisible = parameters.bool_get(stringTable[25], true);

				labelsCheckBox = new JCheckBox(stringTable[13]);
				gridCheckBox = new JCheckBox(stringTable[15]);
				legendCheckBox = new JCheckBox(stringTable[17]);
				axesCheckBox = new JCheckBox(stringTable[0]);
				markersCheckBox = new JCheckBox(stringTable[8]);

				labelsCheckBox.setSelected(labelsVisible);
				gridCheckBox.setSelected(gridVisible);
				axesCheckBox.setSelected(axesVisible);
				legendCheckBox.setSelected(legendVisible);
				markersCheckBox.setSelected(markersVisible);

				editorLayout.addComponent(labelsCheckBox, 0);
				editorLayout.addComponent(gridCheckBox, 0);
				editorLayout.addComponent(legendCheckBox, 0);
				editorLayout.addComponent(axesCheckBox, 0);
				editorLayout.addComponent(markersCheckBox, 0);
				
				// All five checkboxes share this worker as their listener, so each toggle goes
				// through actionPerformed.
				labelsCheckBox.addActionListener(this);
				gridCheckBox.addActionListener(this);
				axesCheckBox.addActionListener(this);
				legendCheckBox.addActionListener(this);
				markersCheckBox.addActionListener(this);

				editorLayout.addStretch(10);
			}
			return editorLayout;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	@Override
	protected void work(Ensemble input) throws Exception
	{
		try {
			inputEnsemble = input;
			// When the context is inactive, success is not changed and the input is still offered
			// as output.
			if(!RefractionContext.getSettings().isActive()) return;
			DelayModel ldm = RefractionContext.getDelayModel();
			// An empty model marks the run as failed with a message from the table and skips both
			// apply and the pick registration.
			if(ldm.getModelData().itemCount() < 1) {
				success = false;
				errorMessage = stringTable[12];
				return;
			}
			
			final boolean gridVisible = parameters.bool_get(stringTable[2], true);
			final boolean labelsVisible = parameters.bool_get(stringTable[20], true);
			final boolean axesVisible = parameters.bool_get(stringTable[26], true);
			final boolean legendVisible = parameters.bool_get(stringTable[4], true);
			final boolean markersVisible = parameters.bool_get(stringTable[25], true);
			
			ldm.apply(
					input,
					gridVisible,
					labelsVisible,
					axesVisible,
					legendVisible,
					markersVisible
			);
	
			// Runs only after apply returns without throwing; the second series is drawn with blue
			// X symbols at size 9.
			input.pickPlotData().addRequiredPick(stringTable[23]);
			input.pickPlotData().add(stringTable[6], Color.blue, 9, Java2D_PointSymbol.X);
		} catch (Exception ex) {
			// Any exception is recorded and turned into a failed run with its message instead of
			// propagating to the caller.
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	}

	@Override
	public int outputCount() { return 1; }
	
	@Override
	public boolean outputValid(int outputIndex) throws Exception {
		try {
			// Only index 0 exists, and it is valid once work has received an ensemble.
			if(outputIndex != 0) return false;
			return (inputEnsemble != null);
		} catch (Exception exc) { throw passThrough(exc); }
	}

	@Override
	public String outputName(int outputIndex) throws Exception
	{
		try {
			// Any other index falls through to a separate table entry, so this method returns a
			// name for every index.
			if(outputIndex == 0) return stringTable[5];
		} catch (Exception exc) { throw passThrough(exc); }
		return stringTable[14];
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		try {
			// Returns the same object passed to work, so changes made by apply and the pick
			// registration are visible downstream.
			if(outputIndex == 0) return inputEnsemble;
			return null;
		} catch (Exception exc) { throw passThrough(exc); }
	}

	public void reloadEditorWidgetFromParams() {}

	/**
	 * Returns the exception unchanged, so each caught exception is rethrown as it was.
	 */
	private static Exception passThrough(Exception exc) {
		return exc;
	}
}
