/*
 * Lets a user pick stacking velocities. The left panel holds a basemap of shot, receiver and
 * velocity locations, the semblance options, an ensemble processing sequence and the display
 * options; the right panel shows a SemblanceWidget. Clicking the map selects a velocity location,
 * or the nearest sparse CMP when those are in use. The traces for that location are gathered into
 * m_inputEnsemble, the processing sequence runs on a copy of them, and the result goes to the
 * semblance widget to be computed and drawn. Option fields are read into the Semblance object
 * before each computation and saved to an XML file under the project's GUI options path. The
 * selected velocity version name is the key for every lookup in the shared VelocityManager.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_AGC;
import com.BrasaLin.Ensemble.Worker.Amplitude.EnsembleWorker_RMS;
import com.BrasaLin.JDBC.IDatabaseConnection;
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Stack.Semblance;
import com.BrasaLin.Stack.VelocityLocationCollection;
import com.BrasaLin.Stack.VelocityManager;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ParameterTreeWidgetManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Stacking velocity picking widget.  
 * @wbp.parser.component
 */
public class StackingVelocityPickerWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, VelocityManager.Listener, ISaveableFrame
{
	/**
	 * Tab identity; the tab name is this class's fully qualified name, so it matches the class
	 * wherever that string is compared.
	 */
	@Override
	public String TAB_NAME()
	{
		return "com.BrasaLin.Windows.Stack.StackingVelocityPickerWidget";
	}
	
	public String TAB_LABEL()
	{
		return "Stack velocity";
	}
	@Override
	public String TAB_DESCRIPTION() { return "Stack velocity"; }
	public boolean TAB_UNIQUE() { return true; }

	
	/**
	 * Card container for the three left-hand pages (basemap, processing sequence, display
	 * options), filled in createLeft.
	 */
	protected BitmapCardWidget m_bitmapCardWidget = new BitmapCardWidget();
	protected Sequence_MainWidget m_workerWidget;
	protected JButton m_applySequence;
	protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
	/**
	 * Sequence owned by m_workerWidget; it is applied to a copy of each gathered ensemble in
	 * processEnsemble.
	 */
	protected EnsembleWorker_Sequence m_sequence;

	public EnsembleWorker_Sequence sequence() { return m_sequence; }
	
	
	/**
	 * Holds every saved option of this widget; the semblance fields live in its "Semblance"
	 * subtree and the display options below the same root.
	 */
	protected ParameterTree m_parameters = new ParameterTree();
	protected String m_paramFileName;
	protected ParameterTreeWidgetManager m_paramManager = new ParameterTreeWidgetManager();

	protected GridLayoutWidget m_sembWidget;	
	/**
	 * The initial texts shown here are replaced by whatever the parameter connectors load in the
	 * constructor.
	 */
	protected JTextField m_velMinText = new JTextField("7000");
	protected JTextField m_velMaxText = new JTextField("15000");
	protected JTextField m_velCountText = new JTextField("120");
	protected JTextField m_timeMinText = new JTextField("0");
	protected JTextField m_timeMaxText = new JTextField("1100");
	protected JTextField m_timeDigiText = new JTextField("4");
	protected JTextField m_minOffText = new JTextField("1200");
	protected JTextField m_maxOffText = new JTextField("7000");
	protected JTextField m_muteText = new JTextField("25");
	protected JCheckBox m_waveletCheck = new JCheckBox("Additional wavelet shaping");
	/**
	 * Right-hand panel that owns the Semblance object and draws the gather, the NMO view and the
	 * semblance for the current ensemble.
	 */
	protected SemblanceWidget m_semblanceWidget;
	
	
	protected Java2D_SimpleComposite m_basemapWidget = new Java2D_SimpleComposite(false);
	protected JButton m_clearButton;
	protected JButton m_reloadMapButton;
	protected JComboBox<String> m_radiusCombo = new JComboBox<String>();
	/**
	 * When checked and the project has sparse CMP gathers, map clicks snap to the nearest sparse
	 * CMP instead of gathering bins around the click.
	 */
	protected JCheckBox m_chkUseSparse = new JCheckBox("Use Sparse CMP gathers (if available)");
	
