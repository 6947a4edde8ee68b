/*
 * Shows a modal dialog that copies one trace-table column into another, mostly first-break pick
 * columns, over the project's trace table. The user picks "from" and "to" columns, an optional
 * time shift, validity and overwrite limits, a branch, polygon tests and up to four min/max
 * restrictions on trace, shot or receiver columns. The Copy button gathers these settings into a
 * TraceTable_Scanner_ColumnCopy and runs its scan on the table, with this dialog passed in to
 * receive progress. The dialog is a shared singleton. Each showDialog call reloads the column
 * lists, and Close tells the project suggestions if FBP_User was written.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Data.TraceTable.ITraceTableScannerMonitor;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_ColumnCopy;
import com.BrasaLin.Data.TraceTable.TraceTable_Scanner_V0PlusKZ;
import com.BrasaLin.Refraction.RefractionProjectSuggestions;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.MultiTextDialog;
import com.BrasaLin.Windows.Shared.PolygonUsageWidget;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * As the scanner monitor, the dialog also serves as the progress sink for every scan it starts.
 */
public class PickCopyDialog extends JDialog implements ActionListener, ITraceTableScannerMonitor
  {		
	protected JButton		    	    m_btnAddVersion		= new JButton("Add pick version");
	protected JButton					m_btnV0KZ;
		
	protected JButton					m_btnOK 			= new JButton("Copy column");
    protected JButton					m_btnCancel			= new JButton("Close");
    protected JRadioButton 			m_allRadio			= new JRadioButton("Show all columns");
    protected JRadioButton 			m_fbpRadio			= new JRadioButton("Just show FBP (first break pick) columns");
    protected ButtonGroup				m_group				= new ButtonGroup();
    protected JCheckBox  				m_mustBeValidCheck  = new JCheckBox("Only copy if the \"from\" pick is >= 0.0");
    protected JCheckBox					m_overwriteCheck    = new JCheckBox("Overwrite valid pick times");
    protected PolygonUsageWidget        m_polygonWidget     = new PolygonUsageWidget();
    
    protected JCheckBox                 m_chkShiftPicks     = new JCheckBox("Shift the picks (not snapped to event!)");
    protected JTextField                m_txtShift          = new JTextField("0");
    protected JCheckBox                 m_justBranchCheck   = new JCheckBox("Just copy traces assigned to a branch");
    protected JComboBox<String>         m_branchCombo       = new JComboBox<String>();
    
	protected ComboStringListWrapper    m_fromCombo			= new ComboStringListWrapper();
	protected ComboStringListWrapper    m_toCombo			= new ComboStringListWrapper();  
	protected JProgressBar				m_progress			= new JProgressBar();
	
	/**
	 * Starts false on each showDialog and becomes true only after a column copy finishes, so
	 * callers can read it once the modal dialog returns.
	 */
	public     boolean 				OK					= false;
	
	/**
	 * One row of the "Additional restrictions" grid. The table combo's index selects which column
	 * list fills the column combo, and the min and max fields are read only when Copy is pressed.
	 */
	protected class Restriction implements ItemListener
	  {
		public JComboBox<String>          TableCombo        = new JComboBox<String>();
		public ComboStringListWrapper     ColumnCombo       = new ComboStringListWrapper();
	    public JTextField                 TextMin            = new JTextField("0");
	    public JTextField                 TextMax            = new JTextField("0");
	    
	    public Restriction()
	      {
	    	try
	    	  {
	    		// The order of these items matters: index 0 means unused, and indexes 1 to 3 are
	    		// matched both in reloadColumns and in the restriction loop of actionPerformed.
	    		TableCombo.addItem("Not in use");
	    		TableCombo.addItem("Trace");
	    		TableCombo.addItem("Shot");
	    		TableCombo.addItem("Receiver");	    		
	    		// The listener is attached after the items are added, so filling the combo does
	    		// not trigger a reload before any column lists exist.
	    		TableCombo.addItemListener(this);
	    	  }
	    	catch(Exception ex)
	    	  {
	    		ex.printStackTrace();
	    	  }
	      }
	    
	    // --------------------------------------------------------------------
	    //
	    // ItemListener
	    //
	    // --------------------------------------------------------------------
		@Override
	    public void itemStateChanged(ItemEvent e)
		  {
			try
			  {
			    reloadColumns();	    		    
			  }	 
			catch(Exception error)
			  {
				ExceptionMonitor.add(error);
			  }
		  }
		
		/**
		 * Reads the outer dialog's column lists, so it reflects whatever loadColumns last stored.
		 * Index 0 gets the empty m_nullColumns list, which leaves the column combo with nothing to
		 * choose.
		 */
		public void reloadColumns()
		  {
			try
			  {
				if (TableCombo.getSelectedIndex() == 0) ColumnCombo.setStringArray(m_nullColumns);
				if (TableCombo.getSelectedIndex() == 1) ColumnCombo.setStringArray(m_traceColumns);
		        if (TableCombo.getSelectedIndex() == 2) ColumnCombo.setStringArray(m_shotColumns);
		        if (TableCombo.getSelectedIndex() == 3) ColumnCombo.setStringArray(m_recColumns);
			  }
			catch(Exception error)
			  {
				ExceptionMonitor.add(error);
			  }			 
		  }	    
	  }
	
	protected java.util.ArrayList<Restriction> m_restrictions = new java.util.ArrayList<Restriction>();
	
	protected static PickCopyDialog m_singleton = null;
	/**
	 * Creates the dialog on first use and returns that same instance afterwards. If construction
	 * throws, it prints the trace and returns null.
	 */
	public static PickCopyDialog singleton()
	  { try { if (m_singleton == null) m_singleton = new PickCopyDialog(); return m_singleton; } catch(Exception ex) { ex.printStackTrace(); return null; } }  
	
	protected PickCopyDialog()
	  {
	    try
	      {
		  	getContentPane().setLayout(new BorderLayout());
		   
		  	LinearLayoutWidget middle = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			
			GridLayoutWidget grid = middle.createGridLayoutWidget(3, "Select columns", 0);
			
			grid.addSimple(0, new JLabel("From column:"), m_fromCombo);
			grid.addSimple(1, new JLabel("To column:"),   m_toCombo);
			
			// Sets FBP_User as the preferred selection for both combos, which have no entries yet.
			// Their lists are filled later by loadColumns.
			m_fromCombo.setPreferredSelected("FBP_User");
			m_toCombo.setPreferredSelected("FBP_User");
			
			LinearLayoutWidget sub = middle.createVertical(3, "Column options", 0);
			
			m_group.add(m_fbpRadio);
			m_group.add(m_allRadio);
			m_fbpRadio.addActionListener(this);
			m_allRadio.addActionListener(this);
			
			sub.addComponent(m_fbpRadio, 0);
			sub.addComponent(m_allRadio, 0);
			// The FBP radio starts selected, so loadColumns first offers only the FBP_ columns.
			m_fbpRadio.setSelected(true); 
			
			sub = middle.createVertical(3, "Pick shift options", 0);			
		
			sub.addComponent(m_chkShiftPicks, 0);
			sub.addHorzPair(new JLabel("Shift amount (ms)"), 0, m_txtShift, 9);
			
			sub = middle.createVertical(3, "Limitations", 0);
			sub.addComponent(m_mustBeValidCheck, 0);		
			m_overwriteCheck.setSelected(true);
			sub.addComponent(m_overwriteCheck, 0);
			
			m_branchCombo.addItem("All branches");
			
			// Builds "Branch 1" to "Branch 9" after "All branches", so a combo index equals the
			// branch number passed to the copier.
			for(int b = 1; b < 10; b++)
		      {
				m_branchCombo.addItem(String.format("Branch %d", b));
		      }
			
			m_branchCombo.setSelectedIndex(0);
			// The branch combo is enabled only while the "just branch" box is ticked, and
			// actionPerformed keeps the two in step.
			m_branchCombo.setEnabled(m_justBranchCheck.isSelected());
			
			sub.addHorzPair(m_justBranchCheck, 0, m_branchCombo, 10);
			
			m_justBranchCheck.addActionListener(this);
			
			// createRestrictions fills m_restrictions, which loadColumns then walks. It must run
			// here so the rows exist before the dialog is first shown.
			middle.addComponent(createRestrictions(), 0);
			
			middle.addComponent(m_polygonWidget, 0);
			
			// A maximum of 1000 gives the bar tenths of a percent, matching the factor of 10 in
			// setPercentDone.
			m_progress.setMaximum(1000);			
			middle.addComponent(m_progress, 0);
			
			middle.addStretch(10);
			
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			
			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);
				
			bottom.addStretch(10);
		    bottom.addComponent(m_btnAddVersion, 0);
			m_btnAddVersion.addActionListener(this);
			
			getContentPane().add(middle, BorderLayout.CENTER);
			getContentPane().add(bottom, BorderLayout.SOUTH);			   
			
			// With application modality, setVisible(true) in showDialog blocks until the dialog is
			// hidden or disposed.
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			pack();
			setSize(getSize().width + 100, getSize().height);
			setTitle("Copy pick columns");
			setLocationRelativeTo(null);
	      }
	    catch(Exception error)
	      {
	    	ExceptionMonitor.add(error);
	      }
	  }
	
	// --------------------------------------------------------------------
	//
	//  Restrictions widget
	//
	// --------------------------------------------------------------------
	public JComponent createRestrictions()
	  {
		try
		  {
			GridLayoutWidget grid = new GridLayoutWidget(0, "Additional restrictions");
			
			grid.addSimple(0, new JLabel("Table:"), new JLabel("Column:"), new JLabel("Minimum:"), new JLabel("Maximum:"));
			
			// Exactly four restriction rows are made, on grid rows 1 to 4, below the header row 0.
			for(int n=0; n < 4; n++)
			  {
				Restriction r = new Restriction();
				
				m_restrictions.add(r);
				
				grid.addSimple(n+1, r.TableCombo, r.ColumnCombo, r.TextMin, r.TextMax);
			  }
			
			return grid;			
		  }
	    catch(Exception error)
	      {
	    	ExceptionMonitor.add(error);
	    	return null;
	      }
	  }
	
	
	/**
	 * Called from ITraceTableScannerMonitor interface.  This captures the
	 * amount of progress made.
	 * 
	 * 
	 * @param p0to100 from 0 to 100
	 */
	 @Override
	 public void setPercentDone(double p0to100)
	   {
		 try
		   {
			 // The value is clamped to 0..99.99 and scaled by 10. For example, 42.5 gives 425, and
			 // 99.99 gives 999 after the int cast, so the bar never quite fills during a scan.
			 p0to100 = Math.max(p0to100, 0.);
			 p0to100 = Math.min(p0to100, 99.99);
			 m_progress.setValue((int) (10. * p0to100));
			 // Scans run inside the button handler on the event thread, so ordinary repaints would
			 // wait until the scan ends. paintImmediately draws the bar right away.
			 m_progress.paintImmediately(0, 0, 500, 30);
		   }
		 catch(Exception error)
		   {
			 ExceptionMonitor.add(error);
		   }
	   }
    /**
	 * Status messages are ignored.
	 * 
	 * @param message to show
	 */
	 public void setMessage(String message)
	   {
	   } 
	  
	/**
	 * Stays empty. It is the list shown when a restriction row is "Not in use".
	 */
	protected java.util.ArrayList<String> m_nullColumns = new java.util.ArrayList<String>();
	
	/**
	 * These three lists are null until loadColumns first runs and are then replaced on each call.
	 */
	protected java.util.ArrayList<String> m_shotColumns;
	protected java.util.ArrayList<String> m_recColumns;
	protected java.util.ArrayList<String> m_traceColumns;
	
	protected void loadColumns()
	  {
		try
		  {	
			ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
			java.util.ArrayList<String> cols = null;
			
			// The FBP radio narrows the from/to lists to the columns matched by "FBP_", while the
			// restriction lists below always use every trace column.
			if (m_fbpRadio.isSelected())
			     cols = table.columns("FBP_");
			else cols = table.columns();
			
			m_fromCombo.setStringArray(cols);
			m_toCombo.setStringArray(cols);
			
			m_shotColumns  = RefractionStaticsProject.singleton().geometryDatabase().listOfColumnNames("Shot");
			m_recColumns   = RefractionStaticsProject.singleton().geometryDatabase().listOfColumnNames("Receiver");
			m_traceColumns = table.columns();
			// Offset is placed first among the trace restriction choices.
			m_traceColumns.add(0, "Offset");
			
			// Each restriction row is refreshed so its column combo shows the newly loaded list
			// for its current table choice.
			for (Restriction r : m_restrictions) r.reloadColumns();			 
		  }
	    catch(Exception error)
	      {
	    	ExceptionMonitor.add(error);
	      }	
	  }
	 	
	public void showDialog(String preferredFrom)
	  {
		try
		  {
			// The flag is cleared for each showing, so Close only reports FBP_User changes made
			// during this session.
			m_bUserPicksModified = false;
			
			OK = false;
			loadColumns();
			
			try
			  {
				// The caller's preferred "from" column is applied only when it is non-empty. It is
				// applied after loadColumns so the combo already holds the current columns.
				if (preferredFrom != null && preferredFrom.length() >= 1) m_fromCombo.setPreferredSelected(preferredFrom);
			  }
			catch(Exception errr)
			  {
				  errr.printStackTrace();
			  }
			
			m_progress.setValue(0);
			
			m_polygonWidget.updateChecks();
			
			setVisible(true);
			// Because the dialog is modal, this line runs only after the dialog is closed again.
			requestFocus();
		  }
	    catch(Exception error)
	      {
	    	ExceptionMonitor.add(error);
	      }	
	  }
	
	protected boolean dataOK()
	  {
		return true;
	  }
	
	MultiTextDialog m_dlg;
	
	protected void v0kz()
	  { 
		try
		  {	
			int res = JOptionPane.showConfirmDialog(this, "This will overwrite user picks with synthetics!!!", "Confirm overwrite",
                                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
			
			if (res != JOptionPane.OK_OPTION) return;
			  
			if (m_dlg == null) m_dlg = new MultiTextDialog(null, "V0 + kz", "V0", "Depth", "Vel at depth");
			
			m_dlg.showDialog();			
			if (!m_dlg.OK) return;
			
			double v0    = m_dlg.getDouble(0, 3000., 500., 10000.);
			double depth = m_dlg.getDouble(1, 500., 100., 2000.);
			double v1    = m_dlg.getDouble(2, v0+100, v0+50., 30000.);
			
			// The gradient is the velocity gain over the chosen depth. For example, V0 3000,
			// velocity 3500 at depth 500 gives k = 1.0 per unit depth.
			double k = (v1 - v0) / depth;
			
			TraceTable_Scanner_V0PlusKZ scanner = new TraceTable_Scanner_V0PlusKZ();
			scanner.K = k;
			scanner.V0 = v0;
			
    		ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
    		
    		// The scan writes synthetic times into the table, as the warning above says, and
    		// reports progress to setPercentDone.
    		scanner.scan(table, this);
			
		    setCursor(Cursor.getDefaultCursor());
		    m_progress.setValue(0);
		  }
	    catch(Exception ex)
	      {
	    	ExceptionMonitor.add(ex);
	      }  
	  }
	
	protected AddPickVersionDialog m_pickAddDialog = new AddPickVersionDialog();

	@Override
	public void actionPerformed(ActionEvent e)
	  {
	    try
	      {
		  	RefractionStaticsProject project = RefractionStaticsProject.singleton();
		  	
		  	if (e.getSource() == m_allRadio  || e.getSource() == m_fbpRadio)
		  	  {
		  		loadColumns();
		  		return;
		  	  }
		  	if (e.getSource() == m_btnV0KZ)
		  	  {
		  		v0kz();
		  		return;
		  	  }
		  	if (e.getSource() == m_btnAddVersion)
		  	  {
		  		// Refuses to open the add-version dialog when the trace table would need more
		  		// memory for another float column.
		  		if (project.traceTableWrapper().traceTable().needToExpandTableMemory(DataType.Float))
		  		  {
		  			 JOptionPane.showMessageDialog(null, "Unable to add column to trace table", 
		  			                            "Cannot add pick version",
		  			                             JOptionPane.ERROR_MESSAGE);
		  			 
		  			 return;
		  		  }
		  		m_pickAddDialog.showDialog();
		  		if (m_pickAddDialog.OK) 
		  		  {
		  			// After a version is added, the combos are reloaded so the new column can be
		  			// chosen, and other listeners are told through the messenger.
		  			loadColumns();
		  			Messenger.broadcast(Messenger.Message.PickColumnAdded, null, null);
		  		  }
		  		
		  		return;
		  	  }
		  	
		  	if (e.getSource() == m_justBranchCheck)
		  	  {
		  		m_branchCombo.setEnabled(m_justBranchCheck.isSelected());
		  		return;
		  	  }
			
			if (e.getSource() ==  m_btnOK)
			  {
				ITraceTable table = RefractionStaticsProject.singleton().traceTableWrapper().traceTable();
				
				String c1 = m_fromCombo.getSelectedString();
				String c2 = m_toCombo.getSelectedString();
				
				// These identity columns are matched case-insensitively and can never be a copy
				// target, whatever the source column.
				boolean fixed = c2.equalsIgnoreCase("ShotID") ||
						        c2.equalsIgnoreCase("ReceiverID") ||
						        c2.equalsIgnoreCase("Inline") ||
						        c2.equalsIgnoreCase("Crossline") ||
						        c2.equalsIgnoreCase("FileID") ||
						        c2.equalsIgnoreCase("IndexInFile");
						        
				if (fixed)
				  {														  
	                 JOptionPane.showMessageDialog(null, "Cannot modify a required column", 
	                                            "Cannot copy column",
	                                             JOptionPane.ERROR_MESSAGE);
	                 
	                 return;
				  }
				
				int res = JOptionPane.showConfirmDialog(this, "Okay to overwrite contents of " + c2 + "?", 
				                                            "Confirm copy",
		                                                     JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
				
				if (res != JOptionPane.OK_OPTION) return;
				
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
				int whichBranch = m_branchCombo.getSelectedIndex();
				// Without the validity box, -1.0e30 lets any "from" value pass. With it, only
				// "from" picks of 0.0 or more are copied.
				float minimumRequiredFromValue = -1.0e30f;				
				if (m_mustBeValidCheck.isSelected()) minimumRequiredFromValue = 0.0f;				
				
				TraceTable_Scanner_ColumnCopy copier = new TraceTable_Scanner_ColumnCopy(table,               c1,                 c2,
																					 m_justBranchCheck.isSelected(),
																					 whichBranch,
																				     m_overwriteCheck.isSelected(),
																				     -1.0f,
																				     minimumRequiredFromValue);
				
				copier.ApplyShift = m_chkShiftPicks.isSelected();				
				// Any shift outside -20000..20000 ms is limited by the extract call, and the shift
				// takes effect only when ApplyShift is set.
				copier.Shift      = (float) Tools_Widget.extractDouble(m_txtShift, 0., -20000., 20000.);
				
				copier.CheckIfMidInsidePolygon   = m_polygonWidget.midpointInside();
				copier.CheckIfRecInsidePolygon   = m_polygonWidget.receiverInside();
				copier.CheckIfShotInsidePolygon  = m_polygonWidget.shotInside();
				
				
				for(Restriction r : m_restrictions)
				  {
					double min = Tools_Widget.extractDouble(r.TextMin, 0., -1.0E20, 1.0E20);
					double max = Tools_Widget.extractDouble(r.TextMax, 0., -1.0E20, 1.0E20);
					// widen the range slightly so values right at the limits are included
					double eps = 1.0e-8;
					
					// Rows left on "Not in use" (index 0) add no restriction, so an untouched grid
					// leaves the copy unrestricted.
					if (r.TableCombo.getSelectedIndex() == 1) copier.addRestriction("Trace",    r.ColumnCombo.getSelectedString(), min-eps, max+eps);
					if (r.TableCombo.getSelectedIndex() == 2) copier.addRestriction("Shot",     r.ColumnCombo.getSelectedString(), min-eps, max+eps);
					if (r.TableCombo.getSelectedIndex() == 3) copier.addRestriction("Receiver", r.ColumnCombo.getSelectedString(), min-eps, max+eps);
				  }
	    		
	    		long start = System.currentTimeMillis();
        		copier.scan(table, this);
        		long total = System.currentTimeMillis() - start;
        		double seconds = 0.001 * total;
        		double minutes = seconds / 60.0;
        		// The 1.0e-5 minutes added to the divisor keep the rate finite when the scan takes
        		// 0 ms. For example, 2,000,000 rows in 30 s is 0.5 minutes, giving about 4.0
        		// million traces per minute.
        		double tracesPerMinute = table.rowCount() / (1.0e-5 + minutes);
        		double millionTracesPerMinute = 1.0e-6 * tracesPerMinute;
        		
        		System.out.println("Pick copy, " + Double.toString(millionTracesPerMinute) + " million traces per minute");
				 	
				 // The flag is set again by each copy rather than added to, so the most recent
				 // copy decides whether Close reports modified user picks.
				 m_bUserPicksModified = c2.equalsIgnoreCase("FBP_User");
				 
				 setCursor(Cursor.getDefaultCursor());
				 m_progress.setValue(0);
		
	             JOptionPane.showMessageDialog(null, "Succesfully copied picks from " + c1 + " to " + c2,
                        "Pick copy complete",
                        JOptionPane.ERROR_MESSAGE);
				
				OK = true;
				
				return;
			  }			
			
			if (e.getSource() == m_btnCancel)
			  {
				// The project suggestions are told about changed user picks only on Close, once
				// per session, not after each copy.
				if (m_bUserPicksModified)
				  RefractionProjectSuggestions.singleton().userPicksModified();
				
				m_bUserPicksModified = false;
				dispose();
				return;
			  }
	      }
	    catch(Exception error)
	      {
	    	// Resets the cursor here because an exception during a copy would otherwise leave the
	    	// wait cursor set.
	    	setCursor(Cursor.getDefaultCursor());
	    	ExceptionMonitor.add(error);
	      }
	  }
	
	// set to true when a copy has written into the FBP_User column since the dialog was shown
	protected boolean m_bUserPicksModified = false;
  }
