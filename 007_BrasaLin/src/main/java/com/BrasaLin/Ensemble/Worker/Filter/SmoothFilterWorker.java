/*
 * Applies a BandpassFilter in place to every trace of an input ensemble and provides a Swing
 * editor, two sliders and an integer field, for its settings. The editor is built lazily by
 * editorWidget; slider changes and Enter in the field go through storeParameters, which writes the
 * values into parameters and can broadcast a change. work reads an order and two doubles from
 * parameters (defaults 41, 60.0 and 2.0) and loads them into the FilterConfig shared with the
 * filter since construction. For each trace it then copies the samples into a reused buffer,
 * filters them and writes them back. The output is the input ensemble itself, so it reports valid
 * once work has run.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Filter.BandpassFilter;
import com.BrasaLin.Math.Filter.FilterConfig;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SmoothFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
    // -------------------------------------------------------------------------- //
    // Members.
    // -------------------------------------------------------------------------- //

    // Filter.
    protected BandpassFilter filter = new BandpassFilter();
    /**
     * The constructor passes this object to filter.setConfig, and work updates its values before
     * each run instead of supplying a new config.
     */
    protected FilterConfig filterConfig = new FilterConfig();

    // Editor.
    protected LinearLayoutWidget editorPanel;
    /**
     * The two sliders and the field are created only in editorWidget and stay null until then;
     * storeParameters dereferences all three, so it must not run before the editor exists.
     */
    protected SliderWidget primarySlider;
    protected SliderWidget secondarySlider;
    protected JTextField integerField;

    // Output.
    protected Ensemble outputEnsemble =null;

    // Buffer.
    protected float buffer[] = null;

    // -------------------------------------------------------------------------- //
    // Constructors.
    // -------------------------------------------------------------------------- //

    /** Constructor. */
    public SmoothFilterWorker()
    {
        // Exceptions here go to ExceptionMonitor instead of propagating, so the worker is still
        // constructed, possibly without names set.
        try
        {
            // Initialize.
            displayName = strings[8];
            groupName = strings[14];
            description = strings[15];

            // Attach configuration to the filter.
            filter.setConfig(filterConfig);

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
     * Builds the label table once per class load. After skipping one position it reads chunkLength
     * chars, unmasks them and interns the result; the char just after each chunk gives the next
     * chunk's length. When the first packed block is used up, the loop restarts on a second block
     * with its own starting length and key, and it stops after that block's last chunk.
     */
    static
    {
        // Decode the packed string table: each entry is a length-prefixed, XOR-masked chunk.
        String[] table = new String[16];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0010';
        int position = -1;
        int key = 122;
        boolean secondBlock = false;
        while(true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                int mask;
                // The mask cycles with period 7 over each chunk's character index and is combined
                // with the block key.
                switch(j % 7)
                {
                    case 0:
                        mask = 16;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 4;
                        break;
                    case 3:
                        mask = 38;
                        break;
                    case 4:
                        mask = 68;
                        break;
                    case 5:
                        mask = 25;
                        break;
                    default:
                        mask = 28;
                        break;
                }
                // For example, the first char of a chunk in the first block is XORed with 122 ^
                // 16, which is 106.
                chars[j] = (char)(chars[j] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            position += chunkLength;
            // More packed data follows, so the char at position becomes the next chunk length and
            // the loop's position++ steps past it.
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
            chunkLength = '\f';
            position = -1;
            key = 84;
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
        // The ID is an entry of the decoded table, fixed for the class.
        return strings[7];
    }

    // -------------------------------------------------------------------------- //
    // Event Handlers.
    // -------------------------------------------------------------------------- //

    /** Parameter widget changed. */
    public void handleParameterWidgetChanged(Object sender)
    {
        // Called when either slider changes; stores all three values and broadcasts, since notify
        // is true.
        try
        {
            // Get values.
            storeParameters(true);
        }
        
        // Catch exceptions.
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /** Action Performed. */
    @Override
    public void actionPerformed(ActionEvent event)
    {
        // Only events from integerField, fired when Enter is pressed in it, store the values;
        // events from any other source are ignored.
        try
        {
            // Handle based on source.
            if(event.getSource() == integerField)
                storeParameters(true);
        }
        
        // Catch exceptions.
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    // -------------------------------------------------------------------------- //
    // Properties.
    // -------------------------------------------------------------------------- //

    protected void storeParameters(boolean notify)
    {
        // The order comes from Tools_Widget.extractInteger with 41, 11 and 121 as its extra
        // arguments. It and both slider values are saved into parameters. Any failure is logged to
        // ExceptionMonitor and not passed to the caller.
        try
        {
            // Order.
            int order = Tools_Widget.extractInteger(integerField, 41, 11, 121);

            try
            {
                // Save values.
                parameters.int_put(strings[1], order);
                parameters.double_put(strings[12], primarySlider.getDoubleValue());
                parameters.double_put(strings[13], secondarySlider.getDoubleValue());

                // Notify.
                if(notify)
                    broadcast(this, strings[6]);
            }
            catch(Exception exception)
            {
                // Rethrown so that the outer catch logs it, and the broadcast is skipped if a put
                // failed.
                throw exception;
            }
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    /**
     * Returns early before the editor exists, because storeParameters would dereference the null
     * widgets; notify false saves the values without broadcasting.
     */
    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Guard.
            if(editorPanel == null)
                return;

            // Call.
            storeParameters(false);
        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public boolean hasEditorWidget()
    {
        return true;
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
        try
        {
            // First access.
            if(editorPanel == null)
            {
                // Create editor panel.
                editorPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Primary slider.
                double value = parameters.double_get(strings[11], 60.0);
                // Uses the stored value or 60.0 as its start, within 1.0 to 120.0; passing this
                // makes the worker the slider's change listener.
                primarySlider = new SliderWidget(this, null, strings[0], 0, value, 1.0, 120.0);
                primarySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(primarySlider, -1, null, true);
                editorPanel.addComponent(primarySlider, 0);

                // Secondary slider.
                value = parameters.double_get(strings[4], 2.0);
                // Uses the stored value or 2.0 as its start, within 1.0 to 20.0.
                secondarySlider = new SliderWidget(this, null, strings[10], 0, value, 1.0, 20.0);
                secondarySlider.setRangeLocked(false);
                Tools_FontChanger.changeSizeOfFont(secondarySlider, -1, null, true);
                editorPanel.addComponent(secondarySlider, 0);
                
                // Order field.
                GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, 0);
                // Shows the stored order, or 41 when none is stored.
                int order = parameters.int_get(strings[5], 41);
                integerField = new JTextField(Integer.toString(order));
                // Pressing Enter in the field calls actionPerformed, which saves the parameters.
                integerField.addActionListener(this);
                grid.addSimple(0, new JLabel(strings[9]), integerField);
                
                // Add stretch.
                editorPanel.addStretch(10);
            }

            // Return panel.
            return editorPanel;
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
        // The abort reason is read once, before any trace is processed, and is not checked again
        // during the loop.
        String abort = AbortMonitor.abortReason();
        // Compute.
        try
        {
            // Get ensemble.
            outputEnsemble = input;

            // Parameters.
            int order = parameters.int_get(strings[5], 41);
	        // These defaults match those shown by the editor, so a worker never edited runs with
	        // 60.0 and 2.0.
	        double primary = parameters.double_get(strings[11], 60.0);
	        double secondary = parameters.double_get(strings[4], 2.0);

            // Config.
	        filterConfig.setPrimaryValue((float)primary);
	        filterConfig.setSecondaryValue((float)secondary);

            // Filter.
            filter.setOrder(order);

            // Apply filter.
            for(int i = 0; i < input.traceCount(); i++)
            {
                // Get trace.
                EnsembleTrace trace = input.trace(i);

                try
                {
                    // A non-null reason returns at the first trace, before any data is changed,
                    // with outputEnsemble already set and succeeded untouched.
                    if (abort != null) {
                        return;
                    }

                    // Guard against no data.
                    if (!trace.hasData())
                        continue;

                } catch (Exception exception) {
                    throw exception;
                }

                // Get data.
                FloatArrayWrapper data = trace.data();

                // Initialize.
                try
                {
                    // The first run allocates the buffer at the first trace's length.
                    if((buffer == null))
                        buffer = new float[data.length()];
                }
                catch(Exception exception) { throw exception; }
                // Resize the buffer when the sample count changes.
                try
                {
                    // For example, a 1000-sample trace followed by a 500-sample one gets a new
                    // 500-element buffer, so length() matches the data being filtered.
                    if(buffer.length != data.length())
                        buffer = new float[data.length()];
                }
                catch(Exception exception) { throw exception; }

                // Copy samples.
                data.copyToArray(buffer);

                // Update sample interval.
                filter.setSampleInterval(data.getSampleInterval());

                // Filter.
                filter.apply(buffer, buffer.length);

                // Store.
                data.insertArray(buffer, buffer.length);
            }
        }
        catch(Exception exception)
        {
            // Log.
        	ExceptionMonitor.add(exception);

            // Fail.
            succeeded = false;
            // Any failure stops the remaining traces; traces already filtered keep their new
            // samples in the input ensemble.
            errorMessage = exception.getMessage();
            
        }
    }

    /**
     * This worker exposes exactly one output.
     */
    public int outputCount()
    {
        return 1;
    }

    /**
     * True once work has assigned the input ensemble, even after a failed run; any index but 0 is
     * false.
     */
    public boolean outputValid(int index) throws Exception
    {
        try
        {
            // Handle based on output.
            if(index == 0)
                return (outputEnsemble != null);
            else
                return false;
        }
        catch(Exception exception) { throw exception; }
    }

    /**
     * Index 0 gets its own label; every other index gets a shared fallback label.
     */
    public String outputName(int index) throws Exception
    {
        try
        {
            // Handle based on output.
            if(index == 0)
                return strings[3];
        }
        catch(Exception exception) { throw exception; }
        return strings[2];
    }

    /**
     * Index 0 returns the same ensemble passed to work, with its traces filtered in place; other
     * indexes return null.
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
