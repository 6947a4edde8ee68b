/*
 * Builds a tabbed view over one geometry file opened with GeometryLoader. Three text tabs each
 * pair an AsciiPane with a table parsed from its lines, and a check panel, a field-definition
 * panel and an import panel follow, all sharing the same loader. For each text tab, fillTable
 * parses the pane's lines through its field map into a fresh in-memory table, stores it in the
 * loader's tables under the tab's setting key and shows it through a TableModelAdapter. Refresh
 * buttons reparse a single tab, and field-pane events copy edited text back into the loader.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap;
import com.BrasaLin.Windows.ASCII.AsciiPane;
import com.BrasaLin.Windows.Shared.RefractionChartPanel;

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

public class GeometryTabbedPane extends JTabbedPane implements ActionListener, GenericObjectListener.Listener {
	
	/**
	 * Shared by every panel; fillTable also registers each tab's parsed table in its tables map.
	 */
	protected GeometryLoader model;
	protected AsciiPane firstPane;
	protected AsciiPane secondPane;
	protected AsciiPane thirdPane;
	protected TabState firstTab;
	protected TabState secondTab;
	protected TabState thirdTab;
	protected GeometryCheckPanel summaryPanel;
	protected FieldDefinitionWidget chartPanel;
	protected GeometryImportPanel reportPanel;
	
	
	/**
	 * Panes and TabStates are created before buildTab needs them, and every tab is added before
	 * refreshAll reads all three panes; any exception goes to ExceptionMonitor and the remaining
	 * tabs are not added.
	 */
	public GeometryTabbedPane(String fileName) {
		try {
			model = new GeometryLoader(fileName);
			firstPane = new AsciiPane(false, true, model.getPage(GeometryLoader.valueKeyTail));
			secondPane = new AsciiPane(false, true, model.getPage(GeometryLoader.fileNameSuffix));
			thirdPane = new AsciiPane(false, true, model.getPage(GeometryLoader.pageFileExtension));
			firstTab = new TabState();
			secondTab = new TabState();
			thirdTab = new TabState();
			// Titles are picked from tabLabels by index, not in order (3, 1, 4, 5, 0, 7). Each
			// text tab gets an empty filter, so every line passes the startsWith test in
			// fillTable.
			addTab(tabLabels[3], buildTab(firstPane, firstTab, "", GeometryLoader.valueKeyTail));
			addTab(tabLabels[1], buildTab(secondPane, secondTab, "", GeometryLoader.fileNameSuffix));
			addTab(tabLabels[4], buildTab(thirdPane, thirdTab, "", GeometryLoader.pageFileExtension));
			summaryPanel = new GeometryCheckPanel(model);
			addTab(tabLabels[5], summaryPanel);
			chartPanel = new FieldDefinitionWidget(model);
			addTab(tabLabels[0], chartPanel);
			reportPanel = new GeometryImportPanel(model);
			addTab(tabLabels[7], reportPanel);
			refreshAll();
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	// public GeometryTabbedPane


	/**
	 * Rebuilds one tab's table from the given lines and reports the outcome in its status label,
	 * red for failure and blue with the row count for success.
	 */
	protected void fillTable(ArrayList<String> fileContent, AsciiFieldMap map, TabState tabState) {
		RefractionProject[] profile = FieldDefinitionWidget.getCallbackHooks();
		try {
			// The view is cleared and a new empty table registered under the setting key before
			// any check, so an early return leaves the loader holding an empty table rather than
			// the previous result.
			tabState.tableWrapper.getTable().setModel(new DefaultTableModel());
			tabState.dataTable = new Table_Memory();
			model.tables.put(tabState.settingKey, tabState.dataTable);
			// Each precondition failure (no lines, no columns in the map, columns not accepted by
			// the table) sets its own tabLabels message and stops.
			if (fileContent.size() < 1) {
				tabState.statusLabel.setText(tabLabels[2]);
				tabState.statusLabel.setForeground(Color.red);
				return;
			}
			if (map.getColumnCount() < 1) {
				tabState.statusLabel.setText(tabLabels[10]);
				tabState.statusLabel.setForeground(Color.red);
				return;
			}
				
			Table_Abstract tableData = tabState.dataTable;
			if (!map.defineColumns(tableData)) {
				tabState.statusLabel.setText(tabLabels[8]);
				tabState.statusLabel.setForeground(Color.red);
				return;
			}
			// Without callback hooks only the first line is checked and its match decides the count
			int found = -1;
		    	for (int i = 0; i < fileContent.size(); ++i) {
		    		String line = fileContent.get(i);
		    		try {
		    			boolean matches = line.startsWith(tabState.filter);
		    			if (profile == null) {
		    				found = matches ? 1 : 0;
		    				break;
		    			}
		    			if (matches) {
		    				map.parseLine(tableData, line, 0);
		    			}
		    		} catch (Exception ex) {
		    			// Rethrown to the outer catch, which reports it and abandons the remaining
		    			// lines; rows already parsed stay in the registered table.
		    			throw asException(ex);
		    		}	
		    	}  
		    // Example: with hooks present and five lines all matching the empty filter, five rows
		    // are parsed, found becomes 5 and the label reads tabLabels[6] followed by 5.
		    if (found < 0) {
		    		found = tableData.row_count();
		    }
		    if (found < 1) {
		    		tableData = null;
		    		tabState.statusLabel.setText(tabLabels[9]);
		    		tabState.statusLabel.setForeground(Color.red);
		    		return;    			
		    }	 
		   	// The count shown is the table's row count even when found was set by the first-line
		   	// check alone.
		   	tabState.statusLabel.setText(tabLabels[6] + tableData.row_count());
		   	tabState.statusLabel.setForeground(Color.blue);
			tabState.tableWrapper.getTable().setModel(new TableModelAdapter(tabState.dataTable));
		    
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	// protected void fillTable


	/**
	 * Reparses all three text tabs, second, third, then first, each into its own table and label.
	 */
	protected void refreshAll() {
		try {
			fillTable(secondPane.getContent().getLines(), secondPane.getFieldMap(), secondTab);
			fillTable(thirdPane.getContent().getLines(), thirdPane.getFieldMap(), thirdTab);
			fillTable(firstPane.getContent().getLines(), firstPane.getFieldMap(), firstTab);
				
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}	// protected void refreshAll


	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			// The source is compared by identity with each tab's button, so only the clicked tab
			// is reparsed.
			if (event.getSource() == secondTab.refreshButton) {
				fillTable(secondPane.getContent().getLines(), secondPane.getFieldMap(), secondTab);
				return;
			}
			if (event.getSource() == thirdTab.refreshButton) {
				fillTable(thirdPane.getContent().getLines(), thirdPane.getFieldMap(), thirdTab);
				return;
			}
			if (event.getSource() == firstTab.refreshButton) {
				fillTable(firstPane.getContent().getLines(), firstPane.getFieldMap(), firstTab);
			}
			
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}


	/**
	 * Lays out one text tab: text and field table side by side on top, and below them a row with
	 * the refresh button and status label above the parsed table.
	 */
	protected JComponent buildTab(AsciiPane asciiPane, TabState tabState,
			String filterString, String settingKey) 
	{
		try {
			// Registers this object for field-map and field-pane events, which arrive in
			// handleGenericObjectListener.
			asciiPane.getFieldMap().getEventSource().addListener(this);
			asciiPane.getFieldPane().getFieldMap().addListener(this);
			JSplitPane firstSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// Page and text are read from the loader under the same key that later receives edited
			// text and the parsed table.
			asciiPane.setPageValue(model.getPageValue(settingKey));
			asciiPane.setStringValue(model.getStringValue(settingKey));
			asciiPane.setEditable(false);
			asciiPane.setWrapped(true);
			firstSplit.setLeftComponent(asciiPane.getTextComponent());			
			firstSplit.setRightComponent(asciiPane.getTableComponent());
				tabState.filter = filterString;
				tabState.settingKey = settingKey;
				LinearLayoutWidget mainVert = LinearLayoutWidget.vert(0, null);
					LinearLayoutWidget mainHorz = mainVert.createHorizontal(0, null, 0);
					mainHorz.addComponent(tabState.refreshButton, 0);
					mainHorz.addComponent(tabState.statusLabel, 10);
					tabState.refreshButton.addActionListener(this);
					mainVert.addComponent(tabState.tableWrapper, 10);
				JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				split.setTopComponent(firstSplit);
				split.setBottomComponent(mainVert);
				return split;
				
		} catch (Exception ex) {
				ExceptionMonitor.add(ex);
		}			
		// Reached only after a failure; the constructor then passes null to addTab.
		return null;
	}	// protected JComponent buildTab


	/**
	 * Per-tab widgets and parse settings; filter and settingKey stay empty until buildTab sets
	 * them.
	 */
	protected class TabState {
		public boolean loaded;
		public String filter;
		public String settingKey;
		public RefractionChartPanel tableWrapper;
		public JButton refreshButton;
		public JLabel statusLabel;
		public Table_Abstract dataTable;
		
		
		protected TabState() {
			RefractionProject[] profile = FieldDefinitionWidget.getCallbackHooks();
			loaded = false;
			filter = "";
			settingKey = "";
			tableWrapper = new RefractionChartPanel();
			refreshButton = new JButton(buttonText);
			statusLabel = new JLabel("", JLabel.CENTER);
			dataTable = new Table_Memory();
			// When a current hook exists, the shared callback hooks are replaced with a new
			// two-element array.
			if (RefractionProject.getCurrentHook() != null) {
				FieldDefinitionWidget.setCallbackHooks(new RefractionProject[2]);
			}
		}	// protected TabState
		
		private static final String buttonText;

		// Decodes the button caption
		static {
			// Each character is XORed with 81 combined with one of seven masks chosen by its
			// position modulo 7.
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int mask;
				switch (n % 7) {
				case 0:
					mask = 21;
					break;
				case 1:
					mask = 77;
					break;
				case 2:
					mask = 49;
					break;
				case 3:
					mask = 1;
					break;
				case 4:
					mask = 2;
					break;
				case 5:
					mask = 34;
					break;
				default:
					mask = 70;
					break;
				}
				chars[n] = (char) (chars[n] ^ (81 ^ mask));
			}
			buttonText = new String(chars).intern();
		}
	}	// protected class TabState
	
	/**
	 * Returns its argument unchanged so the caller can write it as a throw expression.
	 */
	private static Exception asException(Exception throwable) {
		return throwable;
}

	private static final String tabLabels[];

		
	// Decodes the tab labels from two blobs of length-prefixed segments
		static {
	// Cuts each blob into segments: the first is 9 characters long, and the character after each
	// segment gives the next one's length. Each character is XORed with the key combined with one
	// of seven constants chosen by its position modulo 7; results fill the 11-slot table in order.
	String[] decoded = new String[11];
	int count = 0;
	String blob = "";
	int blobLength = "".length();
	char segmentLength = '\t';
	int pos = -1;
	int key = 14;
	boolean secondBlob = false;
	while (true) {
		pos++;
		char[] chars = blob.substring(pos, pos + segmentLength).toCharArray();
		for (int n = 0; n < chars.length; n++) {
			switch (n % 7) {
			case 0:
				chars[n] = ((char) ((key ^ 35) ^ chars[n]));
				break;
			case 1:
				chars[n] = ((char) ((key ^ 57) ^ chars[n]));
				break;
			case 2:
				chars[n] = ((char) ((key ^ 94) ^ chars[n]));
				break;
			case 3:
				chars[n] = ((char) ((key ^ 123) ^ chars[n]));
				break;
			case 4:
				chars[n] = ((char) ((key ^ 44) ^ chars[n]));
				break;
			case 5:
				chars[n] = ((char) ((key ^ 78) ^ chars[n]));
				break;
			default:
				chars[n] = ((char) ((key ^ 22) ^ chars[n]));
			}
		}
		decoded[count++] = new String(chars).intern();
		// Moving past the segment either reads the next length or reaches the blob's end.
		if ((pos += segmentLength) < blobLength) {
			segmentLength = blob.charAt(pos);
			continue;
		}
		if (secondBlob) {
			break;
		}
		// After the first blob, decoding switches once to the second with key 16 and a first
		// segment of 27 characters; the loop ends when that one runs out.
		blob = "";
		blobLength = "".length();
		segmentLength = '\u001b';
		pos = -1;
		key = 16;
		secondBlob = true;
	}
	tabLabels = decoded;
		}
		@Override
		public void handleGenericObjectListener(Object sourceObj, Object passedObj) {
			try {
				if (sourceObj == firstPane.getFieldPane()) {
					model.putStringValue(GeometryLoader.valueKeyTail, firstPane.getFieldPane().getText());
					return;
				}
				if (sourceObj == secondPane.getFieldPane()) {
					model.putStringValue(GeometryLoader.fileNameSuffix, secondPane.getFieldPane().getText());
					return;
				}
				if (sourceObj == thirdPane.getFieldPane()) {
					model.putStringValue(GeometryLoader.pageFileExtension, thirdPane.getFieldPane().getText());
					return;
				}
			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}
			
		}
	
}	// public class GeometryTabbedPane extends JTabbedPane
