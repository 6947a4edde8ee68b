/*
 * Builds a picking menu with two nested submenus on a given menu bar and handles every click on
 * its items from one listener. The constructor reads a session parameter and the advanced-user
 * flag once, and these decide which optional items exist; items left out stay null.
 * actionPerformed matches the event source against the item fields and then does one of four
 * things: opens a dialog, runs an action object through the RefractionSession singleton, shows a
 * component through the shared component manager, or broadcasts a Messenger message. Several
 * dialogs are created on first use and kept in fields for later clicks. Exceptions are passed to
 * ExceptionMonitor rather than shown to the user.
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
import com.BrasaLin.Action.Export.FolderExport;
import com.BrasaLin.Action.Export.FolderSelectionExport;
import com.BrasaLin.Action.Export.SegyExport;
import com.BrasaLin.Action.Export.SelectionFileExport;
import com.BrasaLin.Action.Export.ShotPointExport;
import com.BrasaLin.Action.Export.SyntheticExport;
import com.BrasaLin.Action.Export.TextFileExport;
import com.BrasaLin.Action.Import.FloatTraceImport;
import com.BrasaLin.Action.QC.QcCheck;
import com.BrasaLin.Action.TraceTable.ChangeTraceTable;
import com.BrasaLin.Action.TraceTable.UpdateTraceTable;
import com.BrasaLin.Data.TraceTable.GradientVelocityModel;
import com.BrasaLin.Data.TraceTable.LayeredVelocityModel;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.ActionRouter;
import com.BrasaLin.Windows.Refraction.RefractionFrame;
import com.BrasaLin.Windows.Segy.SegyExportDialog;
import com.BrasaLin.Windows.Shared.ValueEntryDialog;
import com.BrasaLin.Windows.Synthetic.ParameterDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Registers itself as the single ActionListener of every item it creates, so dispatch depends on
 * comparing object identity with the fields below.
 */
public class PickingMenu implements ActionListener
{
    /**
     * Top-level menu added directly to the bar given to the constructor; the coordinate and edit
     * submenus are nested inside it.
     */
    protected JMenu           pickMenu;
    
    protected JMenuItem       refreshItem;
    protected JMenuItem       viewTraceItem;
    protected JMenuItem       viewGatherItem;
    protected JMenuItem       pickSetupItem;
    protected JMenuItem       viewSetupItem;
    protected JMenuItem       openTraceTableItem;
    protected JMenuItem       openViewSetupItem;
    protected JMenuItem       openVelocityItem;
    protected JMenuItem       openModelItem;
    protected JMenuItem       openRefractionItem;
    protected JMenuItem       newRefractionItem;
    protected JMenuItem       synthesizeItem;
    protected JMenuItem       qcPicksItem;
    protected JMenuItem       qcItem;
    protected JMenuItem       traceTableItem;
    protected JMenuItem       updateTraceTableItem;
    /**
     * Export items; exportShotsItem is created only when the constructor's level check matches,
     * and otherwise stays null.
     */
    protected JMenuItem exportTextItem, exportTableItem, exportFolderSelectionItem, exportFolderItem, exportSyntheticItem, exportSegyItem, exportShotsItem;
    /**
     * Created under the same level check as exportShotsItem, so it may stay null.
     */
    protected JMenuItem importItem;

    /**
     * Submenu of pickMenu that holds the coordinate-assignment items, split into groups by
     * separators.
     */
    protected JMenu           coordsMenu;
    protected JMenuItem       coordsItem;
    protected JMenuItem       coordsFlagItem;
    protected JMenuItem       coordsNoExpandItem;
    protected JMenuItem       ffidItem;
    protected JMenuItem       ffidCheckItem;
    protected JMenuItem       ffidPointNumberItem;
    protected JMenuItem       ffidPointCheckItem;
    protected JMenuItem       combinedLinePointItem;
    protected JMenuItem       combinedLinePointCheckItem;
    protected JMenuItem       linePointItem;
    protected JMenuItem       linePointCheckItem;

    /**
     * Submenu of pickMenu holding the pick-column and pick-storage items.
     */
    protected JMenu           editMenu;
    protected JMenuItem       addColumnItem;
    protected JMenuItem       clearPicksItem;
    protected JMenuItem       applyItem;
    protected JMenuItem       undoPicksItem;
    protected JMenuItem       savePicksItem;
    protected JMenuItem       doubleValuesItem;
    protected JMenuItem       importPicksItem;
    protected JMenuItem       clearAllPicksItem;

