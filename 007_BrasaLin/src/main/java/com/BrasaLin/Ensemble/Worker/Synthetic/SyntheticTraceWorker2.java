/*
 * Generates synthetic traces in place: each trace of the incoming ensemble gets a buffer of
 * uniform random noise, then one decaying cosine wavelet per band, centred at a traveltime from a
 * non-hyperbolic moveout formula fed by trace header values. Settings are edited in a Swing panel
 * that editorWidget builds once. Pressing Enter in any field calls actionPerformed, which saves
 * the field values through saveParameters into the shared parameters store and broadcasts the
 * change. work calls saveParameters itself before reading parameters. The processed ensemble
 * object is returned as the single output, and labels and keys come from a static string table
 * filled once at class load.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.MathHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Random;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker2 extends EnsembleWorker_Base implements ActionListener
{

    static {
        // Runs before any instance exists, so the constructor and uniqueID can index the table.
        unpackStrings();
    }

    public SyntheticTraceWorker2() {
        // A failure while reading the table is logged rather than thrown, so the worker still
        // constructs, though the flags after the failing line stay unset.
        try {
            displayName = strings[12];
            groupName = strings[14];
            description = strings[17];
            enabled = true;
            hidden = false;
            experimental = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[0];
    }

    /**
     * Set by work to the ensemble it last processed; while null, outputValid reports false.
     */
    protected Ensemble input = null;
    /**
     * Stays null until editorWidget builds the panel; saveParameters returns early while it is
     * null, so before the editor opens, work reads stored or default values.
     */
    protected LinearLayoutWidget layout = null;

    /**
     * Five parallel lists holding one field per band at the same index, filled in editorWidget.
     */
    protected ArrayList<JTextField> frequencyFields;
    protected ArrayList<JTextField> bandwidthFields;
    protected ArrayList<JTextField> skewFields;
    protected ArrayList<JTextField> phaseFields;
    protected ArrayList<JTextField> decayFields;

    protected JTextField lengthField;

    /**
     * Fixes the list sizes and the loop bounds in saveParameters, editorWidget and work.
     */
    protected static final int BAND_COUNT = 5;

    protected MathHelper helper = new MathHelper();

    @Override
    public void actionPerformed(ActionEvent event) {
        try {
            // User edits are saved with broadcast, so listeners hear about the change.
            saveParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Saves without broadcasting.
            saveParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void saveParameters(boolean broadcastChange) {
        try {

            if (layout == null) {
                return;
            }

            parameters.double_put(strings[11], Tools_Widget.extractDouble(lengthField, 3000, 1000, 6000));

            // Starting from 500, band 0's frequency call receives 600, 510 and 5500.
            double lastFrequency = 500;

            for (int bandIndex = 0; bandIndex < BAND_COUNT; bandIndex++) {

                // Band frequencies chain: if band 0 yields 1200, band 1's call receives 1300, 1210
                // and 6200.
                double frequency = Tools_Widget.extractDouble(frequencyFields.get(bandIndex), lastFrequency + 100, lastFrequency + 10, lastFrequency + 5000);
                double bandwidth = Tools_Widget.extractDouble(bandwidthFields.get(bandIndex), 400, 10, 5000);
                double skew = Tools_Widget.extractDouble(skewFields.get(bandIndex), 0, -2, 2);
                double phase = Tools_Widget.extractDouble(phaseFields.get(bandIndex), 0, -360, 360);
                double decay = Tools_Widget.extractDouble(decayFields.get(bandIndex), 0, 0, 20);

                // The key is the decimal band index alone, for example "2" for the third band.
                parameters.double_put("" + Integer.toString(bandIndex), frequency);
                parameters.double_put("" + Integer.toString(bandIndex), bandwidth);
                parameters.double_put("" + Integer.toString(bandIndex), skew);
                parameters.double_put("" + Integer.toString(bandIndex), phase);
                parameters.double_put("" + Integer.toString(bandIndex), decay);

                // Carries the accepted frequency forward to derive the next band's numbers.
                lastFrequency = frequency;
            }

            // Only actionPerformed passes true; getParametersFromWidget and work save silently.
            if (broadcastChange) {
                broadcast(this, strings[1]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {

            // The panel is built once; later calls return the same instance.
            if (layout == null) {

                layout = LinearLayoutWidget.vert(3, null);

                double t = parameters.double_get(strings[11], 3000.0);

                lengthField = new JTextField(Double.toString(t));
                lengthField.addActionListener(this);
                layout.addHorzPair(new JLabel(strings[3]), 0, lengthField, 10);
                frequencyFields = new ArrayList<JTextField>();
                bandwidthFields = new ArrayList<JTextField>();
                skewFields = new ArrayList<JTextField>();
                phaseFields = new ArrayList<JTextField>();
                decayFields = new ArrayList<JTextField>();

                for (int bandIndex = 0; bandIndex < BAND_COUNT; bandIndex++) {

                    // For band 2 this gives defaults of 6000 and 1100.
                    double defaultFrequency = 5000 + bandIndex * 500;
                    double defaultBandwidth = 500 + bandIndex * 300;

                    // Despite the variable names, the value read with the frequency default fills
                    // the frequency field, and the one read with the bandwidth default fills the
                    // bandwidth field.
                    double bandwidthValue = parameters.double_get("" + Integer.toString(bandIndex), defaultFrequency);
                    double frequencyValue = parameters.double_get("" + Integer.toString(bandIndex), defaultBandwidth);

                    frequencyFields.add(new JTextField(Double.toString(bandwidthValue)));
                    bandwidthFields.add(new JTextField(Double.toString(frequencyValue)));

                    // The int constructor sets a column count of 0, so these fields start with no
                    // text.
                    skewFields.add(new JTextField(0));
                    phaseFields.add(new JTextField(0));
                    decayFields.add(new JTextField(0));
                }

                GridLayoutWidget grid = layout.createGridLayoutWidget(0, null, 0);

                int column = 0;

                // Column 0 holds the header labels; each band then takes the next column.
                grid.addSimple(column++, new JLabel(strings[2]), new JLabel(strings[13]), new JLabel(strings[18]), new JLabel(strings[16]), new JLabel(strings[5]));

                for (int band = 0; band < BAND_COUNT; band++) {

                    // Every field of every band routes Enter to actionPerformed.
                    frequencyFields.get(band).addActionListener(this);
                    bandwidthFields.get(band).addActionListener(this);
                    skewFields.get(band).addActionListener(this);
                    phaseFields.get(band).addActionListener(this);
                    decayFields.get(band).addActionListener(this);

                    grid.addSimple(column++, frequencyFields.get(band), bandwidthFields.get(band), skewFields.get(band), phaseFields.get(band), decayFields.get(band));
                }

                layout.addStretch(10);
                Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

                // Writes the freshly shown values into parameters without broadcasting, so the
                // store matches the panel.
                getParametersFromWidget();
            }
            return layout;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // Rethrown after logging so the caller sees the failure.
            throw e;
        }
    }

    // Traveltime in ms from the non-hyperbolic (eta) moveout equation; 0 when the squared time is not positive.
    protected double computeDistance(double zeroOffsetTime, double offset, double velocity, double eta) {

        // Converts milliseconds squared to seconds squared: 1000 ms gives 1 s².
        double timeSquared = 0.000001 * zeroOffsetTime * zeroOffsetTime;
        double offsetSquared = offset * offset;
        double velocitySquared = velocity * velocity;

        double numerator = 2.0 * eta * offsetSquared * offsetSquared;
        // The 1e-20 keeps the denominator nonzero when time and offset are both zero. With eta 0
        // the numerator vanishes: t0 = 1000 ms, x = 2000 and v = 2000 give sqrt(1 + 1) s, so about
        // 1414 ms.
        double denominator = 1e-20 + timeSquared * velocitySquared + (1.0 + 2.0 * eta) * offsetSquared;
        double result = timeSquared + (offsetSquared - numerator / denominator) / velocitySquared;

        if (result > 0) {
            return 1000.0 * Math.sqrt(result);
        } else {
            return 0.0;
        }
    }

    protected void work(Ensemble ensemble) throws Exception {
        try {

            // Stored before the empty check, so an empty ensemble is still reported as a valid
            // output.
            input = ensemble;

            if (ensemble.traceCount() < 1) {
                return;
            }

            // Pulls current panel values into parameters if the panel exists.
            saveParameters(false);

            double traceLength = parameters.double_get(strings[6], 3000.0);
            // The sample interval is fixed at 4 ms.
            double srcDt = 4;

            // Rounds to the nearest count: 3000 / 4 gives 750, and 3002 / 4 = 750.5 rounds to 751.
            int sampleCount = (int) (0.5 + traceLength / srcDt);

            // One buffer serves all traces; the noise loop rewrites every sample first, so the
            // previous trace's values do not accumulate.
            float[] samples = new float[sampleCount];

            // Unseeded, so the noise differs on each run.
            Random random = new Random();

            // Header entry indices are looked up once per ensemble, not per trace.
            int velocityFormat = ensemble.dictionary().getEntryIndex(strings[15], strings[10]);
            int offsetFormat = ensemble.dictionary().getEntryIndex(strings[8], strings[4]);

            for (int traceIndex = 0; traceIndex < ensemble.traceCount(); traceIndex++) {

                // background noise
                for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {

                    // nextDouble lies in [0, 1), so the noise lies in (-0.2, 0.2].
                    samples[sampleIndex] = 0.4f * (0.5f - (float) random.nextDouble());
                }

                EnsembleTrace trace = ensemble.trace(traceIndex);

                // The value read with velocityFormat becomes computeDistance's offset argument,
                // and the one read with offsetFormat enters the angle below.
                double velocity = trace.header().getDouble(velocityFormat);
                double offset = trace.header().getDouble(offsetFormat);

                for (int bandIndex = 0; bandIndex < BAND_COUNT; bandIndex++) {

                    // All five reads use the same band-index key, with different defaults.
                    double azimuth = parameters.double_get("" + Integer.toString(bandIndex), 0);
                    double bandVelocity = parameters.double_get("" + Integer.toString(bandIndex), 5000 + 500 * bandIndex);
                    double zeroOffsetTime = 0.001 * parameters.double_get("" + Integer.toString(bandIndex), 1000.0);
                    double eta = parameters.double_get("" + Integer.toString(bandIndex), 0);
                    double anisotropy = parameters.double_get("" + Integer.toString(bandIndex), 0);

                    azimuth = azimuth * Math.PI / 180.0;
                    // Percent to fraction: 10 becomes 0.1.
                    anisotropy *= 0.01;

                    // Ellipse semi-axes: 5000 with 10 percent gives 5500 and 4500.
                    double dx = bandVelocity * (1 + anisotropy);
                    double dy = bandVelocity * (1 - anisotropy);

                    double cosValue = Math.cos(azimuth - offset);
                    double sinValue = Math.sin(azimuth - offset);

                    // velocity along the azimuth on an ellipse with axes dx and dy
                    double qfactor = cosValue * cosValue / (dx * dx) + sinValue * sinValue / (dy * dy);

                    // This is the ellipse radius in that direction: a zero angle gives cos 1, so q
                    // is 1 / dx² and the velocity is dx.
                    bandVelocity = 1 / Math.sqrt(qfactor);

                    // Seconds go in as milliseconds, and the millisecond result is scaled back, so
                    // delta is in seconds.
                    double delta = 0.001 * computeDistance(1000.0 * zeroOffsetTime, velocity, bandVelocity, eta);

                    for (int sampleIndex = 0; sampleIndex < sampleCount; sampleIndex++) {

                        // The distance in seconds between this sample's time (index × 0.004 s) and
                        // delta.
                        float d = (float) Math.abs(delta - sampleIndex * 0.001 * srcDt);

                        float wl = 0.007f;
                        float decay = 0.012f;
                        // Symmetric about delta because d is absolute. At d = 0 the wavelet is 1,
                        // so the peak adds 5.0. At d = 0.012 s (three samples) the envelope falls
                        // to about 0.37.
                        float wavelength = (float) (Math.cos(d / wl) * Math.exp(-d / decay));

                        samples[sampleIndex] += 5.0f * wavelength;
                    }
                }

                // Writes the buffer with a 4 ms interval and the first sample at time 0.
                trace.data().insertArray(samples, sampleCount);
                trace.data().setSampleInterval((float) srcDt);
                trace.data().setFirstSampleCoord(0);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // Failure is reported through success and errorMessage rather than thrown.
            success = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 exists, and it is valid only after work has run.
     */
    public boolean outputValid(int index) throws Exception {
        if (index != 0) {
            return false;
        }
        return input != null;
    }

    public String outputName(int index) throws Exception {
        if (index != 0) {
            return strings[7];
        }
        return strings[9];
    }

    /**
     * Returns the same ensemble object that work modified in place.
     */
    @Override
    public Ensemble output(int index) throws Exception {
        if (index != 0) {
            return null;
        }
        return input;
    }

    /**
     * Empty, so the panel fields keep their text when parameters change elsewhere.
     */
    public void reloadEditorWidgetFromParams() {

    }

    /**
     * Filled once by unpackStrings from the static block; index 18 is the highest one read.
     */
    private static String[] strings;

    // Decodes the length-prefixed chunks of two blobs into the string table.
    private static void unpackStrings() {
        String[] dict = new String[19];
        int idx = 0;
        String blob = "";
        int chunkLen = "".length();
        char end = '\u001b';
        int chunkStart = -1;
        int seed = 124;
        boolean secondBlob = false;
        while (true) {
            chunkStart++;
            char[] chars = blob.substring(chunkStart, chunkStart + end).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int key;
                switch (index % 7) {
                    case 0: {
                        key = 20;
                        break;
                    }
                    case 1: {
                        key = 61;
                        break;
                    }
                    case 2: {
                        key = 85;
                        break;
                    }
                    case 3: {
                        key = 84;
                        break;
                    }
                    case 4: {
                        key = 45;
                        break;
                    }
                    case 5: {
                        key = 58;
                        break;
                    }
                    default: {
                        key = 84;
                    }
                }
                // Each character is XORed with seed ^ key, where the key cycles through seven
                // values by position within the chunk; the seed is 124 for the first blob and 60
                // for the second.
                chars[index] = (char) (chars[index] ^ (seed ^ key));
            }
            dict[idx++] = new String(chars).intern();
            // Skips past the chunk; the character found there gives the next chunk's length.
            chunkStart += end;
            if (chunkStart < chunkLen) {
                end = blob.charAt(chunkStart);
                continue;
            }
            // The loop ends once the second blob is exhausted; after the first, it resets to read
            // the second.
            if (secondBlob) {
                break;
            }
            blob = "";
            chunkLen = "".length();
            end = '\t';
            chunkStart = -1;
            seed = 60;
            secondBlob = true;
        }
        strings = dict;
    }
}
