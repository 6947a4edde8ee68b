/*
 * Builds a modal two-tab Swing dialog that collects delay time analysis settings for the
 * refraction statics project and exposes them through getter methods. Most settings live only in
 * the widgets, and callers read them through getters that parse text fields with Tools_Widget. Two
 * settings round-trip with the shared project. showDialog loads the uphole correction method and
 * the minimum valid branch pick fold from the project before showing, and pressing Okay writes
 * them back. The public OK flag is cleared on each show and set only by Okay, so callers check it
 * after showDialog returns.
 */
package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.BranchAssignment;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;
import com.BrasaLin.Refraction.DelayTime.UpholeCorrection;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.RadioPanel;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Registered as the action listener for both buttons and both error corner radio buttons, and
 * actionPerformed tells them apart by event source.
 */
public class AdvancedDelayTimeOptionsDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
	// Parameter selection for delay time analysis.

	// velocity range compression
	protected JTextField m_txtRangeCompression = new JTextField("1.5");
	protected JCheckBox m_chkRangeCompression = new JCheckBox("Apply velocity range compression");

	public boolean applyRangeCompression()
	{
		return m_chkRangeCompression.isSelected();
	}

	public double rangeCompression()
	{
		return Tools_Widget.extractDouble(m_txtRangeCompression, 2, 1, 100);
	}

	// controls for velocity surface fit limits
	protected JTextField m_txtVelocitySmoothRadius = new JTextField("1000");
	protected JTextField m_txtVelocityMaxPercentVariation = new JTextField("30");

	// one set of controls for each refractor branch
	protected int m_num_lim = 6; 
	/**
	 * Parallel lists indexed by branch minus one. The constructor fills each with m_num_lim
	 * entries, and the getters below rely on all three holding that many.
	 */
	protected ArrayList<JCheckBox> m_list_chk_apply_lim = new ArrayList<JCheckBox>();
	protected ArrayList<JTextField> m_list_le_lim_min = new ArrayList<JTextField>();
	protected ArrayList<JTextField> m_list_le_lim_max = new ArrayList<JTextField>();

	/**
	 * Branch numbers are 1-based and clamped rather than rejected. With six limits, branch 0 or -3
	 * maps to index 0 and branch 9 maps to index 5, so any int returns a checkbox.
	 */
	public boolean apply_velocity_limits(int branch)
	{
		int index = branch-1;
		index = Math.max(0, index);
		index = Math.min(m_num_lim - 1, index);
		return m_list_chk_apply_lim.get(index).isSelected();
	}

	/**
	 * Uses the same clamping as apply_velocity_limits, so an out-of-range branch reads the nearest
	 * refractor's minimum field.
	 */
	public double vel_min(int branch)
	{
		int index = branch-1;
		index = Math.max(0, index);
		index = Math.min(m_num_lim - 1, index);
		return Tools_Widget.extractDouble(m_list_le_lim_min.get(index), 1000, 10, 30000);
	}

	/**
	 * Clamped like vel_min, so a branch above m_num_lim reads the last row's maximum field.
	 */
	public double vel_max(int branch)
	{
		int index = branch-1;
		index = Math.max(0, index);
		index = Math.min(m_num_lim - 1, index);
		return Tools_Widget.extractDouble(m_list_le_lim_max.get(index), 1000, 10, 30000);
	}

	/**
	 * Keys run from 1 to m_num_lim, matching the branch numbers the single-branch getters accept.
	 * With six limits the table holds keys 1 through 6.
	 */
	public Hashtable<Integer, Boolean> hash_vel_lim_apply()
	{
		Hashtable<Integer, Boolean> h = new Hashtable<Integer, Boolean>();
		for(int n=0; n<m_num_lim; n++)
		{ h.put(n+1, m_list_chk_apply_lim.get(n).isSelected()); }
		return h;
	}

	/**
	 * Each value goes through vel_min, so it is parsed and bounded exactly as a single-branch
	 * lookup would be.
	 */
	public Hashtable<Integer, Double> hash_vel_lim_min()
	{
		Hashtable<Integer, Double> h = new Hashtable<Integer, Double>();
		for(int n=0; n<m_num_lim; n++)
		{ h.put(n+1, vel_min(n+1)); }
		return h;
	}

	public Hashtable<Integer, Double> hash_vel_lim_max()
	{
		Hashtable<Integer, Double> h = new Hashtable<Integer, Double>();
		for(int n=0; n<m_num_lim; n++)
		{ h.put(n+1, vel_max(n+1)); }
		return h;
	}

	// should we perform an error analysis based on the geometry of the survey?
	protected JCheckBox m_chkGeometryAnalysis = new JCheckBox("Perform geometry error analysis");
	public boolean performGeometryAnalysis()
	{
		return m_chkGeometryAnalysis.isSelected();
	}

	// allowed updates
	protected JCheckBox m_chkAllowUpdateShotDT = new JCheckBox("Update shot delay times");
	protected JCheckBox m_chkAllowUpdateRecDT = new  JCheckBox("Update receiver delay times");
	protected JCheckBox m_chkAllowUpdateVel = new JCheckBox("Refractor velocities");

	public boolean allowUpdateShot()
	{
		return m_chkAllowUpdateShotDT.isSelected();
	}

	public boolean allowUpdateVel()
	{
		return m_chkAllowUpdateVel.isSelected();
	}

	public boolean allowUpdateRec()
	{
		return m_chkAllowUpdateRecDT.isSelected();
	}

	// error corner parameters
	protected JRadioButton m_radUserErrorWeight = new JRadioButton("User-defined error weight corner");
	protected JRadioButton m_radProgramErrorWeight = new JRadioButton("Program selects error weight corner");
	protected ButtonGroup m_groupError = new ButtonGroup();
	protected JTextField m_txtErrorWeightCorner = new JTextField("200");

	/**
	 * The two radio buttons share m_groupError, so one of them is selected from construction on.
	 * False therefore means the program-selected option is on.
	 */
	public boolean userSelectedErrorCorner()
	{		
		return m_radUserErrorWeight.isSelected();
	}

	public double userErrorCorner()
	{
		return Tools_Widget.extractDouble(m_txtErrorWeightCorner, 20, 1, 1000);
	}

	// range parameters for binning shot and receiver delay times
	protected JCheckBox m_chkForceTheSame = new JCheckBox("Bin the shot and receiver delay times");
	protected JTextField m_txtNearbyDistance = new  JTextField("30");

	public boolean forceTheSame()
	{
		return m_chkForceTheSame.isSelected();
	}

	public double nearbyDistance()
	{
		return Tools_Widget.extractDouble(m_txtNearbyDistance, 30, 5, 1000);
	}

	// should the analysis ensure no bias in shot and receiver delay times?
	protected JCheckBox m_chkEnsureNoBias = new JCheckBox("Ensure no DC bias between shot and receiver delay times");  
	public boolean ensureNoBias()
	{
		return m_chkEnsureNoBias.isSelected();
	}

	// minimum valid branch fold
	protected JTextField m_txtMinValidFold = new JTextField("3");

	public double velSmoothRadius()
	{
		return Tools_Widget.extractDouble(m_txtVelocitySmoothRadius, 1000, 1, 20000);
	}

	public double velMaxPercentVariation()
	{
		return Tools_Widget.extractDouble(m_txtVelocityMaxPercentVariation, 30, 1, 100);
	}

	// anisotropy parameters
	protected JTextField m_anisGridSize = new JTextField("1000");
	protected JTextField m_txtAnisMaxAmp = new JTextField("12");
	protected JCheckBox m_chkAnis = new JCheckBox("Compute delay time anisotropy term");

	public double anisGridSize()
	{
		return Tools_Widget.extractDouble(m_anisGridSize, 1000, 100, 8000);
	}
	public double anisMaxAmp()
	{
		return Tools_Widget.extractDouble(m_txtAnisMaxAmp, 0, 0, 500);
	}
	public boolean computeAnisotropy()
	{
		return m_chkAnis.isSelected();
	}

	/**
	 * Built in the constructor with one option per entry of UpholeCorrection.Method.values(), in
	 * enum order, so its indices follow the enum's first three constants.
	 */
	protected RadioPanel m_radioUphole;	

	/**
	 * Maps the selected index directly. 1 gives JustUseUpholeTime, 2 gives None, and 0 or any
	 * other index falls back to SoftwareDeterminesBest.
	 */
	public UpholeCorrection.Method upholeMethod()
	{
		if(m_radioUphole.getSelectedIndex() == 1)
		{
			return UpholeCorrection.Method.JustUseUpholeTime;
		}
		else if(m_radioUphole.getSelectedIndex() == 2)
		{
			return UpholeCorrection.Method.None;
		}
		else
		{
			return UpholeCorrection.Method.SoftwareDeterminesBest;
		}
	}

	// method for interpolating low fold delay times
	protected RadioPanel m_radioInterpolation;

	/**
	 * Index 1 is the second option, the inverse square approach. Index 0, or an exception while
	 * reading the panel, yields false, which means the sparse grid approach.
	 */
	public boolean interpolateUsingInverseSquare()
	{
		try
		{
			return m_radioInterpolation.getSelectedIndex() == 1;
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
			return false;
		}
	}

	// standard modal dialog controls
	protected JButton m_btnOK = new JButton("Okay");
	protected JButton m_btnCancel = new JButton("Cancel");		

	/**
	 * Cleared by showDialog and set only when Okay is pressed. Closing through Cancel or the
	 * window's close control leaves it false.
	 */
	public boolean OK = false;

	// member variables for shared project data


	protected RefractionStaticsProject m_project;
	/**
	 * Assigned once in the constructor from the project singleton, and nothing in this class
	 * reassigns them afterwards.
	 */
	protected DelayTimeData m_delayTimeData;
	protected BranchAssignment m_branchAssignment;

	// create the window
	public AdvancedDelayTimeOptionsDialog(boolean showDelayTimeOptions, boolean showVelocityOptions, boolean showAnisOptions)
	{
		try
		{
			JTabbedPane tabs = new JTabbedPane();

			// get member variables for shared project data
			m_project = RefractionStaticsProject.singleton();
			m_delayTimeData = m_project.getDelayTimeData();
			m_branchAssignment = m_delayTimeData.branchAssignment();

			// set main layout for the dialog
			this.getContentPane().setLayout(new BorderLayout());

			LinearLayoutWidget tab1 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			GridLayoutWidget gv = tab1.createGridLayoutWidget(0, "Velocity constraints", 0);
			int row=0;
			gv.addSimple(row++, new JLabel("Refractor velocity smoothing radius"), m_txtVelocitySmoothRadius);
			gv.addSimple(row++, new JLabel("Maximum velocity variation (percent)"), m_txtVelocityMaxPercentVariation);	

			gv.addSimple(row++, new JLabel(""), m_chkRangeCompression);
			gv.addSimple(row++, new JLabel("Compression scalar ( >= 1)"), m_txtRangeCompression);

			// the refractor velocity limits need their own group
			gv = tab1.createGridLayoutWidget(0, "Refractor velocity limits", 0);

			gv.createLabel("Minimum velocity", 0, 1);
			gv.createLabel("Maximum velocity", 0, 2);

			row = 1;
			// Creates m_num_lim rows, each with a checkbox and minimum and maximum fields
			// defaulting to 1000 and 25000. The row counter starts at 1 because row 0 holds the
			// column headings.
			for(int n=0; n<m_num_lim; n++)
			{
				String s = "Apply limits to refractor " + String.valueOf(n+1);
				JCheckBox chk = new JCheckBox(s);
				JTextField txt1 = new JTextField("1000");
				JTextField txt2 = new JTextField("25000");
				m_list_chk_apply_lim.add(chk);
				m_list_le_lim_min.add(txt1);
				m_list_le_lim_max.add(txt2);
				gv.addComponent(chk, row, 0);
				gv.addComponent(txt1, row, 1);
				gv.addComponent(txt2, row, 2);
				row++;
			}

			// the geometry analysis checkbox fits here conveniently
			gv = tab1.createGridLayoutWidget(0, "Geometry error analysis", 0);
			row = 0;
			gv.addComponent(m_chkGeometryAnalysis, row++, 0);
			// Geometry analysis is on by default, and so are the three update permissions and the
			// no-bias option below.
			m_chkGeometryAnalysis.setSelected(true);
			tab1.addStretch(10);
			tabs.addTab("Velocity and geometry update options", tab1);

			LinearLayoutWidget tab2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			LinearLayoutWidget suba = tab2.createVertical(0, "Update permissions", 0);
			suba.addComponent(m_chkAllowUpdateShotDT, 0);
			suba.addComponent(m_chkAllowUpdateRecDT, 0);
			suba.addComponent(m_chkAllowUpdateVel, 0);
			m_chkAllowUpdateShotDT.setSelected(true);
			m_chkAllowUpdateRecDT.setSelected(true);
			m_chkAllowUpdateVel.setSelected(true);

			GridLayoutWidget ga = tab2.createGridLayoutWidget(0, "Delay time anisotropy options", 0);
			ga.addSimple(0, new JLabel(""), m_chkAnis);
			ga.addSimple(1, new JLabel("Maximum allowed anisotropy (ms)"), m_txtAnisMaxAmp);
			ga.addSimple(2, new JLabel("Analysis grid size (ft/m)"), m_anisGridSize);

			tab2.addComponent(m_chkEnsureNoBias, 0);
			m_chkEnsureNoBias.setSelected(true);

			// set up the radio panel for uphole corrections
			m_radioUphole = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Uphole correction method",
					UpholeCorrection.Method.values()[0].Description,
					UpholeCorrection.Method.values()[1].Description,
					UpholeCorrection.Method.values()[2].Description);

			// Only the panel's options are set here. The selected index is loaded from the project
			// each time showDialog runs.
			tab2.addComponent(m_radioUphole, 0);

			m_radioInterpolation = new RadioPanel(LinearLayoutWidget.Direction.Vertical, "Interpolation method for low fold shots and receivers",
					"Use a sparse grid based approach",
					"Use inverse square approach - may be very slow");
			tab2.addComponent(m_radioInterpolation, 0);

			// layout for minimum valid fold
			JLabel lbl = new JLabel("<html>Shots and receivers with less than the minimum vald fold will " +
					"<br> have their delay times interpolated from their neighbors </html>");
			LinearLayoutWidget lay = tab2.createVertical(0, "Minimum valid fold", 0);
			lay.addComponent(lbl, 0);
			lay.addHorzPair(new JLabel("Minimum valid branch pick fold"), 0, m_txtMinValidFold, 8);

			// layout for force the same
			lbl = new JLabel("<html>Force nearby shots and receivers to have the same delay times by binning</html>");
			lay = tab2.createVertical(0 , "Bin nearby delay times", 0);
			lay.addComponent(m_chkForceTheSame, 0);
			lay.addComponent(lbl, 0);
			lay.addHorzPair(new JLabel("Binning size"), 0, m_txtNearbyDistance, 8);

			// layout for user selected error corner
			LinearLayoutWidget err = tab2.createVertical(0, "Error weighting corner", 0);
			err.addComponent(m_radProgramErrorWeight, 0);
			err.addComponent(m_radUserErrorWeight, 0);
			err.addHorzPair(new JLabel("Error corner (milliseconds)"), 0,  m_txtErrorWeightCorner, 5);
			// Grouping makes the two radios mutually exclusive. Program selection is the default,
			// and the corner field starts disabled to match it.
			m_groupError.add(m_radUserErrorWeight);
			m_groupError.add(m_radProgramErrorWeight);
			m_radProgramErrorWeight.setSelected(true);
			// These listeners let actionPerformed enable or disable the corner field whenever
			// either radio is clicked.
			m_radProgramErrorWeight.addActionListener(this);
			m_radUserErrorWeight.addActionListener(this);
			m_txtErrorWeightCorner.setEnabled(m_radUserErrorWeight.isSelected());
			tab2.addStretch(10);
			tabs.addTab("Delay time options", tab2);

			// everyone gets a button sandwich
			LinearLayoutWidget bottom = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
			bottom.addComponent(m_btnOK, 0);
			bottom.addComponent(m_btnCancel, 0);
			bottom.addStretch(10);

			m_btnOK.addActionListener(this);
			m_btnCancel.addActionListener(this);

			this.getContentPane().add(tabs, BorderLayout.CENTER);
			this.getContentPane().add(bottom, BorderLayout.SOUTH);

			// Application modality makes setVisible in showDialog block until the dialog is
			// disposed or hidden. That is what lets callers read OK right after showDialog
			// returns.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			// Closing from the title bar only hides the window and never reaches actionPerformed,
			// so OK stays false.
			this.setDefaultCloseOperation(HIDE_ON_CLOSE);
			this.pack();
			this.setTitle("Delay time analysis options");
			this.setLocationRelativeTo(null); // center the window
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	public void showDialog()
	{
		try
		{
			// Reset on every show, so a reused dialog cannot report an earlier Okay.
			OK = false;

			// load the current uphole method from the project
			UpholeCorrection.Method method = m_project.getUpholeCorrectionMethod();
			// Converts the stored method to a radio index, so the panel shows the project's
			// current setting each time and drops any earlier unsaved selection.
			int upholeIndex = UpholeCorrection.getIndexFromMethod(method);
			m_radioUphole.setSelectedIndex(upholeIndex);

			// set the minimum fold
			m_txtMinValidFold.setText(Integer.toString(m_project.getMinimumValidBranchPickFold()));

			// Blocks here until Okay or Cancel disposes the dialog or the window is closed,
			// because the dialog is application modal.
			this.setVisible(true);
			this.requestFocus();
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data) 
	{
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		try
		{
			// Runs for every event, including radio clicks, so the corner field stays enabled only
			// while the user-defined option is selected.
			m_txtErrorWeightCorner.setEnabled(m_radUserErrorWeight.isSelected());

			if(e.getSource() == m_btnOK)
			{
				
				// update alternate project properties
				int index = m_radioUphole.getSelectedIndex();
				// The conversion uses UpholeCorrection's own index-to-method mapping rather than
				// upholeMethod, so the stored value follows that mapping.
				UpholeCorrection.Method method = UpholeCorrection.getMethodFromIndex(index);
				m_project.setUpholeCorrectionMethod(method);
				
				// Only the uphole method and this fold value are written to the project. Every
				// other option stays in the widgets for callers to read through the getters.
				int mp = Tools_Widget.extractInteger(m_txtMinValidFold, 4, 1, 11);
				m_project.putMinimumValidBranchPickFold(mp);

				// close
				OK = true;
				this.dispose();
			}

			if(e.getSource() == m_btnCancel)
			{
				// Cancel disposes without touching OK, which showDialog has already cleared to
				// false.
				this.dispose();
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		} 

	}

}
