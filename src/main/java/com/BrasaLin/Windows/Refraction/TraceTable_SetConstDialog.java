/*
 * A modal dialog that overwrites every row of one trace-table column with a single value typed by
 * the user. showDialog reloads the column list, resets the state and shows the window. Each combo
 * change calls checkColName, which disables Apply for the protected key columns. Apply runs work:
 * it rechecks the column, asks for confirmation, writes an int or float into every row while
 * setPercentDone draws the progress bar, saves the current section, sets OK and closes the window.
 * One instance can be reused, because showDialog resets OK and the progress bar each time.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class TraceTable_SetConstDialog extends JDialog implements ActionListener, ItemListener, ITraceTableScannerMonitor, GenericObjectListener.Listener {

	/**
	 * "Apply", click this to write the value into the selected
	 * column and close the dialog.
	 */
	protected JButton              m_btnOK = new JButton("Apply");


	/**
	 * "Close", click this to close the dialog without
	 * modifying the column.
	 */
	protected JButton              m_btnCancel = new JButton("Close");
	
	/**
	 * Holds the trace-table column names. Selection changes notify this dialog through
	 * handleGenericObjectListener.
	 */
	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	protected JTextField             m_txt   = new JTextField("1");
	/**
	 * Shows the warning text when a protected column is selected, and blank otherwise.
	 */
	protected JLabel m_lbl = new JLabel(" ");
	
	/**
	 * This gets increased during calculations.
	 */
	protected JProgressBar          m_progress = new JProgressBar();
	
	/**
	 * Constructor.
	 */
	public TraceTable_SetConstDialog() {

		try {

			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget middle=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			{
				GridLayoutWidget grid=middle.createGridLayoutWidget(3, null, 0);
				grid.addSimple(0, new JLabel("Select column"), m_combo);
				grid.addSimple(1, new JLabel("New value"), m_txt);
				
				// TraceCode is given as the preferred selection when the combo is filled.
				m_combo.setPreferredSelected("TraceCode");
				m_combo.listener().addListener(this);
			}
			
			middle.addComponent(m_lbl,      0);
			// The maximum of 1000 lets setPercentDone map 0 to 99.99 percent onto 0 to 999, for
			// example 50 percent gives 500.
			m_progress.setMaximum(1000);
			middle.addComponent(m_progress, 0);
			middle.addStretch(10);
			
			LinearLayoutWidget bottom=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
			bottom.addStretch(10);

			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// The 'x' only hides the window, while both buttons dispose it. Either way the
			// blocking setVisible call in showDialog returns.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			pack();
			// The packed window is widened by 50 pixels and keeps its packed height.
			setSize(getSize().width+50, getSize().height);
			setTitle("Set column to constant");
			setLocationRelativeTo(null);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Update the progress bar (percent, clamped to 0 to 99.99).
	 */
	public void setPercentDone(double percent) {
		
		try {
			// Values are clamped to the range 0 to 99.99, for example 120 becomes 99.99, which is
			// drawn as 999.
			percent=Math.max(percent,0.0);
			percent=Math.min(percent,99.99);
			
			m_progress.setValue((int)(10.0*percent));
			// work runs its loop on the Swing event thread, so a normal repaint would only appear
			// after the loop ends. Painting immediately keeps the bar moving.
			m_progress.paintImmediately(0,0,500,30);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	public void setMessage(String message) {}
	
	
	/**
	 * Convenience function for getting the database.
	 */
	protected IDatabaseConnection database() {
		
		try {
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * This is set to true after the column was modified,
	 * else false.
	 */
	public boolean OK = false;
	
	
	/**
	 * Item events are not used.
	 */
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Load the columns of the trace table and set them in the combo box.
	 */
	protected void loadColumns() {
		
		try {
			// The column list is read fresh from the project's trace table each time, so columns
			// added since the last opening appear.
			ITraceTable table=RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			ArrayList<String> cols=null;
			
			cols=table.columns();
			m_combo.setStringArray(cols);
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public void showDialog() {
		try {
			// OK is reset so a previous successful run does not carry over to this opening.
			OK = false;

			loadColumns();
			m_progress.setValue(0);
			
			// Sets the Apply button and label for whatever column the freshly loaded combo
			// selects.
			checkColName();
			
			// The dialog is modal, so this blocks until the window is hidden or disposed.
			setVisible(true);
			requestFocus();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	protected boolean checkColName() {
		
		try {
			String col=m_combo.getSelectedString();
			
			// Six key columns are protected by name, compared without regard to case. Selecting
			// one disables Apply and shows a red warning.
			boolean fixed=col.equalsIgnoreCase("ShotID")||col.equalsIgnoreCase("ReceiverID")||col.equalsIgnoreCase("Inline")||col.equalsIgnoreCase("Crossline")||col.equalsIgnoreCase("FileID")||col.equalsIgnoreCase("IndexInFile");
			
			if(fixed==true) {
				
				m_btnOK.setEnabled(false);
				m_lbl.setText("Cannot modify the selected column");
				m_lbl.setForeground(Color.red);
				
				return false;
			}
			else {
				m_lbl.setText("    ");
				m_btnOK.setEnabled(true);
				
				return true;
			}
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
			return false;
		}
	}
	
	public void handleGenericObjectListener(Object sender, @SuppressWarnings("unused") Object data) {
		
		try {
			checkColName();
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	protected void work() {
		
		try {
			
			// Re-checked here so a protected column is never written, even if work is reached
			// while Apply is enabled.
			if(checkColName()==false) return;
			
			String col = m_combo.getSelectedString();
			
			int res=JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of "+col+"?", "Confirm column modification", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			
			// Cancelling or closing the confirmation box leaves the column untouched and the
			// dialog open.
			if(res!=JOptionPane.OK_OPTION) return;
			
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			ITraceTable table=RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			
			int index = table.column_indexOfColumn(col);
			
			DataType type=table.column_type(index);
			
			// Int and Short columns get a whole number, and every other type is written as a
			// float.
			if(type==DataType.Int||type==DataType.Short) {

				// The typed text is parsed with the arguments 0, -100000000 and 100000000.
				int v = Tools_Widget.extractInteger(m_txt, 0, -100000000,100000000);
				
				// Every row is overwritten. Progress is updated every 10000 rows, including row 0,
				// for example at row 100000 of 250000 it shows 40 percent.
				for(long row=0;row<table.rowCount();++row) {
					table.putInt(row, index, v);

					if(row%10000==0) setPercentDone(100.0*(double)row/(double)table.rowCount());
				}
			}
			else { // all other types are stored as float
				float v = (float)Tools_Widget.extractDouble(m_txt, 0, -100000000,100000000);
				
				for(long row=0;row<table.rowCount();++row) {
					table.putFloat(row, index, v);

					if(row%10000==0) setPercentDone(100.0*(double)row/(double)table.rowCount());
				}
			}
			
			// Called after the loop so the written values are saved to the table.
			table.saveCurrentSection();

			
			setCursor(Cursor.getDefaultCursor());
			m_progress.setValue(0);
			
			OK=true;
			
			// Disposing ends the modal wait in showDialog. The trace widget then reloads its
			// table.
			dispose();
			return;
		}
		catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Handle action events.
	 */
	public void actionPerformed(ActionEvent e) {
		
		try {
			
			if(e.getSource()==m_btnOK) {
				work();
				return;
			}
			
			if(e.getSource()==m_btnCancel) {
				
				dispose();
				return;
			}
		}
		catch(Exception error) {
			// The wait cursor is put back if an exception reaches this handler.
			setCursor(Cursor.getDefaultCursor());
			ExceptionMonitor.add(error);
		}
	}
}
