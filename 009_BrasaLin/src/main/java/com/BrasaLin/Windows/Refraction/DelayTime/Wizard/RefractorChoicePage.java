/*
 * A wizard page that shows explanatory labels and two mutually exclusive radio buttons, and copies
 * the chosen button into the refractor mode of a shared DelayTimeSettings object. The constructor
 * builds the layout from a string table that the static initializer fills once. loadSettings and
 * saveSettings move the choice between the buttons and the settings in either direction. Errors
 * while loading or saving go to ExceptionMonitor instead of propagating.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Shared.HtmlTextBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

/**
 * A wizard page which asks the user how refractors are used for delay times:
 * either always use the deepest refractor or just use the intermediate datum.
 */
public class RefractorChoicePage extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage
{
   protected DelayTimeSettings settings;
   /**
    * Grouping the two buttons lets Swing keep at most one of them selected, so saveSettings
    * assigns at most one mode.
    */
   protected javax.swing.ButtonGroup group = new javax.swing.ButtonGroup();
   protected JRadioButton alwaysDeepestButton;
   protected JRadioButton intermediateButton;

   public @Override void actionPerformed(ActionEvent e) {}
   public @Override void itemStateChanged(ItemEvent e) {}
   /**
    * Returns true unconditionally, whatever the button state.
    */
   public @Override boolean isComplete() { return true; }
   public @Override GenericObjectListener getListener() { return null; }

   public @Override void saveSettings()
   {
      try
      {
         // If neither button is selected, the existing refractorMode is left unchanged.
         if(alwaysDeepestButton.isSelected()) settings.refractorMode = DelayTimeSettings.Mode.AlwaysUseDeepestRefractor;
         if(intermediateButton.isSelected()) settings.refractorMode = DelayTimeSettings.Mode.JustUseIntermediateDatum;
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   public @Override void loadSettings()
   {
      try
      {
         // A mode that matches neither button leaves the current selection as it is, which the
         // constructor initialises to the deepest-refractor button.
         if(settings.refractorMode == DelayTimeSettings.Mode.AlwaysUseDeepestRefractor) alwaysDeepestButton.setSelected(true);
         if(settings.refractorMode == DelayTimeSettings.Mode.JustUseIntermediateDatum) intermediateButton.setSelected(true);
      }
      catch(Exception e)
      {
         ExceptionMonitor.add(e);
      }
   }

   /** Constructor. Creates a page to let the user choose how refractors are used for delay times. */
   public RefractorChoicePage(DelayTimeSettings settings)
   {
      super(LinearLayoutWidget.Direction.Vertical, 3, null);
      try
      {
         HtmlTextBuilder b = new HtmlTextBuilder();
         b.appendText(STRINGS[0]);
         b.appendText(STRINGS[1]);
         b.appendText(STRINGS[8]);
         addComponent(new JLabel(b.build()), 0);
         createGapLabel(10);

         b = new HtmlTextBuilder();
         b.appendText(STRINGS[3]);
         addComponent(new JLabel(b.build()), 0);
         createGapLabel(20);

         alwaysDeepestButton = new JRadioButton(STRINGS[6]);
         intermediateButton = new JRadioButton(STRINGS[5]);
         group.add(alwaysDeepestButton);
         group.add(intermediateButton);

         // This default choice shows until loadSettings applies a stored mode.
         alwaysDeepestButton.setSelected(true);
         addComponent(alwaysDeepestButton, 0);

         // The three entry pairs go into one HTML label placed directly under the
         // deepest-refractor button, so that text appears beneath that option.
         b = new HtmlTextBuilder();
         b.appendEntry(STRINGS[2],STRINGS[7]);
         b.appendEntry(STRINGS[13],STRINGS[11]);
         b.appendEntry(STRINGS[14],STRINGS[12]);
         addComponent(new JLabel(b.build()), 0);

         createGapLabel(20);

         addComponent(intermediateButton, 0);

         // This label is added right after the intermediate button, mirroring the layout used for
         // the first option.
         b = new HtmlTextBuilder();
         b.appendEntry(STRINGS[10],STRINGS[4]);
         b.appendEntry(STRINGS[9],STRINGS[12]);
         addComponent(new JLabel(b.build()), 0);

         addStretch(10);

         // Assigned only after every component has been built; if construction throws, the
         // exception is printed and settings remains null.
         this.settings = settings;
      }
      catch(Exception e)
      {
         e.printStackTrace();
      }
   }

   public @Override void createWigglePanel() { }

   private static final String[] STRINGS;

   static
   {
      // Both decoded blocks share one 15-slot table, and the second call starts writing at the
      // index returned by the first.
      String[] strings = new String[15];
      int count = decode("", '\u0019', 67, strings, 0);
      decode("", 'F', 45, strings, count);
      STRINGS = strings;
   }

   /**
    * Decodes a block of XOR-masked strings. Each string after the first is preceded
    * by a char holding its length. Returns the next free index in {@code out}.
    */
   private static int decode(String data, char firstLength, int key, String[] out, int index)
   {
      int length = firstLength;
      int pos = 0;
      while(true)
      {
         char[] chars = data.substring(pos, pos + length).toCharArray();
         for(int n = 0; n < chars.length; n++)
         {
            int mask;
            // The mask repeats every seven characters, so positions 0 and 7 both use 86.
            switch(n % 7)
            {
               case 0: mask = 86; break;
               case 1: mask = 81; break;
               case 2: mask = 32; break;
               case 3: mask = 58; break;
               case 4: mask = 94; break;
               case 5: mask = 119; break;
               default: mask = 42; break;
            }
            // Each char is XORed with key ^ mask; for example, with key 67 at position 0 that is
            // 67 ^ 86 = 21.
            chars[n] = (char) (chars[n] ^ (key ^ mask));
         }
         out[index++] = new String(chars).intern();
         pos += length;
         // Decoding stops once the read position reaches the end of data, returning the next free
         // slot so another block can continue filling the same array.
         if(pos >= data.length()) return index;
         // The char after each string gives the length of the next one, and pos then moves past
         // that length char.
         length = data.charAt(pos);
         pos++;
      }
   }
}//class
