/*
 * Runs a stacking step on an input ensemble through a StackBuilder, with a small editor panel for
 * copy count, size and spacing. editorWidget builds the panel once from the stored parameters.
 * Pressing Enter in a field, or a widget or item change, runs updateParameters, which reads all
 * three fields back into the parameters and then calls broadcast. work reads the parameters, caps
 * the spacing, configures the stacker on the given ensemble and applies it with an overlap value.
 * The ensemble given to work is kept and returned as the only output, and all labels and parameter
 * keys come from the lookupStrings table.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.StackBuilder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JTextField;

public class StackWorker2
extends    EnsembleWorker_Base
implements IParameterWidgetListener,
           ActionListener,
           ItemListener
{
/**
 * One builder per worker, reused on every work call; configure is always called before apply.
 */
protected       StackBuilder stacker       = new StackBuilder();
/**
 * Null until work first runs; it is set before stacking, so outputs stay available even when
 * stacking throws.
 */
protected       Ensemble inputEnsemble = null;
protected       float[]  weights       = null;

/**
 * Null until the editor is opened; getParametersFromWidget uses this to tell whether the text
 * fields exist yet.
 */
protected LinearLayoutWidget layoutWidget;

/**
 * Created only in editorWidget; updateParameters reads these, so it must not run before the editor
 * exists.
 */
protected JTextField sizeField;
protected JTextField spacingField;
protected JTextField countField;

private static final String[] lookupStrings;

