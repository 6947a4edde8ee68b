package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.StepAware;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceResources;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayWidget;
import com.BrasaLin.Windows.Java2D.PlotLayer;
import com.BrasaLin.Windows.Shared.FileSelectWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShearAnalysisPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, StepAware, ItemListener, ChangeListener {
	protected FileSelectWidget firstFileChooser;
	protected FileSelectWidget secondFileChooser;
	protected FileSelectWidget thirdFileChooser;
	protected FileSelectWidget fourthFileChooser;
	protected JTextField alphaAngleField = new JTextField(strings[32]);
	protected JTextField betaAngleField = new JTextField("");
	protected JLabel firstTraceCountLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel secondTraceCountLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel thirdTraceCountLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel fourthTraceCountLabel = new JLabel("", SwingConstants.CENTER);
	protected JLabel statusLabel = new JLabel("", SwingConstants.CENTER);
	protected ShearModel dataModel = new ShearModel();
	protected String projectFilePath = "";
	protected ParameterTree parameters = new ParameterTree();
	protected SequenceResources sequenceView;
	protected JComboBox<String> firstSelectCombo;
	protected JComboBox<String> secondSelectCombo;
	protected EnsembleOptionsWidget ensembleView;
	protected TraceDisplayWidget plot;
	protected int gridSize = 6;
	protected int traceLimit = 4;
	protected JTextField traceIndexField = new JTextField("");
	protected JTextField sampleCountField = new JTextField(strings[25]);
	protected JSlider traceSlider = new JSlider();
	protected boolean updatingSlider = false;
	protected PlotLayer rangeView;
	protected TracePairPlot pairPlotOne;
	protected TracePairPlot pairPlotTwo;
	protected TracePairPlot pairPlotThree;
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton = new JButton(strings[36]);
	protected JButton runButton = new JButton(strings[50]);
	protected JProgressBar progressBar = new JProgressBar();
	protected int currentStep = 1;

	public ShearAnalysisPanel() {
		super(1);
		try {
			projectFilePath = RefractionContext.getInstance().projectPath()
					+ "" + strings[23];
			parameters.read(projectFilePath);
			setLeftComponent(createLeftComponent());
			setRightComponent(createTabbedPane());
			firstFileChooser.setFileName(parameters.string_get(strings[13],
					""));
			secondFileChooser.setFileName(parameters.string_get(strings[22],
					""));
			thirdFileChooser.setFileName(parameters.string_get(strings[4],
					""));
			fourthFileChooser.setFileName(parameters.string_get(strings[31],
					""));
			alphaAngleField.setText(parameters.string_get(strings[16],
					strings[21]));
			betaAngleField.setText(parameters.string_get(strings[51],
					""));
			refreshFileStatus();
			dataModel.sequence.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected JComponent createTabbedPane() {
		try{
			JTabbedPane result = new JTabbedPane();
			result.addTab(strings[10],
					createPlotPanel());
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createPlotPanel() {
		try{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget row = panel.createHorizontal(0,
					null, 0);
			row.addComponent(new JLabel(strings[20]), 0);
			row.addComponent(sampleCountField, 2);
			row.addComponent(new JLabel(strings[15]), 0);
			row.addComponent(traceIndexField, 2);
			row.addComponent(traceSlider, 7);
			traceIndexField.addActionListener(this);
			sampleCountField.addActionListener(this);
	
			traceSlider.addChangeListener(this);
			plot = new TraceDisplayWidget(gridSize);
	
			plot.setPanelCount(traceLimit);
			plot.setDisplayMode(0, 1);
			plot.setOptions(ensembleView);
			panel.addComponent(plot, 10);
			return panel;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createLeftComponent() {
		try{
			JTabbedPane result = new JTabbedPane();
			result.addTab(strings[43], createInputPanel());
			sequenceView = new SequenceResources(strings[29],
					EnsembleWorker_Sequence.SequenceType.Interactive);
			dataModel.sequence = sequenceView.getSequence();
			result.addTab(strings[57], sequenceView);
			result.addTab(strings[7],
					createRangeSettings());
			result.addTab(strings[52], createPairPanel());
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createPairPanel() {
		try{
			LinearLayoutWidget result = LinearLayoutWidget.vert(0, null);
			pairPlotOne = new TracePairPlot();
			pairPlotTwo = new TracePairPlot();
			pairPlotThree = new TracePairPlot();
			result.addComponent(pairPlotOne, 5);
			result.addComponent(pairPlotTwo, 5);
			result.addComponent(pairPlotThree, 5);
			return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	protected JComponent createRangeSettings() {
		try{
			LinearLayoutWidget result = LinearLayoutWidget.vert(0, null);
			ensembleView = new EnsembleOptionsWidget(strings[39]);
			ensembleView.getChangeNotifier().addListener(this);
			result.addComponent(ensembleView, 0);
	
			firstSelectCombo = new JComboBox<String>();
			firstSelectCombo.addItem(strings[30]);
			for (int loop = 1; loop < 5; loop++)
				firstSelectCombo.addItem(Integer.toString(loop));
			firstSelectCombo.setSelectedIndex(1);
			firstSelectCombo.addItemListener(this);
	
			secondSelectCombo = new JComboBox<String>();
			secondSelectCombo.addItem(strings[27]);
			for (int loop = 1; loop <= 4; loop++)
				secondSelectCombo.addItem(String.format(strings[1], loop));
	
			secondSelectCombo.setSelectedIndex(1);
			secondSelectCombo.addItemListener(this);
	
			GridLayoutWidget grid = new GridLayoutWidget(0, strings[44]);
			grid.addSimple(1, new JLabel(strings[53]), firstSelectCombo);
			grid.addSimple(2, new JLabel(strings[5]), secondSelectCombo);
			result.addComponent(grid, 0);
	
			rangeView = new PlotLayer(strings[18], strings[12]);
			rangeView.getChangeNotifier().addListener(this);
			rangeView.setRange(-70.0D, 100.0D);
			result.addComponent(rangeView, 0);
			result.addStretch(9);
	
			Tools_FontChanger.changeSizeOfFont(result, -2, null, true, true);
		return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try{
			int components = firstSelectCombo.getSelectedIndex();
			int data = secondSelectCombo.getSelectedIndex();
			for (int loop = 0; loop < traceLimit; loop++) {
				plot.setDisplayMode(loop, data);
				plot.selectedComponent = components;
			}
			plot.refresh();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent createInputPanel() {
		try{
		LinearLayoutWidget result = LinearLayoutWidget.vert(0, null);
		firstFileChooser = new FileSelectWidget(false, true, 0, strings[55], this);
		secondFileChooser = new FileSelectWidget(false, true, 0, strings[46], this);
		thirdFileChooser = new FileSelectWidget(false, true, 0, strings[42], this);
		fourthFileChooser = new FileSelectWidget(false, false, 0, strings[14], this);
		result.addComponent(firstFileChooser, 0);
		result.addComponent(secondFileChooser, 0);
		result.addComponent(thirdFileChooser, 0);
		result.addComponent(fourthFileChooser, 0);

		GridLayoutWidget grid = result.createGridLayoutWidget(0, strings[17], 0);
		int col = 0;
		grid.addSimple(col++, new JLabel(strings[37]), firstTraceCountLabel);
		grid.addSimple(col++, new JLabel(strings[19]), secondTraceCountLabel);
		grid.addSimple(col++, new JLabel(strings[8]), thirdTraceCountLabel);
		grid.addSimple(col++, new JLabel(strings[2]), fourthTraceCountLabel);

		result.addComponent(statusLabel, 0);
		statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

		grid = result.createGridLayoutWidget(0, strings[11], 0);

		col = 0;
		grid.addSimple(col++, new JLabel(strings[26]), alphaAngleField);
		grid.addSimple(col++, new JLabel(strings[45]), betaAngleField);
		alphaAngleField.addActionListener(this);
		betaAngleField.addActionListener(this);

		LinearLayoutWidget panel = result.createVertical(0, strings[9], 0);
		LinearLayoutWidget horiz = panel.createHorizontal(0, null, 0);
		horiz.addComponent(new JLabel(strings[6]), 0);
		horiz.addComponent(outputPathField, 10);
		browseButton = horiz.createButton(strings[3], this, 0);
		outputPathField.setText(strings[0]);

		horiz = panel.createHorizontal(0, null, 0);
		horiz.addComponent(progressBar, 10);
		runButton = horiz.createButton(strings[56], this, 0);
		result.addStretch(9);

		Tools_FontChanger.changeSizeOfFont(result, -2, null, true, true);
		return result;
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public int getCurrentStep() {
		return currentStep;
	}

	@Override
	public void setCurrentStep(int currentStep) {
		this.currentStep = currentStep;
	}

	protected void refreshFileStatus() {
		try{
			statusLabel.setText("");
			dataModel.firstComponent.ensemble.clearTraces(false);
			dataModel.secondComponent.ensemble.clearTraces(false);
			dataModel.thirdComponent.ensemble.clearTraces(false);
			plot.setEnsemble(0, dataModel.firstComponent.ensemble);
			plot.setEnsemble(1, dataModel.firstComponent.ensemble);
			plot.setEnsemble(2, dataModel.firstComponent.ensemble);
			dataModel.inputsValid = false;
			dataModel.firstInput.setFileName(firstFileChooser.getFileName(), false);
			dataModel.secondInput.setFileName(secondFileChooser.getFileName(), false);
			dataModel.thirdInput.setFileName(thirdFileChooser.getFileName(), false);
			dataModel.fourthInput.setOpenFileName(fourthFileChooser.getFileName());
			parameters.string_put(strings[41],
					firstFileChooser.getFileName());
			parameters.string_put(strings[38], secondFileChooser.getFileName());
			parameters.string_put(strings[48], thirdFileChooser.getFileName());
			parameters.string_put(strings[28], fourthFileChooser.getFileName());
			parameters.save(projectFilePath);
	
			if (!dataModel.secondInput.isFileOK()){
				secondTraceCountLabel.setText(strings[34]);
				secondTraceCountLabel.setForeground(Color.RED);
			} else {
				secondTraceCountLabel.setText(Integer.toString((int) dataModel.secondInput.traceCount())
						+ strings[54]);
				secondTraceCountLabel.setForeground(Color.BLUE);
			}
	
			if (!dataModel.thirdInput.isFileOK()){
				thirdTraceCountLabel.setText(strings[40]);
				thirdTraceCountLabel.setForeground(Color.RED);
			} else{
				thirdTraceCountLabel.setText(Integer.toString((int) dataModel.thirdInput.traceCount())
						+ strings[24]);
				thirdTraceCountLabel.setForeground(Color.BLUE);
			}
	
			if (!dataModel.firstInput.isFileOK()){
				firstTraceCountLabel.setText(strings[40]);
				firstTraceCountLabel.setForeground(Color.RED);
			} else{
				firstTraceCountLabel.setText(Integer.toString((int) dataModel.firstInput.traceCount())
						+ strings[24]);
				firstTraceCountLabel.setForeground(Color.BLUE);
			}
	
			dataModel.inputsValid = (dataModel.firstInput.isFileOK()) &&(dataModel.secondInput.isFileOK()) && (dataModel.thirdInput.isFileOK());
	
			if (!dataModel.inputsValid) {
				statusLabel.setText(strings[33]);
				statusLabel.setForeground(Color.RED);
				updateControlsEnabled();
				plot.updateRange();
				plot.updateLayout();
				return;
			}
			dataModel.inputsValid =(dataModel.firstInput.traceCount() == dataModel.secondInput.traceCount())
					&& (dataModel.firstInput.traceCount() == dataModel.thirdInput.traceCount());
	
			if (!dataModel.inputsValid) {
				statusLabel.setText(strings[47]);
				statusLabel.setForeground(Color.RED);
				updateControlsEnabled();
				plot.updateRange();
				plot.updateLayout();
				return;
			}
			statusLabel.setText(strings[49]);
			statusLabel.setForeground(Color.BLUE);
			updateControlsEnabled();
	
			traceSlider.setValue(1);
			traceSlider.setMinimum(1);
			traceSlider.setMaximum((int) dataModel.thirdInput.traceCount());
			traceIndexField.setText("");
	
			updatePlot();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void updatePlot() {
		try{
			plot.reset();

			int sampleLimit = Tools_Widget.extractInteger(
					sampleCountField, 100, 10, 1000);
	
			int traceLimitValue = Tools_Widget.extractInteger(
					traceIndexField, 1, 1, 100000000);
	
			double alphaAngleDegrees = Tools_Widget.extractDouble(alphaAngleField,
					90.0, -360.0, 360.0);
			double betaAngleDegrees = Tools_Widget.extractDouble(betaAngleField,
					90.0, -360.0, 360.0);
	
			parameters.double_put(strings[58],
					alphaAngleDegrees);
			parameters.double_put(strings[35],
					betaAngleDegrees);
			parameters.save(projectFilePath);
	
			dataModel.alphaRadians = 3.141592653589793D * alphaAngleDegrees / 180.0D;
			dataModel.betaRadians = 3.141592653589793D * betaAngleDegrees / 180.0D;
			dataModel.compute(plot, traceLimitValue, sampleLimit);
	
			try{
				pairPlotOne.setTraces(dataModel.firstComponent.ensemble.trace(0), dataModel.secondComponent.ensemble.trace(0));
				pairPlotTwo.setTraces(dataModel.firstComponent.ensemble.trace(0), dataModel.thirdComponent.ensemble.trace(0));
				pairPlotThree.setTraces(dataModel.secondComponent.ensemble.trace(0), dataModel.thirdComponent.ensemble.trace(0));
			}catch(Exception e){
				e.printStackTrace();
			}
			plot.updateRange();
			plot.updateLayout();
			plot.redraw();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	protected void updateControlsEnabled() {
		try{
		traceSlider.setEnabled(dataModel.inputsValid);
		traceIndexField.setEnabled(dataModel.inputsValid);
		sampleCountField.setEnabled(dataModel.inputsValid);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		try{
			if (e.getSource() != traceSlider)
				return;
	
			if (updatingSlider)
				return;
	
			int position = traceSlider.getValue();
	
			traceIndexField.setText(Integer.toString(position));
	
			updatePlot();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected void startExport() {
		try{
		dataModel.outputPath = outputPathField.getText();
		dataModel.export(progressBar);
		}catch(Exception e){
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try{
			if (e.getSource() == runButton) {
				startExport();
				return;
			}
			if (e.getSource() == browseButton) {
				String outputFileName = Tools_Chooser.getFileName();
				if (outputFileName != null)
					outputPathField.setText(outputFileName);
			}
			if (e.getSource() == traceIndexField) {
				int position = Tools_Widget.extractInteger(
						traceIndexField, 1, 1, (int) dataModel.thirdInput.traceCount() - 2);
				traceSlider.setValue(position);
				updatePlot();
				return;
			}
			if (e.getSource() == traceIndexField) {
				updatePlot();
				return;
			}
			if (e.getSource() != sampleCountField)
				return;
			updatePlot();
	
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

	public void handleGenericObjectListener(Object sender, Object message){
		try{
			boolean bool = (sender == secondFileChooser)
					|| (sender == thirdFileChooser)
					|| (sender == firstFileChooser)
					|| (sender == fourthFileChooser);
	
			if (bool) {
				refreshFileStatus();
				return;
			}
	
			if (sender == dataModel.sequence) {
				if (dataModel.sequence.state.ready)
					updatePlot();
				return;
			}
			if (sender == ensembleView) {
				updatePlot();
				return;
			}
			if (sender == rangeView) {
				plot.setScale(rangeView.getScaleMode(), rangeView.getMinimum(),
						rangeView.getMaximum());
				try{
					pairPlotOne.setRange(rangeView.getMinimum(), rangeView.getMaximum());
					pairPlotTwo.setRange(rangeView.getMinimum(), rangeView.getMaximum());
					pairPlotThree.setRange(rangeView.getMinimum(), rangeView.getMaximum());
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	private static final String[] strings;

	// Decodes the packed string table: two blocks of length-prefixed, XOR-masked chunks.
	static {

		String[] decoded = new String[59];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0018';
		int position = -1;
		int key = 110;
		boolean secondBlock = false;
		while (true) {
			String chunk = packed.substring(++position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
				case 0:
					mask = 13;
					break;
				case 1:
					mask = 17;
					break;
				case 2:
					mask = 72;
					break;
				case 3:
					mask = 35;
					break;
				case 4:
					mask = 37;
					break;
				case 5:
					mask = 45;
					break;
				default:
					mask = 89;
					break;
				}
				chars[index] = (char) (chars[index] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < packedLength) {
				chunkLength = packed.charAt(position);
				continue;
			}
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = packed.length();
			chunkLength = '\u0004';
			position = -1;
			key = 11;
			secondBlock = true;
		}
		strings = decoded;
	}
}
