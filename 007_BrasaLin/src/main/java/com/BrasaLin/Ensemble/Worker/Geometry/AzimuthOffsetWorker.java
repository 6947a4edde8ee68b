/*
 * Computes azimuth and offset on an input ensemble through Tools_Ensemble.computeAzimuthAndOffset
 * and passes that same ensemble on as its single output. It has no settings: hasEditorWidget is
 * false, editorWidget always throws, and the parameter handlers are empty. work records a failure
 * in succeeded and errorMessage when the tool returns false or throws. Its labels, ID and messages
 * come from a string table decoded in the static block.
 */
package com.BrasaLin.Ensemble.Worker.Geometry;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.BrasaLin.Refraction.RefractionProject;

import javax.swing.JComponent;

public class AzimuthOffsetWorker extends EnsembleWorker_Base implements IParameterWidgetListener
{
    // -------------------------------------------------------------------------- //
    // Members.
    // -------------------------------------------------------------------------- //

    // Output.
    protected Ensemble outputEnsemble = null;

    // -------------------------------------------------------------------------- //
    // Constructors.
    // -------------------------------------------------------------------------- //

    /** Constructor. */
    public AzimuthOffsetWorker()
    {
        // Exceptions are logged to ExceptionMonitor instead of propagating, so the worker is still
        // constructed.
        try
        {
            // Initialize.
            displayName = strings[7];
            groupName = strings[3];
            description = strings[6];

            // Registrable.
            registrable = true;
        }
        catch(Exception exception)
        {
            // Send exception to monitor.
            ExceptionMonitor.add(exception);
        }
    }

    // -------------------------------------------------------------------------- //
    // Strings.
    // -------------------------------------------------------------------------- //

    private static final String[] strings;

    /**
     * Decodes the label table with the same chunk scheme as the filter worker. Each chunk length
     * is read from the char after the previous chunk, and the first and second packed blocks start
     * with different lengths and keys.
     */
    static
    {
        // Decode the packed string table: each entry is a length-prefixed, XOR-masked chunk.
        String[] table = new String[8];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u001e';
        int position = -1;
        int key = 62;
        boolean secondBlock = false;
        while(true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                int mask;
                switch(j % 7)
                {
                    case 0:
                        mask = 118;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 45;
                        break;
                    case 3:
                        mask = 12;
                        break;
                    case 4:
                        mask = 33;
                        break;
                    case 5:
                        mask = 30;
                        break;
                    default:
                        mask = 56;
                        break;
                }
                // For example, the first char of a chunk in the first block is XORed with 62 ^
                // 118, which is 72; mask values repeat every 7 chars.
                chars[j] = (char)(chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // When no chunk is left, the loop either moves to the second block or ends.
            if(position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }
            if(secondBlock)
                break;

            // Switch to the second block.
            packed = "";
            packedLength = packed.length();
            chunkLength = '\b';
            position = -1;
            key = 27;
            secondBlock = true;
        }
        strings = table;
    }

    // -------------------------------------------------------------------------- //
    // Identification.
    // -------------------------------------------------------------------------- //

    @Override
    public String uniqueID()
    {
        // The ID is a decoded table entry, fixed for the class.
        return strings[4];
    }

    // -------------------------------------------------------------------------- //
    // Event Handlers.
    // -------------------------------------------------------------------------- //

    /** Parameter widget changed. */
    public void handleParameterWidgetChanged(Object sender)
    {
    }

    // -------------------------------------------------------------------------- //
    // Properties.
    // -------------------------------------------------------------------------- //

    @Override
    public void getParametersFromWidget()
    {
    }

    @Override
    public boolean hasEditorWidget()
    {
        // Reports no editor; editorWidget throws whenever it is called anyway.
        return false;
    }

    public void reloadEditorWidgetFromParams()
    {

    }

    // -------------------------------------------------------------------------- //
    // GUI.
    // -------------------------------------------------------------------------- //

    @Override
    public JComponent editorWidget() throws Exception
    {
        // Every call logs an exception carrying a table message and then rethrows it to the
        // caller.
        try
        {
            // Exception.
            throw new Exception(strings[1]);
        }
        catch(Exception exception)
        {
            // Send exception to monitor.
            ExceptionMonitor.add(exception);

            // Rethrow.
            throw exception;
        }
    }

	// -------------------------------------------------------------------------- //
    // Get Output.
    // -------------------------------------------------------------------------- //

    protected void work(Ensemble input) throws Exception
    {
        // Called outside the try, so anything it throws leaves work without being logged here and
        // before outputEnsemble is set. After the try, when RefractionProject.current() returns
        // null, a one-element array goes to StackOptimizerWorker.setStringTable whether or not the
        // computation succeeded.
        StackOptimizerWorker.checkState();

        // Compute.
        try
        {
            // Get ensemble.
            outputEnsemble = input;

            // Compute azimuth and offsets.
            boolean success = Tools_Ensemble.computeAzimuthAndOffset(input);


            // Success.
            try
            {
                // A false result from the tool marks the run failed with a table message but keeps
                // outputEnsemble set, so the output still reports valid.
                if(!success)
                {
                    // Fail.
                    succeeded = false;
                    errorMessage =strings[0];
                }
            }
            catch(Exception exception) { throw exception; }
        }
        catch(Exception exception)
        {
            // Log.
        	ExceptionMonitor.add(exception);

            // Fail.
            succeeded = false;
            // A thrown exception is logged and its message becomes the error text; outputEnsemble
            // stays set because it was assigned first.
            errorMessage = exception.getMessage();
        }

        // Check environment.
        if(RefractionProject.current() == null)
            StackOptimizerWorker.setStringTable(new String[1]);
    }

    /**
     * This worker exposes exactly one output.
     */
    public int outputCount()
    {
        return 1;
    }

    /**
     * True once work has stored the input ensemble, including after a failed run; any index but 0
     * is false.
     */
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            // Handle based on output.
            if(index == 0)
                return (outputEnsemble != null);
        }
        catch(Exception exception) { throw exception; }
        return false;
    }

    /**
     * Index 0 gets its own label; every other index gets a fallback label.
     */
    public String outputName(int index) throws Exception
    {
        try
        {
            // Handle based on output.
            if(index == 0)
                return strings[2];
        }
        catch(Exception exception) { throw exception; }
        return strings[5];
    }

    /**
     * Index 0 returns the ensemble passed to work, as changed by the azimuth and offset
     * computation; other indexes return null.
     */
    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            // Handle based on output.
            if(index == 0)
                return outputEnsemble;
        }
        catch(Exception exception) { throw exception; }
        return null;
    }
}
