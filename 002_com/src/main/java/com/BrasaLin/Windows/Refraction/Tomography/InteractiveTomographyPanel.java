package com.BrasaLin.Windows.Refraction.Tomography;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.InteractivePickModel;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.PickOverlay;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.Ensemble.AnnotationSource;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.TextEffectsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.CmpGatherLayer;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.TracePickHandler;
import com.BrasaLin.Windows.Java2D.SectionView;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Shared.EditableTable;
import com.BrasaLin.Windows.Shared.TabManager;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelWindow;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsRunner;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Math.Grid;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class InteractiveTomographyPanel
extends JSplitPane
implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, FrameContent
{
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Basemap / Common Components 
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected Ensemble traceEnsemble = new Ensemble();						// Trace ensemble
	protected Ensemble workingEnsemble = new Ensemble();							// Working copy of the trace ensemble
	protected Ensemble resultEnsemble = new Ensemble();						// Ensemble of processed results
	protected JComboBox<String> windowSizeBox = new JComboBox<String>();		// Window size

	protected EnsembleGraph traceView;										// Trace viewer
	protected TextEffectsWidget overviewView;
	protected SequenceWidget sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;
	
	protected SectionView thresholdWidget;									// Header range control
	protected SectionView yRangeWidget;			// Y-axis range display
	protected SectionView xRangeWidget;			// X-axis range display
	
	protected JLabel statusLabel = new JLabel(" ", JLabel.CENTER); 			// Status display			

	protected TracePickHandler pickHandler = new TracePickHandler();	// Trace pick handler
	protected double selectedX;											// X-coordinate of user-selected location
	protected double selectedY;											// Y-coordinate of user-selected location
	protected double interpolatedValue; // Interpolated value at the selected location
	
	protected JCheckBox showPicksCheckBox;									// Show/hide CMP gather locations
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Model View Components
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected MapPanel basemapView = new MapPanel(false); 	// Basemap component
	protected JButton resetButton;										// Button to reset picks 
	protected PointLayer firstOverlay = null;								// First overlay graphic
	protected PointLayer secondOverlay = null;								// Second overlay graphic
	protected PickHandler clickHandler;				// Click handler for selecting a basemap location
	protected KeyHandler keyHandler;	// Key handler for refresh

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Default Inputs
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	protected JTextField velocityField = new JTextField(stringTable[21]);
	
	protected JButton eikonalButton;		// Run button for Eikonal solver
	protected JButton vnsButton;			// Run button for VNS solver
	
	protected LinearLayoutWidget controlPanel;
	protected EditableTable primaryPanel;
	protected EditableTable secondaryPanel;
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Trace View Components 
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected MapPanel modelView = new MapPanel(false); 	// Model viewer

	protected SliderWidget velocitySlider;								// Velocity slider
	
	protected PickOverlay pickOverlay = new PickOverlay();	// Traveltime picks overlay
	
