/*
 * Builds a modal dialog that sets up and launches a pick run over the current project's trace
 * table, and reports progress while it runs. The user picks a key column and a value column, then
 * narrows the run with checkboxes, a tolerance, a range panel and four filter rows. Run turns
 * these settings into a PickAlgorithm and runs it on the event thread, with the dialog itself as
 * the progress monitor. One shared instance is created lazily and reused. showDialog must refresh
 * the column and name lists before each display, because the filter rows read the name-list fields
 * that refreshColumns fills.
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
import com.BrasaLin.Data.TraceTable.DecayScanAlgorithm;
import com.BrasaLin.Data.TraceTable.PickAlgorithm;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionMonitor;
import com.BrasaLin.Windows.Shared.RangePanel;

import java.awt.BorderLayout;
import java.awt.Cursor;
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

/**
 * Implements ActionListener so that every button, radio and checkbox event goes through
 * actionPerformed, and ITraceTableScannerMonitor so that the algorithms it runs can report
 * progress back to its progress bar.
 */
public class PickDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {

	protected JButton addColumnButton = new JButton(STRINGS[31]);
	protected JButton rangeButton;
	protected JButton runButton = new JButton(STRINGS[26]);
	protected JButton cancelButton = new JButton(STRINGS[5]);
	protected JRadioButton fullTableRadio = new JRadioButton(STRINGS[22]);
	protected JRadioButton columnsRadio = new JRadioButton(STRINGS[34]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	
	protected JCheckBox floorCheck = new JCheckBox(STRINGS[32]);
	protected JCheckBox sortCheck = new JCheckBox(STRINGS[30]);
	protected RangePanel rangePanel = new RangePanel();
	protected JCheckBox ignoreNullCheck = new JCheckBox(STRINGS[55]);
	protected JTextField toleranceField = new JTextField("");
	protected JCheckBox limitCheck = new JCheckBox(STRINGS[6]);
	protected JComboBox<String> limitCombo = new JComboBox<String>();
	protected ComboStringListWrapper keyColumnBox = new ComboStringListWrapper();
	protected ComboStringListWrapper valueColumnBox = new ComboStringListWrapper();
	/**
	 * Its maximum is set to 1000 in the constructor, so setPercentDone can show progress in tenths
	 * of a percent.
	 */
	protected JProgressBar progressBar = new JProgressBar();
	
	/**
	 * Reset to false by every showDialog and set to true only after a Run completes without an
	 * exception.
	 */
	public boolean completed;
		
	/**
	 * Filled with four rows by createRangePanel; Run reads every row to build its range filters.
	 */
	protected ArrayList<RangeRow> rangeRows;

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	protected static PickDialog instance;

	/**
	 * These lists are read by the RangeRow inner class and stay null until refreshColumns first
	 * runs.
	 */
	protected ArrayList<String> sourceNames;
	protected ArrayList<String> targetNames;
	protected ArrayList<String> columnNames;
	/**
	 * Offered by a filter row whose selector is at index 0; it starts empty.
	 */
	protected ArrayList<String> pendingNames;
		
	/**
	 * Created on the first scanRanges call and reused afterwards.
	 */
	com.BrasaLin.Windows.Shared.OffsetDialog rangeDialog;
	
	protected AddPickColumnDialog columnSelector;
	/**
	 * Set by Run from the chosen value column's name; if it is set when Cancel is pressed, the
	 * monitor's pending actions are dispatched before the dialog closes.
	 */
	protected boolean reopenRequired;

	/**
	 * The instance field initializers index into this table, which is safe because class
	 * initialization finishes before any instance is built.
	 */
	private static final String[] STRINGS;

	// Decodes the dialog's string table.
	static {
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		int chunkLength = 7;
		int offset = -1;
		int seed = 98;
		boolean lastPart = false;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int mask;
				switch (pos % 7) {
					case 0:
						mask = 27;
						break;
					case 1:
						mask = 107;
						break;
					case 2:
						mask = 9;
						break;
					case 3:
						mask = 119;
						break;
					case 4:
						mask = 72;
						break;
					case 5:
						mask = 41;
						break;
					default:
						mask = 18;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			offset += chunkLength;
			// Each chunk is followed by a character whose code gives the next chunk's length; when
			// the packed text runs out, the loop switches to the second packed text, or stops if
			// that text has already been read.
			if (offset < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			if (lastPart)
				break;
			packed = "";
			packedLength = "".length();
			chunkLength = 23;
			offset = -1;
			seed = 16;
			lastPart = true;
		}
		STRINGS = decoded;
		instance = null;
	}


	/**
	 * If construction throws, the stack trace is printed and null is returned, and instance stays
	 * null, so the next call tries again.
	 */
	public static PickDialog getInstance() {
		try {
			if (instance == null)
				instance = new PickDialog();
		} catch (Exception ex2) {
			ex2.printStackTrace();
			return null;
		}

		return instance;
	}

	/**
	 * rangeRows must exist before createRangePanel runs further down, because that method appends
	 * to it.
	 */
	protected PickDialog() {
		rangeRows = new ArrayList<RangeRow>();
		pendingNames = new ArrayList<String>();
		columnSelector = new AddPickColumnDialog();
		this.reopenRequired = false;
		
		try {
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget masterPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			GridLayoutWidget grid = masterPanel.createGridLayoutWidget(3, STRINGS[9], 0);
				grid.addSimple(0, new JLabel(STRINGS[48]), keyColumnBox);
				grid.addSimple(1, new JLabel(STRINGS[28]), valueColumnBox);

			// Both combos get a preferred entry before any column list is loaded; refreshColumns
			// loads the lists later.
			keyColumnBox.setPreferredSelected(STRINGS[12]);
			valueColumnBox.setPreferredSelected(STRINGS[12]);
			
			LinearLayoutWidget horz = masterPanel.createVertical(3, STRINGS[57], 0); 
				radioGroup.add(columnsRadio);
				radioGroup.add(fullTableRadio);
				columnsRadio.addActionListener(this);
				fullTableRadio.addActionListener(this);
				horz.addComponent(columnsRadio, 0);
				horz.addComponent(fullTableRadio, 0);
				// The columns radio starts selected, so the first refresh loads the filtered
				// column list rather than every column.
				columnsRadio.setSelected(true);
				
				horz = masterPanel.createVertical(3, STRINGS[43], 0);
					horz.addComponent(ignoreNullCheck, 0);
					horz.addHorzPair(new JLabel(STRINGS[35]), 0, toleranceField, 9);
				
				horz = masterPanel.createVertical(3, STRINGS[38], 0);
					horz.addComponent(floorCheck, 0);
					sortCheck.setSelected(true);
					horz.addComponent(sortCheck, 0);
					
					limitCombo.addItem(STRINGS[53]);
					
					// Index 0 is a fixed entry and indexes 1 to 9 are formatted with the numbers 1
					// to 9, so for any index from 1 up, the selected index passed to PickAlgorithm
					// equals the number shown; for example, index 3 shows the entry formatted with
					// 3.
					for (int i = 1; i < 10; i++)
						limitCombo.addItem(String.format(STRINGS[13], i));
					
					limitCombo.setSelectedIndex(0);
					// The combo stays enabled only while limitCheck is ticked; actionPerformed
					// keeps the two in step.
					limitCombo.setEnabled(limitCheck.isSelected());
					horz.addHorzPair(limitCheck, 0, limitCombo, 10);
					limitCheck.addActionListener(this);
				
				masterPanel.addComponent(createRangePanel(), 0);
				
				masterPanel.addComponent(rangePanel, 0);

	
			progressBar.setMaximum(1000);
				masterPanel.addComponent(progressBar, 0);
			
			masterPanel.addStretch(10);

			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null); 
				buttonPanel.addComponent(runButton, 0);
				buttonPanel.addComponent(cancelButton, 0);
				runButton.addActionListener(this);
				cancelButton.addActionListener(this);
			
				buttonPanel.addStretch(10);
				buttonPanel.addComponent(addColumnButton, 0);
				addColumnButton.addActionListener(this);


			getContentPane().add(masterPanel, STRINGS[44]);
			getContentPane().add(buttonPanel, STRINGS[23]);

			
			// Because the dialog is application-modal, the setVisible call in showDialog blocks
			// until the dialog is hidden or disposed.
			setModalityType(java.awt.Dialog.ModalityType.APPLICATION_MODAL);

			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			pack();
			// Widens the packed size by 100 pixels and keeps the packed height.
			setSize(getSize().width + 100, getSize().height);

			setTitle(STRINGS[45]);

			setLocationRelativeTo(null);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Puts a header at grid row 0 and four RangeRow instances at rows 1 to 4, and registers each
	 * row in rangeRows. A second call would add four more rows, which Run would also read. Returns
	 * null if building the grid fails.
	 */
	public JComponent createRangePanel() {
		try {
			GridLayoutWidget grid = new GridLayoutWidget(0, STRINGS[56]);

			grid.addSimple(0, new JLabel(STRINGS[39]), new JLabel(STRINGS[24]), new JLabel(STRINGS[2]), new JLabel(STRINGS[27]));

			for (int i = 0; i < 4; i++) {
					RangeRow row = new RangeRow();
					rangeRows.add(row);
					grid.addSimple(i+1, row.sourceBox, row.valueListBox, row.minField, row.maxField);
			}

			return grid;
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	
	@Override
	public void setPercentDone(double percent) {
		try {
			percent = Math.max(percent, 0);
			// Clamps the value, so 150 becomes 99.99, which is bar value 999, and -5 becomes 0.
			percent = Math.min(percent, 99.99);  // Never gets to "100%"

			progressBar.setValue((int)(10*percent));
			// The algorithms call this from inside actionPerformed on the event thread, so
			// ordinary repaint requests would wait until the run ends; painting the bar at once
			// keeps it moving during the run.
			progressBar.paintImmediately(0, 0, 500, 30);
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
	/**
	 * Messages from the scanner are ignored; only percentages are shown.
	 */
	public void setMessage(String string) {
	}
	
	
	/**
	 * The columns radio chooses a filtered column list and the full-table radio chooses every
	 * column; both combos get the same list. It then reloads the database name lists and rebuilds
	 * each filter row's value list from the row's current selector.
	 */
	protected void refreshColumns() {
		try {
			ITraceTable traceTable = (RefractionContext.getInstance()).getCurrentProject().traceTable();

			ArrayList<String> columnNameList = null;
			if (this.columnsRadio.isSelected())
				columnNameList = traceTable.columns(STRINGS[33]);
			else
				columnNameList = traceTable.columns();
				
			keyColumnBox.setStringArray(columnNameList);
			valueColumnBox.setStringArray(columnNameList);

			DatabaseConnection conn = RefractionContext.getInstance().getDatabase();
			this.sourceNames = conn.getNames(STRINGS[10]);
			this.targetNames = (RefractionContext.getInstance().getDatabase()).getNames(STRINGS[11]);
			this.columnNames = traceTable.columns();
			// Puts an extra leading entry ahead of the real column names in the list that filter
			// rows show at selector index 1.
			this.columnNames.add(0, STRINGS[50]);
			
			for (RangeRow row : rangeRows)
				row.updateSourceList();
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
		
	/**
	 * Clears completed and reopenRequired, reloads all lists, applies the optional key column,
	 * resets the progress bar and range panel, then blocks in setVisible until the dialog closes.
	 */
	public void showDialog(String keyColumnName) {
		try {
			this.reopenRequired = false;

			this.completed = false;
			refreshColumns();

			 // Kept in its own try so that a failed preselection still lets the dialog open.
			 try {
				if (keyColumnName != null && keyColumnName.length() >= 1)
					keyColumnBox.setPreferredSelected(keyColumnName);
			} 
			catch (Exception e) {
				e.printStackTrace();
			} 
				
			progressBar.setValue(0);
		
			rangePanel.reset();			
			
			setVisible(true);
			requestFocus();
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	
	protected boolean isAllowed() {
		return true;
	}


	
	/**
	 * Asks for confirmation, collects three values from an offset dialog, and runs a
	 * DecayScanAlgorithm over the whole trace table with this dialog as its monitor.
	 */
	protected void scanRanges() {
		try {
			int n = JOptionPane.showConfirmDialog(this, STRINGS[36], STRINGS[47], 2, 2, null);
			// The confirm dialog uses OK_CANCEL_OPTION (2) with WARNING_MESSAGE (2); only
			// OK_OPTION (0) lets the scan go on.
			if (n != 0)
				return;
			
			if (this.rangeDialog == null)
				this.rangeDialog = new com.BrasaLin.Windows.Shared.OffsetDialog(null, STRINGS[0], STRINGS[29], STRINGS[52], STRINGS[51]);
			
			this.rangeDialog.showDialog();
			if (!rangeDialog.accepted)
				return;
			

			double vf = rangeDialog.getValue(0, 3000.0,  500.0,  10000);
			double wl = rangeDialog.getValue(1,  500.0,  100.0,   2000);
			// The bounds for this third value come from vf, so they follow the first entered
			// value.
			double vs = rangeDialog.getValue(2,  vf + 100, vf + 50, 30000);

			// For example, values of 3000, 500 and 3100 give a decay factor of (3100 - 3000) / 500
			// = 0.2.
			double df = (vs - vf)/wl;
			
			DecayScanAlgorithm algorithm = new DecayScanAlgorithm();
			algorithm.decayFactor     = df;
			algorithm.referenceVelocity = vf;
			
			ITraceTable traceTable = (RefractionContext.getInstance()).getCurrentProject().traceTable();
			algorithm.run(traceTable, this);

			this.setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);
		} 
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			RefractionContext context = RefractionContext.getInstance();
			
			// The checks compare the event source with each control in turn, and every branch
			// returns, so at most one action runs per event.
			if (e.getSource() == fullTableRadio || e.getSource() == columnsRadio) {
				refreshColumns();
				return;
			}

			if (e.getSource() == rangeButton) {
				scanRanges();
				return;
			}
			
			if (e.getSource() == addColumnButton) {	
				// The column selector is not opened when the trace table reports that it needs
				// more memory for a Float column.
				if (context.getCurrentProject().traceTable().needToExpandTableMemory(DataType.Float)) {
					String msg = STRINGS[42];
					String ttl = STRINGS[16];
					JOptionPane.showMessageDialog(null, msg, ttl, JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				columnSelector.showDialog();
				
				// Columns are reloaded and listeners notified only when the selector was accepted.
				if (columnSelector.accepted) {
					refreshColumns();
					Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
				}
				return;
			}


			if (e.getSource() == limitCheck) {
				limitCombo.setEnabled(limitCheck.isSelected());
				return;
			}
			
			if (e.getSource() == runButton) {
				ITraceTable traceTable = (RefractionContext.getInstance()).getCurrentProject().traceTable();
				
				String keyName   = keyColumnBox.getSelectedString();
				String valueName = valueColumnBox.getSelectedString();

				// Six specific value-column names are refused, case-insensitively, before anything
				// else happens.
				if (valueName.equalsIgnoreCase(STRINGS[46]) || valueName.equalsIgnoreCase(STRINGS[18]) || valueName.equalsIgnoreCase(STRINGS[19]) || valueName.equalsIgnoreCase(STRINGS[25]) || valueName.equalsIgnoreCase(STRINGS[17]) || valueName.equalsIgnoreCase(STRINGS[20])) {
					String msg = STRINGS[7];
					String ttl = STRINGS[1];
					JOptionPane.showMessageDialog(null, msg, ttl, JOptionPane.ERROR_MESSAGE);
					return;
				}

				
				String msg1 = STRINGS[14];
				String msg2 = STRINGS[54];
				// Same OK/Cancel warning dialog as in scanRanges; anything other than OK stops the
				// run.
				int n = JOptionPane.showConfirmDialog(this, msg1 + valueName + "", msg2, 2, 2, null);	
				if (n != 0) 
					return;
				
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

				
				int limitIndex = limitCombo.getSelectedIndex();
				
				// Without the floor checkbox the minimum is -1e30, low enough to act as no limit;
				// with it the minimum is 0.
				float minimumX = -1e30f;
				if (floorCheck.isSelected())
					minimumX = 0.0f;
				
				
				PickAlgorithm algorithm;
				algorithm = new PickAlgorithm(traceTable, keyName, valueName, 
											limitCheck.isSelected(), limitIndex,
											sortCheck.isSelected(),
											-1f, minimumX);
				algorithm.ignoreNull = ignoreNullCheck.isSelected();
				// The tolerance is read from its text field, with 0.0 as the default and ±20000 as
				// the bounds passed in.
				algorithm.tolerance = (float)Tools_Widget.extractDouble(toleranceField, 0.0, -20000, 20000);
				
				algorithm.rangeMinimum = rangePanel.getRangeMinimum();
				algorithm.rangeMaximum = rangePanel.getRangeMaximum();
				algorithm.rangeStep = rangePanel.getRangeStep();
				
				
				// A row whose selector is at index 0 adds no filter. Indexes 1 to 3 each add a
				// filter of a different kind on the chosen value. The bounds are widened by eps,
				// so minimum 5 and maximum 10 become 4.99999999 and 10.00000001, and values
				// sitting exactly on a bound are not lost to rounding.
				for (RangeRow row : rangeRows) {
					double minimum = Tools_Widget.extractDouble(row.minField, 0, -1e20, 1e20);
					double maximum = Tools_Widget.extractDouble(row.maxField, 0, -1e20, 1e20);
					double eps = 0.00000001;
					
					if (row.sourceBox.getSelectedIndex() == 1)
						algorithm.addRangeFilter(STRINGS[15], row.valueListBox.getSelectedString(), minimum-eps, maximum+eps);

					if (row.sourceBox.getSelectedIndex() == 2)
						algorithm.addRangeFilter(STRINGS[4], row.valueListBox.getSelectedString(), minimum-eps, maximum+eps);
					
					if (row.sourceBox.getSelectedIndex() == 3)
						algorithm.addRangeFilter(STRINGS[40], row.valueListBox.getSelectedString(), minimum-eps, maximum+eps);
				}
				

	            long startTimeMs = System.currentTimeMillis();
	            algorithm.run(traceTable, this);

	            long deltaTimeMs = (long)(System.currentTimeMillis() - startTimeMs);
	            double deltaTimeMinutes = 0.001*deltaTimeMs/60.0;
	            // Adding 1e-5 avoids dividing by zero on an instant run. For example, 2,000,000
	            // rows in 30,000 ms is 0.5 minutes, or 4,000,000 rows per minute, which prints as
	            // 4.0 million.
	            double rowsPerMinute = traceTable.rowCount()/(1e-5 + deltaTimeMinutes);
	            double million = 1e-6*rowsPerMinute;
	            System.out.println(STRINGS[37] + Double.toString(million) + STRINGS[49]);
				
	
				reopenRequired = valueName.equalsIgnoreCase(STRINGS[3]);

				
				// The cursor is reset only after the run and the timing are done, so the wait
				// cursor covers the whole run.
				this.setCursor(Cursor.getDefaultCursor());
				progressBar.setValue(0);

				JOptionPane.showMessageDialog(null, 
						STRINGS[21]
								+ keyName + STRINGS[8] + valueName, 
						STRINGS[41], 
						JOptionPane.ERROR_MESSAGE);	

				
				// The dialog stays open after a successful run; only Cancel closes it.
				completed = true;
				return;
			}
			
			
			if (e.getSource() == cancelButton) {
				// Gives the monitor its pending actions once, only when the last Run chose a value
				// column that requires this.
				if (reopenRequired)
					RefractionMonitor.getInstance().dispatchActions();
				
				reopenRequired = false;
				dispose();
			}
		} 
		catch (Exception ex) {
			// Restores the cursor so that a run that fails after setting the wait cursor does not
			// leave it in place.
			this.setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * A single filter row. The selector's index decides which outer name list fills valueListBox,
	 * and Run turns that index into a filter kind.
	 */
	protected class RangeRow implements ItemListener {
		public JComboBox<String> sourceBox     = new JComboBox<String>();
		public ComboStringListWrapper valueListBox = new ComboStringListWrapper();
		public JTextField minField   = new JTextField("");
		public JTextField maxField   = new JTextField("");

		private static final String[] ITEM_STRINGS;

		// Decodes the source selector's item texts.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String packed = "";
			int packedLength = "".length();
			int chunkLength = 4;
			int offset = -1;
			int seed = 48;
			boolean lastPart = false;
			while (true) {
				offset++;
				char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
				for (int pos = 0; pos < chars.length; pos++) {
					int mask;
					switch (pos % 7) {
						case 0:
							mask = 75;
							break;
						case 1:
							mask = 103;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 30;
							break;
						case 4:
							mask = 52;
							break;
						case 5:
							mask = 28;
							break;
						default:
							mask = 112;
							break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				offset += chunkLength;
				if (offset < packedLength) {
					chunkLength = packed.charAt(offset);
					continue;
				}
				if (lastPart)
					break;
				packed = "";
				packedLength = "".length();
				chunkLength = 8;
				offset = -1;
				seed = 118;
				lastPart = true;
			}
			ITEM_STRINGS = decoded;
		}

		
		public RangeRow() {
			try {
				// The items are added in the order 1, 3, 0, 2, so a selector index is not the same
				// as an ITEM_STRINGS index; updateSourceList and Run both depend only on the
				// selector index.
				sourceBox.addItem(ITEM_STRINGS[1]);
				sourceBox.addItem(ITEM_STRINGS[3]);
				sourceBox.addItem(ITEM_STRINGS[0]);
				sourceBox.addItem(ITEM_STRINGS[2]);
				// The listener is registered after the items are added, so selecting the first
				// item automatically during construction does not call updateSourceList.
				sourceBox.addItemListener(this);
			}
			catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		

		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				updateSourceList();
			} 
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		
		/**
		 * Maps selector index 0 to pendingNames, 1 to columnNames, 2 to sourceNames and 3 to
		 * targetNames, so indexes 1 to 3 match the three filter kinds Run adds.
		 */
		public void updateSourceList() {
			try {
				if (sourceBox.getSelectedIndex() == 0)
					valueListBox.setStringArray(pendingNames);

				if (sourceBox.getSelectedIndex() == 1)
					valueListBox.setStringArray(columnNames);
				
				if (sourceBox.getSelectedIndex() == 2)
					valueListBox.setStringArray(sourceNames);
				
				if (sourceBox.getSelectedIndex() == 3)
					valueListBox.setStringArray(targetNames);
			}
			catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
	}	
}
