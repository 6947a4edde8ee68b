package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.Bin2D;
import com.BrasaLin.Refraction.ExecutionFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.RefractionData;
import com.BrasaLin.Tools.PanelKind;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.Viewer2D;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleDisplay;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceHeaderType;
import com.BrasaLin.Windows.Java2D.Paintables.CmpOverlayPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointerState;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;
import com.BrasaLin.Windows.Shared.TabbedComponentPanel;
import com.BrasaLin.Windows.Shared.TablePane;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

//
//  Refraction window: control, processing and wiggle tabs on the left,
//  ensemble view, map and model views on the right
//
////////////////////////////////////////////////////////////////
public class RefractionSplitPanel 
	extends JSplitPane 
	implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener
{
	//data classes
	protected Ensemble ensemble = new Ensemble(), ensembleCopy = new Ensemble(), processedEnsemble = new Ensemble();

	//tabs
	protected JTabbedPane tabs = new JTabbedPane();
	protected JComboBox<String> binSizeCombo = new JComboBox<String>();

	//left side
	protected EnsembleDisplay ensembleView;
	protected PaintableOptionsWidget wiggleView;
	protected SequenceWidget sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;	
	protected AxisRange xAxisRange, yAxisRange;
	protected PointerState ensembleEvents = new PointerState();
	protected RefractionData model = new RefractionData();
	protected double cursorX, cursorY;
	
	protected CanvasHolder canvasHolder = new CanvasHolder(false); //for control panel, not for tab view
	protected JButton computeButton;

	//data for background map
	protected PaintableLayer basemapLayer = null;
	protected PaintableLayer overlayLayer = null;
	protected ClickHandler clickHandler;
	protected DragHandler dragHandler;

	protected boolean fullMode;

	//right side
	protected LinearLayoutWidget layout;
	protected TablePane firstPanel, secondPanel;
	protected CanvasHolder tabPanel = new CanvasHolder(false);

	protected JRadioButton cmpRadio = new JRadioButton(STRINGS[28]);
	protected JRadioButton binRadio = new JRadioButton(STRINGS[31]);
	protected JRadioButton shotRadio = new JRadioButton(STRINGS[15]);
	protected ButtonGroup modeGroup = new ButtonGroup();
	protected JTextField xBinField = new JTextField(STRINGS[46]);
	protected JTextField yBinField = new JTextField(STRINGS[14]);
	protected JTextField binCountField = new JTextField(STRINGS[34]);
	protected JButton applyButton;

	protected SliderWidget velocitySlider;
	protected ModeSelectorWidget correctionSelector;

	private static final String[] STRINGS;

