/*
 * Applies one time shift, taken from a slider, to every trace in an ensemble, or only to flagged
 * traces when option tabs are enabled. The editor widget is built lazily; getParametersFromWidget
 * copies the slider and tab settings into topStatusPanel, and work reads the shift and three
 * ParameterTrees back from it. Each widget change stores parameters first and then broadcasts, so
 * listeners see current values. A static RefractionProject array is shared with HeaderTimeShift
 * and checked by work on each trace.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Ensemble.EnsembleOptionsWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

/**
 * EnsembleWorker to apply a slider time shift
 */
public class SliderTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

    protected Ensemble ensemble = null;
    /**
     * Static, so it is shared by every instance and by HeaderTimeShift, which reads it through
     * getSharedArrays and replaces it in its own work; the static initializer sets it to null.
     */
    private static RefractionProject[] sharedArrays;

    /**
     * Stays null until editorWidget runs; getParametersFromWidget treats null as no editor built
     * and returns without touching the stored parameters.
     */
    protected LinearLayoutWidget layout;
    protected SliderWidget slider;
    /**
     * The three tabs are created only when controlLayout is true while the editor is built, so
     * they may stay null and are null-checked before saving.
     */
    protected EnsembleOptionsWidget tabFirst;
    protected EnsembleOptionsWidget tabSecond;
    protected EnsembleOptionsWidget tabThird;

    public SliderTimeShift() {
        super();

        try {
            workerName = STRINGS[22];
            EchoPanel = STRINGS[0];
            pickX = STRINGS[3];

            resetButton = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return STRINGS[18];
    }

    /**
     * Saving before the broadcast means any worker rerun triggered by it reads the new slider
     * value from topStatusPanel.
     */
    public void handleParameterWidgetChanged(Object dataObj) {
        try {
            getParametersFromWidget();

            broadcast(this, STRINGS[10]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * No message type is handled; the slider and tabs do not depend on project columns.
     */
    public void handleMessenger(Messenger.Message msgType, Object eventObj, Object generator) {

    }

    public void handleGenericObjectListener(Object eventObj, Object generator) {
        try {
            getParametersFromWidget();

            broadcast(this, STRINGS[26]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            broadcast(this, STRINGS[26]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layout == null) {
                return;
            }

            // Only the slider value is stored here; each tab saves into the ParameterTree it was
            // built with.
            topStatusPanel.double_put(STRINGS[13], slider.getDoubleValue());

            if (tabFirst != null) {
                tabFirst.saveParameters();
            }
            if (tabSecond != null) {
                tabSecond.saveParameters();
            }
            if (tabThird != null) {
                tabThird.saveParameters();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // The slider opens at the stored shift, defaulting to 0.0, and is locked to the
                // range -2000 to 2000.
                double value = topStatusPanel.double_get(STRINGS[6], 0.0);

                slider = new SliderWidget(this, null, STRINGS[23], 0, value, -2000.0, 2000.0);
                slider.setRangeLocked(true);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

                layout.addComponent(slider, 0);

                // Each tab edits its own ParameterTree from topStatusPanel, so the three flag
                // filters keep separate settings.
                if (controlLayout) {
                    layout.createGapLabel(20);
                    layout.addComponent(new JLabel(STRINGS[11]), 0);

                    JTabbedPane tabWidget = new JTabbedPane();

                    tabFirst = new EnsembleOptionsWidget(0, null, topStatusPanel.ParameterTree_get(STRINGS[27]));
                    tabWidget.addTab(STRINGS[2], tabFirst);

                    tabSecond = new EnsembleOptionsWidget(0, null, topStatusPanel.ParameterTree_get(STRINGS[20]));
                    tabWidget.addTab(STRINGS[9], tabSecond);

                    tabThird = new EnsembleOptionsWidget(0, null, topStatusPanel.ParameterTree_get(STRINGS[7]));
                    tabWidget.addTab(STRINGS[12], tabThird);

                    layout.addComponent(tabWidget, 0);
                }

                layout.addStretch(10);
            }

            return layout;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * The shift does not read trace table columns, so none need to be loaded.
     */
    public boolean requiresTraceTableColumns() {
        return false;
    }

    /**
     * Returns true only when the filter is enabled and flagging ran without throwing; a disabled
     * filter or an exception returns false and contributes no flags.
     */
    protected boolean flagTracesFromParams(Ensemble thread, ParameterTree ppar) {
        try {
            if (ppar.bool_get(STRINGS[15], false) == false) {
                return false;
            }

            String headerName = ppar.string_get(STRINGS[5], STRINGS[8]);
            String headerValue = ppar.string_get(STRINGS[1], STRINGS[16]);
            // Both range bounds default to -1.0E20 when not set.
            double minX = ppar.double_get(STRINGS[25], -1.0E20);
            double maxX = ppar.double_get(STRINGS[19], -1.0E20);

            Tools_Ensemble.flagTracesForInputEnsemble(thread, headerName, headerValue, minX, maxX);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return false;
        }

        return true;
    }

    protected void work(Ensemble thread) throws Exception {
        RefractionProject[] shared = getSharedArrays();

        try {
            ensemble = thread;

            boolean gotFlags = false;
            boolean flg1 = false;
            boolean flg2 = false;
            boolean flg3 = false;

            // Clearing first stops flags from an earlier run or another worker from limiting this
            // pass.
            Tools_Ensemble.clearFlagTracesForInputEnsemble(thread);

            if (controlLayout) {
                ParameterTree ppar = topStatusPanel.ParameterTree_get(STRINGS[17]);
                flg1 = flagTracesFromParams(thread, ppar);

                ppar = topStatusPanel.ParameterTree_get(STRINGS[21]);
                flg2 = flagTracesFromParams(thread, ppar);

                ppar = topStatusPanel.ParameterTree_get(STRINGS[24]);
                flg3 = flagTracesFromParams(thread, ppar);
            }
            // If any filter ran, only flagged traces are shifted. For example, flg1 false and flg2
            // true gives gotFlags true, so a trace with flagged false keeps its timing; if no
            // filter ran, every trace with data is shifted.
            gotFlags = flg1 || flg2 || flg3;

            // The same shift applies to every selected trace and is narrowed to float when added
            // to the first sample coordinate.
            double shift = topStatusPanel.double_get(STRINGS[6], 0.0);

            for (int i = 0; i < ensemble.traceCount(); i++) {
                EnsembleTrace trace = ensemble.trace(i);
                boolean flag = true;

                if (shared != null) {
                    return;
                }

                if (gotFlags) {
                    flag = trace.flagged;
                }
                // A flagged trace without data is skipped rather than failing on data().
                if (flag == true && trace.hasData()) {
                    FloatArrayWrapper data = trace.data();

                    data.addShiftToFirstSampleCoord((float)shift);
                }
                if (shared != null) {
                    RefractionProject.setSharedIndices(new int[3]);
                    return;
                }
            }
        }
        catch (Exception ex) {
            // The error is recorded for the caller; ensemble was already assigned, so output 0
            // still reports valid, and traces shifted before the failure keep their shift.
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Valid only for index 0 and only once work has assigned an ensemble.
     */
    public boolean outputValid(int index) throws Exception {
        if (index == 0) {
            return ensemble != null;
        }
        return false;
    }

    /**
     * Any index other than 0 gets a fallback name, while output returns null for it.
     */
    public String outputName(int index) throws Exception {
        if (index == 0) {
            return STRINGS[4];
        }
        return STRINGS[14];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        if (index == 0) {
            return ensemble;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {

    }

    /**
     * Replaces the static reference for every instance; HeaderTimeShift's work sets a new
     * four-element array when RefractionProject.getSharedIndices() is non-null.
     */
    public static void setSharedArrays(RefractionProject[] arrays) {
        sharedArrays = arrays;
    }

    public static RefractionProject[] getSharedArrays() {
        return sharedArrays;
    }

    private final static String[] STRINGS;

    // decodes the two packed string tables into STRINGS
    static {
        String[] strings = new String[28];
        int count = 0;
        // Class initialization resets the shared arrays to null before the string table is built.
        com.BrasaLin.Ensemble.Worker.TimeShift.SliderTimeShift.setSharedArrays(null);
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u001a';
        int pos = -1;
        int key = 109;
        boolean secondTable = false;
        // Each pass takes a segment whose length is the char before it, XORs every char with key
        // XOR a salt chosen by its position modulo 7, and interns the result; after the first
        // table ends, the loop switches once to the second table with its own key and first
        // length.
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int salt;
                switch (j % 7) {
                    case 0:
                        salt = 46;
                        break;
                    case 1:
                        salt = 37;
                        break;
                    case 2:
                        salt = 66;
                        break;
                    case 3:
                        salt = 58;
                        break;
                    case 4:
                        salt = 52;
                        break;
                    case 5:
                        salt = 89;
                        break;
                    default:
                        salt = 20;
                        break;
                }
                chars[j] = (char)(chars[j] ^ (key ^ salt));
            }
            strings[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < packedLength) {
                partLength = packed.charAt(pos);
                continue;
            }
            if (secondTable) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\b';
            pos = -1;
            key = 32;
            secondTable = true;
        }
        STRINGS = strings;
    }

}
