/*
 * A modal Swing dialog that collects receiver spacing, velocity, delay and window values and then
 * runs a stack modelling pass over every trace in the current session's dataset. The edit boxes
 * are prefilled from the session's ParameterTree, and the values typed in are written back to that
 * tree when a run starts. Pressing Run calls runModel, runArray, or both in turn. Each run
 * suspends tree autosaving, feeds the traces to CancelToken objects in chunks of 5000 and calls
 * computeTraces. It then finishes the stack controller, restores autosaving and disposes the
 * dialog. The token left in result is what the caller reads once the modal dialog has closed.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Seismic.CancelToken;
import com.BrasaLin.Stack.StackController;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

/**
 * Modeling command
 */
public class ModelingDialog extends JDialog implements ActionListener {

    ////////////////
    // Attributes //
    ////////////////
    /**
     * Receiver spacing
     */
    protected JTextField receiverSpacingEdit = new JTextField(strings[21]);

    /**
     * Velocity
     */
    protected JTextField velocityEdit = new JTextField(strings[18]);

    /**
     * Progress bar
     */
    protected JProgressBar progressBar = new JProgressBar();

    /**
     * Run button
     */
    protected JButton runButton = new JButton(strings[10]);

    /**
     * Cancel button
     */
    protected JButton cancelButton;

    /**
     * Delay
     */
    protected JTextField delayEdit = new JTextField("");

    /**
     * Window length
     */
    protected JTextField windowEdit = new JTextField(strings[17]);

    /**
     * Option check box
     */
    protected JCheckBox optionCheckBox = new JCheckBox(strings[6]);

    /**
     * Start easting
     */
    protected double startX;

    /**
     * Start northing
     */
    protected double startZ;

    /**
     * End easting
     */
    protected double endX;

    /**
     * End northing
     */
    protected double endY;

    /**
     * Batch mode flag
     */
    protected boolean batchMode;

    /**
     * Array offset
     */
    protected double offset = 0.;

    /**
     * Array length
     */
    protected int length;

    /**
     * Result token
     */
    public CancelToken result = null;

    /**
     * String table
     */
    private static final String[] strings;

    static {
        // The 25 slots are filled one decoded segment at a time, and idx counts how many are
        // filled so far.
        String[] strs = new String[25];
        int idx = 0;
        String s = "";
        int n = "".length();
        // p is the length of the segment about to be read; i points at the character just before
        // it.
        int p = 5;
        int i = -1;
        decode:
        while (true) {
            // Segments from the first source are decoded with key 74; key 40 is used after the
            // switch to the second source.
            int key = 74;
            i++;
            // The segment sits just after the length character at i, so i is advanced before the
            // substring is taken.
            String temp = s.substring(i, i + p);
            int mode = -1;
            while (true) {
                int current = mode;
                char[] arr = temp.toCharArray();
                int len = arr.length;
                // The key is copied per segment, so each segment uses the key that was in effect
                // when it was taken.
                int segmentKey = key;
                int j = 0;
                while (true) {
                    // Once every character of the segment has been transformed, the result is
                    // interned and stored, and the next step depends on which source is being
                    // read.
                    if (len <= j) {
                        String decoded = new String(arr).intern();
                        // In mode 0 (second source), running out of input ends the whole block and
                        // publishes the table; in the default mode, running out of input switches
                        // to the second source.
                        switch (current) {
                            case 0:
                                strs[idx++] = decoded;
                                // The character after a segment gives the length of the next
                                // segment, so the sources mix length characters with encoded text.
                                if ((i += p) < n) {
                                    p = s.charAt(i);
                                    break;
                                }
                                // The static field is assigned only here, after the last segment
                                // of the second source has been stored.
                                strings = strs;
                                break decode;
                            default:
                                strs[idx++] = decoded;
                                if ((i += p) < n) {
                                    p = s.charAt(i);
                                    continue decode;
                                }
                                // The first source has run out, so the position state is reset for
                                // the second source, whose first segment length is 9.
                                s = "";
                                n = "".length();
                                p = 9;
                                i = -1;
                                break;
                        }
                        // This is reached only when switching sources; it takes the first segment
                        // of the second source and sets mode 0 for the rest of the run.
                        key = 40;
                        i++;
                        temp = s.substring(i, i + p);
                        mode = 0;
                        break;
                    }
                    char ch = arr[j];
                    int mask;
                    // The mask cycles with the character position modulo 7, so characters 0 and 7
                    // share a mask of 12.
                    switch (j % 7) {
                        case 0:
                            mask = 12;
                            break;
                        case 1:
                            mask = 28;
                            break;
                        case 2:
                            mask = 37;
                            break;
                        case 3:
                            mask = 113;
                            break;
                        case 4:
                            mask = 6;
                            break;
                        case 5:
                            mask = 24;
                            break;
                        default:
                            mask = 40;
                            break;
                    }
                    // Each character is XORed with the segment key combined with the position
                    // mask; applying the same XOR again gives back the input.
                    arr[j] = (char) (ch ^ (segmentKey ^ mask));
                    j++;
                }
            }
        }
    }

