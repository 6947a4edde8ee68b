/*
 * Builds a picking menu with two nested submenus on a given menu bar, then acts as the single
 * ActionListener for every item it creates. Clicks are routed by comparing the event source with
 * the stored item fields. Most branches open a dialog or component window, or build an action
 * object and queue it on the shared RefractionContext through addAction; a few write to the trace
 * table directly. Dialogs that keep state are created once and reused. Every label comes from a
 * static strings table that is filled once when the class loads, before any constructor can run.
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
import com.BrasaLin.Action.Export.ExportDirectoryAction;
import com.BrasaLin.Action.Export.ExportSegyPicksAction;
import com.BrasaLin.Action.Export.ExportTraceTableAction;
import com.BrasaLin.Action.Export.ShotExporter;
import com.BrasaLin.Action.Export.SyntheticExportAction;
import com.BrasaLin.Action.Export.TraceTextExporter;
import com.BrasaLin.Action.Import.TraceFloatImport;
import com.BrasaLin.Action.QC.QualityControlAction;
import com.BrasaLin.Action.TraceTable.PickTraceTableAction;
import com.BrasaLin.Action.TraceTable.TraceTableAction;
import com.BrasaLin.Data.TraceTable.LayeredVelocityModel;
import com.BrasaLin.Data.TraceTable.LinearVelocityModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.RefractionOptionsWindow;
import com.BrasaLin.Windows.Refraction.RefractionWindow2;
import com.BrasaLin.Windows.Segy.SegyImporter;
import com.BrasaLin.Windows.Shared.InputDialogWidget;
import com.BrasaLin.Windows.Synthetic.SyntheticParametersDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Each created item registers this object as its listener, so the item fields also serve as the
 * identities that actionPerformed compares against.
 */
public class PickingMenu implements ActionListener {
    /**
     * Only pickMenu is added to the menu bar; traceMenu and columnMenu are nested inside it.
     */
    protected JMenu pickMenu;

    protected JMenuItem autoPickItem;
    protected JMenuItem loadPicksItem;
    protected JMenuItem savePicksItem;
    /**
     * These two are created only in export mode. Otherwise they stay null, and since an
     * ActionEvent source is never null, no click can match them.
     */
    protected JMenuItem exportItemA;
    protected JMenuItem exportItemB;
    protected JMenuItem shotPickItem;
    protected JMenuItem receiverPickItem;
    protected JMenuItem componentWindowItem;
    protected JMenuItem workspaceItem;
    protected JMenuItem refractionWindowItem;
    protected JMenuItem refractionOptionsItem;
    protected JMenuItem autoPickerItem;
    protected JMenuItem shotPickerItem;
    protected JMenuItem traceTableItemA;
    protected JMenuItem velocityModelItem;
    protected JMenuItem traceTableItemB;
    protected JMenuItem qcItem;
    protected JMenuItem exportPicksItemA;
    protected JMenuItem exportPicksItemB;
    protected JMenuItem exportDirItem;
    protected JMenuItem syntheticItem;
    protected JMenuItem segyItem;

    /**
     * These two are created only when the option checked in the constructor matches; otherwise
     * they stay null.
     */
    protected JMenuItem shotPickCheckItem;
    protected JMenuItem importItem;

    protected JMenu traceMenu;
    protected JMenuItem coordsItem;
    protected JMenuItem coordsItemB;
    protected JMenuItem coordsItemC;
    protected JMenuItem ffidItem;
    protected JMenuItem ffidItemB;
    protected JMenuItem ffidPointItem;
    protected JMenuItem ffidPointItemB;
    protected JMenuItem combinedLinePointItem;
    protected JMenuItem combinedLinePointItemB;
    protected JMenuItem linePointItem;
    protected JMenuItem linePointItemB;

    protected JMenu columnMenu;
    protected JMenuItem addColumnItem;
    protected JMenuItem expandPicksItem;
    protected JMenuItem clearPicksItem;
    protected JMenuItem linearModelItem;
    protected JMenuItem shotPicksResetItem;
    protected JMenuItem pickResetItem;
    protected JMenuItem traceTableClearItem;
    protected JMenuItem linearModelDialogItem;
    protected JMenuItem layeredModelDialogItem;

