/*
 * The constructor builds a modal form with a column chooser and minimum and maximum fields, fills
 * the chooser from the geometry database, and blocks in setVisible until the dialog closes.
 * Convert runs modify. It passes over the receiver table and then the shot table to accumulate
 * m_sum and m_count, divides once, then passes again to subtract. Finally it writes the column for
 * both tables and reloads project data. The accumulators are never reset, and the dialog is
 * disposed after modify, so each dialog performs one conversion.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Subtracts the mean of the chosen column, taken over non-killed rows within the minimum and
 * maximum of the receiver and shot tables together, from those same rows. It then writes that
 * column back to the geometry database.
 */
public class ZeroMeanDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
	protected RefractionStaticsProject m_project;
	protected JButton m_btnCancel = new JButton("Close");
	protected JButton m_btnInterpolate = new JButton("Convert to zero mean");
	protected ComboStringListWrapper m_combo = new ComboStringListWrapper();
	/**
	 * Both bounds are parsed with Double.parseDouble on every pass, and the defaults of minus and
	 * plus ten million accept nearly any value. A non-numeric entry throws before the row loop;
	 * the exception goes to ExceptionMonitor and that table is skipped.
	 */
	protected JTextField m_minText = new JTextField("-10000000");
	protected JTextField m_maxText = new JTextField("10000000");
	protected JLabel m_label = new JLabel("ll");
    public ZeroMeanDialog()
    {
    	try
    	{
    		m_project = RefractionStaticsProject.singleton();
    	
	        getContentPane().setLayout(new BorderLayout());
	
	        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	        LinearLayoutWidget sub;
	        
	        sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Modify which column", 0);
	        sub.addComponent(m_combo, 0);
	        sub.addComponent(m_label, 0);
	        m_combo.listener().addListener(this);
	        m_combo.setPreferredSelected("Elevation");
	        
	        sub = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Valid values", 0);
	        String s = "<HTML>Values OUTSIDE of the following minimum and maximum will be ignored</HTML>";
	        sub.addComponent(new JLabel(s), 0);
	        
	        GridLayoutWidget grid = sub.createGridLayoutWidget(3, 0);
	        grid.addSimple(0, new JLabel("Minimum"), m_minText);
	        grid.addSimple(1, new JLabel("Maximum"), m_maxText); 
	        
	        LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
	        bottom.addStretch(10);
	        bottom.addComponent(m_btnInterpolate, 0);
	        bottom.addComponent(m_btnCancel, 0);
	        bottom.addStretch(10);
	
	        m_btnInterpolate.addActionListener(this);
	        m_btnCancel.addActionListener(this);
	
	        getContentPane().add(main, BorderLayout.CENTER);
	        getContentPane().add(bottom, BorderLayout.SOUTH);
	
	        setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
	        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	        pack();
	        reloadColumns();
	        setTitle("Convert to zero mean");
	        setLocationRelativeTo(null);
	        setVisible(true);
       	 requestFocus();
    	}
        catch (Exception error)
        {
       	 ExceptionMonitor.add(error);
        }
    }//end constructor
    
    protected void reloadColumns() 
    {
    	try 
    	{
    		// Both flags are fixed true, so only the combined Receiver and Shot name list is
    		// requested. A null list disables the chooser.
    		boolean rec = true;
    		boolean shot = true;
    		
    		ArrayList<String> colList = null;
    		if (shot && (!rec)) colList = database().listOfColumnNames("Shot");
    		if ((!shot) && rec) colList = database().listOfColumnNames("Receiver");
    		if (shot && rec)	colList = database().listOfColumnNames("Receiver", "Shot");
			m_combo.setEnabled(colList != null);
			if (colList != null) m_combo.setStringArray(colList);
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    }//end sub
    
    protected double m_sum = 0.0;
    protected double m_avg = 0.0;
    // tiny start value avoids division by zero when no rows are counted
    protected double m_count = 1.0e-40;
    
    /**
     * Counts rows whose Killed flag is false and whose value lies inside the inclusive bounds. A
     * table without the chosen column adds nothing, so a column found in only one table is
     * averaged over that table alone.
     */
    protected void addTable(Table_Abstract table) 
    {
    	try 
    	{
    		String col = m_combo.getSelectedString();
			if (!table.column_exists(col)) return;
			int indexCol = table.column_indexOfColumn(col);
			int indexKilled = table.column_indexOfColumn("Killed");
			double min = Double.parseDouble(m_minText.getText().trim());
			double max = Double.parseDouble(m_maxText.getText().trim());
			for(int n = 0; n < table.row_count(); n ++)
			{
				double v = table.getDouble(n, indexCol);
				if (!table.getBool(n, indexKilled) && v >= min && v <= max)
				{
					m_sum += v;
					m_count += 1.0;
				}//end if
			}//end for
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    }//end sub
    
    /**
     * Applies addTable's test to each value before changing it, so exactly the rows that were
     * counted get shifted.
     */
    protected void subTable(Table_Abstract table) 
    {
    	try 
    	{
    		String col = m_combo.getSelectedString();
			if (!table.column_exists(col)) return;
			int indexCol = table.column_indexOfColumn(col);
			int indexKilled = table.column_indexOfColumn("Killed");
			double min = Double.parseDouble(m_minText.getText().trim());
			double max = Double.parseDouble(m_maxText.getText().trim());
			for(int n = 0; n < table.row_count(); n ++)
			{
				double old = table.getDouble(n, indexCol);
				if (!table.getBool(n, indexKilled) && old >= min && old <= max)
				{
					double v = old - m_avg;
					table.putDouble(n, indexCol, v);
				}//end if
			}//end for
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    }//end sub
    
    /**
     * Both tables are summed before the mean is taken, so they share one offset. For example,
     * receiver values 10 and 20 with a shot value of 30 give sum 60 over count 3 and mean 20, and
     * become -10, 0 and 10. If no row qualifies, 0 divided by the tiny count is 0 and nothing
     * changes.
     */
    protected void modify() 
    {
    	try 
    	{
    		addTable(m_project.receiverTable());
    		addTable(m_project.shotTable());
    		m_avg = m_sum / m_count;
    		
    		subTable(m_project.receiverTable());
    		subTable(m_project.shotTable());
    		
    		String col = m_combo.getSelectedString();
    		
    		// Only the chosen column is written for each table, and reloadAllData runs after both
    		// writes.
    		database().writeColumnContentsToDatabase(m_project.receiverTable(), col);
    		database().writeColumnContentsToDatabase(m_project.shotTable(), col);
    		
    		m_project.reloadAllData();
		} 
    	catch (Exception error) {ExceptionMonitor.add(error);}
    	// Kept in its own try, so the cursor is reset even when the conversion fails.
    	try {setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));}
    	catch (Exception error){ExceptionMonitor.add(error);}
    }//end sub
    
    /**
     * Returns null if obtaining the database throws; the caller's next call on it then throws and
     * is caught there.
     */
    protected IDatabaseConnection database()
    {
        try
        {
            return RefractionStaticsProject.singleton().geometryDatabase();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    public void handleGenericObjectListener(Object sender, Object data){
    	
    	}

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
        	// The dialog closes straight after modify, whether or not the conversion succeeded.
        	if (e.getSource() == m_btnInterpolate)
        	{
        		modify();
        		dispose();
        		return;
        	}//end if
        	if (e.getSource() != m_btnCancel) return;
        	
        	dispose();
        }
        catch (Exception error)
        {
           ExceptionMonitor.add(error);
        }
    }//end sub
}
