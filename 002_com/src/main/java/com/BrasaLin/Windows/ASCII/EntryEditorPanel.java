/*
 * Builds a Swing editor for a table of entries held in an EntryTableModel, split into a main
 * layout (file toolbar, row buttons, choice box, JTable) and a search layout (file selector used
 * as a filter, page field, status label, RecordNavigator and a scroll bar). The panel listens to
 * its own buttons, the table selection, the scroll bar, the choice widget, the navigator and the
 * model's listener list. A typical edit changes the model, calls fireTableDataChanged, then
 * refresh pushes the path text into the model, refreshes the navigator and may broadcast the model
 * to this panel's own listeners. The scroll bar and navigator are kept in step through
 * scrollScale, with the scrollIgnored and scrollSuppressed flags breaking the loop between them,
 * while selecting shields the table selection during entry edits. All UI text comes from the
 * static STRINGS table, and most methods catch exceptions and pass them to ExceptionMonitor
 * instead of throwing.
 */
package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Shared.ChoiceWidget;
import com.BrasaLin.Windows.Shared.FileSelector;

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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableColumn;

/**
 * Builds the panels to display and edit entries from a simple data file.
 */
public class EntryEditorPanel
implements GenericObjectListener.Listener, ActionListener,
RecordNavigator.EntryListener, AdjustmentListener, ChoiceWidget.ChoiceListener,
ListSelectionListener {

    // displayed data
    protected JTable table = new JTable();
    /**
     * Replaced by the constructor when a source model is given, so the table and navigator are
     * bound to whichever model the constructor leaves here.
     */
    protected EntryTableModel model = new EntryTableModel();

    // setup
    protected GenericObjectListener listeners = new GenericObjectListener();
    /**
     * Both layouts are null until the constructor has run buildMainPanel and buildSearchLayout,
     * and callers embed them through the getters.
     */
    protected LinearLayoutWidget searchLayout, mainLayout;

    // toolbar
    protected JTextField pathField = new JTextField();
    /**
     * saveEntryButton is shown only when edit mode is off, and the open, save-as and new buttons
     * only when it is on; see setEditMode.
     */
    protected JButton openButton, saveButton, saveAsButton, newButton, saveEntryButton;

    // main buttons
    protected JButton addButton, deleteButton, deleteAllButton;
    protected ChoiceWidget choiceBox;
    /**
     * These instance initializers can read STRINGS because the static initializer at the bottom of
     * the class has already run when the class was loaded, before any instance exists.
     */
    protected String clearOption = STRINGS[23];
    protected String rebuildOption = STRINGS[12];
    protected String reverseOption = STRINGS[20], fillOption = STRINGS[26];
    /**
     * Only given items and installed as a cell editor when the model uses types.
     */
    protected JComboBox<String> typeCombo = new JComboBox<String>();

    // search bar
    protected FileSelector fileSelector;
    /**
     * Holds the page count as text; onPageCountChanged writes it and getPageValue parses it back.
     */
    protected JTextField pageField = new JTextField("");
    /**
     * Read by buildSearchLayout, so it must be set before that method runs, as the constructor
     * does.
     */
    protected boolean showPageField = true;
    protected JLabel statusLabel = new JLabel(STRINGS[4], JLabel.CENTER);
    protected JScrollBar scrollBar = new JScrollBar(JScrollBar.VERTICAL);
    /**
     * Starts true so scroll bar events are ignored until updateScrollBar has set up a scrollable
     * range and cleared it.
     */
    protected boolean scrollIgnored = true;

    // page display
    protected RecordNavigator navigator;

    // internals
    protected LinearLayoutWidget toolbar;
    /**
     * True only while onEntryEdited restores the table selection, so valueChanged ignores the
     * selection events that step causes.
     */
    boolean selecting = false;
    /**
     * Set by a scroll bar move so that the next onEntryListChanged returns without recomputing the
     * bar from the position the bar itself just set.
     */
    protected boolean scrollSuppressed = false;
    /**
     * Scroll bar units per entry position, recomputed by updateScrollBar; the starting value
     * stands until the first scrollable update.
     */
    protected double scrollScale = 0.001;

    /**
     * @return the table model
     */
    public EntryTableModel getModel() {
        return model;
    }

    /**
     * @return the listeners
     */
    public GenericObjectListener getListeners() {
        return listeners;
    }

    /**
     * @return the searchLayout
     */
    public LinearLayoutWidget getSearchLayout() {
        return searchLayout;
    }

    /**
     * @return the mainLayout
     */
    public LinearLayoutWidget getMainLayout() {
        return mainLayout;
    }

    /**
     * @return current path (not necessarily the one used to generate the data)
     */
    public String getPath() {
        // Reads the text field, so it can differ from the path the model last loaded if a save
        // dialog changed the field since then.
        return pathField.getText();
    }

    /**
     * @param path to set
     */
    public void setPath(String path) {
        // Loads the new path into the model, then notifies the table and navigator; unlike the
        // open button this does not call refresh, so no path update or broadcast follows.
        try {
            pathField.setText(path);
            model.load(path);
            model.fireTableDataChanged();
            navigator.refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * @param editMode whether to enable editing
     */
    public void setEditMode(boolean editMode) {
        // Edit mode shows the file buttons and enables the path field, while the single save-entry
        // button is shown only outside edit mode.
        try {
            openButton.setVisible(editMode);
            saveAsButton.setVisible(editMode);
            newButton.setVisible(editMode);
            pathField.setEnabled(editMode);
            saveEntryButton.setVisible(!editMode);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * @param visible hides the toolbar when true
     */
    public void setToolbarVisible(boolean visible) {
        try {
            // The flag is inverted here: passing false shows the toolbar and passing true hides
            // it.
            toolbar.setVisible(!visible);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * @return the title widget
     */
    public FileSelector getTitleWidget() {
        return fileSelector;
    }

    /**
     * Get title text.
     * @return the title
     */
    public String getTitle() {
        return fileSelector.getText();
    }

    /**
     * @param title to set
     */
    public void setTitle(String title) {
        try {
            // Changing the title also changes the navigator filter, since updateStatus filters by
            // the file selector text.
            fileSelector.setText(title);
            updateStatus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * @return the page size
     */
    public int getPageValue() {
        // Parsed from the page field through Tools_Widget, so the value follows whatever text the
        // field holds at call time.
        return Tools_Widget.extractInteger(pageField, 1, 1, 10000000);
    }

    /**
     * @param pageSize to set
     */
    public void setPageValue(int pageSize) {
        pageField.setText(Integer.toString(pageSize));
    }

    /**
     * @return the entry navigator
     */
    public RecordNavigator getEntryList() {
        return navigator;
    }

    /**
     * Constructor.
     *
     * @param showPageField whether to show page field
     * @param useTypes  whether the table holds data types
     * @param srcTableModel source table model, or null for a new one
     */
    public EntryEditorPanel(boolean showPageField, boolean useTypes,
            EntryTableModel srcTableModel) {
        // Order matters: the model must be chosen and useTypes set before buildMainPanel binds the
        // table and decides on the type column editor, and the navigator built in
        // buildSearchLayout must exist before model events can reach refresh.
        try {
            if (srcTableModel != null) {
                model = srcTableModel;
            }
            model.useTypes = useTypes;
            this.showPageField = showPageField;
            buildMainPanel();
            buildSearchLayout();
            // Registering last means model broadcasts reach handleGenericObjectListener only once
            // every component is built.
            model.getListeners().addListener(this);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Create a toolbar and place it in a parent layout.
     *
     * @param parentLayout to contain toolbar
     * @return toolbar
     */
    protected JComponent createToolbar(LinearLayoutWidget parentLayout) {
        // Stays null if building fails, so callers get null rather than an exception.
        JComponent out = null;
        try {
            toolbar = parentLayout.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 0,
                    STRINGS[22],
                    0);

            // add path display
            pathField = toolbar.createTextField("", null, 0);
            // The path cannot be typed in; it changes only through setPath and the open, save,
            // save-as and new actions.
            pathField.setEditable(false);
            // Shrinks the path font by two points relative to the field's current font.
            Tools_FontChanger.changeSizeOfFont(pathField, -2);
            // The four file buttons share one horizontal row, and the stretch added after them
            // pushes them to the left.
            LinearLayoutWidget horiz
            = toolbar.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,
                    0, null, 0);

            // add buttons
            openButton = ButtonFactory.createButton(horiz, IconType.FileOpen, STRINGS[14], this);
            saveButton = ButtonFactory.createButton(horiz, IconType.FileSave, STRINGS[21], this);
            saveAsButton = ButtonFactory.createButton(horiz, IconType.FileSaveAs, STRINGS[3], this);
            newButton = ButtonFactory.createButton(horiz, IconType.FileNew, STRINGS[25], this);
            // Every button created here uses this panel as its ActionListener, and actionPerformed
            // tells them apart by source.
            horiz.addStretch(10);

            // return
            out = toolbar;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return out;
    }

    /**
     * Build the main panel to display entries.  Requires a model to
     * be provided globally.
     */
    protected void buildMainPanel() {
        // Builds the main layout top to bottom: toolbar, a row of buttons and the choice box, then
        // the table in a scroll pane given the largest weight so it takes the spare height.
        try {
            // create components
            mainLayout = LinearLayoutWidget.vert(3, null);
            createToolbar(mainLayout);

            // create buttons in a row
            LinearLayoutWidget horiz = mainLayout.createHorizontal(0, null, 0);
            addButton = ButtonFactory.createButton(horiz, IconType.Add, STRINGS[5], this);
            deleteButton = ButtonFactory.createButton(horiz, IconType.Delete, STRINGS[9], this);
            deleteAllButton = ButtonFactory.createButton(horiz, IconType.DeleteAll, STRINGS[1], this);

            horiz.addStretch(10);
            saveEntryButton = ButtonFactory.createButton(horiz, IconType.FileSave, STRINGS[0], this);
            // Hidden until setEditMode(false) shows it.
            saveEntryButton.setVisible(false);

            // create choice box
            choiceBox = new ChoiceWidget(null, STRINGS[11], this);
            // The choice box reports picks to onChoiceSelected, which matches them against the
            // option strings added below.
            horiz.addComponent(choiceBox, 0);
            choiceBox.addChoice(clearOption);
            choiceBox.addChoice(rebuildOption);
            choiceBox.addChoice(reverseOption);
            choiceBox.addChoice(fillOption);

            // create table and set model
            table.setModel(model);
            table.setGridColor(Color.LIGHT_GRAY);
            table.setShowGrid(true);
            // Adds six pixels of padding to the row height, first raising a small default to 12;
            // for example a default of 16 becomes 22 and a default of 10 becomes 18.
            int height = table.getRowHeight();
            height = Math.max(height, 12);
            table.setRowHeight(height + 6);
            if (model.useTypes) {
                // add combo box cell editor for data type
                typeCombo.addItem(DataType.Int.Description);
                typeCombo.addItem(DataType.Double.Description);
                typeCombo.addItem(DataType.Text.Description);
                // Column index 1 gets a drop-down editor listing the Int, Double and Text
                // descriptions in that order, so edits in that column are limited to those three
                // values.
                TableColumn col = table.getColumnModel().getColumn(1);
                col.setCellEditor(new DefaultCellEditor(typeCombo));
            }

            // add table
            JScrollPane scrollPane = new JScrollPane(table);
            mainLayout.addComponent(scrollPane, 10);
            // Single selection keeps one current row, which valueChanged copies into
            // model.selectedRow and the delete and edit actions read back.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle a choice.
     *
     * @param box that triggered event
     * @param value selected
     */
    @Override
    public void onChoiceSelected(ChoiceWidget box, String value) {
        try {
            // The box is checked before value is used, so events from other widgets never reach
            // the comparison; matching ignores case, and each option runs one model operation,
            // fires a data change and refreshes without broadcasting.
            if (box == choiceBox && value.equalsIgnoreCase(clearOption)) {
                model.clear();
                model.fireTableDataChanged();
                refresh(false);
            } else if (box == choiceBox && value.equalsIgnoreCase(rebuildOption)) {
                model.rebuild();
                model.fireTableDataChanged();
                refresh(false);
            } else if (box == choiceBox && value.equalsIgnoreCase(reverseOption)) {
                model.reverse();
                model.fireTableDataChanged();
                refresh(false);
            } else if (box == choiceBox && value.equalsIgnoreCase(fillOption)) {
                model.fill();
                model.fireTableDataChanged();
                refresh(false);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Build the search layout.
     */
    protected void buildSearchLayout() {
        try {
            // create layout
            searchLayout = LinearLayoutWidget.vert(0, null);

            // create file selector
            fileSelector
            = new FileSelector(false, false, 0, STRINGS[6], this);
            // The file selector reports text changes to handleGenericObjectListener, which reruns
            // updateStatus to filter the navigator.
            searchLayout.addComponent(fileSelector, 0);

            // create page size layout
            LinearLayoutWidget horiz = searchLayout.createHorizontal(0, null, 0);
            // Without the page field only the status label fills this row.
            if (showPageField) {
                horiz.addComponent(new JLabel(STRINGS[7]), 0);
                horiz.addComponent(pageField, 1);
            }
            horiz.addComponent(statusLabel, 10);

            // create entry navigator
            horiz = searchLayout.createHorizontal(3, null, 10);
            // The navigator gets this panel as its listener, and the scroll bar beside it drives
            // its position through adjustmentValueChanged.
            navigator = new RecordNavigator(this, model);
            horiz.addComponent(navigator, 10);
            horiz.addComponent(scrollBar, 0);
            scrollBar.addAdjustmentListener(this);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Commit the current path into the table model and navigator.
     */
    protected void commitPath() {
        try {
            // An empty path is skipped so the model never receives a blank path from here.
            String path = pathField.getText();
            if (path.isEmpty()) {
                return;
            }
            model.updatePath(path);
            navigator.refresh();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handle the list of valid selected rows being changed.
     *
     * @param e triggering event
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            // Skips events still in progress, events from other selection models, and the
            // reselection done inside onEntryEdited.
            if (e.getValueIsAdjusting() || e.getSource() != table.getSelectionModel()
                    || selecting) {
                return;
            }
            // With an empty model the row is cleared here, and the check below clears it again.
            if (model.getRowCount() < 1) {
                model.selectedRow = -1;
                navigator.refresh();
            }
            int row = table.getSelectedRow();
            // Any row outside the model, including -1 for no selection, becomes -1 in the model; a
            // valid row is copied so the navigator shows that entry.
            if (row >= 0 && row < model.getRowCount()) {
                model.selectedRow = row;
                navigator.refresh();
            } else {
                model.selectedRow = -1;
                navigator.refresh();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle the toolbar and row buttons.
     *
     * @param e triggering event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Each branch matches one button, runs its action and returns, so one event triggers
            // at most one action.
            if (e.getSource() == addButton) {
                model.addRow();
                model.fireTableDataChanged();
                refresh(false);
                return;
            }
            if (e.getSource() == deleteButton) {
                // Uses the table selection, which may be -1 when no row is selected.
                int row = table.getSelectedRow();
                model.deleteRow(row);
                model.fireTableDataChanged();
                refresh(false);
                return;
            }
            if (e.getSource() == deleteAllButton) {
                // Only a YES_OPTION result, which shares its value with OK in JOptionPane, goes on
                // to delete; cancel or closing the dialog returns.
                int result = JOptionPane.showConfirmDialog(null,
                        STRINGS[24],
                        STRINGS[2], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
                        null);
                if (result != JOptionPane.YES_OPTION) return;
                model.deleteAll();
                model.fireTableDataChanged();
                refresh(false);
                return;
            }
            if (e.getSource() == saveEntryButton || e.getSource() == saveButton) {
                // With no path yet, the user picks a file, the suffix is enforced and the panel
                // broadcasts; in both cases commitPath then pushes the path into the model.
                String path = pathField.getText();
                if (path.isEmpty()) {
                    path = Tools_Chooser.getSaveFileName(STRINGS[8]);
                    if (path == null) {
                        return;
                    }
                    path = Tools_Strings.confirmSuffix(path, STRINGS[27]);
                    pathField.setText(path);
                    model.fireTableDataChanged();
                    refresh(true);
                }
                commitPath();
                return;
            }
            if (e.getSource() == saveAsButton) {
                // A null name means the dialog was cancelled; otherwise the suffixed path becomes
                // current and the change is broadcast.
                String path = Tools_Chooser.getSaveFileName(STRINGS[27]);
                if (path == null) {
                    return;
                }
                path = Tools_Strings.confirmSuffix(path, STRINGS[27]);
                pathField.setText(path);
                model.fireTableDataChanged();
                refresh(true);
                return;
            }
            if (e.getSource() == newButton) {
                String path = Tools_Chooser.getSaveFileName(STRINGS[27]);
                if (path == null) {
                    return;
                }
                path = Tools_Strings.confirmSuffix(path, STRINGS[27]);
                // Rows are deleted before the new path is set, so the broadcast from refresh
                // carries an empty model under the new path.
                model.deleteAll();
                model.fireTableDataChanged();
                pathField.setText(path);
                refresh(true);
                return;
            }
            if (e.getSource() == openButton) {
                // The open dialog lists files by the same extension that the save actions enforce;
                // the loaded file is refreshed without a broadcast.
                FileNameExtensionFilter filter = new FileNameExtensionFilter(STRINGS[16], STRINGS[27]);
                String path = Tools_Chooser.getFileName(STRINGS[18], filter);
                if (path == null) {
                    return;
                }
                pathField.setText(path);
                model.load(path);
                model.fireTableDataChanged();
                refresh(false);
                return;
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle an edit to the current entry.
     *
     * @param sourceList to which event applies
     * @param rowOffset row offset
     * @param columncount column count
     */
    @Override
    public void onEntryEdited(RecordNavigator sourceList, int rowOffset, int columncount) {
        try {
            // An edit needs a selected table row inside the model, else an error dialog is shown
            // and nothing changes.
            if (table.getSelectedRow() < 0
                    || table.getSelectedRow() >= model.getRowCount()) {
                String title = STRINGS[10];
                String message = STRINGS[13];
                JOptionPane.showMessageDialog(null, message, title,
                        JOptionPane.ERROR_MESSAGE);
                return;
            }
            // A mismatch between the model's selected row and the table's is only printed; the
            // edit still uses the table's row.
            if (model.selectedRow != table.getSelectedRow()) {
                System.out.println(STRINGS[19]);
            }
            model.editEntry(
                    table.getSelectedRow(), rowOffset, columncount);
            // fireTableDataChanged drops the table selection, so the row is reselected from
            // model.selectedRow while selecting is true to keep valueChanged from overwriting the
            // model's row.
            selecting = true;
            model.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(model.selectedRow, model.selectedRow);
            selecting = false;
            refresh(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Handle a position or size change event.
     *
     * @param e triggering event
     */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e) {
        try {
            // Ignored while updateScrollBar is setting values or the list fits without scrolling,
            // so programmatic changes do not move the navigator.
            if (scrollIgnored) {
                return;
            }
            if (!scrollBar.isEnabled()) {
                return;
            }
            // Converts bar units back to an entry index; with scrollScale 500, a bar value of
            // 15000 gives position 30, and negative results are clamped to 0.
            int position = (int) (scrollBar.getValue() / scrollScale);
            // Set before setPosition so the navigator's following list-change callback does not
            // recompute the bar the user is dragging.
            scrollSuppressed = true;
            position = Math.max(position, 0);
            navigator.setPosition(position);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Update scroll bar to reflect current selection
     * and size of visible list.
     */
    public void updateScrollBar() {
        try {
            // Held true while values are set so the resulting adjustment events are ignored, and
            // left true if the list fits in view.
            scrollIgnored = true;
            int range = navigator.getEntries().size();
            int selectionSize = navigator.visibleCount;
            // When every entry fits, the bar is disabled and filled by its thumb (extent 10000 of
            // 10000).
            if (range <= navigator.visibleCount) {
                scrollBar.setEnabled(false);
                scrollBar.setValues(0, 10000, 0, 10000);
                return;
            }

            // compute view region
            double viewRegion = (100000.0 * selectionSize) / range;

            // compute scale for position (remaining area)
            scrollScale = (100000.0 - viewRegion) / (range - selectionSize);

            // compute position
            double position = scrollScale * navigator.getPosition();
            scrollBar.setValues((int) position, (int) viewRegion, 0, 100000);
            scrollBar.setEnabled(true);
            scrollIgnored = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle a change in number of lines per page.
     *
     * @param sourceList list to which event applies
     * @param pageCount page count
     */
    @Override
    public void onPageCountChanged(RecordNavigator sourceList, int pageCount) {
        try {
            // Counts below one are shown as 1, so a navigator reporting 0 rows per page writes 1
            // into the field.
            pageCount = Math.max(pageCount, 1);
            pageField.setText(Integer.toString(pageCount));
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle a change in entry list.
     *
     * @param sourceList list to which event applies
     */
    @Override
    public void onEntryListChanged(RecordNavigator sourceList) {
        try {
            // A change caused by the scroll bar itself clears the flag and leaves the bar as the
            // user set it; any other change rebuilds the bar.
            if (scrollSuppressed) {
                scrollSuppressed = false;
                return;
            }
            updateScrollBar();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Update the displayed status label.
     */
    protected void updateStatus() {
        // Read before the try block, so an exception from getFileInfo reaches the caller instead
        // of ExceptionMonitor.
        int[] fileInfo = EntryTableModel.getFileInfo();
        try {
            // show a message indicating no entries found, or the number
            navigator.setFilter(fileSelector.getText());
            boolean empty = navigator.getEntries().size() < 1;
            if (empty) {
                // no matches found
                statusLabel.setForeground(Color.red);
                statusLabel.setText(STRINGS[15]);
            }
            // This branch also runs for an empty list when getFileInfo returns null, so the red
            // message is then overwritten by a blue count of 0.
            if (!empty || fileInfo == null) {
                // matches found
                statusLabel.setForeground(Color.blue);
                statusLabel.setText(Integer.toString(navigator.getEntries().size())
                        + STRINGS[17]);
            }
            navigator.refresh();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Refresh data on screen for new or edited file.
     *
     * @param broadcast whether to broadcast to the listeners
     */
    protected void refresh(boolean broadcast) {
        try {
            // Each refresh pushes the current path text into the model before the navigator
            // redraws, so the path field and model stay aligned.
            model.updatePath(pathField.getText());
            navigator.refresh();
            if (broadcast) {
                // Only the save, save-as and new actions pass true, so panel listeners hear of
                // path changes but not of row edits.
                listeners.broadcast(this, model);
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Handle a generic object listener event
     * @param source of event
     * @param dataObject event data
     */
    @Override
    public void handleGenericObjectListener(Object source, Object dataObject) {
        try {
            // File selector events rerun the filter and status, model events refresh the display
            // without broadcasting, and events from any other source are ignored.
            if (source == fileSelector) {
                updateStatus();
                return;
            }
            if (source != model) {
                return;
            }
            refresh(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Filled once by the static initializer below; its 28 entries supply every label, button text,
     * dialog text and file suffix used by this panel.
     */
    private static final String[] STRINGS;
    static {
        // The array holds 28 entries and count is the next free slot, advanced once per decoded
        // part.
        String[] strings = new String[28];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        // Parts are length-prefixed: this is the first part's length, and each later length is the
        // character found right after the previous part.
        char partLength = '\u001b';
        int pos = -1;
        outer: while (true) {
            int key = 28;
            // The increment steps over the length character so the substring starts at the part's
            // first character.
            pos++;
            String part = data.substring(pos, pos + partLength);
            int mode = -1;
            while (true) {
                char[] chars = part.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    // The XOR mask cycles with period seven by character index and is combined
                    // with the current key, so the same character decodes differently at different
                    // positions.
                    switch (index % 7) {
                        case 0:
                            mask = 77;
                            break;
                        case 1:
                            mask = 123;
                            break;
                        case 2:
                            mask = 81;
                            break;
                        case 3:
                            mask = 94;
                            break;
                        case 4:
                            mask = 86;
                            break;
                        case 5:
                            mask = 8;
                            break;
                        default:
                            mask = 49;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                // Decoded parts are interned and stored in order, so entry N of STRINGS is the Nth
                // part across both blocks.
                String decoded = new String(chars).intern();
                // Mode -1 handles the first block with key 28; mode 0 handles the second block
                // with key 76 and is the only path that assigns STRINGS and leaves the outer loop.
                switch (mode) {
                    case 0:
                        strings[count++] = decoded;
                        // When another length character remains, it becomes the next part length
                        // and the inner loop decodes that part with the second block's key.
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            break;
                        }
                        STRINGS = strings;
                        break outer;
                    default:
                        strings[count++] = decoded;
                        // While the first block has parts left, control restarts the outer loop,
                        // resetting the key to 28 for the next part.
                        if ((pos += partLength) < dataLength) {
                            partLength = data.charAt(pos);
                            continue outer;
                        }
                        // switch to the second encoded block
                        data = "";
                        dataLength = data.length();
                        partLength = '\u0018';
                        pos = -1;
                        break;
                }
                // Reached after the first block is exhausted, and again after each part of the
                // second block that is not the last; each pass reads the next second-block part
                // with key 76 in mode 0.
                key = 76;
                pos++;
                part = data.substring(pos, pos + partLength);
                mode = 0;
            }
        }
    }
}
