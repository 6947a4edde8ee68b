/*
 * Provides the wizard page that collects the parameters for a delay-time calculation over
 * settings.data, which it shows in a table. A method combo lists the DelayMethod descriptions in
 * enum order. itemStateChanged shows the card panel stored under the selected description, and
 * saveSettings maps the selected index back through DelayMethod.values(). The override checkbox
 * moves values between its two fields and settings, with overrideApplied recording whether the
 * fields currently hold settings values. refresh and reloadData rebuild the table model, and
 * refresh also rebuilds the refractor count choices from settings.maxCount.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;

public class DelayTimeParametersPage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {

    protected DelayTimeSettings settings;

    protected JComboBox<String> methodCombo;
    protected JPanel cardPanel;
    protected CardLayout cardLayout;

    protected GridLayoutWidget columnPanel;
    protected JComboBox<String> columnCombo;
    protected JButton reloadButton;

    protected GridLayoutWidget surfacePanel;
    protected JTextField surfaceSpacingField;
    protected JTextField surfaceOffsetField;

    protected GridLayoutWidget refractorPanel;
    protected JComboBox<String> countCombo;
    protected JCheckBox overrideCheck;
    protected JTextField overrideDepthField;
    protected JTextField overrideVelocityField;
    /**
     * True while the override fields display values copied from settings; the next checkbox toggle
     * reads the fields back into settings before changing them.
     */
    protected boolean overrideApplied;

    protected LinearLayoutWidget fixedDepthPanel;
    protected JTextField fixedDepthField;

    protected LinearLayoutWidget fixedElevationPanel;
    protected JTextField fixedElevationField;

    protected JTable dataTable;


      public DelayTimeParametersPage(DelayTimeSettings settings) {
          super(LinearLayoutWidget.Direction.Vertical, 3, null);

          // Fetched from DelayTimeWizardPage; whether it is null steers several loops in this
          // class.
          String[] sharedStrings = DelayTimeWizardPage.getSharedStrings();
          
          //init fields
          cardPanel = new JPanel();
          cardLayout = new CardLayout();
          columnCombo = new JComboBox<String>();
          // These initial objects keep the fields non-null if a later step throws; fixedDepthField
          // and fixedElevationField are replaced by createSubTextField further down.
          reloadButton = new JButton(strings[13]);
          surfaceSpacingField = new JTextField(strings[12]);
          surfaceOffsetField = new JTextField(strings[4]);
          countCombo = new JComboBox<String>();
          overrideCheck = new JCheckBox(strings[8]);
          overrideDepthField = new JTextField(strings[2]);
          overrideVelocityField = new JTextField(strings[0]);
          overrideApplied = false; 
          fixedDepthField = new JTextField(strings[1]);
          fixedElevationField = new JTextField(strings[14]);
          dataTable = new JTable();

          try {
              this.settings = settings;

              
              //add static text
              this.addComponent(new JLabel(strings[15]), 0);

              //create/display data table
              dataTable.setShowGrid(true);
              dataTable.setGridColor(Color.LIGHT_GRAY);
              // The table shows settings.data through TableModelAdapter; refresh and reloadData
              // install a new adapter so later changes to the data appear.
              dataTable.setModel(new TableModelAdapter(this.settings.data));
              this.addComponent(new JScrollPane(dataTable), 11);

              //init card layout
              cardPanel.setLayout(cardLayout);

              
              //create surface panel
              surfacePanel = new GridLayoutWidget(0, null);
              int ndx = 0;
              surfacePanel.addSimple(ndx++, new JLabel(strings[17]), surfaceSpacingField);
              surfacePanel.addSimple(ndx++, new JLabel(strings[11]), surfaceOffsetField);
              // An empty label given weights 5.0 takes up the leftover grid space below the rows.
              surfacePanel.addComponent(new JLabel(""), ndx, 0, 5.0, 5.0);

              //create refractor surface panel
              refractorPanel = new GridLayoutWidget(0, null);

              fixedDepthPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
              fixedElevationPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

              // The field returned here replaces the one built earlier, so only this one is shown
              // and read by saveSettings.
              fixedDepthField = fixedDepthPanel.createSubTextField(strings[10], strings[7], null);
                      
              fixedDepthPanel.addStretch(10);

              fixedElevationField = fixedElevationPanel.createSubTextField(strings[5], "", null);

              fixedElevationPanel.addStretch(10);

              ndx = 0;
              refractorPanel.addSimple(ndx++, new JLabel(" "), overrideCheck);
              refractorPanel.addSimple(ndx++, new JLabel(strings[16]), overrideDepthField);
              refractorPanel.addSimple(ndx++, new JLabel(strings[18]), overrideVelocityField);
              refractorPanel.addComponent(new JLabel(""), ndx, 0, 5.0, 5.0);

              overrideCheck.setSelected(false);
              overrideCheck.addActionListener(this);
              // Override inputs are editable only while the checkbox is ticked, so both start
              // disabled.
              overrideDepthField.setEnabled(overrideCheck.isSelected());
              overrideVelocityField.setEnabled(overrideCheck.isSelected());

              
              //create database column panel
              columnPanel = new GridLayoutWidget(0, null);
              
              ndx = 0;
              columnPanel.addSimple(ndx++, new JLabel(strings[6]), columnCombo);
              // The reload button refills columnCombo from the project in actionPerformed.
              reloadButton.addActionListener(this);
              columnPanel.addComponent(reloadButton, ndx++, 1);
              columnPanel.addComponent(new JLabel(""), ndx, 0, 5.0, 5.0);

              RefractionProject project = RefractionProject.getInstance();
              // Column names come from the project's currently selected filter.
              ArrayList<String> columns = project.listNames(project.getSelectedFilter(), true);
              columnsLoaded: {
                  for(String columnName : columns) {
                      columnCombo.addItem(columnName);
                      if (sharedStrings != null) break columnsLoaded;
                  }

                  this.createGapLabel(10);
                  // This page is passed when the method combo is created; itemStateChanged shows
                  // the card named by the selected item.
                  methodCombo = this.createSubComboBox(strings[3], this);
              }
              // Descriptions are added in enum order, which lets saveSettings turn the combo index
              // straight back into a DelayMethod.
              for(DelayTimeSettings.DelayMethod method : DelayTimeSettings.DelayMethod.values()) {
                  methodCombo.addItem(method.Description);
                  if (sharedStrings != null) return;
              }

              methodCombo.setSelectedIndex(0);
              
              // Each card is stored under the same Description text the combo shows, so showing
              // the selected item by name finds the matching panel.
              cardPanel.add(fixedElevationPanel, DelayTimeSettings.DelayMethod.FixedElevation.Description);
              cardPanel.add(fixedDepthPanel, DelayTimeSettings.DelayMethod.FixedDepth.Description);
              cardPanel.add(refractorPanel, DelayTimeSettings.DelayMethod.RefractorSurface.Description);
              cardPanel.add(surfacePanel, DelayTimeSettings.DelayMethod.Surface.Description);
              cardPanel.add(columnPanel, DelayTimeSettings.DelayMethod.DatabaseColumn.Description);
              this.addComponent(cardPanel, 10);
              
              // Shows the card for the first method so the panel matches the initial selection
              // before any item event fires.
              cardLayout.show(cardPanel, (String) methodCombo.getSelectedItem());

              
          } catch (Exception e) {
              ExceptionMonitor.add(e);
          }
      }

      
      @Override
      public void actionPerformed(ActionEvent e) {
          String[] sharedStrings = DelayTimeWizardPage.getSharedStrings();
          
          try {
              // Reload clears the combo before refilling it so column names are not duplicated.
              if (e.getSource() == reloadButton) {
                  columnCombo.removeAllItems();
                  RefractionProject project = RefractionProject.getInstance();

                  for(String columnName : project.listNames(project.getSelectedFilter(), true)) {
                      columnCombo.addItem(columnName);
                      if (sharedStrings != null) break;
                  }                  
              } else if (e.getSource() == overrideCheck) {
                  // Field values are copied back to settings only while the fields hold settings
                  // values, so the table text placed there on untick is never parsed into
                  // settings.
                  if (overrideApplied) {
                      settings.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 100.0, 1.0, 999999.0);
                      settings.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 0.0, -9999.0, 999999.0);
                  }

                  boolean showValues = overrideCheck.isSelected();
                  // On untick, both fields get a table entry and overrideApplied is cleared;
                  // showValues is then reset to whether shared strings are present.
                  if (showValues == false) {
                      overrideDepthField.setText(strings[0]);
                      overrideVelocityField.setText(strings[0]);
                      overrideApplied = false;
                      showValues = sharedStrings != null;
                  }
                  // On tick the fields show the current settings, for example an overrideDepth of
                  // 100.0 appears as the text 100.0, and overrideApplied is set.
                  if (showValues) {
                      overrideDepthField.setText(Double.toString(settings.overrideDepth));
                      overrideVelocityField.setText(Double.toString(settings.overrideVelocity));
                      overrideApplied = true;
                  }                  

                  // Enabling follows the checkbox itself rather than showValues.
                  overrideDepthField.setEnabled(overrideCheck.isSelected());
                  overrideVelocityField.setEnabled(overrideCheck.isSelected());
              }
          } catch (Exception e2) {
              ExceptionMonitor.add(e2);
          }
      }

      @Override
      public void refresh() {
          String[] sharedStrings = DelayTimeWizardPage.getSharedStrings();
          try {
              dataTable.setModel(new TableModelAdapter(settings.data));

              // Cleared first so that repeated refreshes do not pile up entries.
              countCombo.removeAllItems();
              int count = 1;
              // Entries are numbered from 1. With no shared strings the loop continues, so a
              // maxCount of 3 gives three entries formatted with 1, 2 and 3; otherwise it breaks
              // after the first, and a maxCount below 1 gives none.
              while (count <= settings.maxCount) {
                  countCombo.addItem(String.format(strings[9], count++));
                  if (sharedStrings == null && sharedStrings == null) continue;
                  break;
              }
          } catch (Exception e) {
              ExceptionMonitor.add(e);
          }
      }


      @Override
      public void itemStateChanged(ItemEvent e) {
          try {
              // Shows the card whose name equals the selected description, matching the names used
              // when the cards were added.
              cardLayout.show(cardPanel, (String) methodCombo.getSelectedItem());
          } catch (Exception e2) {
              ExceptionMonitor.add(e2);
          }
      }


      @Override
      public GenericObjectListener getListener() {
          return null;
      }


      @Override
      public boolean isPageComplete() {
          // No checks are made here, so the wizard may always move past this page.
          return true;
      }


      @Override
      public void saveSettings() {
          try {
              // Each field is read in turn; an exception at any step is passed to
              // ExceptionMonitor, and the fields after it keep their previous settings values.
              int ndx = methodCombo.getSelectedIndex();
              settings.columnName = columnCombo.getSelectedItem().toString();
              settings.method = DelayTimeSettings.DelayMethod.values()[ndx];
              
              // Each numeric field is parsed with Tools_Widget.extractDouble, for example
              // fixedDepth with 200.0 and the bounds -999999.0 and 999999.0.
              settings.fixedDepth = Tools_Widget.extractDouble(fixedDepthField, 200.0, -999999.0, 999999.0);
              settings.fixedElevation = Tools_Widget.extractDouble(fixedElevationField, 0.0, -999999.0, 999999.0);
              // The count is stored 1-based: combo index 0 becomes count 1, matching the numbering
              // refresh uses.
              settings.count = countCombo.getSelectedIndex() + 1;
              settings.overrideEnabled = overrideCheck.isSelected();
              settings.overrideDepth = Tools_Widget.extractDouble(overrideDepthField, 100.0, 1.0, 999999.0);
              settings.overrideVelocity = Tools_Widget.extractDouble(overrideVelocityField, 0.0, 0.0, 999999.0);
              settings.surfaceSpacing = Tools_Widget.extractDouble(surfaceSpacingField, 100.0, 1.0, 999999.0);
              settings.surfaceOffset = Tools_Widget.extractDouble(surfaceOffsetField, 0.0, 0.0, 999999.0);
          } catch (Exception e) {
              ExceptionMonitor.add(e);
          }          
      }


      @Override
      public void reloadData() {
          try {
              // Rebuilds only the table model; the combos and text fields keep their current
              // contents.
              dataTable.setModel(new TableModelAdapter(settings.data));
          } catch (Exception e) {
              ExceptionMonitor.add(e);
          }
      }

      
      private static final String[] strings;


      // decodes the string table; each encoded block is a run of parts, each preceded by its length
      static {
          // Fills the 19-entry table: each character of a part is XORed with the block seed o
          // XORed with one of seven keys chosen by its position modulo 7; the character after each
          // part gives the next part's length, and once the first block is used up, a second block
          // with its own seed and first length is read before the table is published.
          String[] t = new String[19];
          int i = 0;
          String s = "";
          int n = s.length();
          char c = '\u0016';
          int p = -1;
          int o = 84;
          boolean lastBlock = false;
          while (true) {
            p++;
            String s2 = s.substring(p, p + c);
            char[] ca = s2.toCharArray();
            int y = ca.length;
            for (int x = 0; y > x; x++) {
              int r = 7;
              switch (x % r) {
                case 0: r = 'b'; break;
                case 1: r = '='; break;
                case 2: r = 'Y'; break;
                case 3: r = 0x3; break;
                case 4: r = 'Y'; break;
                case 5: r = '('; break;
                default: r = 'H'; break;
              }
              ca[x] = ((char) (ca[x] ^ (o ^ r)));
            }
            String s3 = new String(ca).intern();
            t[(i++)] = s3;
            p += c;
            if (p < n) {
              c = s.charAt(p);
              continue;
            }
            if (lastBlock) {
              strings = t;
              break;
            }
            s = "";
            n = s.length();
            c = '\r';
            p = -1;
            o = 11;
            lastBlock = true;
          }
      }

  }
