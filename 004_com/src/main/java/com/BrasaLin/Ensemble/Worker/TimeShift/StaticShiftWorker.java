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
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class StaticShiftWorker extends EnsembleWorker_Base
                              implements GenericObjectListener.Listener,
                                         ActionListener,
                                         Messenger.Listener,
                                         IParameterWidgetListener
{
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget panel;

    public StaticShiftWorker() {
        super();
        try {
            key_output_name = strings[11];
            output_r       = strings[3];
            output_d       = strings[7];
            outputWorks    = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public String uniqueID() {
        return strings[13];
    }


    @Override
    public void handleParameterWidgetChanged(Object vSender) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[12]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }



    @Override
    public void handleMessenger(Messenger.Message vMsg, Object vSender, Object vInfo) {
    }



    @Override
    public void handleGenericObjectListener(Object vSender, Object vInfo) {
        try {
            getParametersFromWidget();
            broadcast(this, strings[12]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void actionPerformed(ActionEvent evt) {
        try {
            broadcast(this, strings[5]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }



    @Override
    public void getParametersFromWidget() {
        try {
            if (panel == null)
                return;
            // nothing to store here
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


    @Override
    public void reloadEditorWidgetFromParams() {
    }




    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (panel == null) {
                panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                panel.addStretch(10);
            }
            return panel;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    @Override
    public boolean requiresTraceTableColumns() {
        return false;
    }



    @Override
    protected void work(Ensemble vEns) throws Exception {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            this.ensemble = vEns;

            if (!this.ensemble.dictionary().containsEntry(strings[10], strings[8]))
                return;
            if (!this.ensemble.dictionary().containsEntry(strings[6], strings[4]))
                return;

            int traveltime_1_idx  = this.ensemble.dictionary().getEntryIndex(strings[9], strings[4]);
            int traveltime_2_idx  = this.ensemble.dictionary().getEntryIndex(strings[2], strings[4]);

            float x,y;

            for (int iTrc = 0; iTrc < vEns.traceCount(); ++iTrc) {
                EnsembleTrace trc = vEns.trace(iTrc);

                x = trc.header().getFloat(traveltime_1_idx);
                y = trc.header().getFloat(traveltime_2_idx);

                float shift = 0;                           // don't shift traces with bogus values

                if (rc != null)
                    return;

                if (Math.abs(y) < 2000) shift -= y;
                if (Math.abs(x) < 2000) shift -= x;

                if (trc.hasData()) {
                    FloatArrayWrapper s = trc.data();
                    s.addShiftToFirstSampleCoord(shift);
                }
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            outputOK = false;
            message  = e.getMessage();
        }
    }



    @Override
    public int outputCount() {
        return 1;
    }


    @Override
    public boolean outputValid(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    return this.ensemble != null;
            }
            return false;
        }
        catch (Exception e) {
            throw e;
        }
    }


    @Override
    public String outputName(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    return strings[1];
            }
            return strings[0];
        }
        catch (Exception e) {
            throw e;
        }
    }


    @Override
    public Ensemble output(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    return this.ensemble;
            }
            return null;
        }
        catch (Exception e) {
            throw e;
        }
    }


    static private final String[] strings;

    // decodes the length-prefixed, xor-masked string table
    static {
        String[] decoded = new String[14];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        char partLength = '\u0005';
        int pos = -1;
        int seed = 89;
        boolean secondBlob = false;
        while (true) {
            pos++;
            char[] chars = blob.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 90;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 39;
                        break;
                    case 3:
                        mask = 90;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 42;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            pos += partLength;
            if (pos < blobLength) {
                partLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob)
                break;
            secondBlob = true;
            blob = "";
            blobLength = ""
                    .length();
            partLength = '\b';
            pos = -1;
            seed = 8;
        }
        strings = decoded;
    }
}