	protected JButton m_btnReadEchos;
	
	
	
	
	/**
	 * Chooses which velocity version is edited; its selection becomes m_velocityName.
	 */
	protected VelocityVersionSelectionWidget m_velVersionWidget;
	protected JCheckBox m_showGatherCheck;
	protected JCheckBox m_showNmoCheck;
	protected Java2D_AxisLocker m_axisLockerOffset;
	protected Java2D_AxisLocker m_axisLockerTime;
	
	
	/**
	 * Raw traces for the selected location; it is only read when processing, so the sequence can
	 * be reapplied after edits without gathering again.
	 */
	protected Ensemble m_inputEnsemble = new Ensemble();
	/**
	 * Scratch ensemble that receives a fresh copy of m_inputEnsemble before each run of the
	 * sequence.
	 */
	protected Ensemble m_inputEnsemble_Copy = new Ensemble();
	/**
	 * Output of the sequence, or null when there is no input; this is what the semblance widget
	 * receives.
	 */
	protected Ensemble m_processedEnsemble;
	/**
	 * Version key passed to the velocity manager for every location lookup, save and modification
	 * notice.
	 */
	protected String m_velocityName;
	
	/**
	 * Project-wide velocity manager; this widget registers as a listener on it.
	 */
	protected VelocityManager m_velManager;
	protected Java2D_UserEventConsumer_ButtonPressed m_mapLeftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
	protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
	
	
	/**
	 * Constructor.
	 */
	public StackingVelocityPickerWidget()
	{
		// The split pane puts the option cards on the left and the semblance display on the right.
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			
			// Must be assigned before the GUI is built, because createBasemapWidget and later
			// handlers look up locations through it.
			m_velManager = RefractionStaticsProject.singleton().getVelocityManager();
			
			m_velManager.addListener(this);

			
			// The left side has to be built first: createBasemapWidget creates m_velVersionWidget
			// and createDisplayWidget creates m_wiggleOptionsWidget, and createRightParent reads
			// both.
			setLeftComponent(createLeft());
			setRightComponent(createRightParent());

			// Parameters are read after the GUI exists, so the connectors below can push the
			// stored values into fields that already exist.
			m_paramFileName = p.guiOptionsPath() + "/VelocityPicker.xml";
			m_parameters.read(m_paramFileName);

			// Each connector binds a text field to a named entry of the Semblance subtree; the
			// third argument is the connector's default text.
			m_paramManager.addTextFieldConnector("m_velMinText", m_velMinText, "3000");
			m_paramManager.addTextFieldConnector("m_velMaxText", m_velMaxText, "19000");
			m_paramManager.addTextFieldConnector("m_velCountText", m_velCountText, "100");
			m_paramManager.addTextFieldConnector("m_timeMinText", m_timeMinText, "0");
			m_paramManager.addTextFieldConnector("m_timeMaxText", m_timeMaxText, "2000");
			m_paramManager.addTextFieldConnector("m_timeDigiText", m_timeDigiText, "6");
			m_paramManager.addTextFieldConnector("m_minOffText", m_minOffText, "300");
			m_paramManager.addTextFieldConnector("m_maxOffText", m_maxOffText, "12000");
			m_paramManager.addTextFieldConnector("m_muteText", m_muteText, "25");			
			// The tree is handed over only after every connector is registered, so all nine fields
			// are bound to the stored values.
			m_paramManager.setTree(m_parameters.ParameterTree_get("Semblance"));
			
			// The display options store their settings in the same parameter tree, so one file
			// save covers both.
			m_wiggleOptionsWidget.setParentParameterTree(m_parameters);			
			
			Messenger.singleton().addListener(this);
			
			// Draws the basemap once at start, which also installs the click and key handlers on
			// the map.
			reloadMapPlot();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}	

