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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.ApplicationFrames.IndexHolder;
import com.BrasaLin.Windows.Shared.FrameHelper;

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

/**
 * This is the panel to load ASCII data into a table and add it to the database.
 * 
 */
public class ASCIIPanel extends JSplitPane implements IndexHolder, GenericObjectListener.Listener, ActionListener, ApplicationFrameHooks {
	/** The page number, used in the settings file name. */
	protected int page = 1;
	protected boolean busy = false;
	/** The search panel. */
	protected SearchPanel panel;
	/** The results table page. */
	protected JTabbedPane tabs = new JTabbedPane();
	/** The search results data table. */
	protected Table_Abstract table = null;
	/** The table viewer control for displaying the data table. */
	protected JTable grid = new JTable();
	/** The Load button on the results page. */
	protected JButton loadButton;
	/** The status label on the results page. */
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	/** The Add button on the results page. */
	protected JButton addButton;
	/** The table name field on the results page. */
	protected JTextField nameField = new JTextField(strings[13]);
	/** The settings for the search panel. */
	protected ParameterTree settings = new ParameterTree();
	/** The path and file name of the settings file. */
	protected String settingsPath;
	protected FrameHelper frameHelper = new FrameHelper();
	protected double tolerance = .001d;
	/**
	 * Creates an instance of the {ASCII} panel.
	 */
	public ASCIIPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			panel = new SearchPanel(true, true, null);
			panel.getListeners().addListener(this);
			this.setLeftComponent(createLeftPanel());
			this.setRightComponent(createTabs());
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			panel.getListeners().addListener(this);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** Gets the key of this frame. */
	@Override
	public String getKey() {
		return strings[0];
	}

	@Override
	public boolean isReloadable() {
		return false;
	}

	/** Gets the page number. */
	@Override
	public int getPage() {
		return page;
	}

