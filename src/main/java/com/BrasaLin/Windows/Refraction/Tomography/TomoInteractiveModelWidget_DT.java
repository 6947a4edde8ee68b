/*
 * Provides an interactive Swing tool for building delay-time velocity models at locations picked
 * on a map, and for turning the picks into tomography models. Left-clicking the basemap gathers
 * traces near the clicked point and makes that location the current entry of the project's shared
 * pick collection. The traces are run through the processing sequence, optionally shifted by
 * linear moveout, and drawn as wiggles with the current pick's travel times overlaid. Mouse moves
 * over the wiggles drive a temporary model in the velocity/depth plot, and a double-click commits
 * it to the current pick and saves the collection. The picks, the project singleton and the
 * input/processed ensembles are the state every handler reads and rewrites.
 */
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
import com.BrasaLin.Math.IGrid2D_Conversion;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_DelayTime;
import com.BrasaLin.Refraction.Tomography.InteractiveModel.TomoInteractiveModel_PickCollection;
import com.BrasaLin.Refraction.Tools_RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleAxisEnum;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_PaintablePointArray;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_AxisLines;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_Table;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_DelayTimeModel;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_KeyPressed;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.NewTomoVNSDialog;
import com.BrasaLin.Windows.Refraction.Tomography.VNS.TomoVNSWidget;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;
import com.BrasaLin.Windows.Shared.ScrollTable;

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

