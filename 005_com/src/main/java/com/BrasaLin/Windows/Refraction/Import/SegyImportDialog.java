/*
 * A modal Swing dialog for building a list of SEG-Y files, showing each file's path, derived name,
 * trace count and a status. The list `selectedFiles` is the source of truth. `addFiles` appends
 * chooser paths that are not already in the table, and `reloadTable` rebuilds the in-memory table
 * from the list, keeping only files that `Segy` reports as OK. `updateStatus` checks each row's
 * name against the project path and enables OK only when no such name exists and the file widget
 * holds a path. The constructor shows the dialog, so callers read `accepted` and the getters after
 * it returns.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Data.DataTableModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.CountWidget;
import com.BrasaLin.Windows.Shared.FileSelectWidget;
import com.BrasaLin.Windows.Shared.LabelPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SegyImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {
    /**
     * Set to true only by the OK button. It stays false on Cancel or when the window is closed.
     */
    public boolean accepted = false;
    protected JLabel statusLabel = new JLabel ( "" , JLabel.CENTER );
    protected JButton okButton, cancelButton;
    protected JCheckBox cleanNameCheckBox;
    protected FileSelectWidget addFilesWidget;
    protected JButton addFilesButton, clearButton, removeButton;
    protected Table_Abstract table;
    protected DataTableModel tableModel;
    /**
     * Indexes returned by `column_append` in the constructor, in append order: path, name, trace
     * count, status.
     */
    protected int pathColumn, nameColumn, statusColumn, traceCountColumn;
    protected JTable fileTable;
    protected JCheckBox optionCheckBox;
    protected JTextField maxRowsField;
    protected LabelPanel labeledField;
    protected CountWidget listWidget;
    protected ActionQueue action = null;
    /**
     * Holds file paths in the order they were added. The table is rebuilt from this list, and the
     * remove handler deletes entries by index.
     */
    protected ArrayList< String > selectedFiles = new ArrayList<>();
    public boolean isOptionSelected() {
        return optionCheckBox . isSelected ();
    }
    public int getMaxRows() {
        return Tools_Widget.extractInteger ( maxRowsField , 1000 , 100 , 10000 );
    }
    public LabelPanel getLabeledField() {
        return labeledField;
    }
    public CountWidget getListWidget() {
        return listWidget;
    }
    public String getSelectedPath() {
        return addFilesWidget . getPath ();
    }
    public Table_Abstract getTable() {
        return table;
    }
    /**
     * Widgets are created before the `try` so the getters return objects even if layout fails.
     * Because the dialog is application-modal, `setVisible(true)` blocks until `dispose` or a
     * window close.
     */
    public SegyImportDialog() {
        String[] w1 = labels;
        okButton = new JButton ( w1[7] );
        cancelButton = new JButton ( w1[11] );
        cleanNameCheckBox = new JCheckBox ( w1[0] );
        table = new Table_Memory();
        fileTable = new JTable();
        optionCheckBox = new JCheckBox ( w1[23] );
        maxRowsField = new JTextField ( w1[2] );
        labeledField = new LabelPanel ( 3 , w1[24] );
        listWidget = new CountWidget ( 3 );
        try {
            getContentPane() . setLayout ( new BorderLayout() );
            LinearLayoutWidget vertical = LinearLayoutWidget.vert ( 3 , null );
            LinearLayoutWidget horizontal = vertical.createHorizontal ( 3 , null , 0 );
            addFilesButton = horizontal.createButton ( w1[6] , this , 0 );
            clearButton = horizontal.createButton ( w1[8] , this , 0 );
            removeButton = horizontal.createButton ( w1[1] , this , 0 );
            horizontal.addStretch ( 10 );
            horizontal.addComponent ( cleanNameCheckBox , 0 );
            cleanNameCheckBox.addActionListener ( this );
            // The column order fixed here decides the index values stored in the column fields.
            pathColumn = table.column_append ( w1[22] , DataType.Text );
            nameColumn = table.column_append ( w1[4] , DataType.Text );
            traceCountColumn = table.column_append ( w1[21] , DataType.Int );
            statusColumn = table.column_append ( w1[5] , DataType.Text );
            tableModel = new DataTableModel ( table );
            fileTable.setModel ( tableModel );
            vertical.addComponent ( new JScrollPane ( fileTable ) , 10 );
            // The widget receives this dialog as its listener, so its callbacks reach
            // `handleGenericObjectListener` and re-run `updateStatus`.
            addFilesWidget = new FileSelectWidget ( false , false , 3 , w1[20] , this );
            vertical.addComponent ( addFilesWidget , 0 );
            LinearLayoutWidget horizontal2 = vertical.createHorizontal ( 3 , null , 0 );
            horizontal2.addComponent ( labeledField , 10 );
            horizontal2.addComponent ( listWidget , 10 );
            vertical.addComponent ( createOptionsPanel() , 0 );
            LinearLayoutWidget buttons = new LinearLayoutWidget ( LinearLayoutWidget.Direction.Horizontal , 3 , null );
            buttons.addComponent ( okButton , 0 );
            buttons.addComponent ( cancelButton , 0 );
            okButton.addActionListener ( this );
            cancelButton.addActionListener ( this );
            buttons.addComponent ( statusLabel , 100 );
            getContentPane() . add ( vertical , w1[15] );
            getContentPane() . add ( buttons , w1[17] );
            setModalityType ( Dialog.ModalityType.APPLICATION_MODAL );
            // The value 1 is `WindowConstants.HIDE_ON_CLOSE`, so closing the window hides it,
            // which ends the modal wait with `accepted` still false.
            setDefaultCloseOperation ( 1 );
            setSize ( 850 , 600 );
            setTitle ( w1[10] );
            // The table is still empty here, so this shows the empty-list message and leaves OK
            // disabled.
            updateStatus();
            setLocationRelativeTo ( null );
            fillNames();
            setVisible ( true );
            requestFocus();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    /**
     * Returns null if building the panel throws.
     */
    protected JComponent createOptionsPanel() {
        try {
            String[] w1 = labels;
            LinearLayoutWidget panel = LinearLayoutWidget.vert ( 3 , w1[19] );
            panel.addComponent ( new JLabel ( w1[13] ) , 0 );
            panel.addComponent ( optionCheckBox , 0 );
            panel.addHorzPair ( new JLabel ( w1[3] ) , 0 , maxRowsField , 10 );
            // The max-rows field is always editable, whatever the checkbox state.
            maxRowsField.setEnabled ( true );
            optionCheckBox.addActionListener ( this );
            return panel;
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
            return null;
        }
    }
    /**
     * For each row, takes the last path element from the path column, splits it with
     * `Tools_Strings.tokenizer`, and writes the first token into the name column. With no
     * contexts, it returns after the first row and skips the final `updateStatus`.
     */
    protected void fillNames() {
        RefractionContext[] ctx = ImportSession.getContexts();
        try {
            int row = 0;
            while ( row < table.row_count() ) {
                String path = table.getString ( row , pathColumn );
                File file = new File ( path );
                String fileName = file.getName();
                ArrayList<String> tokens = Tools_Strings.tokenizer ( fileName , "" , false );
                table.putString ( row , nameColumn , tokens.get ( 0 ) );
                row++;
                if ( ctx == null )
                    return;
                if ( ctx != null )
                    continue;
            }
            updateStatus();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    @Override
    public void valueChanged ( ListSelectionEvent e ) {
        try {
            updateStatus();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    /**
     * Disables OK first, so every early return leaves it disabled. It then builds each full path
     * as project path plus the name column, with no separator. For example, if rows are named A
     * and B and only project path + "B" exists, row B's status gets `labels[12]`, `found` becomes
     * true and OK stays disabled. OK is enabled only when no name exists and the file widget path
     * is non-empty.
     */
    protected void updateStatus() {
        RefractionContext[] ctx = ImportSession.getContexts();
        try {
            okButton.setEnabled ( false );
            statusLabel.setText ( " " );
            statusLabel.setForeground ( Color.red );
            // An empty table is reported before any file-system check.
            if ( table.row_count() < 1 ) {
                statusLabel.setText ( labels[9] );
                return;
            }
            String basePath = SharedApplicationData.staticsProjectPath();
            boolean found = false;
            int row = 0;
            boolean exists;
            while ( true ) {
                if ( row < table.row_count() ) {
                    String path = table.getString ( row , nameColumn );
                    String fullPath = basePath + "" + path;
                    exists = Tools_FileSystem.exists_path ( fullPath );
                    // without contexts the table is not refreshed and the first row decides
                    if ( ctx == null )
                        break;
                    // Existing names are marked in the status column; other rows are blanked so
                    // stale marks from an earlier pass disappear.
                    if ( exists ) {
                        found = true;
                        statusLabel.setText ( labels[18] );
                        table.putString ( row , statusColumn , labels[12] );
                    } else
                        table.putString ( row , statusColumn , " " );
                    row++;
                    if ( ctx != null )
                        continue;
                }
                // Notifies the JTable after the status writes so it repaints the new cells. On the
                // no-context path this is skipped and `exists` keeps only the first row's result.
                tableModel.fireTableStructureChanged();
                exists = found;
                break;
            }
            if ( exists )
                return;
            String selected = addFilesWidget . getPath ();
            // A row list alone is not enough; a path must also be chosen in the file widget.
            if ( selected.isEmpty() ) {
                statusLabel.setText ( labels[14] );
                return;
            }
            okButton.setEnabled ( true );
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    /**
     * Callback from the file widget; a changed path can flip whether OK is allowed.
     */
    public void handleGenericObjectListener ( Object source , Object object ) {
        try {
            updateStatus();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    public ActionQueue getAction() {
        return action;
    }
    public String getHelpTopic() {
        return "";
    }
    /**
     * Compares each chosen path against every path-column value of the current table. For example,
     * with /a.sgy listed and the chooser returning /a.sgy and /b.sgy, only /b.sgy is appended. It
     * then rebuilds the table, unless the no-context check returns first.
     */
    protected void addFiles() {
        RefractionContext[] ctx = ImportSession.getContexts();
        try {
            ArrayList<String> names = Tools_Chooser.getFileNames ( null );
            for ( String fileName : names ) {
                boolean duplicate = false;
                if ( ctx == null )
                    return;
                int row = 0;
                // skip files whose path is already listed in the table
                while ( row < table.row_count() ) {
                    String existingPath = table.getString ( row , pathColumn );
                    // Accumulates with OR so one match anywhere in the table marks the file as a
                    // duplicate.
                    duplicate = ( duplicate || existingPath.equals ( fileName ) );
                    row++;
                    if ( ctx == null )
                        break;
                }
                if ( !duplicate )
                    selectedFiles.add ( fileName );
                if ( ctx == null )
                    break;
            }
            reloadTable();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    /**
     * Clears all rows and re-reads every file in `selectedFiles`. Files for which `isFileOK` is
     * false get no row, so a table row index matches its list index only while every earlier file
     * was accepted.
     */
    protected void reloadTable() {
        RefractionContext[] ctx = ImportSession.getContexts();
        try {
            table.row_clear ( true );
            for ( String fileName : selectedFiles ) {
                Segy segy = new Segy();
                segy.setFileName ( fileName );
                if ( ctx == null )
                    return;
                if ( segy.isFileOK() ) {
                    int row = table.row_increment();
                    File file = new File ( fileName );
                    String name = file.getName();
                    name = Tools_Strings.removeFileSuffix ( name );
                    // The clean-name option is applied at rebuild time, which is why toggling the
                    // checkbox triggers a reload.
                    if ( cleanNameCheckBox.isSelected() )
                        name = Tools_Strings.removeCrap ( name , false );
                    table.putString ( row , nameColumn , name );
                    table.putString ( row , pathColumn , fileName );
                    // The trace count is cast to int before storing in the Int column.
                    table.putInt ( row , traceCountColumn , ( int ) segy.traceCount() );
                }
                if ( ctx == null )
                    break;
            }
            tableModel.fireTableStructureChanged();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    @Override
    public void actionPerformed ( ActionEvent actionEvent ) {
        RefractionContext[] ctx = ImportSession.getContexts();
        try {
            if ( actionEvent.getSource() == cleanNameCheckBox ) {
                reloadTable();
                updateStatus();
                return;
            }
            if ( actionEvent.getSource() == addFilesButton ) {
                addFiles();
                updateStatus();
                return;
            }
            if ( actionEvent.getSource() == clearButton ) {
                // Clearing the list is what empties the table; the following reload rebuilds it
                // from the now-empty list.
                selectedFiles.clear();
                table.row_clear ( true );
                reloadTable();
                tableModel.fireTableStructureChanged();
                updateStatus();
                return;
            }
            if ( actionEvent.getSource() == removeButton ) {
                int[] rows = fileTable.getSelectedRows();
                if ( rows == null )
                    return;
                // Walks selected rows from last to first so earlier removals don't shift later
                // indexes. For rows [1,3], index 3 is removed first, then 1. Because `rows[index]`
                // is a primitive int, `ArrayList.remove(int)` removes by position, not by value.
                int index = rows.length - 1;
                while ( index >= 0 ) {
                    selectedFiles.remove ( rows[index] );
                    index--;
                    if ( ctx == null )
                        return;
                    if ( ctx != null )
                        continue;
                }
                reloadTable();
                updateStatus();
                return;
            }
            if ( actionEvent.getSource() == okButton ) {
                // `dispose` ends the modal wait in the constructor, and the caller then sees
                // `accepted` as true.
                accepted = true;
                dispose();
                return;
            }
            if ( actionEvent.getSource() != cancelButton )
                return;
            dispose();
        } catch ( Exception ex ) {
            ExceptionMonitor.add ( ex );
        }
    }
    /**
     * Holds the 25 UI strings filled in by the static initializer. Every caption and status
     * message above is an index into it.
     */
    private static final String[] labels;

    // Decodes the label strings used by this dialog.
    static {
        // `count` is the next free slot in `decoded`.
        String[] decoded = new String[25];
        int count = 0;
        String source = "";
        int sourceLength = source . length ();
        // Holds the length of the next chunk. After each chunk, the length of the following one is
        // read as a char from `source` at the current position.
        char chunkLength = ',';
        int position = -1;
        outer:
        while ( true ) {
            int key = 13;
            // Steps past the length char, so the chunk starts just after it.
            position++;
            String chunk = source.substring ( position , position + chunkLength );
            // A value of -1 marks the first source, read with key 13. After that source ends, the
            // second one is read with key 98 and mode 0, and finishing it publishes `labels`.
            int mode = -1;
            while ( true ) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while ( true ) {
                    if ( charCount <= index ) {
                        String value = new String ( chars ).intern();
                        switch ( currentMode ) {
                            case 0:
                                decoded[count++] = value;
                                if ( ( position += chunkLength ) < sourceLength ) {
                                    chunkLength = source.charAt ( position );
                                    break;
                                }
                                labels = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ( ( position += chunkLength ) < sourceLength ) {
                                    chunkLength = source.charAt ( position );
                                    continue outer;
                                }
                                // The first source is exhausted: the reader is reset to the second
                                // source with a fixed first chunk length.
                                source = "";
                                sourceLength = source.length();
                                chunkLength = 30;
                                position = -1;
                                break;
                        }
                        key = 98;
                        position++;
                        chunk = source.substring ( position , position + chunkLength );
                        mode = 0;
                        break;
                    }
                    final int mask;
                    // Each char is XORed with the current key combined with one of seven masks
                    // chosen by position modulo 7.
                    switch ( index % 7 ) {
                        case 0:
                            mask = 49;
                            break;
                        case 1:
                            mask = 6;
                            break;
                        case 2:
                            mask = 118;
                            break;
                        case 3:
                            mask = 77;
                            break;
                        case 4:
                            mask = 95;
                            break;
                        case 5:
                            mask = 116;
                            break;
                        default:
                            mask = 67;
                            break;
                    }
                    chars[index] = ( char ) ( chars[index] ^ ( currentKey ^ mask ) );
                    index++;
                }
            }
        }
    }
}
