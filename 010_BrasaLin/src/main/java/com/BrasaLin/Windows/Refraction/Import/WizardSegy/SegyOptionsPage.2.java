/*
 * Builds the wizard page that collects the import options a SEG-Y file does not hold itself: a
 * statics control, a labeled selector, an options panel, and a grid with a checkbox, a velocity
 * field, a six-entry type combo and a count field. The constructor creates and lays out these
 * widgets, and its labels come from a string table decoded once when the class loads. validatePage
 * depends only on the statics control, and applyToSettings copies every widget's value into the
 * SegyImportSettings object passed to the constructor, which the page shares with its caller.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Refraction.ControlFlags;
import com.BrasaLin.Windows.Shared.LabeledSelectorPanel;
import com.BrasaLin.Windows.Shared.OptionsPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SegyOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
//
// Page that gathers all data required beyond what is included in the file
//
{
//
//============================================================================
//
// Constants
//
  private static final String[] strings;

  /**
   * Fills the 16-entry table by reading a length character, skipping it, then decoding that many
   * following characters into one entry, repeating until the packed text runs out.
   */
  static
  {
  // Decode the string table

    String[] table = new String[16];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0011';
    int position = -1;
    // The first pass uses pass -1 and the default branch, so running out of text there switches to
    // a second packed source with its own chunk length and seed; pass 0 then ends the whole loop
    // at its end instead.
    decode: while (true)
       {
       int seed = 27;
       position++;
       String chunk = packed.substring(position, position + chunkLength);
       int pass = -1;
       while (true)
          {
          int currentPass = pass;
          char[] chars = chunk.toCharArray();
          int charCount = chars.length;
          int currentSeed = seed;
          int index = 0;
          while (true)
             {
             // A chunk is complete once every character has been transformed; the interned result
             // is stored at the next free table slot.
             if (charCount <= index)
                {
                String decoded = new String(chars).intern();
                switch (currentPass)
                   {
                   case 0:
                      table[count++] = decoded;
                      if ((position += chunkLength) < packedLength)
                         {
                         chunkLength = packed.charAt(position);
                         break;
                         }
                      break decode;
                   default:
                      table[count++] = decoded;
                      if ((position += chunkLength) < packedLength)
                         {
                         chunkLength = packed.charAt(position);
                         continue decode;
                         }
                      packed = "";
                      packedLength = "".length();
                      chunkLength = '\u001e';
                      position = -1;
                      break;
                   }
                // The second source is decoded with a different seed, so its entries cannot share
                // the first source's key.
                seed = 120;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
                break;
                }
             int mask;
             switch (index % 7)
                {
                case 0:
                   mask = 37;
                   break;
                case 1:
                   mask = 9;
                   break;
                case 2:
                   mask = 4;
                   break;
                case 3:
                   mask = 93;
                   break;
                case 4:
                   mask = 57;
                   break;
                case 5:
                   mask = 16;
                   break;
                default:
                   mask = 95;
                   break;
                }
             // Each character is XORed with the seed combined with a mask that cycles every seven
             // positions, so decoding the same text twice restores the input.
             chars[index] = (char) (chars[index] ^ (currentSeed ^ mask));
             index++;
             }
          }
       }
    strings = table;
  }
//
//----------------------------------------------------------------------------
//
// Component references
//
  protected ControlFlags staticsSelector;
  protected LabeledSelectorPanel pathSelector;
  protected OptionsPanel valueSelector;
//
  protected JCheckBox useCheckBox;
  protected JTextField velocityField;
  protected JComboBox<String> typeCombo;
  protected JTextField countField;
//
  protected SegyImportSettings settings;
