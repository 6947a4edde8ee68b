/*
 * Builds a modal Swing dialog for choosing a source and a target column of the current project's
 * trace table, setting filter options and up to four range rows, and then running a TraceFilter
 * scan over the table. The dialog is shared through getInstance, and showDialog must run before
 * each use because it resets the flags and calls refreshColumns. refreshColumns fills the column
 * and database lists that each FilterRow's updateList later reads. The dialog passes itself as the
 * scan monitor, so a scan's progress reaches the progress bar through setPercentDone. The dirty
 * flag is set by the OK path and read by the Cancel path, which then calls
 * PicksManager.applyPicks.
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
import com.BrasaLin.Data.TraceTable.TraceFilter;
import com.BrasaLin.Data.TraceTable.VelocityLogWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.PicksManager;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.FormDialog;
import com.BrasaLin.Windows.Shared.PickOptions;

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
 * The dialog listens to its own buttons and passes itself to each scan as the progress monitor.
 */
public class PickingDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor {

	protected JButton addButton = new JButton(strings[43]);
	protected JButton autoButton;
	protected JButton okButton = new JButton(strings[37]);
	protected JButton cancelButton = new JButton(strings[57]);
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	protected static PickingDialog instance = null;
	protected JRadioButton allRadio = new JRadioButton(strings[15]);
	protected JRadioButton filteredRadio = new JRadioButton(strings[20]);
	protected ButtonGroup radioGroup = new ButtonGroup();
	protected JCheckBox zeroStartCheck = new JCheckBox(strings[55]);
	protected JCheckBox includeCheck = new JCheckBox(strings[6]);
	protected PickOptions optionsPanel = new PickOptions();
	protected JCheckBox extendCheck = new JCheckBox(strings[11]);
	protected JTextField valueField = new JTextField("");
	protected JCheckBox enableCheck = new JCheckBox(strings[27]);
	protected JComboBox<String> countCombo = new JComboBox<String>();
	protected ComboStringListWrapper firstColumnList = new ComboStringListWrapper();
	protected ComboStringListWrapper secondColumnList = new ComboStringListWrapper();
	protected JProgressBar progressBar = new JProgressBar();
	/**
	 * Reset to false by showDialog and set to true only after an OK-confirmed scan finishes; it is
	 * public so a caller can read it once the modal dialog returns.
	 */
	public boolean done = false;
	/**
	 * Filled by buildRowsPanel and walked by both refreshColumns and the OK handler.
	 */
	protected ArrayList<FilterRow> rows = new ArrayList<FilterRow>();
	/**
	 * This field and the two below are refilled by each refreshColumns call and read by
	 * FilterRow.updateList for mode indexes 2, 3 and 1.
	 */
	protected ArrayList<String> dbTableList;
	protected ArrayList<String> dbNameList;
	protected ArrayList<String> allColumns;
	/**
	 * The list that a FilterRow shows when its mode index is 0.
	 */
	protected ArrayList<String> sourceColumns = new ArrayList<String>();
	/**
	 * Created on autoRange's first accepted confirmation and reused by later calls.
	 */
	FormDialog settingsDialog;
	private static final String[] strings;

