/*
 * Lists the studies that XtEchos.getStudyInfoList returns and lets callers read or set the
 * selected one. The table is filled in the constructor. The survey type code is stored as display
 * text ("Survey 2D" for 1, "Survey 3D" for 2), and getSelectedSurveyType maps that text back to
 * the code. setSurvey selects a study only when both its name and its host match.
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
import com.BrasaLin.Echos.XtStudyInfo;
import com.BrasaLin.Echos.XtStudyInfoList;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class EchosSurveysWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
    protected Table_Abstract m_surveyTable = new Table_Memory();
    protected Table_SimpleModel m_tableModel;
    protected ScrollTable m_scrollTable;
    
    protected int m_indexName;
    protected int m_indexType;
    protected int m_indexAdministrator;
    protected int m_indexHost;
    protected int m_indexPath;
    protected int m_indexModifyDate;
    
    public EchosSurveysWidget()
    {   
        super(Direction.Vertical, 3, null);

        try 
        {            
            m_scrollTable = new ScrollTable();
            addComponent(m_scrollTable, 10);
        
            m_surveyTable.setName("Surveys");
        
            m_indexName = m_surveyTable.column_append("Name", DataType.Text);
            m_indexType = m_surveyTable.column_append("type", DataType.Text);
            m_indexAdministrator = m_surveyTable.column_append("Administrator", DataType.Text);
            m_indexHost = m_surveyTable.column_append("Host", DataType.Text);
            m_indexPath = m_surveyTable.column_append("Path", DataType.Text);
            m_indexModifyDate = m_surveyTable.column_append("Modify Date", DataType.Text);

            m_tableModel = new Table_SimpleModel(m_surveyTable);
            m_scrollTable.table().setModel(m_tableModel);

            m_scrollTable.table().getColumnModel().getColumn(m_indexName).setMinWidth(200);
            m_scrollTable.table().getColumnModel().getColumn(m_indexType).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexAdministrator).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexHost).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexPath).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexModifyDate).setMinWidth(130);
            
            m_scrollTable.table().setSelectionModel(new ForcedListSelectionModel());
            
            // reloadTable appends rows without deleting existing ones, so each call adds the whole
            // study list again.
            reloadTable();
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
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
    
    public String getSelectedName()
    {
        String sName = "";
        
        try
        {
            int iSelectedRow = getSelectedRow();

            if( iSelectedRow >= 0 )
                sName = m_surveyTable.getString(iSelectedRow, m_indexName);            
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
        return sName;
    }
    
    public String getSelectedHost()
    {
        String sHost = "";
        
        try
        {
            int iSelectedRow = getSelectedRow();

            if( iSelectedRow >= 0 )
                sHost = m_surveyTable.getString(iSelectedRow, m_indexHost);  
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
        }
        
        return sHost;
    }

    protected void reloadTable()
    {
        try  
        {
            if( XtEchos.ParadigmEnvironment == null )
                throw new Exception("Uninitialized Paradigm environment");
            
            if( XtEchos.ParadigmEnvironment != null )
            {
                XtStudyInfoList studyInfoList = XtEchos.getStudyInfoList();

                int nStudies = studyInfoList.size();

                XtStudyInfo selectedStudyInfo = null;

                for(int i = 0; i < nStudies; i++)
                {
                    XtStudyInfo info = studyInfoList.get(i);

                    String sName = info.getName();
                    String sHost = info.getHost();
                    
                    // Each study name is also printed to standard output.
                    System.out.println(sName);

                    // One row is added per study, in list order, and its cells are filled below.
                    int row = m_surveyTable.row_increment();

                    m_surveyTable.putString(row, m_indexName, sName);

                    int iStudyType = info.getStudyType();
                    int iSurveyType = info.getSurveyType();
                    int k=0;
                    if( iStudyType != iSurveyType )
                        k++;
                    String sSurveyType = "";

                    // Survey type 1 is 2D, survey type 2 is 3D
                    if( iSurveyType == 1 )
                        sSurveyType = "Survey 2D";
                    else if( iSurveyType == 2 )
                        sSurveyType = "Survey 3D";

                    String sOwner = info.getOwner();
                    String sStudyPath = info.getStudyPath();
                    String sCreateDate = info.getCreateDate();
                    String sModifyDate = info.getModifyDate();
                    String sComment = info.getComment();
                    String sWorkUnit = info.getWorkUnit();

                    m_surveyTable.putString(row, m_indexType, sSurveyType);
                    m_surveyTable.putString(row, m_indexAdministrator, sOwner);
                    m_surveyTable.putString(row, m_indexHost, sHost);
                    m_surveyTable.putString(row, m_indexPath, sStudyPath);
                    m_surveyTable.putString(row, m_indexModifyDate, sModifyDate);

                    // The view is refreshed after every study row.
                    m_tableModel.fireTableDataChanged();
                }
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
     * Reverses the display mapping: "Survey 2D" gives 1, "Survey 3D" gives 2, and any other text
     * gives 0. Any exception, including one from reading the cell, is recorded and also returns 0.
     */
    public int getSelectedSurveyType() 
    {
        String sHost = "";
        
        try
        {
            int iSelectedRow = getSelectedRow();
            
            String sType = m_surveyTable.getString(iSelectedRow, m_indexType);
            
            int iSurveyType = 0;

            if( sType.equals("Survey 2D") )
                iSurveyType = 1;
            else if( sType.equals("Survey 3D") )
                iSurveyType = 2;

            return iSurveyType;
        }
        catch(Exception error)
        {
            ExceptionMonitor.add(error);
            
            return 0;
        }
    }

    /**
     * A row matches only if both name and host are equal, so the same study name on two hosts
     * stays apart. If several rows match, the last one wins. With no match, or when the row is
     * already selected, the selection is left unchanged.
     */
    public void setSurvey(String sSurvey, String sHost)
    {
        try  
        {
            int nRows = m_surveyTable.row_count();
            
            int iSelectedRow = -1;
            
            for(int iRow=0; iRow < nRows; iRow++)
            {
                String sTmpSurvey = m_surveyTable.getString(iRow, m_indexName);
                String sTmpHost   = m_surveyTable.getString(iRow, m_indexHost);
            
                if( sTmpSurvey.equals(sSurvey) && sTmpHost.equals(sHost) )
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
