/*
 * A Swing panel that edits the entries of two geometry ASCII files, each shown in its own 40-row
 * table, alongside two drop-downs whose indices are stored in the geometry's parameters. The
 * constructor builds the buttons, drop-downs and tables, then reloadRows binds each file's entries
 * to rows in order. Every edit in a row or a drop-down calls itemStateChanged or actionPerformed,
 * which call saveSettings. saveSettings commits each bound row back into its entry, then asks the
 * geometry to update itself and its display. The initializing and updating flags stop saves while
 * the panel is being built or while rows are being rebound.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiFile;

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
import javax.swing.JTextField;

/**
 * Geometry Editor combines two entry tables, each bound to an ASCII file
 * of the geometry.
 */
public class GeometryEditor extends LinearLayoutWidget implements ItemListener, ActionListener {

   //Data
   protected GeometryIndex geometry;

   //Color to use for checkmarks
   protected Color selectedColor = new Color(200, 255, 200);
   /**
    * Background of a row's first checkbox after commit: selectedColor when it is ticked, this
    * color when it is not.
    */
   protected Color unselectedColor = new Color(255, 255, 200);

   //Entry Rows
   protected ArrayList<EntryRow> primaryRows = new ArrayList<EntryRow>();
   /**
    * addRows fills each list with exactly 40 rows. reloadRows binds primaryRows and secondaryRows
    * to two different ASCII files of the geometry.
    */
   protected ArrayList<EntryRow> secondaryRows = new ArrayList<EntryRow>();

   //Buttons
   protected JComboBox firstCombo = new JComboBox();
   protected JComboBox secondCombo = new JComboBox();
   protected JButton reloadButton;
   protected JButton cancelButton;
   protected JButton applyButton;
   protected JButton clearButton;

   //Housekeeping
   protected boolean initializing = false;
   /**
    * Set only by reloadRows, so that saveSettings returns early while rows are being rebound;
    * initializing only guards itemStateChanged.
    */
   protected boolean updating = false;

   //Shared context
   private static RefractionProject[] context;

   //Encoded text table
   private static final String[] strings;

   //Decode the text table
   static {
      // Fills the class text table at class load: each of the two parts is split into segments,
      // and every segment is XOR-decoded into the next slot of decoded.
      String[] decoded = new String[29];
      // The shared context gets a one-slot array before any editor instance exists.
      setContext(new RefractionProject[1]);
      int count = 0;
      String[] parts = {"", ""};
      int[] firstLengths = {4, 18};
      int[] keys = {96, 93};
      int[] mask = {90, 44, 39, 2, 65, 34, 54};
      for(int part = 0;part < parts.length;part++) {
         String data = parts[part];
         int length = firstLengths[part];
         int position = 0;
         while(true) {
            // A segment's characters are XORed with the part's key combined with a mask entry that
            // repeats every 7 characters.
            char[] chars = data.substring(position,position + length).toCharArray();
            for(int index = 0;index < chars.length;index++)
               chars[index] = (char) (chars[index] ^ (keys[part] ^ mask[index % 7]));
            decoded[count++] = new String(chars).intern();
            position += length;
            if(position >= data.length())
               break;
            // After the first segment, each segment's length is read from the single character
            // just before it, which is then skipped.
            length = data.charAt(position);
            position++;
         }
      }
      strings = decoded;
   }

