/*
 * Builds an import wizard page that reads the plugin's candidate files into two in-memory tables,
 * one for shots and one for receivers, and shows them as tables, per-parser summaries, a header
 * editor and a point map. Pressing the run button drives runImport, which filters the files, calls
 * loadDataset per file to feed each read ensemble to both TableParsers, then rebinds every view
 * and redraws the map. The radio buttons set a shared line-number length of 3 or 4 digits, which
 * scaleLineNumbers applies to data already loaded. applySettings commits header-table edits and
 * registers chosen extra headers with the current plugin.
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
import com.BrasaLin.Data.HeaderTableModel;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.MapRenderer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Plugins.ImportPlugin;
import com.BrasaLin.Windows.Shared.EditableTable;
import com.BrasaLin.Windows.Wizard.WizardPage;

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

/**
 * Acts as its own listener for the run button, the radio buttons and focus events, so the handlers
 * below tell sources apart by comparing evt.getSource() with fields.
 */
public class ImportWizardPanel extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener, ItemListener, FocusListener {

	protected JRadioButton primaryRadio = new JRadioButton("");
	protected JRadioButton secondaryRadio = new JRadioButton("");
	protected ButtonGroup radioGroup = new ButtonGroup();
	/**
	 * Supplies extraFiles, the files runImport considers, and keepHeaders, passed to
	 * populateDictionary for each file.
	 */
	protected WizardSegy.Settings settings;
	protected LinearLayoutWidget layout;
	protected ImportPlugin plugin;
	protected JButton runButton;
	protected JProgressBar progressBar;
	protected JLabel statusLabel;
	protected JTextField pathField;
	protected JTable shotTable;
	protected JTable receiverTable;
	protected JTable shotSummaryTable;
	protected JTable receiverSummaryTable;
	protected EditableTable headerTable;
	protected MapPanel mapPanel;

	/**
	 * Null until the first runImport; itemStateChanged tests for this before rescaling.
	 */
	protected Table_Abstract shotData;
	/**
	 * Each parser writes rows into the table it was built with, and its totalConflicts count
	 * limits both the file loop and the read loop.
	 */
	protected TableParser shotParser;
	protected Table_Abstract receiverData;
	protected TableParser receiverParser;
	/**
	 * Reset only at the start of runImport, so it accumulates across every file of one run.
	 */
	protected long bytesRead;
	protected long bytesTotal;
	
