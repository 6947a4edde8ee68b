/*
 * Lets the user pick either one model attribute or one statics version to export, and enter an
 * output column name. setInteractiveModel fills the combo box, and each change of selection writes
 * the matching model column name into the output field through getModelColumnName. A caller runs
 * showDialog, which blocks while the modal dialog is open. It then reads getDialogResult,
 * getModelColumnName and getExportColumnName.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ExportModelDialog
    extends JDialog
    implements ActionListener, GenericObjectListener.Listener, ItemListener {

    InteractiveModel _model;
    LinearLayoutWidget _bottomWidget;
    LinearLayoutWidget _topWidget;
    JLabel _labelExport;
    public JComboBox<String> ComboAttribute = new JComboBox<>();
    JLabel _lblOutputColumnName;
    JTextField _txtOutputColumn;

    JButton _btnOk;
    JButton _btnCancel;
    /**
     * Stays false unless Ok is pressed, and closing the window only hides the dialog, so a closed
     * dialog reads as cancelled.
     */
    boolean _bDialogResult = false;
    /**
     * True while the combo box is being refilled, so the item events fired by removeAllItems and
     * addItem do not overwrite the output column text.
     */
    boolean m_ignoreCombo = false;
    /**
     * Runs in step with the first combo items: item i maps to element i, and items at or past its
     * size are statics version names.
     */
    ArrayList<ModelData> _modelDataList = new ArrayList<>();

    public ExportModelDialog(InteractiveModel model) {
        super();
        try {
            this.getContentPane().setLayout(new BorderLayout());
            this.setModalityType(ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            this.setSize(800, 600);
            this.setLocationRelativeTo(null);
            this.setTitle("Export to Main database");

            _topWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);

            _labelExport = _topWidget.createLabel("Export : ",0,0);
            _topWidget.addComponent(ComboAttribute, 0);
            ComboAttribute.addItemListener(this);

            _lblOutputColumnName = _topWidget.createLabel("Output Column : ",0,0);
            _txtOutputColumn = _topWidget.createTextField("", this, 2);

            _bottomWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
            _btnOk = _bottomWidget.createButton("Ok", this, 3);
            _btnCancel = _bottomWidget.createButton("Cancel", this, 3);

            this.getContentPane().add(_bottomWidget, BorderLayout.SOUTH);
            this.getContentPane().add(_topWidget, BorderLayout.NORTH);

            // Runs after all widgets exist, because filling the combo box also sets the output
            // text field.
            setInteractiveModel(model);
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public String getExportColumnName() { return _txtOutputColumn.getText(); }

    public void setInteractiveModel(InteractiveModel model) {
        try {
            m_ignoreCombo = true;
            _model = model;
            _modelDataList.clear();
            ComboAttribute.removeAllItems();
            int nLayers = _model.getLayerCount();
            for (int iLayer = 0; iLayer < nLayers; iLayer++) {
                ModelLayer layer = _model.getLayer(iLayer);
                LayerDataType[] dataTypes = layer.getValidLayerDataTypes();
                int nDataTypes = dataTypes.length;
                for (int iDataType = 0; iDataType < nDataTypes; iDataType++) {
                    LayerDataType dt = dataTypes[iDataType];
                    ModelData md = layer.getModelData(dt);
                    String sDescription = layer.getLayerName() + " : " + dt.toString();
                    ComboAttribute.addItem(sDescription);
                    _modelDataList.add(md);
                }
            }

            ArrayList<String> staticsVersions = _model.getStaticsVersions();
            for (int iVersion = 0; iVersion < staticsVersions.size(); iVersion++) {
                String sVersion = staticsVersions.get(iVersion);
                ComboAttribute.addItem(sVersion);
            }
            m_ignoreCombo = false;
            // Selecting index 1 and then index 0 makes real selection changes after the guard is
            // lifted. This lets itemStateChanged fill the output field for the first item, which
            // was already selected during the fill. With fewer than two items, setSelectedIndex(1)
            // throws and the exception goes to ExceptionMonitor.
            ComboAttribute.setSelectedIndex(1);
            ComboAttribute.setSelectedIndex(0);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void showDialog() {
        try {
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    public Boolean getDialogResult() {
        return _bDialogResult;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == _btnOk) {
                _bDialogResult = true;
                // Disposing ends the modal wait in showDialog and returns control to the caller.
                this.dispose();
            }
            if (e.getSource() == _btnCancel) {
                _bDialogResult = false;
                this.dispose();
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }

    /**
     * Maps the selected combo index back to its source. An index inside _modelDataList gives the
     * model's column name for that layer index and data type, and a later index gives the version
     * string itself. For example, with two layers of two data types each and one statics version,
     * index 4 returns that version name and index 1 resolves the first layer's second data type.
     * The result is empty when there is no model, no selection or an error.
     */
    public String getModelColumnName() {
        try {
            if (_model == null) {
                return "";
            }
            Boolean bIsStaticsValue = false;
            Boolean bIsSurfaceElevation = false;
            int iSelected = ComboAttribute.getSelectedIndex();
            if (iSelected < 0) {
                return "";
            }
            String sColumnName = "";
            if (iSelected >= _modelDataList.size()) {
                bIsStaticsValue = true;
            }
            if (bIsStaticsValue) {
                sColumnName = ComboAttribute.getItemAt(iSelected).toString();
            } else if (!bIsSurfaceElevation) {
                ModelData data = _modelDataList.get(iSelected);
                ModelLayer layer = data.getLayer();
                sColumnName = _model.getColumnName(layer.getLayerIndex(), data.getLayerDataType());
            }
            return sColumnName;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return "";
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object data) { }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            if (e.getSource() == ComboAttribute) {
                {
                    if ( m_ignoreCombo) {
                        return;
                    }
                    // Runs for both the deselect and the select event of a change, and the last
                    // event leaves the newly selected item's name in the field.
                    String sColumn = getModelColumnName();
                    _txtOutputColumn.setText(sColumn);
                    return;
                }
            }
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
}
