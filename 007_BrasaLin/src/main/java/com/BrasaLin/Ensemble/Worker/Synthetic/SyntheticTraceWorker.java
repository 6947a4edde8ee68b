/*
 * Generates synthetic trace data. work takes an input ensemble and reads two velocities and an
 * offset from the stored parameters. For each trace it uses three header values to place one or
 * two damped cosine wavelets in a 400-sample, 4 ms series that replaces the trace data. The editor
 * widget is built lazily with three text fields: pressing Enter in one stores all three values and
 * broadcasts a change, while work and getParametersFromWidget store them silently. The processed
 * ensemble is kept in a field as the single output, and all labels and keys come from a string
 * table filled once in the static initializer.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener
{
    /**
     * Takes the worker's name, group and description from the string table and makes it visible,
     * unlocked and not hidden; any failure is logged rather than thrown.
     */
    public SyntheticTraceWorker()
    {
        super();

        try
        {
            workerName        = STRINGS[18];
            workerGroup       = STRINGS[16];
            workerDescription = STRINGS[4];
            visible = true;
            locked  = false;
            hidden  = false;
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }



    /**
     * Set by work to the ensemble it was given, before the trace-count check, so even an ensemble
     * with no traces becomes the valid output.
     */
    protected Ensemble ensemble = null;
    /**
     * Stays null until editorWidget runs; saveParameters uses it to tell whether the text fields
     * exist yet.
     */
    protected LinearLayoutWidget editorLayout = null;
    protected JTextField                       auxiliaryField;
    protected JTextField                       offsetField;
    protected JTextField                       minVelocityField;
    protected JTextField                       maxVelocityField;


    @Override
    public String uniqueID()
    {
        return STRINGS[5];
    }

    /**
     * Swing fires this when Enter is pressed in any of the three fields, so every edit is saved
     * and broadcast at once.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        try
        {
            saveParameters( true );
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }


    @Override
    public void getParametersFromWidget()
    {
        try
        {
            saveParameters( false );
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }


    /**
     * Copies all three fields into the parameters, passing each field to
     * Tools_Widget.extractDouble with three numeric arguments; with broadcast true it then
     * notifies listeners through broadcast.
     */
    public void saveParameters( boolean broadcast )
    {
        try
        {
            // Before the editor exists the fields are null, so nothing is stored and the
            // parameters keep their current values.
            if ( editorLayout == null )
                return;

            parameters.double_put( STRINGS[12], Tools_Widget.extractDouble( offsetField     , 50.0  , -9000.0, 9000.0 ) );
            parameters.double_put( STRINGS[9], Tools_Widget.extractDouble( minVelocityField , 2500.0,   600.0, 9000.0 ) );
            parameters.double_put( STRINGS[7], Tools_Widget.extractDouble( maxVelocityField , 6000.0,  1000.0, 25000.0) );

            if ( broadcast )
                broadcast( this, STRINGS[3] );
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
        }
    }


    @Override
    public boolean hasEditorWidget()
    {
        return true;
    }


    /**
     * Builds the editor only on the first call and returns the same layout afterwards, so the
     * fields and their listeners are created once.
     */
    @Override
    public JComponent editorWidget() throws Exception
    {
        try
        {
            if ( editorLayout == null )
            {
                editorLayout = LinearLayoutWidget.vert( 3, null );

                // Velocities and offset
                //
                    double minVel = parameters.double_get( STRINGS[9], 2400.0 );
                    // These read defaults (2400, 6000, 0) are not the same numbers that
                    // saveParameters passes for the same fields (2500, 6000, 50).
                    double maxVel = parameters.double_get( STRINGS[7], 6000.0 );
                    
                    double offsetVal = parameters.double_get( STRINGS[12], 0.0 );

                    offsetField = new JTextField(Double.toString(offsetVal));
                    minVelocityField = new JTextField(Double.toString(minVel));
                    maxVelocityField = new JTextField(Double.toString(maxVel));

                    offsetField.addActionListener(this);
                    minVelocityField.addActionListener(this);
                    maxVelocityField.addActionListener(this);

                    // The grid gets three rows, one label and one text field per row, added in the
                    // order offset, minimum velocity, maximum velocity.
                    GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, STRINGS[17], 0);

                    int row = 0;
                    gridLayout.addSimple(row++, new JLabel(STRINGS[14]), offsetField);
                    gridLayout.addSimple(row++, new JLabel(STRINGS[9]), minVelocityField);
                    gridLayout.addSimple(row++, new JLabel(STRINGS[7]), maxVelocityField);

                editorLayout.addStretch(10);

                // Store the initial field values
                //
                getParametersFromWidget();
            }

            return editorLayout;
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );
            throw ex;
        }
    }


    /**
     * Rewrites the data of each trace in the given ensemble; failures are logged and reported
     * through workSucceeded and errorMessage instead of being thrown.
     */
    protected void work( Ensemble inputEnsemble ) throws Exception
    {
        int[] guard = SyntheticLayoutHelper.guardFlags();

        try
        {
            // Ensure we have something to work with
            //
            ensemble = inputEnsemble;

            // An ensemble with no traces is still stored as the output, but no data is generated.
            if ( ensemble.traceCount() < 1 )
                return;

            // Make sure we've picked up values from the editor
            //
            saveParameters( false );

            // Get parameters
            //
            double slowVel    = parameters.double_get( STRINGS[11], 2400.0 );
            double fastVel    = parameters.double_get( STRINGS[13], 6000.0 );
            double offsetHolt = parameters.double_get( STRINGS[8], 0.0    );

            // Taking fast 6000 and slow 2400 gives sqrt(36e6 − 5.76e6) / 14.4e6 ≈ 0.000382 s per
            // metre. If fast is below slow, the root is NaN, so every later v2sec is NaN and the
            // second wavelet is never added.
            double slownessDiff = Math.sqrt(fastVel * fastVel - slowVel * slowVel) / (fastVel * slowVel);

            // Get header indices
            //
            int headerIndex_offset = inputEnsemble.dictionary().getEntryIndex(STRINGS[10], STRINGS[12]);
            int sInd           = inputEnsemble.dictionary().getEntryIndex(STRINGS[0], STRINGS[12]);
            int headerIndex_ffid   = inputEnsemble.dictionary().getEntryIndex(STRINGS[15], STRINGS[2]);

            // Fixed at 400 samples of 4 ms, so each output trace spans 0 to 1.596 s no matter what
            // the input trace held.
            float  deltaT_ms     = 4.0f;
            int    sampleCount   = 400;

            // One buffer is reused for every trace; each sample is reset to zero at the start of
            // its own pass, so no values leak between traces.
            float[] outData = new float[sampleCount];

            for ( int trcIndex = 0; trcIndex < inputEnsemble.traceCount(); ++trcIndex )
            {
                EnsembleTrace trace = inputEnsemble.trace( trcIndex );
                double offset = trace.header().getDouble( headerIndex_offset );
                double s = trace.header().getDouble( sInd );
                double shotCoord = trace.header().getDouble( headerIndex_ffid  );

                // Both distances are clamped to at least 1 after subtracting the offset parameter,
                // so a header at or below that offset still gives a small positive delay.
                double gH = Math.max( 1.0, offset - offsetHolt );
                double sH = Math.max( 1.0, s      - offsetHolt );

                double v1z = gH*slownessDiff;
                double v2z = sH*slownessDiff;

                // With a shot value of 4800, offset and s of 1000 and an offset parameter of 0:
                // v1sec = 4800/2400 = 2.0 s and v2sec = 0.8 + 0.382 + 0.382 ≈ 1.564 s.
                double v1sec = shotCoord / slowVel;
                double v2sec = shotCoord / fastVel + v1z + v2z;

                // A set guard stops before any trace is written
                //
                if ( guard != null )
                    return;

                // Sample dataIndex sits at dataIndex × 0.004 s; the first wavelet is centred on
                // v1sec and the second on v2sec.
                for (int dataIndex = 0; dataIndex < sampleCount; ++dataIndex)
                {
                    outData[dataIndex] = 0;

                    // The wavelet is exp(−d/0.012)·cos(d/0.007) for the distance d from its
                    // centre, scaled by 3: it peaks at 3 when d = 0 and is about −0.16 at d =
                    // 0.012 s.
                    float  absVal  = (float) Math.abs(v1sec - dataIndex*0.001*deltaT_ms);
                    double expVal  = Math.exp(0.0 - absVal/0.012f);
                    double mult    = Math.cos(absVal/0.007f);
                    float  wavelet = (float) (mult * expVal);

                    outData[dataIndex] += 3.0f * wavelet;

                    // The second arrival is added only when it comes earlier. In the example,
                    // 1.564 < 2.0, so both wavelets are summed and the second lands near sample
                    // 391.
                    if ( v2sec < v1sec )
                    {
                        absVal  = (float) Math.abs( v2sec - dataIndex*0.001*deltaT_ms);
                        expVal  = Math.exp(0.0 - absVal/0.012f);
                        mult    = Math.cos(absVal/0.007f);
                        wavelet = (float) (mult * expVal);

                        outData[dataIndex] += 3.0f * wavelet;
                    }
                }

                // The trace's samples are replaced by the new series, which starts at time 0 with
                // a 4 ms interval.
                trace.data().insertArray( outData, sampleCount );
                trace.data().setFirstSampleCoord( 0.0f );
                trace.data().setSampleInterval ( deltaT_ms );
            }
        }
        catch ( Exception ex )
        {
            ExceptionMonitor.add( ex );

            // Marks the run as failed so callers can read the exception message rather than
            // receive the exception.
            workSucceeded = false;
            errorMessage = ex.getMessage();
        }
    }


    public int outputCount()
    {
        return 1;
    }


    /**
     * Only output 0 exists, and it is valid once work has stored an ensemble.
     */
    public boolean outputValid( int outputIndex ) throws Exception
    {
        try
        {
            if ( outputIndex != 0 )
                return false;

            return ensemble != null ? true : false;
        }
        catch ( Exception ex )
        {
            throw wrapException( ex );
        }
    }


    /**
     * Index 0 gets its own name from the table, and any other index gets a second fixed name.
     */
    public String outputName( int outputIndex ) throws Exception
    {
        try
        {
            if ( outputIndex == 0 )
                return STRINGS[1];
        }
        catch ( Exception ex )
        {
            throw wrapException(ex);
        }

        return STRINGS[6];
    }


    @Override
    public Ensemble output( int outputIndex ) throws Exception
    {
        try
        {
            if ( outputIndex == 0 )
                return ensemble;
        }
        catch ( Exception ex )
        {
            throw wrapException(ex);
        }

        // Any index but 0 has no ensemble; index 0 returns the very object that was passed to
        // work.
        return null;
    }


    /**
     * Returns the exception unchanged, so callers rethrow the original exception.
     */
    private static Exception wrapException(Exception ex )
    {
        return ex;
    }


    public void reloadEditorWidgetFromParams()
    {

    }

    /**
     * Nineteen entries, filled once when the class loads; every label, key, name and description
     * above is read from here by index.
     */
    private static final String[] STRINGS;
    static
    {
        String[] strings = new String[19];
        int index = 0;
        String packed = "";
        int packedLength = "".length();
        // Sets the length of the first chunk; the position starts at −1 so that the increment at
        // the top of the loop steps over each chunk's length character.
        char chunkLength = '\b';
        int position = -1;
        int seed = 113;
        boolean secondPass = false;

        // Decode two packed blocks of length-prefixed chunks
        //
        while (true)
        {
            position++;
            // Takes the chunkLength characters that follow the length character.
            char[] charArray = packed.substring(position, position + chunkLength).toCharArray();

            for (int key = 0; key < charArray.length; key++)
            {
                int mask;
                // The mask cycles with period 7, so positions 0 and 6 of each chunk both use 19.
                switch (key % 7) {
                case 0:
                    mask = 19;
                    break;
                case 1:
                    mask = 103;
                    break;
                case 2:
                    mask = 37;
                    break;
                case 3:
                    mask = 114;
                    break;
                case 4:
                    mask = 21;
                    break;
                case 5:
                    mask = 3;
                    break;
                default:
                    mask = 19;
                    break;
                }
                // Each character is XORed with the block's seed combined with its position mask,
                // and the result is interned into the table.
                charArray[key] = (char) (charArray[key] ^ (seed ^ mask));
            }

            strings[index++] = new String(charArray).intern();

            position += chunkLength;
            // The character after a chunk gives the next chunk's length; once the block is used
            // up, the loop moves to the second block or stops.
            if (position < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }

            if (secondPass)
                break;

            // The second block has its own seed and first chunk length; after it is used up, the
            // loop ends and the table is published.
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0012';
            position = -1;
            seed = 79;
            secondPass = true;
        }

        STRINGS = strings;
    }
}
