package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Wizard page for the header locations and data types of the elevation, coordinate and time
 * scalars. These entries are kept under the table name "None" in the shared dictionary.
 */
public class Page_SegyWiz_Scalars extends LinearLayoutWidget implements ISimpleWizardPage, GenericObjectListener.Listener
{
	//------------------------------------
	// Protected Classes

	///////////////////////////////////////////////////////////////////////////////////
	// Entry
	///////////////////////////////////////////////////////////////////////////////////
	protected class Entry
	{
		/**
		 * One grid row bound to a scalar entry. Only the byte offset and the data type are edited
		 * here.
		 */
		public Segy_Dictionary.Entry Header;
		public JTextField			 OffsetText = new JTextField("");
		public JComboBox<String>	 Combo = new JComboBox<String>();

		public Entry()    
		{
			// Combo positions must follow DataType's declared order, because setHeader selects by
			// ordinal() and getData reads back with values()[index].
			Combo.addItem(DataType.Short.Description);
			Combo.addItem(DataType.Int.Description);
			Combo.addItem(DataType.Float.Description);
		}   // public Entry()   

		public void setHeader(Segy_Dictionary.Entry hdr)
		{
			Header = hdr;
			OffsetText.setText(Integer.toString(1+hdr.FirstByte)); // Find 1-based address instead of zero-based I use internally
			Combo.setSelectedIndex(hdr.HeaderType.ordinal());
		}   // public void setHeader(Segy_Dictionary.Entry hdr)

		public void getData()
		{
			// 1-based on screen, checked against 1 and 237, and stored zero-based. For example, 69
			// is stored as 68.
			Header.FirstByte = Tools_Widget.extractInteger(OffsetText, 1, 1, 237) - 1;
			Header.HeaderType = DataType.values()[Combo.getSelectedIndex()];
		}   // public void getData()
	}   // protected class Entry

	//------------------------------------
	// Protected Member Data
	protected SegyWizardSharedData m_data;

	// The entries
	protected JLabel m_label = new JLabel(" ");
	/**
	 * Created in the constructor and bound to dictionary entries only by activatePage.
	 */
	protected Entry  m_elev;
	protected Entry  m_coord;
	protected Entry  m_time;

	//------------------------------------
	// Constructor
	public Page_SegyWiz_Scalars(SegyWizardSharedData data)
	{
		super(Direction.Vertical, 3, null);
		try
		{
			// Note: Calling activatePage() fills in the dialog
			m_data = data;
			Segy_Dictionary dict = m_data.Dictionary;

			// Do the info label
			String s = "<HTML>The header locations of the coordinate, elevation and time scalars almost always follow the SEG-Y standard, so you probably don't need to modify anything on this page. Please see the SEG standards documents (free online at www.seg.org) for a complete explanation.</HTML>";
			JLabel lbl = new JLabel(s);
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			addComponent(lbl, 0);

			createGapLabel(30);

			// Create headers
			m_elev = new Entry();
			m_coord = new Entry();
			m_time = new Entry();

			//--------------------------
			// Do the grid
			GridLayoutWidget w = createGridLayoutWidget(0, 0);
			int row = 0;

			w.addComponent(new JLabel("Byte offset"), row, 1, 1, 8);
			w.addComponent(new JLabel("Data type"), row, 2, 1, 8);
			row++;

			w.addComponent(new JLabel("Elevation scalar"), row, 0, 1, 1);
			w.addComponent(m_elev.OffsetText, row, 1, 1, 8);
			w.addComponent(m_elev.Combo, row, 2, 1, 8);
			row++;

			w.addComponent(new JLabel("Coordinate scalar"), row, 0, 1, 1);
			w.addComponent(m_coord.OffsetText, row, 1, 1, 8);
			w.addComponent(m_coord.Combo, row, 2, 1, 8);
			row++;

			w.addComponent(new JLabel("Time scalar"), row, 0, 1, 1);
			w.addComponent(m_time.OffsetText, row, 1, 1, 8);
			w.addComponent(m_time.Combo, row, 2, 1, 8);

			//--------------------------
			// Do the lower stuff
			addComponent(m_label, 0);
			addStretch(10);
		}
		catch (Exception error)
		{
			ExceptionMonitor.add(error);
		}
	} // public Page_SegyWiz_Scalars(SegyWizardSharedData data)

	//------------------------------------
	// Responds to changes in the parent wizard's state
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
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
		return null;
	} // public GenericObjectListener listener()

	//------------------------------------
	// Always allows moving to the next page
	@Override
	public boolean okayToGoToNextPage()
	{
		return true;
	} // public boolean okayToGoToNextPage()

	//------------------------------------
	// Called just before this page is deactivated, copies data to there
	@Override
	public void leavingPage()
	{
		try
		{
			// If activatePage has not run, Header is null and the exception stops the remaining
			// rows from being saved.
			m_elev.getData();
			m_coord.getData();
			m_time.getData();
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
			okayToGoToNextPage();

			// Get the dictionary
			Segy_Dictionary dict = m_data.Dictionary;

			// "None" is the table name for entries that belong to no data table. getEntry_Create
			// makes sure each scalar has an entry before leavingPage writes into it.
			m_elev.setHeader(dict.getEntry_Create("None", "SegyScalar_Elevation"));
			m_coord.setHeader(dict.getEntry_Create("None", "SegyScalar_Coord"));
			m_time.setHeader(dict.getEntry_Create("None", "SegyScalar_Time"));
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}   // public void activatePage()
	
}    // public class Page_SegyWiz_Scalars extends LinearLayoutWidget implements ISimpleWizardPage, GenericObjectListener.Listener