    /**
     * Constructor
     */

    public ModelingDialog(double startX, double startZ, double endX, double endY,
                          boolean batchMode, double offset, int length) {
        // Any failure while building or showing the dialog goes to ExceptionMonitor instead of
        // reaching the caller.
        try {
            // The coordinates, offset and length are stored before the dialog is shown, because
            // the run methods read them later from the Run button handler.
            this.batchMode = batchMode;
            this.offset = offset;
            this.length = length;
            this.startX = startX;
            this.startZ = startZ;
            this.endX = endX;
            this.endY = endY;

            // Set the layout
            this.getContentPane().setLayout(new BorderLayout());

            // Group box
            LinearLayoutWidget vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            // The parameter rows are placed in a grid held by the vertical layout, which also
            // holds the check box, Run button and progress bar below it.
            GridLayoutWidget parameterPanel = vertical.createGridLayoutWidget(3, 0);

            // Get the parameters tree
            ParameterTree parameters = RefractionSession.current().parameters();

            // Add the parameter edit boxes
            receiverSpacingEdit.setText(parameters.string_get(strings[22],
                    strings[18]));
            velocityEdit.setText(parameters.string_get(strings[24],
                    strings[18]));
            // The delay box falls back to an empty string when the tree has no stored value.
            delayEdit.setText(parameters.string_get(strings[4], ""));
            windowEdit.setText(parameters.string_get(strings[15],
                    strings[0]));
            parameterPanel.addSimple(0, new JLabel(strings[19]),
                    receiverSpacingEdit);
            parameterPanel.addSimple(1, new JLabel(strings[11]), velocityEdit);
            parameterPanel.addSimple(2, new JLabel(strings[14]), delayEdit);
            parameterPanel.addSimple(3, new JLabel(strings[3]), windowEdit);
            // The option check box is shown only outside batch mode and only when the session
            // enables the option; runArray never reads it.
            if (!batchMode)
                if (RefractionSession.current().isOptionEnabled()) {
                    vertical.addComponent(optionCheckBox, 0);
                }

            // Add the run button
            runButton.addActionListener(this);
            vertical.addComponent(runButton, 0);
            vertical.addComponent(progressBar, 0);

            // Cancel button
            LinearLayoutWidget horizontal = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            horizontal.addStretch(10);
            // The Cancel button is created with this dialog as its listener, so actionPerformed
            // tells it apart by comparing the event source.
            cancelButton = horizontal.createButton(strings[5], this, 0);
            horizontal.addStretch(10);

            // Add the panels
            this.getContentPane().add(vertical, strings[8]);
            this.getContentPane().add(horizontal, strings[13]);

            // Show
            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            this.pack();
            this.setTitle(strings[1]);
            this.setLocationRelativeTo(null);
            // This call returns only after a run or Cancel has disposed the dialog.
            this.setVisible(true);
            this.requestFocus();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    ////////////////
    // Operations //
    ////////////////

    /**
     * Run model command
     */
    protected void runModel() {
        // A non-null state from StackWidget stops the trace loop early and skips the finishing
        // steps.
        int[] pressProgress = StackWidget.currentState();
        boolean autoSaveSetting = false;
        CancelToken token = null;
        try {
            // Get the stack controller
            StackController controller = RefractionSession.current().stackController();

            // Suspend tree autosaving
            autoSaveSetting = RefractionSession.current().getAutoSave();
            RefractionSession.current().setAutoSave(false);

            // Get the name
            String name = controller.createName();
            // If the controller rejects the name, autosave is restored and the method returns
            // without disposing, so the dialog stays open.
            if (!controller.checkName(name)) { RefractionSession.current().setAutoSave(autoSaveSetting); return; }

            // Get the limits
            double dx = endX - startX;
            double dz = endY - startZ;
            // The 1.0 added inside the root keeps distance above zero when start and end coincide;
            // for dx 3000 and dz 4000, distance is about 5000.0001.
            double distance = Math.sqrt((dx * dx + dz * dz) + 1.0);
            // Spacing limits scale with line length: a 5000 line gives limits of 12.5 and 125.
            double minSpacing = distance / 400.0;
            double maxSpacing = distance / 40.0;

            // Get the parameters
            double receiverSpacing
                    = Tools_Widget.extractDouble(
                    receiverSpacingEdit, 100.0, minSpacing, maxSpacing);
            // Velocity is read with 100.0 and a range from 10.0 to 1000.0; the window range starts
            // 1.0 above the delay just read.
            double velocity =
                    Tools_Widget.extractDouble(velocityEdit, 100.0, 10.0, 1000.0);
            double delay =
                    Tools_Widget.extractDouble(delayEdit, 0.0, 0.0, 1000000.0);
            double window =
                    Tools_Widget.extractDouble(windowEdit, 50000.0,
                            delay + 1.0, delay + 1000000.0);

            // Save settings
            RefractionSession session = RefractionSession.current();
            ParameterTree parameters = session.parameters();
            // The raw text of each box is stored, not the numbers extracted above.
            parameters.string_put(strings[2],
                    receiverSpacingEdit.getText());
            parameters.string_put(strings[7], velocityEdit.getText());
            parameters.string_put(strings[23], delayEdit.getText());
            parameters.string_put(strings[20], windowEdit.getText());
            session.refreshParameters();

            // Count the traces
            ITraceTable traceTable = session.dataset().traceTable();
            long traceCount = traceTable.rowCount();
            // The bar counts tens of traces: for 123456 traces the maximum is 12345, and setValue
            // uses trace / 10 to match.
            progressBar.setMaximum((int) (traceCount / 10));
            Ensemble ensemble = new Ensemble();

            // Create a token
            token = new CancelToken(Tools_FileSystem.confirmSubDirectoryExists(controller.getDirectory(),
                    name), startX, startZ, endX, endY, receiverSpacing, velocity);
            // Delay, window, mode and the check box state are set on the token before any ensemble
            // is added.
            token.delay = delay;
            token.window = window;
            token.mode = RefractionSession.current().getMode();
            token.option = optionCheckBox.isSelected();

            // Get the progress bar size
            int height = progressBar.getSize().height;
            int width = progressBar.getSize().width;
            long trace = 0L;

            // Begin the bulk read
            RefractionSession.current().beginRead();

            // Load all the traces
            load:
            {
                // Traces are read in blocks of 5000 starting at row 0; for 123456 traces the loop
                // loads from rows 0, 5000, ..., 120000, which is 25 loads.
                while (trace < traceCount) {
                    progressBar.setValue((int) (trace / 10L));
                    progressBar.paintImmediately(0, 0, width, height);
                    // The same Ensemble object is refilled on each pass, so the token must take
                    // what it needs from it before the next load.
                    session.loadTraces(ensemble, trace, 5000, true);
                    token.addEnsemble(ensemble);
                    trace += 5000L;
                    int ensemble_no = (int) (trace / 5000L);
                    // Breaking out of the labelled block skips computeTraces, finish, endRead,
                    // result and dispose, and control goes on to the cleanup steps below.
                    if (pressProgress != null) break load;
                    // Progress is printed after every 20 blocks, which is every 100000 traces.
                    if (ensemble_no % 20 == 0) {
                        double percent = (100.0 * trace) / traceCount;
                        System.out.println(strings[9] + Double.toString(percent));
                    }
                }

                // Compute the traces
                token.computeTraces();

                // Finish the stack
                controller.finish();

                // End the bulk read
                RefractionSession.current().endRead();

                // Keep the result
                result = token;

                // Close the dialog
                dispose();
            }
        } catch (Exception e1) {
            // Errors from loading or computing are recorded, and the cleanup below still runs.
            ExceptionMonitor.add(e1);
        }

        // Allow the tree to autosave
        try {
            // Autosave is restored whether the run finished, broke out early or threw.
            RefractionSession.current().setAutoSave(autoSaveSetting);
            dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

        // End the bulk read
        try {
            // endRead is called here on every path that reaches this point, after any earlier call
            // inside the block.
            RefractionSession.current().endRead();
            dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Run array command
     */

    protected void runArray() {
        // As in runModel, a non-null state from StackWidget cuts the loops short.
        int[] pressProgress = StackWidget.currentState();
        boolean autoSaveSetting = false;
        try {
            // Get the stack controller
            StackController controller
                    = RefractionSession.current().stackController();

            // Suspend tree autosaving
            autoSaveSetting = RefractionSession.current().getAutoSave();
            RefractionSession.current().setAutoSave(false);

            // Get the count
            int count = controller.getCount();

            // Range check the array length
            this.length = Math.max(this.length, 3);
            // The element count is raised to at least 3 and made odd so that there is one centre
            // line: a length of 4 becomes 5, giving half 2.
            if (this.length % 2 == 0) this.length++;
            // Elements run from i = -half to +half, so index half in the token list is the centre
            // element, i = 0.
            int half = this.length / 2;

            // Get the limits
            double dx = endX - startX;
            double dz = endY - startZ;
            double distance = Math.sqrt(dx * dx + dz * dz + 1.0);
            double minSpacing = distance / 400.0;
            double maxSpacing = distance / 40.0;

            // Get the parameters
            double receiverSpacing
                    = Tools_Widget.extractDouble(receiverSpacingEdit, 100.0,
                    minSpacing, maxSpacing);
            double velocity =
                    Tools_Widget.extractDouble(velocityEdit, 100.0, 10.0, 1000.0);
            double delay =
                    Tools_Widget.extractDouble(delayEdit, 0.0, 0.0, 1000000.0);
            double window =
                    Tools_Widget.extractDouble(windowEdit, 50000.0,
                            delay + 1.0, delay + 1000000.0);

            // Calculate the shift vector
            double azimuth = Math.atan2(dz, dx);
            // Adding a quarter turn makes the shift vector perpendicular to the line; for a line
            // along x with offset 10, shiftX is about 0 and shiftZ is 10.
            azimuth += (Math.PI / 2.0);
            // Element i is moved by i times this vector, so with offset 10 the element at i = -2
            // lies 20 units to the other side of the centre line.
            double shiftX = offset * Math.cos(azimuth);
            double shiftZ = offset * Math.sin(azimuth);

            // Process each array element
            ArrayList<CancelToken> tokens = new ArrayList<CancelToken>();
            // Each element is checked and built before any trace is read, so a rejected name stops
            // the whole array run.
            for (int i = -half; i <= half; i++) {
                // Construct the name
                int num = count + half + i;
                // num runs from count to count + length - 1; with count 7 and half 2 the suffixes
                // are 7 through 11.
                String sub = strings[16] + Integer.toString(num);
                String name = controller.getDirectory() + "" + sub;
                // This return skips the autosave restore and dispose at the end of the method.
                if (pressProgress != null) return;
                // When a name is rejected, autosave is restored and the method returns without
                // disposing.
                if (!controller.checkName(sub)) { RefractionSession.current().setAutoSave(autoSaveSetting); return; }

                // Transform the coordinates
                double sx = startX + i * shiftX;
                // Both ends move by the same shift, so every element keeps the direction and
                // length of the original line.
                double sz = startZ + i * shiftZ;
                double ex = endX + i * shiftX;
                double ey = endY + i * shiftZ;

                // Create a token
                CancelToken token
                        = new CancelToken(name, sx, sz, ex, ey,
                        receiverSpacing, velocity);
                token.delay = delay;
                token.window = window;
                token.mode = RefractionSession.current().getMode();
                // Array elements always have the option off, whatever the check box shows.
                token.option = false;
                tokens.add(token);
                if (pressProgress != null) break;
            }

            // Get the session
            RefractionSession session = RefractionSession.current();

            // Count the traces
            ITraceTable traceTable = session.dataset().traceTable();
            long traceCount = traceTable.rowCount();
            // Here the bar counts hundreds of traces, so its maximum and each setValue both divide
            // by 100.
            progressBar.setMaximum((int) (traceCount / 100));

            // Create the ensemble
            Ensemble ensemble = new Ensemble();
            int height = progressBar.getSize().height;
            int width = progressBar.getSize().width;

            // Load all the traces
            long trace = 0L;
            // Each block of 5000 traces is loaded once and passed to every token in the array
            // before the next load.
            while (trace < traceCount) {
                progressBar.setValue((int) (trace / 100L));
                progressBar.paintImmediately(0, 0, width, height);
                session.loadTraces(ensemble, trace, 5000, true);
                // This break leaves the loading loop but still computes the tokens and finishes
                // the controller below.
                if (pressProgress != null) break;
                // All tokens share the one refilled Ensemble, so each must take its data before
                // the next load.
                for (CancelToken token : tokens) {
                    token.addEnsemble(ensemble);
                    if (pressProgress != null) break;
                }
                trace += 5000L;
                int ensemble_no = (int) (trace / 5000L);
                if (ensemble_no % 20 == 0) {
                    double percent = (100.0 * trace) / traceCount;
                    System.out.println(strings[12] + Double.toString(percent));
                }
            }

            // Process all the arrays
            for (CancelToken token : tokens) {
                // Each token is computed in list order, from the element at i = -half up to i =
                // +half.
                token.computeTraces();
                if (pressProgress != null) break;
            }

            // Finish the stack
            controller.finish();

            // Keep the middle token as the result
            result = tokens.get(half);
        } catch (Exception ex2) {
            // Errors are recorded, and the autosave restore below still runs.
            ExceptionMonitor.add(ex2);
        }

        // Allow the tree to autosave
        try {
            // On the normal path autosave is restored and the dialog is disposed, which lets the
            // modal setVisible call in the constructor return.
            RefractionSession.current().setAutoSave(autoSaveSetting);
            dispose();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    ///////////////////
    // Event methods //
    ///////////////////

    /**
     * Event handler
     *
     * @param e The event being handled
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // The state is read once, before any run, so its value at that moment decides whether
        // runArray follows runModel.
        int[] pressProgress = StackWidget.currentState();
        try {
            // Handlers tell the buttons apart by comparing the event source with the stored button
            // fields.
            if (e.getSource() == runButton) {
                // Outside batch mode runModel runs first; in batch mode only runArray runs.
                if (!batchMode) {
                    runModel();
                    // After runModel, a null state ends the handling, so runArray runs only when
                    // the state was non-null.
                    if (pressProgress == null) return;
                }
                // runArray overwrites result with its centre token if it reaches the end.
                runArray();
            } else if (e.getSource() == cancelButton)
                dispose();

        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }
    }

}