//
//============================================================================
//                                PUBLIC METHODS
//============================================================================
//
// Constructor
//
public SegyOptionsPage (SegyImportSettings settings)
  {
// Set up the components the page uses

  super (Direction.Vertical, 3, null);

  // All widgets are created before the try block, so the fields are non-null even if the layout
  // code below fails and is only logged.
  staticsSelector = new ControlFlags (3, ControlFlags.Counter.Statics);
  pathSelector = new LabeledSelectorPanel (3, strings[0]);
  valueSelector = new OptionsPanel (3);

  useCheckBox = new JCheckBox (strings[13]);
  velocityField = new JTextField (strings[8]);
  typeCombo = new JComboBox<String> ();
  countField = new JTextField (strings[10]);

try
  {
// Lay out the page

  this.settings = settings;

  addComponent (staticsSelector, 0);
  addComponent (pathSelector, 0);
  addComponent (valueSelector, 0);

  useCheckBox.setSelected (false);

  // The grid's rows are placed by the running ycrd counter, one label, editor and trailing label
  // per row, from row 0 through row 3.
  GridLayoutWidget propertiesBox = createGridLayoutWidget (0, strings[3], 0);

  int ycrd = 0;

  propertiesBox.addSimple (ycrd ++, new JLabel (" "), useCheckBox, new JLabel (" "));
  propertiesBox.addSimple (ycrd ++, new JLabel (strings[7]), velocityField, new JLabel (" "));
  propertiesBox.addSimple (ycrd ++, new JLabel (strings[2]), typeCombo, new JLabel (strings[6]));
  propertiesBox.addSimple (ycrd ++, new JLabel (strings[11]), countField, new JLabel (strings[15], JLabel.LEFT));

  // The order of these six entries fixes the number stored by applyToSettings, since it uses the
  // selected position and not the text.
  typeCombo.addItem (strings[5]);
  typeCombo.addItem (strings[1]);
  typeCombo.addItem (strings[12]);
  typeCombo.addItem (strings[14]);
  typeCombo.addItem (strings[4]);
  typeCombo.addItem (strings[9]);

  addStretch (10);

  // Changes reported by pathSelector reach handleGenericObjectListener, which currently does
  // nothing with them.
  pathSelector.getListener ().addListener (this);
  }

catch (Exception error) {ExceptionMonitor.add (error);}
  } // public SegyOptionsPage (SegyImportSettings settings)
//
@Override
public void onShown ()
  {}
//
@Override
public GenericObjectListener getChangeListener ()
  {return null;}
//
//----------------------------------------------------------------------------
//
// Changes in the path selector need no action
//
public void handleGenericObjectListener (Object origin, Object data) {}
//
//----------------------------------------------------------------------------
//
// Pass actions on as a change notification
//
@Override
public void actionPerformed (ActionEvent event)
  {
try
  {
  // Both action events and selector changes end in the same handler, so any reaction added there
  // covers both.
  handleGenericObjectListener (null, null);
  }

catch (Exception error) {ExceptionMonitor.add (error);}
  } // public void actionPerformed (ActionEvent event)
//
//----------------------------------------------------------------------------
//
// Return TRUE if this page is configured properly
//
@Override
public boolean validatePage ()
{
// Only the statics control decides whether the wizard may proceed; the text fields are not checked
// here.
try
  {return (staticsSelector.isValid());}

catch (Exception error) {ExceptionMonitor.add (error); return (false);}
} // public boolean validatePage ()
//
@Override
public void applyToSettings ()
  {
// Group everything into a settings object

try
  {
  // Each selector's value goes to a different settings field, so swapping these lines silently
  // changes which value the import uses.
  settings.description = pathSelector.getValue ();
  settings.inputPath = staticsSelector.getValue ();
  settings.outputPath = valueSelector.getValue ();
  // The velocity is parsed from the text field via Tools_Widget with the three numbers passed
  // alongside it, then narrowed from double to float.
  settings.velocity = (float) Tools_Widget.extractDouble (velocityField, 25.0, 10.0, 200.0);
  settings.applyGain = useCheckBox.isSelected ();
  // Shifts the zero-based combo position to a one-based index, so the first entry gives 1 and the
  // sixth gives 6; with no selection getSelectedIndex returns -1, which yields 0.
  settings.sourceIndex = 1 + typeCombo.getSelectedIndex ();
  // The count is parsed as an integer via Tools_Widget, with the three numbers passed alongside
  // the field.
  settings.receiverIndex = Tools_Widget.extractInteger (countField, 0, 0, 100000);
  }

catch (Exception error) {ExceptionMonitor.add (error);}
  } // public void applyToSettings ()
//
//----------------------------------------------------------------------------
//
// Nothing to refresh on this page
//
@Override
public void refreshStatus ()
  {
  }
//
} // public class SegyOptionsPage extends LinearLayoutWidget implements WizardPage, ActionListener, GenericObjectListener.Listener
