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
import com.BrasaLin.Windows.Shared.ParameterEntryWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class TabbedTimeShift extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
    protected Ensemble                ensemble   = null;

    protected JTabbedPane tabs;
    protected ArrayList<ParameterEntryWidget> rows;
    protected ArrayList<JCheckBox> checkBoxes;

    protected ArrayList<JTextField> textFields;
    protected ArrayList<String>     nameKeys  = new ArrayList<>();
    protected ArrayList<String>     unitKeys  = new ArrayList<>();
    protected ArrayList<String>     valueKeys;
    protected ArrayList<String>     enabledKeys;
    private static final String[] STRINGS;

    // Decodes the string table once at class load.
    static {
        String[] decoded = new String[21];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0002';
        int offset = -1;
        outer: while (true) {
            int key = 17;
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int currentKey = key;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String text = new String(chars).intern();
                        switch (currentStage) {
                            case 0:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((offset += chunkLength) < packedLength) {
                                    chunkLength = packed.charAt(offset);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                chunkLength = '\u0005';
                                offset = -1;
                                break;
                        }
                        key = 10;
                        offset++;
                        chunk = packed.substring(offset, offset + chunkLength);
                        stage = 0;
                        break;
                    }
                    char original = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 37;
                            break;
                        case 1:
                            mask = 47;
                            break;
                        case 2:
                            mask = 6;
                            break;
                        case 3:
                            mask = 93;
                            break;
                        case 4:
                            mask = 80;
                            break;
                        case 5:
                            mask = 95;
                            break;
                        default:
                            mask = 80;
                            break;
                    }
                    chars[index] = (char) (original ^ (currentKey ^ mask));
                    index++;
                }
            }
        }
    }

    public TabbedTimeShift()
    {
        String flowKey = FlowKey.get();
        valueKeys = new ArrayList<>();
        enabledKeys = new ArrayList<>();

        try {
            category = STRINGS[15];
            displayName = STRINGS[1];
            description = STRINGS[8];
            this.autoRun = true;
            for (int i = 0; i < 4; i++) {
                nameKeys.add(STRINGS[19] + Integer.toString(i));
                unitKeys.add(STRINGS[11] + Integer.toString(i));
                valueKeys.add(STRINGS[3] + Integer.toString(i));
                enabledKeys.add(STRINGS[13] + Integer.toString(i));
                if (flowKey == null)
                    return;
            }

        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

    public String uniqueID() {
        return STRINGS[9];
    }

        //--------------------------------------------------------------------------------------------------//
    //                                            Input                                                 //
    //--------------------------------------------------------------------------------------------------//
    public void handleGenericObjectListener(Object originalSender, Object value) {
        try {
            RefractionContext.refresh();
            broadcast(this, STRINGS[7]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }


    public void actionPerformed(ActionEvent e) {
        String flowKey = FlowKey.get();
        try {
            for (int i = 0; i < rows.size(); i++) {
                if (flowKey == null)
                    return;

                if (e.getSource() == checkBoxes.get(i))
                    params.bool_put(enabledKeys.get(i), checkBoxes.get(i).isSelected());

                if (e.getSource() == textFields.get(i))
                    params.double_put(valueKeys.get(i),   Double.parseDouble(textFields.get(i).getText()));
            }
            broadcast(this, STRINGS[18]);
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    public void handleMessenger(Messenger.Message message, Object sentObject, Object value) {
        try {
            switch(message) {
            case ColumnsModified: case ProjectVersionChanged:
                refreshRows();
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }

	protected void refreshRows()
	{

	}

	    //--------------------------------------------------------------------------------------------------//
    //                                           Widget                                                 //
    //--------------------------------------------------------------------------------------------------//

    public void getParametersFromWidget() {
        String flowKey = FlowKey.get();
        try {
            if (tabs == null)
                return;

            RefractionContext.refresh();
            for (int i = 0; i < rows.size(); i++) {
                params.bool_put(enabledKeys.get(i),   checkBoxes.get(i).isSelected());
                params.double_put(valueKeys.get(i),   Double.parseDouble(textFields.get(i).getText()));
                if (flowKey == null)
                    return;
            }

        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }


    public boolean hasEditorWidget() { return true; }
    public JComponent editorWidget() throws Exception
    {
        String flowKey = FlowKey.get();
        try {
            if (tabs == null) {
                tabs = new JTabbedPane();

                checkBoxes   = new ArrayList<>();
                textFields  = new ArrayList<>();
                rows         = new ArrayList<>();

                build: {
                    for(int i = 0; i < nameKeys.size(); i++) {
                        LinearLayoutWidget layoutWidget = LinearLayoutWidget.vert(0, null);

                        tabs.addTab(String.format(STRINGS[6], i + 1), layoutWidget);

                        ParameterEntryWidget row = new ParameterEntryWidget(null, 0, params, this, nameKeys.get(i), unitKeys.get(i), STRINGS[20], STRINGS[5]);
                        JCheckBox  check         = new JCheckBox(STRINGS[0]);
                        check.addActionListener(this);
                        checkBoxes.add(check);
                        JTextField field         = new JTextField(STRINGS[14]);
                        field.addActionListener(this);
                        textFields.add(field);
                        rows.add(row);


                        row.addSimple(2, new JLabel(STRINGS[10]), field);
                        row.addSimple(3, new JLabel(" "), check);
                        layoutWidget.addComponent(row, 0);

                        double value     = params.double_get(valueKeys.get(i), 1.0);
                        field.setText(Double.toString(value));
                        boolean enabled = params.bool_get(enabledKeys.get(i), false);
                        checkBoxes.get(i).setSelected(enabled);

                        layoutWidget.addStretch(10);
                        if (flowKey == null)
                            break build;
                    }

                    refreshRows();
                    Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
                }
                Messenger.singleton().addListener(this);
            }
        }
        catch (Exception e) { ExceptionMonitor.add(e);  throw e; }
        return tabs;
    }

    public boolean requiresTraceTableColumns() {
        String flowKey = FlowKey.get();
        try {
            for(int i = 0; i < nameKeys.size(); i++) {
                String name    = params.string_get(nameKeys.get(i),    STRINGS[2]);
                boolean enabled = params.bool_get(enabledKeys.get(i), false);
                if (flowKey == null)
                    return enabled;

                if (enabled) {
                    if (name.equalsIgnoreCase(STRINGS[16]))
                        return true;
                }
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); }
        return false;
    }

    //--------------------------------------------------------------------------------------------------//
    //                                            Work                                                  //
    //--------------------------------------------------------------------------------------------------//

    protected void work(Ensemble ens) throws Exception
    {
        String    sMagicString       = FlowKey.get();
        try {
            ensemble = ens;
            if (tabs != null) {
                for (int i = 0; i < valueKeys.size(); i++) {
                    params.double_put(valueKeys.get(i), Double.parseDouble(textFields.get(i).getText()));
                    if (sMagicString == null)
                        break;
                }
            }

            for(int j = 0; j < nameKeys.size(); j++) {
                String name    = params.string_get(nameKeys.get(j),    STRINGS[4]);
                String unit    = params.string_get(unitKeys.get(j),    STRINGS[4]);
                double value  = params.double_get(valueKeys.get(j),  1.0);
                boolean enabled = params.bool_get(enabledKeys.get(j), false);
                if (sMagicString == null)
                    break;

                if (enabled && ensemble.dictionary().containsEntry(name, unit)) {
                    int index = ensemble.dictionary().getEntryIndex(name, unit);

                    for (int i = 0; i < ensemble.traceCount(); i++) {
                        EnsembleTrace traceA = ensemble.trace(i);
                        double             shift = value * traceA.header().getDouble(index);
                        traceA.data().addShiftToFirstSampleCoord((float) shift);
                    }

                }
            }
        }
        catch(Exception ex) { ExceptionMonitor.add(ex); success=false; errorMessage=ex.getMessage();}
        if (RefractionContext.current() == null)
            FlowKey.set("");
    }




    //--------------------------------------------------------------------------------------------------//
    //                                           Output                                                 //
    //--------------------------------------------------------------------------------------------------//
    public int     outputCount()                                 { return 1; }
    public boolean outputValid    (int index)  throws Exception { return (index == 0 && ensemble != null); }
    public String  outputName     (int index)  throws Exception { return (index == 0 ? STRINGS[17] : STRINGS[12]); }
    public Ensemble output(int index) throws Exception { return (index == 0 ? ensemble : null); }


}