	//decodes the packed string table
	static
	{
		String[] decoded = new String[49];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char partLength = '\u0005';
		int position = -1;
		outer: while (true)
		{
			int key = 77;
			position++;
			String part = packed.substring(position, position + partLength);
			int stage = -1;
			while (true)
			{
				int currentStage = stage;
				char[] chars = part.toCharArray();
				int charCount = chars.length;
				int currentKey = key;
				int index = 0;
				while (true)
				{
					if (charCount <= index)
					{
						String value = new String(chars).intern();
						switch (currentStage)
						{
							case 0:
								decoded[count++] = value;
								if ((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									break;
								}
								STRINGS = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += partLength) < packedLength)
								{
									partLength = packed.charAt(position);
									continue outer;
								}
								packed = "";
								packedLength = "".length();
								partLength = '\t';
								position = -1;
								break;
						}
						key = 76;
						position++;
						part = packed.substring(position, position + partLength);
						stage = 0;
						break;
					}
					int mask;
					switch (index % 7)
					{
						case 0:
							mask = 27;
							break;
						case 1:
							mask = 107;
							break;
						case 2:
							mask = 83;
							break;
						case 3:
							mask = 49;
							break;
						case 4:
							mask = 35;
							break;
						case 5:
							mask = 65;
							break;
						default:
							mask = 122;
							break;
					}
					chars[index] = (char) (chars[index] ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}

	//
	public RefractionSplitPanel(boolean inputFullMode)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		//create all widgets
		try
		{
			this.fullMode = inputFullMode;

			//get ensemble data class from context
			RefractionContext context = RefractionContext.getContext();	
			model.initialize(context.getModelSource());
			ensembleEvents.target = model;

			this.setLeftComponent(createLeftComponent());
			this.setRightComponent(createRightComponent());

			//load background map paintables
			loadPaintables();

			//paint map content
			refreshDisplay();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//reload model data from RefractionContext
	public void refresh()
	{
		try 
		{
			//get ensemble data class from context
			RefractionContext context = RefractionContext.getContext();	
			this.model.update(context.getModelSource());

			context.getModelTable().load(context.getModelSource());
		} 
		catch (Exception e) 
		{
			ExceptionMonitor.add(e); 
		}
	}
	
	//control panel to be used in tabbed view AND in canvas
	protected JComponent createControlPanel()
	{
		boolean active = RuntimeFlags.FlagSet.isActive();
		
		try
		{
			SparseCmpGatherManager table = RefractionContext.getContext().getCmpGatherManager();

			LinearLayoutWidget topPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			//select sorting mode
			LinearLayoutWidget radioButtonPanel = topPanel.createVertical(3, STRINGS[4], 0);

			//CMP radio button is only enabled for valid CMP data in 3D mode
			radioButtonPanel.addComponent(cmpRadio, 0);
			radioButtonPanel.addComponent(binRadio, 0);
			radioButtonPanel.addComponent(shotRadio, 0);

			boolean imported = table.valid() && RefractionContext.getContext().is3D();
			cmpRadio.setEnabled(imported);
			if(imported) 
			{
				cmpRadio.setSelected(true);
			}
			if (!imported || !active)
			{
				shotRadio.setSelected(true);
			}
			cmpRadio.addActionListener(this);
			binRadio.addActionListener(this);
			shotRadio.addActionListener(this);
			
			modeGroup.add(cmpRadio);
			modeGroup.add(binRadio);
			modeGroup.add(shotRadio);

			//bin sizes
			LinearLayoutWidget topHorizontal = topPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[18], 0);

			binSizeCombo.addItem(STRINGS[42]);

			binSizes:
			{
				if (RefractionContext.getContext().is3D())
				{
					for (int n = 1; n < 11; n++) 
					{
						int size = n * 2 + 1;

						String text = String.format(STRINGS[24], size, size);
						binSizeCombo.addItem(text);
						if (!active)
						{
							break binSizes;
						}
					}
				}
				else
				{
					for (int n = 1; n < 11; n++) 
					{
						int size = n * 2 + 1;

						String text = String.format(STRINGS[48], size);
						binSizeCombo.addItem(text);
						if (!active)
						{
							break binSizes;
						}
					}
				}

				//set default bin size to the first multi-bin option
				{
					binSizeCombo.setSelectedIndex(1);

					topHorizontal.addComponent(binSizeCombo, 10); 
				}

				//labels and map canvas
				{
					topPanel.createLabel(STRINGS[7], 2, 0);
					topPanel.createLabel(STRINGS[36], 2, 0);

					canvasHolder.setAxesVisible(false, false);
					canvasHolder.setToolbarVisible(false);
					topPanel.addComponent(canvasHolder, 10);
				}
			}

			LinearLayoutWidget bottomPanel = topPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			{
				computeButton = bottomPanel.createButton(STRINGS[1], this, 0);
				bottomPanel.addStretch(10);
			}

			//map pointer handlers
			clickHandler = new ClickHandler(MouseEvent.BUTTON1);
			clickHandler.addListener(this);

			dragHandler = new DragHandler();
			dragHandler.addListener(this);

			return topPanel;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}		
	}

	//
	protected JComponent createLeftComponent()
	{
		try
		{
			//create sequence panel
			sequenceWidget = new SequenceWidget(STRINGS[38], EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceWidget.getWorker();
			sequenceWorker.addListener(this);

			//create wiggle options
			wiggleView = new PaintableOptionsWidget(null);
			wiggleView.setShown(false, true);
			wiggleView.setActive(true);
			wiggleView.initialize();

			TabbedComponentPanel tabs = new TabbedComponentPanel();

			tabs.addPanel(PanelKind.Basemap, createControlPanel(), STRINGS[26]);
			tabs.addPanel(PanelKind.Sequence, sequenceWidget, STRINGS[43]);
			tabs.addPanel(PanelKind.Wiggle, wiggleView, STRINGS[32]);

			return tabs;                
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}
	
	//in full-mode, this function creates a splitter pane between the ensemble and the settings panels
	//otherwise
	//in non-full mode, only creates the ensemble view
	protected JComponent createRightComponent()
	{
		boolean active = RuntimeFlags.FlagSet.isActive();
		
		try
		{
			JSplitPane dmSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			if (fullMode)
			{
				dmSplitter.setLeftComponent(createSettingsPanel());
			}
			if (!fullMode || !active)
			{
				dmSplitter.setLeftComponent(createEnsemblePanel());
			}

			{
				dmSplitter.setRightComponent(createPlotControls());

				dmSplitter.setOneTouchExpandable(true);
				dmSplitter.setResizeWeight(1.0);

				tabs.addTab(STRINGS[11], dmSplitter);
				tabs.addTab(STRINGS[41], new RefractionVelocityView(model, RefractionVelocityView.ViewType.Velocity));
				tabs.addTab(STRINGS[23], new RefractionVelocityView(model, RefractionVelocityView.ViewType.Time));
			}

			return tabs;
		}	
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}

	//
	protected JComponent createSettingsPanel()
	{
		try
		{
			JSplitPane uiSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			uiSplitter.setLeftComponent(createEnsemblePanel());

			{
				LinearLayoutWidget contents = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
				{
					LinearLayoutWidget topPanel = contents.createHorizontal(0, null, 0);

					GridLayoutWidget xyThreshold = topPanel.createGridLayoutWidget(0, 5); 
					{
						int iRow = 0;

						xyThreshold.addSimple(iRow++, new JLabel(STRINGS[3]), binCountField);

						xyThreshold.addSimple(iRow++, new JLabel(STRINGS[21]), xBinField);
						xyThreshold.addSimple(iRow++, new JLabel(STRINGS[6]), yBinField);
					}

					{
						LinearLayoutWidget p = topPanel.createVertical(0, null, 5);
						applyButton = p.createButton(STRINGS[35], this, 0);
						p.addStretch(10);
					}

					JTabbedPane middlePane = new JTabbedPane();
					firstPanel = new TablePane();
					secondPanel = new TablePane();
					middlePane.addTab(STRINGS[27], tabPanel);
					middlePane.addTab(STRINGS[39], firstPanel);
					middlePane.addTab(STRINGS[40], secondPanel);
					contents.addComponent(middlePane, 10); 
				}

				uiSplitter.setRightComponent(contents);	
			}

			return uiSplitter;                
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}

	// create ensemble view with static correction controls
	//
	protected JComponent createEnsemblePanel()
	{
		try
		{
			LinearLayoutWidget contents = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			contents.addComponent(createVelocityControls(), 0);

			ensembleView = new EnsembleDisplay(1);
			ensembleView.setHeaderType(TraceHeaderType.TraceHeader);
			ensembleView.setAxisLabels(STRINGS[0], STRINGS[5]);
			ensembleView.setOptions(this.wiggleView);
			contents.addComponent(ensembleView, 10);
			ensembleView.initialize();
			
			ensembleView.addPointerState(0, this.ensembleEvents);

			this.ensembleEvents.enabled = true;	
			this.ensembleEvents.addListener(this);

			return contents;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}

	//
	protected JComponent createVelocityControls()
	{
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);

			try
			{
				correctionSelector = new ModeSelectorWidget(
					LinearLayoutWidget.Direction.Vertical, 
					STRINGS[29],
					STRINGS[10],
					STRINGS[20],
					STRINGS[9]
				);
				correctionSelector.getNotifier().addListener(this);
				panel.addComponent(correctionSelector, 2);

				velocitySlider = new SliderWidget(this, null, STRINGS[8], 0, 3000.0, 1000.0, 22000.0);
				panel.addComponent(velocitySlider, 3); 

				if (!fullMode)
				{
					panel.addStretch(4);
				}
			}
			catch(Exception e)
			{
				throw e;
			}

			readSettingsFromWidgets();

			return panel;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}

	//
	protected JComponent createPlotControls()
	{
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
			{
				xAxisRange = new AxisRange(STRINGS[16], STRINGS[19]);
				xAxisRange.getNotifier().addListener(this);

				yAxisRange = new AxisRange(STRINGS[47], STRINGS[17]);
				yAxisRange.getNotifier().addListener(this);

				panel.addComponent(xAxisRange, 0);
				panel.addComponent(yAxisRange, 0);

				panel.addStretch(10);
			}
			Tools_FontChanger.changeSizeOfFont(panel, -1, null, true);

			return panel;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
			return null;
		}
	}
	
	//
	protected void readSettingsFromWidgets()
	{
		try
		{
			this.model.useConstantVelocity = (this.correctionSelector.getSelectedMode() == 1);
			this.model.useModel = (this.correctionSelector.getSelectedMode() == 2);
			this.model.velocity = velocitySlider.getDoubleValue();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//
	public void handleParameterWidgetChanged(Object sender) 
	{
		try
		{
			if (sender == this.velocitySlider) 
			{
				this.readSettingsFromWidgets();
				this.runProcessing(false);	
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//loading map paintables for later use
	protected void loadPaintables()
	{
		try
		{		
			basemapLayer = ExecutionFlags.loadPaintable(STRINGS[45]);
			overlayLayer = ExecutionFlags.loadPaintable(STRINGS[12]);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//redraw map view based on latest paintables
	protected void refreshDisplay()
	{
		try
		{
			//init the canvas
			CanvasWidget map = this.canvasHolder.getCanvas();
			{
				map.clearPaintables();
				map.resetZoom();
			}

			//add background images to canvas
			try
			{
				if (basemapLayer != null)
				{
					map.addPaintable(
						basemapLayer,
						-9999
					);
				}
			}
			catch(Exception e)
			{
				throw e;
			}
			try
			{
				if (overlayLayer != null)
				{
					map.addPaintable(
						overlayLayer,
						-9999
					);
				}
			}
			catch(Exception e)
			{
				throw e;
			}

			//add our model and other data
			try
			{
				map.addPaintable(this.model, 
					RefractionData.PaintLayer.Map.ordinal()
				);

				if (this.cmpRadio != null && cmpRadio.isSelected())
				{
					SparseCmpGatherManager table = RefractionContext.getContext().getCmpGatherManager();
					if (table.size() > 0)
					{
						CmpOverlayPaintable cmpOverlay = new CmpOverlayPaintable(table);

						map.addPaintable(
							cmpOverlay, 
							-9999
						);
					}
				}
			}
			catch(Exception e)
			{
				throw e;
			}

			//set display options
			{
				map.getAxisSettings().setMode(Viewer2D.RangeMode.Basemap); //map X/Y range
			}

			map.computeBounds();
			map.resetZoom();
			map.refresh();
				
			//add pointer handlers
			{
				map.addHandler(this.clickHandler);
				map.addHandler(this.dragHandler);
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//input button response
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == applyButton)
			{
				this.onSelectionChanged();
			}
			else if (e.getSource() == this.computeButton)
			{
				this.model.compute();
				this.ensemble.clearTraces(true);

				this.runProcessing(true);	

				refreshDisplay();
			}
			else if (
				e.getSource() == this.cmpRadio 
				|| e.getSource() == this.shotRadio
				|| e.getSource() == this.binRadio
			)
			{
				refreshDisplay();
			}
		}
		catch(Exception err)
		{
			ExceptionMonitor.add(err); 
		}
	}	

	//
	public void redrawEnsembles() 
	{
		try
		{
			//update view data
			ensembleView.setEnsemble(0, this.processedEnsemble);

			ensembleView.setRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);

			{
				ensembleView.clearPaintables();
				ensembleView.addPaintable(0, this.model, RefractionData.PaintLayer.Branch.ordinal());
			}
			
			ensembleView.repaintAll();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//
	protected void runProcessing(boolean fullRedraw) 
	{
		boolean active = RuntimeFlags.FlagSet.isActive();
		
		try
		{
			if (this.ensemble == null)
			{
				processedEnsemble = null;
			}

			if (this.ensemble != null || !active)
			{
				//copy ensemble
				this.ensemble.copyToOtherEnsemble(ensembleCopy);

				//process
				this.processedEnsemble = this.sequenceWorker.work(ensembleCopy);
			}

			this.applyStaticCorrection();
			if(fullRedraw)
			{
				this.redrawEnsembles();
			}
			if (!fullRedraw || !active)
			{
				this.ensembleView.repaintView();
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e); 
		}
	}

	//apply static correction to the current processed ensemble
	protected void applyStaticCorrection()
	{
		boolean inactive = RuntimeFlags.FlagSet.isInactive();

		try
		{
			if (correctionSelector.getSelectedMode() == 0) 
			{
				return;
			}

			if (this.processedEnsemble == null)
			{
				return;
			}

			int indexOfOffset = processedEnsemble.dictionary().getEntryIndex(STRINGS[13], STRINGS[30]);
			int indexOfSxcdp = processedEnsemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[22]);
			int indexOfSycdp = processedEnsemble.dictionary().getEntryIndex(STRINGS[37], STRINGS[33]);
			int indexOfRxcdp = processedEnsemble.dictionary().getEntryIndex(STRINGS[44], STRINGS[25]);
			int indexOfRycdp = processedEnsemble.dictionary().getEntryIndex(STRINGS[44], STRINGS[2]);

			//single-velocity method
			if(correctionSelector.getSelectedMode() == 1) 
			{
				double velocity = velocitySlider.getDoubleValue();

				for (int n = 0; n < processedEnsemble.traceCount(); n++) 
				{
					FloatArrayWrapper data = processedEnsemble.trace(n).data();

					double offset = processedEnsemble.trace(n).header().getDouble(indexOfOffset);

					//correct time
					float correction = (float)(1000.0 * offset/velocity); 
					data.addShiftToFirstSampleCoord(0.0f - correction);

					if (inactive) 
					{
						break;
					}
				}
			}
			//2D model method
			else if(correctionSelector.getSelectedMode() == 2) 
			{
				for (int n = 0; n < processedEnsemble.traceCount(); n++) 
				{
					EnsembleTrace trace = processedEnsemble.trace(n);
					FloatArrayWrapper data = trace.data();

					double offset = trace.header().getDouble(indexOfOffset);
					double sxcdp = trace.header().getDouble(indexOfSxcdp);
					double sycdp = trace.header().getDouble(indexOfSycdp);
					double rxcdp = trace.header().getDouble(indexOfRxcdp);
					double rycdp = trace.header().getDouble(indexOfRycdp);

					double cdpXcdp = 0.5 * (sxcdp + rxcdp);
					double cdpYcdp = 0.5 * (sycdp + rycdp);

					float correction = this.model.getTime(cdpXcdp, cdpYcdp, (float)offset, true);
					data.addShiftToFirstSampleCoord(0.0f - correction);

					if (inactive) 
					{
						break;
					}
				}
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e); 
		}
	}

	//
	public void onSelectionChanged()
	{
	}

	//
	public void handleGenericObjectListener(Object sender, Object parameter) 
	{
		try
		{
			if(sender == this.correctionSelector) 
			{
				readSettingsFromWidgets();
				runProcessing(true);	
			}
			else if(sender == this.ensembleEvents) 
			{
				model.setPick(
					ensembleEvents.pickX, 
					ensembleEvents.pickY, 
					ensembleEvents.pickState
				);
				model.rebuild();

				this.runProcessing(false);		
				
				onSelectionChanged();
			}
			else if (sender == this.yAxisRange)
			{
				this.ensembleView.setYRange(
					this.yAxisRange.isAuto(), 
					yAxisRange.getMinimum(), 
					yAxisRange.getMaximum()
				);
			}
			else if (sender == this.xAxisRange)
			{
				this.ensembleView.setXRange(
					this.xAxisRange.isAuto(), 
					xAxisRange.getMinimum(), 
					xAxisRange.getMaximum()
				);
			}
			else if (sender == this.sequenceWorker)
			{
				if (sequenceWorker.settings.interactive) //interactive only
				{
					this.runProcessing(false);
				}
			}
			else if (sender == this.dragHandler) 
			{
				if(this.dragHandler.keyCode == KeyEvent.VK_R)
				{
					this.model.dragTo(dragHandler.dragX, dragHandler.dragY);

					refreshDisplay();
					canvasHolder.getCanvas().repaint();

					if(model.selection == null)
					{
						this.ensemble.clearTraces(false);
						this.runProcessing(true);
					}
				}
			}						
			else if (sender == this.clickHandler) 
			{
				this.updateSelection();
				return;
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}	

	//load bin, CMP or shot ensemble at the clicked map position
	public void updateSelection()
	{
		boolean inactive = RuntimeFlags.FlagSet.isInactive();
		
		try
		{
			//get mouse position
			this.cursorX = clickHandler.worldX;
			this.cursorY = clickHandler.worldY;

			if(this.binRadio.isSelected())
			{
				this.model.selectNear(clickHandler.pixelX, clickHandler.pixelY, this.cursorX, this.cursorY);
				this.model.rebuild();

				cursorX = model.selection.x;
				cursorY = model.selection.y;

				//
				boolean is3D = RefractionContext.getContext().is3D();
				if (is3D)
				{
					Grid3D_Conversion grid = RefractionContext.getContext().getGridConversion();

					grid.setWorldLocation(cursorX, cursorY);

					int size = binSizeCombo.getSelectedIndex();
					this.ensemble.clearTraces(false);
					RefractionContext.getContext().ensemble_Bin3D(this.ensemble, grid.P, grid.Q, size, true);
				}
				if (!is3D || inactive)
				{
					Bin2D binner = RefractionContext.getContext().getBinner();

					int binNumber = binner.computeBin(cursorX, cursorY);

					int size = binSizeCombo.getSelectedIndex();
					this.ensemble.clearTraces(false);
					RefractionContext.getContext().ensemble_Bin2D(ensemble, binNumber, size, true);
				}
			}

			if (cmpRadio.isSelected())
			{
				SparseCmpGatherManager table = RefractionContext.getContext().getCmpGatherManager();

				//select nearest CMP ensemble from the table
				table.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, ensemble);

				RefractionContext.getContext().prepareEnsemble(
					ensemble, true, true
				);

				RefractionContext.getContext().finishEnsemble(ensemble);

				this.model.setCenter(table.selectedX, table.selectedY, 100.0);
			}

			if(this.shotRadio.isSelected())
			{
				this.model.selectNear(clickHandler.pixelX, clickHandler.pixelY, this.cursorX, this.cursorY);
				this.model.rebuild();

				cursorX = model.selection.x;
				cursorY = model.selection.y;

				this.ensemble.clearTraces(true);

				RefractionContext.getContext().shotTable().selectNearestSpatialPoint(cursorX, cursorY);
				int fid = RefractionContext.getContext().shotTable().selectedId;

				RefractionContext.getContext()
					.ensemble_Shot(ensemble, fid, true);

				RefractionContext.getContext().finishEnsemble(ensemble);
			}

			this.runProcessing(true);		

			//
			{
				CanvasWidget map = this.canvasHolder.getCanvas();
				{
					map.updateView();
					map.repaint();
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}

	//rebuild the model from its stored nodes when the selection has no surface yet
	//
	protected void rebuildModel()
	{
		try
		{
			if(model.hasModel == false) return;
			if(model.selection.surface != null) return;

			model.setNodes(model.nodes.length, model.nodes, model.values);
			model.rebuild();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e); 
		}
	}
}
