package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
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

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayTimeDetailsPanel extends LinearLayoutWidget implements
    ItemListener, ActionListener, WizardPage {

  protected DelayTimeSettings2 settings;
  protected JComboBox<String> elevationModeBox;
  protected JPanel cardPanel;
  protected CardLayout cardLayout;
  protected JTextField valueField;
  protected GridLayoutWidget databaseGrid;
  protected JComboBox<String> columnBox;
  protected JButton refreshButton;
  protected LinearLayoutWidget fixedDepthPanel;
  protected JTextField elevationField;
  protected JTextField minDepthField;
  protected LinearLayoutWidget elevationPanel;
  protected JTextField fixedDepthField;
  protected JTable firstTable;
  protected JTable secondTable;
  
  public DelayTimeDetailsPanel(DelayTimeSettings2 settings) {
    super(Direction.Vertical, 0, null);

    cardPanel = new JPanel();
    cardLayout = new CardLayout();
    columnBox = new JComboBox<String>();
    refreshButton = new JButton(strings[3]);
    elevationField = new JTextField(strings[4]);
    minDepthField = new JTextField("");
    fixedDepthField = new JTextField(strings[7]);
    firstTable = new JTable();
    secondTable = new JTable();

    try {
      this.settings = settings;
    
      addComponent(new JLabel(strings[1]), 0);
      firstTable.setShowGrid(true);
      firstTable.setGridColor(Color.LIGHT_GRAY);
      firstTable.setModel(new TableModelAdapter(settings.firstTableData));
      addComponent(new JScrollPane(firstTable), 11);
    
      this.addComponent(new JLabel(strings[12]), 0);
      this.secondTable.setShowGrid(true);
      this.secondTable.setGridColor(Color.LIGHT_GRAY);
      this.secondTable.setModel(new TableModelAdapter(this.settings.secondTableData));
      this.addComponent(new JScrollPane(secondTable), 11);
  
      this.cardPanel.setLayout(cardLayout);
      databaseGrid = new GridLayoutWidget(0, null);
      int gridIndex = 0;
      databaseGrid.addSimple(gridIndex++, new JLabel(strings[9]), columnBox);
  
      refreshButton.addActionListener(this);
      databaseGrid.addComponent(refreshButton, gridIndex++, 1);
      databaseGrid.addComponent(new JLabel(""), gridIndex, 0, 5.0, 5.0);
  
      RefractionProject project = RefractionProject.getInstance();
      ArrayList<String> columnNames = project.getColumnNames(project.getCurrentTable(), true);
      for (String columnName : columnNames) {
        columnBox.addItem(columnName);
      }
  
      // create the fixed depth panel
      fixedDepthPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
      elevationPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
      elevationField = fixedDepthPanel.createSubTextField(strings[11],
          strings[6], null);
      minDepthField = fixedDepthPanel.createSubTextField(strings[13], "", null);
      fixedDepthPanel.addStretch(10);
      fixedDepthField = elevationPanel.createSubTextField(strings[5], "", null);
      elevationPanel.addStretch(10);
      createGapLabel(14);
  
      elevationModeBox = createSubComboBox(strings[0], this);
      for (DelayTimeSettings2.DatumSource mode : DelayTimeSettings2.DatumSource.values()) {
        elevationModeBox.addItem(mode.Description);
      }
      elevationModeBox.setSelectedIndex(0);
  
      this.cardPanel.add(elevationPanel,
          DelayTimeSettings2.DatumSource.FixedElevation.Description);
      this.cardPanel.add(fixedDepthPanel,
          DelayTimeSettings2.DatumSource.FixedDepth.Description);
      this.cardPanel.add(databaseGrid,
          DelayTimeSettings2.DatumSource.DatabaseColumn.Description);
      this.addComponent(this.cardPanel, 10);
  
      this.valueField = this.createSubTextField(strings[10], strings[8], null);
      this.createGapLabel(14);
  
      this.cardLayout.show(cardPanel, (String) elevationModeBox.getSelectedItem());
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void onShow() {
    try {
      firstTable.setModel(new TableModelAdapter(this.settings.firstTableData));
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      if (e.getSource() == refreshButton) {
        // whenever the 'Refresh' button is clicked,
        // refill the column list from the project
        columnBox.removeAllItems();
        RefractionProject project = RefractionProject.getInstance();
        ArrayList<String> columnNames = project.getColumnNames(project.getCurrentTable(), true);
        for (String columnName : columnNames) {
          columnBox.addItem(columnName);
        }
      }
    } catch (Exception exc) {
      ExceptionMonitor.add(exc);
    }
  }

  protected void applyAndValidate() {
    try {
      this.applyToSettings();
      ColumnNames.checkRange(this.settings.columnData, -888.0, 888.0);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      this.cardLayout.show(cardPanel,
          (String) this.elevationModeBox.getSelectedItem());
    } catch (Exception exc) {
      ExceptionMonitor.add(exc);
    }
  }

  @Override
  public GenericObjectListener getListener() {
    return null;
  }

  @Override
  public boolean isPageValid() {
    return true;
  }

  @Override
  public void applyToSettings() {
    try {
      int index = this.elevationModeBox.getSelectedIndex();
      this.settings.datumSource = DelayTimeSettings2.DatumSource.values()[index];
      this.settings.datumColumn = this.columnBox.getSelectedItem().toString();
      this.settings.value = Tools_Widget.extractDouble(this.valueField, 200.0, 10.0, 999999.0);
      this.settings.elevation = Tools_Widget.extractDouble(this.elevationField, 200.0,
          -999999.0, 999999.0);
      this.settings.minDepth = Tools_Widget.extractDouble(this.minDepthField, 0.0, 0.0,
          999999.0);
      this.settings.fixedDepth = Tools_Widget.extractDouble(this.fixedDepthField, 0.0,
          -999999.0, 999999.0);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void loadFromSettings() {
    try {
      firstTable.setModel(new TableModelAdapter(this.settings.firstTableData));
      this.secondTable.setModel(new TableModelAdapter(this.settings.secondTableData));
      
      ArrayList<String> columnList = ColumnNames.getColumns(strings[2]);
      Collections.sort(columnList);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  private static final String[] strings;
  // decodes the string table, stored in two parts with a key each
  static {
    String[] strs = new String[14];
    int strsIndex = 0;
    String strs2 = "";
    int strs2Length = strs2.length();
    char c = '\u0014';
    char c2 = 'h';
    boolean secondPart = false;
    for (int i = 0;;) {
      char[] cs = strs2.substring(i, i + c).toCharArray();
      for (int j = 0; j < cs.length; j++) {
        cs[j] ^= c2;
        switch (j % 7) {
        case 0:
          cs[j] ^= 1;
          break;
        case 1:
          cs[j] ^= 12;
          break;
        case 2:
          cs[j] ^= 14;
          break;
        case 3:
          cs[j] ^= 54;
          break;
        case 4:
          cs[j] ^= 40;
          break;
        case 5:
          cs[j] ^= 84;
          break;
        default:
          cs[j] ^= 65;
        }
      }
      strs[strsIndex++] = new String(cs).intern();
      i += c;
      if (i < strs2Length) {
        c = strs2.charAt(i);
        i++;
      } else if (!secondPart) {
        strs2 = "";
        strs2Length = strs2.length();
        c = '\u0010';
        i = 0;
        c2 = '\u0006';
        secondPart = true;
      } else {
        strings = strs;
        break;
      }
    }
  }

}
