package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTableExporter;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Modal dialog that lets the user edit a list of column specifications.
 * The dialog maintains a fixed grid of 25 rows; each row picks a source list
 * (database names, key names or trace table columns) and a value from it.
 * <p>
 * The specifications are kept in a file, and on OK the trace table is exported with them.
 */
public class ColumnMappingDialog extends JDialog implements GenericObjectListener.Listener, ActionListener, ITraceTableScannerMonitor {


    /**
     * Container class that holds all the GUI components in a row.
     */
    protected class ColumnRow {
        public JButton removeButton;
        public ComboStringListWrapper nameCombo;
        public ComboStringListWrapper valueCombo;
        public JTextField sizeField;
        public ComboStringListWrapper typeCombo;

        /** Encoded strings, decoded once at class load. */
        private static final String[] ROW_STRINGS;

        static {
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0006';
            int position = -1;
            int key = 39;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 62;
                            break;
                        case 1:
                            mask = 26;
                            break;
                        case 2:
                            mask = 79;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 78;
                            break;
                        case 5:
                            mask = 63;
                            break;
                        default:
                            mask = 60;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                strings[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            ROW_STRINGS = strings;
        }

        protected ColumnRow() {
            removeButton = new JButton(ROW_STRINGS[0]);
            nameCombo = new ComboStringListWrapper(ROW_STRINGS[1]);
            valueCombo = new ComboStringListWrapper();
            sizeField = new JTextField("");
            typeCombo = new ComboStringListWrapper();
        }

        /**
         * Sets the visibility of all components in the row
         * @param visible boolean value
         */
        public void setRowVisible(boolean visible) {
            removeButton.setVisible(visible);
            nameCombo.setVisible(visible);
            valueCombo.setVisible(visible);
            sizeField.setVisible(visible);
            typeCombo.setVisible(visible);
        }

    } // ColumnRow class

    /**
     * Specification of one output column.
     */
    public static class ColumnSpec {
        public String fieldName;
        public String sourceName;
        public int length;
        public DataType dataType;
        public boolean indexed;
        public boolean unique;
        public boolean nullable;
        public boolean primaryKey;
        public int sourceLength;
        public DataType sourceDataType;
        public boolean converted;
        public boolean exported;

        /** Encoded strings, decoded once at class load. */
        private static final String[] SPEC_STRINGS;

        static {
            String[] strings = new String[2];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\u0007';
            int position = -1;
            int key = 90;
            while (true) {
                position++;
                char[] chars = packed.substring(position, position + chunkLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 88;
                            break;
                        case 1:
                            mask = 100;
                            break;
                        case 2:
                            mask = 13;
                            break;
                        case 3:
                            mask = 12;
                            break;
                        case 4:
                            mask = 107;
                            break;
                        case 5:
                            mask = 51;
                            break;
                        default:
                            mask = 90;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                strings[count++] = new String(chars).intern();
                if ((position += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(position);
                    continue;
                }
                break;
            }
            SPEC_STRINGS = strings;
        }

        public ColumnSpec() {
            fieldName = SPEC_STRINGS[1];
            sourceName = SPEC_STRINGS[0];
            length = 73;
            dataType = DataType.Int;
            indexed = false;
            unique = false;
            nullable = false;
            primaryKey = false;
            sourceDataType = DataType.Int;
            converted = false;
            exported = false;
        }
    } // ColumnSpec class

    /** Encoded strings, decoded once at class load. */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[34];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\f';
        int position = -1;
        int key = 39;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 67;
                        break;
                    case 1:
                        mask = 127;
                        break;
                    case 2:
                        mask = 45;
                        break;
                    case 3:
                        mask = 23;
                        break;
                    case 4:
                        mask = 108;
                        break;
                    case 5:
                        mask = 79;
                        break;
                    default:
                        mask = 46;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            // continue with the second packed block, which uses another key
            packed = "";
            packedLength = "".length();
            chunkLength = ' ';
            position = -1;
            key = 45;
            secondPart = true;
        }
        STRINGS = strings;
    }

