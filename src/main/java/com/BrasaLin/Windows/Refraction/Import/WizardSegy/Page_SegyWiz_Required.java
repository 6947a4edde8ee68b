/*
 * Wizard page where the user sets where the elevation, easting, northing, line number, point
 * number and point index values are read from in the SEG-Y trace header. Each value is one row of
 * text fields and combo boxes, bound to one Segy_Dictionary entry of the page's table.
 * activatePage fetches those entries from the shared wizard data, or creates them, and loads each
 * row through setHeader. leavingPage then writes the widgets back into the same entry objects
 * through getData, so the dictionary is edited in place. The constructor only builds the layout,
 * and okayToGoToNextPage never blocks moving on.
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
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Holds three CoordEntry-style row objects plus the label rows, and rebinds them to fresh
 * dictionary entries every time activatePage runs.
 */
public class Page_SegyWiz_Required extends LinearLayoutWidget implements ISimpleWizardPage, GenericObjectListener.Listener
{
	//------------------------------------
	// Protected Classes

	///////////////////////////////////////////////////////////////////////////////////
	// CoordEntry
	///////////////////////////////////////////////////////////////////////////////////
	protected class CoordEntry
	{
		/**
		 * The entry this row edits. It is null until setHeader runs, so getData must follow a
		 * setHeader call or it fails on the first field write.
		 */
		public Segy_Dictionary.Entry Header;
		public JTextField			OffsetText = new JTextField("");
		public JComboBox<String>	TypeCombo = new JComboBox<String>();
		public JComboBox<String> 	ModCombo = new JComboBox<String>();
		public JTextField			FactorText = new JTextField("");

		public CoordEntry()    
		{
			// The item order must line up with DataType ordinals, because setHeader selects by
			// ordinal() and getData indexes DataType.values(). This holds only if Short, Int and
			// Float are the first three constants, in that order.
			TypeCombo.addItem(DataType.Short.Description);
			TypeCombo.addItem(DataType.Int.Description);
			TypeCombo.addItem(DataType.Float.Description);

			// Index 0 is CoordScalar and index 1 is FactorDivide. Any other ModMethod that is
			// loaded is shown as FactorDivide.
			ModCombo.addItem(Segy_Dictionary.Modification.CoordScalar.Description);
			ModCombo.addItem(Segy_Dictionary.Modification.FactorDivide.Description);
		}   // public CoordEntry()   

		public void setHeader(Segy_Dictionary.Entry hdr)
		{
			Header = hdr;
			// For example, a stored FirstByte of 72 is shown as 73.
			OffsetText.setText(Integer.toString(1+hdr.FirstByte)); // Find 1-based address instead of zero-based I use internally

			FactorText.setText(Integer.toString(hdr.Factor));

			// A HeaderType whose ordinal is 3 or more has no matching combo item.
			TypeCombo.setSelectedIndex(hdr.HeaderType.ordinal());
			if (hdr.ModMethod == Segy_Dictionary.Modification.CoordScalar)
				ModCombo.setSelectedIndex(0);
			else
				ModCombo.setSelectedIndex(1);
		}   // public void setHeader(Segy_Dictionary.Entry hdr)

		public void getData()
		{
			// Turns the typed 1-based offset back into the stored zero-based byte, so typing 73
			// stores 72.
			Header.FirstByte = Tools_Widget.extractInteger(OffsetText, 1, 1, 237) - 1;

			Header.Factor = Tools_Widget.extractInteger(FactorText, 0, -10000000, 10000000);

			// The selected index is mapped back to a DataType by ordinal, mirroring setHeader.
			Header.HeaderType = DataType.values()[TypeCombo.getSelectedIndex()];

			// Any index other than 0 stores FactorDivide, so the two combo items round-trip to
			// exactly two modification methods.
			if (ModCombo.getSelectedIndex() == 0)
				Header.ModMethod = Segy_Dictionary.Modification.CoordScalar;
			else
				Header.ModMethod = Segy_Dictionary.Modification.FactorDivide;
		}   // public void getData()
	}   // protected class CoordEntry

