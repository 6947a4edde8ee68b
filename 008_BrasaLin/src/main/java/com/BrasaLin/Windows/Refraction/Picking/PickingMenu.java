/*
 * Builds a picking menu on a Swing menu bar and sends every click from the items it creates to one
 * listener, which picks the handler by comparing the event source with the stored item fields.
 * Menu labels, parameter keys, column names and messages are read by fixed index from a string
 * table that is filled once in a static initializer. The constructor reads project state to decide
 * whether the project items and the two technician-only items are added. On each click,
 * actionPerformed re-reads a parameter and then does one of four things: open a dialog, start a
 * PickingLauncher in a given mode, show a panel through the component manager, or build an action
 * and pass it to RefractionProject.runAction. Exceptions from construction, dispatch and the model
 * writers go to ExceptionMonitor and are not propagated.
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
import com.BrasaLin.Action.Export.DelayTimeExport;
import com.BrasaLin.Action.Export.EnsembleExportAction;
import com.BrasaLin.Action.Export.ProjectExportAction;
import com.BrasaLin.Action.Export.ShotExportAction;
import com.BrasaLin.Action.Export.ShotRecExporter;
import com.BrasaLin.Action.Export.SyntheticExport;
import com.BrasaLin.Action.Export.TraceExport;
import com.BrasaLin.Action.Import.TraceValueImport;
import com.BrasaLin.Action.QC.ClearColumnAction;
import com.BrasaLin.Action.TraceTable.TraceTableFolding;
import com.BrasaLin.Data.TraceTable.LayerVelocityWriter;
import com.BrasaLin.Data.TraceTable.VelocityLogWriter;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.RefractionWindow;
import com.BrasaLin.Windows.Refraction.ScreenshotDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * The item fields act as identity keys: actionPerformed compares ActionEvent.getSource() against
 * them by reference. Replacing an item object without updating its field would therefore stop its
 * branch from ever matching.
 */
public class PickingMenu implements ActionListener {

    /**
     * Holds 119 interned strings, read everywhere by fixed index. The index-to-text mapping comes
     * only from the decode order, so shifting any entry silently changes every label, key and
     * message that uses a later index.
     */
    private static final String[] STRINGS;

    static {
        // The array must be large enough for both decode passes together. An overflow throws
        // ArrayIndexOutOfBoundsException inside the static initializer, and the class then fails
        // to load with ExceptionInInitializerError.
        String[] decoded = new String[119];
        // The first pass fills from index 0. Its initial chunk length is given as a char literal
        // whose code value is used as the length, and it returns the next free index.
        int count = decodeStrings(decoded, 0, "", '(', 73);
        // The second pass starts at the index where the first pass stopped, using its own initial
        // length and key, so its strings follow the first set in the table.
        decodeStrings(decoded, count, "", '*', 98);
        STRINGS = decoded;
    }

