/*
 * Applies time shifts driven by trace headers to an ensemble, using up to four pages of settings,
 * and provides a tabbed editor for them. The constructor builds four parallel lists of parameter
 * keys, one entry per page. editorWidget lazily builds one tab per page, whose text field and
 * check box read from params and write back to params under those keys. actionPerformed and
 * getParametersFromWidget copy control values into params and broadcast, and work reads them back,
 * so params is the state the editor and the processing share. The result is one output: the
 * ensemble work was last given.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ParameterEditorPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class TabbedShiftWorker extends EnsembleWorker_Base
                               implements GenericObjectListener.Listener,
                                          ActionListener,
                                          Messenger.Listener
{
    protected Ensemble ensemble = null;
    /**
     * Created only by editorWidget, together with the three control lists below. Null means no
     * editor has been built, which getParametersFromWidget and work check before touching any
     * control.
     */
    protected JTabbedPane tabs;
    protected ArrayList<ParameterEditorPanel> pageEditors;
    protected ArrayList<JCheckBox> enabledCheckBoxes;
    protected ArrayList<JTextField> valueFields;

    /**
     * Parallel key lists indexed by page: entry i of each list belongs to page i, and the loops
     * below rely on all four lists having the same length.
     */
    protected ArrayList<String> pageKeys;
    protected ArrayList<String> labelKeys;
    protected ArrayList<String> valueKeys;
    protected ArrayList<String> checkKeys;

    public TabbedShiftWorker() {
        super();
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();

        pageKeys = new ArrayList<>();
        labelKeys = new ArrayList<>();
        valueKeys = new ArrayList<>();
        checkKeys = new ArrayList<>();
        try {
            key_output_name = strings[4];
            output_r       = strings[13];
            output_d       = strings[16];
            outputWorks    = true;
            // Each key is a prefix plus the page index, so page 2's value key is strings[15]
            // followed by "2".
            for (int iPage = 0; iPage < 4; ++iPage) {

                pageKeys.add(strings[5] + Integer.toString(iPage));
                labelKeys.add(strings[6] + Integer.toString(iPage));
                valueKeys.add(strings[15] + Integer.toString(iPage));
                checkKeys.add(strings[17] + Integer.toString(iPage));
                if (rc != null)
                    break;
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public String uniqueID() {
        return strings[20];
    }

    @Override
    public void handleMessenger(Messenger.Message vMsg, Object vSender, Object vInfo) {
        try {
            // Only these two messages refresh the editor; every other message is ignored. This
            // object registers itself for messages in editorWidget.
            if (vMsg == Messenger.Message.ColumnsModified || vMsg == Messenger.Message.ProjectVersionChanged)
                updateSettings();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void handleGenericObjectListener(Object vSender, Object vInfo) {
        try {
            RefractionContext.reset();
            broadcast(this, strings[0]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            // Finds the control that fired by identity and stores only that page's value. A text
            // field fires on Enter, and text that is not a number makes parseDouble throw, so
            // nothing is stored and no broadcast is sent.
            for (int iPage = 0; iPage < pageEditors.size(); ++iPage) {

                if (rc != null)
                    return;

                if (evt.getSource() == enabledCheckBoxes.get(iPage))
                    params.bool_put(checkKeys.get(iPage), enabledCheckBoxes.get(iPage).isSelected());

                if (evt.getSource() == valueFields.get(iPage))
                    params.double_put(valueKeys.get(iPage), Double.parseDouble(valueFields.get(iPage).getText()));

                if (rc != null)
                    break;
            }
            broadcast(this, strings[19]);
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void getParametersFromWidget() {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            if (tabs == null)
                return;

            RefractionContext.reset();

            // Copies every page's check box and value field into params, unlike actionPerformed,
            // which copies only the control that fired. One unparsable field stops the copy at
            // that page.
            for (int iPage = 0; iPage < pageEditors.size(); ++iPage) {
                params.bool_put(checkKeys.get(iPage), enabledCheckBoxes.get(iPage).isSelected());
                params.double_put(valueKeys.get(iPage), Double.parseDouble(valueFields.get(iPage).getText()));
                if (rc != null)
                    break;
            }
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public void reloadEditorWidgetFromParams() {
    }

    @Override
    public boolean hasEditorWidget() {
        return true;
    }

    @Override
    public JComponent editorWidget() throws Exception {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            if (tabs == null) {
                LinearLayoutWidget page;
                ParameterEditorPanel editor;
                JTextField tb;
                JCheckBox ck;

                tabs = new JTabbedPane();
                enabledCheckBoxes = new ArrayList<>();
                valueFields       = new ArrayList<>();
                pageEditors       = new ArrayList<>();

                // Leaving this block through break pages skips updateSettings and the font change,
                // but the listener registration after the block still runs.
                pages:
                {
                    for (int iPage = 0; iPage < pageKeys.size(); ++iPage) {

                        page = LinearLayoutWidget.vert(0, null);

                        // Tab titles count from 1 while page indices count from 0, so page 0 is
                        // titled with 1.
                        tabs.addTab(String.format(strings[18], iPage + 1), page);

                        // The editor is bound to params and to this page's header and label keys,
                        // so its choices are stored under the same keys that work and
                        // requiresTraceTableColumns read.
                        editor = new ParameterEditorPanel(null,
                                                       0,
                                                       params,
                                                       this,
                                                       pageKeys.get(iPage),
                                                       labelKeys.get(iPage),
                                                       strings[1],
                                                       strings[11]);
                        ck = new JCheckBox(strings[14]); ck.addActionListener(this);
                        enabledCheckBoxes.add(ck);

                        tb = new JTextField(strings[2]); tb.addActionListener(this);
                        valueFields.add(tb);

                        pageEditors.add(editor);

                        editor.addSimple(2, new JLabel(strings[7]), tb);
                        editor.addSimple(3, new JLabel(" "), ck);

                        page.addComponent(editor, 0);

                        // Controls start from the stored params, defaulting to a factor of 1.0 and
                        // unchecked, so a fresh worker shifts nothing until a page is checked.
                        double dval = params.double_get(valueKeys.get(iPage), 1.0);
                        tb.setText(Double.toString(dval));

                        boolean bval = params.bool_get(checkKeys.get(iPage), false);
                        ck.setSelected(bval);

                        page.addStretch(10);

                        if (rc != null)
                            break pages;
                    }

                    updateSettings();
                    Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
                }
                Messenger.singleton().addListener(this);
            }
            return tabs;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            throw e;
        }
    }


    /**
     * Empty hook, called when the editor is built and on column or project-version messages.
     * Overriding it is how those events take effect.
     */
    protected void updateSettings() {
    }


    @Override
    public boolean requiresTraceTableColumns() {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            // Returns true as soon as one checked page names the header strings[9], ignoring case.
            // Unchecked pages never count.
            for (int iPage = 0; iPage < pageKeys.size(); ++iPage) {
                String hdrStr = params.string_get(pageKeys.get(iPage), strings[3]);
                boolean bval = params.bool_get(checkKeys.get(iPage), false);

                if (rc != null)
                    return bval;

                if (bval)
                    if (hdrStr.equalsIgnoreCase(strings[9]))
                        return true;

                if (rc != null)
                    break;
            }
            return false;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }


    @Override
    protected void work(Ensemble vEns) throws Exception {
        RefractionContext[] rc = SliderTimeShiftWorker.getSharedState();
        try {
            this.ensemble = vEns;

            // When an editor exists, the typed factors are pushed into params first, so text
            // edited without pressing Enter is still used.
            if (tabs != null) {
                for (int i = 0; i < valueKeys.size(); ++i) {
                    params.double_put(valueKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
                    if (rc != null)
                        break;
                    if (rc == null)
                        continue;
                    RefractionContext.setActive( !RefractionContext.isActive() );
                    break;
                }
            }

            for (int iPage = 0; iPage < pageKeys.size(); ++iPage) {

                // Missing params fall back to table defaults for the header and key names, 1.0 for
                // the factor and false for the check box.
                String hdrStr = params.string_get(pageKeys.get(iPage), strings[12]);
                String keyStr = params.string_get(labelKeys.get(iPage), strings[3]);
                double value  = params.double_get(valueKeys.get(iPage), 1.0);
                boolean bval  = params.bool_get(checkKeys.get(iPage), false);

                if (rc != null)
                    break;


                // A page is skipped when it is unchecked or when the ensemble dictionary lacks its
                // header and key, so a missing column is ignored rather than raising an error.
                if (bval)
                    if (this.ensemble.dictionary().containsEntry(hdrStr, keyStr)) {
                        int  idx   = this.ensemble.dictionary().getEntryIndex(hdrStr, keyStr);

                        for (int iTrc = 0; iTrc < this.ensemble.traceCount(); ++iTrc) {
                            EnsembleTrace t = this.ensemble.trace(iTrc);
                            // The shift is the factor times the trace's header value. For example,
                            // a factor of 0.5 with a header value of 40 moves the first sample
                            // coordinate by 20. Shifts from several checked pages add up, because
                            // each page shifts the same traces again.
                            double shift = value * t.header().getDouble(idx);
                            t.data().addShiftToFirstSampleCoord((float) shift);
                            if (rc != null)
                                break;
                        }
                    }
            }
        }
        catch (Exception e) {
            // Any failure, including an unparsable factor, sets outputOK to false and keeps the
            // exception text as the message. Traces shifted before the failure keep their shifts.
            ExceptionMonitor.add(e);
            outputOK = false;
            message  = e.getMessage();
        }
    }


    @Override
    public int outputCount() {
        return 1;
    }


    @Override
    public boolean outputValid(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    // Valid once work has run, because work sets ensemble before any step that can
                    // throw.
                    return this.ensemble != null;
            }
            return false;
        }
        catch (Exception e) {
            throw e;
        }
    }


    @Override
    public String outputName(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    // Index 0 names the single output; any other index gets the fallback name.
                    return strings[10];
            }
            return strings[8];
        }
        catch (Exception e) {
            throw e;
        }
    }


    @Override
    public Ensemble output(int vIdx) throws Exception {
        try {
            switch (vIdx) {
                case 0:
                    // Returns the same object work was last given, with the shifts already applied
                    // to its traces.
                    return this.ensemble;
            }
            return null;
        }
        catch (Exception e) {
            throw e;
        }
    }

    static private final String[] strings;

    // decodes the length-prefixed, xor-masked string table
    static {
        // Entries are filled in order across both blobs, so the total number of parts must not
        // exceed 21 or the store runs past the end of the array.
        String[] decoded = new String[21];
        int count = 0;
        String blob = "";
        int blobLength = ""
                .length();
        char partLength = '\b';
        int pos = -1;
        int seed = 97;
        boolean secondBlob = false;
        while (true) {
            pos++;
            // Each character of a part is XORed with seed xor a mask that repeats every 7
            // positions, so position 7 reuses the mask of position 0.
            char[] chars = blob.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 31;
                        break;
                    case 1:
                        mask = 56;
                        break;
                    case 2:
                        mask = 64;
                        break;
                    case 3:
                        mask = 124;
                        break;
                    case 4:
                        mask = 13;
                        break;
                    case 5:
                        mask = 118;
                        break;
                    default:
                        mask = 35;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            // After a part, pos sits on the next length character, which the following pass skips
            // with pos++. Passing the end switches once to the second blob with its own seed, and
            // the next time the loop ends.
            pos += partLength;
            if (pos < blobLength) {
                partLength = blob.charAt(pos);
                continue;
            }
            if (secondBlob)
                break;
            secondBlob = true;
            blob = "";
            blobLength = ""
                    .length();
            partLength = '\b';
            pos = -1;
            seed = 123;
        }
        strings = decoded;
    }
}
