/*
 * Lists one survey's lines (name, short name, ID) in a table and lets callers read or set the
 * selected line. setSurvey keeps the currently selected line ID, reloads the table from the new
 * survey, then tries to reselect that ID, and falls back to the first row. IDs are written as
 * decimal text and parsed back into ints by getSelectedID and setLineID.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Echos.XtEchos;
import com.BrasaLin.Echos.XtLineInfo;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EchosLineWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
    protected Table_Abstract m_lineTable = new Table_Memory();
    protected Table_SimpleModel m_tableModel;
    protected ScrollTable m_scrollTable;
    
    protected int m_indexName;
    protected int m_indexShortName;
    protected int m_indexID;
    
    /**
     * Survey whose lines are shown; it is null until setSurvey, and reloadTable does nothing while
     * it is null.
     */
    XtParadigmSurvey _survey = null;
    
    public EchosLineWidget()
    {   
        super(Direction.Vertical, 3, null);

        try 
        {            
            m_scrollTable = new ScrollTable();
            addComponent(m_scrollTable, 10);
        
            m_lineTable.setName("Lines");
        
            m_indexName = m_lineTable.column_append("Name", DataType.Text);
            m_indexShortName = m_lineTable.column_append("Short Name", DataType.Text);
            m_indexID = m_lineTable.column_append("ID", DataType.Int);

            m_tableModel = new Table_SimpleModel(m_lineTable);
            m_scrollTable.table().setModel(m_tableModel);

            m_scrollTable.table().getColumnModel().getColumn(m_indexName).setMinWidth(200);
            
            m_scrollTable.table().setSelectionModel(new ForcedListSelectionModel());

        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
        
    public void setSurvey(XtParadigmSurvey survey)
    {
        try  
        {
            // The ID is read before the reload because reloadTable deletes every row.
            int iSelectedLine = getSelectedID();
            
            _survey = survey;
            
            reloadTable();

            // If the new survey has no line with that ID, setLineID changes nothing and the
            // fallback below applies.
            setLineID(iSelectedLine);
  
            int iSelectedRow = getSelectedRow();
            
            // With an empty survey, JTable throws IllegalArgumentException for row 0; the catch
            // below records it.
            if( iSelectedRow < 0 )
                m_scrollTable.table().setRowSelectionInterval(0,0);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    public XtParadigmSurvey getSurvey()
    {
        return _survey;
    }
    
    /**
     * Returns -1 when no row is selected or the table cannot be read.
     */
    public int getSelectedRow()
    {
        int iRow = -1;
        
        try
        {
            iRow = m_scrollTable.table().getSelectedRow() ;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            
            iRow = -1;
        }
        
        return iRow;
    }

    /**
     * Returns an empty string when no row is selected.
     */
    public String getSelectedName()
    {
        String sName = "";
        
        try
        {
            int iSelectedRow = getSelectedRow();

            if( iSelectedRow >= 0 )
                sName = m_lineTable.getString(iSelectedRow, m_indexName);            
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
        return sName;
    }

    /**
     * Returns an empty string when no row is selected.
     */
    public String getSelectedShortName()
    {
        String sName = "";
        
        try
        {
            int iSelectedRow = getSelectedRow();

            if( iSelectedRow >= 0 )
                sName = m_lineTable.getString(iSelectedRow, m_indexShortName);            
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
        return sName;
    }

    /**
     * Parses the ID cell's text back into an int; returns -1 when nothing is selected or parsing
     * fails, and a failure is recorded.
     */
    public int getSelectedID()
    {
        int id = -1;
        
        try
        {
            int iSelectedRow = getSelectedRow();

            if( iSelectedRow >= 0 )
                id = Integer.parseInt(m_lineTable.getString(iSelectedRow, m_indexID));            
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
        return id;
    }


    protected void reloadTable()
    {
        try  
        {
            if( _survey == null )
                return;
            
            if( XtEchos.ParadigmEnvironment == null )
                throw new Exception("Uninitialized Paradigm environment");

            // Deleting the lines of the previous survey...

            while( m_lineTable.row_count() > 0 )
                m_lineTable.row_delete(0);

            // The view is told about the now-empty table before it is filled again.
            m_tableModel.fireTableDataChanged();
                        
            int nLines = _survey.getNumLineInfo();

            for(int i = 0; i < nLines; i++)
            {
                XtLineInfo line = _survey.getLineInfo(i);

                if( line == null )
                {
                    int jjjj = 0;
                    jjjj++;
                }
                
                String sLineName  = line.getName();
                String sShortName = line.getShortName();
                // The ID is cast to int and stored as text, for example 42 becomes "42".
                int    iLineID    = (int)line.getId();
                
                int row = m_lineTable.row_increment();
                
                m_lineTable.putString(row, m_indexName, sLineName);
                m_lineTable.putString(row, m_indexShortName , sShortName);
                m_lineTable.putString(row, m_indexID , Integer.toString(iLineID));                
                
                // The view is refreshed after every added row, not once at the end.
                m_tableModel.fireTableDataChanged();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) 
    {

    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {

    }

    /**
     * Scans every row, so if IDs repeat the last matching row is chosen. When there is no match,
     * or the row is already selected, the selection stays as it is, which avoids firing a
     * selection event for no change. A non-numeric ID cell stops the scan and is recorded.
     */
    public void setLineID(int iLine)
    {
        try
        {
            int nRows = m_lineTable.row_count();
            
            int iSelectedRow = -1;
            
            for(int iRow=0; iRow < nRows; iRow++)
            {
                String sTmpID = m_lineTable.getString(iRow, m_indexID);
            
                Integer id = Integer.parseInt(sTmpID);
                
                if( id == iLine )
                    iSelectedRow = iRow;
            }
            
            int iCurrentSelectedRow = getSelectedRow();
            
            if( iSelectedRow >= 0 && iCurrentSelectedRow != iSelectedRow )
                m_scrollTable.table().setRowSelectionInterval(iSelectedRow, iSelectedRow);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
}