    /**
     * Created on first use and kept afterwards. applyLayerModel resets its field texts before
     * every showing.
     */
    com.BrasaLin.Windows.Shared.FormDialog layerDialog;
    /**
     * Created on first use and kept afterwards. applyRangeModel never resets its fields before
     * showing it again.
     */
    com.BrasaLin.Windows.Shared.FormDialog rangeDialog;
    /**
     * Shown by the apply-picks item. It is constructed with false, while secondPicks is
     * constructed with true.
     */
    protected PickingDialog2 firstPicks;
    /**
     * Shown by the undo item. Like firstPicks, it is created in the constructor outside the
     * guarded block, so a failure here escapes the constructor.
     */
    protected PickingDialog2 secondPicks;
    /**
     * Created lazily on the first matching click and reused afterwards.
     */
    protected ImportDialog calcDialog;
    /**
     * Created lazily on the first synthetic-export click. Its output directory and parameters are
     * copied into a new SyntheticExport each time.
     */
    protected com.BrasaLin.Windows.Synthetic.SyntheticSettingsDialog synthModel;
    /**
     * Created lazily on the first SEG-Y click. Its outputPath is read only after the dialog
     * reports it was confirmed.
     */
    protected com.BrasaLin.Windows.Segy.SegyExportDialog segyExport;
    /**
     * Created lazily and reused. apply() runs only when the dialog reports it was confirmed.
     */
    protected QcParameterDialog statsDialog;
    /**
     * Created eagerly with the menu. It is shown by the expand item, and a confirmed result
     * triggers a PickColumnAdded broadcast.
     */
    protected NewColumnDialog pickTable = new NewColumnDialog();
    /**
     * Created eagerly. Its clear() is reached only when the technician check in actionPerformed
     * passes.
     */
    protected ClearHelper clearHelper = new ClearHelper();
    /**
     * The top-level menu that the constructor adds to the bar. All other items and submenus hang
     * from it.
     */
    protected JMenu pickMenu;
    protected JMenuItem rebuildItem;
    protected JMenuItem layerItem;
    protected JMenuItem velocityItem;
    protected JMenuItem openProjectItem;
    protected JMenuItem saveProjectItem;
    protected JMenuItem optionsItem;
    protected JMenuItem settingsItem;
    protected JMenuItem infoItem;
    protected JMenuItem screenshotItem;
    protected JMenuItem windowItem;
    protected JMenuItem timeShifterItem;
    protected JMenuItem calcItem;
    protected JMenuItem statsItem;
    protected JMenuItem traceTableItem;
    protected JMenuItem qcItem;
    protected JMenuItem exportCsvItem;
    protected JMenuItem exportSegyItem;
    protected JMenuItem exportDirItem;
    protected JMenuItem exportAsciiItem;
    protected JMenuItem synthItem;
    protected JMenuItem segyItem;
    protected JMenuItem exportAllItem;
    protected JMenuItem importItem;
    /**
     * Built during field initialization from the string table. This is valid because the static
     * initializer has already finished by the time any instance field initializer runs.
     */
    protected JMenu linesMenu = new JMenu(STRINGS[29]);
    protected JMenuItem coordsItem;
    protected JMenuItem coordsExpandItem;
    protected JMenuItem coordsReverseItem;
    protected JMenuItem ffidItem;
    protected JMenuItem ffidRangeItem;
    protected JMenuItem pointNumberItem;
    protected JMenuItem pointNumberReverseItem;
    protected JMenuItem combinedLinePointItem;
    protected JMenuItem reverseCombinedItem;
    protected JMenuItem linePointItem;
    protected JMenuItem reverseLinePointItem;
    /**
     * A second submenu built at field initialization. The constructor adds it after linesMenu, so
     * it appears below it.
     */
    protected JMenu tracesMenu = new JMenu(STRINGS[76]);
    protected JMenuItem expandItem;
    protected JMenuItem pickStatsItem;
    protected JMenuItem clearItem;
    protected JMenuItem applyPicksItem;
    protected JMenuItem undoItem;
    protected JMenuItem doubleItem;
    protected JMenuItem rangeItem;
    protected JMenuItem layerModelItem;