   /**
    * Constructor
    */
   public GeometryEditor(GeometryIndex input) {
      // The panel is a vertical stack: a button and drop-down strip, then a strip holding the two
      // entry tables.
      super(LinearLayoutWidget.Direction.Vertical,0,null);
      try
      {

         //Save parameters
         geometry = input;

         //Setup layout
         LinearLayoutWidget horiz = createHorizontal(2,null,0);
         LinearLayoutWidget vert = horiz.createVertical(5,null,0);
         reloadButton = vert.createButton(strings[18],this,0);
         cancelButton = vert.createButton(strings[8],this,0);
         horiz.createGapLabel(20);
         vert = horiz.createVertical(5,null,0);
         clearButton = vert.createButton(strings[14],this,0);
         applyButton = vert.createButton(strings[19],this,0);
         horiz.createGapLabel(20);

         //Create drop downs
         secondCombo.addItem(strings[6]);
         secondCombo.addItem(strings[11]);
         secondCombo.addItem(strings[17]);
         secondCombo.addItem(strings[10]);

         firstCombo.addItem(strings[4]);
         firstCombo.addItem(strings[15]);
         firstCombo.addItem(strings[1]);
         firstCombo.addItem(strings[16]);

         //Drop down layout
         GridLayoutWidget grid = horiz.createGridLayoutWidget(2,2);
         grid.addSimple(0,new JLabel(strings[2]),firstCombo);
         grid.addSimple(1,new JLabel(strings[27]),secondCombo);

         //Add item listener
         firstCombo.addItemListener(this);
         secondCombo.addItemListener(this);

         //Set the initial values of the drop downs
         initializing = true;
         // setSelectedIndex fires item events; initializing stays true here so itemStateChanged
         // does not save a half-built form.
         int second = geometry.getParameters().int_get(strings[28],1);
         second = Math.max(second,0);
         // The stored index is clamped to the four combo items: 7 becomes min(7,3)=3 and -2
         // becomes max(-2,0)=0.
         second = Math.min(second,3);
         secondCombo.setSelectedIndex(second);

         int first = geometry.getParameters().int_get(strings[13],1);
         first = Math.max(first,0);
         first = Math.min(first,3);
         firstCombo.setSelectedIndex(first);
         horiz.addStretch(10);

         //Create headers
         horiz = createHorizontal(0,null,10);
         LinearLayoutWidget firstVert = LinearLayoutWidget.vert(0,null);
         LinearLayoutWidget secondVert = LinearLayoutWidget.vert(0,null);
         GridLayoutWidget firstGrid = firstVert.createGridLayoutWidget(0,strings[20],0);
         GridLayoutWidget secondGrid = secondVert.createGridLayoutWidget(0,strings[9],0);
         firstVert.addStretch(10);
         secondVert.addStretch(10);

         //Add headers
         horiz.addComponent(firstVert,10);
         horiz.addComponent(secondVert,10);

         //Create entry rows
         addRows(firstGrid,primaryRows);
         addRows(secondGrid,secondaryRows);
         // Rows are bound to the file entries before the first save, so commit writes the real
         // entry values back rather than blank widgets.
         reloadRows();

         //Save settings
         saveSettings();

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
      // Cleared after the catch, so the flag is reset even when setup threw part way through.
      initializing = false;
   }

   /**
    * Handle item events
    */
   @Override
   public void itemStateChanged(ItemEvent e) {
      // Reached from both top drop-downs and from every row's type combo, so any selection change
      // saves everything.
      try
      {

         //Ignore when we are initializing
         if(initializing)
            return;

         //Save settings
         saveSettings();

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Stores the forms
    */
   protected void saveSettings() {
      // Order matters: the combo indices and all row edits are written into the geometry before
      // updateGeometry and updateDisplay run, so those updates see the current widget values.
      try
      {

         //Ignore when we are updating
         if(updating)
            return;

         //Save drop down settings
         geometry.getParameters().int_put(strings[3],firstCombo.getSelectedIndex());
         geometry.getParameters().int_put(strings[22],secondCombo.getSelectedIndex());

         //Save any changes to main form
         for(EntryRow row : primaryRows)
            row.commit();

         //Save any changes to second form
         for(EntryRow row : secondaryRows)
            row.commit();

         //Update components
         geometry.updateGeometry();
         // The display is refreshed only after the geometry has been rebuilt from the committed
         // entries.
         geometry.updateDisplay();

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Handles a number of actions
    */
   @Override
   public void actionPerformed(ActionEvent e) {
      // The top-level buttons and every row's text field and checkboxes send events here. The save
      // below runs first for all of them, so row events, which match no button, only save.
      try
      {

         //Save any pending settings in forms
         saveSettings();

         //Apply
         if(e.getSource() == applyButton) {
            // Apply runs on already-committed edits. The rows are then rebound to show what the
            // file now holds, and saved again so the geometry reflects it.
            geometry.getAsciiFile(strings[7]).apply();
            reloadRows();
            saveSettings();
            return;
         }

         //Reset
         if(e.getSource() == clearButton) {
            // The same reload-then-save sequence as Apply, but after the file reset.
            geometry.getAsciiFile(strings[23]).reset();
            reloadRows();
            saveSettings();
            return;
         }

         //Cancel
         if(e.getSource() == cancelButton) {
            // Cancel does nothing beyond the save that already ran above.
            return;
         }

         //Reload
         if(e.getSource() == reloadButton) {
            // Edits were committed by the save above, so reloading re-reads the files without
            // dropping them.
            reloadRows();
            return;
         }

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Populate the rows
    */
   protected void reloadRows() {
      try
      {

         //Block saving while updating
         updating = true;

         //Load the rows
         loadRows(primaryRows,geometry.getAsciiFile(strings[0]),strings[23]);
         loadRows(secondaryRows,geometry.getAsciiFile(strings[26]),strings[7]);

         //Allow saving again
         updating = false;
      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
      // Cleared again outside the try, so an exception during loading cannot leave every later
      // save blocked.
      updating = false;
   }

   /**
    * Populate the rows
    */
   protected void loadRows(ArrayList<EntryRow> rows, AsciiFile file, String button) {
      try
      {

         //Load the rows
         ArrayList<AsciiFile.AsciiField> entries = file.getEntries();
         int count;
         // Entries map to rows by position: a file with 12 entries binds rows 0-11 and leaves rows
         // 12-39 for the loop below.
         for(count = 0;count < entries.size();count++)
            rows.get(count).bindEntry(button,entries.get(count));

         //Disable unused entries
         for(;count < rows.size();count++) {
            // Unbinding clears the label, and hiding the row also nulls its entry, so commit skips
            // these rows.
            rows.get(count).bindEntry(button,null);
            rows.get(count).setRowVisible(false);
         }

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Populate the rows
    */
   protected void addRows(GridLayoutWidget grid, ArrayList<EntryRow> rows) {
      try
      {

         //Categories
         int row = 0;
         // Grid row 0 holds the column headers; the value column at index 3 gets weight 2.0, twice
         // that of the others.
         grid.addComponent(new JLabel(" "),row,0,0.0,1.0); //Blank
         grid.addComponent(new JLabel(strings[24]),row,1,0.0,1.0);
         grid.addComponent(new JLabel(strings[12]),row,2,0.0,1.0);
         grid.addComponent(new JLabel(strings[5]),row,3,0.0,2.0);
         grid.addComponent(new JLabel(strings[21]),row,4,0.0,1.0);
         grid.addComponent(new JLabel(strings[25]),row,5,0.0,1.0);

         //Add rows
         row++;
         // Creates 40 rows on grid rows 1 to 40, which caps how many file entries one table can
         // show.
         for(int count = 0;count < 40;count++) {

            //Create row
            EntryRow entry = new EntryRow();
            rows.add(entry);

            //Add entry
            grid.addComponent(entry.label,row,0,0.0,1.0);
            grid.addComponent(entry.firstCheck,row,1,0.0,1.0);
            grid.addComponent(entry.typeCombo,row,2,0.0,1.0);
            grid.addComponent(entry.valueField,row,3,0.0,2.0);
            grid.addComponent(entry.secondCheck,row,4,0.0,1.0);
            grid.addComponent(entry.thirdCheck,row,5,0.0,1.0);

            //Add listeners
            entry.valueField.addActionListener(this);
            entry.firstCheck.addActionListener(this);
            entry.secondCheck.addActionListener(this);
            entry.thirdCheck.addActionListener(this);
            entry.typeCombo.addItemListener(this);

            //Advance
            row++;
         }

      } catch(Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Replaces the static context shared by every editor instance.
    */
   public static void setContext(RefractionProject[] value) {
      GeometryEditor.context = value;
   }

   /**
    * Returns the same shared static array, not a copy.
    */
   public static RefractionProject[] getContext() {
      return context;
   }

   /**
    * EntryRow is a single row of widgets which display an ASCII file entries
    */
   protected class EntryRow {

      //Widgets
      public JLabel label = new JLabel("",JLabel.LEFT);
      public JTextField valueField = new JTextField();
      public JComboBox typeCombo = new JComboBox();
      public JCheckBox firstCheck = new JCheckBox(" ");
      public JCheckBox secondCheck = new JCheckBox(" ");
      public JCheckBox thirdCheck = new JCheckBox(" ");

      //Entry
      public AsciiFile.AsciiField entry = null;

      //Encoded text table
      private static final String[] strings;

      //Decode the text table
      static {
         // The same XOR-segment scheme as the outer table, but with a single part, a fixed key of
         // 54 and a first segment length of 10.
         String[] decoded = new String[3];
         int count = 0;
         String data = "";
         int length = 10;
         int position = 0;
         int[] mask = {111, 126, 36, 32, 52, 101, 1};
         while(true) {
            char[] chars = data.substring(position,position + length).toCharArray();
            for(int index = 0;index < chars.length;index++)
               chars[index] = (char) (chars[index] ^ (54 ^ mask[index % 7]));
            decoded[count++] = new String(chars).intern();
            position += length;
            if(position >= data.length())
               break;
            length = data.charAt(position);
            position++;
         }
         strings = decoded;
      }

      /**
       * Constructor
       */
      public EntryRow() {
         try
         {

            //Setup labels
            label.setOpaque(true);
            // Made opaque so the background color set in commit is actually painted.
            firstCheck.setOpaque(true);
            // The item order fixes the index mapping used by commit and bindEntry: 0 is Int, 1 is
            // Short, 2 is FloatIBM.
            typeCombo.addItem(strings[0]);
            typeCombo.addItem(strings[1]);
            typeCombo.addItem(strings[2]);

            //Disable by default
            setRowVisible(false);
         } catch(Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }

      /**
       * Store the widget values into the entry being edited
       */
      public void commit() {
         // Copies the widgets into the bound entry and then colors the first checkbox. A failure
         // in any step skips the remaining steps and is reported by the outer catch.
         try
         {

            //Stop here if no entry is selected
            if(entry == null)
               return;

            //Fill in corresponding field
            try
            { entry.value = Tools_Widget.extractInteger(valueField,1,1,239);
            entry.firstFlag = firstCheck.isSelected();
            entry.secondFlag = secondCheck.isSelected();
            entry.thirdFlag = thirdCheck.isSelected();
            // Int is the default, so a combo with no selection (index -1) still leaves a defined
            // type.
            entry.dataType = DataType.Int;
            if(typeCombo.getSelectedIndex() == 0)
               entry.dataType = DataType.Int; } catch(Exception exception) { throw wrapException(exception); }
            try
            { if(typeCombo.getSelectedIndex() == 1)
               entry.dataType = DataType.Short; } catch(Exception exception) { throw wrapException(exception); }
            try
            { if(typeCombo.getSelectedIndex() == 2)
               entry.dataType = DataType.FloatIBM; } catch(Exception exception) { throw wrapException(exception); }

            // A ticked first checkbox gets the selected color and returns early; otherwise the
            // fall-through sets the unselected color.
            try
            { if(firstCheck.isSelected()) {
            try
            { firstCheck.setBackground(selectedColor);
            return; } catch(Exception exception) { throw wrapException(exception); }
            } } catch(Exception exception) { throw wrapException(exception); }
            try
            { firstCheck.setBackground(unselectedColor); } catch(Exception exception) { throw wrapException(exception); }
         } catch(Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }

      /**
       * Set the entry to be edited.  A null value clears the label
       */
      public void bindEntry(String button, AsciiFile.AsciiField value) {
         // Shows the row and copies the entry's name, value, flags and type into the widgets.
         // Setting the combo index fires an item event, which reloadRows suppresses through the
         // updating flag.
         try
         {

            //Now editing this entry
            entry = value;

            //Clear the label if no entry is given
            if(entry == null) {
               // A null entry only clears the label; hiding the row is left to the caller, as in
               // loadRows.
               label.setText("");
               return;
            }

            //Fill in corresponding field
            try
            { setRowVisible(true);
            label.setText(entry.name);
            valueField.setText(Integer.toString(entry.value));
            firstCheck.setSelected(entry.firstFlag);
            secondCheck.setSelected(entry.secondFlag);
            thirdCheck.setSelected(entry.thirdFlag);
            // Index 0 is set first, so a data type other than the three listed shows as Int.
            typeCombo.setSelectedIndex(0);
            if(entry.dataType == DataType.Int)
               typeCombo.setSelectedIndex(0); } catch(Exception exception) { throw wrapException(exception); }
            try
            { if(entry.dataType == DataType.Short)
               typeCombo.setSelectedIndex(1); } catch(Exception exception) { throw wrapException(exception); }
            try
            { if(entry.dataType == DataType.FloatIBM)
               typeCombo.setSelectedIndex(2); } catch(Exception exception) { throw wrapException(exception); }
         } catch(Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }

      /**
       * Hide or show the row
       */
      public void setRowVisible(boolean value) {
         try
         {
            label.setVisible(value);
            valueField.setVisible(value);
            typeCombo.setVisible(value);
            secondCheck.setVisible(value);
            thirdCheck.setVisible(value);
            // Hiding a row also drops its entry, so a hidden row never commits into a file entry.
            firstCheck.setVisible(value);
            if(!value)
               entry = null;
         } catch(Exception ex) {
            ExceptionMonitor.add(ex);
         }
      }

      /**
       * Returns the same exception, so each rethrow reaches the outer catch of commit or bindEntry
       * and is passed to ExceptionMonitor.
       */
      private static Exception wrapException(Exception e) {
         return e;
      }
   }
}
