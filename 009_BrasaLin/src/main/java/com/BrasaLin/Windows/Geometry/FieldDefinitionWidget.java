/*
 * Swing panel that edits the field layout of two pages held by a GeometryLoader. Each page's
 * AsciiField entries appear in a grid of up to 40 FieldRow lines, one per field, showing name,
 * primary flag, data type, width and two more flags. refreshRows copies entries from the loader
 * into the rows. saveSettings copies the rows and both combo selections back, then has the loader
 * save pages and parameters. Nearly every user action ends in saveSettings, while the initializing
 * and updating flags suppress listener-driven saves during programmatic widget changes.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryLoader;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap;
import com.BrasaLin.Windows.ASCII.AsciiFieldMap.AsciiField;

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
import javax.swing.SwingConstants;

/**
 * Acts as its own ItemListener and ActionListener for every control it creates, so all events
 * funnel into itemStateChanged and actionPerformed.
 */
public class FieldDefinitionWidget extends LinearLayoutWidget implements ItemListener, ActionListener
	{
	
	//======================================================================================================================
	// These are the data elements
	
	protected GeometryLoader geometryModel;
	
	//======================================================================================================================
	// These define the colors
	
	protected Color okColor = new Color(200, 255, 200);
	/**
	 * commitEntry paints the primary check box with okColor when checked and with warnColor when
	 * unchecked.
	 */
	protected Color warnColor = new Color(255, 255, 200);

	//======================================================================================================================
	// These are the encoded display strings
	
	private static final String[] labelStrings;
	static
		{
		// One table of 29 display strings filled by two unpackStrings calls; the second call
		// starts writing at the index the first returns, so the two sources land back to back.
		String[] labels = new String[29];
		int count = unpackStrings("", 8, 82, new int[] {95, 106, 86, 120, 3, 93, 119}, labels, 0);
		unpackStrings("", 29, 9, new int[] {95, 106, 86, 120, 3, 93, 119}, labels, count);
		labelStrings = labels;
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	// Decodes length-prefixed strings from a packed source into the output array, returns the next free index
	
	private static int unpackStrings(String packed, int firstLength, int key, int[] mask, String[] out, int start)
		{
		// Each string is stored as a length followed by its characters. Only the first length
		// comes from the caller; each later one is read from the character just after the previous
		// string. For example, with firstLength 8 the first string is chars 0 to 7, the second's
		// length is the char at 8, and reading resumes at 9.
		int count = start;
		int pos = 0;
		int len = firstLength;
		while (true)
			{
			char[] chars = packed.substring(pos, pos + len).toCharArray();
			// Each char is XORed with key combined with one of seven mask values, cycling through
			// the mask by position within the string.
			for (int j = 0; j < chars.length; j++)
				chars[j] = (char) (chars[j] ^ (key ^ mask[j % 7]));
			// Interning returns the shared instance for equal strings.
			out[count++] = new String(chars).intern();
			pos += len;
			// The loop ends only when pos reaches or passes the end of the source, so the returned
			// count is one past the last slot written.
			if (pos >= packed.length()) return count;
			len = packed.charAt(pos);
			pos++;
			}
		}


	//======================================================================================================================
	// This is an extension class to handle the display widgets for a single data entry
	
	protected class FieldRow
		{
		/**
		 * Widgets for one field line; buildRows places them into the grid, not this class.
		 */
		public JLabel label = new JLabel("", SwingConstants.LEFT);
		public JTextField widthField = new JTextField();
		public JComboBox typeCombo = new JComboBox();
		public JCheckBox primaryBox = new JCheckBox(" "); 
		public JCheckBox secondaryBox = new JCheckBox(" "); 
		public JCheckBox optionalBox = new JCheckBox(" ");
		
		/**
		 * The field being edited; null marks an unused row, which commitEntry skips.
		 */
		public AsciiField entry = null;
		
		//... These are the valid entry types
		private static final String[] typeLabels;
		static
			{
			// Three type labels, in the order that combo indices 0, 1 and 2 map to Int, Short and
			// FloatIBM in loadEntry and commitEntry.
			String[] labels = new String[3];
			unpackStrings("", 10, 127, new int[] {90, 30, 61, 58, 125, 39, 46}, labels, 0);
			typeLabels = labels;
			}
		
		
		//======================================================================================================================
		// This is the constructor

		public FieldRow()
			{
			try
				{
				//... Set up the display elements
					
				label.setOpaque(true);
				// Opaque so the background color set in commitEntry actually shows.
				primaryBox.setOpaque(true);
				typeCombo.addItem(typeLabels[0]);
				typeCombo.addItem(typeLabels[1]);
				typeCombo.addItem(typeLabels[2]);
							
				//... Disable everything
					
				setRowVisible(false);
				}
			catch(Exception e) { ExceptionMonitor.add(e); }
			}
			
		//######################################################################################################################
		// The following methods are for handling data retrieval and display

		public void commitEntry()
			{
			// Writes the widget values back into entry. If extractInteger throws, the remaining
			// assignments are skipped and the exception is reported to ExceptionMonitor, leaving
			// the entry's flags and type unchanged.
			try
				{
				//... Is anything loaded?
					
				if (entry == null) return;
				
				//... Retrieve the changes
					
				try { entry.width = Tools_Widget.extractInteger(widthField, 1, 1, 239); } catch (Exception e) { throw e; }
				entry.primary = primaryBox.isSelected();
				entry.secondary = secondaryBox.isSelected();
				entry.optional = optionalBox.isSelected();
				// Int is the fallback, so an index outside 0 to 2, such as -1 with nothing
				// selected, keeps Int.
				entry.dataType = DataType.Int;
				try { if(typeCombo.getSelectedIndex() == 0) entry.dataType = DataType.Int; } catch (Exception e) { throw e; }
				try { if(typeCombo.getSelectedIndex() == 1) entry.dataType = DataType.Short; } catch (Exception e) { throw e; }			
				try { if(typeCombo.getSelectedIndex() == 2) entry.dataType = DataType.FloatIBM; }
				catch (Exception e) { throw e; }
					
				//... Adjust color for primary box
				
				try	
					{
					if (primaryBox.isSelected()) { try { primaryBox.setBackground(okColor); } catch (Exception e) { throw e; } } 
					else { try { primaryBox.setBackground(warnColor); } catch (Exception e) { throw e; } }
					}
					catch (Exception e) { throw e; }
				}
			catch(Exception e) { ExceptionMonitor.add(e); }
			}

		public void loadEntry(String page, AsciiField newEntry)
			{
			// A null entry blanks only the label text; fillRows also calls setRowVisible(false) to
			// hide the rest of the row.
			try
				{
				//... Remember the new entry
				
				entry = newEntry;
				
				//... Is the loaded variable null (we indicate an unused row this way)
				
				if (entry == null) { label.setText(""); return; }

				//... Otherwise set it up
					
				try { setRowVisible(true); } catch (Exception e) { throw e; }
				label.setText(entry.name);
				widthField.setText(Integer.toString(entry.width));
				primaryBox.setSelected(entry.primary);
				secondaryBox.setSelected(entry.secondary);
				optionalBox.setSelected(entry.optional);
				// Reset to index 0 first so a data type other than the three listed still shows a
				// defined choice. These selections fire item events; refreshRows holds updating
				// true so they do not save mid-load.
				typeCombo.setSelectedIndex(0);
				try { if (entry.dataType == DataType.Int) typeCombo.setSelectedIndex(0); } catch (Exception e) { throw e; }
				try { if (entry.dataType == DataType.Short) typeCombo.setSelectedIndex(1); } catch (Exception e) { throw e; }
				try { if (entry.dataType == DataType.FloatIBM) typeCombo.setSelectedIndex(2); } catch (Exception e) { throw e; }				
				}
			catch(Exception e) { ExceptionMonitor.add(e); }
			}
			
		/**
		 * Hiding also clears entry, so commitEntry skips a hidden row. The constructor relies on
		 * this to start every row hidden and empty.
		 */
		public void setRowVisible(boolean x)
			{
			try
				{
				//... Choose what to show
					
				label.setVisible(x);
				widthField.setVisible(x);
				typeCombo.setVisible(x);
				secondaryBox.setVisible(x);
				optionalBox.setVisible(x);
				primaryBox.setVisible(x);
				
				//... Hidden rows drop their entry
				
				if (!x) entry = null;
				}
			catch(Exception e) { ExceptionMonitor.add(e); }
			}
		}


	//======================================================================================================================
	// These are the construct given data entry dialog elements
	
	protected ArrayList<FieldRow> firstRows = new ArrayList<FieldRow>();
	/**
	 * Row lists for the two page grids, 40 rows each after buildRows; list index matches entry
	 * index in fillRows.
	 */
	protected ArrayList<FieldRow> secondRows = new ArrayList<FieldRow>();

	protected JComboBox widthCombo = new JComboBox();
	protected JComboBox formatCombo = new JComboBox();

	protected JButton loadButton;
	protected JButton closeButton;
	protected JButton removeButton;
	protected JButton clearButton;
	
	/**
	 * initializing blocks itemStateChanged while the constructor sets the combos; updating blocks
	 * saveSettings while refreshRows loads rows.
	 */
	protected boolean initializing = false;
	protected boolean updating = false;
	
	//======================================================================================================================
	// This is the constructor
	
	public FieldDefinitionWidget(GeometryLoader model)
		{
		super(LinearLayoutWidget.Direction.Vertical, 0, null);

		LinearLayoutWidget vert1, vert2;
		GridLayoutWidget grid;
		
		try
			{
			//... Convenience
			
			geometryModel = model;
			
			//... Top control panel
			
			LinearLayoutWidget controlPanel = createHorizontal(2, null, 0);
			
			// Two stacked button columns separated by gap labels: load and close in the first,
			// remove and clear in the second.
			vert1 = controlPanel.createVertical(5, null, 0);
			loadButton = vert1.createButton(labelStrings[16], this, 0);
			closeButton = vert1.createButton(labelStrings[26], this, 0);
			
			controlPanel.createGapLabel(20);
			
			vert2 = controlPanel.createVertical(5, null, 0);
			removeButton = vert2.createButton(labelStrings[12], this, 0);
			clearButton = vert2.createButton(labelStrings[27], this, 0);
			
			controlPanel.createGapLabel(20);
			
			//... Format/width selector
			
			formatCombo.addItem(labelStrings[8]);
			formatCombo.addItem(labelStrings[3]);
			formatCombo.addItem(labelStrings[13]);
			formatCombo.addItem(labelStrings[19]);
		
			widthCombo.addItem(labelStrings[1]);
			widthCombo.addItem(labelStrings[4]);
			widthCombo.addItem(labelStrings[28]);
			widthCombo.addItem(labelStrings[14]);
					
			grid = controlPanel.createGridLayoutWidget(2, 2);				
			grid.addSimple(0, new JLabel(labelStrings[24]), widthCombo);
			grid.addSimple(1, new JLabel(labelStrings[23]), formatCombo);
			// Listeners are attached only after the items are added, so filling the combos
			// triggers no saves.
			widthCombo.addItemListener(this);
			formatCombo.addItemListener(this);
			
			//... Load defaults
			
			initializing = true;
			// Stored indices are clamped to 0 to 3, the four items in each combo; for example, a
			// stored 7 selects index 3 and -2 selects index 0.
			int tmpFormat = geometryModel.getParameters().int_get(labelStrings[20], 1);
			tmpFormat = Math.max(tmpFormat, 0);
			tmpFormat = Math.min(tmpFormat, 3);
			// initializing is true here, so the item event from this selection does not reach
			// saveSettings before the rows exist.
			formatCombo.setSelectedIndex(tmpFormat);
			
			int tmpWidth = geometryModel.getParameters().int_get(labelStrings[5], 1);
			tmpWidth = Math.max(tmpWidth, 0);
			tmpWidth = Math.min(tmpWidth, 3);
			widthCombo.setSelectedIndex(tmpWidth);
			
			controlPanel.addStretch(10);
			
			//... Data entry grids
			
			LinearLayoutWidget dataDisplayPanel = createHorizontal(0, null, 10);

			LinearLayoutWidget fieldPanel1 = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget fieldPanel2 = LinearLayoutWidget.vert(0, null);
			
			GridLayoutWidget firstGrid  = fieldPanel1.createGridLayoutWidget(0, labelStrings[25], 0);
			GridLayoutWidget secondGrid = fieldPanel2.createGridLayoutWidget(0, labelStrings[6], 0);

			fieldPanel1.addStretch(10);
			fieldPanel2.addStretch(10);
			
			dataDisplayPanel.addComponent(fieldPanel1, 10);
			dataDisplayPanel.addComponent(fieldPanel2, 10);
						
			//... Build the grids
			
			buildRows(firstGrid, firstRows);
			buildRows(secondGrid, secondRows);
			
			//... Now populate
			
			refreshRows();
			
			//... Save what we get from the system
			
			saveSettings();
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		
		//... Ok we're done
		
		initializing = false;
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void itemStateChanged(ItemEvent e)
		{
		// Called for the width and format combos and for every row's type combo, so any of these
		// changes saves everything.
		try
			{
			//... Ignore stuff when initializing
			
			if (initializing) return;

			//... Save the results
			
			saveSettings();
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	protected void saveSettings()
		{
		// Order matters: rows are committed into their entries before savePages writes the pages,
		// then the two combo indices are stored with the parameters.
		try
			{
			//... Skip if updating
			
			if (updating) return;
			
			//... Grab the format and width
			
			geometryModel.getParameters().int_put(labelStrings[17], widthCombo.getSelectedIndex());
			geometryModel.getParameters().int_put(labelStrings[9], formatCombo.getSelectedIndex());
			
			//... Walk the fields
			
			for(FieldRow row : firstRows)
				try { row.commitEntry(); } catch (Exception e) { throw e; }
			
			for(FieldRow row : secondRows)
				{
				try { row.commitEntry(); } catch (Exception ex) { throw ex; }
				}
			
			//... Clean up and save
			
			geometryModel.savePages();
			geometryModel.saveParameters();
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void actionPerformed(ActionEvent e)
		{
		// Saving first commits pending row edits, so clear and remove act on current entries and
		// nothing typed is lost.
		try
			{
			//... Save the current settings since everything causes a save
			
			saveSettings();
			
			//... Clear
			
			if (e.getSource() == clearButton)
				{
				// After the page changes, the rows are reloaded to match it, then saved again to
				// persist the change.
				geometryModel.getPage(labelStrings[0]).clearEntries();
				refreshRows();
				saveSettings();
				return;
				}
			
			//... Remove
			
			if (e.getSource() == removeButton)
				{
				geometryModel.getPage(labelStrings[11]).removeEntries();
				refreshRows();
				saveSettings();
				return;
				}
			
			//... Close
			
			if (e.getSource() == closeButton)
				{
				// Close does nothing beyond the save above.
				return;
				}
			
			//... Load
			
			if (e.getSource() == loadButton)
				{
				// Re-reads the rows from the pages after the save above has committed the current
				// edits.
				refreshRows();
				return;
				}		
			}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
		}
	
	//======================================================================================================================
	// The following methods handle display functions
	
	protected void refreshRows()
		{
		// updating stays true across both fills so type-combo events raised by loadEntry do not
		// run saveSettings on partly loaded rows.
		try 
			{
			//... Set updating flag for duration
			
			updating = true;
			
			//... Grab the records from the page serives
			
			fillRows(firstRows, geometryModel.getPage(labelStrings[21]), labelStrings[21]);
			
			fillRows(secondRows, geometryModel.getPage(labelStrings[10]), labelStrings[10]);
			
			//... Done
			
			updating = false;
			}
			catch(Exception e) { ExceptionMonitor.add(e); }
		// Repeated outside the try so the flag is cleared even when an exception skips the reset
		// inside it.
		updating = false;
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	protected void fillRows(ArrayList<FieldRow> rows, AsciiFieldMap page, String pageName)
		{
		// Entries fill rows by index; the remaining rows are emptied and hidden. For example, 12
		// entries fill rows 0 to 11 and hide rows 12 to 39. With more than 40 entries, rows.get
		// throws at index 40 and the exception goes to ExceptionMonitor.
		try
			{
			//... Grab the records from the page serives
			
			ArrayList<AsciiField> entries = page.getEntries();
			
			//... Populate the primary list
			
			int pos;
			for(pos = 0; pos < entries.size(); pos++)
				{
				AsciiField entry = entries.get(pos);
				try { rows.get(pos).loadEntry(pageName, entry); } catch (Exception e) { throw e; }
				}
			for( ; pos < rows.size(); pos++)
				{
				try { rows.get(pos).loadEntry(pageName, null); } catch (Exception e) { throw e; }
				try { rows.get(pos).setRowVisible(false); } catch (Exception e) { throw e; }
				}
			}
			catch(Exception e) { ExceptionMonitor.add(e); }
		}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	protected void buildRows(GridLayoutWidget grid, ArrayList<FieldRow> rows)
		{
		// Builds a header row plus 40 field rows, six columns each. Header weights match the data
		// columns, with column 3 weighted 2.0 for the width field.
		try
			{
			int row, col;
			
			//... Header row
			
			row = 0;
			col = 0;
			grid.addComponent(new JLabel(" "), row, col++, 0.0, 1.0);
			
			col = 1;
			grid.addComponent(new JLabel(labelStrings[2]), row, col, 0, 1.0);
			col++;
			
			grid.addComponent(new JLabel(labelStrings[7]), row, col, 0, 1.0);
			col++;

			grid.addComponent(new JLabel(labelStrings[18]), row, col, 0, 2.0);
			col++;
			
			grid.addComponent(new JLabel(labelStrings[22]), row, col, 0, 1.0);
			col++;

			grid.addComponent(new JLabel(labelStrings[15]), row, col, 0, 1.0);
			col++;
					
			//... Now do the rest of the rows
			
			row++;			
			// Fixed at 40, which bounds how many entries fillRows can show per page.
			for(int rowPos = 0; rowPos < 40; rowPos++)
				{
				col = 0;
				FieldRow newRow = new FieldRow();
				rows.add(newRow);
				grid.addComponent(newRow.label, row, col++, 0, 1.0);
				grid.addComponent(newRow.primaryBox, row, col++, 0, 1.0);
				grid.addComponent(newRow.typeCombo, row, col++, 0, 1.0);
				grid.addComponent(newRow.widthField, row, col++, 0, 2.0);
				grid.addComponent(newRow.secondaryBox, row, col++, 0, 1.0);
				grid.addComponent(newRow.optionalBox, row, col++, 0, 1.0);
			
				//... Add listeners for standard items
				
				newRow.widthField.addActionListener(this);
				newRow.secondaryBox.addActionListener(this);
				newRow.optionalBox.addActionListener(this);
				newRow.primaryBox.addActionListener(this);
				newRow.typeCombo.addItemListener(this);
					
				//... Increment counter and continue
				
				row++;
				}
			}
		catch(Exception e) { ExceptionMonitor.add(e); }
		}
	}
