/*
 * Builds a tabbed editor for a pattern geometry project with Shot, Receiver and Binning tabs. The
 * Shot and Receiver tabs each pair an ASCII column-definition editor with a table view and a
 * Reload button. populateTable parses the file's lines with the column definitions into a new
 * Table_Memory. It stores that table in the project's TableHash under the tab's key and reports a
 * row count or a red error. The Binning tab gets the same project object, so its scan reads the
 * tables stored here. Tables reload at construction, on either Reload button, and when either file
 * selection changes, which reloads both.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Geometry.GeometryProject_Base;
import com.BrasaLin.Geometry.GeometryProject_Pattern;
import com.BrasaLin.Geometry.GeometryProject_SPS;
import com.BrasaLin.Windows.ASCII.AsciiColumnDefWidgets;
import com.BrasaLin.Windows.ASCII.AsciiImportData;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

public class PatternProjectWidget extends JTabbedPane implements ActionListener, GenericObjectListener.Listener
{
    //=============================================================================
    //=============================================================================
    //=============================================================================

    protected class TableInfo
    {
        public boolean              Valid           = false;
        /**
         * Key under which this tab's table goes into TableHash. createAllComponents sets it before
         * the first populateTable call.
         */
        public String               Key             = "";
        public ScrollTable          TableWidget     = new ScrollTable();
        public JButton              ReloadButton    = new JButton( "Reload table" );
        public JLabel               StatusLabel     = new JLabel( "", JLabel.CENTER );
        /**
         * Replaced by a new Table_Memory on every populateTable call, so the initial instance is
         * never shown or stored.
         */
        public Table_Abstract       TableData       = new Table_Memory();
    };

    //=============================================================================
    //=============================================================================
    //=============================================================================

    protected GeometryProject_Pattern             m_project;
    protected AsciiColumnDefWidgets     m_shotWidgets;
    protected AsciiColumnDefWidgets     m_receiverWidgets;
    protected TableInfo                 m_shotTableInfo;
    protected TableInfo                 m_receiverTableInfo;
    protected PatternBinningWidget      m_binWidget;

    //=============================================================================
    //=============================================================================
    //=============================================================================

    public PatternProjectWidget( String name )
    {
        super();
        try
        {
            // The project is created first because both column-definition widgets and the binning
            // widget are built from it.
            m_project                   = new GeometryProject_Pattern( name );
            m_shotWidgets               = new AsciiColumnDefWidgets( true, true, m_project.asciiImportData( GeometryProject_Base.Shot ) );
            m_receiverWidgets           = new AsciiColumnDefWidgets( true, true, m_project.asciiImportData( GeometryProject_Base.Receiver ) );
            m_shotTableInfo             = new TableInfo();
            m_receiverTableInfo         = new TableInfo();

            // The binning widget shares m_project, so tables put into TableHash here are the ones
            // its scan checks.
            m_binWidget                 = new PatternBinningWidget( m_project );

            // createAllComponents assigns each TableInfo.Key, so both tabs must be built before
            // reloadAllTables below uses those keys.
            addTab( "Shot", createAllComponents( m_shotWidgets, m_shotTableInfo, GeometryProject_SPS.Shot ) );
            addTab( "Receiver", createAllComponents( m_receiverWidgets, m_receiverTableInfo, GeometryProject_SPS.Receiver ) );
            addTab( "Binning", m_binWidget);
            reloadAllTables();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }

    }


    //=============================================================================
    //=============================================================================
    //=============================================================================

    protected void populateTable( ArrayList<String> lines, AsciiImportData importData, TableInfo tableInfo, int firstLine )
    {
        try
        {
            // The view is cleared before any check, so stale rows disappear even when a check
            // below returns early.
            tableInfo.TableWidget.table().setModel( new DefaultTableModel() );
            tableInfo.TableData = new Table_Memory();
            // The new empty table is stored before validation. After any early return, TableHash
            // still holds an empty table under this key, replacing the previous one.
            m_project.TableHash.put( tableInfo.Key, tableInfo.TableData );

            if( lines.size() < 1 )
            {
                tableInfo.StatusLabel.setText( "You must select an ASCII file first" );
                tableInfo.StatusLabel.setForeground( Color.red );
                return;
            }
            if( importData.getColumnCount() < 1 )
            {
                tableInfo.StatusLabel.setText( "You must define at least one column first" );
                tableInfo.StatusLabel.setForeground( Color.red );
                return;
            }

            Table_Abstract              importedTable;
            importedTable = tableInfo.TableData;
            if( !importData.prepTable( importedTable ) )
            {
                tableInfo.StatusLabel.setText( "Column definitions not valid" );
                tableInfo.StatusLabel.setForeground( Color.red );
                return;
            }
            String                      s;
            // firstLine is 1-based and must be at least 1: a firstLine of 3 starts at index 2 and
            // skips the first two lines.
            for( int row = firstLine - 1; row < lines.size(); ++row )
            {
                s = lines.get( row );
                importData.addRow( importedTable, s, -999999 );
            }
            // Rows that addRow does not add are not counted. If none were added, the empty table
            // stays in TableHash and the view keeps its blank model.
            if( importedTable.row_count() < 1 )
            {
                importedTable = null;
                tableInfo.StatusLabel.setText( "No valid rows in ASCII file" );
                tableInfo.StatusLabel.setForeground( Color.red );
                return;
            }
            tableInfo.StatusLabel.setText( "Row count: " + importedTable.row_count() );
            tableInfo.StatusLabel.setForeground( Color.blue );
            // The view wraps TableData itself, the same object stored in TableHash.
            tableInfo.TableWidget.table().setModel( new Table_SimpleModel( tableInfo.TableData ) );

        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    //=============================================================================
    //=============================================================================
    //=============================================================================

    protected void reloadAllTables()
    {
        try
        {
            // Receiver is loaded before Shot; each call replaces its own TableHash entry
            // independently.
            populateTable(  m_receiverWidgets.asciiFileWidget().lines(),
                            m_receiverWidgets.asciiImportData(),
                            m_receiverTableInfo,
                            m_receiverWidgets.firstValidLine() );

            m_shotWidgets.firstValidLine();
            populateTable(  m_shotWidgets.asciiFileWidget().lines(),
                            m_shotWidgets.asciiImportData(),
                            m_shotTableInfo,
                            m_shotWidgets.firstValidLine() );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }

    }


    //=============================================================================
    //=============================================================================
    //=============================================================================

    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            // A Reload button reloads only its own tab, unlike a file change, which reloads both
            // tables.
            if( e.getSource() == m_receiverTableInfo.ReloadButton )
            {
                populateTable(  m_receiverWidgets.asciiFileWidget().lines(),
                                m_receiverWidgets.asciiImportData(),
                                m_receiverTableInfo,
                                m_receiverWidgets.firstValidLine() );
                return;
            }
            if( e.getSource() == m_shotTableInfo.ReloadButton )
            {
                populateTable(  m_shotWidgets.asciiFileWidget().lines(),
                                m_shotWidgets.asciiImportData(),
                                m_shotTableInfo,
                                m_shotWidgets.firstValidLine() );
                return;
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    //=============================================================================
    //=============================================================================
    //=============================================================================

    protected JComponent createAllComponents( AsciiColumnDefWidgets autCol, TableInfo tab, String key )
    {
        try
        {
            // Registers for notifications from both the import data and the file selection widget.
            // handleGenericObjectListener acts only on the file selection senders and ignores any
            // other sender.
            autCol.asciiImportData().listener().addListener( this );
            autCol.asciiFileSelectionWidget().getListenerController().addListener( this );

            JSplitPane              splitter;

            splitter = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
            // Both file names come from the project by key, so each tab edits the project's own
            // column-definition and ASCII files.
            autCol.setColumnDefFileName( m_project.columnDefinitionFileName( key ) );
            autCol.setAsciiFileName( m_project.asciiFileName(  key ) );
            // The file controls are hidden, leaving the column-definition editors to fill the
            // split.
            autCol.setFileControlsVisible( false );
            autCol.hideAllFileWidgets( true );
            splitter.setLeftComponent( autCol.leftWidget() );
            splitter.setRightComponent( autCol.rightWidget() );

            tab.Key = key;
            LinearLayoutWidget          main;
            LinearLayoutWidget          top;

            main = LinearLayoutWidget.vert( 0, null );
            top  = main.createHorizontal( 0, null, 0 );
            top.addComponent( tab.ReloadButton, 0 );
            top.addComponent( tab.StatusLabel, 10 );
            tab.ReloadButton.addActionListener( this );
            main.addComponent( tab.TableWidget, 10 );

            JSplitPane                  mainSplitter;
            // Stacks the column-definition editors on top and the reload bar with the table view
            // below.
            mainSplitter = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
            mainSplitter.setTopComponent( splitter );
            mainSplitter.setBottomComponent( main );
            return mainSplitter;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return null;
        }
    }



    //=============================================================================
    //=============================================================================
    //=============================================================================

    @Override
    public void handleGenericObjectListener( Object sender, Object data )
    {
        try
        {
            if( sender == m_shotWidgets.asciiFileSelectionWidget() )
            {
                // The project's file name is updated from the selection text before reloading, so
                // populateTable reads the newly chosen file. Both tables reload, not only the Shot
                // one.
                m_project.setAsciiFileName( GeometryProject_Base.Shot, m_shotWidgets.asciiFileSelectionWidget().getText());
                reloadAllTables();
                return;
            }

            if( sender == m_receiverWidgets.asciiFileSelectionWidget() )
            {
                // Mirrors the Shot branch: it records the new Receiver file name, then reloads
                // both tables.
                m_project.setAsciiFileName( GeometryProject_Base.Receiver, m_receiverWidgets.asciiFileSelectionWidget().getText());
                reloadAllTables();
                return;
            }
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }
}
