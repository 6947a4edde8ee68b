/*
 * Builds a vertical Swing panel with two exclusive radio choices. The first uses a shot and a
 * receiver EnsembleHeaderSelector for sorting, and the second uses a group selector. All three
 * selectors share one header dictionary and one pick plane. The widget applies nothing itself when
 * the user changes something: each radio click or selector change only rebroadcasts this widget.
 * Callers then read isShotSelected, getGroupSpec or getSortSpec, or call sortEnsemble. Control
 * state is saved and restored through a ParameterBinder under one parameter subtree.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickingWidget2 extends LinearLayoutWidget implements ActionListener,GenericObjectListener.Listener {

    protected ParameterBinder linker = new ParameterBinder();
    protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;
    protected EnsembleGroupManager groupManager = new EnsembleGroupManager();
    protected GenericObjectListener broadcaster = new GenericObjectListener();
    protected JRadioButton shotRadio, groupRadio;
    protected ButtonGroup radioGroup = new ButtonGroup();
    protected EnsembleHeaderSelector shotPicker, receiverPicker, groupPicker;

    public EnsembleGroupManager getGroupManager() {
        return groupManager;
    }
    public GenericObjectListener getBroadcaster() {
        return broadcaster;
    }

    public PickingWidget2() {
        super(LinearLayoutWidget.Direction.Vertical, 4, null);
        try {
            shotRadio = new JRadioButton(strings[5]);
            groupRadio = new JRadioButton(strings[14]);
            shotRadio.addActionListener(this);
            groupRadio.addActionListener(this);
            radioGroup.add(shotRadio);
            radioGroup.add(groupRadio);
            // The listeners are already attached, but setSelected fires no ActionEvent, so
            // construction does not broadcast.
            shotRadio.setSelected(true);
            groupPicker = new EnsembleHeaderSelector(3, strings[9]);
            shotPicker = new EnsembleHeaderSelector(3, strings[12]);
            // The shot and receiver selectors get labels only for the Shot and Receiver planes; no
            // Bin labels are set.
            shotPicker.setPlaneLabels(PickPlaneEnum.Shot, strings[8], strings[17]);
            shotPicker.setPlaneLabels(PickPlaneEnum.Receiver, strings[16], strings[17]);
            receiverPicker = new EnsembleHeaderSelector(3, strings[6]);
            receiverPicker.setPlaneLabels(PickPlaneEnum.Shot, strings[13], strings[4]);
            receiverPicker.setPlaneLabels(PickPlaneEnum.Receiver, strings[11], strings[4]);
            // All three selectors report to handleGenericObjectListener, which forwards any change
            // whatever the sender.
            shotPicker.getBroadcaster().addListener(this);
            receiverPicker.getBroadcaster().addListener(this);
            groupPicker.getBroadcaster().addListener(this);
            addComponent(shotRadio,0);
            addComponent(shotPicker,0);
            addComponent(receiverPicker,0);
            createGapLabel(15);
            addComponent(groupRadio,0);
            addComponent(groupPicker,0);
            createGapLabel(15);
            addStretch(12);
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            // The shot and group radios share one binder key, and the three selectors get separate
            // keys with their own label pairs.
            linker.bind(strings[2], 0);
            linker.bind(strings[20], shotRadio);
            linker.bind(strings[20], groupRadio);
            linker.bind(strings[18], groupPicker, strings[19], strings[0]);
            linker.bind(strings[1], shotPicker, strings[13], strings[17]);
            linker.bind(strings[15], receiverPicker, strings[13], strings[4]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Selects the group radio after setting the values. No ActionEvent results, so the radio
     * switch itself causes no broadcast.
     */
    public void setGroupingValues(String value1, String value2) {
        try {
            groupPicker.setSelectedValues(value1,value2);
            groupRadio.setSelected(true);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public String getGroupSpec() {
        return groupPicker.getSelectedName();
    }
    /**
     * Returns the group selector's selected value, not the shot selector's value that sortEnsemble
     * uses.
     */
    public String getSortSpec() {
        return groupPicker.getSelectedValue();
    }

    public boolean isShotSelected() {
        return shotRadio.isSelected();
    }

    public void sortEnsemble(Ensemble ensemble) {

        RefractionModel2[] models = PickingRegistry.getModels();

        try {
            // A null ensemble returns without sorting or reporting anything.
            if (ensemble == null) return;
            // A null value from the selector would throw at equalsIgnoreCase; that exception is
            // caught and reported.
            String sortSpec = shotPicker.getSelectedValue();
            // If the shot selector's value equals any of three fixed entries, ignoring case, an
            // integer sort uses both the shot and receiver keys. For example, a value matching
            // strings[10] goes to sortInt with four keys. Any other value falls through to
            // sortDouble on the shot keys alone, and the receiver selection is ignored.
            if (
                       sortSpec.equalsIgnoreCase(strings[7])
                    || sortSpec.equalsIgnoreCase(strings[10])
                    || sortSpec.equalsIgnoreCase(strings[21])
            ) {
                ensemble.sortInt(0,shotPicker.getSelectedName(),shotPicker.getSelectedValue(), receiverPicker.getSelectedName(),receiverPicker.getSelectedValue());
                return;
            }
            ensemble.sortDouble(0,shotPicker.getSelectedName(),shotPicker.getSelectedValue());
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Giving every selector the same dictionary keeps the shot, receiver and group choices on one
     * header set.
     */
    public void setHeaderDictionary(EnsembleHeaderDictionary headerDictionary) {
        try {
            shotPicker.setHeaderDictionary(headerDictionary);
            receiverPicker.setHeaderDictionary(headerDictionary);
            groupPicker.setHeaderDictionary(headerDictionary);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void loadParameters(ParameterTree parameters) {
        try {
            this.linker.load(parameters.ParameterTree_get(strings[3]));
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void reset() {
        try {
            linker.clear();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    /**
     * The plane is passed to all three selectors so that their plane-specific labels switch
     * together.
     */
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            this.pickPlane = pickPlane;
            shotPicker.setPickPlane(pickPlane);
            receiverPicker.setPickPlane(pickPlane);
            groupPicker.setPickPlane(pickPlane);
        }
        catch (Exception ex){ ExceptionMonitor.add(ex); }
    }

    /**
     * Unlike a click in GroupingWidget, a click here changes no enable states and prepares no
     * groups, so both modes' selectors stay editable.
     */
    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object extra) {
        try {
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    private static final String[]strings;
    // decodes the string table: two encoded blocks, each made of length-prefixed segments
    static {
        String[] __stringArray = new String[22];
        int __stringCount = 0;
        String s = "";
        int count = s.length();
        int stringEnd = 6;
        int stringIndex = -1;
        int keyShift = 49;
        int mode = -1;
        while (true) {
            stringIndex++;
            // stringIndex starts one past the current length character, and stringEnd is the
            // length of the segment to read.
            char[] ca = s.substring(stringIndex, stringIndex + stringEnd).toCharArray();
            for (int index = 0; index < ca.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 124;
                        break;
                    case 1:
                        key = 119;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 121;
                        break;
                    case 4:
                        key = 35;
                        break;
                    case 5:
                        key = 6;
                        break;
                    default:
                        key = 60;
                        break;
                }
                // Each character is XORed with keyShift combined with a key picked by its position
                // modulo 7.
                ca[index] = (char) (ca[index] ^ (keyShift ^ key));
            }
            __stringArray[__stringCount++] = new String(ca).intern();
            stringIndex += stringEnd;
            if (stringIndex < count) {
                stringEnd = s.charAt(stringIndex);
                continue;
            }
            // mode switches from -1 to 0 when the second block is loaded, so the loop ends after
            // reading two blocks.
            if (mode == 0) {
                break;
            }
            s = "";
            count = s.length();
            stringEnd = 6;
            stringIndex = -1;
            keyShift = 87;
            mode = 0;
        }
        strings = __stringArray;
    }
}
