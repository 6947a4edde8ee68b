/*
 * Builds a vertical options panel with an enable checkbox and a grid of type, name, threshold and
 * scale controls, and loads their starting values from a ParameterTree. Pressing Enter in a text
 * field, clicking the checkbox or changing a combo runs saveAndNotify, which writes every control
 * back into that same tree and then broadcasts through changeBroadcaster. Choosing a type reloads
 * the name list, either from the project's trace table columns or from the setup's names for that
 * type. Labels, defaults and parameter keys all come from the stringTable that the static
 * initializer fills.
 */
package com.BrasaLin.Windows.Ensemble;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class EnsembleOptionsWidget extends LinearLayoutWidget
   implements ActionListener, GenericObjectListener.Listener
{
   public GenericObjectListener getChangeBroadcaster() { return changeBroadcaster; }
   /**
    * Listeners registered here are called after each save, with this widget as the source and a
    * null payload.
    */
   protected GenericObjectListener changeBroadcaster = new GenericObjectListener();

   protected JTextField    thresholdField = new JTextField("");
   protected JTextField    scaleField = new JTextField("");

   protected ComboStringListWrapper    typeCombo = new ComboStringListWrapper(stringTable[10]);
   protected ComboStringListWrapper    nameCombo = new ComboStringListWrapper(stringTable[17]);
   protected JButton                   refreshButton = new JButton(stringTable[12]);

   protected JCheckBox    enabledBox;

   /**
    * Kept as passed in and written by every save, so the caller's own tree receives the values.
    */
   protected ParameterTree parameters;

   public EnsembleOptionsWidget(int marginBorderSize, String title, ParameterTree parameters)
   {
      super(Direction.Vertical, marginBorderSize, title);

      // Read before the try block. A non-null value makes the name list come from the setup, even
      // for the type whose list otherwise comes from the trace table.
      String sessionText = EnsembleSession.getSessionText();

      try
      {
         // If this or any later step throws, the rest of the constructor is skipped and the
         // exception is only reported. Fields assigned further down, such as parameters and
         // enabledBox, may then remain null.
         RefractionProject project = RefractionProject.getInstance();

         this.parameters = parameters;

         enabledBox = new JCheckBox(stringTable[21]);
         // Index 0 places the checkbox ahead of the options grid in the vertical layout.
         addComponent(enabledBox, 0);

         GridLayoutWidget optionsWidget = createGridLayoutWidget(marginBorderSize, 0);

         // Each addSimple call uses row and then increments it, so the five label/control pairs
         // land on rows 0 to 4 in the order written.
         int row=0;

         optionsWidget.addSimple(row++, new JLabel(stringTable[1]), typeCombo);
         optionsWidget.addSimple(row++, new JLabel(stringTable[15]), nameCombo);
         optionsWidget.addSimple(row++, new JLabel(stringTable[24]), thresholdField);
         optionsWidget.addSimple(row++, new JLabel(stringTable[14]), scaleField);
         optionsWidget.addSimple(row++, new JLabel(" "), refreshButton);

         Tools_FontChanger.changeSizeOfFont(this,-2, null, true);

         typeCombo.listener().addListener(this);
         nameCombo.listener().addListener(this);

         // A JTextField fires its action event when Enter is pressed, not on each keystroke, and
         // the setText calls below fire none.
         thresholdField.addActionListener(this);
         scaleField.addActionListener(this);

         enabledBox.addActionListener(this);

         ArrayList<String> types = new ArrayList<String>();
         types.add(stringTable[23]);
         types.add(stringTable[22]);
         types.add(stringTable[19]);

         typeCombo.setStringArray(types);

         // The stored type, with stringTable[5] as the fallback, sets the initial selection. The
         // name list depends on that selection, so the type must be set before the names are
         // loaded.
         String typePreferred = parameters.string_get(stringTable[18], stringTable[5]);
         typeCombo.setPreferredSelected(typePreferred);

         String type = typeCombo.getSelectedString();

         ArrayList<String> names = null;
         // This branch is repeated in handleGenericObjectListener. Both copies must stay alike so
         // that the initial list matches the list built after a type change.
         if(type.equalsIgnoreCase(stringTable[13]))
         {
            names = project.getDataSet().traceTable().columns();

            if(sessionText != null)
               names = project.getSetup().namesFor(type);
         }
         else
            names = project.getSetup().namesFor(type);

         nameCombo.setStringArray(names);

         nameCombo.setPreferredSelected(parameters.string_get(stringTable[8], stringTable[6]));

         thresholdField.setText(parameters.string_get(stringTable[16], ""));
         // Threshold and scale are read back as strings here, while saveParameters stores them as
         // doubles.
         scaleField.setText(parameters.string_get(stringTable[3], stringTable[0]));

         enabledBox.setSelected(parameters.bool_get(stringTable[9], false));
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }

   }

   public void setEnabledOption(boolean enabled)
   {
      try
      {
         enabledBox.setSelected(enabled);
         parameters.bool_put(stringTable[20], enabledBox.isSelected());

      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void saveParameters()
   {
      try
      {
         // Every control is written before the broadcast in saveAndNotify. Threshold and scale are
         // parsed from their fields by Tools_Widget.extractDouble, with 0.0 and the bounds -1E20
         // and 1E20 passed along.
         parameters.string_put(stringTable[7], typeCombo.getSelectedString());
         parameters.string_put(stringTable[2], nameCombo.getSelectedString());

         parameters.double_put(stringTable[4], Tools_Widget.extractDouble( thresholdField, 0.0, -1E20, 1E20));
         parameters.double_put(stringTable[11], Tools_Widget.extractDouble(scaleField, 0.0, -1E20, 1E20));

         parameters.bool_put(stringTable[20], enabledBox.isSelected());
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   protected void saveAndNotify()
   {
      try
      {
         // Saving before broadcasting means listeners that read the parameters see the values just
         // entered.
         saveParameters();

         changeBroadcaster.broadcast(this, null);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void actionPerformed(ActionEvent e)
   {
      try
      {
         saveAndNotify();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void handleGenericObjectListener(Object source, Object payload)
   {
      String sessionText = EnsembleSession.getSessionText();

      try
      {
         RefractionProject project = RefractionProject.getInstance();

         // Only a type change rebuilds the name list; a change from the name combo goes straight
         // to the save.
         if (source == typeCombo)
         {
            String  type = typeCombo.getSelectedString();
            ArrayList<String> names;
            if(type.equalsIgnoreCase(stringTable[13]))
            {
               names = project.getDataSet().traceTable().columns();

               if(sessionText != null)
                  names = project.getSetup().namesFor(type);
            }
            else
               names = project.getSetup().namesFor(type);

            nameCombo.setStringArray(names);
         }

         saveAndNotify();
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   private static final String[] stringTable;

   static
   {
      // The table has room for 25 strings, so there must be no more blocks than that.
      String[] encodedStrings = new String[25];
      int stringIndex = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      int blockSize = 3;
      int index = -1;
      int key = 9;
      boolean lastSegment = false;

      while (true)
      {
         index++;
         // index starts at -1 and is incremented first, so the first block covers chars 0 to 2.
         // index then moves to 3, the char there gives the next block's length, and the next pass
         // starts reading at 4.
         char[] chars = encoded.substring(index, index + blockSize).toCharArray();
         for (int j = 0; j < chars.length; j++)
         {
            int mask;
            switch (j % 7)
            {
                case 0: mask = 51; break;
                case 1: mask = 57; break;
                case 2: mask = 62; break;
                case 3: mask = 90; break;
                case 4: mask = 8; break;
                case 5: mask = 102; break;
                default: mask = 43;
            }
            // Each char is XORed with key ^ mask, where the mask is chosen by position modulo 7.
            // For example, position 9 gives 9 % 7 = 2 and mask 62.
            chars[j] = (char)(chars[j] ^ (key ^ mask));
         }

         encodedStrings[stringIndex++] = new String(chars).intern();

         index += blockSize;
         if (index < encodedLength)
         {
            // each following block is preceded by its length
            blockSize = encoded.charAt(index);
            continue;
         }
         // When the first segment runs out, the loop restarts on the second segment with block
         // size 4 and key 20. Running out a second time ends the loop.
         if (lastSegment)
            break;

         // the second segment is decoded with a different key
         encoded = "";
         encodedLength = encoded.length();
         blockSize = 4;
         index = -1;
         key = 20;
         lastSegment = true;
      }

      stringTable = encodedStrings;
   }
}
