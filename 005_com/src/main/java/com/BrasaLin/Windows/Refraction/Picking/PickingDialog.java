/*
 * A modal singleton dialog collects settings for a picking job over the session's trace table and
 * runs it. The user picks key and value columns from lists limited to numeric or all columns, sets
 * options and up to four range rules, and the run button turns these into a TraceTableJob that
 * scans the table. The dialog is the scan's progress monitor and fills its bar as the scan goes.
 * refreshColumns reloads the shared column lists from the trace table and database on show, on
 * radio change and after a column is added, and each range row reads those lists by its mode. A
 * run on one particular value column sets a flag, and the close button then asks the refraction
 * notifier to check picks.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.AttenuationColumn;
import com.BrasaLin.Data.TraceTable.TraceTableJob;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionNotifier;
import com.BrasaLin.Windows.Shared.CheckBoxPanelWidget;
import com.BrasaLin.Windows.Shared.MultiFieldDialog;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Implements ITraceTableScannerMonitor so scans started here report through setPercentDone. As
 * ActionListener it handles every button, radio and the bin checkbox in one method that dispatches
 * on the event source.
 */
public class PickingDialog extends JDialog 
	implements ITraceTableScannerMonitor, ActionListener
{

	/**
	 * Both radios share radioGroup, so selecting one deselects the other; the constructor selects
	 * the numeric one.
	 */
	protected JRadioButton	numericColumnsRadio, allColumnsRadio;
	protected ButtonGroup	radioGroup;
	protected JCheckBox		clampZeroCheck, fillGapsCheck, skipNullsCheck;
	protected CheckBoxPanelWidget parameterPanel;
	/**
	 * Read on run through Tools_Widget.extractDouble with 0 as default and -20000 and 20000 as
	 * limits.
	 */
	protected JTextField thresholdField;
	
	protected ComboStringListWrapper keyColumnCombo, valueColumnCombo;
	
	protected JCheckBox binCountCheck;
	/**
	 * Holds ten entries: a fixed first label, then nine formatted from 1 to 9. The selected index
	 * itself is passed to the job as the bin count.
	 */
	protected JComboBox<String> binCountCombo;
	
	protected JProgressBar progressBar;
	// calibrateButton is never created, so its branch in actionPerformed is not reached from the UI
	protected JButton calibrateButton, runButton;
	/**
	 * Reset by showDialog and set true only after a run finishes without an exception; public so
	 * callers can read it once the modal dialog returns.
	 */
	public boolean calculationDone;
	/**
	 * Filled with four rows by createRangePanel; each row yields at most one rule on run.
	 */
	protected ArrayList<RangeRow> rangeRows;
	/**
	 * Created lazily by getInstance and never cleared here, so closing and reopening reuses the
	 * same dialog and its settings.
	 */
	protected static PickingDialog instance;	
	/**
	 * Replaced on each refreshColumns; columnsWithPlaceholder is the trace table's column list
	 * with STRINGS[34] inserted as its first entry.
	 */
	protected ArrayList<String> typeValues, nameValues, columnsWithPlaceholder, allColumns;
	MultiFieldDialog calibrationDialog;
	protected ColumnPicker columnPicker;
	protected JButton addColumnButton, closeButton;
	/**
	 * Set by a run only when the value column equals STRINGS[42], ignoring case; cleared by
	 * showDialog and by the close button after use.
	 */
	protected boolean needsCleanup;

	// Label text is stored encoded and decoded once when the class is loaded
	private static final String[] STRINGS = decodeTable("", 8, 6, "", 10, 100, 58, false);
	private static final String[] ROW_STRINGS = decodeTable("", 4, 116, "", 10, 87, 4, true);

	/**
	 * Entries decoded from the second blob start at the index where the first blob's entries
	 * stopped, so the two blobs together must yield exactly size chunks or the array index runs
	 * past the end.
	 */
	private static String[] decodeTable(String firstBlob, int firstLength, int firstKey,
			String secondBlob, int secondLength, int secondKey, int size, boolean useRowMask)
	{
		String[] table = new String[size];
		int count = decodeBlob(firstBlob, firstLength, firstKey, useRowMask, table, 0);
		decodeBlob(secondBlob, secondLength, secondKey, useRowMask, table, count);
		return table;
	}

	// Each chunk after the first is preceded by a char holding its length
	private static int decodeBlob(String blob, int length, int key, boolean useRowMask, String[] table, int count)
	{
		int pos = 0;
		while (true) {
			// Each char is XORed with key XORed with a mask chosen by its position within the
			// chunk, and the position restarts at 0 for each chunk; e.g. in dialogMask position 8
			// gives 8 % 7 = 1, mask 12, so with key 6 the char is XORed with 6 ^ 12 = 10.
			char[] chars = blob.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ (key ^ (useRowMask ? rowMask(i) : dialogMask(i))));
			}
			// Interning makes equal decoded labels share one String instance.
			table[count++] = new String(chars).intern();
			pos += length;
			// Stops when pos reaches the end of the blob, so the last chunk must end there; the
			// returned count is the next free table index.
			if (pos >= blob.length()) return count;
			// The char after each chunk supplies the next chunk's length, and pos moves past it.
			length = blob.charAt(pos++);
		}
	}

	/**
	 * Seven-value cycle used for STRINGS; position 7 gets the same mask as position 0.
	 */
	private static int dialogMask(int index)
	{
		switch (index % 7) {
			case 0: return 15;
			case 1: return 12;
			case 2: return 59;
			case 3: return 92;
			case 4: return 90;
			case 5: return 88;
			default: return 74;
		}
	}

	/**
	 * Same cycle length as dialogMask for ROW_STRINGS; only the value at position 0 is shared.
	 */
	private static int rowMask(int index)
	{
		switch (index % 7) {
			case 0: return 15;
			case 1: return 105;
			case 2: return 112;
			case 3: return 62;
			case 4: return 11;
			case 5: return 12;
			default: return 47;
		}
	}
		
	/**
	 * Any exception escaping construction is printed and null returned, leaving instance null, so
	 * the next call tries again and callers must handle null.
	 */
	public static  PickingDialog getInstance() {
		try {
			if (instance == null) instance = new PickingDialog();
			return instance;
		} catch (Exception ex) { ex.printStackTrace();  return null; }
	}
	
	/**
	 * Widgets are created before the try, so if a layout step fails the error goes to
	 * ExceptionMonitor and a partly laid out dialog remains, not a null instance.
	 */
	protected PickingDialog()
	{
		super();
		addColumnButton = new JButton(STRINGS[48]);
		runButton = new JButton(STRINGS[9]);	
		closeButton = new JButton(STRINGS[57]);
		allColumnsRadio = new JRadioButton(STRINGS[22]);
		numericColumnsRadio = new JRadioButton(STRINGS[15]);
		radioGroup = new ButtonGroup();
		clampZeroCheck = new JCheckBox(STRINGS[25]);
		fillGapsCheck = new JCheckBox(STRINGS[12]);
		parameterPanel = new CheckBoxPanelWidget();
		skipNullsCheck = new JCheckBox(STRINGS[46]);
		thresholdField = new JTextField("");
		binCountCheck = new JCheckBox(STRINGS[21]);
		binCountCombo = new JComboBox<String>();
		keyColumnCombo = new ComboStringListWrapper();
		valueColumnCombo = new ComboStringListWrapper();
		progressBar = new JProgressBar();
		calculationDone = false;
		rangeRows = new ArrayList<RangeRow>();
		allColumns = new ArrayList<String>();
		columnPicker = new ColumnPicker();
		needsCleanup = false;
		
		try {
			getContentPane().setLayout(new BorderLayout());
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			GridLayoutWidget grid = panel.createGridLayoutWidget(3, STRINGS[54], 0);
			grid.addSimple(0, new JLabel(STRINGS[32]), keyColumnCombo);
			grid.addSimple(1, new JLabel(STRINGS[56]), valueColumnCombo);
			// Both combos get the same preferred entry; showDialog may override it on the key
			// combo with its hint.
			keyColumnCombo.setPreferredSelected(STRINGS[45]);
			valueColumnCombo.setPreferredSelected(STRINGS[45]);
						
			LinearLayoutWidget vert = panel.createVertical(3, STRINGS[11], 0);
			radioGroup.add(numericColumnsRadio);
			radioGroup.add(allColumnsRadio);
			// A radio change reloads the key and value lists for the new choice through
			// actionPerformed.
			numericColumnsRadio.addActionListener(this);
			allColumnsRadio.addActionListener(this);
			vert.addComponent(numericColumnsRadio, 0);
			vert.addComponent(allColumnsRadio, 0);
			numericColumnsRadio.setSelected(true);
					
			vert = panel.createVertical(3, STRINGS[53], 0);
			vert.addComponent(skipNullsCheck, 0);
			
			vert.addHorzPair(new JLabel(STRINGS[29]), 0, thresholdField, 9);
			
			vert = panel.createVertical(3, STRINGS[44], 0);
			vert.addComponent(clampZeroCheck, 0);
			// Only gap filling starts ticked; clamping, null skipping and binning start off.
			fillGapsCheck.setSelected(true);
			vert.addComponent(fillGapsCheck, 0);
			binCountCombo.addItem(STRINGS[1]);
			// The item at index i is formatted from i, so choosing index 3 passes 3 as the bin
			// count.
			for (int i = 1; i < 10; i++) binCountCombo.addItem(String.format(STRINGS[47], i));
			binCountCombo.setSelectedIndex(0);
			// Matches the combo's enabled state to the checkbox; the checkbox listener keeps them
			// in step afterwards.
			binCountCombo.setEnabled(binCountCheck.isSelected());
			vert.addHorzPair(binCountCheck, 0, binCountCombo, 10);
			binCountCheck.addActionListener(this);
			
			panel.addComponent(this.createRangePanel(), 0);
			panel.addComponent(this.parameterPanel, 0);
			
			// With 1000 steps, setPercentDone can show tenths of a percent.
			progressBar.setMaximum(1000);
			panel.addComponent(progressBar, 0);
			panel.addStretch(10);
			
			LinearLayoutWidget horiz = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);		
			horiz.addComponent(runButton, 0);
			horiz.addComponent(closeButton, 0);
			runButton.addActionListener(this);
			closeButton.addActionListener(this);
			horiz.addStretch(10);
			horiz.addComponent(addColumnButton, 0);
			addColumnButton.addActionListener(this);
			
			getContentPane().add(panel, STRINGS[38]);
			getContentPane().add(horiz, STRINGS[19]);
		
			// Being application modal, setVisible in showDialog blocks until the dialog is hidden
			// or disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			this.pack();
			// Widens the packed size by 100 pixels and keeps its height.
			this.setSize(this.getSize().width+100, this.getSize().height);
			this.setTitle(STRINGS[35]);
			setLocationRelativeTo(null);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Adds a header at grid row 0 and four rule rows at rows 1 to 4; each call appends four more
	 * rows to rangeRows. Returns null if building fails.
	 */
	public JComponent createRangePanel()
	{
		try {			
			GridLayoutWidget grid = new GridLayoutWidget(0, STRINGS[2]);
			grid.addSimple(0, new JLabel(STRINGS[31]), new JLabel(STRINGS[23]), new JLabel(STRINGS[7]), new JLabel(STRINGS[18]));
			for (int i = 0; i < 4; i++) {
				RangeRow rr = new RangeRow();
				rangeRows.add(rr);
				grid.addSimple(i+1, rr.modeCombo, rr.valueListWrapper, rr.minField, rr.maxField);
			}
			return grid;
		} catch (Exception ex) { ExceptionMonitor.add(ex); return null; }		
	}

	@Override
	public void setPercentDone(double pct) {
		try {
			pct = Math.max(pct, 0);
			pct = Math.min(pct, 99.99);
			progressBar.setValue((int)(10*pct));
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Scanner messages are discarded; only progress is shown.
	 */
	public void setMessage(String message) {
	}
	
	/**
	 * The numeric radio passes STRINGS[14] as a filter to columns(). Key and value combos get the
	 * same list. A failure part way leaves the remaining lists as they were.
	 */
	protected void refreshColumns()
	{
		try {
			ITraceTable tt = RefractionContext.getInstance().getSession().traceTable();
			ArrayList<String> columns = null;
		
			if (this.numericColumnsRadio.isSelected()) columns = tt.columns(STRINGS[14]);
			else columns = tt.columns();
			keyColumnCombo.setStringArray(columns);
			valueColumnCombo.setStringArray(columns);

			this.typeValues = RefractionContext.getInstance().getDatabase().getColumnNames(STRINGS[28]);
			this.nameValues = RefractionContext.getInstance().getDatabase().getColumnNames(STRINGS[0]);
			this.columnsWithPlaceholder = tt.columns();
			this.columnsWithPlaceholder.add(0, STRINGS[34]);
			// Rows reload only after all lists are replaced, so each row sees the new values for
			// its mode.
			for (RangeRow rr : rangeRows) {
				rr.refreshValues();
			}		
		} catch (Exception ex) { ExceptionMonitor.add(ex); } 
	}
	
	/**
	 * Applies the hint only when it is non-empty; a failure there is printed but the dialog still
	 * opens. Returns only after the modal dialog closes.
	 */
	public void showDialog(String keyColumnHintName)
	{
		try {
			needsCleanup = false;
			calculationDone = false;
			refreshColumns();
			try { if (keyColumnHintName != null && keyColumnHintName.length() >= 1) keyColumnCombo.setPreferredSelected(keyColumnHintName); } catch (Exception ex) { ex.printStackTrace();  }
			this.progressBar.setValue(0);
			parameterPanel.updateState();
			setVisible(true);
			requestFocus();
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	protected boolean isReady()
	{
		return true;
	}
	
	/**
	 * Asks for confirmation, then reads three fields from a dialog created on first use and
	 * reused. The exponent is the third field minus the first, divided by the second; e.g. 3000,
	 * 500 and 3100 give (3100 - 3000) / 500 = 0.2.
	 */
	protected void runCalibration()
	{
		try {		
			int result = JOptionPane.showConfirmDialog(this, STRINGS[24], STRINGS[3], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

			if (result != JOptionPane.OK_OPTION) return;
			if (calibrationDialog == null) calibrationDialog = new MultiFieldDialog(null, STRINGS[8], STRINGS[17], STRINGS[27], STRINGS[6]);
			calibrationDialog.displayDialog();
			if (!calibrationDialog.confirmed) return;
			double depthScale = calibrationDialog.getFieldDouble(0, 3000, 500, 10000);
			double steps = calibrationDialog.getFieldDouble(1, 500, 100, 2000);
			double depthMax = calibrationDialog.getFieldDouble(2, depthScale + 100, depthScale + 50, 30000);
		
			double exponent = (depthMax - depthScale) / steps;
			AttenuationColumn attenuationColumn = new AttenuationColumn();
			attenuationColumn.exponent = exponent;
			attenuationColumn.depthScale = depthScale;
			ITraceTable tt = RefractionContext.getInstance().getSession().traceTable();
			attenuationColumn.scan(tt, this);
		
			this.setCursor(Cursor.getDefaultCursor()); 
			this.progressBar.setValue(0);
		} catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent evt) {
		try {
			RefractionContext context = RefractionContext.getInstance();
			if (evt.getSource() == allColumnsRadio || evt.getSource() == numericColumnsRadio) 
			{
				refreshColumns();
				return;
			}
		
			if (evt.getSource() == this.calibrateButton) {
				runCalibration();
				return;
			}

			if (evt.getSource() == this.addColumnButton) {
				// A column can only be added when the table needs no memory expansion for one more
				// Float column; otherwise an error is shown and the picker is not opened.
				boolean reallocate = context.getSession().traceTable().needToExpandTableMemory(DataType.Float);
				if (reallocate) {
					JOptionPane.showMessageDialog(null, STRINGS[40], STRINGS[51], JOptionPane.ERROR_MESSAGE);					
					return;
				}
			
				columnPicker.showDialog();
				// Lists are reloaded and the PickColumnAdded message broadcast only after the
				// picker is confirmed.
				if (columnPicker.confirmed) {
					refreshColumns();
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
				
				}
				
				return;
			}
			if (evt.getSource() == this.binCountCheck) {
				binCountCombo.setEnabled(binCountCheck.isSelected());
				return;
			}
			if (evt.getSource() == runButton) 
			{ 
				ITraceTable traceTable = RefractionContext.getInstance().getSession().traceTable();
				String keyColumn = keyColumnCombo.getSelectedString();
				String valueColumn = valueColumnCombo.getSelectedString();
				// The value column is checked case-insensitively against six reserved names; any
				// match shows an error and no job is built.
				boolean exists = valueColumn.equalsIgnoreCase(STRINGS[37]);
				if (valueColumn.equalsIgnoreCase(STRINGS[10])) exists = true;
				if (valueColumn.equalsIgnoreCase(STRINGS[26])) exists = true;
				if (valueColumn.equalsIgnoreCase(STRINGS[5])) exists = true;
				if (valueColumn.equalsIgnoreCase(STRINGS[16])) exists = true;
				if (valueColumn.equalsIgnoreCase(STRINGS[50])) exists = true;

				if (exists) {
					JOptionPane.showMessageDialog(null, STRINGS[4], STRINGS[36], JOptionPane.ERROR_MESSAGE);
					return;
				}				
							
				int result = JOptionPane.showConfirmDialog(this, STRINGS[33] + valueColumn + "", STRINGS[52], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

				if (result != JOptionPane.OK_OPTION) return;
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				// The combo index is the bin count, so the fixed first entry gives 0.
				int binCount = binCountCombo.getSelectedIndex();
				// The job receives -1e30 as defaultValue unless the clamp box is ticked, in which
				// case it receives 0.
				float defaultValue = -1e30f;
				if (clampZeroCheck.isSelected())defaultValue = 0;		
				TraceTableJob job1 = new TraceTableJob(traceTable, keyColumn, valueColumn, binCountCheck.isSelected(), binCount, fillGapsCheck.isSelected(), -1f, defaultValue);
				job1.skipNulls = skipNullsCheck.isSelected();
				job1.threshold = (float)Tools_Widget.extractDouble(thresholdField, 0.0, -20000.0, 20000.0);
				job1.thirdFlag = parameterPanel.isThirdChecked();
				job1.secondFlag = parameterPanel.isSecondChecked();
				job1.firstFlag = parameterPanel.isFirstChecked();
			
				// Every row's min and max are parsed with 0 as default, but only modes 1 to 3 add
				// a rule, each under its own rule name with the row's selected value; e.g. min 5
				// and max 10 become 4.99999999 and 10.00000001.
				for (RangeRow rr : rangeRows) {
					double min = Tools_Widget.extractDouble(rr.minField, 0d, -1e20, 1e20);
					double max = Tools_Widget.extractDouble(rr.maxField, 0d, -1e20, 1e20);
					// widen the range slightly so the limits themselves are included
					double tinyDelta = 0.00000001;	min -= tinyDelta; max += tinyDelta;
					if (rr.modeCombo.getSelectedIndex() == 1)  job1.addRule(STRINGS[55], rr.valueListWrapper.getSelectedString(), min, max);
					if (rr.modeCombo.getSelectedIndex() == 2)  job1.addRule(STRINGS[20], rr.valueListWrapper.getSelectedString(), min, max);
					if (rr.modeCombo.getSelectedIndex() == 3)  job1.addRule(STRINGS[13], rr.valueListWrapper.getSelectedString(), min, max);				
				}
			
				long startTime = System.currentTimeMillis();
				// The scan runs on this thread and reports progress through setPercentDone.
				job1.scan(traceTable, this);
				long endTime = System.currentTimeMillis();
				long elapsedMilliseconds = (endTime - startTime);
				double elapsedSeconds = 0.001 * elapsedMilliseconds;
				double elapsedMinutes = elapsedSeconds / 60.0;
				// The added 0.00001 minutes prevents division by zero on very fast scans; e.g.
				// 2,000,000 rows in 30 s give 2e6 / 0.50001 ≈ 3,999,920 rows per minute, printed
				// as about 3.99992 million.
				double traceRate = traceTable.rowCount() / (0.00001 + elapsedMinutes);
				double mTracesPerMinute = traceRate * (1e-6);
				System.out.println(STRINGS[41] + Double.toString(mTracesPerMinute) + STRINGS[49]);
				// Overwrites the flag on each run, so only the latest run decides whether close
				// triggers a pick check.
				needsCleanup = valueColumn.equalsIgnoreCase( STRINGS[42]);
				this.setCursor(Cursor.getDefaultCursor());
				this.progressBar.setValue(0);
				JOptionPane.showMessageDialog(null, STRINGS[43] + keyColumn + STRINGS[39] + valueColumn, STRINGS[30], JOptionPane.ERROR_MESSAGE);				
				calculationDone = true;
				return; 
			} 
			if (evt.getSource() == this.closeButton) {
				// The notifier check runs only if the last run set the flag; dispose hides the
				// dialog but getInstance keeps the same object.
				if (needsCleanup) RefractionNotifier.getInstance().checkPicks();
				needsCleanup = false;
				dispose();
				return;
			}
		} catch (Exception ex) { this.setCursor(Cursor.getDefaultCursor()); ExceptionMonitor.add(ex); }
			
	}
	
	/**
	 * One rule row. Mode index 0 adds no rule; indices 1 to 3 choose both the list the value combo
	 * shows and the rule name used on run. As an inner class it reads the dialog's shared lists
	 * directly.
	 */
	protected class RangeRow implements ItemListener 
	{
		public JComboBox<String> modeCombo;
		public ComboStringListWrapper valueListWrapper;
		public JTextField minField;
		public JTextField maxField;
		
		public RangeRow()  
		{
			try {
				modeCombo = new JComboBox<String>();
				valueListWrapper = new ComboStringListWrapper();
				minField = new JTextField("");
				maxField = new JTextField("");
				// Items are added in the order ROW_STRINGS 2, 3, 0, 1, so combo index i is not
				// table index i; run and refreshValues go by combo index.
				modeCombo.addItem(ROW_STRINGS[2]);
				modeCombo.addItem(ROW_STRINGS[3]);
				modeCombo.addItem(ROW_STRINGS[0]);
				modeCombo.addItem(ROW_STRINGS[1]);
				// The listener is registered after the items are added, so filling the combo
				// triggers no refresh.
				modeCombo.addItemListener(this);
				
			} catch (Exception ex) { ex.printStackTrace(); }		
		}
	
		@Override
		public void itemStateChanged(ItemEvent evt) {
			try {
				refreshValues();
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
			
		}
	
		/**
		 * Chooses the list by mode index. Until refreshColumns has run, the lists for modes 1 to 3
		 * are still null.
		 */
		public void refreshValues()
		{
			try {
				if (modeCombo.getSelectedIndex() == 0) valueListWrapper.setStringArray(allColumns);
				if (modeCombo.getSelectedIndex() == 1) valueListWrapper.setStringArray(columnsWithPlaceholder);
				if (modeCombo.getSelectedIndex() == 2) valueListWrapper.setStringArray(typeValues);
				if (modeCombo.getSelectedIndex() == 3) valueListWrapper.setStringArray(nameValues);
			} catch (Exception ex) { ExceptionMonitor.add(ex); }
		
		}
	}
}
