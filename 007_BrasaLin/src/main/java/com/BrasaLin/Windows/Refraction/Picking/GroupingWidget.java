/*
 * Builds a vertical panel whose three radio buttons choose how an ensemble is split into groups:
 * no grouping, grouping by a header pair chosen in an embedded selector, or grouping by a count
 * typed into a text field. A click on a radio, or Enter in the count field, enables only the
 * matching control. It then rebuilds the groups in the shared group manager through applyGrouping
 * and broadcasts a change. applyGrouping always works on the ensemble most recently stored by
 * setEnsemble. Parameters are loaded and reset through the event hub bindings made in the
 * constructor.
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
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Acts as the ActionListener for its own radios and count field, and as a generic listener for the
 * header selector, so both kinds of event end in a broadcast on changeListener.
 */
public class GroupingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
    protected EventHub                parameterBinder     = new EventHub();
    protected PickPlaneEnum           pickPlane           = PickPlaneEnum.Shot;
    protected String                  groupHeader;
    protected String                  groupKey;
    protected EnsembleHeaderDictionary headerDictionary    = new EnsembleHeaderDictionary();
    protected Ensemble                ensemble            = null;
    protected EnsembleGroupManager    groupManager        = new EnsembleGroupManager();
    protected boolean                 useDefaultGrouping  = true;
    protected GenericObjectListener   changeListener      = new GenericObjectListener();
    
    /**
     * The labels come from the static strings table. The static initializer fills it when the
     * class loads, before any instance field initializer runs, even though it is declared further
     * down.
     */
    protected JRadioButton      noGroupingRadio     = new JRadioButton(strings[11]);
    protected JRadioButton      headerGroupingRadio = new JRadioButton(strings[3]);
    protected JRadioButton      countGroupingRadio  = new JRadioButton(strings[0]);
    protected ButtonGroup       radioGroup          = new ButtonGroup();
    protected EnsembleSelectorWidget groupSelector;
    protected JTextField        countField          = new JTextField(strings[9]);
    
    protected boolean           updating            = false;
    
    public EnsembleGroupManager getGroupManager() { return groupManager; }
    
    public GenericObjectListener getChangeListener() { return changeListener; }
    
    public GroupingWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 4, null);
        
        try {
            noGroupingRadio.addActionListener(this);
            headerGroupingRadio.addActionListener(this);
            countGroupingRadio.addActionListener(this);
            countField.addActionListener(this);
            
            groupSelector = new EnsembleSelectorWidget(0, strings[10]);
                        
            groupSelector.getChangeListener().addListener(this);
            // Defaults are registered for the Shot, Receiver and Bin planes, so each plane passed
            // to setPickPlane has a header pair to fall back on.
            groupSelector.setPlaneDefaults(PickPlaneEnum.Shot, strings[14], strings[5]);
            groupSelector.setPlaneDefaults(PickPlaneEnum.Receiver, strings[16], strings[2]);
            groupSelector.setPlaneDefaults(PickPlaneEnum.Bin, strings[15], strings[2]);
            
            radioGroup.add(noGroupingRadio);
            radioGroup.add(headerGroupingRadio);
            radioGroup.add(countGroupingRadio);
            
            addComponent(noGroupingRadio, 0);
            createGapLabel(12);
            
            addComponent(headerGroupingRadio, 0);
            addComponent(groupSelector, 0);
            createGapLabel(12);
            
            addComponent(countGroupingRadio, 0);
            GridLayoutWidget gl = createGridLayoutWidget(3, 0);
            
            gl.addSimple(0, new JLabel(strings[12]), countField);
            
            createGapLabel(12);
            
            addStretch(10);
            
            // Calling setSelected does not fire an ActionEvent, so the enable states that
            // actionPerformed would set are applied here by hand: only the selector is enabled.
            headerGroupingRadio.setSelected(true);
            groupSelector.setEnabled(true);
            countField.setEnabled(false);
            
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
            
            parameterBinder.bindTextField(strings[6], countField, strings[13]);
            parameterBinder.bindValue(strings[8], 1);
            // All three radios are bound under the same key.
            parameterBinder.bindRadioButton(strings[7], noGroupingRadio);
            parameterBinder.bindRadioButton(strings[7], headerGroupingRadio);
            parameterBinder.bindRadioButton(strings[7], countGroupingRadio);
            
            parameterBinder.bindSelector(strings[1], groupSelector, strings[15], strings[2]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Selecting a radio from code fires no ActionEvent. The enable states and the groups stay as
     * they were until applyGrouping runs or the user clicks.
     */
    public void selectNoGrouping() {
        try {
            noGroupingRadio.setSelected(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public boolean isNoGroupingSelected() {
        return noGroupingRadio.isSelected();
    }
      
    public void setEnsemble(Ensemble ensemble) {
        try {
            // A null ensemble is ignored; the previous ensemble is kept and the groups are not
            // rebuilt.
            if (ensemble == null) return;
            
            this.ensemble = ensemble;
            
            // The selector receives the new dictionary before the groups are rebuilt.
            this.groupSelector.setHeaderDictionary(ensemble.dictionary());
            
            applyGrouping();
            
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void loadParameters(ParameterTree parameters) {
        try {
            // Only the subtree under a fixed key is passed to the binder. A failure, including a
            // null tree, is caught and sent to ExceptionMonitor.
            parameterBinder.setParameters(parameters.ParameterTree_get(strings[4]));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void resetParameters() {
        try {
            parameterBinder.reset();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void setPickPlane(PickPlaneEnum pickPlane) {
        try {
            this.pickPlane = pickPlane;
            
            this.groupSelector.setPickPlane(pickPlane);
            
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void applyGrouping() {
        try {
            // The parent is set again on every call, so the manager always works on the latest
            // stored ensemble.
            groupManager.setParentEnsemble(ensemble);
            if (noGroupingRadio.isSelected()) { 
                groupManager.prepareNoGrouping();
            } else if (countGroupingRadio.isSelected()) {                                
                int groupSize = Tools_Widget.extractInteger(countField, 100, 10, 1000);
                
                groupManager.prepareGroupsBasedOnCount(groupSize);
            } else {                
                String groupHeader = groupSelector.getPrimaryHeader();
                String groupKey = groupSelector.getSecondaryHeader();
                    
                groupManager.prepareGroupsBasedOnInteger(groupHeader, groupKey);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void selectNoGroupingSilently() {
        try {
            // The flag is cleared on the normal path. The clear after the catch also covers the
            // path where setSelected throws.
            updating = true;
            
            noGroupingRadio.setSelected(true);
            
            updating = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }  
        
        updating = false;
    }
    
    public void selectHeaderGroupingSilently() {
        try {
            updating = true;
            
            headerGroupingRadio.setSelected(true);
            
            updating = false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }  
        
        updating = false;
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {            
            // Only the control that belongs to the active mode stays editable.
            groupSelector.setEnabled(headerGroupingRadio.isSelected());
            countField.setEnabled(countGroupingRadio.isSelected());
            
            applyGrouping();
            
            changeListener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void handleGenericObjectListener(Object sender, Object argument) {
        try {
            // Only events from the header selector are forwarded. The groups are not rebuilt here,
            // so the manager keeps its old groups until applyGrouping is called again.
            if (sender == groupSelector) {                
                changeListener.broadcast(this, null);
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    private static final String[] strings;

    static {
        // The second call starts at the count returned by the first, so the two packed literals
        // fill consecutive slots of the 17-entry table.
        String[] table = new String[17];
        int count = unpackStrings(table, 0, "", '\u0014', 78);
        unpackStrings(table, count, "", '\b', 46);
        strings = table;
    }

    // Splits a packed literal into length-prefixed chunks and decodes each chunk.
    private static int unpackStrings(String[] target, int count, String packed, int firstLength, int key) {
        // After each chunk, the character that follows it gives the length of the next chunk, and
        // position++ steps over that length character. Example: firstLength 2, packed length 6,
        // with the value 3 at index 2. The first chunk is [0,2), the length 3 is read at index 2,
        // the second chunk is [3,6), and at position 6 the method returns count+2.
        int chunkLength = firstLength;
        int position = -1;
        while (true) {
            position++;
            target[count++] = decodeString(packed.substring(position, position + chunkLength), key);
            position += chunkLength;
            if (position >= packed.length()) {
                return count;
            }
            chunkLength = packed.charAt(position);
        }
    }

    /**
     * Each character is XORed with key ^ mask, where mask cycles through seven constants by index
     * % 7. With key 78, index 8 gives mask 5 and a factor of 75, and index 7 gives mask 105 and a
     * factor of 39.
     */
    private static String decodeString(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 105;
                    break;
                case 1:
                    mask = 5;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 74;
                    break;
                case 4:
                    mask = 32;
                    break;
                case 5:
                    mask = 11;
                    break;
                default:
                    mask = 94;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