	///////////////////////////////////////////////////////////////////////////////////
	// ElevEntry
	///////////////////////////////////////////////////////////////////////////////////
	protected class ElevEntry
	{
		public Segy_Dictionary.Entry Header;
		public JTextField			OffsetText = new JTextField("");
		public JComboBox<String>	TypeCombo = new JComboBox<String>();
		public JComboBox<String> 	ModCombo = new JComboBox<String>();
		public JTextField			FactorText = new JTextField("");

		public ElevEntry()    
		{
			TypeCombo.addItem(DataType.Short.Description);
			TypeCombo.addItem(DataType.Int.Description);
			TypeCombo.addItem(DataType.Float.Description);

			// Same layout as CoordEntry, but index 0 means ElevationScalar instead of CoordScalar.
			ModCombo.addItem(Segy_Dictionary.Modification.ElevationScalar.Description);
			ModCombo.addItem(Segy_Dictionary.Modification.FactorDivide.Description);
		}   // public ElevEntry()   

		public void setHeader(Segy_Dictionary.Entry hdr)
		{
			Header = hdr;
			OffsetText.setText(Integer.toString(1+hdr.FirstByte)); // Find 1-based address instead of zero-based I use internally

			FactorText.setText(Integer.toString(hdr.Factor));

			TypeCombo.setSelectedIndex(hdr.HeaderType.ordinal());
			// A ModMethod other than ElevationScalar, including CoordScalar, is shown as
			// FactorDivide and saved that way by getData.
			if (hdr.ModMethod == Segy_Dictionary.Modification.ElevationScalar)
				ModCombo.setSelectedIndex(0);
			else
				ModCombo.setSelectedIndex(1);
		}   // public void setHeader(Segy_Dictionary.Entry hdr)

		public void getData()
		{
			Header.FirstByte = Tools_Widget.extractInteger(OffsetText, 1, 1, 237) - 1;

			Header.Factor = Tools_Widget.extractInteger(FactorText, 0, -10000000, 10000000);

			Header.HeaderType = DataType.values()[TypeCombo.getSelectedIndex()];

			if (ModCombo.getSelectedIndex() == 0)
				Header.ModMethod = Segy_Dictionary.Modification.ElevationScalar;
			else
				Header.ModMethod = Segy_Dictionary.Modification.FactorDivide;
		}   // public void getData()
	}   // protected class ElevEntry

	///////////////////////////////////////////////////////////////////////////////////
	// LabelEntry
	///////////////////////////////////////////////////////////////////////////////////
	protected class LabelEntry implements ActionListener
	{
		/**
		 * Row for an integer label column. It adds a Valid flag and a default value, and it reacts
		 * to its own check box.
		 */
		public Segy_Dictionary.Entry Header;
		/**
		 * Used as the row's label in the grid and to detect the PointNumber special case in
		 * setHeader.
		 */
		public String				 ColumnName;
		public JTextField			OffsetText = new JTextField("");
		public JComboBox<String>	TypeCombo = new JComboBox<String>();
		public JComboBox<String> 	ModCombo = new JComboBox<String>();
		public JTextField			FactorText = new JTextField("");
		public JCheckBox			ValidCheck = new JCheckBox("Valid");
		public JTextField			DefaultText = new JTextField("0");

		public LabelEntry(String columnName)    
		{
			try
			{
				ColumnName = columnName;
				// Only Short and Int are offered here. getData still maps the index through
				// DataType.values(), so index 1 becomes the constant with ordinal 1.
				TypeCombo.addItem(DataType.Short.Description);
				TypeCombo.addItem(DataType.Int.Description);

				// Three choices at indexes 0, 1 and 2. setHeader and getData both rely on this
				// order.
				ModCombo.addItem(Segy_Dictionary.Modification.None.Description);
				ModCombo.addItem(Segy_Dictionary.Modification.FactorDivide.Description);
				ModCombo.addItem(Segy_Dictionary.Modification.FactorRemainder.Description);

				// Lets actionPerformed show or hide the default field when the box is toggled.
				ValidCheck.addActionListener(this);
			}
			catch(Exception error)
			{
				ExceptionMonitor.add(error);
			}
		}   // public LabelEntry(String columnName)    

