/*
 * Fills one trace-table column, row by row, with Column1 + Scalar * Column2, using a modal dialog
 * whose three combo lists offer the columns that table.columns("FBP_") returns. showDialog clears
 * the run flags, reloads those lists and shows the dialog. Copy column asks before overwriting,
 * then loops over every row, calling setPercentDone every 100000 rows. Close tells
 * RefractionProjectSuggestions once if any run since opening changed picks. singleton() hands out
 * one shared instance, so field values persist between openings.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class PickSimpleMathDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
{
	protected JButton m_btnOK = new JButton("Copy column");
	protected JButton m_btnCancel = new JButton("Close");
	protected JTextField m_txt_scalar2 = new JTextField("-1");
	protected JTextField m_txt_default = new JTextField("0");
	protected ComboStringListWrapper m_combo1 = new ComboStringListWrapper();
	protected ComboStringListWrapper m_combo2 = new ComboStringListWrapper();
	protected ComboStringListWrapper m_combo3 = new ComboStringListWrapper();
	protected JProgressBar m_progress = new JProgressBar();
	protected JCheckBox m_mustBeValidCheck = new JCheckBox("Require valid input picks ( >= 0)");
	public boolean OK = false;

	protected static PickSimpleMathDialog m_singleton = null;

	/**
	 * Creates the shared dialog on first call and returns the same object afterwards; if creation
	 * throws, the trace is printed and null is returned.
	 */
	public static  PickSimpleMathDialog singleton()
	{
		try
		{
			if( m_singleton == null )
			{
				m_singleton = new PickSimpleMathDialog();
			}

			return m_singleton;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Protected so instances normally come through singleton(); build errors go to
	 * ExceptionMonitor and leave a partly built dialog.
	 */
	protected PickSimpleMathDialog()
	{
		try
		{
			getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

			GridLayoutWidget grid = middle.createGridLayoutWidget(3, "Select columns", 0);
			int row = 0;

			grid.addSimple(row++,  new JLabel("Column #1:"), m_combo1);
			grid.addSimple(row++,  new JLabel("Column #2:"), m_combo2);
			
			grid.addSimple(row++,  new JLabel("Scalar"), m_txt_scalar2);

			grid.addSimple(row++, new JLabel("Output Column:"), m_combo3);
			grid.addSimple(row++, new JLabel("Default output value, if inputs are invalid"), m_txt_default);

			middle.createLabel("Output = Column1 + Scalar * Column2", 2, 0);

			middle.addComponent(m_mustBeValidCheck, 0);
			m_mustBeValidCheck.setSelected(true);

			// A maximum of 1000 matches setPercentDone, which scales percent by 10, so 45.3% shows
			// as 453.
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
			// Hiding rather than disposing on the window close box leaves the shared instance
			// ready for the next showDialog.
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			this.pack();

			this.setSize(getSize().width + 100, getSize().height);

			setTitle("Copy pick columns");

			setLocationRelativeTo(null);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Set after a column has been written; Close reports it and clears it, so several runs in one
	 * session give a single notice.
	 */
	protected boolean m_bUserPicksModified = false;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if( e.getSource() == m_btnCancel )
			{
				if( m_bUserPicksModified )
					RefractionProjectSuggestions.singleton().userPicksModified();

				m_bUserPicksModified = false;
				dispose();
				return;
			}

			float scalar = (float)Tools_Widget.extractDouble(m_txt_scalar2, 0, -20_000_000, 20_000_000);
			float def = (float)Tools_Widget.extractDouble(m_txt_default, 0, -20_000_000, 20_000_000);

			if( e.getSource() != m_btnOK )
				return;

			boolean mbv = m_mustBeValidCheck.isSelected();

			ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			String c1 = m_combo1.getSelectedString();
			String c2 = m_combo2.getSelectedString();
			String c3 = m_combo3.getSelectedString();

			// Any answer but OK, including closing the prompt, returns before any row is written.
			int res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + c3 + "?", "Confirm copy", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

			if( res != JOptionPane.OK_OPTION )
				return;

			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// Column indices are looked up once, outside the row loop.
			int col1 = table.column_indexOfColumn(c1);
			int col2 = table.column_indexOfColumn(c2);
			int col3 = table.column_indexOfColumn(c3);

			for(long r = 0; r < table.rowCount(); r++)
			{
				float p1 = table.getFloat(r, col1);
				float p2 = table.getFloat(r, col2);
				float p3 = def;

				// With the check off every row gets the formula; with it on both picks must be
				// strictly positive. Example with scalar -1: p1 = 120, p2 = 10 gives 110, while p1
				// = 0 writes the default.
				if( (! mbv) || (p1 > 0 && p2 > 0) )
					p3 = p1 + scalar * p2;

				table.putFloat(r, col3,p3);

				// Row 0 also matches, so the bar resets at the start; with 250000 rows it updates
				// at 0%, 40% and 80%.
				if( (r % 100000) == 0 )
				{
					double percent = 100.0 * r / (double)table.rowCount();
					setPercentDone(percent);
				}
			}

			m_bUserPicksModified = true;
			setCursor(Cursor.getDefaultCursor());
			m_progress.setValue(0);
			JOptionPane.showMessageDialog(null, "Succesfully modified " + c3, "Pick math complete", JOptionPane.ERROR_MESSAGE);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void setPercentDone(double percent)
	{
		try
		{
			percent = Math.max(percent, 0);
			percent = Math.min(percent, 99.99);

			m_progress.setValue((int)(10 * percent));
			m_progress.paintImmediately(0, 0, 500, 30);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void setMessage(String message)
	{
	}

	/**
	 * All three lists get the same column names, so output may equal an input column.
	 */
	protected void loadColumns()
	{
		try
		{
			ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			ArrayList<String> cols = table.columns("FBP_");
			m_combo1.setStringArray(cols);
			m_combo2.setStringArray(cols);
			m_combo3.setStringArray(cols);
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Columns are reloaded on every opening so columns added since the last one appear. Because
	 * the dialog is application-modal, setVisible blocks until it is hidden.
	 */
	public void showDialog(String preferredFrom)
	{
		try
		{
			m_bUserPicksModified = false;
			OK = false;

			loadColumns();

			m_progress.setValue(0);

			setVisible(true);
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
