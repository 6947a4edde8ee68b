/*
 * Builds the Picking menu and its two submenus on a given menu bar, and handles clicks on their
 * items in one listener. The constructor reads the project's origin and whether it is 3D once, and
 * uses them to decide which optional items exist. addMenuItem registers this object on each item,
 * so every click reaches actionPerformed. actionPerformed compares the event source with the
 * stored item fields and runs the matching branch: open a picker window, show a dialog, or fill an
 * action object and hand it to the project singleton to run. Three helpers write into the trace
 * table directly, and every failure goes to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI;
import com.BrasaLin.Action.Export.Action_ExportBinaryGLI_All;
import com.BrasaLin.Action.Export.Action_ExportGLI;
import com.BrasaLin.Action.Export.Action_ExportGLI_LPI;
import com.BrasaLin.Action.Export.Action_ExportNumPy;
import com.BrasaLin.Action.Export.Action_ExportSeisupMatrix;
import com.BrasaLin.Action.Export.Action_ExportSyntheticBinaryGLI;
import com.BrasaLin.Action.Import.Action_ImportSeisupMatrix;
import com.BrasaLin.Action.QC.Action_UnkillTraces;
import com.BrasaLin.Action.TraceTable.Action_InteractiveTrend;
import com.BrasaLin.Action.TraceTable.Action_PickCount;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_LayerSyn;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_V0PlusKZ;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendDialog_Picks;
import com.BrasaLin.Windows.Refraction.LinearMoveoutTrendDialog_Traces;
import com.BrasaLin.Windows.Segy.ExportSegyNumPyDialog;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Synthetic.ExportSyntheticBinaryGLIDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Serves as the single ActionListener for all items it creates; branches are chosen by object
 * identity, not by item text.
 */
public class Menu_Picking implements ActionListener
{
    // Picking
    protected JMenu m_menu = new JMenu("Picking");
    /**
     * Each item field is assigned in the constructor and compared by reference in actionPerformed;
     * fields for items the constructor does not create stay null.
     */
    protected JMenuItem m_menuItem_SelectOffsetBinSize;
    protected JMenuItem m_menuItem_SimplePickerV2_Standard;
    protected JMenuItem m_menuItem_SimplePickerV2_Offset;
    protected JMenuItem m_menuItem_SimplePickerV2_OffsetProfile;
    protected JMenuItem m_menuItem_SimplePickerV2_OffsetInlineCrossline;
    protected JMenuItem m_menuItem_MultiPanelPicker;
    protected JMenuItem m_menuItem_MultiProfilePanelPicker;
    protected JMenuItem m_menuItem_Offset2DPicker;
    protected JMenuItem m_menuItem_GeneralStacks;

    /**
     * Trend items open linear moveout dialogs; the energy and noise items lead to dialogs that
     * launch jobs.
     */
    protected JMenuItem m_menuItem_Trend;
    protected JMenuItem m_menuItem_Trend_Picks;
    protected JMenuItem m_menuItem_InitialEnergy;
    protected JMenuItem m_menuItem_NoiseLevel;

    protected JMenuItem m_menuItem_UnkillTraces;

    protected JMenuItem m_menuItem_PrepInteractiveTrend;

    protected JMenuItem m_menuItem_PickCount;

    /**
     * The GLI export items each build a different export action; the three text and binary
     * variants offer a polygon limit when the project has one.
     */
    protected JMenuItem m_menuItem_ExportGLI;

    protected JMenuItem m_menuItem_ExportGLI_LPI;
    protected JMenuItem m_menuItem_ExportGLI_Binary;
    protected JMenuItem m_menuItem_ExportGLI_Binary_All;
    protected JMenuItem m_menuItem_ExportGLI_Binary_Synthetic;
    protected JMenuItem m_menuItem_ExportShotToNumPy;

    protected JMenuItem m_menuItem_ExportSeisUP;
    protected JMenuItem m_menuItem_ImportSeisUP;

    /**
     * Submenu for pick I/O; its import and export items differ only in the arguments passed to
     * PickImportWithCoordsDialog.
     */
    protected JMenu m_menuPickIO = new JMenu("Pick import/export");
    protected JMenuItem m_menuItem_ImportCoords;
    protected JMenuItem m_menuItem_ExportCoords_ASCII;
    protected JMenuItem m_menuItem_ExportCoords_Binary;
    protected JMenuItem m_menuItem_ImportFFIDCHAN;
    protected JMenuItem m_menuItem_ExportFFIDCHAN;
    protected JMenuItem m_menuItem_ImportFFIDPOINT;
    protected JMenuItem m_menuItem_ExportFFIDPOINT;
    protected JMenuItem m_menuItem_ImportCombined;
    protected JMenuItem m_menuItem_ExportCombined;
    protected JMenuItem m_menuItem_ImportSeparate;
    protected JMenuItem m_menuItem_ExportSeparate;