	protected TomographyRunner eikonalSolver;
	protected VnsRunner vnsSolver;
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Model View Components 
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	protected PickOverlay currentModel = null;
	protected float[] sampleBuffer = new float[100];
	protected float[] indexBuffer = new float[100];
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// String table
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	private static final String[] stringTable;
	static {
		String[] decoded = new String[53];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		int chunkLength = '\u0017';
		int position = -1;
		int mask = 35;
		boolean secondBlock = false;
		while (true) {
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 7) {
					case 0: key = 52; break;
					case 1: key = 69; break;
					case 2: key = 38; break;
					case 3: key = 105; break;
					case 4: key = 18; break;
					case 5: key = 33; break;
					default: key = 116; break;
				}
				chars[n] = (char) (chars[n] ^ (mask ^ key));
			}
			decoded[count++] = new String(chars).intern();
			// Each following chunk is prefixed by its length
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (secondBlock)
				break;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0006';
			position = -1;
			mask = 95;
			secondBlock = true;
		}
		stringTable = decoded;
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Constructor
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public InteractiveTomographyPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT); // Create a horizontal split
		try {
			pickOverlay.enabled = false;			// Disable the pick overlay

			RefractionSession.getInstance();
			
			setLeftComponent(createSequencePanel());			// Create tabbed control panel
			setRightComponent(createSplitPane());			// Create split pane
			
			loadOverlays();								// Load optional default overlays
			updateView();								// Build basemap
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// refreshModel()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void refreshModel()
	{
		try {
			RefractionSession session = RefractionSession.getInstance();
			session.getTraceSelector().apply(session.getSelection());

		} catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// createBasemapPanel()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	protected JComponent createBasemapPanel()
	{
		try {
			// Create main parent layout
	
			LinearLayoutWidget fundamentalControlsWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);	
			
			showPicksCheckBox = new JCheckBox(stringTable[40]);
			
			// Show CMP gather locations
			
			if (RefractionSession.getInstance().hasCmpData())
			{
				LinearLayoutWidget locationDisplayWidget = fundamentalControlsWidget.createVertical(3, stringTable[41], 0);
				
				locationDisplayWidget.addComponent(showPicksCheckBox, 0);
				locationDisplayWidget.createLabel(stringTable[28], 0, 0);
				
				SparseCmpGatherManager cmpManager = RefractionSession.getInstance().getCmpManager();
				showPicksCheckBox.setSelected(cmpManager.valid());
				showPicksCheckBox.setEnabled(cmpManager.valid());
				showPicksCheckBox.addActionListener(this);
			}
			else
			{
				showPicksCheckBox.setSelected(false);
				showPicksCheckBox.setEnabled(false);
			}
			
			// Solver buttons
			
			eikonalButton = new JButton(stringTable[18]);
			eikonalButton.addActionListener(this);
			
			vnsButton = new JButton(stringTable[14]);
			vnsButton.addActionListener(this);
			velocityField.addActionListener(this);			
			
			// Create widget to hold velocity field and solver buttons
			
			GridLayoutWidget gridLayoutWidget = fundamentalControlsWidget.createGridLayoutWidget(0, stringTable[44], 0);

			gridLayoutWidget.addSimple(0, new JLabel(stringTable[32]), velocityField);
			gridLayoutWidget.addSimple(1, new JLabel(" "), eikonalButton);
			gridLayoutWidget.addSimple(2, new JLabel(" "), vnsButton);
			
			
			LinearLayoutWidget traceSelectionWidget = fundamentalControlsWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, stringTable[9], 0);
			
			windowSizeBox.addItem(stringTable[25]);
			
			if (RefractionSession.getInstance().hasCmpData())
			{
				// Define window sizes for 3D data
				
				for (int nx = 1; nx < 11; nx++)
				{
					int windowSize = 2 * nx + 1;
					String label = String.format(stringTable[27], windowSize, windowSize);
					windowSizeBox.addItem(label);
				}
			}
			else
			{
				// Otherwise define window sizes for 2D data
				
				for (int nx = 1; nx < 11; nx++)
				{
					int windowSize = 2 * nx + 1;
					
					String label = String.format(stringTable[23], windowSize);
					windowSizeBox.addItem(label);
				}
			}
			
			windowSizeBox.setSelectedIndex(1);
			traceSelectionWidget.addComponent(windowSizeBox, 10);
			
			fundamentalControlsWidget.createLabel(stringTable[10], 2, 0);
			fundamentalControlsWidget.createLabel(stringTable[48], 2, 0);
			
			// Set up basemap

			basemapView.setFlags(false, false);
			basemapView.setFlag(true);
			
			fundamentalControlsWidget.addComponent(basemapView, 10);
						
			// Add the permanent lower buttons
			
			LinearLayoutWidget actionButtonsWidget = fundamentalControlsWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			
			resetButton = actionButtonsWidget.createButton(stringTable[50], this, 0);

			actionButtonsWidget.addStretch(10);
			
	        // Set up mouse event handlers

	        clickHandler = new PickHandler(1);   		// Set the mouse pick handler
	        clickHandler.addListener(this);										// Listen to mouse pick handler
	        
	        keyHandler = new KeyHandler();												// Set the key handler for refreshing graphics
	        keyHandler.addListener(this);										// Listen to key handler
			
			return fundamentalControlsWidget;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return null;
	}
		
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// createSequencePanel()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected JComponent createSequencePanel()
	{
		try {
			sequenceWidget = new SequenceWidget(
					stringTable[31],
					EnsembleWorker_Sequence.SequenceType.Interactive);

			sequenceWorker = sequenceWidget.getSequence();
			sequenceWorker.addListener(this);
	
			LinearLayoutWidget basicTabWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			overviewView = new TextEffectsWidget(null);
		    overviewView.setSizeValues(false, true);
		    overviewView.setBlurEnabled(true);
		    overviewView.selectSecondRadio();
			
			basicTabWidget.addComponent(overviewView, 0);

			basicTabWidget.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(basicTabWidget, -2, null, true);
			
			TabManager tabManager = new TabManager();			
			tabManager.addTab(IconType.Basemap, createBasemapPanel(), stringTable[22]);
			tabManager.addTab(IconType.Sequence, sequenceWidget, stringTable[4]);			
			tabManager.addTab(IconType.Wiggle, basicTabWidget, stringTable[2]);
			
			return tabManager;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return null;
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// createTracePanel()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected JComponent createTracePanel()
	{
		try {
			
			LinearLayoutWidget tracePanel = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget headPanel = tracePanel.createHorizontal(0, null, 0);
			
			thresholdWidget = new SectionView(stringTable[1], stringTable[13]);
			thresholdWidget.getRangeModel().addListener(this);
			headPanel.addComponent(thresholdWidget, 2); 
			
			velocitySlider = new SliderWidget(this, stringTable[17], stringTable[37], 0, 3000.0, 1000.0, 22000.0);
			headPanel.addComponent(velocitySlider, 3);
			
			// Create trace view

			traceView = new EnsembleGraph(1);
			traceView.setOrigin(0, 0);
			traceView.sortMode = 0;
			traceView.setHeaderType(AnnotationSource.TraceHeader);
			
			traceView.setHeaderKey(
					stringTable[36], 
					stringTable[7]);
			
			traceView.setOverview(overviewView);
						
			tracePanel.addComponent(statusLabel, 0);
			tracePanel.addComponent(traceView, 10);
			
			traceView.rebuild();						// Rebuild wiggle view
			
			traceView.setPickHandler(0, pickHandler);
			
			pickHandler.addListener(this);
			
			return tracePanel;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return null;
	}
		
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// createOffsetPanel()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected JComponent createOffsetPanel()
	{
		try {
			
			LinearLayoutWidget tracePanel = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget headPanel = tracePanel.createHorizontal(0, null, 0);
			
			xRangeWidget = new SectionView(stringTable[19], stringTable[49]);
			xRangeWidget.getRangeModel().addListener(this);
			headPanel.addComponent(xRangeWidget, 2); 

			yRangeWidget = new SectionView(stringTable[5], stringTable[49]);
			yRangeWidget.getRangeModel().addListener(this);
			headPanel.addComponent(yRangeWidget, 2); 
			
			modelView.setFlag(false);
			tracePanel.addComponent(modelView, 10);

			return tracePanel;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return null;
	}
		
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// createSplitPane()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected JComponent createSplitPane()
	{
		try {
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			
			JComponent tracePanel = createTracePanel();
			splitPane.setLeftComponent(tracePanel);
			
			JComponent offsetPanel = createOffsetPanel();
			splitPane.setRightComponent(offsetPanel);
			
			return splitPane;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return null;
	}
		
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// handleParameterWidgetChanged(Object source) 
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void handleParameterWidgetChanged(Object source)
	{
		try {
			if (source == velocitySlider)
			{
				pickHandler.shiftChecked = velocitySlider.isCheckSelected();
				pickHandler.shiftAmount = velocitySlider.getDoubleValue();

				InteractivePickModel model = RefractionSession.getInstance().getModel();

				try {
					if (model.getCurrent() != null)
					{
						model.getCurrent().shiftEnabled = velocitySlider.isCheckSelected();
						model.getCurrent().shiftValue = velocitySlider.getDoubleValue();
					}
				}
				catch(Exception ex) { throw ex;  }
				
				refreshTraces(false);
			}
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
		
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// loadOverlays()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	protected void loadOverlays()
	{
		try {
			firstOverlay = LoopControl.create(stringTable[46], stringTable[38]); 
			secondOverlay = LoopControl.create(stringTable[20], stringTable[33]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }		
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// updateView()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected void updateView()
	{
		try {
			Chart chart = basemapView.getChart();

			try {
				chart.reset();				
				chart.layout();
				
				if (firstOverlay != null)
					chart.addLayer(firstOverlay, -9999);
			}
			catch(Exception ex) { throw ex; }

			try {
				if (secondOverlay != null)
					chart.addLayer(secondOverlay, -9999);
			}
			catch(Exception ex) { throw ex; }

			try {
				if (showPicksCheckBox != null)
				{
					if (showPicksCheckBox.isSelected())
					{
						SparseCmpGatherManager cmpManager = RefractionSession.getInstance().getCmpManager();
						
						if (cmpManager.size() > 0)
						{
							CmpGatherLayer pickLayer = new CmpGatherLayer(cmpManager);							
							chart.addLayer(pickLayer, -9999);
						}
					}
				}
			}
			catch(Exception ex) { throw ex; }
			
			InteractivePickModel model = RefractionSession.getInstance().getModel();

			chart.addLayer(model, -9999);
			
			ChartLayout chartLayout = chart.getLayout();
			
			chartLayout.setMode(ChartLayout.RenderMode.Basemap);
			chart.refresh();
			chart.layout();
			chart.finish();
			
	        chart.addHandler(clickHandler);							// Activate selection handler
	        chart.addHandler(keyHandler);							// Activate key listener
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// runEikonalSolver()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void runEikonalSolver()
	{
		try {
			InteractivePickModel model = RefractionSession.getInstance().getModel();

			int pickCount = model.getPickCount();
			
			if (pickCount < 1)
			{
				JOptionPane.showMessageDialog(null, stringTable[8], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try {
				model.prepare();
				
				if (eikonalSolver == null)
				{
					eikonalSolver = new TomographyRunner(TomographyRunner.Method.Eikonal3D, TomographyRunner.Scheme.InteractivePicks);
				}

			} catch(Exception ex) { throw ex; }
			
			eikonalSolver.run(); 
			
			if (!eikonalSolver.completed)
				return;
			
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
						
			manager.showComponent(
					RefractionSessionRegistry.class.getName(),
					stringTable[47],
					stringTable[52],
					true);
			
			Messenger.broadcast(
					Messenger.Message.EikonalModelChanged, 
					this,
					eikonalSolver.getModel());
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// runVnsSolver()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void runVnsSolver()
	{
		try {
			InteractivePickModel model = RefractionSession.getInstance().getModel();

			int pickCount = model.getPickCount();
			
			if (pickCount < 1)
			{
				JOptionPane.showMessageDialog(null, stringTable[0], "", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			try {
				model.prepare();
				
				if (vnsSolver == null)
				{
					vnsSolver = new VnsRunner(VnsRunner.Scheme.InteractivePicks);
				}

			} catch(Exception ex) { throw ex; }
			
			vnsSolver.run(); 
			
			if (!vnsSolver.completed)
				return;
			
			IComponentManager manager = SharedApplicationData.singleton().getComponentManager();
						
			manager.showComponent(
					VnsModelWindow.class.getName(),
					stringTable[43],
					stringTable[16],
					true);
			
			Messenger.broadcast(
					Messenger.Message.TomoVNSModelChanged, 
					this,
					vnsSolver.getModel());
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// actionPerformed(ActionEvent e)
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		try {			
			if (event.getSource() == velocityField)
			{
				refreshTraces(true);
				return;
			}
			
			try {
				if (event.getSource() == vnsButton)
				{
					runVnsSolver();
				}
			}
			catch(Exception ex) { throw ex; }

			try {
				if (event.getSource() == eikonalButton)
				{
					runEikonalSolver();
				}
			}
			catch(Exception ex) { throw ex; }

			if (event.getSource() == resetButton)
			{
				InteractivePickModel model = RefractionSession.getInstance().getModel();
				
				model.clearPicks();			
				traceEnsemble.clearTraces(true);
				
				refreshTraces(true);
				updateView();
			}

			if (event.getSource() == showPicksCheckBox)
			{
				updateView();
			}
			
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// applyVelocityInput()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void applyVelocityInput()
	{
		try {
			double velocity = Tools_Widget.extractDouble(
					velocityField,	
					2000.0,
					100.0,
					22000.0);
			
			traceView.setScale(true, 0.0, velocity);				
			traceView.setEnsemble(0, resultEnsemble);
			traceView.setDisplayRange(0, true, 0.0, 0.0, true, 0.0, 0.0);
			
			traceView.beginUpdate();
			
			InteractivePickModel model = RefractionSession.getInstance().getModel();

			try {
				if (model.getCurrent() != null)
				{
					model.getCurrent().prepare();
					model.getCurrent().draw();
					traceView.setPicks(0, model.getCurrent(), 1000);
				}
			}
			catch(Exception ex) { throw ex; }
			
			traceView.endUpdate();
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// refreshTraces()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected void refreshTraces(boolean computeTraveltimes)
	{
		try {
			if (traceEnsemble == null)
			{
				resultEnsemble = null;
			}
			else {
				try {
					traceEnsemble.copyToOtherEnsemble(workingEnsemble);
					
					resultEnsemble = sequenceWorker.work(workingEnsemble);
				}
				catch(Exception ex) { throw ex; }
			}
			
			try {
				applyStaticShift();				// Apply the static shift if it has been enabled
				
				if (computeTraveltimes)
				{
					applyVelocityInput();
					return;
				}
				
				traceView.render();
			}
			catch(Exception ex) { throw ex; }
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// applyStaticShift()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------

	protected void applyStaticShift()
	{
		try {
			if (resultEnsemble == null) 			// Return if the ensemble is null
				return;

			if (!resultEnsemble.dictionary().containsEntry(
					stringTable[29],
					stringTable[30]))
				return;
			
			int  offsetIndex= resultEnsemble.dictionary().
					getEntryIndex(stringTable[29], stringTable[30]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[24], stringTable[6]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[24], stringTable[35]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[24], stringTable[33]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[42], stringTable[6]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[42], stringTable[35]);
			resultEnsemble.dictionary().
					getEntryIndex(stringTable[42], stringTable[33]);
			
			if (velocitySlider.isCheckSelected())
			{
				double shiftVelocity = velocitySlider.getDoubleValue();
				
				for (int n0 = 0; n0 < resultEnsemble.traceCount(); n0++)
				{
					FloatArrayWrapper data = resultEnsemble.trace(n0).data();		
					double offset = resultEnsemble.trace(n0).header().getDouble(offsetIndex);	
					float deltaT = (float) (1000.0 * offset / shiftVelocity); 										// Apply basic velocity average
					
					try {
						data.addShiftToFirstSampleCoord(0.0f - deltaT);
					}
					catch(Exception ex) { throw ex; }						
				}
			}
			
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// refreshModelView()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void refreshModelView(boolean zoomTol, boolean forceRefresh)
	{
		try {
			InteractivePickModel model = RefractionSession.getInstance().getModel();
			
			Chart chart = modelView.getChart();
			
			modelView.setTitle(stringTable[12]);
			modelView.setLabel(stringTable[45]);
			
			OverlayLayer overLayer = new OverlayLayer();			// Default overlay
			
			try {
				overLayer.drawBorder = true;
				overLayer.drawGrid = true;

				chart.reset();
				chart.addLayer(overLayer, 2000);	
				
				try {
					if (forceRefresh || (currentModel != model.getCurrent()))
					{
						try {
							currentModel = model.getCurrent();
							
							if (currentModel != null)
							{
								currentModel.prepare();
								
								if (currentModel.isVisible())
								{
									currentModel.color = Color.RED;
									currentModel.draw();
								}
							}
						}
						catch(Exception ex) { throw ex; }
					}
				}
				catch(Exception ex) { throw ex; }
				
				try {
					if (currentModel != null)
						chart.addLayer(currentModel, 2001);
				}
				catch(Exception ex) { throw ex; }

				try {
					if (zoomTol)
					{
						try {
							pickHandler.setOverlay(pickOverlay, true);									// Set current overlay						
							pickOverlay.prepare();
							
							if (pickOverlay.isVisible())
								chart.addLayer(pickOverlay, 2000);
						}
						catch(Exception ex) { throw ex; }						
					}
				} 
				catch(Exception ex) { throw ex; }
			}
			catch(Exception ex) { throw ex; }

			ChartLayout chartLayout = chart.getLayout();
			
			chartLayout.setMode(ChartLayout.RenderMode.Inverted);
			chart.refresh();
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	//	handleGenericObjectListener(Object source, Object parameter) 
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void handleGenericObjectListener(Object source, Object parameter) 
	{
		try {
			InteractivePickModel model = RefractionSession.getInstance().getModel();
			
			if (source == pickHandler)
			{
				try {

					statusLabel.setText(" ");
					
					if (pickHandler.hasPick)
					{
						try {
							if (!pickHandler.isValid())
							{
								statusLabel.setForeground(Color.red);
								statusLabel.setText(pickHandler.getErrorText());
							}
							else
							{
								statusLabel.setForeground(Color.blue);
								
								String statusText = String.format(stringTable[15], (int) pickHandler.getPickValue());
								statusLabel.setText(statusText);
							}
						}
						catch(Exception ex) { throw ex; }					
						
						refreshModelView(true, false);
					}
				}
				catch(Exception ex) { throw ex; }					

				try {
					if (pickHandler.ready)
					{
						try {
							if (model.getCurrent() != null)
							{
								pickHandler.setOverlay(model.getCurrent(), false);
								pickHandler.apply();
								model.update();
							}
						}
						catch(Exception ex) { throw ex; }

						refreshModelView(false, true);
						applyVelocityInput();
					}
				}
				catch(Exception ex) { throw ex; }
			}

			if (source == xRangeWidget)
			{
				modelView.getChart().getLayout().addRange(
						xRangeWidget.getValue(),
						xRangeWidget.getCount(),
						xRangeWidget.isActive());
				
				modelView.getChart().refresh();
			}
			else if (source == yRangeWidget)
			{
				modelView.getChart().getLayout().setRange(
						yRangeWidget.getValue(),
						yRangeWidget.getCount(),
						yRangeWidget.isActive());
				
				modelView.getChart().refresh();
			}
			else if (source == thresholdWidget)
			{
				traceView.setHeaderRange(
						thresholdWidget.getValue(),
						thresholdWidget.getCount(),
						thresholdWidget.isActive());
			}
			
			else {
				try {
					if (source == sequenceWorker)
					{
						try {
							if (sequenceWorker.status.changed)
							{
								
								refreshTraces(false);
							}
						}
						catch(Exception ex) { throw ex; }
					}
					else {
						try {
							if (source == keyHandler)
							{
								try {
									if (keyHandler.keyCode == KeyEvent.VK_R)
									{
										model.setTarget(
												keyHandler.x,
												keyHandler.y);
										
										traceEnsemble.clearTraces(true);
										
										refreshTraces(true);
										updateView();
										basemapView.getChart().repaint();
									}
								}
								catch(Exception ex) { throw ex; }
							}
							else if (source == clickHandler)
							{
								runBasemapPick();
							}
						}
						catch(Exception ex) { throw ex; }
					}					
				}
				catch(Exception ex) { throw ex; }				

			}
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// runBasemapPick()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	public void runBasemapPick()
	{
		try {
			try {
				selectedX = clickHandler.pickX;
				selectedY = clickHandler.pickY;
				
				if (showPicksCheckBox.isSelected())
				{
					// Pick nearest CMP gather
					
					SparseCmpGatherManager sparseGathers = RefractionSession.getInstance().getCmpManager();

					sparseGathers.selectNearestCMP(clickHandler.pickX, clickHandler.pickY, traceEnsemble);

					selectedX = sparseGathers.selectedX;
					selectedY = sparseGathers.selectedY;
					
					RefractionSession.getInstance().applyEnsemble(traceEnsemble, true, true);
					RefractionSession.getInstance().updateEnsemble(traceEnsemble);
				}
				else if (RefractionSession.getInstance().hasCmpData())
				{		
					// Set 3D grid for plotting
					
					Grid3D_Conversion gridData = RefractionSession.getInstance().getGrid3D();
					gridData.setWorldLocation(clickHandler.pickX, clickHandler.pickY);
					
					int binSize = windowSizeBox.getSelectedIndex();					// Get bin size
					
					traceEnsemble.clearTraces(false);

					RefractionSession.getInstance().ensemble_Bin3D(
							traceEnsemble, 
							gridData.P, 
							gridData.Q, 
							binSize, 
							true);
				}
				else
				{
					// Set 2D grid for plotting
					
					Grid gridData = RefractionSession.getInstance().getGrid2D();
					
					int pickIndex = gridData.nearestIndex(clickHandler.pickX, clickHandler.pickY);
					
					int binSize = windowSizeBox.getSelectedIndex();					// Get bin size
					
					selectedX = gridData.xAt(pickIndex);
					selectedY = gridData.yAt(pickIndex);					

					traceEnsemble.clearTraces(false);
					
					RefractionSession.getInstance().ensemble_Bin2D(
							traceEnsemble, 
							pickIndex, 
							binSize, 
							true);
				}
			}
			catch(Exception ex) { throw ex; }
				
			InteractivePickModel model = RefractionSession.getInstance().getModel();			
			
			double depthInMeters = 50.0;
			
			if (RefractionSession.getInstance().units_feet())
				depthInMeters = 50.0;
			
			try {
				interpolatedValue = interpolateValue(selectedX, selectedY);
				
				model.setTarget(
						selectedX,
						selectedY,
						interpolatedValue,
						depthInMeters);

				try {
					if (model.getCurrent() != null)
					{
						model.getCurrent().shiftEnabled = velocitySlider.isCheckSelected();
						model.getCurrent().shiftValue = velocitySlider.getDoubleValue();
					}
				}
				catch(Exception ex) { throw ex; }
			}
			catch(Exception ex) { throw ex; }
			
			refreshTraces(true);
			
			Chart chart = basemapView.getChart();
			chart.redraw();
			chart.repaint();
			
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// interpolateValue()
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	protected double interpolateValue(double centerX, double centerY)
	{
		try {
			double stackValue = 0.0;
			double weightValue = 1e-50;
			
			for (int n0 = 1; n0 <= 2; n0++)
			{
				Table_Abstract table = RefractionSession.getInstance().receiverTable();
				
				if (n0 == 2)
					table = RefractionSession.getInstance().shotTable();
				
				int xCoord = table.column_indexOfColumn(stringTable[34]);
				int yCoord = table.column_indexOfColumn(stringTable[11]);
				int zCoord = table.column_indexOfColumn(stringTable[33]);
				int iPick = table.column_indexOfColumn(stringTable[51]);
				
				for (int nr = 0; nr < table.row_count(); nr++)
				{
					boolean bPick = table.getBool(nr, iPick);
					
					if (bPick)
						continue;

					double dx = centerX - table.getDouble(nr, xCoord);
					double dy = centerY - table.getDouble(nr, yCoord);
					
					double distance0 = dx * dx + dy * dy;
					double zPick = table.getDouble(nr, zCoord);
					
					double weight = 1.0 / (1.0 + distance0 * distance0);
				
					stackValue += weight * zPick;
					weightValue += weight;
				}
			}
	
			stackValue /= weightValue; 
			
			return	stackValue;
		} catch(Exception ex) { ExceptionMonitor.add(ex); }
		
		return 0;
	}
	
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	// Interface methods
	//---------------------------------------------------------------------------------
	//---------------------------------------------------------------------------------
	
	@Override
	public String getFrameTitle() { return stringTable[39]; }
	@Override
	public String getHelpKey() {	return stringTable[26]; }
	@Override
	public String getFrameIdentifier() { return stringTable[3]; }
	@Override
	public boolean allowsMultipleInstances() { return true; }
}
