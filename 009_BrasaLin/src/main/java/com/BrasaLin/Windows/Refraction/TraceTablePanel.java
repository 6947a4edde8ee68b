/*
 * Builds a vertical panel with a toolbar of buttons, a row-number field, a command selector and an
 * auto-refresh check box above a RefractionChartPanel that shows the project's trace table. The
 * panel is its own listener: buttons, the row field and the timer call actionPerformed, selector
 * picks call onPickerCommand, and Messenger messages call handleMessenger. Most paths end in
 * reloadTable, which builds a TraceTableModel over the RefractionProject singleton's trace table,
 * or in an action run through that project. Each handler catches its own exceptions and reports
 * them to ExceptionMonitor, except scrollToRow, which drops them.
 */
package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Export.ExportAction;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Action.JDBC.JdbcLoadAction;
import com.BrasaLin.Data.TraceTable.TraceTableModel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.JDBC.InputDialog;
import com.BrasaLin.Windows.Shared.ComboChangeNotifier;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.table.DefaultTableModel;

/**
 * User interface for trace table
 */
public class TraceTablePanel extends LinearLayoutWidget implements ActionListener,
                                                                   ComboChangeNotifier.Listener,
                                                                   Messenger.Listener,
                                                                   FrameContent {

/**
 * Table widget
 */
protected RefractionChartPanel tableWidget;

/**
 * Button for the table configuration window
 */
protected JButton configButton;

/**
 * Reload button
 */
protected JButton reloadButton;

/**
 * Opens the JDBC window to get data from the database
 */
protected JButton jdbcButton;

/**
 * Button for geometry window
 */
protected JButton geometryButton;

/**
 * Field for moving to a row
 */
protected JTextField rowField = new JTextField( "" );

/**
 * Progress bar
 */
protected JProgressBar progressBar = new JProgressBar();

/**
 * Auto refresh flag
 */
protected JCheckBox autoRefreshBox;

/**
 * Picker for other functions
 */
protected ComboChangeNotifier selectorWidget;

/**
 * Commands
 */
protected String exportLabel;

/**
 * Commands
 */
protected String importLabel;

/**
 * Commands
 */
protected String refreshLabel;

/**
 * Commands
 */
protected String checkLabel;

/**
 * Refresh timer
 */
protected Timer refreshTimer;

/**
 * Geometry window
 */
protected ArrayUtil geometryWindow;

/**
 * Configuration window
 */
protected ConfigWindow configWindow;

/**
 * Filled once by the static block below; it supplies every label, message, action parameter and
 * frame text used by this panel.
 */
private static final String[] STRINGS;

// Decodes the string table
static {
    String[] decoded = new String[26];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    char chunkLength = '\u001a';
    int position = -1;
    outer: while ( true ) {
        // First-pass key; each character is XORed with key ^ mask, where the mask cycles every
        // seven indices, e.g. index 0 gives 29 ^ 4 = 25.
        int key = 29;
        position++;
        String chunk = packed.substring( position, position + chunkLength );
        int pass = -1;
        while ( true ) {
            char[] chars = chunk.toCharArray();
            for ( int index = 0; index < chars.length; index++ ) {
                int mask;
                switch ( index % 7 ) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 40;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 41;
                        break;
                }
                chars[index] = (char) ( chars[index] ^ ( key ^ mask ) );
            }
            String value = new String( chars ).intern();
            switch ( pass ) {
                case 0:
                    decoded[count++] = value;
                    // The char after each chunk holds the length of the next chunk; once the
                    // position passes the end, the filled array becomes STRINGS.
                    if ( ( position += chunkLength ) < packedLength ) {
                        chunkLength = packed.charAt( position );
                        break;
                    }
                    STRINGS = decoded;
                    break outer;
                default:
                    decoded[count++] = value;
                    if ( ( position += chunkLength ) < packedLength ) {
                        chunkLength = packed.charAt( position );
                        continue outer;
                    }
                    packed = "";
                    packedLength = ""
                            .length();
                    chunkLength = '\u0013';
                    position = -1;
                    break;
            }
            // The second table is decoded with this key and stored after the first one's entries
            // in the same array.
            key = 66;
            position++;
            chunk = packed.substring( position, position + chunkLength );
            pass = 0;
        }
    }
}

@Override
public String getFrameTitle() {
    return STRINGS[16];
}

@Override
public String getFrameKey() {
    return STRINGS[25];
}

@Override
public String getFrameDescription() {
    return STRINGS[20];
}

@Override
public boolean isFrameResizable() {
    return true;
}

/**
 * Builds the panel.
 */
