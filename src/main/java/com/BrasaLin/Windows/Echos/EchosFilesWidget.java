/*
 * Shows a survey's files in one table and keeps three parallel lists (name, file ID, line ID) so
 * callers can map a table row back to its file. reloadTable(survey) clears the lists and table
 * rows, then walks the survey's file records. It skips files whose descriptor axis type is 0,
 * looks up each kept file's line name in the survey's line info, and writes its size in GB.
 * Because a row and its list entries are appended in the same step, row i and list index i
 * describe the same file. Each selection change fires a "FilesWidget" property change carrying the
 * previous and current selected row.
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
import com.BrasaLin.Echos.XtParadigmFileDescr;
import com.BrasaLin.Echos.XtParadigmFileRec;
import com.BrasaLin.Echos.XtParadigmFileRecList;
import com.BrasaLin.Echos.XtParadigmSurvey;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class EchosFilesWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{
    /**
     * In-memory table behind the Swing model; the m_index* fields hold the positions column_append
     * returned for it.
     */
    protected Table_Abstract m_fileTable = new Table_Memory();
    protected Table_SimpleModel m_tableModel;
    protected ScrollTable m_scrollTable;
    
    protected int m_indexName;
    protected int m_indexPath;
    protected int m_indexLineID;
    protected int m_indexLineName;
    protected int m_indexSize;
    protected int m_indexAxisType;
    protected int m_indexPrimaryKey;
    
    /**
     * Entry i of each list belongs to table row i, because reloadTable appends to all three lists
     * and to the table together, and only for files it keeps.
     */
    ArrayList<String> _fileNameList = new ArrayList<>();
    ArrayList<Long>   _fileIdList = new ArrayList<>();
    ArrayList<Integer>_lineIdList = new ArrayList<>();
        
    public EchosFilesWidget()
    {   
        super(Direction.Vertical, 3, null);

        try 
        {            
            m_scrollTable = new ScrollTable();
            addComponent(m_scrollTable, 10);
        
            m_fileTable.setName("Files");
        
            // The index that column_append returns is used both to write cells with putString and
            // to find the matching Swing column below, so append order fixes column order.
            m_indexName = m_fileTable.column_append("Name", DataType.Text);
            m_indexLineName = m_fileTable.column_append("LineName", DataType.Text);
            m_indexSize = m_fileTable.column_append("Size(GB)", DataType.Text);
            m_indexPrimaryKey = m_fileTable.column_append("Ensemble", DataType.Text);

            m_tableModel = new Table_SimpleModel(m_fileTable);
            m_scrollTable.table().setModel(m_tableModel);

            m_scrollTable.table().getColumnModel().getColumn(m_indexName).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexPath).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexLineName).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexSize).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexPrimaryKey).setMinWidth(130);
            
            m_scrollTable.table().setSelectionModel(new ForcedListSelectionModel());
            // The listener is attached after the model is set, so valueChanged runs for selection
            // changes on the loaded rows.
            m_scrollTable.table().getSelectionModel().addListSelectionListener(this);

        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }       
    
    /**
     * Returns null instead of throwing if the table cannot be read, so callers must check for
     * null; with no selection JTable returns an empty array.
     */
    public int[] getSelectedRows()
    {
        int [] rows = null;
        
        try
        {
            rows = m_scrollTable.table().getSelectedRows() ;
        }
        catch(Exception error)
        {
            rows = null;
        }
        return rows;
    }

    /**
     * Out-of-range indices, such as -1 from an empty selection, give an empty string instead of an
     * exception.
     */
    public String getLname(int idx)
    {
        String sName = "";

        if( idx >= 0 && idx < _fileNameList.size() )
            sName = _fileNameList.get(idx);

        return sName;
    }
    
    /**
     * Out-of-range indices give -1.
     */
    public long getFileID(int idx)
    {
        long id = -1L;
        
        if( idx >= 0 && idx < _fileIdList.size() )
            id = _fileIdList.get(idx);
        
        return id;
    }

    /**
     * The bound is checked against _fileIdList, which always has the same length as _lineIdList
     * after reloadTable.
     */
    public int getLineID(int idx)
    {
        int id = -1;
        
        if( idx >= 0 && idx < _fileIdList.size() )
            id = _lineIdList.get(idx);
        
        return id;
    }
    
    
    public void reloadTable(XtParadigmSurvey survey)
    {
        // Resetting first means any selection event raised by clearSelection compares -1 with -1,
        // and Component.firePropertyChange sends nothing when the old and new int values are
        // equal.
        _iSelectedFile = -1;
        
        try  
        {
            _fileNameList.clear();
            _fileIdList.clear();
            _lineIdList.clear();
            
            // Selection is cleared before rows are deleted so no selected index points past the
            // rebuilt table.
            m_scrollTable.table().clearSelection();
            
            // The exception goes to the catch below, which records it with ExceptionMonitor, so
            // the widget never throws out of reloadTable.
            if( XtEchos.ParadigmEnvironment == null )
                throw new Exception("uninitialized Paradigm Environment");

            if( XtEchos.ParadigmEnvironment != null )
            {
                // Deleting all rows from the table...

                while( m_fileTable.row_count() > 0 )
                    m_fileTable.row_delete(0);
                
                XtParadigmFileRecList fileRecs = survey.getFileRecList();
                
                // The pattern always shows two decimals and drops a leading zero: 1.5 becomes
                // "1.50", while 0.5 becomes ".50".
                DecimalFormat df = new DecimalFormat("#.00"); 
                
                int nFiles = fileRecs.size();
                
                int nLines = survey.getNumLineInfo();
                
                for(int i = 0; i < nFiles; i++)
                {
                    XtParadigmFileRec  fileRec = fileRecs.get(i);
                    String sFileName = fileRec.GetFileName();
                    String sFullPath = fileRec.GetFullPath();
                    int    iLineID = fileRec.GetLineID();
                    String sLName = fileRec.GetLname();
                    long   iSize = fileRec.GetSize();
                    long   iFileID = fileRec.GetFileID();

                    // Each file's descriptor is read only to get the axis type code and its
                    // display name.
                    XtParadigmFileDescr  readDesc = fileRec.ReadFileDescr();
                    int    iAxisType = readDesc.GetParameterDsIgAxisType();
                    String sAxisType = readDesc.GetParameterNameDsIgAxisType();

                    // Files with axis type 0 are skipped
                    boolean bFileOK = (iAxisType != 0 );

                    if( bFileOK )
                    {
                        String sLineName = "";

                        // Each file scans every line. If several lines share the ID, the last one
                        // wins; if none matches, the line name stays empty.
                        for(int iLine=0; iLine < nLines; iLine++)
                        {
                            XtLineInfo lineInfo = survey.getLineInfo(iLine);

                            if( lineInfo.getId() == iLineID )
                                sLineName = lineInfo.getName();
                        }

                        int row = m_fileTable.row_increment();

                        m_fileTable.putString(row, m_indexName, sLName);
                        m_fileTable.putString(row, m_indexLineName, sLineName);

                        // Size in gb
                        double nGB = (double)iSize / ( 1024 * 1024 * 1024 );
                        String sGB = df.format(nGB);

                        m_fileTable.putString(row, m_indexSize, sGB);
                        // The "Ensemble" column holds the axis type name from the descriptor.
                        m_fileTable.putString(row, m_indexPrimaryKey, sAxisType);

                        _fileIdList.add(iFileID);
                        _fileNameList.add(sLName);
                        _lineIdList.add(iLineID);
                    }
                }
                
                // The view is notified once, after all rows are written.
                m_tableModel.fireTableDataChanged();
            }
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * The returned row indices can be passed to getLname, getFileID and getLineID, since row order
     * equals list order.
     */
    public int[] getSelectedFileIndices()
    {
        int[] rows = getSelectedRows();

        return rows;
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
     * Row last reported to property listeners, or -1 when none.
     */
    int _iSelectedFile=-1;

    @Override
    public void valueChanged(ListSelectionEvent e) 
    {
        
        try
        {
            
            // The first and last index span the rows whose selection changed. The stored file is
            // taken from the table's current selection, or -1 when no row is selected.
            int iFirstIndex = e.getFirstIndex();
            int iLastIndex = e.getLastIndex();

            int iPreviousFile = _iSelectedFile;
                    
            // getSelectedRow gives -1 when nothing is selected.
            _iSelectedFile = m_scrollTable.table().getSelectedRow();
            // Listeners receive the old and new row; no event is sent when the two are equal.
            firePropertyChange("FilesWidget", iPreviousFile, _iSelectedFile);
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
    }
}