    /**
     * Created once in the constructor and reused, so its columnAdded flag reflects the latest time
     * it was shown.
     */
    protected AddPickColumnDialog         pickColumnAdder;
    protected ColumnExportDialog          pickApplier;
    /**
     * Built with false and opened by undoPicksItem; its partner below is built with true and
     * opened by savePicksItem.
     */
    protected PickingDialog               pickStoreA;
    protected PickingDialog               pickStoreB;

    /**
     * Created on the first export-synthetic click and reused after that, like segyChooser.
     */
    protected ParameterDialog             synthChooser;
    protected SegyExportDialog            segyChooser;
    /**
     * Created on first use by the synthesize branch and kept for later clicks.
     */
    protected ImportPickingDialog          pickEditor;

    /**
     * Package-private and created lazily by createTraceTable and createVelocityTable, so each
     * dialog object is built once and reused.
     */
    ValueEntryDialog          firstPickDialog, velocityDialog;

    /**
     * Created on the first QC-picks click and then reused.
     */
    protected QcPickingDialog    picksEditor;

    /**
     * Lookup table of 128 slots; every menu label, dialog text, parameter key and column name in
     * this class is read from it by index.
     */
    private static final String[] STRINGS;

    // Menu texts and column names are stored encoded and decoded once when the class loads
    static
    {
        // Two packed segments are decoded into the same array; the second starts at the count
        // returned by the first, so its strings follow the first segment's without a gap.
        String[] decoded = new String[128];
        int count = decodeStrings(decoded, 0, "", 31, 79);
        decodeStrings(decoded, count, "", 43, 31);
        STRINGS = decoded;
    }

