/*
 * Builds a nested Swing menu (a file menu with pick and column submenus) into a supplied menu bar,
 * and routes every item's click to one listener that opens dialogs or components, or runs tasks on
 * the current refraction project. The constructor reads two project settings once, and they decide
 * whether the export-mode and developer-only items exist. Every item is registered through
 * createMenuItem, so actionPerformed can tell items apart by comparing object identity. Lazily
 * created dialogs are kept in fields and reused across clicks. Labels and parameter keys come from
 * a static string table filled by index in a static initializer, so the table must be ready before
 * any instance is built.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.DirectoryExport;
import com.BrasaLin.Action.Export.ExportSettings;
import com.BrasaLin.Action.Export.FileListExport;
import com.BrasaLin.Action.Export.RefractionExport;
import com.BrasaLin.Action.Export.SyntheticExport;
import com.BrasaLin.Action.Export.TraceTextExporter;
import com.BrasaLin.Action.Import.ColumnValueImporter;
import com.BrasaLin.Action.QC.QcExportAction;
import com.BrasaLin.Action.TraceTable.TraceDistanceAction;
import com.BrasaLin.Action.TraceTable.TraceTableAction;
import com.BrasaLin.Data.TraceTable.LayerModelTask;
import com.BrasaLin.Data.TraceTable.ScanTask;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.Picking.TraceRecord.Kind;
import com.BrasaLin.Windows.Refraction.ResizableExportDialog;
import com.BrasaLin.Windows.Refraction.TrendExportDialog;
import com.BrasaLin.Windows.Segy.SegyDialog;
import com.BrasaLin.Windows.Shared.ParameterDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticSettingsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Acts as the single ActionListener for every item it creates, so all menu behaviour goes through
 * actionPerformed.
 */
public class PickingMenu implements ActionListener {
    
    /**
     * Top-level menu added to the bar; the pick and column submenus are nested inside it rather
     * than added to the bar.
     */
    protected JMenu fileMenu;
    protected JMenuItem clearPicksItem;
    protected JMenuItem openItem;
    protected JMenuItem saveItem;
    protected JMenuItem offsetItem;
    protected JMenuItem settingsItem;
    protected JMenuItem editItem;
    protected JMenuItem viewItem;
    protected JMenuItem toolsItem;
    protected JMenuItem componentItem;
    protected JMenuItem pickWindowItem;
    protected JMenuItem refractionWindowItem;
    protected JMenuItem pickTableItem;
    protected JMenuItem exportPicksItem;
    protected JMenuItem qcExportItem;
    protected JMenuItem linesItem;
    protected JMenuItem traceTableItem;
    protected JMenuItem exportCsvItem;
    protected JMenuItem exportSegyItem;
    protected JMenuItem exportDirItem;
    protected JMenuItem exportListItem;
    protected JMenuItem syntheticItem;
    protected JMenuItem segyItem;
    protected JMenuItem importItem;
    protected JMenuItem importShotItem;
    /**
     * Submenu of TraceRecord views; forward and reverse variants sit next to each other, split by
     * separators.
     */
    protected JMenu pickMenu;
    protected JMenuItem coordsItem;
    protected JMenuItem coordsCombinedItem;
    protected JMenuItem coordsReverseItem;
    protected JMenuItem ffidItem;
    protected JMenuItem ffidReverseItem;
    protected JMenuItem ffidPointItem;
    protected JMenuItem ffidPointReverseItem;
    protected JMenuItem combinedLinePointItem;
    protected JMenuItem combinedLinePointReverseItem;
    protected JMenuItem linePointItem;
    protected JMenuItem linePointReverseItem;
    /**
     * Submenu of column and pick operations, including the grid and layer model tasks.
     */
    protected JMenu columnMenu;
    protected JMenuItem addPickColumnItem;
    protected JMenuItem clearGroupItem;
    protected JMenuItem clearAllItem;
    protected JMenuItem expandItem;
    protected JMenuItem clearPickItem;
    protected JMenuItem traceExportSecondItem;
    protected JMenuItem doubleTimesItem;
    protected JMenuItem gridItem;
    protected JMenuItem layerItem;
    /**
     * Created once in the constructor and reused on every click; its added flag is read right
     * after scan() returns.
     */
    protected TableScanner addPicksPanel;
    protected ColumnExportDialog expandPanel;
    /**
     * Both export dialogs are the same class built with opposite flags: this one with false,
     * allPicksPanel with true.
     */
    protected TraceExportDialog groupPicksPanel;
    protected TraceExportDialog allPicksPanel;
    /**
     * Dialog fields from here on start as null and are created the first time their item is
     * clicked, then reused.
     */
    protected SyntheticSettingsDialog syntheticPanel;
    protected SegyDialog segyPanel;
    protected TableProvider pickTablePanel;
    /**
     * Created on first use by applyTimeGrid and applyLayerModel; package-private, unlike the other
     * fields.
     */
    ParameterDialog gridDialog;
    ParameterDialog layerDialog;
    /**
     * Opened by the exportPicksItem branch, despite the field name; settings apply only when the
     * dialog reports confirmed.
     */
    protected PickingOptionsDialog linesPanel;

