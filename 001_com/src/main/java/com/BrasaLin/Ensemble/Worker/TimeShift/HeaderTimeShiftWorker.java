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
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.DebugFlags;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HeaderTimeShiftWorker
    extends
    EnsembleWorker_Base
    implements
    GenericObjectListener.Listener,
    ActionListener,
    Messenger.Listener
{

    protected Ensemble currentEnsemble = null;

    protected LinearLayoutWidget editorPanel;
    protected ComboStringListWrapper headerCombo;

    private static final String[] STRINGS;

    // Decodes the string table used by this worker.
    static {
        String[] decoded = new String[18];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                              .length();
        char chunkLength = '\b';
        int pos = -1;
        outer: while(true) {
            int key = 51;
            pos++;
            String chunk = encoded.substring(pos,
                                             pos + chunkLength);
            int pass = -1;
            while(true) {
                char[] chars = chunk.toCharArray();
                for(int j = 0; j < chars.length; j++) {
                    int mask;
                    switch(j % 7) {
                        case 0:
                            mask = 100;
                            break;
                        case 1:
                            mask = 13;
                            break;
                        case 2:
                            mask = 57;
                            break;
                        case 3:
                            mask = 46;
                            break;
                        case 4:
                            mask = 126;
                            break;
                        case 5:
                            mask = 74;
                            break;
                        default:
                            mask = 17;
                            break;
                    }
                    chars[j] = (char) (chars[j] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch(pass) {
                    case 0:
                        decoded[count++] = value;
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if((pos += chunkLength) < encodedLength) {
                            chunkLength = encoded.charAt(pos);
                            continue outer;
                        }
                        encoded = "";
                        encodedLength = ""
                                          .length();
                        chunkLength = '\u0007';
                        pos = -1;
                        break;
                }
                key = 32;
                pos++;
                chunk = encoded.substring(pos,
                                          pos + chunkLength);
                pass = 0;
            }
        }
    }

    public HeaderTimeShiftWorker() {
        try {
            workerName = STRINGS[4];
            workerGroup = STRINGS[12];
            workerDescription = STRINGS[1];
            workerEnabled = true;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public String uniqueID() {
        return STRINGS[17];
    }

    @Override
    public void handleMessenger(Messenger.Message message,
                                Object source,
                                Object userData) {
        try {
            if(message == Messenger.Message.ColumnsModified
                || message == Messenger.Message.ProjectVersionChanged)
                refreshHeaderList();
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void handleGenericObjectListener(Object sender,
                                            Object userData) {
        try {
            String selectedHeader = headerCombo
                                               .getSelectedString();
            parameters.string_put(STRINGS[7],
                                  selectedHeader);
            broadcast(this,
                      STRINGS[9]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            broadcast(this,
                      STRINGS[3]);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if(editorPanel == null)
                return;
            String selectedHeader = headerCombo
                                               .getSelectedString();
            parameters.string_put(STRINGS[8],
                                  selectedHeader);
        }
        catch(Exception ex) {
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
            if(editorPanel == null) {
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                     0,
                                                     null);
                String prevHeader = parameters
                                              .string_get(STRINGS[7],
                                                          STRINGS[11]);
                headerCombo = new ComboStringListWrapper();
                headerCombo.listener().addListener(this);
                headerCombo.setPreferredSelected(prevHeader);
                editorPanel.addComponent(new JLabel(STRINGS[14]),
                                         0);
                editorPanel.addComponent(headerCombo,
                                         0);
                refreshHeaderList();
                editorPanel.addStretch(10);
                Messenger.singleton()
                         .addListener(this);
            }
            return editorPanel;
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    @Override
    public void reloadEditorWidgetFromParams() {
    }

    protected void refreshHeaderList() {
        try {
            RefractionModel2.prepare();
            if(editorPanel == null)
                return;
            ArrayList<String> list = new ArrayList<String>();
            if(AppType.isRefraction())
                list = DebugFlags
                                 .headerNames(STRINGS[13]);
            if(AppType.isVelocity()) {
            }
            Collections.sort(list);
            headerCombo.setStringArray(list);
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    protected void work(Ensemble ensemble) throws Exception {
        RefractionModel2[] arrays = SliderTimeShiftWorker.getSavedRefractionArrays();
        try {
            this.currentEnsemble = ensemble;
            if(editorPanel != null) {
                String selectedHeader = this.headerCombo
                                                         .getSelectedString();
                parameters.string_put(STRINGS[7],
                                      selectedHeader);
            }
            String header = parameters.string_get(STRINGS[7],
                                                  STRINGS[10]);

            if(currentEnsemble.dictionary()
                              .containsEntry(STRINGS[2],
                                             header)) {
                int yField = currentEnsemble
                                            .dictionary()
                                            .getEntryIndex(STRINGS[0],
                                                           header);
                for(int i = 0; i < currentEnsemble.traceCount(); i++) {
                    EnsembleTrace et = currentEnsemble.trace(i);
                    double shift = et.header()
                                     .getDouble(yField);
                    et.data()
                      .addShiftToFirstSampleCoord((float) shift);
                }
            }
            if(currentEnsemble.dictionary()
                              .containsEntry(STRINGS[6],
                                             header)) {
                int yField = currentEnsemble
                                            .dictionary()
                                            .getEntryIndex(STRINGS[15],
                                                           header);
                for(int i = 0; i < currentEnsemble.traceCount(); i++) {
                    EnsembleTrace et = currentEnsemble.trace(i);
                    double shift = et.header()
                                     .getDouble(yField);
                    et.data()
                      .addShiftToFirstSampleCoord((float) shift);
                }
            }
        }
        catch(Exception ex) {
            ExceptionMonitor.add(ex);
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
    }

    @Override
    public int outputCount() {
        return 1;
    }

    @Override
    public boolean outputValid(int ic) throws Exception {
        if(ic != 0)
            return false;
        return (currentEnsemble != null);
    }

    @Override
    public String outputName(int ic) throws Exception {
        if(ic == 0)
            return STRINGS[16];
        return STRINGS[5];
    }

    @Override
    public Ensemble output(int ic) throws Exception {
        if(ic == 0)
            return currentEnsemble;
        return null;
    }
}
