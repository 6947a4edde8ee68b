/*
 * Lists the geometry schemas found as subdirectories of the shared geometry project path and
 * offers buttons to reload the list or create an SPS or pattern-based schema. Only subdirectories
 * holding a ProjectDescription.xml are shown, with their name, origin and creation date read from
 * that file. Selecting a row, or finishing a creation dialog with OK, stores the chosen schema in
 * the public fields ProjectName and ProjectOrigin. A broadcast with null data then tells the
 * registered listener, which has to read those fields back from the sender.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class GeometryProjectManagerWidget
    extends LinearLayoutWidget
    implements ActionListener, GenericObjectListener.Listener, ListSelectionListener
{

    //Attributes

    protected GenericObjectListener m_listenerManager = new GenericObjectListener();
    
    protected JButton m_btnReloadProject;
    protected JButton m_btnNewSPSProject;
    protected JButton m_btnNewPatternProject;

    protected ScrollTable m_scrollTable;
    protected Table_Abstract m_projectTable = new Table_Memory();
    protected Table_SimpleModel m_tableModel;
    /**
     * Column indexes as returned by column_append, appended in the order Name, Origin, Date, and
     * used both for the table data and for the view's column widths.
     */
    protected int m_indexName;
    protected int m_indexOrigin;
    protected int m_indexDate;
    protected NewSPSProjectDialog m_spsDialog;
    
    //Construction

    public GeometryProjectManagerWidget(
        GenericObjectListener.Listener listener)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        
        try
        {
            // Registered first so that selection broadcasts during construction already reach the
            // caller's listener.
            m_listenerManager.addListener(listener);
            
            LinearLayoutWidget top = this.createVertical(3, null, 0);

            m_btnReloadProject = top.createButton("Reload list of geometry schemas", this, 0);
            m_btnNewSPSProject = top.createButton("Create new SPS schema", this, 0);
            m_btnNewPatternProject = top.createButton("Create new pattern-based schema", this, 0);
            top.addStretch(11);

            m_scrollTable = new ScrollTable();
            this.addComponent(m_scrollTable, 10);

            m_projectTable.setName("Projects");
            m_indexName = m_projectTable.column_append("Name", DataType.Text);
            m_indexOrigin = m_projectTable.column_append("Origin", DataType.Text);
            m_indexDate = m_projectTable.column_append("Date", DataType.Text);
            
            m_tableModel = new Table_SimpleModel(m_projectTable);

            m_scrollTable.table().setModel(m_tableModel);
            m_scrollTable.table().getColumnModel().getColumn(m_indexName).setMinWidth(130);
            m_scrollTable.table().getColumnModel().getColumn(m_indexOrigin).setMinWidth(60);
            m_scrollTable.table().getColumnModel().getColumn(m_indexDate).setMinWidth(210);
            
            // Attached before the first reloadTable, so selection changes caused by reloading also
            // arrive in valueChanged.
            m_scrollTable.table().getSelectionModel().addListSelectionListener(this);
            
            reloadTable();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected void reloadTable()
    {
        try
        {
            //Rebuild the list of projects
            m_projectTable.row_clear(true);
            
            String parentPath = SharedApplicationData.geometryProjectPath();
            ArrayList<String> subdirs = Tools_FileSystem.subdirectories(parentPath, false);
            
            for (String subdir : subdirs)
            {
                String fullProjectPath = parentPath + "/" + subdir;
                String descFileName = fullProjectPath + "/ProjectDescription.xml";
                
                // Subdirectories without the description file are skipped, so not every folder
                // appears in the list.
                if (Tools_FileSystem.exists_file(descFileName))
                {
                    ParameterTree pt = new ParameterTree();
                    pt.read(descFileName);
                    
                    int row = m_projectTable.row_increment();
                    m_projectTable.putString(row, m_indexName, subdir);
                    // A missing key shows the text "Error" in that cell instead of failing.
                    m_projectTable.putString(row, m_indexDate, pt.string_get("DateCreated", "Error"));
                    m_projectTable.putString(row, m_indexOrigin, pt.string_get("Origin", "Error"));
                }
            }
            
            // The rows were edited directly in m_projectTable, so the view only picks up the
            // rebuilt list through this event.
            m_tableModel.fireTableDataChanged();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Read by listeners after each broadcast; both stay empty until the first selection or
     * successful creation.
     */
    public String ProjectName = "";
    public String ProjectOrigin = "";

    protected void newSPS()
    {
        try
        {
            if (m_spsDialog == null)
                m_spsDialog = new NewSPSProjectDialog(null);

            // Cleared before showing because closing the window by its frame only hides it and
            // leaves OK untouched, so a true left over from an earlier creation would otherwise be
            // read.
            m_spsDialog.OK = false;
            m_spsDialog.showDialog();
            if (m_spsDialog.OK)
            {
                String name = m_spsDialog.ProjectName; //save it
                // Both fields are set before the broadcast so the listener sees the new schema;
                // reloadTable makes it appear in the list.
                ProjectName = name;
                ProjectOrigin = Pecos.SPS;
                reloadTable();
                
                m_listenerManager.broadcast(this, null);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    protected NewPatternProjectDialog m_patDlg = null;
    
    protected void newPattern()
    {
        try
        {
            if (m_patDlg == null)
                m_patDlg = new NewPatternProjectDialog(null);

            m_patDlg.OK = false;
            m_patDlg.showDialog();
            // NewPatternProjectDialog is modal, so showDialog returns only after the dialog has
            // been closed or disposed.
            if (m_patDlg.OK)
            {
                String name = m_patDlg.ProjectName; //save it
                ProjectName = name;
                ProjectOrigin = Pecos.Pattern;
                reloadTable();
                
                m_listenerManager.broadcast(this, null);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(
        Object sender,
        Object data)
    {
    }
    
    @Override
    public void valueChanged(
        ListSelectionEvent e)
    {
        try
        {
            if (e.getSource() == m_scrollTable.table().getSelectionModel())
            {
                // This fires on any change of the selection model, not only on clicks, and each
                // change that leaves a row selected is broadcast.
                int row = m_scrollTable.table().getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, for instance after
                // reloadTable clears the rows, and no broadcast is made then.
                if (row < 0)
                    return;
                ProjectName = m_projectTable.getString(row, m_indexName);
                ProjectOrigin = m_projectTable.getString(row, m_indexOrigin);
                m_listenerManager.broadcast(this, null);
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    @Override
    public void actionPerformed(
        ActionEvent e)
    {
        try
        {
            if (e.getSource() == m_btnNewPatternProject)
            {
                newPattern();
                return;
            }
            
            if (e.getSource() == m_btnReloadProject)
            {
                reloadTable();
                return;
            }
            
            if (e.getSource() == m_btnNewSPSProject)
            {
                newSPS();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

}
