package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Refraction.RefractionProject;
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

/***************************************************************************************************************
 * Wizard page for the geometry settings of a delay-time refraction model
 */

public class ModelGeometryPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
   private static final String[] labels;

   // Decodes the packed text table: two blocks of length-prefixed entries
   static
   {
      String[] decoded = new String[12];
      int count = 0;
      String packed = "";
      int packedLength = packed.length();
      char entryLength = '\u0004';
      int position = -1;
      int mask = 82;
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
                  keyValue = 91;
                  break;
               case 1:
                  keyValue = 115;
                  break;
               case 2:
                  keyValue = 65;
                  break;
               case 3:
                  keyValue = 123;
                  break;
               case 4:
                  keyValue = 58;
                  break;
               case 5:
                  keyValue = 80;
                  break;
               default:
                  keyValue = 107;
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
         entryLength = '\u0014';
         position = -1;
         mask = 52;
         lastBlock = true;
      }
      labels = decoded;
   }

   protected DelayModel model;
   protected JComboBox<String> modeCombo;
   protected JPanel cardPanel;
   protected CardLayout cardLayout;

   protected JTextField velocityField;

   protected LinearLayoutWidget fixedDepthPanel;
   protected JTextField elevationField;
   protected JTextField spacingField;
   protected LinearLayoutWidget fixedElevationPanel;
   protected JTextField depthField;

   protected JTable primaryTable;
   protected JTable secondaryTable;

   public ModelGeometryPage(DelayModel delayModel)
   {
      super(Direction.Vertical, 0, null);

      RefractionProject[] projects = DelayModelFile.getProjects();

      cardPanel = new JPanel();
      cardLayout = new CardLayout();

      elevationField = new JTextField(labels[4]);
      spacingField = new JTextField("");
      depthField = new JTextField(labels[0]);
      primaryTable = new JTable();
      secondaryTable = new JTable();

      try
      {
         model = delayModel;

         addComponent(new JLabel(labels[9]), 0);

         primaryTable.setShowGrid(true);
         primaryTable.setGridColor(Color.LIGHT_GRAY);
         primaryTable.setModel(new TableModelAdapter(model.primaryData));
         addComponent(new JScrollPane(primaryTable), 11);

         addComponent(new JLabel(labels[2]), 0);

         secondaryTable.setShowGrid(true);
         secondaryTable.setGridColor(Color.LIGHT_GRAY);
         secondaryTable.setModel(new TableModelAdapter(model.secondaryData));
         addComponent(new JScrollPane(secondaryTable), 11);

         cardPanel.setLayout(cardLayout);

         fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
         fixedElevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

         elevationField = fixedDepthPanel.createSubTextField(labels[5], labels[11], null);
         spacingField = fixedDepthPanel.createSubTextField(labels[1], "", null);
         fixedDepthPanel.addStretch(  10);
         depthField = fixedElevationPanel.createSubTextField(labels[3], "", null);
         fixedElevationPanel.addStretch(  10);

         createGapLabel(14);

         modeCombo = createSubComboBox(labels[10], this);
         // Without projects only the first geometry is listed and the cards are not built
         boolean allListed = true;
         for (DelayModel.ModelGeometry type : DelayModel.ModelGeometry.values())
         {
            modeCombo.addItem(type.Description);
            if (projects == null)
            {
               allListed = false;
               break;
            }
         }
         if (allListed)
         {
            modeCombo.setSelectedIndex(0);

            cardPanel.add(fixedElevationPanel, DelayModel.ModelGeometry.FixedElevation.Description);
            cardPanel.add(fixedDepthPanel, DelayModel.ModelGeometry.FixedDepth.Description);
            addComponent(cardPanel, 10);

            velocityField = createSubTextField(labels[7], labels[8], null);
            createGapLabel(14);
         }

         RefractionProject.refresh();
         cardLayout.show(cardPanel, (String)modeCombo.getSelectedItem());
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void refresh()
   {
      try
      {
         primaryTable.setModel(new TableModelAdapter(model.primaryData));
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void actionPerformed(ActionEvent e)
   {
   }

   protected void validateInput()
   {
      try
      {
         saveValues();
         DataRangeLoader.applyRange(model.dataRange, -888.0, 888.0);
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
         cardLayout.show(cardPanel, (String)modeCombo.getSelectedItem());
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
         int index = modeCombo.getSelectedIndex();
         model.modelType = DelayModel.ModelGeometry.values()[index];
         model.modelVelocity = Tools_Widget.extractDouble(velocityField, 200.0, 10.0, 999999.0);
         model.elevation = Tools_Widget.extractDouble(elevationField, 200.0, -999999.0, 999999.0);
         model.spacing = Tools_Widget.extractDouble(spacingField, 0.0, 0.0, 999999.0);
         model.depth = Tools_Widget.extractDouble(depthField, 0.0, -999999.0, 999999.0);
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
         primaryTable.setModel(new TableModelAdapter(model.primaryData));
         secondaryTable.setModel(new TableModelAdapter(model.secondaryData));

         ArrayList<String> items = DataRangeLoader.listItems(labels[6]);
         //Sort alphabetically
         Collections.sort(items);

      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
}
