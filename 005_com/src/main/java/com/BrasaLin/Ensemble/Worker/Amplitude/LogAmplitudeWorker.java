package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

public class LogAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener {

    //---------------------------------------------------------------------------
    // members
    //---------------------------------------------------------------------------
    protected ArrayRenormalization renormalizer;
    protected Ensemble inputEnsemble;
    protected float[] sampleBuffer;
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget windowSlider;
    protected SliderWidget scaleSlider;

    //---------------------------------------------------------------------------
    //! encoded string table, decoded once at class load
    //---------------------------------------------------------------------------
    private static final String[] strings;

    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        int chunkLength = '\u0017';
        int key = 127;
        boolean lastBlob = false;
        int position = -1;

        // each chunk is prefixed by its length; a second blob follows the first
        while (true)
        {
            position++;
            decoded[count++] = decodeString(blob.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position < blobLength)
            {
                chunkLength = blob.charAt(position);
                continue;
            }
            if (lastBlob)
                break;

            blob = "";
            blobLength = "".length();
            chunkLength = '\u001f';
            key = 4;
            position = -1;
            lastBlob = true;
        }
        strings = decoded;
    }


    //---------------------------------------------------------------------------
    //! constructor
    //---------------------------------------------------------------------------
    public LogAmplitudeWorker()
    {
        renormalizer = new ArrayRenormalization();
        inputEnsemble = null;
        sampleBuffer = null;

        try
        {
            workerName = strings[10];

            workerGroup = strings[12];
            workerDescription = strings[8];
            workerEnabled = true;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }

    }



    //---------------------------------------------------------------------------
    //! called by framework to create a unique key for this worker
    //---------------------------------------------------------------------------
    @Override
    public String uniqueID()
    {
        return strings[9];
    }


    //---------------------------------------------------------------------------
    //! called by framework when our parameter widget has been changed
    //---------------------------------------------------------------------------
    @Override
    public void handleParameterWidgetChanged(Object parameterWidget)
    {
        // ---------------------------------------------------------------------------
        try
        {
            getParametersFromWidget();

            // broadcast the change
            broadcast(this, strings[13]);

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    //---------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget()
    {
        // ---------------------------------------------------------------------------
        try
        {
            // make sure we have an editor layout
            if (editorLayout == null)
                return;

            // put into db
            parameters.double_put(strings[6], scaleSlider.getDoubleValue());
            parameters.double_put(strings[11], windowSlider.getDoubleValue());
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }


    //---------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }


    //---------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception
    {
        // ---------------------------------------------------------------------------
        try
        {
            // check for editor layout being created yet
            if (editorLayout == null)
            {
                // create layout
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // window slider
                windowSlider = new SliderWidget(
                        this,
                        null,
                        strings[5],
                        0,
                        parameters.double_get(strings[11], 200),
                        12.0,
                        2000.0);
                windowSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(windowSlider, -1, null, true);

                // scale slider
                scaleSlider = new SliderWidget(
                        this,
                        null,
                        strings[0],
                        0,
                        parameters.double_get(strings[6], 10),
                        0.0,
                        100.0);
                scaleSlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(scaleSlider, -1, null, true);

                // add widgets
                editorLayout.addComponent(windowSlider, 0);
                editorLayout.addComponent(scaleSlider, 0);

                // add stretch factor
                editorLayout.addStretch(10);
            }

            // return pointer to layout
            return editorLayout;

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    //---------------------------------------------------------------------------
    @Override
    public void reloadEditorWidgetFromParams()
    {
    }


    //---------------------------------------------------------------------------
    //! does the real work
    //---------------------------------------------------------------------------
    @Override
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        // ---------------------------------------------------------------------------
        int[] flags = RmsWorker.getSharedFlags();

        try
        {
            // store input
            this.inputEnsemble = inputEnsemble;

            // get window & scale parameters
            double window = parameters.double_get(strings[1], 200);
            float scalePercentage = (float)parameters.double_get(strings[3], 1);
            double scale = 0.01 * (double)scalePercentage;

            // a window shorter than 4 is rejected
            if (Math.abs(window) < 4)
            {
                // error!
                success = false;
                errorMessage = strings[2];
                return;
            }

            // iterate through traces in this ensemble
            for (int traceIndex = 0; traceIndex < inputEnsemble.traceCount(); traceIndex++)
            {
                // get a reference to this trace for easy coding
                EnsembleTrace trace = inputEnsemble.trace(traceIndex);

                // if the shared flags are missing --- get out of here...
                if (flags == null)
                    break;

                // if this trace has data --- then process it
                if (trace.hasData())
                {
                    // get a reference to this trace's array wrapper
                    FloatArrayWrapper wrapper = trace.data();

                    // is our buffer still null?
                    if (sampleBuffer == null)
                        sampleBuffer = new float[wrapper.length()];

                    // if our buffer size doesn't match --- create a new one
                    if (sampleBuffer.length != wrapper.length())
                        sampleBuffer = new float[wrapper.length()];

                    // copy the trace to sample buffer
                    wrapper.copyToArray(sampleBuffer);

                    // calculate window sample count
                    int windowSampleCount = (int)(window / wrapper.getSampleInterval());

                    // apply the log amplitude scaling
                    renormalizer.applyLogAmp(sampleBuffer, scale, windowSampleCount);

                    // update the wrapper
                    wrapper.insertArray(sampleBuffer, sampleBuffer.length);
                }
            }

        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
        }
    }


    //---------------------------------------------------------------------------
    //! called to determine how many output this worker has
    //---------------------------------------------------------------------------
    @Override      public int outputCount() { return 1; }


    //---------------------------------------------------------------------------
    //! called to determine if a given output is valid
    //---------------------------------------------------------------------------
    @Override
    public boolean outputValid(int outputIndex) throws Exception
    {
        // ---------------------------------------------------------------------------
        // just return ensemble pointer if != null
        return (outputIndex == 0) && (inputEnsemble != null);
    }


    //---------------------------------------------------------------------------
    //! called to get the display name of the output for this worker
    //---------------------------------------------------------------------------
    @Override
    public String outputName(int outputIndex) throws Exception
    {
        // ---------------------------------------------------------------------------
        if (outputIndex == 0)
            return strings[7];
        else
            return strings[4];
    }


    //---------------------------------------------------------------------------
    //! called to get the specified output for the worker
    //---------------------------------------------------------------------------
    @Override
    public Ensemble output(int index) throws Exception
    {
        // ---------------------------------------------------------------------------
        // just return ensemble pointer if != null
        if (index == 0)
            return inputEnsemble;

        // should never get here
        return null;
    }


    //---------------------------------------------------------------------------
    //! decodes one chunk of the string table
    //---------------------------------------------------------------------------
    private static String decodeString(String encoded, int key)
    {
        // ---------------------------------------------------------------------------
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 7)
            {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 45;
                    break;
                case 3:
                    mask = 64;
                    break;
                case 4:
                    mask = 47;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 49;
                    break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
