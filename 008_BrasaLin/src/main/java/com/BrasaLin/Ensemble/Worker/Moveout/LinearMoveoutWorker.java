package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/** Applies a linear moveout to an ensemble */
public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
    protected Ensemble outputEnsemble = null;
    protected float[] buffer = null;
    protected LinearLayoutWidget editorPanel;
    protected SliderWidget velocitySlider;
    protected JCheckBox optionCheckBox;
    protected JCheckBox trendCheckBox;
    protected JCheckBox zeroMeanCheckBox;

    @Override public String uniqueID() { return stringTable[14]; }

    public LinearMoveoutWorker() {
        try {
            typeName = stringTable[22];
            displayName = stringTable[2];
            description = stringTable[7];
            enabled = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void handleParameterWidgetChanged(Object sender) {
        try {
            getParametersFromWidget();
            broadcast(this, stringTable[21]);
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == trendCheckBox) {
                getParametersFromWidget();
                broadcast(this, stringTable[13]);
            }

            if (e.getSource() == zeroMeanCheckBox) {
                getParametersFromWidget();
                broadcast(this, stringTable[13]);
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override public void getParametersFromWidget() {
        try {
            if (editorPanel == null) return;

            if (velocitySlider == null) return;

            parameters.double_put(stringTable[20], velocitySlider.getDoubleValue());
            parameters.bool_put(stringTable[23], zeroMeanCheckBox.isSelected());
            parameters.bool_put(stringTable[24], trendCheckBox.isSelected());
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void reloadEditorWidgetFromParams() {}

    @Override public boolean hasEditorWidget() { return true; }

    @Override public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double velocity = parameters.double_get(stringTable[22], 2000.0);
                boolean doSubtractMean = parameters.bool_get(stringTable[11], false);
                boolean doSubtractTrend = parameters.bool_get(stringTable[12], false);

                velocitySlider = new SliderWidget(this, null, stringTable[9], 0, velocity, 100.0, 30000.0);
                velocitySlider.setRangeLocked(false);

                trendCheckBox = new JCheckBox(stringTable[17]);
                trendCheckBox.setSelected(doSubtractTrend);
                trendCheckBox.addActionListener(this);

                editorPanel.addComponent(trendCheckBox, 0);

                Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);
                editorPanel.addComponent(velocitySlider, 0);
                editorPanel.createGapLabel(20);

                editorPanel.addComponent(new JLabel(stringTable[4]), 0);

                zeroMeanCheckBox = new JCheckBox(stringTable[6]);
                zeroMeanCheckBox.setSelected(doSubtractMean);
                zeroMeanCheckBox.addActionListener(this);

                editorPanel.addComponent(zeroMeanCheckBox, 0);

                editorPanel.addStretch(10);
            }

            return editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    public JComponent buildEditorWidget(boolean addListener) throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double velocity = parameters.double_get(stringTable[22], 2000.0);
                boolean doSubtractMean = parameters.bool_get(stringTable[11], false);
                boolean doSubtractTrend = parameters.bool_get(stringTable[12], false);

                velocitySlider = new SliderWidget(this, null, stringTable[15], 0, velocity, 100.0, 30000.0);
                velocitySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(velocitySlider, -1, null, true);

                optionCheckBox = new JCheckBox(stringTable[5]);
                optionCheckBox.setSelected(false);
                optionCheckBox.addActionListener(this);

                trendCheckBox = new JCheckBox(stringTable[1]);
                trendCheckBox.setSelected(doSubtractTrend);
                trendCheckBox.addActionListener(this);

                editorPanel.addComponent(optionCheckBox, 0);
                editorPanel.addComponent(trendCheckBox, 0);
                editorPanel.addComponent(velocitySlider, 0);

                editorPanel.addComponent(new JLabel(stringTable[8]), 0);

                zeroMeanCheckBox = new JCheckBox(stringTable[18]);
                zeroMeanCheckBox.setSelected(doSubtractMean);
                zeroMeanCheckBox.addActionListener(this);

                editorPanel.addComponent(zeroMeanCheckBox, 0);

                editorPanel.addStretch(10);
            }

            return editorPanel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void work(Ensemble inputEnsemble) throws Exception {
        RefractionProject[] tmpArray = HelperArrayPool.getArray();
        try {
            outputEnsemble = inputEnsemble;

            boolean doRemovePreviousTrend = parameters.bool_get(stringTable[12], false);
            boolean doRemoveTrend = parameters.bool_get(stringTable[10], true);
            if (!doRemoveTrend) return;

            double velocity = parameters.double_get(stringTable[22], 0.0);
            boolean zeroMean = parameters.bool_get(stringTable[11], false);

            if (Math.abs(velocity) < 0.001) {
                success = false;
                message = stringTable[16];
                return;
            }

            boolean ok = false;
            if (zeroMean) {
                ok = Tools_Ensemble.applyLinearMoveout_ZeroMean(inputEnsemble, velocity, doRemovePreviousTrend);
                if (tmpArray == null) ok = Tools_Ensemble.applyLinearMoveout(inputEnsemble, velocity, doRemovePreviousTrend);
            } else ok = Tools_Ensemble.applyLinearMoveout(inputEnsemble, velocity, doRemovePreviousTrend);

            if (!ok) {
                success = false;
                message = stringTable[3];
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            message = e.getMessage();
        }
        try {
            if (RefractionProject.getCurrent() == null) HelperArrayPool.setArray(new RefractionProject[2]);
            return;
        } catch (Exception e) { throw e; }
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index == 0) return outputEnsemble != null;
            else return false;
        } catch (Exception e) { throw e; }
    }

    public String outputName(int index) throws Exception {
        try {
            if (index == 0) return stringTable[0];
        } catch (Exception e) { throw e; }
        return stringTable[19];
    }

    @Override public Ensemble output(int index) throws Exception {
        try {
            if (index == 0) return outputEnsemble;
            else return null;
        } catch (Exception e) { throw e; }
    }

    private static final String[] stringTable;

    // Decodes the class's string table
    static {
        String[] table = new String[25];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0007';
        int position = -1;
        outer: while (true) {
            int key = 43;
            position++;
            String chunk = encoded.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                while (true) {
                    if (charCount <= charIndex) {
                        String decoded = new String(chars).intern();
                        switch (mode) {
                            case 0:
                                table[index++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    break;
                                }
                                stringTable = table;
                                break outer;
                            default:
                                table[index++] = decoded;
                                if ((position += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(position);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\b';
                                position = -1;
                                break;
                        }
                        key = 22;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char original = chars[charIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:  mask = 60; break;
                        case 1:  mask = 118; break;
                        case 2:  mask = 116; break;
                        case 3:  mask = 50; break;
                        case 4:  mask = 93; break;
                        case 5:  mask = 16; break;
                        default: mask = 55; break;
                    }
                    chars[charIndex] = (char) (original ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
