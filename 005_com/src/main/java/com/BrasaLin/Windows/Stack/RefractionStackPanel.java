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
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.BinLocator;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.StackCatalog;
import com.BrasaLin.Stack.StackInfo;
import com.BrasaLin.Stack.StackParameters;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceResources;
import com.BrasaLin.Windows.Java2D.PlotAxes;
import com.BrasaLin.Windows.Java2D.PlotPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Paintables.GatherOverlay;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BinSelectionHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventHandler;
import com.BrasaLin.Windows.Shared.LabeledPanelStack;
import com.BrasaLin.Windows.Shared.ParameterBinder;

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

public class RefractionStackPanel extends JSplitPane implements ActionListener,
		GenericObjectListener.Listener, ItemListener, Messenger.Listener, StackCatalog.StackModelListener, com.BrasaLin.Windows.ApplicationFrames.FrameContent
{
	@Override
	public java.lang.String getWindowTitle()
	{
		return strings[61];
	}

	@Override
	public java.lang.String getWindowDescription()
	{
		return strings[60];
	}

	@Override
	public java.lang.String getWindowId()
	{
		return strings[59];
	}

	@Override
	public boolean isAllowedToClose()
	{
		return true;
	}

	public RefractionStackPanel()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		minVelocityField = new JTextField(strings[40]);
		maxVelocityField = new JTextField(strings[47]);
		sampleCountField = new JTextField(strings[48]);
		minDepthField = new JTextField("");
		maxDepthField = new JTextField(strings[13]);
		scaleField = new JTextField("");
		minOffsetField = new JTextField(strings[46]);
		maxOffsetField = new JTextField(strings[0]);
		spacingField = new JTextField(strings[36]);
		invertCheckBox = new JCheckBox(strings[44]);
		plotPanel = new PlotPanel(false);
		coverageCombo = new JComboBox<String>();
		showGathersCheckBox = new JCheckBox(strings[21]);
		sourceEnsemble = new Ensemble();
		workingEnsemble = new Ensemble();
		mouseHandler = new BinSelectionHandler(1);
		keyboardHandler = new EventHandler();
		this.gathersShown = false;
		try
		{
			RefractionContext refraction = RefractionContext.getInstance();
			stackModel = RefractionContext.getInstance().getStackCatalog();
			stackModel.addListener(this);

			setLeftComponent(createMainPanel());
			setRightComponent(createStackView());
			parameterFile = refraction.getProjectDirectory() + strings[9];
			parameters.read(parameterFile);

			widgetSettings.bind(strings[50], minVelocityField, strings[19]);
			widgetSettings.bind(strings[56], maxVelocityField, strings[25]);
			widgetSettings.bind(strings[20], sampleCountField, strings[63]);
			widgetSettings.bind(strings[16], minDepthField, "");
			widgetSettings.bind(strings[49], maxDepthField, strings[22]);
			widgetSettings.bind(strings[12], scaleField, "");
			widgetSettings.bind(strings[1], minOffsetField, strings[23]);
			widgetSettings.bind(strings[30], maxOffsetField, strings[57]);
			widgetSettings.bind(strings[42], spacingField, strings[51]);
			widgetSettings.setParameters(parameters.ParameterTree_get(strings[10]));

			ensemblePicker.loadSettings(parameters);
			Messenger.singleton().addListener(this);
			refreshPlot();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void saveParameters()
	{
		try
		{
			widgetSettings.store();
			ensemblePicker.refreshSettings();
			parameters.save(parameterFile);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void onStackUpdate(String tableName, StackCatalog.StackModelEvent event)
	{
	}

	protected JComponent createStackView()
	{
		try
		{
			stackView = new StackView(this);
			stackView.setDataPath(inputSelector.getSelection());
			System.out.println(strings[5] + inputSelector.getSelection());
			stackView.setEnsembleOptions(ensemblePicker);

			return stackView;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createInputFields()
	{
		try
		{
			GridLayoutWidget layout = new GridLayoutWidget(0, strings[24]);
			int rowIndex = 0;

			layout.addSimple(rowIndex++, new JLabel(strings[34]), minVelocityField);
			layout.addSimple(rowIndex++, new JLabel(strings[58]), maxVelocityField);
			layout.addSimple(rowIndex++, new JLabel(strings[28]), sampleCountField);
			layout.addSimple(rowIndex++, new JLabel(strings[52]), minDepthField);
			layout.addSimple(rowIndex++, new JLabel(strings[2]), maxDepthField);
			layout.addSimple(rowIndex++, new JLabel(strings[33]), scaleField);
			layout.addSimple(rowIndex++, new JLabel(strings[41]), spacingField);
			layout.addSimple(rowIndex++, new JLabel(strings[37]), minOffsetField);
			layout.addSimple(rowIndex++, new JLabel(strings[45]), maxOffsetField);
			invertCheckBox.addActionListener(this);
			minVelocityField.addActionListener(this);
			maxVelocityField.addActionListener(this);
			sampleCountField.addActionListener(this);
			minDepthField.addActionListener(this);
			maxDepthField.addActionListener(this);
			scaleField.addActionListener(this);
			minOffsetField.addActionListener(this);
			maxOffsetField.addActionListener(this);
			spacingField.addActionListener(this);

			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JTextField minVelocityField;
	protected JTextField maxVelocityField;
	protected JTextField sampleCountField;
	protected JTextField minDepthField;
	protected JTextField maxDepthField;
	protected JTextField scaleField;
	protected JTextField minOffsetField;
	protected JTextField maxOffsetField;
	protected JTextField spacingField;

	protected JCheckBox invertCheckBox;
	protected JButton resetButton;
	protected JButton refreshButton;
	protected JButton loadButton;
	protected InputSelector inputSelector;
	protected JComboBox<String> coverageCombo;
	protected JCheckBox showGathersCheckBox;

	protected JComponent createControlPanel()
	{
		try
		{

			LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			inputSelector = new InputSelector(this);
			layout.addComponent(inputSelector, 0);
			dataPath = inputSelector.getSelection();
			layout.addComponent(createInputFields(), 0);
			loadButton = layout.createButton(strings[6], this, 0);
			layout.addComponent(showGathersCheckBox, 0);
			showGathersCheckBox.addActionListener(this);

			LinearLayoutWidget row1 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
					strings[29], 0);

			coverageCombo.addItem(strings[54]);
			if (RefractionContext.getInstance().is3D())
			{
				for (int threeIndex = 1; threeIndex <= 3; threeIndex++)
				{
					int numberOfBins = 2 * threeIndex + 1;
					String text = String.format(strings[31], numberOfBins, numberOfBins);
					coverageCombo.addItem(text);
				}
			}
			else
			{
				for (int oneIndex = 1; oneIndex <= 3; oneIndex++)
				{
					int numberOfBins = 2 * oneIndex + 1;
					String text = String.format(strings[26], numberOfBins);
					coverageCombo.addItem(text);
				}
			}

			coverageCombo.setSelectedIndex(0);
			row1.addComponent(coverageCombo, 10);

			String buttonLegend = strings[15];
			layout.addComponent(new JLabel(buttonLegend), 0);
			plotPanel.setRulersVisible(false, false);
			plotPanel.setToolbarVisible(false);

			layout.addComponent(plotPanel, 10);
			mouseHandler.addListener(this);
			keyboardHandler.addListener(this);

			LinearLayoutWidget row2 = layout.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0,
					null, 0);
			resetButton = row2.createButton(strings[55], this, 0);
			refreshButton = row2.createButton(strings[7], this, 0);
			row2.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

			return layout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JCheckBox fillCheckBox;
	protected JCheckBox lineCheckBox;
	protected EnsembleOptionsWidget ensemblePicker;
	protected EnsembleWorker_Sequence sequenceWorker;

	protected JComponent createOptionsPanel()
	{
		try
		{
			LinearLayoutWidget optionsLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			fillCheckBox = new JCheckBox(strings[3]);
			lineCheckBox = new JCheckBox(strings[27]);
			fillCheckBox.setSelected(true);
			lineCheckBox.setSelected(false);
			fillCheckBox.addActionListener(this);
			lineCheckBox.addActionListener(this);
			optionsLayout.addComponent(fillCheckBox, 0);
			optionsLayout.addComponent(lineCheckBox, 0);
			optionsLayout.createGapLabel(20);

			ensemblePicker = new EnsembleOptionsWidget(strings[17]);
			optionsLayout.addComponent(ensemblePicker, 0);
			optionsLayout.addStretch(10);

			return optionsLayout;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected JComponent createMainPanel()
	{
		try
		{
			RefractionContext refraction = RefractionContext.getInstance();
			String notebookDir = refraction.getProjectDirectory() + strings[14] + strings[43];
			LinearLayoutWidget container = LinearLayoutWidget.vert(3, null);
			computeButton = container.createButton(strings[38], this, 0);
			sequenceSelector = new SequenceResources(strings[39], EnsembleWorker_Sequence.SequenceType.Interactive);

			sequenceSelector.setDirectory(notebookDir);
			container.addComponent(sequenceSelector, 10);

			sequenceWorker = sequenceSelector.getWorker();
			sequenceWorker.addListener(this);

			if (sequenceWorker.size() < 1)
			{
				sequenceWorker.add(new AgcWorker());
				sequenceWorker.add(new RmsWorker());
			}

			tabPanel.addPanel(ButtonIcon.Basemap, createControlPanel(), strings[8]);
			tabPanel.addPanel(ButtonIcon.Sequence, container, strings[4]);
			tabPanel.addPanel(ButtonIcon.Wiggle, createOptionsPanel(), strings[18]);

			tabPanel.setPreferredSize(new Dimension(300, 500));
			Tools_FontChanger.changeSizeOfFont(computeButton, 2);

			return tabPanel;
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void applyParameters()
	{
		try
		{
			StackParameters p = stackView.getParameters();

			p.invertAxis = invertCheckBox.isSelected();
			final double minimumTraceHeader = 0.0;
			final double maximumTraceHeader = 25000.0;
			final double minimumOffset = 0.0;
			final double offsetIncrement = 100.0;
			final double maximumOffset = 30000.0;
			double minOffset = Tools_Widget.extractDouble(minOffsetField, minimumTraceHeader, minimumOffset,
					maximumTraceHeader);
			double maxOffset = Tools_Widget.extractDouble(maxOffsetField, minimumOffset, minOffset + offsetIncrement,
					maximumOffset);

			p.setOffsetRange(minOffset, maxOffset);
			stackView.setOffsetRange(minOffset, maxOffset);

			final double minimumVelocity = 10.0;
			final double defaultMinVelocity = 1000.0;
			final double velocityIncrement = 100.0;
			final double maxVelocityExtent = maximumTraceHeader;
			final double defaultMaxVelocity = 7000.0;
			final double maximumVelocity = maximumOffset;
			final double minimumSamples = 20;
			final double maximumSamples = 200;
			final double defaultSamples = 50;
			double minVelocity = Tools_Widget.extractDouble(minVelocityField, defaultMinVelocity, minimumVelocity,
					maxVelocityExtent);
			double maxVelocity = Tools_Widget.extractDouble(maxVelocityField, defaultMaxVelocity, minVelocity
					+ velocityIncrement, maximumVelocity);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, (int) defaultSamples,
					(int) minimumSamples, (int) maximumSamples);

			p.setVelocityRange(minVelocity, maxVelocity);
			p.setSampleCount(sampleCount);

			final double minimumDepth = 0.0;
			final double maximumDepth = 100000.0;
			final double depthIncrement = 100.0;
			final double defaultMinDepth = 100.0;
			final double defaultMaxDepth = 2000.0;
			final double minimumScale = 1.0;
			final double maximumScale = 32.0;
			final double defaultScale = 8.0;
			double minDepth = Tools_Widget.extractDouble(minDepthField, defaultMinDepth, minimumDepth, 3000.0);
			double maxDepth = Tools_Widget.extractDouble(maxDepthField, defaultMaxDepth,
					minDepth + depthIncrement, maximumDepth);
			double scale = Tools_Widget.extractDouble(scaleField, defaultScale, minimumScale, maximumScale);

			p.setDepthRange(minDepth, maxDepth);
			p.setScale(scale);

			final double minimumSpacing = 5.0;
			final double maximumSpacing = 200.0;
			final double defaultSpacing = 25.0;
			double spacing = Tools_Widget.extractDouble(spacingField, defaultSpacing, minimumSpacing, maximumSpacing);

			p.setSpacing(spacing);
			saveParameters();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected void refreshPlot()
	{
		try
		{
			RefractionContext.getInstance();
			PlotCanvas plotCanvas = plotPanel.getCanvas();

			plotCanvas.clearLayers();
			plotCanvas.updateExtent();
			plotCanvas.addLayer(CheckState.createLayer(strings[53]), -9999);
			plotCanvas.addLayer(CheckState.createLayer(strings[32]), -9999);

			StackInfo stackInfo = stackModel.getStack(dataPath);

			this.gathersShown = false;
			if (showGathersCheckBox.isSelected())
			{
				SparseCmpGatherManager cmpGatherManager = RefractionContext.getInstance().getCmpGatherManager();

				if (cmpGatherManager.size() > 0)
				{
					GatherOverlay gatherOverlay = new GatherOverlay(cmpGatherManager);
					plotCanvas.addLayer(gatherOverlay, -9999);
					this.gathersShown = true;
				}

			}

			plotCanvas.addLayer(stackInfo, -9999);
			plotCanvas.getAxes().setDirection(PlotAxes.AxisDirection.Basemap);
			plotCanvas.zoomToExtent();

			plotCanvas.updateExtent();
			plotCanvas.refreshImage();
			plotCanvas.addEventHandler(mouseHandler);
			plotCanvas.addEventHandler(keyboardHandler);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object source, Object argument)
	{
		try
		{
			// no messages are handled here
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected Database getDatabase()
	{
		try
		{
			return RefractionContext.getInstance().getDatabase();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void chooseAndLoadFile()
	{
		try
		{
			String dataPath1 = Tools_Chooser.getFileName();

			if (dataPath1.length() < 3)
			{
				return;
			}

			StackInfo stackInfo = stackModel.getStack(dataPath);

			stackInfo.load(dataPath1);
			stackModel.reload(dataPath);
			refreshPlot();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{

	}

	public EnsembleWorker_Sequence getSequenceWorker()
	{
		return sequenceWorker;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (e.getSource() == loadButton)
			{
				chooseAndLoadFile();

				return;
			}

			if (e.getSource() == showGathersCheckBox)
			{
				refreshPlot();

				return;
			}

			if (e.getSource() == computeButton)
			{
				computeButton.setForeground(Color.BLACK);
				computeAndShow(false);
				return;
			}

			if (e.getSource() == fillCheckBox)
			{
				stackView.setFillEnabled(fillCheckBox.isSelected());

				return;
			}

			if (e.getSource() == lineCheckBox)
			{
				stackView.setLineEnabled(lineCheckBox.isSelected());

				return;
			}

			if (e.getSource() == maxVelocityField || e.getSource() == minVelocityField ||
					e.getSource() == sampleCountField || e.getSource() == minDepthField ||
					e.getSource() == maxDepthField || e.getSource() == minOffsetField ||
					e.getSource() == maxOffsetField || e.getSource() == scaleField || e.getSource() == spacingField)
			{
				applyParameters();
				stackView.rebuild();
				stackView.updateAxes();
				stackView.refresh();

				return;
			}

			if (e.getSource() == invertCheckBox)
			{
			}

			if (e.getSource() == refreshButton)
			{
				refreshPlot();

				return;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void updateEnsembleFromPick()
	{
		try
		{
			SparseCmpGatherManager cmpGatherManager;
			int binX;
			int binY;
			boolean refreshStack = false;
			StackInfo stackInfo = stackModel.getStack(dataPath);

			if (this.gathersShown)
			{
				RefractionContext refraction = RefractionContext.getInstance();

				cmpGatherManager = refraction.getCmpGatherManager();
				cmpGatherManager.selectNearestCMP(mouseHandler.worldX, mouseHandler.worldY, sourceEnsemble);
				refraction.getDataManager().traceTable().fillEnsembleHeaders(sourceEnsemble);
				refraction.prepareEnsemble(sourceEnsemble, true, true);
				refraction.finishEnsemble(sourceEnsemble);
				binX = plotPanel.toScreenX(cmpGatherManager.l);
				binY = plotPanel.toScreenY(cmpGatherManager.m);

				stackInfo.selectBin(binX, binY);
				computeAndShow(true);
			}
			else
			{
				refreshStack = stackInfo.selectBin(mouseHandler.pixelX, mouseHandler.pixelY);
				if (refreshStack)
				{
					buildEnsemble();
				}

			}

			PlotCanvas plotCanvas = plotPanel.getCanvas();

			plotCanvas.invalidateLayers();
			plotCanvas.repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected Ensemble sourceEnsemble;
	protected Ensemble workingEnsemble;
	protected Ensemble resultEnsemble;

	protected void computeAndShow(boolean resetDensity)
	{
		try
		{

			if (sourceEnsemble == null)
			{
				resultEnsemble = null;
			}
			else
			{
				sourceEnsemble.copyToOtherEnsemble(workingEnsemble);
				resultEnsemble = sequenceWorker.work(workingEnsemble);
			}

			applyParameters();
			stackView.setEnsemble(resultEnsemble);

			long t0 = System.currentTimeMillis();

			stackView.rebuild();
			long t1 = System.currentTimeMillis();

			long elapsedMillis = t1 - t0;

			System.out.println(strings[11] + elapsedMillis + strings[62] + resultEnsemble.traceCount());
			stackView.updateAxes();
			stackView.refresh();

			computeButton.setForeground(Color.BLACK);
			computeButton.repaint();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

	}

	public void buildEnsemble()
	{
		try
		{
			prepare();
			StackInfo stackInfo = stackModel.getStack(dataPath);

			if (RefractionContext.getInstance().is3D())
			{
				Grid3D_Conversion gridConversion = RefractionContext.getInstance().getGrid3D();

				int binCountIndex = coverageCombo.getSelectedIndex();

				gridConversion.setWorldLocation(stackInfo.location.x, stackInfo.location.y);
				sourceEnsemble.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin3D(sourceEnsemble, gridConversion.P, gridConversion.Q, binCountIndex, true);
			}
			else
			{
				BinLocator binner = RefractionContext.getInstance().getBinLocator();
				int binCountIndex = coverageCombo.getSelectedIndex();
				int binX = binner.findBin(stackInfo.location.x, stackInfo.location.y);

				sourceEnsemble.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin2D(sourceEnsemble, binX, binCountIndex, true);
			}

			computeAndShow(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public void prepare()
	{
		// nothing to do here
	}

	public void handleGenericObjectListener(Object source, Object argument)
	{
		try
		{
			if (source == stackView)
			{
			}

			if (source == inputSelector)
			{
				System.out.println(strings[35]);
				dataPath = inputSelector.getSelection();
				stackView.setDataPath(dataPath);
				stackView.setEnsemble((Ensemble) null);
				refreshPlot();

				return;
			}

			if (source == keyboardHandler)
			{
				if (keyboardHandler.keyCode != KeyEvent.VK_R)
				{
					return;
				}

				StackInfo stackInfo = stackModel.getStack(dataPath);

				stackInfo.setPosition(keyboardHandler.pixelX, keyboardHandler.pixelY);

				if (stackInfo.location == null)
				{
					prepare();
				}

				stackModel.notifyChanged(dataPath);
				plotPanel.getCanvas().repaint();

				return;
			}

			if (source == sequenceWorker)
			{
				computeButton.setForeground(Color.red);

				return;
			}

			if (source == mouseHandler)
			{
				updateEnsembleFromPick();

				return;
			}

		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected LabeledPanelStack tabPanel = new LabeledPanelStack();
	protected SequenceResources sequenceSelector;
	protected JButton computeButton;
	protected ParameterTree parameters = new ParameterTree();
	protected String parameterFile;
	protected ParameterBinder widgetSettings = new ParameterBinder();
	protected String dataPath;
	protected GridLayoutWidget gridLayout;
	protected StackView stackView;
	protected PlotPanel plotPanel;
	protected com.BrasaLin.Windows.Java2D.PlotLayer sourceLayer;
	protected com.BrasaLin.Windows.Java2D.PlotLayer receiverLayer;
	protected StackCatalog stackModel;
	protected BinSelectionHandler mouseHandler;
	protected EventHandler keyboardHandler;
	protected boolean gathersShown;

	private static final String[] strings;
	// decodes the string table from two length-prefixed blocks
	static
	{
		String[] decoded = new String[64];
		int index = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		int key = 96;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			char[] c = encoded.substring(position, position + chunkLength).toCharArray();
			for (int l = 0; l < c.length; l++)
			{
				int mask;
				switch (l % 7)
				{
				case 0:
					mask = 64;
					break;
				case 1:
					mask = 47;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 30;
					break;
				case 4:
					mask = 111;
					break;
				case 5:
					mask = 53;
					break;
				default:
					mask = 43;
					break;
				}
				c[l] = (char) (c[l] ^ (key ^ mask));
			}
			decoded[index++] = new String(c).intern();
			position += chunkLength;
			if (position < encodedLength)
			{
				chunkLength = encoded.charAt(position);
				continue;
			}
			if (secondBlock)
			{
				break;
			}
			encoded = "";
			encodedLength = "".length();
			chunkLength = '\u0010';
			position = -1;
			key = 112;
			secondBlock = true;
		}
		strings = decoded;
	}
}
