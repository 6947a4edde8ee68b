/*
 * Builds the binning tab: a horizontal split pane with a rescan button above a read-only HTML pane
 * on the left, and an empty vertical layout on the right. Pressing the button runs scan(). scan()
 * clears the shared pattern project and checks that its TableHash holds a "Shot" and a "Receiver"
 * table with the required columns. Any failed check is written in red to the HTML pane. When both
 * checks pass, it builds receivers and then shots from those tables. The project object is shared
 * with whoever fills TableHash, so each scan sees whatever tables were last stored there.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProject_Pattern;
import com.BrasaLin.Windows.Shared.HtmlBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class PatternBinningWidget extends JSplitPane implements ActionListener
{

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected GeometryProject_Pattern   m_project;
    /**
     * Shows the HTML report from the table checks; it is only given new text when a check fails.
     */
    protected JEditorPane               m_editorPane;
    /**
     * Kept so actionPerformed can compare an event's source with it by identity.
     */
    protected JButton                   m_btnScan;

    //==============================================================================
    //==============================================================================
    //==============================================================================

    public PatternBinningWidget( GeometryProject_Pattern project )
    {
        // The superclass constructor has to run first, so the split orientation is fixed before
        // the two sides are added.
        super( JSplitPane.HORIZONTAL_SPLIT );
        try
        {
            m_project = project;
            // createLeft assigns m_btnScan and m_editorPane as side effects. If it fails part way,
            // it returns null and those fields may stay null.
            this.setLeftComponent( createLeft() );
            this.setRightComponent( createRight() );
        }
        catch( Exception error )
        {
            error.printStackTrace();
        }
    }


    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected JComponent createRight()
    {
        try
        {
            LinearLayoutWidget      main;
            main = LinearLayoutWidget.vert( 0, null );
            return main;
        }
        catch( Exception error )
        {
            error.printStackTrace();
            return null;
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected JComponent createLeft()
    {
        try
        {
            LinearLayoutWidget      main;

            main = LinearLayoutWidget.vert( 0, null );
            // Passes this widget as the listener, and actionPerformed filters clicks by comparing
            // the source with this button.
            m_btnScan = main.createButton( "Rescan shot/receiver data", this, 0 );
            m_editorPane = new JEditorPane();
            m_editorPane.setContentType( "text/html" );
            m_editorPane.setEditable( false );
            main.addComponent( new JScrollPane( m_editorPane ), 5 );
            main.addStretch( 5 );
            return main;
        }
        catch( Exception error )
        {
            error.printStackTrace();
            return null;
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected boolean checkColumn( Table_Abstract t, String tableName, String col, HtmlBuilder html )
    {
        try
        {
            // A column that is present adds nothing to the report; only missing columns produce a
            // line.
            if( t.column_exists( col ) )
                return true;
            String      s;
            // With tableName "Shot" and col "Depth", the message reads "Shot table must have
            // column Depth".
            s = String.format( "%s table must have column %s", tableName, col );
            html.add( s, "red" );
            return false;
        }
        catch( Exception error )
        {
            error.printStackTrace();
            return false;
        }
    }


    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected boolean checkShot( HtmlBuilder html )
    {
        try
        {
            // A missing table is reported on its own and stops the check, because get would yield
            // no table to test columns on.
            if( !m_project.TableHash.containsKey( "Shot" ) )
            {
                html.add( "Shot table does not exist", "red" );
                return false;
            }

            Table_Abstract      tbl;
            boolean             ok  = true;
            tbl = m_project.TableHash.get( "Shot" );

            // Each step uses && so checkColumn is skipped once ok is false. Only the first missing
            // column in this order is reported: if ShotPeg is absent, SkidI and the rest are never
            // looked at.
            ok = ok && checkColumn( tbl, "Shot", "FFID", html );
            ok = ok && checkColumn( tbl, "Shot", "ShotPeg", html );
            ok = ok && checkColumn( tbl, "Shot", "SkidI", html );
            ok = ok && checkColumn( tbl, "Shot", "SkidC", html );
            ok = ok && checkColumn( tbl, "Shot", "Depth", html );
            ok = ok && checkColumn( tbl, "Shot", "Ch1", html );
            ok = ok && checkColumn( tbl, "Shot", "Ch2", html );
            ok = ok && checkColumn( tbl, "Shot", "Ch3", html );
            ok = ok && checkColumn( tbl, "Shot", "Ch4", html );
            ok = ok && checkColumn( tbl, "Shot", "Peg1", html );
            ok = ok && checkColumn( tbl, "Shot", "Peg2", html );
            ok = ok && checkColumn( tbl, "Shot", "Peg3", html );
            ok = ok && checkColumn( tbl, "Shot", "Peg4", html );
            // The result is simply ok, true only when every listed column was found.
            if( ok )
                return true;
            return false;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return false;
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected boolean checkRec( HtmlBuilder html )
    {
        try
        {
            if( !m_project.TableHash.containsKey( "Receiver" ) )
            {
                html.add( "Receiver table does not exist", "red" );
                return false;
            }

            Table_Abstract      tbl;
            boolean             ok  = true;
            tbl = m_project.TableHash.get( "Receiver" );

            // Same short-circuit chain as checkShot: the report names only the first missing
            // Receiver column, in the order Peg, Distance, Elevation, Easting, Northing,
            // Increment.
            ok = ok && checkColumn( tbl, "Receiver", "Peg", html );
            ok = ok && checkColumn( tbl, "Receiver", "Distance", html );
            ok = ok && checkColumn( tbl, "Receiver", "Elevation", html );
            ok = ok && checkColumn( tbl, "Receiver", "Easting", html );
            ok = ok && checkColumn( tbl, "Receiver", "Northing", html );
            ok = ok && checkColumn( tbl, "Receiver", "Increment", html );
            if( ok )
                return true;
            return false;
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
            return false;
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    protected void scan()
    {
        try
        {
            // clearAll runs before any check, so it also takes effect when the checks below fail
            // and nothing is rebuilt.
            m_project.clearAll();
            HtmlBuilder         html;
            html = new HtmlBuilder();
            // Shot is checked before Receiver. When the Shot check fails, the pane shows only the
            // Shot messages and the Receiver table is not examined.
            if( !checkShot( html ) )
            {
                m_editorPane.setText( html.finish() );
                return;
            }
            if( !checkRec( html ) )
            {
                m_editorPane.setText( html.finish() );
                return;
            }

            // Both keys are known to be present here because checkShot and checkRec returned true.
            // Receivers are created before shots.
            m_project.createReceivers( m_project.TableHash.get( "Receiver" ) );
            m_project.createShots(     m_project.TableHash.get( "Shot" ) );
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

    //==============================================================================
    //==============================================================================
    //==============================================================================

    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            // Events from any other source are ignored, so only the rescan button triggers a scan.
            if( e.getSource() != m_btnScan )
                return;
            scan();
        }
        catch( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }

}
