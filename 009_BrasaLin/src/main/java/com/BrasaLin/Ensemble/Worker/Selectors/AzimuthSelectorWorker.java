/*
 * Narrows an ensemble by an angular window taken from two slider settings. editorWidget builds the
 * sliders once and seeds them from stored parameters. The widget, item and action handlers all
 * call pushParameters, which copies both slider values into topStatusPanel and broadcasts a
 * change. work later reads those stored degrees back, converts them to radians, loads them into
 * azimuthLimits and calls filterAzimuth on the ensemble it keeps, which becomes the single output.
 * All labels and parameter keys come from the strings table built in the static block.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Math.AzimuthSelector;
import com.SoldeBex.Shared.ExceptionMonitor;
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

public class AzimuthSelectorWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {

    /**
     * Set by work and returned by output(0); it stays null until work runs, which is what
     * outputValid checks.
     */
    protected Ensemble ensemble = null;
    /**
     * Built lazily by editorWidget; while it is null the sliders do not exist either, which
     * getParametersFromWidget relies on.
     */
    protected LinearLayoutWidget panel;

    protected SliderWidget azimuthSlider;
    protected SliderWidget elevationSlider;

    /**
     * Reused across runs; work overwrites its limits each time instead of creating a new selector.
     */
    protected AzimuthSelector azimuthLimits = new AzimuthSelector();

    public AzimuthSelectorWorker(){
        try {
            // The strings table is filled by the static initializer, which the language runs
            // before any instance is constructed, so these lookups see a complete table.
            this.label = strings[11];
            this.EchoPanel = strings[1];
            this.pickX = strings[5];
            this.resetButton = true;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public String uniqueID() {
        return strings[3] ;
    }
    public void handleParameterWidgetChanged(Object sender) {
        try {
            pushParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Writes both slider values under the two keys that work reads back. Passing false skips the
     * broadcast, for callers that only want the stored values synced. Any failure, including
     * sliders not yet created, is logged rather than thrown.
     */
    protected void pushParameters(boolean broadcastChange) {
        try {
            topStatusPanel.double_put(strings[10], azimuthSlider.getDoubleValue());
            topStatusPanel.double_put(strings[7], elevationSlider.getDoubleValue());
            if (broadcastChange) {
                broadcast(this, strings[6]);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public void handleGenericObjectListener(Object sender, Object args) {
    }
    public void itemStateChanged(ItemEvent evt) {
        try {
            pushParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public void actionPerformed(ActionEvent event) {
        try {
            pushParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public void getParametersFromWidget() {
        try {
            // The sliders are created only together with the panel, so without this guard
            // pushParameters would dereference null sliders.
            if(panel==null) return;

            pushParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public boolean hasEditorWidget() {
        return true;
    }
    public JComponent editorWidget() throws Exception {
        try {
            if(panel==null) {
                panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Stored values seed the sliders, defaulting to 0 and 45 when nothing has been
                // saved.
                double azValue = topStatusPanel.double_get(strings[2], 0.0);
                double elValue = topStatusPanel.double_get(strings[4], 45.0);

                // The azimuth slider is given bounds 0.0 to 360.0 with its range unlocked; the
                // elevation slider gets 0.0 to 180.0 with its range locked.
                azimuthSlider = new SliderWidget(this, null, strings[8], 0, azValue, 0.0, 360.0);
                azimuthSlider.setRangeLocked(false);
                elevationSlider = new SliderWidget(this, null, strings[12], 0, elValue, 0.0, 180.0);
                elevationSlider.setRangeLocked(true);

                panel.addComponent(azimuthSlider, 0);
                panel.addComponent(elevationSlider, 0);

                panel.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
            }
            return panel;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }
    protected void work(Ensemble ens) throws Exception {
        try {
            this.ensemble = ens;

            // Degrees become radians as degrees × π / 180; a stored 90 gives about 1.5708, and the
            // default 45 gives about 0.7854.
            double startRadians = Math.PI * topStatusPanel.double_get(strings[10], 0.0) / 180.0;
            double stopRadians = Math.PI * topStatusPanel.double_get(strings[7], 45.0) / 180.0;
            azimuthLimits.setLimits(startRadians, stopRadians, true);

            // Filtering acts on the ensemble passed in, which is also what output(0) returns.
            ensemble.filterAzimuth(azimuthLimits);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // On failure the message goes to sectionPlot and bottomStatusPanel is cleared;
            // ensemble was assigned first, so outputValid still reports true.
            bottomStatusPanel = false;
            sectionPlot = e.getMessage();
        }
    }
    public int outputCount() {
        return 1;
    }
    public boolean outputValid(int probeIndex) throws Exception {
        // Index 0 is the only output and is valid once work has stored an ensemble; every other
        // index is invalid.
        if(probeIndex==0) return ensemble!=null;
        else return false;
    }
    public String outputName(int probeIndex) throws Exception {
        if(probeIndex==0) return strings[9] ;
        else return strings[0] ;
    }
    public Ensemble output(int probeIndex) throws Exception {
        if(probeIndex==0) return ensemble;
        else return null;
    }
    /**
     * Does nothing; the sliders take stored values only when editorWidget first builds the panel.
     */
    public void reloadEditorWidgetFromParams() {
    }

    private static final String[] strings;
    // Decodes the string table used by this worker.
    static {
        String[] localStrings = new String[13];
        int count = 0;

        String address = "";
        int length = address.length();
        char chunkLength = 5;
        int position = -1;

        // Each pass cuts a chunk of chunkLength characters and XORs every character with key
        // combined with a mask picked by its index modulo 7. The result is interned and stored in
        // the next slot of localStrings, and the character after the chunk gives the next chunk's
        // length.
        outer:
        while (true) {
            int key = 33;
            position++;
            String tag = address.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                char[] buffer = tag.toCharArray();
                for (int index = 0; index < buffer.length; index++) {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 59;
                            break;
                        case 1:
                            mask = 77;
                            break;
                        case 2:
                            mask = 111;
                            break;
                        case 3:
                            mask = 13;
                            break;
                        case 4:
                            mask = 46;
                            break;
                        case 5:
                            mask = 80;
                            break;
                        default:
                            mask = 52;
                            break;
                    }
                    buffer[index] = (char) (buffer[index] ^ (key ^ mask));
                }

                String decoded = new String(buffer).intern();

                switch (mode) {
                    case 0:
                        localStrings[count++] = decoded;
                        if ((position += chunkLength) < length) {
                            chunkLength = address.charAt(position);
                            break;
                        }
                        break outer;

                    // The first source is read with key 33 under mode -1. When it runs out, the
                    // block resets to a second source with chunk length 14 and falls through to
                    // key 23 and mode 0, where running out ends the outer loop.
                    default:
                        localStrings[count++] = decoded;
                        if ((position += chunkLength) < length) {
                            chunkLength = address.charAt(position);
                            continue outer;
                        }
                        address = "";
                        length = address.length();
                        chunkLength = 14;
                        position = -1;
                        break;
                }

                key = 23;
                position++;
                tag = address.substring(position, position + chunkLength);
                mode = 0;
            }
        }

        // Assigned only after the table is complete, so the final field is set exactly once.
        strings = localStrings;
    }
}