public class TomoInteractiveModelWidget_DT 
	extends JSplitPane
	implements 
		ActionListener,
		GenericObjectListener.Listener,
		IParameterWidgetListener,
		ISaveableFrame
{
	public String TAB_NAME() {return "com.BrasaLin.Windows.Refraction.Tomography.TomoInteractiveModelWidget_DT";}
	public String TAB_LABEL() {return "Tomo IMB";}
	public String TAB_DESCRIPTION() {return "Tomo IMB";}
	public boolean TAB_UNIQUE() {return true;}	
	

	/**
	 * Traces gathered for the current map location; processing never runs on this ensemble
	 * directly, so it can be reprocessed whenever the sequence or moveout changes.
	 */
	protected Ensemble m_inputEnsemble = new Ensemble();
	/**
	 * Scratch ensemble that receives a fresh copy of the input before each run of the sequence.
	 */
	protected Ensemble m_inputEnsemble_Copy = new Ensemble();
	/**
	 * Output of the sequence that the wiggle display shows; set to null only when there is no
	 * input ensemble.
	 */
	protected Ensemble m_processedEnsemble = new Ensemble(); 
	/**
	 * The selected index is passed as the bin radius: index n is labelled 2n+1 bins, so index 0 is
	 * one bin and index 2 is 5 bins (5 x 5 in 3D).
	 */
	protected JComboBox<String> m_radiusCombo = new JComboBox<String>();
	protected Java2D_VertStackedEnsembleDisplayWidget m_widget;
	protected Java2D_EnsembleDisplayOptionsWidget m_wiggleOptionsWidget;
	protected Sequence_MainWidget m_workerWidget;
	protected EnsembleWorker_Sequence m_sequence;
	protected Java2D_AxisLocker m_axisLockerTime;
	protected Java2D_AxisLocker m_axisLockerVelocity;
	protected Java2D_AxisLocker m_axisLockerDepth;
	protected JLabel m_lblStatus = new JLabel(" ", JLabel.CENTER);
	protected Java2D_UserEventConsumer_DelayTimeModel m_delaytimeUEC = new Java2D_UserEventConsumer_DelayTimeModel();
	
	/**
	 * World coordinates of the current location; a 2D bin or a sparse CMP can move them from the
	 * raw click point to its own position, and the Z value comes from getElevation.
	 */
	protected double m_worldX;
	protected double m_worldY;
	protected double m_worldZ;
	
	
	protected JCheckBox m_chkUseSparseGathers; 
	protected Java2D_SimpleComposite m_basemapWidget = new Java2D_SimpleComposite(false);
	protected JButton m_clearButton; 
	protected Java2D_Paintable_Table m_shotPaintable = null;
	protected Java2D_Paintable_Table m_receiverPaintable = null; 
	
	protected Java2D_UserEventConsumer_ButtonPressed m_leftClickUEC;
	protected Java2D_UserEventConsumer_KeyPressed m_mapKeyUEC;

	protected JTextField m_txtMaxOffset = new JTextField("5000");
	protected JButton m_btnCreateTomo;
	protected JButton m_btnCreateTomoVNS;


	protected LinearLayoutWidget m_modelContainer;
	protected ScrollTable m_modelTable;
	protected ScrollTable m_pickTable;
	
	protected Java2D_SimpleComposite m_modelWidget = new Java2D_SimpleComposite(false);


	protected SliderWidget m_lmoSlider;
	
	/**
	 * Scratch model built from mouse moves on the wiggle display and drawn in the model plot until
	 * a double-click commits the values to the current pick.
	 */
	protected TomoInteractiveModel_DelayTime m_delayTimeModel = new TomoInteractiveModel_DelayTime();
	
   // ====================================================================
   // Public methods
   // ====================================================================	
	
	public TomoInteractiveModelWidget_DT() {
		// The outer split holds the card widget on the left and a second split with the wiggle and
		// model plots on the right.
		super(JSplitPane.HORIZONTAL_SPLIT);

		try {
			// Marks the scratch model as non-permanent, as opposed to the picks stored in the
			// collection.
			m_delayTimeModel.Permanent = false;
			
			RefractionStaticsProject.singleton();
			
			// createLeft must run first because it creates m_wiggleOptionsWidget (handed to the
			// wiggle display in createWiggleComponent) and the map event consumers that
			// reloadMapPlot installs.
			setLeftComponent( createLeft() );
			setRightComponent( createRightParent() );
			  
			// Shot and receiver paintables are loaded before reloadMapPlot, which adds them only
			// when they are non-null.
			reloadShotRecData();
			reloadMapPlot();
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
	/**
	 * Rereads the project's moveout trend data from the project's moveout trend file; nothing from
	 * this widget is passed in.
	 */
	public void copyCurrentToProject() {
		try { 

			RefractionStaticsProject project = RefractionStaticsProject.singleton();
				
			project.moveoutTrendData().read( project.moveoutTrendFileName() );
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected TomoLayerNewModelDialog m_dlgNew;
	protected NewTomoVNSDialog m_dlgNewVNS;

	
   // ====================================================================
   // Protected methods
   // ====================================================================
	
	protected JComponent createMapWidget()  {		
		
		try {
			// Builds the basemap card: sparse-gather option, maximum offset and model buttons, bin
			// radius choice, map canvas and the click and key consumers it relies on.
			LinearLayoutWidget mapWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
	  
			m_chkUseSparseGathers = new JCheckBox("Use precomputed sparse CMP gathers");
			// Sparse CMP gathers are only offered for 3D projects; the box is ticked and enabled
			// only when the project's sparse gathers are valid, and in 2D it stays unticked and
			// disabled.
			if (RefractionStaticsProject.singleton().dim3D()) {
				LinearLayoutWidget v = mapWidget.createVertical(3,"Sparse CMP gathers",0);
				v.addComponent(m_chkUseSparseGathers, 0);
				
				v.createLabel("Sparse CMP gathers computed under the Sort menu",0,0);;
				
				 
				SparseCmpGatherManager sparse =  RefractionStaticsProject.singleton().sparseCmpGathers();
				m_chkUseSparseGathers.setSelected(sparse.valid());
				m_chkUseSparseGathers.setEnabled(sparse.valid());
				m_chkUseSparseGathers.addActionListener(this);	
			} else {
				m_chkUseSparseGathers.setSelected(false);
				m_chkUseSparseGathers.setEnabled(false);
			}
			

			

			m_btnCreateTomo = new JButton("Create standard tomo model");
			m_btnCreateTomo.addActionListener(this);
			  
			m_btnCreateTomoVNS = new JButton("Create TomoVNS model"); 
			m_btnCreateTomoVNS.addActionListener(this);
			
			// Pressing Enter in the offset field reprocesses and redraws the wiggles, because
			// reloadWiggle reads this field to set the horizontal axis range.
			m_txtMaxOffset.addActionListener(this);
			GridLayoutWidget grid = mapWidget.createGridLayoutWidget(0, "Model, offset", 0);		 
			 	grid.addSimple(0,new JLabel("Maximum offset"), m_txtMaxOffset);
			 	grid.addSimple(1,new JLabel(" "), m_btnCreateTomo);
			 	grid.addSimple(2,new JLabel(" "), m_btnCreateTomoVNS);
			
			LinearLayoutWidget temp = mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, "Number of bins", 0);
				m_radiusCombo.addItem("1 bin");
				// Both branches add ten odd sizes, 3 through 21, after "1 bin"; 3D labels describe
				// a square of bins, 2D a run of bins.
				if (RefractionStaticsProject.singleton().dim3D()) {
					for (int n=1; n< 11; n++) {
						int num = 2 * n + 1;
						String s = String.format("%d x %d bins", num, num); 
						m_radiusCombo.addItem(s);
					} 
				} else {
					for (int n=1; n< 11; n++) {
						int num = 2 * n + 1;
						String s = String.format("%d bins", num);  
						m_radiusCombo.addItem(s); 
					}
				} 
				
				// Defaults to index 1, a radius of one bin (3 bins, or 3 x 3 in 3D).
				m_radiusCombo.setSelectedIndex(1);
				temp.addComponent(m_radiusCombo, 10);
			   
			 mapWidget.createLabel("Left-click to add/select location", 2, 0);
			 mapWidget.createLabel("Press \"r\" to remove nearest location", 2, 0);
				 
			 m_basemapWidget.setAxesVisible(false, false);
			 m_basemapWidget.setColorScaleVisible(true);
			 mapWidget.addComponent(m_basemapWidget, 10);
			          
			 LinearLayoutWidget bottom = mapWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			 m_clearButton = bottom.createButton("Remove all", this, 0);
			 bottom.addStretch(10); 
				 
			 // Consumers
			 m_leftClickUEC = new Java2D_UserEventConsumer_ButtonPressed(1);
			 m_leftClickUEC.addListener(this);
			 
			 
			 // Key consumer for the map; only the "r" key is acted on, removing the nearest picked
			 // location.
			 m_mapKeyUEC = new Java2D_UserEventConsumer_KeyPressed();
			 m_mapKeyUEC.addListener(this);
		 
			 return mapWidget;		
			 
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	
	protected JComponent createLeft()  {		
		
		try {
			// The interactive processing sequence reports edits through
			// handleGenericObjectListener, which reprocesses the ensemble when the sequence is
			// modified.
			m_workerWidget = new Sequence_MainWidget("LinearTrend",EnsembleWorker_Sequence.SequenceType.Interactive);
			m_sequence = m_workerWidget.sequence(); 
			m_sequence.addListener(this);
			  
			LinearLayoutWidget mainDisplay = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			 
			m_wiggleOptionsWidget = new Java2D_EnsembleDisplayOptionsWidget(null);
			m_wiggleOptionsWidget.setFill(false,true);
			m_wiggleOptionsWidget.setClippingState(true);
			m_wiggleOptionsWidget.setNoOverlap();
			
			mainDisplay.addComponent(m_wiggleOptionsWidget, 0);
			  
			mainDisplay.addStretch(10);
			// Shrinks the fonts of the options panel by two points.
			Tools_FontChanger.changeSizeOfFont(mainDisplay, -2, null, true);
			
			BitmapCardWidget bmc = new BitmapCardWidget();
			
			bmc.addComponent(BitmapEnum.Basemap,this.createMapWidget(),"Basemap");
			bmc.addComponent(BitmapEnum.Sequence,m_workerWidget,"Ensemble processing sequence");
			bmc.addComponent(BitmapEnum.Wiggle,mainDisplay,"Wiggle display options");			 
			return bmc;
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected JComponent createWiggleComponent()  {
		try {
			LinearLayoutWidget topLevel = LinearLayoutWidget.vert(0, null);    
			LinearLayoutWidget topbar = topLevel.createHorizontal(0, null,0);
			
			
			m_axisLockerTime = new Java2D_AxisLocker("Lock time", "Lock axis ");
			m_axisLockerTime.listener().addListener(this);
			topbar.addComponent(m_axisLockerTime, 2);
 

			// Controls linear moveout: its check state and value set whether traces are shifted
			// and the velocity used for the shift.
			m_lmoSlider = new SliderWidget(this,"Apply linear moveout", "Linear moveout correction",0,3000.,1000.,22000.);	
			topbar.addComponent(m_lmoSlider, 3);
			
			// The wiggle display is laid out horizontally by the trace header "Trace/Offset",
			// which reloadWiggle limits to the range 0 to the maximum offset.
			m_widget = new Java2D_VertStackedEnsembleDisplayWidget(1); 
			m_widget.setHeaderPlotVisibleCount(0, 0);
			m_widget.HeaderTextRowCount = 0;
			m_widget.setAxisType(Java2D_EnsembleAxisEnum.TraceHeader);
			m_widget.setAxisTableColumn("Trace", "Offset");
			
			m_widget.setEnsembleDisplayOptionsWidget(m_wiggleOptionsWidget);
			
			topLevel.addComponent(m_lblStatus, 0);
			
			
			topLevel.addComponent(m_widget, 10);
			m_widget.addZoomer();
			
			// The delay-time consumer receives mouse events on the wiggle display; its move and
			// double-click events are handled in handleGenericObjectListener.
			m_widget.addEventConsumer(0, m_delaytimeUEC);
			m_delaytimeUEC.addListener(this);
			
			return topLevel;
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;			
		}
	}

	protected JComponent createModelComponent()  {
		try {
			
			LinearLayoutWidget topLevel = LinearLayoutWidget.vert(0, null);    
			LinearLayoutWidget topbar = topLevel.createHorizontal(0, null,0);			
			
			// Axis lockers for the model plot: depth controls the vertical axis and velocity the
			// horizontal axis, both applied in handleGenericObjectListener.
			m_axisLockerDepth = new Java2D_AxisLocker("Lock depth", "Lock axis ");
			m_axisLockerDepth.listener().addListener(this);
			topbar.addComponent(m_axisLockerDepth, 2);

			m_axisLockerVelocity = new Java2D_AxisLocker("Lock velocity", "Lock axis ");
			m_axisLockerVelocity.listener().addListener(this);
			topbar.addComponent(m_axisLockerVelocity, 2);

			m_modelWidget.setColorScaleVisible(false);   
			topLevel.addComponent(m_modelWidget, 10);
 
			return topLevel;			
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	
	protected JComponent createRightParent() {
		try {
			JSplitPane splitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitter.setLeftComponent( createWiggleComponent() );
			splitter.setRightComponent( createModelComponent() );
			
			return splitter;
			
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}
	

	   /**
	    * On a moveout slider change, copies the check state and velocity to the delay-time
	    * consumer and to the current pick (if any), so that both use the moveout the display will
	    * show. It then reprocesses without resetting the zoom.
	    */
	   public void handleParameterWidgetChanged(Object sender) {
	      try {
		         if (sender == m_lmoSlider) {
		    		 m_delaytimeUEC.ApplyLMO = m_lmoSlider.isCheckSelected(); 
		    		 m_delaytimeUEC.VelocityLMO = m_lmoSlider.getDoubleValue(); 
		    		 
		    		 TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
		    		 if (pc.current() != null) {
		    			 pc.current().ApplyLMO = m_lmoSlider.isCheckSelected();
		    			 pc.current().VelocityLMO = m_lmoSlider.getDoubleValue();  
		    		 }
		    		  
		         
		    		 processEnsemble(false);
		        }    
	
	      } catch(Exception ex) {
	         ExceptionMonitor.add(ex);
	      }
	   }
	   
		protected void reloadShotRecData() {
			try {
	    		// Either call may fail independently; on an exception the paintables keep their
	    		// earlier values, and reloadMapPlot skips any that are null.
	    		m_shotPaintable = Tools_RefractionStaticsProject.loadGeomPO("Shot", "Elevation");
	    		m_receiverPaintable = Tools_RefractionStaticsProject.loadGeomPO("Receiver", "Elevation"); 
	    		
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);  
			}
		}
		
		/**
		 * Rebuilds the basemap from scratch each time: geometry points, optional sparse CMP
		 * positions and the pick collection, then the zoomer and the click and key consumers.
		 */
		protected void reloadMapPlot() {
			try {  
				Java2D_Widget w = m_basemapWidget.mainWidget();
				w.clearPaintableList();  	
				w.clearEventConsumerList();
				
	    		if (m_shotPaintable != null) {
	    			w.addPaintable(m_shotPaintable, -9999);
	    		}
	    		
	    		if (m_receiverPaintable != null) {
	    			w.addPaintable(m_receiverPaintable, -9999);
	    		}
				
				// Sparse CMP points are drawn only when the box is ticked and the manager holds at
				// least one gather.
				if (m_chkUseSparseGathers != null && m_chkUseSparseGathers.isSelected()) {
					SparseCmpGatherManager sparse =  RefractionStaticsProject.singleton().sparseCmpGathers();
					if (sparse.size() > 0) {
						Java2D_PaintablePointArray pa = new Java2D_PaintablePointArray(sparse); 
						w.addPaintable(pa, -9999);
					}
				}
				    	
				
				TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
    			// The pick collection itself is painted, so adding, removing or clearing picks
    			// shows up after this reload.
    			w.addPaintable(pc, -9999);

	    		
				// Sets the basemap transform technique before mooz.
				w.transform().setTechnique(Java2D_Transform.Technique.Basemap);  
				w.mooz();
				
				// The zoomer and the two map consumers are added after the transform is set;
				// without the consumers, clicks and the "r" key would do nothing on the map.
				w.clearEventConsumerList();
				w.addZoomer();
				w.addEventConsumer(m_leftClickUEC);
				w.addEventConsumer(m_mapKeyUEC);

				 
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);  
			} 
		}
		 
		/**
		 * Starts a standard tomography model from the picked locations. At least one valid pick is
		 * required, and every pick's velocity profile is recomputed before the dialog opens.
		 */
		public void createTomoModel() {
			try {
	    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
	    		int num = pc.numValid();
	    		if (num < 1) {
	    			JOptionPane.showMessageDialog(null, "No locations picked yet", "", JOptionPane.ERROR_MESSAGE);
	    			return;
	    		}

	    		pc.recomputeAllVelocityProfiles();

				// To start, create the model layer
				if (m_dlgNew == null) {
					m_dlgNew = new TomoLayerNewModelDialog(
							TomoLayerNewModelDialog.ModelType.Eikonal3D,
							TomoLayerNewModelDialog.InitialVelocitySource.InteractivePicks);
				}
				
				m_dlgNew.showDialog();
				
				// Cancelling the dialog stops here, before any other widget is shown or any
				// message is sent.
				if (! m_dlgNew.OK) return;	
				IComponentManager cm = SharedApplicationData.singleton().getComponentManager();	
		 		cm.showComponent(TomoEikonal3DWidget.class.getName(), "Tomo3D", "Tomo3D", true);
	    		// Other components learn of the new model through this broadcast, which carries
	    		// the name entered in the dialog.
	    		Messenger.broadcast(Messenger.Message.EikonalModelChanged, this, m_dlgNew.name());
	    		

			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}

		/**
		 * Does the same steps as createTomoModel, but with the VNS dialog, widget and change
		 * message.
		 */
		public void createTomoVNSModel() {
			try {
	    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
	    		int num = pc.numValid();
	    		if (num < 1) {
	    			JOptionPane.showMessageDialog(null, "No locations picked yet", "", JOptionPane.ERROR_MESSAGE);
	    			return;
	    		}

	    		pc.recomputeAllVelocityProfiles();

				// To start, create the model layer
				if (m_dlgNewVNS == null) {
					m_dlgNewVNS = new NewTomoVNSDialog(
							NewTomoVNSDialog.InitialVelocitySource.InteractivePicks);
				}
				
				m_dlgNewVNS.showDialog();
				
				if (! m_dlgNewVNS.OK) return;	
				IComponentManager cm = SharedApplicationData.singleton().getComponentManager();	
		 		cm.showComponent(TomoVNSWidget.class.getName(), "TomoVNS", "TomoVNS", true);
	    		Messenger.broadcast(Messenger.Message.TomoVNSModelChanged, this, m_dlgNewVNS.name());
	    		

			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		} 
		
		
		/**
		 * Sources are matched in order; the offset field and the clear button return at once, and
		 * the model buttons fall through to the final check, which reloads the map only when the
		 * sparse-gather box was clicked.
		 */
		public void actionPerformed(ActionEvent e) {
			try { 
	    		 if (e.getSource() == m_txtMaxOffset) {
	    			processEnsemble(true);
		    		return;
		    	}
				
		    	if (e.getSource() == m_btnCreateTomoVNS) {
		    		createTomoVNSModel();
		    	}
				
		    	if (e.getSource() == m_btnCreateTomo) {
		    		createTomoModel();
		    	}
		    	
		    	if (e.getSource() == m_clearButton)	{ 
		    		// Remove all empties the pick collection and the input traces, then
		    		// reprocesses so the wiggle display and map both show the empty state.
		    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
		    		pc.clear();
		    		
		    		m_inputEnsemble.clearTraces(true);
		    		processEnsemble(true);
		    		
		    		reloadMapPlot();
		    	
		    		return;
		    	} 
		    	
		    	
				if (e.getSource() != m_chkUseSparseGathers) return;
				
	    		reloadMapPlot();
	    		
			} catch(Exception error) {
				ExceptionMonitor.add(error);
			}		
		}
	   
	  

	   
	   public void reloadWiggle() {
			try {    
				// Reads the maximum offset from the text field, passing 2000, 100 and 22000 to
				// extractDouble along with it, and locks the horizontal offset axis from 0 to that
				// value.
				double maxOff = Tools_Widget.extractDouble(m_txtMaxOffset,2000,100,22000);
				m_widget.setAxisLocked_X(true,0,maxOff);
				
				// Loads the processed ensemble into panel 0 and rebuilds its wiggle paintables
				// before overlaying the current pick.
				m_widget.setEnsemble(0,m_processedEnsemble);
				m_widget.setRangeExpander(0,true,0,0,true,0,0); 
				m_widget.clearAndLoadWigglePaintables();
				 
				
				// Overlay the current event, if any 
				TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
				// The current pick's delay-time model and travel times are recomputed before being
				// painted above the wiggles at priority 1000, so the overlay reflects its latest
				// values.
				if (pc.current() != null) {
					pc.current().computeDelayTimeModel();
					pc.current().computeTravelTimes_UseLinearSegments();
					m_widget.addPaintable(0,pc.current(),1000);
				}				
								
				
				 
				m_widget.unzoom();
				
				
	    	} catch(Exception error) {
	    		ExceptionMonitor.add(error);
	    	}	    	
		}
		
		/**
		 * Runs the sequence on a fresh copy of the input, applies moveout shifts, then either
		 * fully reloads the display (unzoom true) or only repaints it. Callers pass true when the
		 * traces or their set change, and false for sequence or slider edits.
		 */
		protected void processEnsemble(boolean unzoom) {
			try {
				if (m_inputEnsemble == null) {
					m_processedEnsemble = null;
				} else { 
					// Copying first keeps m_inputEnsemble unchanged by the sequence, so each rerun
					// starts from the same gathered traces.
					m_inputEnsemble.copyToOtherEnsemble(m_inputEnsemble_Copy); 
					m_processedEnsemble = m_sequence.work(m_inputEnsemble_Copy);
				}
				
				shiftTraces();
				
				if (unzoom) 
					reloadWiggle();
				else 
					m_widget.forcePaintAll();
				
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}   
		
		/**
		 * Shifts each processed trace earlier by its offset over the moveout velocity. It does
		 * nothing without a processed ensemble, without a "Trace/Offset" header, or when moveout
		 * is unticked.
		 */
		protected void shiftTraces(){
			try {
				if (m_processedEnsemble == null)
					return;
				
				if (! m_processedEnsemble.dictionary().containsEntry("Trace","Offset")) 
					return;
				 
				int indexOffset = m_processedEnsemble.dictionary().getEntryIndex("Trace", "Offset");
				m_processedEnsemble.dictionary().getEntryIndex("Shot", "Easting"); 
				m_processedEnsemble.dictionary().getEntryIndex("Shot", "Northing"); 
				m_processedEnsemble.dictionary().getEntryIndex("Shot", "Elevation"); 
				m_processedEnsemble.dictionary().getEntryIndex("Receiver", "Easting"); 
				m_processedEnsemble.dictionary().getEntryIndex("Receiver", "Northing"); 
				m_processedEnsemble.dictionary().getEntryIndex("Receiver", "Elevation"); 
				 
				if (m_lmoSlider.isCheckSelected()) {
					double lmoVel = m_lmoSlider.getDoubleValue(); 
					for (int t=0; t< m_processedEnsemble.traceCount(); t++) {
						FloatArrayWrapper  wrapper = m_processedEnsemble.trace(t).data();
						double offset = m_processedEnsemble.trace(t).header().getDouble(indexOffset);  						
						// Offset divided by velocity, times 1000; for example, offset 3000 at
						// velocity 3000 gives a shift of 1000, and offset 1500 gives 500.
						float shift = (float) (1000. * offset / lmoVel);
						
						// The shift is applied to the first-sample coordinate, not to the samples
						// themselves, so the trace data stay as they are.
						wrapper.addShiftToFirstSampleCoord( 0.f - shift);						
					}					
				}
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		/**
		 * m_hack holds the pick whose model was last computed for the plot; the model is
		 * recomputed only when the current pick changes or a reload of the current pick is
		 * requested.
		 */
		protected TomoInteractiveModel_DelayTime m_hack = null;  
		/**
		 * Redraws the velocity/depth plot: grid lines, the current pick's model, and optionally
		 * the scratch model built from the latest mouse position.
		 */
		public void reloadModelPlot(boolean loadTemp, boolean reloadCurrent) {
			try {
	    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection(); 
	    		Java2D_Widget w = m_modelWidget.mainWidget();
				m_modelWidget.setHorizontalTitle("Velocity");
				m_modelWidget.setVerticalTitle("Depth");
				
				Java2D_Paintable_AxisLines lines = new Java2D_Paintable_AxisLines();
				lines.DrawHorizontalLines = true;
				lines.DrawVerticalLines = true;
				w.clearPaintableList(); 
				w.addPaintable(lines, 2000); 
			 
				// Reference comparison: a different current pick, or a switch to null, also
				// triggers recomputation.
				if (reloadCurrent || m_hack != pc.current()) {
					
					m_hack = pc.current();
					if (m_hack != null) {
						m_hack.computeDelayTimeModel();
						// Travel times are computed and the line turned red only when the
						// recomputed model is valid; an invalid model is still painted.
						if (m_hack.modelValid()) {
							m_hack.LineColor = java.awt.Color.RED;
							m_hack.computeTravelTimes_UseLinearSegments();  
						}
					}
				}
				
				if (m_hack != null) {
					w.addPaintable(m_hack, 2001);
				}

				
				if (loadTemp) {
					// The consumer fills the scratch model from its current state; the model is
					// drawn only if its computed result is valid.
					m_delaytimeUEC.prepDelayTimeModel(m_delayTimeModel, true);
					m_delayTimeModel.computeDelayTimeModel();
					if (m_delayTimeModel.modelValid()) {
						w.addPaintable(m_delayTimeModel, 2000);
					}
				}
				 	
				w.transform().setTechnique(Java2D_Transform.Technique.Inverted);
				w.mooz();

			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		
		protected float[] m_tempOffset = new float[100]; 
		protected float[] m_tempTime = new float[100]; 
		/**
		 * Dispatches events from the delay-time consumer, axis lockers, processing sequence and
		 * map consumers by comparing the sender to each field. Any other sender that is not the
		 * left-click consumer is ignored.
		 */
		public  void handleGenericObjectListener(Object sender, Object data) { 
			try {
	    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
				
				if(sender == m_delaytimeUEC) {		
					m_lblStatus.setText(" ");
					// Mouse moves only update the status text and the scratch model in the plot;
					// the current pick is left unchanged.
					if (m_delaytimeUEC.IsMouseMoveEvent) {
						if (! m_delaytimeUEC.currentValid()) { 
							m_lblStatus.setForeground(Color.red);
							m_lblStatus.setText(m_delaytimeUEC.reasonNotValid());
						} else {
							m_lblStatus.setForeground(Color.blue);
							String s = String.format("Current velocity = %d", (int) m_delaytimeUEC.currentVelocity());
							m_lblStatus.setText(s);
						}
						
						reloadModelPlot(true, false);
					} 
					 
					// A double-click writes the consumer's values into the current pick and saves
					// the collection, then redraws the model plot and the wiggle overlay from the
					// committed pick.
					if (m_delaytimeUEC.IsDoubleClickEvent) {
						if (pc.current() != null) {
							m_delaytimeUEC.prepDelayTimeModel(pc.current(), false);
							m_delaytimeUEC.handleImageJustPainted();
							pc.save();
						}
						
						reloadModelPlot(false, true);
						reloadWiggle();
					}
				}
 
				if (sender == m_axisLockerDepth) {
					m_modelWidget.mainWidget().transform().setAxisLockedY(m_axisLockerDepth.locked(), m_axisLockerDepth.min(),m_axisLockerDepth.max()); 
					m_modelWidget.mainWidget().mooz();
					
					return;
				}
				
				if (sender == m_axisLockerVelocity) {
					m_modelWidget.mainWidget().transform().setAxisLockedX(m_axisLockerVelocity.locked(), m_axisLockerVelocity.min(),m_axisLockerVelocity.max()); 
					m_modelWidget.mainWidget().mooz();
					
					return;
				}
				
				if (sender == m_axisLockerTime) {
					m_widget.setAxisLocked_Time(m_axisLockerTime.locked(), m_axisLockerTime.min(),m_axisLockerTime.max()); 
					return;
				}
				
				if (sender == m_sequence) { 
					
					// Only sequence messages that report a modification trigger reprocessing; the
					// zoom is kept.
					if (m_sequence.MessageData.SequenceModified) {
						processEnsemble(false);
					}
					return;
				}
				
				
				if (sender == m_mapKeyUEC) { 
					// "r" removes the pick closest to the pixel position of the key press; the
					// input traces are then cleared, so the wiggle display empties until the next
					// click.
					if (m_mapKeyUEC.KeyCode == KeyEvent.VK_R) {
						
						
			    		pc.removeClosest(m_mapKeyUEC.PixelX, m_mapKeyUEC.PixelY);
			    		
			    		
			    		m_inputEnsemble.clearTraces(true);
			    		processEnsemble(true); 
			    		
						reloadMapPlot();
						
						m_basemapWidget.mainWidget().repaint();
					}
					return;
				}
				
						
				if (sender != m_leftClickUEC) return;
				handleMapClick();
				
				
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}		
		}
		
		/**
		 * Loads traces for the clicked point, makes that point the current pick, and reprocesses.
		 * Without sparse gathers, traces are binned around the 3D inline/crossline or 2D bin using
		 * the radius from m_radiusCombo; with them, the nearest sparse CMP is taken instead.
		 */
		public void handleMapClick() { 
			try {
	    		m_worldX = m_leftClickUEC.WorldX;
	    		m_worldY = m_leftClickUEC.WorldY;
	    		
	    		if (! m_chkUseSparseGathers.isSelected()) {
	    			if (RefractionStaticsProject.singleton().dim3D()) {
	    				Grid3D_Conversion grid3D = RefractionStaticsProject.singleton().getGrid3D_Conversion();
	    				
	    				// The grid conversion's Inline and Crossline, read in the next lines, come
	    				// from this world location.
	    				grid3D.setWorldLocation(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
	    				
	    				int radius = m_radiusCombo.getSelectedIndex();
	    				m_inputEnsemble.clearTraces(false);  
	    				RefractionStaticsProject.singleton().ensemble_Bin3D(m_inputEnsemble,grid3D.Inline,grid3D.Crossline,radius,true);
	    			} else {  
		    			IGrid2D_Conversion grid2D = RefractionStaticsProject.singleton().getGrid2D_Conversion();
		        		int bin = grid2D.getBin(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY);
		        		int radius = m_radiusCombo.getSelectedIndex();
		    			// In 2D the location snaps to the centre of the clicked bin, so the pick
		    			// sits on the bin rather than on the raw click point.
		    			m_worldX = grid2D.getX(bin);
		    			m_worldY = grid2D.getY(bin);  
		        		
		        		m_inputEnsemble.clearTraces(false); 
		        		
		    			RefractionStaticsProject.singleton().ensemble_Bin2D(m_inputEnsemble,bin,radius,true);
	    			}
	    		} else {
	    			SparseCmpGatherManager sparse =  RefractionStaticsProject.singleton().sparseCmpGathers();
	    			
	    			// The nearest sparse CMP fills the input ensemble directly, so its geometry
	    			// headers and the input data processor are applied here, not by the binning
	    			// calls.
	    			sparse.selectNearestCMP(m_leftClickUEC.WorldX, m_leftClickUEC.WorldY, m_inputEnsemble);
	    			m_worldX = sparse.SelectedX;
	    			m_worldY = sparse.SelectedY;
	    			
	    			RefractionStaticsProject.singleton().prepGeometryHeaders(m_inputEnsemble, true, true);
	    			RefractionStaticsProject.singleton().inputDataProcessor_Run(m_inputEnsemble);
	    		}
	    		
	    		TomoInteractiveModel_PickCollection pc = RefractionStaticsProject.singleton().tomoInteractiveModel_PickCollection();
	    		
	    		double minDistance = 50;
	    		if (RefractionStaticsProject.singleton().units_feet())
	    			minDistance = 50;
	    		
	    		m_worldZ = getElevation(m_worldX, m_worldY);
	    		// The location passes to the pick collection with its elevation and a minimum
	    		// distance of 50.
	    		pc.setCurrent(m_worldX,m_worldY,m_worldZ,minDistance);
	    		
	    		
	    		if (pc.current() != null) {
	    			// A newly current pick takes the moveout settings already on the slider.
	    			pc.current().ApplyLMO = m_lmoSlider.isCheckSelected();
	    			pc.current().VelocityLMO = m_lmoSlider.getDoubleValue();  
	    		}

				processEnsemble(true);
				
				Java2D_Widget w = m_basemapWidget.mainWidget();
				// The basemap image is rebuilt and repainted, so the updated pick collection shows
				// up without a full reloadMapPlot.
				w.forceImageRepaint();
				
				w.repaint();
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
		}
		
		// Distance-weighted elevation from all live receivers and shots
		protected double getElevation(double x,double y) {
			// Each live (not "Killed") receiver and shot adds weight 1/(1 + d^4), where d is the
			// horizontal distance; at d = 0 the weight is 1, and at d = 2 it is 1/17.
			try {
				double sum1 = 0;
				// Starting the denominator at 1e-50 avoids dividing by zero; with no live rows the
				// result is 0.
				double sum2 = 1.e-50;
				for (int iter = 1;iter<=2;iter++) {
					Table_Abstract table = RefractionStaticsProject.singleton().receiverTable();
					if (iter == 2) table = RefractionStaticsProject.singleton().shotTable();
					
					int indexX = table.column_indexOfColumn("Easting");
					int indexY = table.column_indexOfColumn("Northing");
					int indexZ = table.column_indexOfColumn("Elevation");
					int indexDead = table.column_indexOfColumn("Killed");
					for (int n=0;n<table.row_count();n++) {
						if (! table.getBool(n, indexDead)) {
							double dx = x - table.getDouble(n, indexX);
							double dy = y - table.getDouble(n, indexY);
							double dsq = (dx * dx + dy * dy);
							double z = table.getDouble(n, indexZ);
							
							double w = 1.0 / (1.0 + dsq * dsq);
							sum1 += w * z;
							sum2 += w;
						}
					}
				}
				
				double elev = sum1/sum2;
				return elev;

				
			} catch(Exception ex) {
				ExceptionMonitor.add(ex);
			}
			
			
			// Reached only after an exception, which yields elevation 0.
			return 0;
		}
	
}