    /**
     * Decodes the length-prefixed chunks of an encoded blob into {@code out}, starting at index {@code count}.
     * Returns the index after the last decoded string.
     */
    private static int decodeStrings(String[] out, int count, String blob, int firstLength, int key) {
        // pos is the read position in the blob. After the first chunk, each chunk is preceded by a
        // single char whose numeric code gives that chunk's length.
        int pos = 0;
        int chunkLength = firstLength;
        while (true) {
            // If a chunk length runs past the end of the blob, substring throws
            // StringIndexOutOfBoundsException. Inside the static initializer, that failure stops
            // the class from loading.
            char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                // The mask cycles through seven fixed values based on the position within the
                // current chunk, restarting at zero for each chunk. For example, position 8 gives
                // 8 % 7 = 1, so the char is XORed with key ^ 54. Because XOR undoes itself, the
                // same routine with the same key maps text in both directions.
                switch (index % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 88;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 27;
                        break;
                    case 5:
                        mask = 11;
                        break;
                    default:
                        mask = 57;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            // Interning makes equal decoded strings share one instance. count moves forward by
            // exactly one per chunk, which keeps the table indices dense.
            out[count++] = new String(chars).intern();
            pos += chunkLength;
            // Decoding ends only when pos reaches or passes the end of the blob. Otherwise the
            // next char must be a length prefix, so the blob has to end exactly on a chunk
            // boundary.
            if (pos >= blob.length()) {
                return count;
            }
            // The length prefix is consumed as its char code, and pos then skips past it, so the
            // next substring starts on the chunk's first payload char.
            chunkLength = blob.charAt(pos);
            pos++;
        }
    }

    /**
     * Items are created in a fixed order that sets the on-screen layout. hasProject controls
     * whether the open and save items exist, and the parameter-derived technician flag controls
     * whether the export-all and import items exist. Any item that is not created keeps a null
     * field.
     */
    public PickingMenu(JMenuBar menuBar) {
        pickMenu = new JMenu(STRINGS[38]);
        firstPicks = new PickingDialog2(false);
        secondPicks = new PickingDialog2(true);
        try {
            RefractionProject project = RefractionProject.getInstance();
            ParameterTree parameters = project.getParameters();
            // Reads a project parameter as a string. The technician flag comes from a
            // case-insensitive comparison of it with a fixed table entry.
            String titleMode = parameters.string_get(STRINGS[77], STRINGS[44]);
            boolean isTechnician = titleMode.equalsIgnoreCase(STRINGS[43]);
            boolean hasProject = project.isProjectEnabled();
            try {
                // The menu is attached to the bar before any items are added. If a later step
                // throws, the bar still shows the menu with only the items created up to that
                // point.
                menuBar.add(pickMenu);
                rebuildItem = createMenuItem(pickMenu, STRINGS[73]);
                pickMenu.addSeparator();
                layerItem = createMenuItem(pickMenu, STRINGS[78]);
                velocityItem = createMenuItem(pickMenu, STRINGS[52]);
                if (hasProject) {
                    openProjectItem = createMenuItem(pickMenu, STRINGS[28]);
                    saveProjectItem = createMenuItem(pickMenu, STRINGS[84]);
                }
            } catch (Exception initEx) {
                // Rethrowing passes the exception to the outer catch, so the remaining items and
                // submenus are skipped. The exception is then recorded, and construction still
                // returns normally.
                throw initEx;
            }
            try {
                pickMenu.addSeparator();
                optionsItem = createMenuItem(pickMenu, STRINGS[36]);
                settingsItem = createMenuItem(pickMenu, STRINGS[70]);
                pickMenu.addSeparator();
                screenshotItem = createMenuItem(pickMenu, STRINGS[0]);
                windowItem = createMenuItem(pickMenu, STRINGS[94]);
                pickMenu.addSeparator();
                timeShifterItem = createMenuItem(pickMenu, STRINGS[97]);
                pickMenu.addSeparator();
                // The lines submenu is added to the pick menu first, and its items follow, grouped
                // by separators into coordinate, FFID, point-number, combined and line-point
                // sections.
                pickMenu.add(linesMenu);
                coordsItem = createMenuItem(linesMenu, STRINGS[10]);
                coordsExpandItem = createMenuItem(linesMenu, STRINGS[71]);
                coordsReverseItem = createMenuItem(linesMenu, STRINGS[8]);
                linesMenu.addSeparator();
                ffidItem = createMenuItem(linesMenu, STRINGS[34]);
                ffidRangeItem = createMenuItem(linesMenu, STRINGS[79]);
                linesMenu.addSeparator();
                pointNumberItem = createMenuItem(linesMenu, STRINGS[65]);
                pointNumberReverseItem = createMenuItem(linesMenu, STRINGS[41]);
                linesMenu.addSeparator();
                combinedLinePointItem = createMenuItem(linesMenu, STRINGS[9]);
                linesMenu.addSeparator();
                linePointItem = createMenuItem(linesMenu, STRINGS[19]);
                reverseLinePointItem = createMenuItem(linesMenu, STRINGS[63]);
                // The traces submenu goes directly under the lines submenu. Its range and
                // layer-model items sit below a separator and lead to applyRangeModel and
                // applyLayerModel.
                pickMenu.add(tracesMenu);
                expandItem = createMenuItem(tracesMenu, STRINGS[17]);
                pickStatsItem = createMenuItem(tracesMenu, STRINGS[53]);
                clearItem = createMenuItem(tracesMenu, STRINGS[24]);
                applyPicksItem = createMenuItem(tracesMenu, STRINGS[74]);
                undoItem = createMenuItem(tracesMenu, STRINGS[117]);
                tracesMenu.addSeparator();
                rangeItem = createMenuItem(tracesMenu, STRINGS[1]);
                layerModelItem = createMenuItem(tracesMenu, STRINGS[96]);
                pickMenu.addSeparator();
                qcItem = createMenuItem(pickMenu, STRINGS[39]);
                statsItem = createMenuItem(pickMenu, STRINGS[21]);
                traceTableItem = createMenuItem(pickMenu, STRINGS[64]);
                exportCsvItem = createMenuItem(pickMenu, STRINGS[54]);
                exportSegyItem = createMenuItem(pickMenu, STRINGS[66]);
                exportDirItem = createMenuItem(pickMenu, STRINGS[72]);
                exportAsciiItem = createMenuItem(pickMenu, STRINGS[99]);
                synthItem = createMenuItem(pickMenu, STRINGS[75]);
                pickMenu.addSeparator();
                segyItem = createMenuItem(pickMenu, STRINGS[118]);
                // These two items are added only when the parameter matched in case-insensitive
                // form. Otherwise exportAllItem and importItem stay null.
                if (isTechnician) {
                    pickMenu.addSeparator();
                    exportAllItem = createMenuItem(pickMenu, STRINGS[111]);
                    importItem = createMenuItem(pickMenu, STRINGS[93]);
                }
            } catch (Exception menuEx) {
                throw menuEx;
            }
        } catch (Exception ex) {
            // Any failure is recorded instead of thrown, so callers always receive a PickingMenu.
            // They must allow for item fields that are still null.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Registers this object as the item's listener, which is how every click reaches
     * actionPerformed. If anything fails, it records the exception and returns null, and the
     * caller stores that null in the item field.
     */
    protected JMenuItem createMenuItem(JMenu menu, String label) {
        try {
            JMenuItem item = new JMenuItem(label);
            menu.add(item);
            item.addActionListener(this);
            return item;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Doubles each non-negative float in a named trace-table column, for example 12.5 becomes
     * 25.0, while negative values such as -1.0 are left as they are. If the column does not exist,
     * it returns without changing anything.
     */
    protected void doubleTraceValues() {
        RefractionProject[] listeners = RefractionListeners.getAll();
        try {
            ITraceTable table = RefractionProject.getInstance().getData().traceTable();
            String columnName = STRINGS[116];
            if (!table.column_exists(columnName)) {
                return;
            }
            // The column index is looked up once and reused for every row, which avoids a name
            // lookup per row on large tables.
            int colIdx = table.column_indexOfColumn(columnName);
            for (long row = 0L; row < table.rowCount(); row++) {
                float value;
                try {
                    value = table.getFloat(row, colIdx);
                    if (listeners == null) {
                        return;
                    }
                    if (value >= 0.0f) {
                        table.putFloat(row, colIdx, 2.0f * value);
                    }
                    // Prints progress at rows 0, 200000, 400000 and so on. This gives a visible
                    // heartbeat on tables with millions of rows.
                    if (row % 200000L == 0L) {
                        String message = STRINGS[49] + row;
                        System.out.println(message);
                    }
                } catch (Exception rowEx) {
                    throw rowEx;
                }
            }
            // Runs only after every row has been processed. An exception partway through skips it,
            // and the method records the exception.
            table.saveCurrentSection();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Asks for confirmation, then collects a top velocity, a depth and a bottom velocity. It
     * derives a linear gradient from them and has VelocityLogWriter write the model into the trace
     * table.
     */
    protected void applyRangeModel() {
        try {
            String title = STRINGS[102];
            String confirmTitle = STRINGS[89];
            // Only a return value of 0 (JOptionPane.OK_OPTION) goes on. Cancel or closing the
            // dialog returns without changes.
            int choice = JOptionPane.showConfirmDialog(null, title, confirmTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (choice != 0) {
                return;
            }
            try {
                if (rangeDialog == null) {
                    rangeDialog = new com.BrasaLin.Windows.Shared.FormDialog(null, STRINGS[6], STRINGS[85], STRINGS[40], STRINGS[69]);
                }
            } catch (Exception dialogEx) {
                throw dialogEx;
            }
            rangeDialog.showDialog();
            if (!rangeDialog.confirmed) {
                return;
            }
            // The numbers passed after each field index are fixed for the first two fields. For
            // the bottom velocity they are computed from the entered top velocity, so they follow
            // that value.
            double topVel = rangeDialog.getFieldDouble(0, 3000.0, 500.0, 10000.0);
            double depth = rangeDialog.getFieldDouble(1, 500.0, 100.0, 2000.0);
            double botVel = rangeDialog.getFieldDouble(2, topVel + 100.0, topVel + 50.0, 30000.0);
            // The gradient is the velocity increase per unit depth. For example, top 3000, depth
            // 500 and bottom 4000 give (4000 - 3000) / 500 = 2.0. Because this is double division,
            // a zero depth produces Infinity or NaN rather than throwing.
            double alpha = (botVel - topVel) / depth;
            VelocityLogWriter writer = new VelocityLogWriter();
            writer.alpha = alpha;
            writer.velocity = topVel;
            ITraceTable table = RefractionProject.getInstance().getData().traceTable();
            // The writer is set up with alpha and the starting velocity before scan. Passing it
            // the live trace table means the results land directly in the project's data.
            writer.scan(table, null);
            String doneMessage = STRINGS[103];
            // The same table string is used as both the message and the title of the completion
            // dialog.
            JOptionPane.showMessageDialog(null, doneMessage, doneMessage, JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Asks for confirmation, then collects three velocities and two depth values for a three-layer
     * model and has LayerVelocityWriter write it into the trace table.
     */
    protected void applyLayerModel() {
        try {
            String title = STRINGS[16];
            String confirmTitle = STRINGS[25];
            int choice = JOptionPane.showConfirmDialog(null, title, confirmTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (choice != 0) {
                return;
            }
            try {
                if (layerDialog == null) {
                    layerDialog = new com.BrasaLin.Windows.Shared.FormDialog(null, STRINGS[109], STRINGS[80], STRINGS[42], STRINGS[26], STRINGS[32], STRINGS[56]);
                }
            } catch (Exception dialogEx) {
                throw dialogEx;
            }
            // Resets the fields before every showing, so each run starts from the same prefilled
            // texts and an empty fourth field, not from the previous entries.
            layerDialog.setFieldText(0, STRINGS[106]);
            layerDialog.setFieldText(1, STRINGS[48]);
            layerDialog.setFieldText(2, STRINGS[30]);
            layerDialog.setFieldText(3, "");
            layerDialog.setFieldText(4, STRINGS[113]);
            layerDialog.showDialog();
            if (!layerDialog.confirmed) {
                return;
            }
            double topVel = layerDialog.getFieldDouble(0, 3000.0, 500.0, 10000.0);
            double h1 = layerDialog.getFieldDouble(1, 100.0, -100.0, 100000.0);
            // The extra arguments for the middle velocity are derived from the top velocity. For
            // example, a top of 3000 gives 3100, 3050 and 30000.
            double midVel = layerDialog.getFieldDouble(2, topVel + 100.0, topVel + 50.0, 30000.0);
            // The arguments for the second depth are shifted by the first depth. For example, h1 =
            // 100 gives -300, -4900 and 50, which ties the second boundary to the first.
            double h2 = layerDialog.getFieldDouble(3, h1 - 400.0, h1 - 5000.0, h1 - 50.0);
            double botVel = layerDialog.getFieldDouble(4, midVel + 100.0, midVel + 50.0, 30000.0);
            LayerVelocityWriter writer = new LayerVelocityWriter();
            writer.velocities[0] = topVel;
            writer.velocities[1] = midVel;
            writer.velocities[2] = botVel;
            // The two depth values go into alphas slots 1 and 2, while the velocities fill slots 0
            // to 2. This code never writes alphas[0].
            writer.alphas[1] = h1;
            writer.alphas[2] = h2;
            ITraceTable table = RefractionProject.getInstance().getData().traceTable();
            writer.scan(table, null);
            String doneMessage = STRINGS[100];
            JOptionPane.showMessageDialog(null, doneMessage, STRINGS[103], JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            RefractionProject project = RefractionProject.getInstance();
            ParameterTree parameters = project.getParameters();
            String titleMode = parameters.string_get(STRINGS[2], STRINGS[115]);
            boolean isTechnician = titleMode.equalsIgnoreCase(STRINGS[4]);
            // The component manager is fetched once, before dispatch, even for branches that do
            // not use it.
            IComponentManager componentManager = SharedApplicationData.singleton().getComponentManager();
            if (event.getSource() == layerModelItem) {
                applyLayerModel();
            } else if (event.getSource() == rangeItem) {
                applyRangeModel();
            } else if (event.getSource() == rebuildItem) {
                // Hands the rebuild to the project singleton, with no confirmation step.
                project.rebuild();
            } else if (event.getSource() == pointNumberItem) {
                // The launchers in this first group all pass false as the first flag. Their
                // counterparts further down pass true for the same modes.
                PickingLauncher launcher = new PickingLauncher(false, PickingLauncher.Mode.FFIDPointNumber, true);
                launcher.launch();
            } else if (event.getSource() == ffidItem) {
                PickingLauncher launcher = new PickingLauncher(false, PickingLauncher.Mode.FFID, true);
                launcher.launch();
            } else if (event.getSource() == coordsItem) {
                PickingLauncher launcher = new PickingLauncher(false, PickingLauncher.Mode.Coords, true);
                launcher.launch();
            } else if (event.getSource() == combinedLinePointItem) {
                PickingLauncher launcher = new PickingLauncher(false, PickingLauncher.Mode.CombinedLinePoint, true);
                launcher.launch();
            } else if (event.getSource() == linePointItem) {
                PickingLauncher launcher = new PickingLauncher(false, PickingLauncher.Mode.LinePoint, true);
                launcher.launch();
            } else {
                try {
                    // Importing needs a required shot-table column and a required trace-table
                    // column. Each missing column gets its own error dialog before any file is
                    // chosen.
                    if (event.getSource() == importItem) {
                        if (!project.shotTable().column_exists(STRINGS[68])) {
                            String errorMessage = STRINGS[35];
                            JOptionPane.showMessageDialog(null, errorMessage, STRINGS[105], JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        ITraceTable table = project.getData().traceTable();
                        if (!table.column_exists(STRINGS[98])) {
                            String errorMessage = STRINGS[57];
                            JOptionPane.showMessageDialog(null, errorMessage, STRINGS[55], JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        // A null file name means the chooser was cancelled, and the import stops
                        // without any further prompt.
                        String filePath = Tools_Chooser.getFileName();
                        if (filePath == null) {
                            return;
                        }
                        String offsetPrompt = STRINGS[110];
                        String confirmLabel = STRINGS[87];
                        com.BrasaLin.Windows.Shared.FormDialog offsetDialog = new com.BrasaLin.Windows.Shared.FormDialog(null, offsetPrompt, confirmLabel);
                        offsetDialog.setFieldText(0, "");
                        String okText = STRINGS[83];
                        offsetDialog.setOkText(okText);
                        if (!offsetDialog.confirmed) {
                            return;
                        }
                        // The chosen path and the offset read from the form are copied into a new
                        // TraceValueImport, and the project runs it.
                        TraceValueImport action = new TraceValueImport();
                        action.filePath = filePath;
                        action.offset = offsetDialog.getFieldDouble(0, 0.0, -10000.0, 10000.0);
                        project.runAction(action);
                        return;
                    }
                } catch (Exception ex1) {
                    throw ex1;
                }
                try {
                    // The shot table must have a required column before a save path is requested.
                    // The export then always uses one fixed column name from the table.
                    if (event.getSource() == exportAllItem) {
                        if (!project.shotTable().column_exists(STRINGS[50])) {
                            String errorMessage = STRINGS[3];
                            JOptionPane.showMessageDialog(null, errorMessage, STRINGS[108], JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                        String filePath = Tools_Chooser.getSaveFileName(STRINGS[62]);
                        if (filePath == null) {
                            return;
                        }
                        TraceExport action = new TraceExport();
                        action.outputPath = filePath;
                        action.columnName = STRINGS[60];
                        project.runAction(action);
                        return;
                    }
                } catch (Exception ex2) {
                    throw ex2;
                }
                // This second group passes true as the first launcher flag. Coordinate reverse and
                // coordinate expand differ only in the third flag.
                if (event.getSource() == coordsReverseItem) {
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.Coords, false);
                    launcher.launch();
                } else if (event.getSource() == coordsExpandItem) {
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.Coords, true);
                    launcher.launch();
                } else if (event.getSource() == pointNumberReverseItem) {
                    // Checks a shot-table column before launching. Every error dialog in this
                    // group uses the same title string.
                    if (!project.shotTable().column_exists(STRINGS[45])) {
                        String errorMessage = STRINGS[61];
                        JOptionPane.showMessageDialog(null, errorMessage, STRINGS[13], JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.FFIDPointNumber, true);
                    launcher.launch();
                } else if (event.getSource() == ffidRangeItem) {
                    // FFID-range launching needs both a shot-table column and a trace-table
                    // column. The two checks are separate, so the user learns which one is
                    // missing.
                    if (!project.shotTable().column_exists(STRINGS[82])) {
                        String errorMessage = STRINGS[15];
                        JOptionPane.showMessageDialog(null, errorMessage, STRINGS[13], JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    ITraceTable table = project.getData().traceTable();
                    if (!table.column_exists(STRINGS[95])) {
                        String errorMessage = STRINGS[81];
                        JOptionPane.showMessageDialog(null, errorMessage, STRINGS[13], JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.FFID, true);
                    launcher.launch();
                } else if (event.getSource() == reverseCombinedItem) {
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.CombinedLinePoint, true);
                    launcher.launch();
                } else if (event.getSource() == reverseLinePointItem) {
                    PickingLauncher launcher = new PickingLauncher(true, PickingLauncher.Mode.LinePoint, true);
                    launcher.launch();
                } else if (event.getSource() == doubleItem) {
                    doubleTraceValues();
                } else {
                    try {
                        if (event.getSource() == calcItem) {
                            if (calcDialog == null) {
                                calcDialog = new ImportDialog();
                            }
                            calcDialog.showDialog();
                            if (!calcDialog.confirmed) {
                                return;
                            }
                            calcDialog.apply();
                            return;
                        }
                    } catch (Exception ex3) {
                        throw ex3;
                    }
                    if (event.getSource() == windowItem) {
                        // Each click constructs a new window object. No existing instance is
                        // reused.
                        new RefractionWindow();
                        return;
                    }
                    if (event.getSource() == screenshotItem) {
                        new ScreenshotDialog(false);
                        return;
                    }
                    // Shows the time-shifter component by class name. It is the only component
                    // here opened with true as the last argument, and its group string is the same
                    // table entry used for its menu label.
                    if (event.getSource() == timeShifterItem) {
                        String componentName = RefractionTimeShifter.class.getName();
                        String title = STRINGS[112];
                        String group = STRINGS[97];
                        componentManager.showComponent(componentName, title, group, true);
                        return;
                    }
                    if (event.getSource() == infoItem) {
                        String componentName = InfoPanel.class.getName();
                        String title = STRINGS[92];
                        String group = STRINGS[23];
                        componentManager.showComponent(componentName, title, group, false);
                        return;
                    }
                    // Each of these four items assigns a different string to the shared field v
                    // and then opens the same PickComponent class with its own title and group. v
                    // is set first, so it is already in place when the component is shown.
                    if (event.getSource() == saveProjectItem) {
                        SharedApplicationData appData = SharedApplicationData.singleton();
                        String quitMessage = STRINGS[58];
                        appData.v = quitMessage;
                        componentManager.showComponent(PickComponent.class.getName(), STRINGS[14], STRINGS[18], false);
                        return;
                    }
                    if (event.getSource() == openProjectItem) {
                        SharedApplicationData appData = SharedApplicationData.singleton();
                        String quitMessage = STRINGS[91];
                        appData.v = quitMessage;
                        componentManager.showComponent(PickComponent.class.getName(), STRINGS[11], STRINGS[88], false);
                        return;
                    }
                    if (event.getSource() == velocityItem) {
                        SharedApplicationData appData = SharedApplicationData.singleton();
                        String quitMessage = STRINGS[104];
                        appData.v = quitMessage;
                        componentManager.showComponent(PickComponent.class.getName(), STRINGS[90], STRINGS[86], false);
                        return;
                    }
                    if (event.getSource() == layerItem) {
                        SharedApplicationData appData = SharedApplicationData.singleton();
                        String quitMessage = STRINGS[27];
                        appData.v = quitMessage;
                        componentManager.showComponent(PickComponent.class.getName(), STRINGS[12], STRINGS[67], false);
                        return;
                    }
                    // The options and settings items each open their own panel class by name, with
                    // false as the last argument.
                    if (event.getSource() == optionsItem) {
                        String componentName = OptionsPanel.class.getName();
                        String title = STRINGS[20];
                        String group = STRINGS[107];
                        componentManager.showComponent(componentName, title, group, false);
                        return;
                    }
                    if (event.getSource() == settingsItem) {
                        String componentName = SettingsPanel.class.getName();
                        String title = STRINGS[22];
                        String group = STRINGS[47];
                        componentManager.showComponent(componentName, title, group, false);
                        return;
                    }
                    try {
                        if (event.getSource() == expandItem) {
                            // Refuses to add a pick column when the trace table reports that a
                            // Float column would need more table memory. The user gets an error
                            // dialog and no dialog opens.
                            if (project.getData().traceTable().needToExpandTableMemory(DataType.Float)) {
                                String errorMessage = STRINGS[33];
                                JOptionPane.showMessageDialog(null, errorMessage, STRINGS[7], JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            pickTable.showDialog();
                            // PickColumnAdded is broadcast only on confirmation, so listeners are
                            // not notified when the user cancels.
                            if (pickTable.confirmed) {
                                Messenger.Message message = Messenger.Message.PickColumnAdded;
                                Messenger.broadcast(message, null, null);
                            }
                            return;
                        }
                    } catch (Exception ex4) {
                        throw ex4;
                    }
                    try {
                        if (event.getSource() == undoItem) {
                            secondPicks.showDialog();
                            // PicksChanged is broadcast only when the dialog reports that picks
                            // changed. Unchanged or cancelled sessions send nothing.
                            if (secondPicks.picksChanged) {
                                Messenger.Message message = Messenger.Message.PicksChanged;
                                Messenger.broadcast(message, null, null);
                            }
                            return;
                        }
                    } catch (Exception ex5) {
                        throw ex5;
                    }
                    try {
                        if (event.getSource() == applyPicksItem) {
                            firstPicks.showDialog();
                            if (firstPicks.picksChanged) {
                                Messenger.Message message = Messenger.Message.PicksChanged;
                                Messenger.broadcast(message, null, null);
                            }
                            return;
                        }
                    } catch (Exception ex6) {
                        throw ex6;
                    }
                    try {
                        if (event.getSource() == pickStatsItem) {
                            // Uses the shared PickingDialog instance and reads its done flag after
                            // showing it to decide whether to broadcast PicksChanged.
                            PickingDialog.getInstance().showDialog(null);
                            if (PickingDialog.getInstance().done) {
                                Messenger.Message message = Messenger.Message.PicksChanged;
                                Messenger.broadcast(message, null, null);
                            }
                            return;
                        }
                    } catch (Exception ex7) {
                        throw ex7;
                    }
                    try {
                        if (event.getSource() == clearItem) {
                            // Clearing is allowed only when the parameter read at the start of
                            // this click matched. Otherwise a warning is shown and nothing is
                            // cleared.
                            if (!isTechnician) {
                                String errorMessage = STRINGS[37];
                                JOptionPane.showMessageDialog(null, errorMessage, STRINGS[46], JOptionPane.WARNING_MESSAGE);
                                return;
                            }
                            clearHelper.clear();
                            return;
                        }
                    } catch (Exception ex8) {
                        throw ex8;
                    }
                    // Both items run their action through project.runAction without any dialog or
                    // confirmation.
                    if (event.getSource() == qcItem) {
                        TraceTableFolding folding = new TraceTableFolding();
                        project.runAction(folding);
                    } else if (event.getSource() == traceTableItem) {
                        ClearColumnAction clearAction = new ClearColumnAction();
                        project.runAction(clearAction);
                    } else {
                        try {
                            // This block does not return after handling the stats item. The checks
                            // that follow test different item objects, so none of them match for
                            // the same click.
                            if (event.getSource() == statsItem) {
                                if (statsDialog == null) {
                                    statsDialog = new QcParameterDialog();
                                }
                                statsDialog.showDialog();
                                if (statsDialog.confirmed) {
                                    statsDialog.apply();
                                }
                            }
                        } catch (Exception ex9) {
                            throw ex9;
                        }
                        if (event.getSource() == exportAsciiItem) {
                            // A null directory means the chooser was cancelled. The ASCII project
                            // export needs only the output directory.
                            String outputDir = Tools_Chooser.getDirectory(STRINGS[31]);
                            if (outputDir == null) {
                                return;
                            }
                            ProjectExportAction action = new ProjectExportAction();
                            action.outputDirectory = outputDir;
                            project.runAction(action);
                        }
                        if (event.getSource() == exportDirItem) {
                            String outputDir = Tools_Chooser.getDirectory(STRINGS[5]);
                            if (outputDir == null) {
                                return;
                            }
                            ShotRecExporter action = new ShotRecExporter();
                            // When the project has a geometry filter, the user is asked whether to
                            // apply it. filterEnabled becomes true only on YES, and the filter
                            // object is attached either way. With no filter, both fields keep
                            // their defaults.
                            if (project.getGeometryFilter() != null) {
                                String dialogMsg = STRINGS[101];
                                int choice = JOptionPane.showConfirmDialog(null, dialogMsg, "", JOptionPane.YES_NO_OPTION);
                                action.filterEnabled = choice == JOptionPane.YES_OPTION;
                                action.geometryFilter = project.getGeometryFilter();
                            }
                            action.outputFolder = outputDir;
                            project.runAction(action);
                        }
                        try {
                            // The output directory and parameters are read from the confirmed
                            // dialog and copied into a new SyntheticExport for each run.
                            if (event.getSource() == synthItem) {
                                if (synthModel == null) {
                                    synthModel = new com.BrasaLin.Windows.Synthetic.SyntheticSettingsDialog();
                                }
                                synthModel.showDialog();
                                if (!synthModel.confirmed) {
                                    return;
                                }
                                SyntheticExport action = new SyntheticExport();
                                action.outputDir = synthModel.getOutputDir();
                                action.parameters = synthModel.getParameters();
                                project.runAction(action);
                            }
                        } catch (Exception ex10) {
                            throw ex10;
                        }
                        try {
                            // The output path comes from the reused dialog's outputPath field, so
                            // its value is whatever the dialog held after the latest confirmation.
                            if (event.getSource() == segyItem) {
                                if (segyExport == null) {
                                    segyExport = new com.BrasaLin.Windows.Segy.SegyExportDialog();
                                }
                                segyExport.showDialog();
                                if (!segyExport.confirmed) {
                                    return;
                                }
                                EnsembleExportAction action = new EnsembleExportAction();
                                action.outputPath = segyExport.outputPath;
                                project.runAction(action);
                            }
                        } catch (Exception ex11) {
                            throw ex11;
                        }
                        if (event.getSource() == exportSegyItem) {
                            String outputPath = Tools_Chooser.getSaveFileName(STRINGS[51]);
                            if (outputPath == null) {
                                return;
                            }
                            DelayTimeExport action = new DelayTimeExport();
                            // Uses the same yes/no pattern as the shot-record export and the same
                            // prompt string as the CSV export. useRegion is true only on YES, and
                            // the region is attached regardless of the answer.
                            if (project.getGeometryFilter() != null) {
                                String dialogMsg = STRINGS[114];
                                int choice = JOptionPane.showConfirmDialog(null, dialogMsg, "", JOptionPane.YES_NO_OPTION);
                                action.useRegion = choice == JOptionPane.YES_OPTION;
                                action.region = project.getGeometryFilter();
                            }
                            action.outputPath = outputPath;
                            project.runAction(action);
                        }
                        if (event.getSource() == exportCsvItem) {
                            String outputFile = Tools_Chooser.getSaveFileName(STRINGS[59]);
                            if (outputFile == null) {
                                return;
                            }
                            ShotExportAction action = new ShotExportAction();
                            // Only the field names differ from the delay-time export: applyFilter
                            // follows the YES answer, and areaFilter always receives the project's
                            // geometry filter when one exists.
                            if (project.getGeometryFilter() != null) {
                                String dialogMsg = STRINGS[114];
                                int choice = JOptionPane.showConfirmDialog(null, dialogMsg, "", JOptionPane.YES_NO_OPTION);
                                action.applyFilter = choice == JOptionPane.YES_OPTION;
                                action.areaFilter = project.getGeometryFilter();
                            }
                            action.outputFile = outputFile;
                            project.runAction(action);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Every exception from dispatch, including those rethrown by the inner blocks, ends
            // here and is recorded. None of them reaches the Swing event thread.
            ExceptionMonitor.add(ex);
        }
    }
}
