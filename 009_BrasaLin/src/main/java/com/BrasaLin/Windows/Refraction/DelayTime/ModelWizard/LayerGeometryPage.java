package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.RefractionProject;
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

/***************************************************************************************************************
 * Wizard page for the layer geometry settings of a delay-time refraction model
 */

public class LayerGeometryPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
   private static final String[] labels;

   // Decodes the packed text table: two blocks of length-prefixed entries
   static
   {
      String[] decoded = new String[17];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char entryLength = '\u0014';
      int position = -1;
      int mask = 9;
      boolean lastBlock = false;
      while (true)
      {
         position++;
         char[] chars = packed.substring(position, position + entryLength).toCharArray();
         for (int index = 0; index < chars.length; index++)
         {
            int keyValue;
            switch (index % 7)
            {
               case 0:
                  keyValue = 85;
                  break;
               case 1:
                  keyValue = 63;
                  break;
               case 2:
                  keyValue = 117;
                  break;
               case 3:
                  keyValue = 37;
                  break;
               case 4:
                  keyValue = 14;
                  break;
               case 5:
                  keyValue = 86;
                  break;
               default:
                  keyValue = 8;
                  break;
            }
            chars[index] = (char)(chars[index] ^ (mask ^ keyValue));
         }
         decoded[count++] = new String(chars).intern();
         position += entryLength;
         if (position < packedLength)
         {
            entryLength = packed.charAt(position);
            continue;
         }
         if (lastBlock)
            break;
         packed = "";
         packedLength = packed.length();
         entryLength = '\u0003';
         position = -1;
         mask = 89;
         lastBlock = true;
      }
      labels = decoded;
   }

   protected DelayModel model;
   protected JComboBox<String> layerTypeCombo;
   protected JPanel cardPanel = new JPanel();
   protected CardLayout cardLayout = new CardLayout();

   protected GridLayoutWidget surfaceGrid;
   protected JTextField firstSpacingField = new JTextField(labels[14]);
   protected JTextField secondSpacingField = new JTextField(labels[15]);

   protected GridLayoutWidget layerGrid;
   protected JComboBox<String> layerCountCombo = new JComboBox<String>();
   protected JCheckBox overrideCheckBox = new JCheckBox(labels[1]);
   protected JTextField overrideVelocityField = new JTextField(labels[13]);
   protected JTextField overrideDepthField = new JTextField(labels[13]);
   protected boolean overrideActive = false;

   protected LinearLayoutWidget fixedDepthPanel;
   protected JTextField velocityField = new JTextField(labels[9]);
   protected LinearLayoutWidget fixedElevationPanel;
   protected JTextField elevationField = new JTextField(labels[6]);

   protected JTable layerTable = new JTable();

   public LayerGeometryPage(DelayModel delayModel)
   {
      super(Direction.Vertical, 3, null);

      RefractionProject[] projects = DelayModelFile.getProjects();
      try
      {
         model = delayModel;

         addComponent(new JLabel(labels[5]), 0);

         layerTable.setShowGrid(true);
         layerTable.setGridColor(Color.LIGHT_GRAY);
         layerTable.setModel(new TableModelAdapter(model.primaryData));
         addComponent(new JScrollPane(layerTable), 11);

         cardPanel.setLayout(cardLayout);

         int row = 0;
         surfaceGrid = new GridLayoutWidget(0, null);
         surfaceGrid.addSimple(  row++, new JLabel(labels[3]), firstSpacingField);
         surfaceGrid.addSimple(  row++, new JLabel(labels[2]), secondSpacingField);
         surfaceGrid.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

         layerGrid = new GridLayoutWidget(0, null);
         fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
         fixedElevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
         velocityField = fixedDepthPanel.createSubTextField(labels[4], labels[7], null);

         fixedDepthPanel.addStretch(  10);
         elevationField = fixedElevationPanel.createSubTextField(labels[8], "", null);
         fixedElevationPanel.addStretch(  10);

         row = 0;
         layerGrid.addSimple(  row++, new JLabel(labels[16]), layerCountCombo);
         layerGrid.addSimple(  row++, new JLabel(" "), overrideCheckBox);
         layerGrid.addSimple(  row++, new JLabel(labels[10]), overrideVelocityField);
         layerGrid.addSimple(  row++, new JLabel(labels[11]), overrideDepthField);
         layerGrid.addComponent(new JLabel(""), row, 0, 5.0, 5.0);

         overrideCheckBox.setSelected(false);
         overrideCheckBox.addActionListener(this);
         overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
         overrideDepthField.setEnabled(overrideCheckBox.isSelected());
         createGapLabel(10);

         layerTypeCombo = createSubComboBox(labels[0], this);
         for (DelayModel.LayerGeometry type : DelayModel.LayerGeometry.values())
         {
            layerTypeCombo.addItem(type.Description);
            // Without projects the page stops after the first geometry
            if (projects == null)
               return;
         }
         layerTypeCombo.setSelectedIndex(0);

         cardPanel.add(fixedElevationPanel, DelayModel.LayerGeometry.FixedElevation.Description);
         cardPanel.add(fixedDepthPanel, DelayModel.LayerGeometry.FixedDepth.Description);
         cardPanel.add(layerGrid, DelayModel.LayerGeometry.LayerSurface.Description);
         cardPanel.add(surfaceGrid, DelayModel.LayerGeometry.Surface.Description);
         addComponent(cardPanel, 10);

         cardLayout.show(cardPanel, (String)layerTypeCombo.getSelectedItem());
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
      RefractionProject[] projects = DelayModelFile.getProjects();
      try
      {
         if (e.getSource() != overrideCheckBox)
            return;

         if (overrideActive)
         {
            model.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 100.0, 1.0, 999999.0);
            model.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 0.0, -9999.0, 999999.0);
         }

         // Without projects the stored values are shown even when the override is switched off
         boolean showStoredValues = true;
         if (!overrideCheckBox.isSelected())
         {
            overrideVelocityField.setText(labels[12]);
            overrideDepthField.setText(labels[13]);
            overrideActive = false;
            showStoredValues = projects == null;
         }
         if (showStoredValues)
         {
            overrideVelocityField.setText(Double.toString(model.overrideVelocity));
            overrideDepthField.setText(Double.toString(model.overrideDepth));
            overrideActive = true;
         }
         overrideVelocityField.setEnabled(overrideCheckBox.isSelected());
         overrideDepthField.setEnabled(overrideCheckBox.isSelected());
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void refresh()
   {
      RefractionProject[] projects = DelayModelFile.getProjects();
      try
      {
         layerTable.setModel(new TableModelAdapter(model.primaryData));

         layerCountCombo.removeAllItems();
         DelayModelFile layers = model.getLayers();
         int layerCount = layers.size();
         for (int l = 0; l < layerCount - 1; ++l)
         {
            Layer layer = layers.get(l);
            String layername = layer.getName();
            layerCountCombo.addItem(layername);
            if (projects == null)
               break;
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void itemStateChanged(ItemEvent e)
   {
      try
      {
         cardLayout.show(cardPanel, (String)layerTypeCombo.getSelectedItem());
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

    @Override
    public GenericObjectListener getListener()
    {
        return null;
    }

    @Override
   public boolean isComplete()
   {
      return true;
   }

   @Override
   public void saveValues()
   {
      try
      {
         int index = layerTypeCombo.getSelectedIndex();
         model.layerType = DelayModel.LayerGeometry.values()[index];
         model.surfaceVelocity = Tools_Widget.extractDouble(velocityField, 200.0, -999999.0, 999999.0);
         model.surfaceElevation = Tools_Widget.extractDouble(elevationField, 0.0, -999999.0, 999999.0);

         model.layerCount = 1 + layerCountCombo.getSelectedIndex();
         model.overrideEnabled = overrideCheckBox.isSelected();
         model.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 100.0, 1.0, 999999.0);
         model.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 0.0, 0.0, 999999.0);

         model.firstSpacing = Tools_Widget.extractDouble(firstSpacingField, 100.0, 1.0, 999999.0);
         model.secondSpacing = Tools_Widget.extractDouble(secondSpacingField, 0.0, 0.0, 999999.0);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void reloadTables()
   {
      try
      {
         layerTable.setModel(new TableModelAdapter(model.primaryData));
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
}
