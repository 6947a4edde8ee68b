/*
 * Removes from an ensemble every trace whose value in one chosen header entry lies outside a
 * minimum–maximum range. The editor panel is built on first request; pressing Enter in any of its
 * four fields copies the field values into `params` and broadcasts the change. `work` reads the
 * range from `params`, finds the header entry's index in the ensemble dictionary, and deletes
 * out-of-range traces from that same ensemble. That ensemble is then returned as the single
 * output. Labels, keys and messages all come from a static table filled when the class loads.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceRangeSelector extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {
    /**
     * Sets the worker's group, title and description from the string table. Any failure is
     * recorded in the monitor rather than thrown, so construction always completes.
     */
    public TraceRangeSelector () {
        try {
            workerGroup = STRINGS[4];
            workerTitle = STRINGS[18];
            workerDescription = STRINGS[8];
            workerFlag = false;
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    /**
     * Stays null until `editorWidget` runs, which also creates the four text fields. Null here
     * therefore means the fields do not exist yet.
     */
    protected LinearLayoutWidget layout;
    protected JTextField headerNameField;
    protected JTextField headerValueField;
    protected JTextField minValueField;
    protected JTextField maxValueField;

    @Override
    public String uniqueID() {
        return STRINGS[6];
    }

    public void handleParameterWidgetChanged (Object source) {
        try {
            saveParameters (true);
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    /**
     * When `broadcast` is false the values are stored without notifying listeners. If a put fails,
     * the inner catch rethrows to the outer one, which records the failure, so the broadcast is
     * skipped.
     */
    protected void saveParameters (boolean broadcast) {
        try {
            String name = headerNameField.getText();
            String value = headerValueField.getText();
            double minValue = Tools_Widget.extractDouble (minValueField, 0, -1E20, 1E20);
            double maxValue = Tools_Widget.extractDouble (maxValueField, 0, -1E20, 1E20);

            try {
                params.string_put(STRINGS[14], name);
                params.string_put(STRINGS[1], value);
                params.double_put(STRINGS[9], minValue);
                params.double_put(STRINGS[3], maxValue);

                if (broadcast) {
                    broadcast(this, STRINGS[12]);
                }
            } catch (Exception e) {
                throw e;
            }
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    /**
     * Left empty, so generic object notifications do not change this worker.
     */
    public void handleGenericObjectListener (Object source, Object name) {
    }

    @Override
    public void itemStateChanged (ItemEvent ev) {
        try {
            saveParameters (true);
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    @Override
    public void actionPerformed (ActionEvent ev) {
        try {
            saveParameters (true);
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        try {
            // Returns early if the editor was never built, because `saveParameters` would
            // otherwise read fields that are still null.
            if (layout == null) {
                return;
            }

            saveParameters (false);
        } catch (Exception e) {
            ExceptionMonitor.add (e);
        }
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        try {
            if (layout == null) {
                layout = new LinearLayoutWidget (LinearLayoutWidget.Direction.Vertical, 0, null);
                final String headerName = params.string_get(STRINGS[0], "");
                final String headerValue = params.string_get(STRINGS[20], "");
                final double minValue = params.double_get(STRINGS[17], 0.0);
                final double maxValue = params.double_get(STRINGS[7], 1000);
                params.bool_get(STRINGS[2], true);

                headerNameField = new JTextField(headerName);
                headerValueField = new JTextField (headerValue);
                headerNameField.addActionListener(this);
                headerValueField.addActionListener(this);
                minValueField = new JTextField(Double.toString(minValue));
                maxValueField = new JTextField(Double.toString(maxValue));
                minValueField.addActionListener (this);
                maxValueField.addActionListener (this);

                final GridLayoutWidget sk = layout.createGridLayoutWidget(3, 0);

                // Each row pairs a label with its field; the four rows use indices 0 to 3.
                sk.addSimple(0, new JLabel(STRINGS[10]), headerNameField);
                sk.addSimple(1, new JLabel(STRINGS[15]), headerValueField);
                sk.addSimple(2, new JLabel(STRINGS[5]), minValueField);
                sk.addSimple(3, new JLabel(STRINGS[11]), maxValueField);

                layout.addStretch(10);

                Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
            }

            return layout;
        } catch (Exception e) {
            ExceptionMonitor.add (e);
            throw e;
        }
    }

    /**
     * The pending name is read once, before the loop, so a change made while the loop runs has no
     * effect on this pass.
     */
    protected void work(final Ensemble ensemble) throws Exception {
        final String currentName = getPendingName();

        try {
            // Stored first, so `output` returns this ensemble even if a later step fails.
            this.ensemble = ensemble;

            final String headerName = params.string_get(STRINGS[0], "");
            final String headerValue = params.string_get(STRINGS[20], "");
            final double minValue = params.double_get(STRINGS[17], 0.0);
            final double maxValue = params.double_get(STRINGS[7], 1000);
            params.bool_get(STRINGS[16], true);

            // If the dictionary lacks this name/value entry, the worker fails with a fixed message
            // and no traces are removed.
            if (!this.ensemble.dictionary().containsEntry(headerName, headerValue)) {
                workSucceeded = false;
                errorMessage = STRINGS[19];
                return;
            }

            final int headerIndex = this.ensemble.dictionary().getEntryIndex(headerName, headerValue);

            // Walk backwards so that removing a trace does not shift the ones still to be checked.
            for (int tt = this.ensemble.traceCount() - 1; tt >= 0; --tt) {
                try {
                    final double value = this.ensemble.trace(tt).header().getDouble(headerIndex);

                    // Because `currentName` does not change, a null name returns on the first
                    // iteration. No trace is removed and `workSucceeded` is left as it was.
                    if (currentName == null) {
                        return;
                    }

                    // Both bounds are inclusive. With the defaults 0 and 1000, a value of 1000 is
                    // kept, while 1000.5 or -0.1 is removed.
                    if ((value < minValue) || (value > maxValue)) {
                        ensemble.removeTrace(tt);
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        } catch (Exception e) {
            // Any exception from the lookup or the loop ends the pass. Traces already removed stay
            // removed, and the exception's message becomes the error.
            ExceptionMonitor.add (e);
            workSucceeded = false;
            errorMessage = e.getMessage();
        }
    }

    public int outputCount() {
        return 1;
    }

    /**
     * Output 0 is valid once `work` has stored an ensemble; any other index is invalid.
     */
    public boolean outputValid (int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return (ensemble != null);
            }

            return false;
        } catch (Exception e) {
            throw e;
        }
    }

    public String outputName (int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return STRINGS[21];
            }

            // Indices other than 0 get a fallback name from the table.
            return STRINGS[13];
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public Ensemble output (int outputIndex) throws Exception {
        try {
            switch (outputIndex) {
                case 0:
                    return ensemble;
            }

            return null;
        } catch (Exception e) {
            throw e;
        }
    }

    protected Ensemble ensemble = null;

    public void reloadEditorWidgetFromParams() {
    }

    /**
     * Static, so a single value is shared by every instance. `work` checks it only for null.
     */
    private static String pendingName = "";

    public static void setPendingName (final String value) {
        pendingName = value;
    }

    public static String getPendingName() {
        return pendingName;
    }

    private static final String[] STRINGS;

    static {
        // The table has 22 entries. The second call starts filling at the index the first call
        // returns, so the two packed sources fill the table one after the other.
        String[] decoded = new String[22];
        int count = decodeInto(decoded, 0, "", 5, 61);
        decodeInto(decoded, count, "", 6, 108);
        STRINGS = decoded;
    }

    // Decodes a packed string table; every chunk after the first is preceded by a char holding its length.
    private static int decodeInto (String[] target, int count, String packed, int firstLength, int key) {
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            // Chunk i runs from `pos` to `pos + chunkLength`; a chunk reaching past the end of
            // `packed` throws.
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // The mask index restarts at 0 in every chunk. For example, with key 61 the
                // character at position 9 is XORed with 61 ^ mask(9) = 61 ^ 58 = 7.
                chars[i] = (char) (chars[i] ^ (key ^ mask(i)));
            }
            target[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= packed.length()) {
                return count;
            }
            // The length character is read as its numeric value. `pos` then moves past it to the
            // start of the next chunk's data.
            chunkLength = packed.charAt(pos);
            pos++;
        }
    }

    private static int mask (int position) {
        // The mask repeats every 7 positions, so position 7 gives 94, the same as position 0.
        switch (position % 7) {
            case 0:
                return 94;
            case 1:
                return 110;
            case 2:
                return 58;
            case 3:
                return 88;
            case 4:
                return 112;
            case 5:
                return 67;
            default:
                return 109;
        }
    }
}
