/*
 * Builds a wizard page of import options and copies what the user entered into the shared
 * ImportSettings object when the wizard calls commit. The constructor stacks three input widgets,
 * then a four-row grid holding a check box, two text fields and a six-entry combo box. isPageValid
 * passes only when the LocalizedStrings widget reports valid input. commit reads every control
 * once and turns the text fields and the combo index into numbers. The label strings come from a
 * static array that obf builds when the class loads, before any instance field that reads it is
 * initialized.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.LocalizedStrings;
import com.BrasaLin.Windows.Shared.OptionWidget;
import com.BrasaLin.Windows.Shared.TextInputWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ImportOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
{
  /**
   * Shared settings object passed in by the constructor; only commit writes to it, so nothing
   * reaches it until the wizard calls commit.
   */
  protected ImportSettings settings;
  protected LocalizedStrings refractionWidget = new LocalizedStrings(3, LocalizedStrings.Mode.Statics);
  protected TextInputWidget inputWidget = new TextInputWidget(3, labels[4]);
  protected OptionWidget optionWidget = new OptionWidget(3);
  protected JCheckBox flagCheckBox = new JCheckBox(labels[11]);
  protected JTextField valueField = new JTextField(labels[3]);
  protected JComboBox<String> modeCombo = new JComboBox<String>();
  protected JTextField countField = new JTextField(labels[6]);
  /**
   * Static, so it is filled when the class loads. That happens before the instance field
   * initializers above run, even though they appear earlier in the source and index into this
   * array.
   */
  private static final String[] labels = obf();

  public void handleGenericObjectListener(Object sender, Object data)
  {
  }

  @Override
  public void actionPerformed(ActionEvent arg0)
  {
    // Passes an action event to the generic handler with no sender or data; any exception goes to
    // ExceptionMonitor instead of being thrown back to the caller.
    try { handleGenericObjectListener(null, null); }
    catch (Exception e) { ExceptionMonitor.add(e); }
  }
  
  @Override
  public void onPageShown()
  {
  }

  @Override
  public GenericObjectListener getListener(){
      return null;
  }
  
  public ImportOptionsPage(ImportSettings settings)
  {
    super(Direction.Vertical, 3, null);
    
    try
    {
      this.settings = settings;
      
      // The three widgets are placed in this order above the grid, since the page lays its
      // components out top to bottom.
      addComponent(refractionWidget, 0);
      addComponent(inputWidget, 0);
      addComponent(optionWidget, 0);

      // Starts unticked, so useFilter is committed as false unless the user ticks the box.
      flagCheckBox.setSelected(false);

      GridLayoutWidget grid = createGridLayoutWidget(0, labels[1], 0);
      // Row counter; each addSimple call takes the next row, so the rows appear in the order
      // written here, 0 through 3.
      int i = 0;

      grid.addSimple(i++, new JLabel(" "), flagCheckBox, new JLabel(" "));
      grid.addSimple(i++, new JLabel(labels[2]), valueField, new JLabel(" "));
      grid.addSimple(i++, new JLabel(labels[13]), modeCombo, new JLabel(labels[10]));
      grid.addSimple(i++, new JLabel(labels[7]), countField, new JLabel(labels[8], JLabel.LEFT));

      // Item order matters: commit stores 1 plus the selected index, so inserting or reordering
      // entries changes the stored sortOrder values.
      modeCombo.addItem(labels[5]);
      modeCombo.addItem(labels[0]);
      modeCombo.addItem(labels[12]);
      modeCombo.addItem(labels[14]);
      modeCombo.addItem(labels[9]);
      modeCombo.addItem(labels[15]);

      addStretch(10);
      
      // Changes in inputWidget are delivered to this page's handleGenericObjectListener.
      inputWidget.getChangeListener().addListener(this);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean isPageValid()
  {
    try
    {
      // Only the LocalizedStrings widget decides validity; the other controls are not checked
      // here.
      return refractionWidget.hasValidInput();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
    
    // Reached only when hasValidInput throws, so a failure counts as an invalid page.
    return false;
  }

  @Override
  public void commit()
  {
    try
    {
      // Each assignment reads one control. If one throws, the catch skips the rest, and the
      // remaining settings keep their previous values.
      settings.notes = inputWidget.getValue();
      settings.title = refractionWidget.getValue();
      settings.description = optionWidget.getValue();

      // The field text is converted by Tools_Widget.extractDouble, which also receives 25, 10 and
      // 200, and the result is narrowed to float.
      settings.filterLow = (float)Tools_Widget.extractDouble(valueField, 25, 10, 200);
      settings.useFilter = flagCheckBox.isSelected();
      // Maps the combo's zero-based index to a one-based value: the first item gives 1, the sixth
      // gives 6, and no selection (index -1) gives 0.
      settings.sortOrder = 1 + modeCombo.getSelectedIndex();

      settings.pickMode = Tools_Widget.extractInteger(countField, 0, 0, 100000);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  @Override
  public void refresh()
  {
  }

    /**
     * Builds the label array from stored data in two passes that use different keys. Each
     * character of a chunk is XORed with the key combined with a mask chosen by its position
     * modulo 7. The character after each chunk gives the length of the next chunk.
     */
    private static String[] obf(){
        String[] result = new String[16];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 29;
        int pos = -1;
        outer:
        while (true) {
            int key = 117;
            ++pos;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                final int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        break;
                    }
                    final char current = chars[index];
                    int mask = 0;
                    switch (index % 7) {
                        case 0: {
                            mask = 44;
                            break;
                        }
                        case 1: {
                            mask = 98;
                            break;
                        }
                        case 2: {
                            mask = 4;
                            break;
                        }
                        case 3: {
                            mask = 109;
                            break;
                        }
                        case 4: {
                            mask = 102;
                            break;
                        }
                        case 5: {
                            mask = 37;
                            break;
                        }
                        default: {
                            mask = 64;
                            break;
                        }
                    }
                    // XOR with the same key^mask value is its own inverse, so applying it twice
                    // restores the input character.
                    chars[index] = (char)(current ^ (key ^ mask));
                    ++index;
                }
                // intern returns the pooled copy, so equal labels share one String instance.
                final String decoded = new String(chars).intern();
                switch (stage) {
                    case 0: {
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        // The second pass ends the method; the array holds the strings of both
                        // passes in the order they were produced.
                        return result;
                    }
                    default: {
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        // First pass finished: reload the data and reset length and position, then
                        // fall through to switch to key 61 and stage 0 for the second pass.
                        data = "";
                        dataLength = data.length();
                        chunkLength = 30;
                        pos = -1;
                        break;
                    }
                }
                key = 61;
                ++pos;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
