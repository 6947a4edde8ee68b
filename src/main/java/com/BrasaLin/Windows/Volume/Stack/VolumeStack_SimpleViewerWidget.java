/*
 * Builds a side-by-side viewer for a volume stack. The left pane is a tabbed card panel with a
 * processing sequence editor, display options and a pick diagram; for 3D volumes it also holds
 * per-row location controls and a basemap canvas. The right pane stacks one ensemble plot per row.
 * Each row loads a slice from the volume into its source ensemble, copies it, runs the shared
 * interactive sequence on the copy and plots the result. Every event goes through
 * handleGenericObjectListener, which dispatches on the sender. In 2D there is a single row holding
 * the whole volume, and there are no controls and no basemap.
 */
package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Volume.VolumeStackController;
import com.BrasaLin.Windows.Ensemble.Sequence.Sequence_MainWidget;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;
import com.BrasaLin.Windows.Java2D.Java2D_SimpleComposite;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_EnsembleDisplayOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.Java2D_Paintable_EnsembleCdpOverlay;
import com.BrasaLin.Windows.Java2D.Java2D_Widget;
import com.BrasaLin.Windows.Java2D.Java2D_AxisLocker;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_MouseMove;
import com.BrasaLin.Windows.Java2D.UserEventHandler.Java2D_UserEventConsumer_ButtonPressed;
import com.BrasaLin.Windows.Shared.BitmapCardWidget;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VolumeStack_SimpleViewerWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Java2D_VertStackedEnsembleDisplayWidget.Listener {

	
	/**
	 * Set once in the constructor from is3D(). buildControlPanel and buildRowPanel both loop up to
	 * it, so controls and rows share indices.
	 */
	protected int rowCount = 2; //1 or 2, depending on whether the volume is in SEGY format
	
	protected VolumeStackController volume;
	protected BitmapCardWidget mainPanel;
	
	protected Sequence_MainWidget sequenceWidget;
	protected Java2D_EnsembleDisplayOptionsWidget ensembleWidget;
	protected VolumeStack_InterpolatedWellTopWidget diagram;
	
	protected EnsembleWorker_Sequence sequenceWorker;	
		
	protected Java2D_SimpleComposite canvas;
	protected JLabel statusLabel;
	
	protected Java2D_UserEventConsumer_ButtonPressed clickHandler;
	protected Java2D_UserEventConsumer_MouseMove hoverHandler;
		
	protected Java2D_AxisLocker scaleWidget;
	/**
	 * Parallel lists: rows.get(i) is driven by controls.get(i). In 2D no controls are built, so
	 * controls stays empty and only rows.get(0) exists.
	 */
	protected ArrayList<StackRow> rows;
	protected ArrayList<ParameterControl> controls;
	
	/**
	 * Static, so it is shared by every instance. When true, ParameterControl.refreshModel gives
	 * the first mode the crossline range instead of the inline range.
	 */
	private static boolean previewMode = false;
	
	
	public VolumeStack_SimpleViewerWidget(VolumeStackController volumeData) {
		super(JSplitPane.HORIZONTAL_SPLIT);
	
		//define my own frames
		canvas = new Java2D_SimpleComposite(false);
		mainPanel = new BitmapCardWidget();
		this.statusLabel = new JLabel(" ");
		
		
		this.clickHandler = new Java2D_UserEventConsumer_ButtonPressed(1);
		this.hoverHandler = new Java2D_UserEventConsumer_MouseMove();
		this.rows = new ArrayList<StackRow>();
		this.controls = new ArrayList<VolumeStack_SimpleViewerWidget.ParameterControl>();
		
		try {
		
			// Assigned before any panel is built, because the builders and the ParameterControl
			// constructor read volume.grid() and is3D().
			this.volume =volumeData;
			
			//determine how many rows we need
			if (this.volume.is3D()) {
				this.rowCount = 2; // if we are in segy time
			} else {
				this.rowCount = 1; //if we are in basemap view
			}
			
			
			//build our main panes
			this.setLeftComponent(this.buildSequencePanel());
			this.setRightComponent(this.buildRowPanel());
			
			//plot the grid *and* attach the event handlers
			this.redraw();
			
			//listen for clicks
			this.hoverHandler.addListener(this);
			this.clickHandler.addListener(this);
			this.attachHandlers();
			
			//without SEGY data, load the whole volume into the first row
			if (!this.volume.is3D()) {
			
				//e is the source ensemble of the first row
				Ensemble e = this.rows.get(0).sourceEnsemble;
				
				//fill the ensemble with *all* the loaded data from the volume
				this.volume.ensemble_Complete2D(e,true);
				
				//perform the processing
				this.processRow(0,true);
				
			}
		
		} catch (Exception e) {
			// A failure is reported and construction carries on, leaving whatever panels were
			// already built.
			ExceptionMonitor.add(e);
		}
		
	}
	
	//build up the ensemble options for this widget
	protected JComponent buildEnsemblePanel() {
		try {
			
			//the widget to return
			LinearLayoutWidget ret = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
					
			//add our widget
			this.ensembleWidget = new Java2D_EnsembleDisplayOptionsWidget(strings[8]);
			// Weight 0 keeps the options at their preferred height; the stretch added below takes
			// the spare space.
			ret.addComponent(this.ensembleWidget, 0);
			
			//add an item interior stretch to the control
			ret.addStretch(10);
			
			//finally, return
			return ret;
		}
		
		catch ( Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/*
	 * Constructs the control panel for the SEGY view
	 * This panel will include:
	 * - one parameter control per row
	 * - the scale control
	 * - the label showing the cursor location
	 * - the plot canvas
	 */
	protected JComponent buildControlPanel() {
		try {
			LinearLayoutWidget ret = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
						
			// One ParameterControl per row, titled by formatting strings[0] with the 1-based row
			// number. This widget subscribes to each control's broadcaster.
			for (int i=0;i<this.rowCount;i++) {
				
				String panelTitle = String.format(VolumeStack_SimpleViewerWidget.strings[0],i+1);
				ParameterControl control = new ParameterControl(panelTitle);
		
				control.getBroadcaster().addListener(this);
				this.controls.add(control);
				
				ret.addComponent(control, 0);
			}
			
			this.scaleWidget = new Java2D_AxisLocker(strings[7],VolumeStack_SimpleViewerWidget.strings[13]);
			this.scaleWidget.listener().addListener(this);
			// Preset range of the time-axis lock. Each change is pushed to every row's
			// setAxisLocked_Time by handleGenericObjectListener.
			scaleWidget.setRange(250.0, 600.0);
			ret.addComponent(scaleWidget, 0);
		
		
			//make a small font
			Tools_FontChanger.changeSizeOfFont(ret, -2, null,true);
			
			//add the cursor information label
			ret.addComponent(this.statusLabel, 0);
			//style the label
			this.statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			this.statusLabel.setForeground(Color.blue);
			
			//add the scalable canvas to the bottom, with vertical stretch
			ret.addComponent(this.canvas, 10);
			
			this.canvas.setColorScaleVisible(false);	
			
			// The fixed 300-pixel width matches the preferred width of the card panel set in
			// buildSequencePanel.
			ret.setPreferredSize(new Dimension(300,1200));
			ret.setMaximumSize(new Dimension(300,1200));
			
			return ret;
					
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		return null;
	}
	
	
	protected JComponent buildSequencePanel() {
		try {
			
			//make the sequence widget
			try {
				
				//sequence widget & the worker
				this.sequenceWidget = new Sequence_MainWidget(VolumeStack_SimpleViewerWidget.strings[2],EnsembleWorker_Sequence.SequenceType.Interactive);
				this.sequenceWorker = this.sequenceWidget.sequence();
				this.sequenceWorker.addListener(this);		
				
				//make the first break panel
				this.diagram = new VolumeStack_InterpolatedWellTopWidget();
				this.diagram.listener().addListener(this);
				
				//add the control panel if we're a segy volume
				if (this.volume.is3D()) {
						// Only 3D volumes get the control panel. In 2D no ParameterControl is
						// created and the controls list stays empty.
						this.mainPanel.addComponent(BitmapEnum.Basemap, this.buildControlPanel(),VolumeStack_SimpleViewerWidget.strings[4]);
				}
				
			} catch (Exception e) {
				throw e;
			}
			
			//add the sequence editor
			this.mainPanel.addComponent(BitmapEnum.Sequence, this.sequenceWidget,VolumeStack_SimpleViewerWidget.strings[9]);
			
			//add the ensemble editor
			this.mainPanel.addComponent(BitmapEnum.Wiggle, this.buildEnsemblePanel(),VolumeStack_SimpleViewerWidget.strings[3]);
			
			//add the first break panel
			this.mainPanel.addComponent(BitmapEnum.Diagram, this.diagram,VolumeStack_SimpleViewerWidget.strings[11]);
			
			this.mainPanel.setPreferredSize(new Dimension(300,500));
			
			
			return this.mainPanel;
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
		
	
	/*
	 * Construct a panel holding one graph per row
	 */
	
	protected JComponent buildRowPanel() {
		try {
			LinearLayoutWidget ret =  LinearLayoutWidget.vert(5, null);
						
			for (int i=0;i<this.rowCount;i++) {
				
				StackRow r = new StackRow();
				
				// The row reports paint events back through handleEnsembleWidgetPaintEvent, which
				// redraws the basemap.
				r.addListener(this);
				
				ret.addComponent(r, 10);
				
				this.rows.add(r);
			}
						
			return ret;
		}
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	/**
	 * Rebuilds the basemap so that the row overlays pick up each row's current result ensemble.
	 */
	@Override
	public void handleEnsembleWidgetPaintEvent(Java2D_VertStackedEnsembleDisplayWidget g, int fromRow, boolean interactive) {
		
		try {
			//replot the grid
			this.redraw();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}


	
	/**
	 * Rebinds the hover handler, the click handler and the zoomer to the canvas. This is needed
	 * after redraw, because redraw clears the canvas's event consumer list. It does nothing in 2D,
	 * where the canvas is never built into a panel.
	 */
	protected void attachHandlers() {
		try {
			//show nothing, if we're focusing on the basemap
			if (!this.volume.is3D()) {
				return;
			}
			
			//get my plot canvas
			Java2D_Widget c = this.canvas.mainWidget();
			c.clearEventConsumerList();
			c.addEventConsumer(this.hoverHandler);
			c.addEventConsumer(this.clickHandler);
			c.addZoomer();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}


	/**
	 * Rebuilds the basemap canvas from scratch: the grid first, then one overlay per row in the
	 * basemap transform. Clearing the event consumers drops the handlers, so attachHandlers is
	 * called at the end. Returns early in 2D.
	 */
	protected void redraw() {
		try {
			
			//show nothing, if we're focusing on the basemap
			if (this.volume.is3D() == false) {
				return;
			}
			
			
			//get the plotter
			Java2D_Widget pc = this.canvas.mainWidget();
			pc.clearPaintableList();
			pc.clearEventConsumerList();
			
			//plot the geometry
			pc.addPaintable(this.volume.grid(),-9999);
			
			//then, plot all the paintables
			for (StackRow r : this.rows) {
				// Refresh the overlay's ensemble every time, because processRow may have replaced
				// resultEnsemble with a different object.
				r.paintable.m_ensemble = r.resultEnsemble;
				pc.addPaintable(r.paintable,-9999);
			}
			
			
			//use the basemap axes
			pc.transform().setTechnique(Java2D_Transform.Technique.Basemap);
			
			//then, finish and repaint
			pc.mooz();
			pc.repaint();
			
			//reattach the handlers
			this.attachHandlers();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Load the parameters from row T
	 * @param t row index
	 */
	
	protected void loadRow(int t) {
		
		try {
			
			//show nothing, if we're focusing on the basemap
			if (this.volume.is3D() == false) {
				// In 2D this returns before touching controls, which is empty there.
				return;
			}
		
			//get the mode and value
			this.rows.get(t).mode = this.controls.get(t).getSelectedMode();
			this.rows.get(t).value = this.controls.get(t).getSpinnerValue();
			
			//this is the volume source ensemble
			Ensemble e = this.rows.get(t).sourceEnsemble;
			
			//then, we fill the rest based on the parameters
			if (this.rows.get(t).mode.equals(VolumeStack_SimpleViewerWidget.strings[5])) {
				this.volume.ensemble_Inline(e,this.rows.get(t).value,true);
			}
			
			else {
				this.volume.ensemble_Crossline(e,this.rows.get(t).value,true);
			}
			
			//finally, process this row!
			this.processRow(t, true);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	
		
	}
	
	/*
	 * Update the first-break display diagram
	 */
	protected void updateDiagram() {

		try {
			// Reapplies the diagram's pick headers to every row's result and repaints. Nothing is
			// reloaded or reprocessed, and the zoom is kept.
			for (StackRow r : this.rows) {
				this.diagram.applyPickHeaders(r.resultEnsemble,VolumeStack_SimpleViewerWidget.strings[14]);
				r.repaintAll();
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}
	
	/**
	 * Copying into copyEnsemble first means the sequence never changes sourceEnsemble. A row can
	 * therefore be reprocessed after a sequence edit without reloading. The controls check is
	 * short-circuited in 2D, where controls is empty. paint true clears, reloads and unzooms the
	 * plot for new data; false only repaints, keeping the user's zoom.
	 */
	protected void processRow(int row, boolean paint) {
		
		try {
			
			StackRow r = this.rows.get(row);
	
			//work on a copy, so the source stays unmodified
			r.sourceEnsemble.copyToOtherEnsemble(r.copyEnsemble);
			
			//run the sequence, unless a SEGY row has its checkbox cleared
			if (	this.volume.is3D() == false
					||
						this.controls.get(row).isCheckboxSelected()) {
				r.resultEnsemble = this.sequenceWorker.work(r.copyEnsemble);
			} else {
				// Unchecked rows show the raw copy. resultEnsemble then aliases copyEnsemble,
				// which the next call overwrites in place.
				r.resultEnsemble = r.copyEnsemble;
			}

			// Pick headers are applied after processing so that they land on the ensemble that is
			// plotted.
			this.diagram.applyPickHeaders(r.resultEnsemble,VolumeStack_SimpleViewerWidget.strings[1]);
			
			//replace our paintable with it
			r.setEnsemble(0,r.resultEnsemble);
			if (paint) {
				r.clearAndLoadWigglePaintables();
				r.unzoom();
			} else {
				r.repaintAll();
			}
		
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Single entry point for events from every source, matched by identity. Control messages are
	 * compared case-insensitively: one reloads that row from the volume, another only reprocesses
	 * it. A control message matching neither falls through the remaining checks and stops at the
	 * sequence test. A sequence event reprocesses every row only when its MessageData says the
	 * sequence was modified.
	 */
	public void handleGenericObjectListener(Object source, Object message) {
		try {
			
			//events from the parameter controls
			for (int i = 0; i < this.controls.size(); i++) {
				if (this.controls.get(i) != source) {
					continue;
				}
				
				// The cast relies on controls broadcasting String messages, which ParameterControl
				// does.
				String command = (String) message;
				if (command.equalsIgnoreCase(strings[12])) {
					this.loadRow(i);
					return;
				}
				if (command.equalsIgnoreCase(strings[10])) {
					this.processRow(i, false);
					return;
				}
			}
			
			if (source == this.diagram) {
				this.updateDiagram();
				return;
			}
			
			//a click on the canvas moves every row to the clicked location
			if (source == this.clickHandler) {
				int inlineIndex = this.volume.grid().getInline(this.clickHandler.WorldX, this.clickHandler.WorldY);
				int crosslineIndex = this.volume.grid().getCrossline(this.clickHandler.WorldX, this.clickHandler.WorldY);
				for (ParameterControl control : this.controls) {
					// Each control applies only the value for its current mode: the inline when
					// combo index 0 is selected, the crossline otherwise.
					control.setSpinnerValue(inlineIndex, crosslineIndex);
				}
				// Rows are reloaded only after all spinners are set. setSpinnerValue holds the
				// updating flag, so the spinner changes raise no broadcasts and update no saved
				// values.
				for (int i = 0; i < this.controls.size(); i++) {
					this.loadRow(i);
				}
			}
			
			//hovering shows the location under the cursor
			if (source == this.hoverHandler) {
				int inlineIndex = this.volume.grid().getInline(this.hoverHandler.WorldX, this.hoverHandler.WorldY);
				int crosslineIndex = this.volume.grid().getCrossline(this.hoverHandler.WorldX, this.hoverHandler.WorldY);
				// The status text formats strings[6] with the inline and crossline under the
				// cursor.
				String text = String.format(strings[6], Integer.valueOf(inlineIndex), Integer.valueOf(crosslineIndex));
				this.statusLabel.setText(text);
			}
			
			// Applies the axis locker's lock state and min/max time range to every row.
			if (source == this.scaleWidget) {
				for (StackRow r : this.rows) {
					r.setAxisLocked_Time(this.scaleWidget.locked(), this.scaleWidget.min(), this.scaleWidget.max());
				}
				return;
			}
			
			if (source != this.sequenceWorker) {
				return;
			}
			if (!this.sequenceWorker.MessageData.SequenceModified) {
				return;
			}
			
			//reprocess every row with the changed sequence
			for (int i = 0; i < this.rows.size(); i++) {
				// paint false keeps each row's current zoom while showing the new result.
				this.processRow(i, false);
			}
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Per-row location selector made of a two-entry mode combo, a spinner whose range follows the
	 * mode, and a checkbox that enables the sequence for the row. Each change is announced on
	 * broadcaster as a String from labels. The spinner value is remembered separately for each
	 * mode, so switching modes restores the last value used in that mode.
	 */
	protected class ParameterControl extends LinearLayoutWidget implements ItemListener, ChangeListener, ActionListener {

		/**
		 * Unpacked once, when the class is initialized. Entries 0 and 1 are the combo items and 5
		 * is the checkbox text. Entries 2, 4 and 6 are the messages for spinner, checkbox and
		 * combo changes.
		 */
		private static final String[] labels = VolumeStack_SimpleViewerWidget.unpackStrings(7, new String[] {"", ""}, new int[] {6, 25}, new int[] {89, 85}, new int[] {17, 10, 57, 58, 26, 127, 22});
		
		public static final String firstKey = labels[2];
		public static final String secondKey = labels[3];
		
		protected GenericObjectListener broadcaster = new GenericObjectListener();
		public GenericObjectListener getBroadcaster() {
			return this.broadcaster;
		}
		
		protected JComboBox<String> modeCombo = new JComboBox<String>();
		protected JSpinner valueSpinner = new JSpinner();
		protected JCheckBox checkBox;
		
		/**
		 * Starts true so that spinner events raised while building are ignored. refreshModel and
		 * setSpinnerValue clear it when they finish. If either one throws, it stays true and
		 * stateChanged drops every later spinner change.
		 */
		protected boolean updating = true; //set updating equal to true
		/**
		 * refreshModel clamps this into range: with an inline range of 100 to 500 it becomes 100.
		 */
		protected int savedBasemapValue = -99999; //last used value for basemap
		protected int savedSequenceValue = -99999;//last used value for sequence

		
		/**
		 * Null until refreshModel first succeeds; getSpinnerValue returns -9999 while it is null.
		 */
		protected SpinnerNumberModel spinnerModel = null;
						
		public ParameterControl(String title) {
			super(LinearLayoutWidget.Direction.Vertical, 0, title);
		
			try {
				//add the mode selector and value spinner
				LinearLayoutWidget row1 = createHorizontal(0, null, 0);
				
				//add our box items and set the value
				this.modeCombo.addItem(labels[0]);
				this.modeCombo.addItem(labels[1]);
				// Index 0 is selected before the listener is added, so no itemStateChanged fires
				// during construction.
				this.modeCombo.setSelectedIndex(0);
				this.modeCombo.addItemListener(this);
				
			
				this.valueSpinner.addChangeListener(this);
				
				row1.addComponent(this.modeCombo, 10);
				row1.addComponent(this.valueSpinner, 10);
				
				//finally, add the checkbox
				this.checkBox = new JCheckBox(labels[5]);
				// Checked by default, so new rows run the sequence.
				this.checkBox.setSelected(true);
				this.checkBox.addActionListener(this);
				this.addComponent(this.checkBox, 0);
			
				//finally, set everything right
				this.refreshModel();	
							
			}
			catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
	
		/**
		 * Set the current position in Basemap or Sequence Space.
		 * @param basemapValue value used in basemap mode
		 * @param sequenceValue value used in sequence mode
		 */
		
		public void setSpinnerValue(int basemapValue, int sequenceValue) {
			
			try {
				this.updating = true;
				
				// Only the value for the current mode is applied; the other argument is dropped
				// and not saved.
				if (this.modeCombo.getSelectedIndex() == 0) {
					this.spinnerModel.setValue(new Integer(basemapValue));
				}
				
				else {
					this.spinnerModel.setValue(new Integer(sequenceValue));
				}
				
				this.updating = false;
				
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
			
		}
		
		public boolean isCheckboxSelected() {
			return this.checkBox.isSelected();
		}
		
		public int getSpinnerValue() {
			try {
				if (this.spinnerModel == null) {
					// -9999 means there is no model yet or the read failed.
					return -9999;
				}
				return this.spinnerModel.getNumber().intValue();
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
			
			return -9999;
		}
		
		public String getSelectedMode() {
			return (String)this.modeCombo.getSelectedItem();
		}
		
		/**
		 * Refresh the model for this row, maintaining the current value if possible
		 */
		
		public void refreshModel() {
			
			// Replaces the whole spinner model, so the new range and the clamped value apply
			// together. Index 0 uses the inline range and the saved basemap value. When the static
			// previewMode is set, index 0 instead uses the crossline range and the saved sequence
			// value, like index 1. Example: a crossline range of 10 to 80 with a saved value of 95
			// gives max(10,95)=95, then min(80,95)=80.
			try {
				//suspend event handling
				this.updating = true;
				
				//determine the max range
				int min = 0;
				int max = 10;
				int val = 2;
				
				//set max and min based on mode and values
				if (this.modeCombo.getSelectedIndex() == 0) {
					
					min = VolumeStack_SimpleViewerWidget.this.volume.grid().inlineMin();
					max = VolumeStack_SimpleViewerWidget.this.volume.grid().inlineMax();
					val = this.savedBasemapValue;
					
					//check sequence space
					if (previewMode) {
						min = VolumeStack_SimpleViewerWidget.this.volume.grid().crosslineMin();
						max = VolumeStack_SimpleViewerWidget.this.volume.grid().crosslineMax();
						val = this.savedSequenceValue;
					}
				}
				
				else {
					min = VolumeStack_SimpleViewerWidget.this.volume.grid().crosslineMin();
					max = VolumeStack_SimpleViewerWidget.this.volume.grid().crosslineMax();
					val = this.savedSequenceValue;
				}
			
				val = Math.max(min, val);
				val = Math.min(max, val);
				
				this.spinnerModel = new SpinnerNumberModel(val,min,max,1);
				this.valueSpinner.setModel(this.spinnerModel);

				//resume event handling
				this.updating = false;
						

			} catch (Exception e) {
				ExceptionMonitor.add(e);
				
			}
			
		}

		/**
		 * Checkbox toggles broadcast labels[4], which the parent compares with its own message
		 * table.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				this.broadcaster.broadcast(this, ParameterControl.labels[4]);
			} catch (Exception e2) {
				ExceptionMonitor.add(e2);
			}
		}


		/**
		 * Saves the new value under the current mode before broadcasting firstKey, so refreshModel
		 * can restore it after a mode switch.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			try {
				//swallow, if we are updating
				if (this.updating == true) {
					return;
				}
				
				//swallow, if we have a null model
				if (this.spinnerModel == null) {
					return;
				}
				
				//save the value
				else {
					if (this.modeCombo.getSelectedIndex() == 0) {
						this.savedBasemapValue = this.spinnerModel.getNumber().intValue();
					}
					
					else {
						this.savedSequenceValue = this.spinnerModel.getNumber().intValue();
					}
				}
				
				this.broadcaster.broadcast(this, ParameterControl.firstKey);
			}
			
			catch (Exception e2) {
				ExceptionMonitor.add(e2);
			}
		}


		/**
		 * The spinner range is rebuilt before broadcasting, so listeners see a value that is valid
		 * for the new mode. JComboBox fires this for both the deselected and the selected item, so
		 * each switch refreshes and broadcasts twice.
		 */
		@Override
		public void itemStateChanged(ItemEvent e) {
			try {
				this.refreshModel();
				this.broadcaster.broadcast(this, ParameterControl.labels[6]);
			}
			catch (Exception e2) {
				ExceptionMonitor.add(e2);
			}
		}
	}

	
	/*
	 * Row in the stack
	 */
	protected class StackRow extends Java2D_VertStackedEnsembleDisplayWidget {
		
		/**
		 * sourceEnsemble holds the data loaded from the volume, copyEnsemble is the scratch copy
		 * the sequence runs on, and resultEnsemble is what gets plotted and drawn on the basemap.
		 */
		public Ensemble sourceEnsemble = new Ensemble();
		public Ensemble copyEnsemble = new Ensemble();
		public Ensemble resultEnsemble = new Ensemble();
		
		/**
		 * Basemap overlay for this row; redraw points it at resultEnsemble each time.
		 */
		public Java2D_Paintable_EnsembleCdpOverlay paintable = new Java2D_Paintable_EnsembleCdpOverlay();
		
		/**
		 * Set and read only by loadRow; these defaults apply until the row is first loaded from
		 * its control.
		 */
		public String mode = texts[3];//default fill mode
		public int value = 1;
		
		public StackRow() {
			super(JSplitPane.HORIZONTAL_SPLIT);
			
			try {

				// The header layout depends on whether the project singleton is valid: a valid
				// project gets no header text rows, otherwise one.
				boolean projectValid = RefractionStaticsProject.singleton().valid();
				
				if (projectValid == true) {
					this.HeaderTextRowCount = 0;
					this.setHeaderPlotVisibleCount(0, JSplitPane.HORIZONTAL_SPLIT);
					this.setHeaderPlotHeader(0, 0, this.texts[0], this.texts[1]);
				}
				
				else {
					this.HeaderTextRowCount = 1;
					this.setHeaderPlotVisibleCount(0,0);
					this.setHeaderPlotHeader(0, 0,this.texts[2], this.texts[1]);
				}
				
				
				// Rows draw color-filled traces without wiggles.
				this.DrawColor = true;
				this.DrawWiggles = false;
				
				
				// Shares the outer ensembleWidget, which must already exist when rows are built.
				this.setEnsembleDisplayOptionsWidget(VolumeStack_SimpleViewerWidget.this.ensembleWidget);
			} catch (Exception e) {
				ExceptionMonitor.add(e);
			}
		}
		
		private static final String[] texts = VolumeStack_SimpleViewerWidget.unpackStrings(4, new String[] {"", ""}, new int[] {5, 5}, new int[] {46, 52}, new int[] {19, 80, 43, 64, 65, 60, 116});
		
	}
	
	/**
	 * Affects every instance and takes effect at each control's next refreshModel.
	 */
	public static void setPreviewMode(boolean previewMode) {
		VolumeStack_SimpleViewerWidget.previewMode = previewMode;
	}
	
	public static boolean isPreviewMode() {
		return previewMode;
	}
	
	public static boolean isInteractive() {
		return !isPreviewMode();
	}
	
	private static final String[] strings;
	
	static {
		// Runs when the class is initialized, before any constructor, so strings is ready for the
		// panel builders.
		setPreviewMode(false);
		strings = unpackStrings(15, new String[] {"", ""}, new int[] {14, 10}, new int[] {64, 64}, new int[] {47, 104, 73, 123, 4, 24, 59});
	}
	
	/*
	 * Decodes a string table stored as XOR-masked, length-prefixed segments in one or more blocks
	 */
	private static String[] unpackStrings(int count, String[] blocks, int[] firstLengths, int[] keys, int[] masks) {
		// Segments are written into result in order across all blocks. count must cover every
		// segment, or next++ runs past the array. An empty block is skipped, and its slots stay
		// null.
		String[] result = new String[count];
		int next = 0;
		for (int block = 0; block < blocks.length; block++) {
			String data = blocks[block];
			if (data.isEmpty()) continue;
			int length = firstLengths[block];
			int pos = 0;
			while (true) {
				// Within each segment the mask index restarts at 0 and cycles through masks every
				// 7 characters, combined with the block's key.
				char[] chars = data.substring(pos, pos + length).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					chars[i] = (char) (chars[i] ^ (keys[block] ^ masks[i % 7]));
				}
				// Interned, so equal results share one instance.
				result[next++] = new String(chars).intern();
				pos += length;
				if (pos >= data.length()) {
					break;
				}
				//each following segment is prefixed by its length
				length = data.charAt(pos);
				pos++;
			}
		}
		return result;
	}


	@Override
	public void actionPerformed(ActionEvent e) {
	}
	
}
