/*
 * A vertical Swing panel that offers three mutually exclusive ways to split an ensemble into
 * groups: no grouping, grouping by a header picked in an EnsembleSelector, or grouping by a count
 * typed into a text field. setEnsemble stores the ensemble, hands its dictionary to the selector
 * and calls applyGrouping, which reconfigures the shared EnsembleGroupManager from whichever radio
 * is selected. A user click on a radio or Enter in the count field updates which input is enabled,
 * reapplies grouping and broadcasts through changeListener; header selector changes only
 * broadcast. Settings persist through ParameterBindings. Most public methods catch exceptions and
 * pass them to ExceptionMonitor instead of throwing.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Shared.ParameterBindings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Receives ActionEvents from its own radios and count field, and GenericObjectListener events from
 * the header selector.
 */
public class EnsembleGroupingWidget extends LinearLayoutWidget implements ActionListener,
   GenericObjectListener.Listener {

   protected ParameterBindings parameterBindings;
   protected PickPlaneEnum pickPlane;
   protected String valueA;
   protected String valueB;

   protected EnsembleHeaderDictionary headerDictionary;
   protected Ensemble ensemble;
   /**
    * Exposed by getGroupManager; applyGrouping reconfigures this same object rather than replacing
    * it, so holders of the reference see each new grouping.
    */
   protected EnsembleGroupManager groupManager;
   protected boolean active;

   /**
    * Broadcasts with this widget as sender and a null payload.
    */
   protected GenericObjectListener changeListener;
   public EnsembleGroupManager getGroupManager() { return groupManager; }
   public GenericObjectListener getChangeListener() { return changeListener; }

   protected JRadioButton noGroupingRadio;
   protected JRadioButton integerRadio;
   protected JRadioButton countRadio;
   protected ButtonGroup radioGroup;

   protected EnsembleSelector headerSelector;
   protected JTextField countField;

   protected boolean updating;

   private static final String[] strings;

   // Decodes the encoded string table: each segment is prefixed by its length
   // and XOR-masked with the segment key and a position-dependent value.
   static {
      String[] decoded = new String[17];
      int count = decodeStrings(decoded, 0, "", 12, 89);
      decodeStrings(decoded, count, "", 8, 6);
      strings = decoded;
   }

   /**
    * Fills out from index onward and returns the next free index, so the second call in the static
    * block continues where the first stopped. The first segment's length comes from the parameter;
    * each later length is the char that precedes its segment.
    */
   private static int decodeStrings(String[] out, int index, String data, int length, int key) {
      int position = 0;
      while(true) {
         char[] chars = data.substring(position, position + length).toCharArray();
         for(int j = 0; j < chars.length; j++) {
            int mask;
            // The mask cycles through seven fixed values by position within the segment and is
            // combined with the key before the XOR.
            switch(j % 7) {
               case 0: mask = 68; break;
               case 1: mask = 112; break;
               case 2: mask = 99; break;
               case 3: mask = 112; break;
               case 4: mask = 27; break;
               case 5: mask = 116; break;
               default: mask = 14; break;
            }
            chars[j] = (char) (chars[j] ^ (key ^ mask));
         }
         out[index++] = new String(chars).intern();

         position += length;
         if(position >= data.length())
            return index;

         length = data.charAt(position);
         position++;
      }
   }

   public EnsembleGroupingWidget() {
      super(LinearLayoutWidget.Direction.Vertical, 4, null);

      parameterBindings = new ParameterBindings();

      pickPlane = PickPlaneEnum.Shot;
      headerDictionary = new EnsembleHeaderDictionary();
      ensemble = null;
      groupManager = new EnsembleGroupManager();
      active = true;

      changeListener = new GenericObjectListener();

      noGroupingRadio = new JRadioButton(strings[13]);
      integerRadio = new JRadioButton(strings[3]);
      countRadio = new JRadioButton(strings[5]);
      radioGroup = new ButtonGroup();
      countField = new JTextField(strings[6]);

      updating = false;

      try {
         noGroupingRadio.addActionListener(this);
         integerRadio.addActionListener(this);
         countRadio.addActionListener(this);
         countField.addActionListener(this);

         headerSelector = new EnsembleSelector(0, strings[16]);
         headerSelector.getChangeListener().addListener(this);
         // Registers default headers for each of the three pick planes, so setPickPlane can switch
         // the selector to the matching pair.
         headerSelector.setDefaultHeaders(PickPlaneEnum.Shot, strings[15], strings[12]);
         headerSelector.setDefaultHeaders(PickPlaneEnum.Receiver, strings[8], strings[9]);
         headerSelector.setDefaultHeaders(PickPlaneEnum.Bin, strings[1], strings[9]);

         radioGroup.add(noGroupingRadio);
         radioGroup.add(integerRadio);
         radioGroup.add(countRadio);

         addComponent(noGroupingRadio, 0);
         createGapLabel(12);

         addComponent(integerRadio, 0);
         addComponent(headerSelector, 0);
         createGapLabel(12);

         addComponent(countRadio, 0);

         GridLayoutWidget grid = createGridLayoutWidget(3, 0);
         grid.addSimple(0, new JLabel(strings[4]), countField);

         createGapLabel(12);
         addStretch(10);

         // Starts in integer-header mode, with the same enabled states that actionPerformed would
         // set for that radio.
         integerRadio.setSelected(true);
         headerSelector.setEnabled(true);
         countField.setEnabled(false);

         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

         parameterBindings.bindTextField(strings[7], countField, strings[14]);
         parameterBindings.bindInteger(strings[10], 1);
         // All three radios share one binding key.
         parameterBindings.bindButton(strings[11], noGroupingRadio);
         parameterBindings.bindButton(strings[11], integerRadio);
         parameterBindings.bindButton(strings[11], countRadio);

         parameterBindings.bindSelector(strings[2], headerSelector, strings[1], strings[9]);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void selectNoGrouping() {
      try {
         // setSelected fires no ActionEvent, so grouping is not reapplied, the enabled states of
         // the inputs are not updated and nothing is broadcast.
         noGroupingRadio.setSelected(true);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public boolean isNoGroupingSelected() {
      return noGroupingRadio.isSelected();
   }

   public void setEnsemble(Ensemble ensemble) {
      try {
         // A null argument is ignored and the previous ensemble stays in place.
         if(ensemble == null)
            return;

         this.ensemble = ensemble;
         headerSelector.setDictionary(ensemble.dictionary());

         // Rebuilds the groups at once so they match the new ensemble and its headers.
         applyGrouping();
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void loadParameters(ParameterTree history) {
      try {
         parameterBindings.load(history.ParameterTree_get(strings[0]));
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void resetState() {
      try {
         parameterBindings.reset();
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void setPickPlane(PickPlaneEnum plane) {
      try {
         pickPlane = plane;
         headerSelector.setPickPlane(plane);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void applyGrouping() {
      try {
         // The ensemble is still null if setEnsemble has not yet received a non-null one, and is
         // passed on as is.
         groupManager.setParentEnsemble(ensemble);

         // The no-grouping and count radios are tested first, so integer-header grouping is the
         // fallback whenever neither of them is selected.
         if(noGroupingRadio.isSelected() == true)
            groupManager.prepareNoGrouping();
         else if(countRadio.isSelected() == true) {
            // The count is read from countField through Tools_Widget.extractInteger, which
            // receives 100, 10 and 1000 as extra arguments.
            int count = Tools_Widget.extractInteger(countField, 100, 10, 1000);
            groupManager.prepareGroupsBasedOnCount(count);
         }
         else {
            String segyHeader = headerSelector.getPrimaryHeader();
            String headerName = headerSelector.getSecondaryHeader();
            groupManager.prepareGroupsBasedOnInteger(segyHeader, headerName);
         }
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void selectNoGroupingSilently() {
      try {
         updating = true;
         noGroupingRadio.setSelected(true);
         updating = false;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
      // Repeated after the catch so the flag is cleared even when setSelected throws.
      updating = false;
   }

   public void selectIntegerGroupingSilently() {
      try {
         updating = true;
         integerRadio.setSelected(true);
         updating = false;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
      updating = false;
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      try {
         // Only the input that belongs to the selected radio stays editable.
         headerSelector.setEnabled(integerRadio.isSelected());
         countField.setEnabled(countRadio.isSelected());

         applyGrouping();
         // Listeners are notified only after the group manager has been rebuilt.
         changeListener.broadcast(this, null);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void handleGenericObjectListener(Object sender, Object object) {
      try {
         if(sender != headerSelector)
            return;

         // Grouping is not reapplied here, so the group manager keeps the previous header until
         // applyGrouping runs again.
         changeListener.broadcast(this, null);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }
}
