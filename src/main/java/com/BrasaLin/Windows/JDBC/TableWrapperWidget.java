/*
 * Wraps one database table in a tabbed pane: a table view, a crossplot view and a duplicate-entry
 * view, all built from the same connection, table name and database kind. For a Shot or Receiver
 * table in the Geometry database, an extra tab lists the import conflicts held by the project
 * singleton as a tree. Construction and tree building catch their own exceptions and pass them to
 * ExceptionMonitor, so a failure leaves a partly filled pane rather than throwing. The "Table" tab
 * is always added first, which replaceElementTableWidget relies on.
 */
package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Geometry.TableParserConflict;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/** Wrapper around a standard table. It shows simple plots, duplicate entries, and if the table is a Shot/Receiver table, then it shows geometry conflicts */
public class TableWrapperWidget extends JTabbedPane
{
    public String               m_tableName;
    protected DatabaseEnum      m_whichDatabase;
    /**
     * Stays false in the two constructors that take no table name, so those never get a conflict
     * tab.
     */
    protected boolean           m_shotOrRecTable = false;
    protected ElementTableBaseWidget m_tableWidget;
    protected SimpleTablePlotterWidget   m_plotWidget;
    protected IDatabaseConnection          m_db;
    protected DuplicateEntryWidget   m_duplicate;

    public TableWrapperWidget(IDatabaseConnection db, String tableName, DatabaseEnum whichDatabase)
    {
        try
        {
            m_db = db;
            m_tableName = tableName;
            // The match ignores case, so "SHOT" or "receiver" also count as shot or receiver
            // tables.
            m_shotOrRecTable = tableName.equalsIgnoreCase("Shot") || tableName.equalsIgnoreCase("Receiver");
            
            m_tableWidget   = new ElementTableBaseWidget (m_db, m_tableName, whichDatabase);
            m_plotWidget    = new SimpleTablePlotterWidget(m_db, m_tableName, whichDatabase);
            m_duplicate     = new DuplicateEntryWidget(m_db, m_tableName, whichDatabase);
            
            addTab("Table",             m_tableWidget);
            // When added, the conflict tab sits second, so "Crossplots" is at index 1 or 2
            // depending on the table; only index 0 is fixed.
            if(m_shotOrRecTable && DatabaseEnum.Geometry == whichDatabase)
                addTab("Import conflicts",  createConflict(tableName));
            addTab("Crossplots",        m_plotWidget);
            addTab("Duplicate entries", m_duplicate);
        }
        catch(Exception ex)
        {
            // An exception from any widget constructor skips every tab after it, and the pane
            // keeps whatever tabs were already added.
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Builds the same three tabs for a single-space table name and never adds a conflict tab.
     */
    public TableWrapperWidget(IDatabaseConnection db, DatabaseEnum whichDatabase)
    {
        try
        {
            m_db = db;
            m_tableName = " ";
            
            m_tableWidget   = new ElementTableBaseWidget (m_db, m_tableName, whichDatabase);
            m_plotWidget    = new SimpleTablePlotterWidget(m_db, m_tableName, whichDatabase);
            m_duplicate     = new DuplicateEntryWidget(m_db, m_tableName, whichDatabase);
            
            addTab("Table",             m_tableWidget);
            addTab("Crossplots",        m_plotWidget);
            addTab("Duplicate entries", m_duplicate);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    /**
     * Leaves the connection and all three widgets null and gives each tab a null component;
     * createEmptyWidget uses this form.
     */
    protected TableWrapperWidget()
    {
        try
        {
            m_db = null;
            m_tableName = " ";
            m_shotOrRecTable = false;
            
            m_tableWidget   = null;
            m_plotWidget    = null;
            m_duplicate     = null;
            
            addTab("Table",             m_tableWidget);
            addTab("Crossplots",        m_plotWidget);
            addTab("Duplicate entries", m_duplicate);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    public static TableWrapperWidget createEmptyWidget(DatabaseEnum whichDatabase)
    {
        try
        {
            TableWrapperWidget widget = new TableWrapperWidget();
            return widget;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }
    
    /**
     * Builds a new table widget from the stored connection and name and puts it at tab 0, which
     * every constructor fills with the "Table" tab.
     */
    public void replaceElementTableWidget(DatabaseEnum whichDatabase)
    {
        try
        {
            m_tableWidget = new ElementTableBaseWidget(m_db, m_tableName, whichDatabase);
            setComponentAt(0, m_tableWidget);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Builds a vertical layout with a count label over a scrolling tree, one node per conflict and
     * one child per conflicting column.
     */
    protected JComponent createConflict(String tableName)
    {
        try
        {
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            
            HashMap_Integers<TableParserConflict> conflict = null;
            // Any name other than "Shot" reads the receiver conflicts; the constructor only calls
            // this for Shot or Receiver.
            if(tableName.equalsIgnoreCase("Shot"))
                conflict = RefractionStaticsProject.singleton().shotConflicts();
            else
                conflict = RefractionStaticsProject.singleton().receiverConflicts();
            int num = conflict.size();
            // A zero count picks the "no conflicts" wording; a count of 4 gives "There were 4
            // import geometry conflicts".
            if(num < 1)
                w.addComponent(new JLabel("There were no import geometry conflicts"), 0);
            else
                w.addComponent(new JLabel(String.format("There were %d import geometry conflicts", num)), 0);
            
            JTree tree = new JTree();
            w.addComponent(new JScrollPane(tree), 10);
            
            
            DefaultMutableTreeNode root = new DefaultMutableTreeNode("");
            DefaultTreeModel     model = new DefaultTreeModel(root);
            // With no conflicts, the tree gets a model whose only node is a visible root with a
            // blank label.
            if(num < 1)
            {
                tree.setModel(model);
                return w;
            }
            
            
            ArrayList<TableParserConflict> vals = conflict.getValues();
            // The root is hidden so that each conflict shows as a top-level row.
            tree.setRootVisible(false);
            for(TableParserConflict con : vals)
            {
                String s = String.format("ID: %d Line: %d Point: %d Index: %d ", con.ID, con.Line, con.Point, con.Index);
                DefaultMutableTreeNode entryNode = new DefaultMutableTreeNode(s);
                
                root .add(entryNode);
                
                ArrayList<TableParserConflict.ConflictColumn> cols = con.Columns;
                for(TableParserConflict.ConflictColumn column : cols)
                {
                    // The value is cast to float and printed with %f, so an initial value of 2.5
                    // shows as "2.500000".
                    s = String.format("%s, first value = %f", column.Name, (float) column.InitialValue);
                    DefaultMutableTreeNode columnNode = new DefaultMutableTreeNode(s);
                    entryNode.add(columnNode);
                }
            }

            tree.setModel(model);
            
            
            return w;
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
            // An empty label is returned so the caller still has a component to place in the tab.
            return new JLabel();
        }
    }
}