    /**
     * Splits packed into records. The first record's length is firstLength; every later record is
     * preceded by one char holding its length. Each char is XORed with seed ^ mask(i % 7), where i
     * is its position inside its own record, so the key restarts at each record. Returns the next
     * free index in target. Preconditions: each length must fit inside packed, or substring
     * throws, and target must have room for every record, or an ArrayIndexOutOfBoundsException is
     * thrown.
     */
    private static int decodeStrings(String[] target, int count, String packed, int firstLength, int seed)
    {
        int length = firstLength;
        int pos = 0;

        while (true)
        {
            char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int iChar = 0; iChar < chars.length; iChar++)
                chars[iChar] = (char) (chars[iChar] ^ (seed ^ mask(iChar % 7)));

            // Interning makes equal decoded strings share one instance.
            target[count++] = new String(chars).intern();

            pos += length;
            // The loop ends as soon as pos reaches or passes the end of packed, so the last record
            // has no trailing length char.
            if (pos >= packed.length())
                return count;

            // The length char is read as its numeric value, so one char can describe a record of
            // up to 65535 chars.
            length = packed.charAt(pos);
            pos++;
        }
    }

    /**
     * Returns one of seven fixed key values chosen by position. Callers pass i % 7, so index 6
     * takes the default branch.
     */
    private static int mask(int index)
    {
        switch (index)
        {
            case 0:
                return 123;
            case 1:
                return 40;
            case 2:
                return 87;
            case 3:
                return 115;
            case 4:
                return 39;
            case 5:
                return 75;
            default:
                return 13;
        }
    }

    /**
     * Order of the add calls below is the order of items on screen. If the session lookup or the
     * parameter read throws, the exception is recorded and building stops. Items not created by
     * then stay null and can never match an event source.
     */
    public PickingMenu(JMenuBar barA)
    {
        super();

        // The menus and the eagerly built dialogs are created before the try block, so these
        // fields are never null even when menu building fails.
        pickMenu = new JMenu(STRINGS[39]);
        coordsMenu = new JMenu(STRINGS[11]);
        editMenu = new JMenu(STRINGS[70]);

        pickColumnAdder = new AddPickColumnDialog();
        pickApplier = new ColumnExportDialog();
        pickStoreA = new PickingDialog(false);
        pickStoreB = new PickingDialog(true);

        try
        {
            RefractionSession reflector = RefractionSession.singleton();
            ParameterTree params = reflector.parameters();

            // The level string is compared without regard to case; a match adds the shot-export
            // and import items at the end of pickMenu.
            String level = params.string_get(STRINGS[42], STRINGS[20]);
            boolean doTableB = level.equalsIgnoreCase(STRINGS[52]);

            // Only advanced users get the two setup items; for other users pickSetupItem and
            // viewSetupItem remain null.
            boolean advancedUser = reflector.isAdvanced();

            try
            {
                // The inner try blocks rethrow unchanged, so every failure still reaches the outer
                // catch and ExceptionMonitor.
                barA.add(pickMenu);
                {
                    refreshItem = addMenuItem(pickMenu, STRINGS[124]);
                    
                    pickMenu.addSeparator();

                    {
                        viewTraceItem = addMenuItem(pickMenu, STRINGS[126]);
                        viewGatherItem = addMenuItem(pickMenu, STRINGS[100]);

                        if (advancedUser)
                        {
                            pickSetupItem = addMenuItem(pickMenu, STRINGS[98]);
                            viewSetupItem = addMenuItem(pickMenu, STRINGS[115]);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                throw ex;
            }

            try
            {
                pickMenu.addSeparator();
                {
                    openTraceTableItem = addMenuItem(pickMenu, STRINGS[69]);
                    openViewSetupItem = addMenuItem(pickMenu, STRINGS[122]);
                }

                pickMenu.addSeparator();
                {
                    traceTableItem = addMenuItem(pickMenu, STRINGS[41]);
                }

                pickMenu.addSeparator();
                {
                    openRefractionItem = addMenuItem(pickMenu, STRINGS[89]);
                    newRefractionItem = addMenuItem(pickMenu, STRINGS[61]);
                }

                pickMenu.addSeparator();
                {
                    openModelItem = addMenuItem(pickMenu, STRINGS[15]);
                }

                pickMenu.addSeparator();
                {
                    // coordsMenu is added as a submenu entry, so its items appear one level down
                    // inside pickMenu.
                    pickMenu.add(coordsMenu);
                    {
                        coordsItem = addMenuItem(coordsMenu, STRINGS[30]);
                        coordsFlagItem = addMenuItem(coordsMenu, STRINGS[101]);
                        coordsNoExpandItem = addMenuItem(coordsMenu, STRINGS[112]);

                        // Separators split plain coordinate items from their checking
                        // counterparts, grouped by mode.
                        coordsMenu.addSeparator();
                        {
                            ffidItem       = addMenuItem(coordsMenu, STRINGS[0]);
                            ffidCheckItem  = addMenuItem(coordsMenu, STRINGS[110]);
                        }
                        coordsMenu.addSeparator();
                        {
                            ffidPointNumberItem    = addMenuItem(coordsMenu, STRINGS[26]);
                            ffidPointCheckItem     = addMenuItem(coordsMenu, STRINGS[23]);
                        }
                        coordsMenu.addSeparator();
                        {
                            combinedLinePointItem  = addMenuItem(coordsMenu, STRINGS[119]);
                        }
                        coordsMenu.addSeparator();
                        {
                            linePointItem          = addMenuItem(coordsMenu, STRINGS[48]);
                            linePointCheckItem     = addMenuItem(coordsMenu, STRINGS[34]);
                        }
                    }
                    
                    // editMenu also goes inside pickMenu, just after coordsMenu.
                    pickMenu.add(editMenu);
                    {
                        addColumnItem = addMenuItem(editMenu, STRINGS[54]);
                        clearPicksItem = addMenuItem(editMenu, STRINGS[97]);
                        applyItem = addMenuItem(editMenu, STRINGS[55]);
                        undoPicksItem = addMenuItem(editMenu, STRINGS[106]);
                        savePicksItem = addMenuItem(editMenu, STRINGS[93]);

                        // The last two edit items are routed in actionPerformed to
                        // createTraceTable and createVelocityTable.
                        editMenu.addSeparator();
                        importPicksItem = addMenuItem(editMenu, STRINGS[7]);
                        clearAllPicksItem = addMenuItem(editMenu, STRINGS[56]);
                    }
                }

                
                pickMenu.addSeparator();
                {
                    updateTraceTableItem = addMenuItem(pickMenu, STRINGS[103]);
                    qcPicksItem = addMenuItem(pickMenu, STRINGS[123]);
                    qcItem = addMenuItem(pickMenu, STRINGS[81]);
                    exportTextItem = addMenuItem(pickMenu, STRINGS[50]);
                    exportTableItem = addMenuItem(pickMenu, STRINGS[67]);
                    exportFolderSelectionItem = addMenuItem(pickMenu, STRINGS[51]);
                    exportFolderItem = addMenuItem(pickMenu, STRINGS[5]);
                    exportSyntheticItem = addMenuItem(pickMenu, STRINGS[14]);
                }

                pickMenu.addSeparator();
                {
                    exportSegyItem = addMenuItem(pickMenu, STRINGS[58]);
                }
                
                // Optional group appended last, after the SEG-Y export item, only when the level
                // parameter matched.
                if (doTableB)
                {
                    pickMenu.addSeparator();
                    exportShotsItem = addMenuItem(pickMenu, STRINGS[72]);
                    importItem = addMenuItem(pickMenu, STRINGS[108]);
                }

            }
            catch (Exception ex)
            {
                throw ex;
            }

         }
         catch (Exception ex)
         {
            ExceptionMonitor.add(ex);
         }
	}

    /**
     * Creates an item, appends it to menuA and registers this object as its listener. If any step
     * throws, the exception is recorded and the result may be null or an item that is only partly
     * wired.
     */
    protected JMenuItem addMenuItem(JMenu menuA, String labelA)
    {
        JMenuItem itemA = null;

        try
        {
            itemA = new JMenuItem(labelA);
            menuA.add(itemA);
            itemA.addActionListener(this);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

        return itemA;
    }


    /**
     * Doubles every non-negative value in one trace-table column and leaves negative values as
     * they are; for example 12.5 becomes 25.0 and -1 stays -1. Afterwards the current table
     * section is saved. Nothing happens when the column named by STRINGS[29] is missing.
     */
    protected void doubleTraceValues()
    {
        // Fetched once before the loop, so the null checks inside the loop give the same answer on
        // every row. When it is null and the table has rows, the method returns on the first row
        // without writing or saving.
        int[] badCount = PickControl.pickCounts();
        try
        {
            RefractionSession session = RefractionSession.singleton();

            ITraceTable table = session.model().traceTable();

            if (table.column_exists(STRINGS[29]))
            {
                // The column written is looked up by STRINGS[78]; the existence check above uses
                // STRINGS[29].
                int tvc = table.column_indexOfColumn(STRINGS[78]);

                // Row indexes are long, so the loop can walk tables whose row count exceeds the
                // int range.
                for (long iRow = 0; iRow < table.rowCount(); iRow++)
                {
                    float valueA = table.getFloat(iRow, tvc);

                    try
                    {
                        if (badCount == null)
                            return;

                        if (valueA >= 0)
                            table.putFloat(iRow, tvc, 2*valueA);

                        // Prints progress on row 0 and on every 200000th row after it.
                        if (iRow % 200000 == 0)
                            System.out.println(STRINGS[117] + iRow);
                    }
                    catch (Exception ex)
                    {
                        throw ex;
                    }

                    if (badCount == null)
                        break;
                }

                // Runs only after the loop finishes normally, so the edits are saved in one call;
                // a table with zero rows is still saved.
                table.saveCurrentSection();
            }
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        
    }

    /**
     * Asks for confirmation, collects three numbers, turns them into a linear gradient model and
     * writes that model into the session's trace table. For example, values of 3000, 500 and 3100
     * give a rate of (3100 - 3000) / 500 = 0.2 per distance unit.
     */
    protected void createTraceTable()
    {
        try
        {
            int result = JOptionPane.showConfirmDialog(null,
                STRINGS[104],
                STRINGS[18], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null );

            // OK_OPTION and YES_OPTION share the value 0, so pressing OK continues; Cancel or
            // closing the window returns here.
            if (result != JOptionPane.YES_OPTION)
                return;

            try
            {
                // Built on the first call and reused later.
                if (firstPickDialog == null)
                    firstPickDialog = new ValueEntryDialog(null, STRINGS[120],
                        STRINGS[6],
                        STRINGS[113],
                        STRINGS[62]);
            }
            catch (Exception ex)
            {
                throw ex;
            }

            firstPickDialog.showDialog();
            // Leaves without touching the table when the user cancels the value dialog.
            if (firstPickDialog.accepted == false)
                return;

            double velocityA = 3000;
            velocityA = firstPickDialog.getValue(0, velocityA, 500, 10000);

            double distanceA = 500;
            distanceA = firstPickDialog.getValue(1, distanceA, 100, 2000);

            // The extra arguments depend on the first value: with velocityA 3000 they are 3100,
            // 3050 and 30000, so they shift whenever the first value changes.
            double vaA = firstPickDialog.getValue(2, velocityA + 100, velocityA + 50, 30000);

            // Velocity gain per unit distance; a distanceA of 0 would produce an infinite or NaN
            // rate in double arithmetic.
            double rateA = (vaA - velocityA) / distanceA;

            // Only decayRate and referenceVelocity are set on the new model before it is applied.
            GradientVelocityModel tableSetupA = new GradientVelocityModel();
            tableSetupA.decayRate = rateA;
            tableSetupA.referenceVelocity = velocityA;

            RefractionSession session = RefractionSession.singleton();
            ITraceTable table = session.model().traceTable();

            // Write the model's values into the trace table
            tableSetupA.apply(table, null);
            
            JOptionPane.showMessageDialog(null, STRINGS[2],
                    STRINGS[107],
                    JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Asks for confirmation, collects five numbers in one dialog, puts them into a three-layer
     * model and writes that model into the session's trace table.
     */
    protected void createVelocityTable()
    {
        try
        {
            int result = JOptionPane.showConfirmDialog(null,
                STRINGS[45],
                STRINGS[49], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);

            if (result != JOptionPane.YES_OPTION)
                return;

            try
            {
                // Built on the first call with a title and five field labels, then reused.
                if (velocityDialog == null)
                    velocityDialog = new ValueEntryDialog(null, STRINGS[53],
                        STRINGS[65],
                        STRINGS[10],
                        STRINGS[36], STRINGS[28], STRINGS[3]);
            }
            catch (Exception ex)
            {
                throw ex;
            }

            // All five fields are refilled on every call before the dialog opens, so earlier
            // entries are replaced each time; field 3 starts empty.
            velocityDialog.setText(0, STRINGS[4]);
            velocityDialog.setText( 1, STRINGS[57] );
            velocityDialog.setText( 2, STRINGS[37] );
            velocityDialog.setText( 3, "" );
            velocityDialog.setText( 4, STRINGS[88] );
            velocityDialog.showDialog();
            if (velocityDialog.accepted == false)
                return;

            double firstV = 3000;
            firstV = velocityDialog.getValue(0,firstV, 500, 10000);

            double secondV = 100;
            secondV = velocityDialog.getValue(1, secondV, -100, 100000);

            // Arguments follow the first value: with firstV 3000 they are 3100, 3050 and 30000.
            double thirdV = velocityDialog.getValue(2, firstV + 100, firstV + 50, 30000);

            // Arguments follow the second value: with secondV 100 they are -300, -4900 and 50.
            double negV = velocityDialog.getValue(3, secondV - 400, secondV - 5000, secondV - 50);

            // Arguments follow the third value: with thirdV 3100 they are 3200, 3150 and 30000.
            double fourthV = velocityDialog.getValue(4, thirdV + 100, thirdV + 50, 30000);

            // Velocities go to slots 0 to 2 and depths to slots 1 and 2, so the model's arrays
            // need at least three entries; depths[0] is not set here.
            LayeredVelocityModel layersA = new LayeredVelocityModel();
            layersA.velocities[0] = firstV;
            layersA.velocities[1] = thirdV;
            layersA.velocities[2] = fourthV;
            layersA.depths[1] = secondV;
            layersA.depths[2] = negV;

            RefractionSession session = RefractionSession.singleton();
            ITraceTable table = session.model().traceTable();

            // Write the layer model's values into the trace table
            layersA.apply(table, null);

            JOptionPane.showMessageDialog(null, STRINGS[107],
                    STRINGS[107],
                    JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs for every item because each one shares this listener. The first branch whose item is
     * the event source wins. Items never created stay null, so they never match.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionSession reflector = RefractionSession.singleton();
            ParameterTree params = reflector.parameters();
            // Read on every click, so a parameter change takes effect on the next click without
            // rebuilding the menu; only the apply branch uses the result.
            String level = params.string_get(STRINGS[77], STRINGS[27] );
            boolean okApply = level.equalsIgnoreCase(STRINGS[109]);

            IComponentManager dm = SharedApplicationData.singleton().getComponentManager();

            // Collects three values, stores them on the session and runs ChangeTraceTable.
            if (e.getSource() == traceTableItem)
            {
                ValueEntryDialog showChangesDialog = new ValueEntryDialog(null, STRINGS[90], STRINGS[17], STRINGS[64], STRINGS[22]);
                showChangesDialog.setText(0, STRINGS[84]);
                showChangesDialog.setText(1, STRINGS[63]);
                showChangesDialog.setText(2, STRINGS[99]);
                showChangesDialog.showDialogWithHelp(STRINGS[13]);
                if (showChangesDialog.accepted == false)
                    return;
                
                double showA = 5000;
                showA = showChangesDialog.getValue(0, showA, 500, 20000);

                double showB = 1000;
                showB = showChangesDialog.getValue( 1, showB, 100, 10000);

                double rateA = 30000;
                rateA = showChangesDialog.getValue( 2, rateA, 2000, 100000);

                // Argument order differs from field order: the field 0 value, then the field 2
                // value, then the field 1 value.
                reflector.setPickParameters(showA, rateA, showB);

                // Runs after setPickParameters, so the parameters are stored on the session before
                // the action starts.
                reflector.run(new ChangeTraceTable());
            }
            else if (e.getSource() == clearAllPicksItem)
            {
               // The clear-all item leads to the layered velocity table dialog.
               createVelocityTable();
            }
            else if (e.getSource() == importPicksItem)
            {
               // The import-picks item leads to the gradient trace-table dialog.
               createTraceTable();
            }
            else if (e.getSource() == refreshItem)
            {
                reflector.refresh();
            }
            else if (e.getSource() == ffidPointNumberItem)
            {
               // The plain coordinate items pass false as the first flag; the checking items
               // further down pass true with the same mode.
               CoordinateAssigner coords = new CoordinateAssigner(false,CoordinateAssigner.Mode.FFIDPointNumber,true);
               coords.run();
            }
            else if (e.getSource() == ffidItem)
            {
               CoordinateAssigner coords = new CoordinateAssigner(false,CoordinateAssigner.Mode.FFID,true);
               coords.run();
            }
            else if (e.getSource() == coordsItem)
            {
               CoordinateAssigner coords = new CoordinateAssigner(false,CoordinateAssigner.Mode.Coords,true);
               coords.run();
            }
            else if (e.getSource() == combinedLinePointItem)
            {
                CoordinateAssigner coords = new CoordinateAssigner(false,CoordinateAssigner.Mode.CombinedLinePoint,true);
                coords.run();
            }
            else if (e.getSource() == linePointItem)
            {
                CoordinateAssigner coords = new CoordinateAssigner(false,CoordinateAssigner.Mode.LinePoint,true);
                coords.run();
            }
            else if (e.getSource() == importItem)
            {
                // Both column checks run before any file chooser opens, so a missing column stops
                // the import with an error dialog and nothing else.
                if (reflector.shotTable().column_exists( STRINGS[83] ) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[44],
                        STRINGS[80],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

                ITraceTable table = reflector.model().traceTable();
                if (table.column_exists(STRINGS[35]) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[116],
                        STRINGS[85],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
                
                // A null name means the chooser was cancelled.
                String pickNameA = Tools_Chooser.getFileName();
                if (pickNameA == null)
                    return;

                ValueEntryDialog offsetDialog = new ValueEntryDialog(null, STRINGS[38],
                    STRINGS[1]);

                // The single offset field is cleared on every run, because this dialog is built
                // fresh for each click.
                offsetDialog.setText(0,"");
                offsetDialog.showDialogWithHelp( STRINGS[71]);
                if (offsetDialog.accepted == false)
                    return;

                FloatTraceImport com = new FloatTraceImport();
                {
                    com.fileName = pickNameA;
                    // The file name and offset are set on the action before the session runs it.
                    com.offset = offsetDialog.getValue(0, 0, -10000, 10000);
                }
                reflector.run(com);
            }
            else if (e.getSource() == exportShotsItem)
            {
               // The shot table must contain the required column before a file name is requested.
               if (reflector.shotTable().column_exists(STRINGS[96]) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[43],
                        STRINGS[105],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
               String name = Tools_Chooser.getSaveFileName(STRINGS[125] );
               if (name == null)
                   return;

               ShotPointExport shotAction = new ShotPointExport();
               shotAction.fileName = name;
               // Uses the same column name that doubleTraceValues writes to.
               shotAction.columnName = STRINGS[78];
               reflector.run(shotAction);
            }
            else if (e.getSource() == coordsNoExpandItem)
            {
               // The only coordinate branch that passes false as the last flag.
               CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.Coords,false);
               coords.run();
            }
            else if (e.getSource() == coordsFlagItem)
            {
               CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.Coords,true);
               coords.run();
            }
            else if (e.getSource() == ffidPointCheckItem)
            {
                // This check mode needs the shot-table column tested here; coordsFlagItem has no
                // such check.
                if (reflector.shotTable().column_exists(STRINGS[79]) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[95],
                        STRINGS[73],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
               CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.FFIDPointNumber,true);
               coords.run();
            }
            else if (e.getSource() == ffidCheckItem)
            {
               // Needs columns in both the shot table and the trace table; all three error dialogs
               // share the title STRINGS[73].
               if (reflector.shotTable().column_exists(STRINGS[68]) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[46],
                        STRINGS[73],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }

               ITraceTable table = reflector.model().traceTable();
               if (table.column_exists( STRINGS[82] ) == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[59],
                        STRINGS[73],
                        JOptionPane.ERROR_MESSAGE);
                    return;
                }
               CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.FFID,true);
               coords.run();
            }
            else if (e.getSource() == combinedLinePointCheckItem)
            {
                CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.CombinedLinePoint,true);
                coords.run();
            }
            else if (e.getSource() == linePointCheckItem)
            {
                CoordinateAssigner coords = new CoordinateAssigner(true,CoordinateAssigner.Mode.LinePoint,true);
                coords.run();
            }
            else if (e.getSource() == doubleValuesItem)
            {
                this.doubleTraceValues();
            }
            else if (e.getSource() == synthesizeItem)
            {
                try
                {
                    // Lazy creation; the rethrow sends any constructor failure to the outer catch.
                    if (pickEditor == null)
                    {
                        pickEditor = new ImportPickingDialog();
                    }
                }
                catch (Exception ex)
                {
                    throw ex;
                }

                pickEditor.showDialog();
                // apply runs only when the user accepted, so cancelling leaves the data untouched.
                if (pickEditor.accepted)
                {
                    pickEditor.apply();
                }
            }
            else if (e.getSource() == newRefractionItem)
            {
                // Constructed without keeping a reference; constructing it is all this branch
                // does.
                new ActionRouter();
            }
            else if (e.getSource() == openRefractionItem)
            {
                new RefractionFrame(false);
            }
            else if (e.getSource() == openModelItem)
            {
                // The only showComponent call here whose last argument is true, and it passes the
                // same string as both texts.
                dm.showComponent(ModelComponent.class.getName(), STRINGS[127],
                        STRINGS[127], true);
            }
            else if (e.getSource() == openVelocityItem)
            {
                dm.showComponent(VelocityComponent.class.getName(), STRINGS[86],
                        STRINGS[8], false);
            }
            else if (e.getSource() == viewSetupItem)
            {
                // The shared selectedSetup is set before the component is shown. The four
                // setup-related branches all open SetupComponent and differ only in this value and
                // their texts.
                SharedApplicationData.singleton().selectedSetup = STRINGS[74];
                dm.showComponent(SetupComponent.class.getName(), STRINGS[121],
                        STRINGS[40],
                        false);
            }
            else if (e.getSource() == pickSetupItem)
            {
                SharedApplicationData.singleton().selectedSetup = STRINGS[31];
                dm.showComponent(SetupComponent.class.getName(), STRINGS[94],
                        STRINGS[24],
                        false);
            }
            else if (e.getSource() == viewGatherItem)
            {
                SharedApplicationData.singleton().selectedSetup = STRINGS[21];
                dm.showComponent(SetupComponent.class.getName(), STRINGS[60],
                        STRINGS[91],
                        false);
            }
            else if (e.getSource() == viewTraceItem)
            {
               SharedApplicationData.singleton().selectedSetup = STRINGS[114];
               dm.showComponent(SetupComponent.class.getName(), STRINGS[12],
                        STRINGS[33],
                        false);
            }
            else if (e.getSource() == openTraceTableItem)
            {
                dm.showComponent(TraceTableComponent.class.getName(), STRINGS[32],
                        STRINGS[87],
                        false);
            }
            else if (e.getSource() == openViewSetupItem)
            {
                dm.showComponent(ViewSetupComponent.class.getName(), STRINGS[16],
                        STRINGS[19],
                        false);
            }
            else if (e.getSource() == addColumnItem)
            {
                // Adding a float column is refused with an error when the trace table reports that
                // its memory would need to grow.
                if (reflector.model().traceTable().needToExpandTableMemory( DataType.Float ) == true)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[75],
                        STRINGS[66],
                        JOptionPane.ERROR_MESSAGE );
                    return;
                }
                else
                {
                    pickColumnAdder.showDialog();
                    if (pickColumnAdder.columnAdded)
                    {
                        // Broadcast only when the dialog reports that a column was actually added.
                        Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                    }
                }
            }
            else if (e.getSource() == savePicksItem)
            {
                // Both pick-storage dialogs broadcast PicksChanged only when they report a change,
                // so listeners are not told about unchanged picks.
                pickStoreB.showDialog();
                if (pickStoreB.picksChanged)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }
            else if (e.getSource() == undoPicksItem)
            {
                pickStoreA.showDialog();
                if (pickStoreA.picksChanged)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }
            else if (e.getSource() == clearPicksItem)
            {
                // A shared dialog instance rather than a field of this menu; its picksChanged flag
                // is read right after it closes.
                ColumnPickerDialog.singleton().showDialog(null);
                if (ColumnPickerDialog.singleton().picksChanged)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
            }
            else if (e.getSource() == applyItem)
            {
                // The apply action runs only when the level parameter read at the top of this
                // method matched STRINGS[109]; otherwise a warning is shown.
                if (okApply == false)
                {
                    JOptionPane.showMessageDialog(null, STRINGS[102],
                        STRINGS[25],
                        JOptionPane.WARNING_MESSAGE);
                }
                else
                {
                    pickApplier.run();
                }
            }
            else if (e.getSource() == updateTraceTableItem)
            {
                // Action objects are passed straight to the session's run method with no setup.
                reflector.run(new UpdateTraceTable() );
            }
            else if (e.getSource() == qcItem)
            {
                reflector.run(new QcCheck());
            }
            else if (e.getSource() == qcPicksItem)
            {
                try
                {
                    if (picksEditor == null)
                    {
                        picksEditor = new QcPickingDialog();
                    }
                }
                catch (Exception ex)
                {
                    throw ex;
                }

                // Like the synthesize branch, apply runs only when the dialog was accepted.
                picksEditor.showDialog();
                if (picksEditor.accepted)
                    picksEditor.apply();
            }
            else if (e.getSource() == exportFolderItem)
            {
                // A null directory means the chooser was cancelled, and nothing is exported.
                String name = Tools_Chooser.getDirectory(STRINGS[111] );
                if (name == null)
                    return;

                FolderExport com = new FolderExport();
                com.directory = name;
                reflector.run(com);
            }
            else if (e.getSource() == exportFolderSelectionItem)
            {
                String name = Tools_Chooser.getDirectory(STRINGS[76] );
                if (name == null)
                    return;
                
                FolderSelectionExport com = new FolderSelectionExport();
                // The question is asked only when the session has a selection. Closing the dialog
                // counts as no, and the selection is attached whatever the answer. Without a
                // selection both fields keep whatever the action sets by default.
                if (reflector.selection() != null)
                {
                    int asC = JOptionPane.showConfirmDialog( null, STRINGS[118],
                            "", JOptionPane.YES_NO_OPTION );
                    com.selectionOnly = asC == JOptionPane.YES_OPTION;
                    com.selection = reflector.selection();
                }
                com.directory = name;
                reflector.run( com );
            }
            else if (e.getSource() == exportSyntheticItem)
            {
                try
                {
                    if (synthChooser == null)
                        synthChooser = new ParameterDialog();
                }
                catch (Exception ex)
                {
                   throw ex;
                }
                // The chooser is reused, so it opens again with its earlier state.
                synthChooser.showDialog();
                if (synthChooser.accepted == false)
                   return;

                SyntheticExport com = new SyntheticExport();
                // The two settings read from the dialog become the export's parameters and
                // options.
                com.parameters = synthChooser.firstSetting();
                com.options = synthChooser.secondSetting();
                reflector.run(com);
            }
            else if (e.getSource() == exportSegyItem)
            {
                try
                {
                    if (segyChooser == null)
                        segyChooser = new SegyExportDialog();
                }
                catch (Exception ex)
                {
                   throw ex;
                }
                segyChooser.showDialog();
                if (segyChooser.accepted == false)
                    return;

                SegyExport com = new SegyExport();
                // The dialog's settings field is handed to the export action.
                com.settings = segyChooser.settings;
                reflector.run(com);
            }
            else if (e.getSource() == exportTableItem)
            {
                String name = Tools_Chooser.getSaveFileName(STRINGS[47] );
                if (name == null)
                    return;

                SelectionFileExport com = new SelectionFileExport();
                // Same selection prompt as the text export; both use STRINGS[92].
                if (reflector.selection() != null)
                {
                    int asC = JOptionPane.showConfirmDialog( null, STRINGS[92],
                            "", JOptionPane.YES_NO_OPTION );
                    com.selectionOnly = asC == JOptionPane.YES_OPTION;
                    com.selection = reflector.selection();
                }
                com.fileName = name;
                reflector.run( com );
            }
            else if (e.getSource() == exportTextItem)
            {
                String name = Tools_Chooser.getSaveFileName(STRINGS[9] );
                if (name == null)
                    return;

                TextFileExport com = new TextFileExport();
                if (reflector.selection() != null)
                {
                    int asC = JOptionPane.showConfirmDialog( null, STRINGS[92],
                            "", JOptionPane.YES_NO_OPTION );
                    com.selectionOnly = asC == JOptionPane.YES_OPTION;
                    com.selection = reflector.selection();
                }
                com.fileName = name;
                reflector.run( com );
            }
            
        }
        catch (Exception ex)
        {
            // Catches failures from every branch, including lazy-creation errors rethrown above;
            // they are recorded, and no message is shown from here.
            ExceptionMonitor.add(ex);
        }
	}
}
