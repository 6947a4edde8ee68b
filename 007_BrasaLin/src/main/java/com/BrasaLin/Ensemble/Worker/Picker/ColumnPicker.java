/*
 * A pipeline worker that passes its input ensemble through and gives an editor where the user sets
 * a number and picks a column from the current project's trace table. editorWidget builds the
 * editor once and fills the combo and list through reloadColumns. Button presses, Enter in the
 * value field and parameter widget changes all go to saveToParams, which writes the number and
 * chosen column into params and, when validating, broadcasts a change. work only keeps the
 * ensemble, and output(0) returns it. Labels, names and parameter keys all come from a static
 * string table built when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class ColumnPicker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener{

	/**
	 * Category, name and description are taken from the static table; any failure is reported to
	 * ExceptionMonitor instead of thrown, so construction still completes.
	 */
	public ColumnPicker() {
		try {
			workerCategory = strings[5];
			workerName = strings[2];
			workerDescription = strings[14];
			editable = true;
		} catch(Exception error) { ExceptionMonitor.add(error); }
	}
	
	@Override
	public String uniqueID()
	{
		return strings[7];
	}

	/**
	 * Every parameter widget change saves with validation, so listeners hear of each edit.
	 */
	@Override public void handleParameterWidgetChanged(Object valueObject)
	{
		try {
			boolean validate = true;
			saveToParams(validate);
		} catch(Exception error) { ExceptionMonitor.add(error); }
	}

	/**
	 * The reload button and Enter in the value field both save and broadcast. The refresh button
	 * only re-reads the column names and saves nothing. Events from any other source return at
	 * once.
	 */
	@Override public void actionPerformed(ActionEvent event)
	{
		try {
			if(event.getSource() == reloadButton) {
				boolean validate = true;
				saveToParams(validate);
			}
			else if(event.getSource() == refreshButton) {
				reloadColumns();
			}
			else if(event.getSource() != valueField) return;
			else {
				boolean validate = true;
				saveToParams(validate);
			}
		} catch(Exception error) { ExceptionMonitor.add(error); }
	}	
	
	// -------------------------------------------------------------------------------------------------------
	// UI Helpers
	// -------------------------------------------------------------------------------------------------------
	protected void saveToParams(boolean validate)
	{
		try {
			// The widgets stay null until editorWidget has run, so a save before that does
			// nothing.
			if(editorLayout == null) return;
			
			// The field text is parsed by the library helper with the three constants shown, and
			// the result is stored as a double parameter.
			double value = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);

			params.double_put(strings[9], value);
			// On an empty combo the selected item is null and toString throws; the catch then
			// reports it, so the number is already stored but the column name is not and nothing
			// is broadcast.
			Object columnValue = columnCombo.getSelectedItem();
			String columnName = columnValue.toString();

			params.string_put(strings[13], columnName);
			
			int []indices = columnList.getSelectedIndices();
			// todo: use me..
			
			// let the world know..
			if(validate) broadcast(this, strings[0]);
		} catch(Exception error) { ExceptionMonitor.add(error); }
	}
	
	// -------------------------------------------------------------------------------------------------------
	// UI
	// -------------------------------------------------------------------------------------------------------
	@Override public void getParametersFromWidget()
	{
		// This saves without validation, so pulling parameters from the widget does not trigger a
		// broadcast.
		try {
			if(editorLayout == null) return;

			boolean validate = false;
			saveToParams(validate);

		} catch(Exception error) { ExceptionMonitor.add(error); }
	}

	// -------------------------------------------------------------------------------------------------------
	// UI Data
	// -------------------------------------------------------------------------------------------------------
	@Override public boolean hasEditorWidget() { return true; }

	/**
	 * Null until editorWidget first runs; the save methods check it to tell whether the other
	 * widgets exist.
	 */
	protected LinearLayoutWidget editorLayout;
	protected JTextField valueField;
	protected JComboBox columnCombo;
	protected JList columnList;

	protected JButton refreshButton;
	protected JButton reloadButton;
	
	/**
	 * The layout is built on the first call only, and later calls return the same instance. The
	 * counter i gives grid rows in order: refresh button in row 0, value in row 1, column combo in
	 * row 2. A failure is reported and then rethrown to the caller.
	 */
	@Override public JComponent editorWidget() throws Exception
	{
		try {
			int i = 0;
			// Create editor UI.
			if(editorLayout == null) {
				
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				GridLayoutWidget layout = editorLayout.createGridLayoutWidget(3, 0);
	
				refreshButton = layout.createButton(strings[11], this, i++, 1);
				
				// The field starts from the stored parameter, or 10.0 when it has none.
				double value = params.double_get(strings[15], 10.0);
				valueField = new JTextField(Double.toString(value));
				valueField.addActionListener(this);
				layout.addSimple(i++, new JLabel(strings[1]), valueField);
	
				columnCombo = new JComboBox();
				layout.addSimple(i++, new JLabel(strings[6]), columnCombo);
				
				editorLayout.createGapLabel(20);
				
				editorLayout.createLabel(strings[3], 2, 0);
				columnList = new JList();
				// The list allows several separate ranges of columns to be selected at once.
				columnList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				editorLayout.addComponent(new JScrollPane(columnList), 10);
				
				reloadButton = editorLayout.createButton(strings[12], this, 0);
				
				// The stretch after the reload button keeps the widgets packed at the top of the
				// vertical layout.
				editorLayout.addStretch(10);
				
				// load any data..
				reloadColumns();

			}
		} catch(Exception error) { ExceptionMonitor.add(error); throw error; }

		return editorLayout;
	}
	
	protected void reloadColumns()
	{
		int flag = PickingEnsembleWorker.controlFlag();
		try {
			RefractionProject project = RefractionProject.instance();

			// Names are fetched from the project singleton on every call, and columnNames keeps
			// the latest set.
			columnNames = project.traceSource().traceTable().columns(strings[4]);
			
			// The combo is cleared first so that repeated refreshes do not stack duplicate
			// entries.
			columnCombo.removeAllItems();
			
			columnList.removeAll();
			// setListData replaces the list's items with the current names.
			columnList.setListData(columnNames.toArray());
			
			for(String columnName : columnNames) {
				columnCombo.addItem(columnName);
				if(flag == 0) break;
			}
		} catch(Exception error) { ExceptionMonitor.add(error); }
	}
	
	/**
	 * Left empty: the widgets are not refreshed from params after they are built.
	 */
	@Override public void reloadEditorWidgetFromParams() {  }

	// -------------------------------------------------------------------------------------------------------
	// Work
	// -------------------------------------------------------------------------------------------------------
	protected ArrayList<String> columnNames;
	/**
	 * Null until work first runs; outputValid reports false until then.
	 */
	protected Ensemble inputEnsemble = null;
	
	/**
	 * The ensemble is stored as it is, with no change, for output(0) to return.
	 */
	@Override protected void work(Ensemble ensemble) throws Exception
	{
		try {
			inputEnsemble = ensemble;
		} catch(Exception error) { ExceptionMonitor.add(error); throw error; }
	}

	//-------------------------------------------------------------------------------------------------------
	// Outputs
	//-------------------------------------------------------------------------------------------------------		
	@Override public int outputCount() { return 1; }
	/**
	 * Only index 0 exists, and it is valid once work has stored an ensemble.
	 */
	@Override public boolean outputValid(int index) throws Exception { if(index != 0) return false; return inputEnsemble != null; }
	/**
	 * Index 0 gets its name from one table entry, and any other index from another.
	 */
	@Override public String outputName(int index) throws Exception { if(index == 0) return strings[8]; return strings[10]; }
	@Override public Ensemble output(int index) throws Exception { if(index == 0) return inputEnsemble; return null; }
	
	private static final String[] strings;
	static
	{
		// Decodes the string table: two encoded blocks, each a run of length-prefixed chunks.
		String[] decoded = new String[16];
		// count is the next free slot in decoded; each chunk of input fills one slot.
		int count = 0;
		String data = "";
		int length = data.length();
		int chunkLength = 8;
		int position = -1;
		int key = 2;
		int mode = -1;
		while(true)
		{
			// The increment skips the length character that follows the previous chunk; on the
			// first pass it moves position from -1 to 0.
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			// Each character is XORed with key ^ mask(i), where i restarts at 0 for each chunk.
			for(int i = 0; i < chars.length; i++) chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			// Any character left after a chunk is read as the next chunk's length.
			if(position < length)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			// Mode -1 marks the first block; at its end the loop switches to the second block with
			// its own key and first length, and once mode is 0 the next block end stops the loop.
			if(mode == 0) break;
			data = "";
			length = data.length();
			chunkLength = 19;
			position = -1;
			key = 87;
			mode = 0;
		}
		strings = decoded;
	}
	/**
	 * Returns one of seven constants, cycling by index mod 7; for example, index 8 gives 8 % 7 = 1
	 * and so 14.
	 */
	private static int mask(int index)
	{
		switch(index % 7)
		{
			case 0: return 25;
			case 1: return 14;
			case 2: return 7;
			case 3: return 75;
			case 4: return 42;
			case 5: return 69;
			default: return 11;
		}
	}
}
