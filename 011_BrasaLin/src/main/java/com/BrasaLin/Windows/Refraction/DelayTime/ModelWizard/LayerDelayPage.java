package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.ProjectTableModel;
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

/**
 * Wizard page which collects data for the Layer Delay part of the Delay Model
 * wizard.
 */
public class LayerDelayPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{

  protected WizardState model;

  protected JComboBox<String> modeCombo;

  protected JPanel cardPanel = new JPanel();
  protected CardLayout cardLayout;

  protected GridLayoutWidget surfaceGrid;

  protected JTextField surfaceTimeField;
  protected JTextField surfaceOffsetField;

  protected GridLayoutWidget layerGrid;

  protected JComboBox<String> layerCountCombo;

  protected JCheckBox overrideCheckBox;
  protected JTextField overrideVelocityField;
  protected JTextField overrideDepthField;

  protected boolean overrideActive;

  protected LinearLayoutWidget fixedDepthPanel;
  protected JTextField elevationField;

  protected LinearLayoutWidget fixedElevationPanel;
  protected JTextField depthField;

  protected JTable table;

  // Encoded UI texts, decoded once when the class is loaded
  private static final String[] TEXTS;

  static
  {
    String[] decoded = new String[17];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char segmentLength = '\u0016';
    int pos = -1;
    int key = 42;
    boolean secondPart = false;
    while (true)
    {
      pos++;
      decoded[count++] = decode(packed.substring(pos, pos + segmentLength), key);
      if ((pos += segmentLength) < packedLength)
      {
        segmentLength = packed.charAt(pos);
        continue;
      }
      if (secondPart)
      {
        break;
      }
      packed = "";
      packedLength = packed.length();
      segmentLength = '\u000e';
      pos = -1;
      key = 39;
      secondPart = true;
    }
    TEXTS = decoded;
  }

