/*
 * Filters an ensemble by azimuth and dip limits and offers a two-slider editor for those limits.
 * Slider, action and item callbacks all reach storeParameters, which copies both slider values
 * into the shared parameters map and broadcasts a change. work later reads the values back in
 * degrees, converts them to radians, sets them on the AzimuthSelector and passes it to the
 * ensemble's filterAzimuth. storeParameters reads the sliders directly, so editorWidget must have
 * built them first; getParametersFromWidget checks for this by testing the layout. The single
 * output port hands back the ensemble given to work.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class AzimuthFilterWorker extends EnsembleWorker_Base
        implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {

    /**
     * Set by work and null until then, which is what makes outputValid report port 0 as not yet
     * valid.
     */
    protected Ensemble ensemble = null;

    protected LinearLayoutWidget layout;
    protected SliderWidget azimuthSlider;
    protected SliderWidget dipSlider;

    /**
     * One selector is reused across runs; each call to work overwrites its limits before
     * filtering.
     */
    protected AzimuthSelector azimuthSelector = new AzimuthSelector();

    private static final String[] STRINGS;

    // the string table is stored packed and masked; it is decoded once at class load
    static {
        // The table holds 13 entries; the second unpack starts at the count returned by the first,
        // so the two runs fill consecutive slots.
        String[] strings = new String[13];
        int count = unpackStrings(strings, 0, "", 5, 37);
        unpackStrings(strings, count, "", 8, 123);
        STRINGS = strings;
    }


    /**
     * Any exception while setting the identity fields is reported to ExceptionMonitor instead of
     * propagating out of the constructor.
     */
    public AzimuthFilterWorker() {
        try {

            workerName = STRINGS[12];
            workerGroup = STRINGS[10];
            workerDescription = STRINGS[3];

            enabled = true;

        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }

    @Override
    public String uniqueID() {
        return STRINGS[9];
    }


    /**
     * This and the item and action callbacks below all store with broadcast, so every editor
     * change notifies listeners.
     */
    public void handleParameterWidgetChanged(Object obj_in) {
        try {
            this.storeParameters(true);
        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }


    /**
     * With b_in false the values are saved silently; if the sliders were never built, the
     * resulting exception is caught and reported here.
     */
    protected void storeParameters(boolean b_in) {
        try {

            this.parameters.double_put(STRINGS[1], azimuthSlider.getDoubleValue());
            this.parameters.double_put(STRINGS[6], dipSlider.getDoubleValue());

            if (b_in) {
                broadcast(this, STRINGS[11]);
            }
        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }

    /**
     * Intentionally empty; no generic-object notifications are acted on.
     */
    public void handleGenericObjectListener(Object o1, Object o2) {

    }


    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            this.storeParameters(true);
        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }


    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            this.storeParameters(true);
        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }


    @Override
    public void getParametersFromWidget() {
        try {
            // Without a layout the sliders do not exist yet, so there is nothing to read.
            if (layout == null) {
                return;
            }

            this.storeParameters(false);

        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);

        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }


    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (this.layout == null) {
                // Built lazily on the first call; later calls return the same layout and sliders.
                this.layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
                double minAzimuth = this.parameters.double_get(STRINGS[8], 0.0);
                double maxDip = this.parameters.double_get(STRINGS[2], 45.0);

                // Azimuth runs 0 to 360 with an unlocked range; dip runs 0 to 180 with a locked
                // range and starts at 45 when nothing is stored.
                this.azimuthSlider = new SliderWidget(this, null, STRINGS[5], 0, minAzimuth, 0.0, 360.0);
                this.azimuthSlider.setRangeLocked(false);
                this.dipSlider = new SliderWidget(this, null, STRINGS[4], 0, maxDip, 0.0, 180.0);
                this.dipSlider.setRangeLocked(true);

                this.layout.addComponent(this.azimuthSlider, 0);
                this.layout.addComponent(this.dipSlider, 0);

                this.layout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(this.layout, -2, null, true);
            }


            return this.layout;
        } catch (Exception e1) {
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);
            // Reported and then rethrown, so the caller still sees the failure.
            throw e1;
        }
    }

    /*
     * This is where the work is done
     */
    protected void work(Ensemble ensemble_in) throws Exception {
        try {
            this.ensemble = ensemble_in;

            // Defaults of 0 and 45 degrees apply when the parameters were never stored.
            double minAzimuth = this.parameters.double_get(STRINGS[1], 0.0);
            double maxDip = this.parameters.double_get(STRINGS[6], 45.0);
            // Degrees to radians: a stored dip of 45 becomes π·45/180 ≈ 0.785.
            minAzimuth = Math.PI * minAzimuth / 180.0;
            maxDip = Math.PI * maxDip / 180.0;
            this.azimuthSelector.setLimits(minAzimuth, maxDip, true);
            this.ensemble.filterAzimuth(this.azimuthSelector);

        } catch (Exception e1) {
            // Failures do not propagate; the run is marked failed with the exception message,
            // while the ensemble field already holds the input.
            com.SoldeBex.Shared.ExceptionMonitor.add(e1);
            this.workSucceeded = false;
            this.errorMessage = e1.getMessage();
        }
    }

    /*
     * This method returns the number of output ports to be created.
     */
    public int outputCount() {
        return 1;
    }


    /*
     * returns true if the requested port (by index) was actually created, false otherwise.
     */
    public boolean outputValid(int portIndex) throws Exception {
        try {
            // Only port 0 exists, and it counts as valid once work has stored an ensemble.
            if (portIndex != 0)
                return false;
            return this.ensemble != null;
        } catch (Exception e1) {
            throw passException(e1);
        }
    }


    /*
     * returns the name of the output indexed port.
     */
    public String outputName(int portIndex) throws Exception {
        try {
            // Port 0 gets its own name; every other index falls through to the fallback name
            // below.
            if (portIndex == 0)
                return STRINGS[7];
        } catch (Exception e1) {
            throw passException(e1);
        }
        return STRINGS[0];
    }


    /*
     * This method returns the actual output ensemble objects.
     */

    @Override
    public Ensemble output(int portIndex) throws Exception {
        try {
            // Returns null before work has run, and for any index other than 0.
            if (portIndex == 0)
                return this.ensemble;
            return null;
        } catch (Exception e1) {
            throw passException(e1);
        }
    }

    public void reloadEditorWidgetFromParams() {

    }

    /**
     * Returns the exception unchanged, so throw passException(e) rethrows the original.
     */
    private static Exception passException(Exception exception) {
        return exception;
    }

    // Each packed entry is preceded by its length, except the first, whose length is given
    private static int unpackStrings(String[] target, int index, String packed, int firstLength, int key) {
        int length = firstLength;
        int pos = 0;
        while (true) {
            target[index++] = unmask(packed.substring(pos, pos + length), key);
            pos += length;
            // Stops once the cursor reaches the end; the returned index is where a following call
            // should continue.
            if (pos >= packed.length()) {
                return index;
            }
            length = packed.charAt(pos);
            pos++;
        }
    }

    private static String unmask(String entry, int key) {
        char[] chars = entry.toCharArray();
        // Each char is XORed with key ^ mask, where the mask repeats every seven positions, so
        // position 8 uses the same mask as position 1; interning makes equal results share one
        // instance.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 16;
                    break;
                case 1:
                    mask = 24;
                    break;
                case 2:
                    mask = 15;
                    break;
                case 3:
                    mask = 10;
                    break;
                case 4:
                    mask = 23;
                    break;
                case 5:
                    mask = 23;
                    break;
                default:
                    mask = 82;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
}
