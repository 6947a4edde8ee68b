package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * EnsembleWorker to time shift traces by header values
 */
public class HeaderTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {

    protected Ensemble ensemble = null;

    protected LinearLayoutWidget layout;
    protected ComboStringListWrapper combo;

    public HeaderTimeShift() {
        super();

        try {
            workerName = STRINGS[6];
            EchoPanel = STRINGS[2];
            pickX = STRINGS[11];

            resetButton = true;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return STRINGS[12];
    }

    /**
     * Refreshes the header list when columns or the project version change
     */
    public void handleMessenger(Messenger.Message msgType, Object eventObj, Object generator) {
        try {
            if (msgType == Messenger.Message.ColumnsModified || msgType == Messenger.Message.ProjectVersionChanged) {
                populateList();
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleGenericObjectListener(Object eventObj, Object generator) {
        try {
            String curHeaderValue = combo.getSelectedString();
            topStatusPanel.string_put(STRINGS[17], curHeaderValue);

            broadcast(this, STRINGS[3]);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            broadcast(this, STRINGS[4]);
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

            String curHeaderValue = combo.getSelectedString();
            topStatusPanel.string_put(STRINGS[17], curHeaderValue);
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

                String curHeaderValue = topStatusPanel.string_get(STRINGS[17], STRINGS[7]);

                combo = new ComboStringListWrapper();
                combo.listener().addListener(this);
                combo.setPreferredSelected(curHeaderValue);

                layout.addComponent(new JLabel(STRINGS[14]), 0);
                layout.addComponent(combo, 0);

                populateList();

                layout.addStretch(10);

                Messenger.singleton().addListener(this);
            }

            return layout;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    protected void populateList() {
        try {
            RefractionProject.getInstance();
            if (layout == null) {
                return;
            }

            ArrayList<String> list = new ArrayList<String>();

            if (AppType.isRefraction()) {
                list = DataRangeLoader.getColumnNames(STRINGS[1]);
            }
            if (AppType.isVelocity()) {
                // velocity projects contribute no entries
            }

            Collections.sort(list);

            combo.setStringArray(list);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    protected void work(Ensemble thread) throws Exception {
        RefractionProject[] shared = SliderTimeShift.getSharedArrays();

        try {
            ensemble = thread;

            if (layout != null) {
                String curHeaderValue = combo.getSelectedString();
                topStatusPanel.string_put(STRINGS[10], curHeaderValue);
            }

            String headerName = topStatusPanel.string_get(STRINGS[17], STRINGS[15]);

            shiftByHeader:
            {
                if (ensemble.dictionary().containsEntry(STRINGS[9], headerName)) {
                    int index = ensemble.dictionary().getEntryIndex(STRINGS[5], headerName);

                    for (int i = 0; i < ensemble.traceCount(); i++) {
                        EnsembleTrace trace = ensemble.trace(i);
                        double shift = trace.header().getDouble(index);

                        trace.data().addShiftToFirstSampleCoord((float)shift);
                        // shared state ends the whole pass, skipping the second header block
                        if (shared != null) break shiftByHeader;
                    }
                }

                if (ensemble.dictionary().containsEntry(STRINGS[13], headerName)) {
                    int index = ensemble.dictionary().getEntryIndex(STRINGS[0], headerName);

                    for (int i = 0; i < ensemble.traceCount(); i++) {
                        EnsembleTrace trace = ensemble.trace(i);
                        double shift = trace.header().getDouble(index);

                        trace.data().addShiftToFirstSampleCoord((float)shift);
                        if (shared != null) break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }

        if (RefractionProject.getSharedIndices() != null) {
            SliderTimeShift.setSharedArrays(new RefractionProject[4]);
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int index) throws Exception {
        if (index == 0) {
            return ensemble != null;
        }
        return false;
    }

    public String outputName(int index) throws Exception {
        if (index == 0) {
            return STRINGS[8];
        }
        return STRINGS[16];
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

    private final static String[] STRINGS;

    // decodes the two packed string tables into STRINGS
    static {
        String[] strings = new String[18];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char partLength = '\u0004';
        int pos = -1;
        int key = 47;
        boolean secondTable = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + partLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int salt;
                switch (j % 7) {
                    case 0:
                        salt = 38;
                        break;
                    case 1:
                        salt = 53;
                        break;
                    case 2:
                        salt = 72;
                        break;
                    case 3:
                        salt = 81;
                        break;
                    case 4:
                        salt = 97;
                        break;
                    case 5:
                        salt = 59;
                        break;
                    default:
                        salt = 22;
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
            partLength = '\u0005';
            pos = -1;
            key = 62;
            secondTable = true;
        }
        STRINGS = strings;
    }

}