public TraceTablePanel() {
    
    // Vertical layout with a spacing of 3; the toolbar row and the table are stacked in the order
    // they are added below.
    super( Direction.Vertical, 3, null );

    autoRefreshBox = new JCheckBox( STRINGS[22] );
    // The timer fires every 60 * 60 * 1000 = 3,600,000 ms, one hour, and calls actionPerformed on
    // this panel, which refreshes only while autoRefreshBox is ticked.
    refreshTimer = new Timer( 60 * 60 * 1000, this );

    // The selector reports the picked entry's text, so onPickerCommand matches on these labels;
    // they must stay distinct for each command to be told apart.
    exportLabel   = STRINGS[24];
    importLabel   = STRINGS[8];

    refreshLabel = STRINGS[10];
    checkLabel  = STRINGS[18];

    // If any step throws, the rest is skipped: the table may be missing, the Messenger listener
    // never registered and the timer never started.
    try {
        // Add top menu bar with buttons
        LinearLayoutWidget lineLayout = createLinearLayoutWidget( Direction.Horizontal, 3, null, 0 );
        reloadButton = lineLayout.createButton( STRINGS[6], this, 0 );
        jdbcButton = lineLayout.createButton( STRINGS[7], this, 0 );
        jdbcButton.setToolTipText( STRINGS[13] );
        geometryButton = lineLayout.createButton( STRINGS[5], this, 0 );
        configButton = lineLayout.createButton( STRINGS[19], this, 0 );

        lineLayout.createLabel( STRINGS[9], 4, 0 );
        lineLayout.addComponent( rowField, 2 );
        // Pressing Enter in the field fires actionPerformed, which scrolls to the typed row.
        rowField.addActionListener( this );

        // Create a combo change notifier
        lineLayout.addStretch( 10 );
        // Entries are added in the order refresh, check, export, import, and each pick calls back
        // onPickerCommand.
        selectorWidget = new ComboChangeNotifier( null, STRINGS[2], this );
        selectorWidget.addEntry( refreshLabel );
        selectorWidget.addEntry( checkLabel );
        selectorWidget.addEntry( exportLabel );
        selectorWidget.addEntry( importLabel );
        lineLayout.addComponent( selectorWidget, 0 );
        // Auto refresh starts off, so timer ticks do nothing until the user ticks the box.
        autoRefreshBox.setSelected( false );
        lineLayout.addComponent( autoRefreshBox, 0 );


        tableWidget = new RefractionChartPanel();
        addComponent( tableWidget, 10 );

        // The table widget must exist before this call, since reloadTable sets its model.
        reloadTable();

        // Add messenger listener
        Messenger.singleton().addListener( this );

        // Started last, after the listener is registered, so the first tick comes an hour after
        // the panel is built.
        refreshTimer.start();

    }
    catch ( Exception e ) {
        ExceptionMonitor.add( e );
    }

}

/**
 * Reacts to a Messenger message
 * 
 * @param message     Messenger message
 * @param arg1        Argument 1
 * @param arg2        Argument 2
 */
@Override
public void handleMessenger( Messenger.Message message, Object arg1, Object arg2 ) {

    try {

        // A new pick column or a reloaded trace table changes the table's shape, so a fresh model
        // is built instead of only repainting.
        if ( message == Messenger.Message.PickColumnAdded || message == Messenger.Message.TraceTableReloaded ) {

            reloadTable();

        }
        else if ( message == Messenger.Message.PicksChanged ) {

            // With no model there is nothing to repaint, so the full reload builds one.
            if ( tableWidget.getTable().getModel() == null ) {

                reloadTable();

            }
            else if ( tableWidget.getTable().getModel() instanceof TraceTableModel ) {

                TraceTableModel model = ( TraceTableModel )tableWidget.getTable().
                        getModel();
                
                // Only the pick values changed, so the existing model tells the JTable to redraw
                // all rows without rebuilding it; a non-TraceTableModel, such as the empty model
                // left by a failed reload, is left as is.
                model.fireTableDataChanged();

            }

        }

    }
    catch ( Exception e ) {
        ExceptionMonitor.add( e );
    }

}

/**
 * Runs a command picked from the selector
 * 
 * @param picker        Calling picker
 * @param command       Command string
 */