    /**
     * Built eagerly in the constructor and reused on every click, so whatever these dialogs hold
     * carries over between openings. The two ColumnFilterDialogs differ only in their constructor
     * flag.
     */
    protected PickColumnWindow pickColumnWindow;
    protected PickOptionsWindow pickOptionsWindow;
    protected ColumnFilterDialog shotPicksWindow;
    protected ColumnFilterDialog receiverPicksWindow;

    /**
     * Created lazily on first use in actionPerformed and kept for later clicks.
     */
    protected SyntheticParametersDialog syntheticModel;
    protected SegyImporter segyImporter;
    protected AutoPickWindow autoPicker;

    /**
     * Created lazily by runLinearModel and runLayeredModel and kept between runs. The layered
     * dialog has its field texts reset before each showing; the linear one does not.
     */
    InputDialogWidget linearModelDialog;
    InputDialogWidget layeredModelDialog;

    /**
     * Created on the first click of its item and reused afterwards.
     */
    protected ParameterPickDialog shotPicker;



    /**
     * Creates the three menus and the four reusable dialogs, then fills the menus inside one try
     * block. If any step throws, the exception is reported and every item after that point stays
     * null.
     */
    public PickingMenu(final JMenuBar menuBar) {
        pickMenu = new JMenu(strings[93]);
        traceMenu = new JMenu(strings[99]);
        columnMenu = new JMenu(strings[5]);

        pickColumnWindow = new PickColumnWindow();
        pickOptionsWindow = new PickOptionsWindow();
        shotPicksWindow = new ColumnFilterDialog(false);
        receiverPicksWindow = new ColumnFilterDialog(true);


        try {
            final RefractionContext context = RefractionContext.getInstance();

            // The option is read only once, here. Changing it later does not add or remove the
            // trailing pair of items on this menu instance.
            final String optionValue = context.getTree().string_get(strings[115], strings[24]);
            final boolean optionEnabled = optionValue.equalsIgnoreCase(strings[43]);
            final boolean exportMode = context.isExportMode();



            // The menu is attached to the bar before any items are added; Swing reflects items
            // added later.
            menuBar.add(pickMenu);

            autoPickItem = createMenuItem(pickMenu, strings[77]);

            pickMenu.addSeparator();

            loadPicksItem = createMenuItem(pickMenu, strings[4]);
            savePicksItem = createMenuItem(pickMenu, strings[9]);

            // In export mode two extra entries appear directly after load and save.
            if (exportMode) {
                exportItemA = createMenuItem(pickMenu, strings[56]);
                exportItemB = createMenuItem(pickMenu, strings[0]);
            }

            pickMenu.addSeparator();

            shotPickItem = createMenuItem(pickMenu, strings[80]);
            receiverPickItem = createMenuItem(pickMenu, strings[35]);


            pickMenu.addSeparator();
            velocityModelItem = createMenuItem(pickMenu, strings[82]);

            pickMenu.addSeparator();
            refractionWindowItem = createMenuItem(pickMenu, strings[13]);
            refractionOptionsItem = createMenuItem(pickMenu, strings[36]);

            pickMenu.addSeparator();
            workspaceItem = createMenuItem(pickMenu, strings[111]);


            pickMenu.addSeparator();
            // Most entries in this submenu come in pairs. In actionPerformed, the first entry of a
            // pair opens a PickSelectionDialog with a leading false and its B partner opens one
            // with a leading true.
            pickMenu.add(traceMenu);

            coordsItem = createMenuItem(traceMenu, strings[121]);
            coordsItemB = createMenuItem(traceMenu, strings[52]);
            coordsItemC = createMenuItem(traceMenu, strings[73]);
            traceMenu.addSeparator();

            ffidItem = createMenuItem(traceMenu, strings[14]);
            ffidItemB = createMenuItem(traceMenu, strings[100]);
            traceMenu.addSeparator();

            ffidPointItem = createMenuItem(traceMenu, strings[3]);
            ffidPointItemB = createMenuItem(traceMenu, strings[105]);
            traceMenu.addSeparator();

            combinedLinePointItem = createMenuItem(traceMenu, strings[81]);
            traceMenu.addSeparator();

            linePointItem = createMenuItem(traceMenu, strings[40]);
            linePointItemB = createMenuItem(traceMenu, strings[10]);


            pickMenu.add(columnMenu);

            // The column submenu's entries mostly open dialogs and broadcast a Messenger message
            // when the dialog reports a change.
            addColumnItem = createMenuItem(columnMenu, strings[17]);
            expandPicksItem = createMenuItem(columnMenu, strings[113]);
            clearPicksItem = createMenuItem(columnMenu, strings[108]);
            linearModelItem = createMenuItem(columnMenu, strings[61]);
            shotPicksResetItem = createMenuItem(columnMenu, strings[44]);
            pickResetItem = createMenuItem(columnMenu, strings[1]);


            columnMenu.addSeparator();


            // These two entries lead to runLinearModel and runLayeredModel, which rewrite the
            // trace table through a velocity model.
            linearModelDialogItem = createMenuItem(columnMenu, strings[106]);
            layeredModelDialogItem = createMenuItem(columnMenu, strings[30]);


            pickMenu.addSeparator();

            // The position of an entry here does not affect dispatch; each one is matched only by
            // identity in actionPerformed.
            traceTableItemB = createMenuItem(pickMenu, strings[90]);
            shotPickerItem = createMenuItem(pickMenu, strings[12]);
            traceTableItemA = createMenuItem(pickMenu, strings[22]);
            qcItem = createMenuItem(pickMenu, strings[23]);
            exportPicksItemA = createMenuItem(pickMenu, strings[8]);
            exportPicksItemB = createMenuItem(pickMenu, strings[46]);
            exportDirItem = createMenuItem(pickMenu, strings[38]);
            syntheticItem = createMenuItem(pickMenu, strings[27]);


            pickMenu.addSeparator();
            segyItem = createMenuItem(pickMenu, strings[28]);



            // Appends a separator and two items only when the option text equals the reference
            // text, ignoring case.
            if (optionEnabled) {
                pickMenu.addSeparator();
                shotPickCheckItem = createMenuItem(pickMenu, strings[45]);
                importItem = createMenuItem(pickMenu, strings[54]);
            }


        } catch (final Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * Adds a labelled item to the given menu and registers this object as its listener. If
     * anything throws, the exception is reported and null is returned, so the caller's field stays
     * null.
     */
    protected JMenuItem createMenuItem(final JMenu menu, final String text) {
        try {

            final JMenuItem item = new JMenuItem(text);
            menu.add(item);
            item.addActionListener(this);
            return item;

        } catch (final Exception e) {
            ExceptionMonitor.add(e);
            return null;
        }
    }


    /**
     * Doubles every non-negative value in one named float column of the current trace table, row
     * by row. Negative values are left unchanged. The method returns without any message if the
     * column does not exist.
     */
    protected void doubleColumnValues() {
        RefractionContext[] contexts = RefractionRegistry.getContexts();

        try {
            final RefractionContext context = RefractionContext.getInstance();
            final ITraceTable table = context.getData().traceTable();
            if (!table.column_exists(strings[102]))
                return;

            // The column index is looked up once by name and reused for every row.
            int column = table.column_indexOfColumn(strings[102]);
            // The counter is a long because row indices passed to getFloat and putFloat are
            // compared against rowCount as longs.
            for (long l = 0; l < table.rowCount(); l++) {
                float value = table.getFloat(l, column);
                if (contexts == null) {
                    return;
                }

                // For example, 1.5 becomes 3.0, 0 stays 0, and -1 is not written at all.
                if (value >= 0)
                    table.putFloat(l, column, 2 * value);

                // Prints a progress line at rows 0, 200000, 400000 and so on.
                if (l % 200000 == 0) {
                    System.out.println(strings[37] + l);

                }
            }

            // Called once, after every row has been visited, rather than once per row.
            table.saveCurrentSection();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * After a warning confirmation, reads three numbers and applies a LinearVelocityModel, built
     * from a start value and a slope, to the whole trace table.
     */
    protected void runLinearModel() {
        try {
            // Cancel or closing the confirmation returns before the dialog is built or shown.
            int result = JOptionPane.showConfirmDialog(null, strings[39], strings[57], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }

            if (linearModelDialog == null) {
                linearModelDialog = new InputDialogWidget(null, strings[19], strings[103], strings[34],
                        strings[87]);
            }

            linearModelDialog.showDialog();
            if (linearModelDialog.accepted == false)
                return;


            // Each getValue call passes a field index and three numbers. The third field's numbers
            // are computed from s0, so they shift with the first entry.
            double s0 = linearModelDialog.getValue(0, 3000, 500, 10000);
            double h = linearModelDialog.getValue(1, 500, 100, 2000);
            double sLimit = linearModelDialog.getValue(2, s0 + 100, s0 + 50, 30000);

            // For example, s0 = 3000, h = 500 and sLimit = 3100 give a slope of (3100 - 3000) /
            // 500 = 0.2.
            double slopeLimit = (sLimit - s0) / h;


            LinearVelocityModel model = new LinearVelocityModel();
            model.slope = slopeLimit;
            model.start = s0;

            ITraceTable table = RefractionContext.getInstance().getData().traceTable();
            // Applied to every row of the current trace table, with null as the second argument.
            model.applyTo(table, null);

            // The result message only appears if applyTo returned without throwing; otherwise the
            // catch below reports the error.
            JOptionPane.showMessageDialog(null, strings[62], strings[63],
                    JOptionPane.INFORMATION_MESSAGE);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    /**
     * After a warning confirmation, reads five numbers and applies a LayeredVelocityModel with
     * three limits and two rates to the trace table.
     */
    protected void runLayeredModel() {
        try {
            int result = JOptionPane.showConfirmDialog(null, strings[48], strings[120], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {

                if (layeredModelDialog == null) {
                    layeredModelDialog = new InputDialogWidget(null, strings[95],
                            strings[15], strings[118], strings[89],
                            strings[78], strings[122]);

                }
                // The cached dialog has its field texts reset on every run, so earlier entries do
                // not carry over. Field 3 is deliberately left blank.
                InputDialogWidget dialog = layeredModelDialog;

                dialog.setText(0, strings[112]);
                dialog.setText(1, strings[32]);
                dialog.setText(2, strings[25]);
                dialog.setText(3, "");
                dialog.setText(4, strings[126]);





                dialog.showDialog();
                if (dialog.accepted == false)
                    return;

                // Fields are read in order because later fields take their numbers from earlier
                // results: s1 from s0, rate2 from rate1, and s2 from s1.
                double s0 = dialog.getValue(0, 3000, 500, 10000);
                double rate1 = dialog.getValue(1, 100, -100, 100000);
                double s1 = dialog.getValue(2, s0 + 100, s0 + 50, 30000);
                // For example, rate1 = 100 passes -300, -4900 and 50 for the rate2 field.
                double rate2 = dialog.getValue(3, rate1 - 400, rate1 - 5000,
                        rate1 - 50);
                double s2 = dialog.getValue(4, s1 + 100, s1 + 50, 30000);

                // limits fills indices 0 to 2, but rates only fills 1 and 2; rates[0] keeps
                // whatever the model starts with.
                LayeredVelocityModel model = new LayeredVelocityModel();
                model.limits[0] = s0;
                model.limits[1] = s1;
                model.limits[2] = s2;

                model.rates[1] = rate1;
                model.rates[2] = rate2;

                ITraceTable table = RefractionContext.getInstance().getData().traceTable();
                model.applyTo(table, null);

                JOptionPane.showMessageDialog(null, strings[63], strings[63],
                        JOptionPane.INFORMATION_MESSAGE);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Matches the event source against the item fields one at a time; most matching branches
     * return straight away. The ParameterTree option and the component manager are fetched fresh
     * for every click. Any exception from any branch is reported through ExceptionMonitor rather
     * than propagated to Swing.
     */
    @Override
    public void actionPerformed(final ActionEvent e) {
        try {
            final RefractionContext context = RefractionContext.getInstance();

            final ParameterTree tree = context.getTree();
            // This flag is re-read on every event but is only consulted by the linearModelItem
            // branch.
            final String optionValue = tree.string_get(strings[50], strings[97]);
            final boolean isEnabled = optionValue.equalsIgnoreCase(strings[85]);


            final IComponentManager manager = SharedApplicationData.singleton().getComponentManager();

            // Builds a new dialog on each click, so values are never remembered. On acceptance it
            // stores the three numbers in the context and queues a PickTraceTableAction.
            if (e.getSource() == velocityModelItem) {

                InputDialogWidget dialog = new InputDialogWidget(null, strings[47], strings[119],
                        strings[94], strings[67]);

                dialog.setText(0, strings[104]);
                dialog.setText(1, strings[65]);
                dialog.setText(2, strings[69]);



                dialog.showWithTitle(strings[20]);



                if (dialog.accepted == false)
                    return;

                double s0 = dialog.getValue(0, 5000, 500, 20000);
                double interval = dialog.getValue(1, 1000, 100, 10000);
                double extent = dialog.getValue(2, 30000, 2000, 100000);

                // The argument order is s0, extent, interval, which differs from the order in
                // which the fields were read.
                context.setModelParameters(s0, extent, interval);

                PickTraceTableAction action = new PickTraceTableAction();
                context.addAction(action);

                return;
            }

            if (e.getSource() == layeredModelDialogItem) {
                runLayeredModel();
                return;
            }

            if (e.getSource() == linearModelDialogItem) {
                runLinearModel();
                return;
            }

            // Auto-pick is delegated entirely to the context.
            if (e.getSource() == autoPickItem) {

                context.runAutoPick();
                return;
            }

            // First entries of the trace submenu pairs: every one passes false as the first
            // argument and true as the third, differing only in the PickMode.
            if (e.getSource() == ffidPointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(false,
                        PickSelectionDialog.PickMode.FFIDPointNumber,
                        true);

                dialog.showDialog();
                return;
            }

            if (e.getSource() == ffidItem) {
                final PickSelectionDialog dialog = new PickSelectionDialog(false,
                        PickSelectionDialog.PickMode.FFID, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == coordsItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(false,
                        PickSelectionDialog.PickMode.Coords, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == combinedLinePointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(false,
                        PickSelectionDialog.PickMode.CombinedLinePoint, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == linePointItem) {
                PickSelectionDialog dialog = new PickSelectionDialog(false, PickSelectionDialog.PickMode.LinePoint,
                        true);
                dialog.showDialog();
                return;
            }

            // Before asking for a file, checks that one named column exists in the shot table and
            // another in the trace table. Either missing column shows an error and stops.
            if (e.getSource() == importItem) {
                if (!context.shotTable().column_exists(strings[68])) {
                    JOptionPane.showMessageDialog(null, strings[116], strings[58],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                final ITraceTable table = context.getData().traceTable();
                if (!table.column_exists(strings[51])) {
                    JOptionPane.showMessageDialog(null, strings[91], strings[127],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // A null name means the chooser was cancelled.
                final String file = Tools_Chooser.getFileName();
                if (file == null) {
                    return;
                }

                final InputDialogWidget dialog = new InputDialogWidget(null, strings[109], strings[84]);
                dialog.setText(0, "");
                dialog.showWithTitle(strings[41]);
                if (dialog.accepted == false) {
                    return;
                }

                // The shift defaults to 0 and is read with -10000 and 10000 as its other two
                // arguments; the import then runs as a queued action.
                final TraceFloatImport action = new TraceFloatImport();
                action.fileName = file;
                action.shift = dialog.getValue(0, 0, -10000, 10000);

                context.addAction(action);
                return;
            }

            // Requires a named shot-table column, then asks for a save file and queues a
            // TraceTextExporter for one fixed column name.
            if (e.getSource() == shotPickCheckItem) {
                if (!context.shotTable().column_exists(strings[26])) {
                    JOptionPane.showMessageDialog(null, strings[6], strings[75],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                final String file = Tools_Chooser.getSaveFileName(strings[70]);
                if (file == null) {
                    return;
                }

                final TraceTextExporter action = new TraceTextExporter();
                action.fileName = file;
                action.columnName = strings[53];

                context.addAction(action);
                return;
            }

            // This is the only trace entry passing false as the third argument; its partner
            // coordsItemB passes true.
            if (e.getSource() == coordsItemC) {
                final PickSelectionDialog dialog = new PickSelectionDialog(true,
                        PickSelectionDialog.PickMode.Coords, false);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == coordsItemB) {
                final PickSelectionDialog dialog = new PickSelectionDialog(true,
                        PickSelectionDialog.PickMode.Coords, true);
                dialog.showDialog();
                return;
            }

            // B entries pass true as the first argument. Some first check that the required shot
            // or trace table columns exist.
            if (e.getSource() == ffidPointItemB) {
                if (!context.shotTable().column_exists(strings[124])) {
                    JOptionPane.showMessageDialog(null, strings[64], strings[60],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                PickSelectionDialog dialog = new PickSelectionDialog(true,
                        PickSelectionDialog.PickMode.FFIDPointNumber, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == ffidItemB) {
                if (!context.shotTable().column_exists(strings[33])) {
                    JOptionPane.showMessageDialog(null, strings[107], strings[60],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                // ffidItemB needs both a shot-table column and a trace-table column before the
                // dialog opens.
                final ITraceTable table = context.getData().traceTable();
                if (!table.column_exists(strings[2])) {
                    JOptionPane.showMessageDialog(null, strings[18], strings[60],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }


                final PickSelectionDialog dialog = new PickSelectionDialog(true,
                        PickSelectionDialog.PickMode.FFID, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == combinedLinePointItemB) {
                PickSelectionDialog dialog = new PickSelectionDialog(true,
                        PickSelectionDialog.PickMode.CombinedLinePoint, true);
                dialog.showDialog();
                return;
            }

            if (e.getSource() == linePointItemB) {
                PickSelectionDialog dialog = new PickSelectionDialog(true, PickSelectionDialog.PickMode.LinePoint,
                        true);
                dialog.showDialog();
                return;
            }

            // Runs the column-doubling pass over the trace table.
            if (e.getSource() == traceTableClearItem) {
                doubleColumnValues();
                return;
            }

            // AutoPickWindow is created once and reused; apply runs only when the dialog reports
            // acceptance.
            if (e.getSource() == autoPickerItem) {
                if (autoPicker == null) {
                    autoPicker = new AutoPickWindow();
                }

                autoPicker.showDialog();

                if (autoPicker.accepted) {
                    autoPicker.apply();
                }

                return;
            }

            // The created windows are not stored anywhere by this class. refractionOptionsItem
            // builds a RefractionWindow2 and refractionWindowItem builds a
            // RefractionOptionsWindow.
            if (e.getSource() == refractionOptionsItem) {
                RefractionWindow2 window = new RefractionWindow2();
                return;
            }

            if (e.getSource() == refractionWindowItem) {
                RefractionOptionsWindow window = new RefractionOptionsWindow(false);
                return;
            }

            // The component is shown by class name through the shared component manager. This
            // entry is the only one passing true as the last argument.
            if (e.getSource() == workspaceItem) {
                final String name = DatumStaticCorrection.class.getName();
                manager.showComponent(name, strings[123], strings[123], true);
                return;
            }

            if (e.getSource() == componentWindowItem) {
                final String name = PicksComponentWindow.class.getName();
                manager.showComponent(name, strings[42], strings[31], false);
                return;
            }

            // The four export, save and load entries show the same ComponentWindowC. Each first
            // writes its own text into the shared environmentDescriptor, so the descriptor is
            // already set when the component is shown.
            if (e.getSource() == exportItemB) {
                final SharedApplicationData data = SharedApplicationData.singleton();
                data.environmentDescriptor = strings[71];

                manager.showComponent(ComponentWindowC.class.getName(), strings[86], strings[76], false);
                return;
            }

            if (e.getSource() == exportItemA) {
                final SharedApplicationData data = SharedApplicationData.singleton();
                data.environmentDescriptor = strings[66];

                manager.showComponent(ComponentWindowC.class.getName(), strings[74], strings[92], false);
                return;
            }

            if (e.getSource() == savePicksItem) {
                final SharedApplicationData data = SharedApplicationData.singleton();
                data.environmentDescriptor = strings[83];

                manager.showComponent(ComponentWindowC.class.getName(), strings[7], strings[98], false);
                return;
            }

            if (e.getSource() == loadPicksItem) {
                final SharedApplicationData data = SharedApplicationData.singleton();
                data.environmentDescriptor = strings[49];

                manager.showComponent(ComponentWindowC.class.getName(), strings[11], strings[96], false);
                return;
            }

            // Shot and receiver entries open different component classes by name through the
            // manager.
            if (e.getSource() == shotPickItem) {
                final String name = ComponentWindowA.class.getName();
                manager.showComponent(name, strings[128], strings[88], false);
                return;
            }

            if (e.getSource() == receiverPickItem) {
                final String name = ComponentWindowB.class.getName();
                manager.showComponent(name, strings[114], strings[16], false);
                return;
            }

            // Refuses to open the column dialog when the trace table reports that adding a float
            // column would need more memory. A new column is announced only when the dialog was
            // accepted.
            if (e.getSource() == addColumnItem) {
                final ITraceTable table = context.getData().traceTable();

                if (table.needToExpandTableMemory(DataType.Float)) {
                    JOptionPane.showMessageDialog(null, strings[125], strings[110],
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }

                pickColumnWindow.showDialog();

                if (pickColumnWindow.accepted) {
                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                }

                return;
            }

            // Both reset entries reuse dialogs built in the constructor and broadcast PicksChanged
            // only when the dialog reports a change.
            if (e.getSource() == pickResetItem) {
                receiverPicksWindow.showDialog();

                if (receiverPicksWindow.changed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }

            if (e.getSource() == shotPicksResetItem) {
                shotPicksWindow.showDialog();

                if (shotPicksWindow.changed) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }

                return;
            }

            // Uses shared singleton dialogs and broadcasts PicksChanged only when the dialog sets
            // finished.
            if (e.getSource() == expandPicksItem) {
                PickColumnDialog.getInstance().showDialog(null);
                if (PickColumnDialog.getInstance().finished) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            }

            if (e.getSource() == clearPicksItem) {
                PickStoreAlt.getInstance().showDialog(null);
                if (PickStoreAlt.getInstance().finished) {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            }

            // Gated by the option read at the top of this method. When it does not match, a
            // warning is shown and the options window is not opened.
            if (e.getSource() == linearModelItem) {
                if (!isEnabled) {
                    JOptionPane.showMessageDialog(null, strings[29], strings[21],
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }

                pickOptionsWindow.showDialog();
                return;
            }

            // These two entries only queue actions; the actions do their work later through the
            // context.
            if (e.getSource() == traceTableItemB) {
                context.addAction(new TraceTableAction());
                return;
            }

            if (e.getSource() == traceTableItemA) {
                context.addAction(new QualityControlAction());
                return;
            }

            // Reuses one ParameterPickDialog across clicks; apply runs only on acceptance.
            if (e.getSource() == shotPickerItem) {
                if (shotPicker == null) {
                    shotPicker = new ParameterPickDialog();
                }

                shotPicker.showDialog();
                if (shotPicker.accepted) {
                    shotPicker.apply();
                }


                return;
            }

            // Queues an ExportDirectoryAction with the chosen directory. A cancelled chooser
            // returns null and nothing is queued.
            if (e.getSource() == exportDirItem) {
                final String directory = Tools_Chooser.getDirectory(strings[79]);
                if (directory == null) {
                    return;
                }

                final ExportDirectoryAction action = new ExportDirectoryAction();
                action.directory = directory;
                context.addAction(action);
            }

            // When the context has a selection, a yes/no question decides useSelection. The
            // selection itself is assigned regardless of the answer. With no selection, both
            // fields keep their initial values.
            if (e.getSource() == exportPicksItemB) {
                final String directory = Tools_Chooser.getDirectory(strings[72]);
                if (directory == null) {
                    return;
                }

                final ExportTraceTableAction action = new ExportTraceTableAction();
                if (context.getSelection() != null) {
                    final int ret = JOptionPane.showConfirmDialog(null, strings[59], "",
                            JOptionPane.YES_NO_OPTION);

                    action.useSelection = ret == JOptionPane.YES_OPTION;
                    action.selection = context.getSelection();
                }

                action.directory = directory;
                context.addAction(action);
            }


            // The parameters and options are copied from the reusable dialog into the queued
            // action only when the dialog was accepted.
            if (e.getSource() == syntheticItem) {
                if (syntheticModel == null) {
                    syntheticModel = new SyntheticParametersDialog();
                }

                syntheticModel.showDialog();

                if (!syntheticModel.accepted) {
                    return;
                }

                SyntheticExportAction action = new SyntheticExportAction();
                action.parameters = syntheticModel.getParameters();
                action.options = syntheticModel.getOptions();
                context.addAction(action);
            }


            // The SegyImporter is created once and reused across clicks.
            if (e.getSource() == segyItem) {
                if (segyImporter == null) {
                    segyImporter = new SegyImporter();
                }

                segyImporter.showDialog();
                if (!segyImporter.accepted) {
                    return;
                }
            }

            // Follows the same file-then-selection pattern as exportPicksItemB, but asks for a
            // save file name.
            if (e.getSource() == exportPicksItemA) {
                final String file = Tools_Chooser.getSaveFileName(strings[101]);
                if (file == null) {
                    return;
                }

                final ExportSegyPicksAction action = new ExportSegyPicksAction();

                if (context.getSelection() != null) {
                    final int ret = JOptionPane.showConfirmDialog(null, strings[117], "",
                            JOptionPane.YES_NO_OPTION);

                    action.useSelection = ret == JOptionPane.YES_OPTION;
                    action.selection = context.getSelection();
                }

                action.fileName = file;
                context.addAction(action);
            }


            // Also asks the same selection question, then queues a ShotExporter writing to the
            // chosen file.
            if (e.getSource() == qcItem) {
                final String file = Tools_Chooser.getSaveFileName(strings[55]);
                if (file == null) {
                    return;
                }

                final ShotExporter action = new ShotExporter();

                if (context.getSelection() != null) {
                    final int ret = JOptionPane.showConfirmDialog(null, strings[117], "",
                            JOptionPane.YES_NO_OPTION);

                    action.useSelection = ret == JOptionPane.YES_OPTION;
                    action.selection = context.getSelection();
                }

                action.fileName = file;
                context.addAction(action);
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Assigned exactly once, by the static initializer below, and indexed throughout the class for
     * every label and message.
     */
    private static final String[] strings;

    // Decodes the packed menu texts into the strings table.
    static {
        // Holds 129 decoded texts, and count is the next free slot. Texts are stored in the order
        // their chunks appear.
        String[] decoded = new String[129];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The length is a char, so each chunk length is the character's code value, not a digit.
        char chunkLength = '9';
        int position = -1;
        // Each outer pass cuts one chunk starting just after its length character and decodes it.
        // The next length is then read from the character right after the chunk.
        outer: while (true) {
            int key = 105;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int phase = -1;
            while (true) {
                int currentPhase = phase;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int chunkKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        // A phase of -1 marks the first packed text, where decoding continues
                        // chunk by chunk. Phase 0 marks the second packed text, and exhausting it
                        // stores the table and leaves the loop.
                        switch (currentPhase) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(position);
                                    continue outer;
                                }
                                // When the first packed text runs out, the state switches to the
                                // second text with a new starting length. The key also changes to
                                // 127.
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0013';
                                position = -1;
                                break;
                        }
                        key = 127;
                        position++;
                        chunk = packed.substring(position, position + chunkLength);
                        phase = 0;
                        break;
                    }
                    // The mask cycles through seven constants by character index. For example,
                    // index 8 gives 8 % 7 = 1 and uses the second constant.
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 107;
                            break;
                        case 1:
                            mask = 53;
                            break;
                        case 2:
                            mask = 7;
                            break;
                        case 3:
                            mask = 93;
                            break;
                        case 4:
                            mask = 44;
                            break;
                        case 5:
                            mask = 31;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    // Each character is XORed with the pass key XORed with the cyclic mask.
                    // Applying the same XOR twice would restore the input.
                    chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
                    index++;
                }
            }
        }
    }
}
