/*
 * Runs a modal dialog that smooths one column of the combined receiver and shot geometry over a
 * typed radius. It hands the column name and radius to
 * Tools_RefractionStaticsProject.smoothColumn_SpatialInterpolator, reloads project data and
 * closes. The column list is read from the geometry database once, at construction, with
 * coordinate, elevation and identifier columns removed. It also holds running-sum fields, with
 * helpers that add up or shift the selected column over a table's rows not marked Killed.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SmoothDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected RefractionStaticsProject m_project;

	protected JButton m_btnCancel = new JButton("Close");  

	protected JButton m_btnInterpolate = new JButton("Smooth column");

	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	
	protected JTextField m_radText = new JTextField("1000");

	public SmoothDialog()
	{
		try
		{
			m_project = RefractionStaticsProject.singleton();

			getContentPane().setLayout(new BorderLayout()); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);  

			LinearLayoutWidget sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0);  

			sub.addComponent(m_combo, 0); 

			// Selection changes reach handleGenericObjectListener, which does nothing, so the
			// column is judged only in modify.
			m_combo.listener().addListener(this);

			////////////////////////////////////////////////////////////////////////////////////////////////
			sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);  

            String s =  "Smoothing radius (feet/meters)";
			sub.addComponent(new JLabel(s), 0); 
			sub.addComponent(m_radText, 10); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);  

			bottom.addStretch(10); 

			bottom.addComponent(m_btnInterpolate, 0); 

			bottom.addComponent(m_btnCancel, 0); 

			bottom.addStretch(10); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			m_btnInterpolate.addActionListener(this);
			m_btnCancel.addActionListener(this);

			////////////////////////////////////////////////////////////////////////////////////////////////

			getContentPane().add(main, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);

			setModalityType(ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);  
			pack();

			////////////////////////////////////////////////////////////////////////////////////////////////

			reloadColumns(); 

			////////////////////////////////////////////////////////////////////////////////////////////////

			setTitle("Smooth database value");  
			setLocationRelativeTo(null);
			setVisible(true);  
			requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Fills the combo from listOfColumnNames for Receiver and Shot, minus the excluded names. If
	 * the database returns null, the combo is disabled and left unfilled.
	 */
	protected void reloadColumns()
	{
		try
		{
			// Both flags are fixed to true, so of the three branches below only the combined
			// Receiver and Shot one runs.
			boolean rec = true;
			boolean shot = true;

			ArrayList<String> colList = null;

			if((shot) && !(rec))
				colList = database().listOfColumnNames("Shot");
			if(!(shot) && (rec))
				colList = database().listOfColumnNames("Receiver");
			if((shot) && (rec))
				colList = database().listOfColumnNames("Receiver", "Shot");

			m_combo.setEnabled(colList != null);

            ArrayList<String> excludedColumns = new ArrayList<String>();
            
            excludedColumns.add("Easting");
            excludedColumns.add("Northing");
            excludedColumns.add("Elevation");
            excludedColumns.add("LineNumber");
            excludedColumns.add("PointNumber");
            excludedColumns.add("PointIndex");
            excludedColumns.add("FFID");
            excludedColumns.add("ShotID");
            excludedColumns.add("ReceiverID");
            
			if(colList != null)
            {
                // Names are matched exactly here, unlike the case-insensitive check in modify, so
                // a column spelled 'easting' would stay in the list.
                for(String s : excludedColumns)
                {
                    if(colList.contains(s)) 
                        colList.remove(s);
                }
                
                if(colList.contains("Easting")) 
                    colList.remove("Easting");
                if(colList.contains("Northing")) 
                    colList.remove("Northing");
                if(colList.contains("Elevation")) 
                    colList.remove("Elevation");
				m_combo.setStringArray(colList);
            }
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

    /**
     * Running totals filled by addTable; no method here resets them, so repeated calls keep
     * accumulating. m_count starts at a tiny nonzero value rather than zero.
     */
    protected double m_sum = 0.0;
    protected double m_avg = 0.0;
    protected double m_count = 1e-40;

    /**
     * Adds the selected column's value from each row whose Killed flag is false to m_sum and
     * counts that row; tables lacking the column are skipped. For example, unkilled values 2 and 4
     * give m_sum 6 and m_count about 2.
     */
    protected void addTable(Table_Abstract table)
    {
        try
        { 
			String col = m_combo.getSelectedString();

    		if(!(table.column_exists(col))) 
				return;           
            
    		int indexCol = table.column_indexOfColumn(col);
    		int indexKilled = table.column_indexOfColumn("Killed");
    		
    		for(int n=0; n<table.row_count(); n++)
    		{
				if(!(table.getBool(n, indexKilled))) 
                {
					m_sum += table.getDouble(n, indexCol);
                    m_count++;
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Subtracts the current m_avg from the selected column in every unkilled row, in place; with
     * m_avg 3, a value of 10 becomes 7. Tables without the column are left alone, and nothing is
     * written to the database.
     */
    protected void subTable(Table_Abstract table)
    {
        try
        { 
			String col = m_combo.getSelectedString();

    		if(!(table.column_exists(col))) 
				return;           
            
    		int indexCol = table.column_indexOfColumn(col);
    		int indexKilled = table.column_indexOfColumn("Killed");
    		
    		for(int n=0; n<table.row_count(); n++)
    		{
				if(!(table.getBool(n, indexKilled))) 
                {
                    double v = table.getDouble(n, indexCol) - m_avg;
					table.putDouble(n, indexCol, v);
                }
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

	protected void modify()
	{
		try
		{
			// Read from the radius field via Tools_Widget.extractDouble with 1000 and the bounds
			// 10.0 and 100000.0.
			double smoothRadius = Tools_Widget.extractDouble(m_radText, 1000, 10.0, 100000.0); 
            
            String col = m_combo.getSelectedString();
			
			// Identifier and coordinate columns are refused case-insensitively. This returns
			// silently with no message, and the caller still closes the dialog.
			if(col.equalsIgnoreCase("LineNumber") || col.equalsIgnoreCase("PointNumber") ||
				col.equalsIgnoreCase("PointIndex") || col.equalsIgnoreCase("ShotID") ||
				col.equalsIgnoreCase("ReceiverID") || col.equalsIgnoreCase("Easting") ||
                col.equalsIgnoreCase("Northing"))
			{
				return;			
			}
			
            // The smoothing itself runs in the project tools by column name; reloadAllData
            // afterwards refreshes the project from the result.
            Tools_RefractionStaticsProject.smoothColumn_SpatialInterpolator(col, smoothRadius);
			m_project.reloadAllData();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}

		// Separate try so the cursor reset runs even after a logged failure above.
		try
		{
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
		catch(Exception error)
		{ 
			ExceptionMonitor.add(error);
		}
	}

	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			// Smoothing closes the dialog whether modify succeeded, refused the column or logged
			// an error.
			if(e.getSource() == m_btnInterpolate)
			{
				modify();
				this.dispose();
				return;
			}
			
			if(e.getSource() != m_btnCancel) { return; }

			this.dispose();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}
}
