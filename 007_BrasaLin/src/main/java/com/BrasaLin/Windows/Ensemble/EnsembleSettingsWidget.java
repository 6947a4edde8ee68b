package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**.
 * Settings for selecting ensembles
 */
public class EnsembleSettingsWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

    public GenericObjectListener getBroadcaster() { return broadcaster; }
    public EnsembleSettingsWidget(int borderWidth, String title, ParameterTree parameters) {
        super(Direction.Vertical, borderWidth, title);

        broadcaster = new GenericObjectListener();
        firstField = new JTextField("");
        String[] ensembleNames = SelectEnsembleForm.getNames();
        secondField = new JTextField("");
        firstCombo = new ComboStringListWrapper(strings[4]);
        secondCombo = new ComboStringListWrapper(strings[8]);
        applyButton = new JButton(strings[11]);
        try {
            RefractionProject project = RefractionProject.getInstance();
            this.parameters = parameters;

            // Add check box
            checkBox = new JCheckBox(strings[9]);
            addComponent(checkBox, 0);

            // Add grid layout
            GridLayoutWidget grid = createGridLayoutWidget(borderWidth, 0);
            int r = 0;
            grid.addSimple(r++, new JLabel(strings[1]), firstCombo);
            grid.addSimple(r++, new JLabel(strings[3]), secondCombo);
            grid.addSimple(r++, new JLabel(strings[20]), firstField);
            grid.addSimple(r++, new JLabel(strings[7]), secondField);
            grid.addSimple(r++, new JLabel(" "), applyButton);

            // Change font size
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // Listen for controls
            firstCombo.listener().addListener(this);
            secondCombo.listener().addListener(this);
            firstField.addActionListener(this);
            secondField.addActionListener(this);
            checkBox.addActionListener(this);

            // Initialize combo boxes
            ArrayList<String> list = new ArrayList<>();
            list.add(strings[10]);
            list.add(strings[24]);
            list.add(strings[6]);
            firstCombo.setStringArray(list);
            firstCombo.setPreferredSelected(this.parameters.string_get(strings[17], strings[0]));
            String editType = firstCombo.getSelectedString();
            ArrayList<String> items;
            if(editType.equalsIgnoreCase(strings[6])){
                items = project.getCatalog().traceTable().columns();
                if(ensembleNames != null) items = project.getValueTypes().getColumnsFor(editType);
            }else items = project.getValueTypes().getColumnsFor(editType);
            secondCombo.setStringArray(items);
            secondCombo.setPreferredSelected(this.parameters.string_get(strings[5], strings[18]));
            firstField.setText(this.parameters.string_get(strings[16], ""));
            secondField.setText(this.parameters.string_get(strings[23], strings[22]));
            checkBox.setSelected(this.parameters.bool_get(strings[19], false));
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    public void setCheckBoxValue(boolean selected){
        try {
            checkBox.setSelected(selected);
            parameters.bool_put(strings[19], checkBox.isSelected());
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    public void saveSettings(){
        try{
            parameters.string_put(strings[15], firstCombo.getSelectedString());
            parameters.string_put(strings[12], secondCombo.getSelectedString());
            parameters.double_put(strings[13], Tools_Widget.extractDouble(firstField, 0.0, -1e20, 1e20));
            parameters.double_put(strings[21], Tools_Widget.extractDouble(secondField, 0.0, -1e20, 1e20));
            parameters.bool_put(strings[2], checkBox.isSelected());
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    protected void saveAndBroadcast(){
        try {
            saveSettings();
            broadcaster.broadcast(this, null);
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            saveAndBroadcast();
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }
    @Override
    public void handleGenericObjectListener(Object sender, Object data) {
        String[] ensembleNames = SelectEnsembleForm.getNames();
        try {
            RefractionProject project = RefractionProject.getInstance();
            if (sender == firstCombo) {
                String editType = firstCombo.getSelectedString();
                ArrayList<String> items;
                if(editType.equalsIgnoreCase(strings[14])){
                    items = project.getCatalog().traceTable().columns();
                    if(ensembleNames != null) items = project.getValueTypes().getColumnsFor(editType);
                }else items = project.getValueTypes().getColumnsFor(editType);
                secondCombo.setStringArray(items);
            }
            saveAndBroadcast();
        }catch(Exception e){
            ExceptionMonitor.add(e);
        }
    }
    protected ComboStringListWrapper firstCombo, secondCombo;
    protected JButton applyButton;
    protected JCheckBox checkBox;
    protected JTextField firstField, secondField;
    protected ParameterTree parameters;
    protected GenericObjectListener broadcaster;
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[25];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0004';
        int pos = -1;
        outer: while (true) {
            int key = 60;
            pos++;
            String chunk = data.substring(pos, pos + chunkLength);
            int phase = -1;
            while (true) {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String text = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[count++] = text;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    break;
                                }
                                strings = decoded;
                                break outer;
                            default:
                                decoded[count++] = text;
                                if ((pos += chunkLength) < dataLength) {
                                    chunkLength = data.charAt(pos);
                                    continue outer;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0007';
                                pos = -1;
                                break;
                        }
                        key = 27;
                        pos++;
                        chunk = data.substring(pos, pos + chunkLength);
                        phase = 0;
                        break;
                    }
                    char current = chars[index];
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 76;
                            break;
                        case 1:
                            mask = 105;
                            break;
                        case 2:
                            mask = 69;
                            break;
                        case 3:
                            mask = 93;
                            break;
                        case 4:
                            mask = 47;
                            break;
                        case 5:
                            mask = 70;
                            break;
                        default:
                            mask = 50;
                            break;
                    }
                    chars[index] = (char) (current ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
