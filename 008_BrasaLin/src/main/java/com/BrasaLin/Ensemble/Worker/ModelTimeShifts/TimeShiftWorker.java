package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.GLI;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class TimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener {
    protected Ensemble ensemble = null;
    protected float[] floatBuffer = null;

    protected LinearLayoutWidget widget;
    protected int defaultIndex = -9999;
    private static final String[] lookupStrings;

    public TimeShiftWorker() {
        try {
            usesMessenger = true;
            displayName = lookupStrings[4];
            category = lookupStrings[6];
            launch = lookupStrings[23];
            enabled = true;
            visible = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public String uniqueID() { return lookupStrings[14]; }
    @Override public void actionPerformed(ActionEvent e) {
        try {
            getParametersFromWidget();
            broadcast(this, lookupStrings[10]);
        } catch (Exception except) {
            ExceptionMonitor.add(except);
        }
    }
    public void handleParameterWidgetChanged(Object source) {
    }
    @Override public void getParametersFromWidget() {
        try {
            if (widget == null) return;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public void reloadEditorWidgetFromParams() {
    }

    public void handleMessenger(Messenger.Message message, Object param1, Object param2) {  }
    public void handleGenericObjectListener(Object source, Object value) {  }
    public void setBoolOption(boolean b){
        try {
            parameters.bool_put(lookupStrings[19],b);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override public boolean hasEditorWidget() { return true; }
    @Override public JComponent editorWidget() throws Exception {
        try {
            if (widget == null) {
                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                Messenger.singleton().addListener(this);

            }
            return widget;
        } catch (Exception ex) { ExceptionMonitor.add(ex);throw ex;}
    }
    protected void work(Ensemble source) throws Exception {
        final RefractionProject[] goodTraceList = RefractionCache.projects();
        try {
            ensemble = source;
            if (ensemble.traceCount() < 1) return;
            if (!RefractionProject.singleton().isReady()) return;
            GLI gli = RefractionProject.singleton().getGLI();
            try {
                if (!gli.isInitialized()) gli.initialize();
            } catch (Exception ex) {
                throw ex;
            }
            for(int i = 1; ; i++){
                if (i > gli.count()) {
                    parameters.bool_get(lookupStrings[20],true);
                    break;
                }
                gli.load(i);
                if(goodTraceList != null) break;
            }

            if(gli == null){
                succeeded = false;
                errorMessage = lookupStrings[12];
                return;
            }

            int HomeGoodIndex = ensemble.dictionary().getEntryIndex(lookupStrings[2], lookupStrings[15]);
            int HomeModelDepthIndex = -9999;
            if(ensemble.dictionary().containsEntry(lookupStrings[0],lookupStrings[17])){
                HomeModelDepthIndex = ensemble.dictionary().getEntryIndex(lookupStrings[0], lookupStrings[1]);
            }

            int RemoteGoodIndex = ensemble.dictionary().getEntryIndex(lookupStrings[21], lookupStrings[13]);
            int RemoteModelDepthIndex = -9999;
            if(ensemble.dictionary().containsEntry(lookupStrings[16], lookupStrings[11])){
                RemoteModelDepthIndex = ensemble.dictionary().getEntryIndex(lookupStrings[16], lookupStrings[7]);
            }

            ensemble.dictionary().addEntry(lookupStrings[5], lookupStrings[3], DataType.Double);
            ensemble.dictionary().addEntry(lookupStrings[22],lookupStrings[8], DataType.Double);

            float HomeShift, RemoteShift;

            for(int i = 0; i<ensemble.traceCount();i++){

                EnsembleTrace trace = ensemble.trace(i);
                if(goodTraceList != null) break;

                boolean bad = false;
                bad = trace.header().getBool(HomeGoodIndex) || trace.header().getBool(RemoteGoodIndex);

                int homeShiftIndex = trace.header().getInt(HomeModelDepthIndex);
                int remoteShiftIndex = trace.header().getInt(RemoteModelDepthIndex);

                HomeShift = 0; RemoteShift = 0;

                if(!bad) {
                    try {
                        // Model time shift in seconds, applied in milliseconds
                        HomeShift = 1000.0F * (float) gli.timeShift(homeShiftIndex, remoteShiftIndex);
                        trace.data().addShiftToFirstSampleCoord(-HomeShift);
                }catch (Exception ex){
                        HomeShift = 0;
                    }
                }
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex);succeeded = false;errorMessage = ex.getMessage();}
    }

    public int outputCount() { return 1; }

    public boolean outputValid(int index) throws Exception {
        try {
            if (index != 0) return false;
            return ensemble != null;
        } catch (Exception e) {
            throw e;
        }
    }
    public String outputName(int index) throws Exception {
        try {
            if (index == 0)
                return lookupStrings[9];
        } catch (Exception e) {
            throw e;
        }
        return lookupStrings[18];
    }
    @Override
    public Ensemble output(int index) throws Exception {
        try {
            if (index ==0)
                return ensemble;
            return null;
        } catch (Exception e) {
            throw e;
        }
    }
    // Decodes the lookup string table.
    static {
        String[] table = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0004';
        int pos = -1;
        decode: while (true) {
            int key = 83;
            pos++;
            String chunk = packed.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    break;
                                }
                                lookupStrings = table;
                                break decode;
                            default:
                                table[count++] = decoded;
                                if ((pos += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(pos);
                                    continue decode;
                                }
                                packed = "";
                                packedLength = ""
                                        .length();
                                chunkLength = '\u0005';
                                pos = -1;
                                break;
                        }
                        key = 78;
                        pos++;
                        chunk = packed.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    char original = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 84;
                            break;
                        case 1:
                            mask = 69;
                            break;
                        case 2:
                            mask = 115;
                            break;
                        case 3:
                            mask = 53;
                            break;
                        case 4:
                            mask = 117;
                            break;
                        case 5:
                            mask = 88;
                            break;
                        default:
                            mask = 107;
                            break;
                    }
                    chars[index] = (char) (original ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
