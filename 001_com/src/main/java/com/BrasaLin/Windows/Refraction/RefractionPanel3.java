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
import com.BrasaLin.Math.BinIndexer2D;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Tools.ColorOption;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.MapAxes;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleView;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayMode;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EnsembleEventHandler;
import com.BrasaLin.Windows.Shared.OffsetSelector;
import com.BrasaLin.Windows.Shared.TableWidget;
import com.BrasaLin.Windows.Shared.Tabs;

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

public class RefractionPanel3 extends JSplitPane implements ActionListener,
		GenericObjectListener.Listener, IParameterWidgetListener
{
	protected Ensemble inputEnsemble = new Ensemble();
	protected Ensemble workEnsemble = new Ensemble();
	protected Ensemble outputEnsemble = new Ensemble();
	protected JTabbedPane tabs = new JTabbedPane();
	protected JComboBox<String> binSizeCombo = new JComboBox<String>();
	protected EnsembleView traceDisplay;
	protected EnsembleSettingsWidget wiggleDisplay;
	protected SequenceWidget sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;
	protected RangeControl topWidget;
	protected RangeControl bottomWidget;
	protected EnsembleEventHandler eventHandler = new EnsembleEventHandler();
	protected RefractionModel refractionModel = new RefractionModel();
	protected double worldX, worldY;
	protected CanvasPanel canvas = new CanvasPanel(false);
	protected JButton computeButton;
	protected Paintable basemapPaintable = null;
	protected Paintable gridPaintable = null;
	protected ClickHandler clickHandler;
	protected DragHandler dragHandler;

	protected boolean fullMode;
	protected LinearLayoutWidget layout;
	protected TableWidget velocityPlot;
	protected TableWidget timePlot;
	protected CanvasPanel placeholderCanvas = new CanvasPanel(false);

	protected JRadioButton cmpRadio = new JRadioButton(strings[35]);
	protected JRadioButton gridRadio = new JRadioButton(strings[27]);
	protected JRadioButton shotRadio = new JRadioButton(strings[48]);
	protected ButtonGroup radioGroup = new ButtonGroup();

	protected JTextField ratioField = new JTextField(strings[4]);
	protected JTextField offsetField = new JTextField(strings[34]);
	protected JTextField spacingField = new JTextField(strings[7]);
	protected JButton applyButton;

	protected SliderWidget offsetSlider;
	protected OffsetSelector offsetSelector;

	public RefractionPanel3(boolean fullMode)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			this.fullMode = fullMode;
			var model = RefractionModel2.getInstance();
			refractionModel.initializeFrom(model.getVelocityGrid());
			eventHandler.model = refractionModel;

			setLeftComponent(this.createLeftPane());
			setRightComponent(this.createMainSplit());
			loadBasemaps();
			this.repaintCanvas();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void loadModel(String path)
	{
		try
		{
			refractionModel.load(path);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void setModelPath(String path)
	{
		try
		{
			refractionModel.setPath(path);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void recomputeModel()
	{
		try
		{
			var model = RefractionModel2.getInstance();
			refractionModel.updateFrom(model.getVelocityGrid());
			model.getGridStore().save(model.getVelocityGrid());
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	protected JComponent createSelectionPanel()
	{
		try
		{
			SparseCmpGatherManager gatherManager=RefractionModel2.getInstance().getCmpGatherManager();
			LinearLayoutWidget selectionLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
			
			LinearLayoutWidget radioLayout=selectionLayout.createVertical(3,RefractionPanel3.strings[14],0);
			radioLayout.addComponent(cmpRadio,0);
			radioLayout.addComponent(gridRadio,0);
			radioLayout.addComponent(shotRadio,0);
	        boolean cmpEnabled=gatherManager.valid() && RefractionModel2.getInstance().is3D();
	        cmpRadio.setEnabled(cmpEnabled);
	        if (cmpEnabled) cmpRadio.setSelected(true);
	        else shotRadio.setSelected(true);
	        cmpRadio.addActionListener(this);
	        gridRadio.addActionListener(this);
			shotRadio.addActionListener(this);

			radioGroup.add(cmpRadio);
			radioGroup.add(gridRadio);
			radioGroup.add(shotRadio);
			LinearLayoutWidget comboLayout=selectionLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,RefractionPanel3.strings[46],0);
			binSizeCombo.addItem(RefractionPanel3.strings[9]);
			if(RefractionModel2.getInstance().is3D())
			{
				for(int n=1;n<11;n++)
				{
					var siteSpacing=(2*n)+1;
					var text=String.format(RefractionPanel3.strings[0],siteSpacing,siteSpacing);
					binSizeCombo.addItem(text);
				}
			}
			else
			{
				for(int n=1;n<11;n++)
				{
					var siteSpacing=(2*n)+1;
					var text=String.format(RefractionPanel3.strings[11],siteSpacing);
					binSizeCombo.addItem(text);
				}				
			}

			binSizeCombo.setSelectedIndex(1);
			comboLayout.addComponent(binSizeCombo,10);
			selectionLayout.createLabel(strings[40],2,0);
			selectionLayout.createLabel(strings[5],2,0);
			canvas.setScrollBars(false,false);
			canvas.setCoordinateBar(false);
			selectionLayout.addComponent(canvas,10);
			LinearLayoutWidget buttonLayout=selectionLayout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null,0);
			computeButton=buttonLayout.createButton(RefractionPanel3.strings[45],this,0);
			buttonLayout.addStretch(10);
			clickHandler=new ClickHandler(MouseEvent.BUTTON1);
			clickHandler.addListener(this);
			dragHandler=new DragHandler();
			dragHandler.addListener(this);
			return selectionLayout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createLeftPane()
	{
		try
		{
			sequenceWidget=new SequenceWidget(RefractionPanel3.strings[47],EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker=sequenceWidget.getWorker();
			sequenceWorker.addListener(this);
			wiggleDisplay=new EnsembleSettingsWidget(null);
			wiggleDisplay.setOptions(false,true);
			wiggleDisplay.setWiggleEnabled(true);
			wiggleDisplay.updateSettings();
			var layers=new Tabs();
			layers.addPage(ColorOption.Basemap,createSelectionPanel(),RefractionPanel3.strings[36]);
			layers.addPage(ColorOption.Sequence,sequenceWidget,RefractionPanel3.strings[38]);
			layers.addPage(ColorOption.Wiggle,wiggleDisplay,RefractionPanel3.strings[6]);
			return layers;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createMainSplit()
	{
		try
		{
			JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			if(fullMode)
			{
				split.setLeftComponent(createVelocityPanel());
			}
			else
			{
				split.setLeftComponent(createTracePanel());
			}
			split.setRightComponent(createDisplayPanel());
			split.setOneTouchExpandable(true);
			split.setResizeWeight(1);
			tabs.addTab(RefractionPanel3.strings[13],split);
			tabs.addTab(RefractionPanel3.strings[8],new RefractionPlotPanel(refractionModel,RefractionPlotPanel.PlotType.Velocity));
			tabs.addTab(RefractionPanel3.strings[31],new RefractionPlotPanel(refractionModel,RefractionPlotPanel.PlotType.Time));
			return tabs;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createVelocityPanel()
	{
		try
		{
			JSplitPane split=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			split.setLeftComponent(createTracePanel());
			LinearLayoutWidget verticalLayout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			LinearLayoutWidget horizontalLayout=verticalLayout.createHorizontal(0,null,0);
			GridLayoutWidget gridLayout=horizontalLayout.createGridLayoutWidget(0,5);
			int n=0;
			gridLayout.addSimple(n++,new JLabel(RefractionPanel3.strings[33]),spacingField);
			gridLayout.addSimple(n++,new JLabel(RefractionPanel3.strings[15]),ratioField);
			gridLayout.addSimple(n++,new JLabel(RefractionPanel3.strings[18]),offsetField);
			LinearLayoutWidget buttonColumn = horizontalLayout.createVertical(0, null, 5);
			applyButton=buttonColumn.createButton(RefractionPanel3.strings[23],this,0);
			buttonColumn.addStretch(10);
			JTabbedPane velocityTabs=new JTabbedPane();
			velocityPlot=new TableWidget();
			timePlot=new TableWidget();
			velocityTabs.addTab(RefractionPanel3.strings[20],placeholderCanvas);
			velocityTabs.addTab(RefractionPanel3.strings[16],velocityPlot);
			velocityTabs.addTab(RefractionPanel3.strings[30],timePlot);
			verticalLayout.addComponent(velocityTabs,10);
			split.setRightComponent(verticalLayout);
			return split;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createTracePanel()
	{
		try
		{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			layoutWidget.addComponent(createOffsetPanel(),0);
			traceDisplay=new EnsembleView(1);
			traceDisplay.setDisplayMode(TraceDisplayMode.TraceHeader);
			traceDisplay.setHeaderKeys(strings[21],strings[19]);
			traceDisplay.setSettings(wiggleDisplay);
			layoutWidget.addComponent(traceDisplay,10);
			traceDisplay.initialize();
			traceDisplay.setEventHandler(0,eventHandler);
			eventHandler.editable=true;
			eventHandler.addListener(this);
			return layoutWidget;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createOffsetPanel()
	{
		try
		{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal,0,null);
			offsetSelector=new OffsetSelector(LinearLayoutWidget.Direction.Vertical,strings[42],strings[39],strings[12],strings[17]);
			offsetSelector.listeners().addListener(this);
			layoutWidget.addComponent(offsetSelector,2);
			offsetSlider=new SliderWidget(this,null,RefractionPanel3.strings[10],0,3000.0,1000.0,22000.0);
			layoutWidget.addComponent(offsetSlider,3);
			if(!fullMode) layoutWidget.addStretch(4);
			updateModelFromControls();
			return layoutWidget;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected JComponent createDisplayPanel()
	{
		try
		{
			LinearLayoutWidget layoutWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
			topWidget=new RangeControl(RefractionPanel3.strings[2],RefractionPanel3.strings[44]);
			topWidget.listeners().addListener(this);
			bottomWidget=new RangeControl(RefractionPanel3.strings[3],RefractionPanel3.strings[24]);
			bottomWidget.listeners().addListener(this);
			layoutWidget.addComponent(topWidget,0);
			layoutWidget.addComponent(bottomWidget,0);
			layoutWidget.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layoutWidget,-1,null,true);
			return layoutWidget;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
		return null;
	}

	protected void updateModelFromControls()
	{
		try
		{
			refractionModel.useLinearShift=offsetSelector.getSelectedIndex()==1;
			refractionModel.useModelShift=offsetSelector.getSelectedIndex()==2;
			refractionModel.shiftVelocity=offsetSlider.getDoubleValue();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleParameterWidgetChanged(Object source)
	{
		try
		{
			if(source==offsetSlider)
			{
				updateModelFromControls();
				refreshEnsembles(false);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void loadBasemaps()
	{
		try
		{
			basemapPaintable = DebugFlags.loadPaintable(strings[26]);
			gridPaintable = DebugFlags.loadPaintable(strings[29]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void repaintCanvas()
	{
		try
		{
			MapView mapView = canvas.getMapView();
			mapView.clearPaintables();
			mapView.resetView();
			if (basemapPaintable != null)
				mapView.addPaintable(basemapPaintable, -9999);
			if (gridPaintable != null)
				mapView.addPaintable(gridPaintable, -9999);
			mapView.addPaintable(refractionModel,RefractionModel.PaintLayer.Map.ordinal());
			if (cmpRadio!=null && cmpRadio.isSelected())
			{
				SparseCmpGatherManager gatherManager = RefractionModel2.getInstance().getCmpGatherManager();
				if (gatherManager.size()>0)
				{
					GatherPaintable gatherPaintable=new GatherPaintable(gatherManager);
					mapView.addPaintable(gatherPaintable,-9999);
				}
			}
			mapView.getAxes().setDirection(MapAxes.AxisDirection.Basemap);
			mapView.zoomToFit();
			mapView.resetView();
			mapView.updateLayers();
			mapView.addEventHandler(clickHandler);
			mapView.addEventHandler(dragHandler);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		try
		{
			if(event.getSource()==applyButton) onApply();
			else if(event.getSource()==computeButton)
			{
				refractionModel.compute();
				inputEnsemble.clearTraces(true);
				refreshEnsembles(true);
				repaintCanvas();
			}
			else if(event.getSource()==cmpRadio || event.getSource()==shotRadio || event.getSource()==gridRadio)
			{
				repaintCanvas();
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void updateTraceDisplay()
	{
		try
		{
			traceDisplay.setEnsemble(0,outputEnsemble);
			traceDisplay.setZoom(0,true,0.0,0.0,true,0.0,0.0);
			traceDisplay.resetZoom();
			traceDisplay.setOverlay(0,refractionModel,RefractionModel.PaintLayer.Branch.ordinal());
			traceDisplay.rebuild();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void refreshEnsembles(boolean recompute)
	{
		try
		{
			if (inputEnsemble == null)
				outputEnsemble = null;
			else
			{
				inputEnsemble.copyToOtherEnsemble(workEnsemble);
				outputEnsemble=sequenceWorker.work(workEnsemble);
			}
			applyShifts();
			if (recompute)
			{
				updateTraceDisplay();
			}
			else
			{
				traceDisplay.refresh();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void applyShifts()
	{
		try
		{
			if (offsetSelector.getSelectedIndex() == 0) return;
			if (outputEnsemble == null) return;
			int sxField = outputEnsemble.dictionary().getEntryIndex(strings[43],strings[25]);
			int mxField = outputEnsemble.dictionary().getEntryIndex(strings[37],strings[41]);
			int myField = outputEnsemble.dictionary().getEntryIndex(strings[37],strings[32]);
			int gxField = outputEnsemble.dictionary().getEntryIndex(strings[28],strings[1]);
			int gyField = outputEnsemble.dictionary().getEntryIndex(strings[28],strings[22]);
			if (offsetSelector.getSelectedIndex() == 1)
			{
				// linear shift in milliseconds from the header value and the slider velocity
				double v=offsetSlider.getDoubleValue();
				for (int itrace = 0; itrace<outputEnsemble.traceCount(); itrace++)
				{
					FloatArrayWrapper data = outputEnsemble.trace(itrace).data();
					double test = outputEnsemble.trace(itrace).header().getDouble(sxField);
					float shift = (float)(1000 * test / v);
					data.addShiftToFirstSampleCoord(0-shift);
				}
				return;
			}
			if(offsetSelector.getSelectedIndex()==2)
			{
				// shift taken from the model time at the midpoint of both header locations
				for(int n=0;n<outputEnsemble.traceCount();n++)
				{
					EnsembleTrace trace=outputEnsemble.trace(n);
					FloatArrayWrapper data=trace.data();
					double sx=trace.header().getDouble(sxField);
					double mx=(trace.header().getDouble(mxField)+trace.header().getDouble(gxField))*0.5;
					double my=(trace.header().getDouble(myField)+trace.header().getDouble(gyField))*0.5;
					float shift=refractionModel.getTime(mx,my,(float)sx,true);
					data.addShiftToFirstSampleCoord(0-shift);
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void onApply()
	{
	}

	public void handleGenericObjectListener(Object source,Object object)
	{
		try
		{
			if (source == offsetSelector)
			{
				updateModelFromControls();
				refreshEnsembles(true);
			}
			else if(source==eventHandler)
			{
				refractionModel.applyPick(eventHandler.pickIndex,eventHandler.pickTime,eventHandler.pickValue);
				refractionModel.update();
				refreshEnsembles(false);
				onApply();
			}
			else if(source==bottomWidget)
			{
				traceDisplay.setBottomRange(bottomWidget.getMinValue(),bottomWidget.getMaxValue(),bottomWidget.getOption());
			}
			else if(source==topWidget)
			{
				traceDisplay.setTopRange(topWidget.getMinValue(),topWidget.getMaxValue(),topWidget.getOption());
			}
			else if(source==sequenceWorker)
			{
				if(sequenceWorker.state.modified)
				{
					refreshEnsembles(false);
				}
			}
			else if(source==dragHandler)
			{
				if(dragHandler.keyCode==KeyEvent.VK_R)
				{
					refractionModel.applyDrag(dragHandler.dragStart,dragHandler.dragEnd);
					this.repaintCanvas();
					canvas.getMapView().repaint();
					if(refractionModel.selection==null)
					{
						inputEnsemble.clearTraces(false);
						refreshEnsembles(true);
					}
				}
			}
			else if(source==clickHandler)
			{
				handleClick();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public void handleClick()
	{
		try
		{
			worldX=clickHandler.worldX;
			worldY=clickHandler.worldY;
			if(gridRadio.isSelected())
			{
				refractionModel.select(clickHandler.screenX,clickHandler.screenY,worldX,worldY);
				refractionModel.update();				
				worldX=refractionModel.selection.x;
				worldY=refractionModel.selection.y;
				if(RefractionModel2.getInstance().is3D())
				{
					Grid3D_Conversion converter=RefractionModel2.getInstance().getGrid3DConversion();
					converter.setWorldLocation(worldX,worldY);
					int binSize=binSizeCombo.getSelectedIndex();
					inputEnsemble.clearTraces(false);
					RefractionModel2.getInstance().ensemble_Bin3D(inputEnsemble,converter.inlineIndex,converter.crosslineIndex,binSize,true);
				}
				else
				{
					BinIndexer2D indexer=RefractionModel2.getInstance().getBinIndexer2D();
					int binIndex=indexer.indexOf(worldX,worldY);
					int binSize=binSizeCombo.getSelectedIndex();
					inputEnsemble.clearTraces(false);
					RefractionModel2.getInstance().ensemble_Bin2D(inputEnsemble,binIndex,binSize,true);
				}
			}
			if(cmpRadio.isSelected())
			{
				SparseCmpGatherManager gatherManager=RefractionModel2.getInstance().getCmpGatherManager();
				gatherManager.selectNearestCMP(clickHandler.worldX,clickHandler.worldY,inputEnsemble);
				RefractionModel2.getInstance().readTraces(inputEnsemble,true,true);
				RefractionModel2.getInstance().prepareEnsemble(inputEnsemble);
				refractionModel.selectAt(gatherManager.selectedX,gatherManager.selectedY,100.0);
			}
			if(shotRadio.isSelected())
			{
				refractionModel.select(clickHandler.screenX,clickHandler.screenY,worldX,worldY);
				refractionModel.update();
				worldX=refractionModel.selection.x;
				worldY=refractionModel.selection.y;
				inputEnsemble.clearTraces(true);
				RefractionModel2.getInstance().shotTable().selectNearestSpatialPoint(worldX,worldY);
				int shot=RefractionModel2.getInstance().shotTable().selectedIndex;
				RefractionModel2.getInstance().ensemble_Shot(inputEnsemble,shot,true);
				RefractionModel2.getInstance().prepareEnsemble(inputEnsemble);
			}
			refreshEnsembles(true);
			MapView mapView=canvas.getMapView();
			mapView.refreshLayers();
			mapView.repaint();
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void ensureModelReady()
	{
		try
		{
			if (!refractionModel.active)
				return;
			if (refractionModel.selection.picks == null)
			{
				refractionModel.setPoints(refractionModel.points.length,refractionModel.points,refractionModel.weights);
				refractionModel.update();
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	private static final String[] strings;
	// decodes the string table
	static
	{
		String[] decoded = new String[49];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\f';
		int position = -1;
		outer: while (true)
		{
			int key = 53;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int stage = -1;
			while (true)
			{
				char[] chars = chunk.toCharArray();
				for (int index = 0; index < chars.length; index++)
				{
					int mask;
					switch (index % 7)
					{
					case 0:
						mask = 122;
						break;
					case 1:
						mask = 79;
						break;
					case 2:
						mask = 9;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 15;
						break;
					case 5:
						mask = 31;
						break;
					default:
						mask = 64;
						break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				decoded[count++] = value;
				position += chunkLength;
				if (position < dataLength)
				{
					chunkLength = data.charAt(position);
					if (stage != 0) continue outer;
				}
				else if (stage == 0)
				{
					break outer;
				}
				else
				{
					data = "";
					dataLength = "".length();
					chunkLength = '\u000b';
					position = -1;
				}
				key = 85;
				position++;
				chunk = data.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		strings = decoded;
	}
}
