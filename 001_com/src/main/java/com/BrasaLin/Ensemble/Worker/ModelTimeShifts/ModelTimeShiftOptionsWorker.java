/*
 * Provides an ensemble worker that holds four on/off options for applying model time shifts and
 * hands them, with the incoming ensemble, to the hybrid GLI processor of the shared refraction
 * model. editorWidget builds the option panel once, and each checkbox click goes through
 * actionPerformed, which copies the checkbox states into boolean parameters and then broadcasts.
 * work reads those parameters back, with true as the default for any missing key, and runs the
 * processor only when the refraction model singleton reports a model. The stored ensemble is the
 * single output, at index 0.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class ModelTimeShiftOptionsWorker extends EnsembleWorker_Base
        implements IParameterWidgetListener, ActionListener
{

// Overrides
@Override
public String uniqueID()
{
    return strings[3];
}

@Override
public void actionPerformed(ActionEvent actionEvent)
{

    try {
        // Parameters are updated before the broadcast so that anything reacting to it reads the
        // new checkbox states.
        this.getParametersFromWidget();
        this.broadcast(this, strings[12]);

    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
public void reloadEditorWidgetFromParams()
{

}

@Override
public void handleParameterWidgetChanged(Object object)
{
}

@Override
public void getParametersFromWidget()
{

    try {
        // The checkboxes exist only once editorWidget has built the panel, so without it there is
        // nothing to read and the checkbox fields are still null.
        if (this.widget == null) return;

        // These four keys are the ones work reads, so each checkbox here decides one argument
        // passed to the hybrid GLI processor.
        this.parameters.bool_put(strings[20], this.firstCheck.isSelected());
        this.parameters.bool_put(strings[0], this.thirdCheck.isSelected());
        this.parameters.bool_put(strings[5], this.secondCheck.isSelected());
        this.parameters.bool_put(strings[9], this.fourthCheck.isSelected());
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}


/**
 * Built lazily by editorWidget and reused on later calls; null means the editor has not been
 * opened.
 */
protected LinearLayoutWidget widget;


/**
 * Set by work and returned by output(0); it stays null until work has run, which makes
 * outputValid(0) false.
 */
protected Ensemble ensemble = null;

protected float[] shiftValues = null;

/**
 * Filled once by the static initializer; every worker name, parameter key, label and output name
 * comes from this table by index.
 */
private static final String[] strings;

// Decodes the packed string table
static  {
    // Reads the packed text as chunks, each preceded by a character giving its length. Each chunk
    // is XOR-decoded, interned and stored in the next table slot.
    String[] table = new String[21];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    char chunkLength = '\r';
    int position = -1;
    outer: while (true) {
        int key = 10;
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
                            // Advances past the chunk just decoded; if more text remains, the next
                            // character becomes the following chunk's length.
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
                            // When the first packed text is used up, the loop resets its position
                            // and length and switches to a second packed text with another key, in
                            // mode 0. In that mode, exhausting the text assigns the table to
                            // strings and leaves the loop.
                            packed = "";
                            packedLength = ""
                                    .length();
                            chunkLength = '\u001a';
                            position = -1;
                            break;
                    }
                    key = 72;
                    position++;
                    chunk = packed.substring(position, position + chunkLength);
                    mode = 0;
                    break;
                }
                char original = chars[charIndex];
                int mask;
                // The mask repeats every seven characters by position within the chunk. It is
                // combined with the pass's key, so the same character decodes differently at
                // different positions.
                switch (charIndex % 7) {
                    case 0:
                        mask = 62;
                        break;
                    case 1:
                        mask = 1;
                        break;
                    case 2:
                        mask = 25;
                        break;
                    case 3:
                        mask = 101;
                        break;
                    case 4:
                        mask = 31;
                        break;
                    case 5:
                        mask = 40;
                        break;
                    default:
                        mask = 20;
                        break;
                }
                chars[charIndex] = (char) (original ^ (key ^ mask));
                charIndex++;
            }
        }
    }
}

public ModelTimeShiftOptionsWorker()
{

    try {
        // Name, category and description come from the string table, and the flags mark the worker
        // as taking one input and producing output.
        this.workerName = strings[7];
        this.workerCategory = strings[8];
        this.workerDescription = strings[19];

        this.hasInput = true;
        this.hasOutput = true;
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);
    }
}

