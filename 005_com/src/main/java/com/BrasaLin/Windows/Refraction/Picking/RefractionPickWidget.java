/*
 * A Swing panel that decides which traces of an ensemble take part in refraction picking. There
 * are four modes in one radio group: every trace, traces whose delay-time ordinal header matches a
 * combo choice, traces whose linked delay-time header from the current GLI model matches a combo
 * choice, or traces whose chosen header value falls inside a typed min/max range. countSelected
 * counts the matching traces, and applySelection writes the result into each trace's paintInfo
 * visible and highlighted flags. Control changes are re-broadcast through the shared listener
 * field. setRange, selectAllTraces and selectOrdinal raise suppressEvents so that combo item
 * events fired by their own changes are not re-broadcast.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.HybridGLI.GliModel;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Ensemble.EnsemblePicker;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class RefractionPickWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener,
                                                                 ItemListener, MouseListener
{
   /**
    * Table of text used for labels, formats, parameter keys and header names; every use reads it
    * by a fixed index, so the order in which the static block fills it must not change.
    */
   private static final String[] strings;

   // Decodes the string table
   static
   {
      String[] tempStrings = new String[30];
      int tempStringIndex = 0;
      String innerString = "";
      int innerLength = "".length();
      char delimiter = ',';
      int position = -1;
      Label1:
      while (true)
      {
         int key = 70;
         position++;
         String piece = innerString.substring(position, position + delimiter);
         int code = -1;
         while (true)
         {
            int savedCode = code;
            char[] pieceChars = piece.toCharArray();
            int pieceLength = pieceChars.length;
            int i = 0;
            while (true)
            {
               if (pieceLength <= i)
               {
                  String theString = new String(pieceChars).intern();
                  switch (savedCode)
                  {
                     case 0:
                        tempStrings[tempStringIndex++] = theString;
                        if ((position += delimiter) < innerLength)
                        {
                           delimiter = innerString.charAt(position);
                           break;
                        }
                        break Label1;
                     default:
                        tempStrings[tempStringIndex++] = theString;
                        if ((position += delimiter) < innerLength)
                        {
                           delimiter = innerString.charAt(position);
                           continue Label1;
                        }
                        innerString = "";
                        innerLength = "".length();
                        delimiter = '\r';
                        position = -1;
                        break;
                  }
                  key = 108;
                  position++;
                  piece = innerString.substring(position, position + delimiter);
                  code = 0;
                  break;
               }
               int mask;
               switch (i % 7)
               {
                  case 0:
                     mask = 102;
                     break;
                  case 1:
                     mask = 63;
                     break;
                  case 2:
                     mask = 35;
                     break;
                  case 3:
                     mask = 90;
                     break;
                  case 4:
                     mask = 80;
                     break;
                  case 5:
                     mask = 48;
                     break;
                  default:
                     mask = 121;
                     break;
               }

               pieceChars[i] = (char)(pieceChars[i] ^ (key ^ mask));
               i++;
            }
         }
      }

      strings = tempStrings;
   }


   /**
    * The four mode buttons share modeGroup, so at most one is selected, and every method below
    * branches on which one that is.
    */
   protected JRadioButton allRadio;
   protected JRadioButton rangeRadio;
   protected JRadioButton ordinalRadio;
   protected JRadioButton linkedRadio;
   protected ButtonGroup modeGroup;
   protected PickPlaneEnum pickPlane;
   protected LinearLayoutWidget ordinalRow;
   protected JComboBox<String> ordinalCombo;
   protected LinearLayoutWidget linkedRow;
   protected JComboBox<String> linkedCombo;
   protected LinearLayoutWidget rangeRow;
   protected EnsemblePicker ensemblePicker;
   protected JTextField rangeMinField;
   protected JTextField rangeMaxField;
   protected ParameterBinder widgetBinder;
   protected GenericObjectListener listener;
   /**
    * True while a programmatic change is in progress; only itemStateChanged checks it, so it mutes
    * combo item events but not action events.
    */
   protected boolean suppressEvents;


   public RefractionPickWidget(String title)
   {
      // The fields are initialised before the try block, so they are non-null even when the layout
      // below fails part way.
      super(Direction.Vertical, 3, title);

      PickStrings.getStrings();

      allRadio = new JRadioButton(strings[9]);
      rangeRadio = new JRadioButton(strings[22]);
      ordinalRadio = new JRadioButton(strings[0]);
      linkedRadio = new JRadioButton(strings[26]);
      modeGroup = new ButtonGroup();
      pickPlane = PickPlaneEnum.Shot;
      ordinalCombo = new JComboBox<String>();
      linkedCombo = new JComboBox<String>();
      rangeMinField = new JTextField("");
      rangeMaxField = new JTextField(strings[5]);
      widgetBinder = new ParameterBinder();
      listener = new GenericObjectListener();
      suppressEvents = false;
      try
      {
         // The picker is created first inside the try block, so if it throws, the layout and
         // bindings are skipped and the failure is only recorded.
         ensemblePicker = new EnsemblePicker(3, strings[28]);
         // The picker's broadcasts arrive in handleGenericObjectListener, which forwards them as
         // this widget's own change.
         ensemblePicker.getBroadcaster().addListener(this);

         modeGroup.add(allRadio);
         modeGroup.add(rangeRadio);
         modeGroup.add(ordinalRadio);
         modeGroup.add(linkedRadio);

         // Text fields fire actions only on Enter, so a typed range takes effect when Enter is
         // pressed.
         rangeMinField.addActionListener(this);
         rangeMaxField.addActionListener(this);
         allRadio.addActionListener(this);
         rangeRadio.addActionListener(this);
         ordinalRadio.addActionListener(this);
         linkedRadio.addActionListener(this);

         addComponent(allRadio, 0);
         // All-traces is the initial mode, so rangeRow starts disabled at the setEnabled call
         // further down.
         allRadio.setSelected(true);
         createGapLabel(20);

         addComponent(ordinalRadio, 0);
         ordinalRow = createHorizontal(0, null, 0);
         ordinalRow.addComponent(new JLabel(strings[29]), 0);
         ordinalRow.addComponent(ordinalCombo, 10);
         // The first combo item is the catch-all choice. The loop adds nine numbered items for i =
         // 1..9, so a combo index equals the ordinal it names. For example, index 3 is the item
         // formatted with 3, and index 0 matches any positive ordinal.
         ordinalCombo.addItem(strings[23]);

         for (int i = 1; i < 10; i++)
         {
            ordinalCombo.addItem(String.format(strings[3], i));
         }

         ordinalCombo.setSelectedIndex(0);
         ordinalCombo.addItemListener(this);
         createGapLabel(20);

         addComponent(linkedRadio, 0);
         linkedRow = createHorizontal(0, null, 0);
         linkedRow.addComponent(new JLabel(strings[16]), 0);
         linkedRow.addComponent(linkedCombo, 10);
         // The linked combo mirrors the ordinal combo with ten entries, so setOrdinal can push one
         // index into both.
         linkedCombo.addItem(strings[4]);

         for (int i = 1; i < 10; i++)
         {
            linkedCombo.addItem(String.format(strings[15], i));
         }

         linkedCombo.setSelectedIndex(0);
         linkedCombo.addItemListener(this);
         createGapLabel(20);

         addComponent(rangeRadio, 0);
         rangeRow = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
         rangeRow.addComponent(ensemblePicker, 0);
         LinearLayoutWidget rangeRow2 = rangeRow.createLinearLayoutWidget(Direction.Horizontal, 0,
         null, 0);
         rangeRow2.addComponent(new JLabel(strings[14]), 0);
         rangeRow2.addComponent(rangeMinField, 10);
         rangeRow2.addComponent(new JLabel(strings[17]), 0);
         rangeRow2.addComponent(rangeMaxField, 10);
         // The range controls are usable only while range mode is selected; actionPerformed keeps
         // this in step after the user clicks a radio button.
         rangeRow.setEnabled(rangeRadio.isSelected());

         addStretch(10);
         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

         // The bindings tie each control to a parameter key so that applyParameters and reset can
         // load or restore them; all four radio buttons are bound under the same key.
         widgetBinder.bindComboBox(strings[1], ordinalCombo, 0);
         widgetBinder.bindComboBox(strings[11], linkedCombo, 0);
         widgetBinder.bindInt(strings[27], 0);
         widgetBinder.bindRadioButton(strings[2], allRadio);
         widgetBinder.bindRadioButton(strings[2], ordinalRadio);
         widgetBinder.bindRadioButton(strings[2], linkedRadio);
         widgetBinder.bindRadioButton(strings[2], rangeRadio);
         widgetBinder.bindEnsemblePicker(strings[18], ensemblePicker, strings[6],
         strings[8]);
         widgetBinder.bindTextField(strings[20], rangeMinField,
         "");
         widgetBinder.bindTextField(strings[25], rangeMaxField, strings[12]);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public boolean isOrdinalSelected()
   {
      return ordinalRadio.isSelected();
   }

   public void applyParameters(ParameterTree parameters)
   {
      try
      {
         // Only the sub-tree under one fixed key is handed to the binder; a null tree throws, and
         // the exception is recorded.
         widgetBinder.loadParameters(parameters.ParameterTree_get(strings[24]));
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void reset()
   {
      try
      {
         widgetBinder.restoreDefaults();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Returns how many traces the current mode selects, or 0 for a null ensemble, a missing header
    * or any exception. The linked and ordinal modes also clear visibility on every trace as they
    * scan, while range mode leaves the paint flags alone.
    */
   public int countSelected(Ensemble ensemble)
   {
      PickStrings.getStrings();
      try
      {
         if (ensemble == null)
         {
            return 0;
         }

         if (allRadio.isSelected())
         {
            // In all-traces mode, every trace counts and no paint flags change.
            return ensemble.traceCount();
         }

         if (linkedRadio.isSelected())
         {
            GliModel gliModel = RefractionContext.getCurrent().getGliModel();
            // With no delay times in the GLI model, nothing can match, so the count is zero.
            if (gliModel.getDelayTimes().getCount() < 1)
            {
               return 0;
            }
            // Applying the delay times writes their values into the ensemble headers, which the
            // header lookup below then reads.
            gliModel.getDelayTimes().apply(ensemble, strings[21]);
            if (! ensemble.dictionary().containsEntry(strings[13], strings[10]))
            {
               return 0;
            }
            int index = linkedCombo.getSelectedIndex();
            int headerIndex = ensemble.dictionary().getEntryIndex(strings[6],
            strings[10]);
            int result = 0;
            // A trace counts when its header value is at least 1 and either equals the combo index
            // or the index is 0. For index 2 and values 0, 2, 3, 2, two traces count.
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               int value = trace.header().getInt(headerIndex);
               try
               {
                  trace.paintInfo.visible = false;
                  if (value < 1)
                  {
                     continue;
                  }
                  else if (value != index && index != 0)
                  {
                     continue;
                  }
               }
               catch (Exception ex)
               {
                  // The rethrow hands any failure to the outer handler, which records it and
                  // returns 0.
                  throw ex;
               }
               try
               {
                  result++;
               }
               catch (Exception ex)
               {
                  throw ex;
               }
            }
            return result;
         }

         if (ordinalRadio.isSelected())
         {
            // Ordinal mode reads the delay-time model held directly by RefractionContext, not the
            // one inside the GLI model.
            DelayTimeModel delayTimeModel = RefractionContext.getDelayTimeModel();
            if (delayTimeModel.getDelayTimes().getCount() < 1)
            {
               return 0;
            }
            if (! ensemble.dictionary().containsEntry(strings[6], strings[7]))
            {
               return 0;
            }
            int index = ordinalCombo.getSelectedIndex();
            int headerIndex = ensemble.dictionary().getEntryIndex(strings[6],
            strings[19]);
            int result = 0;
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               int value = trace.header().getInt(headerIndex);
               try
               {
                  // Both flags are cleared first, and only counted traces get highlighted back, so
                  // afterwards the highlight marks exactly the counted traces.
                  trace.paintInfo.visible = false;
                  trace.paintInfo.highlighted = false;
                  if (value < 1)
                  {
                     continue;
                  }
                  else if (value != index && index != 0)
                  {
                     continue;
                  }
               }
               catch (Exception ex)
               {
                  throw ex;
               }
               try
               {
                  result++;
                  trace.paintInfo.highlighted = true;
               }
               catch (Exception ex)
               {
                  throw ex;
               }
            }
            return result;
         }

         if (rangeRadio.isSelected())
         {
            // The header to test is whatever name and value the ensemble picker currently shows;
            // if the ensemble's dictionary lacks that entry, the count is 0.
            String name = ensemblePicker.getHeaderName();
            String value = ensemblePicker.getHeaderValue();
            if (! ensemble.dictionary().containsEntry(name, value))
            {
               return 0;
            }
            int headerIndex = ensemble.dictionary().getEntryIndex(name,
            value);
            double minimum = Tools_Widget.extractDouble(rangeMinField,
            0.0, -1E30, 1E30);
            double maximum = Tools_Widget.extractDouble(rangeMaxField,
            0.0, -1E30, 1E30);
            int result = 0;
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               double dValue = trace.header().getDouble(headerIndex);
               try
               {
                  // The bounds are inclusive. The negated comparisons also drop a NaN header
                  // value, since every comparison with NaN is false. For min 10, max 20, values
                  // 10, 25 and 20 give a count of 2.
                  if (!(dValue >= minimum))
                  {
                     continue;
                  }
                  else if (!(dValue <= maximum))
                  {
                     continue;
                  }
               }
               catch (Exception ex)
               {
                  throw ex;
               }
               try
               {
                  result++;
               }
               catch (Exception ex)
               {
                  throw ex;
               }
            }
            return result;
         }
         return 0;
      }
      catch (Exception ex1)
      {
         ExceptionMonitor.add(ex1);
      }
      return 0;
   }

   /**
    * Marks traces for display according to the current mode. Every trace is first made visible and
    * highlighted, so all-traces mode, a null-free early return and a missing header all leave the
    * whole ensemble shown.
    */
   public void applySelection(Ensemble ensemble)
   {
      PickStrings.getStrings();
      try
      {
         if (ensemble == null)
         {
            return;
         }

         for (int i = 0; i < ensemble.traceCount(); i++)
         {
            EnsembleTrace trace = ensemble.trace(i);
            try
            {
               trace.paintInfo.visible = true;
               trace.paintInfo.highlighted = true;
            }
            catch (Exception ex)
            {
               throw ex;
            }
         }

         if (linkedRadio.isSelected())
         {
            // Without delay times the mode falls back to all-traces. setSelected fires no
            // ActionEvent, so this switch is neither broadcast nor reflected in rangeRow's enabled
            // state.
            GliModel gliModel = RefractionContext.getCurrent().getGliModel();
            if (gliModel.getDelayTimes().getCount() < 1)
            {
               allRadio.setSelected(true);
               return;
            }
            // Applies the delay times into the ensemble headers before the lookup; the key given
            // here differs from the one countSelected passes.
            gliModel.getDelayTimes().apply(ensemble, strings[10]);
            if (! ensemble.dictionary().containsEntry(strings[6],
            strings[10]))
            {
               return;
            }
            int value = linkedCombo.getSelectedIndex();
            int headerIndex = ensemble.dictionary().getEntryIndex(strings[6],
            strings[10]);
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               int intValue = trace.header().getInt(headerIndex);
               try
               {
                  trace.paintInfo.visible = false;
                  // Visible when the value is at least 1 and matches the combo index, or when the
                  // index is 0. Highlighted stays true for all traces from the first loop.
                  if (intValue >= 1)
                  {
                     if (intValue == value)
                     {
                        trace.paintInfo.visible = true;
                     }
                     else if (value == 0)
                     {
                        trace.paintInfo.visible = true;
                     }
                  }
               }
               catch (Exception ex)
               {
                  throw ex;
               }
            }

         }

         else if (ordinalRadio.isSelected())
         {
            DelayTimeModel delayTimeModel = RefractionContext.getDelayTimeModel();
            if (delayTimeModel.getDelayTimes().getCount() < 1)
            {
               allRadio.setSelected(true);
               return;
            }
            if (! ensemble.dictionary().containsEntry(strings[6],
            strings[19]))
            {
               return;
            }
            int value = ordinalCombo.getSelectedIndex();
            int headerIndex = ensemble.dictionary().getEntryIndex(strings[6],
            strings[19]);
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               int intValue = trace.header().getInt(headerIndex);
               try
               {
                  // Same rule as linked mode, but highlighted is also cleared and then restored
                  // only on the matching traces, so non-matches end both hidden and unhighlighted.
                  trace.paintInfo.visible = false;
                  trace.paintInfo.highlighted = false;
                  if (intValue <= 0)
                  {
                     continue;
                  }
                  else if (intValue != value && value != 0)
                  {
                     continue;
                  }
               }
               catch (Exception ex)
               {
                  throw ex;
               }
               try
               {
                  trace.paintInfo.visible = true;
                  trace.paintInfo.highlighted = true;
               }
               catch (Exception ex)
               {
                  throw ex;
               }

            }

         }

         else if (rangeRadio.isSelected())
         {
            String name = ensemblePicker.getHeaderName();
            String value = ensemblePicker.getHeaderValue();
            if (! ensemble.dictionary().containsEntry(name, value))
            {
               return;
            }
            int headerIndex = ensemble.dictionary().getEntryIndex(name,
            value);
            double minimum = Tools_Widget.extractDouble(rangeMinField,
            0.0, -1E30, 1E30);
            double maximum = Tools_Widget.extractDouble(rangeMaxField,
            0.0, -1E30, 1E30);
            for (int i = 0; i < ensemble.traceCount(); i++)
            {
               EnsembleTrace trace = ensemble.trace(i);
               double dValue = trace.header().getDouble(headerIndex);
               try
               {
                  // Visible exactly when the value lies in the closed range; NaN fails the first
                  // test and is hidden. Highlighted remains true for every trace.
                  trace.paintInfo.visible = dValue >= minimum ? dValue <= maximum : false;
               }
               catch (Exception ex)
               {
                  throw ex;
               }
            }

         }
      }
      catch (Exception ex1)
      {
         ExceptionMonitor.add(ex1);
      }
   }

   /**
    * Mouse events need no handling here; these empty bodies satisfy the MouseListener interface.
    */
   @Override
   public void mouseClicked(MouseEvent e)
   {
   }

   @Override
   public void mouseEntered(MouseEvent e)
   {
   }

   @Override
   public void mouseExited(MouseEvent e)
   {
   }

   @Override
   public void mousePressed(MouseEvent e)
   {
   }

   @Override
   public void mouseReleased(MouseEvent e)
   {
   }

   /**
    * Passes the dictionary to the picker so that its header choices match the ensemble being
    * picked.
    */
   public void setDictionary(EnsembleHeaderDictionary ensembleHeaderDictionary)
   {
      try
      {
         ensemblePicker.setDictionary(ensembleHeaderDictionary);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Callers subscribe here to learn when any control changes the selection.
    */
   public GenericObjectListener getListener()
   {
      return listener;
   }

   public void setOrdinal(int ordinal)
   {
      try
      {
         // Out-of-range ordinals are ignored. The valid range is 0 to 9, taken from the ordinal
         // combo's item count.
         if (ordinal < 0)
         {
            return;
         }
         else if (ordinal >= ordinalCombo.getItemCount())
         {
            return;
         }
         // Sets both combos to the same index. This is not wrapped in suppressEvents, so each
         // change that alters a selection fires item events and therefore broadcasts, possibly
         // more than once.
         ordinalCombo.setSelectedIndex(ordinal);
         linkedCombo.setSelectedIndex(ordinal);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void setPickPlane(PickPlaneEnum pickPlane)
   {
      try
      {
         this.pickPlane = pickPlane;
         // The plane is kept here and forwarded to the picker, which uses it for its own header
         // choices.
         ensemblePicker.setPickPlane(pickPlane);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   public void setRange(String rangeHeader, String rangeHeaderDimension,
   double rangeMin, double rangeMax, boolean broadcast)
   {
      try
      {
         try
         {
            // Raised before the field and combo updates so that their item events do not broadcast
            // on their own; at most one deliberate broadcast happens below.
            suppressEvents = true;
            ensemblePicker.setSelection(rangeHeader, rangeHeaderDimension);
            rangeMinField.setText(Double.toString(rangeMin));
            rangeMaxField.setText(Double.toString(rangeMax));
            // setSelected fires no ActionEvent, so rangeRow's enabled state is not refreshed by
            // this call.
            rangeRadio.setSelected(true);
            if (broadcast)
            {
               // The broadcast runs while suppressEvents is still true, so a listener that changes
               // a combo during the callback triggers no nested broadcast.
               listener.broadcast(this, null);
            }

         }
         catch (Exception ex)
         {
            throw ex;
         }
         suppressEvents = false;
      }
      catch (Exception ex1)
      {
         ExceptionMonitor.add(ex1);
         // Resets the flag on the failure path as well, so a failed update does not leave item
         // events muted.
         suppressEvents = false;
      }
   }

   public void selectAllTraces(boolean broadcast)
   {
      try
      {
         try
         {
            suppressEvents = true;
            allRadio.setSelected(true);
            if (broadcast)
            {
               listener.broadcast(this, null);
            }

         }
         catch (Exception ex)
         {
            throw ex;
         }
         suppressEvents = false;
      }
      catch (Exception ex1)
      {
         ExceptionMonitor.add(ex1);
      }
      // Runs after either path, so the flag is always cleared on return.
      suppressEvents = false;
   }

   public void selectOrdinal(boolean broadcast)
   {
      try
      {
         try
         {
            suppressEvents = true;
            ordinalRadio.setSelected(true);
            // Index 0 is the catch-all item, so selecting ordinal mode this way matches every
            // trace with a positive ordinal.
            ordinalCombo.setSelectedIndex(0);
            if (broadcast)
            {
               listener.broadcast(this, null);
            }

         }
         catch (Exception ex)
         {
            throw ex;
         }
         suppressEvents = false;
      }
      catch (Exception ex1)
      {
         ExceptionMonitor.add(ex1);
      }
      suppressEvents = false;
   }

   /**
    * Fired by the radio buttons and by Enter in the range fields. It refreshes whether the range
    * controls are usable and then broadcasts, regardless of suppressEvents.
    */
   @Override
   public void actionPerformed(ActionEvent e)
   {
      try
      {
         rangeRow.setEnabled(rangeRadio.isSelected());
         listener.broadcast(this, null);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void itemStateChanged(ItemEvent event)
   {
      try
      {
         if (suppressEvents)
         {
            return;
         }
         listener.broadcast(this, null);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

   @Override
   public void handleGenericObjectListener(Object source, Object parameters)
   {
      try
      {
         listener.broadcast(this, null);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }

}
