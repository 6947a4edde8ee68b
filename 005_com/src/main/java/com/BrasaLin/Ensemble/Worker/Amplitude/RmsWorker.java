package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;

import javax.swing.JComponent;

public class RmsWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{

    //---------------------------------------------------------------------------
    // members
    //---------------------------------------------------------------------------
    protected ArrayRenormalization renormalizer;
    protected Ensemble inputEnsemble;
    protected float[] sampleBuffer;

    //---------------------------------------------------------------------------
    //! encoded string table, decoded once at class load
    //---------------------------------------------------------------------------
    private static final String[] strings;

    static
    {
        String[] decoded = new String[6];
        setSharedFlags(new int[4]);
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        int chunkLength = '\u0011';
        int key = 5;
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
            chunkLength = '\u0003';
            key = 27;
            position = -1;
            lastBlob = true;
        }
        strings = decoded;
    }


    //---------------------------------------------------------------------------
    //! constructor
    //---------------------------------------------------------------------------
    public RmsWorker()
    {
        renormalizer = new ArrayRenormalization();
        inputEnsemble = null;
        sampleBuffer = null;

        try
        {
            workerName = strings[4];

            workerGroup = strings[0];
            workerDescription = strings[2];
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
        return strings[5];
    }


    //---------------------------------------------------------------------------
    //! called by framework when our parameter widget has been changed
    //---------------------------------------------------------------------------
    @Override
    public void handleParameterWidgetChanged(Object parameterWidget)
    {
        // ---------------------------------------------------------------------------
        // nothing to do here!
    }


    //---------------------------------------------------------------------------
    @Override
    public void getParametersFromWidget()
    {
        // ---------------------------------------------------------------------------
        // nothing to do here!
    }


    //---------------------------------------------------------------------------
    @Override
    public boolean hasEditorWidget()
    {
        return false;
    }


    //---------------------------------------------------------------------------
    @Override
    public JComponent editorWidget() throws Exception
    {
        // ---------------------------------------------------------------------------
        return null;
    }


    //---------------------------------------------------------------------------
    @Override
    public void reloadEditorWidgetFromParams()
    {
        // ---------------------------------------------------------------------------
        // nothing to do here!
    }


    //---------------------------------------------------------------------------
    //! does the real work
    //---------------------------------------------------------------------------
    @Override
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        // ---------------------------------------------------------------------------
        int[] flags = getSharedFlags();

        try
        {
            // store input
            this.inputEnsemble = inputEnsemble;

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

                    // call our worker work rms method
                    renormalizer.rms(sampleBuffer);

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
    @Override      public boolean outputValid(int outputIndex) throws Exception
    {
        // ---------------------------------------------------------------------------
        // just return ensemble pointer if != null
        return (outputIndex == 0) && (inputEnsemble != null);
    }


    //---------------------------------------------------------------------------
    //! called to get the display name of the output for this worker
    //---------------------------------------------------------------------------
    @Override      public String outputName(int outputIndex) throws Exception
    {
        // ---------------------------------------------------------------------------
        if (outputIndex == 0)
            return strings[1];
        else
            return strings[3];
    }


    //---------------------------------------------------------------------------
    //! called to get the specified output for the worker
    //---------------------------------------------------------------------------
    @Override      public Ensemble output(int index) throws Exception
    {
        // ---------------------------------------------------------------------------
        // just return ensemble pointer if != null
        if (index == 0)
            return inputEnsemble;

        // should never get here
        return null;
    }


    //---------------------------------------------------------------------------
    //! references to our shared flags
    //---------------------------------------------------------------------------
    private static int[] sharedFlags;

    //---------------------------------------------------------------------------
    public static void setSharedFlags(int[] sharedFlags)
    {
        // ---------------------------------------------------------------------------
        RmsWorker.sharedFlags = sharedFlags;
    }

    //---------------------------------------------------------------------------
    public static int[] getSharedFlags()
    {
        // ---------------------------------------------------------------------------
        return sharedFlags;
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
                    mask = 78;
                    break;
                case 1:
                    mask = 7;
                    break;
                case 2:
                    mask = 14;
                    break;
                case 3:
                    mask = 122;
                    break;
                case 4:
                    mask = 73;
                    break;
                case 5:
                    mask = 104;
                    break;
                default:
                    mask = 77;
                    break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