public StackWorker2 ()
{
    // A failure is recorded rather than thrown, so construction always completes.
    try
    {
        this.title       = lookupStrings[2];
        this.description = lookupStrings[10];
        this.category    = lookupStrings[0];
        this.editable    = true;
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

public String uniqueID ()
{
    return lookupStrings[1];
}

// Parameter widget handlers
public void handleParameterWidgetChanged (Object source)
{
    try
    {
        this.updateParameters();
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}                          

public void getParametersFromWidget ()
{
    try
    {
        // Without the editor the text fields are still null, and reading them would fail, so
        // nothing is read.
        if (this.layoutWidget == null)
        {
            return;
        }

        this.updateParameters();
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

public boolean hasEditorWidget ()
{
    return true;
}

public javax.swing.JComponent editorWidget ()
throws Exception
{
    try
    {
        // The panel is built on the first call only; later calls return the same component, so
        // listeners are attached only once.
        if (this.layoutWidget == null)
        {
            RefractionProject project = RefractionProject.getInstance();

            project.initialize();
            this.layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
                                                       0,
                                                       null);

            // Field text starts from the stored parameters, with 2, 48.0 and 16.0 as fallbacks
            // when a value is not set.
            int    count   = this.parameters.int_get   (lookupStrings[3], 2);
            double size    = this.parameters.double_get(lookupStrings[17], 48.0);
            double spacing = this.parameters.double_get(lookupStrings[6], 16.0);

            this.sizeField    = new JTextField(Double.toString(size));
            this.spacingField = new JTextField(Double.toString(spacing));
            this.countField   = new JTextField(Integer.toString(count));

            // Enter in any one field fires actionPerformed, which rereads all three fields
            // together.
            this.sizeField   .addActionListener(this);
            this.spacingField.addActionListener(this);
            this.countField  .addActionListener(this);

            GridLayoutWidget gridLayoutWidget =
            this.layoutWidget.createGridLayoutWidget(3, 0);

            // column is incremented on each call, so the three rows get indexes 0, 1 and 2.
            int column = 0;

            gridLayoutWidget.addSimple(column++, new JLabel(lookupStrings[5]),  this.sizeField);
            gridLayoutWidget.addSimple(column++, new JLabel(lookupStrings[9]), this.spacingField);
            gridLayoutWidget.addSimple(column++, new JLabel(lookupStrings[11]), this.countField);

            this.layoutWidget.addStretch(10);

            Tools_FontChanger.changeSizeOfFont (this.layoutWidget, -2, null, true);
        }

        return this.layoutWidget;
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
        // Rethrown after recording so the caller still sees the failure.
        throw exception;
    }
}

/**
 * Does nothing: the fields keep their text after parameters change elsewhere, since the panel
 * reads parameters only when first built.
 */
public void reloadEditorWidgetFromParams ()
{
}

protected void updateParameters ()
{
    try
    {
        int count = Tools_Widget.extractInteger(this.countField,
                                                1,
                                                1,
                                                10);
        this.parameters.int_put(lookupStrings[3], count);

        double size = Tools_Widget.extractDouble(this.sizeField,
                                                 100.0,
                                                  32.0,
                                                 500.0);
        this.parameters.double_put(lookupStrings[17], size);

        double spacing = Tools_Widget.extractDouble(this.spacingField,
                                                    8.0,
                                                    4.0,
                                                    64.0);

        this.parameters.double_put(lookupStrings[6], spacing);

        // Runs only after all three values are stored; if reading any field throws, the broadcast
        // is skipped but values stored before it remain.
        this.broadcast(this, lookupStrings[15]);
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

public String getColumnName ()
{
    try
    {
        // Appends a stored string parameter, empty when not set, to a fixed prefix; on failure the
        // method falls back to an empty name.
        return lookupStrings[7] + this.parameters.string_get(lookupStrings[16], "");
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }

    return "";
}

// Interface: ItemListener
public void itemStateChanged (ItemEvent event)
{
    try
    {
        // Handled the same way as the text fields: any item change rereads every field.
        this.updateParameters();
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

// Interface: ActionListener
public void actionPerformed (ActionEvent event)
{
    try
    {
        this.updateParameters();        
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

protected void work (Ensemble ensemble)
throws Exception
{
    try
    {
        // Stored before stacking so the output refers to this ensemble even if configure or apply
        // throws.
        this.inputEnsemble = ensemble;

         int    count   = this.parameters.int_get   (lookupStrings[8], 2);
        double size    = this.parameters.double_get(lookupStrings[4], 48.0);
        double spacing = this.parameters.double_get(lookupStrings[12], 16.0);
        double overlap = this.parameters.double_get(lookupStrings[14], 0.0);

        // Spacing is capped at half the size: with size 48 and spacing 30, spacing becomes 24;
        // with spacing 16 it stays 16.
        spacing = Math.min(spacing, size / 2.0);

        // The stacker takes floats, so size and spacing are narrowed from double here.
        stacker.configure(ensemble, count, (float)size, (float)spacing);
        stacker.apply(overlap);
    }
    catch (Exception exception)
    {
        ExceptionMonitor.add(exception);
        // The failure is kept on the worker instead of thrown, so callers learn of it through
        // succeeded and errorMessage.
        this.succeeded = false;
        this.errorMessage = exception.getMessage();
    }
}

public int outputCount ()
{
    return 1;
}

public boolean outputValid (int index)
throws Exception
{
    try
    {
        // Only index 0 exists; it is valid once work has been called with a non-null ensemble.
        if (index != 0)
            return false;

        return (this.inputEnsemble != null);
    }
    catch (Exception unwrapee) { throw unwrap(unwrapee); }
}

public String outputName (int index)
throws Exception
{
    try
    {
        if (index == 0)
            return lookupStrings[13];
    }
    catch (Exception unwrapee) { throw unwrap(unwrapee); }

    // Any index other than 0 gets a separate fallback name.
    return lookupStrings[18];
}

public Ensemble output (int index)
throws Exception
{
    try
    {
        if (index != 0)
            return null;
    
        // Returns the same ensemble object that was passed to work, not a copy.
        return this.inputEnsemble;
    }
    catch (Exception unwrapee) { throw unwrap(unwrapee); }
}

private static Exception unwrap (Exception e)
{
    // Returns its argument unchanged, so each catch above rethrows the original exception.
    return e;
}

// Decodes the string table: each segment is preceded by its length and
// XOR-masked with a per-part key combined with a 7-value rotating mask.
static
{
    // Sized for 19 entries; n counts the entries written across both passes.
    String[] tempLookupStrings = new String[19];
    int n = 0;
    String s = "";
    int n2 = s.length();
    char c = '\u0013';
    int key = 32;
    int n3 = -1;
    boolean secondPart = false;
    while (true)
    {
        n3++;
        // The first segment length is preset in c; each later length is read from the char just
        // after the previous segment.
        final char[] charArray = s.substring(n3, n3 + c).toCharArray();
        for (int i = 0; i < charArray.length; i++)
        {
            int mask;
            switch (i % 7)
            {
                case 0:  mask = 43; break;
                case 1:  mask = 86; break;
                case 2:  mask = 35; break;
                case 3:  mask = 17; break;
                case 4:  mask = 65; break;
                case 5:  mask = 87; break;
                default: mask = 97; break;
            }
            // Each char is XORed with the pass key combined with the mask picked by its position
            // in the segment.
            charArray[i] = (char)(charArray[i] ^ (key ^ mask));
        }
        tempLookupStrings[n++] = new String(charArray).intern();

        n3 += c;
        if (n3 < n2)
        {
            c = s.charAt(n3);
            continue;
        }
        if (secondPart)
        {
            break;
        }
        // When the first pass ends, the loop restarts on the second source with its own first
        // length and key; the end of the second pass stops the loop.
        secondPart = true;
        s = "";
        n2 = "".length();
        c = '\u0011';
        key = 47;
        n3 = -1;
    }
    // Assigned only after both passes finish, so every other member relies on this block
    // completing.
    lookupStrings = tempLookupStrings;
}
}