@Override
public void onPickerCommand( ComboChangeNotifier picker, String command ) {

    try {

        // The value is discarded; only the getInstance call runs.
        RefractionProject.getInstance();

        // Refresh
        if ( command.equalsIgnoreCase( refreshLabel ) ) {

            RefractionProject.getInstance().refresh();
            JOptionPane.showMessageDialog( this, STRINGS[0] );

        }

        // Check
        if ( command.equalsIgnoreCase( checkLabel ) ) {

            // A dirty project shows the STRINGS[4] message; otherwise an error dialog is shown,
            // and either way the table is rebuilt afterwards.
            if ( RefractionProject.getInstance().isDirty() ) {

                JOptionPane.showMessageDialog( this, STRINGS[4] );

            }
            else {

                JOptionPane.showMessageDialog( this, STRINGS[23], STRINGS[21],
                        JOptionPane.ERROR_MESSAGE );

            }

            reloadTable();

        }

        // Export the trace table
        if ( command.equalsIgnoreCase( exportLabel ) ) {

            ExportAction action =
                    new ExportAction();

            // -----------------------------------------------------------------
            //  Set the parameter
            // -----------------------------------------------------------------
            action.parameters.
                    string_put( STRINGS[15], STRINGS[3] );

            RefractionProject.getInstance().runAction( action );

        }

        // Import the trace table
        if ( command.equalsIgnoreCase( importLabel ) ) {

            ImportAction importCombo =
                    new ImportAction();

            importCombo.parameters.
                    string_put( STRINGS[1], STRINGS[17] );

            RefractionProject.getInstance().runAction( importCombo );

        }

    }
    catch ( Exception e ) {
        ExceptionMonitor.add( e );
    }

}

/**
 * Moves the table to the specified row
 */
protected void scrollToRow() {

    try {

        // Get the row number
        RefractionProject.getInstance();
        // The typed text is read as an integer through Tools_Widget.extractInteger with the
        // arguments 0, 0 and 1000000000.
        int row = Tools_Widget.extractInteger( rowField, 0, 0, 1000000000 );

        //  Move the table
        JTable table = tableWidget.getTable();
        // getCellRect gives the rectangle of the row's first cell, and scrolling it into view
        // moves the table; any failure is swallowed and the table stays where it was.
        table.scrollRectToVisible( table.getCellRect( row, 0, true ) );

    }
    catch ( Exception ignored ) {

    }

}

/**
 * Reloads the trace table
 */
protected void reloadTable() {

    try {

        // -------------------------------------------------------------
        //  Clear the table
        // -------------------------------------------------------------
        tableWidget.getTable().setModel(new DefaultTableModel());

        // -------------------------------------------------------------
        //  Get the project
        // -------------------------------------------------------------
        RefractionProject project =
                RefractionProject.getInstance();
        ITraceTable_Wrapper traceTableWrapper = project.
                getTraceTableWrapper();
        // The model wraps the trace table from the project's wrapper; the model object itself is
        // new on every reload.
        ITraceTable traceTable = traceTableWrapper.traceTable();
        TraceTableModel model = new
                TraceTableModel( traceTable );

        // -------------------------------------------------------------
        //  Reload the table widget
        // -------------------------------------------------------------
        tableWidget.getTable().setModel( model );

    }
    catch (Exception ex) {

        ExceptionMonitor.add( ex );

    }

}

/**
 * Opens the geometry window.
 */
protected void openGeometry() {

    try {

        // -----------------------------------------------------------------
        //  Display geometry specification window
        // -----------------------------------------------------------------
        if ( geometryWindow == null ) {

            geometryWindow = new ArrayUtil();

        }

        geometryWindow.show();

    }
    catch ( Exception e ) {

        ExceptionMonitor.add( e );

    }

}

/**
 * Processes the actions from the user
 * 
 * @param event     Action event from the user
 */
@Override
public void actionPerformed( ActionEvent event ) {

    try {

        // Auto-update triggered
        if ( event.getSource() == refreshTimer ) {

            // Ticks are ignored while auto refresh is off; the timer keeps running either way.
            if ( autoRefreshBox.isSelected() ) {

                RefractionProject.getInstance().refresh();

            }

        }

        // Scroll
        else if ( event.getSource() == rowField ) {

            scrollToRow();

        }

        // Geometry
        else if ( event.getSource() == geometryButton ) {

            openGeometry();
            
        }

        // Configure table
        else if ( event.getSource() == configButton ) {

            // The config window is created once and reused; the table is rebuilt right after
            // show() returns so it reflects the configuration.
            if (configWindow == null) {

                configWindow = new ConfigWindow();

            }

            configWindow.show();
            reloadTable();
            
        }

        // JDBC
        else if ( event.getSource() == jdbcButton ) {

            // Ask the user for input
            InputDialog dialog =
                    new InputDialog( STRINGS[14],
                    null, STRINGS[11], null );
            // The dialog's accepted and value fields are read right after it is built; if it was
            // not accepted, nothing is loaded.
            if ( !dialog.accepted ) {

                return;

            }

            // Get the table via JDBC
            String sql = dialog.value;
            JdbcLoadAction loadAction =
                    new JdbcLoadAction();
            // The SQL text goes to the action as a string parameter, and the project runs the
            // load.
            loadAction.parameters.string_put( STRINGS[12], sql );
            RefractionProject.getInstance().runAction( loadAction );
        }

        // Reload
        else if ( event.getSource() == reloadButton ) {

            reloadTable();

        }

    }
    catch ( Exception e ) {

        ExceptionMonitor.add( e );

    }

}

}
