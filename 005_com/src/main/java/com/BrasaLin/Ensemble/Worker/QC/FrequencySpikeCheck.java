package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_1D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class FrequencySpikeCheck extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

    protected FFT_1D_Wrapper fft = new FFT_1D_Wrapper(10);

    protected Ensemble ensemble = null;

    protected float[] buffer = null;

    //region UI

    protected LinearLayoutWidget widget;

    // Widget

    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception
    {

        try
        {

            if (widget == null)
            {

                widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            } // if

            return widget;

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

            throw ex;

        } // catch

    } // editorWidget

    @Override
    public void actionPerformed(ActionEvent e)
    {

        try
        {

            update();

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // actionPerformed

    public void handleParameterWidgetChanged(Object object)
    {

        try
        {

            update();

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // handleParameterWidgetChanged

    protected void update()
    {

    } // update

    @Override
    public void getParametersFromWidget()
    {

        try
        {

            if (widget == null)
                return;

            update();

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // getParametersFromWidget

    public void reloadEditorWidgetFromParams()
    {

    } // reloadEditorWidgetFromParams()

    //endregion

    //region Work

    private static final String[] strings;

    // Decodes the string table
    static
    {
        String[] decoded = new String[8];
        int count = 0;
        String source = "";
        int sourceLength = ""
                .length();
        char chunkLength = '"';
        int position = -1;
        outer: while (true) {
            int key = 75;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int pass = -1;
            while (true) {
                int currentPass = pass;
                int passCopy = pass;
                char[] encodedChars = chunk.toCharArray();
                int charCount = encodedChars.length;
                char[] decodedChars = encodedChars;
                int currentKey = key;
                int charIndex = 0;
                while (true) {
                    int remaining = charCount;
                    char[] decodedCharsCopy = decodedChars;
                    int keyCopy = currentKey;
                    charCount = remaining;
                    if (remaining <= charIndex) {
                        String value = new String(decodedChars).intern();
                        int valueLength = charCount;
                        switch (currentPass) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += chunkLength) < sourceLength) {
                                    chunkLength = source.charAt(position);
                                    continue outer;
                                }
                                source = "";
                                sourceLength = "".length();
                                chunkLength = '\u0007';
                                position = -1;
                                break;
                        }
                        key = 89;
                        position++;
                        chunk = source.substring(position, position + chunkLength);
                        pass = 0;
                        break;
                    }
                    char[] target = decodedChars;
                    int xorKey = currentKey;
                    int targetIndex = charIndex;
                    char original = target[targetIndex];
                    int mask;
                    switch (charIndex % 7) {
                        case 0:
                            mask = 127;
                            break;
                        case 1:
                            mask = 103;
                            break;
                        case 2:
                            mask = 106;
                            break;
                        case 3:
                            mask = 56;
                            break;
                        case 4:
                            mask = 103;
                            break;
                        case 5:
                            mask = 34;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    target[targetIndex] = (char) (original ^ (xorKey ^ mask));
                    charIndex++;
                }
            }
        }
    }

    public FrequencySpikeCheck()
    {

        try
        {

            displayName = strings[4];
            description = strings[3];
            warningText = strings[5];
            configurable = true;

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

        } // catch

    } // constructor

    @Override
    public String uniqueID()
    {

        return strings[0];

    } // uniqueID

    protected void work(Ensemble input) throws Exception
    {

        boolean enabled = NoiseLevelWorker.isActive();

        try
        {

            ensemble = input;

            EnsembleHeaderDictionary dictionary = input.dictionary();

            // Add the spike header entry

            int spikeIndex = dictionary.addEntry(strings[7], strings[2], DataType.Double);

            // Now, loop over traces

            for (int traceIndex = 0; traceIndex < input.traceCount(); traceIndex++)
            {

                EnsembleTrace trace = input.trace(traceIndex);

                if (!enabled)
                    return;

                if (trace.hasData())
                {

                    FloatArrayWrapper array = trace.data();

                    if (buffer == null)
                    {

                        buffer = new float[array.length()];

                    } // if

                    if (buffer.length != array.length())
                    {

                        buffer = new float[array.length()];

                    } // if

                    // Now the array is copied to a buffer

                    array.copyToArray(buffer);

                    float spike = fft.computeFrequencySpike(buffer);

                    trace.header().putDouble(spikeIndex, spike);

                } // if

            } // for

        } // try
        catch (Exception ex)
        {

            ExceptionMonitor.add(ex);

            success = false;

            statusMessage = ex.getMessage();

        } // catch

    } // work

    public int outputCount()
    {

        return 1;

    } // outputCount

    public boolean outputValid(int index) throws Exception
    {

        if (index == 0)
        {

            return ensemble != null;

        } // if

        return false;

    } // outputValid

    public String outputName(int index) throws Exception
    {

        if (index == 0)
        {

            return strings[6];

        } // if

        return strings[1];

    } // outputName

    @Override
    public Ensemble output(int index) throws Exception
    {

        if (index == 0)
        {

            return ensemble;

        } // if

        return null;

    } // output

    //endregion

}
