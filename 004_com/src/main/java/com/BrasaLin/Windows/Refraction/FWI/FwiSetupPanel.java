/*
 * Swing setup screen for a full-waveform inversion (FWI) model, split into a left tab set of
 * controls and a right tab set of plots. Model names come from the subdirectories of the context's
 * FWI directory. Picking one builds an FwiModel, stores it in the RefractionContext singleton, and
 * refreshStats then fills the grid labels and redraws both InversionOptionsPanel plots from that
 * shared model. The start button runs a TomographyTask and reloads the list. The export action
 * evaluates the model at every row of the shot and receiver tables and writes the values into a
 * new column. A rectangle dragged on the shot plot drives the two section plots on the right
 * through mapSelection.
 */
package com.BrasaLin.Windows.Refraction.FWI;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Grid2D;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.FWI.FwiModel;
import com.BrasaLin.Refraction.FWI.FwiModel.SourceRecord;
import com.BrasaLin.Refraction.Tomography.TomographyDataset;
import com.BrasaLin.Refraction.Tomography.TomographyGrid;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MapSelectionModel;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotPanelGroup;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.PlotSettings.AxisDirection;
import com.BrasaLin.Windows.Refraction.Tomography.TomographyTask;
import com.BrasaLin.Windows.Shared.SelectionSource;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class FwiSetupPanel extends JSplitPane implements ApplicationFrameHooks, Messenger.Listener, GenericObjectListener.Listener, ActionListener, ItemListener, SelectionSource.SelectionListener {

	/**
	 * Two instances of the same plot widget: the shot panel sits in the setup tab and owns the map
	 * selection, and the receiver panel is the first tab of the right pane.
	 */
	protected InversionOptionsPanel shotOptionsPanel = new InversionOptionsPanel(true);
	protected InversionOptionsPanel receiverOptionsPanel = new InversionOptionsPanel(false);

	protected PlotPanelGroup plotPanels;
	/**
	 * The selection rectangle drawn on the shot plot. Its change notices reach
	 * handleGenericObjectListener, which rebuilds the section plots from its xMin/yMin/xMax/yMax
	 * corners.
	 */
	protected MapSelectionModel mapSelection = new MapSelectionModel();
	
	protected JButton startButton;

	
	
	protected ComboStringListWrapper modelList = new ComboStringListWrapper();
	/**
	 * While true, model-list change events are ignored so that filling or reselecting the list
	 * does not load a model. It starts true, and loadModelList clears it only after the list is
	 * filled.
	 */
	protected boolean updating = true;

	protected JLabel spacingXLabel = new JLabel("", SwingConstants.TRAILING);
	protected JLabel spacingZLabel = new JLabel("", SwingConstants.TRAILING);
	protected JLabel sizeXLabel = new JLabel("", SwingConstants.TRAILING);
	protected JLabel sizeYLabel = new JLabel("", SwingConstants.TRAILING);
	protected JLabel sizeZLabel = new JLabel("", SwingConstants.TRAILING);
	protected JLabel cellCountLabel = new JLabel("", SwingConstants.TRAILING);


	protected JTextField minOffsetField = new JTextField(STRINGS[15]);
	protected JTextField maxOffsetField = new JTextField(STRINGS[71]);
	protected JTextField frequencyField = new JTextField(STRINGS[21]);
	protected JTextField iterationField = new JTextField(STRINGS[61]);
	protected JButton loadModelButton;



	protected JTextField delayField = new JTextField("");
	protected JButton runDelayButton;


	protected ComboStringListWrapper modelCombo;
	protected JTextField gridSpacingField = new JTextField(STRINGS[42]);
	protected JTextField gridSizeField = new JTextField(STRINGS[40]);
	protected JCheckBox useGridCheck = new JCheckBox(STRINGS[65]);
	
	protected DefaultListModel<String> logModel = new DefaultListModel<>();
	protected JList<String> logList = new JList<>();
	protected JButton clearLogButton;
	protected JTextField velocityField = new JTextField(STRINGS[79]);
	protected JButton applyButton;
	protected JCheckBox normalizeCheck = new JCheckBox(STRINGS[16]);
	protected JButton exportButton;
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JRadioButton fixedOffsetRadio = new JRadioButton(STRINGS[13]);
	protected JRadioButton rangeOffsetRadio = new JRadioButton(STRINGS[48]);

	protected JLabel statusLabel = new JLabel(" ");

	protected JTextField outputNameField = new JTextField(STRINGS[49]);
	protected JTextField fixedOffsetField = new JTextField(STRINGS[28]);
	protected JTextField rangeStartField = new JTextField(STRINGS[66]);
	protected JTextField timeStartField = new JTextField(STRINGS[19]);
	protected JTextField timeEndField = new JTextField(STRINGS[67]);
	protected JCheckBox exportShotsCheck = new JCheckBox(STRINGS[11]);
	protected JCheckBox addOffsetCheck = new JCheckBox(STRINGS[50]);
	protected JTextField offsetScaleField = new JTextField("");
	protected JCheckBox addTimeCheck = new JCheckBox(STRINGS[80]);
	protected JTextField timeScaleField = new JTextField(STRINGS[26]);

	
	
	/**
	 * Created on the first run and reused for every later run, so settings and state held by the
	 * task carry over between runs.
	 */
	protected TomographyTask tomographyTask;


	
    /**
     * Plot widget showing one 2D slice of the current FWI model. A mode combo picks the slice
     * kind, and a depth combo or a value field gives its position. Optional overlay and basemap
     * layers are drawn on top, with pan and zoom enabled on the canvas.
     */
    protected class InversionOptionsPanel extends LinearLayoutWidget implements ActionListener, ItemListener {

		public CanvasHolder plot;
		public JComboBox<String> modeCombo = new JComboBox<String>();
		public JComboBox<String> indexCombo = new JComboBox<String>();
		public JTextField valueField = new JTextField("");
		public JCheckBox overlayCheck = new JCheckBox(LABELS[3]);
		public JCheckBox basemapCheck = new JCheckBox(LABELS[0]);
		public JButton applyButton;
		public boolean suppressEvents = false;

		/**
		 * Label texts for this widget, indexed by position and filled once by the static block
		 * below.
		 */
		private static final String[] LABELS;

		static {
			String[] table = new String[11];
			int count = 0;
			String encoded = "";
			int length = encoded.length();
			char chunk = 14;
			int pos = -1;
			int key = 75;
			boolean lastPart = false;

			while (true) {
				pos = pos + 1;
				char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					int mask;
					switch (idx % 7) {
						case 0: mask = 34; break;
						case 1: mask = 14; break;
						case 2: mask = 56; break;
						case 3: mask = 119; break;
						case 4: mask = 2; break;
						case 5: mask = 76; break;
						default: mask = 60; break;
					}
					chars[idx] = (char) (chars[idx] ^ (key ^ mask));
				}
				table[count++] = new String(chars).intern();

				pos = pos + chunk;
				if (pos < length) {
					chunk = encoded.charAt(pos);
					continue;
				}
				if (lastPart) break;

				// Second block of the table, decoded with another key
				lastPart = true;
				encoded = "";
				length = encoded.length();
				chunk = 10;
				pos = -1;
				key = 28;
			}

			LABELS = table;
		}

		
		/**
		 * Lays out a control row (mode, index combo, value field), a row with the basemap and
		 * overlay checks and an apply button, and the plot canvas, which takes the remaining
		 * stretch.
		 */
		public InversionOptionsPanel(boolean rangeView) {
		    super(LinearLayoutWidget.Direction.Vertical, 0, null);

		    try {
			LinearLayoutWidget tran = createHorizontal(0, null, 0);
			tran.addComponent(modeCombo, 0);
			tran.addComponent(new JLabel(LABELS[9]), 0);
			tran.addComponent(indexCombo, 2);
			tran.addComponent(new JLabel(LABELS[10]), 0);
			tran.addComponent(valueField, 2);
				
			// Item order fixes the mode indices that updatePlot and itemStateChanged test: 0
			// summary grid, 1 shot slice, 2 receiver slice, 3 grid at a typed value.
			modeCombo.addItem(LABELS[7]);
			modeCombo.addItem(LABELS[5]);
			modeCombo.addItem(LABELS[8]);
			modeCombo.addItem(LABELS[4]);
			modeCombo.setSelectedIndex(0);
			modeCombo.addItemListener(this);

			indexCombo.addItemListener(this);

			valueField.addActionListener(this);
			// Mode 0 is selected at this point, so both the value field and the index combo start
			// disabled.
			valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
			indexCombo.setEnabled(modeCombo.getSelectedIndex() == 1 || modeCombo.getSelectedIndex() == 2);

			LinearLayoutWidget bot = createHorizontal(0, null, 0);
			bot.addComponent(basemapCheck, 0);
			basemapCheck.addActionListener(this);

			bot.addComponent(overlayCheck, 0);
			overlayCheck.addActionListener(this);

			applyButton = bot.createButton(LABELS[1], this, 0);
			bot.addStretch(10);

			// Both control rows are drawn two font steps smaller than the default.
			Tools_FontChanger.changeSizeOfFont(tran, -2, null, true);
			Tools_FontChanger.changeSizeOfFont(bot, -2, null, true);
			
			// The canvas holder is created last, after the controls, and gets stretch weight 10 so
			// that it fills the free space.
			plot = new CanvasHolder(true);
			plot.enablePan(true, true);
			plot.enableZoom(true, true);
			
			addComponent(plot, 10);
		    } catch (Exception exception) {
		        ExceptionMonitor.add(exception);
		    }
        }

        
      /**
       * Refills the index combo with one depth value per Z layer of the current model, computed as
       * originZ + i * spacingZ.
       */
      public void refreshOffsets() {
		  String[] checkTable = FwiSetupPanel.getStringTable();

      	try {
        FwiModel model = RefractionContext.instance().fwiModel();
        
        // The combo is emptied before the null check, so with no model loaded it is left empty.
        indexCombo.removeAllItems();
        if (model == null) return;
        
        for (int i=0; i<model.sizeZ(); i++) {
        	// Example: originZ 0, spacingZ 5 and sizeZ 3 give the entries "0.0", "5.0" and "10.0".
        	double offset = model.originZ() + (i * model.spacingZ());
        	indexCombo.addItem(Double.toString(offset));
        if (checkTable != null) return;
        } // end loop through all values
        
        indexCombo.setSelectedIndex(0);
        } catch (Exception exception) {
		    ExceptionMonitor.add(exception);
        }
      }

      
			/**
			 * Rebuilds the canvas from scratch on every call. It picks one grid by mode, adds it,
			 * then adds optional overlay layers, sets the basemap axis direction and refreshes.
			 */
			public void updatePlot() {
				try {
				FwiModel model = RefractionContext.instance().fwiModel();

				CanvasWidget canvas = plot.canvas();
				// Clearing first means a missing model leaves an empty, refreshed canvas rather
				// than stale layers.
				canvas.clear();

				if (model == null) {
					canvas.refresh();
					return;
				}

				Grid2D grid = null;
				
				// The four checks cover modes 0 to 3, and only one of them can match. For modes 1
				// and 2, the index combo position (not its text) is passed as the slice index.
				if (modeCombo.getSelectedIndex() == 0) {
					grid = model.summaryGrid();
				}
				if (modeCombo.getSelectedIndex() == 1) {
					int index = indexCombo.getSelectedIndex();
					grid = model.shotGrid(index);
				}
				if (modeCombo.getSelectedIndex() == 2) {
					int index = indexCombo.getSelectedIndex();
					grid = model.receiverGrid(index);
				}
				if (modeCombo.getSelectedIndex() == 3) {
					// The value field text is read as a number through extractDouble, using the
					// fallback and limits passed here, then narrowed to float for gridAt.
					float time = (float)Tools_Widget.extractDouble(valueField, 0.0, 0.0, 100000.0);
					grid = model.gridAt(time);
				}

				if (grid != null) {
					grid.visible = true;
					// A returned grid is marked visible before it is added. Each later layer also
					// goes in at position 0, ahead of the layers added before it.
					canvas.addLayer(grid, 0);
				}
				
				// Each overlay has its own try, so a failed overlay load is only printed and the
				// grid and the other overlay still appear.
				if (overlayCheck.isSelected() == true) {
					try {
						canvas.addLayer(ExecutionFlags.loadOverlay(LABELS[6]), 0);
					} catch (Exception exception) { exception.printStackTrace(); }
				}

				if (basemapCheck.isSelected() == true) {
					try {
						canvas.addLayer(ExecutionFlags.loadOverlay(LABELS[2]), 0);
					} catch (Exception exception) { exception.printStackTrace(); }
				}

				// The axis direction is set after all layers are in place and before the final
				// refresh.
				canvas.view().setDirection(AxisDirection.Basemap);
				canvas.refresh();
					
				} catch (Exception exception) {
				    ExceptionMonitor.add(exception);
		        }
			}


			@Override
			public void itemStateChanged(ItemEvent e) {
				try {
				// When suppressEvents is set, combo changes skip both the enable logic and the
				// redraw.
				if (suppressEvents) return;

				// Keeps the inputs in line with the mode: the value field only for mode 3, the
				// index combo only for modes 1 and 2.
				valueField.setEnabled(modeCombo.getSelectedIndex() == 3);
				indexCombo.setEnabled(modeCombo.getSelectedIndex() == 1 || modeCombo.getSelectedIndex() == 2);

				if (e.getSource() == modeCombo) updatePlot();

				if (e.getSource() == indexCombo) updatePlot();
				} catch (Exception exception) {
				    ExceptionMonitor.add(exception);
		        }
			}


			@Override
			public void actionPerformed(ActionEvent e) {
			  try {
			    updatePlot();
			  } catch (Exception exception) {
			    ExceptionMonitor.add(exception);
			  }
			}

    }

	
	
	
	/**
	 * Builds both panes, registers for messenger events, then lists the models and loads the
	 * selected one.
	 */
	public FwiSetupPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);




		try {
			setLeftComponent(createLeftPane());
			setRightComponent(createRightPane());
			Messenger.singleton().addListener(this);

			
			// The explicit loadSelectedModel call is needed because loadModelList keeps updating
			// true while it fills the list, so the list's own change event does not load anything.
			loadModelList();
	    	loadSelectedModel();

		} // end of try block
		
		catch (Exception e) { ExceptionMonitor.add(e); }
	}


	
	/**
	 * Builds a combo listing the trace table's columns as returned for the STRINGS[8] argument. It
	 * returns null if the trace store or table cannot be read.
	 */
	protected ComboStringListWrapper createColumnCombo() {
        try {

			ComboStringListWrapper combo = new ComboStringListWrapper(STRINGS[87]);


            RefractionContext context = RefractionContext.instance();
        	ITraceTable traceTable = context.traceStore().traceTable();
			
			ArrayList<String> list = traceTable.columns(STRINGS[8]);
			combo.setStringArray(list);
			
			// Events from this combo reach handleGenericObjectListener, which acts only on
			// mapSelection and modelList senders.
			combo.listener().addListener(this);
			return combo;

		} // end of try block
		
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
        return null;
	}

	
	
    
    
	/**
	 * The right pane holds the receiver plot tab and a tab with the two section panels that
	 * refreshPlots fills.
	 */
	protected JComponent createRightPane() {
        try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(STRINGS[75], receiverOptionsPanel);
			
			// The two panels are addressed as panel(0) and panel(1) in refreshPlots.
			plotPanels = new PlotPanelGroup(2);
			tabs.addTab(STRINGS[10], plotPanels);
		
			return tabs;

		} // end of try block
		
		catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
	}

	

	
	/**
	 * Tab order is setup, data, options, velocity/apply, then log. Each builder returns null if it
	 * fails.
	 */
	protected JComponent createLeftPane() {
        try {
		    JTabbedPane tabs = new JTabbedPane();

			tabs.addTab(STRINGS[94], createSetupPane());
			tabs.addTab(STRINGS[6], createDataPane());
			tabs.addTab(STRINGS[70], createOptionsPane());
			tabs.addTab(STRINGS[43], createExportPane());
			tabs.addTab(STRINGS[4], createListPane());
			
			return tabs;

		} // end of try block
		
		catch (Exception e) { ExceptionMonitor.add(e); }
        return null;
	}

	
    
    
	/**
	 * Log tab with a clear button above the scrolling list.
	 */
	protected JComponent createListPane() {
        try {
		    LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
		    
		    clearLogButton = layout.createButton(STRINGS[56], this, 0);

		    layout.addComponent(new JScrollPane(logList), 10);
            return layout;
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
        return null;
    }	

	
	/**
	 * Empties logModel. It is called after stats refresh, velocity apply and export, so each of
	 * these starts a fresh log.
	 */
	protected void clearLog() {
	  try {
	    logModel.clear();
	  } catch (Exception exception) {
        ExceptionMonitor.add(exception);
      }
	}



	/**
	 * Builds the output options: offset mode, time window, offset and time additions, output name,
	 * the shots check and the export button with its status label.
	 */
	protected JComponent createOptionsPane() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);

			// The button group keeps exactly one of the two offset modes selected, and both radios
			// route to actionPerformed.
			modeGroup.add(fixedOffsetRadio);
			modeGroup.add(rangeOffsetRadio);
			fixedOffsetRadio.setSelected(true);
			fixedOffsetRadio.addActionListener(this);
			rangeOffsetRadio.addActionListener(this);
			
			int col = 0;
			GridLayoutWidget modeGrid = layout.createGridLayoutWidget(3, STRINGS[35], 0);
			modeGrid.addSimple(col++, fixedOffsetRadio, rangeStartField);
			modeGrid.addSimple(col++, rangeOffsetRadio, fixedOffsetField);

			// The fixed radio enables rangeStartField and the range radio enables
			// fixedOffsetField. This matches writeResultColumn, which reads rangeStart in fixed
			// mode and offsetDistance from fixedOffsetField otherwise.
			rangeStartField.setEnabled(fixedOffsetRadio.isSelected());
			fixedOffsetField.setEnabled(rangeOffsetRadio.isSelected());

			
			col = 0;
			modeGrid = layout.createGridLayoutWidget(0, STRINGS[91], 0);
			modeGrid.addSimple(col++, new JLabel(STRINGS[0]), timeStartField);
			modeGrid.addSimple(col++, new JLabel(STRINGS[41]), timeEndField);


			String s = STRINGS[17];
			LinearLayoutWidget sect = layout.createVertical(0, STRINGS[72], 0);
			sect.addComponent(new JLabel(s, SwingConstants.CENTER), 0);
			sect.addComponent(addOffsetCheck, 0);
			// Defaults: adding the per-source offset term is on, and adding the time term is off.
			addOffsetCheck.setSelected(true);
			
			sect.addHorzPair(new JLabel(STRINGS[95]), 0,
					offsetScaleField, 10);


			s = STRINGS[64];
			sect = layout.createVertical(0, STRINGS[44], 0);
			sect.addComponent(new JLabel(s, SwingConstants.CENTER), 0);
			sect.addComponent(addTimeCheck, 0);
			addTimeCheck.setSelected(false);
			
			sect.addHorzPair(new JLabel(STRINGS[9]), 0,
					timeScaleField, 10);


			layout.addHorzPair(new JLabel(STRINGS[84]), 0,
					outputNameField, 10);
			layout.addComponent(exportShotsCheck, 0);


			exportButton = layout.createButton(STRINGS[5], this, 0);

			layout.addComponent(statusLabel, 0);
			layout.addStretch(10);
			return layout;
		} // end of try block

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}




	
	

	
	
	/**
	 * Builds the grid and inversion-parameter tab, including the model column combo and the delay
	 * controls.
	 */
	protected JComponent createDataPane() {
        try {
		    LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
		    
		    loadModelButton = new JButton(STRINGS[54]);
		    loadModelButton.addActionListener(this);

		    
		    runDelayButton = new JButton(STRINGS[39]);
		    runDelayButton.addActionListener(this);

		    
		    modelCombo = createColumnCombo();

		    
		    int col = 0;
		    GridLayoutWidget gridLayout = layout.createGridLayoutWidget(3, STRINGS[68], 0);
		    gridLayout.addSimple(col++, new JLabel(" "),  useGridCheck);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[38]), gridSpacingField);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[85]), gridSizeField);
		    

		    col = 0;
		    gridLayout = layout.createGridLayoutWidget(3, STRINGS[45], 0);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[78]), minOffsetField);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[25]), maxOffsetField);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[33]), frequencyField);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[92]), iterationField);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[53]), modelCombo);
		    gridLayout.addSimple(col++, new JLabel(" "), loadModelButton);

		    
		    gridLayout.addSimple(col++, new JLabel(STRINGS[30]), delayField);
		    gridLayout.addSimple(col++, new JLabel(" "), runDelayButton);

		    
		    // On a machine reporting two or fewer processors, the delay field and its button are
		    // disabled and a red notice is added on the next grid row.
		    int cores = Runtime.getRuntime().availableProcessors();
		    if (cores <= 2) {
		    	runDelayButton.setEnabled(false);
		    	delayField.setEnabled(false);
		    	
		    	JLabel temp = new JLabel(STRINGS[55]);
		    	temp.setForeground(Color.red);
		    	gridLayout.addComponent(temp, col++, 0, 1.0, 1.0, 1, 2);
		    }
		    
		    
		    layout.addStretch(10);
            return layout;
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
        return null;
    }	

	
	
	/**
	 * Builds the tab with the velocity field, the normalize check (on by default) and the
	 * applyButton that applyModelSettings handles. All of its fonts are made two steps smaller.
	 */
	protected JComponent createExportPane() {
        try {
		    LinearLayoutWidget layout = LinearLayoutWidget.vert(3, null);
		    
		    
		    LinearLayoutWidget options = layout.createVertical(0, STRINGS[90], 0);

		    
		    JLabel temp = new JLabel(STRINGS[31], SwingConstants.CENTER);
		    temp.setForeground(Color.red);
		    options.addComponent(temp, 0);
		    
		    options.addHorzPair(new JLabel(STRINGS[51]), 0,
		    		velocityField, 10);
		    
		    options.addComponent(normalizeCheck, 0);
		    normalizeCheck.setSelected(true);

		    applyButton = options.createButton(STRINGS[22], this, 0);

		    
		    Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

		    
		    layout.addStretch(10);
            return layout;
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
        return null;
    }	

	
	
	/**
	 * Builds the setup tab: model list with start button, read-only grid statistics, a notice
	 * label and the shot plot.
	 */
	protected JComponent createSetupPane() {
        try {
		    LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
		    
	        LinearLayoutWidget modelLayout = layout.createHorizontal(0, STRINGS[74], 0);
			modelLayout.addComponent(modelList, 10);
			modelList.listener().addListener(this);

			startButton = modelLayout.createButton(STRINGS[2], this, 0);

		    
			int col = 0;
		    GridLayoutWidget gridLayout = layout.createGridLayoutWidget(0, STRINGS[76], 0);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[18]), spacingXLabel);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[1]), spacingZLabel);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[27]), sizeXLabel);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[86]), sizeYLabel);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[93]), sizeZLabel);
		    gridLayout.addSimple(col++, new JLabel(STRINGS[37]), cellCountLabel);


			JLabel temp = new JLabel(STRINGS[63], SwingConstants.CENTER);
			temp.setForeground(Color.blue);
			temp.setBorder(BorderFactory.createRaisedBevelBorder());
			layout.addComponent(temp, 0);

			
			layout.addComponent(shotOptionsPanel, 11);
			
			// Only the shot plot accepts rectangle selection. Its model is the shared
			// mapSelection, and this panel listens to it.
			shotOptionsPanel.plot.canvas().enableSelection();
			shotOptionsPanel.plot.canvas().setSelectionModel(mapSelection);
			mapSelection.addListener(this);

			return layout;
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
        return null;
    }	
    
    
    

	/**
	 * Fills modelList with the subdirectory names under the context's FWI directory, skipping the
	 * one that matches STRINGS[7] ignoring case.
	 */
	protected void loadModelList() {
		String[] checkTable = getStringTable();

		try {
		// Set before the list changes so that the change events it fires are ignored by
		// handleGenericObjectListener.
		updating = true;
	  
		RefractionContext context = RefractionContext.instance();
        String baseName = context.fwiDirectory();
        
        ArrayList<String> list = Tools_FileSystem.subdirectories(baseName, false);
        ArrayList<String> list2 = new ArrayList<String>();
        
	      for (String s : list) {
	    	  if (checkTable != null) return;

	    	  if (s.equalsIgnoreCase(STRINGS[7]) == false) list2.add(s);
	    	
	    	if (checkTable != null) break;
	    } // end loop through all names
		
        modelList.setStringArray(list2);

        // Cleared only on success. If an exception is thrown above, updating stays true and later
        // list picks are ignored.
        updating = false;
		
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	} // end of loadModelList() method




	/**
	 * Brings every view in line with the context's current model: depth combos, cleared log, grid
	 * labels and both slice plots. With no model, the labels are blanked and the plots are not
	 * redrawn.
	 */
	protected void refreshStats() {
		try {
		RefractionContext context = RefractionContext.instance();
		FwiModel model = context.fwiModel();

		// Depth combos are refilled before updatePlot runs at the end, so slice indices refer to
		// the current model's layers.
		shotOptionsPanel.refreshOffsets();
		receiverOptionsPanel.refreshOffsets();
		clearLog();
		
		if (model == null) {
			spacingXLabel.setText("");
			spacingZLabel.setText("");
			sizeXLabel.setText("");
			sizeYLabel.setText("");
			sizeZLabel.setText("");
			cellCountLabel.setText("");
			return;
		}
		
		
		spacingXLabel.setText(Double.toString(model.spacingX()));
		spacingZLabel.setText(Double.toString(model.spacingZ()));
		sizeXLabel.setText(Integer.toString(model.sizeX()));
		sizeYLabel.setText(Integer.toString(model.sizeY()));
		sizeZLabel.setText(Integer.toString(model.sizeZ()));

		// cellCountLabel shows an estimated size in megabytes, at 8 bytes per cell plus one.
		// Example: 200 x 100 x 50 = 1,000,000 cells gives 8,000,000 bytes, which is 8.0 MB, shown
		// as 9.
		double cells = (double)model.sizeX() * (double)model.sizeY() * (double)model.sizeZ();
		double bytes = cells * 8.0;
		bytes = bytes * 0.000001;
		int megaBytes = (int)bytes + 1;
		
		cellCountLabel.setText(Integer.toString(megaBytes));

		// Plots are redrawn last, after the combos and labels reflect the new model.
		shotOptionsPanel.updatePlot();
		receiverOptionsPanel.updatePlot();
		
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}
	
	
	
	
	
	/**
	 * Builds a new FwiModel from the selected list name and makes it the context's current model.
	 * It does nothing when there is no selection or the name is empty.
	 */
	protected void loadSelectedModel() {
		try {
		String name = modelList.getSelectedString();
		if (name == null) return;
		if (name.length() < 1) return;


		// Each call constructs a fresh model object, even when the same name is picked again.
		FwiModel model = new FwiModel(name);
		RefractionContext.instance().setFwiModel(model);

		refreshStats();
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}
	
	
	
	/**
	 * Runs the FWI tomography task synchronously. Only when it reports completion does it rescan
	 * the model directory, reselect the current model and refresh all views.
	 */
	protected void runInversion() {
		try {
		if (tomographyTask == null) tomographyTask = new TomographyTask(TomographyTask.Method.FWI3D, TomographyTask.Interpolation.Linear);
		tomographyTask.execute();
		
		// On an unfinished run the list and views are left as they were.
		if (tomographyTask.completed == false) return;
		
			
		loadModelList();

		RefractionContext context = RefractionContext.instance();
		FwiModel model = context.fwiModel();
		

		if (model != null) {
			// Reselect the current model without triggering a reload
			updating = true;
			// The flag keeps a selection event from reaching loadSelectedModel, which would
			// otherwise replace the context's model with a newly built one of the same name.
			modelList.setPreferredSelected(model.name());
			updating = false;
		}

		refreshStats();
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}

	
	
	
	/**
	 * Applies the velocity from velocityField, with the normalize flag, to the current model. It
	 * shows an error dialog and stops if there is no model or the shared data set is empty.
	 */
	protected void applyModelSettings() {
		try {
		RefractionContext context = RefractionContext.instance();
		FwiModel model = context.fwiModel();

		if (model == null) {
			JOptionPane.showMessageDialog(null, STRINGS[57], STRINGS[81], JOptionPane.ERROR_MESSAGE);
			return;
		}

		
		
		// The data count comes from the shared state, not from the model, so a model with no
		// loaded data is rejected here.
		int count = RefractionContext.sharedState().data().count();
		
		if (count < 1) {
			JOptionPane.showMessageDialog(null, STRINGS[77], STRINGS[69], JOptionPane.ERROR_MESSAGE);
			return;
		}

		
		// Read through extractDouble with the fallback and limits given, then passed to the model
		// as a float.
		double velocity = Tools_Widget.extractDouble(velocityField, 100.0, 1.0, 1000.0);
		boolean normalize = normalizeCheck.isSelected();
		model.applyVelocity((float)velocity, normalize);

		
		clearLog();
		
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}

	
	
	
	
	/**
	 * Writes a result column to the shot table, then to the receiver table, using the same output
	 * name in both. It then optionally exports under that name.
	 */
	protected void exportResults() {
		try {
		RefractionContext context = RefractionContext.instance();
		FwiModel model = context.fwiModel();
		
		if (model == null) return;

		
		// Save shot value
		writeResultColumn(model.shots, context.shotTable(), STRINGS[88], false);
		
		// Save receiver value; this call also writes the history
		writeResultColumn(model.receivers, context.receiverTable(), STRINGS[29], true);
		
		
		if (exportShotsCheck.isSelected()) {
			// outputName is the field set by writeResultColumn, so this export must follow the two
			// writes above.
			ExecutionFlags.export(outputName);
		}
		
		clearLog();
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}

	
	
	
	
	/**
	 * Output column name shared between writeResultColumn, which sets it, and exportResults, which
	 * reads it.
	 */
	protected String outputName;

	
	/**
	 * For each row of the table, evaluates the model at the row's x, y and z, optionally adds time
	 * and per-source terms, and stores the value in a newly appended double column. With
	 * saveHistory set, it also logs the parameters to the model history.
	 */
	protected void writeResultColumn(HashMap_Integers<SourceRecord> data, Table_Abstract table, String columnName, boolean saveHistory) {
		String[] checkTable = getStringTable();

		try {
		RefractionContext context = RefractionContext.instance();
		FwiModel model = context.fwiModel();
		
		if (model == null) return;

		
		
        
		// Check name
		outputName = outputNameField.getText();
		// The cleaned name must keep at least two characters. Otherwise nothing is written and the
		// method returns with outputName holding the short cleaned text.
		outputName = Tools_Strings.removeCrap(outputName, true);
		if (outputName.length() < 2) return;
		
		
		// The prefix is added only after the length check, so it does not count toward the
		// two-character minimum.
		outputName = STRINGS[23] + outputName;
	
		boolean addTime = addTimeCheck.isSelected();
		double timeScale = Tools_Widget.extractDouble(timeScaleField, 1.0, -10.0, 10.0);

		
		double offsetScale = Tools_Widget.extractDouble(offsetScaleField, 1.0, -10.0, 10.0);
		boolean addOffset = addOffsetCheck.isSelected();

		
		// Every option is read once before the row loop, so all rows use the same settings.
		boolean fixedOffset = fixedOffsetRadio.isSelected();
		double rangeStart = Tools_Widget.extractDouble(rangeStartField, 0.0, -30000.0, 30000.0);
		double offsetDistance = 100.0;
		if (fixedOffset == false) {
			offsetDistance = Tools_Widget.extractDouble(fixedOffsetField, 100.0, 1.0, 30000.0);
		}

		
		double timeStart = Tools_Widget.extractDouble(timeStartField, 0.0, -30000.0, 30000.0);
		double timeEnd = Tools_Widget.extractDouble(timeEndField, 1000.0, 100.0, 30000.0);

		
		
		
		// Grab col
        int col = table.column_append(outputName, DataType.Double);
        

        // columnName names the column holding each row's source id. That id is looked up in the
        // data map further down.
        int sourceIndexColumn = table.column_indexOfColumn(columnName);
        
        
        int tCol = table.column_indexOfColumn(STRINGS[89]);
        int xCol = table.column_indexOfColumn(STRINGS[47]);
        int yCol = table.column_indexOfColumn(STRINGS[32]);
        int zCol = table.column_indexOfColumn(STRINGS[82]);
        // The -9999 sentinel means no depth-offset column, and the row loop then uses a zOffset of
        // 0.
        int oCol = -9999;
        if (table.column_exists(STRINGS[73])) {
        	oCol = table.column_indexOfColumn(STRINGS[36]);
        }

        
		// Traverse all rows
        for (int r=0; r<table.row_count(); r++) {
    	  double x = table.getDouble(r, xCol);
    	  double y = table.getDouble(r, yCol);
    	  double z = table.getDouble(r, zCol);
    	  
    	  double zOffset = 0;
    	  // When present, the row's offset is subtracted from z before evaluation. It is not
    	  // subtracted when offsetConstant is derived below.
    	  if (oCol >= 0) zOffset = table.getDouble(r, oCol);
    	  
    	  int id = table.getInt(r, sourceIndexColumn);

    	  double offsetConstant = rangeStart;
    	  
    	  if (fixedOffset == false) {
    		  // Range mode ties the offset constant to the row depth. Example: z = 250 with
    		  // offsetDistance 100 gives 150, while fixed mode uses rangeStart for every row.
    		  offsetConstant = z - offsetDistance;
    	  }
    	  
    	  
    	  // evaluate stores its output in model.result, so the result must be read right after
    	  // this call and before the next row.
    	  model.evaluate(x, y, z - zOffset, offsetConstant, timeStart, timeEnd);
    		  
    	  double value = model.result;
    	  // Example: result 12, timeScale 1 and a time column value of 3 give 15.
    	  if (addTime) value = value + (timeScale * table.getDouble(r, tCol));
    	  
    	  
    	  // Rows whose id is not in the map get no offset term. Example: 15 plus offsetScale 0.5
    	  // times rec.value 4 gives 17.
    	  if (addOffset) {
    		  if (data.containsKey(id)) {
    			  SourceRecord rec = data.get(id);
    			  value = value + (offsetScale * rec.value);
    		  }
    	  }

    	  table.putDouble(r, col, value);
    	  if (checkTable != null) break;
        } // end loop through rows

        
        // Listeners are told about the new column only once, after every row has been written.
        context.tableNotifier().columnAdded(table, outputName);
        
        
  		
        // The history entries and the save have their own try, so a failure there is only printed
        // and the column already written stays.
        if (saveHistory) {
			try {
			model.history().addWithTime(STRINGS[12]);
			model.history().add(STRINGS[83] + outputName);
			if (addOffset) model.history().add(STRINGS[14] + Double.toString(offsetScale));
			if (exportShotsCheck.isSelected()) model.history().add(STRINGS[52]);

			
			if (fixedOffset) {
				model.history().add(STRINGS[62] + Double.toString(rangeStart));
			} else {
				model.history().add(STRINGS[46] + Double.toString(offsetDistance));
			}
			
			model.history().add(STRINGS[24] + Double.toString(timeStart));
			model.history().add(STRINGS[59] + Double.toString(timeEnd));

	  		model.history().save();
	  		
			} catch (Exception exception) { exception.printStackTrace(); }
        }
        
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}
	
	
	
	

	/**
	 * Routes button and radio events to their handlers. Each handled source returns right away.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
        try {
		RefractionContext.instance();
		
		if (e.getSource() == clearLogButton) {
			clearLog();
			return;
		}
		
		if (e.getSource() == applyButton) {
			applyModelSettings();
			return;
		}
		
		if (e.getSource() == exportButton) {
			exportResults();
			return;
		}

		// Both radios run the same toggle, because the button group means a click on either
		// changes both selection states.
		if (e.getSource() == rangeOffsetRadio) {
			rangeStartField.setEnabled(fixedOffsetRadio.isSelected());
			fixedOffsetField.setEnabled(rangeOffsetRadio.isSelected());
			return;
		}
		
		if (e.getSource() == fixedOffsetRadio) {
			rangeStartField.setEnabled(fixedOffsetRadio.isSelected());
			fixedOffsetField.setEnabled(rangeOffsetRadio.isSelected());
			return;
		}
		
		
		if (e.getSource() == startButton) {
			runInversion();
			return;
		}

        } catch (Exception exception) { ExceptionMonitor.add(exception); }
	}

	
	@Override
	public void onSelectionChanged(SelectionSource source, String value) { }
	
	@Override
	public void itemStateChanged(ItemEvent e) { }

	@Override
	public void handleMessenger(Messenger.Message message, Object a, Object b) { }
    

	
	
	


	/**
	 * Rebuilds the two section plots along the line between the corners of the map selection. It
	 * stops after clearing when no tomography dataset is loaded.
	 */
	protected void refreshPlots() {
		try {
		plotPanels.clear();
		
		RefractionContext context = RefractionContext.instance();
	    TomographyDataset dataset = context.tomographyDataset();
	    
	    if (dataset == null) return;
		
      	double xMin = mapSelection.xMin;
    	double yMin = mapSelection.yMin;
      	double xMax = mapSelection.xMax;
    	double yMax = mapSelection.yMax;

	 	// project overwrites dataset.distance, so each corner's distance is copied right after its
	 	// own projection.
	 	dataset.project(xMin, yMin, true, true);
      	double x1 = dataset.distance;
      	
      	dataset.project(xMax, yMax, true, true);
      	double x2 = dataset.distance;
      	
	 	
	 	// The grid is filled between the two corners, and its start and end are set to their
	 	// projected distances, so the section is measured along the line.
	 	TomographyGrid grid = dataset.createGrid();
	 	dataset.fillSection(grid, xMin, yMin, xMax, yMax);
	 	grid.setStart((float)x1);
	 	grid.setEnd((float)x2, 1000f);
      	plotPanels.panel(0).setData(grid, 1000);
      	plotPanels.panel(1).setData(grid, 1002);
		
		plotPanels.setTitle(0, STRINGS[58]);
		plotPanels.setTitle(1, STRINGS[60]);

		plotPanels.setDirection(AxisDirection.Normal);
		plotPanels.refresh();
	 	
	 	// The shot plot canvas is repainted once the section panels are refreshed.
	 	shotOptionsPanel.plot.canvas().repaint();
        } catch (Exception exception) { ExceptionMonitor.add(exception); }
	}
	

	

	
	
	/**
	 * mapSelection changes rebuild the section plots. modelList changes load the picked model
	 * unless a list update is in progress, and other senders are ignored.
	 */
	@Override
	public void handleGenericObjectListener(Object sender, Object value) {
        try {
		if (sender == mapSelection) {
			refreshPlots();
		}

		// The mapSelection branch above does not return, so this check is what stops the method
		// for that sender.
		if (sender != modelList) return;
		if (updating) return;

		loadSelectedModel();
		} catch (Exception exception) { ExceptionMonitor.add(exception); }
	}


    private static String[] stringTable;
    public static void setStringTable(String[] table) { FwiSetupPanel.stringTable = table; }
    public static String[] getStringTable() { return FwiSetupPanel.stringTable; }
    
    /**
     * Frame title, description and key come from the text table, and the frame is always enabled.
     */
    @Override
    public String getFrameTitle() { return STRINGS[34]; }
    @Override
    public String getFrameDescription() { return STRINGS[20]; }
    @Override
    public String getFrameKey() { return STRINGS[3]; }
    @Override
    public boolean isFrameEnabled() { return true; }

    /**
     * Text table for this panel's labels, titles, column names, history lines and messages,
     * indexed by position. Being static, it is filled before any instance field initializer above
     * reads it.
     */
    private final static String[] STRINGS;
    
    static {
          String[] table = new String[96];
          int count = 0;
          String encoded = "";
          int length = encoded.length();
          setStringTable(null);
          char chunk = 11;
          int pos = -1;
          int key = 109;
          boolean lastPart = false;

          while (true) {
            pos = pos + 1;
            char[] chars = encoded.substring(pos, pos + chunk).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
              int mask;
              switch (idx % 7) {
                case 0: mask = 100; break;
                case 1: mask = 83; break;
                case 2: mask = 126; break;
                case 3: mask = 12; break;
                case 4: mask = 21; break;
                case 5: mask = 81; break;
                default: mask = 27; break;
              }
              chars[idx] = (char) (chars[idx] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();

            pos = pos + chunk;
            if (pos < length) {
              chunk = encoded.charAt(pos);
              continue;
            }
            if (lastPart) break;

            // Second block of the table, decoded with another key
            lastPart = true;
            encoded = "";
            length = encoded.length();
            chunk = 5;
            pos = -1;
            key = 102;
          }

      STRINGS = table;
    }
}
