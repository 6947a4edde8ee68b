/*
 * Builds a picking menu inside a given menu bar and sends every click on its items to one handler.
 * The constructor reads the shared refraction context's parameter tree and extended-feature flag
 * to decide which items to create, and nests two submenus inside the main menu. Each item is made
 * by addMenuItem, which registers this object as the item's listener. actionPerformed matches the
 * event source against the stored item fields, then opens a dialog or viewer component, or fills
 * an action object and hands it to the context's runAction. Labels and messages come from a static
 * string table built at class load, and caught exceptions go to ExceptionMonitor instead of
 * propagating.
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

/**
 * One instance listens to every item it creates, so actionPerformed can tell items apart only by
 * comparing the event source with these fields by identity.
 */
public class PickingMenu implements ActionListener {

    /**
     * Top-level menu that the constructor adds to the caller's menu bar; every other item and both
     * submenus hang beneath it.
     */
    protected JMenu pickMenu;
    protected JMenuItem refreshItem;
    protected JMenuItem clearPicksItem;
    protected JMenuItem columnItem;
    /**
     * Created only when the refraction context reports extended features; otherwise this and
     * advancedItemTwo stay null and can never match an event source.
     */
    protected JMenuItem advancedItemOne;
    protected JMenuItem advancedItemTwo;
    protected JMenuItem settingsItem;
    protected JMenuItem reportItem;
    protected JMenuItem coordinatesItem;
    protected JMenuItem traceComponentItem;
    protected JMenuItem windowItem;
    protected JMenuItem modelItem;
    protected JMenuItem sessionItem;
    protected JMenuItem exportItemOne;
    protected JMenuItem qcItem;
    protected JMenuItem scaleItem;
    protected JMenuItem applyTraceItem;
    protected JMenuItem exportCsvItem;
    protected JMenuItem exportShotItem;
    protected JMenuItem exportDirectoryItem;
    protected JMenuItem exportPickItem;
    protected JMenuItem syntheticItem;
    protected JMenuItem segyItem;
    protected JMenuItem exportTraceItem;
    protected JMenuItem importPicksItem;

    /**
     * Submenu nested inside pickMenu that groups the PickDialog2 entries. Each entry pairs a
     * first-argument false form with a first-argument true form.
     */
    protected JMenu topMenu;
    protected JMenuItem coordsItem;
    protected JMenuItem coordsItemAlt;
    protected JMenuItem coordsItemReverse;
    protected JMenuItem ffidItem;
    protected JMenuItem ffidItemAlt;
    protected JMenuItem ffidPointItem;
    protected JMenuItem ffidPointItemAlt;
    protected JMenuItem combinedLineItem;
    protected JMenuItem combinedLineItemAlt;
    protected JMenuItem linePointItem;
    protected JMenuItem linePointItemAlt;

    /**
     * Second submenu nested inside pickMenu, holding the column, formula, auto-selection and
     * model-building entries.
     */
    protected JMenu pickTableMenu;
    protected JMenuItem addColumnItem;
    protected JMenuItem applyItemOne;
    protected JMenuItem applyItemTwo;
    protected JMenuItem applyItemThree;
    protected JMenuItem applyItemFour;

    protected JMenuItem secondaryPickItem;
    protected JMenuItem scaleTraceItem;
    protected JMenuItem modelBuildItem;
    protected JMenuItem modelBuildItemAlt;

    /**
     * Built eagerly in the constructor, together with sessionTool and both TraceTableExportDialog
     * instances, so each keeps one instance for the menu's lifetime.
     */
    protected PickColumnPicker columnPicker;
    protected ColumnExportDialog sessionTool;
    /**
     * The two selectors differ only in the boolean passed at construction: false for
     * applyItemFour, true for secondaryPickItem.
     */
    protected TraceTableExportDialog autoSelectorFirst;
    protected TraceTableExportDialog autoSelectorSecond;
    /**
     * Unlike the eager dialogs above, this and the following dialog fields start null and are
     * created on their item's first click, then reused on later clicks.
     */
    protected com.BrasaLin.Windows.Synthetic.SyntheticParamsDialog syntheticBuilder;
    protected com.BrasaLin.Windows.Segy.SegyFolderDialog segyExporter;
    protected PickExportHelper exportHelper;
    com.BrasaLin.Windows.Shared.ParameterDialog parameterDialogFirst;
    com.BrasaLin.Windows.Shared.ParameterDialog parameterDialogSecond;
    protected QcPickingDialog traceComponent;
    /**
     * Label and message table shared by all instances; it is assigned only at the end of the
     * static initializer and then read by index.
     */
    private static final String[] strings;