	// The UI strings are stored XOR-encoded and decoded once when the class is loaded.
	static {
		String[] decoded = new String[58];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first segment's length is fixed here; each later length is read from the
		// character that follows the previous segment.
		int segmentLength = 14;
		int key = 23;
		boolean lastPart = false;
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// The mask repeats every seven character positions, and it is combined with the
				// current key before the XOR.
				switch (i % 7) {
				case 0:
					mask = 127;
					break;
				case 1:
					mask = 60;
					break;
				case 2:
					mask = 26;
					break;
				case 3:
					mask = 8;
					break;
				case 4:
					mask = 38;
					break;
				case 5:
					mask = 19;
					break;
				default:
					mask = 25;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
			} else if (!lastPart) {
				packed = "";
				packedLength = packed.length();
				segmentLength = 6;
				key = 5;
				position = -1;
				lastPart = true;
			} else {
				break;
			}
		}
		strings = decoded;
	}

	/**
	 * Any exception during layout goes to ExceptionMonitor instead of propagating, so getInstance
	 * still receives the object.
	 */
	protected PickingDialog() {

		RefractionProject[] projects = RefractionListeners.getProjects();

		try {
			getContentPane().setLayout(new BorderLayout());

			// Vertical container that holds every group of controls placed in the dialog's content
			// pane.
			LinearLayoutWidget needle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget haystack = needle.createGridLayoutWidget(3, strings[0], 0);

			haystack.addSimple(0, new JLabel(strings[38]), firstColumnList);
			haystack.addSimple(1, new JLabel(strings[39]), secondColumnList);
			firstColumnList.setPreferredSelected(strings[29]);
			secondColumnList.setPreferredSelected(strings[29]);

			LinearLayoutWidget spacer = needle.createVertical(3, strings[44], 0);

			radioGroup.add(filteredRadio);
			radioGroup.add(allRadio);
			filteredRadio.addActionListener(this);
			allRadio.addActionListener(this);
			spacer.addComponent(filteredRadio, 0);
			spacer.addComponent(allRadio, 0);
			// The filtered choice starts selected, so refreshColumns first asks the table for the
			// filtered column list.
			filteredRadio.setSelected(true);

			spacer = needle.createVertical(3, strings[24], 0);

			spacer.addComponent(extendCheck, 0);
			spacer.addHorzPair(new JLabel(strings[48]), 0, valueField, 9);

			spacer = needle.createVertical(3, strings[30], 0);
			spacer.addComponent(zeroStartCheck, 0);
			includeCheck.setSelected(true);
			spacer.addComponent(includeCheck, 0);

			// The first entry comes from a fixed string, and each later one formats a number from
			// 1 to 9. The selected index is passed to TraceFilter as countIndex, so selecting the
			// entry formatted with 3 passes 3.
			countCombo.addItem(strings[32]);
			for (int i = 1; i < 10; i++) {
				countCombo.addItem(String.format(strings[18], i));
				if (projects == null)
					break;
			}
			if (projects != null) {
				countCombo.setSelectedIndex(0);
				// The count combo stays disabled until enableCheck is ticked, and actionPerformed
				// keeps the two in step after that.
				countCombo.setEnabled(enableCheck.isSelected());
				spacer.addHorzPair(enableCheck, 0, countCombo, 10);
				enableCheck.addActionListener(this);

				needle.addComponent(buildRowsPanel(), 0);

				needle.addComponent(optionsPanel, 0);

				// A maximum of 1000 matches setPercentDone, which scales percent by 10.
				progressBar.setMaximum(1000);
				needle.addComponent(progressBar, 0);

				needle.addStretch(10);
			}

			LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			buttonPanel.addComponent(okButton, 0);
			buttonPanel.addComponent(cancelButton, 0);
			okButton.addActionListener(this);
			cancelButton.addActionListener(this);
			buttonPanel.addStretch(10);
			buttonPanel.addComponent(addButton, 0);
			addButton.addActionListener(this);

			getContentPane().add(needle, strings[33]);
			getContentPane().add(buttonPanel, strings[35]);

			// Application modality makes setVisible in showDialog block until the dialog is
			// hidden.
			setModalityType(ModalityType.APPLICATION_MODAL);
			// Closing the window only hides it, which keeps the shared instance usable.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// Adds 100 pixels of width to the packed size.
			setSize(getSize().width + 100, getSize().height);

			setTitle(strings[5]);
			setLocationRelativeTo(null);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * If creating the dialog throws, the stack trace is printed and null is returned.
	 */
	static public PickingDialog getInstance() {
		try {
			if (instance == null)
				instance = new PickingDialog();

			return instance;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes a header at grid row 0 and puts row i's four widgets at grid row i + 1. Each new
	 * FilterRow is also appended to the shared rows list.
	 */
	public JComponent buildRowsPanel() {

		RefractionProject[] projects = RefractionListeners.getProjects();

		try {
			GridLayoutWidget table = new GridLayoutWidget(0, strings[12]);
			table.addSimple(0, new JLabel(strings[7]), new JLabel(strings[53]), new JLabel(strings[13]), new JLabel(strings[1]));

			for (int i = 0; i < 4; i++) {
				FilterRow r = new FilterRow();
				rows.add(r);
				if (projects == null)
					return table;
				table.addSimple(i + 1, r.modeCombo, r.valueList, r.minField, r.maxField);
			}

			return table;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * Clamps to the range 0 to 99.99 and scales to tenths, so 45.67 becomes 456 on the 0–1000 bar.
	 * paintImmediately redraws a 500 by 30 area at once because the scan runs synchronously inside
	 * actionPerformed.
	 */
	@Override
	public void setPercentDone(double percentDone) {
		try {
			percentDone = Math.max(percentDone, 0);
			percentDone = Math.min(percentDone, 99.99);
			progressBar.setValue((int) (10.0 * percentDone));
			progressBar.paintImmediately(0, 0, 500, 30);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Messages from the scan are ignored.
	 */
	public void setMessage(String msg) {}
	/**
	 * Both column pickers get the same list, which is filtered or complete depending on the radio
	 * choice. allColumns comes from its own columns() call and gets an extra first entry, and then
	 * every row's list is rebuilt from the new data.
	 */
	protected void refreshColumns() {
		RefractionProject[] projects = RefractionListeners.getProjects();

		try {
			ITraceTable table = RefractionProject.getInstance().getTraceData().traceTable();
			ArrayList<String> list = null;
			if (filteredRadio.isSelected())
				list = table.columns(strings[16]);
			else
				list = table.columns();
			firstColumnList.setStringArray(list);
			secondColumnList.setStringArray(list);

			DatabaseConnection conn = RefractionProject.getInstance().getDatabase();
			dbTableList = conn.getStringList(strings[14]);
			dbNameList = RefractionProject.getInstance().getDatabase().getStringList(strings[45]);
			allColumns = table.columns();
			allColumns.add(0, strings[34]);

			for (FilterRow row : rows) {
				row.updateList();
				if (projects == null || projects == null)
					break;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void showDialog(String preferredColumn) {

		try {

			// Clears the state left by any earlier session before the lists are refreshed.
			dirty = false;
			done = false;

			refreshColumns();

			try {
				// A preferred name is applied only if it is non-empty, and a failure here is
				// printed without stopping the dialog from opening.
				if (preferredColumn != null && preferredColumn.length() >= 1)
					firstColumnList.setPreferredSelected(preferredColumn);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			progressBar.setValue(0);

			optionsPanel.reset();

			setVisible(true);
			this.requestFocus();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean isPickable() {
		return true;

	}

	/**
	 * Runs only after the user confirms with OK (result 0) and accepts the settings form. alpha
	 * spreads the velocity gap over the batch count: 3000, 500 and 3100 give (3100 − 3000) / 500 =
	 * 0.2.
	 */
	protected void autoRange() {

		try {
			int r = JOptionPane.showConfirmDialog(this, strings[50], strings[36], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			if (r != 0)
				return;

			if (settingsDialog == null)
				settingsDialog = new FormDialog(null, strings[54], strings[31], strings[17], strings[42]);

			settingsDialog.showDialog();
			if (!settingsDialog.accepted)
				return;

			double velocity = settingsDialog.getValue(0, 3000, 500, 10000);
			double batchCount = settingsDialog.getValue(1, 500, 100, 2000);
			double maxVelocity = settingsDialog.getValue(2, velocity + 100, velocity + 50, 30000);

			double alpha = (maxVelocity - velocity) / batchCount;

			VelocityLogWriter logWriter = new VelocityLogWriter();
			logWriter.alpha = alpha;
			logWriter.velocity = velocity;

			ITraceTable distances = RefractionProject.getInstance().getTraceData().traceTable();
			// The scan reports progress back through this dialog's setPercentDone.
			logWriter.scan(distances, this);

			setCursor(Cursor.getDefaultCursor());
			progressBar.setValue(0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Dispatches on the event source, and any failure restores the default cursor.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		RefractionProject[] projects = RefractionListeners.getProjects();

		try {
			RefractionProject project = RefractionProject.getInstance();
			if (e.getSource() == allRadio || e.getSource() == filteredRadio)
				refreshColumns();
			else if (e.getSource() == autoButton)
				autoRange();
			else if (e.getSource() == addButton) {
				// If the table would need to grow its memory for a Float column, an error is shown
				// and the column picker is not opened.
				if (project.getTraceData().traceTable().needToExpandTableMemory(DataType.Float))
					JOptionPane.showMessageDialog(null, strings[2], strings[28], JOptionPane.ERROR_MESSAGE);
				else {
					picker.showDialog();
					// The columns are refreshed and PickColumnAdded is broadcast only when the
					// picker reports that a column was added.
					if (picker.columnAdded) {
						refreshColumns();
						Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
					}
				}
			} else if (e.getSource() == enableCheck)
				countCombo.setEnabled(enableCheck.isSelected());
			else if (e.getSource() == okButton) {
				ITraceTable table = RefractionProject.getInstance().getTraceData().traceTable();
				String sourceColumn = firstColumnList.getSelectedString();
				String targetColumn = secondColumnList.getSelectedString();

				// A target whose name matches any of six fixed strings, ignoring case, is refused
				// with an error and no scan runs.
				if (targetColumn.equalsIgnoreCase(strings[51]) || targetColumn.equalsIgnoreCase(strings[49]) || targetColumn.equalsIgnoreCase(strings[22])
						|| targetColumn.equalsIgnoreCase(strings[47]) || targetColumn.equalsIgnoreCase(strings[56]) || targetColumn.equalsIgnoreCase(strings[3]))
					JOptionPane.showMessageDialog(null, strings[10], strings[8], JOptionPane.ERROR_MESSAGE);
				else {
					int confirm = JOptionPane.showConfirmDialog(this, strings[9] + targetColumn + "", strings[25], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
					// 0 is the OK option, so Cancel or closing the confirmation skips the scan.
					if (confirm == 0) {
						setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						int countIndex = countCombo.getSelectedIndex();
						// The substitute stays at -1.0e30 unless zeroStartCheck is ticked, which
						// makes it 0.
						float negativeSubstitute = -1.0e30F;
						if (zeroStartCheck.isSelected())
							negativeSubstitute = 0;

						TraceFilter filter = new TraceFilter(table, sourceColumn, targetColumn, enableCheck.isSelected(), countIndex, includeCheck.isSelected(), -1.0F, negativeSubstitute);
						filter.extendRange = extendCheck.isSelected();
						// The offset is read from valueField, with 0.0 and the bounds ±20000
						// passed to extractDouble.
						filter.valueOffset = (float) Tools_Widget.extractDouble(valueField, 0.0, -20000.0, 20000.0);
						filter.firstOption = optionsPanel.getFirstOption();
						filter.secondOption = optionsPanel.getSecondOption();
						filter.thirdOption = optionsPanel.getThirdOption();

						// Mode indexes 1 to 3 each add a range under a different key string, and
						// index 0 adds nothing. The typed bounds are widened by 1e-8 on each side,
						// so min 10 and max 20 become 9.99999999 and 20.00000001.
						for (FilterRow row : rows) {
							double minValue = Tools_Widget.extractDouble(row.minField, 0.0, -1.0e20, 1.0e20);
							double maxValue = Tools_Widget.extractDouble(row.maxField, 0.0, -1.0e20, 1.0e20);
							double tolerance = 0.00000001;
							if (row.modeCombo.getSelectedIndex() == 1)
								filter.addRange(strings[46], row.valueList.getSelectedString(), minValue - tolerance, maxValue + tolerance);
							if (row.modeCombo.getSelectedIndex() == 2)
								filter.addRange(strings[41], row.valueList.getSelectedString(), minValue - tolerance, maxValue + tolerance);
							if (row.modeCombo.getSelectedIndex() == 3)
								filter.addRange(strings[40], row.valueList.getSelectedString(), minValue - tolerance, maxValue + tolerance);
							if (projects == null)
								break;
						}

						// Throughput is printed in millions of rows per minute, and the 0.00001
						// keeps the division finite when elapsed is 0. For example, 2,000,000 rows
						// in 30 s gives 0.5 min, 4,000,000 rows per minute, and 4.0 printed.
						long timeStart = System.currentTimeMillis();

						filter.scan(table, this);

						long elapsed = System.currentTimeMillis() - timeStart;
						double elapsedSec = 0.001 * elapsed;
						double elapsedMin = elapsedSec / 60.0;
						double rowsPerMin = table.rowCount() / (0.00001 + elapsedMin);
						double reatFile = rowsPerMin * 0.000001;
						System.out.println(strings[21] + Double.toString(reatFile) + strings[26]);

						// Set only when the target matches one fixed name. Cancel reads it to
						// decide whether to apply picks.
						dirty = targetColumn.equalsIgnoreCase(strings[19]);

						setCursor(Cursor.getDefaultCursor());
						progressBar.setValue(0);
						String message = strings[4] + sourceColumn + strings[23] + targetColumn;
						JOptionPane.showMessageDialog(null, message, strings[52], JOptionPane.ERROR_MESSAGE);

						done = true;
					}
				}
			} else if (e.getSource() == cancelButton) {
				// Picks are applied once, if an earlier scan set dirty, before the flag is cleared
				// and the dialog is disposed. The shared instance keeps its reference, so a later
				// showDialog shows it again.
				if (dirty)
					PicksManager.getInstance().applyPicks();
				dirty = false;
				dispose();
			}
		} catch (Exception ex) {
			// Restores the cursor so a failure during a scan does not leave the wait cursor set.
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A single column picker is kept and reused for every Add press.
	 */
	protected NewColumnDialog picker = new NewColumnDialog();

	protected boolean dirty = false;

	/**
	 * One line of the range table. Changing its mode swaps the value list shown in valueList.
	 */
	protected class FilterRow implements ItemListener {
		public JComboBox<String> modeCombo = new JComboBox<String>();
		public ComboStringListWrapper valueList = new ComboStringListWrapper();
		public JTextField minField = new JTextField("");
		public JTextField maxField = new JTextField("");
		private static final String[] modeItems;

		// The combo items are stored XOR-encoded and decoded once when the class is loaded.
		static {
			String[] decoded = new String[4];
			int count = 0;
			String packed = "";
			int packedLength = packed.length();
			int segmentLength = 4;
			int key = 124;
			boolean lastPart = false;
			int position = -1;
			while (true) {
				position++;
				char[] chars = packed.substring(position, position + segmentLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
					case 0:
						mask = 68;
						break;
					case 1:
						mask = 82;
						break;
					case 2:
						mask = 114;
						break;
					case 3:
						mask = 24;
						break;
					case 4:
						mask = 116;
						break;
					case 5:
						mask = 49;
						break;
					default:
						mask = 113;
						break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				position += segmentLength;
				if (position < packedLength) {
					segmentLength = packed.charAt(position);
				} else if (!lastPart) {
					packed = "";
					packedLength = packed.length();
					segmentLength = 5;
					key = 111;
					position = -1;
					lastPart = true;
				} else {
					break;
				}
			}
			modeItems = decoded;
		}

		public FilterRow() {
			try {
				// The decoded items are added in the order 1, 2, 0, 3, so a combo index differs
				// from the array index. The combo index is what updateList and the OK handler
				// compare against.
				modeCombo.addItem(modeItems[1]);
				modeCombo.addItem(modeItems[2]);
				modeCombo.addItem(modeItems[0]);
				modeCombo.addItem(modeItems[3]);
				modeCombo.addItemListener(this);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		/**
		 * A JComboBox fires both a deselect and a select event for one change, and each call
		 * rereads the current index, so both give the same list.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				updateList();
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Index 0 shows sourceColumns, 1 shows allColumns, 2 shows dbTableList and 3 shows
		 * dbNameList. The last three lists come from the most recent refreshColumns call.
		 */
		public void updateList() {
			try {
				if (modeCombo.getSelectedIndex() == 0)
					valueList.setStringArray(sourceColumns);
				if (modeCombo.getSelectedIndex() == 1)
					valueList.setStringArray(allColumns);
				if (modeCombo.getSelectedIndex() == 2)
					valueList.setStringArray(dbTableList);
				if (modeCombo.getSelectedIndex() == 3)
					valueList.setStringArray(dbNameList);
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
	}
}
