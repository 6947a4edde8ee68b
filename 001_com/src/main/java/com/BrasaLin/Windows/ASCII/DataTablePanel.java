package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;

public class DataTablePanel extends JSplitPane implements ApplicationFrame, GenericObjectListener.Listener, ActionListener, ApplicationFrame2 {

    protected SelectionPanel      queryPanel              ;
    protected JTabbedPane         tabs                  = new JTabbedPane();
    protected Table_Abstract      table                 = null;  // The table of data
    protected JTable              dataTable             = new JTable();
    protected JButton             queryButton           ;
    protected JLabel              statusLabel           = new JLabel("",SwingConstants.CENTER);
    protected JButton             addColumnButton       ;
    protected JTextField          columnNameField       = new JTextField(stringTable[8]);
    protected ParameterTree       settings              = new ParameterTree();
    protected String              settingsPath          ;
    protected ParameterBinder     sharedState           = new ParameterBinder();
    protected int                 pageNumber            = 1;
    protected boolean             dirty                 = false;
    protected double              tolerance             = 0.001;



    @Override public String              getTitle() { return stringTable[3]; }
    @Override public String              getSubtitle() { return stringTable[18]; }
    @Override public String              getDescription() { return stringTable[11]; }
    @Override public boolean             allowsClose() { return false; }




