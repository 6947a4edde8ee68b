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
import com.BrasaLin.Windows.Ensemble.EnsembleSelectorWidget;
import com.BrasaLin.Windows.Shared.EventHub;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class PickPlaneSortWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {
    protected EventHub            parameterBinder = new EventHub();
    protected PickPlaneEnum       pickPlane       = PickPlaneEnum.Shot;
    protected EnsembleGroupManager groupManager   = new EnsembleGroupManager();
    protected GenericObjectListener changeListener = new GenericObjectListener();
    
    protected JRadioButton defaultRadio;
    protected JRadioButton customRadio;
    protected ButtonGroup  radioGroup = new ButtonGroup();
    
    protected EnsembleSelectorWidget shotSelector;
    protected EnsembleSelectorWidget receiverSelector;
    protected EnsembleSelectorWidget headerSelector;
    
    public EnsembleGroupManager getGroupManager() { return groupManager; }
    
    public GenericObjectListener getChangeListener() { return changeListener; }
    
    public PickPlaneSortWidget() {
        super(LinearLayoutWidget.Direction.Vertical, 4, null);
        
        try {
            defaultRadio = new JRadioButton(strings[12]);
            customRadio = new JRadioButton(strings[20]);
            
            defaultRadio.addActionListener(this);
            customRadio.addActionListener(this);
            
            radioGroup.add(defaultRadio);
            radioGroup.add(customRadio);
            defaultRadio.setSelected(true);
            
            headerSelector = new EnsembleSelectorWidget(3, strings[15]);
            
            shotSelector = new EnsembleSelectorWidget(3, strings[17]);
            shotSelector.setPlaneDefaults(PickPlaneEnum.Shot, strings[2], strings[4]);
            shotSelector.setPlaneDefaults(PickPlaneEnum.Receiver, strings[3], strings[4]);
            
            receiverSelector = new EnsembleSelectorWidget(3, strings[10]);
            receiverSelector.setPlaneDefaults(PickPlaneEnum.Shot, strings[7], strings[19]);
            receiverSelector.setPlaneDefaults(PickPlaneEnum.Receiver, strings[8], strings[19]);
            
            shotSelector.getChangeListener().addListener(this);
            receiverSelector.getChangeListener().addListener(this);
            headerSelector.getChangeListener().addListener(this);
            
            addComponent(defaultRadio, 0);
            addComponent(shotSelector, 0);
            addComponent(receiverSelector, 0);
            createGapLabel(15);
            
            addComponent(customRadio, 0);
            addComponent(headerSelector, 0);
            createGapLabel(15);
            
            addStretch(12);
            
            Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

            parameterBinder.bindValue(strings[0], 0);

            parameterBinder.bindRadioButton(strings[14], defaultRadio);
            parameterBinder.bindRadioButton(strings[14], customRadio);
            parameterBinder.bindSelector(strings[21], headerSelector, strings[11], strings[6]);
            parameterBinder.bindSelector(strings[1], shotSelector, strings[7], strings[4]);
            parameterBinder.bindSelector(strings[13], receiverSelector, strings[7], strings[19]);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void setCustomHeader(String shotHeader, String receiverHeader) {
        try {
            headerSelector.setHeaders(shotHeader, receiverHeader);
            customRadio.setSelected(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public String getSelectedHeader() {
        return headerSelector.getPrimaryHeader();
    }
    
    public String getSelectedSecondary() {
        return headerSelector.getSecondaryHeader();
    }
    
    public boolean isDefaultSelected() { return defaultRadio.isSelected(); }
    
    public void sortEnsemble(Ensemble ensemble) {
        try {
            if (ensemble == null) return;
            
            String shotHeader = shotSelector.getSecondaryHeader();
            
            boolean integerSort = false;
            
            if      (shotHeader.equalsIgnoreCase(strings[9])) integerSort = true;
            else if (shotHeader.equalsIgnoreCase(strings[18])) integerSort = true;
            else if (shotHeader.equalsIgnoreCase(strings[5])) integerSort  = true;
            
            if (integerSort) {
                ensemble.sortInt(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader(), receiverSelector.getPrimaryHeader(), receiverSelector.getSecondaryHeader());
            } else {
                ensemble.sortDouble(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader());
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void updateHeaders(EnsembleHeaderDictionary headerDictionary) {
        try {
            shotSelector.setHeaderDictionary(headerDictionary);
            receiverSelector.setHeaderDictionary(headerDictionary);
            headerSelector.setHeaderDictionary(headerDictionary);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    public void loadParameters(ParameterTree parameters) {
        try {
            parameterBinder.setParameters(parameters.ParameterTree_get(strings[16]));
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
            
            shotSelector.setPickPlane(pickPlane);
            receiverSelector.setPickPlane(pickPlane);
            headerSelector.setPickPlane(pickPlane);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    
    private static final String[] strings;

    static {
        String[] table = new String[22];
        int count = unpackStrings(table, 0, "", '\u0006', 76);
        unpackStrings(table, count, "", '\u0019', 47);
        strings = table;
    }

    // Splits a packed literal into length-prefixed chunks and decodes each chunk.
    private static int unpackStrings(String[] target, int count, String packed, int firstLength, int key) {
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

    private static String decodeString(String chunk, int key) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 31;
                    break;
                case 1:
                    mask = 56;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 3;
                    break;
                case 4:
                    mask = 115;
                    break;
                case 5:
                    mask = 37;
                    break;
                default:
                    mask = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        return new String(chars).intern();
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            changeListener.broadcast(this, null);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public void handleGenericObjectListener(Object sender, Object argument) {
        try {
            changeListener.broadcast(this, null);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
}
