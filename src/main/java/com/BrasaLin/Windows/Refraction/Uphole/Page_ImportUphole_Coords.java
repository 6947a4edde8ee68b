/*
 * Wizard page that lets the user map three columns of an imported uphole survey to easting,
 * northing and elevation, and shows up to five rows of those values as a preview. The three combos
 * are filled from the shared column list in m_data, and any change to any combo rebuilds the
 * preview by rescanning the survey through UpholeModel.importSurvey_ScanColumns. activatePage
 * refreshes both the combos and the preview, so a file name and column list set before the page is
 * shown are picked up. okayToGoToNextPage keeps the wizard on this page until the three selections
 * differ.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.Table_CustomModel;
import com.BrasaLin.Refraction.Uphole.UpholeImportData;
import com.BrasaLin.Refraction.Uphole.UpholeModel;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class Page_ImportUphole_Coords extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener,
        GenericObjectListener.Listener {

    /**
     * Import state shared with the other wizard pages; this page reads MasterColumnList and
     * ImportFileName from it.
     */
    protected UpholeImportData m_data;

    protected ComboStringListWrapper m_columnXCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_columnYCombo = new ComboStringListWrapper();
    protected ComboStringListWrapper m_columnZCombo = new ComboStringListWrapper();

    protected JTable m_qcTable = new JTable();
    protected Table_CustomModel m_qcModel;

    public Page_ImportUphole_Coords(UpholeImportData data) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.m_data = data;

            // Layout columns
            GridLayoutWidget grid = createGridLayoutWidget(3, "Select coordinate columns", 0);
            int row = 0;

            grid.addSimple(row++, new JLabel("Easting column"), m_columnXCombo);
            grid.addSimple(row++, new JLabel("Northing column"), m_columnYCombo);
            grid.addSimple(row++, new JLabel("Elevation column"), m_columnZCombo);

            // The combos are filled before the listeners are attached, so this first fill cannot
            // reach actionPerformed.
            reloadColumns();

            m_columnXCombo.addActionListener(this);
            m_columnYCombo.addActionListener(this);
            m_columnZCombo.addActionListener(this);

            // QC table
            LinearLayoutWidget qc = createVertical(3, "Column QC view", 0);

            m_qcTable.setGridColor(Color.BLACK);
            m_qcTable.setShowGrid(true);

            qc.addComponent(new JScrollPane(m_qcTable), 0);

            reloadTable();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * All three combos get the same list, so any entry can be chosen for any axis; duplicate
     * choices are caught only in okayToGoToNextPage.
     */
    protected void reloadColumns() {
        try {
            m_columnXCombo.setStringArray(m_data.MasterColumnList);
            m_columnYCombo.setStringArray(m_data.MasterColumnList);
            m_columnZCombo.setStringArray(m_data.MasterColumnList);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Builds a fresh three-column preview table and installs it only after every input is present;
     * on an early return the new table is discarded and the grid keeps whatever model it showed
     * before.
     */
    protected void reloadTable() {
        try {
            Table_Memory table = new Table_Memory();
            table.setName("QC");

            int indexX = table.column_append("Easting", DataType.Double);
            int indexY = table.column_append("Northing", DataType.Double);
            int indexZ = table.column_append("Elevation", DataType.Double);

            // Needs a file name and a selection in each combo; any empty value stops the rebuild
            // here.
            if (m_data.ImportFileName.length() < 1)
                return;

            if (m_columnXCombo.getSelectedString().length() < 1)
                return;

            if (m_columnYCombo.getSelectedString().length() < 1)
                return;

            if (m_columnZCombo.getSelectedString().length() < 1)
                return;

            // Read the imported survey
            Table_Abstract bigTable = UpholeModel.importSurvey_ScanColumns(m_data);
            int indexX_big = bigTable.column_indexOfColumn(m_columnXCombo.getSelectedString());
            int indexY_big = bigTable.column_indexOfColumn(m_columnYCombo.getSelectedString());
            int indexZ_big = bigTable.column_indexOfColumn(m_columnZCombo.getSelectedString());

            // Preview the first few rows
            for (int n = 0; n < 5; n++) {
                if (n < bigTable.row_count()) {
                    table.row_increment();

                    // A cell that cannot be read as a double is left unset, so the row still
                    // appears but that value is blank.
                    if (bigTable.canConvertToDouble(n, indexX_big)) {
                        double value = bigTable.getDouble(n, indexX_big);
                        table.putDouble(n, indexX, value);
                    }

                    if (bigTable.canConvertToDouble(n, indexY_big)) {
                        double value = bigTable.getDouble(n, indexY_big);
                        table.putDouble(n, indexY, value);
                    }

                    if (bigTable.canConvertToDouble(n, indexZ_big)) {
                        double value = bigTable.getDouble(n, indexZ_big);
                        table.putDouble(n, indexZ, value);
                    }
                }
            }

            // Create QC model
            m_qcModel = new Table_CustomModel(table);
            m_qcTable.setModel(m_qcModel);

            // Bold header text
            Table_CustomModel.BoldCellRenderer renderer = m_qcModel.getBoldCellRenderer();

            // setModel rebuilds the JTable's columns by default, which drops earlier header
            // renderers, so the bold renderer is set again after each model change.
            for (int c = 0; c < m_qcTable.getColumnCount(); c++)
                m_qcTable.getColumnModel().getColumn(c).setHeaderRenderer(renderer);

            m_qcTable.repaint();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Renames the chosen entries in the shared column list to Easting, Northing and Elevation,
     * matching case-insensitively. For [Station, X, Y, Z] with X, Y, Z selected, the list becomes
     * [Station, Easting, Northing, Elevation]. indexOf finds the first exact match, so with
     * duplicate names only the first is renamed.
     */
    protected void updateXYZColumns() {
        try {
            for (String column : m_data.MasterColumnList) {
                if (column.equalsIgnoreCase(m_columnXCombo.getSelectedString()))
                    m_data.MasterColumnList.set(m_data.MasterColumnList.indexOf(column), "Easting");

                if (column.equalsIgnoreCase(m_columnYCombo.getSelectedString()))
                    m_data.MasterColumnList.set(m_data.MasterColumnList.indexOf(column), "Northing");

                if (column.equalsIgnoreCase(m_columnZCombo.getSelectedString()))
                    m_data.MasterColumnList.set(m_data.MasterColumnList.indexOf(column), "Elevation");
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void leavingPage() {
    }

    /**
     * A change in any of the three combos refreshes the preview.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_columnXCombo || e.getSource() == m_columnYCombo || e.getSource() == m_columnZCombo)
                reloadTable();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs on each entry to the page so that changes made on earlier pages reach both the combos
     * and the preview.
     */
    public void activatePage() {
        reloadColumns();
        reloadTable();
    }

    public void dialogJustOpened() {
    }

    public GenericObjectListener listener() {
        return null;
    }

    /**
     * Compares the three selections pairwise, ignoring case. If X is "Elev" and Z is "ELEV", the
     * second test fails, so the dialog is shown and false is returned. Two empty selections also
     * count as equal.
     */
    public boolean okayToGoToNextPage() {
        try {
            if (!m_columnXCombo.getSelectedString().equalsIgnoreCase(m_columnYCombo.getSelectedString())
                    && !m_columnXCombo.getSelectedString().equalsIgnoreCase(m_columnZCombo.getSelectedString())
                    && !m_columnZCombo.getSelectedString().equalsIgnoreCase(m_columnYCombo.getSelectedString()))
                return true;

            JOptionPane.showMessageDialog(null, "Easting, Northing, and Elevation cannot be the same column",
                    "Error: columns not unique", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // An exception also keeps the wizard on this page.
            return false;
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
    }

}
