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
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class ModelTimeShiftWorker2 extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener,
        Messenger.Listener
{

// Overrides...
@Override
public String uniqueID()
{
    return strings[17];
}

@Override
public void actionPerformed(ActionEvent e)
{

    try {
        this.getParametersFromWidget();
        this.broadcast(this, strings[9]);

    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
public void reloadEditorWidgetFromParams()
{

}

@Override
// Internals...
public void handleParameterWidgetChanged(Object object)
{
}

@Override
public void getParametersFromWidget()
{

    try {
        if (this.widget == null) return;

    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
public void handleMessenger(Messenger.Message message, Object object, Object object2)
{
}

// Class Overrides
@Override
public void handleGenericObjectListener(Object object, Object object2)
{
}


protected LinearLayoutWidget widget;


protected Ensemble ensemble = null;

protected float[] shiftValues = null;

protected int unsetIndex = -9999;

private static final String[] strings;

// Decodes the packed string table
static {
    String[] table = new String[24];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    char chunkLength = '\u0004';
    int position = -1;
    outer: while (true) {
        int key = 75;
        position++;
        String chunk = packed.substring(position, position + chunkLength);
        int mode = -1;
        while (true) {
            int currentMode = mode;
            char[] chars = chunk.toCharArray();
            int charCount = chars.length;
            int charIndex = 0;
            while (true) {
                if (charCount <= charIndex) {
                    String decoded = new String(chars).intern();
                    switch (currentMode) {
                        case 0:
                            table[count++] = decoded;
                            if ((position += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(position);
                                break;
                            }
                            strings = table;
                            break outer;
                        default:
                            table[count++] = decoded;
                            if ((position += chunkLength) < packedLength) {
                                chunkLength = packed.charAt(position);
                                continue outer;
                            }
                            packed = "";
                            packedLength = "".length();
                            chunkLength = '\b';
                            position = -1;
                            break;
                    }
                    key = 79;
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    mode = 0;
                    break;
                }
                char original = chars[charIndex];
                int mask;
                switch (charIndex % 7) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 118;
                        break;
                    case 2:
                        mask = 62;
                        break;
                    case 3:
                        mask = 21;
                        break;
                    case 4:
                        mask = 46;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 90;
                        break;
                }
                chars[charIndex] = (char) (original ^ (key ^ mask));
                charIndex++;
            }
        }
    }
}

public ModelTimeShiftWorker2()
{

    try {
        this.listensForMessages = true;
        this.workerName = strings[23];
        this.workerCategory = strings[16];
        this.workerDescription = strings[1];

        this.hasInput = true;
        this.hasOutput = true;
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
// Protected work
protected void work( final Ensemble _ensemble )
throws
        Exception
{

    Ensemble ensemble;
    com.BrasaLin.Refraction.GLI.GliRefractionModel gliRefractionModel;
    boolean bl_b;
    int index;
    int _ea;
    int dataDiv2Index;
    int n24;
    int __nShiftb;

    // when set, the loops below stop early
    bl_b = ModelTimeShiftFlags.isAborted();

    try {
        this.ensemble = _ensemble;

        ensemble = this.ensemble;

        if ( ensemble.traceCount() < 1) return;

       if (!RefractionModel2.instance().hasModel()) return;

        gliRefractionModel = RefractionModel2.instance().gliModel();
        try {
            if (!gliRefractionModel.isPrepared()) gliRefractionModel.prepare();
        } catch (Exception exception6) {
            throw exception6;
        }

        int n = 1;

        while (true) {
            if (n <= gliRefractionModel.layerCount()) {
                try {
                    gliRefractionModel.prepareLayer(n);
                    n++;
                } catch (Exception exception) {
                    throw exception;
                }
                if (bl_b) break;
                if (!bl_b) continue;
            }
            parameters.bool_get(strings[3], true);
            break;
        }

        if ( gliRefractionModel == null)
        {
            errorMessage = strings[2];
            workSucceeded = false;

            return;
        }


        dataDiv2Index = this.ensemble.dictionary().getEntryIndex(strings[18], strings[21]);

        index = -9999;

        if (this.ensemble.dictionary().containsEntry(strings[0], strings[13])) {
            index = this.ensemble.dictionary().getEntryIndex(strings[0], strings[19]);
        }


        n24 = this.ensemble.dictionary().getEntryIndex(strings[11], strings[8]);


        __nShiftb = -9999;

        if (this.ensemble.dictionary().containsEntry(strings[10], strings[12])) {
            __nShiftb = this.ensemble.dictionary().getEntryIndex(strings[10], strings[15]);
        }

        this.ensemble.dictionary().addEntry(strings[14], strings[6], DataType.Double);
        this.ensemble.dictionary().addEntry(strings[7], strings[5], DataType.Double);

        _ea = 0;

        while (true) {
            if (_ea >= this.ensemble.traceCount()) return;

            final EnsembleTrace ensembleTrace = this.ensemble.trace(_ea);

            if ( bl_b)  return;

            boolean bl6;
            try {
                bl6 = ensembleTrace.header().getBool(dataDiv2Index)
                        || ensembleTrace.header().getBool(n24);
            } catch (Exception exception3) {
                throw exception3;
            }

            int _nShifta = ensembleTrace.header().getInt(index);
            int _nShiftb = ensembleTrace.header().getInt(__nShiftb);

            float _n_shifta = 0;
            float _n_shiftb = 0;

            if (bl6 == false) {
                try {

                    _n_shifta = (float) gliRefractionModel.timeShift(_nShifta, _nShiftb) * 1000.0f;


                    ensembleTrace.data().addShiftToFirstSampleCoord(-_n_shifta);
                } catch (Exception exception2) {
                    _n_shifta = 0;
                }
            }

            ++_ea;
            if (bl_b) break;
        }
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);

        workSucceeded = false;
        errorMessage = exception.getMessage();
    }


}

@Override
// Outputs
public int outputCount()
{

    return 1;
}

@Override
public boolean outputValid(int n)
throws
        Exception
{

    try {
        switch (n) {
            case 0: {
                return this.ensemble != null;
            }
        }

    } catch (Exception exception) {
        throw exception;
    }
    return false;
}


@Override
public String outputName(int n)
throws
        Exception
{

    try {
        switch (n) {
            case 0: {
                return strings[20];
            }
        }

    } catch (Exception exception) {
        throw exception;
    }
    return strings[4];
}

public void setFlag(boolean bl)
{

    try {
        parameters.bool_put(strings[22], bl);
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
public boolean hasEditorWidget()
{

    return true;
}

@Override
public JComponent editorWidget()
throws
        Exception
{

    try {
        try {
            if (this.widget == null) {
                this.widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                Messenger.singleton().addListener(this);
            }
        } catch (Exception exception) {
            throw exception;
        }

        return this.widget;
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);

        throw exception;
    }
}

@Override
public Ensemble output(int n)
throws
        Exception
{

    try {
        switch (n) {
            case 0: {
                return this.ensemble;
            }
        }

    } catch (Exception exception) {
        throw exception;
    }

    return null;
}
}
