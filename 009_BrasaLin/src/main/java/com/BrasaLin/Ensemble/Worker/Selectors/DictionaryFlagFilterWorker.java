/*
 * Removes traces from an ensemble according to a boolean header flag tied to a dictionary entry.
 * editorWidget builds a warning label, name and value text fields and a two-item combo box once,
 * seeding them from stored parameters. Enter in either field and any combo change lead to
 * pushParameters, which stores the name, the value and whether the first combo item is chosen,
 * then broadcasts a change. work reads those parameters back, finds the entry's index and drops
 * every trace whose flag at that index equals the stored choice. The filtered ensemble is the
 * single output, and all text and keys come from the strings table built in the static block.
 */
package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class DictionaryFlagFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener {

    /**
     * Set by work and returned by output(0); outputValid reports true only once it is non-null.
     */
    protected Ensemble ensemble = null;
    protected LinearLayoutWidget panel;

    protected JTextField nameField;
    protected JTextField valueField;
    protected JComboBox<String> flagComboBox;

    public DictionaryFlagFilterWorker() {
        try {
            // The static initializer fills strings before any instance exists, so these lookups
            // see a complete table.
            this.label = strings[14];
            this.EchoPanel = strings[1];
            this.pickX = strings[11];
            this.resetButton = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public String uniqueID() {
        return strings[10] ;
    }
    public void handleParameterWidgetChanged(Object sender) {
        try {
            pushParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Stores the name and value exactly as typed and maps the combo box to a boolean: index 0
     * stores true and index 1 stores false. Called with false, it skips the broadcast. Before
     * editorWidget has run, the fields are null and the resulting failure is only logged.
     */
    protected void pushParameters(boolean broadcastChange){
        try {
            topStatusPanel.string_put(strings[13], nameField.getText());
            topStatusPanel.string_put(strings[18], valueField.getText());
            topStatusPanel.bool_put(strings[8], flagComboBox.getSelectedIndex()==0);

            if(broadcastChange)
                broadcast(this,strings[17]);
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
    public void getParametersFromWidget(){
        try {
            // The fields and combo box exist only after editorWidget builds the panel, so this
            // guard keeps pushParameters away from null widgets.
            if(panel==null) return;

            pushParameters(false);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    public boolean hasEditorWidget() {
        return true;
    }
    public JComponent editorWidget() throws Exception{
        try {
            if(panel==null) {
                panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

                JLabel infoLabel = new JLabel(strings[2]);
                infoLabel.setForeground(Color.red);
                infoLabel.setBorder(BorderFactory.createRaisedBevelBorder());
                panel.addComponent(infoLabel,0);

                // Seeds the fields from stored values, defaulting to empty text and to the first
                // combo item.
                String nameValue = topStatusPanel.string_get(strings[19], "");
                String valueValue = topStatusPanel.string_get(strings[12], "");
                boolean flagValue = topStatusPanel.bool_get(strings[15], true);

                nameField = new JTextField(nameValue);
                valueField = new JTextField(valueValue);

                // JTextField fires an ActionEvent when Enter is pressed, so committing either
                // field reaches actionPerformed and stores the parameters.
                nameField.addActionListener(this);
                valueField.addActionListener(this);

                GridLayoutWidget grid = panel.createGridLayoutWidget(3,0);

                grid.addSimple(0, new JLabel(strings[0]), nameField);
                grid.addSimple(1, new JLabel(strings[7]), valueField);

                flagComboBox = new JComboBox<>();
                flagComboBox.addItem(strings[3]);
                flagComboBox.addItem(strings[9]);

                // The selection is set before the item listener is attached, so building the panel
                // does not trigger pushParameters or a broadcast.
                if(flagValue) flagComboBox.setSelectedIndex(0);
                else flagComboBox.setSelectedIndex(1);

                flagComboBox.addItemListener(this);

                panel.addHorzPair(new JLabel(strings[6]), 0, flagComboBox, 10);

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

            String nameValue = topStatusPanel.string_get(strings[13], "");
            String valueValue = topStatusPanel.string_get(strings[18], "");
            boolean removeWhen = topStatusPanel.bool_get(strings[8], true);

            // If the name and value pair is not in the dictionary, the run stops with a message in
            // sectionPlot and bottomStatusPanel cleared. The ensemble is left unfiltered but is
            // still reported as valid output, because it was assigned first.
            if(!ensemble.dictionary().containsEntry(nameValue,valueValue)){
                bottomStatusPanel = false;
                sectionPlot = strings[5] ;
                return;
            }

            // The entry index is used directly as the position of the flag read from each trace
            // header.
            int index = ensemble.dictionary().getEntryIndex(nameValue, valueValue);
            // Walks from the last trace down so that a removal never shifts traces still to be
            // visited. With traces 0 to 3, removing trace 2 leaves 0 and 1 in place; an upward
            // walk would instead move trace 3 into slot 2 and skip it.
            for(int trace=ensemble.traceCount()-1; trace>=0; trace--) {
                boolean dictFlag = ensemble.trace(trace).header().getBool(index);

                // Traces whose flag matches removeWhen are dropped; with removeWhen true and flags
                // true, false, true, only the middle trace remains.
                if(dictFlag==removeWhen)
                    ensemble.removeTrace(trace);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            bottomStatusPanel = false;
            // Any other failure also records its message in sectionPlot and clears
            // bottomStatusPanel.
            sectionPlot = e.getMessage();
        }
    }
    public int outputCount() {
        return 1;
    }
    public boolean outputValid(int probeIndex) throws Exception {
        // Index 0 is the only output; every other index is invalid, returns null from output and
        // gets the fallback name.
        if(probeIndex == 0) return ensemble != null;
        else return false;
    }
    public String outputName(int probeIndex) throws Exception {
        if(probeIndex==0) return strings[16] ;
        else return strings[4] ;
    }

    public Ensemble output(int probeIndex) throws Exception {
        if(probeIndex==0) return ensemble;
        else return null;
    }
    /**
     * Does nothing; the widgets take stored values only when editorWidget first builds the panel.
     */
    public void reloadEditorWidgetFromParams() {
    }

    private static final String[] strings;
    // Decodes the string table used by this worker.
    static {
        // Fills a 20-slot table in two passes: the first source uses key 21, and the second uses
        // key 35; both start from a chunk length of 6.
        String[] localStrings = new String[20];
        int count = 0;

        String address = "";
        int length = address.length();
        char chunkLength = 6;
        int position = -1;

        outer:
        while (true) {
            int key = 21;
            position++;
            // Each chunk's characters are XORed with key combined with a mask picked by index
            // modulo 7. The character after a chunk gives the next chunk's length, and the next
            // pass's position++ steps over it.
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
                            mask = 48;
                            break;
                        case 2:
                            mask = 100;
                            break;
                        case 3:
                            mask = 110;
                            break;
                        case 4:
                            mask = 41;
                            break;
                        case 5:
                            mask = 36;
                            break;
                        default:
                            mask = 70;
                            break;
                    }
                    buffer[index] = (char) (buffer[index] ^ (key ^ mask));
                }

                // Interning makes equal decoded strings share one instance.
                String decoded = new String(buffer).intern();

                switch (mode) {
                    case 0:
                        localStrings[count++] = decoded;
                        if ((position += chunkLength) < length) {
                            chunkLength = address.charAt(position);
                            break;
                        }
                        break outer;

                    default:
                        localStrings[count++] = decoded;
                        if ((position += chunkLength) < length) {
                            chunkLength = address.charAt(position);
                            continue outer;
                        }
                        // When the first source runs out, the loop resets to the second source and
                        // falls through to key 35 and mode 0; in mode 0, running out ends the
                        // outer loop.
                        address = "";
                        length = address.length();
                        chunkLength = 6;
                        position = -1;
                        break;
                }

                key = 35;
                position++;
                tag = address.substring(position, position + chunkLength);
                mode = 0;
            }
        }

        // Assigned only after both passes finish, so the final field is set exactly once.
        strings = localStrings;
    }
}
