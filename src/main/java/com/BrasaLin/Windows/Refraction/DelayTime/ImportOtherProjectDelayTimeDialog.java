/*
 * A modal Swing dialog that copies delay-time results from another statics project version into
 * the current project. When showDialog opens it, the project list is filled, which loads that
 * project's versions, which in turn checks the chosen version's geometry.db and
 * DelayTime/Branch.xml. Import reads the other version's Shot and Receiver tables and fills the
 * velocity column and each branch's columns in the current tables. Rows are matched either by
 * LineNumber/PointNumber/PointIndex or by Easting/Northing distance, and each column is written to
 * the current geometry database. It then drops branch columns above the imported branch count,
 * reloads project data and broadcasts change messages. Combo changes and any button click re-run
 * the check, so the Import button's enabled state follows the latest check.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.JDBC.Tools_JDBC;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

// use two dropdown boxes to select another geometry project and version
// verify that it has delay time info and can be used
// interpolate the data into destination version
// write data to database, adding columns that don't already exist
public class ImportOtherProjectDelayTimeDialog
        extends JDialog
        implements GenericObjectListener.Listener, ActionListener, ItemListener {

    protected JButton m_btnCancel = new JButton("Close");
    /**
     * Enabled or disabled by checkOtherVersion; a click runs importDT after actionPerformed has
     * re-run that check.
     */
    protected JButton m_btnInterpolate = new JButton("Import");

    /**
     * Holds project folder names under the statics project path, minus the current project; a
     * selection change reaches handleGenericObjectListener, which reloads the version list.
     */
    protected ComboStringListWrapper m_cmbOtherProject = new ComboStringListWrapper();
    /**
     * Holds the version subfolder names of the chosen project; a selection change re-runs
     * checkOtherVersion.
     */
    protected ComboStringListWrapper m_cmbOtherVersion = new ComboStringListWrapper();

    /**
     * Makes the four interpolation radio buttons mutually exclusive; the constructor starts with
     * the nearest-value option selected.
     */
    protected ButtonGroup m_group = new ButtonGroup();
    /**
     * In this mode rows are matched by the exact integer triple and no distances are computed; it
     * is also the only mode that enables the coordinate-update checkbox.
     */
    protected JRadioButton m_radLPI = new JRadioButton("Use LineNumber/PointNumber/PointIndex");
    /**
     * The nearest live source row by squared distance supplies the value, so the radius field is
     * disabled while this is selected.
     */
    protected JRadioButton m_radUseNearest = new JRadioButton("Use the value of the nearest shot or receiver");
    /**
     * Each live source row gets weight rad²/(rad²+d²), where d is its distance from the
     * destination point.
     */
    protected JRadioButton m_radInverseSquare = new JRadioButton("Use inverse-square interpolation");
    /**
     * Each live source row gets weight rad⁴/(rad⁴+d⁴), which falls off faster than the
     * inverse-square weight beyond the radius.
     */
    protected JRadioButton m_radInverseFourth = new JRadioButton("Use inverse-fourth interpolation");

    /**
     * Read again for every column interpolated, through Tools_Widget.extractDouble with 1000, 10
     * and 100000 passed alongside the field.
     */
    protected JTextField m_txtRadius = new JTextField("1000");

    /**
     * Shows the result of checkOtherVersion, in blue when the version is usable and in red
     * otherwise.
     */
    protected JLabel m_lblStatus = new JLabel("", SwingConstants.CENTER);
    /**
     * Shows the table and column currently being imported.
     */
    protected JLabel m_lblProgress = new JLabel("Import progress", SwingConstants.CENTER);

    protected boolean m_convertedWaveOptions = false; // when true, show the delay time analysis option
    /**
     * When selected in LPI mode, Easting and Northing are copied from the matched source rows
     * before the delay-time columns.
     */
    protected JCheckBox m_chkUpdateCoords = new JCheckBox("Update coordinates");

    /**
     * Added to the layout and preselected only when the dialog is built with converted-wave
     * options.
     */
    protected JCheckBox m_chkDelayTimeAnalysis = new JCheckBox("Launch receiver delay time analysis after importing data");

    /**
     * Builds the whole layout up front; the lists stay empty until showDialog fills them.
     */
    public ImportOtherProjectDelayTimeDialog(boolean convertedWaveOptions) {
        try {

            // Stored so importDT can later decide whether the analysis checkbox applies.
            m_convertedWaveOptions = convertedWaveOptions;
            if (m_convertedWaveOptions) {
                setTitle("Converted wave delay time");
            }
            else {
                setTitle("Import delay time info");
            }
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            GridLayoutWidget otherGrid = main.createGridLayoutWidget(0, "Select other project, version, and column", 0);
            int row = 0;

            // Post-increment places the project combo, version combo and status label on
            // consecutive grid rows starting at zero.
            otherGrid.addSimple(row++, new JLabel("Select other project"), m_cmbOtherProject);
            otherGrid.addSimple(row++, new JLabel("Select version"), m_cmbOtherVersion);
            otherGrid.addSimple(row++, new JLabel("  "), m_lblStatus);

            // Both combos report to this dialog, and handleGenericObjectListener tells them apart
            // by comparing the sender object.
            m_cmbOtherProject.listener().addListener(this);
            m_cmbOtherVersion.listener().addListener(this);

            LinearLayoutWidget sub = main.createVertical(row, "Interpolation method", 0);
            sub.addComponent(m_radLPI, 0);
            sub.addComponent(m_radUseNearest, 0);
            sub.addComponent(m_radInverseSquare, 0);
            sub.addComponent(m_radInverseFourth, 0);
            sub.addHorzPair(new JLabel("Smoothing radius (ft/m)"), 0, m_txtRadius, 5);
            m_group.add(m_radLPI);
            m_group.add(m_radUseNearest);
            m_group.add(m_radInverseSquare);
            m_group.add(m_radInverseFourth);
            // Radio clicks arrive in actionPerformed, which re-syncs the radius field and the
            // coordinate checkbox.
            m_radLPI.addActionListener(this);
            m_radUseNearest.addActionListener(this);
            m_radInverseSquare.addActionListener(this);
            m_radInverseFourth.addActionListener(this);
            // With the nearest option selected first, the next two lines leave the radius field
            // and the coordinate checkbox disabled; actionPerformed applies the same two rules
            // after every click.
            m_radUseNearest.setSelected(true);
            m_txtRadius.setEnabled(! m_radUseNearest.isSelected());
            m_chkUpdateCoords.setEnabled(m_radLPI.isSelected());
            main.addComponent(m_chkUpdateCoords, 0);

            main.addComponent(m_lblProgress, 0);

            if (m_convertedWaveOptions) {
                m_chkDelayTimeAnalysis.setSelected(true);
                main.addComponent(m_chkDelayTimeAnalysis, 0);
            }

            LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            bottom.addStretch(10);
            bottom.addComponent(m_btnInterpolate, 0);
            bottom.addComponent(m_btnCancel, 0);
            bottom.addStretch(10);
            m_btnInterpolate.addActionListener(this);
            m_btnCancel.addActionListener(this);

            getContentPane().add(main, BorderLayout.CENTER);
            getContentPane().add(bottom, BorderLayout.SOUTH);

            // Application-modal, so a setVisible(true) call blocks other application windows until
            // this dialog is hidden or disposed.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            // The window close box only hides the dialog, while the Close and Import paths call
            // dispose.
            setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);

            pack();
            // The packed size is widened by 200 pixels so long project and version names in the
            // combos have room.
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);
        }
        catch (Exception error) {
            // An exception here is logged and swallowed, so the dialog can end up with part of its
            // layout built.
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Returns the current project's geometry database, the destination for added columns and
     * written values; returns null if the project lookup throws.
     */
    protected IDatabaseConnection database() {
        try {
        	// TODO: Expose IDatabaseConnection through Virtual Method to each application
            return RefractionStaticsProject.singleton().geometryDatabase();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Project changes cascade into a version reload, which itself ends by validating; version
     * changes validate directly.
     */
    public void handleGenericObjectListener(Object sender, Object data) {
        try {

            if (sender == m_cmbOtherProject) {
                reloadVersions();
            }
            else if (sender == m_cmbOtherVersion) {
                checkOtherVersion();
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Registered through the interface but left empty; the radio buttons use actionPerformed.
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
    }

    /**
     * Lists the Versions subfolders of the selected project, using the same path layout as
     * getOtherVersionPath.
     */
    protected void reloadVersions() {
        try {

            // get project path
            String projectsPath = SharedApplicationData.staticsProjectPath();
            String selected = m_cmbOtherProject.getSelectedString();
            String fullProjectPath = projectsPath + "/" + selected;
            String versionContainerPath = fullProjectPath + "/Versions";

            // get subdirectories
            final boolean FULL_PATH = false;
            // With FULL_PATH false the list holds bare folder names, which getOtherVersionPath
            // later joins back onto the path.
            ArrayList <String> versions = Tools_FileSystem.subdirectories(versionContainerPath, FULL_PATH);

            // put them in version combo box
            m_cmbOtherVersion.setStringArray(versions);
            // Validation runs explicitly after the refill, so the status label and Import button
            // match the newly loaded version list.
            checkOtherVersion();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Fills the project combo with sibling project folders that contain ProjectDescription.xml,
     * leaving out the project that is currently open.
     */
    protected void reloadProjects() {
        try {

            // get my project name
            String currentProject = RefractionStaticsProject.singleton().name();

            // get all projects
            String projectsPath = SharedApplicationData.staticsProjectPath();

            ArrayList <String> projects = new ArrayList <String> ();
            final boolean FULL_PATH = false;
            ArrayList <String> subdirs = Tools_FileSystem.subdirectories(projectsPath, FULL_PATH);

            // build list of project names, excluding current
            for (String subdir : subdirs) {
                // The name match ignores case and also accepts a .xtref suffix, so for a current
                // project "Alpha" both "alpha" and "ALPHA.xtref" are skipped.
                boolean sameProject = subdir.equalsIgnoreCase(currentProject) || subdir.equalsIgnoreCase(currentProject + ".xtref");
                String fullProjectPath = projectsPath + "/" + subdir;
                String descFileName = fullProjectPath + "/ProjectDescription.xml";
                // Folders without a ProjectDescription.xml file are left out, whatever their
                // names.
                if ((sameProject == false) && Tools_FileSystem.exists_file(descFileName)) {
                    projects.add(subdir);
                }
            }

            // put into gui
            m_cmbOtherProject.setStringArray(projects);
            // Refilling the project list cascades into the versions and then validation, so one
            // call refreshes the whole chain.
            reloadVersions();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Refreshes the lists on each showing and then makes the modal dialog visible.
     */
    public void showDialog() {
        try {

            // load lists
            try {
                // Any exception from loading the lists is discarded so the dialog still opens;
                // reloadProjects also logs its own errors.
                reloadProjects();
            }
            catch (Exception ignore) {

            }

            // display
            setVisible(true);
            requestFocus();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Decides whether the selected version can be imported and reflects that in the status text,
     * its colour and the Import button.
     */
    protected void checkOtherVersion() {
        try {
            boolean ok = false;
            // The other version's database is opened here just to confirm that a connection can be
            // made.
            IDatabaseConnection db = getDB();
            if (db == null) {
                m_lblStatus.setText("Other database not valid");
            }
            else {
                // Branch.xml in the other version's DelayTime folder defines how many refractor
                // branches it holds.
                String dtPath = getOtherDelayTimePath();
                // TODO: Will need to happen when object is activated. See RefractionNearSurfaceObject for handling branch change
                BranchAssignment ba = new BranchAssignment();
                String branchFileName = dtPath + "/Branch.xml";
                ba.read(branchFileName);
                // A maximum branch below 1 means no refractors, so the version is rejected; for
                // example, a maximum of 3 shows "3 refractor(s)" in blue and enables Import.
                if (ba.maxBranch() < 1) {
                    m_lblStatus.setText("No branches defined");
                }
                else {
                    m_lblStatus.setText(Integer.toString(ba.maxBranch()) + " refractor(s)");
                    ok = true;
                }
            }
            if (ok) {
                m_lblStatus.setForeground(Color.blue);
            }
            else {
                m_lblStatus.setForeground(Color.red);
            }
            // Import is enabled exactly when the version passed; an exception before this line
            // leaves the button as it was.
            m_btnInterpolate.setEnabled(ok);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns an empty string if building the version path throws, after logging it.
     */
    protected String getOtherDelayTimePath() {
        try {
            return getOtherVersionPath() + "/DelayTime";
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return "";
        }
    }


    /**
     * Builds staticsProjectPath/project/Versions/version from the two current combo selections.
     */
    protected String getOtherVersionPath() {
        try {
            // get project path
            String projectsPath = SharedApplicationData.staticsProjectPath();
            String selectedProject = m_cmbOtherProject.getSelectedString();
            String fullProjectPath = projectsPath + "/" + selectedProject;
            String versionContainerPath = fullProjectPath + "/Versions";
            String selectedVersion = m_cmbOtherVersion.getSelectedString();
            String versionPath = versionContainerPath + "/" + selectedVersion;
            return versionPath;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return "";
        }
    }


    /**
     * Opens geometry.db in the selected version folder; returns null when the connection attempt
     * throws, which checkOtherVersion treats as invalid.
     */
    protected IDatabaseConnection getDB() {
        try {
            String versionPath = getOtherVersionPath();
            String fileNameDB = versionPath + "/geometry.db";
            IDatabaseConnection db = Tools_JDBC.getConnection(false, fileNameDB);
            return db;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            return null;
        }
    }

    /**
     * Fills one column of the destination table from the source table by position, then writes
     * that column to the current database. For each destination row it scans every source row that
     * is not killed and keeps both the nearest value and weighted sums. The nearest mode uses the
     * nearest value, while the two inverse modes replace it with the weighted average. Every live
     * row contributes, and the radius sets how fast the weights fall off.
     */
    protected void interpolateTable(Table_Abstract table, Table_Abstract otherTable, String column) {
        try {

            m_lblProgress.setForeground(Color.blue);
            m_lblProgress.setText(table.name() + " - " + column);
            // The label is repainted at once because the import runs inside the button's event
            // handler, where normal repaints wait until the handler returns.
            m_lblProgress.paintImmediately(0, 0, getSize().width, 33);

            // Columns the source lacks are skipped, leaving any destination values untouched.
            if (otherTable.column_exists(column) == false) {
                return;
            }

            // The column is added both to the database and to the in-memory table so the index
            // lookup and the final column write find it.
            if (table.column_exists(column) == false) {
                database().addColumn(table.name(), column, DataType.Double);
                table.column_append(column, DataType.Double);
            }

            int indexX = table.column_indexOfColumn("Easting");
            int indexY = table.column_indexOfColumn("Northing");
            int indexV = table.column_indexOfColumn(column);
            int indexX2 = otherTable.column_indexOfColumn("Easting");
            int indexY2 = otherTable.column_indexOfColumn("Northing");
            int indexV2 = otherTable.column_indexOfColumn(column);
            // Source rows flagged Killed are left out of both the nearest search and the weighted
            // sums.
            int indexKilled = otherTable.column_indexOfColumn("Killed");

            boolean square = m_radInverseSquare.isSelected();
            boolean fourth = m_radInverseFourth.isSelected();
            double rad = Tools_Widget.extractDouble(m_txtRadius,  1000, 10, 100000); // meters or feet
            // Squared and fourth powers are computed once per column and reused as the weight
            // numerators in the inner loop.
            double rad2 = rad * rad;
            double rad4 = rad2 * rad2;

            for (int r = 0; r < table.row_count(); ++r) {
                double minDist = Double.MAX_VALUE;
                double bestValue = 0.0;
                double sum1 = 0.0, sum2 = 1e-60; // avoids division by zero when no live rows contribute
                double x = table.getDouble(r, indexX);
                double y = table.getDouble(r, indexY);
                for (int row = 0; row < otherTable.row_count(); ++row) {
                    if (otherTable.getBool(row, indexKilled) == false) {
                        double dx = x - otherTable.getDouble(row, indexX2);
                        double dy = y - otherTable.getDouble(row, indexY2);
                        // Holds the squared distance without a square root; the nearest comparison
                        // is unaffected, and the weight formulas use it directly as d².
                        double dist = dx * dx + dy * dy;
                        double v = otherTable.getDouble(row, indexV2);
                        // The strict comparison keeps the first source row among rows at equal
                        // distance.
                        if (dist < minDist) {
                            minDist = dist;
                            bestValue = v;
                        }
                        double w = 1.0;
                        // With rad 1000, a point 1000 away has dist 1e6 and weight 1e6/2e6 = 0.5,
                        // and a point 2000 away gets 1e6/5e6 = 0.2.
                        if (square) w = rad2 / (rad2 + dist);
                        // With rad 1000, a point 1000 away again gets 0.5, but a point 2000 away
                        // gets 1e12/(1e12+1.6e13) ≈ 0.059.
                        if (fourth) w = rad4 / (rad4 + dist * dist);
                        sum1 += w * v;
                        sum2 += w;
                    }
                }
                // The weighted average replaces the nearest value; with no live source rows this
                // gives 0/1e-60 = 0, the same as the nearest default.
                if (square) {
                    bestValue = sum1 / sum2;
                }
                if (fourth) {
                    bestValue = sum1 / sum2;
                }
                table.putDouble(r, indexV, bestValue);
            }
            // at this point we have the interpolated shot or receiver values.
            database().writeColumnContentsToDatabase(table, column);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Copies one column by exact LineNumber/PointNumber/PointIndex match, ignoring coordinates and
     * the Killed flag, then writes the column to the current database.
     */
    protected void interpolateTable_LPI(Table_Abstract table, Table_Abstract otherTable, String column) {
        try {

            m_lblProgress.setForeground(Color.blue);
            m_lblProgress.setText(table.name() + " - " + column);
            m_lblProgress.paintImmediately(0, 0, getSize().width, 33);

            if (otherTable.column_exists(column) == false) {
                return;
            }

            if (table.column_exists(column) == false) {
                database().addColumn(table.name(), column, DataType.Double);
                table.column_append(column, DataType.Double);
            }

            int indexL = table.column_indexOfColumn("LineNumber");
            int indexP = table.column_indexOfColumn("PointNumber");
            int indexI = table.column_indexOfColumn("PointIndex");
            int indexV = table.column_indexOfColumn(column);
            int indexL2 = otherTable.column_indexOfColumn("LineNumber");
            int indexP2 = otherTable.column_indexOfColumn("PointNumber");
            int indexI2 = otherTable.column_indexOfColumn("PointIndex");
            int indexV2 = otherTable.column_indexOfColumn(column);

            // The map is keyed by the three integers so each destination row needs a single lookup
            // rather than a scan.
            HashMap_Integers <Double> map = new HashMap_Integers <Double> ();

            // build hash table of other table allowing us to search by line, point, index
            for (int row = 0; row < otherTable.row_count(); ++row) {
                int line = otherTable.getInt(row, indexL2);
                int point = otherTable.getInt(row, indexP2);
                int index = otherTable.getInt(row, indexI2);
                double v = otherTable.getDouble(row, indexV2);
                map.put(v, line, point, index);
            }

            // interpolate by searching hash table for corresponding line, point, index
            int dammit = 0;
            for (int r = 0; r < table.row_count(); ++r) {
                int line = table.getInt(r, indexL);
                int point = table.getInt(r, indexP);
                int index = table.getInt(r, indexI);
                // The marker is written before the lookup. Rows with no matching line, point and
                // index end up with -999999.0 rather than a stale value from the old column,
                // except coordinate columns, which keep their existing values.
                if (! column.equals("Easting") && ! column.equals("Northing")) table.putDouble(r, indexV, -999999.0);
                if (map.containsKey(line, point, index)) {
                    double v = map.get(line, point, index);
                    table.putDouble(r, indexV, v);
                }
                else {
                    ++dammit;
                }
            }
            // The miss count is printed to standard output only when at least one row went
            // unmatched.
            if (dammit > 0) {
                System.out.println("unfound = " + dammit);
            }

            // at this point we have the interpolated shot or receiver values.
            database().writeColumnContentsToDatabase(table, column);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Runs the full import in order: it copies the branch assignment, then reads the source
     * tables, then fills the columns, drops surplus branch columns and reloads. Each column step
     * catches and logs its own errors, so a failed column does not stop the later ones.
     */
    protected void importDT() {
        try {

            // get database and branch assignment
            IDatabaseConnection db = getDB();
            String dtPath = getOtherDelayTimePath();
            BranchAssignment ba = new BranchAssignment();
            String branchFileName = dtPath + "/Branch.xml";
            // Branch.xml is read again here from the current selection, and its maximum branch
            // drives every loop below.
            ba.read(branchFileName);

            // copy the branch assignment to us
            RefractionStaticsProject p =  RefractionStaticsProject.singleton();
            // The current project takes over the other version's branch assignment before any
            // column is filled.
            p.getDelayTimeData().setBranchAssignment(ba);

            // interpolate the values
            Table_Abstract shotTable = p.shotTable();
            Table_Abstract recTable = p.receiverTable();
            // TODO: Decouple branch table from project - previous project doesn't have to be Refraction
            Table_Abstract otherShotTable = db.extractTableDataUsingQuery("Shot", "SELECT * FROM SHOT", 999999);
            Table_Abstract otherRecTable = db.extractTableDataUsingQuery("Receiver", "SELECT * FROM RECEIVER", 999999);
            // Coordinates can be updated only in LPI mode, because the distance modes need the
            // destination's existing Easting and Northing.
            if (m_radLPI.isSelected()) {
                if (m_chkUpdateCoords.isSelected()) {
                    interpolateTable_LPI(shotTable, otherShotTable, "Easting");
                    interpolateTable_LPI(shotTable, otherShotTable, "Northing");
                    interpolateTable_LPI(recTable, otherRecTable, "Easting");
                    interpolateTable_LPI(recTable, otherRecTable, "Northing");
                }
                // Column 0 from Pecos is imported for both tables before the per-branch loop,
                // which starts at 1.
                interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameVel(0));
                interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameVel(0));
                // Each branch from 1 through the maximum contributes seven columns per table,
                // receivers first and then shots.
                for (int b = 1; b <= ba.maxBranch(); ++b) {
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameVel(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameDT(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameElev(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameDtAnisAz(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameDtAnisMag(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameError(b));
                    interpolateTable_LPI(recTable, otherRecTable, Pecos.getColNameCount(b));

                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameVel(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameDT(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameElev(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameDtAnisAz(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameDtAnisMag(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameError(b));
                    interpolateTable_LPI(shotTable, otherShotTable, Pecos.getColNameCount(b));
                }
            }
            else {
                interpolateTable(shotTable, otherShotTable, Pecos.getColNameVel(0));
                interpolateTable(recTable, otherRecTable, Pecos.getColNameVel(0));
                for (int b = 1; b <= ba.maxBranch(); ++b) {
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameVel(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameDT(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameElev(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameDtAnisAz(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameDtAnisMag(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameError(b));
                    interpolateTable(recTable, otherRecTable, Pecos.getColNameCount(b));

                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameVel(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameDT(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameElev(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameDtAnisAz(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameDtAnisMag(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameError(b));
                    interpolateTable(shotTable, otherShotTable, Pecos.getColNameCount(b));
                }
            }

            // Branch columns above the imported maximum, up to branch 5, are dropped from both
            // tables; for example, a maximum of 2 drops the branch 3, 4 and 5 columns.
            for (int b = ba.maxBranch()+1; b < 6; ++b) {
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameVel(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDT(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameElev(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDtAnisAz(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameDtAnisMag(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameError(b));
                p.geometryDatabase().dropColumn("Shot", Pecos.getColNameCount(b));

                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameVel(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDT(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameElev(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDtAnisAz(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameDtAnisMag(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameError(b));
                p.geometryDatabase().dropColumn("Receiver", Pecos.getColNameCount(b));
            }
            // Reloading after the drops lets the in-memory tables match the database before other
            // windows are told to refresh.
            p.reloadAllData();
            Messenger.broadcastReloadAllGathers(this);
            // Listeners receive the other version's connection and the new branch assignment along
            // with the ColumnsModified message.
            Messenger.broadcast(Messenger.Message.ColumnsModified, (Object)db, ba);
            if (m_convertedWaveOptions && m_chkDelayTimeAnalysis.isSelected()) {
                // TODO: Need to decouple branch analysis from the project package.
                // Move all user interface stuff up to 'Windows'
            	// TODO: Implement 'Launch inversion' via 'RefractionToolsNearSurfaceObject' and virtual method
            }
            // Closes the dialog once the import and broadcasts finish.
            dispose();
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Every action, including radio clicks, re-validates the version and re-syncs the radius and
     * coordinate controls before it checks which button was pressed.
     */
    public void actionPerformed(ActionEvent e) {
        try {

            checkOtherVersion();

            m_txtRadius.setEnabled(! m_radUseNearest.isSelected());
            m_chkUpdateCoords.setEnabled(m_radLPI.isSelected());

            if (e.getSource() == m_btnInterpolate) {
                importDT();
            }
            else if (e.getSource() == m_btnCancel) {
                // Close disposes the dialog.
                dispose();
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