		public void setHeader(Segy_Dictionary.Entry hdr)
		{
			Header = hdr;
			OffsetText.setText(Integer.toString(1+hdr.FirstByte)); // Find 1-based address instead of zero-based I use internally

			FactorText.setText(Integer.toString(hdr.Factor));

			// Any type other than Short, such as Float, is shown as Int. If the user leaves it,
			// getData saves it back as the ordinal-1 type.
			if (hdr.HeaderType == DataType.Short)
				TypeCombo.setSelectedIndex(0);
			else
				TypeCombo.setSelectedIndex(1);

			// These are separate ifs. A ModMethod outside these three leaves the combo on its
			// previous selection, which on first use is index 0.
			if (hdr.ModMethod == Segy_Dictionary.Modification.None)    // Now use indexes
				ModCombo.setSelectedIndex(0);
			if (hdr.ModMethod == Segy_Dictionary.Modification.FactorDivide)
				ModCombo.setSelectedIndex(1);
			if (hdr.ModMethod == Segy_Dictionary.Modification.FactorRemainder)
				ModCombo.setSelectedIndex(2);

			// Special case of PointNumber
			if (ColumnName.equalsIgnoreCase("PointNumber"))
			{
				// PointNumber must come from the header, so its box is forced on and disabled and
				// no default is offered.
				ValidCheck.setEnabled(false);
				ValidCheck.setSelected(true);
				DefaultText.setVisible(false);
			}
			else
			{
				ValidCheck.setEnabled(true);
				ValidCheck.setSelected(hdr.Valid);
				DefaultText.setVisible(!ValidCheck.isSelected());
				// The default text is refreshed only for the other columns. For PointNumber it
				// keeps whatever it held before.
				DefaultText.setText(Double.toString(hdr.DefaultValue));
			}
		}   // public void setHeader(Segy_Dictionary.Entry hdr)

		public void getData()
		{
			// Same zero-based conversion as the other rows: 1 typed stores byte 0.
			Header.FirstByte = Tools_Widget.extractInteger(OffsetText, 1, 1, 237) - 1;

			Header.Factor = Tools_Widget.extractInteger(FactorText, 0, -10000000, 10000000);

			Header.HeaderType = DataType.values()[TypeCombo.getSelectedIndex()];

			// The three indexes map back to None, FactorDivide and FactorRemainder. An index of -1
			// leaves ModMethod unchanged.
			if (ModCombo.getSelectedIndex() == 0)
				Header.ModMethod = Segy_Dictionary.Modification.None;
			if (ModCombo.getSelectedIndex() == 1)
				Header.ModMethod = Segy_Dictionary.Modification.FactorDivide;
			if (ModCombo.getSelectedIndex() == 2)
				Header.ModMethod = Segy_Dictionary.Modification.FactorRemainder;

			// For PointNumber this is always true, because setHeader selects the box and disables
			// it.
			Header.Valid = ValidCheck.isSelected();
			// The default is read even while its field is hidden.
			Header.DefaultValue = Tools_Widget.extractDouble(DefaultText, 0.0, -1E20, 1E20);
		}   // public void getData()

		@Override
		public void actionPerformed(ActionEvent e) 
		{
			try
			{
				// Only respond to the valid check box
				if ( e.getSource() != ValidCheck)
					return;

				// The default field is visible only while the header value is marked not valid,
				// matching the rule that defaults apply just to values that are not valid.
				DefaultText.setVisible(!ValidCheck.isSelected());
			}
			catch(Exception error)
			{
				ExceptionMonitor.add(error);
			}
		}   // public void actionPerformed(ActionEvent e) 
	}   // protected class LabelEntry implements ActionListener

	//------------------------------------
	// Protected Member Data
	protected SegyWizardSharedData m_data;
	/**
	 * Dictionary table name. Every entry on this page is looked up under it.
	 */
	protected String m_table;

	// The entries
	protected CoordEntry m_easting = new CoordEntry(), m_northing = new CoordEntry();
	protected ElevEntry  m_elev = new ElevEntry();
	/**
	 * These column names match the dictionary entry names that activatePage looks up.
	 */
	protected LabelEntry m_point = new LabelEntry("PointNumber"),
						 m_line  = new LabelEntry("LineNumber"),
						 m_index = new LabelEntry("PointIndex");
	/**
	 * Its order, LineNumber then PointNumber then PointIndex, sets both the grid row order and the
	 * order in which leavingPage saves the rows.
	 */
	protected ArrayList<LabelEntry> m_labels = new ArrayList<LabelEntry>();
	/**
	 * Starts as a single space, and nothing in this class changes it.
	 */
	protected JLabel     m_label = new JLabel(" ");
	