@Override
// Internals...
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
        if (this.widget == null) {
            // Created only on the first call, so the labels, gaps and checkboxes are added once
            // and repeated calls return the same panel.
            this.widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

            String string = strings[4];
            JLabel jLabel = new JLabel(string);
            this.widget.addComponent(jLabel, 0);

            this.widget.createGapLabel(15);
            string = strings[18];
            jLabel = new JLabel(string);
            this.widget.addComponent(jLabel, 0);

            this.widget.createGapLabel(15);

            // Missing keys default to true, so a fresh worker shows all four options selected.
            boolean bl = this.parameters.bool_get(strings[17], true);
            final boolean bl2 = this.parameters.bool_get(strings[6], true);
            final boolean bl4 = this.parameters.bool_get(strings[1], true);
            final boolean bl3 = this.parameters.bool_get(strings[10], true);

            this.firstCheck = new JCheckBox(strings[16]);
            this.secondCheck = new JCheckBox(strings[14]);
            this.thirdCheck = new JCheckBox(strings[11]);
            this.fourthCheck = new JCheckBox(strings[2]);

            // The values read just above are assigned crosswise, so each checkbox's initial state
            // comes from the key read into the variable named in its call.
            this.firstCheck.setSelected(bl4);
            this.secondCheck.setSelected(bl);
            this.fourthCheck.setSelected(bl3);
            this.thirdCheck.setSelected(bl2);

            this.widget.addComponent(this.firstCheck, 0);
            this.widget.addComponent(this.secondCheck, 0);
            this.widget.addComponent(this.thirdCheck, 0);
            this.widget.addComponent(this.fourthCheck, 0);

            // All four checkboxes route clicks to actionPerformed, which saves every state at once
            // rather than only the one clicked.
            this.firstCheck.addActionListener(this);
            this.secondCheck.addActionListener(this);
            this.fourthCheck.addActionListener(this);
            this.thirdCheck.addActionListener(this);

            this.widget.addStretch(10);
        }

        return this.widget;
    } catch (Exception exception) {
        ExceptionMonitor.add(exception);

        throw exception;
    }
}

@Override
protected void work(final Ensemble ensemble)
throws
        Exception
{

    com.BrasaLin.Refraction.HybridGLI.HybridGliProcessor hybridGliProcessor;
    boolean bl4;
    boolean bl3;
    boolean bl2;
    boolean bl;
    try {
        // The ensemble is stored before the model check. When no model exists, output 0 is still
        // valid and returns the ensemble unchanged.
        this.ensemble = ensemble;

        bl = RefractionModel2.instance().hasModel();

        if ( bl == false) return;

        // Each flag defaults to true. The processor receives, in order, the states saved from the
        // second, first, fourth and third checkboxes.
        bl4 = parameters.bool_get(strings[5], true);
        bl3 = parameters.bool_get(strings[20], true);
        bl2 = parameters.bool_get(strings[9], true);
        bl = parameters.bool_get(strings[0], true);
        hybridGliProcessor = RefractionModel2.instance().hybridGli();

        hybridGliProcessor.apply(ensemble, bl4, bl3, bl2, bl);
    } catch (Exception exception2) {
        ExceptionMonitor.add(exception2);

        // A failure is recorded and marks the run as failed with the exception's message. The
        // ensemble field keeps whatever reference was stored before the failure.
        workSucceeded = false;
        errorMessage = exception2.getMessage();
    }
}

@Override
// Outputs...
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
                // Index 0 counts as valid once work has stored an ensemble; every other index is
                // invalid.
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
                return strings[15];
            }
        }

    } catch (Exception exception) {
        throw exception;
    }
    // Any index other than 0 gets this name from the string table.
    return strings[13];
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

    // Indices other than 0 have no output and yield null.
    return null;
}

// Class
protected JCheckBox firstCheck;

/**
 * These checkbox fields are set in editorWidget and read in getParametersFromWidget, which checks
 * for the panel before touching them.
 */
protected JCheckBox secondCheck;

protected JCheckBox thirdCheck;

protected JCheckBox fourthCheck;
}
