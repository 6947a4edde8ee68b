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
import com.BrasaLin.Ensemble.Worker.Amplitude.AgcWorker;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsWorker;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.SectionGeometry;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Stack.Interpolator;
import com.BrasaLin.Stack.InterpolatorCatalog;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Tools.ComponentKind;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceViewer;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintSettingsWidget;
import com.BrasaLin.Windows.Java2D.GraphView;
import com.BrasaLin.Windows.Java2D.MarkerWidget;
import com.BrasaLin.Windows.Java2D.Paintables.SparseGatherLayer;
import com.BrasaLin.Windows.Java2D.RenderMode;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PointPicker;
import com.BrasaLin.Windows.Shared.LayerWidgetPanel;
import com.BrasaLin.Windows.Shared.ParameterBindings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class RefractionPane extends JSplitPane
		implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener,
		InterpolatorCatalog.Listener, ApplicationFrame
{
private static final String[] strings;

// Decodes the packed string table
static
{
	String[] decoded     = new String[63];
	int      count       = 0;
	String   packed      = "";
	int      packedLength = "".length();
	char     chunkLength = '\u0007';
	int      position    = -1;
	int      key         = 52;
	boolean  secondPart  = false;
	while (true)
	{
		position++;
		char[] chars = packed.substring(position, position + chunkLength).toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			int mask;
			switch (index % 7)
			{
				case 0:  mask = 11;  break;
				case 1:  mask = 29;  break;
				case 2:  mask = 127; break;
				case 3:  mask = 124; break;
				case 4:  mask = 70;  break;
				case 5:  mask = 69;  break;
				default: mask = 68;  break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		if ((position += chunkLength) < packedLength)
		{
			chunkLength = packed.charAt(position);
			continue;
		}
		if (secondPart)
		{
			strings = decoded;
			break;
		}
		packed       = "";
		packedLength = "".length();
		chunkLength  = '\u000f';
		position     = -1;
		key          = 103;
		secondPart   = true;
	}
}

protected LayerWidgetPanel tabs    = new LayerWidgetPanel();

public EnsembleWorker_Sequence getSequenceWorker()
{
	return sequenceWorker;
}

@Override public String getTitle() { return strings[1]; }
@Override public String getHelpText() { return strings[40]; }
@Override public String getIconName() { return strings[50]; }
@Override public boolean isResizable() { return true; }

public RefractionPane()
{
	super(JSplitPane.HORIZONTAL_SPLIT);
	
	lowVelocityField    = new JTextField(strings[24]);
	highVelocityField   = new JTextField(strings[53]);
	traceCountField     = new JTextField(strings[43]);
	minOffsetField      = new JTextField("");
	maxOffsetField      = new JTextField(strings[30]);
	stepField           = new JTextField("");
	minDistanceField    = new JTextField(strings[22]);
	maxDistanceField    = new JTextField(strings[38]);
	spacingField        = new JTextField(strings[4]);
	outputCheckBox      = new JCheckBox(strings[3]);
	plotPanel           = new Canvas2D(false);
	sizeComboBox        = new JComboBox<String>();
	gatherCheckBox      = new JCheckBox(strings[34]);
	currentEnsemble     = new Ensemble();
	workEnsemble        = new Ensemble();
	mouseHandler        = new PointPicker(MouseEvent.BUTTON1);
	clickHandler        = new KeyHandler();
	hasGathers          = false;

	try
	{
		RefractionModel model = RefractionModel.getInstance();
		stackProvider           = RefractionModel.getInstance().getInterpolatorCatalog();
		stackProvider.addListener(this);
	
		JComponent tabPanel = createMainPanel();
		setLeftComponent (tabPanel);
		setRightComponent(createWiggleView());
		parameterFilePath = model.getProjectDirectory() + strings[26];
		parameters.read(parameterFilePath);
		toolHelper.bind(strings[11], lowVelocityField,  strings[52]);
		toolHelper.bind(strings[32], highVelocityField, strings[7]);
		toolHelper.bind(strings[21], traceCountField,   strings[46]);
		toolHelper.bind(strings[37],  minOffsetField, "");
		toolHelper.bind(strings[13], maxOffsetField,  strings[14]);
		toolHelper.bind(strings[28],  stepField, "");
		toolHelper.bind(strings[31], minDistanceField, strings[39]);
		toolHelper.bind(strings[35], maxDistanceField, strings[48]);
		toolHelper.bind(strings[44],  spacingField, strings[19]);
		toolHelper.attach(parameters.ParameterTree_get(strings[20]));
		ensembleWidget.setParameters(parameters);
		Messenger.singleton().addListener(this);
		refreshPlots();
	}
	catch (Exception ex) { ExceptionMonitor.add(ex);  }
}

	public void saveSettings()
	{
		try
		{
			toolHelper.storeValues();
			ensembleWidget.resetState();
			parameters.save(parameterFilePath);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex);  }
	}

	@Override public void onStackChanged(String id, InterpolatorCatalog.Event eventName)
	{
	}

	protected JComponent createWiggleView()
	{
		try
		{
			wiggleView             = new StackWiggleView(this);
			wiggleView.setFilePath(fileSelector.getFilePath());
			System.out.println(strings[36] + (fileSelector.getFilePath()));
			wiggleView.setPaintSettings(ensembleWidget);
			return wiggleView;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}

	protected JComponent createInputPanel()
	{
		try
		{
			GridLayoutWidget    panel = new GridLayoutWidget(0, strings[6]);
	
			
			int                 row = 0;
			panel.addSimple(row++, new JLabel(strings[41]), lowVelocityField);
			panel.addSimple(row++, new JLabel(strings[60]), highVelocityField);
			panel.addSimple(row++, new JLabel(strings[45]), traceCountField);
			panel.addSimple(row++, new JLabel(strings[62]), minOffsetField);
			panel.addSimple(row++, new JLabel(strings[59]), maxOffsetField);
			panel.addSimple(row++, new JLabel(strings[61]), stepField);
			panel.addSimple(row++, new JLabel(strings[54]), spacingField);
			panel.addSimple(row++, new JLabel(strings[25]), minDistanceField);			
			panel.addSimple(row++, new JLabel(strings[8]),  maxDistanceField);			
			outputCheckBox.addActionListener(this);
			lowVelocityField  .addActionListener(this);
			highVelocityField .addActionListener(this);
			traceCountField   .addActionListener(this);
			minOffsetField    .addActionListener(this);
			maxOffsetField    .addActionListener(this);
			stepField         .addActionListener(this);
			minDistanceField  .addActionListener(this);
			maxDistanceField  .addActionListener(this);
			spacingField      .addActionListener(this);
	
			return panel;
		}
		catch (Exception ex) { ExceptionMonitor.add(ex);  }
		return null;
	
	}

	protected JComponent createControlPanel()
	{
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
	
			fileSelector = new StackFileSelector(this);
			panel.addComponent(fileSelector, 0);
			currentFilePath = fileSelector.getFilePath();
	
			panel.addComponent(createInputPanel(), 0);
	
			chooseFileButton = panel.createButton(strings[56], this, 0);
	
			panel.addComponent(gatherCheckBox, 0);
			gatherCheckBox.addActionListener(this);
	
			LinearLayoutWidget line = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[15], 0);
			sizeComboBox.addItem(strings[10]);
			if (RefractionModel.getInstance().is3D())
			{
				for(int i = 1; i <= 3; i++)
				{
					String optionName = String.format(strings[58], 1 + 2 * i, 1 + 2 * i);
					sizeComboBox.addItem(optionName);
				}
			}
			else
			{
				for(int i = 1; i <= 3; i++)
				{
					String optionName = String.format(strings[5], 1 + 2 * i);
					sizeComboBox.addItem(optionName);
				}
			}
			sizeComboBox.setSelectedIndex(0);
			line.addComponent(sizeComboBox, 10);
	
			String captionName = strings[49];
			panel.addComponent(new JLabel(captionName), 0);
			plotPanel.setAxesVisible(false, false);
			plotPanel.setLegendVisible(false);
			panel.addComponent(plotPanel, 10);
			mouseHandler.addListener(this);
			clickHandler.addListener(this);
	
			line    = panel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			runButton   = line.createButton(strings[23], this, 0);
			resetButton = line.createButton(strings[16], this, 0);
			line.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex);  }
		return null;
	}

	protected JComponent createDisplayPanel()
	{
		try
		{
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			firstCheckBox = new JCheckBox  (strings[2]);
			secondCheckBox    = new JCheckBox  (strings[12]);

			firstCheckBox.setSelected(true);
			secondCheckBox.setSelected(false);
			firstCheckBox.addActionListener(this);
			secondCheckBox.addActionListener(this);
			panel.addComponent(firstCheckBox, 0);
			panel.addComponent(secondCheckBox, 0);
			panel.createGapLabel(20);

			ensembleWidget = new PaintSettingsWidget(strings[29]);
			panel.addComponent(ensembleWidget, 0);
			panel.addStretch(10);
			return panel;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex);  }
		return null;
	}

	protected JComponent createMainPanel()
	{
		try
		{
			RefractionModel model = RefractionModel.getInstance();
			String sequencePathName = model.getProjectDirectory() + strings[17];

			LinearLayoutWidget sequencePanel = LinearLayoutWidget.vert(3, null);
			try
			{
				pickButton = sequencePanel.createButton(strings[57], this, 0);
				sequenceWidget = new SequenceViewer(strings[55], EnsembleWorker_Sequence.SequenceType.Interactive);
				sequenceWidget.setFilePath(sequencePathName);
				sequencePanel.addComponent(sequenceWidget, 10);
				sequenceWorker = sequenceWidget.getWorker();
				sequenceWorker.addListener(this);
				if (sequenceWorker.size() < 1)
				{
					sequenceWorker.add(new AgcWorker());
					sequenceWorker.add(new RmsWorker());
				}
			}
			catch(Exception ex) { throw wrap(ex); }

			tabs.addPanel(ComponentKind.Basemap, createControlPanel(), strings[0]);
			tabs.addPanel(ComponentKind.Sequence, sequencePanel, strings[18]);
			tabs.addPanel(ComponentKind.Wiggle, createDisplayPanel(), strings[9]);
			tabs.setPreferredSize(new Dimension(300, 500));
			Tools_FontChanger.changeSizeOfFont(pickButton, 2);
			return tabs;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex);  }
		return null;
	}

	protected void applyParameters()
	{
		try
		{
			StackParameters p = wiggleView.getStackParameters();

			p.outputEnabled = outputCheckBox.isSelected();
			double minDistance = Tools_Widget.extractDouble(minDistanceField, 0,   0, 25000);
			double maxDistance = Tools_Widget.extractDouble(maxDistanceField, 0,   minDistance + 100, 30000);
			p.setDistanceRange(minDistance, maxDistance);
			wiggleView.setDistanceRange(minDistance, maxDistance);

			double minVelocity = Tools_Widget.extractDouble(lowVelocityField,  1000, 10, 25000);
			double maxVelocity = Tools_Widget.extractDouble(highVelocityField, 7000, minVelocity + 100, 30000);
			int    traceCount  = Tools_Widget.extractInteger(traceCountField,  50, 20, 200);
			p.setVelocityRange(minVelocity, maxVelocity);
			p.setTraceCount(traceCount);

			double minOffset = Tools_Widget.extractDouble(minOffsetField, 100, 0, 3000);
			double maxOffset = Tools_Widget.extractDouble(maxOffsetField, 2000, minOffset+100, 100000);
			double stepOffset = Tools_Widget.extractDouble(stepField, 8, 1, 32);
			p.setOffsetRange(minOffset, maxOffset);
			p.setOffsetStep(stepOffset);
			
			double binInterval = Tools_Widget.extractDouble(spacingField, 25, 5, 200);
			p.setBinInterval(binInterval);

			saveSettings();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex);  }
	}

	protected void refreshPlots()
	{
		try
		{
			RefractionModel model = RefractionModel.getInstance();
			GraphView         graph = plotPanel.getGraphView();
			graph.clearPaintables();
			graph.updateWorldBounds();
			graph.addPaintable(ContextRegistry.lookup(strings[42]), -9999);
			graph.addPaintable(ContextRegistry.lookup(strings[27]), -9999);
	
			Interpolator layer = stackProvider.getInterpolator(currentFilePath);
			hasGathers             = false;
			if (gatherCheckBox.isSelected() == true)
			{
				SparseCmpGatherManager   gathers = RefractionModel.getInstance().getSparseCmpGatherManager();
				if (gathers.size() > 0)
				{
					SparseGatherLayer gatherLayer = new SparseGatherLayer(gathers);
					graph.addPaintable(gatherLayer, -9999);
					hasGathers = true;
				}
			}

			graph.addPaintable(layer, -9999);
			graph.getRenderSettings().setPlotLayerType(RenderMode.PlotLayerType.Basemap);
			graph.zoomToExtent();
			graph.updateWorldBounds();
			graph.refreshImage();
			graph.addPointPicker(mouseHandler);
			graph.addKeyHandler(clickHandler);
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void handleMessenger(Messenger.Message message, Object source, Object destination)
	{
		try
		{
		}
		catch (Exception ex) { ExceptionMonitor.add(ex);  }
	}

	private static Exception wrap(Exception e) { return e; }

	protected JdbcSession getDatabase()
	{
		try { return RefractionModel.getInstance().getDatabase(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}

	@Override public void itemStateChanged(ItemEvent event)
	{
	}

	protected void openFile()
	{
		try
		{
			String fileName = Tools_Chooser.getFileName();
			if (fileName.length() < 3)
				return;

			Interpolator layer = stackProvider.getInterpolator(currentFilePath);
			layer.importFile(fileName);

			stackProvider.fireReloaded(currentFilePath);
			refreshPlots();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override public void actionPerformed(ActionEvent event)
	{
		try
		{
			if (event.getSource() == chooseFileButton)
			{
				openFile();
				return;
			}
			if (event.getSource() == gatherCheckBox)
			{
				refreshPlots();
				return;
			}
			try
			{
				if (event.getSource() == pickButton)
				{
					pickButton.setForeground(Color.BLACK);
					runSequence(false);
				}
			}
			catch(Exception ex) { throw wrap(ex); }

			if (event.getSource() == firstCheckBox)
			{
				wiggleView.setFirstVisible(firstCheckBox.isSelected());
			}
			else if (event.getSource() == secondCheckBox)
			{
				wiggleView.setSecondVisible(secondCheckBox.isSelected());
			}
			else if (event.getSource() == lowVelocityField || event.getSource() == highVelocityField
					|| event.getSource() == traceCountField || event.getSource() == minOffsetField
					|| event.getSource() == maxOffsetField || event.getSource() == minDistanceField
					|| event.getSource() == maxDistanceField 
					|| event.getSource() == stepField
					|| event.getSource() == spacingField)
			{
				applyParameters();
				wiggleView.compute();
				wiggleView.rescale();
				wiggleView.refreshDisplay();

			}
			else if (event.getSource() == outputCheckBox)
			{
			}
			if (event.getSource() == resetButton)
			{
				refreshPlots();
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex);  }
	}

	public void pickTrace()
	{
		try
		{
			Interpolator layer = stackProvider.getInterpolator(currentFilePath);
			if (hasGathers)
			{
				RefractionModel model = RefractionModel.getInstance();
				SparseCmpGatherManager    gatherManager = model.getSparseCmpGatherManager();
				gatherManager.selectNearestCMP(mouseHandler.worldX, mouseHandler.worldY, currentEnsemble);
				model.getSeismicDataset().traceTable().fillEnsembleHeaders(currentEnsemble);
				model.loadEnsembleTraces(currentEnsemble, true, true);
				model.prepareEnsemble(currentEnsemble);

				int x_trace = plotPanel.worldToPixelX(gatherManager.l);
				int y_trace = plotPanel.worldToPixelY(gatherManager.m);
				layer.selectAt(x_trace, y_trace);
				runSequence(true);
			}
			else
			{
				if (layer.selectAt(mouseHandler.pixelX, mouseHandler.pixelY))
					binEnsemble();
			}
			GraphView graph = plotPanel.getGraphView();
			graph.invalidateImage();
			graph.repaint();
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

	protected void runSequence(boolean isInteractive)
	{
		try
		{
			if (currentEnsemble == null)
			{
				resultEnsemble = null;
			}
			else
			{
				currentEnsemble.copyToOtherEnsemble(workEnsemble);
				resultEnsemble = sequenceWorker.work(workEnsemble);
			}
			applyParameters();
			wiggleView.setEnsemble(resultEnsemble);

			long timeStart = System.currentTimeMillis();
			wiggleView.compute();
			long timeEnd = System.currentTimeMillis() - timeStart;
			System.out.println(strings[33] + timeEnd + strings[47] + resultEnsemble.traceCount());
			wiggleView.rescale();
			wiggleView.refreshDisplay();
			pickButton.setForeground(Color.BLACK);
			pickButton.repaint();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex);  }
	}

	public void binEnsemble()
	{
		try
		{
			prepare();
			Interpolator          layer     = stackProvider.getInterpolator(currentFilePath);
			if (RefractionModel.getInstance().is3D())
			{
				Grid3D_Conversion grid = RefractionModel.getInstance().getGrid3DConversion();
				int sizeX = sizeComboBox.getSelectedIndex();
				grid.setWorldLocation(layer.selectedPoint.x, layer.selectedPoint.y);
				currentEnsemble.clearTraces(false);
				RefractionModel.getInstance().ensemble_Bin3D(currentEnsemble, grid.P, grid.Q, sizeX, true);
			}
			else
			{
				SectionGeometry geometry = RefractionModel.getInstance().getSectionGeometry();
				int sizeX = sizeComboBox.getSelectedIndex();
				int section     = geometry.findNearestIndex(layer.selectedPoint.x, layer.selectedPoint.y);
				currentEnsemble.clearTraces(false);
				RefractionModel.getInstance().ensemble_Bin2D(currentEnsemble, section, sizeX, true);
			}
			runSequence(true);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	public void prepare()
	{
	}

	@Override public void handleGenericObjectListener(Object object, Object subobject)
	{
		try
		{
			if (object == wiggleView)
			{
			}
			if (object == fileSelector)
			{
				System.out.println(strings[51]);
				currentFilePath = fileSelector.getFilePath();
				wiggleView.setFilePath(currentFilePath);
				wiggleView.setEnsemble((Ensemble)null);
				refreshPlots(); 
			}
			else if (object == clickHandler)
			{
				try
				{
					if (clickHandler.keyCode != 82)
						return;
					Interpolator layer = stackProvider.getInterpolator(currentFilePath);
					layer.addPointAt(clickHandler.pointX, clickHandler.pointY);
					if (layer.selectedPoint == null)
						prepare();
				}
				catch(Exception ex) { throw wrap(ex); }
				stackProvider.fireChanged(currentFilePath);
				plotPanel.getGraphView().repaint();
			}
			else if (object == sequenceWorker)
			{
				pickButton.setForeground(Color.red);
			}
			else if (object != mouseHandler)
			{
				return;
			}
			else
			{
				pickTrace();
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}

protected EnsembleWorker_Sequence sequenceWorker;
protected JCheckBox               firstCheckBox;
protected JCheckBox               secondCheckBox;
protected ParameterTree         parameters = new ParameterTree();
protected String                parameterFilePath;
protected ParameterBindings     toolHelper = new ParameterBindings();

protected SequenceViewer sequenceWidget;
protected JButton                 pickButton;
protected PaintSettingsWidget ensembleWidget;

protected GridLayoutWidget gridLayout;
protected JTextField              lowVelocityField;
protected JTextField              highVelocityField;
protected JTextField              traceCountField;
protected JTextField              minOffsetField;
protected JTextField              maxOffsetField;
protected JTextField              stepField;
protected JTextField              minDistanceField;
protected JTextField              maxDistanceField;
protected JTextField              spacingField;
protected JCheckBox               outputCheckBox;
protected StackWiggleView         wiggleView;
protected Canvas2D                plotPanel;
protected JButton                 runButton;
protected JButton                 resetButton;
protected JComboBox<String>              sizeComboBox;
protected JCheckBox               gatherCheckBox;
protected JButton                 chooseFileButton;
protected StackFileSelector       fileSelector;

protected MarkerWidget    firstView;
protected MarkerWidget    secondView;
protected Ensemble              currentEnsemble;
protected Ensemble              workEnsemble;
protected Ensemble              resultEnsemble;
protected String                currentFilePath;
protected InterpolatorCatalog             stackProvider;

protected PointPicker          mouseHandler;
protected KeyHandler      clickHandler;
protected boolean               hasGathers;

}
