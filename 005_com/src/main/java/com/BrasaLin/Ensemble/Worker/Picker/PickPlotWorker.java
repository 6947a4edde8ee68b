/*
 * A pipeline worker that applies delay-time picks to an ensemble and then exposes that same
 * ensemble as its only output. When work runs, it checks that the refraction module is ready and
 * the picker has a selection. It then reads five boolean flags from the parameters, passes them to
 * applyPicks, and registers the pick plot data. A lazily built editor shows one checkbox per flag;
 * each click copies the checkbox states back into the parameters and broadcasts a change. All
 * labels and keys come from a static table filled when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModule;
import com.BrasaLin.Refraction.DelayTime.DelayTimePicker;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class PickPlotWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    /**
     * Holds the ensemble from the last call to work. It is stored before the readiness check, so
     * output 0 is valid even when no picks were applied.
     */
    protected Ensemble ensemble = null;

    protected float[] pickValues = null;

    /* Editor Components */
    protected LinearLayoutWidget editorLayout;
    /**
     * These stay null until editorWidget builds them; getParametersFromWidget relies on the
     * editorLayout check to avoid reading them early.
     */
    protected JCheckBox firstOptionBox;
    protected JCheckBox secondOptionBox;
    protected JCheckBox thirdOptionBox;
    protected JCheckBox fourthOptionBox;
    protected JCheckBox fifthOptionBox;

    /* Construction */
    public PickPlotWorker() {
        super();
        // Table lookups are recorded rather than thrown on failure, so construction always
        // completes.
        try {
            name = stringTable[0];
            category = stringTable[24];
            description = stringTable[2];
            enabled = true;
            visible = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public String uniqueID() {
        return stringTable[9];
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Parameters are updated before the broadcast, so anything reacting to the
            // notification reads the new checkbox states.
            getParametersFromWidget();

            broadcast(this, stringTable[21]);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleParameterWidgetChanged(Object sender) {

    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Any widgets?
            if (editorLayout == null) {
                return;
            }

            // Set
            parameters.bool_put(stringTable[11], firstOptionBox.isSelected());
            parameters.bool_put(stringTable[22], thirdOptionBox.isSelected());
            parameters.bool_put(stringTable[8], secondOptionBox.isSelected());
            parameters.bool_put(stringTable[19], fourthOptionBox.isSelected());
            parameters.bool_put(stringTable[20], fifthOptionBox.isSelected());
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // Exists
            if (editorLayout == null) {
                // Layout
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Info Labels
                JLabel infoLabel = new JLabel(stringTable[16]);
                editorLayout.addComponent(infoLabel, 0);
                editorLayout.createGapLabel(15);
                infoLabel = new JLabel(stringTable[1]);
                editorLayout.addComponent(infoLabel, 0);
                editorLayout.createGapLabel(15);

                // Current values
                boolean averagePick = parameters.bool_get(stringTable[23], true);
                boolean outlierPick = parameters.bool_get(stringTable[12], true);
                boolean gridDistributionPick = parameters.bool_get(stringTable[4], true);
                boolean highStandardDeviationPick = parameters.bool_get(stringTable[7], true);
                boolean uniformSpacingPick = parameters.bool_get(stringTable[25], true);

                // Check boxes
                firstOptionBox = new JCheckBox(stringTable[13]);
                secondOptionBox = new JCheckBox(stringTable[3]);
                thirdOptionBox = new JCheckBox(stringTable[6]);
                fourthOptionBox = new JCheckBox(stringTable[18]);
                fifthOptionBox = new JCheckBox(stringTable[17]);
                firstOptionBox.setSelected(gridDistributionPick);
                secondOptionBox.setSelected(averagePick);
                fourthOptionBox.setSelected(highStandardDeviationPick);
                thirdOptionBox.setSelected(outlierPick);
                fifthOptionBox.setSelected(uniformSpacingPick);
                editorLayout.addComponent(firstOptionBox, 0);
                editorLayout.addComponent(secondOptionBox, 0);
                editorLayout.addComponent(thirdOptionBox, 0);
                editorLayout.addComponent(fourthOptionBox, 0);
                editorLayout.addComponent(fifthOptionBox, 0);
                // Each checkbox click runs actionPerformed on this worker.
                firstOptionBox.addActionListener(this);
                secondOptionBox.addActionListener(this);
                fourthOptionBox.addActionListener(this);
                thirdOptionBox.addActionListener(this);
                fifthOptionBox.addActionListener(this);
                editorLayout.addStretch(10);
            }

            // Return
            return editorLayout;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            // Unlike the other handlers, this rethrows after recording, so the caller learns the
            // editor could not be built.
            throw ex;
        }
    }

    protected void work(Ensemble ensembleIn) throws Exception {
        try {
            // Save
            ensemble = ensembleIn;

            // Refraction runs?
            if (!RefractionModule.status().isReady()) {
                return;
            }

            // Nothing to pick from
            DelayTimePicker picker = RefractionModule.delayTimePicker();
            // An empty selection fails the run with a table message, and applyPicks is never
            // called.
            if (picker.selection().size() < 1) {
                success = false;
                errorMessage = stringTable[26];
                return;
            }

            // Apply
            boolean averagePick = parameters.bool_get(stringTable[23], true);
            boolean gridDistributionPick = parameters.bool_get(stringTable[4], true);
            boolean highStandardDeviationPick = parameters.bool_get(stringTable[7], true);
            boolean outlierPick = parameters.bool_get(stringTable[12], true);
            boolean uniformSpacingPick = parameters.bool_get(stringTable[25], true);

            // Picks
            picker.applyPicks(ensembleIn, averagePick, gridDistributionPick, highStandardDeviationPick, outlierPick, uniformSpacingPick);

            // Add plot data
            ensembleIn.pickPlotData().addRequiredPick(stringTable[5]);
            ensembleIn.pickPlotData().add(stringTable[14], Color.blue, 9, Java2D_PointSymbol.X);
        } catch (Exception ex) {
            // Failures during picking become a failed result that carries the exception message,
            // instead of propagating to the caller.
            ExceptionMonitor.add(ex);
            success = false;
            errorMessage = ex.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    public boolean outputValid(int idx) throws Exception {
        try {
            // Check
            if (idx != 0) {
                return false;
            }

            // Exists
            return ensemble != null;
        } catch (Exception ex) {
            throw passThrough(ex);
        }
    }

    public String outputName(int idx) throws Exception {
        try {
            // Check
            if (idx == 0) {
                return stringTable[10];
            }
        } catch (Exception ex) {
            throw passThrough(ex);
        }

        // Default
        return stringTable[15];
    }

    @Override
    public Ensemble output(int idx) throws Exception {
        try {
            // Check
            if (idx == 0) {
                return ensemble;
            }
        } catch (Exception ex) {
            throw passThrough(ex);
        }

        // Default
        return null;
    }

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Returns its argument unchanged, so catch blocks can write throw passThrough(ex) and keep the
     * original exception and its stack trace.
     */
    private static Exception passThrough(Exception ex) {
        return ex;
    }

    private static final String[] stringTable;

    // Decodes the string table from two encoded parts
    static {
        // There are 27 slots; each pass of the loop fills the next one with one segment.
        String[] table = new String[27];
        int tableIndex = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first segment is 2 characters long. After each segment, the character that follows
        // is read as the length of the next segment.
        char segmentLength = 2;
        int pos = -1;
        boolean lastPart = false;
        while (true) {
            // The pre-increment steps past the length character, so the substring starts at the
            // segment itself.
            pos++;
            String segment = encoded.substring(pos, pos + segmentLength);
            char[] chars = segment.toCharArray();
            int cKey = 108;

            for (int idx = 0; chars.length > idx; ++idx) {
                int ckey2;
                // Each character is XORed with 108 XOR a value chosen by its position mod 7. For
                // example, position 8 gives 8 % 7 = 1, so 32 is used and the character is XORed
                // with 108 ^ 32 = 76.
                switch (idx % 7) {
                    case 0:
                        ckey2 = 18;
                        break;
                    case 1:
                        ckey2 = 32;
                        break;
                    case 2:
                        ckey2 = 84;
                        break;
                    case 3:
                        ckey2 = 54;
                        break;
                    case 4:
                        ckey2 = 18;
                        break;
                    case 5:
                        ckey2 = 126;
                        break;
                    default:
                        ckey2 = 94;
                        break;
                }

                chars[idx] = (char) (chars[idx] ^ (cKey ^ ckey2));
            }

            // Interning makes equal table entries share one instance.
            table[tableIndex++] = new String(chars).intern();
            pos += segmentLength;
            // While characters remain, the loop reads the next length and continues in the same
            // source.
            if (pos < encodedLength) {
                segmentLength = encoded.charAt(pos);
                continue;
            }

            // When the first source is used up, the loop switches to the second one with a
            // starting segment length of 16. When the second is used up, it stops.
            if (lastPart) {
                break;
            }

            encoded = "";
            encodedLength = encoded.length();
            segmentLength = 16;
            pos = -1;
            lastPart = true;
        }

        // The final field is assigned only after every segment has been processed.
        stringTable = table;
    }
}