	//------------------------------------
	// Constructor
	public Page_SegyWiz_Required(String table, SegyWizardSharedData data)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			m_data = data;
			m_table = table;

			// Note: Calling activatePage() fills in the dialog
			Segy_Dictionary dict = m_data.Dictionary;

			String s = "<HTML>The easting, northing, and elevation entries almost always follow the SEG standard</HTML>";
			JLabel lbl = new JLabel(s);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(lbl, 0);

			//--------------------------
			// Do the elevation
			GridLayoutWidget w = createGridLayoutWidget(0, "Elevation", 0);
			int row = 0;

			w.addComponent(new JLabel("Byte offset"), row, 1, 1, 8);
			w.addComponent(new JLabel("Data type"), row, 2, 1, 8);
			w.addComponent(new JLabel("Modification method"), row, 3, 1, 8);
			w.addComponent(new JLabel("Factor (if used)"), row, 4, 1, 8);
			row++;

			w.addComponent(new JLabel("Elevation"), row, 0, 1, 1);
			w.addComponent(m_elev.OffsetText, row, 1, 1, 8);
			w.addComponent(m_elev.TypeCombo, row, 2, 1, 8);
			w.addComponent(m_elev.ModCombo, row, 3, 1, 8);
			w.addComponent(m_elev.FactorText, row, 4, 1, 8);

			//--------------------------
			// Do the eastings/northings
			w = createGridLayoutWidget(0, "Coordinates", 0);
			row = 0;

			w.addComponent(new JLabel("Byte offset"), row, 1, 1, 8);
			w.addComponent(new JLabel("Data type"), row, 2, 1, 8);
			w.addComponent(new JLabel("Modification method"), row, 3, 1, 8);
			w.addComponent(new JLabel("Factor (if used)"), row, 4, 1, 8);
			row++;

			w.addComponent(new JLabel("Easting"), row, 0, 1, 1);
			w.addComponent(m_easting.OffsetText, row, 1, 1, 8);
			w.addComponent(m_easting.TypeCombo, row, 2, 1, 8);
			w.addComponent(m_easting.ModCombo, row, 3, 1, 8);
			w.addComponent(m_easting.FactorText, row, 4, 1, 8);
			row++;

			w.addComponent(new JLabel("Northing"), row, 0, 1, 1);
			w.addComponent(m_northing.OffsetText, row, 1, 1, 8);
			w.addComponent(m_northing.TypeCombo, row, 2, 1, 8);
			w.addComponent(m_northing.ModCombo, row, 3, 1, 8);
			w.addComponent(m_northing.FactorText, row, 4, 1, 8);

			//--------------------------
			// Do the label entries
			m_labels.add(m_line);
			m_labels.add(m_point);
			m_labels.add(m_index);

			// Separates the coordinate grids from the explanatory label and the label grid below
			// it.
			createGapLabel(30);
			s = "<HTML>The PointNumber field is required. Default values may be used for the LineNumber and PointIndex fields. The \"Default value\" is only used if the value in the header is not valid</HTML>";
			lbl = new JLabel(s);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(lbl, 0);

			w = createGridLayoutWidget(0, "LineNumber, PointNumber, PointIndex", 0);
			row = 0;

			w.addComponent(new JLabel("Byte offset"), row, 1, 1, 8);
			w.addComponent(new JLabel("Data type"), row, 2, 1, 8);
			w.addComponent(new JLabel("Modification method"), row, 3, 1, 8);
			w.addComponent(new JLabel("Factor (if used)"), row, 4, 1, 8);
			w.addComponent(new JLabel("Valid"), row, 5, 1, 8);
			w.addComponent(new JLabel("Default value"), row, 6, 1, 8);
			row++;

