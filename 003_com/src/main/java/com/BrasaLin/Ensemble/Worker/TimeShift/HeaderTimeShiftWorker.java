/*
 * Shifts each trace of an ensemble in time by the value of one trace header item picked from a
 * combo box. The editor widget is built lazily. Once built, it registers with the global Messenger
 * so that column or project-version changes repopulate the combo choices. Selection changes are
 * written into the worker parameters and broadcast. During work the current selection is copied
 * into the parameters, the header ID is looked up in the ensemble dictionary, and each trace's
 * header value for that entry is added to its first-sample coordinate; the same ensemble is then
 * the single output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class HeaderTimeShiftWorker extends EnsembleWorker_Base
                                   implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
    /**
     * Set by work to the ensemble it processed; it is null until the first run, and outputValid
     * tests exactly that.
     */
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget editorLayout;
    /**
     * Created together with editorLayout, so callers check editorLayout for null before touching
     * this selector.
     */
    protected ComboStringListWrapper headerSelector;

    private static final int[] STRING_MASK = { 50, 8, 13, 123, 113, 27, 46 };
    /**
     * Filled once in the static initializer; every display name, parameter key and dictionary key
     * in this class is read from it by index.
     */
    private static final String[] STRINGS;

    static
    {
        // Two packed blocks share this 18-slot table: the second call starts writing at the count
        // the first returned, so its entries follow directly after the first block's.
        String[] table = new String[18];
        int count = unpackStrings("", 6, 30, table, 0);
        unpackStrings("", 4, 8, table, count);
        STRINGS = table;
    }

    // Splits a packed string into length-prefixed chunks and decodes each one into the table.
    private static int unpackStrings(String packed, int firstLength, int key, String[] table, int count)
    {
        // Only the first chunk's length is passed in; each later chunk is preceded by one char
        // whose code is its length, which pos skips before the next substring. Returns the next
        // free table index.
        int length = firstLength;
        int pos = 0;
        while( true )
        {
            table[count++] = decodeString(packed.substring(pos, pos + length), key);
            pos += length;
            // Stops as soon as the cursor reaches or passes the end, so a packed block must end
            // exactly on a chunk boundary.
            if( pos >= packed.length() )    return count;
            length = packed.charAt(pos);
            ++pos;
        }
    }

    /**
     * Each char is XORed with the key combined with a mask entry chosen by position modulo 7; for
     * example the char at index 9 uses STRING_MASK[2]. The result is interned so equal entries
     * share one instance.
     */
    private static String decodeString(String chunk, int key)
    {
        char[] chars = chunk.toCharArray();
        for(int jchar=0; jchar<chars.length; ++jchar)
        {
            chars[jchar] = (char)(chars[jchar] ^ (key ^ STRING_MASK[jchar % 7]));
        }
        return new String(chars).intern();
    }


    /**
     * Any failure while reading the table is recorded with ExceptionMonitor rather than thrown,
     * leaving the base fields as they were.
     */
    public HeaderTimeShiftWorker()
    {
        try
        {
            displayName = STRINGS[5];
            category = STRINGS[8];
            description = STRINGS[3];
            enabled = true;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID()
    {
        return STRINGS[13];
    }

    public void handleMessenger(Messenger.Message message, Object data0, Object data1)
    {
        try
        {
            // Only column and project-version changes refresh the choices and other messages are
            // ignored; registration happens in editorWidget, so nothing arrives before the widget
            // exists.
            if( (message == Messenger.Message.ColumnsModified) || (message == Messenger.Message.ProjectVersionChanged) )
            {
                refreshHeaderOptions();
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    public void handleGenericObjectListener(Object source, Object data)
    {
        try
        {
            // Called through the combo's listener list when the selection changes; the choice is
            // saved at once so a later work run sees it, then a change notice is broadcast.
            String selected = headerSelector.getSelectedString();
            parameters.string_put(STRINGS[17], selected);

            broadcast( this, STRINGS[10] );
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            broadcast( this, STRINGS[7] );
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void getParametersFromWidget()
    {
        try
        {
            // Without a built widget the selector is null, so nothing is stored and the existing
            // parameters stay as they are.
            if( editorLayout == null )    return;

            String selected = headerSelector.getSelectedString();
            parameters.string_put(STRINGS[14], selected);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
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
            // Built only once; later calls return the same layout, so the Messenger registration
            // below happens a single time.
            if( editorLayout == null )
            {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // The saved header, or a default from the table, is set as the preferred choice
                // before the list is filled, so it can be selected when refreshHeaderOptions
                // supplies the options.
                String selectedHeader = parameters.string_get(STRINGS[17], STRINGS[2]);
                headerSelector = new ComboStringListWrapper();
                headerSelector.listener().addListener(this);
                headerSelector.setPreferredSelected(selectedHeader);

                editorLayout.addComponent( new JLabel(STRINGS[4]), 0 );
                editorLayout.addComponent( headerSelector, 0 );
                // editorLayout is already assigned here, which refreshHeaderOptions needs; calling
                // it before that assignment would return without filling the list.
                refreshHeaderOptions();

                editorLayout.addStretch(10);

                Messenger.singleton().addListener(this);
            }

            return editorLayout;
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
            // The failure is recorded and also rethrown so the caller sees it.
            throw e;
        }
    }


    protected void refreshHeaderOptions()
    {
        try
        {
            // The context update runs even when no widget exists; only the list fill below depends
            // on the widget.
            RefractionContext.update();

            // A widget must exist to have the list updated.
            if( editorLayout == null )    return;

            // Starts empty, so outside the refraction application the combo ends up with no
            // choices.
            ArrayList<String> optionList = new ArrayList<String>();

            if( AppType.isRefraction() )
            {
                optionList = DebugFlags.getStringList( STRINGS[9] );
            }

            if( AppType.isVelocity() )
            {
                // no options are loaded for velocity
            }

            // Sorted in natural String order before being handed to the selector.
            Collections.sort(optionList);
            headerSelector.setStringArray(optionList);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }


    
    protected void work(Ensemble inputEnsemble) throws Exception
    {
        // The tag is the static shared through SliderTimeShiftWorker, null after that class loads;
        // when non-null, the loops below stop after the first trace.
        String tag = SliderTimeShiftWorker.getWorkTag();
        double offset = 0.0;

        try
        {
            // Keep a reference to the input ensemble.
            ensemble = inputEnsemble;

            // Load the widget value if it exists, into the correct
            //   parameter, prior to loading the variable.
            if( editorLayout != null )
            {
                // Copies the live selection first so this run uses what the user sees, not an
                // older stored value.
                String selected = headerSelector.getSelectedString();
                parameters.string_put(STRINGS[17], selected);
            }

            // Shift only when the specified header item exists.
            String headerID = parameters.string_get(STRINGS[17], STRINGS[0]);
            // The two dictionary checks are independent: each block runs only when its entry is
            // found, and when both find the ID every trace receives both shifts.
            if( ensemble.dictionary().containsEntry(STRINGS[15], headerID) )
            {
                int ieqHeader = ensemble.dictionary().getEntryIndex(STRINGS[12], headerID);
                for(int jtr=0; jtr<ensemble.traceCount(); )
                {
                    EnsembleTrace trace = ensemble.trace(jtr);

                    offset = trace.header().getDouble(ieqHeader);

                    // The header value is read as a double and narrowed to float; a trace whose
                    // value is 25.0 has its first-sample coordinate moved by 25.0.
                    trace.data().addShiftToFirstSampleCoord((float)offset);

                    // Advance trace index.
                    ++jtr;

                    // With a non-null tag only trace 0 is shifted before returning.
                    if( tag != null )    return;
                }
            }

            if( ensemble.dictionary().containsEntry(STRINGS[1], headerID) )
            {
                int ieqHeader = ensemble.dictionary().getEntryIndex(STRINGS[16], headerID);
                for(int jtr=0; jtr<ensemble.traceCount(); )
                {
                    EnsembleTrace trace = ensemble.trace(jtr);

                    offset = trace.header().getDouble(ieqHeader);

                    trace.data().addShiftToFirstSampleCoord((float)offset);

                    // Advance trace index.
                    ++jtr;

                    if( tag != null )    return;
                }
            }
        }
        catch(Exception e)
        {
            // Failures are recorded and reported through workSucceeded and errorMessage instead of
            // being thrown; ensemble keeps the reference set at the start.
            ExceptionMonitor.add(e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }


    public int outputCount()
    {
        return 1;
    }

    public boolean outputValid(int index) throws Exception
    {
        try
        {
            if( index != 0 )    return false;
            // Valid only after work has stored an ensemble.
            return (ensemble != null);
        }
        catch(Exception e)
        {    throw e;
        }
    }

    public String outputName(int index) throws Exception
    {
        try
        {
            if( index == 0 )    return    STRINGS[11];
        }
        catch(Exception e)
        {    throw e;
        }

        // Any index other than 0 gets this fallback name.
        return STRINGS[6];
    }

    @Override
    public Ensemble output(int index) throws Exception
    {
        try
        {
            // Returns the same ensemble object passed to work, whose traces carry the shifts; any
            // other index gives null.
            if(  index==0  )    return    ensemble;
        }
        catch(Exception e)
        {    throw e;
        }

        return null;
    }


    /**
     * Left empty: the combo is filled from parameters only when the widget is first built.
     */
    public void reloadEditorWidgetFromParams() {}


}
// end of Worker class
