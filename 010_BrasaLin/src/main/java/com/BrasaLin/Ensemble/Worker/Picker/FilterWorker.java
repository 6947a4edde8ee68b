package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import com.BrasaLin.Refraction.RefractionModel;

public class FilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    protected Ensemble ensemble = null;

    protected LinearLayoutWidget editorLayout;
    protected JList columnList;
    protected JComboBox columnCombo;
    protected JButton refreshButton;
    protected JTextField valueField;
    protected JButton applyButton;

    protected ArrayList<String> columnNames;

    private static final String[] labels;

    // decode the string table
    static {
        String[] decoded = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        int key = 103;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 112;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 108;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    case 4:
                        mask = 109;
                        break;
                    case 5:
                        mask = 120;
                        break;
                    default:
                        mask = 113;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            // switch to the second packed part
            packed = "";
            packedLength = "".length();
            chunkLength = '\u001a';
            pos = -1;
            key = 96;
            secondPart = true;
        }
        labels = decoded;
    }

    public FilterWorker() {
        try {
            name = labels[2];
            group = labels[5];
            description = labels[9];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return labels[14];
    }

    public void handleParameterWidgetChanged(Object pSource) {
        try {
            // notify that the worker parameters are dirty
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == applyButton)
                storeParameters(true);
            else if (e.getSource() == refreshButton)
                refreshColumns();
            else if (e.getSource() == valueField)
                storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //store the new values in the parameter tree
    protected void storeParameters(boolean pSendMessage) {
        try {
            // we can't exist without our widgets
            if (editorLayout == null)
                return;

            double d = Tools_Widget.extractDouble(valueField, 12.0, 6.0, 1000.0);
            params.double_put(labels[8], d);

            String columnName = columnCombo.getSelectedItem().toString();
            params.string_put(labels[10], columnName);

            columnList.getSelectedIndices();

            // notify parameters have changed if requested
            if (pSendMessage)
                broadcast(this, labels[4]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (editorLayout == null)
                return;

            storeParameters(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // if necessary, create layout
            if (editorLayout == null) {
                // create master linear layout
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // set up parameters
                GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, 0);
                int gridRow = 0;

                // column names - we need to refresh
                refreshButton = gridLayout.createButton(labels[13],
                        this, gridRow++, 1);

                double doubleLabel = params.double_get(labels[6], 10.0);
                valueField = new JTextField(Double.toString(doubleLabel));
                valueField.addActionListener(this);
                gridLayout.addSimple(gridRow++, new JLabel(labels[1]), valueField);

                columnCombo = new JComboBox();
                gridLayout.addSimple(gridRow++, new JLabel(labels[15]), columnCombo);

                editorLayout.createGapLabel(20);

                editorLayout.createLabel(labels[11], 2, 0);
                columnList = new JList();
                columnList.setSelectionMode(2);
                editorLayout.addComponent(new JScrollPane(columnList), 10);

                applyButton = editorLayout.createButton(labels[12],
                        this, 0);

                // finish up
                editorLayout.addStretch(10);

                refreshColumns();
            }

            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void refreshColumns() {
        String defaultColumn = PickerWorker4.getTabKey();


        try {
            // get the columns
            RefractionModel model = RefractionModel.getInstance();
            columnNames = model.currentData().traceTable().columns(labels[7]);

            columnCombo.removeAllItems();
            columnList.removeAll();
            columnList.setListData(columnNames.toArray());

            Iterator<String> it = columnNames.iterator();
            while (it.hasNext()) {

                String colName = it.next();
                columnCombo.addItem(colName);

                // with a default column only the first entry is added
                if (defaultColumn!=null || defaultColumn !=null)
                    break;
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble ans) throws Exception {
        try {
            // pass the ensemble along
            ensemble = ans;

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        if (i != 0)
            return false;

        return (ensemble != null);
    }

    public String outputName(int i) throws Exception {
        if (i == 0)
            return labels[3];
        return labels[0];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        if (i == 0)
            return ensemble;
        return null;
    }

}
