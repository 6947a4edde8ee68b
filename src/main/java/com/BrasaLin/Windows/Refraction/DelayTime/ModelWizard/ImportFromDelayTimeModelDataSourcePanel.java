/*
 * Lets the user choose a column present in both the shot and receiver tables and import its values
 * into one layer's model data for one data type. fillColumns builds the choices, either every
 * common column or only the DTA_ branch columns for the panel's data type, and the Show All
 * Columns box rebuilds them. Import copies each table's values into the data's source and receiver
 * arrays, marks the data valid or not, shows Filled or Empty, and stores a ModelDataSource
 * describing the choice. For delay time it also loads the matching velocity column into the next
 * layer down.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImportFromDelayTimeModelDataSourcePanel
    extends JPanel
    implements ItemListener, ActionListener {

    ModelLayer _layer;
    LayerDataType _layerDataType;
    LinearLayoutWidget _topWidget;
    JComboBox _cmbColumn;
    JCheckBox _cbAllColumns;
    /**
     * Mirrors the Filled/Empty label, and getModelDatasource copies it into
     * ModelDataSource.IsValid.
     */
    Boolean _bIsValid = false;
    JButton _btnImport;
    JLabel _lblIsValid;

    public ImportFromDelayTimeModelDataSourcePanel(ModelLayer layer,
        LayerDataType layerDataType, Boolean bShowAllColumns) {
        try {
            _layer = layer;
            _layerDataType = layerDataType;

            this.setLayout(new BorderLayout());

            _topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            _cmbColumn = _topWidget.createSubComboBox("Column", this);
            _cbAllColumns = _topWidget.createCheckBox("Show All Columns", 0, this);

            _lblIsValid = _topWidget.createLabel("Empty", 0, 1);
            Font font = new Font("Courier", Font.BOLD, 14);
            _lblIsValid.setFont(font);
            setDataValid(false);

            _btnImport = _topWidget.createButton("Import", this, 2);

            // The box is set before fillColumns runs, so the first list honours bShowAllColumns.
            _cbAllColumns.setSelected(bShowAllColumns);
            // Using the same size as minimum and maximum pins the combo box at 300 by 30 in
            // layouts that respect those limits.
            Dimension minSize = new Dimension(300, 30);
            _cmbColumn.setMinimumSize(minSize);
            _cmbColumn.setMaximumSize(minSize);

            this.add(_topWidget, BorderLayout.NORTH);

            fillColumns();

            // Replaces the initial Empty state with the validity already stored on the layer's
            // data, so a reopened panel shows earlier imports.
            ModelData md  = _layer.getModelData(_layerDataType);
            ModelDataSource mds = md.getModelDataSource();
            setModelDataSource(mds);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Exact, case-sensitive linear search, and an empty list gives false.
     */
    Boolean containsString(ArrayList<String> list, String sValue) {
        int nValues = list.size();
        for (int i=0;i<nValues;i++) {
            String s = list.get(i);
            if (s.equals(sValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps list1's order and any duplicates in it, so ["A","B","C"] and ["C","A"] give ["A","C"].
     * Each lookup scans list2, so the cost grows with the product of the two sizes.
     */
    ArrayList<String> getCommonList(ArrayList<String> list1, ArrayList<String> list2) {
        ArrayList<String> list = new ArrayList<>();
        int nValues = list1.size();
        for (int i=0;i<nValues;i++) {
            String s = list1.get(i);
            if (containsString(list2, s)) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * If several items match, the last one is chosen, and with no match the current selection is
     * left unchanged.
     */
    void setComboBoxValue(JComboBox cb, String sValue) {
        try {
            int iSelectedIndex = -1;
            for (int i = 0; i < cb.getItemCount(); i++) {
                String sItem = cb.getItemAt(i).toString();
                if (sItem.equals(sValue)) {
                    iSelectedIndex = i;
                }
            }
            if (iSelectedIndex >= 0) {
                cb.setSelectedIndex(iSelectedIndex);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    void fillColumns() {
        try {
            // Read before removeAllItems clears the selection, so the same column is reselected if
            // it survives the rebuild.
            Object objOld = _cmbColumn.getSelectedItem();
            Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();
            Table_Abstract srcTable = RefractionStaticsProject.singleton().shotTable();
            ArrayList<String> srcColumns = srcTable.column_listOfNames();
            ArrayList<String> recColumns = recTable.column_listOfNames();
            // Only columns found in both tables are offered, since Import reads the same column
            // name from each table.
            ArrayList<String> commonColumns = getCommonList(srcColumns, recColumns);
            _cmbColumn.removeAllItems();
            if (_cbAllColumns.isSelected()) {
                int nColumns = commonColumns.size();
                for (int i = 0;i<nColumns;i++) {
                    String s = commonColumns.get(i);
                    _cmbColumn.addItem(s);
                }
            } else {
                // Elevation and delay time columns are numbered from branch 1, velocity from
                // branch 0. With maxBranch 2, the velocity list can hold DTA_VELOCITY_0,
                // DTA_VELOCITY_1 and DTA_VELOCITY_2, each only if both tables have it. Any other
                // data type gets an empty list here.
                int maxBranch = RefractionStaticsProject.delayTimeData().branchAssignment().maxBranch();
                if (_layerDataType == LayerDataType.Elevation) {
                    for (int b = 1; b <= maxBranch; b++) {
                        String sVal = "DTA_ELEVATION_" + Integer.toString(b);
                        if ( containsString(commonColumns, sVal)) {
                            _cmbColumn.addItem(sVal);
                        }
                    }
                } else if (_layerDataType == LayerDataType.Velocity) {
                    for (int b = 0; b <= maxBranch; b++) {
                        String sVal = "DTA_VELOCITY_" + Integer.toString(b);
                        if (containsString(commonColumns, sVal)) {
                            _cmbColumn.addItem(sVal);
                        }
                    }
                } else if (_layerDataType == LayerDataType.DelayTime) {
                    for (int b = 1; b <= maxBranch; b++) {
                        String sVal = "DTA_DELAYTIME_" + Integer.toString(b);
                        if (containsString(commonColumns, sVal)) {
                            _cmbColumn.addItem(sVal);
                        }
                    }
                }
            }
            if (objOld!=null) {
                setComboBoxValue(_cmbColumn, objOld.toString());
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == _cbAllColumns) {
                fillColumns();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Copies the chosen column row by row into the array obtained from data, with row i going to
     * index i. The array needs at least row_count entries. Any exception, such as a short array or
     * a failed column lookup, is logged and gives false.
     */
    Boolean importData(Boolean bSrc, ModelData data, String sSelectedColumn) {
        double[] dataArray;
        try {
            Table_Abstract table;
            if (bSrc) {
                table = RefractionStaticsProject.singleton().shotTable();
                dataArray = data.getDataLoadSourceValues();
            } else {
                table = RefractionStaticsProject.singleton().receiverTable();
                dataArray = data.getDataLoadReceiverValues();
            }
            int nRows = table.row_count();
            int iColumn = table.column_indexOfColumn(sSelectedColumn);
            for (int iRow = 0;iRow<nRows;iRow++) {
                double dValue = table.getDouble(iRow, iColumn);
                dataArray[iRow] = dValue;
            }
            return true;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }

    void importData(ModelLayer layer, LayerDataType dt, String sColumn) {
        try {
            ModelData data = layer.getModelData(dt);
            Boolean bSrcOk = importData(true, data, sColumn);
            Boolean bRecOk = importData(false, data, sColumn);
            // The data is marked valid only when both the shot copy and the receiver copy succeed.
            if (bSrcOk && bRecOk) {
                data.setIsDataLoadDataValid(true);
            } else {
                data.setIsDataLoadDataValid(false);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    void setDataValid(Boolean bValid) {
        try {
            _bIsValid = bValid;
            if (bValid) {
                _lblIsValid.setText("Filled");
                _lblIsValid.setForeground(Color.BLUE);
            } else {
                _lblIsValid.setText("Empty");
                _lblIsValid.setForeground(Color.RED);
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Sets the label from the validity stored on the layer's data for this panel's data type.
     */
    public void setModelDataSource( ModelDataSource mds ) {
        try {
            ModelData data = _layer.getModelData(_layerDataType);
            setDataValid(data.getIsDataLoadDataValid());
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Describes the current choice: Database when all columns are shown, DelayTimeModel for the
     * filtered list, and an empty column name when nothing is selected. The result is null only if
     * creating the object throws.
     */
    public ModelDataSource getModelDatasource() {
        ModelDataSource mds = null;
        try {
            mds = new ModelDataSource();
            mds.IsValid = _bIsValid;
            if (_cbAllColumns.isSelected()) {
                mds.DataSourceType = LayerDataSource.Database;
            } else {
                mds.DataSourceType = LayerDataSource.DelayTimeModel;
            }
            String sSelectedColumn = "";
            if (_cmbColumn.getSelectedItem()!=null) {
                sSelectedColumn = _cmbColumn.getSelectedItem().toString();
            }
            mds.ColumnValue = sSelectedColumn;
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return mds;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == _btnImport) {
                // Nothing happens when the list is empty and no column is selected.
                if (_cmbColumn.getSelectedItem()!=null) {
                    String sSelectedColumn = _cmbColumn.getSelectedItem().toString();
                    importData(_layer, _layerDataType, sSelectedColumn);
                    ModelData data = _layer.getModelData(_layerDataType);
                    // The label is refreshed before getModelDatasource runs because that method
                    // copies _bIsValid. In the reverse order, the stored source would carry the
                    // previous state.
                    setDataValid(data.getIsDataLoadDataValid());
                    ModelDataSource mds = getModelDatasource();
                    _layer.getModelData(_layerDataType).setModelDataSource(mds);
                    if (_layerDataType == LayerDataType.DelayTime) {
                        // Fill the velocity column.
                        int nLayers = _layer.getModel().getLayerCount();
                        int iLayerIndex = _layer.getLayerIndex();
                        Table_Abstract recTable = RefractionStaticsProject.singleton().receiverTable();
                        Table_Abstract srcTable = RefractionStaticsProject.singleton().shotTable();
                        ArrayList<String> srcColumns = srcTable.column_listOfNames();
                        ArrayList<String> recColumns = recTable.column_listOfNames();
                        // Derives the refractor velocity column from the delay time name, so
                        // DTA_DELAYTIME_2 becomes DTA_VELOCITY_2.
                        String sRefractorVelocityColumn = sSelectedColumn.replace("DTA_DELAYTIME_", "DTA_VELOCITY_");
                        // The velocity column is used only when both tables have it, which matches
                        // the common-column rule in fillColumns.
                        if ( containsString(srcColumns, sRefractorVelocityColumn) && containsString(recColumns, sRefractorVelocityColumn)) {
                            // The velocity goes into the layer whose index is one greater than
                            // this layer's index.
                            ModelLayer lowerLayer = _layer.getModel().getLayer(iLayerIndex+1);
                            importData(lowerLayer, LayerDataType.Velocity, sRefractorVelocityColumn);
                            ModelDataSource mdsVel = new ModelDataSource();
                            mdsVel.ColumnValue = sRefractorVelocityColumn;
                            mdsVel.IsValid = true;
                            mdsVel.DataSourceType = LayerDataSource.DelayTimeModel;
                            lowerLayer.getModelData(LayerDataType.Velocity).setModelDataSource(mdsVel);
                        }
                    }
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
