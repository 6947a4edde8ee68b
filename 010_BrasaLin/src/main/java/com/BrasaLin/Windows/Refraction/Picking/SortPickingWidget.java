/*
 * A vertical Swing panel for sorting an ensemble for picking. It offers two radio choices: the
 * first is shown above shot and receiver header selectors, and the second above a single header
 * selector that setBinHeader fills. sortEnsemble reads the shot selector's value type and calls
 * either sortInt, with both the shot and receiver headers, or sortDouble, with only the shot
 * headers. Radio clicks and changes from any of the three selectors are rebroadcast unchanged
 * through changeListener; the widget never sorts on its own. setPickPlane and setHeaderDictionary
 * pass the plane and dictionary to all three selectors, and settings persist through
 * ParameterBindings.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Shared.ParameterBindings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SortPickingWidget extends LinearLayoutWidget implements ActionListener,
   GenericObjectListener.Listener {

   /**
    * Loaded from a ParameterTree subtree by loadParameters and restored by resetState.
    */
   protected ParameterBindings parameterBindings;
   protected PickPlaneEnum pickPlane;
   protected EnsembleGroupManager groupManager;

   /**
    * Every radio action and every selector change results in one broadcast, with this widget as
    * sender and a null payload.
    */
   protected GenericObjectListener changeListener;
   public EnsembleGroupManager getGroupManager() { return groupManager; }
   public GenericObjectListener getChangeListener() { return changeListener; }

   protected JRadioButton primaryRadio;
   protected JRadioButton secondaryRadio;
   protected ButtonGroup radioGroup;

   protected EnsembleSelector shotSelector;
   protected EnsembleSelector receiverSelector;
   protected EnsembleSelector headerSelector;

   private static final String[] strings;

   // Decodes the encoded string table: each segment is prefixed by its length
   // and XOR-masked with the segment key and a position-dependent value.
   static {
      String[] decoded = new String[22];
      int count = decodeStrings(decoded, 0, "", 25, 22);
      decodeStrings(decoded, count, "", 30, 49);
      strings = decoded;
   }

   /**
    * Returns the index after the last string it wrote, which the static block uses as the start
    * index for the second table. After each segment, the next char gives the following segment's
    * length.
    */
   private static int decodeStrings(String[] out, int index, String data, int length, int key) {
      int position = 0;
      while(true) {
         char[] chars = data.substring(position, position + length).toCharArray();
         for(int j = 0; j < chars.length; j++) {
            int mask;
            // Position within the segment picks one of seven masks, which are XORed with the key
            // before being applied to each char.
            switch(j % 7) {
               case 0: mask = 72; break;
               case 1: mask = 65; break;
               case 2: mask = 78; break;
               case 3: mask = 37; break;
               case 4: mask = 110; break;
               case 5: mask = 22; break;
               default: mask = 15; break;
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

   public SortPickingWidget() {
      super(LinearLayoutWidget.Direction.Vertical, 4, null);

      parameterBindings = new ParameterBindings();

      pickPlane = PickPlaneEnum.Shot;
      groupManager = new EnsembleGroupManager();

      changeListener = new GenericObjectListener();

      radioGroup = new ButtonGroup();

      try {
         primaryRadio = new JRadioButton(strings[20]);
         secondaryRadio = new JRadioButton(strings[0]);

         primaryRadio.addActionListener(this);
         secondaryRadio.addActionListener(this);

         radioGroup.add(primaryRadio);
         radioGroup.add(secondaryRadio);

         // The first radio starts selected; the binding on strings[8] can change this when
         // parameters load.
         primaryRadio.setSelected(true);

         headerSelector = new EnsembleSelector(3, strings[10]);

         shotSelector = new EnsembleSelector(3, strings[2]);
         // The shot and receiver selectors get defaults only for the Shot and Receiver planes, not
         // for Bin.
         shotSelector.setDefaultHeaders(PickPlaneEnum.Shot, strings[14], strings[15]);
         shotSelector.setDefaultHeaders(PickPlaneEnum.Receiver, strings[13], strings[5]);

         receiverSelector = new EnsembleSelector(3, strings[11]);
         receiverSelector.setDefaultHeaders(PickPlaneEnum.Shot, strings[6], strings[16]);
         receiverSelector.setDefaultHeaders(PickPlaneEnum.Receiver, strings[1], strings[3]);

         // All three selectors report to this widget, which only rebroadcasts.
         shotSelector.getChangeListener().addListener(this);
         receiverSelector.getChangeListener().addListener(this);
         headerSelector.getChangeListener().addListener(this);

         int indent = 0;
         addComponent(primaryRadio, indent);
         addComponent(shotSelector, indent);
         addComponent(receiverSelector, indent);
         createGapLabel(15);

         addComponent(secondaryRadio, indent);
         addComponent(headerSelector, indent);
         createGapLabel(15);

         addStretch(12);

         Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

         parameterBindings.bindInteger(strings[19], 0);
         // Both radios share one binding key.
         parameterBindings.bindButton(strings[8], primaryRadio);
         parameterBindings.bindButton(strings[8], secondaryRadio);
         parameterBindings.bindSelector(strings[18], headerSelector, strings[12], strings[21]);
         parameterBindings.bindSelector(strings[7], shotSelector, strings[6], strings[5]);
         parameterBindings.bindSelector(strings[17], receiverSelector, strings[6], strings[3]);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void setBinHeader(String header, String value) {
      try {
         // Selecting the radio programmatically fires no ActionEvent, so this line alone triggers
         // no broadcast.
         headerSelector.setHeaders(header, value);
         secondaryRadio.setSelected(true);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public String getSelectedBinHeader() { return headerSelector.getPrimaryHeader(); }
   public String getSelectedBinValue() { return headerSelector.getSecondaryHeader(); }

   public boolean isPrimarySelected() { return primaryRadio.isSelected(); }

   public void sortEnsemble(Ensemble ensemble) {
      try {
         if(ensemble == null)
            return;

         // The sort kind depends only on the shot selector's secondary value, not on which radio
         // is selected.
         boolean integerType = false;

         String type = shotSelector.getSecondaryHeader();
         // A case-insensitive match against any of three table entries selects integer sorting.
         if(type.equalsIgnoreCase(strings[5]) == true || type.equalsIgnoreCase(strings[3]) == true || type.equalsIgnoreCase(strings[9]) == true)
            integerType = true;

         if(integerType == true)
            ensemble.sortInt(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader(), receiverSelector.getPrimaryHeader(), receiverSelector.getSecondaryHeader());
         else
            ensemble.sortDouble(0, shotSelector.getPrimaryHeader(), shotSelector.getSecondaryHeader());
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void setHeaderDictionary(EnsembleHeaderDictionary dictionary) {
      try {
         shotSelector.setDictionary(dictionary);
         receiverSelector.setDictionary(dictionary);
         // All three selectors share the same dictionary, so header choices stay consistent
         // between them.
         headerSelector.setDictionary(dictionary);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void loadParameters(ParameterTree history) {
      try {
         // Reads only this widget's own subtree of the history.
         parameterBindings.load(history.ParameterTree_get(strings[4]));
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
         // Each selector switches to the defaults it registered for this plane.
         shotSelector.setPickPlane(plane);
         receiverSelector.setPickPlane(plane);
         headerSelector.setPickPlane(plane);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
      try { changeListener.broadcast(this, null); }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }

   public void handleGenericObjectListener(Object sender, Object object) {
      // The sender is not checked, so a change in any of the three selectors causes the same
      // broadcast.
      try { changeListener.broadcast(this, null); }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }
}
