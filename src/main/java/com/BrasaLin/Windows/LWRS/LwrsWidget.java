/*
 * Lays out a horizontal split pane for one seismic profile's velocity work. The left side holds
 * cards for profile selection, semblance options, the ensemble processing sequence and pick
 * controls. The right side holds tabs for the velocity picker, a picked-velocity plot, stack
 * creation and three HVA panels. A profile chosen in the selector arrives through
 * handleGenericObjectListener and is pushed to every right-hand panel. The same push happens when
 * a ProfileSemblanceRecomputed message is handled. The compute button copies the option fields and
 * the sequence into an Action_ComputeProfileSemblance and passes it to the project singleton. The
 * stack and HVA panels share m_sharedData and m_sequence.
 */
package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.Action_ComputeProfileSemblance;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Stack.Semblance;
import com.BrasaLin.Stack.SemblanceProfileVelocityCollection;
import com.BrasaLin.Stack.VelocityLocation;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_TimeGrid;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Refraction.Picking.PickerGizmoWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Stack.ProfileSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LwrsWidget
extends JSplitPane
implements
        ItemListener,
        GenericObjectListener.Listener,
        Messenger.Listener,
        ActionListener,
        ChangeListener,
        ISaveableFrame

{
	/**
	 * Identity this pane reports through ISaveableFrame; TAB_UNIQUE returns true.
	 */
	@Override public String TAB_NAME() {return "com.BrasaLin.Windows.LWRS.LwrsWidget";}
	@Override public String TAB_LABEL() {return "ULWS";}
	@Override public String TAB_DESCRIPTION() {return "ULWS";}
	@Override public boolean TAB_UNIQUE() {return true;}
	
	/**
	 * Returns null both when the selector has no profile and when asking it throws, so callers
	 * must treat null as "nothing selected".
	 */
	public SeismicProfile selectedProfile() {
		try {
			SeismicProfile profile = m_profileWidget.selectedProfile();
			return profile;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Holder handed by reference to the create-stacks and HVA panels, so all of them see the same
	 * StackEnsemble; StackEnsemble is not assigned anywhere in this class.
	 */
	public static class SharedData {
		public Ensemble StackEnsemble;
	}
	protected SharedData m_sharedData = new SharedData();
	
	protected ProfileSelectorWidget m_profileWidget;
	protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();

	protected Sequence_MainWidget m_workerWidget;
	protected EnsembleWorker_Sequence m_sequence;
	
	protected JTabbedPane m_rightTabs = new JTabbedPane();
	protected PickerGizmoWidget m_pickerGizmoWidget;
	protected GridLayoutWidget m_sembWidget;
	/**
	 * Initial texts of the semblance options; they are parsed and range-limited only in
	 * prepSemblanceOptions, when a computation starts.
	 */
	protected JTextField
		m_velMinText = new JTextField ("7000"),
		m_velMaxText = new JTextField ("15000"),
		m_velCountText = new JTextField ("120"),
		m_timeMinText = new JTextField ("0"),
		m_timeMaxText = new JTextField ("1100"),
		m_timeDigiText = new JTextField ("4"),
		m_minOffText = new JTextField("1200"),
		m_maxOffText = new JTextField("7000"),
		m_muteText = new JTextField("25");
	protected JButton m_btnComputeSemblance;

	protected LwrsSemblanceWidget m_semblanceWidget;
	protected LwrsCreateStacksWidget m_createStacksWidget;
	/**
	 * Replaced by a fresh list in createRight, which then fills it with three panels.
	 */
	protected ArrayList<LwrsHvaWidget> m_hvaWidgets = new ArrayList<LwrsHvaWidget>();

	protected JButton m_btnReloadPickeVel;
	protected Java2D_SimpleComposite m_widgetPickedVel;
	protected JLabel m_lblPicked = new JLabel("",SwingConstants.LEFT); 
	/**
	 * Created on the first reloadPickedVel and reused afterwards, so this pane is added as its
	 * listener only once.
	 */
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
	
	/**
	 * createLeft must run before createRight because createRight hands m_sequence, which
	 * createLeft creates, to the stack and HVA panels. With the order reversed, those panels would
	 * receive null.
	 */
	public LwrsWidget(){
		super(JSplitPane.HORIZONTAL_SPLIT); 
		try {
			setLeftComponent(createLeft());
			setRightComponent(createRight());
		} catch(Exception error) {ExceptionMonitor.add(error);}
	}

	protected JComponent createLeft(){
		try {
			// This pane is passed to the selector; handleGenericObjectListener recognises profile
			// changes by comparing the sender with m_profileWidget.
			m_profileWidget = new ProfileSelectorWidget(false, this, 0);
			m_bitmapCardWidget.addComponent(BitmapEnum.Profile, m_profileWidget, "Profile selection");
			
			m_workerWidget = new Sequence_MainWidget("ULWS", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_sequence = m_workerWidget.sequence();
			// Notifications reaching handleGenericObjectListener from any sender other than the
			// click consumer or the profile selector are ignored there.
			m_sequence.addListener(this);
			m_bitmapCardWidget.addComponent(BitmapEnum.Diagram, createSemblance(), "Semblance computation");
			m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, m_workerWidget, "Ensemble processing sequence");
			
			m_pickerGizmoWidget = new PickerGizmoWidget();
			m_bitmapCardWidget.addComponent(BitmapEnum.PickControl, m_pickerGizmoWidget, "Pick controls");
						
			return m_bitmapCardWidget;
		} catch(Exception error) { ExceptionMonitor.add(error);}
		return null;
	}

	protected JComponent createRight(){
		try {
			// Tab indices are fixed by insertion order: 0 picker, 1 picked velocity, 2 create
			// stacks, 3 to 5 HVA. stateChanged and handlePickedVelocityClick rely on indices 1 and
			// 0.
			m_rightTabs.addChangeListener(this);

			// velocity picker
			m_semblanceWidget = new LwrsSemblanceWidget(null);//no data passed, we'll signal that later
			m_rightTabs.addTab("Velocity picker", m_semblanceWidget);
			
			// picked velocity widget
			LinearLayoutWidget main = LinearLayoutWidget.vert(3,null);
			LinearLayoutWidget top = main.createHorizontal(3,null,0);
			m_btnReloadPickeVel = top.createButton("Reload picked velocity",this,0);
			top.addComponent(m_lblPicked,10);
			m_widgetPickedVel = new Java2D_SimpleComposite(false);
			main.addComponent(m_widgetPickedVel,10);
			m_rightTabs.addTab("Picked Velocity", main);
			
			m_createStacksWidget = new LwrsCreateStacksWidget(m_sharedData, null, m_sequence);
			m_rightTabs.addTab("Create stacks", m_createStacksWidget);
			
			m_hvaWidgets = new ArrayList<LwrsHvaWidget>();
			// Each HVA panel gets its own instance but shares m_sharedData and m_sequence with the
			// others.
			for( int n = 1; n <= 3; n++) {//n from 1 to 3 inclusive 
				LwrsHvaWidget w = new LwrsHvaWidget(m_sharedData, null, m_sequence);
				m_hvaWidgets.add(w);
				m_rightTabs.addTab("HVA #"+Integer.toString(n), w);
			}
			return m_rightTabs;
		} catch(Exception error) { ExceptionMonitor.add(error);}
		return null;
	}
	
	protected JComponent createSemblance(){
		try {
			LinearLayoutWidget main = LinearLayoutWidget.vert(4, null);
			main.addComponent(createSembOptionsWidget(), 0);
			// we label the procesing requirement
			JLabel lbl = new JLabel("<html>Be sure to prepare the processing sequence, including statics, <br>on the next tab before computing semblance</html>");
			lbl.setBorder(BorderFactory.createRaisedBevelBorder());
			lbl.setBackground(Color.yellow);
			main.addComponent(lbl, 0);
			m_btnComputeSemblance = main.createButton("Compute semblances for entire line", this, 0);
			main.addStretch(10);
			return main;
		} catch(Exception error) { ExceptionMonitor.add(error);}
		return null;
	}

	protected JComponent createSembOptionsWidget(){
		try {
			GridLayoutWidget grid = new GridLayoutWidget(0,"Velocity function options");
			int row = 0;
			grid.addSimple(row++,new JLabel("Minimum velocity"),m_velMinText);
			grid.addSimple(row++,new JLabel("Maximum velocity"),m_velMaxText);
			grid.addSimple(row++,new JLabel("Velocity count"),m_velCountText);
			grid.addSimple(row++,new JLabel("Minimum time"),m_timeMinText);
			grid.addSimple(row++,new JLabel("Maximum time"),m_timeMaxText);
			grid.addSimple(row++,new JLabel("Sample interval"),m_timeDigiText);
			grid.addSimple(row++,new JLabel("Stretch mute percent"),m_muteText);
			grid.addSimple(row++,new JLabel("Minimum offset"),m_minOffText);
			grid.addSimple(row++,new JLabel("Maximum offset"),m_maxOffText);
			return grid;
		} catch(Exception error) { ExceptionMonitor.add(error);}
		return null;
	}

	/**
	 * Every maximum is read after its minimum because the minimum plus 100 is passed as the
	 * maximum's third argument. With the default minimum offset of 1200, the maximum offset call
	 * receives 1300. Exceptions are reported, and any settings already applied to semb remain.
	 */
	protected void prepSemblanceOptions(Semblance semb){
		try {
			// Extra wavelet shaping is always switched off for this workflow, whatever semb held
			// before.
			semb.ExtraWaveletShaping = false;

			double x1 = Tools_Widget.extractDouble(m_minOffText, 0.0, 0.0, 25000.0 );
			double x2 = Tools_Widget.extractDouble(m_maxOffText, 0.0, x1+100.0, 30000.0);
			semb.setOffsetRange(x1,x2);

			double v1 = Tools_Widget.extractDouble(m_velMinText, 1000.0, 10.0, 25000.0);
			double v2 = Tools_Widget.extractDouble(m_velMaxText, 7000.0, v1+100.0, 30000.0);
			int numv = Tools_Widget.extractInteger(m_velCountText, 50, 20, 200);		
			semb.setVelocityRange(v1,v2);			
			semb.setNumVelocities(numv);

			double t1 = Tools_Widget.extractDouble(m_timeMinText, 100.0, 0.0, 3000.0);
			double t2 = Tools_Widget.extractDouble(m_timeMaxText, 2000.0, (t1+100.0), 100000.0);				
			double digi = Tools_Widget.extractDouble(m_timeDigiText, 8.0, 1.0, 32.0);
			semb.setTimeRange(t1,t2);
			semb.setDigi(digi);

			double mute = Tools_Widget.extractDouble(m_muteText, 25.0, 5.0, 200.0);
			semb.setStretchMutePercent(mute);
		} catch(Exception ex) { ExceptionMonitor.add(ex);}
	}	
	/**
	 * Selecting the Picked Velocity tab (index 1) redraws its plot, so the plot reflects picks
	 * made on the picker tab since the last visit.
	 */
	@Override public void stateChanged(ChangeEvent e)
	{
		try {
			System.out.println("stateChanged "+m_rightTabs.getSelectedIndex());
			if( m_rightTabs.getSelectedIndex() == 1 ) reloadPickedVel();
		} catch(Exception error) { ExceptionMonitor.add(error);}
	}	
	@Override public void actionPerformed(ActionEvent e)
	{
		try {
			if( e.getSource() == m_btnComputeSemblance ) computeSemblance();
			else if( e.getSource() == m_btnReloadPickeVel ) reloadPickedVel();
		} catch(Exception ex) { ExceptionMonitor.add(ex);}
	}	
	/**
	 * The plot is rebuilt from scratch on each call: paintables and event consumers are cleared
	 * and the zoomer is re-added. Then one status message is shown, or, when the profile has
	 * semblance and at least one picked bin, the velocity grid, the pick collection and the click
	 * consumer are added. Clicks on the plot are therefore handled only when picks exist. The
	 * inverted transform and mooz are applied in every case.
	 */
	public void reloadPickedVel()
	{
		try {
			m_lblPicked.setText(" ");
			m_lblPicked.setForeground(Color.red);
			SeismicProfile sp = selectedProfile();
			m_widgetPickedVel.setHorizontalTitle("Profile bin number");
			Java2D_Widget w = m_widgetPickedVel.mainWidget();
			w.clearPaintableList();
			w.clearEventConsumerList();
			w.addZoomer();
			// Lazy creation keeps a single consumer, so repeated reloads do not register this pane
			// as its listener again.
			if( m_leftClickUEC == null )
			{
				m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(MouseEvent.BUTTON1);
				m_leftClickUEC.addListener(this);
			}
			if( sp == null )
			{
				m_lblPicked.setText("Profile not selected");
			}
			else if( !sp.semblanceProfileVolume().valid() )
			{
				m_lblPicked.setText("Profile semblance not computed");
			}
			else if( sp.semblanceProfileVelocityCollection().getNumPickedBins() < 1 )
			{
				m_lblPicked.setText("No picks");
			}
			else
			{
				Java2D_Paintable_TimeGrid grid = sp.getVelocityAlongSemblanceProfile();
				w.addPaintable(grid, -9999);
				w.addPaintable(sp.semblanceProfileVelocityCollection(), -9999);
				w.addEventConsumer(m_leftClickUEC);
			}
			w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
			w.mooz();
		} catch(Exception ex){ ExceptionMonitor.add(ex);}
	}
	/**
	 * Picks the bin whose pixel x is nearest the click. Bins without picks are penalised by 10
	 * pixels, so picked bins are favoured. With a click at x=100, an unpicked bin at 104 scores 14
	 * and a picked bin at 110 scores 10, so the picked bin wins. On a tie the strict comparison
	 * keeps the earlier bin; with no bins, bin 0 is used. The picker tab is then shown on that
	 * bin.
	 */
	protected void handlePickedVelocityClick() {		
		try {
			SemblanceProfileVelocityCollection vc = selectedProfile().semblanceProfileVelocityCollection();
			int mouseX = m_leftClickUEC.PixelX;
			int nearestBin = 0;
			// Start value larger than any expected pixel distance, so the first bin examined
			// always replaces it.
			int minDist = 100000; 
			for( int b = 0; b < vc.numBins(); b++ ) {
				VelocityLocation loc = vc.getVelocityLocation(b);
				int dist = Math.abs(loc.PixelX-mouseX);
				if( loc.numPicks() < 1 ) dist += 10;
				if( dist < minDist ) {
					minDist = dist;
					nearestBin = b;
				}
			}
			m_semblanceWidget.setCurrentBin(nearestBin);
			m_rightTabs.setSelectedIndex(0);
			
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}
	/**
	 * Stops with an error dialog if no profile is selected or the profile has no bins. Otherwise
	 * it fills the action's semblance from the option fields and executes the action through the
	 * project singleton.
	 */
	public void computeSemblance()
	{
		try {
			Action_ComputeProfileSemblance action = new Action_ComputeProfileSemblance();
			action.m_profile = selectedProfile();
			if( action.m_profile == null )
			{
				JOptionPane.showMessageDialog(null, "Select a profile first", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			if( action.m_profile.binCount() < 1 )
			{
				JOptionPane.showMessageDialog(null, "Profile not valid", "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			prepSemblanceOptions(action.m_semblance);

			// Pulls the current values out of the sequence editor before the sequence is attached,
			// so edits made on the sequence card are used in this computation.
			m_sequence.getParametersFromWidgets();
			action.m_sequence = m_sequence;
			
			RefractionStaticsProject.singleton().executeSingleAction(action);
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}
	@Override public void itemStateChanged(ItemEvent e)
	{
		try{
			
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}	
	/**
	 * Asks the selector afresh for each panel and hands the result to the picker, the
	 * create-stacks panel and every HVA panel. A null profile is passed on as null.
	 */
	public void handleProfileChanged() {
		try{
			m_semblanceWidget.setSeismicProfile(selectedProfile());	
			
			m_createStacksWidget.setSeismicProfile(selectedProfile());
			for( LwrsHvaWidget w : m_hvaWidgets )
			{
				w.setSeismicProfile(selectedProfile());
			}
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}
	/**
	 * Only ProfileSemblanceRecomputed is acted on: re-sending the profile lets the panels pick up
	 * the new semblance. All other messages are ignored.
	 */
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try{
			if( message == Messenger.Message.ProfileSemblanceRecomputed )
			{
				handleProfileChanged();
			}
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}	
	/**
	 * The click consumer is checked first, then the profile selector; events from any other sender
	 * return without action.
	 */
	public void handleGenericObjectListener(
			Object sender, Object data)
	{
		try{
			if( sender == m_leftClickUEC )
			{
				handlePickedVelocityClick();
				return;
			}
			else if( sender != m_profileWidget ) return;
			handleProfileChanged();
		}catch(Exception ex){ ExceptionMonitor.add(ex);}
	}	
}
