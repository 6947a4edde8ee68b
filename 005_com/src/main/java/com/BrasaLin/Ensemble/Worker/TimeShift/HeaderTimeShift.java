package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class HeaderTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener
{
    protected     Ensemble               ensemble   = null;
    protected LinearLayoutWidget widget     = null;
    private static final String[] STRINGS;

    // Decodes the string table once at class load.
    static {
        String[] decoded = new String[14];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\b';
        int offset = -1;
        outer: while (true) {
            int key = 100;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String text = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0004';
                                offset = -1;
                                break;
                        }
                        key = 61;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    char original = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 105;
                            break;
                        case 1:
                            mask = 50;
                            break;
                        case 2:
                            mask = 88;
                            break;
                        case 3:
                            mask = 112;
                            break;
                        case 4:
                            mask = 107;
                            break;
                        case 5:
                            mask = 82;
                            break;
                        default:
                            mask = 71;
                            break;
                    }
                    chars[index] = (char) (original ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }

    public HeaderTimeShift()
    {
        try {
            category = STRINGS[5];
            displayName = STRINGS[3];
            description = STRINGS[6];
            autoRun = true;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    @Override
    public String uniqueID()
    {
        return STRINGS[11];
    }


    //--------------------------------------------------------------------------------------------------//
    //                                            Input                                                 //
    //--------------------------------------------------------------------------------------------------//
    public void handleGenericObjectListener(Object originalSender, Object value) {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[13]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    public void actionPerformed(ActionEvent e) {
        try { broadcast(this, STRINGS[13]); }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    public void handleMessenger(Messenger.Message message, Object sentObject, Object value) { }

    public void handleParameterWidgetChanged(Object originalSender) {
        try {
            getParametersFromWidget();
            broadcast(this, STRINGS[9]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    //--------------------------------------------------------------------------------------------------//
    //                                           Widget                                                 //
    //--------------------------------------------------------------------------------------------------//

    public void reloadEditorWidgetFromParams() {
    }

    public void getParametersFromWidget() {
        try {
            if (widget == null)
                return;
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    public boolean hasEditorWidget() { return true; }
    public JComponent editorWidget() throws Exception
    {
        try {
            if (widget == null) {
                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                widget.addStretch(10);
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e);  throw e; }
        return widget;
    }

    public boolean requiresTraceTableColumns() { return false; }


    //--------------------------------------------------------------------------------------------------//
    //                                            Work                                                  //
    //--------------------------------------------------------------------------------------------------//

    protected void work(Ensemble ens) throws Exception
    {
        String flowKey = FlowKey.get();
        try {
            ensemble = ens;
            if (!ensemble.dictionary().containsEntry(STRINGS[12], STRINGS[4]))
                return;

            if (!ensemble.dictionary().containsEntry(STRINGS[1], STRINGS[7]))
                return;

            int entryOffsetA  = ensemble.dictionary().getEntryIndex(STRINGS[8]       , STRINGS[7]);
            int entryOffsetB  = ensemble.dictionary().getEntryIndex(STRINGS[0]       , STRINGS[7]);

            // Subtract both header shifts from each trace; values of 2000 or more in magnitude are skipped.
            for(int i = 0; i < ens.traceCount(); i++) {
                EnsembleTrace trace   = ens.trace(i);
                float         offsetA = trace.header().getFloat(entryOffsetA);
                float         offsetB = trace.header().getFloat(entryOffsetB);

                float totalTime     = 0.0f;
                if (flowKey == null)
                    return;
                if (Math.abs(offsetB) < 2000.0)
                    totalTime -= offsetB;
                if (Math.abs(offsetA) < 2000.0)
                    totalTime -= offsetA;

                if (trace.hasData()) {
                    FloatArrayWrapper data = trace.data();
                    data.addShiftToFirstSampleCoord(totalTime);
                }
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); success=false; errorMessage=ex.getMessage();}
    }



    //--------------------------------------------------------------------------------------------------//
    //                                           Output                                                 //
    //--------------------------------------------------------------------------------------------------//
    public int     outputCount()                         { return 1; }
    public boolean outputValid      (int index)  throws Exception { return (index == 0 && ensemble != null); }
    public String  outputName       (int index)  throws Exception { return (index == 0 ? STRINGS[2] : STRINGS[10]); }
    public Ensemble output           (int index)  throws Exception { return (index == 0 ? ensemble : null); }
}
