/*
 * Builds the picking menu and its two nested submenus, registers one listener for every item, and
 * routes each menu selection to a dialog, a workflow on the current trace table, a component
 * window or an action run through the refraction context. The constructor reads project parameters
 * once to decide which optional items exist, and items left out keep a null field. Handlers share
 * the singleton RefractionContext for the shot and trace tables and for running actions, and they
 * announce changes to other windows through Messenger broadcasts. Several dialogs are created
 * lazily and kept in fields, so the same dialog object is reused between selections. Every label
 * and column or parameter key comes from the static strings table, which the static initializer
 * fills before any instance exists.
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

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import com.BrasaLin.Action.QC.QcExportAction;
import com.BrasaLin.Action.TraceTable.AddTraceTableAction;
import com.BrasaLin.Action.TraceTable.TraceDistanceAction;
import com.BrasaLin.Action.Import.TraceValueImport;
import com.BrasaLin.Action.Export.ExportPicksAction;
import com.BrasaLin.Action.Export.SubdirectoryExport;
import com.BrasaLin.Action.Export.ShotFileExport;
import com.BrasaLin.Action.Export.TravelTimeExport;
import com.BrasaLin.Action.Export.ShotNumPyExport;
import com.BrasaLin.Action.Export.EnsembleTraceExport;
import com.BrasaLin.Action.Export.GeometryExporter;
import com.BrasaLin.Data.TraceTable.AttenuationColumn;
import com.BrasaLin.Data.TraceTable.OffsetTraceTimes;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.MoveoutTrendDialog;
import com.BrasaLin.Windows.Refraction.ExtendedMoveoutTrendDialog;
import com.BrasaLin.Windows.Segy.SegyFolderDialog;
import com.BrasaLin.Windows.Shared.MultiFieldDialog;
import com.BrasaLin.Windows.Synthetic.SyntheticSettingsDialog;

/**
 * One listener instance serves all items; actionPerformed tells them apart by comparing the event
 * source with the item fields, so each field must hold the exact item object that addMenuItem
 * created.
 */
public class PickingMenu implements ActionListener {
    /**
     * Only pickMenu is put on the menu bar; traceMenu and toolsMenu are added into it as submenus.
     */
    protected JMenu pickMenu, traceMenu, toolsMenu;
    /**
     * Item fields are compared by identity in actionPerformed. Items created only under a
     * condition (interpolate, smooth, column export and column import) stay null when that
     * condition is false.
     */
    protected JMenuItem
        refreshItem,
        calibrateItem,
        linkItem,
        componentItem,
        pickWindowItem,
        refractionWindowItem,
        newRefractionItem,
        pickEditItem,
        addPicksItem,
        ffidItem,
        ffidPointItem,
        combinedLinePointItem,
        linePointItem,
        addTraceItem,
        saveFileItem,
        saveDirItem,
        doubleTimesItem,
        importColumnItem,
        exportColumnItem,
        editCoordsItem,
        newCoordsItem,
        ffidEditItem,
        ffidPointEditItem,
        combinedLinePointEditItem,
        linePointEditItem,
        traceTableItem,
        exportPicksItem,
        exportDirItem,
        synthItem,
        segyItem,
        qcExportItem,
        exportDirectoryItem,
        rampItem,
        offsetsItem,
        addColumnItem,
        pickBrowseItem,
        pickClearItem,
        pickSmoothItem,
        pickDeleteItem,
        pickRemoveItem,
        interpolateItem,
        smoothItem,
        viewItem,
        viewDetailItem;
    /**
     * Helpers and scan dialogs are built once in the constructor and reused for every selection.
     */
    protected ColumnPicker pickColumnHelper;
    protected PickDialogHelper pickDialogHelper;
    /**
     * The two scan dialogs differ only in the flag passed at construction: the one built with true
     * serves the remove item and the one built with false serves the delete item.
     */
    protected TraceTableScanDialog pickSelectorUnselected, pickSelectorSelected;
    protected SyntheticSettingsDialog synthExportDialog;
    protected SegyFolderDialog segyExportDialog;
    protected ShotStatisticsWindow pickWindow;
    /**
     * Created on first use by applyTraceTimeRamp and then kept, so later selections reuse the same
     * dialog object.
     */
    MultiFieldDialog rampDialog;
    /**
     * Also kept between uses, but applyTraceOffsets rewrites all five field texts before every
     * display.
     */
    MultiFieldDialog offsetsDialog;
    /**
     * Created on first use by the export-picks branch of actionPerformed.
     */
    protected PickingSettingsDialog exportAttributeWindow;

