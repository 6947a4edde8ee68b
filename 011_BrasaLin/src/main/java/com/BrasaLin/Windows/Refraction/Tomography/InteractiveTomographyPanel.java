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
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.GridIndexer;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.ModelLayer;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.ModelSet;
import com.BrasaLin.Tools.ButtonKind;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceChooser;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.ViewSettings;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceGatherType;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceGatherView;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.RepaintOptions;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsModelPanel;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.VnsSolver;
import com.BrasaLin.Windows.Shared.GridPanel;
import com.BrasaLin.Windows.Shared.MultiPanelLayout;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class InteractiveTomographyPanel extends JSplitPane
implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, AppFrameComponent
{
	
	// CMP GATHER PLOT PANEL VARIABLES
	
	protected Ensemble ensemble = new Ensemble(); // stores traces for all ensembles without trace applications
	protected Ensemble processingEnsemble = new Ensemble(); // ensemble copy on which trace applications are applied
	protected Ensemble resultEnsemble = new Ensemble();
	protected JComboBox<String> binSizeComboBox = new JComboBox<String>();
	protected TraceGatherView gatherPanel;
	protected EnsembleOptionsWidget ensembleView;
	protected SequenceChooser sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected PlotView sampleWidget;
	protected PlotView maxWidget, minWidget;
	protected JLabel statusLabel = new JLabel(" ", SwingConstants.CENTER);
	protected PickHandler pickHandler = new PickHandler();
	protected double pickX,pickY;
	protected double interpolatedValue;

	// BASE MAP PANEL VARIABLES
	
	protected JCheckBox gatherCheckBox;
	protected CanvasWidget plotPanel = new CanvasWidget(false);
	protected JButton resetButton;
	protected PaintableLayer baseLayer = null; // the basemap layer
	protected PaintableLayer overlayLayer = null;
	
	// EIKONAL SOLVER PANEL VARIABLES
	
	protected CursorHandler clickHandler;
	protected DragHandler keyHandler;
	protected JTextField velocityField = new JTextField(strings[13]);
	protected JButton runEikonalButton;
	protected JButton runVnsButton;
	protected LinearLayoutWidget controlLayout;
	protected GridPanel leftLayer, rightLayer;
	
	// VELOCITY MODEL PANEL VARIABLES
	
	protected CanvasWidget modelPanel = new CanvasWidget(false);
	protected SliderWidget velocitySlider;
	protected ModelLayer interactiveLayer = new ModelLayer();
	protected EikonalSolver eikonalSolver;
	protected VnsSolver vnsSolver;
	protected ModelLayer currentModelLayer = null;
	protected float[] xSamples = new float[100];
	protected float[] ySamples = new float[100];
	
	private static final String[] strings;
	
	// decodes the string table in two passes with different keys
	static
	{
		String[] table = new String[53];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		char segmentLength = '\u0005';
		int position = -1;
		while (true)
		{
			position++;
			table[count++] = decode( data.substring(position, position + segmentLength), 63 );
			if ((position += segmentLength) >= dataLength) break;
			segmentLength = data.charAt(position);
		}
		
		data = "";
		dataLength = data.length();
		segmentLength = '\t';
		position = -1;
		while (true)
		{
			position++;
			table[count++] = decode( data.substring(position, position + segmentLength), 47 );
			if ((position += segmentLength) >= dataLength) break;
			segmentLength = data.charAt(position);
		}
		strings = table;
	}
	
