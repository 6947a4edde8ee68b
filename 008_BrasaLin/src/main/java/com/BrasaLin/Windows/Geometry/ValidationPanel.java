/*
 * Builds a horizontal split pane whose left side holds a button, two radio groups and three grids
 * of labelled rows. Each row reports whether a key is present in one of the geometry model's
 * configuration tables. The constructor builds the layout first and then runs both validation
 * passes, because those passes read the radio selections and look up rows in the shared rows list.
 * Each pass turns the selected radio index into two flags and asks each of its rows to update
 * itself. A radio change or a button press reruns both passes, and most methods report exceptions
 * to ExceptionMonitor and return a fallback value instead of throwing.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.DataTableModel;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ValidationPanel extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{
  // Fields
  protected GeometryIndex model;

  // Controls
  protected JButton button;

  // Panels
  protected LinearLayoutWidget leftPanel;
  protected LinearLayoutWidget rightPanel;

  // Controls
  protected RadioGroupWidget firstCheck;
  protected RadioGroupWidget secondCheck;

  // Colors
  protected Color okColor = new Color(200, 255, 200);
  /**
   * Light red background for active rows whose key is missing from their table.
   */
  protected Color errorColor = new Color(255, 200, 200);
  /**
   * Background for rows that are switched off by the current radio selection.
   */
  protected Color neutralColor = Color.LIGHT_GRAY;

  // Lists
  protected ArrayList<ValidationRow> rows = new ArrayList<ValidationRow>();

  /**
   * Shared text table filled once by the static block below; findRow compares category and key
   * strings, so the index pairs used in addRows must match those used in the validate methods.
   */
  private static final String[] strings;

  // Decodes the string table
  static
  {
    // Holds 48 entries; the highest index read by this class is 46.
    String[] decoded = new String[48];
    int count = 0;
    String source = "";
    int sourceLength = source.length();
    int partLength = 11;
    int position = -1;
    int seed = 98;
    boolean secondSource = false;
    // Reads pieces from the source string. The first piece's length is given up front, and each
    // later piece's length is the character just before it, which the increment at the top of the
    // loop then skips.
    while (true)
    {
      position++;
      char[] chars = source.substring(position, position + partLength).toCharArray();
      for (int index = 0; index < chars.length; index++)
      {
        int mask;
        switch (index % 7)
        {
          case 0:
            mask = 40;
            break;
          case 1:
            mask = 71;
            break;
          case 2:
            mask = 10;
            break;
          case 3:
            mask = 117;
            break;
          case 4:
            mask = 6;
            break;
          case 5:
            mask = 105;
            break;
          default:
            mask = 30;
            break;
        }
        // Each character is XORed with the seed combined with one of seven masks, chosen by the
        // character's position modulo 7.
        chars[index] = (char) (chars[index] ^ (seed ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      position += partLength;
      if (position < sourceLength)
      {
        partLength = source.charAt(position);
        continue;
      }
      // Once the first source runs out, the loop switches to the second source with its own
      // starting length and seed, and stops after that one.
      if (secondSource) break;
      source = "";
      sourceLength = source.length();
      partLength = 4;
      position = -1;
      seed = 4;
      secondSource = true;
    }
    strings = decoded;
  }

  // Constructors
  public ValidationPanel(GeometryIndex model)
  {
    // Horizontal split, so the left and right panels sit side by side.
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      this.model = model;
      this.leftPanel = LinearLayoutWidget.vert(3, null);
      this.rightPanel = LinearLayoutWidget.vert(3, null);
      // Must run before the validate calls: those calls dereference firstCheck and secondCheck and
      // need rows to be registered, otherwise findRow returns null and the resulting exception
      // makes the pass return false.
      this.buildLayout();
      this.setLeftComponent(this.leftPanel);
      this.setRightComponent(this.rightPanel);
      this.validateFirstGroup();
      this.validateSecondGroup();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  // Supporting methods
  protected JComponent createSpacer(LinearLayoutWidget panel)
  {
    try
    {
      // Returns a vertical widget with no gap and a stretch weight of 10, or null if creation
      // fails.
      LinearLayoutWidget spacer = LinearLayoutWidget.vert(0, null);
      spacer.addStretch(10);
      return spacer;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  protected ValidationRow findRow(String category, String key)
  {
    // Fetched outside the try, so a failure here propagates to the caller instead of being
    // reported.
    RefractionProject[] handles = FieldEditorPanel.getHandles();
    try
    {
      for (ValidationRow row : this.rows)
      {
        // Both fields are compared case-insensitively and the first match wins, so a duplicate
        // category and key pair would hide any later row.
        if (row.category.equalsIgnoreCase(category) && row.key.equalsIgnoreCase(key)) return row;
        // Only the first row is searched while handles are set
        if (handles != null) break;
      }
      // Null when nothing matches; the validate methods call update directly on the result, so an
      // unknown pair throws, and that pass reports the exception and returns false.
      return null;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  protected void addFirstCheck()
  {
    try
    {
      // A four-option group; validateFirstGroup only distinguishes index 0, index 1 and everything
      // else.
      this.firstCheck = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[15], strings[37], strings[42], strings[5]);
      // Selection changes call handleGenericObjectListener, which revalidates both groups.
      this.firstCheck.getSelectionListener().addListener(this);
      this.leftPanel.addComponent(this.firstCheck, 0);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void addSecondCheck()
  {
    try
    {
      this.secondCheck = new RadioGroupWidget(LinearLayoutWidget.Direction.Vertical, strings[4], strings[16], strings[44], strings[5]);
      this.secondCheck.getSelectionListener().addListener(this);
      this.leftPanel.addComponent(this.secondCheck, 0);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void addRows()
  {
    try
    {
      // Each row keeps the table it was built with, and update later searches only that table.
      DataTableModel firstConfiguration = this.model.getConfiguration(GeometryIndex.FIRST_CONFIGURATION);
      DataTableModel secondConfiguration = this.model.getConfiguration(GeometryIndex.SECOND_CONFIGURATION);
      DataTableModel thirdConfiguration = this.model.getConfiguration(GeometryIndex.THIRD_CONFIGURATION);

      GridLayoutWidget grid;
      int row;
      grid = this.leftPanel.createGridLayoutWidget(0, strings[20], 0);
      row = 0;
      // Header at grid row 0, with a blank first cell over the key labels, so data rows start at
      // grid row 1.
      grid.addSimple(row++, new JLabel(" "), new JLabel(strings[31], 0), new JLabel(strings[12], 0));
      // Each constructor places its labels in the grid and appends itself to this.rows; that list
      // registration is what findRow searches.
      ValidationRow validationRow = new ValidationRow(secondConfiguration, strings[10], strings[27], grid, row++, this.rows);
      validationRow = new ValidationRow(secondConfiguration, strings[10], strings[5], grid, row++, this.rows);
      validationRow = new ValidationRow(secondConfiguration, strings[10], strings[45], grid, row++, this.rows);

      grid = this.leftPanel.createGridLayoutWidget(0, strings[2], 0);
      row = 0;
      grid.addSimple(row++, new JLabel(" "), new JLabel(strings[13], 0), new JLabel(strings[21], 0));
      validationRow = new ValidationRow(thirdConfiguration, strings[43], strings[27], grid, row++, this.rows);
      validationRow = new ValidationRow(thirdConfiguration, strings[43], strings[5], grid, row++, this.rows);
      validationRow = new ValidationRow(thirdConfiguration, strings[43], strings[45], grid, row++, this.rows);

      grid = this.leftPanel.createGridLayoutWidget(0, strings[40], 0);
      row = 0;
      grid.addSimple(row++, new JLabel(" "), new JLabel(strings[13], 0), new JLabel(strings[21], 0));
      // This grid holds 11 rows that all read the first configuration; validateFirstGroup checks
      // four of them (keys 24, 46, 41, 23) and validateSecondGroup the other seven.
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[46], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[41], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[24], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[23], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[14], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[39], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[17], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[1], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[8], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[32], grid, row++, this.rows);
      validationRow = new ValidationRow(firstConfiguration, strings[22], strings[7], grid, row++, this.rows);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected boolean validateSecondGroup()
  {
    try
    {
      int count = 0;

      // Index 0 sets both flags, index 1 sets only vertical, and index 2 or 3 clears both, so rows
      // gated by those flags show as neutral and pass.
      boolean radial = this.secondCheck.getSelectedIndex() == 0;
      boolean vertical = false;
      if (this.secondCheck.getSelectedIndex() == 0 || this.secondCheck.getSelectedIndex() == 1) vertical = true;

      // Rows passed true are checked whatever the selection; count is the number of active rows
      // whose key is absent.
      if(!this.findRow(strings[43], strings[5]).update(true)) count++;
      if(!this.findRow(strings[43], strings[27]).update(vertical)) count++;
      if(!this.findRow(strings[43], strings[45]).update(radial)) count++;
      if(!this.findRow(strings[22], strings[14]).update(vertical)) count++;
      if(!this.findRow(strings[22], strings[1]).update(radial)) count++;
      if(!this.findRow(strings[22], strings[39]).update(true)) count++;
      if(!this.findRow(strings[22], strings[17]).update(true)) count++;
      if(!this.findRow(strings[22], strings[8]).update(true)) count++;
      if(!this.findRow(strings[22], strings[32]).update(true)) count++;
      if(!this.findRow(strings[22], strings[7]).update(true)) count++;
      // True only when every active row found its key, or when the pass had no active failures.
      return count == 0;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
    }
  }

  protected boolean validateFirstGroup()
  {
    try
    {
      int count = 0;

      // Same mapping as the second group: index 0 gives radial and vertical, index 1 gives
      // vertical only, and the other indexes give neither.
      boolean radial = this.firstCheck.getSelectedIndex() == 0;
      boolean vertical = false;
      if (this.firstCheck.getSelectedIndex() == 0 || this.firstCheck.getSelectedIndex() == 1) vertical = true;

      // Covers the three rows of the strings[10] grid plus four rows of the strings[22] grid.
      if(!this.findRow(strings[10], strings[5]).update(true)) count++;
      if(!this.findRow(strings[10], strings[27]).update(vertical)) count++;
      if(!this.findRow(strings[10], strings[45]).update(radial)) count++;
      if(!this.findRow(strings[22], strings[24]).update(true)) count++;
      if(!this.findRow(strings[22], strings[46]).update(true)) count++;
      if(!this.findRow(strings[22], strings[41]).update(vertical)) count++;
      if(!this.findRow(strings[22], strings[23]).update(radial)) count++;
      return count == 0;
      }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
    }
  }

  protected void buildLayout()
  {
    try
    {
      // The button's clicks arrive at actionPerformed.
      this.button = this.leftPanel.createButton(strings[38], this, 0);
      addFirstCheck();
      addSecondCheck();
      addRows();
      // Trailing stretch below the grids.
      this.leftPanel.addStretch(11);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected JComponent createSplitPane()
  {
    try
    {
      // Returns a new vertical split pane with no components, or null if creation fails.
      JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
      return split;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  // Event processing
  public void handleGenericObjectListener(Object source, Object args)
  {
    try
    {
      // Fires when either radio group changes, yet reruns both passes, so every row reflects the
      // current pair of selections.
      this.validateFirstGroup();
      this.validateSecondGroup();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // A manual rerun that picks up any table contents changed since the last pass.
      this.validateFirstGroup();
      this.validateSecondGroup();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  // Supporting classes
  protected class ValidationRow
  {
    /**
     * Table searched with contains(key) when the row is active.
     */
    public DataTableModel device;
    public JLabel statusLabel;
    public JLabel valueLabel;
    public String category;
    public String key;

    /**
     * This row class has its own four-entry text table; update uses entries 0 to 3 for the status
     * and value texts.
     */
    private static final String[] strings;

    // Decodes the string table
    static
    {
      // Same piece-and-XOR scheme as the outer table, but with its own lengths, seeds and masks.
      String[] decoded = new String[4];
      int count = 0;
      String source = "";
      int sourceLength = source.length();
      int partLength = 3;
      int position = -1;
      int seed = 48;
      boolean secondSource = false;
      while (true)
      {
        position++;
        char[] chars = source.substring(position, position + partLength).toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 84;
              break;
            case 1:
              mask = 101;
              break;
            case 2:
              mask = 38;
              break;
            case 3:
              mask = 16;
              break;
            case 4:
              mask = 104;
              break;
            case 5:
              mask = 81;
              break;
            default:
              mask = 19;
              break;
          }
          chars[index] = (char) (chars[index] ^ (seed ^ mask));
        }
        decoded[count++] = new String(chars).intern();
        position += partLength;
        if (position < sourceLength)
        {
          partLength = source.charAt(position);
          continue;
        }
        if (secondSource) break;
        source = "";
        sourceLength = source.length();
        partLength = 2;
        position = -1;
        seed = 57;
        secondSource = true;
      }
      strings = decoded;
    }

    public ValidationRow(DataTableModel device, String category, String key, GridLayoutWidget grid, int row, ArrayList<ValidationRow> rows)
    {
      RefractionProject[] handles = FieldEditorPanel.getHandles();
      this.device = device;
      this.category = category;
      this.key = key;
      // Alignment 0 is SwingConstants.CENTER; both labels start empty until the first update.
      this.statusLabel = new JLabel("", 0);
      this.valueLabel = new JLabel("", 0);
      // JLabel is transparent by default, so without this the colours set in update would not be
      // painted.
      this.valueLabel.setOpaque(true);
      // Alignment 4 is SwingConstants.RIGHT, which right-aligns the key text against the status
      // column.
      JLabel label = new JLabel(this.key, 4);
      grid.addSimple(row, label, this.statusLabel, this.valueLabel);
      // Adding the row to the shared list makes it reachable by findRow.
      rows.add(this);
      if (handles != null)
      {
        RefractionProject.setHandles(new RefractionProject[4]);
      }
    }

    public boolean update(boolean isActive)
    {
      try
      {
        // An inactive row clears its value, turns gray and returns true, so it never counts as a
        // failure.
        if (!isActive)
        {
          this.statusLabel.setText(strings[2]);
          this.valueLabel.setText("");
          this.valueLabel.setBackground(ValidationPanel.this.neutralColor);
          return true;
        }
        this.statusLabel.setText(strings[0]);

        // An active row turns green and returns true when its key is present; otherwise it turns
        // red and returns false.
        if (this.device.contains(this.key))
        {
          this.valueLabel.setText(strings[3]);
          this.valueLabel.setBackground(ValidationPanel.this.okColor);
          return true;
        }
        this.valueLabel.setText(strings[1]);
        this.valueLabel.setBackground(ValidationPanel.this.errorColor);
        return false;
      }
      catch (Exception ex)
      {
        // An exception counts as a failure in the caller's tally.
        ExceptionMonitor.add(ex);
        return false;
      }
    }
  }
}
