package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionSetup;
import com.BrasaLin.Refraction.RefractionUtil;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel.DepthMode;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Wizard page that shows the model tables and collects the settings for a fixed elevation or a fixed
 * depth mode.
 */
public class ModelSetupPage extends LinearLayoutWidget implements
        ItemListener, ActionListener, WizardPage {
    protected DelayModel model;

    protected JComboBox<String> typeCombo;
    protected JPanel cardPanel = new JPanel();
    protected CardLayout cardLayout = new CardLayout();

    protected JTextField thicknessField;

    protected LinearLayoutWidget depthPanel;
    protected JTextField speedField;
    protected JTextField fixedDepthField;

    protected LinearLayoutWidget elevationPanel;
    protected JTextField offsetField;

    protected JTable upperTable;
    protected JTable lowerTable;

    public ModelSetupPage(DelayModel delayModel) {
        super(Direction.Vertical, 0, null);
        speedField = new JTextField(STRINGS[9]);
        fixedDepthField = new JTextField("");
        offsetField = new JTextField(STRINGS[4]);
        upperTable = new JTable();
        lowerTable = new JTable();

        try {
            model = delayModel;

            // Table at top
            addComponent(new JLabel(STRINGS[5]), 0);
            upperTable.setShowGrid(true);
            upperTable.setGridColor(Color.LIGHT_GRAY);
            upperTable.setModel(new TableModelAdapter(model.upperTableData));
            addComponent(new JScrollPane(upperTable), 11);

            addComponent(new JLabel(STRINGS[6]), 0);
            // Table at bottom
            lowerTable.setShowGrid(true);
            lowerTable.setGridColor(Color.LIGHT_GRAY);
            lowerTable.setModel(new TableModelAdapter(model.lowerTableData));
            addComponent(new JScrollPane(lowerTable),
                    11);
            // Depth mode settings
            cardPanel.setLayout(cardLayout);
            depthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
            elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

            // First card
            speedField = depthPanel.createSubTextField(STRINGS[2],
                    STRINGS[10], null);
            fixedDepthField = depthPanel.createSubTextField(
                    STRINGS[11], "", null);
            depthPanel.addStretch(10);

            // Second card
            offsetField = elevationPanel.createSubTextField(
                    STRINGS[8], "", null);
            elevationPanel.addStretch(10);

            createGapLabel(14);
            typeCombo = createSubComboBox(STRINGS[3], this);

            //Populate the depth modes into the combobox
            for (DepthMode mode : DepthMode.values()) {
                typeCombo.addItem(mode.Description);
            }

            typeCombo.setSelectedIndex(0);

            //Add the cards to the card panel
            cardPanel.add(elevationPanel, DepthMode.FixedElevation.Description);
            cardPanel.add(depthPanel, DepthMode.FixedDepth.Description);
            addComponent(cardPanel, 10);

            thicknessField = createSubTextField(STRINGS[0],
                    STRINGS[1], null);
            createGapLabel(14);

            RefractionSetup.initialize();

            cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
    }

    @Override
    public void refreshTable() {
        try {
            upperTable.setModel(new TableModelAdapter(model.upperTableData));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    protected void applyLimits() {
        try {
            storeValues();
            RefractionUtil.limit(model.limitedData, -888.0, 888.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        try {
            cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
        } catch (Exception e1) {
            ExceptionMonitor.add(e1);
        }
    }

    @Override
    public GenericObjectListener getListener() {
        return null;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    @Override
    public void storeValues() {
        try {
            int item = typeCombo.getSelectedIndex();
            model.depthMode = DepthMode.values()[item];
            model.thickness = Tools_Widget.extractDouble(
                    thicknessField, 200.0, 10.0, 999999.0);
            model.speed = Tools_Widget.extractDouble(
                    speedField, 200.0, -999999.0, 999999.0);
            model.fixedDepth = Tools_Widget.extractDouble(
                    fixedDepthField, 0.0, 0.0, 999999.0);
            model.offset = Tools_Widget.extractDouble(
                    offsetField, 0.0, -999999.0, 999999.0);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void reloadTables() {
        try {
            upperTable.setModel(new TableModelAdapter(model.upperTableData));
            lowerTable.setModel(new TableModelAdapter(model.lowerTableData));
            ArrayList<String> array = RefractionUtil.listNames(STRINGS[7]);
            Collections.sort(array);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    private static final String[] STRINGS;

    // Decodes the string table of this page
    static {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int length = ""
                .length();
        char chunkLength = '\u0014';
        int position = -1;
        int key = 48;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 38;
                        break;
                    case 1:
                        mask = 99;
                        break;
                    case 2:
                        mask = 122;
                        break;
                    case 3:
                        mask = 36;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 82;
                        break;
                    default:
                        mask = 53;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) < length) {
                chunkLength = data.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            data = "";
            length = ""
                    .length();
            chunkLength = '\u0003';
            position = -1;
            key = 93;
            lastPart = true;
        }
        STRINGS = decoded;
    }
}
