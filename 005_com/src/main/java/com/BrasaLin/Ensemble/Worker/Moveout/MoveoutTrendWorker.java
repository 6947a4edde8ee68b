package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class MoveoutTrendWorker extends EnsembleWorker_Base implements IParameterWidgetListener, Messenger.Listener, ActionListener {

    // Non-parameter variables
    protected Ensemble ensemble = null;
    protected float[] buffer = null;

    //Editor widgets
    protected LinearLayoutWidget editorLayout;
    protected JCheckBox checkBox;
    protected SliderWidget slider;

    private static final String[] STRINGS;

    // Decodes the encoded string table
    static {
        String[] strings = new String[10];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0007';
        int pos = -1;
        outer:
        while (true) {
            int key = 18;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                strings[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                STRINGS = strings;
                                break outer;
                            default:
                                strings[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                encoded = "";
                                encodedLength = "".length();
                                chunkLength = '\u0003';
                                pos = -1;
                                break;
                        }
                        key = 27;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 44;
                            break;
                        case 1:
                            mask = 33;
                            break;
                        case 2:
                            mask = 8;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 10;
                            break;
                        case 5:
                            mask = 66;
                            break;
                        default:
                            mask = 54;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public MoveoutTrendWorker() {
        try {
            workerName = STRINGS[8];
            workerShortName = STRINGS[4];
            workerDescription = STRINGS[2];

            editable = true;
            ghost = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() {
        return STRINGS[6];
    }

    public void handleMessenger(Messenger.Message message, Object messageTag, Object messagePayload) {
        try {
            if (message == Messenger.Message.MoveoutTrendModified) {
                broadcast(this, STRINGS[1]);
            }
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public void handleParameterWidgetChanged(Object messageTag) {
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == checkBox) {
                getParametersFromWidget();
                broadcast(this, STRINGS[5]);
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * getParametersFromWidget() provides the code to read the worker editor widget settings and save them to local or public/protected parameters
     */
    @Override
    public void getParametersFromWidget() {
        try {
            //This code reads the settings of the widget and saves them to the parameters tree
            if (editorLayout == null) return;
            if (checkBox != null)
                params.bool_put(STRINGS[7], checkBox.isSelected());
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {ExceptionMonitor.add(e); throw e;}
    }

    //This is where the actual work of the worker is performed
    protected void work(Ensemble ensembleIn) throws Exception {
        String messageTag = MoveoutStackWorker.getSelectedStack();
        try  {
            ensemble = ensembleIn;
            //The value is read but not used
            params.bool_get(STRINGS[9], false);
            RefractionContext.getInstance().trendProcessor().process(ensemble, true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }

        try {
            if (messageTag != null)
                RefractionContext.updateStack("");
        } catch (Exception e) {
            throw e;
        }
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {
        try {
            switch (index) {
                case 0: return ensemble != null;
                default: return false;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public String outputName(int index) throws Exception {
        try {
            switch (index) {
                case 0: return STRINGS[0];
            }
        } catch (Exception e){throw e;}
        return STRINGS[3];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            switch (index) {
                case 0: return ensemble;
            }
        } catch (Exception e) {
            throw e;
        }

        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

}