	/**
	 * Sets the page number and loads the settings of that page.
	 * 
	 * @param page The page number.
	 */
	@Override
	public void setPage(int page) {
		this.page = page;
		try {
			RefractionContext rc = RefractionContext.getInstance();
			settingsPath = rc.getSettingsFolder() + "" + strings[8] + Integer.toString(this.page);
			settingsPath += strings[3];
			settings.read(settingsPath);
			String defaultPath = settings.string_get(strings[9], "");
			panel.setDefaultPath(defaultPath);
			panel.getSource().addPickItem(defaultPath);
			int index = settings.int_get(strings[16], 1);
			panel.setIndex(index);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** Creates the search panel for the left side. */
	protected JComponent createLeftPanel() {
		try {
			return panel.getSelectionComponent();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** Creates the results tabs for the right side. */
	protected JComponent createTabs() {
		try {
			tabs.addTab(strings[11], panel.getDetailComponent());
			tabs.addTab(strings[17], createSearchTab());
			return tabs;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** Creates the results tab. */
	protected JComponent createSearchTab() {
		try {
			LinearLayoutWidget panelH, panelButtons = LinearLayoutWidget.vert(3, null);
			panelH = panelButtons.createHorizontal(3, null, 0);
			loadButton = panelH.createButton(strings[7], this, 0);
			panelH.addComponent(statusLabel, 10);
			panelButtons.addComponent(new JScrollPane(grid), 10);
			grid.setGridColor(Color.LIGHT_GRAY);
			grid.setShowGrid(true);
			panelH = panelButtons.createHorizontal(3, null, 0);
			addButton = panelH.createButton(strings[19], this, 0);
			panelH.addComponent(new JLabel(strings[20]), 0);
			panelH.addComponent(nameField, 1);
			panelH.addStretch(8);
			clearResults();
			return panelButtons;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	/** Loads the items selected on the left panel into the results table. */
	protected void search() {
		try {
			clearResults();
			ArrayList<String> items = panel.getItemList().getItems();
			int count = items.size();
			if (count < 1) {
				statusLabel.setText(strings[14]);
				statusLabel.setForeground(Color.red);
				return;
			}
			count = panel.getSource().getFields().size();
			if (count < 1) {
				statusLabel.setText(strings[5]);
				statusLabel.setForeground(Color.red);
				return;
			}
			table = new Table_Memory();
			if (!panel.getSource().initTable(table)) {
				table = null;
				statusLabel.setText(strings[2]);
				statusLabel.setForeground(Color.red);
				return;
			}
			String name;
			int i, iFirst = panel.getFirstIndex() - 1;
			iFirst = Math.max(iFirst, 0);
			// Load each non-empty item into the table.
			count = items.size();
			for (i = iFirst; i < count; i++) {
				name = items.get(i);
				if (!name.isEmpty())
					panel.getSource().loadItem(table, name);
			}
			count = table.row_count();
			if (count < 1) {
				table = null;
				statusLabel.setText(strings[12]);
				statusLabel.setForeground(Color.red);
				return;
			}
			statusLabel.setText(strings[18] + table.row_count() + strings[23]);
			statusLabel.setForeground(Color.blue);
			grid.setModel(new TableModelAdapter(table));
			addButton.setEnabled(true);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** Offset added to the row index in the index column. */
	private static final int variance = 1000;

	/**
	 * Adds the loaded table to the database under the name in the name field. Clears the results if the table is null.
	 */
	protected void addColumn() {
		try {
			if (table == null) {
				clearResults();
				return;
			}
			String name = nameField.getText();
			name = Tools_Strings.removeSpace(name);
			name = Tools_Strings.removeCrap(name);
			name = Tools_Strings.removeMostSpecialChars(name);
			nameField.setText(name);
			if (name.length() < 2) {
				JOptionPane.showMessageDialog(null, strings[1], strings[6], JOptionPane.ERROR_MESSAGE);
				return;
			}
			// A table with this name must not already exist in the database.
			DatabaseConnection dc = RefractionContext.getInstance().getDatabaseConnection();
			if (dc.tableExists(name)) {
				JOptionPane.showMessageDialog(null, strings[10], strings[4], JOptionPane.ERROR_MESSAGE);
				return;
			}
			int i, count, col;
			// Add an index column.
			table.setName(name);
			col = table.column_append(name + strings[24], DataType.Int);
			count = table.row_count();
			for (i = 0; i < count; i++)
				table.putInt(i, col, i + variance);
			dc.addTable(table);
			dc.writeTable(table, 0);
			// Search again.
			search();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** Clears the results from the interface only. */
	protected void clearResults() {
		try {
			statusLabel.setText(" ");
			grid.setModel(new DefaultTableModel());
			table = null;
			addButton.setEnabled(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Add the current selected text to the list, if it is not empty.
	 */
	protected void addEntry() {
		try {
			String selectedText = panel.getSelectedText();
			if (selectedText.isEmpty())
				return;
			panel.getSource().addEntry(selectedText);
			panel.getItemList().refresh();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/** ActionListener used by us to detect button clicks. */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == addButton) {
				addColumn();
				return;
			}
			if (e.getSource() != loadButton)
				return;
			search();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * This function is called when the selection changes.
	 * 
	 * @param sender The sender of the event.
	 * @param selectedRow The row index of the newly selected row.
	 * @param selectedColumn The column index of the newly selected column.
	 */
	public void onSelectionChanged(ResultGrid sender, int selectedRow, int selectedColumn) {
	}

	/**
	 * Saves the selected text of the search panel to the settings file.
	 */
	protected void saveSettings() {
		try {
			settings.string_put(strings[22], panel.getSelectedText());
			settings.save(settingsPath);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object argument) {
		try {
			if (sender != panel)
				return;
			saveSettings();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String getIconName() {
		return strings[21];
	}

	@Override
	public String getFrameTitle() {
		return strings[15];
	}

	/** The strings array. */
	private static final String[] strings;

	static {
		// Decodes the packed text table, first part with one key, second part with another.
		String[] decoded = new String[25];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\f';
		int position = -1;
		int key = 51;
		boolean secondPart = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 88;
					break;
				case 1:
					mask = 1;
					break;
				case 2:
					mask = 96;
					break;
				case 3:
					mask = 87;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 95;
					break;
				default:
					mask = 44;
					break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			chunkLength = 'A';
			position = -1;
			key = 4;
			secondPart = true;
		}
		strings = decoded;
	}
}
