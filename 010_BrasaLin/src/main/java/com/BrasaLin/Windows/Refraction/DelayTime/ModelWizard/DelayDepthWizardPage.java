package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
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

public class DelayDepthWizardPage
      extends LinearLayoutWidget
      implements ItemListener, ActionListener, WizardPage {

  private static final String[] labels;

  static {
    // Decodes the label table from its encoded chunks.
    String[] decoded = new String[12];
    int count = 0;
    String source = "";
    int sourceLength = "".length();
    char chunkLength = '\u0016';
    int pos = -1;
    int key = 42;
    boolean lastSource = false;
    while (true) {
      pos++;
      char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
      for (int idx = 0; idx < chars.length; idx++) {
        int mask;
        switch (idx % 7) {
          case 0:
            mask = 93;
            break;
          case 1:
            mask = 38;
            break;
          case 2:
            mask = 117;
            break;
          case 3:
            mask = 10;
            break;
          case 4:
            mask = 12;
            break;
          case 5:
            mask = 41;
            break;
          default:
            mask = 108;
            break;
        }
        chars[idx] = (char) (chars[idx] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      if ((pos += chunkLength) < sourceLength) {
        chunkLength = source.charAt(pos);
        continue;
      }
      if (lastSource) {
        break;
      }
      source = "";
      sourceLength = "".length();
      chunkLength = '\u0004';
      pos = -1;
      key = 3;
      lastSource = true;
    }
    labels = decoded;
  }

  protected DelayModel2 model;

  protected JComboBox<String> typeCombo;
  protected JPanel cardPanel;
  protected CardLayout cardLayout;
  protected JTextField valueField;
  protected LinearLayoutWidget fixedDepthPanel;
  protected JTextField depthField;
  protected JTextField depthOffsetField;
  protected LinearLayoutWidget fixedElevationPanel;
  protected JTextField elevationField;
  protected JTable gridTable;
  protected JTable layerTable;

  public DelayDepthWizardPage(DelayModel2 delayModel) {
    super(LinearLayoutWidget.Direction.Vertical, 0, null);
    String label = DelayModel.getLabel();

    cardPanel = new JPanel();
    cardLayout = new CardLayout();

    depthField = new JTextField(labels[3]);
    depthOffsetField = new JTextField("");
    elevationField = new JTextField(labels[10]);
    gridTable = new JTable();
    layerTable = new JTable();

    try {
      model = delayModel;      
      
      addComponent(new JLabel(labels[7]), 0);

      gridTable.setShowGrid(true);
      gridTable.setGridColor(Color.LIGHT_GRAY);
      gridTable.setModel(new TableModelAdapter(model.refractionTable));

      addComponent(new JScrollPane(gridTable), 11);

      addComponent(new JLabel(labels[5]), 0);

      layerTable.setShowGrid(true);
      layerTable.setGridColor(Color.LIGHT_GRAY);
      layerTable.setModel(new TableModelAdapter(model.layerData));

      addComponent(new JScrollPane(layerTable), 11);

      cardPanel.setLayout(cardLayout);

      fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      depthField = fixedDepthPanel.createSubTextField(labels[9], labels[4], null);

      depthOffsetField = fixedDepthPanel.createSubTextField(labels[2], "", null);

      fixedDepthPanel.addStretch(10);

      elevationField = fixedElevationPanel.createSubTextField(labels[0], "", null);

      fixedElevationPanel.addStretch(10);

      createGapLabel(14);

      typeCombo = createSubComboBox(labels[6], this);

      for (DelayModel2.DepthMode e : DelayModel2.DepthMode.values()) {
          typeCombo.addItem(e.Description);

      }

      typeCombo.setSelectedIndex(0);

      cardPanel.add(fixedElevationPanel, DelayModel2.DepthMode.FixedElevation.Description);
      cardPanel.add(fixedDepthPanel, DelayModel2.DepthMode.FixedDepth.Description);

      addComponent(cardPanel, 10);

      valueField = createSubTextField(labels[8], labels[11], null);

      createGapLabel(14);

      RefractionModel.initialize();

      cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void refresh() {
    try {
      gridTable.setModel(new TableModelAdapter(model.refractionTable));

    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
  }

  protected void applyAndValidate() {
    try {
      commit();
      ContextRegistry.checkRange(model.referenceDepth, -888.0, 888.0);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent ie) {
    try {
      cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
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
  public void commit() {
    try {

      int index = typeCombo.getSelectedIndex();
      model.depthMode = DelayModel2.DepthMode.values()[index];
      model.value = Tools_Widget.extractDouble(valueField, 200.0, 10.0, 999999.0);
      model.depth = Tools_Widget.extractDouble(depthField, 200.0, -999999.0, 999999.0);
      model.depthOffset = Tools_Widget.extractDouble(depthOffsetField, 0.0, 0.0, 999999.0);
      model.elevation = Tools_Widget.extractDouble(elevationField, 0.0, -999999.0, 999999.0);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void populate() {
    try {

      gridTable.setModel(new TableModelAdapter(model.refractionTable));

      layerTable.setModel(new TableModelAdapter(model.layerData));
      ArrayList<String> layerReferences = ContextRegistry.getNames(labels[1]);
      Collections.sort(layerReferences);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
