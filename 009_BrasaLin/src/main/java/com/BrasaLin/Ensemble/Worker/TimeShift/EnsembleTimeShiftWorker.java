/*
 * Shifts the first-sample coordinate of every trace in an ensemble by a scaled trace-header value,
 * using four shift slots that can each be switched on or off. Each slot's settings live in the
 * topStatusPanel parameter tree under four keys: a column name, a dictionary name, a scale factor
 * and an enabled flag. The editor builds one tab per slot, and checkbox or text-field edits are
 * written straight back to those keys before a change is broadcast. work reads the keys, applies
 * each enabled slot whose header entry exists, and exposes the same ensemble as the single output.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ParameterWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleTimeShiftWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
    {
        /**
         * Holds the last input ensemble, which is shifted in place; it stays null until work runs,
         * so outputValid reports false before then.
         */
        protected Ensemble ensemble = null;
        protected JTabbedPane tabbedPane;
        /**
         * These three lists are parallel, so index i refers to slot i, and they stay null until
         * editorWidget builds the tab pane.
         */
        protected ArrayList<ParameterWidget> widgets ;;
        protected ArrayList<JCheckBox> checkBoxes;
        protected ArrayList<JTextField> textFields;
        /**
         * These four key lists are parallel: entry i of each belongs to slot i.
         */
        protected ArrayList<String> keys;
        protected ArrayList<String> stringKeys;
        protected ArrayList<String> valueKeys;
        protected ArrayList<String> enabledKeys;
        /**
         * Builds the per-slot keys by appending the slot index to a fixed prefix, so each key for
         * slot 2 ends in "2".
         */
        public EnsembleTimeShiftWorker(){
            keys = new ArrayList<>();
            stringKeys = new ArrayList<>();
            valueKeys = new ArrayList<>();
            enabledKeys = new ArrayList<>();
            try {
                workerName = strings[7];
                workerGroup = strings[3];
                workerInfo = strings[20];
                workerEnabled = true;
                // The slot count is fixed here, and every other loop follows keys.size() or
                // widgets.size(), which both equal it.
                for (int i=0; i<4; i++)
                {
                    keys.add(strings[16] + Integer.toString(i));
                    stringKeys.add(strings[19] + Integer.toString(i));
                    valueKeys.add(strings[10] + Integer.toString(i));
                    enabledKeys.add(strings[11] + Integer.toString(i));
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }
        @Override
        public String uniqueID() { return strings[1]; }

        @Override
        public void handleMessenger(Messenger.Message msg, Object sender, Object data)
        {
            try {
                // The UI is refreshed only for column changes or project version changes; all
                // other messages are ignored.
                if (msg==Messenger.Message.ColumnsModified || msg==Messenger.Message.ProjectVersionChanged)
                {
                    refreshWidgets();
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void handleGenericObjectListener(Object sender, Object data)
        {
            // The value returned by getInstance is discarded; the method only broadcasts a change
            // notification to the worker's listeners.
            try {
                RefractionProject.getInstance();
                broadcast(this, strings[13]);
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            try {
                // Only editor controls carry this listener, so the lists are already built; the
                // source is compared by identity against slot i's checkbox and field.
                for (int i=0; i<widgets.size(); i++)
                {
                    if (e.getSource() == checkBoxes.get(i))
                    {
                        topStatusPanel.bool_put(enabledKeys.get(i), checkBoxes.get(i).isSelected());
                    }
                    if (e.getSource() == textFields.get(i))
                    {
                        // Non-numeric text throws NumberFormatException, which the catch below
                        // logs, so the broadcast is skipped for that edit.
                        topStatusPanel.double_put(valueKeys.get(i), Double.parseDouble(textFields.get(i).getText()));
                    }
                }
                broadcast(this, strings[14]);
            } catch (Exception ex) {
                ExceptionMonitor.add(ex);
            }
        }

        @Override
        public void getParametersFromWidget()
        {
            try {
                // With no editor built there are no controls to read, and the stored parameters
                // stay unchanged.
                if (tabbedPane==null) return;
                RefractionProject.getInstance();
                for (int i=0; i<widgets.size(); i++)
                {
                    topStatusPanel.bool_put(enabledKeys.get(i), checkBoxes.get(i).isSelected());
                    topStatusPanel.double_put(valueKeys.get(i), Double.parseDouble(textFields.get(i).getText()));
                }
            } catch (Exception e) {
                ExceptionMonitor.add(e);
            }
        }

        @Override
        public boolean hasEditorWidget() { return true; }

        @Override
        public JComponent editorWidget() throws Exception
        {
            try {
                // The pane is built lazily and only once; later calls return the same instance, so
                // the Messenger listener is also added only once.
                if (tabbedPane==null)
                {
                    tabbedPane = new JTabbedPane();
                    checkBoxes = new ArrayList<>();
                    textFields = new ArrayList<>();
                    widgets = new ArrayList<>();

                    for (int i=0; i<keys.size(); i++)
                    {
                        LinearLayoutWidget w = LinearLayoutWidget.vert(0,null);

                        // Tab titles use a one-based number, so slot 0 is formatted with 1.
                        tabbedPane.addTab(String.format(strings[12],i+1), w);
                        ParameterWidget param = new ParameterWidget(null,0,topStatusPanel,this,keys.get(i),stringKeys.get(i), strings[5],strings[8]);
                        JCheckBox checkBox = new JCheckBox(strings[6]);
                        checkBox.addActionListener(this);
                        checkBoxes.add(checkBox);
                        JTextField field = new JTextField (strings[17]);
                        field.addActionListener(this);
                        textFields.add(field);

                        widgets.add(param);
                        // The numeric field and the checkbox go into rows 2 and 3 of the parameter
                        // widget, below the rows the widget itself manages.
                        param.addSimple(2,new JLabel (strings[18]), field);
                        param.addSimple(3,new JLabel (" "), checkBox);
                        w.addComponent(param,0);

                            // Fields start from the stored values, with a scale of 1.0 and
                            // unchecked as defaults when nothing is stored yet.
                            double value = topStatusPanel.double_get(valueKeys.get(i), 1.0d);
                            field.setText(Double.toString(value));

                            boolean bval = topStatusPanel.bool_get(enabledKeys.get(i), false);
                            checkBox.setSelected(bval);

                        w.addStretch(10);
                    }
                    // The subclass hook runs after every tab exists, so overrides can rely on the
                    // lists being fully filled.
                    refreshWidgets();
                    Tools_FontChanger.changeSizeOfFont(tabbedPane,-2,null,true);
                    Messenger.singleton().addListener(this);
                }
                return tabbedPane;
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                throw e;
            }
        }

        // Hook for subclasses; called after the editor is built and when columns or the project version change

        protected void refreshWidgets()
        {

        }

        /**
         * Returns true as soon as one enabled slot's stored column name matches the fixed name,
         * ignoring case; any exception gives false.
         */
        public boolean requiresTraceTableColumns()
        {
            try {
                for (int i=0; i<keys.size(); i++)
                {
                    String storedColumnName = topStatusPanel.string_get(keys.get(i), strings[15]);
                    boolean enabled = topStatusPanel.bool_get(enabledKeys.get(i), false);
                    if (enabled && storedColumnName.equalsIgnoreCase(strings[0])) return true;
                }
                return false;
            } catch (Exception e) {
                ExceptionMonitor.add(e);
                return false;
            }
        }

        /**
         * The input is kept and modified in place; when the editor exists, text-field values are
         * saved first so edits not yet confirmed with Enter are still used.
         */
        protected void work(Ensemble inputEnsemble) throws Exception
        {
            try {
                ensemble = inputEnsemble;
                if (tabbedPane != null) {
                    for (int i = 0; i < valueKeys.size(); i++) {
                        // One unparsable field aborts the whole run through the catch below,
                        // before any trace has been shifted.
                        topStatusPanel.double_put(valueKeys.get(i), Double.parseDouble(textFields.get(i).getText()));
                    }
                }

                for (int i=0; i<keys.size(); i++) {
                    ParameterTree tree = topStatusPanel;
                    String columnName = tree.string_get(keys.get(i), strings[4]);
                    String dictionaryName = topStatusPanel.string_get(stringKeys.get(i), strings[4]);
                    double value = topStatusPanel.double_get(valueKeys.get(i), 1.0);
                    boolean enabled = topStatusPanel.bool_get(enabledKeys.get(i), false);

                    // A slot is skipped silently unless it is enabled and its column/dictionary
                    // pair exists in the ensemble's dictionary.
                    if (enabled && ensemble.dictionary().containsEntry(columnName,dictionaryName))
                    {
                        int at = ensemble.dictionary().getEntryIndex(columnName,dictionaryName);
                        for (int m=0; m<ensemble.traceCount(); m++)
                        {
                            EnsembleTrace t = ensemble.trace(m);
                            // Shift equals scale times header value, so a scale of 0.5 with a
                            // header of 40 adds 20; slots that point at the same entry add up.
                            double val = value * t.header().getDouble(at);
                            t.data().addShiftToFirstSampleCoord((float) val);
                        }
                    }
                }

            } catch (Exception e) {
                // ensemble is already assigned at this point, so a failure partway through leaves
                // it as output with only some traces shifted.
                ExceptionMonitor.add(e);
                bottomStatusPanel = false;
                sectionPlot = e.getMessage();
            }
        }

        @Override
        public int outputCount() { return 1; }

        @Override
        public boolean outputValid(int index) throws Exception
        {
            // Only index 0 exists, and it is valid only after work has stored an ensemble.
            if (index != 0) return false;
            return (ensemble!=null);
        }

        @Override
        public String outputName(int index) throws Exception
        {
            // Any index other than 0 gets a different fixed name instead of an exception.
            if (index==0) return strings[2];
            return strings[9];
        }

        @Override
        public Ensemble output(int index) throws Exception
        {
            if (index==0) return ensemble;
            return null;
        }

        public void reloadEditorWidgetFromParams()
        {
        }

        /**
         * Has 21 entries, filled by the static block, with indexes 0 through 20 used above.
         */
        private static final String[] strings = new String[21];

        // Decodes the string table: two packed segments, each entry preceded by its length
        static
        {
            // Two packed segments are read in turn; within each one, entries are separated by a
            // single char whose code gives the next entry's length.
            String s = "";
            int length = s.length();
            int pos = -1;
            // The first entry of the first segment has length 5, and the first entry of the second
            // has length 6.
            int number = 5;
            int stringIndex = 0;
            outer:
            for (;;)
            {
                // Key base for the first segment; it is reset to 72 each time continue outer
                // starts another entry.
                int part = 72;
                pos++;
                String part2 = s.substring(pos, pos + number);
                int multiIteration = -1;
                for (;;)
                {
                    char[] charArray = part2.toCharArray();
                    for (int i = 0; i < charArray.length; i++)
                    {
                        int mask;
                        // The mask repeats every 7 chars and is combined with the segment key
                        // before the XOR.
                        switch (i % 7)
                        {
                            case 0: mask = 8; break;
                            case 1: mask = 71; break;
                            case 2: mask = 32; break;
                            case 3: mask = 46; break;
                            case 4: mask = 108; break;
                            case 5: mask = 55; break;
                            default: mask = 104; break;
                        }
                        charArray[i] = (char) (charArray[i] ^ (part ^ mask));
                    }
                    // Entries are stored in decode order, so the running index across both
                    // segments matches the strings[] indexes used above.
                    strings[stringIndex++] = new String(charArray).intern();
                    pos += number;

                    // multiIteration is -1 while reading the first segment and 0 while reading the
                    // second.
                    if (multiIteration == 0)
                    {
                        if (pos >= length) break outer;
                        number = s.charAt(pos);
                    }
                    else
                    {
                        // With first-segment data left, the next length char is read and the outer
                        // loop's pos++ steps past it.
                        if (pos < length)
                        {
                            number = s.charAt(pos);
                            continue outer;
                        }
                        // The first segment is used up, so decoding moves to the second segment,
                        // starting again at position 0.
                        s = "";
                        length = s.length();
                        number = 6;
                        pos = -1;
                    }
                    // Every entry of the second segment uses key base 106, and pos++ skips the
                    // length char that was just read.
                    part = 106;
                    pos++;
                    part2 = s.substring(pos, pos + number);
                    multiIteration = 0;
                }
            }
        }
}
