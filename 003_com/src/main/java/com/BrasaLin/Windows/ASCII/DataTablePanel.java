package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Shared.OptionsBar;
import com.BrasaLin.Windows.Shared.FileChooser;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

/**
 * A Swing panel editing an ASCII data layout. Holds a file bar with the file name and Open, Save, Save As and New
 * buttons, a table of the layout's entries with Add, Delete, Delete All and option controls, and a navigation
 * section with a record navigator, a scroll bar and a status label. Changes are broadcast through a
 * GenericObjectListener.
 */
public class DataTablePanel implements GenericObjectListener.Listener, ActionListener, RecordNavigator.Listener, AdjustmentListener, OptionsBar.Listener, ListSelectionListener
{
	protected JTable table = new JTable();
	protected AsciiLayout data = new AsciiLayout();
	protected GenericObjectListener broadcast = new GenericObjectListener();
	protected LinearLayoutWidget naviLayout;
	protected LinearLayoutWidget tableLayout;
	protected JTextField fileNameField = new JTextField();
	protected JButton openButton;
	protected JButton saveButton;
	protected JButton saveAsButton;
	protected JButton newButton;
	protected JButton hiddenSaveButton;
	protected JButton addButton;
	protected JButton deleteButton;
	protected JButton deleteAllButton;
	protected OptionsBar optionsBar;
	protected String clearOption = STRINGS[25];
	protected String resetOption = STRINGS[11];
	protected String sortOption = STRINGS[4];
	protected String shuffleOption = STRINGS[20];
	protected JComboBox<String> typeCombo = new JComboBox<String>();
	protected FileChooser titleWidget;
	protected JTextField limitField = new JTextField("");
	protected boolean showLimit = true;
	protected JLabel label = new JLabel(STRINGS[21], SwingConstants.CENTER);
	protected JScrollBar scrollBar = new JScrollBar(SwingConstants.VERTICAL);
	protected boolean suppressScroll = true;
	protected RecordNavigator navigator;
	protected LinearLayoutWidget fileLayout;

	/**
	 * Get a reference to the model underlying this panel.
	 * @return
	 * A reference to the model underlying this panel.
	 */
	public AsciiLayout getDataModel() {
		return data;
	}

	public GenericObjectListener getBroadcaster() {
		return broadcast;
	}

	/**
	 * Get a reference to the {@link LinearLayoutWidget} used to hold the DatablePanel's navigation section.
	 * @return
	 * A reference to the {@link LinearLayoutWidget} used to hold the DatablePanel's navigation section.
	 */
	public LinearLayoutWidget getNavigationLayout() {
		return naviLayout;
	}


	/**
	 * Get a reference to the {@link LinearLayoutWidget} used to hold the DatablePanel's data table.
	 * @return
	 * A reference to the {@link LinearLayoutWidget} used to hold the DatablePanel's data table.
	 */
	public LinearLayoutWidget getTableLayout() {
		return tableLayout;
	}

	/**
	 * Get the file name shown in the file bar.
	 * @return
	 * The file name shown in the file bar.
	 */
	public String getFileName() {
		return fileNameField.getText();
	}

