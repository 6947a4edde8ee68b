package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

import com.BrasaLin.Ensemble.PickFilter;
import com.BrasaLin.Refraction.RefractionModel;

public class NamedRangeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {

    // internal data
    protected Ensemble ensemble = null;

    // worker variables
    protected float[] values = null;

    // editor widget and controls
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget sliderWidget;// this component is not used
    protected JTextField firstField, secondField, nameField;
    protected JButton runButton;

    protected String title = labels[7];

    private static final String[] labels;

    // decode the string table
    static {
        String[] decoded = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0007';
        int pos = -1;
        int key = 29;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 79;
                        break;
                    case 1:
                        mask = 11;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 89;
                        break;
                    case 5:
                        mask = 96;
                        break;
                    default:
                        mask = 55;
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
            chunkLength = '\u0005';
            pos = -1;
            key = 43;
            secondPart = true;
        }
        labels = decoded;
    }

    //ctr
    public NamedRangeWorker() {
        try {
            // set our name
            name = labels[4];
            group = labels[14];
            description = labels[11];
            enabled = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //ID
    @Override
    public String uniqueID() {
        return labels[13];
    }

    public void handleParameterWidgetChanged(Object pSource) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //get parms from the edit widget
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

    //user interface check -use ui
    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    public void reloadEditorWidgetFromParams() {
    }

    //ui
    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                // access model
                RefractionModel model = RefractionModel.getInstance();
                model.prepare();

                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                GridLayoutWidget layout = editorLayout.createGridLayoutWidget(3, 0);

                firstField = new JTextField("");
                secondField = new JTextField(labels[5]);
                nameField = new JTextField(labels[16]);

                int r = 0;
                layout.addSimple(r++, new JLabel(labels[21]), firstField);
                layout.addSimple(r++, new JLabel(labels[10]), secondField);
                layout.addSimple(r++, new JLabel(labels[17]), nameField);

                firstField.setText(params.string_get(labels[8], ""));
                secondField.setText(params.string_get(labels[19], labels[18]));
                nameField.setText(params.string_get(labels[6], labels[0]));

                firstField.addActionListener(this);
                secondField.addActionListener(this);

                editorLayout.createGapLabel(20);
                String str = labels[2];

                runButton = editorLayout.createButton(str, this, 0);

                // finish up
                editorLayout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(editorLayout, -2, null, true);
            }
            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void storeParameters(boolean pSendMessage) {
        try {
            // we can't exist without our buttons
            if (editorLayout == null)
                return;

            params.double_put(labels[12], Tools_Widget.extractDouble(firstField, 0.0, 0.0, 5000.0));
            params.double_put(labels[23], Tools_Widget.extractDouble(secondField, 0.0, 0.0, 5000.0));

            params.string_put(labels[6], nameField.getText());

            if (pSendMessage)
                broadcast(this, labels[1]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent pE) {
        try {
            storeParameters(true);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    //user events
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (runButton == e.getSource())
            {
                broadcast(this, labels[15]);
                return;
            }
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String getColumnName() {
        try {
            return params.string_get(labels[6], labels[0]);// this is the way we get the new column name!!!!!
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return labels[0];
    }

    protected void work(Ensemble ans) throws Exception {
        try {
            // access model
            RefractionModel model = RefractionModel.getInstance();
            model.prepare();

            // save our source
            ensemble = ans;

            double first = params.double_get(labels[12], 0.0);
            double second = params.double_get(labels[23], 50.0);
            String goodName = params.string_get(labels[6], labels[0]);

            // validate the new column name
            if (goodName.length() < 2) {
                workSucceeded = false;
                workError = labels[3];

                return;
            } else {
                if (Tools_Strings.isAlphaNumeric(goodName, true, false) == false) {
                    workSucceeded = false;

                    workError = labels[9];

                    return;
                }
            }
            PickFilter.pickRange(ans, goodName, (float) first, (float) second);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            workError = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int i) throws Exception {
        if (i != 0)
            return false;

        Ensemble ec = ensemble;
        return (ec != null);
    }

    public String outputName(int i) throws Exception {
        if (i == 0)
            return labels[20];
        return labels[22];
    }

    @Override
    public Ensemble output(int i) throws Exception {
        if (i == 0)
            return ensemble;
        return null;
    }

}
