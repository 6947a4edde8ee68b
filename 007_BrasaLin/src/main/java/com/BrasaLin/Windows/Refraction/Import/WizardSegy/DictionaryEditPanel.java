/*
 * Shows one wizard page for editing the entries of one named dictionary inside the wizard's
 * Segy_Dictionary, as a fixed grid of 15 entry rows with an add button above them and a remove
 * button on each row. Display texts come from two static tables decoded when the class loads.
 * refreshFromDictionary fills the rows, first with the names pinned by fillRow and then with the
 * other dictionary columns not already listed. Edits stay in the widgets until saveEntry copies
 * them into the bound entry. commitRows, the add path and the remove path all do this before a
 * reload, so pending edits survive the rebuild.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

public class DictionaryEditPanel extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener, ActionListener
{
    // data
    protected SegyImportSettings wizard;
    /**
     * Key of the dictionary this panel edits inside wizard.dictionary; every add, remove and
     * lookup passes it.
     */
    protected String dictionaryName;
    /**
     * Names compared case-insensitively with new and listed names: a match blocks adding that name
     * and keeps that column out of the extra rows.
     */
    protected ArrayList<String> headerNames;

    // Header row 
    protected JButton addButton;

    // columns
    protected ArrayList<EntryRow> rows;
    /**
     * Names pinned to the first rows in order; its size is also the index of the next free row for
     * fillRow.
     */
    protected ArrayList<String> rowNames;

    // encoded display texts
    private static final String[] textResources;
    /**
     * Two texts used by each row, for its remove button and its check box.
     */
    private static final String[] rowTexts;

    static
    {
       // Each chunk is followed by one char giving the next chunk's length; the first part is
       // decoded with key 4, then the loop restarts on a second part with key 50, and lastPart
       // makes the second end of data leave the loop.
       int[] mask = { 45, 43, 95, 60, 1, 23, 104 };
       String[] texts = new String[21];
       int count = 0;
       String packed = "";
       int packedLength = "".length();
       int chunkLength = '\n';
       int position = -1;
       int key = 4;
       boolean lastPart = false;
       // the texts are stored in two packed parts, each decoded with its own key
       while (true)
       {
          // position sits on the length char (or at -1 at the start), so stepping once reaches the
          // chunk; for example, a first chunk of 10 chars fills 0..9, its length char is at 10 and
          // the next chunk starts at 11.
          position++;
          texts[count++] = decodeText(packed.substring(position, position + chunkLength), key, mask);
          if ((position += chunkLength) < packedLength)
          {
             chunkLength = packed.charAt(position);
             continue;
          }
          if (lastPart) break;
          packed = "";
          packedLength = "".length();
          chunkLength = 5;
          position = -1;
          key = 50;
          lastPart = true;
       }
       textResources = texts;
    }

    /**
     * Same chunk scheme as the first table, but with one part, one key (48) and a first chunk of 6
     * chars.
     */
    static
    {
       int[] mask = { 89, 2, 118, 78, 126, 125, 62 };
       String[] texts = new String[2];
       int count = 0;
       String packed = "";
       int packedLength = "".length();
       int chunkLength = 6;
       int position = -1;
       while (true)
       {
          position++;
          texts[count++] = decodeText(packed.substring(position, position + chunkLength), 48, mask);
          if ((position += chunkLength) >= packedLength) break;
          chunkLength = packed.charAt(position);
       }
       rowTexts = texts;
    }

    /**
     * Each char is XORed with key ^ mask[index % 7], so the mask repeats every 7 chars; for key 4
     * and index 8 the mask entry is 43, and 4 ^ 43 = 47. Because XOR undoes itself, applying the
     * same routine again restores the input.
     */
    private static String decodeText(String chunk, int key, int[] mask)
    {
       char[] chars = chunk.toCharArray();
       for ( int index = 0; index < chars.length; index++ )
       {
          chars[index] = (char) (chars[index] ^ (key ^ mask[index % 7]));
       }
       return new String(chars).intern();
    }

    public DictionaryEditPanel(String dictionaryName, SegyImportSettings wizard)
    {
       super(Direction.Vertical, 3, null);
       // Any failure while building is reported to ExceptionMonitor, leaving the panel only partly
       // built.
       try
       {
          this.headerNames  = new ArrayList<String>();
          this.rows         = new ArrayList<EntryRow>();
          this.rowNames     = new ArrayList<String>();
          this.wizard       = wizard;

          this.dictionaryName = dictionaryName;

          //  Set Header 
          LinearLayoutWidget headerLayout = createHorizontal(0, null, 0);
          // The panel itself listens to this button; actionPerformed tells it apart from the row
          // buttons by the event source.
          this.addButton = headerLayout.createButton(textResources[3], this, 0);
          headerLayout.addStretch(10);
          createGapLabel(20);

          // These six names are never offered as extra rows and cannot be added as new entries.
          headerNames.add(textResources[18]);
          headerNames.add(textResources[16]);
          headerNames.add(textResources[8]);
          headerNames.add(textResources[5]);
          headerNames.add(textResources[1]);
          headerNames.add(textResources[15]);

          // entry headers
          GridLayoutWidget headerRow  = createGridLayoutWidget(0, 0);
          // Row 0 of the grid holds the column labels; entry rows start at grid row 1, with
          // columns 0 to 7 in the same order as the EntryRow widgets.
          int             rowIndex    = 0;
          headerRow.addComponent(new JLabel(" "              ), rowIndex, 0, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[12]), rowIndex, 1, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[7] ), rowIndex, 2, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[4] ), rowIndex, 3, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[20]), rowIndex, 4, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[13]), rowIndex, 5, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[17]), rowIndex, 6, 1.0, 8.0 );
          headerRow.addComponent(new JLabel(textResources[9] ), rowIndex, 7, 1.0, 8.0 );

          // entry rows
          int count = 15;
          // The row count is fixed here, so at most 15 entries can be shown; refreshFromDictionary
          // stops once the rows run out.
          for ( int rowCount = 0; rowCount < count; rowCount++ )
          {
             EntryRow row = new EntryRow();
             rows.add(row);
             rowIndex++;

             // Every remove button is routed to this panel, whose else branch finds the row by
             // matching the source.
             row.editButton.addActionListener(this);
             headerRow.addComponent(row.editButton      , rowIndex, 0, 1.0, 8.0 );
             headerRow.addComponent(row.nameField       , rowIndex, 1, 1.0, 8.0 );
             headerRow.addComponent(row.traceField      , rowIndex, 2, 1.0, 8.0 );
             headerRow.addComponent(row.typeCombo       , rowIndex, 3, 1.0, 8.0 );
             headerRow.addComponent(row.modificationCombo,rowIndex, 4, 1.0, 8.0 );
             headerRow.addComponent(row.offsetField     , rowIndex, 5, 1.0, 8.0 );
             headerRow.addComponent(row.doubleCheckBox  , rowIndex, 6, 1.0, 8.0 );
             headerRow.addComponent(row.doubleField     , rowIndex, 7, 1.0, 8.0 );
          }
          this.addStretch(10);

          Tools_FontChanger.changeSizeOfFont(this, -2, null, true);

          // preset rows for known dictionaries
          if ( this.dictionaryName.equalsIgnoreCase(textResources[11]) == true )
          {
             // The order matters, because each fillRow call takes the next free row; pinned rows
             // get a disabled remove button.
             this.fillRow(textResources[2]);
             this.fillRow(textResources[0]);
          }

          if ( this.dictionaryName.equalsIgnoreCase(textResources[19]) == true )
          {
             this.fillRow(textResources[6]);
          }
       }
       catch ( Exception e )
       {
          ExceptionMonitor.add(e);
       }
    } // constructor

    @Override
    public void onActivate()
    {
    }

    protected void fillRow(String name)
    {
       try 
       {
          // The next free row is the one at rowNames.size(); past the 15th row get throws, the
          // error is reported and the name is not recorded.
          int index = this.rowNames.size();
          EntryRow row = this.rows.get(index);

          row.editButton.setEnabled(false);
          // Only the name is set here; the entry is bound later by refreshFromDictionary through
          // getEntry_Create.
          row.nameField.setText(name);

          this.rowNames.add(name);
       }
       catch ( Exception e )
       {
          ExceptionMonitor.add(e);
       }
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
       try
       {
          Segy_Dictionary d = wizard.dictionary;

          // add new entry?
          if ( e.getSource() == this.addButton )
          {
             // Update any changes before continuing
             for( EntryRow i : this.rows )
             {
                i.saveEntry(); 
             }

             String name = JOptionPane.showInputDialog(null, textResources[14] , textResources[10], JOptionPane.DEFAULT_OPTION );
             // A cancelled dialog gives null and an empty name is rejected; both leave the
             // dictionary unchanged.
             if ( name == null   ) return;
             if ( name.length()<1) return;

             // does this name exist in the header and current dictionary
             if ( d.hasEntry(dictionaryName, name) == true ) return;
             boolean exists = false;
             for( String i : this.headerNames ) exists |= i.equalsIgnoreCase(name);
             for( String i : this.rowNames    ) exists |= i.equalsIgnoreCase(name);
             
             if (exists == true ) return;

             // add new row 
             d.addEntry(dictionaryName, name, DataType.Short, 
                        DataType.Double, 0, Segy_Dictionary.Modification.None, 1);
             this.refreshFromDictionary();
          }
          // delete the row 
          else
          {
             boolean modified = false;

             // Every row whose button fired removes its bound entry; pinned rows cannot fire
             // because their buttons are disabled.
             for ( EntryRow row : this.rows )
             {
                if (row.editButton == e.getSource() )
                {
                   d.removeEntry(dictionaryName, row.entry.name);
                   modified = true;
                }
             }
             // An event from no known button changes nothing and skips the reload.
             if ( !modified ) return;

             // keep the edits of the rows before reloading
             for ( EntryRow row : this.rows )
             {
                // The other rows' edits are copied back before the reload overwrites their
                // widgets.
                row.saveEntry();
             }
             this.refreshFromDictionary();
          }
       }
       catch ( Exception ex )
       {
          ExceptionMonitor.add(ex);
       }
    }

    @Override
    public void handleGenericObjectListener(Object source, Object payload)
    {
       try
       {
          // The result is discarded, and isComplete here always returns true.
          this.isComplete();
       }
       catch ( Exception e )
       {
          ExceptionMonitor.add(e);
       }
    }

    @Override
    public GenericObjectListener getListener() 
    {
       return null;
    }

    @Override
    public boolean isComplete() 
    {
       // This page never holds the wizard back.
       return true;
    }

    /**
     * This will store the visible changes such as "selected" into the underlying object
     */
    @Override
    public void commitRows()
    {
       try
       {
          // Rows with no bound entry, such as hidden ones, are skipped by saveEntry.
          for ( EntryRow row : this.rows )
          {
             row.saveEntry();
          }
       }
       catch ( Exception e )
       {
          ExceptionMonitor.add(e);
       }
    }

    /**
     * Reloads the rows from the dictionary.
     */
    @Override
    public void refreshFromDictionary()
    {
       try
       {
          Segy_Dictionary d = wizard.dictionary;

          // detach the rows from their old entries
          for ( EntryRow row : this.rows )
          {
             // Unbinding first means a row that stays hidden holds no entry, so later saves skip
             // it.
             row.entry = null;
          }

          // load up the data we need
          ArrayList<String> extraNames = d.columns(this.dictionaryName);

          // start it clean
          for ( EntryRow row : this.rows )
          {
             row.setRowVisible(false);
          }

          // present headers
          int rowIndex = 0;
          // Pinned names fill rows 0 to n-1 in order; getEntry_Create makes the entry if the
          // dictionary lacks it, and their remove buttons stay disabled.
          for( ; rowIndex < this.rowNames.size(); rowIndex++ )
          {
             String fieldName = this.rowNames.get(rowIndex);
             EntryRow row = rows.get(rowIndex);

             row.setRowVisible(true);
             row.editButton.setEnabled(false);

             Segy_Dictionary.Entry e = d.getEntry_Create(this.dictionaryName, fieldName);
             row.loadEntry(e);
          }

          // remaining dictionary columns
          for (String name : extraNames )
          {
             //just in case something went south
             if ( rowIndex >= rows.size() ) break;

             boolean match = false;
             // Names that are pinned or in headerNames are skipped so no column shows twice.
             for( String i : this.headerNames ) match |= i.equalsIgnoreCase(name);
             for( String i : this.rowNames    ) match |= i.equalsIgnoreCase(name);
             if ( match == true )continue;

             Segy_Dictionary.Entry entry = d.getEntry(this.dictionaryName, name);

             // rowIndex advances only for rows actually shown, so the extra columns pack right
             // after the pinned rows.
             EntryRow row = rows.get(rowIndex++);
             row.setRowVisible(true);
             row.loadEntry(entry);             
          }
       }
       catch ( Exception e )
       {
          ExceptionMonitor.add(e);
       }
    }

    // row element
    protected class EntryRow implements ActionListener
    {
       /**
        * Bound dictionary entry; null while the row is unbound, which makes saveEntry do nothing.
        */
       public Segy_Dictionary.Entry entry;

       public JButton            editButton;
       public JTextField         nameField; 
       public JTextField         traceField;
       public JComboBox<String>  typeCombo;
       public JComboBox<String>  modificationCombo;
       public JTextField         offsetField;
       public JCheckBox          doubleCheckBox;
       public JTextField         doubleField;

       public EntryRow()
       {
          super();

          // create components
          this.editButton         = new JButton(rowTexts[0]);
          this.nameField          = new JTextField("");
          this.traceField         = new JTextField("");
          this.typeCombo          = new JComboBox<String>();
          this.modificationCombo  = new JComboBox<String>();
          this.offsetField        = new JTextField("");
          this.doubleCheckBox     = new JCheckBox( rowTexts[1]);
          this.doubleField        = new JTextField("");

          try
          {
             this.nameField.setEditable(false);
             this.typeCombo.addItem(DataType.Short.Description);
             this.typeCombo.addItem(DataType.Int.Description);
             this.typeCombo.addItem(DataType.Float.Description);

             for ( Segy_Dictionary.Modification m : Segy_Dictionary.Modification.values() )
             {
                 this.modificationCombo.addItem(m.Description);
             }

             this.doubleCheckBox.addActionListener(this);
          }
          catch ( Exception e )
          {
             ExceptionMonitor.add(e);
          }
       }

       /**
        * All eight widgets are switched together so a row is fully shown or fully hidden.
        */
       public void setRowVisible(boolean isVisible )
       {
          this.editButton.setVisible(isVisible);
          this.nameField.setVisible(isVisible);
          this.traceField.setVisible(isVisible);
          this.typeCombo.setVisible(isVisible);
          this.modificationCombo.setVisible(isVisible);
          this.offsetField.setVisible(isVisible);
          this.doubleCheckBox.setVisible(isVisible);
          this.doubleField.setVisible(isVisible);
       }

       // load values
       public void loadEntry(Segy_Dictionary.Entry entry)
       {
          this.entry = entry;
          this.nameField.setText(entry.name);
          // Trace positions are shown 1-based: a stored 0 displays as 1.
          this.traceField.setText(Integer.toString(1+entry.tracePosition));
          this.offsetField.setText(Integer.toString(entry.offset));

          // The combos are selected by enum ordinal, so their item order must match the enum
          // declaration order.
          this.typeCombo.setSelectedIndex(entry.dataType.ordinal());
          this.modificationCombo.setSelectedIndex(entry.modification.ordinal());

          this.doubleCheckBox.setSelected(entry.doubleSelected);
          // The value field is shown only while the check box is clear; the actionPerformed below
          // keeps the same rule.
          this.doubleField.setVisible(!this.doubleCheckBox.isSelected());
          this.doubleField.setText(Double.toString(entry.doubleValue));
       }

       // update changes
       public void saveEntry()
       {
          if ( this.entry == null ) return;

          this.entry.name = this.nameField.getText();
          // The shown 1-based number is turned back into 0-based storage, so an entered 1 is saved
          // as 0.
          this.entry.tracePosition = Tools_Widget.extractInteger(this.traceField, 1, 1, 237) - 1;
          this.entry.offset = Tools_Widget.extractInteger(this.offsetField, 0, -1000000, 1000000 );
          // The selected index is used directly as an enum ordinal, relying on the combo items
          // following the enum order.
          this.entry.dataType = DataType.values()[this.typeCombo.getSelectedIndex()];
          this.entry.modification = Segy_Dictionary.Modification.values()[this.modificationCombo.getSelectedIndex()];
          this.entry.dataType = DataType.values()[this.typeCombo.getSelectedIndex()];

          this.entry.doubleSelected = this.doubleCheckBox.isSelected();
          this.entry.doubleValue = Tools_Widget.extractDouble(doubleField, 0.0, -1E20, 1E20);
       }

       @Override
       public void actionPerformed(ActionEvent e) 
       {
          try
          {
             // Only the check box is wired to this listener; toggling it shows or hides the value
             // field.
             if ( e.getSource() != this.doubleCheckBox ) return;
             this.doubleField.setVisible(!doubleCheckBox.isSelected());
          }
          catch ( Exception exception )
          {
             ExceptionMonitor.add(exception);
          }
       }
    }
}