	/**
	 * Loads the file name
	 * @param fileName
	 * The path to the file being loaded.
	 */
	public void loadFile(String fileName) {
		try {
			fileNameField.setText(fileName);
			data.setFileName(fileName);
			data.fireTableDataChanged();
			navigator.refresh();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Shows or hides the Open, Save As and New buttons and enables or disables the file name field. The hidden save
	 * button is shown when the controls are disabled.
	 * @param enable
	 */
	public void setControlsEnabled(boolean enable) {
		try {
			openButton.setVisible(enable);
			saveAsButton.setVisible(enable);
			newButton.setVisible(enable);
			fileNameField.setEnabled(enable);
			hiddenSaveButton.setVisible(!enable);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Hides the file bar when the argument is true and shows it otherwise.
	 * @param visible
	 */
	public void setFileBarVisible(boolean visible) {
		try {
			fileLayout.setVisible(!visible);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Get a reference to the FileChooser used to "filter" the search
	 * @return
	 * A reference to the FileChooser used to "filter" the search
	 */
	public FileChooser getTitleWidget() {
		return titleWidget;
	}

	/**
	 * The path used in the search "filter"
	 * @return
	 * The path used in the search "filter"
	 */
	public String getTitle() {
		return titleWidget.getPath();
	}

	/**
	 * Set the path used in the search "filter"
	 * @param title
	 * The path used in the search "filter"
	 */
	public void setTitle(String title) {
		try {
			titleWidget.setPath(title);
			refreshStatus();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Get the maximum number of records shown on the screen. 
	 * @return
	 * The maximum number of records shown on the screen.
	 */
	public int getLimit() {
		return Tools_Widget.extractInteger(limitField, 1, 1, 10000000);
	}

	/**
	 * Set the maximum number of records shown on the screen. 
	 * @param limit
	 * The maximum number of records shown on the screen.
	 */
	public void setLimit(int limit) {
		limitField.setText(Integer.toString(limit));
	}

	/**
	 * Get a reference to the record navigator object
	 * @return
	 * A reference to the record navigator object
	 */
	public RecordNavigator getNavigator() {
		return navigator;
	}

	/**
	 * Creates a new DataTablePanel object.
	 * @param useLimit
	 * If true display the limit controls.
	 * @param useTypes
	 * If true display the record type combobox.
	 * @param layout
	 * The ASCII data layout for the object, or null to use a new one.
	 */
	public DataTablePanel(boolean useLimit, boolean useTypes, AsciiLayout layout) {
		try {
			if(layout!= null) data = layout;
			data.typeEnabled = useTypes;
			showLimit = useLimit;
			buildTablePanel();
			buildNavigationPanel();
			data.getChangeListener().addListener(this);	

		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Sets up the file navigation bar at the top of the screen.
	 * @param parent
	 * The LinearLayoutWidget to which the bar will be added.
	 */
	protected JComponent buildFileBar(LinearLayoutWidget parent) {
		try {
			fileLayout = parent.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[17], 0);

			// First add the file name and navigation stuff
			fileNameField = fileLayout.createTextField("", null, 0);
			fileNameField.setEditable(false);
			Tools_FontChanger.changeSizeOfFont(fileNameField, -2);

			LinearLayoutWidget parent2 = fileLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			openButton = ButtonFactory.createButton(parent2, IconType.FileOpen, STRINGS[8], this);
			saveButton = ButtonFactory.createButton(parent2, IconType.FileSave, STRINGS[2], this);
			saveAsButton = ButtonFactory.createButton(parent2, IconType.FileSaveAs, STRINGS[9], this);
			newButton = ButtonFactory.createButton(parent2, IconType.FileNew, STRINGS[0], this);
			parent2.addStretch(10);

			return fileLayout;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}	
	}

	/**
	 * Add the widgets for the table and the Add Delete buttons.
	 */
	protected void buildTablePanel() {
		try {
			tableLayout = LinearLayoutWidget.vert(3, null);

			// Sets up the file bar above the table.
			this.buildFileBar(tableLayout);
			LinearLayoutWidget parent2 = tableLayout.createHorizontal(0, null, 0);

			addButton = ButtonFactory.createButton(parent2, IconType.Add, STRINGS[18], this);	
			deleteButton = ButtonFactory.createButton(parent2, IconType.Delete, STRINGS[22], this);
			deleteAllButton = ButtonFactory.createButton(parent2, IconType.DeleteAll, STRINGS[12], this);
			parent2.addStretch(10);
			hiddenSaveButton = ButtonFactory.createButton(parent2, IconType.FileSave, STRINGS[7], this);
			hiddenSaveButton.setVisible(false);
			optionsBar = new OptionsBar(null, STRINGS[26], this);
			parent2.addComponent(optionsBar, 0);
			optionsBar.addOption(clearOption);
			optionsBar.addOption(resetOption);
			optionsBar.addOption(sortOption);
			optionsBar.addOption(shuffleOption);

			// Style table
			table.setModel(data);
			table.setGridColor(Color.LIGHT_GRAY);
			table.setShowGrid(true);
			int rH = table.getRowHeight();
			rH = Math.max(rH, 12);
			table.setRowHeight(rH + 6);

			// Set up types combo box if necessary
			if(data.typeEnabled) {
				typeCombo.addItem(DataType.Int.Description);
				typeCombo.addItem(DataType.Double.Description);
				typeCombo.addItem(DataType.Text.Description);
				TableColumn typeCol = table.getColumnModel().getColumn(1);
				typeCol.setCellEditor(new DefaultCellEditor(typeCombo));
			}

			tableLayout.addComponent(new JScrollPane(table), 10);

			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			table.getSelectionModel().addListSelectionListener(this);	

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Triggered when the user selects an option from the options bar.
	 */
	@Override
	public void onOptionSelected(OptionsBar widget, String option)
	{
		try {
			if(widget == optionsBar && option.equalsIgnoreCase(clearOption)) {
				data.clear();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}
			if(widget == optionsBar && option.equalsIgnoreCase(resetOption)) {
				data.reset();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}
			if(widget == optionsBar && option.equalsIgnoreCase(sortOption)) {
				data.sort();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}
			if(widget == optionsBar && option.equalsIgnoreCase(shuffleOption)) {
				data.shuffle();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}


		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}			
	}

	/**
	 * Add the widgets for the navigation section: the file chooser, the status line, the record navigator and the
	 * scroll bar.
	 */
	protected void buildNavigationPanel() {
		try {
			naviLayout = LinearLayoutWidget.vert(0, null);

			// Add the file selection line
			titleWidget = new FileChooser(false, false, 0, STRINGS[6], this);	
			naviLayout.addComponent(titleWidget, 0);

			// Add status line
			LinearLayoutWidget parent2 = naviLayout.createHorizontal(0, null, 0);

			if(showLimit) {
				parent2.addComponent(new JLabel(STRINGS[24]), 0);	
				parent2.addComponent(limitField, 1);
			}

			parent2.addComponent(label, 10);

			parent2 = naviLayout.createHorizontal(3, null, 10);

			navigator = new RecordNavigator(this, data);
			parent2.addComponent(navigator, 10);
			parent2.addComponent(scrollBar, 0);
			scrollBar.addAdjustmentListener(this);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Loads a file from the file name in the fileNameField.
	 */
	protected void loadFileFromField() {
		try {
			String fileName = fileNameField.getText();
			if(fileName.isEmpty()) return;
			data.load(fileName);
			navigator.refresh();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} 
	}

	boolean suppressSelection = false;
	/**
	 * Handles events triggered by selecting a different row in the table. Does not handle events triggered when the
	 * table is updated programatically. 
	 */
	@Override
	public void valueChanged(ListSelectionEvent event)
	{
		try {
			//Ignore extra messages.
			if (event.getValueIsAdjusting()) return;
			if(event.getSource() != table.getSelectionModel()) return;
			if(suppressSelection) return;

			if(data.getRowCount()<1) {
				data.selectedRow = -1;
				navigator.refresh();
			}

			int cRow = table.getSelectedRow();
			if(cRow < 0 || cRow >= data.getRowCount()) {
				data.selectedRow = -1;	
				navigator.refresh();
				return;
			}

			data.selectedRow = cRow;	
			navigator.refresh();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		} 
	}

	/**
	 * Perform actions on button press.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Add
			if(e.getSource() == addButton) {
				data.add();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}

			// Delete
			if(e.getSource() == deleteButton) {
				data.delete(table.getSelectedRow());
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}

			// Delete all
			if(e.getSource() == deleteAllButton) {
				int n = JOptionPane.showConfirmDialog(null, STRINGS[10], STRINGS[27], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				if(n!= 0) return;
				data.deleteAll();
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}

			// Save. Calls load on the new file.
			if(e.getSource() == hiddenSaveButton || e.getSource() == saveButton) {
				String fileName = fileNameField.getText();
				if(fileName.isEmpty()) {
					fileName= Tools_Chooser.getSaveFileName(STRINGS[23]);
					if(fileName == null) return;
					fileName = Tools_Strings.confirmSuffix(fileName, STRINGS[19]);
					fileNameField.setText(fileName);
					data.fireTableDataChanged();
					this.updateView(true);

				}
				this.loadFileFromField();

				return;
			}

			// Save as.
			if(e.getSource() == saveAsButton) {
				String fileName = Tools_Chooser.getSaveFileName(STRINGS[19]);
				if(fileName == null) return;
				fileName = Tools_Strings.confirmSuffix(fileName, STRINGS[19]);
				fileNameField.setText(fileName);
				data.fireTableDataChanged();
				this.updateView(true);
				return;
			}

			// New. Clear table and set the chosen file name.
			if(e.getSource() == newButton) {
				String fileName= Tools_Chooser.getSaveFileName(STRINGS[19]);
				if(fileName == null) return;
				fileName = Tools_Strings.confirmSuffix(fileName, STRINGS[19]);
				data.deleteAll();
				data.fireTableDataChanged();
				fileNameField.setText(fileName);
				this.updateView(true);
				return;
			}

			// Open. Selects a new file
			if(e.getSource() == openButton) {
				FileNameExtensionFilter filter = new FileNameExtensionFilter(STRINGS[13], STRINGS[19]);
				String fileName = Tools_Chooser.getFileName(STRINGS[16], filter);
				if(fileName == null) return;
				fileNameField.setText(fileName);
				data.setFileName(fileName);
				data.fireTableDataChanged();
				this.updateView(false);
				return;
			}

		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Called when a record is edited in the navigator. Applies the edit to the row selected in the table and
	 * reports when the selected row differs from the row loaded in the model.
	 */
	@Override
	public void onRecordEdited(RecordNavigator widget, int k, int field) {
		try {
			if(table.getSelectedRow()<0 || table.getSelectedRow() >= data.getRowCount()) {
				String msg = STRINGS[1];
				JOptionPane.showMessageDialog(null, msg, STRINGS[14], JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			if(data.selectedRow != table.getSelectedRow()) System.out.println(STRINGS[15]);
			
			data.editRecord(table.getSelectedRow(), k, field);

			suppressSelection = true;
			data.fireTableDataChanged();
			table.getSelectionModel().setSelectionInterval(data.selectedRow, data.selectedRow);
			suppressSelection = false;

			this.updateView(false);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	// Used in setting the values on the scroll bar
	protected boolean ignoreScrollEvent = false;
	protected double scale = 0.001;
	/**
	 * Handles the scroll bar event on the navigator by setting the starting page in the internal navigator
	 * object. Ignores the event while the scroll bar values are being set or the scroll bar is disabled.
	 */
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		try {
			if(suppressScroll) return;
			if(!scrollBar.isEnabled()) return;
			// Pull value and make adjustment to account for thumb size.
			int v = (int) (scrollBar.getValue() / scale);
			ignoreScrollEvent= true;
			v = Math.max(v,0);
			navigator.setPage(v);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Updates the scrollbar values when the navigator page is changed.
	 */
	public void updateScrollBar() {
		try {
			suppressScroll = true;
			int pileSize = navigator.getRecords().size();
			int pageSize = navigator.pageSize;

			// If the page is wider than the full size disable the scroll bar.
			if(pileSize <= navigator.pageSize) {
				scrollBar.setEnabled(false);
				scrollBar.setValues(0, 10000, 0, 10000);
				return;	
			}

			// Set up the scale to calculate how much to trim from the edges to account for the thumb width
			double d1 = (100000.0) * pageSize /pileSize;
			scale = (100000.0 - d1) / (pileSize - pageSize);

			// Adjust the values by multiplying by the scale factor.
			double v = scale * navigator.getScrollOffset();
			scrollBar.setValues((int)v, (int) d1, 0, 100000);		
			scrollBar.setEnabled(true);

			suppressScroll = false;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}	
	}

	/**
	 * Updates the limit field when the limit is changed, using at least 1.
	 */
	@Override
	public void onLimitChanged(RecordNavigator widget, int k) {
		try {
			k = Math.max(k, 1);
			limitField.setText(Integer.toString(k));
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Updates the scroll bar when needed. Ignores if the event was triggered by scrolling.
	 */
	@Override
	public void onNavigatorChanged(RecordNavigator widget) {
		try {
			if(ignoreScrollEvent) {
				ignoreScrollEvent = false;
				return;
			}
			updateScrollBar();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Updates the status label. Also triggers an update to the navigator, 
	 */
	protected void refreshStatus() {
		RefractionContext[] valences = AsciiLayout.getContexts();

		try {
			navigator.setFilter(titleWidget.getPath());
			if(navigator.getRecords().size() <  1) {
				label.setForeground(Color.red);
				label.setText(STRINGS[5]);
				if(valences == null) {
					navigator.refresh();
					return;
				}
			} 

			label.setForeground(Color.blue);
			label.setText(Integer.toString(navigator.getRecords().size()) + STRINGS[3]);
			navigator.refresh();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Reloads the table model from the file named in the file name field, refreshes the navigator and broadcasts
	 * the model when requested.
	 */
	protected void updateView(boolean broadcastUpdate) {
		try {
			data.load(fileNameField.getText());
			navigator.refresh();

			// Broadcast if needed.
			if(broadcastUpdate) {
				broadcast.broadcast(this, data);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}



	}

	/**
	 * Responds to a data or selection change, and reloads the file in the grid.
	 */
	public void handleGenericObjectListener(Object widget, Object value) {
		try {
			if(widget == titleWidget) {
				refreshStatus();	
				return;
			}

			if(widget != data) return;
			this.updateView(false);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] STRINGS;

	// Decodes the packed string table.
	static
	{
		String[] decoded = new String[28];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char partLength = '\u001a';
		int offset = -1;
		decoding:
		while (true)
		{
			int seed = 126;
			offset++;
			String part = packed.substring(offset, offset + partLength);
			int stage = -1;
			while (true)
			{
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				for (int pos = 0; pos < charCount; pos++)
				{
					int mask;
					switch (pos % 7)
					{
					case 0:
						mask = 17;
						break;
					case 1:
						mask = 81;
						break;
					case 2:
						mask = 68;
						break;
					case 3:
						mask = 68;
						break;
					case 4:
						mask = 28;
						break;
					case 5:
						mask = 72;
						break;
					default:
						mask = 107;
						break;
					}
					chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
				}
				String value = new String(chars).intern();
				decoded[count++] = value;
				offset += partLength;
				if (stage == 0)
				{
					if (offset >= packedLength)
					{
						STRINGS = decoded;
						break decoding;
					}
					partLength = packed.charAt(offset);
				}
				else
				{
					if (offset < packedLength)
					{
						partLength = packed.charAt(offset);
						continue decoding;
					}
					packed = "";
					packedLength = "".length();
					partLength = '\u001a';
					offset = -1;
				}
				seed = 48;
				offset++;
				part = packed.substring(offset, offset + partLength);
				stage = 0;
			}
		}
	}
}