	private static String decode( String segment, int key )
	{
		char[] chars = segment.toCharArray();
		for (int index=0; index<chars.length; index++)
		{
			int mask;
			switch (index % 7)
			{
				case 0: mask = 80; break;
				case 1: mask = 70; break;
				case 2: mask = 89; break;
				case 3: mask = 7; break;
				case 4: mask = 80; break;
				case 5: mask = 113; break;
				default: mask = 124; break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}
	
	@Override
	public String getTitle() { return strings[25]; }
	
	@Override
	public String getShortTitle() { return strings[12]; }
	
	@Override
	public String getGroupName() { return strings[32]; }
	
	@Override
	public boolean isAvailable() { return true; }
	
	public InteractiveTomographyPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			interactiveLayer.smoothing = false;
			
			RefractionContext.instance();
			
			setLeftComponent( createSequencePanel() );
			setRightComponent( createSplitPanel() );
			
			loadBaseLayers();
			refreshPlot();
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void refreshModel()
	{
		try { RefractionContext refractionContext = RefractionContext.instance();
		refractionContext.modelStore().update(refractionContext.activeModel());
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	// BASE MAP ================================================
	
	protected JComponent createBasemapControls()
	{
		try
		{
			
			int col = 0;
			
			LinearLayoutWidget linearLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			
			// ********* overlay panel
			
			gatherCheckBox = new JCheckBox( strings[11] );
			if (RefractionContext.instance().is3D())
			{
				LinearLayoutWidget layout = linearLayout.createVertical( 3, strings[45], 0 );
				layout.addComponent( gatherCheckBox, 0 );
				layout.createLabel( strings[4], 0, 0 );
				SparseCmpGatherManager gatherManager = RefractionContext.instance().cmpGatherManager();
				gatherCheckBox.setSelected( gatherManager.valid() );
				gatherCheckBox.setEnabled( gatherManager.valid() );
				gatherCheckBox.addActionListener( this );
			}
			else
			{
				gatherCheckBox.setSelected(false);
				gatherCheckBox.setEnabled(false);
			}
			
			// ********* eikonal panel
			
			runEikonalButton = new JButton( strings[30] );
			runEikonalButton.addActionListener(this);
			
			runVnsButton = new JButton(strings[39]);
			runVnsButton.addActionListener(this);
			
			velocityField.addActionListener(this);
			
			GridLayoutWidget gridLayout = linearLayout.createGridLayoutWidget(0,strings[10],0);
			gridLayout.addSimple( col, new JLabel(strings[22]), velocityField ); col++;
			gridLayout.addSimple( col, new JLabel(" "), runEikonalButton ); col++;
			gridLayout.addSimple( col, new JLabel(" "), runVnsButton ); col++;

			LinearLayoutWidget layout = linearLayout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, strings[2], 0 );
			binSizeComboBox.addItem( strings[3] );
			if (RefractionContext.instance().is3D())
			{
				for (int i=1; i<=10; i++)
				{
					int width = 2*i+1;
					String str = String.format( strings[33], width, width );
					binSizeComboBox.addItem( str );
				}
			}
			else
			{
				for (int i=1; i<=10; i++)
				{
					int width = 2*i+1;
					String str = String.format( strings[31], width );
					binSizeComboBox.addItem( str );
				}
			}
			binSizeComboBox.setSelectedIndex(1);
			layout.addComponent(binSizeComboBox,10);
			
			linearLayout.createLabel( strings[47], 2, 0 );
			linearLayout.createLabel( strings[34], 2, 0 );
			
			// ************ basemap plot panel
			
			plotPanel.setControlsVisible(false, false);
			plotPanel.setBaseImageVisible( true );
			linearLayout.addComponent( plotPanel, 10 );
			
			layout = linearLayout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0 );
			resetButton = layout.createButton( strings[49], this, 0 ); layout.addStretch(10);
			
			// ********* mouse selection panel
			
			clickHandler = new CursorHandler(MouseEvent.BUTTON1);
			clickHandler.addListener(this);
			
			keyHandler = new DragHandler();
			keyHandler.addListener(this);
			
			return (linearLayout);
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}

	
	// SEQUENCE PANEL ===========================================
	
	protected JComponent createSequencePanel()
	{
		try {
			
			sequenceWidget = new SequenceChooser( strings[40], EnsembleWorker_Sequence.SequenceType.Interactive );
			sequenceWorker = sequenceWidget.worker();
			sequenceWorker.addListener(this);
			
			// sequence processing widgets
			
			LinearLayoutWidget linearLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			
			ensembleView = new EnsembleOptionsWidget(null);
			ensembleView.setStrokeAndFillChecked(false,true);
			ensembleView.setSmoothSelected(true);
			ensembleView.selectSecondaryRadio();
			linearLayout.addComponent( ensembleView, 0 );
			linearLayout.addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(linearLayout,-2,null,true);
			
			MultiPanelLayout multiLayout = new MultiPanelLayout();
			multiLayout.addPanel( ButtonKind.Basemap, createBasemapControls(), strings[24] );
			multiLayout.addPanel( ButtonKind.Sequence, sequenceWidget, strings[16] );
			multiLayout.addPanel( ButtonKind.Wiggle, linearLayout, strings[38] );
			
			return (multiLayout);
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}
	
	
	// WIGGLE PLOT PANEL ========================================
	
	protected JComponent createTracePanel()
	{
		try {
			
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget subLayout = layout.createHorizontal(0,null,0);
			sampleWidget = new PlotView( strings[27], strings[5] );
			sampleWidget.notifier().addListener(this);
			subLayout.addComponent( sampleWidget, 2 );

			velocitySlider = new SliderWidget( this, strings[23], strings[35], 0, 3000.0, 1000.0, 22000.0 );
			subLayout.addComponent( velocitySlider, 3 );
			
			gatherPanel = new TraceGatherView(1);
			gatherPanel.setOrigin(0,0);
			gatherPanel.spacingMode = 0;
			gatherPanel.setGatherType( TraceGatherType.TraceHeader );
			gatherPanel.setAxisHeader( strings[1], strings[43] );
			gatherPanel.setOptionsWidget( ensembleView );
			
			layout.addComponent( statusLabel, 0 );
			layout.addComponent( gatherPanel, 10 );
			
			gatherPanel.initialize();
			gatherPanel.addEventHandler( 0, pickHandler );
			pickHandler.addListener(this);
			
			return (layout);
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}
	
	// AXIS CONTROLS  ===========================================
	
	protected JComponent createAxisControls()
	{
		try {
			
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0,null);
			LinearLayoutWidget subLayout = layout.createHorizontal(0,null,0);
			
			minWidget = new PlotView( strings[19], strings[50] );
			minWidget.notifier().addListener(this);
			subLayout.addComponent( minWidget, 2 );			
				
			maxWidget = new PlotView( strings[44], strings[50] );
			maxWidget.notifier().addListener(this);
			subLayout.addComponent( maxWidget, 2 );
			
			modelPanel.setBaseImageVisible(false); // hide base image
			layout.addComponent( modelPanel, 10 );
			
			return (layout);
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
		
	}
	
	
	// SPLIT PANEL ==============================================
	
	protected JComponent createSplitPanel()
	{
		try {
			
			JSplitPane splitPanel = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitPanel.setLeftComponent( createTracePanel() );
			splitPanel.setRightComponent( createAxisControls() );			
			return splitPanel;
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); return null; }
	}
	
	public void handleParameterWidgetChanged(Object widget)
	{
		try {
			
			if (widget == velocitySlider)
			{
				pickHandler.reductionEnabled = velocitySlider.isCheckSelected();
				pickHandler.reductionVelocity = velocitySlider.getDoubleValue();
				
				ModelSet modelSet = RefractionContext.instance().modelSet();
				if (modelSet.selectedLayer() != null)
				{
					modelSet.selectedLayer().reductionEnabled = velocitySlider.isCheckSelected();
					modelSet.selectedLayer().reductionVelocity = velocitySlider.getDoubleValue();
				}
				
				updateEnsemble(false);
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	protected void loadBaseLayers()
	{
		try {
			
			// load base map layers
			
			baseLayer = GraphicsUtils.loadLayer( strings[26], strings[15] );
			overlayLayer = GraphicsUtils.loadLayer( strings[28], strings[15] );
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void refreshPlot()
	{
		try {
			
			CanvasRenderer renderer = plotPanel.renderer();
			
			renderer.clearPaintables();
			renderer.updateBounds();
			if (baseLayer != null)
				renderer.addPaintable( baseLayer, -9999 );
			
			if (overlayLayer != null)
				renderer.addPaintable( overlayLayer, -9999 );
			
			if ((gatherCheckBox != null) && (gatherCheckBox.isSelected()))
			{
			
				SparseCmpGatherManager gatherManager = RefractionContext.instance().cmpGatherManager();
				if (gatherManager.size() > 0) // only display gather points if available
				{
					GatherPaintable paintableLayer = new GatherPaintable( gatherManager );
					renderer.addPaintable( paintableLayer, -9999 );
				}
			
			}
			
			ModelSet modelSet = RefractionContext.instance().modelSet();
			renderer.addPaintable( modelSet, -9999 );
			
			renderer.settings().setDisplayMode( ViewSettings.MapDisplayMode.Basemap );
			
			renderer.redraw();
			renderer.updateBounds();
			renderer.fitToData();
			
			renderer.addHandler( clickHandler );
			renderer.addHandler( keyHandler );
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void runEikonal()
	{
		try {
			
			RefractionContext refractionContext = RefractionContext.instance();
			ModelSet modelSet = refractionContext.modelSet();
			int polygonCount = modelSet.polygonCount();
			if (polygonCount < 1)
				JOptionPane.showMessageDialog(null, strings[9], "", JOptionPane.ERROR_MESSAGE); 
			else
			{
				modelSet.prepare();
				if ( eikonalSolver == null ) eikonalSolver = new EikonalSolver( EikonalSolver.Type.Eikonal3D, EikonalSolver.PickMode.InteractivePicks );
			
				eikonalSolver.run();
				if (!eikonalSolver.completed) return;
				
				SharedApplicationData.singleton().getComponentManager().showComponent(TableSource.class.getName(), strings[42], strings[36], true);
				Messenger.broadcast( Messenger.Message.EikonalModelChanged, this, eikonalSolver.result() );
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	public void runVns()
	{
		try {
			
			RefractionContext refractionContext = RefractionContext.instance();
			ModelSet modelSet = refractionContext.modelSet();
			int polygonCount = modelSet.polygonCount();
			if (polygonCount < 1)
				JOptionPane.showMessageDialog(null, strings[14], "", JOptionPane.ERROR_MESSAGE); 
			else
			{
				modelSet.prepare();
				if ( vnsSolver == null ) vnsSolver = new VnsSolver( VnsSolver.Mode.InteractivePicks );
			
				vnsSolver.run();
				if (!vnsSolver.completed) return;
				
				SharedApplicationData.singleton().getComponentManager().showComponent( VnsModelPanel.class.getName(), strings[18], strings[8], true );
				Messenger.broadcast( Messenger.Message.TomoVNSModelChanged, this, vnsSolver.result() );
			}
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	@Override
	public void actionPerformed(ActionEvent event)
	{
		
		try {
			
			
			if (event.getSource() == velocityField ) updateEnsemble(true);
			else if (event.getSource() == runVnsButton) runVns();
			else if (event.getSource() == runEikonalButton) runEikonal();
			else if (event.getSource() == resetButton)
			{
				ModelSet modelSet = RefractionContext.instance().modelSet();
				modelSet.reset();
				ensemble.clearTraces(true);
				updateEnsemble(true);
				refreshPlot();
			}
			else if (event.getSource() == gatherCheckBox) refreshPlot();
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	public void applyVelocityField()
	{
		
		try {
			
			double velocity = Tools_Widget.extractDouble( velocityField, 2000.0, 100.0, 22000.0 );
			gatherPanel.setReduction( true, 0.0, velocity );
			gatherPanel.setEnsemble( 0, resultEnsemble );
			gatherPanel.setAxisLimits( 0, true, 0.0, 0.0, true, 0.0, 0.0 );
			gatherPanel.resetView();
			
			ModelSet modelSet = RefractionContext.instance().modelSet();
			if (modelSet.selectedLayer() != null)
			{
				modelSet.selectedLayer().prepare();
				modelSet.selectedLayer().rebuild();
				gatherPanel.addLayer( 0, modelSet.selectedLayer(), 1000 );
			}
			
			gatherPanel.refresh();
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	protected void updateEnsemble( boolean force )
	{
		try {
			
			if (ensemble == null)
			{
				resultEnsemble = null;
			}
			else
			{
				ensemble.copyToOtherEnsemble(processingEnsemble);
				resultEnsemble = sequenceWorker.work(processingEnsemble);
			}
			applyOffsetShifts();
			if (force) applyVelocityField();
			else gatherPanel.redraw();
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	protected void applyOffsetShifts()
	{
		
		try {
			
			if (resultEnsemble == null) return;
			if (!resultEnsemble.dictionary().containsEntry( strings[7], strings[21] )) return;
			int offsetIndex = resultEnsemble.dictionary().getEntryIndex( strings[7], strings[21] );
			resultEnsemble.dictionary().getEntryIndex( strings[37], strings[17] );
			resultEnsemble.dictionary().getEntryIndex( strings[26], strings[29] );
			resultEnsemble.dictionary().getEntryIndex( strings[26], strings[15] );
			resultEnsemble.dictionary().getEntryIndex( strings[20], strings[17] );
			resultEnsemble.dictionary().getEntryIndex( strings[28], strings[29] );
			resultEnsemble.dictionary().getEntryIndex( strings[28], strings[15] );
			
			if (velocitySlider.isCheckSelected())
			{
				double velocity = velocitySlider.getDoubleValue();
				for (int t=0; t<resultEnsemble.traceCount(); t++)
				{
					FloatArrayWrapper values = resultEnsemble.trace(t).data();
					double offset = resultEnsemble.trace(t).header().getDouble(offsetIndex);
					float traveltime = (float)(1000.0 * offset / velocity);
					values.addShiftToFirstSampleCoord( 0.0f - traveltime );
				}
			}
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	public void updatePlot( boolean updateAll, boolean force )
	{
		
		try {
			
			RefractionContext refractionContext = RefractionContext.instance();
			ModelSet modelSet = refractionContext.modelSet();
			CanvasRenderer renderer = modelPanel.renderer();
			modelPanel.setTitle( strings[46] );
			modelPanel.setSubtitle( strings[0] );
			
			RepaintOptions options = new RepaintOptions();
			options.drawGrid = true;
			options.drawAxes = true;
			renderer.clearPaintables();
			renderer.addPaintable( options, 2000 );
			
			if (force || (currentModelLayer != modelSet.selectedLayer()))
			{
				currentModelLayer = modelSet.selectedLayer();
				if (currentModelLayer != null) { currentModelLayer.prepare();
				if (currentModelLayer.isValid()) {
					currentModelLayer.color = Color.RED;
					currentModelLayer.rebuild();
				}}
			}
			
			if (currentModelLayer != null)
				renderer.addPaintable( currentModelLayer, 2001 ); // add last model paintable
			
			if (updateAll)
			{
				pickHandler.applyTo(interactiveLayer,true);
				interactiveLayer.prepare();
				if (interactiveLayer.isValid())
					renderer.addPaintable( interactiveLayer, 2000 );
			}
			
			renderer.settings().setDisplayMode( ViewSettings.MapDisplayMode.Inverted );
			renderer.redraw();
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}

	public void handleGenericObjectListener( Object sender, Object arg ) {
		
		try {
			
			ModelSet modelSet = RefractionContext.instance().modelSet();
			
			if (sender == pickHandler)
			{
				
				statusLabel.setText(" ");
				if (pickHandler.picking)
				{
					if (pickHandler.hasValue()) { statusLabel.setForeground( Color.blue ); statusLabel.setText( String.format(strings[52], (int)pickHandler.pickValue()) ); }
					else { statusLabel.setForeground( Color.red ); statusLabel.setText( pickHandler.message() ); }
					updatePlot(true,false);
				}
				
				if (pickHandler.released)
				{
					if (modelSet.selectedLayer() != null)
					{
						pickHandler.applyTo( modelSet.selectedLayer(), false );
						pickHandler.clear();
						modelSet.refresh();
					}
					updatePlot(false,true);
					applyVelocityField();
				}
			
			}
			else if (sender == minWidget) {
				modelPanel.renderer().settings().setLowerLimit( minWidget.useLimits(), minWidget.minimumValue(), minWidget.maximumValue() );
				modelPanel.renderer().redraw();
			}
			else if (sender == maxWidget) {
				modelPanel.renderer().settings().setUpperLimit( maxWidget.useLimits(), maxWidget.minimumValue(), maxWidget.maximumValue() );
				modelPanel.renderer().redraw();
			}
			else if (sender == sampleWidget) { gatherPanel.setSampleRange( sampleWidget.useLimits(), sampleWidget.minimumValue(), sampleWidget.maximumValue() ); }
			else if (sender == sequenceWorker) {
				if (sequenceWorker.settings.autoUpdate) updateEnsemble(false);
			}
			else if (sender == keyHandler) {
				if (keyHandler.keyCode == KeyEvent.VK_R) {
					modelSet.removeAt( keyHandler.worldX, keyHandler.worldY );
					ensemble.clearTraces(true);
					updateEnsemble(true);
					refreshPlot();
					plotPanel.renderer().repaint();
				}
			}
			else if (sender == clickHandler) { handlePick(); }
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	public void handlePick()
	{
		
		try {
			
			
		pickX = clickHandler.worldX;
		pickY = clickHandler.worldY;
		
		if (gatherCheckBox.isSelected())
		{
			SparseCmpGatherManager gatherManager = RefractionContext.instance().cmpGatherManager();
			gatherManager.selectNearestCMP( clickHandler.worldX, clickHandler.worldY, ensemble );
			pickX = gatherManager.selectedX;
			pickY = gatherManager.selectedY;
			
			RefractionContext.instance().prepareEnsemble( ensemble, true, true );
			RefractionContext.instance().finalizeEnsemble( ensemble );
		}
		else if (RefractionContext.instance().is3D())
		{
			Grid3D_Conversion gridder = RefractionContext.instance().grid3D();
			gridder.setWorldLocation( clickHandler.worldX, clickHandler.worldY );
			int binSize = binSizeComboBox.getSelectedIndex();
			
			ensemble.clearTraces(false);
			RefractionContext.instance().ensemble_Bin3D( ensemble, gridder.cellI, gridder.cellJ, binSize, true );
		}
		else
		{
			GridIndexer gridder2D = RefractionContext.instance().grid2D();
			int binID = gridder2D.binAt( clickHandler.worldX, clickHandler.worldY );
			int binSize = binSizeComboBox.getSelectedIndex();
			
			pickX = gridder2D.binX(binID);
			pickY = gridder2D.binY(binID);
			
			ensemble.clearTraces(false);
			RefractionContext.instance().ensemble_Bin2D( ensemble, binID, binSize, true );
		}
		
		ModelSet modelSet = RefractionContext.instance().modelSet();
		double zValue = 50.0;
		if (RefractionContext.instance().units_feet()) zValue = 50.0;
		
		interpolatedValue = interpolateVelocity( pickX, pickY );
		modelSet.addLayerAt( pickX, pickY, interpolatedValue, zValue );
		
		if (modelSet.selectedLayer() != null)
		{
			modelSet.selectedLayer().reductionEnabled = velocitySlider.isCheckSelected();
			modelSet.selectedLayer().reductionVelocity = velocitySlider.getDoubleValue();
		}
		
		updateEnsemble(true);
		
		CanvasRenderer renderer = plotPanel.renderer();
		renderer.resetView();
		renderer.repaint();
		
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
	}
	
	protected double interpolateVelocity( double x, double y )
	{
		
		try {
			
			double weightSum = 0.0;
			double valueSum = 1e-50;
			for (int t=1; t<=2; t++)
			{
				Table_Abstract table = RefractionContext.instance().receiverTable();
				if (t==2) table = RefractionContext.instance().shotTable();
				
				int xColumn = table.column_indexOfColumn( strings[41] );
				int yColumn = table.column_indexOfColumn( strings[6] );
				int zColumn = table.column_indexOfColumn( strings[51] );
				int pickColumn = table.column_indexOfColumn( strings[48] );
				
				for (int i=0; i<table.row_count(); i++)
				{
					boolean picked = table.getBool( i, pickColumn );
					if (picked == false)
					{
						
						double tableX = table.getDouble( i, xColumn );
						double tableY = table.getDouble( i, yColumn );
						
						double dx = x - tableX;
						double dy = y - tableY;
						double dist2 = (dx*dx + dy*dy);
					
						double value = table.getDouble( i, zColumn );
						double sampleWeight = 1.0 / (1.0+dist2*dist2);
						
						weightSum += (sampleWeight*value);
						valueSum += sampleWeight;
					}
				}
				
			}
			
			double value = weightSum / valueSum;
			
			return value;
			
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
		
		return (double)0;
		
	}
	
	
} // end of InteractiveTomographyPanel class
