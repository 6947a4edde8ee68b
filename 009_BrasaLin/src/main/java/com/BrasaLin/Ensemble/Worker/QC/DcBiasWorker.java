/*
 * Runs a DC-bias pass over an ensemble and provides a small editor for its two settings: a
 * checkbox and a threshold text field. editorWidget builds the controls from values saved in
 * topStatusPanel. Every edit goes through storeParameters, which writes the values back to the
 * panel and can broadcast a change. work reads the threshold and flag from the panel, rejects
 * thresholds of magnitude below 4, and hands the ensemble to Tools_Ensemble.computeDCBias. The
 * ensemble it received is then the worker's only output.
 */
package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Ensemble worker that computes the DC bias of the traces.
 */
public class DcBiasWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

    // variable definitions
    protected ArrayRenormalization renormalizer = new ArrayRenormalization();

    /**
     * Set at the start of work, before the threshold check, so output(0) returns it even when the
     * run is flagged as failed.
     */
    protected Ensemble ensemble = null;

    protected float samples[] = null;

    protected LinearLayoutWidget layoutWidget;

    protected JCheckBox biasCheckBox;

    protected JTextField biasTextField;

    protected Tools_Ensemble ensembleTools = new Tools_Ensemble();

    // construction
    public DcBiasWorker() {
        // Title, info and tag come from the class string table, and configurable marks the worker
        // as editable. A failure is recorded with ExceptionMonitor instead of being thrown, so it
        // does not abort construction.
        try {
            title = strings[3];
            info = strings[13];
            tag = strings[4];
            configurable = true;

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[12];
    }

    /**
     * Copies the widget state into topStatusPanel. It returns at once if editorWidget has never
     * run, because the checkbox and text field do not exist before then. The broadcast flag
     * controls whether listeners are notified afterwards.
     */
    protected void storeParameters(boolean broadcast) {
        try {
            if (layoutWidget == null) {
                return;
            }

            // The text is parsed with 150.0, 50.0 and 1000000000.0 passed to extractDouble. 150 is
            // also the default that editorWidget and work use when the panel holds no value.
            double v = Tools_Widget.extractDouble(biasTextField, 150.0, 50.0, 1000000000.0);
            topStatusPanel.double_put(strings[10], v);

            boolean b = biasCheckBox.isSelected();
            topStatusPanel.bool_put(strings[2], b);

            if (broadcast) {
                broadcast(this, strings[1]);
            }

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            storeParameters(true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void handleParameterWidgetChanged(Object obj) {
        try {
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            if (layoutWidget == null) {
                return;
            }

            storeParameters(false);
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
            // The controls are built once and cached, so later calls return the same widget with
            // its current edits.
            if (layoutWidget == null) {
                layoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

                // Initial states come from the panel. The checkbox defaults to selected and the
                // threshold to 150, the same defaults work uses.
                boolean biasOn = topStatusPanel.bool_get(strings[8], true);
                biasCheckBox = new JCheckBox(strings[11]);
                biasCheckBox.setSelected(biasOn);
                biasCheckBox.addActionListener(this);
                layoutWidget.addComponent(biasCheckBox, 0);

                double v = topStatusPanel.double_get(strings[0], 150.0);
                biasTextField = layoutWidget.createSubTextField(strings[6], Double.toString(v), this);
                biasTextField.addActionListener(this);

                layoutWidget.addStretch(10);
            }

            return layoutWidget;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            // The exception is recorded and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

    // work
    protected void work(Ensemble ensemble) throws Exception {
        try {
            this.ensemble = ensemble;

            // get threshold
            double threshold = topStatusPanel.double_get(strings[0], 150.);

            // remove bias?
            boolean removeBias = topStatusPanel.bool_get(strings[8], true);

            // A threshold with magnitude below 4 stops the run before any computation. For
            // example, 3.5 or -2 fail, while -150 passes because the absolute value is tested.
            if (Math.abs(threshold) < 4) {
                allOk = false;
                errorMessage = strings[5];
                return;
            }

            // All per-trace work is delegated to Tools_Ensemble, with the flag and threshold read
            // above.
            ensembleTools.computeDCBias(ensemble, removeBias, threshold);

        } catch (Exception e) {

            // Any failure becomes the worker's error state, carrying the exception's message.
            ExceptionMonitor.add(e);

            allOk = false;
            errorMessage = e.getMessage();
        }
    }

    // output
    public int outputCount() {
        return 1;
    }

    /**
     * Only index 0 can be valid, and only after work has stored an ensemble.
     */
    public boolean outputValid(int ix) throws Exception {
        if (ix != 0) {
            return false;
        }

        return ensemble != null;
    }

    public String outputName(int ix) throws Exception {
        // Index 0 gets one table name and every other index a different one, even though
        // outputCount reports a single output.
        return ix == 0 ? strings[7] : strings[9];
    }

    @Override
    public Ensemble output(int ix) throws Exception {
        if (ix == 0) {
            return ensemble;
        }
        return null;
    }

    public void reloadEditorWidgetFromParams() {}

    // static private data: string table decoded at class load
    private static final String strings[];
    /**
     * Fills strings at class load. Each slice of tmp is read using a length taken from the
     * character before it. Every character is XORed with a running mask and then with a key picked
     * by its position modulo 7. The result is interned and stored at the next free index.
     */
    static
    {
        String tmp = "";
        int sz = tmp.length();
        int off = 0;
        strings = new String[14];
        char c = '\006';
        int ix = -1;
        outer:
        do
        {
            int mask = 26;
            ix++;
            String str = tmp.substring(ix, ix + c);
            int type = -1;
            do
            {
                char cArray[] = str.toCharArray();
                int i = 0;
                do
                {
                    if(cArray.length <= i)
                        break;
                    // The mask is 26 for slices taken before the source switch and 60 afterwards.
                    cArray[i] = (char)(cArray[i] ^ mask);
                    switch(i % 7)
                    {
                    case 0: // '\0'
                        cArray[i] = (char)(cArray[i] ^ 0x66);
                        break;

                    case 1: // '\001'
                        cArray[i] = (char)(cArray[i] ^ 0x20);
                        break;

                    case 2: // '\002'
                        cArray[i] = (char)(cArray[i] ^ 0x5b);
                        break;

                    case 3: // '\003'
                        cArray[i] = (char)(cArray[i] ^ 0x12);
                        break;

                    case 4: // '\004'
                        cArray[i] = (char)(cArray[i] ^ 0x2a);
                        break;

                    case 5: // '\005'
                        cArray[i] = (char)(cArray[i] ^ 0x5c);
                        break;

                    default:
                        cArray[i] = (char)(cArray[i] ^ 0x32);
                        break;
                    }
                    i++;
                } while(true);
                String str2 = (new String(cArray)).intern();

                switch(type)
                {
                case 0: // '\0'
                    strings[off++] = str2;
                    if((ix += c) >= sz)
                        break outer;
                    c = tmp.charAt(ix);
                    break;

                default:
                    strings[off++] = str2;
                    // When more slices remain, the next length character is read and the outer
                    // loop starts again. Otherwise tmp, sz, ix and the slice length are reset
                    // before reading continues under the second mask.
                    if((ix += c) < sz)
                    {
                        c = tmp.charAt(ix);
                        continue outer;
                    }
                    tmp = "";
                    sz = tmp.length();
                    c = '\025';
                    ix = -1;
                    break;
                }
                mask = 60;
                ix++;
                str = tmp.substring(ix, ix + c);
                type = 0;
            } while(true);
        } while(true);
    }
}
