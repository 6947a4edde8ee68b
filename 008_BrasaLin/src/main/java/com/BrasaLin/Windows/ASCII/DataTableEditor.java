/*
 * Builds a Swing editor for a table of records kept in a DataTableModel, together with a file bar,
 * row buttons, an options menu, a status line and a RecordNavigator with its own vertical scroll
 * bar. User actions (buttons, options, navigator edits) change the model, then fire a table
 * refresh and go through commitChanges, which saves to the path in the file field, refreshes the
 * navigator and, when a new path was chosen, broadcasts the model on changeNotifier. The class
 * also listens to the model's own notifier and to the path chooser, so outside changes are saved
 * or refresh the status line. Three boolean flags block re-entrant events: scrollSuppressed,
 * selectionSuppressed and navigatorSuppressed.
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
import com.BrasaLin.Tools.ResourceLocator;
import com.BrasaLin.Tools.TabKind;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.OptionField;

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

public class DataTableEditor implements
    GenericObjectListener.Listener,
    ActionListener,
    RecordNavigator.NavigatorListener,
    AdjustmentListener,
    OptionField.OptionListener,
    ListSelectionListener
    {

    /**
     * Its model is always the model field; buildEditor sets it, and only a single row can be
     * selected.
     */
    protected JTable table;
    /**
     * The model the table, navigator and save/load calls share; its selectedRow mirrors the table
     * selection.
     */
    protected DataTableModel model;
    /**
     * Broadcasts (this, model) only from commitChanges(true), that is after save-as, new, or a
     * first save that asked for a path.
     */
    protected GenericObjectListener changeNotifier;
    protected LinearLayoutWidget topPanel;
    protected LinearLayoutWidget editorPanel;
    /**
     * Holds the path used by every save; an empty text makes the save buttons ask for a file name
     * first.
     */
    protected JTextField filePathField;
    protected JButton openButton;
    protected JButton saveButton;
    protected JButton saveAsButton;
    protected JButton newButton;
    /**
     * Shown only while editing is disabled, so a save stays reachable when open, save-as and new
     * are hidden.
     */
    protected JButton hiddenSaveButton;
    protected JButton addButton;
    protected JButton deleteButton;
    protected JButton deleteAllButton;
    protected OptionField optionsField;
    /**
     * The four option labels are compared with equalsIgnoreCase against the text OptionField
     * reports.
     */
    protected String clearOption;
    protected String removeOption;
    protected String reverseOption;
    protected String shuffleOption;
    protected JComboBox<String> typeCombo;
    /**
     * Its change events reach handleGenericObjectListener and trigger refreshStatus.
     */
    protected FileChooserWidget pathField;
    protected JTextField rowLimitField;
    /**
     * Read only in buildNavigator; changing it after construction has no effect.
     */
    protected boolean showRowLimit;
    protected JLabel statusLabel;
    protected JScrollBar scrollBar;
    /**
     * Starts true and stays true while the bar is disabled, so adjustmentValueChanged ignores
     * events until updateScrollBar enables the bar.
     */
    protected boolean scrollSuppressed;
    protected RecordNavigator navigator;
    protected LinearLayoutWidget fileBar;
    /**
     * Set around the programmatic reselection in rowEdited so valueChanged does not rewrite
     * model.selectedRow meanwhile.
     */
    boolean selectionSuppressed;
    /**
     * Set by adjustmentValueChanged so that the next navigatorChanged call is skipped once instead
     * of resetting the bar under the user's drag.
     */
    protected boolean navigatorSuppressed;
    /**
     * Scroll bar units per record; updateScrollBar recomputes it before the bar is enabled.
     */
    protected double scrollScale;


    public DataTableModel getModel(
        ) {
        return model;
        }


    public GenericObjectListener getChangeNotifier(
        ) {
        return changeNotifier;
        }


    public LinearLayoutWidget getTopPanel(
        ) {
        return topPanel;
        }


    public LinearLayoutWidget getEditorPanel(
        ) {
        return editorPanel;
        }


    public String getFilePath(
        ) {
        return filePathField.getText();
        }


    /**
     * Unlike the open button, this loads without calling commitChanges, so nothing is saved back
     * or broadcast.
     */
    public void loadFile(
        String path
        ) {
        try  {
            filePathField.setText(path);
            model.load(path);
            model.fireTableDataChanged();
            navigator.refresh();
            }
        catch (Exception e)  {
            ExceptionMonitor.add(e);
            }
        }


    /**
     * The save button itself stays visible in both modes.
     */
    public void setEditingEnabled(
        boolean enabled
        ) {
        try  {
            openButton.setVisible(enabled);
            saveAsButton.setVisible(enabled);
            newButton.setVisible(enabled);
            filePathField.setEnabled(enabled);
            // The inverse flag shows the spare save button in the button row when the file bar's
            // own controls are hidden.
            hiddenSaveButton.setVisible(!enabled);
            }
        catch (Exception e)  {
            ExceptionMonitor.add(e);
            }
        }


    public void setFileBarHidden(
        boolean hidden
        ) {
        try  {
            fileBar.setVisible(!hidden);
            }
        catch (Exception e)  {
            ExceptionMonitor.add(e);
            }
        }


    public FileChooserWidget getPathField(
        ) {
        return pathField;
        }


    public String getPathText(
        ) {
        return pathField.getPath();
        }


    /**
     * refreshStatus also pushes the new path into the navigator as its source.
     */
    public void setPathText(
        String path
        ) {
        try  {
            pathField.setPath(path);
            refreshStatus();
            }
        catch (Exception e)  {
            ExceptionMonitor.add(e);
            }
        }


    public int getRowLimit(
        ) {
        return Tools_Widget.extractInteger(rowLimitField,
            1, 1, 10000000);
        }


    /**
     * The text is not checked here; getRowLimit applies its bounds when it is read.
     */
    public void setRowLimit(
        int limit
        ) {
        rowLimitField.setText(Integer.toString(limit));
        }


    public RecordNavigator getNavigator(
        ) {
        return navigator;
        }


    public DataTableEditor(
        boolean showRowLimitField,
        boolean typedData,
        DataTableModel dataModel
        ) {
        // Defaults are set before the try block, so the fields are non-null even if building the
        // widgets fails part way.
        model = new DataTableModel();
        changeNotifier = new GenericObjectListener();
        filePathField = new JTextField();
        table = new JTable();
        clearOption = Strings[13];
        removeOption = Strings[4];
        reverseOption = Strings[23];
        shuffleOption = Strings[5];
        typeCombo = new JComboBox<String>();
        rowLimitField = new JTextField("");
        showRowLimit = true;
        statusLabel = new JLabel(Strings[16], SwingConstants.CENTER);
        scrollBar = new JScrollBar(JScrollBar.VERTICAL);
        scrollSuppressed = true;
        selectionSuppressed = false;
        navigatorSuppressed = false;
        scrollScale = .001;
        try  {
            // A supplied model replaces the default, and typed is set before buildEditor, which
            // reads it to decide whether column 1 gets a type combo box.
            if (dataModel != null)  model = dataModel;
            model.typed = typedData;
            showRowLimit = showRowLimitField;

            // buildEditor must run before buildNavigator because it wires the table to the model;
            // the navigator then reads the same model.
            buildEditor();
            buildNavigator();
            // Registering here routes the model's own change events to
            // handleGenericObjectListener, which commits them.
            model.getChangeNotifier().addListener(this);
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    protected JComponent buildFileBar(
        LinearLayoutWidget parent
        ) {
        try  {
            fileBar = parent.createLinearLayoutWidget(
                LinearLayoutWidget.Direction.Vertical, 0, Strings[6], 0);

            // Replaces the path field made in the constructor with a read-only one inside the bar;
            // the path changes only through the file dialogs or loadFile.
            filePathField = fileBar.createTextField("", null, 0);
            filePathField.setEditable(false);
            Tools_FontChanger.changeSizeOfFont(filePathField, -2);

            LinearLayoutWidget saveRow = fileBar.createLinearLayoutWidget(
                LinearLayoutWidget.Direction.Horizontal, 0, null, 0);

            openButton = ResourceLocator.createButton(saveRow, TabKind.FileOpen,
                Strings[12], this);
            saveButton = ResourceLocator.createButton(saveRow, TabKind.FileSave,
                Strings[15], this);
            saveAsButton = ResourceLocator.createButton(saveRow, TabKind.FileSaveAs,
                Strings[3], this);
            newButton = ResourceLocator.createButton(saveRow, TabKind.FileNew,
                Strings[7], this);

            saveRow.addStretch(10);

            return fileBar;
            }
        catch (Exception e)  {
            ExceptionMonitor.add(e);
            // On failure the caller gets null and fileBar may be left unset, so setFileBarHidden
            // then only records the error.
            return null;
            }
        }


    protected void buildEditor(
        ) {
        try  {
            editorPanel = LinearLayoutWidget.vert(3, null);
            buildFileBar(editorPanel);

            LinearLayoutWidget buttonRow = editorPanel.createHorizontal(0, null, 0);

            addButton = ResourceLocator.createButton(buttonRow, TabKind.Add,
                Strings[25], this);
            deleteButton = ResourceLocator.createButton(buttonRow, TabKind.Delete,
                Strings[27], this);
            deleteAllButton = ResourceLocator.createButton(buttonRow, TabKind.DeleteAll,
                Strings[2], this);

            buttonRow.addStretch(10);

            hiddenSaveButton = ResourceLocator.createButton(buttonRow, TabKind.FileSave,
                Strings[11], this);
            hiddenSaveButton.setVisible(false);

            optionsField = new OptionField(null,
                Strings[21], this);

            buttonRow.addComponent(optionsField, 0);

            optionsField.addOption(clearOption);
            optionsField.addOption(removeOption);
            optionsField.addOption(reverseOption);
            optionsField.addOption(shuffleOption);

            table.setModel(model);
            table.setGridColor(Color.LIGHT_GRAY);
            table.setShowGrid(true);
            int rowHeight = table.getRowHeight();
            // Keeps at least 12 pixels before adding 6 of padding: a default height of 16 becomes
            // 22, and 10 becomes 18.
            rowHeight = Math.max(rowHeight, 12);
            table.setRowHeight(rowHeight + 6);
            // Column 1 of a typed table is edited through a combo box listing the Int, Double and
            // Text descriptions.
            if (model.typed)  {
                typeCombo.addItem(DataType.Int.Description);
                typeCombo.addItem(DataType.Double.Description);
                typeCombo.addItem(DataType.Text.Description);
                TableColumn col = table.getColumnModel().getColumn(1);
                col.setCellEditor(new DefaultCellEditor(typeCombo));
                }

            editorPanel.addComponent(new JScrollPane(table), 10);

            // Single selection keeps table.getSelectedRow() the only row that delete and rowEdited
            // act on.
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void optionSelected(
        OptionField source,
        String option
        ) {
        try  {
            // Each option runs one model operation, fires a full refresh and saves; options from
            // any other OptionField fall through and do nothing.
            if (source == optionsField
                && option.equalsIgnoreCase(clearOption))  {

                model.applyClear();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (source == optionsField
                && option.equalsIgnoreCase(removeOption))  {

                model.applyRemove();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (source == optionsField
                && option.equalsIgnoreCase(reverseOption))  {

                model.applyReverse();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (source == optionsField
                && option.equalsIgnoreCase(shuffleOption))  {

                model.applyShuffle();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    protected void buildNavigator(
        ) {
        try  {
            topPanel = LinearLayoutWidget.vert(0, null);

            // Passing this as listener makes path changes arrive in handleGenericObjectListener.
            pathField = new FileChooserWidget(false, false, 0, Strings[10], this);
            topPanel.addComponent(pathField, 0);

            LinearLayoutWidget statusRow = topPanel.createHorizontal(0, null, 0);
            // The label and field are left out when showRowLimit is false, but rowLimitField still
            // exists and getRowLimit and setRowLimit still work.
            if (showRowLimit)  {
                statusRow.addComponent( new JLabel(Strings[19]), 0);
                statusRow.addComponent(rowLimitField, 1);
                }
            statusRow.addComponent(statusLabel, 10);

            LinearLayoutWidget navigationRow = topPanel.createHorizontal(
                3, null, 10);

            // The navigator gets this editor as its listener, so its edits, limit changes and
            // moves come back through rowEdited, rowLimitChanged and navigatorChanged.
            navigator = new RecordNavigator(this, model);
            navigationRow.addComponent(navigator, 10);
            navigationRow.addComponent(scrollBar, 0);
            scrollBar.addAdjustmentListener(this);
            }
        catch (Exception e)
            {  ExceptionMonitor.add(e);  }
        }


    /**
     * Saves to the current file path and does nothing when it is empty; no broadcast is made.
     */
    protected void applyFilePath(
        )  {
        try  {
            String path = filePathField.getText();
            if (path.isEmpty())  return;
            model.save(path);
            navigator.refresh();
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void valueChanged(
        ListSelectionEvent event
        ) {
        try  {
            // Skips intermediate drag events and events from any other selection model, so the
            // model is updated once per finished selection.
            if (event.getValueIsAdjusting())  return;
            if (event.getSource() != table.getSelectionModel())  return;
            if (selectionSuppressed)  return;
            if (model.getRowCount() < 1)  {
                model.selectedRow = -1;
                navigator.refresh();
                }
            int selection = table.getSelectedRow();
            // Any selection outside 0..rowCount-1, including -1 for no selection, resets
            // model.selectedRow to -1.
            if (selection < 0 || selection >= model.getRowCount())  {
                model.selectedRow = -1;
                navigator.refresh();
                return;
                }
            model.selectedRow = selection;
            navigator.refresh();
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void actionPerformed(
        ActionEvent level
        ) {
        try  {
            if (level.getSource() == addButton)  {
                model.addRow();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (level.getSource() == deleteButton)  {
                model.deleteRow(table.getSelectedRow());
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (level.getSource() == deleteAllButton)  {
                int choice = JOptionPane.showConfirmDialog(null,
                    Strings[22],
                    Strings[8],
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null);
                // With OK_CANCEL_OPTION the OK button returns 0, the same value as YES_OPTION, so
                // only OK deletes; cancel or closing returns.
                if (choice != JOptionPane.YES_OPTION)  return;
                model.deleteAllRows();
                model.fireTableDataChanged();
                commitChanges(false);
                return;
                }

            if (level.getSource() == hiddenSaveButton
                || level.getSource() == saveButton)  {
                String path = filePathField.getText();
                // With no path yet, the chosen name gets its suffix, is saved and broadcast
                // through commitChanges(true), and applyFilePath then saves it again.
                if (path.isEmpty())  {
                    path = Tools_Chooser.getSaveFileName(Strings[26]);
                    if (path == null)  return;
                    path = Tools_Strings.confirmSuffix(path, Strings[20]);
                    filePathField.setText(path);
                    model.fireTableDataChanged();
                    commitChanges(true);
                    }
                applyFilePath();
                return;
                }

            if (level.getSource() == saveAsButton)  {
                // Only changes the target path and saves the current rows there; nothing is
                // reloaded.
                String path = Tools_Chooser.getSaveFileName(Strings[20]);
                if (path == null)  return;
                path = Tools_Strings.confirmSuffix(path, Strings[20]);
                filePathField.setText(path);
                model.fireTableDataChanged();
                commitChanges(true);
                return;
                }

            if (level.getSource() == newButton)  {
                String path = Tools_Chooser.getSaveFileName(Strings[20]);
                if (path == null)  return;
                path = Tools_Strings.confirmSuffix(path, Strings[20]);
                // Rows are cleared before the new path is set, so commitChanges writes an empty
                // table to the new file and broadcasts it.
                model.deleteAllRows();
                model.fireTableDataChanged();
                filePathField.setText(path);
                commitChanges(true);
                return;
                }

            if (level.getSource() == openButton)  {
                FileNameExtensionFilter filter =
                    new FileNameExtensionFilter(Strings[17], Strings[20]);
                String path = Tools_Chooser.getFileName(
                    Strings[1], filter);
                if (path == null)  return;
                filePathField.setText(path);
                model.load(path);
                model.fireTableDataChanged();
                // Saving right after load writes the loaded rows back to the same path.
                commitChanges(false);
                return;
                }
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void rowEdited(
        RecordNavigator source,
        int level,
        int value
        ) {
        try  {
            // The navigator edits the table's selected row, so with no valid selection an error
            // dialog is shown and the model is untouched.
            if (table.getSelectedRow() < 0
                || table.getSelectedRow() >= model.getRowCount())  {
                JOptionPane.showMessageDialog(null,
                    Strings[0],
                    Strings[18],
                    JOptionPane.ERROR_MESSAGE);
                return;
                }
            if (model.selectedRow != table.getSelectedRow())
                System.out.println(Strings[14]);
            model.editRow(
                table.getSelectedRow(), level, value);
            // The full refresh clears the table selection; the flag keeps valueChanged quiet while
            // the row in model.selectedRow is reselected.
            selectionSuppressed = true;
            model.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(
                model.selectedRow, model.selectedRow);
            selectionSuppressed = false;
            commitChanges(false);
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void adjustmentValueChanged(
        AdjustmentEvent event
        )  {
        try  {
            if (scrollSuppressed)  return;
            if (!scrollBar.isEnabled())  return;
            // Reverses the mapping in updateScrollBar: with scrollScale 500, a value of 15000
            // gives row 30; negative results are raised to 0.
            int targetRow = (int)(scrollBar.getValue() / scrollScale);
            navigatorSuppressed = true;
            targetRow = Math.max(targetRow, 0);
            navigator.scrollTo(targetRow);
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    public void updateScrollBar(
        )  {
        try  {
            scrollSuppressed = true;
            int rows = navigator.getRecords().size();
            int visivle = navigator.visibleRows;
            // When every record fits in view the bar is disabled and filled with an extent equal
            // to its maximum.
            if (rows <= navigator.visibleRows)  {
                // scroll events stay suppressed while the bar is disabled
                scrollBar.setEnabled(false);
                scrollBar.setValues(0, 10000, 0, 10000);
                return;
                }
            // Extent is the visible share of 100000 units and scrollScale spreads the rest over
            // the hidden rows: 200 rows with 20 visible give extent 10000 and scale 90000/180 =
            // 500, so first row 30 sits at 15000 and the last start row 180 at 90000.
            double extent = 100000.0 * visivle / rows;
            scrollScale = (100000.0 - extent) / (rows - visivle);
            double position = scrollScale * navigator.getFirstRow();
            scrollBar.setValues((int)position, (int)extent, 0, 100000);
            scrollBar.setEnabled(true);
            // Cleared only after setValues, since setValues can itself raise adjustment events
            // that would scroll the navigator back.
            scrollSuppressed = false;
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void rowLimitChanged(
        RecordNavigator source,
        int level
        ) {
        try  {
            // Values below 1 are shown as 1, so 0 or -5 both put "1" in the field.
            level = Math.max(level, 1);
            rowLimitField.setText(Integer.toString(level));
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void navigatorChanged(
        RecordNavigator source
        ) {
        try  {
            // The flag set by a user scroll is used once and cleared, so later navigator changes
            // rebuild the bar again.
            if (navigatorSuppressed)  {
                navigatorSuppressed = false;
                return;
                }
            updateScrollBar();
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    protected void refreshStatus() {
        // Read before the try block and used only for the empty case below.
        boolean download = DataTableModel.isDownloading();
        try  {
            navigator.setSource(pathField.getPath());
            boolean showCount = true;
            // With no records the red text stays only while a download is running; otherwise it is
            // replaced by a blue count, so 0 records shows a blue zero.
            if (navigator.getRecords().size() < 1)  {
                statusLabel.setForeground(Color.RED);
                statusLabel.setText(Strings[9]);
                if (download)  showCount = false;
                }
            if (showCount)  {
                statusLabel.setForeground(Color.BLUE);
                statusLabel.setText(Integer.toString(
                        navigator.getRecords().size()) + Strings[24]);
                }
            navigator.refresh();
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    /**
     * Saves to whatever the file field holds, even when empty; createPath true adds the broadcast
     * for a newly chosen path.
     */
    protected void commitChanges(
        boolean createPath
        ) {
        try  {
            model.save(filePathField.getText());
            navigator.refresh();

            if (createPath)
                changeNotifier.broadcast(this, model);
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    @Override
    public void handleGenericObjectListener(
        Object object,
        Object level
        ) {
        try  {
            if (object == pathField)  {
                refreshStatus();
                return;
                }

            // A change reported by the model itself is saved without a broadcast.
            if (object == model)  {
                commitChanges(false);
                return;
                }
            }
        catch (Exception e)  {  ExceptionMonitor.add(e);  }
        }


    /**
     * Holds the 28 interface texts used by index throughout the class; filled once by the static
     * block below.
     */
    private static final String[] Strings;

    // decodes the packed string table: each chunk is prefixed by its length
    static  {
        String[] decoded = new String[28];
        int count = 0;
        String data = "";
        int dataLength = ""
                .length();
        // The first chunk's length is set here rather than read from the data; later lengths come
        // from the char after each chunk.
        char chunkLength = 'B';
        int position = -1;
        int key = 52;
        boolean lastBlock = false;
        int[] mask = { 116, 95, 30, 1, 4, 111, 76 };
        while (true)  {
            // The increment steps over the length char just read, so the next chunk starts right
            // after it.
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++)
                chars[index] = (char)(chars[index] ^ (key ^ mask[index % 7]));
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < dataLength)  {
                chunkLength = data.charAt(position);
                continue;
                }
            // Two passes are made: after the first data runs out the loop restarts once with new
            // data, key and first length, and the second exhaustion ends it.
            if (lastBlock)  break;
            data = "";
            dataLength = ""
                    .length();
            chunkLength = '\b';
            position = -1;
            key = 120;
            lastBlock = true;
            }
        // Assigned only after both passes, so the final field is set once with all decoded
        // entries.
        Strings = decoded;
        }

    }