    public PickingMenu(JMenuBar menuBar) {
        // Local alias for the string table; every label and key below is taken from it by index.
        String[] p = PickingMenu.strings;
        pickMenu = new JMenu(p[119]);
        traceMenu = new JMenu(p[127]);
        toolsMenu = new JMenu(p[78]);
        pickColumnHelper = new ColumnPicker();
        pickDialogHelper = new PickDialogHelper();
        pickSelectorUnselected = new TraceTableScanDialog(false);
        pickSelectorSelected = new TraceTableScanDialog(true);
        // Everything that needs project state sits in one try block: if reading the parameters
        // throws, the exception goes to ExceptionMonitor and the pick menu is never added to the
        // menu bar.
        try {
            RefractionContext ctx = RefractionContext.getInstance();
            String prefix = ctx.getParameters().string_get(p[50], p[116]);
            // A case-insensitive match of this parameter value decides whether the column export
            // and import items are appended at the end of the menu.
            boolean expertPick = prefix.equalsIgnoreCase(p[67]);
            // In extended projects the interpolate and smooth items are inserted right after the
            // link item; otherwise their fields stay null.
            boolean standardProject = ctx.isExtended();
            menuBar.add(this.pickMenu);
            // Items are added in display order and the separators fall between groups according to
            // this sequence, so a new item must be inserted at the matching position.
            this.refreshItem = this.addMenuItem(this.pickMenu, p[7]);
            this.pickMenu.addSeparator();
            this.calibrateItem = this.addMenuItem(this.pickMenu, p[81]);
            this.linkItem = this.addMenuItem(this.pickMenu, p[85]);
            if (standardProject) {
                this.interpolateItem = this.addMenuItem(this.pickMenu, p[36]);
                this.smoothItem = this.addMenuItem(this.pickMenu, p[73]);
            }
            this.pickMenu.addSeparator();
            this.viewItem = this.addMenuItem(this.pickMenu, p[121]);
            this.viewDetailItem = this.addMenuItem(this.pickMenu, p[94]);
            this.pickMenu.addSeparator();
            this.addPicksItem = this.addMenuItem(this.pickMenu, p[48]);
            this.pickMenu.addSeparator();
            this.refractionWindowItem = this.addMenuItem(this.pickMenu, p[92]);
            this.newRefractionItem = this.addMenuItem(this.pickMenu, p[14]);
            this.pickMenu.addSeparator();
            this.componentItem = this.addMenuItem(this.pickMenu, p[54]);
            this.pickMenu.addSeparator();
            // The trace submenu is attached here so it appears after the component item, and its
            // items are then filled in.
            this.pickMenu.add(this.traceMenu);
            this.addTraceItem = this.addMenuItem(this.traceMenu, p[104]);
            this.editCoordsItem = this.addMenuItem(this.traceMenu, p[37]);
            this.newCoordsItem = this.addMenuItem(this.traceMenu, p[30]);
            this.traceMenu.addSeparator();
            this.ffidItem = this.addMenuItem(this.traceMenu, p[25]);
            this.ffidEditItem = this.addMenuItem(this.traceMenu, p[34]);
            this.traceMenu.addSeparator();
            this.ffidPointItem = this.addMenuItem(this.traceMenu, p[106]);
            this.ffidPointEditItem = this.addMenuItem(this.traceMenu, p[6]);
            this.traceMenu.addSeparator();
            this.combinedLinePointItem = this.addMenuItem(this.traceMenu, p[28]);
            this.traceMenu.addSeparator();
            this.linePointItem = this.addMenuItem(this.traceMenu, p[101]);
            this.linePointEditItem = this.addMenuItem(this.traceMenu, p[123]);
            // The tools submenu follows the trace submenu inside the pick menu.
            this.pickMenu.add(this.toolsMenu);
            this.addColumnItem = this.addMenuItem(this.toolsMenu, p[102]);
            this.pickBrowseItem = this.addMenuItem(this.toolsMenu, p[43]);
            this.pickClearItem = this.addMenuItem(this.toolsMenu, p[99]);
            this.pickSmoothItem = this.addMenuItem(this.toolsMenu, p[118]);
            this.pickDeleteItem = this.addMenuItem(this.toolsMenu, p[53]);
            this.pickRemoveItem = this.addMenuItem(this.toolsMenu, p[27]);
            this.toolsMenu.addSeparator();
            this.rampItem = this.addMenuItem(this.toolsMenu, p[90]);
            this.offsetsItem = this.addMenuItem(this.toolsMenu, p[103]);
            this.pickMenu.addSeparator();
            this.traceTableItem = this.addMenuItem(this.pickMenu, p[58]);
            this.exportPicksItem = this.addMenuItem(this.pickMenu, p[33]);
            this.qcExportItem = this.addMenuItem(this.pickMenu, p[31]);
            this.saveDirItem = this.addMenuItem(this.pickMenu, p[49]);
            this.saveFileItem = this.addMenuItem(this.pickMenu, p[19]);
            this.exportDirItem = this.addMenuItem(this.pickMenu, p[62]);
            this.exportDirectoryItem = this.addMenuItem(this.pickMenu, p[87]);
            this.synthItem = this.addMenuItem(this.pickMenu, p[52]);
            this.pickMenu.addSeparator();
            this.segyItem = this.addMenuItem(this.pickMenu, p[51]);
            // Only with the expert setting are these two items created, after a final separator.
            if (expertPick) {
                this.pickMenu.addSeparator();
                this.exportColumnItem = this.addMenuItem(this.pickMenu, p[96]);
                this.importColumnItem = this.addMenuItem(this.pickMenu, p[122]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Creates a labelled item, appends it to menu and registers this object as its listener, which
     * is what routes its clicks into actionPerformed. On failure the exception is logged and null
     * is returned, so the caller's field stays null.
     */
    protected JMenuItem addMenuItem(JMenu menu, String name) {
        try {
            JMenuItem item = new JMenuItem(name);
            menu.add(item);
            item.addActionListener(this);
            return item;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }

    /**
     * Doubles every non-negative float in a trace-table column in place and then saves the current
     * section. It returns without changes if the checked column is missing; when the FlowState
     * flags are null and the table has rows, the loop returns on its first row before anything is
     * written or saved. A value of 1.5 becomes 3.0, while -1.0 or any other negative value is left
     * as it is.
     */
    protected void doubleTraceValues() {
        String[] flags = FlowState.getFlags();
        String[] p = PickingMenu.strings;
        try {
            ITraceTable table = RefractionContext.getInstance().getSession().traceTable();
            if (!table.column_exists(p[47])) {
                return;
            }
            // The column index is looked up once and reused for each row.
            int column = table.column_indexOfColumn(p[112]);
            // The loop counter is a long and runs from 0 up to rowCount() - 1.
            for (long i = 0L; i < table.rowCount(); ++i) {
                float value = table.getFloat(i, column);
                if (flags == null) {
                    return;
                }
                // Only values of zero or more are doubled and written back; zero stays zero, and
                // negative entries are never rewritten.
                if (value >= 0.0F) {
                    value *= 2.0F;
                    table.putFloat(i, column, value);
                }

                // Prints the progress label with the row index whenever the index is a multiple of
                // 200000, including row 0.
                if (i % 200000L == 0L) {
                    System.out.println(p[120] + i);
                }
                if (flags == null) {
                    break;
                }
            }

            // Runs after the loop so all modified rows are saved together; an exception inside the
            // loop skips the save and is logged instead.
            table.saveCurrentSection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Asks for confirmation, collects three numbers in the cached ramp dialog and runs an
     * AttenuationColumn scan over the whole trace table with them. Nothing is scanned if the user
     * declines the confirmation or cancels the field dialog.
     */
    protected void applyTraceTimeRamp() {
        try {
            String[] p = PickingMenu.strings;
            // Option type 2 is OK_CANCEL_OPTION and message type 2 is WARNING_MESSAGE; only OK,
            // which returns 0, lets the method continue.
            int response = JOptionPane.showConfirmDialog(null, p[12], p[79], 2, 2, null);
            if (response != 0) {
                return;
            }
            // The dialog is built on the first call only; its prompt and labels come from the
            // string table.
            if (this.rampDialog == null) {
                String prompt = p[24];
                String firstLabel = p[100];
                String secondLabel = p[114];
                String finalLabel = p[20];
                this.rampDialog = new MultiFieldDialog(null, prompt, firstLabel, secondLabel, finalLabel);
            }

            this.rampDialog.displayDialog();
            if (!this.rampDialog.confirmed) {
                return;
            }

            // Field 0 is read first because the call for field 2 builds its numbers from
            // firstOffset: with a first offset of 3000 that call passes 3100, 3050 and 30000.
            double firstOffset = this.rampDialog.getFieldDouble(0, 3000.0, 500.0, 10000.0);
            double distanceInterval = this.rampDialog.getFieldDouble(1, 500.0, 100.0, 2000.0);
            double finalOffset = this.rampDialog.getFieldDouble(2, firstOffset + 100.0, firstOffset + 50.0, 30000.0);
            // The span between the first and final values divided by the interval: with 3000, 500
            // and 5000 it is (5000 - 3000) / 500 = 4.0.
            double moveoutTime = (finalOffset - firstOffset) / distanceInterval;
            AttenuationColumn scanner = new AttenuationColumn();
            // These two fields carry the dialog results into the scan; nothing else of the scanner
            // is configured here.
            scanner.exponent = moveoutTime;
            scanner.depthScale = firstOffset;
            ITraceTable table = RefractionContext.getInstance().getSession().traceTable();
            scanner.scan(table, null);
            String[] labels = PickingMenu.strings;
            // Message type 1 is INFORMATION_MESSAGE; the same string serves as both message and
            // title.
            JOptionPane.showMessageDialog(null, labels[63], labels[63], 1);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Works like applyTraceTimeRamp but collects five numbers and runs an OffsetTraceTimes scan,
     * whose depths array receives the three distance values and whose exponents array receives the
     * two velocity values at indices 1 and 2; index 0 of exponents is not set here.
     */
    protected void applyTraceOffsets() {
        try {
            String[] p = PickingMenu.strings;
            int response = JOptionPane.showConfirmDialog(null, p[32], p[3], 2, 2, null);
            if (response != 0) {
                return;
            }

            if (this.offsetsDialog == null) {
                String prompt = p[70];
                String firstLabel = p[4];
                String firstVelocityLabel = p[126];
                String secondLabel = p[111];
                String secondVelocityLabel = p[26];
                String finalLabel = p[57];
                this.offsetsDialog = new MultiFieldDialog(null, prompt, firstLabel, firstVelocityLabel, secondLabel, secondVelocityLabel, finalLabel);
            }
            // The cached dialog is refilled on every call, so the defaults shown replace whatever
            // was entered last time; field 3 starts empty.
            this.offsetsDialog.setFieldText(0, p[65]);
            this.offsetsDialog.setFieldText(1, p[39]);
            this.offsetsDialog.setFieldText(2, p[18]);
            this.offsetsDialog.setFieldText(3, "");
            this.offsetsDialog.setFieldText(4, p[21]);
            this.offsetsDialog.displayDialog();
            if (!this.offsetsDialog.confirmed) {
                return;
            }

            // Fields are read in order because later calls derive their numbers from earlier
            // results: field 2 from field 0, field 3 from field 1 and field 4 from field 2.
            double firstOffset = this.offsetsDialog.getFieldDouble(0, 3000.0, 500.0, 10000.0);
            double firstVelocity = this.offsetsDialog.getFieldDouble(1, 100.0, -100.0, 100000.0);
            double innerOffset = this.offsetsDialog.getFieldDouble(2, firstOffset + 100.0, firstOffset + 50.0, 30000.0);
            // Built relative to the first velocity: with a first velocity of 100 this call passes
            // -300, -4900 and 50.
            double secondVelocity = this.offsetsDialog.getFieldDouble(3, firstVelocity - 400.0, firstVelocity - 5000.0, firstVelocity - 50.0);
            double finalOffset = this.offsetsDialog.getFieldDouble(4, innerOffset + 100.0, innerOffset + 50.0, 30000.0);
            OffsetTraceTimes workflow = new OffsetTraceTimes();
            // Positions 0 to 2 of depths hold the first, inner and final values in that order.
            workflow.depths[0] = firstOffset;
            workflow.depths[1] = innerOffset;
            workflow.depths[2] = finalOffset;
            workflow.exponents[1] = firstVelocity;
            workflow.exponents[2] = secondVelocity;
            ITraceTable table = RefractionContext.getInstance().getSession().traceTable();
            workflow.scan(table, null);
            String[] labels = PickingMenu.strings;
            // The completion message differs from the ramp's but shares its title string.
            JOptionPane.showMessageDialog(null, labels[60], labels[63], 1);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Dispatches a selection by comparing event.getSource() with each item field in turn, so each
     * branch handles one item. The project type is read from the parameters on every call, so the
     * pick-smooth branch uses the current setting. Most branches return at their end; the export
     * branches near the bottom don't, so control passes through the remaining comparisons, which
     * cannot match the same source again. Any exception from a dialog, table or action is passed
     * to ExceptionMonitor instead of reaching Swing.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            RefractionContext ctx = RefractionContext.getInstance();
            ParameterTree params = ctx.getParameters();
            String[] p = PickingMenu.strings;
            String project = params.string_get(p[108], p[89]);
            boolean is2D = project.equalsIgnoreCase(p[29]);
            IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
            // Three spacing and time values from a one-off dialog become the context's time range
            // before AddTraceTableAction runs.
            if (event.getSource() == this.addPicksItem) {
                MultiFieldDialog dialog = new MultiFieldDialog(null, p[93], p[69], p[42], p[17]);
                dialog.setFieldText(0, p[98]);
                dialog.setFieldText(1, p[125]);
                dialog.setFieldText(2, p[68]);
                dialog.showMessage(p[22]);
                if (!dialog.confirmed) {
                    return;
                }
                double traceSpacing = dialog.getFieldDouble(0, 5000.0, 500.0, 20000.0);
                double receiverSpacing = dialog.getFieldDouble(1, 1000.0, 100.0, 10000.0);
                double finalTime = dialog.getFieldDouble(2, 30000.0, 2000.0, 100000.0);
                // The arguments are passed in the order field 0, field 2, field 1, not in the
                // order the fields were read.
                ctx.setTimeRange(traceSpacing, finalTime, receiverSpacing);
                ctx.runAction(new AddTraceTableAction());
                return;
            }
            if (event.getSource() == this.offsetsItem) {
                this.applyTraceOffsets();
                return;
            }
            if (event.getSource() == this.rampItem) {
                this.applyTraceTimeRamp();
                return;
            }
            if (event.getSource() == this.refreshItem) {
                ctx.refreshPicks();
                return;
            }

            // The add branches pass false as the first constructor flag and the edit branches
            // further down pass true; each branch builds a fresh dialog.
            if (event.getSource() == this.ffidPointItem) {
                PickAssignDialog dialog = new PickAssignDialog(false, PickAssignDialog.Kind.FFIDPointNumber, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.ffidItem) {
                PickAssignDialog dialog = new PickAssignDialog(false, PickAssignDialog.Kind.FFID, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.addTraceItem) {
                PickAssignDialog dialog = new PickAssignDialog(false, PickAssignDialog.Kind.Coords, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.combinedLinePointItem) {
                PickAssignDialog dialog = new PickAssignDialog(false, PickAssignDialog.Kind.CombinedLinePoint, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.linePointItem) {
                PickAssignDialog dialog = new PickAssignDialog(false, PickAssignDialog.Kind.LinePoint, true);
                dialog.open();
                return;
            }
            // Both a shot-table column and a trace-table column must exist before a file is
            // chosen; each missing one gives its own error, and message type 0 is ERROR_MESSAGE.
            if (event.getSource() == this.importColumnItem) {
                if (!ctx.shotTable().column_exists(p[91])) {
                    JOptionPane.showMessageDialog(null, p[59], p[71], 0);
                    return;
                }
                ITraceTable traceTable = ctx.getSession().traceTable();
                if (!traceTable.column_exists(p[88])) {
                    JOptionPane.showMessageDialog(null, p[9], p[35], 0);
                    return;
                }
                // A null name means the chooser was cancelled, and the import stops.
                String fileName = Tools_Chooser.getFileName();
                if (fileName == null) {
                    return;
                }
                MultiFieldDialog dialog = new MultiFieldDialog(null, p[66], p[109]);
                dialog.setFieldText(0, "");
                dialog.showMessage(p[83]);
                if (!dialog.confirmed) {
                    return;
                }
                TraceValueImport action = new TraceValueImport();
                action.fileName = fileName;
                // The single field supplies the time shift handed to TraceValueImport.
                action.timeShift = dialog.getFieldDouble(0, 0.0, -10000.0, 10000.0);
                ctx.runAction(action);
                return;
            }
            if (event.getSource() == this.exportColumnItem) {
                if (!ctx.shotTable().column_exists(p[107])) {
                    JOptionPane.showMessageDialog(null, p[72], p[23], 0);
                    return;
                }
                String fileName = Tools_Chooser.getSaveFileName(p[41]);
                if (fileName == null) {
                    return;
                }
                // Exports the same column key that doubleTraceValues reads.
                EnsembleTraceExport action = new EnsembleTraceExport();
                action.outputPath = fileName;
                action.columnName = p[112];
                ctx.runAction(action);
                return;
            }
            // The new and edit coordinate dialogs differ only in the third flag, false here and
            // true for editing.
            if (event.getSource() == this.newCoordsItem) {
                PickAssignDialog dialog = new PickAssignDialog(true, PickAssignDialog.Kind.Coords, false);
                dialog.open();
                return;
            }
            if (event.getSource() == this.editCoordsItem) {
                PickAssignDialog dialog = new PickAssignDialog(true, PickAssignDialog.Kind.Coords, true);
                dialog.open();
                return;
            }
            // This edit dialog opens only when its shot-table column exists.
            if (event.getSource() == this.ffidPointEditItem) {
                if (!ctx.shotTable().column_exists(p[77])) {
                    JOptionPane.showMessageDialog(null, p[82], p[55], 0);
                    return;
                }
                PickAssignDialog ffidPointEditDialog = new PickAssignDialog(true, PickAssignDialog.Kind.FFIDPointNumber, true);
                ffidPointEditDialog.open();
                return;
            }
            // The FFID edit dialog needs one shot-table column and one trace-table column; both
            // errors share the same title string.
            if (event.getSource() == this.ffidEditItem) {
                if (!ctx.shotTable().column_exists(p[5])) {
                    JOptionPane.showMessageDialog(null, p[10], p[55], 0);
                    return;
                }
                ITraceTable traceTable = ctx.getSession().traceTable();
                if (!traceTable.column_exists(p[56])) {
                    JOptionPane.showMessageDialog(null, p[13], p[55], 0);
                    return;
                }
                PickAssignDialog dialog = new PickAssignDialog(true, PickAssignDialog.Kind.FFID, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.combinedLinePointEditItem) {
                PickAssignDialog dialog = new PickAssignDialog(true, PickAssignDialog.Kind.CombinedLinePoint, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.linePointEditItem) {
                PickAssignDialog dialog = new PickAssignDialog(true, PickAssignDialog.Kind.LinePoint, true);
                dialog.open();
                return;
            }
            if (event.getSource() == this.doubleTimesItem) {
                this.doubleTraceValues();
                return;
            }
            // The statistics window is cached, and its changes are applied only when it reports
            // them after open() returns.
            if (event.getSource() == this.pickEditItem) {
                if (this.pickWindow == null) {
                    this.pickWindow = new ShotStatisticsWindow();
                }

                this.pickWindow.open();
                if (this.pickWindow.changed) {
                    this.pickWindow.apply();
                }

                return;
            }
            // These dialogs are constructed for their effect alone; no reference to them is kept.
            if (event.getSource() == this.newRefractionItem) {
                new MoveoutTrendDialog();
                return;
            }
            if (event.getSource() == this.refractionWindowItem) {
                new ExtendedMoveoutTrendDialog(false);
                return;
            }
            // Component windows are opened through the shared component manager by class name,
            // together with two strings from the table.
            if (event.getSource() == this.componentItem) {
                manager.showComponent(ComponentPanel.class.getName(), p[115], p[115], true);
                return;
            }
            if (event.getSource() == this.pickWindowItem) {
                manager.showComponent(PickWindowComponent.class.getName(), p[84], p[74], false);
                return;
            }
            // Smooth, interpolate, link and calibrate all open the same TraceDisplayComponent
            // class; they differ only in the mode string written to the shared application data
            // and in the strings passed to the manager. The mode is written before showComponent,
            // so it is already in place when the component is shown.
            if (event.getSource() == this.smoothItem) {
                SharedApplicationData.singleton().mode = p[15];
                manager.showComponent(TraceDisplayComponent.class.getName(), p[44], p[8], false);
                return;
            }
            if (event.getSource() == this.interpolateItem) {
                SharedApplicationData.singleton().mode = p[46];
                manager.showComponent(TraceDisplayComponent.class.getName(), p[128], p[45], false);
                return;
            }
            if (event.getSource() == this.linkItem) {
                SharedApplicationData.singleton().mode = p[75];
                manager.showComponent(TraceDisplayComponent.class.getName(), p[11], p[124], false);
                return;
            }
            if (event.getSource() == this.calibrateItem) {
                SharedApplicationData.singleton().mode = p[0];
                manager.showComponent(TraceDisplayComponent.class.getName(), p[76], p[95], false);
                return;
            }
            if (event.getSource() == this.viewItem) {
                manager.showComponent(ViewComponent.class.getName(), p[97], p[1], false);
                return;
            }
            if (event.getSource() == this.viewDetailItem) {
                manager.showComponent(ViewDetailComponent.class.getName(), p[40], p[86], false);
                return;
            }
            // Adding a float column is refused when the trace table reports that its memory would
            // need to grow; otherwise the column picker opens, and listeners hear of a new column
            // only if one was added.
            if (event.getSource() == this.addColumnItem) {
                ITraceTable traceTable = ctx.getSession().traceTable();
                if (traceTable.needToExpandTableMemory(DataType.Float)) {
                    JOptionPane.showMessageDialog(null, p[80], p[16], 0);
                    return;
                }
                this.pickColumnHelper.open();
                if (this.pickColumnHelper.added) {
                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                }
                return;
            }
            // Remove uses the scan dialog built with true and delete the one built with false;
            // PicksChanged is broadcast only when the dialog completed.
            if (event.getSource() == this.pickRemoveItem) {
                this.pickSelectorSelected.showDialog();
                if (this.pickSelectorSelected.completed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }
            if (event.getSource() == this.pickDeleteItem) {
                this.pickSelectorUnselected.showDialog();
                if (this.pickSelectorUnselected.completed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }
            // Both session singletons are loaded with a null argument and broadcast a change only
            // if their modified flag is set afterwards.
            if (event.getSource() == this.pickBrowseItem) {
                DatabaseSession.getInstance().load(null);
                if (DatabaseSession.getInstance().modified) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }
            if (event.getSource() == this.pickClearItem) {
                PickSession.getInstance().load(null);
                if (PickSession.getInstance().modified) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }
            // Pick smoothing runs only for projects whose type matched the 2D setting; other
            // projects get a warning (message type 2) instead.
            if (event.getSource() == this.pickSmoothItem) {
                if (!is2D) {
                    JOptionPane.showMessageDialog(null, p[117], p[64], 2);
                    return;
                }
                this.pickDialogHelper.run();
                return;
            }
            if (event.getSource() == this.traceTableItem) {
                ctx.runAction(new TraceDistanceAction());
                return;
            }
            if (event.getSource() == this.qcExportItem) {
                ctx.runAction(new QcExportAction());
                return;
            }
            // The attribute window is created once and submitted only when the user accepted it;
            // this branch has no return.
            if (event.getSource() == this.exportPicksItem) {
                if (this.exportAttributeWindow == null) {
                    this.exportAttributeWindow = new PickingSettingsDialog();
                }

                this.exportAttributeWindow.open();
                if (this.exportAttributeWindow.accepted) {
                    this.exportAttributeWindow.submit();
                }
            }

            // A cancelled directory chooser returns null and ends the handler.
            if (event.getSource() == this.exportDirectoryItem) {
                String directoryName = Tools_Chooser.getDirectory(p[2]);
                if (directoryName == null) {
                    return;
                }
                SubdirectoryExport action = new SubdirectoryExport();
                action.destinationPath = directoryName;
                ctx.runAction(action);
            }

            if (event.getSource() == this.exportDirItem) {
                String directoryName = Tools_Chooser.getDirectory(p[61]);
                if (directoryName == null) {
                    return;
                }
                ExportPicksAction action = new ExportPicksAction();
                // When an ensemble is current, a yes/no question (option type 0 is YES_NO_OPTION,
                // and yes returns 0) sets useSelection, while the ensemble itself is passed either
                // way.
                if (ctx.getEnsemble() != null) {
                    int response = JOptionPane.showConfirmDialog(null, p[113], "", 0);
                    action.useSelection = response == 0;
                    action.selectedEnsemble = ctx.getEnsemble();
                }

                action.destinationPath = directoryName;
                ctx.runAction(action);
            }

            // The synthetic settings dialog is kept between uses; its directory and parameters are
            // read only after it was accepted.
            if (event.getSource() == this.synthItem) {
                if (this.synthExportDialog == null) {
                    this.synthExportDialog = new SyntheticSettingsDialog();
                }

                this.synthExportDialog.showDialog();
                if (!this.synthExportDialog.accepted) {
                    return;
                }

                GeometryExporter action = new GeometryExporter();
                action.directory = this.synthExportDialog.getDirectory();
                action.parameters = this.synthExportDialog.getParameters();
                ctx.runAction(action);
            }

            // The folder dialog is cached, and its selected path becomes the output path of
            // ShotNumPyExport.
            if (event.getSource() == this.segyItem) {
                if (this.segyExportDialog == null) {
                    this.segyExportDialog = new SegyFolderDialog();
                }

                this.segyExportDialog.displayDialog();
                if (!this.segyExportDialog.confirmed) {
                    return;
                }

                ShotNumPyExport action = new ShotNumPyExport();
                action.outputPath = this.segyExportDialog.selectedPath;
                ctx.runAction(action);
            }

            // Like the directory export, this file export asks about the current ensemble and
            // passes it as the filter even when the answer is no.
            if (event.getSource() == this.saveFileItem) {
                String fileName = Tools_Chooser.getSaveFileName(p[110]);
                if (fileName == null) {
                    return;
                }
                TravelTimeExport action = new TravelTimeExport();
                if (ctx.getEnsemble() != null) {
                    int response = JOptionPane.showConfirmDialog(null, p[105], "", 0);
                    action.filterEnabled = response == 0;
                    action.filter = ctx.getEnsemble();
                }

                action.outputPath = fileName;
                ctx.runAction(action);
            }

            // Same flow as the previous branch, with ShotFileExport and its own chooser title.
            if (event.getSource() == this.saveDirItem) {
                String fileName = Tools_Chooser.getSaveFileName(p[38]);
                if (fileName == null) {
                    return;
                }
                ShotFileExport action = new ShotFileExport();
                if (ctx.getEnsemble() != null) {
                    int response = JOptionPane.showConfirmDialog(null, p[105], "", 0);
                    action.useFilter = response == 0;
                    action.filter = ctx.getEnsemble();
                }

                action.outputPath = fileName;
                ctx.runAction(action);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Filled once by the static initializer; the table has 129 entries and the menu uses indices
     * from 0 to 128.
     */
    private static final String[] strings;

    // Decodes the class's packed string table.
    static {
        // The result array is sized for 129 entries; count tracks the next free slot across both
        // packed sources.
        String[] decoded = new String[129];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        // The first segment has a fixed length and no length prefix; every later length is read
        // from the character just after the previous segment.
        int segmentLength = 8;
        int position = -1;

        // Each pass of the labelled outer loop starts a segment of the first source: it resets the
        // key and skips the length character by pre-incrementing position, which turns the initial
        // -1 into 0.
        outer:
        while (true) {
            int key = 104;
            ++position;
            String segment = packed.substring(position, position + segmentLength);
            int stage = -1;

            while (true) {
                char[] chars = segment.toCharArray();
                // Each character is XORed with the key combined with one of seven masks chosen by
                // i % 7, so the mask pattern repeats every seven characters within a segment.
                for (int i = 0; i < chars.length; i++) {
                    int mask;
                    switch (i % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 50;
                            break;
                        case 2:
                            mask = 51;
                            break;
                        case 3:
                            mask = 49;
                            break;
                        case 4:
                            mask = 60;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 9;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (key ^ mask));
                }

                // Interning makes equal decoded strings share one instance.
                String value = new String(chars).intern();
                // stage is -1 while the first source is read and 0 for the second; in stage 0,
                // reaching the end publishes the array and leaves both loops.
                if (stage == 0) {
                    decoded[count++] = value;
                    position += segmentLength;
                    if (position >= packedLength) {
                        strings = decoded;
                        break outer;
                    }
                    // Otherwise the character at the new position gives the next segment length,
                    // and the inner loop goes on with the second key.
                    segmentLength = packed.charAt(position);
                } else {
                    // In the first stage, more input means the outer loop starts the next segment
                    // with the first key again.
                    decoded[count++] = value;
                    position += segmentLength;
                    if (position < packedLength) {
                        segmentLength = packed.charAt(position);
                        continue outer;
                    }
                    // When the first source is exhausted, decoding switches to the second source
                    // with a fixed first segment length of 18, and position is reset so the
                    // increment below yields 0.
                    packed = "";
                    packedLength = packed.length();
                    segmentLength = 18;
                    position = -1;
                }

                // The second key stays in force for all remaining segments, since control never
                // returns to the outer loop's reset once stage is 0.
                key = 63;
                ++position;
                segment = packed.substring(position, position + segmentLength);
                stage = 0;
            }
        }
    }
}