    // Decodes the menu and message texts into the string table.
    static {
        // The table has room for 129 entries, filled strictly in order; count is the index of the
        // next free slot.
        String[] table = new String[129];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        // Chunk lengths are held as char values and passed straight to substring, so a length is
        // the character's numeric code, not the digit it shows.
        char chunkLength = '1';
        int position = -1;
        // Each turn of the outer loop cuts one chunk of chunkLength characters starting just past
        // the length character, and transforms it in place.
        outer: while (true) {
            int salt = 124;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            // pass selects the switch branch when a chunk is finished: -1 gives the default branch
            // (first source), 0 gives case 0 (second source).
            int pass = -1;
            while (true) {
                int mode = pass;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                // The key is the current salt: 124 while the first source is read, 50 after the
                // switch to the second source.
                int key = salt;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        // Interning makes equal texts share one String instance; the result is
                        // stored in the next table slot.
                        String decoded = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                table[count++] = decoded;
                                // After a chunk, position jumps past it; the character found there
                                // is the next chunk's length, unless the source is used up.
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                // Only the end of the second source publishes the filled table to
                                // strings and leaves all loops.
                                strings = table;
                                break outer;
                            default:
                                table[count++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                // When the first source runs out, the state is reset for the
                                // second source: position -1, and a starting chunk length given as
                                // a char.
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '2';
                                position = -1;
                                break;
                        }
                        // Starts the first chunk of the second source with salt 50 and pass 0, so
                        // later chunks finish through case 0.
                        salt = 50;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    // The mask cycles through seven values by character position, so positions 0
                    // and 7 of a chunk use the same mask.
                    switch (index % 7) {
                        case 0:
                            mask = 123;
                            break;
                        case 1:
                            mask = 102;
                            break;
                        case 2:
                            mask = 65;
                            break;
                        case 3:
                            mask = 54;
                            break;
                        case 4:
                            mask = 74;
                            break;
                        case 5:
                            mask = 102;
                            break;
                        default:
                            mask = 14;
                            break;
                    }
                    // Each character is XORed with key XOR mask. Both are small constants, so only
                    // the low bits of the char change.
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }


    /**
     * All three menus and the eagerly built dialogs are created before the try block, so they
     * exist even when reading the context fails.
     */
    public PickingMenu(final JMenuBar menuBar) {
        this.pickMenu = new javax.swing.JMenu(strings[116]);
        this.topMenu = new JMenu(strings[63]);
        this.pickTableMenu = new JMenu(strings[55]);
        this.columnPicker = new PickColumnPicker();
        this.sessionTool = new ColumnExportDialog();
        this.autoSelectorFirst = new TraceTableExportDialog(false);
        this.autoSelectorSecond = new TraceTableExportDialog(true);

        // Any exception stops menu building partway: items not yet created stay null and are
        // silently absent from the menu.
        try {
            com.BrasaLin.Refraction.RefractionContext context;
            context = com.BrasaLin.Refraction.RefractionContext.getInstance();
            ParameterTree properties;
            properties = context.getParameterTree();

            final String strMode;
            // The mode is a string read from the parameter tree with a default and compared
            // without regard to case. Here it only decides whether the last two items are added.
            strMode = properties.string_get(strings[81], strings[1]);
            final boolean advancedMode;
            advancedMode = strMode.equalsIgnoreCase(strings[103]);
            final boolean oneTwoDetected;
            // Only this flag controls whether the two extended viewer items are created.
            oneTwoDetected = context.hasExtendedFeatures();


            // pickMenu is attached to the bar before it is filled. Items appear in the order of
            // the addMenuItem calls that follow.
            menuBar.add(pickMenu);
            {
                this.refreshItem = this.addMenuItem(this.pickMenu, strings[109]);
                this.pickMenu.addSeparator();
                this.clearPicksItem = this.addMenuItem(this.pickMenu, strings[38]);
                this.columnItem = this.addMenuItem(this.pickMenu, strings[16]);
            }
            if (oneTwoDetected) {
                this.advancedItemOne = this.addMenuItem(this.pickMenu, strings[17]);
                this.advancedItemTwo = this.addMenuItem(this.pickMenu, strings[26]);
            }
            this.pickMenu.addSeparator();
            this.settingsItem = this.addMenuItem(this.pickMenu, strings[124]);
            this.reportItem = this.addMenuItem(this.pickMenu, strings[49]);
            this.pickMenu.addSeparator();
            this.scaleItem = this.addMenuItem(this.pickMenu, strings[100]);
            this.pickMenu.addSeparator();
            this.windowItem = this.addMenuItem(this.pickMenu, strings[112]);
            this.modelItem = this.addMenuItem(this.pickMenu, strings[56]);
            this.pickMenu.addSeparator();

            this.traceComponentItem = this.addMenuItem(this.pickMenu, strings[34]);
            this.pickMenu.addSeparator();

            {
                // topMenu is added as a nested entry of pickMenu at this point, so it sits after
                // the trace component item and its separator.
                this.pickMenu.add(this.topMenu);
                this.coordsItem = this.addMenuItem(this.topMenu, strings[105]);
                this.coordsItemAlt = this.addMenuItem(this.topMenu, strings[92]);
                this.coordsItemReverse = this.addMenuItem(this.topMenu, strings[90]);

                this.topMenu.addSeparator();
                this.ffidItem = this.addMenuItem(this.topMenu, strings[80]);
                this.ffidItemAlt = this.addMenuItem(this.topMenu, strings[91]);

                this.topMenu.addSeparator();
                this.ffidPointItem = this.addMenuItem(this.topMenu, strings[50]);
                this.ffidPointItemAlt = this.addMenuItem(this.topMenu, strings[73]);

                this.topMenu.addSeparator();
                this.combinedLineItem = this.addMenuItem(this.topMenu, strings[127]);
                this.topMenu.addSeparator();
                this.linePointItem = this.addMenuItem(this.topMenu, strings[123]);
                this.linePointItemAlt = this.addMenuItem(this.topMenu, strings[19]);
            }
            // pickTableMenu follows topMenu inside pickMenu. Its entries are dispatched by the
            // same actionPerformed.
            this.pickMenu.add(this.pickTableMenu);
            {
                this.addColumnItem = this.addMenuItem(this.pickTableMenu, strings[119]);
                this.applyItemOne = this.addMenuItem(this.pickTableMenu, strings[24]);
                this.applyItemTwo = this.addMenuItem(this.pickTableMenu, strings[45]);
                this.applyItemThree = this.addMenuItem(this.pickTableMenu, strings[83]);
                this.applyItemFour = this.addMenuItem(this.pickTableMenu, strings[85]);
                this.secondaryPickItem = this.addMenuItem(this.pickTableMenu, strings[51]);
                this.pickTableMenu.addSeparator();
                this.modelBuildItem = this.addMenuItem(this.pickTableMenu, strings[44]);
                this.modelBuildItemAlt = this.addMenuItem(this.pickTableMenu, strings[107]);
            }
            this.pickMenu.addSeparator();

            this.applyTraceItem = this.addMenuItem(this.pickMenu, strings[69]);
            this.exportItemOne = this.addMenuItem(this.pickMenu, strings[41]);
            this.qcItem = this.addMenuItem(this.pickMenu, strings[8]);
            this.exportCsvItem = this.addMenuItem(this.pickMenu, strings[94]);
            this.exportShotItem = this.addMenuItem(this.pickMenu, strings[61]);
            this.exportDirectoryItem = this.addMenuItem(this.pickMenu, strings[117]);
            this.exportPickItem = this.addMenuItem(this.pickMenu, strings[113]);
            this.syntheticItem = this.addMenuItem(this.pickMenu, strings[27]);
            this.pickMenu.addSeparator();
            this.segyItem = this.addMenuItem(this.pickMenu, strings[114]);

            // Items created only in advanced mode go after a separator at the very end of
            // pickMenu.
            if (advancedMode) {
                this.pickMenu.addSeparator();
                this.exportTraceItem = this.addMenuItem(this.pickMenu, strings[64]);
                this.importPicksItem = this.addMenuItem(this.pickMenu, strings[30]);
            }
        } catch (Exception ea) {
            // Exceptions are logged through ExceptionMonitor instead of thrown, so the caller
            // always gets a menu object, possibly with fewer items.
            ExceptionMonitor.add(ea);
        }
    }

    /**
     * Creates a labelled item, appends it to the given menu and registers this object as its
     * listener. On an exception it logs and returns null, leaving the caller's field null.
     */
    protected JMenuItem addMenuItem(final JMenu menuIn, final String name) {
        try {
            final JMenuItem item;
            item = new JMenuItem(name);
            menuIn.add(item);
            item.addActionListener(this);
            return item;
        } catch (Exception ea) {
            ExceptionMonitor.add(ea);
            return null;
        }
    }


    /**
     * Doubles every non-negative float in one named trace-table column and saves the current
     * section. For example, 1.5 becomes 3.0, while -1.0 is left unchanged.
     */
    protected void scaleTraceColumn() {
        final boolean stopped;
        // The stop flag is read once, before the loop. When it is set, the first row's iteration
        // returns without scaling or saving anything.
        stopped = ExecutionGuard.isStopped();

        try {
            final com.BrasaLin.Refraction.RefractionContext refraction;
            refraction = com.BrasaLin.Refraction.RefractionContext.getInstance();
            final ITraceTable table;
            table = refraction.getDataSet().traceTable();
            // Without the column the method does nothing; the column index is looked up only after
            // this check.
            if (!table.column_exists(strings[20])) {
                return;
            }
            final int column;
            column = table.column_indexOfColumn(strings[20]);
            float value;
            long count;
            // Rows are addressed by a long index, so tables with more than Integer.MAX_VALUE rows
            // can still be counted.
            for (count = 0; count < table.rowCount(); count++) {
                value = table.getFloat(count, column);
                try {
                    if (stopped) {
                        return;
                    }
                    if (value >= 0.0) {
                        value = value * 2.0f;
                        table.putFloat(count, column, value);
                    }
                    // Progress is printed on row 0 and then every 200000 rows (0, 200000, 400000,
                    // ...).
                    if ((count % 200000) == 0) {
                        System.out.println(strings[65] + count);
                    }
                } catch (Exception ea) {
                    // Rethrowing passes a per-row failure to the outer catch, which logs it and
                    // skips saveCurrentSection.
                    throw ea;
                }
            }
            // Saving happens once, after all rows, so an exception partway leaves the in-memory
            // changes of earlier rows unsaved by this method.
            table.saveCurrentSection();
        } catch (Exception ea) {
            ExceptionMonitor.add(ea);
        }
    }


    /**
     * Asks for confirmation, collects three numbers from a reused parameter dialog, turns them
     * into a slope and offset for a VelocityTraceScaler, and applies it to the current trace
     * table.
     */
    protected void runVelocityScan() {
        try {
            {
                final int result;
                result = JOptionPane.showConfirmDialog(null, strings[0], strings[11], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                // showConfirmDialog returns 0 (OK_OPTION) only for OK; cancel or closing the
                // window ends the method.
                if (result != 0) {
                    return;
                }
            }

            try {
                // The dialog is created once and kept in a field, so later calls show the same
                // instance.
                if (this.parameterDialogFirst == null) {
                    this.parameterDialogFirst = new
                            com.BrasaLin.Windows.Shared.ParameterDialog(
                            null, strings[66], strings[9], strings[31], strings[46]);
                }
            } catch (Exception ea) {
                throw ea;
            }
            {
                this.parameterDialogFirst.showDialog();
                if (!this.parameterDialogFirst.accepted) {
                    return;
                }
            }

            {
                final double maxVelocity = 3000.0;
                final double minInterval = 500.0;
                final double startVelocity;
                // The last three getValue arguments are literals here, except the bounds for index
                // 2, which are built from startVelocity. That is why index 0 must be read first.
                startVelocity = this.parameterDialogFirst.getValue(0, maxVelocity, minInterval, 10000.0);
                final double stopInterval;
                stopInterval = this.parameterDialogFirst.getValue(1, minInterval, 100.0, 2000.0);
                final double stopVelocity;
                stopVelocity = this.parameterDialogFirst.getValue(2, startVelocity + 100.0, startVelocity + 50.0, 30000.0);

                final double verticalOffset, dt;
                verticalOffset = startVelocity;
                // Slope is the velocity change per interval. If the dialog returns 3000, 500 and
                // 3100, slope is (3100 - 3000) / 500 = 0.2 and offset is 3000.
                dt = (stopVelocity - startVelocity) / stopInterval;
                final com.BrasaLin.Data.TraceTable.VelocityTraceScaler params;
                params = new com.BrasaLin.Data.TraceTable.VelocityTraceScaler();

                params.slope = dt;
                params.offset = verticalOffset;

                final com.BrasaLin.Refraction.RefractionContext refraction;
                refraction = com.BrasaLin.Refraction.RefractionContext.getInstance();
                final ITraceTable table;
                table = refraction.getDataSet().traceTable();
                // The scaler works on the trace table of the context's current data set; the
                // second argument is passed as null.
                params.apply(table, null);
            }

            JOptionPane.showMessageDialog(null, strings[62], strings[40], JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ea) {
            ExceptionMonitor.add(ea);
        }
    }

    /**
     * Like runVelocityScan, but it fills a SyntheticTraceBuilder with three velocities and two
     * times taken from a five-field dialog, then applies it to the trace table.
     */
    protected void runLayerScan() {
        try {
            {
                final int result;
                result = JOptionPane.showConfirmDialog(null, strings[39], strings[42], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
                if (result != 0) {
                    return;
                }
            }

            try {
                if (this.parameterDialogSecond == null) {
                    this.parameterDialogSecond = new
                            com.BrasaLin.Windows.Shared.ParameterDialog(
                            null, strings[101], strings[77], strings[125], strings[104], strings[122], strings[37]);
                }
            } catch (Exception ea) {
                throw ea;
            }
            // Hints are set again on every call, after the dialog is created or reused, so the
            // dialog always shows the same hint texts.
            this.parameterDialogSecond.setHint(0, strings[3]);
            this.parameterDialogSecond.setHint(1, strings[59]);
            this.parameterDialogSecond.setHint(2, strings[67]);
            this.parameterDialogSecond.setHint(3, "");
            this.parameterDialogSecond.setHint(4, strings[68]);

            {
                this.parameterDialogSecond.showDialog();
                if (!this.parameterDialogSecond.accepted) {
                    return;
                }
            }

            {
                final double maxVelocity = 3000.0;
                final double minInterval = 500.0;

                final double startVelocity1;
                // Fields are read in index order because each later field's default and bounds
                // depend on values read before it.
                startVelocity1 = this.parameterDialogSecond.getValue(0, maxVelocity, minInterval, 10000.0);
                final double dt1;
                dt1 = this.parameterDialogSecond.getValue(1, 100.0, -100.0, 100000.0);
                final double startVelocity2;
                startVelocity2 = this.parameterDialogSecond.getValue(2, startVelocity1 + 100.0, startVelocity1 + 50.0, 30000.0);
                final double dt2;
                // The second time is tied to the first. If dt1 is 100, the arguments are 100 - 400
                // = -300, 100 - 5000 = -4900 and 100 - 50 = 50.
                dt2 = this.parameterDialogSecond.getValue(3, dt1 - 400.0, dt1 - 5000.0, dt1 - 50.0);
                final double startVelocity3;
                startVelocity3 = this.parameterDialogSecond.getValue(4, startVelocity2 + 100.0, startVelocity2 + 50.0, 30000.0);
                final com.BrasaLin.Data.TraceTable.SyntheticTraceBuilder params;
                params = new com.BrasaLin.Data.TraceTable.SyntheticTraceBuilder();

                // Velocities fill slots 0 to 2, but times fill only slots 1 and 2; times[0] keeps
                // whatever the builder already holds.
                params.velocities[0] = startVelocity1;
                params.velocities[1] = startVelocity2;
                params.velocities[2] = startVelocity3;
                params.times[1] = dt1;
                params.times[2] = dt2;

                final com.BrasaLin.Refraction.RefractionContext refraction;
                refraction = com.BrasaLin.Refraction.RefractionContext.getInstance();
                final ITraceTable table;
                table = refraction.getDataSet().traceTable();
                params.apply(table, null);
            }

            JOptionPane.showMessageDialog(null, strings[40], strings[40], JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ea) {
            ExceptionMonitor.add(ea);
        }
    }

    /**
     * Dispatches by comparing the event source with each item field. Items never created are null
     * and never match, since a menu event's source is the clicked item.
     */
    @Override
    public void actionPerformed(final ActionEvent eventIn) {
        try {

            final com.BrasaLin.Refraction.RefractionContext refraction;
            refraction = com.BrasaLin.Refraction.RefractionContext.getInstance();
            final ParameterTree properties;
            properties = refraction.getParameterTree();

            // The mode is read again from the parameter tree on every event, with its own key and
            // default. Here it is used only to gate applyItemThree.
            final String strMode;
            strMode = properties.string_get(strings[33], strings[102]);
            final boolean advancedMode;
            advancedMode = strMode.equalsIgnoreCase(strings[97]);

            final IComponentManager manager;
            manager = SharedApplicationData.singleton().getComponentManager();
            if (eventIn.getSource() == this.scaleItem) {
                final com.BrasaLin.Windows.Shared.ParameterDialog scaleDialog;
                // A new three-field dialog is built on each click, so values typed earlier are not
                // kept between uses.
                scaleDialog = new com.BrasaLin.Windows.Shared.ParameterDialog(
                        null, strings[36], strings[52], strings[23], strings[99]);
                scaleDialog.setHint(0, strings[57]);
                scaleDialog.setHint(1, strings[120]);
                scaleDialog.setHint(2, strings[53]);
                scaleDialog.showWithNote(strings[118]);

                if (!scaleDialog.accepted) {
                    return;
                }

                final double minTime, maxTime, time15;
                // Fields are read in order 0, 1, 2 but passed as (minTime, maxTime, time15). Field
                // 2 is the second argument and field 1 is the third.
                minTime = scaleDialog.getValue(0, 5000.0, 500.0, 20000.0);
                time15 = scaleDialog.getValue(1, 1000.0, 100.0, 10000.0);
                maxTime = scaleDialog.getValue(2, 30000.0, 2000.0, 100000.0);
                refraction.setScaleRange(minTime, maxTime, time15);
                // The new scale range is set on the context before the trace-table action runs, so
                // the action is queued after the range change.
                refraction.runAction(new com.BrasaLin.Action.TraceTable.ApplyTraceTableAction());
            } else if (eventIn.getSource() == this.modelBuildItemAlt) {
                this.runLayerScan();
            } else if (eventIn.getSource() == this.modelBuildItem) {
                this.runVelocityScan();
            } else if (eventIn.getSource() == this.refreshItem) {
                refraction.refresh();
            } else if (eventIn.getSource() == this.ffidPointItem) {
                final PickDialog2 dialog;
                // In the menu-side PickDialog2 entries, the first argument is false for the plain
                // items and true for the Alt and Reverse items.
                dialog = new PickDialog2(false, PickDialog2.Mode.FFIDPointNumber, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.ffidItem) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(false, PickDialog2.Mode.FFID, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.coordsItem) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(false, PickDialog2.Mode.Coords, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.combinedLineItem) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(false, PickDialog2.Mode.CombinedLinePoint, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.linePointItem) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(false, PickDialog2.Mode.LinePoint, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.importPicksItem) {
                // Import needs a named column in the shot table and another in the trace table;
                // each missing one shows its own error and stops before the file chooser opens.
                if (!refraction.shotTable().column_exists(strings[21])) {
                    JOptionPane.showMessageDialog(null, strings[47], strings[72], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final ITraceTable table;
                table = refraction.getDataSet().traceTable();
                if (!table.column_exists(strings[25])) {
                    JOptionPane.showMessageDialog(null, strings[126], strings[18], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final String fname;
                fname = Tools_Chooser.getFileName();
                // A null name means the chooser was cancelled, and nothing is imported.
                if (fname == null) {
                    return;
                }

                {
                    final com.BrasaLin.Windows.Shared.ParameterDialog textParam;
                    textParam = new com.BrasaLin.Windows.Shared.ParameterDialog(null, strings[32], strings[70]);
                    textParam.setHint(0, "");
                    textParam.showWithNote(strings[4]);

                    if (!textParam.accepted) {
                        return;
                    }
                    final com.BrasaLin.Action.Import.TextTraceImporter myImport;
                    myImport = new com.BrasaLin.Action.Import.TextTraceImporter();
                    myImport.filePath = fname;
                    // The value offset typed by the user is read with a default of 0.0; an offset
                    // of 0.0 leaves imported values as they are.
                    myImport.valueOffset = textParam.getValue(0, 0.0, -10000.0, 10000.0);

                    refraction.runAction(myImport);
                }
            } else if (eventIn.getSource() == this.exportTraceItem) {
                // Export requires a named shot-table column; otherwise an error dialog is shown
                // and no file chooser opens.
                if (!refraction.shotTable().column_exists(strings[82])) {
                    JOptionPane.showMessageDialog(null, strings[76], strings[7], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final String fname;
                fname = com.SoldeBex.Tools.Tools_Chooser.getSaveFileName(strings[95]);
                if (fname == null) {
                    return;
                }
                final com.BrasaLin.Action.Export.PickTableExport myExport;
                myExport = new com.BrasaLin.Action.Export.PickTableExport();
                myExport.filePath = fname;
                myExport.mode = strings[98];
                refraction.runAction(myExport);
            } else if (eventIn.getSource() == this.coordsItemReverse) {
                final PickDialog2 dialog;
                // The Reverse item differs from coordsItemAlt only in the third argument, false
                // instead of true.
                dialog = new PickDialog2(true, PickDialog2.Mode.Coords, false);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.coordsItemAlt) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(true, PickDialog2.Mode.Coords, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.ffidPointItemAlt) {
                // The Alt forms of the FFID items first check for required columns, shotTable only
                // for the point form and both tables for the plain FFID form, and stop with an
                // error dialog if one is missing.
                if (!refraction.shotTable().column_exists(strings[89])) {
                    JOptionPane.showMessageDialog(null, strings[58], strings[79], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final PickDialog2 dialog;
                dialog = new PickDialog2(true, PickDialog2.Mode.FFIDPointNumber, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.ffidItemAlt) {
                if (!refraction.shotTable().column_exists(strings[108])) {
                    JOptionPane.showMessageDialog(null, strings[86], strings[79], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final ITraceTable table;
                table = refraction.getDataSet().traceTable();
                if (!table.column_exists(strings[71])) {
                    JOptionPane.showMessageDialog(null, strings[93], strings[79], JOptionPane.ERROR_MESSAGE);
                    return;
                }
                final PickDialog2 dialog;
                dialog = new PickDialog2(true, PickDialog2.Mode.FFID, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.combinedLineItemAlt) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(true, PickDialog2.Mode.CombinedLinePoint, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.linePointItemAlt) {
                final PickDialog2 dialog;
                dialog = new PickDialog2(true, PickDialog2.Mode.LinePoint, true);
                dialog.showDialog();
            } else if (eventIn.getSource() == this.scaleTraceItem) {
                this.scaleTraceColumn();
            } else if (eventIn.getSource() == this.sessionItem) {
                try {
                    // Created on first use and reused afterwards; apply runs only when the user
                    // accepted the dialog.
                    if (this.exportHelper == null) {
                        this.exportHelper = new PickExportHelper();
                    }
                } catch (Exception ea) {
                    throw ea;
                }
                this.exportHelper.showDialog();
                if (this.exportHelper.accepted) {
                    this.exportHelper.apply();
                }
            } else if (eventIn.getSource() == this.modelItem) {
                final com.BrasaLin.Windows.Refraction.RefractionWindow window;
                window = new com.BrasaLin.Windows.Refraction.RefractionWindow();
            } else if (eventIn.getSource() == this.windowItem) {
                final com.BrasaLin.Windows.Refraction.RefractionSettingsWindow settings;
                settings = new com.BrasaLin.Windows.Refraction.RefractionSettingsWindow(false);
            } else if (eventIn.getSource() == this.traceComponentItem) {
                final String pickingName;
                pickingName = com.BrasaLin.Windows.Refraction.Picking.TraceComponent.class.getName();
                // Components are opened through the shared component manager by class name. The
                // final flag is true only for the trace component.
                manager.showComponent(pickingName, strings[54], strings[34], true);
            } else if (eventIn.getSource() == this.coordinatesItem) {
                final String pickingName;
                pickingName = com.BrasaLin.Windows.Refraction.Picking.CoordinateViewer.class.getName();
                manager.showComponent(pickingName, strings[78], strings[48], false);
            } else if (eventIn.getSource() == this.advancedItemTwo) {
                final SharedApplicationData sharedData;
                sharedData = SharedApplicationData.singleton();
                // viewerMode is shared application state that must be set before showComponent,
                // since all four viewer items open the same ViewerComponent class and differ only
                // in this mode and in their titles.
                sharedData.viewerMode = strings[88];
                manager.showComponent(ViewerComponent.class.getName(), strings[121], strings[14], false);
            } else if (eventIn.getSource() == this.advancedItemOne) {
                final SharedApplicationData sharedData;
                sharedData = SharedApplicationData.singleton();
                sharedData.viewerMode = strings[74];
                manager.showComponent(ViewerComponent.class.getName(), strings[5], strings[43], false);
            } else if (eventIn.getSource() == this.columnItem) {
                final SharedApplicationData sharedData;
                sharedData = SharedApplicationData.singleton();
                sharedData.viewerMode = strings[115];
                manager.showComponent(ViewerComponent.class.getName(), strings[6], strings[22], false);
            } else if (eventIn.getSource() == this.clearPicksItem) {
                final SharedApplicationData sharedData;
                sharedData = SharedApplicationData.singleton();
                sharedData.viewerMode = strings[28];
                manager.showComponent(ViewerComponent.class.getName(), strings[111], strings[106], false);
            } else if (eventIn.getSource() == this.settingsItem) {
                final String name;
                name = SettingsComponent.class.getName();
                manager.showComponent(name, strings[13], strings[12], false);
            } else if (eventIn.getSource() == this.reportItem) {
                final String name;
                name = ReportComponent.class.getName();
                manager.showComponent(name, strings[29], strings[10], false);
            } else if (eventIn.getSource() == this.addColumnItem) {
                try {
                    {
                        final ITraceTable table;
                        table = refraction.getDataSet().traceTable();
                        // When the trace table reports that another float column would need more
                        // table memory, an error is shown and the column picker is not opened.
                        if (table.needToExpandTableMemory(DataType.Float)) {
                            JOptionPane.showMessageDialog(null, strings[2], strings[60], JOptionPane.ERROR_MESSAGE);
                            return;
                        }
                    }

                    this.columnPicker.showDialog();
                    if (this.columnPicker.accepted) {
                        // Listeners learn about the new column only through this broadcast, which
                        // is sent only when the picker was accepted.
                        Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                    }
                } catch (Exception ea) {
                    throw ea;
                }
            } else if (eventIn.getSource() == this.secondaryPickItem) {
                try {
                    // Both auto-selection dialogs, and the two singleton dialogs below, broadcast
                    // PicksChanged only when accepted, so cancelling leaves other views untouched.
                    this.autoSelectorSecond.showDialog();
                    if (this.autoSelectorSecond.accepted) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                    }
                } catch (Exception ea) {
                    throw ea;
                }
            } else if (eventIn.getSource() == this.applyItemFour) {
                try {
                    this.autoSelectorFirst.showDialog();
                    if (this.autoSelectorFirst.accepted) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                    }
                } catch (Exception ea) {
                    throw ea;
                }
            } else if (eventIn.getSource() == this.applyItemOne) {
                try {
                    PickEditDialog.getInstance().showDialog(null);
                    if (PickEditDialog.getInstance().accepted) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                    }
                } catch (Exception ea) {
                    throw ea;
                }
            } else if (eventIn.getSource() == this.applyItemTwo) {
                try {
                    ColumnFormulaDialog.getInstance().showDialog(null);
                    if (ColumnFormulaDialog.getInstance().accepted) {
                        Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                    }
                } catch (Exception ea) {
                    throw ea;
                }
            } else if (eventIn.getSource() == this.applyItemThree) {
                // This tool is available only in advanced mode; otherwise a warning is shown and
                // sessionTool is not opened.
                if (!advancedMode) {
                    JOptionPane.showMessageDialog(null, strings[87], strings[75], JOptionPane.WARNING_MESSAGE);
                    return;
                }

                this.sessionTool.showDialog();
            } else if (eventIn.getSource() == this.applyTraceItem) {
                // These two items build a fresh action on each click and hand it to the context
                // with no dialog first.
                refraction.runAction(new com.BrasaLin.Action.TraceTable.TraceOffsetAction());
            } else if (eventIn.getSource() == this.qcItem) {

                refraction.runAction(new com.BrasaLin.Action.QC.QualityControlAction());
            } else if (eventIn.getSource() == this.exportItemOne) {
                try {
                    if (this.traceComponent == null) {
                        this.traceComponent = new QcPickingDialog();
                    }
                } catch (Exception ea) {
                    throw ea;
                }
                this.traceComponent.showDialog();
                if (this.traceComponent.accepted) {
                    this.traceComponent.apply();
                }
            } else if (eventIn.getSource() == this.exportPickItem) {
                final String dirPath;
                // A cancelled directory chooser returns null and no export runs.
                dirPath = Tools_Chooser.getDirectory(strings[84]);
                if (dirPath == null) {
                    return;
                }
                final com.BrasaLin.Action.Export.DirectoryExport myExport;
                myExport = new com.BrasaLin.Action.Export.DirectoryExport();
                myExport.directory = dirPath;
                refraction.runAction(myExport);
            } else if (eventIn.getSource() == this.exportDirectoryItem) {
                final String dirPath;
                dirPath = Tools_Chooser.getDirectory(strings[128]);
                if (dirPath == null) {
                    return;
                }
                final com.BrasaLin.Action.Export.FolderPickExport myExport;
                myExport = new com.BrasaLin.Action.Export.FolderPickExport();
                // The yes/no question is asked only when a selection exists. The selection is
                // attached even when the answer is no, and useSelection records the answer.
                if (refraction.getSelection() != null) {
                    final int answer;
                    answer = JOptionPane.showConfirmDialog(null, strings[15], "", JOptionPane.YES_NO_OPTION);
                    myExport.useSelection = (answer == JOptionPane.YES_OPTION);
                    myExport.selection = refraction.getSelection();
                }
                myExport.directory = dirPath;
                refraction.runAction(myExport);
            } else if (eventIn.getSource() == this.syntheticItem) {
                try {
                    if (this.syntheticBuilder == null) {
                        this.syntheticBuilder = new com.BrasaLin.Windows.Synthetic.SyntheticParamsDialog();
                    }
                } catch (Exception ea) {
                    throw ea;
                }
                // The dialog's parameters and options are read only after acceptance and copied
                // into a new export action on each run.
                this.syntheticBuilder.showDialog();
                if (!this.syntheticBuilder.accepted) {
                    return;
                }
                final com.BrasaLin.Action.Export.SyntheticExport myExport;
                myExport = new com.BrasaLin.Action.Export.SyntheticExport();
                myExport.parameters = this.syntheticBuilder.getParameters();
                myExport.options = this.syntheticBuilder.getOptions();
                refraction.runAction(myExport);
            } else if (eventIn.getSource() == this.segyItem) {
                try {
                    if (this.segyExporter == null) {
                        this.segyExporter = new com.BrasaLin.Windows.Segy.SegyFolderDialog();
                    }
                } catch (Exception ea) {
                    throw ea;
                }
                // Only the dialog is shown here; no action is built from it in this handler,
                // whatever the answer.
                this.segyExporter.showDialog();

                if (!this.segyExporter.accepted) {
                    return;
                }
            }

            // The shot and CSV exports are tested outside the else-if chain. They still run only
            // for their own item, because each item field holds a distinct object.
            if (eventIn.getSource() == this.exportShotItem) {
                final String fname;
                fname = Tools_Chooser.getSaveFileName(strings[110]);
                if (fname == null) {
                    return;
                }

                final com.BrasaLin.Action.Export.ShotFileExport myExport;
                myExport = new com.BrasaLin.Action.Export.ShotFileExport();

                // Same selection rule as the directory export: the selection is attached whenever
                // one exists, and useSelection follows the user's yes or no.
                if (refraction.getSelection() != null) {
                    final int answer;
                    // The shot and CSV exports share the same selection question text.
                    answer = JOptionPane.showConfirmDialog(null, strings[35], "", JOptionPane.YES_NO_OPTION);
                    myExport.useSelection = (answer == JOptionPane.YES_OPTION);
                    myExport.selection = refraction.getSelection();
                }
                myExport.filePath = fname;
                refraction.runAction(myExport);
            }

            if (eventIn.getSource() == this.exportCsvItem) {
                final String fname;
                fname = Tools_Chooser.getSaveFileName(strings[96]);
                if (fname == null) {
                    return;
                }

                final com.BrasaLin.Action.Export.CsvFileExport myExport;
                myExport = new com.BrasaLin.Action.Export.CsvFileExport();

                if (refraction.getSelection() != null) {
                    final int answer;
                    answer = JOptionPane.showConfirmDialog(null, strings[35], "", JOptionPane.YES_NO_OPTION);
                    myExport.useSelection = (answer == JOptionPane.YES_OPTION);
                    myExport.selection = refraction.getSelection();
                }
                myExport.filePath = fname;
                refraction.runAction(myExport);
            }
        } catch (Exception ea) {
            // Any exception from a branch, including those rethrown by the inner try blocks, ends
            // the event here and is recorded by ExceptionMonitor.
            ExceptionMonitor.add(ea);
        }
    }

}
