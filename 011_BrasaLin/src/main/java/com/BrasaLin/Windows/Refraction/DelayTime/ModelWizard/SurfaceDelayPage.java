package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.ProjectTableModel;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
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

public class SurfaceDelayPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
  protected WizardState model;
  protected JComboBox<String> elevationModeCombo;

  protected JPanel cardPanel;
  protected CardLayout cardLayout;

  protected JTextField layerThicknessField;

  protected LinearLayoutWidget fixedDepthPanel;
  protected JTextField elevationField;
  protected JTextField depthField;

  protected LinearLayoutWidget fixedElevationPanel;
  protected JTextField offsetField;

  protected JTable surfaceTable;
  protected JTable layerTable;

  // Encoded UI texts, decoded once when the class is loaded
  private static final String[] TEXTS;

  static
  {
    String[] decoded = new String[12];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char segmentLength = '\u0003';
    int pos = -1;
    int key = 123;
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
      segmentLength = '\u0012';
      pos = -1;
      key = 14;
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
          mask = 35;
          break;
        case 1:
          mask = 71;
          break;
        case 2:
          mask = 45;
          break;
        case 3:
          mask = 56;
          break;
        case 4:
          mask = 97;
          break;
        case 5:
          mask = 42;
          break;
        default:
          mask = 1;
          break;
      }
      chars[i] = (char) (chars[i] ^ (key ^ mask));
    }
    return new String(chars).intern();
  }

  public SurfaceDelayPage(WizardState pModel)
  {
    super(LinearLayoutWidget.Direction.Vertical, 0, null);

    cardPanel = new JPanel();
    cardLayout = new CardLayout();

    //<editor-fold defaultstate="collapsed" desc="===> elevationField <===">
    elevationField = new JTextField(TEXTS[9]);
    depthField = new JTextField("");
    offsetField = new JTextField(TEXTS[1]);

    surfaceTable = new JTable();
    layerTable = new JTable();
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="===> Constructor <===">

    try
    {
      model = pModel;
      addComponent(new JLabel(TEXTS[5]), 0);

      surfaceTable.setShowGrid(true);
      surfaceTable.setGridColor(Color.LIGHT_GRAY);
      surfaceTable.setModel(new ProjectTableModel(model.surfaceData));

      addComponent(new JScrollPane(surfaceTable), 11);

      addComponent(new JLabel(TEXTS[7]), 0);

      layerTable.setShowGrid(true);
      layerTable.setGridColor(Color.LIGHT_GRAY);
      layerTable.setModel(new ProjectTableModel(model.layerData));

      addComponent(new JScrollPane(layerTable), 11);

      cardPanel.setLayout(cardLayout);

      fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

      elevationField = fixedDepthPanel.createSubTextField(TEXTS[10], TEXTS[0], null);
      depthField = fixedDepthPanel.createSubTextField(TEXTS[2], "", null);
      fixedDepthPanel.addStretch(10);

      offsetField = fixedElevationPanel.createSubTextField(TEXTS[11], "", null);
      fixedElevationPanel.addStretch(10);

      createGapLabel(14);

      elevationModeCombo = createSubComboBox(TEXTS[8], this);

      for (WizardState.ElevationMode mode : WizardState.ElevationMode.values())
      {
        elevationModeCombo.addItem(mode.Description);
      }

      elevationModeCombo.setSelectedIndex(0);
      cardPanel.add(fixedElevationPanel, WizardState.ElevationMode.FixedElevation.Description);
      cardPanel.add(fixedDepthPanel, WizardState.ElevationMode.FixedDepth.Description);

      addComponent(cardPanel, 10);

      layerThicknessField = createSubTextField(TEXTS[4], TEXTS[6], null);

      createGapLabel(14);

      RefractionContext.refresh();

      cardLayout.show(cardPanel, (String) elevationModeCombo.getSelectedItem());
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
    //</editor-fold>
  }

  //<editor-fold defaultstate="collapsed" desc="===> refreshPage <===">
  @Override
  public void refreshPage()
  {
    try
    {
      surfaceTable.setModel(new ProjectTableModel(model.surfaceData));
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }
  }//</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="===> actionPerformed <===">

  @Override
  public void actionPerformed(final ActionEvent e)
  {
  }
  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="===> applyAndRefresh <===">

  protected void applyAndRefresh()
  {
    try
    {
      applyValues();
      GraphicsUtils.setLimits(model.plotData, -888.0, 888.0);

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
      cardLayout.show(cardPanel, (String) elevationModeCombo.getSelectedItem());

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
      int q = elevationModeCombo.getSelectedIndex();
      model.surfaceMode = WizardState.ElevationMode.values()[q];

      model.layerThickness = Tools_Widget.extractDouble(layerThicknessField, 200.0, 10.0, 999999.0);
      model.surfaceElevation = Tools_Widget.extractDouble(elevationField, 200.0, -999999.0, 999999.0);
      model.surfaceDepth = Tools_Widget.extractDouble(depthField, 0.0, 0.0, 999999.0);
      model.surfaceElevationOffset = Tools_Widget.extractDouble(offsetField, 0.0, -999999.0, 999999.0);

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
      surfaceTable.setModel(new ProjectTableModel(model.surfaceData));
      layerTable.setModel(new ProjectTableModel(model.layerData));

      ArrayList<String> velocityModelNames = GraphicsUtils.getNames(TEXTS[3]);

      Collections.sort(velocityModelNames);
    }
    catch (Exception e_) //IS MONITORED
    {
      ExceptionMonitor.add(e_);
    }

  }

}
