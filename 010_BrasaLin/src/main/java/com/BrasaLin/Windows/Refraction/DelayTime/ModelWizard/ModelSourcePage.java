package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class ModelSourcePage
    extends LinearLayoutWidget
    implements ItemListener,
               ActionListener, WizardPage {

  private static final String[] labels;

  static {
    // Decodes the label table from its encoded chunks.
    String[] decoded = new String[17];
    int count = 0;
    String source = "";
    int sourceLength = "".length();
    char chunkLength = '\r';
    int pos = -1;
    int key = 77;
    boolean lastSource = false;
    while (true) {
      pos++;
      char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
      for (int idx = 0; idx < chars.length; idx++) {
        int mask;
        switch (idx % 7) {
          case 0:
            mask = 116;
            break;
          case 1:
            mask = 74;
            break;
          case 2:
            mask = 4;
            break;
          case 3:
            mask = 30;
            break;
          case 4:
            mask = 62;
            break;
          case 5:
            mask = 6;
            break;
          default:
            mask = 99;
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
      key = 30;
      lastSource = true;
    }
    labels = decoded;
  }

  protected DelayModel2 model;

  protected JComboBox<String> typeCombo;
  protected JPanel cardPanel = new JPanel();
  protected CardLayout cardLayout = new CardLayout();
  protected GridLayoutWidget surfacePanel;
  protected JTextField surfaceVelocityField;
  protected JTextField surfaceDepthField;
  protected GridLayoutWidget layerSurfacePanel;
  protected JComboBox<String> layerCombo;
  protected JCheckBox refractionCheck;
  protected JTextField refractionVelocityField;
  protected JTextField refractionDepthField;
  protected boolean hasValues;
  protected LinearLayoutWidget fixedDepthPanel;
  protected JTextField depthField;
  protected LinearLayoutWidget fixedElevationPanel;
  protected JTextField elevationField;
  protected JTable gridTable;

  public ModelSourcePage(DelayModel2 delayModel) {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    String label = DelayModel.getLabel();

    surfaceVelocityField = new JTextField(labels[3]);
    surfaceDepthField = new JTextField(labels[1]);
    layerCombo = new JComboBox<String>();
    refractionCheck = new JCheckBox(labels[6]);
    refractionVelocityField = new JTextField(labels[13]);
    refractionDepthField = new JTextField(labels[8]);
    hasValues = false;
    depthField = new JTextField(labels[7]);
    elevationField = new JTextField(labels[15]);
    gridTable = new JTable();

    try {
      model = delayModel;

      addComponent(new JLabel(labels[11]), 0);

      gridTable.setShowGrid(true);
      gridTable.setGridColor(Color.LIGHT_GRAY);
      gridTable.setModel(new TableModelAdapter(model.refractionTable));

      addComponent(new JScrollPane(gridTable), 11);

      cardPanel.setLayout(cardLayout);

      // Surface Mode
      int row = 0;
      surfacePanel = new GridLayoutWidget(0, null);
      surfacePanel.addSimple(row++, new JLabel(labels[0]), surfaceVelocityField);
      surfacePanel.addSimple(row++, new JLabel(labels[9]), surfaceDepthField);
      surfacePanel.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

      // Layer Surface
      layerSurfacePanel = new GridLayoutWidget(0, null);
      fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      depthField = fixedDepthPanel.createSubTextField(labels[2], labels[4], null);

      fixedDepthPanel.addStretch(10);

      elevationField = fixedElevationPanel.createSubTextField(labels[16], "", null);

      fixedElevationPanel.addStretch(10);
      row = 0;
      layerSurfacePanel.addSimple(row++, new JLabel(labels[10]), layerCombo);
      layerSurfacePanel.addSimple(row++, new JLabel(" "), refractionCheck);
      layerSurfacePanel.addSimple(row++, new JLabel(labels[14]), refractionVelocityField);
      layerSurfacePanel.addSimple(row++, new JLabel(labels[5]), refractionDepthField);
      layerSurfacePanel.addComponent(new JLabel(""), row, 0, 5.0, 5.0); // used as filler
      refractionCheck.setSelected(false);
      refractionCheck.addActionListener(this);
      refractionVelocityField.setEnabled(refractionCheck.isSelected());
      refractionDepthField.setEnabled(refractionCheck.isSelected());

      createGapLabel(10);

      typeCombo = createSubComboBox(labels[12], this);

      for (DelayModel2.SurfaceMode e : DelayModel2.SurfaceMode.values()) {
        typeCombo.addItem(e.Description);

      }

      typeCombo.setSelectedIndex(0);

      cardPanel.add(fixedElevationPanel,
                    DelayModel2.SurfaceMode.FixedElevation.Description);
      cardPanel.add(fixedDepthPanel,
                    DelayModel2.SurfaceMode.FixedDepth.Description);
      cardPanel.add(layerSurfacePanel,
                    DelayModel2.SurfaceMode.LayerSurface.Description);
      cardPanel.add(surfacePanel,
                    DelayModel2.SurfaceMode.Surface.Description);

      addComponent(cardPanel, 10);

      cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    String label = DelayModel.getLabel();
    try {
      if (ae.getSource() != refractionCheck) {
        return;
      }
      if (hasValues) {
        model.refractionVelocity = Tools_Widget.extractDouble(refractionVelocityField, 100.0,
            1.0, 999999.0);
        model.refractionDepth = Tools_Widget.extractDouble(refractionDepthField, 0.0, -9999.0,
            999999.0);
      }
      if (refractionCheck.isSelected()) {
        refractionVelocityField.setText(Double.toString(model.refractionVelocity));
        refractionDepthField.setText(Double.toString(model.refractionDepth));
        hasValues = true;
      }
      else {
        refractionVelocityField.setText(labels[8]);
        refractionDepthField.setText(labels[8]);
        hasValues = false;
      }

      refractionVelocityField.setEnabled(refractionCheck.isSelected());
      refractionDepthField.setEnabled(refractionCheck.isSelected());

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void refresh() {
    String label = DelayModel.getLabel();
    try {
      gridTable.setModel(new TableModelAdapter(model.refractionTable));

      layerCombo.removeAllItems();

      DelayModel delayModel = model.getDelayModel();

      for (int i = 0; i < delayModel.getLayerCount() - 1; i++) {

        DelayValueKind layer = delayModel.getLayer(i);

        String layerName = layer.getName();
        layerCombo.addItem(layerName);
      }
    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent ie) {
    try {
      cardLayout.show(cardPanel, (String) typeCombo.getSelectedItem());
    }
    catch (Exception ex) {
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
      model.surfaceMode = DelayModel2.SurfaceMode.values()[index];
      model.fixedDepth = Tools_Widget.extractDouble(depthField, 200.0, -999999.0, 999999.0);
      model.fixedElevation = Tools_Widget.extractDouble(elevationField, 0.0, -999999.0, 999999.0);
      model.layerIndex = layerCombo.getSelectedIndex() + 1;
      model.refractionEnabled = refractionCheck.isSelected();
      model.refractionVelocity = Tools_Widget.extractDouble(refractionVelocityField, 100.0,
                                                            1.0, 999999.0);
      model.refractionDepth = Tools_Widget.extractDouble(refractionDepthField, 0.0, 0.0, 999999.0);
      model.surfaceVelocity = Tools_Widget.extractDouble(surfaceVelocityField, 100.0, 1.0, 999999.0);
      model.surfaceDepth = Tools_Widget.extractDouble(surfaceDepthField, 0.0, 0.0, 999999.0);

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void populate() {
    try {
      gridTable.setModel(new TableModelAdapter(model.refractionTable));

    }
    catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }
}