    // Pick manipulation
    protected JMenu m_menuPickManipulation = new JMenu("Pick manipulation");
    protected JMenuItem m_menuItem_AddPick;
    protected JMenuItem m_menuItem_CopyPick;
    protected JMenuItem m_menuItem_PickMath;
    protected JMenuItem m_menuItem_ExportPick;
    protected JMenuItem m_menuItem_KillPick;
    protected JMenuItem m_menuItem_KillPickInsideOffset;
    protected JMenuItem m_menuItem_PickMultiply;
    protected JMenuItem m_menuItem_SynV0KZ;
    protected JMenuItem m_menuItem_SynLayers;

    /**
     * These dialogs are created with the menu and reused on every click, so each keeps its state
     * between uses.
     */
    protected AddPickVersionDialog m_pickAddDialog = new AddPickVersionDialog();
    protected TraceColumnExportDialog m_exportDialog = new TraceColumnExportDialog();
    /**
     * The boolean argument is the only difference between the plain kill dialog and the
     * offset-range kill dialog.
     */
    protected PickKillDialog m_killDialog = new PickKillDialog(false);
    protected PickKillDialog m_killOffsetDialog = new PickKillDialog(true);

    /**
     * Created lazily on the first click that needs it and then reused, so later uses start from
     * the last entered values.
     */
    protected ExportSyntheticBinaryGLIDialog m_syntheticGLIDialog;
    protected ExportSegyNumPyDialog m_exportSegyNumPyDialog;

    protected EnergyWindowDialog m_energyDialog;
    /**
     * m_dlg serves v0kz and m_dlg2 serves layers; both are created on first use and kept for later
     * calls.
     */
    MultiTextDialog m_dlg;
    MultiTextDialog m_dlg2;

    /**
     * Created lazily by the noise-level branch and reused afterwards.
     */
    protected NoiseComputationDialog m_noiseDialog;




