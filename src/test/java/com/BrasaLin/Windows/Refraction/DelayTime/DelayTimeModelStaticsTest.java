/*
 * Starts from a project analysed by DelayTimeStackPickerTest.analysed, with V0 set by defineV0, so
 * the fixture's layers are known: surface at 100, refractor at 90, V0 above it and V1 below. The
 * tests drive the model windows by writing into their dialogs' private fields and pressing Next or
 * OK on the event thread. They then read the STATICS_ columns from geometry.db and compare them
 * with travel times through those layers. The shared helpers staticsWizard, loadLayer and newModel
 * expect that sequence: analysed project, then defineV0, then the window.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import static com.BrasaLin.DelayTimeGui.*;
import static com.BrasaLin.LauncherGui.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.io.File;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.BrasaLin.LauncherFixtures;
import com.BrasaLin.TomoFixtures;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Refraction.ElevationStaticsDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerDataSource;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerDataType;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LoadDataDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelBuilderDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.Page_IMB_Static_Name;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_ComputationMethod;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Final;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Intermediate;
import com.BrasaLin.Windows.Refraction.DelayTime.Wizard.Page_Static_Name;
import com.BrasaLin.Windows.Wizard.SimpleWizardDialog;
import com.SoldeBex.Data.Table_Abstract;

/**
 * DelayTime > Model building window: statics wizard, elevation statics, SEG-Y model, profiles;
 * the imported layer model building window: New model, then its statics.
 */
@Timeout(300)
class DelayTimeModelStaticsTest
{
    @TempDir
    Path dir;

    @AfterEach
    void close() throws Exception
    {
        disposeAll();
    }

    /** Goes through the statics wizard: name, both datums at elevation 90 (the refractor), replacement 2500. */
    static void staticsWizard(JButton statics, String name, Class<? extends Component> namePage,
            Class<? extends Component> intermediatePage, Class<? extends Component> finalPage) throws Exception
    {
        clickLater(statics);
        SimpleWizardDialog wiz = waitWindow(SimpleWizardDialog.class);
        // All pages' fields are filled inside one event-thread task, before any Next press, so
        // each page finds its value when the wizard moves on.
        onEdt(() -> {
            ((JTextField) field(find(wiz, namePage), "m_txt")).setText(name);
            ((JTextField) field(find(wiz, intermediatePage), "m_fixedElevText")).setText("90");
            Component fin = find(wiz, finalPage);
            ((JTextField) field(fin, "m_fixedElevText")).setText("90");
            ((JTextField) field(fin, "m_repVelText")).setText("2500");
            JButton next = field(wiz, "nextButton");
            // Five Next presses take the wizard through all its pages and finish it. If more pages
            // were added, the wizard would stay open and the assertFalse below would fail.
            for (int n = 0; n < 5; n++)
                next.doClick();
            return null;
        });
        onEdt(() -> null);
        assertFalse(wiz.isShowing());
    }

    @Test
    void staticsElevationStaticsAndSegyModelFollowTheLayeredModel() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        defineV0(frame, LauncherFixtures.V0);
        clickLater(item(frame.getJMenuBar(), "Model building window"));
        DelayTimeModelWidget w = TomoFixtures.showing(DelayTimeModelWidget.class);
        staticsWizard(field(w, "m_staticsButton"), "DTM", Page_Static_Name.class, Page_Static_Intermediate.class, Page_Static_Final.class);

        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        // surface (100) down to the refractor (90) through 10 m of 800 m/s: -12.5 ms
        for (String table : new String[] {"Receiver", "Shot"})
            for (double s : column(db, table, "STATICS_DTM"))
                assertEquals(-1000 * LauncherFixtures.H / LauncherFixtures.V0, s, 0.1, table);

        clickLater(field(w, "m_staticsElevButton"));
        ElevationStaticsDialog el = waitWindow(ElevationStaticsDialog.class);
        onEdt(() -> {
            ((JTextField) field(el, "m_txtStaticsField")).setText("ELV");
            ((JTextField) field(el, "m_txtFinalDatum")).setText("90");
            ((JTextField) field(el, "m_txtRepVel")).setText("1000");
            return null;
        });
        clickLater(field(el, "m_btnOK"));
        onEdt(() -> null);
        // From the surface at 100 to the datum at 90 is 10 m at 1000 m/s, which gives -10 ms.
        for (double s : column(db, "Receiver", "STATICS_ELV"))
            assertEquals(-10.0, s, 1e-3);
        // The dialog may still be open after OK; Cancel closes it in that case.
        if (el.isShowing())
            clickLater(field(el, "m_btnCancel"));