    /**
     * Creates the three menus and the eagerly built dialogs, then adds items in display order. Two
     * flags read from the project decide optional items: export mode adds offset and settings, and
     * a developer setting adds the two import items. Any exception is passed to ExceptionMonitor
     * and the constructor still returns normally, so a failure part way leaves the menu partly
     * built and the later item fields null. Null fields never equal a real event source, so their
     * branches in actionPerformed simply never fire.
     */
    public PickingMenu(JMenuBar menuBar) {
        fileMenu = new JMenu(strings[58]);
        pickMenu = new JMenu(strings[56]);
        columnMenu = new JMenu(strings[35]);
        addPicksPanel = new TableScanner();
        expandPanel = new ColumnExportDialog();
        groupPicksPanel = new TraceExportDialog(false);
        allPicksPanel = new TraceExportDialog(true);
        try {
            RefractionProject refData = RefractionProject.getInstance();
            // The parameter string at one table index is read under a key from another index; the
            // developer check below compares it without regard to case.
            String settingsString = refData.getParameters().string_get(strings[32],
                    strings[81]);
            boolean isDeveloper = settingsString.equalsIgnoreCase(strings[54]);
            boolean isExportMode = refData.isExportEnabled();
            try {
                menuBar.add(fileMenu);
                clearPicksItem = createMenuItem(fileMenu,strings[29]);
                fileMenu.addSeparator();
                openItem = createMenuItem(fileMenu,strings[100]);
                saveItem = createMenuItem(fileMenu,strings[63]);
                // When export mode is off, offsetItem and settingsItem stay null and no separator
                // or entry appears for them.
                if (isExportMode) {
                    offsetItem = createMenuItem(fileMenu,strings[34]);
                    settingsItem = createMenuItem(fileMenu,strings[107]);
                }
            } catch(Exception e) {
                // Rethrown to the outer catch, which records it; the inner try blocks add no
                // handling of their own.
                throw e;
            }
            try {
                fileMenu.addSeparator();
                editItem = createMenuItem(fileMenu,strings[18]);
                viewItem = createMenuItem(fileMenu,strings[30]);
                
                fileMenu.addSeparator();
                linesItem = createMenuItem(fileMenu,strings[84]);
                
                fileMenu.addSeparator();
                pickWindowItem = createMenuItem(fileMenu,strings[121]);
                refractionWindowItem = createMenuItem(fileMenu,strings[12]);

                fileMenu.addSeparator();
                componentItem = createMenuItem(fileMenu,strings[11]);
                
                fileMenu.addSeparator();
                // The submenu is added as a child of fileMenu at this point, so it appears under
                // the separator above and before the column submenu.
                fileMenu.add(pickMenu);
                coordsItem = createMenuItem(pickMenu,strings[45]);
                coordsCombinedItem = createMenuItem(pickMenu, strings[61]);
                coordsReverseItem = createMenuItem(pickMenu, strings[46]);
                pickMenu.addSeparator();
                ffidItem = createMenuItem(pickMenu, strings[91]);
                ffidReverseItem = createMenuItem(pickMenu, strings[20]);
                pickMenu.addSeparator();
                ffidPointItem = createMenuItem(pickMenu, strings[117]);
                ffidPointReverseItem = createMenuItem(pickMenu, strings[26]);
                pickMenu.addSeparator();
                combinedLinePointItem = createMenuItem(pickMenu, strings[104]);
                pickMenu.addSeparator();
                linePointItem = createMenuItem(pickMenu, strings[103]);
                linePointReverseItem = createMenuItem(pickMenu, strings[116]);
                
                // Added right after the pick submenu; its items are created below and keep that
                // order.
                fileMenu.add(columnMenu);
                addPickColumnItem = createMenuItem(columnMenu,strings[22]);
                clearGroupItem = createMenuItem(columnMenu,strings[6]);
                clearAllItem = createMenuItem(columnMenu,strings[82]);
                expandItem = createMenuItem(columnMenu,strings[97]);

                clearPickItem = createMenuItem(columnMenu,strings[40]);
                traceExportSecondItem = createMenuItem(columnMenu,strings[93]);
                columnMenu.addSeparator();

                gridItem = createMenuItem(columnMenu, strings[37]);
                layerItem = createMenuItem(columnMenu, strings[57]);

                fileMenu.addSeparator();
                traceTableItem = createMenuItem(fileMenu,strings[43]);
                
                exportPicksItem = createMenuItem(fileMenu,strings[3]);
                qcExportItem = createMenuItem(fileMenu,strings[92]);
                exportCsvItem = createMenuItem(fileMenu,strings[105]);
                exportSegyItem = createMenuItem(fileMenu,strings[101]);
                exportDirItem = createMenuItem(fileMenu,strings[120]);
                exportListItem = createMenuItem(fileMenu,strings[59]);
                syntheticItem = createMenuItem(fileMenu, strings[95]);

                fileMenu.addSeparator();
                segyItem = createMenuItem(fileMenu,strings[125]);
                
                // Developer items go last, below their own separator, and exist only when the
                // setting matched at construction time.
                if (isDeveloper) {
                    fileMenu.addSeparator();
                    importItem = createMenuItem(fileMenu,strings[52]);
                    importShotItem = createMenuItem(fileMenu,strings[38]);
                }
            } catch(Exception e) {
                throw e;
            }
        } catch(Exception e) {
            // All construction failures end here; nothing is rethrown to the caller.
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Makes an item with the given label, appends it to the parent menu and registers this object
     * as its listener. Returns null if any of that throws, after recording the exception.
     */
    protected JMenuItem createMenuItem(JMenu parentMenu,String text) {
        try {
            JMenuItem menuItem = new JMenuItem(text);
            parentMenu.add(menuItem);
            // Without this registration the item would show but clicks would never reach
            // actionPerformed.
            menuItem.addActionListener(this);
            return menuItem;
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
        return null;
    }

    /**
     * Doubles, in place, every non-negative float in one column of the current project's trace
     * table, then saves the current section. For example 1.5 becomes 3.0 and -1.0 stays -1.0.
     * Progress goes to standard output, and any exception is recorded rather than thrown.
     */
    protected void doubleFloatColumn() {
        RefractionProject[] projects = PickController.getProjects();
        try {
            RefractionProject refData = RefractionProject.getInstance();
            ITraceTable traceTable = refData.getDataSet().traceTable();
            // Leaves the table untouched when the checked column is absent.
            if (!traceTable.column_exists(strings[7]))
                return;
            int columnIdx = traceTable.column_indexOfColumn(strings[64]);
            // Rows are addressed with a long index, so tables longer than the int range are walked
            // without overflow.
            for (long traceIdx = 0; traceIdx < traceTable.rowCount(); traceIdx++) {
                float traceValue = traceTable.getFloat(traceIdx, columnIdx);
                try {
                    if (projects != null)
                        return;
                    try {
                        // Negative values and NaN both fail this comparison, so they are written
                        // back unchanged.
                        if (traceValue >= 0.0) {
                            traceTable.putFloat(traceIdx,columnIdx,traceValue * 2.0f);
                        }
                    } catch(Exception e) {
                        throw e;
                    }
                    try {
                        // Prints at rows 0, 200000, 400000 and so on, so even a one-row table logs
                        // once.
                        if (traceIdx % 200000 == 0)
                            System.out.println(strings[17] + traceIdx);
                    } catch(Exception e) {
                        throw e;
                    }
                } catch(Exception e) {
                    throw e;
                }
            }
            // Runs only after the loop finishes; an exception inside the loop skips the save and
            // goes to ExceptionMonitor.
            traceTable.saveCurrentSection();
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Asks for OK or Cancel, then shows the reused parameter dialog and reads three numbers from
     * it. The span between the first and third numbers, divided by the second, becomes the
     * ScanTask count, and the first becomes its start. The task runs on the current trace table
     * and a message box follows.
     */
    protected void applyTimeGrid() {
        try {
            int result = JOptionPane.showConfirmDialog(null, strings[111],
                    strings[87], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    // Built only on the first confirmed call; later calls show the same instance
                    // again.
                    if (gridDialog == null) {
                        gridDialog = new com.BrasaLin.Windows.Shared.ParameterDialog(null,
                                strings[112],
                                strings[79],
                                strings[110],
                                strings[49]);
                    }
                } catch(Exception e) {
                    throw e;
                }
                gridDialog.display();
                // Cancelling the parameter dialog ends the method before any task is made or run.
                if (!gridDialog.confirmed)
                    return;
                double lowerLimit = gridDialog.fieldValue(0, 3000.0, 500.0, 10000.0);
                double lowerStep = gridDialog.fieldValue(1, 500.0, 100.0, 2000.0);
                // The numbers passed for the third field are offsets from the first value, so this
                // field's limits follow whatever lowerLimit was read.
                double upperLimit = gridDialog.fieldValue(2, lowerLimit + 100.0, lowerLimit + 50.0, 30000.0);
                // For example, values 3000, 500 and 4000 give (4000 - 3000) / 500 = 2.0. The
                // result is a double and is not rounded, so 3000, 500 and 3100 give 0.2.
                double stepValue = (upperLimit - lowerLimit) / lowerStep;
                ScanTask scanTask = new ScanTask();
                scanTask.count = stepValue;
                scanTask.start = lowerLimit;
                RefractionProject refData = RefractionProject.getInstance();
                ITraceTable traceTable = refData.getDataSet().traceTable();
                // The task gets the current table and a null second argument; this method does
                // nothing further with the result.
                scanTask.run(traceTable, null);
                JOptionPane.showMessageDialog(null, strings[99],
                        strings[99], JOptionPane.INFORMATION_MESSAGE);
            }
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Confirms, shows a lazily created parameter dialog with five fields, and copies its values
     * into a LayerModelTask. Three values become velocities 0 to 2, and two become depths 1 and 2;
     * depths[0] is not set here. The task runs on the current trace table and a message box
     * follows.
     */
    protected void applyLayerModel() {
        try {
            int result = JOptionPane.showConfirmDialog(null, strings[77],
                    strings[0], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (result == JOptionPane.OK_OPTION) {
                try {
                    if (layerDialog == null) {
                        layerDialog = new ParameterDialog(null, strings[80],
                                strings[21],strings[60],strings[114],strings[15],strings[53]);
                    }
                } catch(Exception e) {
                    throw e;
                }
                // Labels are set again on every call, after the dialog exists, so a reused dialog
                // shows the same labels; field 3 is given an empty label.
                layerDialog.setFieldLabel(0, strings[2]);
                layerDialog.setFieldLabel(1, strings[55]);
                layerDialog.setFieldLabel(2, strings[24]);
                layerDialog.setFieldLabel(3, "");
                layerDialog.setFieldLabel(4, strings[90]);
                layerDialog.display();
                if (!layerDialog.confirmed)
                    return;

                // Reads run in field order because the numbers for fields 2, 3 and 4 are computed
                // from values read before them.
                double twoLayers_layer1_vel = layerDialog.fieldValue(0, 3000.0, 500.0, 10000.0);
                double twoLayers_thickness = layerDialog.fieldValue(1, 100.0, -100.0, 100000.0);
                double average_vel = layerDialog.fieldValue(2, twoLayers_layer1_vel + 100.0,
                        twoLayers_layer1_vel + 50.0, 30000.0);
                // The numbers passed for this field are offsets from the thickness value: with a
                // thickness of 100 they are -300, -4900 and 50.
                double twoLayers_deep_vel = layerDialog.fieldValue(3, twoLayers_thickness - 400.0,
                        twoLayers_thickness - 5000.0, twoLayers_thickness - 50.0);
                double threeLayers_deep_vel = layerDialog.fieldValue(4, average_vel + 100.0,
                        average_vel + 50.0, 30000.0);

                // Fields map to the task as follows: field 0 to velocities[0], field 2 to
                // velocities[1], field 4 to velocities[2], field 1 to depths[1] and field 3 to
                // depths[2].
                LayerModelTask layerModelTask = new LayerModelTask();
                layerModelTask.velocities[0] = twoLayers_layer1_vel;
                layerModelTask.velocities[1] = average_vel;
                layerModelTask.velocities[2] = threeLayers_deep_vel;
                layerModelTask.depths[1] = twoLayers_thickness;
                layerModelTask.depths[2] = twoLayers_deep_vel;
                RefractionProject refData = RefractionProject.getInstance();
                ITraceTable traceTable = refData.getDataSet().traceTable();
                layerModelTask.run(traceTable, null);
                JOptionPane.showMessageDialog(null, strings[109],
                        strings[99], JOptionPane.INFORMATION_MESSAGE);
            }
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Compares the event source with each item field by identity; the first match wins, and a
     * source matching no field does nothing. The developer flag is read again from the project
     * parameters on every click, with a different key and value than the constructor uses. Any
     * exception from a branch, including those rethrown by inner try blocks, is recorded by
     * ExceptionMonitor.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // Perform the specified command
            RefractionProject refData = RefractionProject.getInstance();
            ParameterTree pars = refData.getParameters();
            String settingsString = pars.string_get(strings[16], strings[31]);
            boolean isDeveloper = settingsString.equalsIgnoreCase(strings[44]);

            // Fetched once per click and used by the branches that open registered components by
            // class name.
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            // Builds a three-field parameter dialog, and when it reports confirmed, sets the
            // project range and runs a TraceTableAction through the project.
            if (event.getSource() == linesItem) {
                ParameterDialog dlg = new ParameterDialog(null,strings[39],strings[9],
                        strings[36],strings[96]);
                dlg.setFieldLabel(0, strings[88]);
                dlg.setFieldLabel(1, strings[94]);
                dlg.setFieldLabel(2, strings[89]);
                dlg.setMessage(strings[67]);
                if (!dlg.confirmed)
                    return;
                double first_line = dlg.fieldValue(0, 5000.0, 500.0, 20000.0);
                double first_station = dlg.fieldValue(1, 1000.0, 100.0, 10000.0);
                double stations_on_line = dlg.fieldValue(2, 30000.0, 2000.0, 100000.0);
                // The arguments go in the order field 0, field 2, field 1, not the order in which
                // they were read.
                refData.setRange(first_line, stations_on_line, first_station);
                TraceTableAction traceTableAction = new TraceTableAction();
                refData.run(traceTableAction);
            } 
            else if (event.getSource() == layerItem) {
                applyLayerModel();
            } 
            else if (event.getSource() == gridItem) {
                applyTimeGrid();
            } 
            else if (event.getSource() == clearPicksItem) {
                refData.clearPicks();
            } 
            else if (event.getSource() == ffidPointItem) {
                // Forward pick views pass false as the first TraceRecord argument and reverse
                // views pass true; the Kind picks the view and each one is shown at once.
                TraceRecord traceRecord = new TraceRecord(false, Kind.FFIDPointNumber, true);
                traceRecord.show();
            } 
            else if (event.getSource() == ffidItem) {
                TraceRecord traceRecord = new TraceRecord(false, Kind.FFID, true);
                traceRecord.show();
            } 
            else if (event.getSource() == coordsItem) {
                TraceRecord traceRecord = new TraceRecord(false, Kind.Coords, true);
                traceRecord.show();
            } 
            else if (event.getSource() == combinedLinePointItem) {
                TraceRecord traceRecord = new TraceRecord(false, Kind.CombinedLinePoint, true);
                traceRecord.show();
            } 
            else if (event.getSource() == linePointItem) {
                TraceRecord traceRecord = new TraceRecord(false,Kind.LinePoint, true);
                traceRecord.show();
            } 
            else if (event.getSource() == importShotItem) {
                // The shot import needs one column in the shot table and another in the trace
                // table; each missing column gets its own error box and stops the action.
                if (!refData.shotTable().column_exists(strings[14])) {
                    JOptionPane.showMessageDialog(null,strings[72],strings[86],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ITraceTable traceTable = refData.getDataSet().traceTable();
                if (!traceTable.column_exists(strings[1])) {
                    JOptionPane.showMessageDialog(null,strings[119],strings[106],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // A null result from the chooser is taken as a cancel and ends the action.
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null)
                    return;
                ParameterDialog parDialog = new ParameterDialog(null,strings[74], strings[75]);
                parDialog.setFieldLabel(0, "");
                parDialog.setMessage(strings[48]);
                if (!parDialog.confirmed)
                    return;
                ColumnValueImporter importTask = new ColumnValueImporter();
                importTask.fileName = fileName;
                // The offset comes from field 0 of the dialog and is stored on the task before it
                // runs through the project.
                importTask.offset = parDialog.fieldValue(0, 0.0, -10000.0, 10000.0);
                refData.run(importTask);
            } 
            else if (event.getSource() == importItem) {
                // After a shot-table column check, asks for a save file name and writes a
                // TraceTextExporter task for one named column to that path.
                if (!refData.shotTable().column_exists(strings[122])) {
                    JOptionPane.showMessageDialog(null,strings[27],strings[76],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                String fileName = Tools_Chooser.getSaveFileName(strings[5]);
                if (fileName == null)
                    return;
                TraceTextExporter saveTraceTextTask = new TraceTextExporter();
                saveTraceTextTask.outputPath = fileName;
                saveTraceTextTask.columnName = strings[64];
                refData.run(saveTraceTextTask);
            } 
            else if (event.getSource() == coordsReverseItem) {
                // This reverse coordinates view passes false as the third argument, while the
                // combined view below passes true for both flags.
                TraceRecord traceRecord = new TraceRecord(true, Kind.Coords, false);
                traceRecord.show();
            } 
            else if (event.getSource() == coordsCombinedItem) {
                TraceRecord traceRecord = new TraceRecord(true, Kind.Coords, true);
                traceRecord.show();
            } 
            else if (event.getSource() == ffidPointReverseItem) {
                // Reverse FFID-point views are refused unless the shot table has the required
                // column.
                if (!refData.shotTable().column_exists(strings[124])) {
                    JOptionPane.showMessageDialog(null,strings[50],strings[68],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                TraceRecord traceRecord = new TraceRecord(true, Kind.FFIDPointNumber, true);
                traceRecord.show();
            } 
            else if (event.getSource() == ffidReverseItem) {
                // Reverse FFID views check the shot table first and then the trace table, each
                // with its own message but the same title.
                if (!refData.shotTable().column_exists(strings[65])) {
                    JOptionPane.showMessageDialog(null,strings[28],strings[68],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                ITraceTable traceTable = refData.getDataSet().traceTable();
                if (!traceTable.column_exists(strings[85])) {
                    JOptionPane.showMessageDialog(null,strings[108],strings[68],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                TraceRecord traceRecord = new TraceRecord(true, Kind.FFID, true);
                traceRecord.show();
            }
            else if (event.getSource() == combinedLinePointReverseItem) {
                TraceRecord traceRecord = new TraceRecord(true, Kind.CombinedLinePoint, true);
                traceRecord.show();
            } 
            else if (event.getSource() == linePointReverseItem) {
                TraceRecord traceRecord = new TraceRecord(true, Kind.LinePoint, true);
                traceRecord.show();
            }
            else if (event.getSource() == doubleTimesItem) {
                doubleFloatColumn();
            } 
            else if (event.getSource() == pickTableItem) {
                // Created on first use and then reused; apply() runs only when the panel reports
                // confirmed after show().
                try {
                    if (pickTablePanel == null) {
                        pickTablePanel = new TableProvider();
                    }
                } catch(Exception e) {
                    throw e;
                }
                try {
                    pickTablePanel.show();
                    if (pickTablePanel.confirmed) {
                        pickTablePanel.apply();
                    }
                } catch(Exception e) {
                    throw e;
                }
            } 
            else if (event.getSource() == refractionWindowItem) {
                new TrendExportDialog();
            } 
            else if (event.getSource() == pickWindowItem) {
                new ResizableExportDialog(false);
            } 
            else if (event.getSource() == componentItem) {
                // Components are opened by class name through the shared component manager; this
                // call passes true as the last argument, while the other component branches pass
                // false.
                String className = TimeShiftCorrection.class.getName();
                componentManager.showComponent(className, strings[10], strings[11], true);
            } 
            else if (event.getSource() == toolsItem) {
                String className = ToolsComponent.class.getName();
                componentManager.showComponent(className, strings[70], strings[102], false);
            }
            else if (event.getSource() == settingsItem) {
                // Settings, offset, save and open all show ParameterComponent; they differ only in
                // the componentName written to the shared data before the call and in the two
                // labels passed.
                SharedApplicationData data = SharedApplicationData.singleton();
                data.componentName = strings[47];
                String className = ParameterComponent.class.getName();
                componentManager.showComponent(className, strings[51], strings[23], false);
            } 
            else if (event.getSource() == offsetItem) {
                SharedApplicationData data = SharedApplicationData.singleton();
                data.componentName = strings[98];
                String className = ParameterComponent.class.getName();
                componentManager.showComponent(className, strings[62], strings[78], false);
            } 
            else if (event.getSource() == saveItem) {
                SharedApplicationData data = SharedApplicationData.singleton();
                data.componentName = strings[19];
                String className = ParameterComponent.class.getName();
                componentManager.showComponent(className, strings[13], strings[128], false);
            } 
            else if (event.getSource() == openItem) {
                SharedApplicationData data = SharedApplicationData.singleton();
                data.componentName = strings[25];
                String className = ParameterComponent.class.getName();
                componentManager.showComponent(className, strings[42], strings[115], false);
            } 
            else if (event.getSource() == editItem) {
                String className = EditComponent.class.getName();
                componentManager.showComponent(className,strings[73],strings[8],false);
            } 
            else if (event.getSource() == viewItem) {
                String className = ViewComponent.class.getName();
                componentManager.showComponent(className, strings[69], strings[83], false);
            } 
            else if (event.getSource() == addPickColumnItem) {
                ITraceTable traceTable = refData.getDataSet().traceTable();
                // Refuses to add a pick column when the table reports it would need to expand
                // memory for another float column.
                if (traceTable.needToExpandTableMemory(DataType.Float)) {
                    JOptionPane.showMessageDialog(null,strings[123],strings[71],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
                addPicksPanel.scan();
                // Listeners are told about a new pick column only when the scan reports that one
                // was added.
                if (addPicksPanel.added)
                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
            } 
            else if (event.getSource() == expandItem) {
                // Evaluated with the flag read at click time, so changing the parameter takes
                // effect without rebuilding the menu.
                if (!isDeveloper) {
                    JOptionPane.showMessageDialog(null,strings[33],strings[118],
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
                expandPanel.show();
            } 
            else if (event.getSource() == traceExportSecondItem) {
                // Both export dialogs broadcast PicksChanged only when they report exported, so a
                // cancelled dialog sends no message.
                allPicksPanel.showDialog();
                if (allPicksPanel.exported)
                    Messenger.broadcast(Messenger.Message.PicksChanged,null,null);
            }
            else if (event.getSource() == clearPickItem) {
                groupPicksPanel.showDialog();
                if (groupPicksPanel.exported)
                    Messenger.broadcast(Messenger.Message.PicksChanged,null,null);
            } 
            else if (event.getSource() == clearGroupItem) {
                // Uses the shared dialog instance, and reads scanFinished from the same instance
                // right after it returns.
                TraceTableColumnPickDialog.getInstance().showWithColumn(null);
                if (TraceTableColumnPickDialog.getInstance().scanFinished)
                    Messenger.broadcast(Messenger.Message.PicksChanged,null,null);
            } 
            else if (event.getSource() == clearAllItem) {
                // Same pattern with a shared combine dialog: broadcast only when accepted is set.
                ColumnCombineDialog.getInstance().showDialog(null);
                if (ColumnCombineDialog.getInstance().accepted)
                    Messenger.broadcast(Messenger.Message.PicksChanged,null,null);
            }
            else if (event.getSource() == traceTableItem) {
                TraceDistanceAction traceDistanceTask = new TraceDistanceAction();
                refData.run(traceDistanceTask);
            } 
            else if (event.getSource() == qcExportItem) {
                QcExportAction qcExportTask = new QcExportAction();
                refData.run(qcExportTask);
            } 
            else if (event.getSource() == exportPicksItem) {
                // Created on first use, then shown on every click; settings apply only if
                // confirmed.
                try {
                    if (linesPanel == null) {
                        linesPanel = new com.BrasaLin.Windows.Refraction.Picking.PickingOptionsDialog();
                    }
                } catch(Exception e) {
                    throw e;
                }
                try {
                    linesPanel.show();
                    if (linesPanel.confirmed)
                        linesPanel.applySettings();
                } catch(Exception e) {
                    throw e;
                }
            } 
            else if (event.getSource() == exportListItem) {
                // The list export asks for a directory, and a null result cancels the action.
                String fileName = Tools_Chooser.getDirectory(strings[41]);
                if (fileName == null)
                    return;
                FileListExport fileListTask = new FileListExport();
                fileListTask.outputPath = fileName;
                refData.run(fileListTask);
            } 
            else if (event.getSource() == exportDirItem) {
                String directoryName = Tools_Chooser.getDirectory(strings[66]);
                if (directoryName == null)
                    return;
                DirectoryExport directoryTask = new DirectoryExport();
                // When the project has a selection, a yes/no question sets useFlag and the
                // selection becomes the clip region; without a selection both task fields keep
                // their defaults.
                if (refData.getSelection() != null) {
                    int result = JOptionPane.showConfirmDialog(null,strings[126],"",
                            JOptionPane.YES_NO_OPTION);
                    directoryTask.useFlag = result == JOptionPane.YES_OPTION;
                    directoryTask.clipRegion = refData.getSelection();
                }
                directoryTask.outputPath = directoryName;
                refData.run(directoryTask);
            } 
            else if (event.getSource() == syntheticItem) {
                try {
                    if (syntheticPanel == null) {
                        syntheticPanel = new SyntheticSettingsDialog();
                    }
                } catch(Exception e) {
                    throw e;
                }
                // The task is built only after the dialog is accepted, and it takes both the
                // directory and the parameters from the dialog.
                syntheticPanel.show();
                if (!syntheticPanel.accepted)
                    return;
                SyntheticExport task = new SyntheticExport();
                task.directory = syntheticPanel.getDirectory();
                task.parameters = syntheticPanel.getParameters();
                refData.run(task);
            } 
            else if (event.getSource() == segyItem) {
                try {
                    if (segyPanel == null) {
                        segyPanel = new com.BrasaLin.Windows.Segy.SegyDialog();
                    }
                } catch(Exception e) {
                    throw e;
                }
                // The SEG-Y dialog is only shown; nothing more happens here whether or not it is
                // accepted.
                segyPanel.show();
                if (!segyPanel.accepted)
                    return;
            }
            else if (event.getSource() == exportSegyItem) {
                // Follows the same selection handling as the directory export, but writes to a
                // single chosen file instead.
                String fileName = Tools_Chooser.getSaveFileName(strings[127]);
                if (fileName == null)
                    return;
                RefractionExport exportTask = new RefractionExport();
                if (refData.getSelection() != null) {
                    int result = JOptionPane.showConfirmDialog(null,
                            strings[4], "", JOptionPane.YES_NO_OPTION);
                    exportTask.useFlag = result == JOptionPane.YES_OPTION;
                    exportTask.clipRegion = refData.getSelection();
                }
                exportTask.outputPath = fileName;
                refData.run(exportTask);
            } 
            else if (event.getSource() == exportCsvItem) {
                // The settings export shares the question text used by the SEG-Y export and
                // applies the same selection rule.
                String fileName = Tools_Chooser.getSaveFileName(strings[113]);
                if (fileName == null)
                    return;
                ExportSettings exportTask = new ExportSettings();
                if (refData.getSelection() != null) {
                    int result = JOptionPane.showConfirmDialog(null,
                            strings[4], "", JOptionPane.YES_NO_OPTION);
                    exportTask.useFlag = result == JOptionPane.YES_OPTION;
                    exportTask.clipRegion = refData.getSelection();
                }
                exportTask.outputPath = fileName;
                refData.run(exportTask);
            }
        } catch(Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Filled once by the static initializer and read only by fixed index, so each index must keep
     * its meaning in every method above.
     */
    private static final String[] strings;

    // Decodes the XOR-encoded strings used by this menu
    static {
        // Has room for 129 entries, and each decoded part takes the next slot in order.
        String[] strings_ = new String[129];
        int n = 0;
        String string = "";
        int length = string.length();
        int partLength = 17;
        // The first part has 17 characters; after each part, the character at the next position
        // gives the length of the following part, and the scan moves past it.
        int i = -1;
        int key = 42;
        while (true) {
            ++i;
            final String substring = string.substring(i, i + partLength);
            strings_[n++] = String.valueOf(decode(substring.toCharArray(), key)).intern();
            if ((i += partLength) < length) {
                partLength = string.charAt(i);
                continue;
            }
            // Decoding runs in two passes over two source strings, first with key 42 and then with
            // key 87; the loop ends after the second pass.
            if (key == 87)
                break;
            string = "";
            length = string.length();
            partLength = 3;
            i = -1;
            key = 87;
        }
        strings = strings_;
    }
    /**
     * Changes the given array in place: each character is XORed with the key combined with one of
     * seven constants, chosen by the character's position modulo 7, so positions 0, 7, 14 and so
     * on share a constant. It walks from the end to the start, and a new String is built from the
     * changed array.
     */
    private static String decode(final char[] array, final int n) {
        int length;
        for (int i = (length = array.length); i > 0; --i) {
            final int n2;
            array[n2 = i - 1] ^= (char)(n ^ ((i - 1) % 7 == 0 ? 96 : ((i - 1) % 7 == 1) ? 41 : (((i - 1) % 7 == 2) ? 4 : (((i - 1) % 7 == 3) ? 37 : (((i - 1) % 7 == 4) ? 19 : (((i - 1) % 7 == 5) ? 64 : 112))))));
        }
        return new String(array);
    }
}
