/*
 * Asks whether the Line Number is the first 3 or 4 digits of the Point Number and writes that
 * choice to the shared application data. It also lets the user run a trial scan of the wizard's
 * input files through the current plugin. The scan fills in-memory shot and receiver tables
 * through two table parsers, shows them beside their conflict tables, plots them on a basemap, and
 * loads the plugin's header table into an editable mapping grid. After a scan, changing the radio
 * selection rewrites the LineNumber columns. Leaving the page stores the choice, commits any
 * pending grid edit, and registers headers the user named with the plugin.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Data.Table_SimpleModel;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Plugins.Plugin_DataDisplayWidget;
import com.BrasaLin.Windows.Refraction.Import.WizardSegy.SegyWizardSharedData;
import com.BrasaLin.Windows.Shared.ScrollTable;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

public class Page_PluginWiz_LineNumber extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener, GenericObjectListener.Listener,
    ItemListener, FocusListener {

    /**
     * Digit-count choices; the button group keeps exactly one selected, and the constructor
     * selects 3.
     */
    protected JRadioButton m_btn3 = new JRadioButton("3");
    protected JRadioButton m_btn4 = new JRadioButton("4");
    protected ButtonGroup m_btnGroup = new ButtonGroup();

    /**
     * Supplies the input file list (Files) and the IsMarine flag used while scanning.
     */
    protected SegyWizardSharedData m_data;
    protected LinearLayoutWidget m_tableWidget;
    protected Plugin_DataDisplayWidget m_dataWidget;

    /**
     * Lays out the three prompts, the two radio buttons and the scan widget top to bottom; any
     * exception is passed to ExceptionMonitor, so a failure leaves a partly built page instead of
     * throwing.
     */
    public Page_PluginWiz_LineNumber(SegyWizardSharedData sharedData) {
	super(LinearLayoutWidget.Direction.Vertical, 3, null);
	try {
	    m_data = sharedData;
	    JLabel lblPrompt1 =
		new JLabel("Select the length (in digits) of the Line Number.");
	    JLabel lblPrompt2 =
		new JLabel(
		    "Qualavo will take that many digits from the beginning of the Point Number to form the Line Number.");
	    JLabel lblPrompt3 =
		new JLabel(
		    "Please note: this is only used if there is no Line Number header in the input file.");

	    lblPrompt1.setForeground(Color.BLUE);
	    lblPrompt2.setForeground(Color.BLUE);
	    lblPrompt3.setForeground(Color.BLUE);

	    addComponent(lblPrompt1, 0);
	    addComponent(lblPrompt2, 0);
	    addComponent(lblPrompt3, 0);

	    addComponent(m_btn3, 0);
	    addComponent(m_btn4, 0);
	    m_btnGroup.add(m_btn3);
	    m_btnGroup.add(m_btn4);
	    m_btn3.setSelected(true);

	    // The listeners are added after setSelected(true), so selecting the default does not run
	    // itemStateChanged.
	    m_btn3.addItemListener(this);
	    m_btn4.addItemListener(this);

	    addComponent(createScanWidget(), 0);
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * Handle events from the Scan button.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
	// Only the scan button is identified by source; any other action goes to the empty
	// handleGenericObjectListener.
	try {
	    if (event.getSource() == m_scanButton) {
		scan();
		return;
	    }
	    handleGenericObjectListener(null, null);
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    public void handleGenericObjectListener(Object sender, Object data) {

    }

    /**
     * Saves the digit count again even if no radio event fired, so the default of 3 is stored when
     * the user never touches the buttons.
     */
    @Override
    public void leavingPage() {
	try {
	    if (m_btn3.isSelected()) {
		SharedApplicationData.singleton().setLineNumberLength(3);
	    }
	    else {
		SharedApplicationData.singleton().setLineNumberLength(4);
	    }

	    // Stopping an in-progress edit pushes the typed value into the model before
	    // addExtraDictionaryHeaders reads it; without this the cell being edited would be missed.
	    if (m_headerTable.table().isEditing()) {
		m_headerTable.table().getCellEditor().stopCellEditing();
	    }

	    addExtraDictionaryHeaders();
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * The result of okayToGoToNextPage is discarded, and that method returns true in every case.
     */
    @Override
    public void activatePage() {
	try {
	    okayToGoToNextPage();
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    @Override
    public boolean okayToGoToNextPage() {
	return true;
    }

    @Override
    public void dialogJustOpened() {
    }

    //
    // Generic object listener interface
    //

    @Override
    public GenericObjectListener listener() {
	// Returns null, so no GenericObjectListener is exposed by this page.
	return null;
    }

    /**
     * Both buttons report deselection as well as selection, so one click can run this twice; each
     * run writes the same length because it reads the current selection.
     */
    @Override
    public void itemStateChanged(ItemEvent event) {
	try {
	    if (m_btn3.isSelected()) {
		SharedApplicationData.singleton().setLineNumberLength(3);
	    }
	    else {
		SharedApplicationData.singleton().setLineNumberLength(4);
	    }
	    // The data tables are null until the first scan, so nothing is reloaded before one.
	    if (m_shotDataTable != null && m_recDataTable != null) {
		reloadLineNumbers();
	    }
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    //
    // Scanning
    //

    protected JProgressBar m_progress = new JProgressBar();
    /**
     * Created in createScanWidget and matched by identity in actionPerformed.
     */
    protected JButton m_scanButton;
    protected JLabel m_scanLabel = new JLabel("", SwingConstants.CENTER);
    protected JTextField m_txtScanCount = new JTextField("100000");
    protected JTable m_shotTable = new JTable();
    protected JTable m_recTable = new JTable();
    protected JTable m_shotConflictTable = new JTable();
    protected JTable m_recConflictTable = new JTable();
    /**
     * Header mapping grid: column 0 is the header title, column 1 the table it belongs to, column
     * 2 the header name.
     */
    protected ScrollTable m_headerTable = new ScrollTable();
    protected Java2D_SimpleComposite m_widget;

    /**
     * Rebuilt on every scan; each parser writes into the table it was constructed with.
     */
    protected Table_Abstract m_shotDataTable;
    protected TableParser m_shotParser;
    protected Table_Abstract m_recDataTable;
    protected TableParser m_recParser;

    /**
     * Counts traces across all files of one scan, so the 10000-trace cap in importFile applies to
     * the scan as a whole, not to each file.
     */
    protected long m_numRead = 0;
    protected long m_totalTraces = 0;

    /**
     * Creates a widget for scanning test traces.
     * 
     * @return
     *         The new widget.
     */
    protected JComponent createScanWidget() {
	// The progress bar runs from 0 to 1000, so importFile sets it in thousandths of m_totalTraces.
	try {
	    LinearLayoutWidget widget = LinearLayoutWidget.vert(0, null);
	    LinearLayoutWidget horz = widget.createHorizontal(3, null, 0);
	    m_scanButton = horz.createButton("Begin scan (cannot interrupt!)", this, 0);
	    horz.addComponent(m_progress, 4);
	    horz.addComponent(m_scanLabel, 12);
	    m_progress.setMaximum(1000);
	    m_progress.setMinimum(0);

	    JTabbedPane pane = new JTabbedPane();
	    pane.addTab("Shot table", new JScrollPane(m_shotTable));
	    m_shotTable.setGridColor(Color.black);
	    m_shotTable.setShowGrid(true);
	    pane.addTab("Receiver table", new JScrollPane(m_recTable));
	    m_recTable.setGridColor(Color.black);
	    m_recTable.setShowGrid(true);
	    pane.addTab("Shot conflicts table", new JScrollPane(m_shotConflictTable));
	    m_shotConflictTable.setGridColor(Color.black);
	    m_shotConflictTable.setShowGrid(true);
	    pane.addTab("Receiver conflicts table", new JScrollPane(m_recConflictTable));
	    m_recConflictTable.setGridColor(Color.black);
	    m_recConflictTable.setShowGrid(true);
	    m_widget = new Java2D_SimpleComposite(false);
	    m_widget.setScrollVisible(true, true);
	    pane.addTab("Basemap", m_widget);
	    pane.addTab("Header mapping", new JScrollPane(m_headerTable));
	    m_headerTable.table().setGridColor(Color.black);
	    m_headerTable.table().setShowGrid(true);
	    widget.addComponent(pane, 10);

	    return widget;
	}
	catch (Exception error) {
	    ExceptionMonitor.add(error);
	    return null;
	}
    }

    /**
     * Scans some traces from the files.
     */
    @SuppressWarnings("unchecked")
    protected void scan() {
	// Runs on the thread that delivered the button event, so the window does not respond until it
	// returns. It clears every view, rebuilds the tables and parsers, imports the files the plugin
	// accepts, then rebinds the views, sets up the header grid and draws the plot.
	try {
	    // clear the tables
	    m_shotTable.setModel(new DefaultTableModel());
	    m_recTable.setModel(new DefaultTableModel());
	    m_shotConflictTable.setModel(new DefaultTableModel());
	    m_recConflictTable.setModel(new DefaultTableModel());
	    m_headerTable.table().setModel(new DefaultTableModel());

	    m_progress.setValue(0);
	    // Fresh tables and parsers discard everything from any previous scan.
	    m_shotDataTable = new Table_Memory();
	    m_shotDataTable.setName("Shot");
	    m_shotParser = new TableParser(m_shotDataTable);
	    m_recDataTable = new Table_Memory();
	    m_recDataTable.setName("Receiver");
	    m_recParser = new TableParser(m_recDataTable);

	    ArrayList<String> trueFiles = new ArrayList<String>();
	    m_totalTraces = 0;
	    m_numRead = 0;

	    m_scanLabel.setForeground(Color.red);

	    // Files rejected by the plugin's quickCheckFile are skipped entirely.
	    for (String file : m_data.Files) {
		if (PluginManager.singleton().currentPlugin().quickCheckFile(file))
		    trueFiles.add(file);
	    }

	    long conflictCount = 0;
	    for (String file : trueFiles) {
		// The conflict total is checked before each file; once it reaches 100000, every remaining
		// file is skipped.
		conflictCount = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
		if (conflictCount < 100000)
		    importFile(file);
	    }

	    m_progress.setValue(0);

	    conflictCount = m_shotParser.totalConflicts() + m_recParser.totalConflicts();
	    // With no conflicts the label turns blue and shows counts, for example "12 shots, 40
	    // receivers, 480 traces"; otherwise it stays red.
	    if (conflictCount < 1) {
		m_scanLabel.setForeground(Color.blue);
		m_scanLabel.setText(
		    String.format("%d shots, %d receivers, %d traces", m_shotDataTable.row_count(),
			m_recDataTable.row_count(), (int) m_numRead));
	    }
	    else {
		m_scanLabel.setForeground(Color.red);
		m_scanLabel.setText("Import conflicts found");
	    }

	    Table_Memory headerTable = PluginManager.singleton().currentPlugin().getHeaderTable();
	    
	    m_shotTable.setModel(new Table_SimpleModel(m_shotDataTable));
	    m_recTable.setModel(new Table_SimpleModel(m_recDataTable));
	    m_shotConflictTable.setModel(new Table_SimpleModel(m_shotParser.createSimpleTable()));
	    m_recConflictTable.setModel(new Table_SimpleModel(m_recParser.createSimpleTable()));

	    JComboBox<String> box = new JComboBox<>();
	    box.addItem("Shot");
	    box.addItem("Receiver");
	    box.addItem("Trace");
	    
	    // The plugin's header table is wrapped so that column 1 is edited through a combo of Shot,
	    // Receiver or Trace.
	    Table_CustomModel model = new Table_CustomModel(headerTable);
	    m_headerTable.table().setModel(model);
	    List<String> boxList = new ArrayList<>();
	    boxList.add("Shot");
	    boxList.add("Receiver");
	    boxList.add("Trace");
	    Table_CustomModel.ComboCellEditor editor =
		    model.getComboCellEditor(boxList);
	    Table_CustomModel.ComboCellRenderer cellRenderer = model.getComboCellRenderer();
	    m_headerTable.table().getColumnModel().getColumn(1).setCellEditor(editor);
	    m_headerTable.table().getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
	    
	    model.setColumnEditable(1, true);
	    model.setColumnEditable(2, true);
	    // rows that already have a header name are locked
	    for (int index = 0; index < model.getRowCount(); ++index) {
		// Column 2 holds the header name; a value of one character or fewer leaves the row
		// editable.
		String units = (String)model.getValueAt(index, 2);
		if (units.length() > 1) {
		    model.setRowEditable(index, false);
		}
	    }
	    // Column 0 is locked after the row loop, so titles can never be edited even in rows left
	    // editable.
	    model.setColumnEditable(0, false);
	    m_headerTable.setMininimumColumnWidth(0, 300);
	    m_headerTable.setMininimumColumnWidth(1, 300);
	    m_headerTable.setMininimumColumnWidth(2, 300);

	    // Resets the plugin's trackers after the trial read, before the real import uses the
	    // plugin.
	    PluginManager.singleton().currentPlugin().resetTrackers();

	    loadPlot();
	}
	catch (Exception error) {
	    ExceptionMonitor.add(error);
	}
    }

    /**
     * Imports a single file.
     * @param szFile
     * The file to import.
     */
    protected void importFile(String szFile) {
	// If populateDictionary fails the dataset is closed and the file adds no rows. Otherwise each
	// ensemble is stamped with file and position headers and fed to both parsers.
	try {
	    PluginManager.singleton().currentPlugin().openDataset(szFile);
	    if (!PluginManager.singleton().currentPlugin().populateDictionary(m_data.IsMarine)) {
		PluginManager.singleton().currentPlugin().closeDataset(szFile);
		return;
	    }

	    // The ensemble is built on a copy of the plugin's dictionary and reused for every read in
	    // this file.
	    Ensemble ensemble =
		new Ensemble(PluginManager.singleton().currentPlugin().getDictionary().createExactCopy());

	    long ntraces;
	    long totalConflictCount = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
	    double progress;
	    long indexInFile = 0;
	    // Stops once the scan has read 10000 traces or the two parsers together report 100000
	    // conflicts.
	    while (m_numRead < 10000 && totalConflictCount < 100000) {
		ntraces = PluginManager.singleton().currentPlugin().readEnsemble(ensemble);
		// FileID is the file's position in m_data.Files as found by indexOf, which gives the first
		// match.
		Tools_Ensemble.setHeaderValue(ensemble, "Trace", "FileID", 0, m_data.Files.indexOf(szFile), 0);
		// IndexInFile receives the running trace offset within this file; for example, after two
		// 48-trace ensembles the third is stamped with 96.
		Tools_Ensemble.setHeaderLong(ensemble, "Trace", "IndexInFile", 0, indexInFile, 1L);
		m_shotParser.handleEnsemble(ensemble);
		m_recParser.handleEnsemble(ensemble);
		totalConflictCount = m_recParser.totalConflicts() + m_shotParser.totalConflicts();
		
		m_numRead += ntraces;
		indexInFile += ntraces;

		// move progress bar
		progress = 1000.0 * m_numRead / m_totalTraces;
		m_progress.setValue((int) progress);
		// A forced repaint is needed because the scan holds the event thread, so an ordinary
		// repaint would not show until the scan ends.
		m_progress.paintImmediately(0, 0, 1000, 40);
	    }

	    PluginManager.singleton().currentPlugin().closeDataset(szFile);
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    /**
     * Loads the plot.
     */
    protected void loadPlot() {

	// Draws receivers as plus marks and shots as X marks at Easting and Northing, each colored by
	// Elevation.
	Java2D_Paintable_Table rec_Painter = null;
	Java2D_Paintable_Table shot_Painter = null;

	try {
	    m_widget.mainWidget().clearPaintableList();
	    m_widget.setColorTitle("Elevation");

	    rec_Painter = new Java2D_Paintable_Table();
	    rec_Painter.setTable(m_recDataTable);
	    rec_Painter.setAxisC("Elevation");
	    rec_Painter.UseColorScale = true;
	    rec_Painter.Size_Pixel = 3;
	    rec_Painter.Symbol = Java2D_PointSymbol.Plus;
	    rec_Painter.setAxisX("Easting");
	    rec_Painter.setAxisY("Northing");

	    m_widget.mainWidget().addPaintable(rec_Painter, -9999);

	    shot_Painter = new Java2D_Paintable_Table();
	    shot_Painter.setTable(m_shotDataTable);
	    shot_Painter.setAxisC("Elevation");
	    shot_Painter.UseColorScale = true;
	    shot_Painter.Size_Pixel = 3;
	    shot_Painter.Symbol = Java2D_PointSymbol.X;
	    shot_Painter.setAxisX("Easting");
	    shot_Painter.setAxisY("Northing");

	    m_widget.mainWidget().addPaintable(shot_Painter, -9999);
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
	
	// Kept in its own try block so the basemap transform and mooz still run if building a painter
	// fails.
	try {
	    m_widget.mainWidget().transform().setTechnique(Java2D_Transform.Technique.Basemap);
	    m_widget.mainWidget().mooz();
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    
    /**
     * Called only once a scan has built both tables.
     */
    public void reloadLineNumbers() {
	try {
	    // Each LineNumber becomes the leading characters of the PointNumber's decimal text. For
	    // example, 1234567 gives 123 with 3 digits or 1234 with 4. A negative value keeps its
	    // sign, so -1234567 with 3 gives -12. A PointNumber shorter than the length throws, which
	    // skips every row after it and the model rebinding.
	    int lineLength = SharedApplicationData.singleton().lineNumberLength();
	    // Shot rows are rewritten only when the plugin reports a shot line header index of zero or
	    // more.
	    if(PluginManager.singleton().currentPlugin().getIndexShotLine() >= 0) {
		int sidx = m_shotDataTable.column_indexOfColumn("PointNumber");
		int siidx = m_shotDataTable.column_indexOfColumn("LineNumber");

		for (int shot = 0; shot < m_shotDataTable.row_count(); shot++) {
		    int i = m_shotDataTable.getInt(shot, sidx);
		    String string = Integer.toString(i);
		    String line = string.substring(0, lineLength);
		    int lineNo = Integer.parseInt(line);
		    m_shotDataTable.putInt(shot, siidx, lineNo);
		}
	    }

	    // The same rewrite for receivers, gated on the plugin's receiver line header index.
	    if(PluginManager.singleton().currentPlugin().getIndexReceiverLine() >= 0) {
		int ridx = m_recDataTable.column_indexOfColumn("PointNumber");
		int riidx = m_recDataTable.column_indexOfColumn("LineNumber");

		for (int rec = 0; rec < m_recDataTable.row_count(); rec++) {
		    int i = m_recDataTable.getInt(rec, ridx);
		    String string = Integer.toString(i);
		    String line = string.substring(0, lineLength);
		    int lineNo = Integer.parseInt(line);
		    m_recDataTable.putInt(rec, riidx, lineNo);
		}
	    }
	    // New models are bound so the tables show the rewritten values.
	    m_shotTable.setModel(new Table_SimpleModel(m_shotDataTable));
	    m_recTable.setModel(new Table_SimpleModel(m_recDataTable));
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }
    
    /**
     * Works only on the Table_CustomModel that a scan installs; with any other model nothing is
     * added.
     */
    public void addExtraDictionaryHeaders() {
	try {
	    TableModel tm = m_headerTable.table().getModel();
	    if(tm instanceof Table_CustomModel) {
		Table_CustomModel ctm = (Table_CustomModel)tm;
		// Reads the backing table rather than the view, so rows are taken in table order whatever
		// sorting or editing the view shows.
		Table_Abstract model = ctm.getTable();
		for (int row = 0; row < model.row_count(); ++row) {
		    String associatedTable = model.getString(row, 1);
		    if (associatedTable.equalsIgnoreCase("Shot") || associatedTable.equalsIgnoreCase("Receiver")
			    || associatedTable.equalsIgnoreCase("Trace")) {
			String headerName = model.getString(row, 2);
			String headerTitle = model.getString(row, 0);
			// A header is added when its name is longer than one character and the dictionary has
			// no entry for that name in the chosen table.
			if(headerName.length() > 1 && !PluginManager.singleton().currentPlugin().getDictionary().containsEntry(associatedTable, headerName)) {
			    PluginManager.singleton().currentPlugin().addAdditionalHeader(associatedTable, headerTitle, headerName);
			}
		    }
		}
	    }
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }
    
    
    /**
     * No action is taken for any focus source.
     */
    @Override
    public void focusLost(FocusEvent e) {
	try {
	    if(e.getSource() == m_headerTable) {
		
	    }
	}
	catch (Exception ex) {
	    ExceptionMonitor.add(ex);
	}
    }

    @Override
    public void focusGained(FocusEvent fe) {

    }
}