			// One row per label entry
			for (LabelEntry e:m_labels)
			{
				// Each LabelEntry row uses all seven columns, two more than the elevation and
				// coordinate grids.
				w.addComponent(new JLabel(e.ColumnName), row, 0, 1, 8);
				w.addComponent(e.OffsetText, row, 1, 1, 8);
				w.addComponent(e.TypeCombo, row, 2, 1, 8);
				w.addComponent(e.ModCombo, row, 3, 1, 8);
				w.addComponent(e.FactorText, row, 4, 1, 8);
				w.addComponent(e.ValidCheck, row, 5, 1, 8);
				w.addComponent(e.DefaultText, row, 6, 1, 8);

				row++;
			}   // for (LabelEntry e:m_labels)

			//--------------------------
			// Do the lower stuff
			addComponent(m_label, 0);
			// Pushes the content to the top of the vertical layout.
			addStretch(10);

			// Runs after every child is added, so the font change is applied to the finished page.
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
		}
		catch (Exception error)
		{
			// A failure here is only logged, which can leave the page partly built.
			ExceptionMonitor.add(error);
		}
	} // public Page_SegyWiz_Required(String table, SegyWizardSharedData data)

	//------------------------------------
	// Responds to changes in the parent wizard's state
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			// The result is discarded, and okayToGoToNextPage has no side effects here.
			okayToGoToNextPage();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	} // public void handleGenericObjectListener(Object sender, Object data)

	//------------------------------------
	// The page change request listener
	@Override
	public GenericObjectListener listener()
    {
    	// No page-change listener is provided.
    	return null;
    } // public GenericObjectListener listener()

	//------------------------------------
	// Always allows moving to the next page
	@Override
	public boolean okayToGoToNextPage()
	{
		// No field is validated before leaving. Out-of-range input is handled only when getData
		// extracts the values.
		return true;
	} // public boolean okayToGoToNextPage()

	//------------------------------------
	// Called just before this page is deactivated, copies data to there
	@Override
	public void leavingPage()
	{
		try
		{
			// Each row writes only to its own Header, so the call order does not matter. A failure
			// in any row skips the remaining rows.
			m_elev.getData();
			m_easting.getData();
			m_northing.getData();

			// One call each to the label entries
			for(LabelEntry e:m_labels)
				e.getData();
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	} // public void leavingPage()

	//------------------------------------
	// Called just after the dialog is opened
	@Override
	public void dialogJustOpened()
	{
		// Nothing
	} // public void dialogJustOpened()

	//------------------------------------
	// Activates this page
	@Override
	public void activatePage()
	{
		try
		{
			// The return value is unused.
			okayToGoToNextPage();

			// Get the dictionary
			Segy_Dictionary dict = m_data.Dictionary;

			// Do integer entries first
			m_line.setHeader(dict.getEntry_Create(m_table, "LineNumber"));
			// getEntry_Create supplies an entry even when the table lacks one, so LineNumber and
			// PointNumber rows always get a Header.
			m_point.setHeader(dict.getEntry_Create(m_table, "PointNumber"));

			// PointIndex is created by hand rather than through getEntry_Create, so that a new
			// entry can start as not valid.
			if (dict.hasEntry(m_table, "PointIndex"))
				m_index.setHeader(dict.getEntry(m_table, "PointIndex"));
			else
			{
				// A new PointIndex entry starts not valid with a default of 1.0, so its Valid box
				// is cleared and its default field shows 1.0.
				Segy_Dictionary.Entry entry = dict.addEntry(m_table, "PointIndex", DataType.Int, DataType.Int, 1, Segy_Dictionary.Modification.None, 1);
				entry.Valid = false;
				entry.DefaultValue = 1.0;
				m_index.setHeader(entry);
			}

			// Elevation and the coordinates are loaded after the label rows. Each call replaces
			// the row's previous Header, so reactivating the page rebinds every row.
			m_elev.setHeader(dict.getEntry_Create(m_table, "Elevation"));

			m_easting.setHeader(dict.getEntry_Create(m_table, "Easting"));
			m_northing.setHeader(dict.getEntry_Create(m_table, "Northing"));


		}
		catch(Exception error)
		{
			// An exception here stops the remaining setHeader calls, leaving those rows bound to
			// older entries or to none.
			ExceptionMonitor.add(error);
		}
	}   // public void activatePage()
}    // public class Page_SegyWiz_Required extends LinearLayoutWidget implements ISimpleWizardPage, GenericObjectListener.Listener
