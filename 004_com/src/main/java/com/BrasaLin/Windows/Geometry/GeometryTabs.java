/*
 * Shows one named GeometryProject as three tabs: two table tabs and a graphic GeometryPanel. Each
 * table tab pairs a SearchPanel, which supplies input and a preview, with a TableTab that holds a
 * reload button, a status label and a table view. loadTable parses the SearchPanel's source lines
 * through its AsciiDataFile into a fresh in-memory table. It stores that table in geometry.tables
 * under the tab's name and shows the outcome in the status label. The pane listens to both reload
 * buttons and to the config fields. A config change writes the value into the project settings and
 * reloads both tables, while a reload button reloads only its own table.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Geometry.GeometryDataLoader;
import com.BrasaLin.Geometry.GeometryProject;
import com.BrasaLin.Geometry.SettingsManager;
import com.BrasaLin.Windows.ASCII.SearchPanel;
import com.BrasaLin.Windows.Shared.TablePane;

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

public class GeometryTabs
extends JTabbedPane
implements ActionListener, GenericObjectListener.Listener
{
	/**
	 * The three tab titles, the row-count prefix and the status texts for the no-lines,
	 * no-columns, failed-create and zero-row cases, each read by index.
	 */
	private static final String[] labels;
	
	// the labels are stored XOR-encoded in two blocks of length-prefixed segments
	static {
		String[] decoded = new String[8];
		int count = 0;
		String block = "";
		int key = 97;
		int segmentLength = 35;
		int start = 0;
		boolean lastBlock = false;
		// The loop works the same way as in GeometrySplitPane: length-prefixed segments, then a
		// second block with its own key, filling at most eight slots.
		while(true){
			decoded[count++] = decode(block.substring(start, start + segmentLength), key);
			start += segmentLength;
			if(start < block.length()){
				segmentLength = block.charAt(start);
				start++;
			}else if(!lastBlock){
				block = "";
				key = 93;
				segmentLength = 27;
				start = 0;
				lastBlock = true;
			}else{
				break;
			}
		}
		labels = decoded;
	}
	
	private static String decode(String segment, int key)
	{
		// The mask differs from GeometrySplitPane's, but the XOR scheme is the same.
		int[] mask = {124, 107, 14, 112, 39, 98, 81};
		char[] chars = segment.toCharArray();
		for(int pos=0; pos<chars.length; pos++){
			chars[pos] = (char) (chars[pos] ^ (key ^ mask[pos % 7]));
		}
		return new String(chars).intern();
	}
	
	/**
	 * Shared by all tabs: loadTable registers tables here, and config changes write settings here.
	 */
	protected GeometryProject geometry;
	
	protected SearchPanel firstInput, secondInput;
	protected TableTab firstPanel, secondPanel;
	protected GeometryPanel geometryPanel;
	
	public GeometryTabs(String name)
	{
		try{
			// create the geometry object and graphic panel
			geometry = new GeometryProject(name);
			
			// The config fields start from saved settings: the first from configPrefix and the
			// second from configName.
			firstInput = new SearchPanel(true, true, geometry.getSetting(SettingsManager.configPrefix));
			secondInput = new SearchPanel(true, true, geometry.getSetting(SettingsManager.configName));
			
			firstPanel = new TableTab();
			secondPanel = new TableTab();
			geometryPanel = new GeometryPanel(geometry);
			
			// populate this panel
			addTab(labels[1], buildTablePane(firstInput, firstPanel, GeometryDataLoader.firstTableName));
			addTab(labels[3], buildTablePane(secondInput, secondPanel, GeometryDataLoader.secondTableName));
			addTab(labels[4], geometryPanel);
			
			// sync up data
			reloadTables();
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	protected void loadTable(
		ArrayList<String> odbData,
		com
		.
		BrasaLin
		.
		Windows
		.
		ASCII
		.
		AsciiDataFile adf,
		TableTab target,
		int dataStartRow
	){
		try{
			// dataStartRow counts from one; for example, start row 3 gives skipCount 2, so parsing
			// begins at list index 2 and skips two lines.
			final int skipCount = dataStartRow -1;
			// The view and data are reset before any check, so every early return leaves an empty
			// view and a fresh empty table registered under the tab name, replacing the previous
			// result.
			target.tableView.getTable().setModel(new DefaultTableModel());
			target.data = new com.SoldeBex.Data.Table_Memory();
			geometry.tables.put(target.name, target.data);
			
			// is there data?
			if(odbData.size() < 1){
				target.statusLabel.setText(labels[0]);
				target.statusLabel.setForeground(Color.red);
				return;
			}
			
			// is there a header?
			if(adf.getColumnCount() < 1){
				target.statusLabel.setText(labels[7]);
				target.statusLabel.setForeground(Color.red);
				return;
			}
			
			// create the table
			Table_Abstract data = target.data;
			if(!adf.createTable(data)){
				target.statusLabel.setText(labels[2]);
				target.statusLabel.setForeground(Color.red);
				return;
			}
			
			// read data into the table, starting at the data start row
			for(int row = skipCount; row < odbData.size(); row++){
				final String value = odbData.get(row);
				adf.parseRow(data, value, -999999);
			}
			// Clearing the local variable does not unregister the table; target.data, still empty,
			// stays in geometry.tables.
			if(data.row_count() < 1){
				data = null;
				target.statusLabel.setText(labels[6]);
				target.statusLabel.setForeground(Color.red);
				return;
			}
			
			// update the table view
			target.statusLabel.setText(labels[5] + data.row_count());
			target.statusLabel.setForeground(Color.blue);
			
			// The model wraps the same object that was registered in geometry.tables.
			target.tableView.getTable().setModel(new TableModelAdapter(target.data));
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	/**
	 * The second table loads before the first. loadTable catches its own errors, but an exception
	 * while gathering the arguments here skips any load not yet made.
	 */
	protected void reloadTables(){
		try{
			loadTable(
				secondInput.getSource().getLines(),
				secondInput.getDataFile(),
				secondPanel,
				secondInput.getDataStartRow());
			
			firstInput.getDataStartRow();
			loadTable(
				firstInput.getSource().getLines(),
				firstInput.getDataFile(),
				firstPanel,
				firstInput.getDataStartRow());
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	//======================================================================================
	// interface implementations
	//======================================================================================
	
	@Override
	public void actionPerformed(ActionEvent e){
		try{
			// handle reloads
			if(e.getSource() == secondPanel.reloadButton){
				loadTable(
					secondInput.getSource().getLines(),
					secondInput.getDataFile(),
					secondPanel,
					secondInput.getDataStartRow());
			}else
			if(e.getSource() == firstPanel.reloadButton){
				loadTable(
					firstInput.getSource().getLines(),
					firstInput.getDataFile(),
					firstPanel,
					firstInput.getDataStartRow());
			}
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try{
			// is it a config field update?
			if(sender == firstInput.getConfigField()){
				geometry.setSetting(SettingsManager.configPrefix, firstInput.getConfigField().getValue());
				reloadTables();
			}else
			if(sender == secondInput.getConfigField()){
				geometry.setSetting(SettingsManager.configName, secondInput.getConfigField().getValue());
				reloadTables();
			}
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
	}
	
	protected JComponent buildTablePane(
		SearchPanel panel,
		TableTab target,
		String name
	){
		try{
			// Both notifiers report to handleGenericObjectListener.
			panel.getDataFile().getChangeNotifier().addListener(this);
			panel.getConfigField().getChangeNotifier().addListener(this);
			
			JSplitPane viewPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			// Format and options are looked up by the same name that is later stored in
			// target.name.
			panel.setFormat(geometry.getFormat(name));
			panel.setOptions(geometry.getOptions(name));
			
			// The input is read-only and its preview is shown beside it.
			panel.setEditable(false);
			panel.setPreviewVisible(true);
			
			viewPane.setLeftComponent(panel.getInputComponent());
			viewPane.setRightComponent(panel.getPreviewComponent());
			
			target.name = name;
			
			// assemble the panel
			final LinearLayoutWidget sidePanel = LinearLayoutWidget.vert(0, null);
			// The top half splits input from preview; the bottom holds a row with the button and
			// status label, above the table view.
			final LinearLayoutWidget loadPanel = sidePanel.createHorizontal(0, null, 0);
			loadPanel.addComponent(target.reloadButton, 0);
			loadPanel.addComponent(target.statusLabel, 10);
			// actionPerformed identifies this button by reference.
			target.reloadButton.addActionListener(this);
			sidePanel.addComponent(target.tableView, 10);
			JSplitPane masterPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			masterPane.setTopComponent(viewPane);
			masterPane.setBottomComponent(sidePanel);
			
			return masterPane;
			
		}catch(Exception ex){com.SoldeBex.Shared.ExceptionMonitor.add(ex);}
		// Returns null on failure, and the constructor adds it as the tab's component.
		return null;
	}
	
	/**
	 * Holds one table tab's widgets and its latest loaded table, which loadTable replaces on each
	 * load.
	 */
	protected class TableTab
	{
		public boolean loaded = false;
		public String name = "";
		public TablePane tableView = new TablePane();
		
		public JButton reloadButton = new JButton(buttonText);
		public JLabel statusLabel = new JLabel("", JLabel.CENTER);
		
		public Table_Abstract data = new Table_Memory();
		
		private static final String buttonText;
		
		// the button text is stored XOR-encoded
		static {
			// The button text is decoded with the same per-char XOR, using a fixed key of 108 and
			// its own mask.
			int[] mask = {113, 11, 90, 54, 103, 81, 20};
			char[] chars = "".toCharArray();
			for(int pos=0; pos<chars.length; pos++){
				chars[pos] = (char) (chars[pos] ^ (108 ^ mask[pos % 7]));
			}
			buttonText = new String(chars).intern();
		}
	}
	
}