  private static String decode(String text, int key)
  {
    char[] chars = text.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int mask;
      switch (i % 7)
      {
        case 0:
          mask = 115;
          break;
        case 1:
          mask = 22;
          break;
        case 2:
          mask = 82;
          break;
        case 3:
          mask = 113;
          break;
        case 4:
          mask = 55;
          break;
        case 5:
          mask = 118;
          break;
        default:
          mask = 74;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  public LayerDelayPage(WizardState newModel)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);

    cardLayout = new CardLayout();

    //<editor-fold defaultstate="collapsed" desc="===> elevationField <===">
    surfaceTimeField = new JTextField(TEXTS[7]);
    surfaceOffsetField = new JTextField(TEXTS[2]);

    layerCountCombo = new JComboBox<>();

    overrideCheckBox = new JCheckBox(TEXTS[16]);
    overrideVelocityField = new JTextField(TEXTS[0]);
    overrideDepthField = new JTextField(TEXTS[12]);
    overrideActive = false;

    elevationField = new JTextField(TEXTS[1]);
    depthField = new JTextField(TEXTS[14]);
    table = new JTable();
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="===> Constructor <===">

    try
    {
      model = newModel;
      addComponent(new JLabel(TEXTS[3]), 0);

      table.setShowGrid(true);
      table.setGridColor(Color.LIGHT_GRAY);
      table.setModel(new ProjectTableModel(model.surfaceData));

      addComponent(new JScrollPane(table), 11);

      cardPanel.setLayout(cardLayout);

      //<editor-fold defaultstate="collapsed" desc="===> surfaceGrid <===">
      surfaceGrid = new GridLayoutWidget(0, null);

      int ix = 0;
      surfaceGrid.addSimple(ix++, new JLabel(TEXTS[8]), surfaceTimeField);
      surfaceGrid.addSimple(ix++, new JLabel(TEXTS[15]), surfaceOffsetField);
      surfaceGrid.addComponent(new JLabel(""), ix, 0, 5.0, 5.0);
      //</editor-fold>
      //<editor-fold defaultstate="collapsed" desc="===> layerGrid <===">
      layerGrid = new GridLayoutWidget(0, null);

      fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      elevationField = fixedDepthPanel.createSubTextField(TEXTS[4], TEXTS[5], null);
      fixedDepthPanel.addStretch(10);

      depthField = fixedElevationPanel.createSubTextField(TEXTS[6], "", null);
      fixedElevationPanel.addStretch(10);

      ix = 0;
      layerGrid.addSimple(ix++, new JLabel(TEXTS[13]), layerCountCombo);
      layerGrid.addSimple(ix++, new JLabel(" "), overrideCheckBox);
      layerGrid.addSimple(ix++, new JLabel(TEXTS[9]), overrideVelocityField);
      layerGrid.addSimple(ix++, new JLabel(TEXTS[11]), overrideDepthField);

      layerGrid.addComponent(new JLabel(""), ix, 0, 5.0, 5.0);

      overrideCheckBox.setSelected(false);
      overrideCheckBox.addActionListener(this);
      overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
      overrideDepthField.setEnabled(overrideCheckBox.isSelected());
      //</editor-fold>

      createGapLabel(10);

      modeCombo = createSubComboBox(TEXTS[10], this);
      for (WizardState.DelayMode mode : WizardState.DelayMode.values())
      {
        modeCombo.addItem(mode.Description);
      }

      modeCombo.setSelectedIndex(0);
      cardPanel.add(fixedElevationPanel, WizardState.DelayMode.FixedElevation.Description);
      cardPanel.add(fixedDepthPanel, WizardState.DelayMode.FixedDepth.Description);
      cardPanel.add(layerGrid, WizardState.DelayMode.LayerSurface.Description);
      cardPanel.add(surfaceGrid, WizardState.DelayMode.Surface.Description);

      addComponent(cardPanel, 10);

      cardLayout.show(cardPanel, (String) modeCombo.getSelectedItem());
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
    //</editor-fold>
  }

  //<editor-fold defaultstate="collapsed" desc="===> actionPerformed <===">
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == overrideCheckBox)
      {

        if (overrideActive)
        {
          model.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 100.0, 1.0, 999999.0);
          model.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 0.0, -9999.0, 999999.0);
        }

        if (overrideCheckBox.isSelected())
        {
          overrideVelocityField.setText(Double.toString(model.overrideVelocity));
          overrideDepthField.setText(Double.toString(model.overrideDepth));
          overrideActive = true;
        }
        else
        {
          overrideVelocityField.setText(TEXTS[12]);
          overrideDepthField.setText(TEXTS[12]);
          overrideActive = false;
        }

        overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
        overrideDepthField.setEnabled(overrideCheckBox.isSelected());
      }
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
  }
  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="===> refreshPage <===">
  @Override
  public void refreshPage()
  {
    try
    {
      table.setModel(new ProjectTableModel(model.surfaceData));

      layerCountCombo.removeAllItems();

      DelayModel delayModel = model.getDelayModel();
      int m = delayModel.getCurveCount();
      for (int q = 0; q < m - 1; q++)
      {
        DelayCurve dc = delayModel.getCurve(q);
        String curveName = dc.getName();
        layerCountCombo.addItem(curveName);
      }

    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
  }//</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="===> itemStateChanged <===">
  @Override
  public void itemStateChanged(ItemEvent e)
  {
    try
    {
      cardLayout.show(cardPanel, (String) modeCombo.getSelectedItem());
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
  }
  //</editor-fold>

  @Override
  public GenericObjectListener getListener()
  {
    return null;
  }

  @Override
  public boolean isPageValid()
  {
    return true;
  }

  @Override
  public void applyValues()
  {
    try
    {
      int q = modeCombo.getSelectedIndex();
      model.layerMode = WizardState.DelayMode.values()[q];
      model.layerElevation = Tools_Widget.extractDouble(elevationField, 200.0, -999999.0, 999999.0);
      model.layerDepth = Tools_Widget.extractDouble(depthField, 0.0, -999999.0, 999999.0);
      model.layerNumber = 1 + layerCountCombo.getSelectedIndex();
      model.overrideEnabled = overrideCheckBox.isSelected();
      model.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 100.0, 1.0, 999999.0);
      model.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 0.0, 0.0, 999999.0);
      model.surfaceTime = Tools_Widget.extractDouble(surfaceTimeField, 100.0, 1.0, 999999.0);
      model.surfaceOffset = Tools_Widget.extractDouble(surfaceOffsetField, 0.0, 0.0, 999999.0);
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
  }

  @Override
  public void reloadModels()
  {
    try
    {
      table.setModel(new ProjectTableModel(model.surfaceData));
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }

  }
}
