/*
 * Shifts the time origin of an ensemble's traces by the negated sum of two header values, editing
 * the ensemble in place and then exposing it as the worker's single output. work checks that two
 * dictionary entries exist and looks up two header column indices. It then moves the first-sample
 * coordinate of each trace's data. Parameter and listener callbacks re-read parameters and
 * broadcast one message, while action events broadcast another. The editor widget has no controls
 * and is built on first request.
 */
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

public class TimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener, IParameterWidgetListener {

    /**
     * Set by work to the ensemble it was given and handed back by output; while it is null,
     * outputValid returns false.
     */
    protected Ensemble   ensemble = null;

    /**
     * Built lazily by editorWidget; getParametersFromWidget does nothing while it is null.
     */
    protected LinearLayoutWidget widget;

    private static final String[] strings;

    // Decodes the string table used by this worker
    static
    {
        String[] decoded = new String[14];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\b';
        int key = 12;
        boolean lastPart = false;
        int pos = -1;
        // Each chunk of the encoded text has every character XORed with the key combined with a
        // mask picked by its position modulo seven, then interned into the next slot. The length
        // of the following chunk is read from the character after it. When the first text runs
        // out, a second text with its own key is processed before the loop ends.
        while (true)
        {
            pos++;
            char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 93;
                        break;
                    case 1:
                        mask = 104;
                        break;
                    case 2:
                        mask = 36;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 22;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < encodedLength)
            {
                chunkLength = encoded.charAt(pos);
                continue;
            }
            if (lastPart) break;
            encoded = "";
            encodedLength = ""
                    .length();
            chunkLength = ',';
            pos = -1;
            key = 21;
            lastPart = true;
        }
        strings = decoded;
    }

    public TimeShiftWorker ( )
    {
        // Exceptions are sent to the monitor, so construction does not fail.
        try
        {
            labelText = strings[12];
            detailText = strings[9];
            n = strings[3];
            s = true;
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public String uniqueID() { return strings[13]; }

    @Override
    public void handleParameterWidgetChanged ( Object sender )
    {
        // Parameter edits and generic object notifications take the same path: re-read parameters,
        // then broadcast the same message.
        try
        {
            // Change in params
            getParametersFromWidget();
            broadcast(this,strings[10]);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public void handleMessenger ( Messenger.Message msg, Object src, Object arg1 )
    {
    }

    @Override
    public void handleGenericObjectListener ( Object src, Object arg1 )
    {
        try
        {
            getParametersFromWidget();
            broadcast(this,strings[10]);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public void actionPerformed ( ActionEvent e )
    {
        try
        {
            // Action events broadcast a different table entry and do not re-read parameters.
            broadcast(this,strings[7]);
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

    @Override
    public void getParametersFromWidget ()
    {
        try
        {
            if (widget != null)
            {
            }
        }
        catch (Exception ex) {ExceptionMonitor.add(ex);}
    }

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
            // Created once and reused; it holds only a stretch, so the editor shows no parameters.
            if (widget == null)
            {
                widget = new LinearLayoutWidget ( LinearLayoutWidget.Direction.Vertical, 0, null );
                widget.addStretch(10);
            }
            return widget;
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
    }


    public boolean requiresTraceTableColumns() { return false; }

    protected void work ( Ensemble d ) throws Exception
    {
        // Read once before the loop; if it is true, the first iteration returns before any trace
        // is shifted, leaving the ensemble stored but untouched.
        boolean isSuppressed = TimeShiftSliderWorker.isNotSuppressed();
        try
        {
            ensemble = d;

            // Both entries must be present or work returns early; the ensemble is already stored
            // by then, so outputValid still reports true for the unchanged input.
            if (!ensemble.dictionary().containsEntry(strings[5], strings[6])) return;
            if (!ensemble.dictionary().containsEntry(strings[0], strings[1])) return;

            int index0 = ensemble.dictionary().getEntryIndex(strings[8],strings[1]);
            int index1 = ensemble.dictionary().getEntryIndex(strings[2],strings[1]);

            for (int t = 0; t < d.traceCount(); ++t)
            {
                EnsembleTrace tr = d.trace(t);
                float r0 = tr.header().getFloat(index0);
                float z0 = tr.header().getFloat(index1);
                float dif = 0;
                if (isSuppressed) return;
                // Example: z0 = 150 and r0 = -30 give dif = -150 + 30 = -120. A value whose
                // magnitude is 2000 or more is skipped, and if both are skipped dif stays 0.
                if (Math.abs(z0) < 2000.0F) dif -= z0;
                if (Math.abs(r0) < 2000.0F) dif -= r0;

                // Traces without data keep their header but get no shift.
                if (tr.hasData())
                {
                    FloatArrayWrapper data = tr.data();
                    data.addShiftToFirstSampleCoord(dif);
                }
            }
        }
        catch ( Exception ex )
        {
            // Failures are reported rather than rethrown, so traces after the failing one are left
            // unshifted.
            ExceptionMonitor.add(ex);
            C = false;
            D = ex.getMessage();
        }
    }

    public int outputCount() { return 1; }
    public boolean outputValid ( int n ) throws Exception
    {
        try
        {
            // Only output 0 exists, and only once work has stored an ensemble.
            return n == 0 && ensemble != null;
        }
        catch ( Exception ex ) {throw ex;}
    }
    public String outputName ( int n ) throws Exception
    {
        try
        {
            // Any other index gets a different name from the table, though output returns null for
            // it.
            return n == 0 ? strings[4] : strings[11];
        }
        catch ( Exception ex ) {throw ex;}
    }
    @Override
    public Ensemble output ( int n ) throws Exception
    {
        try
        {
            return n == 0 ? ensemble : null;
        }
        catch ( Exception ex ) {throw ex;}
    }


    public void reloadEditorWidgetFromParams()
    {
    }
}
