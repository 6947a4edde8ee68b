package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Plugins.IPlugin;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Polygon;
import com.BrasaLin.Windows.Refraction.Database.InterpolateValuesDialog;
import com.BrasaLin.Windows.Refraction.Database.SetValueUsingPolygon;
import com.BrasaLin.Windows.Refraction.Database.SmoothDialog;
import com.BrasaLin.Windows.Refraction.Database.SmoothValueUsingPolygonDialog;
import com.BrasaLin.Windows.Refraction.Database.ThreePointDialog;
import com.BrasaLin.Windows.Refraction.Database.ZeroMeanDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.PopupMenuButton;
import com.BrasaLin.Windows.Shared.ScrollTable;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;


/**
 * The widget implements all of these listener interfaces itself, so every button, checkbox, text
 * field, combo, popup and message source registers this same object, and the handlers below
 * dispatch on the event source, the popup text or the message type.
 */
public class ElementTableBaseWidget extends JSplitPane implements ActionListener, ListSelectionListener,
                                                                  ItemListener, Messenger.Listener, PopupMenuButton.Listener,
                                                                  SqlStatementSelectorButton.Listener, GenericObjectListener.Listener,
                                                                  MouseListener
{
    /**
     * Used in generated SQL, in the Shot/Receiver checks that filter messages (compared
     * case-insensitively) and in the name of the history file.
     */
    protected String             m_tableName;
    /**
     * Derived in the constructor as the table name plus "ID", e.g. "Shot" gives "ShotID"; select,
     * valueChanged and runQuery need this column to map grid rows to IDs.
     */
    protected String             m_IdColumnName;
    /**
     * Set by reloadListOfColumns when the column list contains the ID column under any letter
     * case; selArray only appends the ID column when this is true.
     */
    protected boolean            m_tableHasIdColumn       = false;
    protected boolean            m_tableHasKilledColumn   = false;
    /**
     * Column names in the same order as the entries of m_visibleColumnsList, so an index from that
     * JList indexes this list directly; replaced on every reload.
     */
    protected ArrayList<String>  m_columnNameList         = null;
    /**
     * Decides which extra column-modification options createLeftWidget adds and which popup
     * branches in handlePopupMenuButton are allowed to run.
     */
    protected DatabaseEnum       m_whichDatabase;

    protected IDatabaseConnection              m_db;
    /**
     * Column names for the query; buildQueryStatement replaces it from the list selection, and
     * mousePressed appends upper-cased names to it.
     */
    protected ArrayList<String>                m_selectedNameList   = new ArrayList<String>();
    
    protected JButton                          m_reloadColumnsButton;
    protected JButton                          m_selectAllButton;
    protected JList                            m_visibleColumnsList = new JList<String>();
    protected JCheckBox                        m_chkDescPrimary = new JCheckBox("Descend");
    protected JCheckBox                        m_chkDescSecondary = new JCheckBox("Descend");
    protected JCheckBox                        m_chkOrderPrimary = new JCheckBox("Use");
    protected JCheckBox                        m_chkOrderSecondary = new JCheckBox("Use");
    protected ComboStringListWrapper           m_comboSortPrimary = new ComboStringListWrapper();
    protected ComboStringListWrapper           m_comboSortSecondary = new ComboStringListWrapper();
    protected JCheckBox                        m_chkFiltPrimary = new JCheckBox("Use");
    protected JCheckBox                        m_chkFiltSecondary = new JCheckBox("Use");
    protected ComboStringListWrapper           m_comboFiltPrimary = new ComboStringListWrapper();
    protected ComboStringListWrapper           m_comboFiltSecondary = new ComboStringListWrapper();
    protected JTextField                       m_txtFiltMinPrimary = new JTextField("0");
    protected JTextField                       m_txtFiltMaxPrimary = new JTextField("0");
    protected JTextField                       m_txtFiltMinSecondary = new JTextField("0");
    protected JTextField                       m_txtFiltMaxSecondary = new JTextField("0");
    protected JButton                          m_deleteColumnButton;
    protected JButton                          m_addColumnButton;
    protected JButton                          m_changeKilledButton;
    /**
     * Its option labels are the m_mod strings below, and handlePopupMenuButton compares the
     * clicked text with those same strings, so each label is also its dispatch key and changing
     * one changes both.
     */
    protected PopupMenuButton                  m_columnModPopup;
    protected String                           m_modSetPolygonFlag = "Flag shots and receivers inside polygon";
    protected String                           m_modColumnMath = "Open column math dialog";
    protected String                           m_modThreePoint = "Define plane using three points";
    protected String                           m_modSmooth = "Apply spatial smoother";
    protected String                           m_modSmoothElevation = "Smooth surface elevation";
    protected String                           m_modVersionCopy = "Copy data between versions";
    protected String                           m_modInterpolate = "Interpolate bad values";
    protected String                           m_modSetValueInsidePolygon = "Set value inside polygon";
    protected String                           m_modSmoothValueInsidePolygon = "Smooth value inside polygon";
    protected String                           m_modImportedData_Spatial = "Use data in an imported table (X,Y coords)";
    protected String                           m_modImportedData_LPI     = "Use data in an imported table (Line/Point/Index)";
    protected String                           m_modImportedData_OneKey  = "Use data in an imported table (use single identifier, such as FFID)";
    protected String                           m_modZeroMean = "Convert column to zero mean";
    protected String                           m_modSpatialModifyImportedDataUsingShotRec = "Modify using data in shot/receiver tables";
    protected String                           m_modImportLinePoint = "Import CSV file, overwrite delay time fields";
    protected PopupMenuButton                  m_importOtherProjectPopup;
    protected String                           m_importOtherProject_Coords = "Import data from another project using coordinates";
    protected PopupMenuButton                  m_exportPopup;
    protected String                           m_exportSelectedCSV = "Export selected data, CSV format";
    protected String                           m_exportSelectedColumn = "Export selected data, column-delimited format";
    /**
     * Created in createRightWidget; the constructor needs it to exist before it attaches the
     * selection and header listeners.
     */
    protected ScrollTable                      m_scrollTable;
    /**
     * Holds the SQL that runQuery executes; buildQueryStatement overwrites it after each control
     * change, while the saved-SQL selector, the history dialog and typing set it directly.
     */
    protected JTextField                       m_selectSqlText = new JTextField("");
    protected JButton                          m_runQueryButton;
    protected JButton                          m_oldQueriesButton;
    protected JButton                          m_saveSqlButton;
    protected SqlStatementSelectorButton       m_selectorButton;
    protected JLabel                           m_resultsLabel;
    /**
     * Replaced in createRightWidget by a label placed in the button row, so the label on screen is
     * the one created there.
     */
    protected JLabel                           m_statusLabel         = new JLabel("");

    /**
     * Result of the last runQuery; null until a query returns rows. Export, select, header-click
     * sorting and the CSV import all work on this table.
     */
    protected Table_Abstract                   m_table               = null;
    /**
     * Grid model wrapping m_table; select compares its row count with m_table to confirm the grid
     * still shows that table.
     */
    protected Table_SimpleModel                m_model               = null;
    /**
     * ID of the row behind the kill/resurrect button; -9999 while no row is selected, and
     * actionPerformed only acts on it when it is zero or above.
     */
    protected int                              m_selectedID          = -9999;

    //*****************************************************************************************
    //Constructor
    //*****************************************************************************************
    public ElementTableBaseWidget(IDatabaseConnection db, String tableName, DatabaseEnum whichDatabase)
    {
        // Column panel on the left, query controls and result grid on the right.
        super(JSplitPane.HORIZONTAL_SPLIT);
        try
        {
            m_db = db;
            m_whichDatabase = whichDatabase;
            m_tableName = tableName;
            m_IdColumnName = m_tableName + "ID";
            // The left side must exist before reloadListOfColumns fills its JList, and the right
            // side creates m_scrollTable and m_selectSqlText, which the following lines and
            // buildQueryStatement use.
            setLeftComponent(createLeftWidget());
            setRightComponent(createRightWidget());
            // Fills the column list and the four combos and writes a default SELECT * query into
            // the text field without running it, so the grid starts empty.
            reloadListOfColumns();
            // Single selection keeps m_selectedID and the kill/resurrect button tied to one row.
            m_scrollTable.table().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            m_scrollTable.table().getSelectionModel().addListSelectionListener(this);
            JTableHeader header = m_scrollTable.table().getTableHeader();
            // Reordering is off so that the view column index found in mouseClicked equals the
            // column index in m_table.
            header.setReorderingAllowed(false);
            header.addMouseListener(this);
            // Registers for application-wide messages, which arrive in handleMessenger.
            Messenger.singleton().addListener(this);

            // Loads this table's query history from the project folder; needs m_tableName, set
            // above.
            readOldQueries();
        }
        catch (Exception ex)
        {
            // A failure here leaves a partly built widget; the error is only logged.
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //handleGenericObjectListener()
    //*****************************************************************************************
    @Override
    public void handleGenericObjectListener(Object sender, Object data)
    {
        try
        {
            // Called when a sort or filter combo wrapper reports a new choice (registered in
            // createRightWidget), so the SQL text is rebuilt but not run.
            buildQueryStatement();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //handleMessenger()
    //*****************************************************************************************
    @Override
    public void handleMessenger(Messenger.Message message, Object sender, Object data)
    {
        try
        {
            // Version and column changes make both the column list and the shown rows out of date,
            // so the list is reloaded and the grid emptied; the user has to run a query again.
            if (message == Messenger.Message.ProjectVersionChanged ||
                message == Messenger.Message.ColumnsModified)
            {
                reloadListOfColumns();
                // With an empty DefaultTableModel in the grid, select returns early until runQuery
                // installs a Table_SimpleModel again.
                m_scrollTable.table().setModel(new DefaultTableModel());
                return;
            }

            // Shot and trace selections move the highlight in a Shot table to the shot ID held by
            // Messenger; widgets for other tables ignore them.
            if (message == Messenger.Message.ShotSelected && m_tableName.equalsIgnoreCase("Shot"))
            {
                select(Messenger.shotID());
                return;
            }

            if (message == Messenger.Message.TraceSelected && m_tableName.equalsIgnoreCase("Shot"))
            {
                select(Messenger.shotID());
                return;
            }

            // Receiver tables follow receiver and trace selections in the same way, using the
            // receiver ID held by Messenger.
            if (message == Messenger.Message.ReceiverSelected && m_tableName.equalsIgnoreCase("Receiver"))
            {
                select(Messenger.receiverID());
                return;
            }

            if (message == Messenger.Message.TraceSelected && m_tableName.equalsIgnoreCase("Receiver"))
            {
                select(Messenger.receiverID());
                return;
            }

            // Kill, geometry and polarity changes alter stored rows, so the current SQL text is
            // run again to refresh the grid; any other message falls through with no effect.
            boolean reload = message == Messenger.Message.ShotKilled ||
                             message == Messenger.Message.ReceiverKilled ||
                             message == Messenger.Message.ShotGeometryChanged ||
                             message == Messenger.Message.ReceiverGeometryChanged ||
                             message == Messenger.Message.ShotPolarityFlipped ||
                             message == Messenger.Message.ReceiverPolarityFlipped;
            if (reload)
            {
                runQuery();
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //handleSqlButton()
    //*****************************************************************************************
    @Override
    public void handleSqlButton(SqlStatementSelectorButton button, String text)
    {
        try
        {
            // Saved statements use the token TABLENAME; the text is upper-cased first so the
            // replacement matches however it was stored, e.g. "select * from tablename" becomes
            // "SELECT * FROM SHOT" in a Shot widget. For other table names the token stays in the
            // text.
            text = text.toUpperCase();
            if (m_tableName.equalsIgnoreCase("Shot"))
            {
                text = text.replaceAll("TABLENAME", "SHOT");
            }
            if (m_tableName.equalsIgnoreCase("Receiver"))
            {
                text = text.replaceAll("TABLENAME", "RECEIVER");
            }

            m_selectSqlText.setText(text);
            // Unlike control changes, a chosen saved statement runs at once.
            runQuery();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //select()
    //*****************************************************************************************
    protected void select(int id)
    {
        // Highlights the grid row whose ID column equals id, scrolls to it and enables
        // kill/resurrect; every early return leaves the button disabled and m_selectedID at -9999.
        try
        {
            m_changeKilledButton.setEnabled(false);
            // Reset before any check so a failed lookup never leaves the previous ID active.
            m_selectedID = -9999;
            if (m_table == null)
            {
                return;
            }

            if (!m_table.column_exists(m_IdColumnName))
            {
                return;
            }

            JTable table = m_scrollTable.table();
            // After a column reload, or at the start of runQuery, the grid holds an empty
            // DefaultTableModel whose rows do not correspond to m_table.
            if ((table.getModel() instanceof Table_SimpleModel) == false)
            {
                return;
            }
            // Row r of m_table is used directly as the grid row below, which needs both to hold
            // the same number of rows.
            if (m_model.getRowCount() != m_table.row_count())
            {
                return;
            }

            int index = m_table.column_indexOfColumn(m_IdColumnName);
            int selRow = -999;
            // Linear scan that stops at the first match, so with duplicate IDs the earliest row
            // wins, e.g. IDs [5, 9, 9] and id 9 give selRow 1.
            for (int r = 0; r < m_table.row_count() && selRow < 0; r++)
            {
                int tempID = m_table.getInt(r, index);
                if (tempID == id)
                {
                    selRow = r;
                }
            }
            if (selRow < 0)
            {
                return;
            }

            m_selectedID = id;
            // Changing the grid selection fires valueChanged on this widget, which broadcasts the
            // row's ID through Messenger.
            table.setRowSelectionInterval(selRow, selRow);
            // The rectangle of the first cell is enough to scroll the row into view.
            Rectangle rect = table.getCellRect(selRow, 0, true);
            table.scrollRectToVisible(rect);
            m_changeKilledButton.setEnabled(true);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //**********************************************************************************************
    //database
    //**********************************************************************************************
    protected IDatabaseConnection database()
    {
        try
        {
            // Every database call in this class goes through here; it returns the connection
            // passed to the constructor.
            return m_db;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //**********************************************************************************************
    //createRightWidget()
    //**********************************************************************************************
    protected JComponent createRightWidget()
    {
        try
        {
            // Builds, top to bottom: the sort and filter grids side by side, the SQL text row, the
            // button row with the result and status labels, and the result grid.
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            LinearLayoutWidget sortAndFilt = w.createHorizontal(0, null, 0);

            GridLayoutWidget sortGrid = sortAndFilt.createGridLayoutWidget(0, "Sorting options", 5);
            // Each sort row pairs a column combo with a Use checkbox and a Descend checkbox;
            // buildQueryStatement reads them in that pairing.
            sortGrid.addSimple(0, new JLabel("Primary"), m_comboSortPrimary, m_chkOrderPrimary, m_chkDescPrimary, 0, 10, 0, 0);
            sortGrid.addSimple(1, new JLabel("Secondary"), m_comboSortSecondary, m_chkOrderSecondary, m_chkDescSecondary, 0, 10, 0, 0);
            // Checkbox clicks go to actionPerformed, which only rebuilds the SQL text.
            m_chkOrderPrimary.addActionListener(this);
            m_chkOrderSecondary.addActionListener(this);
            m_chkDescPrimary.addActionListener(this);
            m_chkDescSecondary.addActionListener(this);
            // Combo changes come through the wrapper's listener into handleGenericObjectListener.
            m_comboSortPrimary.listener().addListener(this);
            m_comboSortSecondary.listener().addListener(this);

            GridLayoutWidget filtGrid = sortAndFilt.createGridLayoutWidget(0, "Filtering options", 9);
            filtGrid.addSimple(0, new JLabel("Column:"), new JLabel(" "), new JLabel("Minimum"), new JLabel("Maximum"), 10, 0, 6, 6);
            // Primary and secondary filter rows; buildWhere turns each into an inclusive range
            // from Minimum to Maximum on the chosen column.
            filtGrid.addSimple(1, m_comboFiltPrimary, m_chkFiltPrimary, m_txtFiltMinPrimary, m_txtFiltMaxPrimary, 10, 0, 6, 6);
            filtGrid.addSimple(2, m_comboFiltSecondary, m_chkFiltSecondary, m_txtFiltMinSecondary, m_txtFiltMaxSecondary, 10, 0, 6, 6);
            m_chkFiltPrimary.addActionListener(this);
            m_chkFiltSecondary.addActionListener(this);
            // A JTextField fires its action event on Enter, so a typed bound only reaches the SQL
            // text after Enter is pressed.
            m_txtFiltMinPrimary.addActionListener(this);
            m_txtFiltMinSecondary.addActionListener(this);
            m_txtFiltMaxPrimary.addActionListener(this);
            m_txtFiltMaxSecondary.addActionListener(this);
            m_comboFiltPrimary.listener().addListener(this);
            m_comboFiltSecondary.listener().addListener(this);

            LinearLayoutWidget top = w.createVertical(0, null, 0);

            LinearLayoutWidget query = top.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            query.addComponent(m_selectSqlText, 10);
            // Enter in the SQL field runs it through actionPerformed, the same as the Run query
            // button.
            m_selectSqlText.addActionListener(this);
            m_runQueryButton = query.createButton("Run query", this, 0);

            LinearLayoutWidget button = top.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            // The selector offers SQL statements saved earlier; the chosen text arrives in
            // handleSqlButton.
            m_selectorButton = new SqlStatementSelectorButton("Select", "Open saved SQL statement", this);
            button.addComponent(m_selectorButton, 0);
            m_saveSqlButton = button.createButton("Save current query", this, 0);
            m_oldQueriesButton = button.createButton("Prior queries dialog...", this, 0);
            m_resultsLabel = button.createLabel("", 2, 10);
            // runQuery writes the warning about a missing ID column into this label.
            m_statusLabel = button.createLabel("", 4, 10);

            Tools_FontChanger.changeSizeOfFont(sortAndFilt, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(top, -2, null, true);
            Tools_FontChanger.changeSizeOfFont(m_statusLabel, 2);

            m_scrollTable = new ScrollTable();
            w.addComponent(m_scrollTable, 10);

            return w;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //**********************************************************************************************
    //createLeftWidget()
    //**********************************************************************************************
    protected JComponent createLeftWidget()
    {
        try
        {
            // Builds the column panel: reload and clear buttons, the visible-column list, add and
            // drop buttons, the popup menus and the kill/resurrect button.
            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            m_reloadColumnsButton = w.createButton("Reload list of columns", this, 0);
            // Both this and the reload button call reloadListOfColumns, which replaces the list
            // data and so drops the selection; with nothing selected buildQueryStatement falls
            // back to SELECT *.
            m_selectAllButton = w.createButton("Clear selected columns (selects all!)", this, 0);
            w.createLabel("Select visible columns:", 2, 0);
            w.addComponent(new JScrollPane(m_visibleColumnsList), 10);
            // Selection changes in the column list reach valueChanged, which rebuilds the SQL
            // text.
            m_visibleColumnsList.addListSelectionListener(this);
            m_addColumnButton = w.createButton("Add column", this, 0);
            m_deleteColumnButton = w.createButton("Drop nonrequired columns", this, 0);

            m_columnModPopup = new PopupMenuButton(null, "Column modifications...", this);
            w.addComponent(m_columnModPopup, 0);
            // Column math and zero-mean are added for every database; the remaining options depend
            // on m_whichDatabase.
            m_columnModPopup.addOption(m_modColumnMath);
            m_columnModPopup.addOption(m_modZeroMean);
            // Geometry databases get the polygon, smoothing, interpolation and import options;
            // handlePopupMenuButton checks m_whichDatabase again before acting on them.
            if (m_whichDatabase == DatabaseEnum.Geometry)
            {
                m_columnModPopup.addOption(m_modSetPolygonFlag);
                m_columnModPopup.addOption(m_modVersionCopy);
                m_columnModPopup.addOption(m_modInterpolate);
                m_columnModPopup.addOption(m_modThreePoint);
                m_columnModPopup.addOption(m_modSmooth);
                m_columnModPopup.addOption(m_modSmoothElevation);
                m_columnModPopup.addOption(m_modSetValueInsidePolygon);
                m_columnModPopup.addOption(m_modSmoothValueInsidePolygon);
                m_columnModPopup.addOption(m_modImportedData_OneKey);
                m_columnModPopup.addOption(m_modImportedData_Spatial);
                m_columnModPopup.addOption(m_modImportedData_LPI);
                m_columnModPopup.addOption(m_modImportLinePoint);
            }
            // Import databases get only the single-key overwrite and the shot/receiver
            // modification option.
            if (m_whichDatabase == DatabaseEnum.Import)
            {
                m_columnModPopup.addOption(m_modImportedData_OneKey);
                m_columnModPopup.addOption(m_modSpatialModifyImportedDataUsingShotRec);
            }

            boolean readWriteOkay = true;
            if (readWriteOkay)
            {
                m_exportPopup = new PopupMenuButton(null, "Export options...", this);
                w.addComponent(m_exportPopup, 0);
                // Both exports write m_table, that is the rows returned by the last query, not the
                // whole stored table.
                m_exportPopup.addOption(m_exportSelectedCSV);
                m_exportPopup.addOption(m_exportSelectedColumn);
            }
            
            // Importing from another project is only offered for the geometry database.
            if (DatabaseEnum.Geometry == m_whichDatabase)
            {
                m_importOtherProjectPopup = new PopupMenuButton(null, "Import from other project...", this);
                w.addComponent(m_importOtherProjectPopup, 0);
                m_importOtherProjectPopup.addOption(m_importOtherProject_Coords);
            }

            // Enabled only by select, once a row with a known ID is highlighted.
            m_changeKilledButton = w.createButton("Kill / resurrect", this, 0);

            Tools_FontChanger.changeSizeOfFont(w, -2, null, true);

            return w;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //**********************************************************************************************
    //reloadListOfColumns()
    //**********************************************************************************************
    protected void reloadListOfColumns()
    {
        try
        {
            // Clear old data from GUI
            m_selectedNameList.clear();
            m_visibleColumnsList.removeAll();
            m_tableHasIdColumn = false;
            m_tableHasKilledColumn = false;
            
            // Column names come from the plugin's own project when the current plugin overrides
            // the data format, otherwise from the database connection; runQuery follows the same
            // rule for row data.
            IPlugin plugin = PluginManager.singleton().currentPlugin();
            
            // Load new data from data provider (database OR plugin)
            if (plugin != null)
            {
                if (plugin.overrideDataFormat())
                {
                    // An overriding plugin without a project cannot supply names, so this fails
                    // early; the exception is logged and the JList and combos keep their old
                    // contents.
                    if (plugin.getSeismicProject() == null)
                    {
                        throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
                    }
                    
                    m_columnNameList = plugin.getSeismicProject().getTable(m_tableName).column_listOfNames();
                }
                
                else
                {
                    m_columnNameList = database().listOfColumnNames(m_tableName);
                }
            }
            else
            {
                m_columnNameList = database().listOfColumnNames(m_tableName);
            }

            // The JList and all four combos get the same list, so a JList index equals an index
            // into m_columnNameList.
            m_visibleColumnsList.setListData(m_columnNameList.toArray());
            m_comboFiltPrimary.setStringArray(m_columnNameList);
            m_comboFiltSecondary.setStringArray(m_columnNameList);
            m_comboSortPrimary.setStringArray(m_columnNameList);
            m_comboSortSecondary.setStringArray(m_columnNameList);
            for (String s : m_columnNameList)
            {
                // Case-insensitive checks, e.g. a column "SHOTID" still counts as the ID column of
                // table "Shot".
                m_tableHasIdColumn = m_tableHasIdColumn || s.equalsIgnoreCase(m_IdColumnName);
                m_tableHasKilledColumn = m_tableHasKilledColumn || s.equalsIgnoreCase("Killed");
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        // Separate try so the SQL text is rebuilt even when loading the names failed.
        try
        {
            buildQueryStatement();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //**********************************************************************************************
    //executeDeleteRows()
    //**********************************************************************************************
    protected void executeDeleteRows()
    {
        try
        {
            // Emptied first because the shown rows may no longer exist after the delete; runQuery
            // is not called afterwards, so the grid stays empty until the next query.
            m_scrollTable.table().setModel(new DefaultTableModel());
            String sql = m_selectSqlText.getText();
            // The whole text field is sent as an update statement; runQuery routes here only when
            // the text begins with "delete".
            database().executeUpdateStatement(sql);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // The GUI keeps a history of past queries that were executed
    protected class OldQuery
    {
        /**
         * Date holds the text of Date.toString at the time of the query; all three fields are
         * written with writeUTF, which fails for a string whose encoding exceeds 65535 bytes.
         */
        public String Date = "";
        public String SQL = "";
        public String Result = "";
    }
    /**
     * History in run order, oldest first; the same list object is handed to OldQueryModel and to
     * the dialog.
     */
    protected ArrayList<OldQuery> m_oldQueryList = new ArrayList<OldQuery>();

    /**
     * Read-only three-column view (Date, SQL, Result) of the history list for the history dialog.
     */
    protected class OldQueryModel extends AbstractTableModel
    {
        protected ArrayList<OldQuery> m_list = new ArrayList<OldQuery>();

        public OldQueryModel(ArrayList<OldQuery> oldQueryList)
        {
            // Keeps the caller's list itself rather than a copy, so queries added later are
            // visible through this model.
            m_list = oldQueryList;
        }

        @Override
        public Object getValueAt(int row, int column)
        {
            try
            {
                // Reverse the row number, so that newest appears at top
                row = m_list.size() - row - 1;
                // With 5 entries, view row 0 reads index 4 and view row 4 reads index 0; a row out
                // of range throws inside get and is shown as "Error".
                OldQuery old = m_list.get(row);
                if (column == 0)
                {
                    return old.Date;
                }
                else if (column == 1)
                {
                    return old.SQL;
                }
                else if (column == 2)
                {
                    return old.Result;
                }
                else
                {
                    return "Error";
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }

        public int getRowCount()
        {
            // A null list gives an empty table instead of an exception.
            if (m_list == null)
            {
                return 0;
            }
            return m_list.size();
        }

        public int getColumnCount()
        {
            // Zero columns for a null list, otherwise the three fields Date, SQL and Result.
            if (m_list == null)
            {
                return 0;
            }
            return 3;
        }

        @Override
        public String getColumnName(int column)
        {
            try
            {
                if (column == 0)
                {
                    return "Date";
                }
                else if (column == 1)
                {
                    return "SQL";
                }
                else if (column == 2)
                {
                    return "Result";
                }
                else
                {
                    return "Error";
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
                return "Error";
            }
        }

        @Override
        public boolean isCellEditable(int row, int col)
        {
            // History entries cannot be edited in the dialog.
            return false;
        }
    }

    public void addOldQuery(String sql, String result)
    {
        try
        {
            // Each entry is stamped with the current time, and the whole history file is rewritten
            // straight away so the file matches the list after every query.
            OldQuery old = new OldQuery();
            old.Date = new Date().toString();
            old.SQL = sql;
            old.Result = result;
            m_oldQueryList.add(old);

            saveOldQueries();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public void openOldQueryDialog()
    {
        try
        {
            // The model and the dialog share m_oldQueryList; on OK with a row chosen, SelectedRow
            // is used directly as an index into that list and its SQL is put back in the text
            // field and run.
            OldQueryModel model = new OldQueryModel(m_oldQueryList);
            OldQueryDialog dialog = new OldQueryDialog(model, m_oldQueryList);
            if (dialog.OK && dialog.SelectedRow >= 0)
            {
                String sql = m_oldQueryList.get(dialog.SelectedRow).SQL;
                m_selectSqlText.setText(sql);
                runQuery();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    protected void readOldQueries()
    {
        try
        {
            // Cleared first so a missing file leaves an empty history rather than entries from
            // before.
            m_oldQueryList.clear();
            // One file per table in the project folder, e.g. OldQueries_Shot.data for the Shot
            // table.
            String filename = RefractionStaticsProject.singleton().projectPath() + "/OldQueries_" + m_tableName + ".data";
            if (!Tools_FileSystem.exists_file(filename))
            {
                return;
            }
            // Layout: int count, int format tag, then count records of three UTF strings (Date,
            // SQL, Result), the same as saveOldQueries writes.
            RandomAccessFile file = new RandomAccessFile(filename, "rw");

            int count = file.readInt();
            int version = file.readInt();

            // Only the tag 1000 written by saveOldQueries is read; any other tag leaves the
            // history empty.
            if (version == 1000)
            {
                for (int n = 0; n < count; n++)
                {
                    OldQuery old = new OldQuery();
                    old.Date = file.readUTF();
                    old.SQL = file.readUTF();
                    old.Result = file.readUTF();
                    m_oldQueryList.add(old);
                }
            }

            // An exception while reading skips this close and is only logged; entries read before
            // the failure stay in the list.
            file.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
    protected void saveOldQueries()
    {
        try
        {
            String filename = RefractionStaticsProject.singleton().projectPath() + "/OldQueries_" + m_tableName + ".data";
            // Writes from the start of the file in the layout readOldQueries expects: count, tag
            // 1000, then Date, SQL and Result for each entry in list order.
            RandomAccessFile file = new RandomAccessFile(filename, "rw");

            int count = m_oldQueryList.size();
            int version = 1000;
            file.writeInt(count);
            file.writeInt(version);

            if (version == 1000)
            {
                for (OldQuery old : m_oldQueryList)
                {
                    file.writeUTF(old.Date);
                    file.writeUTF(old.SQL);
                    file.writeUTF(old.Result);
                }
            }

            file.close();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //**********************************************************************************************
    //runQuery()
    //**********************************************************************************************
    protected void runQuery()
    {
        // Runs the text in m_selectSqlText: a DELETE goes to executeDeleteRows, a SELECT fills
        // m_table and the grid, and anything else is refused with a message.
        try
        {
            // Emptied first so a failed query never leaves earlier rows on screen.
            m_scrollTable.table().setModel(new DefaultTableModel());

            String sql = m_selectSqlText.getText();

            if (Tools_Strings.startsWithIgnoreCase(sql, "delete"))
            {
                executeDeleteRows();
                return;
            }

            // Apart from DELETE above, only SELECT statements may be run
            if (Tools_Strings.startsWithIgnoreCase(sql, "select") == false)
            {
                JOptionPane.showMessageDialog(null, "Only allowed to run SELECT or DELETE statements", "Query not valid", JOptionPane.ERROR_MESSAGE);
                m_resultsLabel.setText("Failed to execute SQL - only SELECT and DELETE allowed");
                m_resultsLabel.setForeground(Color.red);
                // Rebuilds the text from the controls, replacing the refused statement.
                buildQueryStatement();
                return;
            }

            // Get table data based on configured plugin
            IPlugin plugin = PluginManager.singleton().currentPlugin();
            // An overriding plugin returns its whole table and the SQL text is not applied to it;
            // otherwise the database runs the SQL, with Pecos.MaxQueryRowCount passed along.
            if (plugin != null)
            {
                if (plugin.overrideDataFormat())
                {
                    if (plugin.getSeismicProject() == null)
                    {
                        throw new Exception("Plugin overrides data format but does not provide a valid ISeismicProject implementation");
                    }
                    
                    m_table = plugin.getSeismicProject().getTable(m_tableName);
                }
                else
                {
                    m_table = database().extractTableDataUsingQuery(m_tableName, sql, Pecos.MaxQueryRowCount);
                }
            }
            else
            {
                m_table = database().extractTableDataUsingQuery(m_tableName, sql, Pecos.MaxQueryRowCount);
            }
            
            m_statusLabel.setText("");
            if (m_table != null)
            {
                // A new model for each query; fireTableStructureChanged makes the grid rebuild its
                // columns for the new column set.
                m_model = new Table_SimpleModel(m_table);
                m_scrollTable.table().setModel(m_model);
                m_model.fireTableStructureChanged();

                m_resultsLabel.setText(String.format("Query returned %d rows", m_table.row_count()));
                m_resultsLabel.setForeground(Color.blue);
                // Without the ID column rows can be viewed but not selected or killed, because
                // select and valueChanged need it.
                if (!m_table.column_exists(m_IdColumnName))
                {
                    m_statusLabel.setText("Cannot select or edit without " + m_IdColumnName + " column!");
                    m_statusLabel.setForeground(Color.red);
                }
                // Success and failure both go into the history, e.g. "120 rows" or "Failed to
                // execute".
                addOldQuery(sql, String.format("%d rows", m_table.row_count()));
            }
            else
            {
                m_resultsLabel.setText("Failed to execute query");
                m_resultsLabel.setForeground(Color.red);
                addOldQuery(sql, "Failed to execute");
            }

            // Clears m_selectedID and disables kill/resurrect after each query; callers that need
            // the previous selection, such as the kill handler, select again afterwards.
            select(-9999);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //**********************************************************************************************
    //selArray()
    //**********************************************************************************************
    protected ArrayList<String> selArray(boolean addKilled, boolean addID)
    {
        try
        {
            // Maps JList indices to names in m_columnNameList, relying on both having the same
            // order.
            int[] sel = m_visibleColumnsList.getSelectedIndices();
            boolean addedID = false;
            boolean addedKilled = false;
            ArrayList<String> list = new ArrayList<String>();
            for (int n = 0; n < sel.length; n++)
            {
                String colName = m_columnNameList.get(sel[n]);
                addedID = addedID || colName.equalsIgnoreCase(m_IdColumnName);
                addedKilled = addedKilled || colName.equalsIgnoreCase("Killed");
                list.add(colName);
            }
            // When requested, the ID and Killed columns are appended after the chosen ones if the
            // table has them and they were not chosen, e.g. a Shot selection [Easting] with both
            // flags gives [Easting, ShotID, Killed].
            if (m_tableHasIdColumn && !addedID && addID)
            {
                list.add(m_IdColumnName);
            }
            if (m_tableHasKilledColumn && !addedKilled && addKilled)
            {
                list.add("Killed");
            }
            return list;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    //**********************************************************************************************
    //buildWhere() : Returns something like  " WHERE START_TIME >= 3.00 AND START_TIME <= 4.5 "
    //**********************************************************************************************
    protected String buildWhere()
    {
        try
        {
            String pri = m_comboFiltPrimary.getSelectedString();
            String sec = m_comboFiltSecondary.getSelectedString();

            // The secondary filter only counts while the primary one is on; with the primary off
            // no WHERE clause is added at all.
            if (m_chkFiltPrimary.isSelected() == false)
            {
                return "";
            }

            // Bounds are inserted as typed and are inclusive at both ends, e.g. column Easting
            // with 100 and 200 gives " WHERE Easting >= 100 AND Easting <= 200 ".
            String where = " WHERE " + pri + " >= " + m_txtFiltMinPrimary.getText() + " AND " + pri + " <= " + m_txtFiltMaxPrimary.getText();
            if (m_chkFiltSecondary.isSelected())
            {
                where += " AND " + sec + " >= " + m_txtFiltMinSecondary.getText() + " AND " + sec + " <= " + m_txtFiltMaxSecondary.getText();
            }
            where += " ";
            // The trailing space lets ORDER BY follow directly.
            return where;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return "";
        }
    }

    //**********************************************************************************************
    //buildQueryStatement()
    //**********************************************************************************************
    protected void buildQueryStatement()
    {
        try
        {
            // Builds SELECT from the selected columns, or * when none are selected, adds
            // buildWhere and an optional ORDER BY, and writes the result to the SQL field without
            // running it.
            int[] sel = m_visibleColumnsList.getSelectedIndices();
            String query = "";
            if (sel != null && sel.length >= 1)
            {
                // ID and Killed are not forced in here, so the query lists only the chosen
                // columns.
                m_selectedNameList = selArray(false, false);
                query = "SELECT " + m_selectedNameList.get(0);
                for (int n = 1; n < m_selectedNameList.size(); n++)
                {
                    query += ", " + m_selectedNameList.get(n);
                }
                query += " FROM " + m_tableName;
            }
            else
            {
                query = "SELECT * FROM " + m_tableName;
            }
            query += buildWhere();

            // The secondary sort only applies together with the primary one, e.g. LineNumber
            // ascending then PointNumber descending gives " ORDER BY LineNumber, PointNumber DESC
            // ".
            if (m_chkOrderPrimary.isSelected())
            {
                query += " ORDER BY " + m_comboSortPrimary.getSelectedString();
                if (m_chkDescPrimary.isSelected())
                {
                    query += " DESC ";
                }
                if (m_chkOrderSecondary.isSelected())
                {
                    query += ", " + m_comboSortSecondary.getSelectedString();
                    if (m_chkDescSecondary.isSelected())
                    {
                        query += " DESC ";
                    }
                }
            }
            m_selectSqlText.setText(query);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Dialogs opened from the popup menus
    protected OverwriteUsingImportedTableDialog     m_overwriteUsingImportedTableDialog = null;
    /**
     * Four of these are created on first request and shown again on later ones;
     * m_overwriteUsingImportedTableDialog is rebuilt on each request.
     */
    protected OverwriteUsingImportedTableLPIDialog  m_overwriteUsingImportedTableLPIDialog = null;
    protected SpatialModImportedDataDialog          m_SpatialModImportedDataDialog = null;
    protected VersionImportDialog                   m_versionImportDialog = null;
    protected ImportOtherProjectDialog              m_ImportOtherProjectDialog = null;
    
    // *********************************************************************************************
    // handlePopupMenuButton()
    // *********************************************************************************************
    @Override
    public void handlePopupMenuButton(PopupMenuButton button, String text)
    {
        try
        {
            // Branches compare the clicked text with the option labels case-insensitively and
            // return after the first match; the two export branches at the end do not check which
            // button was used.
            if (button == m_importOtherProjectPopup && text.equalsIgnoreCase(m_importOtherProject_Coords))
            {
                if (m_ImportOtherProjectDialog == null)
                {
                    m_ImportOtherProjectDialog = new ImportOtherProjectDialog();
                }
                m_ImportOtherProjectDialog.showDialog();
                return;
            }
            
            if (button == m_columnModPopup && text.equalsIgnoreCase(m_modSpatialModifyImportedDataUsingShotRec))
            {
                if (m_SpatialModImportedDataDialog == null)
                {
                    m_SpatialModImportedDataDialog = new SpatialModImportedDataDialog(m_tableName);
                }
                m_SpatialModImportedDataDialog.showDialog();
                return;
            }

            if (button == m_columnModPopup && text.equalsIgnoreCase(m_modColumnMath))
            {
                // Project data is reloaded and the query run again once the dialog constructor
                // returns, so changed columns show in the grid.
                ColumnMathDialog dlg = new ColumnMathDialog(m_tableName, null, "Column math", database());
                RefractionStaticsProject.singleton().reloadAllData();
                runQuery();
                return;
            }

            // Geometry-only options repeat the database check, so a matching label is ignored for
            // any other database.
            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modVersionCopy))
            {
                if (m_versionImportDialog == null)
                {
                    m_versionImportDialog = new VersionImportDialog(RefractionStaticsProject.singleton().versionName());
                }
                m_versionImportDialog.showDialog();
                // Project data is reloaded after the kept dialog returns, but the grid is not
                // queried again here.
                RefractionStaticsProject.singleton().reloadAllData();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modSmooth))
            {
                // The dialog object is not kept after construction.
                SmoothDialog dlg = new SmoothDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modThreePoint))
            {
                ThreePointDialog dlg = new ThreePointDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modSmoothElevation))
            {
                // Asks for one radius with 1000 filled in, then smooths the Elevation column and
                // reloads project data; cancelling leaves the data unchanged.
                MultiTextDialog dlg = new MultiTextDialog(null, "Elevation smoothing radius", "Smoothing radius (ft/m)");
                dlg.setText(0, Double.toString(1000));
                dlg.showDialog("OK");
                if (!dlg.OK)
                {
                    return;
                }
                double radius = dlg.getDouble(0, 1000, 1, 100000);
                Tools_RefractionStaticsProject.smoothColumn_SpatialInterpolator("Elevation", radius);
                RefractionStaticsProject.singleton().reloadAllData();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modSetPolygonFlag))
            {
                setPolygonFlag();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modInterpolate))
            {
                InterpolateValuesDialog dlg = new InterpolateValuesDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modSetValueInsidePolygon))
            {
                Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();
                // Both polygon options need a valid project polygon and show an error otherwise.
                if (poly.valid() == false)
                {
                    JOptionPane.showMessageDialog(null, "Define the project polygon in the basemap window first", "Polygon not valid", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                SetValueUsingPolygon dlg = new SetValueUsingPolygon();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modSmoothValueInsidePolygon))
            {
                Java2D_Polygon poly = RefractionStaticsProject.singleton().polygon();
                if (poly.valid() == false)
                {
                    JOptionPane.showMessageDialog(null, "Define the project polygon in the basemap window first", "Polygon not valid", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                SmoothValueUsingPolygonDialog dlg = new SmoothValueUsingPolygonDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modZeroMean))
            {
                ZeroMeanDialog dlg = new ZeroMeanDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modImportedData_OneKey))
            {
                // Imported-table options need at least one table in the import database; otherwise
                // an error is shown and no dialog opens.
                ArrayList<String> list = RefractionStaticsProject.singleton().importDatabase().getTableNames();
                if (list.size() < 1)
                {
                    JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                OverwriteUsingImportedTableOneKeyDialog dlg = new OverwriteUsingImportedTableOneKeyDialog(m_whichDatabase, m_tableName);
                return;
            }

            // Same check and dialog as the geometry branch above, passing m_whichDatabase to the
            // dialog.
            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Import &&
                    text.equalsIgnoreCase(m_modImportedData_OneKey))
            {
                ArrayList<String> list = RefractionStaticsProject.singleton().importDatabase().getTableNames();
                if (list.size() < 1)
                {
                    JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                OverwriteUsingImportedTableOneKeyDialog dlg = new OverwriteUsingImportedTableOneKeyDialog(m_whichDatabase, m_tableName);
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modImportedData_Spatial))
            {
                ArrayList<String> list = RefractionStaticsProject.singleton().importDatabase().getTableNames();
                if (list.size() < 1)
                {
                    JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // Rebuilt on each request, unlike the LPI dialog below, which is kept.
                m_overwriteUsingImportedTableDialog = new OverwriteUsingImportedTableDialog(m_tableName);
                m_overwriteUsingImportedTableDialog.showDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modImportedData_LPI))
            {
                ArrayList<String> list = RefractionStaticsProject.singleton().importDatabase().getTableNames();
                if (list.size() < 1)
                {
                    JOptionPane.showMessageDialog(null, "No imported tables", " ", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (m_overwriteUsingImportedTableLPIDialog == null)
                {
                    m_overwriteUsingImportedTableLPIDialog = new OverwriteUsingImportedTableLPIDialog(m_tableName);
                }
                m_overwriteUsingImportedTableLPIDialog.showDialog();
                return;
            }

            if (button == m_columnModPopup && m_whichDatabase == DatabaseEnum.Geometry &&
                    text.equalsIgnoreCase(m_modImportLinePoint))
            {
                importLinePointCSV();
                return;
            }

            // Writes the last query result; a cancelled chooser or no result yet writes nothing.
            if (text.equalsIgnoreCase(m_exportSelectedCSV))
            {
                String fileName = Tools_Chooser.getSaveFileName("csv");
                if (fileName == null || m_table == null)
                {
                    return;
                }
                m_table.exportCSV(fileName);
            }

            if (text.equalsIgnoreCase(m_exportSelectedColumn))
            {
                String fileName = Tools_Chooser.getSaveFileName("txt");
                if (fileName == null || m_table == null)
                {
                    return;
                }
                m_table.exportColumn(fileName);
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //importLinePointCSV()
    //*****************************************************************************************
    protected void importLinePointCSV()
    {
        try
        {
            // Make sure current table has ALL rows loaded into memory
            m_selectSqlText.setText("SELECT * FROM " + m_tableName);
            runQuery();

            String fileName = Tools_Chooser.getFileName();
            // A name shorter than three characters is taken as no file chosen.
            if (fileName.length() < 3)
            {
                return;
            }
            // The CSV needs LineNumber and PointNumber columns; its rows are matched to rows of
            // m_table by that pair.
            Table_Abstract table = Table_Memory.readCSV(fileName);

            // Create a map,  (line,point) => table row index
            int colLine = table.column_indexOfColumn("LineNumber");
            int colPoint = table.column_indexOfColumn("PointNumber");
            HashMap_Integers<Integer>  map = new HashMap_Integers<Integer>();
            for (int r = 0; r < table.row_count(); r++)
            {
                int line = table.getInt(r, colLine);
                int point = table.getInt(r, colPoint);
                map.put(r, line, point);
            }

            // Delay time and velocity layers 0 to 5 are copied when present, each into a column
            // with the DTA_ prefix, e.g. DelayTime_2 becomes DTA_DelayTime_2.
            for (int b = 0; b < 6; b++)
            {
                String col = "DelayTime_" + Integer.toString(b);
                if (table.column_exists(col))
                {
                    importCrap(map, col, "DTA_" + col, table);
                }

                col = "Velocity_" + Integer.toString(b);
                if (table.column_exists(col))
                {
                    importCrap(map, col, "DTA_" + col, table);
                }
            }

            // Each CSV column whose name starts with Static (case-sensitive) is copied into a
            // column with _Import appended, e.g. Static_Final becomes Static_Final_Import.
            for (int c = 0; c < table.column_count(); c++)
            {
                String col = table.column_name(c);
                if (col.startsWith("Static"))
                {
                    importCrap(map, col, col + "_Import", table);
                }
            }

            // New columns were appended, so the column list is reloaded and the query run again to
            // show them.
            reloadListOfColumns();
            runQuery();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //importCrap()
    //*****************************************************************************************
    protected void importCrap(HashMap_Integers<Integer> map, String col, String outputCol, Table_Abstract table)
    {
        try
        {
            // Looks up each row of m_table in the (line, point) map and copies one CSV column into
            // a newly appended Double column of m_table, then writes that column to the geometry
            // database.
            int colLine = m_table.column_indexOfColumn("LineNumber");
            int colPoint = m_table.column_indexOfColumn("PointNumber");

            int colImp = table.column_indexOfColumn(col);
            // The output column exists only in memory until writeColumnContentsToDatabase below
            // stores it.
            int colOut = m_table.column_append(outputCol, DataType.Double);

            for (int r = 0; r < m_table.row_count(); r++)
            {
                int line = m_table.getInt(r, colLine);
                int point = m_table.getInt(r, colPoint);

                // Rows with no matching CSV line and point are skipped and keep the appended
                // column's initial value.
                if (map.containsKey(line, point) == false)
                {
                    continue;
                }
                int r1 = map.get(line, point);
                double v = table.getDouble(r1, colImp);
                m_table.putDouble(r, colOut, v);
            }

            // Always written to the project's geometry database, whatever database this widget
            // shows.
            RefractionStaticsProject.singleton().geometryDatabase().writeColumnContentsToDatabase(m_table, outputCol);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //setPolygonFlag()
    //*****************************************************************************************
    protected void setPolygonFlag()
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // The null check comes first so a missing polygon shows the message instead of
            // throwing on valid().
            if (p.polygon() == null)
            {
                JOptionPane.showMessageDialog(null, "Polygon not valid", "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (p.polygon().valid() == false)
            {
                JOptionPane.showMessageDialog(null, "Polygon not valid", "", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Receiver and shot tables are both flagged, whichever table this widget shows.
            setPolygonFlag(p.receiverTable());
            setPolygonFlag(p.shotTable());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    // Writes an InsidePolygon column (1 inside, 0 outside) for each row of the table
    protected void setPolygonFlag(Table_Abstract table)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();
            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            // The flag column is appended in memory and then stored under the same name, e.g. with
            // a polygon covering 0 to 100 on both axes, a row at (50, 50) gets 1 and one at (150,
            // 50) gets 0.
            int indexP = table.column_append("InsidePolygon", DataType.Int);
            for (int row = 0; row < table.row_count(); row++)
            {
                double x = table.getDouble(row, indexX);
                double y = table.getDouble(row, indexY);
                if (p.polygon().contains(x, y))
                {
                    table.putInt(row, indexP, 1);
                }
                else
                {
                    table.putInt(row, indexP, 0);
                }
            }
            p.geometryDatabase().writeColumnContentsToDatabase(table, "InsidePolygon");
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //importNewRows_PointNumber()
    //*****************************************************************************************
    protected void importNewRows_PointNumber()
    {
        try
        {
            // Only runs when this widget's connection is the same object as the project's geometry
            // database.
            if (database() != RefractionStaticsProject.singleton().geometryDatabase())
            {
                return;
            }
            // The import file must have Easting and Northing; LineNumber, PointNumber and
            // PointIndex are optional.
            ImportColumnDelimitedTableDialog dlg = new ImportColumnDelimitedTableDialog(null, "Select file", null, false);
            if (dlg.table() == null)
            {
                return;
            }

            Table_Abstract importTable = dlg.table();
            if (importTable.column_exists("Easting") == false)
            {
                return;
            }
            if (importTable.column_exists("Northing") == false)
            {
                return;
            }

            // Point geomTable at the shot or receiver table
            Table_Abstract geomTable = null;
            // The in-memory shot or receiver table of the project, chosen by this widget's table
            // name.
            if (m_tableName.equalsIgnoreCase("Receiver"))
            {
                geomTable = RefractionStaticsProject.singleton().receiverTable();
            }
            if (m_tableName.equalsIgnoreCase("Shot"))
            {
                geomTable = RefractionStaticsProject.singleton().shotTable();
            }

            // Rows from this count on are the new ones; appendTable below receives it to store
            // only those.
            int initialRowCount = geomTable.row_count();

            // Create a map of fixed columns
            HashMap_Integer fixedMap = new HashMap_Integer();

            // These seven columns are set directly for new rows; every other column is
            // interpolated from existing rows.
            final int indexGeomEasting = geomTable.column_indexOfColumn("Easting");
            final int indexGeomNorthing = geomTable.column_indexOfColumn("Northing");
            final int indexGeomLineNumber = geomTable.column_indexOfColumn("LineNumber");
            final int indexGeomPointNumber = geomTable.column_indexOfColumn("PointNumber");
            final int indexGeomPointIndex = geomTable.column_indexOfColumn("PointIndex");
            final int indexGeomKilled = geomTable.column_indexOfColumn("Killed");
            final int indexGeomID = geomTable.column_indexOfColumn(m_tableName + "ID");

            fixedMap.put(indexGeomEasting, indexGeomEasting);
            fixedMap.put(indexGeomNorthing, indexGeomNorthing);
            fixedMap.put(indexGeomLineNumber, indexGeomLineNumber);
            fixedMap.put(indexGeomPointNumber, indexGeomPointNumber);
            fixedMap.put(indexGeomPointIndex, indexGeomPointIndex);
            fixedMap.put(indexGeomKilled, indexGeomKilled);
            fixedMap.put(indexGeomID, indexGeomID);

            // Map from (line,point,index) to table row
            HashMap_Integers<Integer> map = new HashMap_Integers<Integer>();
            // New IDs continue after the largest existing ID, with 1000 as a floor, e.g. largest
            // ID 1500 gives 1501 first, and an empty table gives 1001.
            int nextID = 1000;

            for (int r = 0; r < geomTable.row_count(); r++)
            {
                nextID = Math.max(nextID, geomTable.getInt(r, indexGeomID));
                int line = geomTable.getInt(r, indexGeomLineNumber);
                int point = geomTable.getInt(r, indexGeomPointNumber);
                int index = geomTable.getInt(r, indexGeomPointIndex);
                // Existing (line, point, index) keys, used to skip import rows already in the
                // table.
                map.put(new Integer(r), line, point, index);
            }
            nextID++;

            // Create a list of "interpolatable" columns
            int[]      interpColumnIndex = new int[geomTable.column_count()];
            double[]   interpSum = new double[geomTable.column_count()];
            double[]   interpWeight = new double[geomTable.column_count()];
            int        numInterp = 0;
            // Columns outside the seven fixed ones become interpolation targets, e.g. 12 columns
            // with 7 fixed gives numInterp 5.
            for (int n = 0; n < geomTable.column_count(); n++)
            {
                if (fixedMap.containsKey(n) == false)
                {
                    fixedMap.put(n, n);
                    interpColumnIndex[numInterp] = n;
                    numInterp++;
                }
            }

            int indexImportEasting = importTable.column_indexOfColumn("Easting");
            int indexImportNorthing = importTable.column_indexOfColumn("Northing");
            int indexImportLineNumber = -9999;
            int indexImportPointNumber = -9999;
            int indexImportPointIndex = -9999;

            if (importTable.column_exists("LineNumber"))
            {
                indexImportLineNumber = importTable.column_indexOfColumn("LineNumber");
            }
            if (importTable.column_exists("PointNumber"))
            {
                indexImportPointNumber = importTable.column_indexOfColumn("PointNumber");
            }
            if (importTable.column_exists("PointIndex"))
            {
                indexImportPointIndex = importTable.column_indexOfColumn("PointIndex");
            }

            // For each imported row where the (line,point,index) combination does not exist, add a new row
            for (int row = 0; row < importTable.row_count(); row++)
            {
                System.out.println(String.valueOf(row));
                // A key column missing from the import leaves 99999999 in that part of the key for
                // every row, so later rows that agree on the remaining parts match the first one
                // added and are skipped.
                int line = 99999999;
                int point = 99999999;
                int index = 99999999;
                if (indexImportLineNumber >= 0)
                {
                    line = importTable.getInt(row, indexImportLineNumber);
                }

                if (indexImportPointNumber >= 0)
                {
                    point = importTable.getInt(row, indexImportPointNumber);
                }

                if (indexImportPointIndex >= 0)
                {
                    index = importTable.getInt(row, indexImportPointIndex);
                }

                if (map.containsKey(line, point, index))
                {
                    continue;
                }

                // Determine a weighted average for each "interpable" column contributed by each and every node
                for (int n = 0; n < numInterp; n++)
                {
                    interpSum[n] = 0;
                    // Weights start at 1e-20 so the division below gives 0 instead of NaN when no
                    // live row contributes.
                    interpWeight[n] = 1e-20;
                }

                double x = importTable.getDouble(row, indexImportEasting);
                double y = importTable.getDouble(row, indexImportNorthing);

                // The row is appended and its key stored at once, so later import rows with the
                // same key are skipped.
                int newRow = geomTable.row_increment();
                map.put(new Integer(newRow), line, point, index);
                geomTable.putInt(newRow, indexGeomID, nextID);
                geomTable.putInt(newRow, indexGeomLineNumber, line);
                geomTable.putInt(newRow, indexGeomPointNumber, point);
                geomTable.putInt(newRow, indexGeomPointIndex, index);
                geomTable.putDouble(newRow, indexGeomEasting, x);
                geomTable.putDouble(newRow, indexGeomNorthing, y);
                nextID++;

                // Weighted average
                for (int r = 0; r < geomTable.row_count() - 1; r++)
                {
                    // The loop bound leaves out the row just appended; rows added earlier in this
                    // import do contribute, and rows whose Killed value is true are skipped.
                    if (geomTable.getBool(r, indexGeomKilled))
                    {
                        continue;
                    }

                    double dx = x - geomTable.getDouble(r, indexGeomEasting);
                    double dy = y - geomTable.getDouble(r, indexGeomNorthing);
                    double dr2 = dx * dx + dy * dy;
                    // Weight 100 / (100 + d²) halves at distance 10: d = 0 gives 1, d = 10 gives
                    // 0.5 and d = 100 gives about 0.0099, so near rows dominate.
                    double w = 100.0 / (100.0 + dr2);
                    for (int n = 0; n < numInterp; n++)
                    {
                        interpSum[n] += w * geomTable.getDouble(r, interpColumnIndex[n]);
                        interpWeight[n] += w;
                    }
                }

                for (int n = 0; n < numInterp; n++)
                {
                    // Each interpolated column of the new row gets the weighted mean over existing
                    // rows, written as a double.
                    double v = interpSum[n] / interpWeight[n];
                    geomTable.putDouble(newRow, interpColumnIndex[n], v);
                }
            }
            System.out.println("Begin database merge");

            // Append the new rows of the geom table to the database
            RefractionStaticsProject.singleton().geometryDatabase().appendTable(geomTable, initialRowCount);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //valueChanged()
    //*****************************************************************************************
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            // Grid row selections broadcast the row's ID to the application; column list
            // selections only rebuild the SQL text.
            if (e.getSource() == m_scrollTable.table().getSelectionModel())
            {
                if (m_table == null)
                {
                    return;
                }

                int row = m_scrollTable.table().getSelectedRow();
                // The selected grid row is used as an m_table row index, the same alignment select
                // relies on.
                if (row < 0 || row >= m_table.row_count())
                {
                    return;
                }

                if (!m_table.column_exists(m_IdColumnName))
                {
                    return;
                }
                int id = m_table.getInt(row, m_table.column_indexOfColumn(m_IdColumnName));
                // Uses the name held by m_table, not m_tableName, to pick the broadcast; tables
                // other than Receiver and Shot broadcast nothing.
                if (m_table.name().equalsIgnoreCase("Receiver"))
                {
                    Messenger.broadcastReceiverSelected(this, id);
                }
                if (m_table.name().equalsIgnoreCase("Shot"))
                {
                    Messenger.broadcastShotSelected(this, id);
                }
            }
            else if (e.getSource() == m_visibleColumnsList)
            {
                buildQueryStatement();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Empty: the checkboxes report through actionPerformed instead.
     */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
    }

    //*****************************************************************************************
    //actionPerformed()
    //*****************************************************************************************
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionStaticsProject p = RefractionStaticsProject.singleton();

            if (e.getSource() == m_oldQueriesButton)
            {
                openOldQueryDialog();
                return;
            }

            // Kill/resurrect flips the Killed state through the project, runs the query again and
            // selects the row again, because runQuery resets m_selectedID through select(-9999).
            if (m_selectedID >= 0 && e.getSource() == m_changeKilledButton)
            {
                if (m_tableName.equalsIgnoreCase("Shot"))
                {
                    p.flipShotKilled(m_selectedID);
                }
                if (m_tableName.equalsIgnoreCase("Receiver"))
                {
                    p.flipReceiverKilled(m_selectedID);
                }
                // Copied before runQuery clears m_selectedID.
                int tempID = m_selectedID;
                runQuery();
                select(tempID);
                return;
            }

            if (e.getSource() == m_saveSqlButton)
            {
                String sql = m_selectSqlText.getText();
                // Only text of at least five characters that starts with SELECT after upper-casing
                // is saved, and it is stored upper-cased, e.g. "select * from shot" is saved as
                // "SELECT * FROM SHOT".
                if (sql.length() < 5)
                {
                    return;
                }
                sql = sql.toUpperCase();
                if (sql.startsWith("SELECT") == false)
                {
                    return;
                }
                SharedApplicationData.singleton().appendSQL("Select", sql);
                JOptionPane.showMessageDialog(null, "SQL statement saved", "", JOptionPane.INFORMATION_MESSAGE);
            }

            if (e.getSource() == m_deleteColumnButton)
            {
                DeleteColumnsDialog dlg = new DeleteColumnsDialog(m_tableName, null, "Drop columns", database());
                // For Shot and Receiver, a drop also reloads project data and broadcasts
                // ColumnsModified; the column list is reloaded either way.
                if (dlg.Dropped && (m_tableName.equalsIgnoreCase("Receiver") || m_tableName.equalsIgnoreCase("Shot")))
                {
                    RefractionStaticsProject.singleton().reloadAllData();
                    Messenger.broadcast(Messenger.Message.ColumnsModified, null, null);
                }
                reloadListOfColumns();
                return;
            }

            if (e.getSource() == m_addColumnButton)
            {
                // The dialog gets the in-memory shot and receiver tables as well as the
                // connection; the column list is reloaded whether or not a column was added.
                AddColumnDialog dlg = new AddColumnDialog(m_tableName, null, "Add column", database(), RefractionStaticsProject.singleton().shotTable(), RefractionStaticsProject.singleton().receiverTable());
                reloadListOfColumns();
                return;
            }
            // Enter in the SQL field and the Run button both execute the current text.
            if (e.getSource() == m_selectSqlText)
            {
                runQuery();
                return;
            }
            if (e.getSource() == m_runQueryButton)
            {
                runQuery();
                return;
            }
            if (e.getSource() == m_reloadColumnsButton || e.getSource() == m_selectAllButton)
            {
                reloadListOfColumns();
                return;
            }
            // Sort and filter controls only rebuild the SQL; running it is left to the user.
            if (e.getSource() == m_chkOrderPrimary ||
                    e.getSource() == m_chkOrderSecondary ||
                    e.getSource() == m_chkDescPrimary ||
                    e.getSource() == m_chkDescSecondary)
            {
                buildQueryStatement();
                return;
            }
            if (e.getSource() == m_chkFiltPrimary ||
                    e.getSource() == m_chkFiltSecondary ||
                    e.getSource() == m_txtFiltMinPrimary ||
                    e.getSource() == m_txtFiltMaxPrimary ||
                    e.getSource() == m_txtFiltMinSecondary ||
                    e.getSource() == m_txtFiltMaxSecondary)
            {
                buildQueryStatement();
                return;
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //*****************************************************************************************
    //mouseClicked()
    //*****************************************************************************************
    @Override
    public void mouseClicked(MouseEvent event)
    {
        try
        {
            Table_Abstract table = m_table;
            if (m_table == null)
            {
                return;
            }

            // Header clicks only, as registered in the constructor: the column under the pointer
            // becomes the primary sort, then the query is rebuilt and run.
            TableColumnModel colModel = m_scrollTable.table().getColumnModel();
            int index = colModel.getColumnIndexAtX(event.getX());
            // getColumnIndexAtX gives -1 outside the columns; the upper bound keeps the index
            // inside m_table.
            if (index < 0 || index >= m_table.column_count())
            {
                return;
            }

            // Sort by the clicked column; clicking the same column again toggles descending
            String col = m_table.column_name(index);
            String currSel = m_comboSortPrimary.getSelectedString();
            boolean same = false;
            if (currSel != null)
            {
                same = currSel.equalsIgnoreCase(col);
            }
            // Clicking the current sort column again toggles Descend, e.g. Easting ascending
            // becomes descending; a new column keeps the Descend state as it was.
            m_comboSortPrimary.setPreferredSelected(col);
            m_chkOrderPrimary.setSelected(true);
            if (same)
            {
                m_chkDescPrimary.setSelected(!m_chkDescPrimary.isSelected());
            }
            // The sort is done by the database through ORDER BY, not by the grid.
            buildQueryStatement();
            runQuery();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void mouseEntered(MouseEvent event)
    {

    }

    @Override
    public void mouseExited(MouseEvent event)
    {

    }

    @Override
    public void mousePressed(MouseEvent event)
    {
        try
        {
            // Acts only when the event comes from the column list: the clicked name, upper-cased,
            // is added to m_selectedNameList unless present under any letter case, then the SQL is
            // rebuilt.
            if (event.getSource() == m_visibleColumnsList)
            {
                int index = m_visibleColumnsList.locationToIndex(event.getPoint());
                // locationToIndex gives -1 for an empty list.
                if (index < 0 || index >= m_columnNameList.size())
                {
                    return;
                }
                String s = m_columnNameList.get(index);
                s = s.toUpperCase();
                for (String s1 : m_selectedNameList)
                {
                    if (s1.equalsIgnoreCase(s))
                    {
                        return;
                    }
                }
                m_selectedNameList.add(s);
                buildQueryStatement();
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void mouseReleased(MouseEvent event)
    {

    }

    // Fills the STATICS columns of killed rows from a grid interpolated over the live rows
    public void interpolateStatics()
    {
        try
        {
            // Reads Easting, Northing, Killed and the ID column of this table from the geometry
            // database, then calls createMapID on the result.
            String sql = "SELECT EASTING, NORTHING, KILLED, " + m_IdColumnName + " FROM " + m_tableName;
            Table_Abstract coordTable = RefractionStaticsProject.singleton().geometryDatabase().extractTableDataUsingQuery(m_tableName, sql, Pecos.MaxQueryRowCount);
            coordTable.createMapID();

            int indexKilled = m_table.column_indexOfColumn("Killed");
            int indexX = m_table.column_indexOfColumn("Easting");
            int indexY = m_table.column_indexOfColumn("Northing");

            // The STATICS prefix match is case-sensitive; each matching column gets its own grid
            // from getEmptyGrid3D, prepared with interp_Prep before values are added.
            for (int i = 0; i < m_table.column_count(); i++)
            {
                if (m_table.column_name(i).startsWith("STATICS"))
                {
                    Grid3D grid = RefractionStaticsProject.singleton().getEmptyGrid3D();
                    grid.interp_Prep();


                    // Only rows whose Killed value is false feed the grid.
                    for (int n = 0; n < m_table.row_count(); n++)
                    {
                        boolean killed = m_table.getBool(n, indexKilled);
                        if (killed)
                        {
                            continue;
                        }
                        double x = m_table.getDouble(n, indexX);
                        double y = m_table.getDouble(n, indexY);
                        float  stat = m_table.getFloat(n, i);
                        grid.interp_Add(x, y, stat, 1);
                    }
                    // interp_Finish completes the grid before any value is read from it.
                    grid.interp_Finish(0);

                    // Killed rows take the grid value nearest their coordinates while live rows
                    // keep their own; the changes stay in m_table and nothing here writes them to
                    // the database.
                    for (int n = 0; n < m_table.row_count(); n++)
                    {
                        boolean killed = m_table.getBool(n, indexKilled);
                        if (killed == false)
                        {
                            continue;
                        }

                        double x = m_table.getDouble(n, indexX);
                        double y = m_table.getDouble(n, indexY);
                        float  stat = grid.getNearestValue(x, y, true);
                        m_table.putFloat(n, i, stat);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }
}
