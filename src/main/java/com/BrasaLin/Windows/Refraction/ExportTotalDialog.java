/*
 * Exports the project's trace table to a CSV file, one line per trace, with the user's chosen
 * shot, receiver and trace columns side by side. showDialog must be called to display the dialog:
 * it reloads the three column-name lists that the selected list positions later index into, resets
 * OK and the progress bar, and blocks while the modal dialog is open. Pressing Export runs work on
 * the event thread, which resolves the selected columns, writes a prefixed header, then joins each
 * trace row to its shot and receiver rows through the ShotID and ReceiverID lookups. OK becomes
 * true only after the whole file has been written.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.FileWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;

public class ExportTotalDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener {
	
	protected JButton m_btnOK = new JButton("Export");
	protected JButton m_btnCancel = new JButton("Cancel");
	protected FileWidget m_fileWidget;
	
	protected JList m_shotColumnsList = new JList<>();
	protected JList m_recColumnsList = new JList<>();
	protected JList m_traceColumnsList = new JList<>();
	
	protected JProgressBar m_progress = new JProgressBar();
	
	/**
	 * Set to true only by a completed export and cleared by showDialog, so callers can test it
	 * once the modal call returns.
	 */
	public boolean OK = false;
	
	protected ArrayList<String> m_shotList;
	protected ArrayList<String> m_recList;
	protected ArrayList<String> m_traceList;

	public ExportTotalDialog() {
		
		try {
			
			
			getContentPane().setLayout(new BorderLayout());
			
			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			m_fileWidget = new FileWidget(false, false, 0, "Output ASCII file (CSV format)", null);
			m_fileWidget.OpenFile = false;
			middle.addComponent(m_fileWidget, 0);

			
			GridLayoutWidget listgrid = middle.createGridLayoutWidget(3, null, 10);
			int col = 0;
			
			listgrid.addComponent(new JLabel("Select shot columns"), 0, 0, 0, 5);
			listgrid.addComponent(new JScrollPane(m_shotColumnsList), 1, 0, 10, 5);
			
			listgrid.addComponent(new JLabel("Select receiver columns"), 0, 1, 0, 5);
			listgrid.addComponent(new JScrollPane(m_recColumnsList), 1, 1, 10, 5);
			
			listgrid.addComponent(new JLabel("Select trace columns"), 0, 2, 0, 5);
			listgrid.addComponent(new JScrollPane(m_traceColumnsList), 1, 2, 10, 5);
			
			
			// A maximum of 1000 gives steps of a tenth of a percent; setPercentDone scales by 10
			// to match.
			m_progress.setMaximum(1000);
			middle.addComponent(m_progress, 0);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);

			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			
			bottom.addStretch(10);
			
			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);
			
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// The close box only hides the dialog, so it can be shown again through showDialog.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 50, getSize().height + 400);
			setTitle("Export trace table contents to CSV file");
			setLocationRelativeTo(null);
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}

	
	/**
	 * Clamps the value to 0..99.99 before scaling, so the bar never reaches its full 1000: 25%
	 * sets 250 and 100% sets 999. paintImmediately is needed because work runs inside the button's
	 * event handler, where ordinary repaint requests would wait until the export finishes.
	 */
	@Override
	public void setPercentDone(double percent) {
		
		try {
			
			percent = Math.max(percent, 0);
			percent = Math.min(percent, 99.99);
			m_progress.setValue((int)(10*percent));
			m_progress.paintImmediately(0, 0, 500, 30);
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}

	public void setMessage(String message) {
		
		
		
	}
	
	protected IDatabaseConnection database() {
		
		try {
			
			return RefractionStaticsProject.singleton().geometryDatabase();
			
		} catch (Exception ex) {
			
			ExceptionMonitor.add(ex);
			return null;
			
		}
		
	}
	
	

	public void itemStateChanged(ItemEvent e) {
		
		
		
	}
	
	
	
	/**
	 * Fills the trace list from the trace table itself, and the shot and receiver lists from the
	 * names the geometry database gives for "Shot" and "Receiver". The ArrayLists are kept because
	 * the JLists report only selected positions, which prepEntries and prepTraceEntries map back
	 * to names.
	 */
	protected void loadColumns() {
		
		try {
			
			ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			
			m_traceList = table.columns();
			m_traceColumnsList.setListData(m_traceList.toArray());
			
			m_shotList = database().listOfColumnNames("Shot");
			m_shotColumnsList.setListData(m_shotList.toArray());
			
			m_recList = database().listOfColumnNames("Receiver");
			m_recColumnsList.setListData(m_recList.toArray());
			
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	
	
	public void showDialog() {
		
		try {
			
			OK = false;
			
			loadColumns(); // updates lists based on current table selection
			
			m_progress.setValue(0); // reset progress bar
			
			setVisible(true);
			
			requestFocus();
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	public void handleGenericObjectListener(Object sender, Object data) {
		
		
				
	}
	
	/*
	 * This is a generalized class that works for either shot, receiver, or trace data
	 */
	protected class Entry {
		public String ColumnName;
		public int ColumnIndex;
		public DataType DT;
	}
	
	/*
	 * Builds the output entries for the selected trace table columns
	 */
	public ArrayList<Entry> prepTraceEntries(ArrayList<String> columnNames, JList<String> colList, ITraceTable table) {
		
		try {
			
			ArrayList<Entry> list = new ArrayList<Entry>();
			
			int[] sel = colList.getSelectedIndices();
			if (sel == null) {
				return list;
			}
			
			for (int n=0; n < sel.length; n++) {
				
				Entry e = new Entry();
				e.ColumnName = columnNames.get(sel[n]);
				e.ColumnIndex = table.column_indexOfColumn(e.ColumnName);
				e.DT = table.column_type(e.ColumnIndex);
				
				list.add(e);
				
			}
			
			return list;
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			return null;
			
		}
		
	}
	
	/**
	 * Same as prepTraceEntries, but looks the columns up in a shot or receiver Table_Abstract.
	 */
	public ArrayList<Entry> prepEntries(ArrayList<String> columnNames, JList<String> colList, Table_Abstract table) {
		
		try {
			
			ArrayList<Entry> list = new ArrayList<Entry>();
			
			int[] sel = colList.getSelectedIndices();
			if (sel == null) {
				return list;
			}
			
			for (int n=0; n < sel.length; n++) {
				
				Entry e = new Entry();
				e.ColumnName = columnNames.get(sel[n]);
				e.ColumnIndex = table.column_indexOfColumn(e.ColumnName);
				e.DT = table.column_type(e.ColumnIndex);
				
				list.add(e);
				
			}
			
			return list;
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			return null;
			
		}
		
	}
	
	
	/**
	 * Writes a header from the three Entry lists, then one line per trace-table row. Fields are
	 * separated by ", ", and the started flag leaves out the separator before the first field of a
	 * line even when a whole group is empty.
	 */
	protected void work() {
		
		try {
			
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			ITraceTable table = p.traceTableWrapper().traceTable();
			
			final int indexShotID = table.column_indexOfColumn("ShotID");
			final int indexRecID = table.column_indexOfColumn("ReceiverID");
			
			Table_Abstract shotTable = p.shotTable();
			Table_Abstract recTable = p.receiverTable();
			
			HashMap_Integer shotHash = p.shotMap();
			HashMap_Integer recHash = p.receiverMap();
			
			ArrayList<Entry> shotOutput = prepEntries(m_shotList, m_shotColumnsList, shotTable);
			ArrayList<Entry> recOutput = prepEntries(m_recList, m_recColumnsList, recTable);
			ArrayList<Entry> traceOutput = prepTraceEntries(m_traceList, m_traceColumnsList, table);
			
			final String fileName = m_fileWidget.getText();
			
			// FileWriter creates or overwrites the file at the path typed in the file widget.
			final BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
			
			// Write the column headers
			
			boolean started = false;
			for (Entry e: shotOutput) {
				if (started) {
					writer.write(", ");
				}
				// The prefixes keep same-named columns from different tables apart, e.g.
				// Shot_Elevation and Rec_Elevation.
				writer.write("Shot_" + e.ColumnName);
				started = true;
			}
			
			for (Entry e: recOutput) {
				if (started) {
					writer.write(", ");
				}
				writer.write("Rec_" + e.ColumnName);
				started = true;
			}
			
			for (Entry e: traceOutput) {
				if (started) {
					writer.write(", ");
				}
				writer.write("Trace_" + e.ColumnName);
				started = true;
			}
			
			writer.newLine();
			
			for (int row=0; row < table.rowCount(); row++) {
				
				final int shotID = table.getInt(row, indexShotID);
				// The shot and receiver maps turn the trace's IDs into row numbers in their
				// tables, so each line combines the three records that belong to one trace.
				final int shotRow = shotHash.get(shotID);
				
				final int recID = table.getInt(row, indexRecID);
				final int recRow = recHash.get(recID);
				
				// Reset for every row, so each line starts without a separator.
				started = false;
				
				for (Entry e: shotOutput) {
					if (started) {
						writer.write(", ");
					}
					writer.write(shotTable.getString(shotRow, e.ColumnIndex));
					started = true;
				}
				
				for (Entry e: recOutput) {
					if (started) {
						writer.write(", ");
					}
					writer.write(recTable.getString(recRow, e.ColumnIndex));
					started = true;
				}
				
				for (Entry e: traceOutput) {
					if (started) {
						writer.write(", ");
					}
					writer.write(table.getString(row, e.ColumnIndex));
					started = true;
				}
				
				// Progress is refreshed every 10000 rows, starting at row 0; row 20000 of 80000
				// shows 25%.
				if (row % 10000 == 0) {
					setPercentDone(100.0 * row / table.rowCount());
				}
				
				writer.newLine();
				
				
				
			}
			
			writer.close();
			
			// Reached only after every row has been written and the file closed; an exception
			// skips this, leaving OK false and the dialog open.
			OK = true;
			
			dispose();
			
			
		} catch (Exception error) {
			
			ExceptionMonitor.add(error);
			
		}
		
	}
	
	
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if (e.getSource() == m_btnOK) {
				
				work();
				
				return;
				
			} else if (e.getSource() == m_btnCancel) {
				
				dispose();
				
				return;
			}
			
			
			
			
		} catch (Exception error) {
			
			this.setCursor(Cursor.getDefaultCursor());
			
			ExceptionMonitor.add(error);
			
			
		}
		
	}
}
