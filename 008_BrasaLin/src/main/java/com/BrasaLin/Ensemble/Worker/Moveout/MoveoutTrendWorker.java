package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** Applies the current moveout trend to an ensemble. */
public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {
    protected Ensemble outputEnsemble = null;

    protected float[] buffer = null;

    protected LinearLayoutWidget editorPanel;

    protected JCheckBox enableCheckBox;

    protected SliderWidget sliderWidget;

    @Override public String uniqueID() { return stringTable[1]; }

    public MoveoutTrendWorker() {
        try {
            typeName = stringTable[0];
            displayName = stringTable[5];
            description = stringTable[6];
            enabled = true;
            listensToMessenger = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void handleMessenger(Messenger.Message message, Object sender, Object data) {
        try {
            if (message == Messenger.Message.MoveoutTrendModified) {
                broadcast(this, stringTable[7]);
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void handleParameterWidgetChanged(Object sender) {}

    @Override public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == enableCheckBox) {
                getParametersFromWidget();
                broadcast(this, stringTable[9]);
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override public void getParametersFromWidget() {
        try {
            if (editorPanel == null) return;

            if (enableCheckBox != null) parameters.bool_put(stringTable[4], enableCheckBox.isSelected());
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void reloadEditorWidgetFromParams() {}

    @Override public boolean hasEditorWidget() { return true; }

    @Override public JComponent editorWidget() throws Exception {
        try {
            if (editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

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

            parameters.bool_get(stringTable[2], false);
            RefractionProject.getInstance().getMoveoutTrend().apply(outputEnsemble, false);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            success = false;
            message = ex.getMessage();
        }
        try {
            if (tmpArray == null) RefractionProject.setArray(new RefractionProject[5]);
            return;
        } catch (Exception e) { throw e; }
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int outputIndex) throws Exception {
        try {
            if (outputIndex != 0) return false;
            return outputEnsemble != null;
        } catch (Exception e) { throw e; }
    }

    public String outputName(int outputIndex) throws Exception {
        try {
            if (outputIndex == 0) return stringTable[8];
        } catch (Exception e) { throw e; }
        return stringTable[3];
    }

    @Override public Ensemble output(int outputIndex) throws Exception {
        try {
            if (outputIndex == 0) return outputEnsemble;
            return null;
        } catch (Exception e) { throw e; }
    }

    private static final String[] stringTable;

    // Decodes the class's string table
    static {
        String[] table = new String[10];
        int index = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0003';
        int position = -1;
        outer: while (true) {
            int key = 125;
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
                                chunkLength = '\u0007';
                                position = -1;
                                break;
                        }
                        key = 3;
                        position++;
                        chunk = encoded.substring(position, position + chunkLength);
                        mode = 0;
                        break;
                    }
                    char original = chars[charIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:  mask = 120; break;
                        case 1:  mask = 102; break;
                        case 2:  mask = 57; break;
                        case 3:  mask = 9; break;
                        case 4:  mask = 121; break;
                        case 5:  mask = 127; break;
                        default: mask = 49; break;
                    }
                    chars[charIndex] = (char) (original ^ (key ^ mask));
                    charIndex++;
                }
            }
        }
    }
}