        Jobs jobs = new Jobs();
        int before = jobs.count();
        // The SEG-Y export runs as a background job, and the count read before the click lets
        // await wait for it.
        onEdt(() -> { ((JButton) field(w, "m_btnSegyExport")).doClick(); return null; });
        jobs.await(before);
        File segy = dir.resolve("home/RefractionProjects/p1.xtref/DelayTimeVelocity.segy").toFile();
        // A SEG-Y file starts with a 3200-byte text header and a 400-byte binary header, so more
        // than 3600 bytes means at least some trace data was written.
        assertTrue(segy.length() > 3600, segy.toString());

        clickLater(item(frame.getJMenuBar(), "Model profile display window"));
        assertNotNull(TomoFixtures.showing(DelayTimeModelProfileWidget.class));
    }

    /** Option 2 (straight down to the intermediate datum, 92, in the water bottom's layer) under 4 m of water: the water time counts too. */
    @Test
    void staticsUnderWaterDownToTheIntermediateDatumCountTheWater() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        defineV0(frame, LauncherFixtures.V0);
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        for (String table : new String[] {"Receiver", "Shot"})
            p.geometryDatabase().confirmColumn_Double(table, "WaterDepth", 4);
        // reloadAllData makes the open project read the new WaterDepth column of 4 m.
        p.reloadAllData();
        clickLater(item(frame.getJMenuBar(), "Model building window"));
        DelayTimeModelWidget w = TomoFixtures.showing(DelayTimeModelWidget.class);
        clickLater(field(w, "m_staticsButton"));
        SimpleWizardDialog wiz = waitWindow(SimpleWizardDialog.class);
        onEdt(() -> {
            ((JTextField) field(find(wiz, Page_Static_Name.class), "m_txt")).setText("WTR");
            ((JTextField) field(find(wiz, Page_Static_Intermediate.class), "m_fixedElevText")).setText("92");
            ((JTextField) field(find(wiz, Page_Static_Final.class), "m_fixedElevText")).setText("92");
            JButton next = field(wiz, "nextButton");
            // Three Next presses come before the computation method page. There m_radIntDatum is
            // chosen, and two more presses finish: five in all, as in staticsWizard.
            for (int n = 0; n < 3; n++)
                next.doClick();
            ((JRadioButton) field(find(wiz, Page_Static_ComputationMethod.class), "m_radIntDatum")).setSelected(true);
            for (int n = 0; n < 2; n++)
                next.doClick();
            return null;
        });
        onEdt(() -> null);
        assertFalse(wiz.isShowing());
        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        // 4 m of water (surface 100 to 96), then 4 m of the weathering layer down to the datum (92)
        double expected = -1000 * (4 / p.getWaterVelocity() + 4 / LauncherFixtures.V0);
        for (String t : new String[] {"Receiver", "Shot"})
            for (double s : column(db, t, "STATICS_WTR"))
                assertEquals(expected, s, 0.1, t);
    }

    /** Presses the layer's button in the model table and imports each (data type, project column) pair in its Load Data dialog. */
    static void loadLayer(JTable table, int row, String... typeAndColumn) throws Exception
    {
        // Editing column 6 creates the cell editor. Its component, read on the event thread, is
        // the layer's button, and that button is clicked.
        onEdt(() -> table.editCellAt(row, 6));
        clickLater((JButton) onEdt(table::getEditorComponent));
        LoadDataDialog l = waitWindow(LoadDataDialog.class);
        onEdt(() -> {
            ((JComboBox<?>) field(l, "_cmbDataSource")).setSelectedItem(LayerDataSource.Database);
            // typeAndColumn holds pairs: a LayerDataType name, where valueOf throws on an unknown
            // name, followed by the project column to import for it.
            for (int i = 0; i < typeAndColumn.length; i += 2)
            {
                ((JComboBox<?>) field(l, "_cmbDataType")).setSelectedItem(LayerDataType.valueOf(typeAndColumn[i]));
                Object p = field(l, "_importPanel");
                ((JComboBox<?>) field(p, "_cmbColumn")).setSelectedItem(typeAndColumn[i + 1]);
                ((JButton) field(p, "_btnImport")).doClick();
            }
            return null;
        });
        clickLater(field(l, "_closeButton"));
        TomoFixtures.waitFor(() -> !l.isShowing());
        // Column 5 of the layer's row turns true once its data is loaded.
        assertEquals(true, onEdt(() -> table.getValueAt(row, 5)), "layer " + row + " filled");
    }

    /** Imported layer model building window > New model: the top layer's velocity comes from the project column v0. */
    static LayerModelWidget newModel(JFrame frame, String v0) throws Exception
    {
        clickLater(item(frame.getJMenuBar(), "Imported layer model building window"));
        LayerModelWidget w = TomoFixtures.showing(LayerModelWidget.class);
        clickLater(w.m_btnCreateNew);
        ModelBuilderDialog d = waitWindow(ModelBuilderDialog.class);
        // A null _btnOk means the dialog never built its table.
        assertNotNull(field(d, "_btnOk"), "the New model dialog stopped before its table");
        JTable table = field(d, "_table");
        // free layer from the surface down to the refractor (90) at V0, the refractor's delay times, V1 below
        loadLayer(table, 0, "Elevation", "DTA_Elevation_1", "Velocity", v0);
        loadLayer(table, 1, "Velocity", "DTA_Velocity_0", "DelayTime", "DTA_DelayTime_1");
        loadLayer(table, 2, "Velocity", "DTA_Velocity_1");
        clickLater(field(d, "_btnOk"));
        // Polls until the widget's model is the one just built, named newModel.
        TomoFixtures.waitFor(() -> w._model != null && "newModel".equals(w._model.getModelName()));
        assertFalse(d.isShowing());
        assertEquals("newModel", w.m_modelCombo.getSelectedString());
        return w;
    }

    @Test
    void layerModelMadeWithNewModelGetsItsStatics() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        defineV0(frame, LauncherFixtures.V0);
        // The top layer takes its velocity from DTA_Velocity_0, so the statics must again equal
        // -1000 * H / V0.
        LayerModelWidget w = newModel(frame, "DTA_Velocity_0");

        staticsWizard(w.m_btnCalculateStatics, "IMB", Page_IMB_Static_Name.class, Page_IMB_Static_Intermediate.class, Page_IMB_Static_Final.class);
        File db = dir.resolve("home/RefractionProjects/p1.xtref/Versions/Default/geometry.db").toFile();
        for (String t : new String[] {"Receiver", "Shot"})
            for (double s : column(db, t, "STATICS_IMB"))
                assertEquals(-1000 * LauncherFixtures.H / LauncherFixtures.V0, s, 0.1, t);
    }

    /** With the first receiver killed, the map's velocity at an elevation (95, in the top layer) is still each plotted receiver's own. */
    @Test
    void velocityAtElevationIsTheStationsOwnPastAKilledReceiver() throws Exception
    {
        JFrame frame = DelayTimeStackPickerTest.analysed(dir);
        defineV0(frame, LauncherFixtures.V0);
        RefractionStaticsProject p = RefractionStaticsProject.singleton();
        // Both tables get a V0_ID column. Each receiver then gets 800 + its ReceiverID as
        // velocity, for example 805 for receiver 5, and the smallest ReceiverID is killed.
        p.geometryDatabase().confirmColumn_Double("Shot", "V0_ID", LauncherFixtures.V0);
        p.geometryDatabase().confirmColumn_Double("Receiver", "V0_ID", LauncherFixtures.V0);
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET V0_ID = 800 + ReceiverID");
        p.geometryDatabase().executeUpdateStatement("UPDATE Receiver SET Killed = TRUE WHERE ReceiverID = (SELECT MIN(ReceiverID) FROM Receiver)");
        p.reloadAllData();
        LayerModelWidget w = newModel(frame, "V0_ID");

        // At elevation 95, inside the top layer, the killed receiver is left out, giving one row
        // fewer. Each remaining row must carry its own 800 + ReceiverID, not a neighbour's value
        // shifted by the missing row.
        Table_Abstract t = w._model.loadGeomPO("Receiver", "Elevation", 95, true).getTable();
        assertEquals(LauncherFixtures.RECEIVERS - 1, t.row_count());
        for (int n = 0; n < t.row_count(); n++)
            assertEquals(800 + t.getInt(n, t.column_indexOfColumn("ReceiverID")),
                    t.getDouble(n, t.column_indexOfColumn("VelAtElevation")), 1e-6, "row " + n);
    }
}
