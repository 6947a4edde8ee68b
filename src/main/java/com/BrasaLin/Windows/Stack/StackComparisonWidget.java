/*
 * Shows saved stacks of the selected seismic profile side by side and builds new stacks from the
 * profile's bins. The class is a horizontal split pane: on the left are tabbed cards with
 * controls, and on the right a display of up to four vertically stacked plots. Plot slot n is
 * backed by entry n of m_wrapperList, which holds its stack-name combo, loaded ensemble and input
 * consumers. A profile change runs reloadProfile, then reloadStacks, then reloadPlots, which runs
 * loadPlot once per slot. Stack creation runs the processing sequence on each bin ensemble, can
 * shift traces by shot plus receiver statics, stacks with the velocity picked at the bin, saves
 * the result and refreshes the lists.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AmplitudeSquasher;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_CrudeDespike;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Refraction.PickerGizmo;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.StackGizmo;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MultiLineSegments;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * The constructor registers this with the Messenger and the PickerGizmo listener. ActionListener
 * serves the buttons, checkboxes and AGC text field. ItemListener serves only the plot-count
 * combo. GenericObjectListener serves the combo wrappers and the axis locker.
 */
public class StackComparisonWidget extends JSplitPane implements Messenger.Listener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	//----------------------------------------------------------------------------------------------------------------------
	protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
	/**
	 * Created in createLeft before createSequenceWidget places it on a card. Its sequence object
	 * is kept in m_sequence.
	 */
	protected Sequence_MainWidget m_workerWidget;
	protected JLabel m_gravityLabel = new JLabel("Gravity/stack QC options not applied");
	protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
	/**
	 * Runs on a clone of each non-empty bin ensemble during stack creation. It plays no part in
	 * loadPlot, so it does not change how stacks are viewed.
	 */
	protected EnsembleWorker_Sequence m_sequence;
	protected PickerGizmoWidget m_pickerGizmoWidget;
	/**
	 * Has four plot slots. Slot n shows m_wrapperList.get(n).StackEnsemble only while n is below
	 * the count chosen in m_visibleCombo.
	 */
	protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
	//
	protected Java2D_AxisLocker m_axisLockerTime;
	//
	protected JCheckBox m_chkDisplayWiggles;
	/**
	 * loadPlot applies the despike, compression and AGC options in that fixed order, whatever
	 * order the boxes have on screen.
	 */
	protected JCheckBox m_chkApplyAGC;
	/**
	 * AGC window, labelled in ms, read each time a plot loads. Pressing Enter in the field fires
	 * actionPerformed, which reloads every plot.
	 */
	protected JTextField m_txtAgcLen;
	protected JCheckBox m_chkApplyDespike;
	protected JCheckBox  m_chkApplyCompression;
	protected JCheckBox m_chkInterpolateHeaders;
	/**
	 * reloadProfile shows the selected profile's name in blue here, or "No profile selected" in
	 * red.
	 */
	protected JLabel m_profileLabel = new JLabel("NOT SELECTED", JLabel.CENTER);
	protected JButton m_stackButton;
	protected JButton m_btnStackEverything;
	/**
	 * Batch stack prefix. createAllNewStacks strips it with removeCrap and adds "_" only when
	 * something is left.
	 */
	protected JTextField m_txtPrefix = new JTextField("Name");
	protected JLabel m_lblStackLine = new JLabel(" ");
	protected JLabel m_lblStackStatic = new JLabel(" ");

	protected JTextField m_newStackNameText = new JTextField("");
	/**
	 * Stretch mute percentage passed to StackGizmo.stack. Both stacking paths read it along with
	 * the two offset fields below.
	 */
	protected JTextField m_muteText = new JTextField("25");
	protected JTextField m_minOffText = new JTextField("0");
	protected JTextField m_maxOffText = new JTextField("7000");
	//
	protected ComboStringListWrapper m_versionCombo = new ComboStringListWrapper();
	/**
	 * Its first entry is always "Do not apply statics", so createNewStack applies statics only
	 * when the selected index is 1 or more.
	 */
	protected ComboStringListWrapper m_columnCombo = new ComboStringListWrapper();
	protected JButton m_reloadVersionColumnButton;
	//
	protected JProgressBar m_progress = new JProgressBar();
	protected int m_numStackHeaderBytes = 100;
	protected ArrayRenormalization m_agc = new ArrayRenormalization();
	protected float[] m_tempArray = new float[10];
	/**
	 * Supplies the velocity version name. Both stacking paths use it to fetch the velocity field
	 * from m_velManager.
	 */
	protected VelocityVersionSelectionWidget m_velVersionWidget;
	//
	//
	protected SeismicProfile m_selectedProfile = null;
	public SeismicProfile selectedProfile() { return m_selectedProfile; }
	/**
	 * Entry point for a profile change. It stores the profile, then reloadProfile rebuilds the
	 * label, the stack lists and the plots. A null profile disables the create button.
	 */
	public void setSeismicProfile(SeismicProfile sp)
	{
		try
		{
			m_selectedProfile = sp;
			reloadProfile();

		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	//----------------------------------------------------------------------------------------------------------------------
	protected class Wrapper
	{
		/**
		 * Lists the profile's stack names. A change in its selection reaches
		 * handleGenericObjectListener, which reloads only this slot's plot.
		 */
		public ComboStringListWrapper StackCombo = new ComboStringListWrapper();
		//
		public Ensemble StackEnsemble = null;
		//
		public Java2D_UserEventConsumer_MultiLineSegments LineSegmentUEC = new Java2D_UserEventConsumer_MultiLineSegments();
		public Java2D_UserEventConsumer_KeyPressed KeyUEC = new Java2D_UserEventConsumer_KeyPressed();
		public Java2D_UserEventConsumer_ButtonPressed LeftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
		public Java2D_UserEventConsumer_ButtonPressed MiddleClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON2);
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected ArrayList<Wrapper> m_wrapperList = new ArrayList<Wrapper>();
	/**
	 * Holds "1" to "4". The visible plot count is always the selected index plus one.
	 */
	protected JComboBox<String> m_visibleCombo = new JComboBox<String>();
	//----------------------------------------------------------------------------------------------------------------------
	public String EventPickTime = "EventPickTime";

	//----------------------------------------------------------------------------------------------------------------------
	public StackComparisonWidget()
	{
		// Left side holds the control cards, right side the plot display.
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{		
			// Set before the UI is built because both stacking methods read the velocity field
			// through it.
			m_velManager = RefractionStaticsProject.singleton().getVelocityManager();
			// createLeft must run before createRight. createRight passes in m_wiggleOptionsWidget,
			// and the reload calls below use m_stackButton and m_wrapperList, and all three are
			// created inside createLeft.
			setLeftComponent(createLeft());
			setRightComponent(createRight());
			//
			reloadProfile();
			// Fills the version combo and then the statics column combo for the first selected
			// version.
			reloadVersions();
			Messenger.singleton().addListener(this);
			PickerGizmo.singleton().listener().addListener(this);
			// Runs after createLeft has filled m_wrapperList, so every plot slot gets its
			// consumers. A later PickerGizmo change runs it again through
			// handleGenericObjectListener.
			loadUEC();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------------------------------------------------------------
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		// Dispatches on the sender's identity. A version change refreshes the statics columns, and
		// a picker change rebuilds the input consumers. Otherwise the stack combos are searched,
		// and the axis locker is checked only if none of them matched.
		try
		{
			if(sender == m_versionCombo)
			{
				reloadStaticsColumns();
			}
			else if(sender == PickerGizmo.singleton())
			{
				loadUEC();
			}
			else
			{
				boolean found = false;
				// The loop index is the plot slot, so a change in combo 2 reloads slot 2 only.
				for(int n=0; n<m_wrapperList.size(); n++)
				{
					if(sender == m_wrapperList.get(n).StackCombo)
					{
						loadPlot(m_wrapperList.get(n).StackCombo.getSelectedString(), n);
						// false keeps the other slots' loaded ensembles, so only the changed slot
						// is read again, and then all visible slots are pushed to the display.
						reloadPlots(false);
						found = true;
						break;
					}
				}
				if(found == false)
				{	
					if(sender == m_axisLockerTime)
					{
						// Passes the locker's lock state and its time range straight to the
						// display.
						m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(), m_axisLockerTime.max());
					}							
				}
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected JComponent createRight()
	{
		try
		{
			// Four slots, matching maxVis in createStackSelectorWidget. m_wrapperList.get(n) and
			// display slot n must stay in step.
			m_widget = new Java2D_VertStackedEnsembleDisplayWidget(4);
			// Two visible plots, matching m_visibleCombo's default index of 1.
			m_widget.setVisibleCount(2);
			m_widget.HeaderTextRowCount = 0;
			m_widget.setHeaderPlotVisibleCount(0, 1);
			// Only slot 0 gets a header plot, the "Interpolated" elevation. When interpolation is
			// checked, loadPlot computes that header group only for index 0.
			m_widget.setHeaderPlotHeader(0, 0, "Interpolated", "Elevation");
			m_widget.DrawColor = true;
			m_widget.DrawWiggles = false;
			m_widget.setPlotBorder(true, Color.BLACK, 2);
			// m_wiggleOptionsWidget was created in createLeft. If createRight ran first, null
			// would be passed here.
			m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
			m_widget.setHeaderPlotVisibleCount(0, 1);
			// Hides header plots for slots 1 to 3, leaving the one set above for slot 0.
			for(int n=1; n<4; n++)
				m_widget.setHeaderPlotVisibleCount(n, 0);
			
			return m_widget;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected JComponent createNewStackWidget()
	{
		try
		{
	        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	        //
	        m_velVersionWidget = new VelocityVersionSelectionWidget(this);
	        main.addComponent(m_velVersionWidget, 0);
	        //
			String s = "<HTML>The new stack will be created using the processing sequence " +
					"  defined in this window and the velocity function defined in the \"Velocity picker\" window</HTML>";	        
	        main.addComponent(new JLabel(s), 0);
	        main.createGapLabel(12);
	        //
	        GridLayoutWidget grid = main.createGridLayoutWidget(0,0);
	        m_reloadVersionColumnButton = new JButton("Reload versions/columns");
	        m_reloadVersionColumnButton.addActionListener(this);
	        // Selecting a version reaches handleGenericObjectListener, which reloads the statics
	        // columns for that version's database.
	        m_versionCombo.listener().addListener(this);
	        //
	        int row=0;
	        grid.addSimple(row++, new JLabel("Stack name"), m_newStackNameText);
	        grid.addSimple(row++, new JLabel("Version name"), m_versionCombo);
	        grid.addSimple(row++, new JLabel("Statics column"), m_columnCombo);
	        grid.addSimple(row++, new JLabel(" "), m_reloadVersionColumnButton);
	        grid.addSimple(row++, new JLabel("Stretch mute %"), m_muteText);
	        grid.addSimple(row++, new JLabel("Minimum offset"), m_minOffText);
	        grid.addSimple(row++, new JLabel("Maximum offset"), m_maxOffText);
	        
	        // reloadProfile disables this button whenever no profile is selected, which is the
	        // only guard createNewStack has against a null profile.
	        m_stackButton = main.createButton("Create new stack", this, 0);
	        main.addComponent(m_progress, 0);
	        main.addStretch(10);

	        //
	        LinearLayoutWidget stack = main.createVertical(0, "Batch stack options", 0);
	        stack.addComponent(new JLabel("This process uses the above offset limits"), 0);
	        stack.addHorzPair(new JLabel("Stack prefix:"), 0, m_txtPrefix, 4);
	        // Runs createAllNewStacks over every version, statics column and profile. It uses the
	        // mute and offset fields above.
	        m_btnStackEverything = stack.createButton("Create stacks for all profiles and statics fields", this, 0); 
	        stack.addHorzPair(m_lblStackLine, 4, m_lblStackStatic, 4);
	        //
	        main.setPreferredSize(new Dimension(300,1200));
	        main.setMaximumSize(new Dimension(300,1200));
	        Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
	        return main;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected JComponent createStackSelectorWidget()
	{
		try
		{
	        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	        //
			String s = "<HTML>Select the active profile in the \"Profile manager\" window</HTML>";
	        LinearLayoutWidget sub = main.createVertical(0, "Selected profile", 0);
			// The raised border marks the label that reloadProfile fills with the profile name.
			m_profileLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	        sub.addComponent(m_profileLabel, 0);
	        sub.createGapLabel(6);
	        sub.addComponent(new JLabel(s), 0);
			//
        	m_chkDisplayWiggles = new JCheckBox("Display trace wiggles");
        	// Toggling wiggles runs reloadStacks. That refills the combos and reloads every plot,
        	// and reloadPlots then draws wiggles or colour.
        	m_chkDisplayWiggles.addActionListener(this);
        	main.addComponent(m_chkDisplayWiggles, 0);
			//
        	m_chkApplyDespike = new JCheckBox("Apply simple despike");
        	m_chkApplyDespike.addActionListener(this);
			m_chkApplyCompression = new JCheckBox("Data range compression");
			m_chkApplyCompression.addActionListener(this);
			sub = main.createHorizontal(3, "Stack amplitude modifications", 0);
			sub.addComponent(m_chkApplyDespike, 0);
			sub.addComponent(m_chkApplyCompression, 10);
			//
        	m_chkApplyAGC = new JCheckBox("Apply AGC");
        	m_chkApplyAGC.addActionListener(this);
        	// Default AGC window of 400, read by loadPlot only when "Apply AGC" is checked.
        	m_txtAgcLen = new JTextField("400");
			m_txtAgcLen.addActionListener(this);
        	sub = main.createHorizontal(3, "Apply AGC to stack", 0);
        	sub.addComponent(m_chkApplyAGC, 0);
        	sub.addComponent(new JLabel("Window (ms)"), 0);
        	sub.addComponent(m_txtAgcLen, 10);
			//
        	m_chkInterpolateHeaders = new JCheckBox("Interpolate headers");
        	m_chkInterpolateHeaders.addActionListener(this);
        	sub = main.createHorizontal(3, "Interpolate shot/receiver database values", 0);
        	sub.addComponent(m_chkInterpolateHeaders, 10);
	        //

        	int maxVis = 4;
        	{
        		GridLayoutWidget grid = main.createGridLayoutWidget(0, "Select stacks", 0);
        		int row=0;
        		grid.addSimple(row++, new JLabel("# plots visible"), m_visibleCombo);
	        	// Each pass makes one plot slot. It adds the slot's combo row and the count option
	        	// n+1, then appends the wrapper so its list index equals the slot number.
	        	for(int n=0; n<maxVis; n++)
	        	{
	        		Wrapper wrapper = new Wrapper();
	        		grid.addSimple(row++, new JLabel(String.format("Plot %d", n+1)), wrapper.StackCombo);
	        		m_visibleCombo.addItem(String.format("%d", n+1));
	        		//
	        		wrapper.StackCombo.listener().addListener(this);
					m_wrapperList.add(wrapper);
	            	//
	        		wrapper.LeftClickUEC.addListener(this);
	        		wrapper.KeyUEC.addListener(this);
	        		wrapper.LineSegmentUEC.addListener(this);
	        		wrapper.MiddleClickUEC.addListener(this);
	        	}
	        	//
	        	m_visibleCombo.setSelectedIndex(1);
	        	m_visibleCombo.addItemListener(this);	        	
        	}
        	{
        		m_axisLockerTime = new Java2D_AxisLocker("Time lock", "Lock axis ");
        		m_axisLockerTime.listener().addListener(this);
        		// Initial locked time range of 250 to 600. A change in the locker reaches m_widget
        		// through handleGenericObjectListener.
        		m_axisLockerTime.setRange(250, 600);
        		main.addComponent(m_axisLockerTime, 0);
        	}

	        main.addStretch(10);
	        //
	        main.setPreferredSize(new Dimension(300,1200));
	        main.setMaximumSize(new Dimension(300,1200));
	        Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
	        return main;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
    @Override
    public void itemStateChanged(ItemEvent e)
    {
    	try
    	{
			// Only the plot-count combo is handled here. A JComboBox fires item events for both
			// the deselected and the selected item, so a change reaches the code below twice.
			if(e.getSource() != m_visibleCombo) return;
			//
			m_widget.setVisibleCount(1+m_visibleCombo.getSelectedIndex());
        	// true reloads every slot's stack, so newly shown slots get their ensembles.
        	reloadPlots(true);
    	}
		catch (Exception error) { ExceptionMonitor.add(error); }
    }
	//----------------------------------------------------------------------------------------------------------------------
	protected void loadUEC()
	{
		try
		{
			// Clears and rebuilds the consumers so that a switch in picker mode does not leave the
			// old left-click handler attached.
			m_widget.clearUserEventConsumerList();
			//
			PickerGizmo pg = PickerGizmo.singleton();
			// In either control-point mode the left button draws line segments rather than
			// registering single clicks.
			boolean needControlPoint = (pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointAdd) ||
										(pg.LeftClickAction == PickerGizmo.LeftClickActionEnum.ControlPointKill);
			//
			for(int n=0; n<m_wrapperList.size(); n++)
			{
				Wrapper w = m_wrapperList.get(n);
			    // Each slot gets one left-button consumer chosen by the mode, plus middle-click
			    // and key consumers. The zoomer is added after all the slots.
			    if(needControlPoint) m_widget.addEventConsumer(n, w.LineSegmentUEC);
			    else m_widget.addEventConsumer(n, w.LeftClickUEC);
			    m_widget.addEventConsumer(n, w.MiddleClickUEC);
			    m_widget.addEventConsumer(n, w.KeyUEC);
			}
			//
			m_widget.addZoomer();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }		
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected ArrayList<String> getStaticsColumns(IDatabaseConnection database)
	{
		try
		{
			// Statics columns must exist in both the Receiver and the Shot tables, because
			// stacking looks up a value in each for every trace.
			ArrayList<String> recColList = database.listOfColumnNames("Receiver");
			ArrayList<String> shotColList = database.listOfColumnNames("Shot");
			//
			database = null;
			System.gc();
			//
			ArrayList<String> intersection = new ArrayList<String>();
			// Keeps a receiver column when any shot column matches it ignoring case, and keeps the
			// receiver's spelling. For example, Receiver [STATICS_A, Elev] and Shot [statics_a]
			// give [STATICS_A]. The "STATICS_" prefix test is case-sensitive.
			for(String rec : recColList)
			{
				boolean ok = false;
				for(String shot : shotColList)
				{
					if(rec.equalsIgnoreCase(shot)) ok = true;					
				}
				if(ok)
				{
					if(rec.startsWith("STATICS_"))
						intersection.add(rec);					
				}
			}
			// Sorted so the combo and batch order are alphabetical. On failure the method logs and
			// returns null.
			Collections.sort(intersection);
			return intersection;			
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected void reloadStaticsColumns()
	{
		try
		{
			String versionName = m_versionCombo.getSelectedString();
            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);
            ArrayList<String> intersection = getStaticsColumns(database);
	        // The placeholder at index 0 lets createNewStack treat index 0 as "no statics" and any
	        // higher index as a real column name.
	        intersection.add(0, "Do not apply statics");
            m_columnCombo.setStringArray(intersection);
            m_columnCombo.setSelectedIndex(0);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected void reloadVersions()
	{
		try
		{
			// Refills the versions and then their statics columns, so the column combo always
			// matches the version shown.
			ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList();
            m_versionCombo.setStringArray(versionList);
            reloadStaticsColumns();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected JComponent createSequenceWidget()
	{
		try
		{
	        LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
	        //
			String s = "<HTML>The processing sequence is only used when creating new stacks.  You should not apply statics here - apply them using the options on the stack tab.</HTML>";
	        JLabel lbl = new JLabel(s);
	        lbl.setBorder(BorderFactory.createRaisedBevelBorder());
	        main.addComponent(lbl, 0);
	        main.createGapLabel(12);
	        
	        // m_workerWidget already exists because createLeft builds it before adding this card.
	        main.addComponent(m_workerWidget, 10);
	        //

	        return main;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected JComponent createLeft()
	{
		try
		{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
            // The sequence is kept in the project's GUI options folder under a fixed file name.
            // setFileName below is given this path.
            String sequenceFileName = p.guiOptionsPath() + "/Stack_Comp.SequenceXML";
			m_pickerGizmoWidget = new PickerGizmoWidget();
			//
			m_workerWidget = new Sequence_MainWidget("Stack_Comp", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_workerWidget.setFileName(sequenceFileName);
			m_sequence = m_workerWidget.sequence();
			// An empty sequence gets AGC followed by RMS as a starting default.
			if(m_sequence.size() < 1)
			{
				m_sequence.add(new EnsembleWorker_AGC());
				m_sequence.add(new EnsembleWorker_RMS());
			}
	        //
			m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
	        LinearLayoutWidget w = LinearLayoutWidget.vert(0, null);
	        w.addComponent(m_wiggleOptionsWidget, 0);
	        w.addStretch(10);	        
	        //
			m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, createStackSelectorWidget(), "Basemap");
			m_bitmapCardWidget.addComponent(BitmapEnum.Stack, createNewStackWidget(), "Create new stacks");
			m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, createSequenceWidget(), "Ensemble processing sequence");
			m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, w, "Display options");
			m_bitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Pick controls");
			m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));
			//
			return m_bitmapCardWidget;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); return null; }
	}
	//----------------------------------------------------------------------------------------------------------------------
	protected void reloadPlots(boolean reloadStacks)
    {
		try
		{
			// Wiggles and colour are exclusive. The checkbox picks one and the other is switched
			// off.
			m_widget.DrawWiggles = m_chkDisplayWiggles.isSelected();
			m_widget.DrawColor = !m_widget.DrawWiggles;
			//
			RefractionStaticsProject.singleton();
			SeismicProfile sp = m_selectedProfile;
            // Without a profile, every combo is emptied and every slot's ensemble dropped. The
            // display is left as it is.
            if(sp == null)
            {
                for(int n=0; n<m_wrapperList.size(); n++)
                {
	                m_wrapperList.get(n).StackCombo.setStringArray(new ArrayList<String>());
	                m_wrapperList.get(n).StackEnsemble = null;
					
				}
                return;
            }
            //
            if(reloadStacks)
            {
                // Reloads each slot from its combo's current selection, including the hidden
                // slots.
                for(int n=0; n<m_wrapperList.size(); n++)
                	loadPlot(m_wrapperList.get(n).StackCombo.getSelectedString(), n);
            }
            //
            for(int n=0; n<m_wrapperList.size(); n++)
            {
                Ensemble ensemble = m_wrapperList.get(n).StackEnsemble;
            }
            // Only slots 0 to selectedIndex are pushed to the display. Hidden slots keep their
            // ensembles in the wrapper.
            for(int n=0; n<=m_visibleCombo.getSelectedIndex(); n++)
            {
                Ensemble e = m_wrapperList.get(n).StackEnsemble;
            	m_widget.setEnsemble(n, e);
            }
			m_widget.setAxisType(Java2D_EnsembleAxisEnum.UniformSpacing);
			//
			m_widget.setTimeLineColorAndSpacing(Color.DARK_GRAY, 50);
			m_widget.clearAndLoadWigglePaintables();
			// Resets the zoom so the reloaded plots are shown in full.
			m_widget.unzoom();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
	//----------------------------------------------------------------------------------------------------------------------
	protected EnsembleWorker_AGC m_agcWorker = new EnsembleWorker_AGC();
	/**
	 * The despike, squasher and AGC workers are shared by all slots. Each call overwrites their
	 * state, and each slot keeps the worker output it got.
	 */
	protected EnsembleWorker_AmplitudeSquasher m_squasher = new EnsembleWorker_AmplitudeSquasher();
	protected EnsembleWorker_CrudeDespike m_despike = new EnsembleWorker_CrudeDespike();
	//
	protected void loadPlot(String stack, int index)
    {
		// Loads one stack into one slot. It fetches the named stack and mirrors Easting/Northing
		// into CdpX/CdpY. It then adds an EventPickTime header shown as black filled ovals,
		// applies the checked amplitude steps and stores the result in the wrapper.
		try
		{
			RefractionStaticsProject.singleton();
			SeismicProfile sp = m_selectedProfile;
            // A null name, as from an empty combo, clears only the display slot. The wrapper keeps
            // its previous ensemble.
            if(stack == null)
            {
            	m_widget.setEnsemble(index, null);
                return;                
            }
            
            Wrapper plotWrapper = m_wrapperList.get(index);
            // May return null. The header and amplitude steps are then skipped, and the slot
            // stores null.
            Ensemble ensemble = sp.getStack(stack);
            if(ensemble != null)
            {
                Tools_Ensemble.copyHeaderValue(ensemble, "Trace", "Easting", "Trace", "CdpX");
                Tools_Ensemble.copyHeaderValue(ensemble, "Trace", "Northing", "Trace", "CdpY");
                //
				ensemble.dictionary().addEntry("Trace", EventPickTime, DataType.Float);
    			// Fills the pick-time header with -9999 on every trace, so the plot starts with no
    			// pick values.
    			Tools_Ensemble.setHeaderValue(ensemble, "Trace", EventPickTime, 0, -9999, 0);
				//
				EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
				// Registers the pick header as a plotted series of black filled ovals with size 5.
				pickPlotData.add(EventPickTime, Color.black, 5, Java2D_PointSymbol.FilledOval);
				//
				if(m_chkApplyDespike.isSelected())
				{
					// Each step replaces ensemble with the worker's output, so the later steps
					// work on the result of the earlier ones.
					m_despike.performWork(ensemble);
					ensemble = m_despike.output(0);
				}
				if(m_chkApplyCompression.isSelected())
				{
					m_squasher.performWork(ensemble);
					ensemble = m_squasher.output(0);
				}
				if(m_chkApplyAGC.isSelected())
				{
					// The AGC window comes from the text field, with the fallback and bounds given
					// here.
					double window = Tools_Widget.extractDouble(m_txtAgcLen, 40, 20, 1000);
					m_agcWorker.setWindow(window);
					m_agcWorker.performWork(ensemble);
					ensemble = m_agcWorker.output(0);
					m_agcWorker.performWork(ensemble);
					ensemble = m_agcWorker.output(0);
				}
            }
			// The processed ensemble is stored before the optional interpolation, which then
			// changes that same stored object.
			plotWrapper.StackEnsemble = ensemble;
			if((ensemble != null) && (m_chkInterpolateHeaders.isSelected()))
			{
				// Interpolated headers are computed only for slot 0, the only slot with a header
				// plot. The CdpX/CdpY copy below runs for every slot.
				if(index == 0)
					Tools_RefractionStaticsProject.computeInterpolatedHeaders(ensemble, "Interpolated", "Trace", "Easting", "Trace", "Northing");
                Tools_Ensemble.copyHeaderValue(ensemble, "Trace", "Easting", "Trace", "CdpX");
                Tools_Ensemble.copyHeaderValue(ensemble, "Trace", "Northing", "Trace", "CdpY");
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
	//----------------------------------------------------------------------------------------------------------------------
	protected void reloadStacks()
    {
		// Refills every slot's combo with the profile's stack names, drops the cached ensembles
		// and reloads the plots.
		try
		{
			RefractionStaticsProject.singleton();
			SeismicProfile sp = m_selectedProfile;
            // Same clearing as reloadPlots when no profile is selected.
            if(sp == null)
            {
                for(int n=0; n<m_wrapperList.size(); n++)
                {
	                m_wrapperList.get(n).StackCombo.setStringArray(new ArrayList<String>());
	                m_wrapperList.get(n).StackEnsemble = null;
				}
                return;
            }
            //
            ArrayList<String> stacks = sp.stackNames();
            //
            for(int n=0; n<m_wrapperList.size(); n++)
            {
	            // All four combos get the same list. Each combo's selection after setStringArray
	            // decides what loadPlot reads.
	            m_wrapperList.get(n).StackCombo.setStringArray(stacks);
	            m_wrapperList.get(n).StackEnsemble = null;
            }
            //
            reloadPlots(true);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
	//----------------------------------------------------------------------------------------------------------------------
	protected VelocityManager m_velManager;
	protected String m_velocityName;
	/**
	 * Batch stacking nests four loops: version, then statics column (index -1 means no statics),
	 * then profile, then bin. Each profile gets one saved stack per version and column
	 * combination. Stacks are saved as they finish, so an early return keeps the ones already
	 * written.
	 */
	protected void createAllNewStacks()
	{
		try
		{
			// The two labels show batch progress, and they are blanked again at the end.
			m_lblStackLine.setText(" ");
			m_lblStackStatic.setText(" ");
			//
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			//
            ArrayList<String> versionList = RefractionStaticsProject.singleton().versionList(); 
            //
            String prefix = m_txtPrefix.getText();
            prefix = Tools_Strings.removeCrap(prefix, false);
            // Example: prefix "Run" with version "V2" and column "STATICS_FINAL" names the stack
            // "Run_V2_FINAL", and index -1 gives "Run_V2_NoStatics". An empty prefix drops the
            // leading underscore.
            if(prefix.length() > 0) prefix = prefix + "_";
			String velName = m_velVersionWidget.getSelectedVersion();
            VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(velName);
            // An empty velocity field stops the batch before anything is stacked.
            if(velField.size() < 1)
            {
				JOptionPane.showMessageDialog(null, "Stacking velocity field not picked", "Stacking velocity field not picked", JOptionPane.ERROR_MESSAGE);
				return;
            }

 			double mute       = Tools_Widget.extractDouble(m_muteText,   25.0, 1, 100);
 			double minOff     = Tools_Widget.extractDouble(m_minOffText,   0.0, 0,   30000);
 			double maxOff     = Tools_Widget.extractDouble(m_maxOffText,   0.0, 0,   40000);
 			
			//
			int num = p.getProfileManager().profileCount();
			Table_Abstract shotTable=null;
			HashMap_Integer shotHash=null;
			int colIndexShot=0;
			Table_Abstract recTable=null;
			HashMap_Integer recHash=null;
			int colIndexRec=0;
            // Each version opens its own database. The statics columns are found per version, so
            // different versions can yield different stack sets.
            for(int v=0; v<versionList.size(); v++)
            {
    			String versionName = versionList.get(v);
	            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);
	            //
	            ArrayList<String> intersection = getStaticsColumns(database);
				// sv == -1 creates the stack without statics
				for(int sv=-1; sv<intersection.size(); sv++)
				{
					boolean applyStatics = false;
					String staticsName = "NoStatics";
					// The statics tables are queried once per column and reused for every profile.
					// When sv is -1 the tables from the previous column stay loaded but are not
					// used.
					if(sv >= 0)
					{
						applyStatics = true;
						staticsName = intersection.get(sv);
				        //
				        String sql = String.format("SELECT ShotID, %s FROM Shot", staticsName);
				        // Each table is mapped by ID to a row, so a trace's ShotID or ReceiverID
				        // finds its statics value in the column index stored below.
				        shotTable = database.extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);
				        shotHash = shotTable.createMapID();
				        colIndexShot = shotTable.column_indexOfColumn(staticsName);
				        //
				        sql = String.format("SELECT ReceiverID, %s FROM Receiver", staticsName);
				        recTable = database.extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);
				        recHash = recTable.createMapID();
				        colIndexRec = recTable.column_indexOfColumn(staticsName);
					}

					m_lblStackStatic.setText(String.format("%s, %s", versionName, staticsName));
					// paintImmediately forces the label to repaint, because this loop runs inside
					// actionPerformed on the Swing event thread, which would otherwise repaint
					// only at the end.
					m_lblStackStatic.paintImmediately(0, 0, 333, 33);
					// Strips "STATICS_" after the label is shown, so the label shows the full
					// column name while the stack name uses the short one.
					staticsName = Tools_Strings.removePrefix(staticsName, "STATICS_");
					//
					String stackName = prefix + versionName + "_" + staticsName;
					//
		            for(int k=0; k<num; k++)
		            {
		    			// Shows "Profile k of num" with a count that starts at 1.
		    			m_lblStackLine.setText(String.format("Profile %d of %d", k+1, num));
		    			m_lblStackLine.paintImmediately(0, 0, 444, 33);
		                SeismicProfile sp = p.getProfileManager().getSeismicProfile(k);
		                //
		                int numBins = sp.binCount();
		                int samplesPerTrace = sp.samplesPerTrace();
		                float t0 = 0f;
		                float digi = sp.sampleInterval();
		                // The velocity interpolation is set up again for each profile, using that
		                // profile's time origin, interval and sample count.
		                velField.setRequestedInterp(t0, digi, samplesPerTrace);
		                
		                StackGizmo giz = new StackGizmo();
		                //
		                Ensemble stackEnsemble = new Ensemble();
		                //
		                m_progress.setMaximum(numBins);
		    			// Reads the sequence parameters from its widgets once per profile. A
		    			// failure is printed and the stacking goes on.
		    			try { m_sequence.getParametersFromWidgets(); } catch(Exception errrr) { errrr.printStackTrace(); }
		    			boolean requiresTraceTable = m_sequence.requiresTraceTableColumns();
		    			//
		                for(int b=0; b<numBins; b++)
		                {
		                    // Progress runs from 0 to numBins-1 within each profile and starts
		                    // again for the next one.
		                    m_progress.setValue(b);
		                    m_progress.paintImmediately(0, 0, 600, 30);
		                    
		                    Ensemble ensemble = new Ensemble();
		                    // Gathers the traces of bin b into a fresh ensemble. An empty bin
		                    // still produces a trace below.
		                    sp.populateSeismicProfileEnsemble(b, ensemble);
		                    //
		                    float[] stack = null;
		                    if(ensemble.traceCount() >= 1)
		                    {
		                    	//
		                    	p.prepGeometryHeaders(ensemble, false, false);
		            			// Geometry headers and the input processor must run before the
		            			// offset check, since the Offset header comes from them.
		            			p.inputDataProcessor_Run(ensemble);
		                    	//
		        				if(!ensemble.dictionary().containsEntry("Trace", "Offset"))
		        				{
		        					// A missing Offset header stops the whole batch with a dialog.
		        					// The current profile's partial stack is not saved.
		        					JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
		        					return;
		        				}
		    					//
		    					try
		    					{
		    						// Trace table columns are filled only when the sequence asks
		    						// for them. Any failure is silently ignored.
		    						if(requiresTraceTable) 
		    							p.traceTableWrapper().traceTable().populateEnsembleUsingTraceIndex(ensemble);
		    					}
		    					catch(Exception ee) {}
		    					//
		                        Ensemble ensembleProc = m_sequence.work(ensemble.clone());
		                        //
		                        if(applyStatics)
		                        {
			                        // Statics need the ShotID and ReceiverID headers of the
			                        // processed ensemble to find each trace's table rows.
			                        int indexShotID = ensembleProc.dictionary().getEntryIndex("Trace", "ShotID");
			                        int indexRecID = ensembleProc.dictionary().getEntryIndex("Trace", "ReceiverID");
			                        for(int n=0; n<ensembleProc.traceCount(); n++)
			                        {
			                        	// Each trace is shifted by shot plus receiver statics. For
			                        	// example, shot 12.5 and receiver -4.0 shift the first
			                        	// sample coordinate by 8.5.
			                        	float statics = 0;
			                        	EnsembleTrace trace = ensembleProc.trace(n);
			                        	int shotID = trace.header().getInt(indexShotID);
			                        	int shotRow = shotHash.get(shotID);
			                        	statics += shotTable.getFloat(shotRow, colIndexShot);
			                        	//
			                        	int recID = trace.header().getInt(indexRecID);
			                        	int recRow = recHash.get(recID);
			                        	statics += recTable.getFloat(recRow, colIndexRec);
			                        	
			                        	trace.data().addShiftToFirstSampleCoord(statics);
			                        }
		                        }
		                        //
	    	                    double x = sp.binX(b);
	    	                    double y = sp.binY(b);
		                		float[] velocity = velField.getVelocity(x, y);
		                        stack = giz.stack(ensembleProc, velocity, t0, digi, mute, minOff, maxOff);		                        
		                    }
		                    else
		                    {
		                    	// An empty bin becomes an all-zero trace, so the saved stack has
		                    	// exactly one trace per bin, in bin order.
		                    	stack = new float[samplesPerTrace];
		                    }
		                    //
		                    EnsembleTrace stackTrace = stackEnsemble.addTrace();
		                    // Exactly samplesPerTrace values are appended per bin, the length
		                    // passed to saveStack.
		                    stackTrace.data().insertArray(stack, samplesPerTrace);
		                }
		                //
		                sp.saveStack(stackName, stackEnsemble, t0, digi, samplesPerTrace);
		            }
				}
				//
            }
			// Clears the progress display and then reloads the selected profile's stack lists to
			// include the new stacks.
			m_lblStackLine.setText(" ");
			m_lblStackStatic.setText(" ");
            m_progress.setValue(0);
            reloadStacks();		
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	protected void createNewStack()
	{
		// Builds one stack for the selected profile, using the chosen version and statics column.
		// It follows the same per-bin steps as the batch path.
		try
		{
            m_progress.setValue(0);
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
            SeismicProfile sp = m_selectedProfile;
            String stackName = m_newStackNameText.getText();
            // Stops without a message when the profile rejects the name.
            if(sp.isNewStackNameOkay(stackName) == false) return;
 			double mute       = Tools_Widget.extractDouble(m_muteText,   25.0, 1, 100);
 			double minOff     = Tools_Widget.extractDouble(m_minOffText,   0.0, 0,   30000);
 			double maxOff     = Tools_Widget.extractDouble(m_maxOffText,   0.0, 0,   40000);
            
            int numBins = sp.binCount();
            int samplesPerTrace = sp.samplesPerTrace();
            float t0 = 0f;
            float digi = sp.sampleInterval();
            //
            String velName = m_velVersionWidget.getSelectedVersion();
            VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(velName);
            // Stops with an error dialog when the chosen velocity version has no picks.
            if(velField.size() < 1)
            {
				JOptionPane.showMessageDialog(null, "Stacking velocity field not picked", "Stacking velocity field not picked", JOptionPane.ERROR_MESSAGE);
				return;
            }
            // Sets the velocity interpolation to this profile's time origin, interval and sample
            // count, so getVelocity returns values on the stack's time axis.
            velField.setRequestedInterp(t0, digi, samplesPerTrace);
            //
            StackGizmo giz = new StackGizmo();
            //
            boolean applyStatics = m_columnCombo.getSelectedIndex() >= 1;
            //
            Table_Abstract shotTable=null;
            HashMap_Integer shotHash=null;
            int colIndexShot=0;
            //
            Table_Abstract recTable=null;
            HashMap_Integer recHash=null;
            int colIndexRec=0;
            // The selected column name is put straight into the SELECT text. It comes from
            // getStaticsColumns through the combo.
            if(applyStatics)
            {
    			String versionName = m_versionCombo.getSelectedString();
    			String staticsName = m_columnCombo.getSelectedString();
    			//
	            IDatabaseConnection database = RefractionStaticsProject.singleton().getVersionDatabase(versionName);
		        //
		        String sql = String.format("SELECT ShotID, %s FROM Shot", staticsName);
		        shotTable = database.extractTableDataUsingQuery("Shot", sql, Pecos.MaxQueryRowCount);
		        shotHash = shotTable.createMapID();
		        colIndexShot = shotTable.column_indexOfColumn(staticsName);
		        //
		        sql = String.format("SELECT ReceiverID, %s FROM Receiver", staticsName);
		        recTable = database.extractTableDataUsingQuery("Receiver", sql, Pecos.MaxQueryRowCount);
		        recHash = recTable.createMapID();
		        colIndexRec = recTable.column_indexOfColumn(staticsName);            	
            }
            //
            Ensemble stackEnsemble = new Ensemble();
            //
            m_progress.setMaximum(numBins);
			// Refreshes the sequence parameters from its widgets before the loop. A failure here
			// is printed and ignored.
			try { m_sequence.getParametersFromWidgets(); } catch(Exception errrr) { errrr.printStackTrace(); }
			boolean requiresTraceTable = m_sequence.requiresTraceTableColumns();
			//
            for(int b=0; b<numBins; b++)
            {
                m_progress.setValue(b);
                m_progress.paintImmediately(0, 0, 600, 30);
                
                Ensemble ensemble = new Ensemble();
                sp.populateSeismicProfileEnsemble(b, ensemble);
                //
                float[] stack = null;
                // Only bins with traces are processed and stacked. Empty bins become zero traces
                // below.
                if(ensemble.traceCount() >= 1)
                {
                	//
                	p.prepGeometryHeaders(ensemble, false, false);
        			p.inputDataProcessor_Run(ensemble);
                	//
    				if(!ensemble.dictionary().containsEntry("Trace", "Offset"))
    				{
    					// Stops with a dialog if processing produced no Offset header. Nothing is
    					// saved for this stack.
    					JOptionPane.showMessageDialog(null, "Unable to compute offset - are coords okay?", "Cannot create stack", JOptionPane.ERROR_MESSAGE);
    					return;
    				}
					//
					try
					{
						// Trace table columns are filled only when the sequence needs them, and
						// any failure is ignored.
						if(requiresTraceTable) 
							p.traceTableWrapper().traceTable().populateEnsembleUsingTraceIndex(ensemble);
					}
					catch(Exception ee) {}
					//
                    Ensemble ensembleProc = m_sequence.work(ensemble.clone());
                    //
                    if(applyStatics)
                    {
                        // shift each trace by the sum of its shot and receiver statics
                        int indexShotID = ensembleProc.dictionary().getEntryIndex("Trace", "ShotID");
                        int indexRecID = ensembleProc.dictionary().getEntryIndex("Trace", "ReceiverID");
                        for(int n=0; n<ensembleProc.traceCount(); n++)
                        {
                        	float statics = 0;
                        	EnsembleTrace trace = ensembleProc.trace(n);
                        	int shotID = trace.header().getInt(indexShotID);
                        	int shotRow = shotHash.get(shotID);
                        	statics += shotTable.getFloat(shotRow, colIndexShot);
                        	//
                        	int recID = trace.header().getInt(indexRecID);
                        	int recRow = recHash.get(recID);
                        	statics += recTable.getFloat(recRow, colIndexRec);
                        	
                        	trace.data().addShiftToFirstSampleCoord(statics);
                        }
                    }
                    //
                    double x = sp.binX(b);
                    double y = sp.binY(b);
            		float[] velocity = velField.getVelocity(x, y);
                    // Stacks the shifted, processed traces with the velocity at the bin centre,
                    // the mute and the offset window.
                    stack = giz.stack(ensembleProc, velocity, t0, digi, mute, minOff, maxOff);		                        
                }
                else
                {
                	// An all-zero trace keeps one stack trace per bin.
                	stack = new float[samplesPerTrace];
                }
                //
                EnsembleTrace stackTrace = stackEnsemble.addTrace();
                stackTrace.data().insertArray(stack, samplesPerTrace);
            }
            //
            sp.saveStack(stackName, stackEnsemble, t0, digi, samplesPerTrace);
            m_progress.setValue(0);
            // Refreshes the combos so the new stack can be picked at once.
            reloadStacks();		
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
    
    //----------------------------------------------------------------------------------------------------------------------
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Dispatches on the event source. Every amplitude and interpolation option reloads all
		// plots. The wiggle box reloads the stack lists, and the buttons start stacking or reload
		// versions.
		try
		{
			if (e.getSource() == m_btnStackEverything)
			{
				createAllNewStacks();
			}
			else if (e.getSource() == m_chkDisplayWiggles)
			{
				// Goes through reloadStacks, which refills the combos and then reloads plots with
				// the new draw mode.
				reloadStacks();
			}
			else if (e.getSource() == m_chkInterpolateHeaders)
			{
				reloadPlots(true);
			}
			else if ((e.getSource() == m_chkApplyAGC) || (e.getSource() == m_chkApplyCompression) || (e.getSource() == m_chkApplyDespike))
			{
				reloadPlots(true);
			}
			else if (e.getSource() == m_txtAgcLen)
			{
				// Fired when Enter is pressed in the AGC window field.
				reloadPlots(true);
			}
			else if (e.getSource() == m_reloadVersionColumnButton)
			{
				reloadVersions();
			}
			else if (e.getSource() == m_stackButton)
			{
				createNewStack();
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	/**
	 * Must run after m_stackButton exists. The constructor and setSeismicProfile call it.
	 */
	public void reloadProfile()
	{
		try
		{
			RefractionStaticsProject.singleton();
			SeismicProfile sp = m_selectedProfile;
			
			if(sp == null)
			{
				// Disabling the button keeps createNewStack from running without a profile.
				m_stackButton.setEnabled(false);
				m_profileLabel.setForeground(Color.red);
				m_profileLabel.setText("No profile selected");
				return;
			}
			m_stackButton.setEnabled(true);			
			m_profileLabel.setForeground(Color.blue);
			m_profileLabel.setText(sp.name());
			// Refreshes the stack lists and plots for the newly selected profile.
			reloadStacks();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
	//----------------------------------------------------------------------------------------------------------------------
	// Messenger listener
	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
	}
}
