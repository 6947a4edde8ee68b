package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ModelSelectPanel extends LinearLayoutWidget implements DocumentListener, ItemListener, ActionListener {

    protected JLabel modelLabel = new JLabel("");
    protected JComboBox modelCombo;
    protected JButton actionButton;

    public ModelSelectPanel() {

        super(LinearLayoutWidget.Direction.Horizontal, 3, null);
        try {


            modelLabel = createLabel(strings[1], 0, 10);
            modelCombo = createSubComboBox(strings[0], this);
            actionButton = createButton(strings[3], this, 10);

            Dimension defaultSize = new Dimension();
            defaultSize.height = 25;
            defaultSize.width = 300;

            modelLabel.setMaximumSize(defaultSize);
            modelCombo.setMaximumSize(defaultSize);
            ModelType[] modelTypes = ModelType.values();
            for (int i = 0; i < modelTypes.length; i++) {
                modelCombo.addItem(modelTypes[i]);
            }

            addStretch(10);


        } catch (Exception e) {

            ExceptionMonitor.add(e);
        }
    }

    /**
     * @param selectedLayer the selected Layer
     */
    public void selectModel(Layer selectedLayer) {

        int layerNumber = selectedLayer.getLayerIndex() + 1;
        modelLabel.setText(strings[2] + Integer.toString(layerNumber));

        int count = modelCombo.getItemCount();
        int selectedIndex = -1;
        for (int i = 0; i < count; i++) {

            Object obj = modelCombo.getItemAt(i);
            if (obj == selectedLayer.getModelType()) {

                selectedIndex = i;
            }
        }
        if (selectedIndex >= 0) {

            modelCombo.setSelectedIndex(selectedIndex);
        }
    }


    public String getLabelText() {
        return modelLabel.getText();
    }


    public void setLabelText(String text) {
        modelLabel.setText(text);
    }


    /**
     * From DocumentListener
     */
    public void insertUpdate(DocumentEvent event) {
    }


    /**
     * From DocumentListener
     */
    public void removeUpdate(DocumentEvent event) {
    }


    /**
     * From DocumentListener
     */
    public void changedUpdate(DocumentEvent event) {
    }


    /**
     * From ItemListener
     */
    public void itemStateChanged(ItemEvent e) {

    }


    public void actionPerformed(ActionEvent e) {

    }


    private static final String[] strings;

    static {

        String[] ss = new String[4];
        int i = 0;
        String key = "";
        char len = '\u0004';
        int xorInt = 91;
        boolean lastSegment = false;
        int si = -1;
        while (true) {

            si++;
            char[] ca = key.substring(si, si + len).toCharArray();
            for (int k = 0; k < ca.length; k++) {
                ca[k] ^= xorInt ^ switch (k % 7) {

                    case 0 -> 1;
                    case 1 -> 104;
                    case 2 -> 22;
                    case 3 -> 43;
                    case 4 -> 99;
                    case 5 -> 66;
                    default -> 17;
                };
            }
            ss[i++] = new String(ca).intern();
            if ((si += len) < key.length()) {

                len = key.charAt(si);
                continue;
            }
            if (lastSegment) {
                break;
            }
            // The table is stored in two segments, each with its own XOR seed.
            key = "";
            len = '\u0006';
            xorInt = 103;
            si = -1;
            lastSegment = true;
        }
        strings = ss;
    }
}