    /** ArrayList of column specifications */
    public ArrayList<ColumnSpec> columnSpecs = new ArrayList<ColumnSpec>();

    protected ArrayList<ColumnRow> rows = new ArrayList<ColumnRow>();

    // sub-windows
    protected FileSelectWidget pathChooser;
    protected JButton saveButton;
    protected JButton saveAsButton;
    protected JButton openButton;
    protected JTextField filePathField = new JTextField("");
    protected RefractionContext database;
    protected JButton addButton = new JButton(STRINGS[8]);
    protected JButton cancelButton = new JButton(STRINGS[27]);
    protected JButton okButton = new JButton(STRINGS[10]);

    // lists
    protected ArrayList<String> tableNames;   // Names listed from the database
    protected ArrayList<String> keyNames;     // Names listed from the database, for the combo box
    protected ArrayList<String> traceColumns; // Names of all columns in the TraceTable

    public ColumnMappingDialog() {
        super();
    	try {
            database = RefractionContext.current();
            
            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget containerWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // top: output folder chooser
            pathChooser = new FileSelectWidget(true, false, 0, STRINGS[16], this);
            containerWidget.addComponent(pathChooser, 0);

            // middle: definition file path
            LinearLayoutWidget hDown = containerWidget.createHorizontal(0, STRINGS[20], 0);
            hDown.addComponent(filePathField, 10);
            filePathField.setEditable(false);
            saveButton = hDown.createButton(STRINGS[22], this, 0);
            saveAsButton = hDown.createButton(STRINGS[24], this, 0);
            openButton = hDown.createButton(STRINGS[9], this, 0);

            String defPath = SharedApplicationData.singleton().homeDirectory() + "" + STRINGS[3];
            defPath = SharedApplicationData.singleton().getParameterTree().string_get(STRINGS[1], defPath);
            filePathField.setText(defPath);

            String outputFolder = "";
            outputFolder = SharedApplicationData.singleton().getParameterTree().string_get(STRINGS[26], outputFolder);
            pathChooser.setPath(outputFolder);

            // bottom: add, cancel and ok buttons
            hDown = containerWidget.createHorizontal(3, null, 0);
            addButton = hDown.createButton(STRINGS[33], this, 0);
            hDown.addStretch(10);
            cancelButton = hDown.createButton(STRINGS[30], this, 0);
            okButton = hDown.createButton(STRINGS[0], this, 0);

            // the grid contains all the columns, and is put in its own widget
            GridLayoutWidget grid = containerWidget.createGridLayoutWidget(0, "", 0);

            ArrayList<String> typeStrings = new ArrayList<String>();
            typeStrings.add(DataType.Int.Description);
            typeStrings.add(DataType.Short.Description);
            typeStrings.add(DataType.Float.Description);

            ArrayList<String> sourceStrings = new ArrayList<String>();
            sourceStrings.add(STRINGS[23]);
            sourceStrings.add(STRINGS[28]);
            sourceStrings.add(STRINGS[4]);

            int row = 0;
            int COL_X = 0;
            int FIELD_NAME = 1;
            int SRC_Y = 2;
            int SIZE_Z = 3;
            int TYPE = 4;
            grid.addComponent( new JLabel(" "), row, COL_X, 0, 0);
            grid.addComponent( new JLabel(STRINGS[12]), row, FIELD_NAME, 0, 1);
            grid.addComponent( new JLabel(STRINGS[2]),row, SRC_Y, 0, 3);
            grid.addComponent( new JLabel(STRINGS[6]), row, SIZE_Z, 0, 1);
            grid.addComponent( new JLabel(STRINGS[5]), row, TYPE, 0, 1);
            row++;

            // create all rows up front; their visibility follows the number of column specifications
         	for (int i = 0; i < 25; i++) {
                ColumnRow cr = new ColumnRow();
                rows.add(cr);
                grid.addComponent(cr.removeButton, row, COL_X, 0, 0);
                grid.addComponent(cr.nameCombo, row, FIELD_NAME, 0, 1);
                grid.addComponent(cr.valueCombo, row, SRC_Y, 0, 3);
                grid.addComponent(cr.sizeField, row, SIZE_Z, 0, 1);
                grid.addComponent(cr.typeCombo, row, TYPE, 0, 1);

                // receive callbacks from the components, for live editing.

                // size field: applies the typed length
                cr.sizeField.addActionListener(this);

                // remove buttons
                cr.removeButton.addActionListener(this);

                // combo boxes read a list of strings, keep in sync whenever any of the items change
                cr.nameCombo.listener().addListener(this);
                cr.valueCombo.listener().addListener(this);
                cr.typeCombo.listener().addListener(this);

                cr.nameCombo.setStringArray(sourceStrings);
                cr.typeCombo.setStringArray(typeStrings);

                row++;
            }

            hDown = containerWidget.createVertical(3, null, 10);

            
            // initial setup complete, put the layout widget into the frame
            this.getContentPane().add(containerWidget, STRINGS[17]);

        	Tools_FontChanger.changeSizeOfFont(containerWidget, -2, null, true);

        	this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            this.pack();
            // increase the size
            this.setSize(this.getWidth() + 300, 600);
            this.setTitle(STRINGS[32]);
            // center in the whole screen
            this.setLocationRelativeTo(null);

            readColumnsFile();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    } // constructor


    /** Refreshes the choice lists and the rows, then shows the dialog. */
    public void showDialog() {
        try {
            database = RefractionContext.current();

            // a required parameter must be present before the dialog can be used
            if (!database.hasParameter(STRINGS[19])) {
            	JOptionPane.showMessageDialog(null, STRINGS[21], "", JOptionPane.ERROR_MESSAGE);
            	return;
            }

            // restore all the possible mapping choices that come from the database or traces
            keyNames = getConnection().listNames(STRINGS[13]);
            tableNames = getConnection().listNames(STRINGS[11]);
        	traceColumns = this.database.data().traceTable().columns();

        	refreshAllChoices();

            fillRowsFromColumns();

            this.setVisible(true);
            this.requestFocus();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // showDialog()


    /** Prints the scan progress to the console. */
    @Override
    public void setPercentDone(double p) {
    	try {
            System.out.println(STRINGS[31] + p);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    /** Stub method that satisfies the interface */
    public void setMessage(String message) {
    }


    /**
     * Control widget visibilty, based on number of items in the columnSpecs list. An item that is
     * not in the list has a widget set invisible.
     */
    public void updateRowVisibility() {
    	try {
            int rowCount = columnSpecs.size();
            for (int cs = 0; cs < rows.size(); cs++) {
            	ColumnRow row = rows.get(cs);
            	row.setRowVisible(cs < rowCount);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // updateRowVisibility()


    /**
     * Refresh the lists of choices for every column row. The lists that come from the database
     * or trace table might change as the user selects from the schema.
     */
    protected void refreshAllChoices() {
        try {
            for(ColumnRow row : rows) {
            		setChoicesFor(row.nameCombo, row.valueCombo);
            }            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // refreshAllChoices()

    /**
     * Populate a "value" combo box based on a new selection in a "name" combo box. Three
     * cases are possible:
     * <li>tableNames list</li>
     * <li>keyNames list</li>
     * <li>list of column names from the TraceTable</li>
     * @param name The column name combo box for this row
     * @param value The source combo box for this row
     */
    protected void setChoicesFor(ComboStringListWrapper name, ComboStringListWrapper value) {
        try {
            String columnName = name.getSelectedString();

            if (columnName.equalsIgnoreCase(STRINGS[23]))
                value.setStringArray(tableNames);
            else if (columnName.equalsIgnoreCase(STRINGS[28]))
                value.setStringArray(keyNames);
            else
                value.setStringArray(traceColumns);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // setChoicesFor()


    /**
     * Gets the database of the current RefractionContext.
     *
     * @return Database or null.
     */
    protected Database getConnection() {
        try {
        	RefractionContext dbStuff = RefractionContext.current();
            return dbStuff.database();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
    

    /**
     * Saves all column rows to the columnSpecs list of column specifications.
     */
    protected void copyRowsToColumns() {
        try {
            for (int sp = 0; sp < columnSpecs.size(); sp++) {
                ColumnRow cr = rows.get(sp);
                ColumnSpec cs = columnSpecs.get(sp);

                cs.fieldName = cr.nameCombo.getSelectedString();
                cs.sourceName = cr.valueCombo.getSelectedString();
                try { cs.length = Integer.parseInt(cr.sizeField.getText()); } catch (Exception e) { cs.length = -9999; }
                cs.dataType = DataType.typeFromDescription(cr.typeCombo.getSelectedString());
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // copyRowsToColumns()

    /**
     * Populates the rows from the column specifications.
     */
    protected void fillRowsFromColumns() {
        try {
            for (int i = 0; i < columnSpecs.size(); i++) {
            	ColumnRow cr = rows.get(i);

                // set combobox values, note that order matters, because the value combo depends on the name combo
            	cr.nameCombo.setPreferredSelected(columnSpecs.get(i).fieldName);
                setChoicesFor(cr.nameCombo, cr.valueCombo);
                cr.valueCombo.setPreferredSelected(columnSpecs.get(i).sourceName);

                cr.typeCombo.setPreferredSelected(columnSpecs.get(i).dataType.Description);
                cr.sizeField.setText(Integer.toString(columnSpecs.get(i).length));
            }
            updateRowVisibility();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // fillRowsFromColumns()

    /**
     * Saves the current column specifications to the file shown in the file path field:
     * a header line, then one line per specification.
     */
    protected void writeColumnsFile() {
        try {
            BufferedWriter fw = new BufferedWriter(new FileWriter(filePathField.getText()));
            String line = String.format(STRINGS[18], columnSpecs.size(), 4);
            fw.write(line); fw.newLine();

            for (int i = 0; i < columnSpecs.size(); i++) {
            	ColumnSpec cs = columnSpecs.get(i);
                line = String.format(STRINGS[14], cs.fieldName, cs.sourceName, cs.length, cs.dataType.Description);
                fw.write(line); fw.newLine();
            }
            fw.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // writeColumnsFile()

    /**
     * Reads the internal columnSpecs representation from a data file saved on disk.
     */
    protected void readColumnsFile() {
        try {
        	columnSpecs.clear();            
            if (!Tools_FileSystem.exists_file(filePathField.getText())) {
            	// no file yet: show the empty list and save a default file
            	fillRowsFromColumns();
                writeColumnsFile();
                return;
            }

            BufferedReader br = new BufferedReader(new FileReader(filePathField.getText()));
            String line = br.readLine();
            ArrayList<String> tokens = Tools_Strings.tokenizer_improved(line, ',');
            int recordCount = Integer.parseInt(tokens.get(0));
            // the second header field must be a number, but its value is not used
            Integer.parseInt(tokens.get(1));

            for (int i = 0; i < recordCount; i++) {
                line = br.readLine();
                tokens = Tools_Strings.tokenizer_improved(line, ',');
                ColumnSpec cs = new ColumnSpec();
                cs.fieldName = tokens.get(0);
                cs.sourceName = tokens.get(1);
                cs.length = Integer.parseInt(tokens.get(2));
                cs.dataType = DataType.typeFromDescription(tokens.get(3));
                columnSpecs.add(cs);                
            }
            br.close();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // refresh and rewrite even when reading failed part way
        try {
            fillRowsFromColumns();
            writeColumnsFile();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // readColumnsFile()

    /** Exports the trace table
     * <li>From traces given in the trace table
     * <li>Using format specifications from the columnSpecs list
     * into the folder chosen in the path chooser.
     */
    protected void exportTraceTable() {
        try {
            String outputDir = pathChooser.getPath();
            if (!Tools_FileSystem.exists_path(outputDir)) {
            	JOptionPane.showMessageDialog(null, STRINGS[15], "", JOptionPane.ERROR_MESSAGE);
            	return;
            }
            // remember the folder for the next time a user opens this dialog
            SharedApplicationData.singleton().getParameterTree().string_put(STRINGS[29], outputDir);

            SharedApplicationData.singleton().saveParameterTree();
            TraceTableExporter exporter = new TraceTableExporter(outputDir, columnSpecs);
            exporter.export(database.data().traceTable(), this);
            
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    } // exportTraceTable()

    /**
     * Receives callbacks from components that have changed, such as combo boxes
     * that affect the source of information.
     */
    @Override
    public void handleGenericObjectListener(Object src, Object arg) {
        try {
            // update combobox, source name, and data type items   
            for (int i = 0; i < rows.size(); i++) {
            	ColumnRow cr = rows.get(i);
                if (src == cr.nameCombo) {
                    setChoicesFor(cr.nameCombo, cr.valueCombo);  // this must be called first
                    columnSpecs.get(i).fieldName = cr.nameCombo.getSelectedString();
                    columnSpecs.get(i).sourceName = cr.valueCombo.getSelectedString();
                }
                if (src == cr.valueCombo) {
                    columnSpecs.get(i).sourceName = cr.valueCombo.getSelectedString();
                }
                if (src == cr.typeCombo) {
                    columnSpecs.get(i).dataType = DataType.typeFromDescription(cr.typeCombo.getSelectedString());
                }
            } // for -- rows
            writeColumnsFile();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handles the file buttons, the remove buttons and size fields of the rows,
     * and the add, OK and cancel buttons.
     * @param event ActionEvent instance
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            if (event.getSource() == saveButton) {
                writeColumnsFile();
                return;
            }
            if (event.getSource() == saveAsButton) {
                String fileName = Tools_Chooser.getSaveFileName(STRINGS[25]);
                if (fileName == null)
                    return;
                filePathField.setText(fileName);
                writeColumnsFile();
                SharedApplicationData.singleton().getParameterTree().string_put(STRINGS[7], fileName);
                SharedApplicationData.singleton().saveParameterTree();
            }

            if (event.getSource() == openButton) {
                String fileName = Tools_Chooser.getFileName(); 
                if (fileName == null)
                    return;
                filePathField.setText(fileName);
                readColumnsFile();
                SharedApplicationData.singleton().getParameterTree().string_put(STRINGS[7], fileName);
                SharedApplicationData.singleton().saveParameterTree();
            }


            for (int row = 0; row < rows.size(); row++) {
                ColumnRow cr = rows.get(row);
                if (event.getSource() == cr.removeButton) {
                    columnSpecs.remove(row);
                    writeColumnsFile();
                    fillRowsFromColumns();
                    break;
                }
            }
            for (int row = 0; row < rows.size(); row++) {
            	ColumnRow cr = rows.get(row);
                if (event.getSource() == cr.sizeField) {
                    columnSpecs.get(row).length = Integer.parseInt(cr.sizeField.getText());
                    writeColumnsFile();
                    return;
                }
            }
            if (event.getSource() == addButton) {
            	columnSpecs.add(new ColumnSpec());
                writeColumnsFile();
                fillRowsFromColumns();
                return;
            }

            if (event.getSource() == okButton) {
                exportTraceTable();
                dispose();
                return;
            }
            if (event.getSource() == cancelButton) {
                dispose();
            }
        } catch (Exception ex) {
        	ExceptionMonitor.add(ex);
        }
    } // actionPerformed()

}
