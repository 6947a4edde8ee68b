package com.BrasaLin.Windows.ASCII;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Tools.ToolButtonFactory;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.FilterBar;

import java.awt.Adjustable;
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

// Editable table panel for an AsciiFormat data file with a filter field, paging with a scroll bar,
// file open/new/save/save-as actions and a status label.
public class DataTablePanel implements GenericObjectListener.Listener, ActionListener, Pager.PagerListener,
        AdjustmentListener, FilterBar.FilterListener, ListSelectionListener
{
    // fields
    // ------
    protected JTable table = new JTable();
    protected AsciiFormat tableModel = new AsciiFormat();
    protected GenericObjectListener broadcaster = new GenericObjectListener();
    protected LinearLayoutWidget northPanel;
    protected LinearLayoutWidget centerPanel;
    protected JTextField filePathField = new JTextField();

    protected JButton addButton, deleteButton, newButton, openButton, saveButton, saveAsButton, saveRowButton, deleteAllButton;
    protected FilterBar filterBar;
    protected String firstOption, secondOption, thirdOption, fourthOption;

    protected JComboBox<String> typeCombo = new JComboBox<String>();

    protected FileChooserWidget nameEntry;
    protected JTextField pageSizeField = new JTextField("");
    protected boolean showPageSize = true;

    protected JLabel statusLabel = new JLabel(TEXTS[13], SwingConstants.CENTER);
    protected JScrollBar scrollBar = new JScrollBar(Adjustable.VERTICAL);
    protected boolean scrollSuppressed = true;
    protected Pager pager;
    // file-bar container, shown/hidden by setFileBarHidden (set in buildFileBar)
    protected LinearLayoutWidget fileBar;
    boolean ignoreSelection = false;
    protected boolean pagerDriven = false;
    protected double scrollRatio = .001;

    private static final String[] TEXTS;

    // decodes the packed UI texts
    static
    {
        String[] decoded = new String[28];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int chunkLength = 26;
        int index = -1;
        int salt = 87;
        boolean secondPart = false;
        while (true)
        {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                switch (pos % 7)
                {
                    case 0:
                        mask = 76;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 125;
                        break;
                    case 3:
                        mask = 34;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 78;
                        break;
                    default:
                        mask = 74;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (salt ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < packedLength)
            {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (secondPart)
                break;
            packed = "";
            packedLength = packed.length();
            chunkLength = 27;
            index = -1;
            salt = 90;
            secondPart = true;
        }
        TEXTS = decoded;
    }

    /** @return the data-format model this panel edits */
    public AsciiFormat getTableModel() { return tableModel; }

    /** @return broadcaster fired when an edit is published */
    public GenericObjectListener getBroadcaster() {return broadcaster;}

    /** @return the north panel (filter field, page size, status, pager and scroll bar) */
    public LinearLayoutWidget getNorthPanel() { return northPanel; }

    /** @return the centre panel holding the file path field, row toolbar and edit table */
    public LinearLayoutWidget getCenterPanel() { return centerPanel; }

    /** @return the working file path */
    public String getFilePath()
    {
        return filePathField.getText();
    } // getFilePath

    /** sets the working file path and reloads from it */
    public void setFilePath(String path)
    {
        try
        {
            filePathField.setText(path);
            tableModel.loadFile(path);
            tableModel.fireTableDataChanged();
            pager.refresh();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // setFilePath

    /** shows the file toolbar when true, the save-row button when false */
    public void setEditMode(boolean editMode)
    {
        try
        {
            openButton.setVisible(editMode);
            saveAsButton.setVisible(editMode);
            newButton.setVisible(editMode);
            filePathField.setEnabled(editMode);
            saveRowButton.setVisible(!editMode);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // setEditMode


    /** shows/hides the file-navigation toolbar (New/Open/Save/SaveAs/filename field).
     the filter bar stays visible */
    public void setFileBarHidden(boolean hidden)
    {
        try
        {
            fileBar.setVisible(!hidden);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // setFileBarHidden
    public FileChooserWidget getNameEntry()
    {
        return nameEntry;
    } // getNameEntry

    /** @return the current filter field text */
    public String getName()
    {
        return nameEntry.getValue();
    } // getName

    /** sets the filter field text */
    public void setName(String name)
    {
        try
        {
            nameEntry.setValue(name);
            refreshStatus();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // setName

    /** @return the rows-per-page setting */
    public int getPageSize()
    {
        return Tools_Widget.extractInteger(pageSizeField, 1, 1, 10000000);
    } // getPageSize

    /** sets the rows-per-page setting */
    public void setPageSize(int pageSize)
    {
        pageSizeField.setText(Integer.toString(pageSize));
    } // setPageSize


    public Pager getPager()
    {
        return pager;
    } // getPager

    // constructors
    // ------------
    public DataTablePanel(boolean showPageSize, boolean typed, AsciiFormat tableModel_)
    {
        firstOption = TEXTS[3];
        secondOption = TEXTS[10];
        thirdOption = TEXTS[27];
        fourthOption = TEXTS[9];
        try
        {
            if (tableModel_ != null)
                tableModel = tableModel_;

            tableModel.typed = typed;
            this.showPageSize = showPageSize;
            buildTableArea();
            buildNorthPanel();
            tableModel.getBroadcaster().addListener(this);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // DataTablePanel - constructor

    /** Builds the file-navigation toolbar (New/Open/Save/SaveAs and the filename field)
     into a vertical container added to panel.
     @return the file-bar container, or null on failure
    */
    protected JComponent buildFileBar(LinearLayoutWidget panel)
    {
        try
        {
            fileBar = panel.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Vertical, 0,
                    TEXTS[16], 0);
            filePathField = fileBar.createTextField("", null, 0);
            filePathField.setEditable(false);
            Tools_FontChanger.changeSizeOfFont(filePathField, -2);

            LinearLayoutWidget navigationPanel = fileBar.createLinearLayoutWidget(
                    LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
            openButton = ToolButtonFactory.create(navigationPanel, ComponentKind.FileOpen,
                    TEXTS[22], this);
            saveButton = ToolButtonFactory.create(navigationPanel, ComponentKind.FileSave,
                    TEXTS[5], this);
            saveAsButton = ToolButtonFactory.create(navigationPanel, ComponentKind.FileSaveAs,
                    TEXTS[17], this);
            newButton = ToolButtonFactory.create(navigationPanel, ComponentKind.FileNew, TEXTS[0], this);
            navigationPanel.addStretch(10);
            return fileBar;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return null;
    } // buildFileBar

    // builds the file bar, the row toolbar with filter options and the table
    protected void buildTableArea()
    {
        try
        {
            centerPanel = LinearLayoutWidget.vert(3, null);
            buildFileBar(centerPanel);

            LinearLayoutWidget addPanel = centerPanel.createHorizontal(0, null, 0);
            addButton = ToolButtonFactory.create(addPanel, ComponentKind.Add, TEXTS[2], this);
            deleteButton = ToolButtonFactory.create(addPanel, ComponentKind.Delete, TEXTS[14], this);
            deleteAllButton = ToolButtonFactory.create(addPanel, ComponentKind.DeleteAll, TEXTS[8], this);
            addPanel.addStretch(10);
            saveRowButton = ToolButtonFactory.create(addPanel, ComponentKind.FileSave, TEXTS[26], this);
            saveRowButton.setVisible(false);
            filterBar = new FilterBar(null, TEXTS[11], this);
            addPanel.addComponent(filterBar, 0);
            // register filter options here
            filterBar.addOption(firstOption);
            filterBar.addOption(secondOption);
            filterBar.addOption(thirdOption);
            filterBar.addOption(fourthOption);
            table.setModel(tableModel);
            table.setGridColor(Color.LIGHT_GRAY);
            table.setShowGrid(true);
            int height = table.getRowHeight();
            if (height < 12) height = 12;
            table.setRowHeight(height + 6);

            if (tableModel.typed)
            {
                typeCombo.addItem(DataType.Int.Description);
                typeCombo.addItem(DataType.Double.Description);
                typeCombo.addItem(DataType.Text.Description);
                TableColumn typeCol = table.getColumnModel().getColumn(1);
                typeCol.setCellEditor(new DefaultCellEditor(typeCombo));
            }

            centerPanel.addComponent(new JScrollPane(table), 10);
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.getSelectionModel().addListSelectionListener(this);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // buildTableArea

    @Override
    public void onFilterAction(FilterBar filterBar, String option)
    {
        try
        {
            if (filterBar == this.filterBar && option.equalsIgnoreCase(firstOption))
            {
                tableModel.applyFirstOption();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }
            if (filterBar == this.filterBar && option.equalsIgnoreCase(secondOption))
            {
                tableModel.applySecondOption();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }

            if (filterBar == this.filterBar && option.equalsIgnoreCase(thirdOption))
            {
                tableModel.applyThirdOption();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }

            if (filterBar == this.filterBar && option.equalsIgnoreCase(fourthOption))
            {
                tableModel.applyFourthOption();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // onFilterAction

    // builds the north panel with: filter field, page size, status label, pager and scroll bar
    protected void buildNorthPanel()
    {
        try
        {
            northPanel = LinearLayoutWidget.vert(0, null);
            // filter option text field
            nameEntry = new FileChooserWidget(false, false, 0, TEXTS[15], this);
            northPanel.addComponent(nameEntry, 0);

            // page size field is shown only when showPageSize is set
            LinearLayoutWidget pagePanel = northPanel.createHorizontal(0, null, 0);
            if (showPageSize)
            {
                pagePanel.addComponent(new JLabel(TEXTS[12]), 0);
                pagePanel.addComponent(pageSizeField, 1);
            }
            pagePanel.addComponent(statusLabel, 10);

            LinearLayoutWidget bottomPanel = northPanel.createHorizontal(3, null, 10);

            // bottom visible panel groups pager and scroll bar
            pager = new Pager(this, tableModel);
            bottomPanel.addComponent(pager, 10);
            bottomPanel.addComponent(scrollBar, 0); // add scrollbar to the right
            scrollBar.addAdjustmentListener(this);

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // buildNorthPanel

    // writes the table model to the file named in the path field, if any
    // ------------------------------------------------------------------
    protected void loadFromPath()
    {
        try
        {
            String path = filePathField.getText();
            if (path.isEmpty())
                return;
            tableModel.writeFile(path);
            pager.refresh();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // loadFromPath


    /** a row selection event
     @param e the list selection event
    */
    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if (e.getValueIsAdjusting())
                return;

            if (e.getSource() != table.getSelectionModel())
                return;
            if (ignoreSelection)
                return;
            if (tableModel.getRowCount() < 1)
            {
                tableModel.selectedRow = -1;
                pager.refresh();
            }

            int row = table.getSelectedRow();
            if (row < 0 || row >= tableModel.getRowCount())
            {
                tableModel.selectedRow = -1;
                pager.refresh();
                return;
            }

            tableModel.selectedRow = row;
            pager.refresh();

        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // valueChanged

    /** called by the toolbar buttons when the user clicks one.
     @param e the source's action event
    */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == addButton)
            {
                // adds a row
                tableModel.addRow();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }

            if (e.getSource() == deleteButton)
            {
                // removes the highlighted row
                int row = table.getSelectedRow();
                tableModel.deleteRow(row);
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }
            if (e.getSource() == deleteAllButton)
            {
                String message = TEXTS[7];
                String title = TEXTS[19];
                int res = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (res != JOptionPane.OK_OPTION)
                    return;

                // clear all rows
                tableModel.deleteAllRows();
                tableModel.fireTableDataChanged();
                publish(false);
                return;
            }
            // save file, asking for a name first when no path is set
            if (e.getSource() == saveRowButton || e.getSource() == saveButton)
            {
                String path = filePathField.getText();
                if (path.isEmpty()) {
                    path = Tools_Chooser.getSaveFileName(TEXTS[18]); // save as
                    if (path == null)
                        return;
                    path = Tools_Strings.confirmSuffix(path, TEXTS[24]);
                    filePathField.setText(path);
                    tableModel.fireTableDataChanged();
                    publish(true);
                }
                loadFromPath();
                return;
            }
            // save as new file
            if (e.getSource() == saveAsButton)
            {
                // save new file after asking for name
                String path = Tools_Chooser.getSaveFileName(TEXTS[24]);
                if (path == null)
                    return;
                // forces name to contain expected suffix
                path = Tools_Strings.confirmSuffix(path, TEXTS[24]);
                filePathField.setText(path);
                tableModel.fireTableDataChanged();
                publish(true);
                return;
            }

            // create new file and set textfield
            if (e.getSource() == newButton)
            {
                String path = Tools_Chooser.getSaveFileName(TEXTS[24]);
                if (path == null)
                    return;
                path = Tools_Strings.confirmSuffix(path, TEXTS[24]);
                tableModel.deleteAllRows();
                tableModel.fireTableDataChanged();
                filePathField.setText(path);
                publish(true);
                return;
            }

            // open an existing file and set textfield
            if (e.getSource() == openButton)
            {
                FileNameExtensionFilter simpleFilter = new FileNameExtensionFilter(
                        TEXTS[4], TEXTS[24]);
                String path = Tools_Chooser.getFileName(TEXTS[21], simpleFilter);
                if (path == null)
                    return;
                filePathField.setText(path);
                tableModel.loadFile(path);
                tableModel.fireTableDataChanged();
                publish(false);
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // actionPerformed


    @Override
    public void onRowCellEdited(Pager source, int rowOffset, int column)
    {
        try
        {
            if (table.getSelectedRow() < 0 || table.getSelectedRow() >= tableModel.getRowCount())
            {
                String message = TEXTS[1];
                String title = TEXTS[25];
                JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE);
                return;
            }


            if (tableModel.selectedRow != table.getSelectedRow())
                System.out.println(TEXTS[6]);
            tableModel.editCell(table.getSelectedRow(), rowOffset, column);
            // have to ignore selection changes during fire
            ignoreSelection = true;
            tableModel.fireTableDataChanged();
            table.getSelectionModel().setSelectionInterval(tableModel.selectedRow, tableModel.selectedRow);
            ignoreSelection = false;
            publish(false);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // onRowCellEdited

    /** Receives notifications when the user moves the scroll. Computes the page offset
     @param e adjustment event
    */
    @Override
    public void adjustmentValueChanged(AdjustmentEvent e)
    {
        try
        {
            if (scrollSuppressed) // ignore changes made while the thumb is set programmatically
                return;
            if (!scrollBar.isEnabled())
                return;
            int pageOffset = (int) (scrollBar.getValue() / scrollRatio);
            pagerDriven = true;
            if (pageOffset < 0)
                pageOffset = 0;
            pager.scrollToRow(pageOffset);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // adjustmentValueChanged

    /** Refreshes the position of the thumb after the data has been filtered
     */
    public void refreshScrollBar()
    {
        try
        {
            scrollSuppressed = true;
            int rowCount = pager.getRows().size();
            int rowOffset = pager.currentPage;
            if (rowCount <= pager.currentPage)
            {
                // disable scrolling when all rows fit
                scrollBar.setEnabled(false);
                // thumb fills the whole range [0..10000]
                scrollBar.setValues(0, 10000, 0, 10000);
                return; // in order to avoid computing an invalid ratio
            }

            // thumb extent in scroll units
            double ratioAll = 100000.0 * rowOffset / rowCount;
            // scroll units per row of the remaining range
            scrollRatio = (100000 - ratioAll) / (rowCount - rowOffset);
            // thumb position in scroll units
            double surface = scrollRatio * pager.getVisibleCount();
            scrollBar.setValues((int) surface, (int) ratioAll, 0, 100000);
            scrollBar.setEnabled(true);
            scrollSuppressed = false;
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // refreshScrollBar

    // Pager.PagerListener implementation - fired when page changes
    // ------------------------------------------------------------
    @Override
    public void onPageChanged(Pager source, int pageOffset)
    {
        try
        {
            if (pageOffset < 1) pageOffset = 1;
            // refresh page size after interactive change
            pageSizeField.setText(Integer.toString(pageOffset));
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // onPageChanged

    // Pager.PagerListener implementation - fired when pager refreshed
    // ---------------------------------------------------------------
    @Override
    public void onPagerChanged(Pager source)
    {
        try
        {
            if (pagerDriven)
                // change came from the scroll bar, leave the thumb as it is
            {
                pagerDriven = false;
            } else
            {
                refreshScrollBar();
            }
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // onPagerChanged

    // refreshes filter status - after filter entered or major record change
    protected void refreshStatus()
    {
        int[] selectedIndexes = AsciiFormat.snapshotSelection();
        try
        {
            pager.applyFilter(nameEntry.getValue());
            if (pager.getRows().size() < 1)
            {
                statusLabel.setForeground(Color.red);
                statusLabel.setText(TEXTS[23]);
                if (selectedIndexes != null)
                {
                    pager.refresh();
                    return;
                }
            }
            // default colors
            statusLabel.setForeground(Color.blue);
            statusLabel.setText(Integer.toString(pager.getRows().size()) + TEXTS[20]);
            pager.refresh();
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // refreshStatus

    protected void publish(boolean fileOnly)
    {
        try
        {
            tableModel.writeFile(filePathField.getText());
            pager.refresh();
            if (fileOnly)
                broadcaster.broadcast(this, tableModel);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // publish

    public void handleGenericObjectListener(Object source, Object value)
    {
        try
        {
            if (source == nameEntry)
                refreshStatus();
            else if (source == tableModel)
                publish(false);
        } catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    } // handleGenericObjectListener
} // class DataTablePanel