	/**
	 * Components are created before the try so fields are non-null even if layout building fails
	 * and the exception goes to ExceptionMonitor.
	 */
	public ImportWizardPanel(WizardSegy.Settings settings) {
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		
		this.progressBar = new JProgressBar();
		this.statusLabel = new JLabel("", SwingConstants.CENTER);
		this.pathField = new JTextField(strings[1]);
		this.shotTable = new JTable();
		this.receiverTable = new JTable();
		this.shotSummaryTable = new JTable();
		this.receiverSummaryTable = new JTable();
		this.headerTable = new EditableTable();
		this.bytesRead = 0;
		this.bytesTotal = 0;
		
		// Initialize
		try {
			
			// Labels
			this.settings = settings;
			JLabel firstLabel = new JLabel(strings[5]);
			JLabel secondLabel = new JLabel(strings[30]);
			JLabel thirdLabel = new JLabel(strings[16]);
			firstLabel.setForeground(Color.BLUE);
			secondLabel.setForeground(Color.BLUE);
			thirdLabel.setForeground(Color.BLUE);
			this.addComponent(firstLabel, 0);
			this.addComponent(secondLabel, 0);
			this.addComponent(thirdLabel, 0);
			
			// Line Number radio buttons
			this.addComponent(primaryRadio, 0);
			this.addComponent(secondaryRadio, 0);
			radioGroup.add(primaryRadio);
			radioGroup.add(secondaryRadio);
			// Selecting before the listeners are attached keeps this initial choice from firing
			// itemStateChanged during construction.
			primaryRadio.setSelected(true);
			primaryRadio.addItemListener(this);
			secondaryRadio.addItemListener(this);

			// Button bar and tabs
			this.addComponent(createPanel(), 0);
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * The run button starts an import; any other action source calls the listener hook, whose body
	 * is empty.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		
		try {
			if(evt.getSource() == this.runButton)
				runImport();
			else handleGenericObjectListener(null, null);
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	@Override
	public void handleGenericObjectListener(Object o, Object message) {
		
		
		
	}

	
	
	/**
	 * Called when the wizard leaves this page; it writes the line-number length again so the
	 * stored value matches the radio state even if no item event fired.
	 */
	@Override
	public void applySettings() {
		
		try {
			
			// Store Line Number Length
			if(this.primaryRadio.isSelected()) SharedApplicationData.singleton().setLineNumberLength(3);
			else									SharedApplicationData.singleton().setLineNumberLength(4);
			// An open cell editor holds its text outside the model, so it must be stopped first or
			// addAdditionalHeaders would miss the last edit.
			if(this.headerTable.getTable().isEditing()) this.headerTable.getTable().getCellEditor().stopCellEditing();
				
			// Add user added field to dictionary
			this.addAdditionalHeaders();
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	@Override
	public void onActivate() {
		
		try {
			this.isReady();
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}

	@Override
	public boolean isReady() {
		
		return true;
		
	}
	@Override
	public void reset() { }
	@Override
	public GenericObjectListener getListener() { return null; }
	
	/**
	 * Fires for both the deselected and the selected button, so the length is read from the
	 * current selection rather than the event.
	 */
	@Override
	public void itemStateChanged(ItemEvent evt) {
		
		try {
			
			if(this.primaryRadio.isSelected()) SharedApplicationData.singleton().setLineNumberLength(3);
			else									SharedApplicationData.singleton().setLineNumberLength(4);
			
			// Without an import there is nothing to rescale; only the stored length changes.
			if((shotData == null) || (receiverData == null)) return;
			
			this.scaleLineNumbers();
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		return;
		
	}
	
	/**
	 * On failure the exception is reported and null is returned, which the constructor then adds
	 * as the panel.
	 */
	protected JComponent createPanel() {
		
		try {
			
			// Add panels
			LinearLayoutWidget MainPanel = LinearLayoutWidget.vert(0, null);
			
			// Button set
			LinearLayoutWidget ButtonSet = MainPanel.createHorizontal(3, null, 0);
			this.runButton = ButtonSet.createButton(strings[3], this, 0);
			ButtonSet.addComponent(this.progressBar, 4);
			ButtonSet.addComponent(this.statusLabel, 12);
			// The 0–1000 range matches the per-mille value computed in loadDataset.
			this.progressBar.setMaximum(1000);
			this.progressBar.setMinimum(0);
			JTabbedPane TabbedPane = new JTabbedPane();
			
				// Shot
				TabbedPane.addTab(strings[23], new JScrollPane(this.shotTable));
				this.shotTable.setGridColor(Color.black);
				this.shotTable.setShowGrid(true);
				
				// Receiver
				TabbedPane.addTab(strings[28], new JScrollPane(this.receiverTable));
				this.receiverTable.setGridColor(Color.black);
				this.receiverTable.setShowGrid(true);
				
				// Shot summary
				TabbedPane.addTab(strings[11], new JScrollPane(this.shotSummaryTable));
				this.shotSummaryTable.setGridColor(Color.black);
				this.shotSummaryTable.setShowGrid(true);
				
				// Receiver summary
				TabbedPane.addTab(strings[25], new JScrollPane(this.receiverSummaryTable));
				this.receiverSummaryTable.setGridColor(Color.black);
				this.receiverSummaryTable.setShowGrid(true);

				// Map
				this.mapPanel = new MapPanel(false);
				this.mapPanel.configure(true, true);
				TabbedPane.addTab(strings[22], this.mapPanel);

				
				// Header Table
				TabbedPane.addTab(strings[15], new JScrollPane(this.headerTable));
				this.headerTable.getTable().setGridColor(Color.black);
				this.headerTable.getTable().setShowGrid(true);
				
			MainPanel.addComponent(TabbedPane, 10);
			
			// Return
			return MainPanel;
			
		}
		catch(Exception ex) {
	     	ExceptionMonitor.add(ex);
	     	
	     	return null;
		}
		
	}
	/**
	 * Runs on the Swing event thread because it is called from actionPerformed, so the UI stays
	 * blocked until every file is read.
	 */
	protected void runImport() {
		
		try {
			
			// Reset
			this.shotTable.setModel(new DefaultTableModel());
			this.receiverTable.setModel(new DefaultTableModel());
			this.shotSummaryTable.setModel(new DefaultTableModel());
			this.receiverSummaryTable.setModel(new DefaultTableModel());
			this.headerTable.getTable().setModel(new DefaultTableModel());
			this.progressBar.setValue(0);
			
			this.shotData = new Table_Memory();
			this.shotData.setName(strings[14]);
			this.shotParser = new TableParser(this.shotData);
			this.receiverData = new Table_Memory();
			this.receiverData.setName(strings[27]);
			this.receiverParser = new TableParser(this.receiverData);
			ArrayList<String> files = new ArrayList<>();
			this.bytesTotal = 0;
			this.bytesRead = 0;
			this.statusLabel.setForeground(Color.red);
			
			// Only files the current plugin's quick check accepts are read.
			for(String file : this.settings.extraFiles) {
				if(PluginManager.singleton().currentPlugin().quickCheckFile(file))	files.add(file);
			}
			long totalHeaders = 0;
			
			loop1:
			for(String file : files) {
			
				// The conflict total is checked before each file, so once both parsers together
				// reach 100000 no further file is opened.
				totalHeaders = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();
				if(totalHeaders >= 100000) break loop1;
			
				loadDataset(file);
				
			}
			
			// Set Progress Dialog status
			this.progressBar.setValue(0);
			// Any conflict at all, even one, selects the red failure message; zero conflicts gives
			// the blue summary.
			boolean bFailure = (this.shotParser.totalConflicts() + this.receiverParser.totalConflicts() >= 1);
			
			
			// If failure
			if(bFailure) {
				
				this.statusLabel.setForeground(Color.red);
				this.statusLabel.setText(strings[20]);
				
			}
			// If success
			else {
				
				this.statusLabel.setForeground(Color.blue);
				// Fills the format with the shot and receiver row counts and bytesRead, narrowed
				// to int.
				this.statusLabel.setText(String.format(strings[4], this.shotData.row_count(), this.receiverData.row_count(), (int)this.bytesRead));
				
			}
			Table_Memory headerTable = PluginManager.singleton().currentPlugin().getHeaderTable();
			this.shotTable.setModel(new TableModelAdapter(this.shotData));
			this.receiverTable.setModel(new TableModelAdapter(this.receiverData));
			this.shotSummaryTable.setModel(new TableModelAdapter(this.shotParser.createSimpleTable()));
			this.receiverSummaryTable.setModel(new TableModelAdapter(this.receiverParser.createSimpleTable()));
			JComboBox<String> comboBox = new JComboBox<>();
			comboBox.addItem(strings[10]);
			comboBox.addItem(strings[13]);
			comboBox.addItem(strings[18]);
			HeaderTableModel model = new HeaderTableModel(headerTable);
			this.headerTable.getTable().setModel(model);
			List<String> keys = new ArrayList<>();
			keys.add(strings[10]);
			keys.add(strings[13]);
			keys.add(strings[18]);
			HeaderTableModel.HeaderCellEditor editor = model.createCellEditor(keys);
			HeaderTableModel.HeaderCellRenderer renderer = model.createCellRenderer();
			// Column 1 is the key column; its editor offers the same three keys that
			// addAdditionalHeaders later accepts.
			this.headerTable.getTable().getColumnModel().getColumn(1).setCellEditor(editor);
			this.headerTable.getTable().getColumnModel().getColumn(1).setCellRenderer(renderer);
	
			model.setColumnEnabled(1, true);
			model.setColumnEnabled(2, true);
			// Rows whose column-2 text is longer than one character are locked, while other rows
			// keep editable columns 1 and 2; column 0 is then disabled for every row.
			for(int i = 0; i < model.getRowCount(); i++) {
				
				String text = (String)model.getValueAt(i, 2);
				if(text.length() > 1) model.setRowEnabled(i, false);
				
			}
			model.setColumnEnabled(0, false);
			this.headerTable.setColumnWidth(0, 300);
			this.headerTable.setColumnWidth(1, 300);
			this.headerTable.setColumnWidth(2, 300);
			
			PluginManager.singleton().currentPlugin().resetTrackers();
			this.updateMap();
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * Any exception leaves the dataset open, since closeDataset is reached only on the normal
	 * paths.
	 */
	protected void loadDataset(String fileName) {
		
		try {
			
			PluginManager.singleton().currentPlugin().openDataset(fileName);
			
			// When the dictionary cannot be populated the file is closed and skipped without
			// reading.
			if(!PluginManager.singleton().currentPlugin().populateDictionary(this.settings.keepHeaders)) { PluginManager.singleton().currentPlugin().closeDataset(fileName); return; }
			
			// Loop over read Ensembles
			Ensemble ensemble = new Ensemble(PluginManager.singleton().currentPlugin().getDictionary().createExactCopy());
			long totalHeaders = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();

			readLoop:
			while(true) {
				
				// While there is space, read
				if((this.bytesRead >= 10000) || (totalHeaders >= 100000)) break readLoop;
				
				// Perform read
				long cleared = PluginManager.singleton().currentPlugin().readEnsemble(ensemble);
				
				// These two headers are written into every ensemble before the parsers see it.
				Tools_Ensemble.setHeaderValue(ensemble, strings[9], strings[2], 0, 1, 0);
				Tools_Ensemble.setHeaderLong(ensemble, strings[18], strings[12], 0, 1, 1);
				
				// Capture into table
				shotParser.handleEnsemble(ensemble);
				receiverParser.handleEnsemble(ensemble);
				// Recomputed after each ensemble so the loop test uses the latest conflict count.
				totalHeaders = this.receiverParser.totalConflicts() + this.shotParser.totalConflicts();
				
				// Set status
				this.bytesRead += cleared;
			
				// Update progress bar
				double value = (double)1000.0 * (double)bytesRead / (double)bytesTotal;
				this.progressBar.setValue((int)value);
				// The loop holds the event thread, so a normal repaint would wait; painting
				// immediately keeps the bar moving.
				this.progressBar.paintImmediately(0, 0, 1000, 40);
				
			}
			
			PluginManager.singleton().currentPlugin().closeDataset(fileName);
			
		}
		catch(Exception ex) {
	     	ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * The two try blocks are separate so the renderer still updates even if building a layer
	 * fails.
	 */
	protected void updateMap() {
		
		// Clear existing layers
		try {
			
			// Clearing first stops layers from a previous run from piling up under the new ones.
			this.mapPanel.getChart().clear();
			this.mapPanel.setTitle(strings[24]);
			
			// Receiver layer
			PointLayer pointLayer = new PointLayer();
			pointLayer.setData(this.receiverData);
			pointLayer.setName(strings[6]);
			pointLayer.showSymbols = true;
			pointLayer.size = 3;
			pointLayer.symbol = Java2D_PointSymbol.Plus;
			pointLayer.setKeyColumn(strings[0]);
			pointLayer.setValueColumn(strings[7]);
			// Receivers draw as plus signs, shots below as crosses; both layers are added at level
			// -9999.
			this.mapPanel.getChart().addLayer(pointLayer, -9999);
			
			// Shot layer
			pointLayer = new PointLayer();
			pointLayer.setData(this.shotData);
			pointLayer.setName(strings[6]);
			pointLayer.showSymbols = true;
			pointLayer.size = 3;
			pointLayer.symbol = Java2D_PointSymbol.X;
			pointLayer.setKeyColumn(strings[8]);
			pointLayer.setValueColumn(strings[26]);
			this.mapPanel.getChart().addLayer(pointLayer, -9999);

		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		// Update map
		try {
			
			// The render mode is set before update so the redraw uses the basemap mode.
			this.mapPanel.getChart().getRenderer().setRenderMode(MapRenderer.RenderMode.Basemap);
			this.mapPanel.getChart().update();
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}

	/**
	 * Replaces each output line number with the first N digits of the input column's value, where
	 * N is the stored length. For example 12345 with length 3 becomes "123" and then 123. A value
	 * with fewer digits than N, such as 42 with length 3, makes substring throw; the catch reports
	 * it, rows already written keep their new values, and the views are not rebound.
	 */
	public void scaleLineNumbers() {
		
		try {
			
			int Scalar=SharedApplicationData.singleton().lineNumberLength();
			// A negative index from the plugin means that table has no line column, so it is left
			// untouched.
			if(PluginManager.singleton().currentPlugin().getIndexShotLine() >= 0) {
				int ColumnInput=this.shotData.column_indexOfColumn(strings[29]);
				int ColumnOutput=this.shotData.column_indexOfColumn(strings[19]);
				
				int InputValue,OutputValue; String Temp2;
				for(int i=0;i<this.shotData.row_count();i++) {
					InputValue=this.shotData.getInt(i, ColumnInput);
					Temp2=Integer.toString(InputValue); Temp2=Temp2.substring(0, Scalar);
					OutputValue=Integer.parseInt(Temp2);
					this.shotData.putInt(i, ColumnOutput, OutputValue);
				}
			}
			if(PluginManager.singleton().currentPlugin().getIndexReceiverLine() >= 0) {
				int ColumnInput=this.receiverData.column_indexOfColumn(strings[21]);
				int ColumnOutput=this.receiverData.column_indexOfColumn(strings[17]);
				
				int InputValue,OutputValue; String Temp2;
				for(int i=0;i<this.receiverData.row_count();i++) {
					InputValue=this.receiverData.getInt(i, ColumnInput);
					Temp2=Integer.toString(InputValue); Temp2=Temp2.substring(0, Scalar);
					OutputValue=Integer.parseInt(Temp2);
					this.receiverData.putInt(i, ColumnOutput, OutputValue);
				}
			}
			
			// Populate
			this.shotTable.setModel(new TableModelAdapter(this.shotData));
			// New adapters are set so the tables show the rewritten values.
			this.receiverTable.setModel(new TableModelAdapter(this.receiverData));
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	/**
	 * Scans the header model and passes each qualifying row to the plugin as an extra header. The
	 * cast assumes runImport has installed a HeaderTableModel; otherwise the exception goes to
	 * ExceptionMonitor.
	 */
	public void addAdditionalHeaders() {
		
		try {
			
			HeaderTableModel model = (HeaderTableModel)this.headerTable.getTable().getModel();
			Table_Abstract table = model.getTable();
			
			String key;
			for(int i=0;i<table.row_count();i++) {
				
				key = table.getString(i, 1);
				// Only rows whose key matches one of the three editor keys, ignoring case, are
				// considered.
				if(!(key.equalsIgnoreCase(strings[10]) || key.equalsIgnoreCase(strings[13])  || key.equalsIgnoreCase(strings[18]))) continue;
				
				String url = table.getString(i, 2);
				String fullName = table.getString(i, 0);
				// A column-2 value of one character or less counts as empty and is skipped.
				if(url.length() <= 1) continue;
				
				// Entries the dictionary already holds for that key are not added again, so
				// repeated calls do not duplicate headers.
				if(!PluginManager.singleton().currentPlugin().getDictionary().containsEntry(key, url))
					PluginManager.singleton().currentPlugin().addAdditionalHeader(key, fullName, url);
				
			}
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
	}
	@Override
	public void focusGained(FocusEvent evt) {
		
		return;
		
	}
	@Override
	public void focusLost(FocusEvent evt) {
		
		try {
			
			if(evt.getSource() == this.headerTable) {
				
			}
			
		}
		catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
		
		return;
		
	}

	// Static text
	private static final String[] strings;
	/**
	 * Fills the strings table once at class load; every label, tab title, column name and header
	 * key in this class is read from it by index.
	 */
	static
	{
		String[] temp=new String[31]; int nextString=0;
		String code=""; int length="".length();
		char offset=7; int position=-1;
		decode:
		while(true)
		{
			int salt=98;
			position++;
			String key=code.substring(position,position+offset); int mode=-1;
			while(true)
			{
				// XOR each character with the salt and a rotating mask
				char[] cs=key.toCharArray(); int l=cs.length;
				for(int i=0;i<l;i++) {
					int mask;
					switch(i%7) {
						case 0: mask=70; break;
						case 1: mask=92; break;
						case 2: mask=83; break;
						case 3: mask=106; break;
						case 4: mask=41; break;
						case 5: mask=16; break;
						default: mask=119; break;
					}
					cs[i]=(char)(cs[i]^(salt^mask));
				}
				String string=new String(cs).intern();
				switch(mode) {
					case 0:
						temp[nextString++]=string;
						if((position=position+offset)<length) { offset=code.charAt(position); break; }
						strings=temp; break decode;
					default:
						temp[nextString++]=string;
						if((position=position+offset)<length) { offset=code.charAt(position); continue decode; }
						code=""; length="".length();
						offset=11; position=-1; break;
				}
				salt=20;
				position++;
				key=code.substring(position,position+offset); mode=0;
			}
		}
	}
	
}
