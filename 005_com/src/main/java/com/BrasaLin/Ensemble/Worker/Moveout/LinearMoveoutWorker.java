/*
 * Applies a linear moveout to an incoming ensemble. It uses a velocity and two flags from the
 * worker's parameter tree to choose between a zero-mean moveout routine and a plain one. An editor
 * panel is built once and cached in editorLayout; it holds a slider and check boxes whose
 * listeners copy the widget state into the parameters and then broadcast a change. The processed
 * ensemble is kept in a field and returned as the single output. Every label, parameter key and
 * message is taken by index from a string table that the static initializer fills once.
 */
package com.BrasaLin.Ensemble.Worker.Moveout;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * One instance is both the slider's parameter-widget listener and the check boxes' action
 * listener, so it receives every editor event.
 */
public class LinearMoveoutWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    // Non-parameter variables
    protected Ensemble ensemble = null;
    protected float[] buffer = null;

    //Editor widgets
    protected LinearLayoutWidget editorLayout;
    protected SliderWidget slider;
    /**
     * Only alternateEditorWidget creates this box, and actionPerformed does not test for it, so
     * toggling it neither stores a parameter nor broadcasts.
     */
    protected JCheckBox firstBox;
    protected JCheckBox secondBox;
    protected JCheckBox thirdBox;

    /**
     * The static block fills this before any constructor runs. Every caller uses a fixed index, so
     * changing the order of the entries would change every label, key and message.
     */
    private static final String[] STRINGS;

    // Decodes the encoded string table
    static {
        // The capacity of 25 matches the highest index used, STRINGS[24]; a 26th entry would make
        // strings[count++] throw ArrayIndexOutOfBoundsException.
        String[] strings = new String[25];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        char chunkLength = '\u0012';
        int pos = -1;
        outer:
        while (true) {
            int key = 10;
            pos++;
            String chunk = encoded.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String decoded = new String(chars).intern();
                        switch (stage) {
                            case 0:
                                strings[count++] = decoded;
                                // After each chunk, pos moves past it, and the char found there
                                // gives the length of the next chunk. The pos++ at the loop head
                                // then steps over that length char.
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    break;
                                }
                                STRINGS = strings;
                                break outer;
                            default:
                                strings[count++] = decoded;
                                if ((pos += chunkLength) < encodedLength) {
                                    chunkLength = encoded.charAt(pos);
                                    continue outer;
                                }
                                // When the first source is used up, the loop switches to a second
                                // source with its own starting length and key. That source is
                                // decoded in stage 0, whose last chunk stores the table and leaves
                                // the loop.
                                encoded = "";
                                encodedLength = ""
                                        .length();
                                chunkLength = '\u001d';
                                pos = -1;
                                break;
                        }
                        key = 87;
                        pos++;
                        chunk = encoded.substring(pos, pos + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 31;
                            break;
                        case 1:
                            mask = 12;
                            break;
                        case 2:
                            mask = 105;
                            break;
                        case 3:
                            mask = 25;
                            break;
                        case 4:
                            mask = 106;
                            break;
                        case 5:
                            mask = 105;
                            break;
                        default:
                            mask = 100;
                            break;
                    }
                    // Each char is XORed with key ^ mask, and mask cycles through seven values by
                    // the char's position within its chunk.
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }

    public LinearMoveoutWorker() {
        try {
            workerName = STRINGS[2];
            workerShortName = STRINGS[14];
            workerDescription = STRINGS[17];

            editable = true;
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public String uniqueID() {
        return STRINGS[13];
    }

    /**
     * Called when the slider moves. It stores every widget value, not only the slider's, before
     * broadcasting.
     */
    public void handleParameterWidgetChanged(Object messageTag) {
       try {
            getParametersFromWidget();
            broadcast(this, STRINGS[11]);
        } catch (Exception e)  { ExceptionMonitor.add(e); }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Both boxes take the same path, so either one stores the full widget state.
            if (e.getSource() == secondBox) {
                getParametersFromWidget();
                broadcast(this, STRINGS[10]);
            }
            if (e.getSource() == thirdBox) {
                getParametersFromWidget();
                broadcast(this, STRINGS[10]);
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * getParametersFromWidget() provides the code to read the worker editor widget settings and save them to local or public/protected parameters
     */
    @Override
    public void getParametersFromWidget() {
        try {
            //This code reads the settings of the widget and saves them to the parameters tree
            if (editorLayout == null) return;
            // These guards stop the copy before any editor exists. The check boxes are not tested
            // separately because both editor builders create them together with the slider.
            if (slider == null) return;
            params.double_put(STRINGS[18], slider.getDoubleValue());
            params.bool_put(STRINGS[6], thirdBox.isSelected());
            params.bool_put(STRINGS[7], secondBox.isSelected());
        } catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            // The panel is built on the first call only and then reused.
            // reloadEditorWidgetFromParams is empty, so the existing widgets are not reset from
            // the parameters.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Missing parameters fall back to 2000.0 for the slider and to false for both
                // boxes.
                double paramValue = params.double_get(STRINGS[2], 2000.0);
                boolean trendValue = params.bool_get(STRINGS[22], false);
                boolean velocityValue = params.bool_get(STRINGS[20], false);

                // The slider spans 100.0 to 30000.0 and starts at the stored value.
                slider = new SliderWidget(this, null, STRINGS[1], 0, paramValue, 100.0, 30000.0);

                slider.setRangeLocked(false);

                secondBox = new JCheckBox(STRINGS[9]);
                secondBox.setSelected(velocityValue);
                secondBox.addActionListener(this);

                // The order of the addComponent calls sets the top-to-bottom order: velocity box,
                // slider, a gap of 20, label, trend box, then a stretch.
                editorLayout.addComponent(secondBox, 0);
                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
                editorLayout.addComponent(slider, 0);
                editorLayout.createGapLabel(20);

                editorLayout.addComponent(new JLabel(STRINGS[3]), 0);

                thirdBox = new JCheckBox(STRINGS[21]);
                thirdBox.setSelected(trendValue);
                thirdBox.addActionListener(this);

                editorLayout.addComponent(thirdBox, 0);

                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {ExceptionMonitor.add(e); throw e;}
    }

    //Variant of the editor widget with an additional leading check box; the argument is not used
    public JComponent alternateEditorWidget(boolean option) throws Exception {
        try {
            // This shares the editorLayout cache with editorWidget, so whichever builder runs
            // first decides the panel, and the other returns that same panel.
            if (editorLayout == null) {
                editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                double paramValue = params.double_get(STRINGS[2], 2000.0);
                boolean trendValue = params.bool_get(STRINGS[22], false);
                boolean velocityValue = params.bool_get(STRINGS[20], false);

                slider = new SliderWidget(this, null, STRINGS[12], 0, paramValue, 100.0, 30000.0);

                slider.setRangeLocked(false);

                Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);

                firstBox = new JCheckBox(STRINGS[4]);
                // firstBox always starts unchecked.
                firstBox.setSelected(false);
                firstBox.addActionListener(this);

                secondBox = new JCheckBox(STRINGS[15]);
                secondBox.setSelected(velocityValue);
                secondBox.addActionListener(this);

                editorLayout.addComponent(firstBox, 0);
                editorLayout.addComponent(secondBox, 0);
                editorLayout.addComponent(slider, 0);
                editorLayout.addComponent(new JLabel(STRINGS[8]), 0);

                thirdBox = new JCheckBox(STRINGS[24]);
                thirdBox.setSelected(trendValue);
                thirdBox.addActionListener(this);

                editorLayout.addComponent(thirdBox, 0);

                editorLayout.addStretch(10);
            }
            return editorLayout;
        } catch (Exception e) {ExceptionMonitor.add(e); throw e;}
    }

    //This is where the actual work of the worker is performed
    protected void work(Ensemble ensembleIn) throws Exception {
        // This call is outside the try block, so an exception from getSelectedStack reaches the
        // caller instead of being recorded as a failure.
        String messageTag = MoveoutStackWorker.getSelectedStack();
        try {

            ensemble = ensembleIn;
            boolean bToTrend = params.bool_get(STRINGS[20], false);

            // A missing enable flag counts as enabled. When disabled, the method returns without
            // touching success, and because ensemble is already set, the input passes through
            // unchanged as the output.
            boolean bEnable = params.bool_get(STRINGS[16], true);
            if (!bEnable)
                return;

            double dVelocity = params.double_get(STRINGS[2], 0.0);
            boolean dToTrend = params.bool_get(STRINGS[22], false);

            // A missing velocity defaults to 0.0 and is rejected here. So is 0.0005, because
            // Math.abs gives 0.0005, which is less than 0.001. A negative value such as -1500
            // passes.
            if (Math.abs(dVelocity) < 0.001) {
                success = false;
                errorMessage = STRINGS[0];
                return;
            }

            boolean bLinear = false;
            // When the zero-mean flag is set and a stack is selected, the plain moveout runs after
            // the zero-mean one, and its result alone decides success.
            if (dToTrend) {
                bLinear = Tools_Ensemble.applyLinearMoveout_ZeroMean(ensemble, dVelocity, bToTrend);


                if (messageTag != null) {
                    bLinear = Tools_Ensemble.applyLinearMoveout(ensemble, dVelocity, bToTrend);
                }
            } else {
                bLinear = Tools_Ensemble.applyLinearMoveout(ensemble, dVelocity, bToTrend);
            }

            // The Tools_Ensemble calls report failure by returning false, which is turned into an
            // error message here. ensemble still points to the input, so the output stays valid.
            if (!bLinear)
            {
                success = false;
                errorMessage = STRINGS[23];
            }

        } catch (Exception e) {
            // The exception is recorded and turned into a failure instead of propagating, so the
            // pipeline sees success false with the exception's message, which may be null.
            ExceptionMonitor.add(e);
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() { return 1; }

    /**
     * Index 0 is valid once work has stored an ensemble, even when that run failed; any other
     * index is invalid.
     */
    public boolean outputValid(int index) throws Exception {
        try {
            switch (index) {
                case 0: return ensemble != null;
                default: return false;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    public String outputName(int index) throws Exception {
        try {
            switch (index) {
                case 0: return STRINGS[19];
            }
        } catch (Exception e){throw e;}
        // Any index other than 0 falls through to this fixed fallback name.
        return STRINGS[5];
    }

    @Override
    public Ensemble output(int index) throws Exception {
        try {
            switch (index) {
                case 0: return ensemble;
            }
        } catch (Exception e) {
            throw e;
        }

        // Any index other than 0 yields null rather than an exception.
        return null;
    }

    /**
     * This is empty, so a panel that has already been built keeps its widget values when the
     * parameters change elsewhere.
     */
    public void reloadEditorWidgetFromParams() {
    }

}