    /**
     * Constructor
     */
    public DataTablePanel()
    {
        super(JSplitPane.HORIZONTAL_SPLIT);
        try {
            queryPanel = new SelectionPanel(true, true, null);

            queryPanel.getObjectListener().addListener(this);

            // Set up the data page
            this.setLeftComponent(createSidebar());
            this.setRightComponent(createTabs());

            // Adjust the text size
            Tools_FontChanger.changeSizeOfFont(
                this,
                -2,
                null,
                true
            );

            queryPanel.getObjectListener().addListener(this);

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Gets the page number
     */
    @Override public int getPageNumber() { return pageNumber; }



    /**
     * Sets the page number and loads the settings of that page
     */
    @Override
    public void setPageNumber(int number)
    {
        pageNumber = number;

        try {
            @SuppressWarnings("MismatchedReadAndWriteOfArray")
            String[] stringTable = DataTablePanel.stringTable;

            RefractionModel2 model = RefractionModel2.getInstance();

            settingsPath = model.getSettingsFolder() +
                stringTable[23] + Integer.toString(pageNumber) + stringTable[4];

            settings.read(settingsPath);

            String s = settings.string_get(stringTable[12], "");
            queryPanel.setQueryText(s);
            queryPanel.getColumnSelector().setQueryText(s);
            int startRow = settings.int_get(stringTable[6], 1);
            queryPanel.setStartRow(startRow);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Creates the sidebar to the left of the main window
     */
    protected JComponent createSidebar()
    {
        try {
            return queryPanel.getSidebar();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }



    /**
     * Creates the tabs in the right hand side of the application
     */
    protected JComponent createTabs()
    {
        try {
            @SuppressWarnings("MismatchedReadAndWriteOfArray")
            String[] stringTable = DataTablePanel.stringTable;

            // Query page
            tabs.addTab(stringTable[24], queryPanel.getQueryPage());

            // Data Table page
            tabs.addTab(stringTable[9], createDataPage());

            return tabs;

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }



    /**
     * Creates the data table page
     * @return the component holding the data table and its controls
     */
    protected JComponent createDataPage()
    {
        try {
            LinearLayoutWidget content = LinearLayoutWidget.vert(
                    3, null);

            LinearLayoutWidget row;
            row = content.createHorizontal(
                    3, null,
                    0);

            queryButton = row.createButton(stringTable[22], this,
                    0);
            row.addComponent( statusLabel,
                    10);
            content.addComponent(new JScrollPane(dataTable),
                    10);
            dataTable.setGridColor(Color.LIGHT_GRAY);
            dataTable.setShowGrid(true);

            row = content.createHorizontal(3,
                    null,
                    0);
            addColumnButton = row.createButton(stringTable[20], this,
                    0);
            row.addComponent(new JLabel(stringTable[15]),
                    0);
            row.addComponent(columnNameField,
                    1);
            row.addStretch(8);

            clearTable();

            return content;

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }


    
    /**
     * Refresh the table
     */
    protected void refreshTable()
    {
        @SuppressWarnings("MismatchedReadAndWriteOfArray")
        String[] stringTable = DataTablePanel.stringTable;

        try {
            // Clean up everything just in case
            clearTable();

            ArrayList<String> names;

            ArrayList<String> filePaths = queryPanel.getLineList().getLines();

            if(filePaths.size() < 1) {
                statusLabel.setText(stringTable[16]);
                statusLabel.setForeground(Color.red);
                return;
            }

            names = queryPanel.getLineList().getLines();

            if(queryPanel.getColumnSelector().getColumns().size() < 1) {
                statusLabel.setText(stringTable[2]);
                statusLabel.setForeground(Color.red);
                return;
            }

            table = new Table_Memory();
            String name;
            if(!queryPanel.getColumnSelector().createColumns(table)) {
                table = null;
                statusLabel.setText(stringTable[21]);
                statusLabel.setForeground(Color.red);
                return;
            }

            for(int row = Math.max(queryPanel.getStartRow() - 1, 0); row < names.size(); row++) {
                name = names.get(row);

                if(name.isEmpty()) continue;

                // Populate the table
                queryPanel.getColumnSelector().parseLine(table, name);
            }
            
            // Nothing?
            if(table.row_count() < 1) {
                table = null;
                statusLabel.setText(stringTable[14]);
                statusLabel.setForeground(Color.red);
                return;
            }

            statusLabel.setText(stringTable[1] +
                Integer.toString(table.row_count()) + stringTable[10]);
            statusLabel.setForeground(Color.blue);

            // Update the view
            dataTable.setModel(new TableModelAdapter(table));

            // Update controls
            addColumnButton.setEnabled(true);

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Adds a new column
     */
    protected void addColumn()
    {
        @SuppressWarnings("MismatchedReadAndWriteOfArray")
        String[] stringTable = DataTablePanel.stringTable;
        
        try {
            if(table == null) {
                clearTable();
                return;
            }

            String columnName = columnNameField.getText();

            // Force our normal column name rules
            columnName = Tools_Strings.removeSpace(columnName);
            columnName = Tools_Strings.removeCrap(columnName);
            columnName = Tools_Strings.removeMostSpecialChars(columnName);
            columnNameField.setText(columnName);

            // Show warning about no name
            if(columnName.length() < 2) {
                JOptionPane.showMessageDialog(
                        null,
                        stringTable[0],
                        stringTable[5],
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            RefractionModel2 model = RefractionModel2.getInstance();
            DatabaseConnection db = model.getDatabase();

            // Show warning about the name already existing
            if(db.tableExists(columnName)) {
                JOptionPane.showMessageDialog(
                        null,
                        stringTable[19],
                        stringTable[17],
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            table.setName(columnName);
            String temporaryName = columnName + stringTable[13];
            int column = table.column_append(temporaryName, DataType.Int);
            
            for(int row = 0; row < table.row_count(); row++) {
                table.putInt(row, column, 1000 + row);
            }

            db.createTable(table);
            db.insertRows(table, 0);
            
            refreshTable();

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Clears the table and resets the controls
     */
    protected void clearTable()
    {
        try {
            this.statusLabel.setText(" ");
            this.dataTable.setModel(new DefaultTableModel());
            table = null;
            addColumnButton.setEnabled(false);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    

    /**
     * Passes the entered query text to the column selector
     */
    protected void addSelectedItem()
    {
        try {
            String text = queryPanel.getQueryText();

            if(text.isEmpty()) return;

            queryPanel.getColumnSelector().applyQueryText(text);

            queryPanel.getLineList().refresh();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    /**
     * Handles action events
     */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        try {
            if(event.getSource() == addColumnButton) {
                addColumn();
                return;
            }

            if(event.getSource() != queryButton) return;

            // Do the data table
            refreshTable();

        } catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    

    /**
     * Selection changes are not handled here
     */
    public void onSelectionChanged(DataSource dataSource, int firstRow, int lastRow) {}
    

    
    /**
     * Saves the current settings
     */
    protected void saveSettings()
    {
        try {
            @SuppressWarnings("MismatchedReadAndWriteOfArray")
            String[] stringTable = DataTablePanel.stringTable;

            settings.string_put(stringTable[7], queryPanel.getQueryText());
            settings.save(settingsPath);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    

    /**
     * Saves the settings when the query panel reports a change
     */
    @Override
    public void handleGenericObjectListener(
        Object source,
        Object data)
    {
        try {
            if(source != queryPanel) return;

            saveSettings();

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }



    private static final String[] stringTable;

    // Decodes the string table
    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        char chunkLength = '\u0014';
        int position = -1;
        outer: while (true) {
            int key = 102;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 73;
                            break;
                        case 1:
                            mask = 7;
                            break;
                        case 2:
                            mask = 27;
                            break;
                        case 3:
                            mask = 48;
                            break;
                        case 4:
                            mask = 62;
                            break;
                        case 5:
                            mask = 125;
                            break;
                        default:
                            mask = 67;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (mode) {
                    case 0:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            break;
                        }
                        stringTable = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((position += chunkLength) < dataLength) {
                            chunkLength = data.charAt(position);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\u0006';
                        position = -1;
                        break;
                }
                key = 26;
                position++;
                chunk = data.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }
}
