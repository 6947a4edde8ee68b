/*
 * A modal dialog collects forward-modelling settings for a line from (x1,y1) to (x2,y2): grid
 * spacing, ray interval, and minimum and maximum offset, prefilled from the shared parameter tree.
 * The run button builds either one SeismicModel along that line or, in array mode, an odd number
 * of parallel models shifted sideways. Both paths read the shared trace table in blocks of 5000
 * rows and feed every block to each model, switching off the RefractionContext batch-job flag and
 * restoring it afterwards. The chosen model is left in the public result field, which is assigned
 * only after the models finish and the run store is saved. All display text, parameter keys and
 * layout positions come from a string table built once at class load.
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
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.SeismicModel;
import com.BrasaLin.Stack.ModelRunStore;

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

public class ForwardModelDialog extends JDialog implements ActionListener {
    /**
     * These fields are read back in the compute methods through Tools_Widget.extractDouble, which
     * is passed a default and a lower and upper bound for each value.
     */
    protected JTextField spacingField;
    protected JTextField intervalField;
    protected JProgressBar progressBar;
    protected JButton runButton;
    protected JButton closeButton;
    protected JTextField minOffsetField;
    protected JTextField maxOffsetField;
    protected JCheckBox optionBox;

    /**
     * End points of the line to model; in array mode they define the centre line that the parallel
     * models are shifted from.
     */
    protected double startX;
    protected double startY;
    protected double endX;
    protected double endY;
    /**
     * Selects which compute method the run button uses, and hides the option box when true.
     */
    protected boolean arrayMode;
    /**
     * Sideways distance between neighbouring parallel lines in array mode.
     */
    protected double lateralSpacing;
    /**
     * Requested number of parallel models; computeMultipleModels raises it to an odd count of at
     * least 3.
     */
    protected int modelCount;

    /**
     * Read by the caller after the constructor returns; stays null when no run completes.
     */
    public SeismicModel result;

    /**
     * The dialog is application-modal and setVisible(true) is the last step, so under Swing this
     * constructor blocks until the dialog is disposed. The caller can therefore read result as
     * soon as new returns. Exceptions are reported to ExceptionMonitor rather than thrown.
     */
    public ForwardModelDialog(double x1, double y1, double x2, double y2, boolean arrayFlag, double arrayOffset, int modelQuantity) {
        spacingField = new JTextField(strings[9]);
        intervalField = new JTextField(strings[18]);
        progressBar = new JProgressBar();
        runButton = new JButton(strings[20]);
        minOffsetField = new JTextField("");
        maxOffsetField = new JTextField(strings[19]);
        optionBox = new JCheckBox(strings[12]);

        lateralSpacing = 0;
        result = null;

        try {
            arrayMode = arrayFlag;
            lateralSpacing = arrayOffset;
            modelCount = modelQuantity;

            startX = x1;
            startY = y1;
            endX = x2;
            endY = y2;

            getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget v1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            GridLayoutWidget g1 = v1.createGridLayoutWidget(3, 0);

            ParameterTree tree = RefractionContext.getInstance().getParameters();

            try {
                // Each field is prefilled from the saved parameter tree, with a fallback text when
                // the key is absent.
                spacingField.setText(tree.string_get(strings[10], strings[18]));
                intervalField.setText(tree.string_get(strings[0], strings[18]));
                minOffsetField.setText(tree.string_get(strings[22], ""));
                maxOffsetField.setText(tree.string_get(strings[13], strings[5]));

                g1.addSimple(0, new JLabel(strings[16]), spacingField);
                g1.addSimple(1, new JLabel(strings[11]), intervalField);
                g1.addSimple(2, new JLabel(strings[15]), minOffsetField);

                g1.addSimple(3, new JLabel(strings[7]), maxOffsetField);

                // The option box is offered only for a single model and only when the context
                // reports the option as available; array models always have the option turned off.
                if (!arrayMode) {
                    if (RefractionContext.getInstance().isOptionAvailable()) {
                        v1.addComponent(optionBox, 0);
                    }
                }

                // The run and close buttons both route to actionPerformed, which tells them apart
                // by event source.
                runButton.addActionListener(this);

                v1.addComponent(runButton, 0);
                v1.addComponent(progressBar, 0);

                LinearLayoutWidget h2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
                h2.addStretch(10);
                closeButton = h2.createButton(strings[23], this, 0);
                h2.addStretch(10);

                getContentPane().add(v1, strings[14]);
                getContentPane().add(h2, strings[3]);

                // Modality is set before setVisible so that the show call blocks.
                setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
                setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

                pack();

                setTitle(strings[21]);

                // Passing null centres the dialog on the screen.
                setLocationRelativeTo(null);
                setVisible(true);
                requestFocus();
            } catch (Exception e) {
                // passThrough returns the same exception, so this rethrows it to the outer catch,
                // which reports it.
                throw passThrough((e));
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * The abort flag is sampled once on entry, and the prior batch-job flag is saved so it can be
     * restored on every exit path.
     */
    protected void computeSingleModel() {
        boolean batchJobFlag = false;

        boolean tempFlag = StackControl.isAbortRequested();
        try {
            ModelRunStore modelRunStore = RefractionContext.getInstance().getModelRunStore();
            batchJobFlag = RefractionContext.getInstance().isBatchJob();

            RefractionContext.getInstance().setBatchJob(false);

            String dataSetName = modelRunStore.nextRunName();

            // If the run name cannot be reserved, the batch flag is restored and nothing is built
            // or read.
            if (!modelRunStore.reserveRun((dataSetName))) {
                RefractionContext.getInstance().setBatchJob(batchJobFlag);
                return;
            }

            double dX = endX - startX;
            double dY = endY - startY;
            // The +1 under the root keeps dR above zero for a zero-length line. For dX=3000 and
            // dY=4000, dR is about 5000.0001, giving grid-spacing bounds of about 12.5 to 125.
            double dR = Math.sqrt(dX * dX + dY * dY + 1);

            double minGridSpacing = dR / 400;
            double maxGridSpacing = dR / 40;
            double gridSpacing = Tools_Widget.extractDouble(spacingField, 100, minGridSpacing,
                    maxGridSpacing);
            double rayInterval = Tools_Widget.extractDouble(intervalField, 100, 10, 1000);
            double minRayOffset = Tools_Widget.extractDouble(minOffsetField, 0, 0, 1000000);
            // The maximum offset's lower bound is tied to the minimum: with a minimum of 200, the
            // bounds passed are 201 and 1000200.
            double maxRayOffset = Tools_Widget.extractDouble(maxOffsetField, 50000, minRayOffset + 1, minRayOffset + 1000000);

            RefractionContext context = RefractionContext.getInstance();

            ParameterTree tree = context.getParameters();

            // The raw field texts, not the parsed values, are written to the tree and saved.
            tree.string_put(strings[1], spacingField.getText());
            tree.string_put(strings[8], intervalField.getText());
            tree.string_put(strings[6], minOffsetField.getText());
            tree.string_put(strings[24], maxOffsetField.getText());

            context.saveParameters();

            ITraceTable traceTable = context.getTraceData().traceTable();
            long nTraces = traceTable.rowCount();
            // The maximum is rows/10 because the value is set to j1/10 below; for 1234567 rows the
            // maximum is 123456.
            progressBar.setMaximum((int) (nTraces / 10));

            Ensemble ensemble = new Ensemble();

            // Each run gets its own subdirectory, named after the reserved run, under the store
            // directory.
            String directoryName = Tools_FileSystem.confirmSubDirectoryExists(modelRunStore.getDirectory(), dataSetName);
            SeismicModel seismicModel = new SeismicModel(directoryName, startX, startY, endX, endY,
                    gridSpacing, rayInterval);
            seismicModel.minOffset = minRayOffset;
            seismicModel.maxOffset = maxRayOffset;
            seismicModel.modelOption = RefractionContext.getInstance().getModelOption();
            seismicModel.optionEnabled = optionBox.isSelected();

            // The loop runs on the event thread, so ordinary repaints would wait until it returns;
            // paintImmediately redraws the bar synchronously using the size captured here.
            int minHeight = progressBar.getSize().height;
            int minWidth = progressBar.getSize().width;

            long j1 = 0;
            RefractionContext.getInstance().beginProcessing();
            processing:
            {
                // Blocks start at 0, 5000, 10000 and so on. With 12000 rows there are three reads,
                // and the last asks for 5000 rows starting at row 10000.
                while (j1 < nTraces) {
                    progressBar.setValue((int) (j1 / 10));
                    progressBar.paintImmediately(0, 0, minWidth, minHeight);

                    context.readEnsemble(ensemble, j1, 5000, true);

                    seismicModel.addEnsemble(ensemble);

                    j1 += 5000;

                    // i1 counts completed blocks. Every 20 blocks (100000 rows) the percentage
                    // done is printed; with 400000 rows, j1=100000 prints 25.0.
                    int i1 = (int) (j1 / 5000);
                    try {
                        // Because the flag was sampled on entry, an abort seen then stops the run
                        // after the first block and skips finish, save and result.
                        if (tempFlag)
                            break processing;
                        if (i1 % 20 == 0) {
                            double pctDone = 100 * (double) j1 / (double) nTraces;
                            String textStr = Double.toString(pctDone);
                            System.out.println(strings[4] + textStr);
                        }
                    } catch (Exception e) {
                        throw passThrough((e));
                    }
                }

                // finish comes before save, and result is assigned only once both succeed.
                seismicModel.finish();
                modelRunStore.save();

                RefractionContext.getInstance().endProcessing();

                result = seismicModel;
                dispose();
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        // Each cleanup step has its own try, so a failure in one does not stop the next. The batch
        // flag is restored whether the run finished, aborted or threw.
        try {
            RefractionContext.getInstance().setBatchJob(batchJobFlag);
            dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        try {
            RefractionContext.getInstance().endProcessing();
            dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Same inputs and bounds as the single run, but each model is offset sideways, and the trace
     * table is read once for all models together.
     */
    protected void computeMultipleModels() {
        boolean batchJobFlag = false;

        boolean flag = StackControl.isAbortRequested();

        try {
            ModelRunStore modelRunStore = RefractionContext.getInstance().getModelRunStore();
            batchJobFlag = RefractionContext.getInstance().isBatchJob();

            RefractionContext.getInstance().setBatchJob(false);

            int baseIndex = modelRunStore.nextRunIndex();

            try {
                // Raises the count to an odd number of at least 3: 1 becomes 3, 4 becomes 5, and 7
                // stays 7. For 5, halfCount is 2 and the loop below runs i1 from -2 to 2.
                modelCount = Math.max(modelCount, 3);
                 if ((modelCount % 2) == 0)
                    ++modelCount;
            } catch (Exception e) {
                throw passThrough((e));
            }
            int halfCount = modelCount / 2;

            double dX = endX - startX;
            double dY = endY - startY;
            double dR = Math.sqrt(dX * dX + dY * dY + 1);

            double minGridSpacing = dR / 400;
            double maxGridSpacing = dR / 40;
            double gridSpacing = Tools_Widget.extractDouble(spacingField, 100, minGridSpacing,
                    maxGridSpacing);
            double rayInterval = Tools_Widget.extractDouble(intervalField, 100, 10, 1000);
            double minRayOffset = Tools_Widget.extractDouble(minOffsetField, 0, 0, 1000000);
            double maxRayOffset = Tools_Widget.extractDouble(maxOffsetField, 50000, minRayOffset + 1, minRayOffset + 1000000);

            // Adding a quarter turn to the line's direction gives the sideways direction. For a
            // line along x, cosArray is about 0 and sinArray equals lateralSpacing, so line i1
            // moves i1*lateralSpacing in y.
            double theta = Math.atan2(dY, dX);
            double arrayAngle = theta + 0.5 * Math.PI;

            double cosArray = lateralSpacing * Math.cos(arrayAngle);
            double sinArray = lateralSpacing * Math.sin(arrayAngle);

            ArrayList<SeismicModel> arrayList = new ArrayList<SeismicModel>();

            for (int i1 = -halfCount; i1 <= halfCount; i1++) {
                // Indices run consecutively from baseIndex to baseIndex+2*halfCount. The name is
                // appended to the store directory with no separator added.
                int index = baseIndex + i1 + halfCount;
                String indexStr = Integer.toString(index);
                String name = strings[17] + indexStr;
                String directoryName = modelRunStore.getDirectory() + "" + name;

                try {
                    if (flag)
                        return;
                    // If any name cannot be reserved, the batch flag is restored and the method
                    // returns before reading traces.
                    if (!modelRunStore.reserveRun((name))) {
                        RefractionContext.getInstance().setBatchJob(batchJobFlag);
                        return;
                    }
                } catch (Exception e) {
                    throw passThrough((e));
                }

                double x1 = startX + i1 * cosArray;
                double y1 = startY + i1 * sinArray;

                double x2 = endX + i1 * cosArray;
                double y2 = endY + i1 * sinArray;

                SeismicModel seismicModel = new SeismicModel(directoryName, x1, y1, x2, y2,
                        gridSpacing, rayInterval);
                seismicModel.minOffset = minRayOffset;
                seismicModel.maxOffset = maxRayOffset;
                seismicModel.modelOption = RefractionContext.getInstance().getModelOption();
                // Array models always have the option disabled, whatever the option box shows.
                seismicModel.optionEnabled = false;

                arrayList.add(seismicModel);

                if (flag)
                    break;
            }

            RefractionContext context = RefractionContext.getInstance();

            ITraceTable traceTable = context.getTraceData().traceTable();
            long nTraces = traceTable.rowCount();
            // Progress here is scaled by 100 rows per step, matching setValue(j1/100).
            progressBar.setMaximum((int) (nTraces / 100));

            Ensemble ensemble = new Ensemble();

            int minHeight = progressBar.getSize().height;
            int minWidth = progressBar.getSize().width;

            // Each 5000-row block is read once and handed to every model, so the number of table
            // reads does not depend on the model count.
            for (long j1 = 0; j1 < nTraces; ) {
                progressBar.setValue((int) (j1 / 100));
                progressBar.paintImmediately(0, 0, minWidth, minHeight);

                context.readEnsemble(ensemble, j1, 5000, true);

                if (flag)
                    break;

                for (SeismicModel am : arrayList) {
                    am.addEnsemble(ensemble);
                }

                j1 += 5000;

                int i1 = (int) (j1 / 5000);
                if (i1 % 20 == 0) {
                    double pctDone = 100 * (double) j1 / (double) nTraces;
                    String textStr = Double.toString(pctDone);
                    System.out.println(strings[2] + textStr);
                }

                if (flag)
                    break;
            }

            finishing:
            {
                // Models are finished in list order; an abort seen on entry stops after the first
                // and skips save and result.
                for (SeismicModel am : arrayList) {
                    am.finish();
                    if (flag)
                        break finishing;
                }

                modelRunStore.save();

                // Index halfCount holds the model built with i1=0, which follows the unshifted
                // line.
                result = arrayList.get(halfCount);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }

        // Restores the batch flag and closes the dialog, which ends the modal wait in the
        // constructor.
        try {
            RefractionContext.getInstance().setBatchJob(batchJobFlag);
            dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }


    }

    /**
     * In single mode, the run button returns after computeSingleModel unless the abort flag was
     * set at the click, in which case it also calls computeMultipleModels. In array mode it calls
     * only computeMultipleModels.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        boolean tempFlag = StackControl.isAbortRequested();
        try {
            if (e.getSource() == runButton) {
                if (!arrayMode) {
                    computeSingleModel();
                    if (!tempFlag)
                        return;
                }
                computeMultipleModels();
                return;
            }

            if (e.getSource() == closeButton) {
                dispose();
            }
        } catch (Exception e2) {
            ExceptionMonitor.add(e2);
        }

    }

    /**
     * Returns its argument unchanged, so throw passThrough(e) rethrows the same exception.
     */
    private static Exception passThrough(Exception e) {
        return e;
    }

    /**
     * Built once when the class loads. Its 25 entries are used as labels, parameter keys,
     * border-layout positions and console prefixes.
     */
    private static final String[] strings = decodeStrings();

    // Each encoded block is a run of chunks; every chunk after the first is preceded by its length character.
    private static String[] decodeStrings() {
        // Entries are filled in order across both blocks, with j running continuously from the
        // first block into the second. c holds the current chunk length, taken first from
        // firstLengths and afterwards from the character at pos.
        String[] decodedStrings = new String[25];
        int j = 0;
        String[] blocks = {"", ""};
        char[] firstLengths = {10, 6};
        int[] blockKeys = {71, 51};

        for (int block = 0; block < blocks.length; block++) {
            String s = blocks[block];
            int n = s.length();
            char c = firstLengths[block];
            int pos = -1;

            while (true) {
                // pos starts at -1, so the first increment lands on the chunk's first character.
                // After that, pos+=c stops on the next length character, and this increment steps
                // past it.
                pos++;
                char[] chars = s.substring(pos, pos + c).toCharArray();

                for (int i = 0; i < chars.length; i++) {
                    int k;
                    // The per-character key cycles through seven values by position within the
                    // chunk, so positions 0 and 7 share a key. That value is XORed with the
                    // block's key before it is applied.
                    switch (i % 7) {
                        case 0:
                            k = 14;
                            break;
                        case 1:
                            k = 104;
                            break;
                        case 2:
                            k = 87;
                            break;
                        case 3:
                            k = 36;
                            break;
                        case 4:
                            k = 4;
                            break;
                        case 5:
                            k = 62;
                            break;
                        default:
                            k = 109;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ (blockKeys[block] ^ k));
                }

                // Interning makes equal decoded texts share one String instance.
                decodedStrings[j++] = new String(chars).intern();

                if ((pos += c) < n)
                    c = s.charAt(pos);
                else
                    break;
            }
        }
        return decodedStrings;
    }
}
