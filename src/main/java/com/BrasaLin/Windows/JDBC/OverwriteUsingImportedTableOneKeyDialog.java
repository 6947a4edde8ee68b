/*
 * A modal Swing dialog that copies values from a table in the import database into one column of a
 * target table, matching rows by an integer key. The constructor picks the target table, fills the
 * combos and then shows the dialog, which blocks because it is application modal. Changing the
 * import table combo refreshes the import column lists through the listener callback. Pressing
 * Import runs doStuff, which checks that the target keys are unique, optionally resets the target
 * column, overwrites matched rows and writes that column back to the database chosen at
 * construction; the dialog closes only when this succeeds.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class OverwriteUsingImportedTableOneKeyDialog extends JDialog implements GenericObjectListener.Listener, ActionListener
{
    /**
     * Decides both how m_outputTable is loaded here and which database doStuff writes the changed
     * column back to.
     */
    protected DatabaseEnum m_whichDatabase;
    protected String m_tableName;
    protected RefractionStaticsProject m_project;
    /**
     * In-memory copy of the target rows; doStuff edits it and then writes only the selected value
     * column back.
     */
    protected Table_Abstract m_outputTable;
    
    protected JButton m_btnCancel = new JButton("Close"); 
    protected JButton m_btnInterpolate = new JButton("Import");    
    protected ComboStringListWrapper m_importTableCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_importColumnValCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_importColumnKeyCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_exportColumnValCombo  = new ComboStringListWrapper();
    protected ComboStringListWrapper m_exportColumnKeyCombo  = new ComboStringListWrapper();
    /**
     * Read only inside doStuff, so ticking it changes nothing until Import is pressed.
     */
    protected JCheckBox m_chkClear = new JCheckBox("Reset rows that do not have a valid key to the following value");
    protected JTextField m_txtClear = new JTextField("-9999");

        
    public OverwriteUsingImportedTableOneKeyDialog(DatabaseEnum whichDatabase, String tableName)
    {
		try
        {
		    m_whichDatabase = whichDatabase;
		    m_tableName = tableName;
		    m_project = RefractionStaticsProject.singleton();
		    
            getContentPane().setLayout(new BorderLayout());
            
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            GridLayoutWidget grid = main.createGridLayoutWidget(3, "Select the imported table and columns", 0);

            int row = 0;
            grid.addSimple(row++, new JLabel("Select table"), m_importTableCombo);
            grid.addSimple(row++, new JLabel("Unique key column"), m_importColumnKeyCombo);
            grid.addSimple(row++, new JLabel("Value column"), m_importColumnValCombo);      	     

            // Registers this dialog so that selecting another import table calls
            // handleGenericObjectListener.
            m_importTableCombo.listener().addListener(this);

            // Geometry targets are matched case-insensitively to the shot or receiver table; if no
            // branch assigns m_outputTable, the column_listOfNames call below throws and the catch
            // reports it before the dialog is shown.
            if(m_whichDatabase == DatabaseEnum.Geometry)
            {
                if(m_tableName.equalsIgnoreCase("Shot"))
                    m_outputTable = m_project.shotTable();
                if(m_tableName.equalsIgnoreCase("Receiver"))
                    m_outputTable = m_project.receiverTable();
            }
            else if(m_whichDatabase == DatabaseEnum.Import)
            {
                // The whole import table is read, capped at Pecos.MaxQueryRowCount rows.
                m_outputTable = m_project.importDatabase().extractTableDataUsingQuery(m_tableName, "SELECT * FROM " + m_tableName, Pecos.MaxQueryRowCount);
            }
            
            grid = main.createGridLayoutWidget(3, "Select the output columns", 0);

            row = 0;
            grid.addSimple(row++, new JLabel("Unique key column"), m_exportColumnKeyCombo);     
            grid.addSimple(row++, new JLabel("Value column"), m_exportColumnValCombo);
            grid.addSimple(row++, new JLabel(" "), m_chkClear);  
            grid.addSimple(row++, new JLabel("Reset value"), m_txtClear);

            m_chkClear.setSelected(false);
            // Checkbox events also reach actionPerformed, which acts only on the two buttons.
            m_chkClear.addActionListener(this);
                
            // Both output combos offer every column of the target table, so key and value may be
            // chosen freely.
            m_exportColumnKeyCombo.setStringArray(m_outputTable.column_listOfNames());
            m_exportColumnValCombo.setStringArray(m_outputTable.column_listOfNames());

            m_importTableCombo.setStringArray(m_project.importDatabase().getTableNames());
                        
            String tempTableName = m_importTableCombo.getSelectedString();
            m_project.importDatabase().listOfColumnNames(tempTableName);        
            
            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            bottom.addStretch(10);
            bottom.addComponent(m_btnInterpolate, 0);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addStretch(10);
            
            m_btnInterpolate.addActionListener(this);
            m_btnCancel.addActionListener(this);

            getContentPane().add(main, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);
            
            // Because the dialog is application modal, setVisible(true) below does not return
            // until dispose is called.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            
            pack();
            // Fills the import key and value combos for whichever table the combo selected by
            // default.
            reloadColumns();
            // Widens the packed dialog by 200 pixels while keeping its packed height.
            setSize(getSize().width + 200, getSize().height);
            setTitle("Overwrite using imported data");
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
     * Both import column combos receive the same column list, read from the import database for
     * the currently selected table.
     */
    protected void reloadColumns()
    {
        try
        {
            // reload the import columns based on the current import table.
            String tableName = m_importTableCombo.getSelectedString();
            
            ArrayList<String> list = m_project.importDatabase().listOfColumnNames(tableName);   
            
            m_importColumnValCombo.setStringArray(list);
            m_importColumnKeyCombo.setStringArray(list);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);            
        }
    }

    /**
     * Returns the project's geometry database, or null after reporting any exception to
     * ExceptionMonitor.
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
	    }
	    
	    return null;
    }
    
    public void handleGenericObjectListener(Object sender, Object data)
    {       
        try
        {
            // Only events from the import table combo trigger a reload; other senders are ignored.
            if(sender == m_importTableCombo)
            {
                reloadColumns();                
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    
    /**
     * Returns true only after the value column has been written back; every failure path shows a
     * message or reports the exception and returns false.
     */
    protected boolean doStuff()
    {
        try 
        { 
            String colVal = m_exportColumnValCombo.getSelectedString();
            String colKey = m_exportColumnKeyCombo.getSelectedString();
            
            // Perform some test before replacing values. 
                        
            // If the 'Value column' column in the output table is a -- shotid or recid
            //    Show a message and discontinue.
            boolean required = colVal.equalsIgnoreCase("ShotID") || colVal.equalsIgnoreCase("ReceiverID");
            // The name test ignores case, so a value column named "shotid" is refused as well.
            if(required)
            {
                JOptionPane.showMessageDialog(null, "Cannot modify a required column", " ", JOptionPane.ERROR_MESSAGE);  
                return false;
            }
            
            
            int colExportKey = m_outputTable.column_indexOfColumn(colKey);
            int colExportV = m_outputTable.column_indexOfColumn(colVal);
            
            // Maps each output key to its row index; for keys 101, 102, 101 the third row finds
            // 101 already present, so the method stops before any value is changed.
            HashMap_Integer hash = new HashMap_Integer();
            for(int row = 0; row < m_outputTable.row_count(); row++)
            {
                int key = m_outputTable.getInt(row, colExportKey);
                
                if(hash.containsKey(key))                
                {
                    JOptionPane.showMessageDialog(null, "Selected key not unique in database table", " ", JOptionPane.ERROR_MESSAGE);                    
                    return false;                               
                }
                    
                hash.put(key, row);
            }
            
            
            // Conditionally reset the values in this output column
            if(m_chkClear.isSelected())
            {
                // Parsed by Tools_Widget.extractDouble with -9999 and the range -1e20 to 1e20; the
                // reset happens only in memory, before the import values are applied, so matched
                // rows end up with imported values and the rest with the reset value.
                double clear = Tools_Widget.extractDouble(m_txtClear, -9999, -1.e20, 1.e20);
                
                for(int row = 0; row < m_outputTable.row_count(); row++)
                    m_outputTable.putDouble(row, colExportV, clear);
            }

            // extract the imported table data into a new generic Table_Abstract object
            String importTableName = m_importTableCombo.getSelectedString();
            String importColKey = m_importColumnKeyCombo.getSelectedString();
            String importVal = m_importColumnValCombo.getSelectedString();
                      
            // Only the key and value columns are fetched, using the names exactly as they appear
            // in the combos.
            String sql = String.format("SELECT %s, %s FROM %s", importColKey, importVal, importTableName);
            Table_Abstract importTable = m_project.importDatabase().extractTableDataUsingQuery(importTableName, sql, Pecos.MaxQueryRowCount);
            
            int colImportKey = importTable.column_indexOfColumn(importColKey);
            int colImportV = importTable.column_indexOfColumn(importVal);
            
            double v;
            for(int row = 0; row < importTable.row_count(); row++)
            {
                // Import keys with no matching output row are skipped; if an import key repeats, a
                // later row overwrites an earlier one, so rows (5, 1.0) then (5, 2.0) leave 2.0 in
                // the output row for key 5.
                int key = importTable.getInt(row, colImportKey);
                v = importTable.getDouble(row, colImportV);
                
                if(hash.containsKey(key))
                {
                    // Output rows whose key never appears in the import table keep their previous
                    // value, or the reset value if that option was ticked.
                    int outputRow = hash.get(key);
                    m_outputTable.putDouble(outputRow, colExportV, v);
                }
            }
            
            
            // Only the chosen value column is persisted, to the same database the target table
            // came from.
            if(m_whichDatabase == DatabaseEnum.Geometry)
                m_project.geometryDatabase().writeColumnContentsToDatabase(m_outputTable, colVal);
            
            if(m_whichDatabase == DatabaseEnum.Import)
                m_project.importDatabase().writeColumnContentsToDatabase(m_outputTable, colVal);
            
            return true;
        } 
        catch(Exception error) 
        { 
            ExceptionMonitor.add(error);
        }
        
        // Reached only after an exception has been reported; the dialog stays open.
        return false;
    }
    

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // On a false result the dialog stays open so the user can change the selections and
            // try again.
            if (e.getSource() == m_btnInterpolate)
            {
                if(! doStuff())
                    return;
                    
                dispose();
                return;
            }
            
            else if (e.getSource() == m_btnCancel)
            {
                // Close discards the dialog without writing anything.
                dispose();
                return;
            }           
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }        
}