    /**
     * Builds the menu once at startup; which items appear depends on the project state read here,
     * so items are not added or removed later.
     */
    public Menu_Picking(JMenuBar menuBar)
    {
        try
        {
            // The project must already exist as a singleton, because origin and dimensionality are
            // read from it before any item is added.
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // A missing Origin entry yields "Error", which never equals "SEGY", so such a project
            // is treated as non-SEG-Y.
            String origin = project.information().string_get("Origin", "Error");
            boolean isSegy = origin.equalsIgnoreCase("SEGY");
            boolean is3D = project.dim3D();

            // The menu is attached to the bar before it is filled; if a later step throws, the
            // catch leaves a partly filled menu in place.
            menuBar.add(m_menu);

            m_menuItem_SelectOffsetBinSize = addMenuItem(m_menu, "Select offset bin size for all offset-plane picker windows");
            m_menu.addSeparator();

            m_menuItem_SimplePickerV2_Standard = addMenuItem(m_menu, "New picker window - shot/receiver/bin plane");
            m_menuItem_SimplePickerV2_Offset = addMenuItem(m_menu, "New picker window - offset plane (works best with 2D)");
            // The two 2D-profile and inline/crossline picker items exist only for 3D projects; in
            // 2D their fields stay null and never match an event source.
            if (is3D)
            {
                m_menuItem_SimplePickerV2_OffsetProfile = addMenuItem(m_menu, "New picker window - offset plane using 2D profiles");
                m_menuItem_SimplePickerV2_OffsetInlineCrossline = addMenuItem(m_menu, "New picker window - offset plane using inlines/crosslines");
            }
            m_menu.addSeparator();

            m_menuItem_MultiPanelPicker = addMenuItem(m_menu, "New picker window - Multi-panel display (shot plane only!)");
            m_menuItem_MultiProfilePanelPicker = addMenuItem(m_menu, "New picker window - Multi-panel profile display (offset plane) ");
            m_menu.addSeparator();

            m_menuItem_PrepInteractiveTrend = addMenuItem(m_menu, "Prepare interactive moveout trend data");
            m_menu.addSeparator();

            m_menuItem_Trend = addMenuItem(m_menu, "Define linear moveout trend using traces");
            m_menuItem_Trend_Picks = addMenuItem(m_menu, "Define linear moveout trend using picks");
            m_menu.addSeparator();

            m_menuItem_GeneralStacks = addMenuItem(m_menu, "General shot/receiver stacks");
            m_menu.addSeparator();

            // The submenu is added as one entry of the main menu, so its items appear one level
            // down; they are still wired to this listener by addMenuItem.
            m_menu.add(m_menuPickIO);

            m_menuItem_ImportCoords = addMenuItem(m_menuPickIO, "Import picks using coordinates - ASCII format");
            m_menuItem_ExportCoords_ASCII = addMenuItem(m_menuPickIO, "Export picks using coordinates - ASCII format");
            m_menuItem_ExportCoords_Binary = addMenuItem(m_menuPickIO, "Export picks using coordinates - Binary format");

            m_menuPickIO.addSeparator();

            m_menuItem_ImportFFIDCHAN = addMenuItem(m_menuPickIO, "Import picks using FFID/Channel");
            m_menuItem_ExportFFIDCHAN = addMenuItem(m_menuPickIO, "Export picks using FFID/Channel");

            m_menuPickIO.addSeparator();
            m_menuItem_ImportFFIDPOINT = addMenuItem(m_menuPickIO, "Import picks using FFID/Receiver PointNumber");
            m_menuItem_ExportFFIDPOINT = addMenuItem(m_menuPickIO, "Export picks using FFID/Receiver PointNumber");

            m_menuPickIO.addSeparator();
            // Only the import item is created for combined Line/Point numbering; the export field
            // is not assigned here.
            m_menuItem_ImportCombined = addMenuItem(m_menuPickIO, "Import picks using combined LineNumber/PointNumber");

            m_menuPickIO.addSeparator();
            m_menuItem_ImportSeparate = addMenuItem(m_menuPickIO, "Import picks using separate LineNumber/PointNumber");
            m_menuItem_ExportSeparate = addMenuItem(m_menuPickIO, "Export picks using separate LineNumber/PointNumber");


            // Pick manipulation items are created here; the multiply field among them is not
            // assigned here.
            m_menu.add(m_menuPickManipulation);

            m_menuItem_AddPick = addMenuItem(m_menuPickManipulation, "Add first break pick version");
            m_menuItem_CopyPick = addMenuItem(m_menuPickManipulation, "Copy first break picks");
            m_menuItem_PickMath = addMenuItem(m_menuPickManipulation, "Simple first break pick math");
            m_menuItem_ExportPick = addMenuItem(m_menuPickManipulation, "Export first break picks");

            m_menuItem_KillPick = addMenuItem(m_menuPickManipulation, "Kill first break picks");
            m_menuItem_KillPickInsideOffset = addMenuItem(m_menuPickManipulation, "Kill first break picks inside offset range");

            m_menuPickManipulation.addSeparator();

            m_menuItem_SynV0KZ = addMenuItem(m_menuPickManipulation, "Synthetic first break picks - V0 + K Z");
            m_menuItem_SynLayers = addMenuItem(m_menuPickManipulation, "Synthetic first break picks - Flat refractors");

            m_menu.addSeparator();


            m_menuItem_PickCount = addMenuItem(m_menu, "Compute fold, pick counts, offset ranges for the shots and receivers");
            m_menuItem_NoiseLevel = addMenuItem(m_menu, "Compute shot/receiver noise levels, kill noisy traces");

            m_menuItem_UnkillTraces = addMenuItem(m_menu, "Un-kill all traces");

            m_menuItem_ExportGLI = addMenuItem(m_menu, "Export GLI");
            m_menuItem_ExportGLI_LPI = addMenuItem(m_menu, "Export GLI - use Line/Point/Index");
            m_menuItem_ExportGLI_Binary = addMenuItem(m_menu, "Export GLI - use custom binary format");
            m_menuItem_ExportGLI_Binary_All = addMenuItem(m_menu, "Export GLI - use custom binary format - ALL PROJECTS");
            m_menuItem_ExportGLI_Binary_Synthetic = addMenuItem(m_menu, "Export synthetic GLI - use custom binary format");

            m_menu.addSeparator();

            m_menuItem_ExportShotToNumPy = addMenuItem(m_menu, "Export shot w/ picks/trace data to numPy array");



            // SeisUP pick file import and export appear only when the project origin is SEG-Y,
            // matching the SSPN-based checks in their branches.
            if (isSegy)
            {
                m_menu.addSeparator();
                m_menuItem_ExportSeisUP = addMenuItem(m_menu, "Export SeisUP pick file");
                m_menuItem_ImportSeisUP = addMenuItem(m_menu, "Import SeisUP pick file");
            }
        }
        catch (Exception ex)
        {
            // Any failure while building is recorded and swallowed, so the application keeps
            // running with whatever items were added.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Creates an item with the given text, appends it to the menu and registers this object as its
     * listener, so its clicks reach actionPerformed; returns null if any step fails.
     */
    protected JMenuItem addMenuItem(JMenu menu, String text)
    {
        try
        {
            JMenuItem mi = new JMenuItem(text);
            menu.add(mi);
            // Without this registration the item would appear but clicks would do nothing, since
            // the dispatch lives in actionPerformed.
            mi.addActionListener(this);
            return mi;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Doubles every non-negative value in the FBP_User column of the trace table in place, then
     * saves. Negative values, such as -1, are left as they are, while 12.5 becomes 25.
     */
    protected void multiplyByFactor()
    {
        try
        {
            ITraceTable traceTable = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();

            // Returns without a message when the project has no FBP_User column, so the table is
            // untouched.
            if (!traceTable.column_exists("FBP_User")) return;

            // The column index is looked up once so the loop can read and write by index on every
            // row.
            int index = traceTable.column_indexOfColumn("FBP_User");

            float pick;
            // Rows are addressed by long index, so the loop covers tables with more rows than an
            // int can count.
            for (long n = 0; n < traceTable.rowCount(); n++)
            {
                pick = traceTable.getFloat(n, index);
                // The test keeps negative entries unchanged; only zero and positive picks are
                // rewritten, and zero stays zero.
                if (pick >= 0) traceTable.putFloat(n, index, 2.f * pick);

                // Prints progress to standard output at rows 0, 200000, 400000 and so on.
                if (n % 200000 == 0) System.out.println("n = " + n); 
            }

            // Saved once after the loop, so values written in the loop are persisted together.
            traceTable.saveCurrentSection();
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Replaces user picks with synthetics from a velocity that grows linearly with depth. The user
     * confirms, enters three values, and a scanner built from them runs over the whole trace
     * table.
     */
    protected void v0kz()
    {
        try
        {
            // The dialog offers OK and Cancel; OK_OPTION and YES_OPTION share the value 0 in
            // JOptionPane, so pressing OK passes the next test and anything else returns.
            int res = JOptionPane.showConfirmDialog(null, "This will overwrite user picks with synthetics!!!", "Confirm overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.YES_OPTION) return;

            if (m_dlg == null)
            {
                // Created once; since no defaults are set afterwards, each later call shows the
                // values entered last time.
                m_dlg = new MultiTextDialog(null, "V0 + kz", "V0", "Depth", "Vel at depth");
            }
            m_dlg.showDialog();
            if (!m_dlg.OK) return;

            // Fields are read in order because the bounds for the third field are computed from
            // v0; reading it before v0 would not be possible.
            double v0 = m_dlg.getDouble(0, 3000, 500f, 10000);
            double depth = m_dlg.getDouble(1, 500, 100f, 2000);
            double v1 = m_dlg.getDouble(2, v0 + 100, v0 + 50, 30000);

            // Gradient as velocity gain per unit depth. Example: V0 3000, depth 500, velocity at
            // depth 4000 gives k = (4000 - 3000) / 500 = 2.
            double k = (v1 - v0)/depth;

            // The scanner receives only K and V0; the depth value is used only to compute K.
            TraceTable_Scanner_V0PlusKZ scanner = new TraceTable_Scanner_V0PlusKZ();
            scanner.K = k;
            scanner.V0 = v0;

            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            // Runs the scanner over the current trace table with a null second argument; the
            // finish message appears after scan returns.
            scanner.scan(table, null);

            JOptionPane.showMessageDialog(null, "Finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Replaces user picks with synthetics for a three-velocity flat-layer model entered in a
     * five-field dialog, after the user confirms the overwrite.
     */
    protected void layers()
    {
        try
        {
            // As in v0kz, pressing OK yields 0, which equals YES_OPTION, so only OK continues.
            int res = JOptionPane.showConfirmDialog(null, "This will overwrite user picks with synthetics!!!", "Confirm overwrite", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if (res != JOptionPane.YES_OPTION) return;

            if (m_dlg2 == null)
            {
                m_dlg2 = new MultiTextDialog(null, "Flat layers", "V0", "Z1", "V1", "Z2", "V2");
            }
            // Defaults are written on every call, so unlike v0kz, values entered last time are
            // reset to these each time the dialog opens.
            m_dlg2.setText(0, "3000");
            m_dlg2.setText(1, "600");
            m_dlg2.setText(2, "6000");
            m_dlg2.setText(3, "0");
            m_dlg2.setText(4, "9000");

            m_dlg2.showDialog();
            if (!m_dlg2.OK) return;

            // Each later field's bounds come from earlier values, so the order of reads matters.
            // With Z1 = 600, the numbers for Z2 are 200, -4400 and 550, each derived from Z1.
            double v0 = m_dlg2.getDouble(0, 3000, 500f, 10000);
            double z1 = m_dlg2.getDouble(1, 100, -100, 100000);
            double v1 = m_dlg2.getDouble(2, v0 + 100, v0 + 50, 30000);
            double z2 = m_dlg2.getDouble(3, z1 - 400, z1 - 5000, z1 - 50);
            double v2 = m_dlg2.getDouble(4, v1 + 100, v1 + 50, 30000);

            TraceTable_Scanner_LayerSyn scanner = new TraceTable_Scanner_LayerSyn();
            // Velocities fill slots 0 to 2 of V, while depths fill only slots 1 and 2 of Z; slot 0
            // of Z is not set here.
            scanner.V[0] = v0;
            scanner.V[1] = v1;
            scanner.V[2] = v2;
            scanner.Z[1] = z1;
            scanner.Z[2] = z2;


            ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
            scanner.scan(table, null);

            JOptionPane.showMessageDialog(null, "Finished", "Finished", JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }




    /**
     * Dispatches a click by comparing the event source with each stored item; most branches return
     * as soon as they finish, and the whole body is guarded by one catch.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            RefractionStaticsProject project = RefractionStaticsProject.singleton();
            // Origin is re-read on each click, so the SEG-Y test used by the pick export branch
            // reflects the project state at click time.
            String origin = project.information().string_get("Origin", "Error");
            boolean isSegy = origin.equalsIgnoreCase("SEGY");

            // The component manager opens picker and stack windows by class name in the branches
            // below.
            IComponentManager cm = SharedApplicationData.singleton().getComponentManager();

            // Collects binning parameters, prepares trend data in the project, then runs the
            // interactive trend action; preparation must come before the action.
            if (e.getSource() == m_menuItem_PrepInteractiveTrend)
            {
                MultiTextDialog dlg = new MultiTextDialog(null, "Interactive trend parameters", "Spatial binning size (ft/m)", "Offset binning size (ft/m)", "Maximum allowed offset");
                dlg.setText(0, "5000");
                dlg.setText(1, "1000");
                dlg.setText(2, "30000");

                dlg.showDialog("Apply");
                if (!dlg.OK) return;

                double grid = dlg.getDouble(0, 5000, 500f, 20000);
                double offbin = dlg.getDouble(1, 1000, 100f, 10000);
                double maxoff = dlg.getDouble(2, 30000, 2000f, 100000);

                // The argument order is grid, maximum offset, offset bin, which differs from the
                // dialog field order of grid, offset bin, maximum offset.
                project.prepInteractiveMoveoutTrend(grid, maxoff, offbin);

                project.executeSingleAction(new Action_InteractiveTrend());

                return;
            }

            if (e.getSource() == m_menuItem_SynLayers)
            {
                layers();
                return;
            }

            if (e.getSource() == m_menuItem_SynV0KZ)
            {
                v0kz();
                return;
            }

            if (e.getSource() == m_menuItem_SelectOffsetBinSize)
            {
                project.selectOffsetBinSize();
                return;
            }

            // All five import items open the same dialog with false as the first argument; they
            // differ only in the MethodIO key used to match picks to traces.
            if (e.getSource() == m_menuItem_ImportFFIDPOINT)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(false, PickImportWithCoordsDialog.MethodIO.FFIDPointNumber, true);
                dlg.showDialog();
                return;
            }

            if (e.getSource() == m_menuItem_ImportFFIDCHAN)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(false, PickImportWithCoordsDialog.MethodIO.FFID, true);
                dlg.showDialog();
                return;
            }

            if (e.getSource() == m_menuItem_ImportCoords)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(false, PickImportWithCoordsDialog.MethodIO.Coords, true);
                dlg.showDialog();
                return;
            }

            if (e.getSource() == m_menuItem_ImportCombined)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(false, PickImportWithCoordsDialog.MethodIO.CombinedLinePoint, true);
                dlg.showDialog();
                return;
            }

            if (e.getSource() == m_menuItem_ImportSeparate)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(false, PickImportWithCoordsDialog.MethodIO.LinePoint, true);
                dlg.showDialog();
                return;
            }

            // SeisUP import needs an SSPN column in the shot table and a Channel column in the
            // trace table; both are checked before the file chooser opens.
            if (e.getSource() == m_menuItem_ImportSeisUP)
            {
                if (!project.shotTable().column_exists("SSPN"))
                {
                    JOptionPane.showMessageDialog(null, "Shot table must have SSPN column", "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                if (!project.traceTableWrapper().traceTable().column_exists("Channel"))
                {
                    JOptionPane.showMessageDialog(null, "Trace table must have Channel column", "Cannot import picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                String fileName = Tools_Chooser.getFileName();
                // A null name means the chooser was cancelled, so nothing is imported.
                if (fileName == null) return;

                MultiTextDialog dlg = new MultiTextDialog(null, "Pick shift", "Pick shift in milliseconds");
                dlg.setText(0, "0");
                dlg.showDialog("OK");
                if (!dlg.OK) return;

                Action_ImportSeisupMatrix action = new Action_ImportSeisupMatrix();
                action.FileName = fileName;
                // The pick shift is entered in milliseconds and defaults to 0, so OK with the
                // default imports picks unchanged in time.
                action.Shift = dlg.getDouble(0, 0, -10000, 10000);

                project.executeSingleAction(action);
                return;
            }

            // SeisUP export checks only for SSPN and always writes the FBP_User column.
            if (e.getSource() == m_menuItem_ExportSeisUP)
            {
                if (!project.shotTable().column_exists("SSPN"))
                {
                    JOptionPane.showMessageDialog(null, "Shot table must have SSPN column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                String fileName = Tools_Chooser.getSaveFileName("txt");
                if (fileName == null) return;

                Action_ExportSeisupMatrix action = new Action_ExportSeisupMatrix();
                action.FileName = fileName;
                action.TraceColumnName = "FBP_User";

                project.executeSingleAction(action);
                return;
            }

            // Coordinate exports pass true first; the binary item passes false as the third
            // argument, and the ASCII item passes true.
            if (e.getSource() == m_menuItem_ExportCoords_Binary)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.Coords, false);
                dlg.showDialog();
                return;
            }
            if (e.getSource() == m_menuItem_ExportCoords_ASCII)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.Coords, true);
                dlg.showDialog();
                return;
            }
            // FFID-based exports check for the shot table's FFID column before opening the dialog;
            // FFID/channel also needs the trace table's Channel column.
            if (e.getSource() == m_menuItem_ExportFFIDPOINT)
            {
                if (!project.shotTable().column_exists("FFID"))
                {
                    JOptionPane.showMessageDialog(null, "Shot table must have FFID column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.FFIDPointNumber, true);
                dlg.showDialog();
                return;
            }
            if (e.getSource() == m_menuItem_ExportFFIDCHAN)
            {
                if (!project.shotTable().column_exists("FFID"))
                {
                    JOptionPane.showMessageDialog(null, "Shot table must have FFID column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!project.traceTableWrapper().traceTable().column_exists("Channel"))
                {
                    JOptionPane.showMessageDialog(null, "Trace table must have Channel column", "Cannot export picks", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.FFID, true);
                dlg.showDialog();
                return;
            }
            if (e.getSource() == m_menuItem_ExportCombined)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.CombinedLinePoint, true);
                dlg.showDialog();
                return;
            }
            if (e.getSource() == m_menuItem_ExportSeparate)
            {
                PickImportWithCoordsDialog dlg = new PickImportWithCoordsDialog(true, PickImportWithCoordsDialog.MethodIO.LinePoint, true);
                dlg.showDialog();
                return;
            }
            if (e.getSource() == m_menuItem_PickMultiply)
            {
                multiplyByFactor();
                return;
            }

            // The energy dialog is created once and reused; the job launches only when the user
            // confirms with OK.
            if (e.getSource() == m_menuItem_InitialEnergy)
            {
                if (m_energyDialog == null) m_energyDialog = new EnergyWindowDialog();
                m_energyDialog.showDialog();
                if (m_energyDialog.OK) m_energyDialog.launchJob();
                return;
            }
            if (e.getSource() == m_menuItem_Trend_Picks)
            {
                // Only the dialog constructor runs here; the reference is not kept after the
                // branch returns.
                LinearMoveoutTrendDialog_Picks dlg = new LinearMoveoutTrendDialog_Picks();
                return;
            }
            if (e.getSource() == m_menuItem_Trend)
            {
                LinearMoveoutTrendDialog_Traces dlg = new LinearMoveoutTrendDialog_Traces(false);
                return;
            }
            if (e.getSource() == m_menuItem_GeneralStacks)
            {
                // General stacks are opened with true as the last showComponent argument, while
                // all picker windows below pass false.
                cm.showComponent(SolutionsStackWidget_General.class.getName(), "General shot/receiver stacks", "General shot/receiver stacks", true);
                return;
            }

            if (e.getSource() == m_menuItem_Offset2DPicker)
            {
                cm.showComponent(Offset2DPickWidget.class.getName(), "2D Offset Picker", "2D Offset Picker", false);
                return;
            }

            // The four picker items share BasicPickWidget_V2; each stores its mode string in
            // shared application data before showComponent, so this assignment must come first.
            if (e.getSource() == m_menuItem_SimplePickerV2_OffsetInlineCrossline)
            {
                SharedApplicationData.singleton().SharedString = "OffsetInlineCrossline";
                cm.showComponent(BasicPickWidget_V2.class.getName(), "I/C Picker", "Offset plane picker using inlines/crosslines", false);
                return;
            }

            if (e.getSource() == m_menuItem_SimplePickerV2_OffsetProfile)
            {
                SharedApplicationData.singleton().SharedString = "OffsetProfile";
                cm.showComponent(BasicPickWidget_V2.class.getName(), "Profile Picker", "Offset plane picker using 2D profiles", false);
                return;
            }

            if (e.getSource() == m_menuItem_SimplePickerV2_Offset)
            {
                SharedApplicationData.singleton().SharedString = "Offset";
                cm.showComponent(BasicPickWidget_V2.class.getName(), "Offset Picker", "Offset Picker", false);
                return;
            }

            if (e.getSource() == m_menuItem_SimplePickerV2_Standard)
            {
                SharedApplicationData.singleton().SharedString = "Standard";
                cm.showComponent(BasicPickWidget_V2.class.getName(), "Picker", "Picker", false);
                return;
            }

            if (e.getSource() == m_menuItem_MultiPanelPicker)
            {
                cm.showComponent(BasicPickWidget_MultiplePanel.class.getName(), "MultiPicker", "MultiPicker", false);
                return;
            }

            if (e.getSource() == m_menuItem_MultiProfilePanelPicker)
            {
                cm.showComponent(BasicPickWidget_MultipleProfilePanel.class.getName(), "MultiProfilePicker", "MultiProfilePicker", false);
                return;
            }

            // Adding a pick version adds a float column, so the branch first asks the trace table
            // whether more memory would be needed and stops with an error if so.
            if (e.getSource() == m_menuItem_AddPick)
            {
                ITraceTable traceTable = project.traceTableWrapper().traceTable();
                if (traceTable.needToExpandTableMemory(DataType.Float))
                {
                    JOptionPane.showMessageDialog(null, "Unable to add column to trace table", "Cannot add pick version", JOptionPane.ERROR_MESSAGE);
                    return;
                }

                m_pickAddDialog.showDialog();
                if (m_pickAddDialog.OK)
                {
                    // Listeners are told only after the dialog closes with OK; a cancelled dialog
                    // broadcasts nothing.
                    Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
                }

                return;
            }

            // Kill, copy and math branches each broadcast PicksChanged only when their dialog
            // reports OK.
            if (e.getSource() == m_menuItem_KillPickInsideOffset)
            {
                m_killOffsetDialog.showDialog();
                if (m_killOffsetDialog.OK)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;

            }

            if (e.getSource() == m_menuItem_KillPick)
            {
                m_killDialog.showDialog();
                if (m_killDialog.OK)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            }

            if (e.getSource() == m_menuItem_CopyPick)
            {
                // Copy and math dialogs are singletons, so their settings persist across clicks
                // and across any other code that shows them.
                PickCopyDialog.singleton().showDialog(null);
                if (PickCopyDialog.singleton().OK)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            }

            if (e.getSource() == m_menuItem_PickMath)
            {
                PickSimpleMathDialog.singleton().showDialog(null);
                if (PickSimpleMathDialog.singleton().OK)
                {
                    Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
                }
                return;
            }

            // Pick export through the column export dialog works only for SEG-Y origin; other
            // projects get a warning.
            if (e.getSource() == m_menuItem_ExportPick)
            {
                if (!isSegy)
                {
                    JOptionPane.showMessageDialog(null, "Only works for SEG-Y projects", "Cannot export", JOptionPane.WARNING_MESSAGE);
                    return;
                }

                m_exportDialog.showDialog();
                return;
            }


            // Pick counts and unkilling run as single project actions with no dialog.
            if (e.getSource() == m_menuItem_PickCount)
            {
                project.executeSingleAction(new Action_PickCount());
                return;
            }

            if (e.getSource() == m_menuItem_UnkillTraces)
            {
                project.executeSingleAction(new Action_UnkillTraces());
                return;
            }

            // From here on, branches do not return after finishing; later tests compare against
            // other item objects, so a click still runs one branch.
            if (e.getSource() == m_menuItem_NoiseLevel)
            {
                if (m_noiseDialog == null) m_noiseDialog = new NoiseComputationDialog();
                m_noiseDialog.showDialog();
                if (m_noiseDialog.OK) m_noiseDialog.launchJob();
            }

            // Exports binary GLI for all projects under a chosen top-level directory; cancelling
            // the chooser returns before the action is built.
            if (e.getSource() == m_menuItem_ExportGLI_Binary_All)
            {
                String fileName = Tools_Chooser.getDirectory("Top level directory for export");
                if (fileName == null) return;

                Action_ExportBinaryGLI_All action = new Action_ExportBinaryGLI_All();
                action.OutputPath = fileName;

                project.executeSingleAction(action);
            }

            if (e.getSource() == m_menuItem_ExportGLI_Binary)
            {
                String fileName = Tools_Chooser.getDirectory("Binary pick files  export");
                if (fileName == null) return;

                Action_ExportBinaryGLI action = new Action_ExportBinaryGLI();

                // The polygon prompt appears only when the project has a polygon; its answer sets
                // ApplyPolygon, while the polygon itself is assigned either way.
                if (project.polygon() != null)
                {
                    int res = JOptionPane.showConfirmDialog(null, "Apply polygon limit", "", JOptionPane.YES_NO_OPTION);
                    action.ApplyPolygon = (res == JOptionPane.YES_OPTION);
                    action.Polygon = project.polygon();
                }

                action.OutputPath = fileName;

                project.executeSingleAction(action);
            }

            if (e.getSource() == m_menuItem_ExportGLI_Binary_Synthetic)
            {
                // The synthetic GLI dialog is created once; the action takes its output path and
                // parameter tree only after OK.
                if (m_syntheticGLIDialog == null) m_syntheticGLIDialog = new ExportSyntheticBinaryGLIDialog();
                m_syntheticGLIDialog.showDialog();
                if (!m_syntheticGLIDialog.OK) return;

                Action_ExportSyntheticBinaryGLI action = new Action_ExportSyntheticBinaryGLI();
                action.OutputPath = m_syntheticGLIDialog.outputPath();
                action.ParamTree = m_syntheticGLIDialog.paramTree();
                project.executeSingleAction(action);
            }

            if (e.getSource() == m_menuItem_ExportShotToNumPy)
            {
                // The NumPy export dialog is reused; only its OutputPath is passed to the action.
                if (m_exportSegyNumPyDialog == null) m_exportSegyNumPyDialog = new ExportSegyNumPyDialog();
                m_exportSegyNumPyDialog.showDialog();
                if (!m_exportSegyNumPyDialog.OK) return;

                Action_ExportNumPy action = new Action_ExportNumPy();
                action.OutputPath = m_exportSegyNumPyDialog.OutputPath; 
                project.executeSingleAction(action);
            }

            // LPI export writes one text file chosen by the user and offers the same polygon limit
            // as the binary export.
            if (e.getSource() == m_menuItem_ExportGLI_LPI)
            {
                String fileName = Tools_Chooser.getSaveFileName("txt");
                if (fileName == null) return;

                Action_ExportGLI_LPI action = new Action_ExportGLI_LPI();

                if (project.polygon() != null)
                {
                    int res = JOptionPane.showConfirmDialog(null, "Apply polygon limit", "", JOptionPane.YES_NO_OPTION);
                    action.ApplyPolygon = (res == JOptionPane.YES_OPTION);
                    action.Polygon = project.polygon();
                }

                action.FileName = fileName;
                project.executeSingleAction(action);
            }

            // Plain GLI export asks for a .gli file name, then runs the same polygon prompt before
            // the action.
            if (e.getSource() == m_menuItem_ExportGLI)
            {
                String fileName = Tools_Chooser.getSaveFileName("gli");
                if (fileName == null) return;

                Action_ExportGLI action = new Action_ExportGLI();

                if (project.polygon() != null)
                {
                    int res = JOptionPane.showConfirmDialog(null, "Apply polygon limit", "", JOptionPane.YES_NO_OPTION);
                    action.ApplyPolygon = (res == JOptionPane.YES_OPTION);
                    action.Polygon = project.polygon();
                }

                action.FileName = fileName;
                project.executeSingleAction(action);
            }
        }
        catch (Exception ex)
        {
            // Exceptions from any branch, including those thrown by dialogs or actions, are
            // recorded here and do not reach the Swing event thread.
            ExceptionMonitor.add(ex);
        }
    }

}
