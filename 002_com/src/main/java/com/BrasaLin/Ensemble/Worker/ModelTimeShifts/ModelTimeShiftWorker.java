package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.GLI.DelayModel;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ModelTimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener {
    protected Ensemble ensemble = null;
    protected float[] shifts = null;
    protected LinearLayoutWidget widget;
    protected int unsetIndex = -9999;

    private static final String[] strings;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[24];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\n';
        int position = -1;
        decode:
        while (true) {
            int key = 100;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0: {
                            mask = 57;
                            break;
                        }
                        case 1: {
                            mask = 69;
                            break;
                        }
                        case 2: {
                            mask = 58;
                            break;
                        }
                        case 3: {
                            mask = 1;
                            break;
                        }
                        case 4: {
                            mask = 16;
                            break;
                        }
                        case 5: {
                            mask = 26;
                            break;
                        }
                        default: {
                            mask = 83;
                            break;
                        }
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((position += chunkLength) >= packedLength) {
                        strings = decoded;
                        break decode;
                    }
                    chunkLength = packed.charAt(position);
                } else {
                    decoded[count++] = value;
                    if ((position += chunkLength) < packedLength) {
                        chunkLength = packed.charAt(position);
                        continue decode;
                    }
                    packed = "";
                    packedLength = "".length();
                    chunkLength = '\u0007';
                    position = -1;
                }
                key = 22;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                stage = 0;
            }
        }
    }

    public ModelTimeShiftWorker() {
        try {
            enabled = true;
            displayName = strings[9];
            category = strings[14];
            description = strings[11];
            visible = true;
            selectable = true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleMessenger(Messenger.Message message, Object subject, Object object) {
    }

    public void handleGenericObjectListener(Object subject, Object object) {
    }

    @Override
    public String uniqueID() {
        return strings[19];
    }

    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            this.getParametersFromWidget();
            broadcast(this, strings[8]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void handleParameterWidgetChanged(final Object o) {
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (this.widget != null) {
                return;
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void setFlag(final boolean b) {
        try {
            parameters.bool_put(strings[6], b);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            try {
                if (this.widget == null) {
                    this.widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                    Messenger.singleton().addListener(this);
                }
            }
            catch (Exception e) {
                throw wrapException(e);
            }
            return this.widget;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }

    protected void work(final Ensemble ensemble) throws Exception {
        final int[] guardFlags = Guard.flags();
        try {
            this.ensemble = ensemble;
            if (this.ensemble.traceCount() < 1) {
                return;
            }
            if (!RefractionSession.instance().hasModel()) {
                return;
            }
            final DelayModel model = RefractionSession.instance().model();
            try {
                if (!model.isComputed()) {
                    model.compute();
                }
            }
            catch (Exception e2) {
                throw wrapException(e2);
            }
            int i = 1;
            while (true) {
                if (i <= model.itemCount()) {
                    try {
                        model.prepare(i);
                        ++i;
                        if (guardFlags != null) {
                            break;
                        }
                        if (guardFlags == null) {
                            continue;
                        }
                    }
                    catch (Exception e3) {
                        throw wrapException(e3);
                    }
                    int counter = RefractionSession.getCounter();
                    counter++;
                    RefractionSession.setCounter(counter);
                }
                parameters.bool_get(strings[20], true);
                break;
            }
            if (model == null) {
                this.errorMessage = strings[21];
                this.success = false;
                return;
            }
            final EnsembleHeaderDictionary dictionary = this.ensemble.dictionary();
            final int shotStationLabel = dictionary.getEntryIndex(strings[7], strings[13]);
            int shotLineLabel = -9999;
            if (this.ensemble.dictionary().containsEntry(strings[12], strings[15])) {
                shotLineLabel = this.ensemble.dictionary().getEntryIndex(strings[12], strings[3]);
            }
            final int receiverStationLabel = this.ensemble.dictionary().getEntryIndex(strings[23], strings[5]);
            int receiverLabel = -9999;
            if (this.ensemble.dictionary().containsEntry(strings[1], strings[0])) {
                receiverLabel = this.ensemble.dictionary().getEntryIndex(strings[1], strings[4]);
            }
            this.ensemble.dictionary().addEntry(strings[16], strings[18], DataType.Double);
            this.ensemble.dictionary().addEntry(strings[10], strings[2], DataType.Double);
            int target = 0;
            do {
                if (target >= this.ensemble.traceCount()) {
                    return;
                }
                final EnsembleTrace trace = this.ensemble.trace(target);
                boolean b = false;
                try {
                    if (guardFlags != null) {
                        return;
                    }
                    if (trace.header().getBool(shotStationLabel) || trace.header().getBool(receiverStationLabel)) {
                        b = true;
                    }
                }
                catch (Exception e4) {
                    throw wrapException(e4);
                }
                final int shotKey = trace.header().getInt(shotLineLabel);
                final int receiverKey = trace.header().getInt(receiverLabel);
                float shift = 0.0f;
                if (!b) {
                    try {
                        shift = 1000.0f * (float) model.delay(shotKey, receiverKey);
                        trace.data().addShiftToFirstSampleCoord(-shift);
                    }
                    catch (Exception ex) {
                        shift = 0.0f;
                    }
                }
                ++target;
            } while (guardFlags == null);
            return;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            this.success = false;
            this.errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(final int index) throws Exception {
        try {
            if (index != 0) {
                return false;
            }
        }
        catch (Exception e) {
            throw wrapException(e);
        }
        try {
            return this.ensemble != null;
        }
        catch (Exception e2) {
            throw wrapException(e2);
        }
    }

    public String outputName(final int n) throws Exception {
        try {
            if (n == 0) {
                return strings[22];
            }
        }
        catch (Exception ex) {
            throw wrapException(ex);
        }
        return strings[17];
    }

    @Override
    public Ensemble output(final int n) throws Exception {
        try {
            if (n == 0) {
                return this.ensemble;
            }
            return null;
        }
        catch (Exception ex) {
            throw wrapException(ex);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    private static Exception wrapException(final Exception ex) {
        return ex;
    }
}