	/**
	 * Writes the field values and display options back into m_parameters, then saves the tree to
	 * the file read in the constructor; failures are reported to ExceptionMonitor, not thrown.
	 */
	public void saveParameters()
	{
		try
		{
			m_paramManager.saveParameters();
	
			m_wiggleOptionsWidget.saveParameters();
			
			m_parameters.save(m_paramFileName);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleVelocityManager(String name, VelocityManager.Message message)
	{
	}
	
	///////////////////////////////////////////////////////////////////
	// 	Gui creation
	///////////////////////////////////////////////////////////////////

	protected JComponent createRightParent() 
	{  
		try
		{
			// Passing this widget lets the semblance panel call back into the picker.
			m_semblanceWidget = new SemblanceWidget(this);
			
			// Starts the semblance panel on the version currently chosen in the version widget,
			// which createLeft has already built.
			m_semblanceWidget.setVelocityName(m_velVersionWidget.getSelectedVersion());
			
			System.out.println("m_velVersionWidget.getSelectedVersion() = " + m_velVersionWidget.getSelectedVersion());
			
			m_semblanceWidget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
			
			return m_semblanceWidget;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	
	

	/**
	 * Lays out the nine semblance option fields in a grid; pressing Enter in any of them fires
	 * actionPerformed, which recomputes the semblance.
	 */
	protected JComponent createSembOptionsWidget()
	{
		try
		{
			GridLayoutWidget grid = new GridLayoutWidget(0,  "Velocity function options");

			int row = 0;
			grid.addSimple(row++, new JLabel("Minimum velocity"), m_velMinText);
			grid.addSimple(row++, new JLabel("Maximum velocity"), m_velMaxText);
			grid.addSimple(row++, new JLabel("Velocity count"), m_velCountText);
			grid.addSimple(row++, new JLabel("Minimum time"), m_timeMinText);
			grid.addSimple(row++, new JLabel("Maximum time"), m_timeMaxText);
			grid.addSimple(row++, new JLabel("Sample interval"), m_timeDigiText);
			grid.addSimple(row++, new JLabel("Stretch mute percent"), m_muteText);
			grid.addSimple(row++, new JLabel("Minimum offset"), m_minOffText);
			grid.addSimple(row++, new JLabel("Maximum offset"), m_maxOffText);
			
			m_waveletCheck.addActionListener(this);
			
			m_velMinText.addActionListener(this);
			m_velMaxText.addActionListener(this);
			m_velCountText.addActionListener(this);
			m_timeMinText.addActionListener(this);
			m_timeMaxText.addActionListener(this);
			m_timeDigiText.addActionListener(this);
			m_minOffText.addActionListener(this);
			m_maxOffText.addActionListener(this);
			m_muteText.addActionListener(this);
			
			return grid;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	/**
	 * Builds the basemap card: version selector, semblance options, Echos import, the sparse CMP
	 * switch, the bin count choice, the map itself and the clear and reload buttons.
	 */
	protected JComponent createBasemapWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			m_velVersionWidget = new VelocityVersionSelectionWidget(this);
			main.addComponent(m_velVersionWidget, 0);
			// Sets the version key as soon as the selector exists, before reloadMapPlot or any
			// click uses it.
			m_velocityName = m_velVersionWidget.getSelectedVersion();

			main.addComponent(createSembOptionsWidget(), 0);
			
			m_btnReadEchos = main.createButton("Import Velocity from Echos ASCII file", this, 0);
			
			main.addComponent(m_chkUseSparse, 0);
			m_chkUseSparse.addActionListener(this);

			LinearLayoutWidget temp = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Number of bins", 0);
			
			// The combo index is used directly as the gathering radius: index n shows 2n+1 bins
			// per side, so index 2 gives "5 x 5 bins" in 3D and "5 bins" in 2D, and index 0 gives
			// one bin.
			m_radiusCombo.addItem("1 bin");
			if (RefractionStaticsProject.singleton().dim3D())
			{
				for(int n = 1; n <= 3; n++)
				{
					int num = n*2+1;
					String s = String.format("%d x %d bins", new Object[] { num, num });
					m_radiusCombo.addItem(s);
				}
			}
			else
			{
				for(int n = 1; n <= 3; n++)
				{
					int num = n*2+1;
					String s = String.format("%d bins", new Object[] { num });
					m_radiusCombo.addItem(s);
				}
			}
			m_radiusCombo.setSelectedIndex(0);
			temp.addComponent(m_radiusCombo, 10);




			

			// Describes the two map gestures handled by m_mapLeftClickUEC and m_mapKeyUEC in
			// handleGenericObjectListener.
			String s = "<HTML>Left-click to add or select a location. Press \"r\" to remove nearest location</HTML>";
			main.addComponent(new JLabel(s), 0);

			m_basemapWidget.setAxesVisible(false, false);
			m_basemapWidget.setColorScaleVisible(false);
			main.addComponent(m_basemapWidget, 10);			
			// Both event consumers report back through handleGenericObjectListener; they are
			// attached to the map itself in reloadMapPlot.
			m_mapLeftClickUEC.addListener(this);
			m_mapKeyUEC.addListener(this);

			LinearLayoutWidget bottom = main.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			m_clearButton = bottom.createButton("Remove all",  this, 0);
			m_reloadMapButton = bottom.createButton("Reload plot",  this, 0);
			bottom.addStretch(10);

			// Shrinks the fonts of the whole basemap card by two steps.
			Tools_FontChanger.changeSizeOfFont(main, -2, null, true);
			
			return main;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	/**
	 * Builds the display card with two switches for the raw and the NMO-corrected gather, then the
	 * trace display options.
	 */
	protected JComponent createDisplayWidget()
	{
		try
		{
			LinearLayoutWidget main = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			m_showGatherCheck = new JCheckBox("Show ensemble without NMO applied");
			m_showNmoCheck = new JCheckBox("Show ensemble with NMO applied");
			
			// These start values must match what the semblance widget shows at first; the switches
			// only forward later changes.
			m_showGatherCheck.setSelected(true);
			m_showNmoCheck.setSelected(false);
			
			m_showGatherCheck.addActionListener(this);
			m_showNmoCheck.addActionListener(this);
			
			main.addComponent(m_showGatherCheck, 0);
			main.addComponent(m_showNmoCheck, 0);
			
			
			main.createGapLabel(20);
			
			m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget("Trace display options");
			main.addComponent(m_wiggleOptionsWidget, 0);
			
			main.addStretch(10);
			
			return main;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}


	
	/**
	 * Builds the processing sequence card and puts it into the card widget together with the
	 * basemap and display cards.
	 */
	protected JComponent createLeft()
	{
		try
		{
			RefractionStaticsProject p = RefractionStaticsProject.singleton();
			String sequenceFileName = p.guiOptionsPath() + "/Stack_Vel.SequenceXML";
			

			LinearLayoutWidget worker = LinearLayoutWidget.vert(3, null);
			m_applySequence = worker.createButton("Apply processing sequence", this, 0);
			
			// The sequence widget keeps its workers in the Stack_Vel.SequenceXML file under the
			// GUI options path.
			m_workerWidget = new Sequence_MainWidget("Stack_Vel", EnsembleWorker_Sequence.SequenceType.Interactive);
			m_workerWidget.setFileName(sequenceFileName);
			worker.addComponent(m_workerWidget, 10);

			
			m_sequence = m_workerWidget.sequence();
			// Changes to the sequence are reported to handleGenericObjectListener, which turns the
			// apply button red.
			m_sequence.addListener(this);
			// An empty sequence gets AGC followed by RMS as its starting workers.
			if (m_sequence.size() < 1)
			{
				m_sequence.add(new EnsembleWorker_AGC());
				m_sequence.add(new EnsembleWorker_RMS());
			}
			
			// The basemap card is created here, so the version and option widgets exist before
			// createRightParent runs.
			m_bitmapCardWidget.addComponent(BitmapEnum.Basemap, createBasemapWidget(), "Basemap");
			m_bitmapCardWidget.addComponent(BitmapEnum.Sequence, worker, "Ensemble processing sequence");
			m_bitmapCardWidget.addComponent(BitmapEnum.Wiggle, createDisplayWidget(), "Display options");
			m_bitmapCardWidget.setPreferredSize(new Dimension(300, 500));
			
			Tools_FontChanger.changeSizeOfFont(m_applySequence, 2);
			
			return m_bitmapCardWidget;
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	///////////////////////////////////////////////////////////////////
	// 	Map handling
	///////////////////////////////////////////////////////////////////
	protected void prepSemblanceOptions()
	{
		// Copies the option fields into the Semblance object and the panel, then saves all
		// parameters. Each maximum is read with its minimum plus 100 as a limit, so the two ends
		// of each range are tied together.
		try
		{
			Semblance semb = m_semblanceWidget.getSemblance();

			// This checkbox is not placed in the options grid, so the flag keeps the checkbox's
			// own state.
			semb.ExtraWaveletShaping = m_waveletCheck.isSelected();
			
			// The offset range goes both to the Semblance object and to the panel, so the
			// displayed gather uses the same offsets.
			double x1 = Tools_Widget.extractDouble(m_minOffText, 0, 0, 25000);
			double x2 = Tools_Widget.extractDouble(m_maxOffText, 0, x1 + 100, 30000);
			semb.setOffsetRange(x1, x2);
			m_semblanceWidget.setOffsetRange(x1, x2);

			x1 = Tools_Widget.extractDouble(m_velMinText, 1000, 10, 25000);
			x2 = Tools_Widget.extractDouble(m_velMaxText, 7000, x1 + 100, 30000);
			// Number of trial velocities between the two limits read just above.
			int numv = Tools_Widget.extractInteger(m_velCountText, 50, 20, 200);
			semb.setVelocityRange(x1, x2);
			semb.setNumVelocities(numv);
				
			// Time window and sample interval of the semblance; the sample interval is read with 1
			// and 32 as its limits.
			double t1 = Tools_Widget.extractDouble(m_timeMinText, 100, 0, 3000);
			double t2 = Tools_Widget.extractDouble(m_timeMaxText, 2000, t1+100, 100000);
			double digi = Tools_Widget.extractDouble(m_timeDigiText, 8, 1, 32);
			semb.setTimeRange(t1, t2);
			semb.setDigi(digi);
			
			// Stretch mute percent, read with 5 and 200 as limits.
			double mute = Tools_Widget.extractDouble(m_muteText, 25, 5, 200);
			semb.setStretchMutePercent(mute);
			

			// Saving here means each accepted option change is written to the file at once.
			saveParameters();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * True only while the last map drawing showed sparse CMP points; handleMapClick uses it to
	 * choose between snapping and normal picking.
	 */
	protected boolean m_bSparseValid = false;
	
	/**
	 * Rebuilds the map from scratch: shot and receiver geometry, sparse CMP points if wanted and
	 * present, then the velocity locations of the current version, drawn last so they sit on top.
	 */
	protected void reloadMapPlot()
	{
		try
		{

			RefractionStaticsProject.singleton();
			Java2D_Widget w = m_basemapWidget.mainWidget();
			
			
			// Clearing first lets this method be called again on version switches, imports and
			// reloads without stacking duplicate layers or handlers.
			w.clearPaintableList(); w.clearEventConsumerList();
			
			w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Shot"), -9999);
			w.addPaintable(Tools_RefractionStaticsProject.loadGeomPO("Receiver"), -9999);
			
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
			
			// Reset before the check, so switching sparse mode off or having no sparse gathers
			// goes back to normal picking.
			m_bSparseValid = false;
			if (m_chkUseSparse.isSelected())
			{
				SparseCmpGatherManager sparse = RefractionStaticsProject.singleton().sparseCmpGathers();
				if (sparse.size() > 0)
				{
					Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray(sparse);
					w.addPaintable(pa, -9999);
					m_bSparseValid = true;
				}				
			}
			
			w.addPaintable(velField, -9999);
			// Uses the basemap transform and resets the view to the drawn data before the handlers
			// are added.
			w.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			w.mooz();
			w.clearEventConsumerList();
			w.addZoomer();
			// The zoomer is added before the click and key handlers; they are attached again
			// because the event list was just cleared.
			w.addEventConsumer(m_mapLeftClickUEC);
			w.addEventConsumer(m_mapKeyUEC);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
		try
		{
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Gives the project's geometry database, or null after reporting the failure.
	 */
	protected IDatabaseConnection database()
	{
		try
		{
			return RefractionStaticsProject.singleton().geometryDatabase();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	/**
	 * Imports velocity locations from an Echos ASCII file into the current version, saves that
	 * version and redraws the map.
	 */
	protected void readEchos()
	{
		try
		{
			String name = Tools_Chooser.getFileName();
			// File names shorter than three characters end the import without changes.
			if (name.length() < 3) return;
			
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
			
			velField.importEchosAscii(name);
			
			// The imported locations are saved at once instead of only marking the version as
			// modified.
			m_velManager.saveVersion(m_velocityName);
			
			reloadMapPlot();
			
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);;
		}			
		
	}
	
	/**
	 * Sends each button, checkbox and Enter key press to its handler by comparing the event
	 * source; most branches return once handled.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == m_btnReadEchos)
			{
				readEchos();
				return;
			}
			
			if (e.getSource() == m_chkUseSparse)
			{
				reloadMapPlot();
				return;
			}
			
			// After applying the sequence, the remaining checks compare other sources, so nothing
			// else runs for this button.
			if (e.getSource() == m_applySequence)
			{
				m_applySequence.setForeground(Color.BLACK);
				processEnsemble(false);
			}

			
			if (e.getSource() == m_showGatherCheck)
			{
				m_semblanceWidget.setGatherVisible(m_showGatherCheck.isSelected());
				return;
			}
			else if (e.getSource() == m_showNmoCheck)
			{
				m_semblanceWidget.setNmoVisible(m_showNmoCheck.isSelected());
				return;
			}
			
			
			// Enter in any option field reads all options again, recomputes the semblance and
			// redraws it at full extent, keeping the current processed ensemble.
			if (e.getSource() == m_velMinText || e.getSource() == m_velMaxText || e.getSource() == m_velCountText ||
					e.getSource() == m_timeMinText || e.getSource() == m_timeMaxText || e.getSource() == m_minOffText ||
					e.getSource() == m_maxOffText || e.getSource() == m_timeDigiText || e.getSource() == m_muteText)
			{
				prepSemblanceOptions();
				m_semblanceWidget.computeSemblance();
				m_semblanceWidget.clearAndLoadPaintables();
				m_semblanceWidget.unzoom();
				return;
			}
			else if (e.getSource() == m_waveletCheck)
			{
				
			}
			
			
			
			if (e.getSource() == m_reloadMapButton)
			{
				reloadMapPlot();
				return;
			}
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);;
		}
	}
	
	
	/**
	 * Handles a left click on the map. In sparse mode the nearest sparse CMP becomes the input
	 * ensemble; otherwise the location under the click is selected and its bins are gathered only
	 * if the selection changed.
	 */
	public void handleMapClick()
	{
		try
		{
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName); 

			if (m_bSparseValid)
			{
				RefractionStaticsProject p = RefractionStaticsProject.singleton();
				SparseCmpGatherManager sparse = p.sparseCmpGathers();
				// Snaps the click in world units to the nearest sparse CMP and loads that gather
				// into m_inputEnsemble, which then gets trace table headers, geometry headers and
				// the project's input processing.
				sparse.selectNearestCMP(m_mapLeftClickUEC.WorldX, m_mapLeftClickUEC.WorldY, m_inputEnsemble);
				p.traceTableWrapper().traceTable().fillEnsembleHeaders(m_inputEnsemble);
				p.prepGeometryHeaders(m_inputEnsemble, true, true);
				p.inputDataProcessor_Run(m_inputEnsemble);
				
				// The velocity location is selected at the CMP's screen position, not at the click
				// itself, so the pick lines up with the gather shown.
				int pixX = m_basemapWidget.getPixelX(sparse.SelectedX);
				int pixY = m_basemapWidget.getPixelY(sparse.SelectedY);
				
				velField.selectLocation(pixX, pixY);
				
				processEnsemble(true);
			}
			else
			{
				// Selection works in pixel coordinates; clicking the location that is already
				// selected causes no new gathering.
				boolean locChanged = velField.selectLocation(m_mapLeftClickUEC.PixelX, m_mapLeftClickUEC.PixelY);
				if (locChanged)
				{ loadSelectedLocation(); }
			}
			// The image is rebuilt so the new selection mark appears.
			Java2D_Widget w = m_basemapWidget.mainWidget();
			w.forceImageRepaint();
			w.repaint();			
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}		
	}
	
	/**
	 * Runs the sequence on a fresh copy of m_inputEnsemble, recomputes the semblance from the
	 * result, redraws the panel and turns the apply button black again.
	 */
	protected void processEnsemble(boolean unzoom)
	{
		try
		{
			if (m_inputEnsemble == null)
			{
				m_processedEnsemble = null;
			}
			else
			{
				// Copying keeps the raw gather for the next run, so the sequence never works twice
				// on its own output.
				m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy);
				m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
			}
			
			// Options are read before computing, so field edits not yet confirmed with Enter are
			// picked up too.
			prepSemblanceOptions();
			
			m_semblanceWidget.setEnsemble(m_processedEnsemble);
			// Computation time and trace count are printed to standard output.
			long start = System.currentTimeMillis();
				m_semblanceWidget.computeSemblance();
			long total = System.currentTimeMillis() - start;
			System.out.println("semb comp time = " + total + " for num traces " + m_processedEnsemble.traceCount());
			
			m_semblanceWidget.clearAndLoadPaintables();
			m_semblanceWidget.unzoom();
			// Black marks that the panel shows the current sequence; handleGenericObjectListener
			// turns the button red when the sequence changes.
			m_applySequence.setForeground(Color.BLACK);
			m_applySequence.repaint();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Gathers the traces for the selected velocity location into m_inputEnsemble and processes
	 * them. In 3D the location becomes an inline and crossline; in 2D it becomes one bin number.
	 */
	public void loadSelectedLocation()
	{
		try
		{
			clearSelectedLocation();
			VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName); 
			
			if (RefractionStaticsProject.singleton().dim3D())
			{
				Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
				// The combo index is the radius: index 1 gathers 3 x 3 bins in 3D or 3 bins in 2D
				// around the location.
				int radius = m_radiusCombo.getSelectedIndex();
			
				grid3D.setWorldLocation(velField.SelectedLocation.X, velField.SelectedLocation.Y);
				
				// Old traces are cleared before binning, so each location starts from an empty
				// ensemble.
				m_inputEnsemble.clearTraces(false);
				RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble, grid3D.Inline, grid3D.Crossline, radius, true);
				
			}
			else
			{
				IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
				int radius = m_radiusCombo.getSelectedIndex();
				int bin = grid2D.getBin(velField.SelectedLocation.X, velField.SelectedLocation.Y);
				
				m_inputEnsemble.clearTraces(false);
				RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble, bin, radius, true);
			}
			processEnsemble(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}


	public void clearSelectedLocation()
	{}

	/**
	 * Dispatches callbacks from the version selector, the map key and click handlers and the
	 * sequence, each identified by its sender.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			if (sender == m_semblanceWidget)
			{
			}
			
			// A new version changes the key for all lookups; the panel's ensemble is cleared so no
			// gather from the old version stays on screen, and the map is redrawn with the new
			// locations.
			if (sender == m_velVersionWidget)
			{
				System.out.println("sender = m_velVersionWidget");
				m_velocityName = m_velVersionWidget.getSelectedVersion();
				m_semblanceWidget.setVelocityName(m_velocityName);
				m_semblanceWidget.setEnsemble(null);
				reloadMapPlot();
				return;
			}
			
			if (sender == m_mapKeyUEC)
			{
				// Pressing "r" deletes the location nearest the pointer's pixel position and marks
				// the version as modified, so it is not saved at once.
				if (m_mapKeyUEC.KeyCode == KeyEvent.VK_R)
				{
					VelocityLocationCollection velField = m_velManager.getVelocityLocationCollection(m_velocityName);
					velField.deleteLocation(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);
					if (velField.SelectedLocation == null)
					{
						clearSelectedLocation();
					}
					m_velManager.versionModified(m_velocityName);
					m_basemapWidget.mainWidget().repaint();
				}
				return;
			}
			
			// Any sequence edit turns the apply button red until the sequence is applied again.
			if (sender == m_sequence)
			{
				m_applySequence.setForeground(Color.red);
				return;
			}
			if (sender == m_mapLeftClickUEC)
			{
				handleMapClick();
				return;
			}				
		}
		catch(Exception error)
		{
			ExceptionMonitor.add(error);
		}
	}

}
