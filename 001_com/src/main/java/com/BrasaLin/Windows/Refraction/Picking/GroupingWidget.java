/*
 * Builds a vertical Swing panel with three mutually exclusive radio choices (no grouping, grouping
 * by a header chosen in an EnsembleHeaderSelector, or grouping by a count typed into a text field)
 * and turns the current choice into a call on an EnsembleGroupManager. Clicks on the radios, Enter
 * in the count field and changes from the header selector all lead to applyGrouping. That method
 * binds the manager to the current ensemble and prepares the groups, and the widget then
 * broadcasts itself. The ensemble starts null and is only set through setEnsemble. A
 * ParameterBinder ties the controls to a parameter subtree filled by loadParameters and emptied by
 * reset.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class GroupingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Maps each control to a parameter key, so loadParameters and reset act on the controls' state
     * without touching them one by one.
     */
    protected ParameterBinder linker = new ParameterBinder();
    protected PickPlaneEnum pickPlane = PickPlaneEnum.Shot;

    protected String firstValue;
    protected String secondValue;

    protected EnsembleHeaderDictionary headerDictionary = new EnsembleHeaderDictionary();
    protected Ensemble ensemble = null;
    protected EnsembleGroupManager groupManager = new EnsembleGroupManager();

    protected boolean active = true;

    /**
     * Listeners here are notified after each user-driven grouping change, with this widget as
     * sender and null as extra.
     */
    protected GenericObjectListener broadcaster = new GenericObjectListener();

    protected JRadioButton noGroupingButton, integerButton,countButton;
    protected ButtonGroup radioGroup;
    protected EnsembleHeaderSelector integerPicker;
    protected JTextField countField;

    public EnsembleGroupManager getGroupManager() { return groupManager; }
    public GenericObjectListener getBroadcaster() { return broadcaster; }

    public GroupingWidget()
    {
        super(LinearLayoutWidget.Direction.Vertical, 4, null);

        noGroupingButton = new JRadioButton(strings[0]);
        integerButton = new JRadioButton(strings[12]);
        countButton = new JRadioButton(strings[4]);

        radioGroup = new ButtonGroup();
        countField = new JTextField(strings[15]);

        updating = false;

        // Everything after the bare component creation shares one try, so an exception part-way
        // leaves the later components unadded and unbound, and it is only reported to
        // ExceptionMonitor.
        try {
            noGroupingButton.addActionListener(this);
            integerButton.addActionListener(this);
            countButton.addActionListener(this);
            // A JTextField fires its ActionEvent on Enter, so a typed count only takes effect once
            // Enter is pressed.
            countField.addActionListener(this);

            integerPicker = new EnsembleHeaderSelector(0, strings[3]);
            // Subscribing routes header-selection changes into handleGenericObjectListener, which
            // reapplies the grouping.
            integerPicker.getBroadcaster().addListener(this);
            integerPicker.setPlaneLabels(PickPlaneEnum.Shot,strings[9],strings[13]);
            integerPicker.setPlaneLabels(PickPlaneEnum.Receiver,strings[5],strings[14]);
            integerPicker.setPlaneLabels(PickPlaneEnum.Bin,strings[11],strings[14]);

            // One ButtonGroup makes the radios exclusive, so at most one branch test in
            // applyGrouping can be true.
            radioGroup.add(noGroupingButton);
            radioGroup.add(integerButton);
            radioGroup.add(countButton);

            addComponent(noGroupingButton,0);
            createGapLabel(12);
            addComponent(integerButton,0);
            addComponent(integerPicker,0);
            createGapLabel(12);
            addComponent(countButton,0);
            GridLayoutWidget gridWidget = createGridLayoutWidget(3,0);
            gridWidget.addSimple(0, new JLabel(strings[10]),countField);

            createGapLabel(12);
            addStretch(10);

            // Calling setSelected programmatically fires no ActionEvent, so the enable states that
            // actionPerformed would derive for this selection are set by hand here.
            integerButton.setSelected(true);
            integerPicker.setEnabled(true);
            countField.setEnabled(false);

            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            // All three radios are bound under the same key.
            linker.bind(strings[16], countField, strings[6]);
            linker.bind(strings[2], 1);
            linker.bind(strings[1], noGroupingButton);
            linker.bind(strings[1], integerButton);
            linker.bind(strings[1], countButton);
            linker.bind(strings[8], integerPicker, strings[11], strings[14]);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    /**
     * Because no ActionEvent fires, this changes the visible choice without regrouping or
     * broadcasting; call applyGrouping afterwards if the groups must follow.
     */
    public void selectNoGrouping() {
        try { noGroupingButton.setSelected(true);}
        catch(Exception ex) { ExceptionMonitor.add(ex); }
    }
    public boolean isNoGroupingSelected()
    {
        return noGroupingButton.isSelected();
    }
    /**
     * A null ensemble is ignored and the previous one is kept. Otherwise the selector gets the new
     * ensemble's dictionary before regrouping, so header names resolve against that dictionary. No
     * broadcast is sent.
     */
    public void setEnsemble(Ensemble ensemble) {
        try {
            if (ensemble == null) return;
            this.ensemble = ensemble;
            this.integerPicker.setHeaderDictionary(ensemble.dictionary());
            applyGrouping();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void loadParameters(ParameterTree parameters) {
        try {
            // Only fills the bound controls; grouping is not reapplied here. A null tree raises an
            // exception that is caught and reported.
            this.linker.load(parameters.ParameterTree_get(strings[7]));
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void reset() {
        try {
            this.linker.clear();
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try { this.pickPlane = pickPlane; integerPicker.setPickPlane(pickPlane); }
        catch (Exception ex){ ExceptionMonitor.add(ex); }
    }
    /**
     * No-grouping is tested first, then count, and everything else falls to the header branch,
     * including the case where no radio is selected.
     */
    public void applyGrouping() {
        try {
            groupManager.setParentEnsemble(ensemble);
            if (noGroupingButton.isSelected()) groupManager.prepareNoGrouping();
            else if (countButton.isSelected()) {
                // The per-group count comes from the text field through
                // Tools_Widget.extractInteger.
                int countPerGroup = Tools_Widget.extractInteger(countField, 100, 10, 1000);
                groupManager.prepareGroupsBasedOnCount(countPerGroup);
            }
            else {
                // Both the selected header name and its selected value are passed on, so a change
                // to either requires a regroup.
                String field = integerPicker.getSelectedName();
                String value = integerPicker.getSelectedValue();
                groupManager.prepareGroupsBasedOnInteger(field, value);
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    protected boolean updating;
    /**
     * The flag is raised only around setSelected and is cleared in the catch as well, so it cannot
     * stay true after a failure.
     */
    public void selectNoGroupingQuietly() {
        try {
            this.updating = true;
            noGroupingButton.setSelected(true);
            this.updating = false;
        }
        catch (Exception ex){ ExceptionMonitor.add(ex); updating = false; }
    }
    public void selectIntegerQuietly() {
        try {
            this.updating = true;
            integerButton.setSelected(true);
            this.updating = false;
        }
        catch (Exception ex){ ExceptionMonitor.add(ex); updating = false; }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            // Only the active mode's input stays editable; this also runs on Enter in the count
            // field, where the selection is unchanged.
            integerPicker.setEnabled(integerButton.isSelected());
            countField.setEnabled(countButton.isSelected());
            applyGrouping();
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    @Override
    public void handleGenericObjectListener(Object sender, Object extra) {
        try {
            // Events from any other sender are ignored, so only the header selector triggers a
            // regroup through this path.
            if (sender != integerPicker) return;
            applyGrouping();
            this.broadcaster.broadcast(this, null);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    private static final String[]strings;
    // decodes the string table: two encoded blocks, each made of length-prefixed segments
    static {
        String[] __stringArray = new String[17];
        int __stringCount = 0;
        String s = "";
        int count = s.length();
        int stringEnd = 12;
        int stringIndex = -1;
        int keyShift = 51;
        int mode = -1;
        while (true) {
            stringIndex++;
            // stringIndex points one past the length character of the current segment, and
            // stringEnd holds that segment's length.
            char[] ca = s.substring(stringIndex, stringIndex + stringEnd).toCharArray();
            for (int index = 0; index < ca.length; index++) {
                int key;
                switch (index % 7) {
                    case 0:
                        key = 44;
                        break;
                    case 1:
                        key = 17;
                        break;
                    case 2:
                        key = 106;
                        break;
                    case 3:
                        key = 100;
                        break;
                    case 4:
                        key = 26;
                        break;
                    case 5:
                        key = 108;
                        break;
                    default:
                        key = 118;
                        break;
                }
                // Each character is XORed with keyShift combined with a key chosen by its position
                // modulo 7.
                ca[index] = (char) (ca[index] ^ (keyShift ^ key));
            }
            __stringArray[__stringCount++] = new String(ca).intern();
            stringIndex += stringEnd;
            // The character after a segment gives the next segment's length; the loop continues
            // until the block is used up.
            if (stringIndex < count) {
                stringEnd = s.charAt(stringIndex);
                continue;
            }
            // mode is -1 while the first block is read and 0 for the second, so the loop ends
            // after exactly two blocks.
            if (mode == 0) {
                break;
            }
            s = "";
            count = s.length();
            stringEnd = 3;
            stringIndex = -1;
            keyShift = 23;
            mode = 0;
        }
        strings = __stringArray;
    }
}
