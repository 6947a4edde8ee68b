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
import com.BrasaLin.Refraction.RefractionApp;
import com.BrasaLin.Windows.ApplicationFrames.ZoomLevelHolder;
import com.BrasaLin.Windows.Ensemble.Sequence.SequencePanel;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSelector;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGridPlot;
import com.BrasaLin.Windows.Java2D.RangeWidget;
import com.BrasaLin.Windows.Shared.FileSelectorWidget;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ShearAnalysisPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ZoomLevelHolder, ItemListener, ChangeListener {

	protected FileSelectorWidget firstFileWidget;
	protected FileSelectorWidget secondFileWidget;
	protected FileSelectorWidget thirdFileWidget;
	protected FileSelectorWidget keyFileWidget;
	protected JTextField thetaField;
	protected JTextField phiField;
	protected JLabel fileOneStatusLabel;
	protected JLabel fileTwoStatusLabel;
	protected JLabel fileThreeStatusLabel;
	protected JLabel keyStatusLabel;
	protected JLabel statusLabel;

	protected ShearModel model;

	protected String configPath;
	protected ParameterTree parameters;

	protected SequencePanel sequencePanel;

	protected JComboBox<String> firstComboBox;
	protected JComboBox<String> secondComboBox;
	
	protected EnsembleSelector ensembleChooser;

	protected EnsembleGridPlot plotWidget;
	protected int gridSize = 6;
	protected int channelCount = 4;

	protected JTextField indexField;
	protected JTextField sizeField;

	protected JSlider indexSlider;
	protected boolean sliderUpdating = false;

	protected RangeWidget rangeWidget;

	protected TracePairView pairViewA;
	protected TracePairView pairViewB;
	protected TracePairView pairViewC;

	protected JTextField outputPathField;
	protected JButton browseButton;
	protected JButton runButton;
	protected JProgressBar progressBar;

	protected int zoomLevel;

	private static final String[] strings;
	// String table: length-prefixed segments read from two packed sources, each XOR-masked.
	static {
		final String[] decoded = new String[59];
		int idx = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u0006';
		int key = 46;
		boolean secondSource = false;
		int start = -1;
		while (true) {
			start++;
			final char[] chars = packed.substring(start, start + segmentLength).toCharArray();
			for (int j = 0; j < chars.length; ++j) {
				final int mask;
				switch (j % 7) {
				case 0:
					mask = 108;
					break;
				case 1:
					mask = 104;
					break;
				case 2:
					mask = 25;
					break;
				case 3:
					mask = 16;
					break;
				case 4:
					mask = 66;
					break;
				case 5:
					mask = 106;
					break;
				default:
					mask = 77;
					break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			decoded[idx++] = new String(chars).intern();
			start += segmentLength;
			if (start < packedLength) {
				segmentLength = packed.charAt(start);
				continue;
			}
			if (secondSource) {
				break;
			}
			secondSource = true;
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0015';
			key = 84;
			start = -1;
		}
		strings = decoded;
	}

	public ShearAnalysisPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);

		thetaField = new JTextField(strings[34]);
		phiField = new JTextField("");

		fileOneStatusLabel = new JLabel("", JLabel.CENTER);
		fileTwoStatusLabel = new JLabel("", JLabel.CENTER);
		fileThreeStatusLabel = new JLabel("", JLabel.CENTER);
		keyStatusLabel = new JLabel("", JLabel.CENTER);
		statusLabel = new JLabel("", JLabel.CENTER);

		model = new ShearModel();

		configPath = "";
		parameters = new ParameterTree();

		indexField = new JTextField("");
		sizeField = new JTextField(strings[46]);
		indexSlider = new JSlider();

		outputPathField = new JTextField("");
		browseButton = new JButton(strings[21]);
		runButton = new JButton(strings[16]);
		progressBar = new JProgressBar();

		zoomLevel = 1;

		try {
			configPath = RefractionApp.getProject().projectPath() + "" + strings[48];
			parameters.read(configPath);

			setLeftComponent(createLeftPane());
			setRightComponent(createTabbedPane());

			firstFileWidget.setFileName(parameters.string_get(strings[19], ""));
			secondFileWidget.setFileName(parameters.string_get(strings[0], ""));
			thirdFileWidget.setFileName(parameters.string_get(strings[18], ""));
			keyFileWidget.setFileName(parameters.string_get(strings[12], ""));

			thetaField.setText(parameters.string_get(strings[52], strings[29]));
			phiField.setText(parameters.string_get(strings[56], ""));

			this.refreshStatus();

			model.sequence.addListener(this);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	protected JComponent createTabbedPane() {
		try {
			final JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[11], createTraceTab());
			return tabbedPane;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected JComponent createTraceTab() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget line = panel.createHorizontal(0, null, 0);
			line.addComponent(new JLabel(strings[47]), 0);
			line.addComponent(sizeField, 2);
			line.addComponent(new JLabel(strings[45]), 0);
			line.addComponent(indexField, 2);

			line.addComponent(indexSlider, 7);
			indexField.addActionListener(this);
			sizeField.addActionListener(this);
			indexSlider.addChangeListener(this);

			plotWidget = new EnsembleGridPlot(gridSize);
			plotWidget.setChannelCount(channelCount);
			plotWidget.setChannelOption(0, 1);
			plotWidget.setSelector(ensembleChooser);
			panel.addComponent(plotWidget, 10);

			return panel;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected JComponent createLeftPane() {
		try {
			final JTabbedPane tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[38], createFilesTab());

			sequencePanel = new SequencePanel(strings[40], EnsembleWorker_Sequence.SequenceType.Interactive);
			model.sequence = sequencePanel.getSequence();
			tabbedPane.addTab(strings[43], sequencePanel);

			tabbedPane.addTab(strings[1], createSettingsTab());
			tabbedPane.addTab(strings[31], createPairViewsPanel());

			return tabbedPane;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected JComponent createPairViewsPanel() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

			pairViewA = new TracePairView();
			pairViewB = new TracePairView();
			pairViewC = new TracePairView();

			panel.addComponent(pairViewA, 5);
			panel.addComponent(pairViewB, 5);
			panel.addComponent(pairViewC, 5);

			return panel;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	protected JComponent createSettingsTab() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

			ensembleChooser = new EnsembleSelector(strings[57]);
			ensembleChooser.getModel().addListener(this);
			panel.addComponent(ensembleChooser, 0);

			firstComboBox = new JComboBox<String>();
			firstComboBox.addItem(strings[5]);
			for (int n = 1; n < 5; ++n) {
				firstComboBox.addItem(Integer.toString(n));
			}
			firstComboBox.setSelectedIndex(1);
			firstComboBox.addItemListener(this);

			secondComboBox = new JComboBox<String>();
			secondComboBox.addItem(strings[35]);
			for (int n = 1; n <= 4; ++n) {
				secondComboBox.addItem(String.format(strings[49], n));
			}
			secondComboBox.setSelectedIndex(1);
			secondComboBox.addItemListener(this);

			GridLayoutWidget grid = new GridLayoutWidget(0, strings[9]);
			grid.addSimple(1, new JLabel(strings[22]), firstComboBox);
			grid.addSimple(2, new JLabel(strings[6]), secondComboBox);
			panel.addComponent(grid, 0);

			rangeWidget = new RangeWidget(strings[23], strings[27]);
			rangeWidget.getModel().addListener(this);
			rangeWidget.setRange(-70.0, 100.0);
			panel.addComponent(rangeWidget, 0);

			panel.addStretch(9);

			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true, true);
			return panel;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		try {
			int mIndex = firstComboBox.getSelectedIndex();
			int cIndex = secondComboBox.getSelectedIndex();

			for (int channel = 0; channel < channelCount; ++channel) {
				plotWidget.setChannelOption(channel, cIndex);
				plotWidget.displayMode = mIndex;
			}
			
			plotWidget.refresh();
		}
		catch(final Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	protected JComponent createFilesTab() {
		try {
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);

			firstFileWidget = new FileSelectorWidget(false, true, 0, strings[2], this);
			secondFileWidget = new FileSelectorWidget(false, true, 0, strings[14], this);
			thirdFileWidget = new FileSelectorWidget(false, true, 0, strings[37], this);
			keyFileWidget = new FileSelectorWidget(false, false, 0, strings[51], this);
			panel.addComponent(firstFileWidget, 0);
			panel.addComponent(secondFileWidget, 0);
			panel.addComponent(thirdFileWidget, 0);
			panel.addComponent(keyFileWidget, 0);

			int r = 0;
			GridLayoutWidget grid = panel.createGridLayoutWidget(0, strings[36], 0);
			grid.addSimple(r++, new JLabel(strings[42]), fileOneStatusLabel);
			grid.addSimple(r++, new JLabel(strings[53]), fileTwoStatusLabel);
			grid.addSimple(r++, new JLabel(strings[33]), fileThreeStatusLabel);
			grid.addSimple(r++, new JLabel(strings[3]), keyStatusLabel);

			panel.addComponent(statusLabel, 0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			r = 0;
			grid = panel.createGridLayoutWidget(0, strings[4], 0);
			grid.addSimple(r++, new JLabel(strings[41]), thetaField);
			grid.addSimple(r++, new JLabel(strings[20]), phiField);
			thetaField.addActionListener(this);
			phiField.addActionListener(this);

			LinearLayoutWidget subPanel = panel.createVertical(0, strings[28], 0);
			LinearLayoutWidget line = subPanel.createHorizontal(0, null, 0);
			line.addComponent(new JLabel(strings[24]), 0);
			line.addComponent(outputPathField, 10);
			browseButton = line.createButton(strings[7], this, 0);
			outputPathField.setText(strings[26]);

			line = subPanel.createHorizontal(0, null, 0);
			line.addComponent(progressBar, 10);
			runButton = line.createButton(strings[8], this, 0);

			panel.addStretch(9);

			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true, true);
			return panel;
		} catch (final Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	public int getZoomLevel() {
		return zoomLevel;
	}

	@Override
	public void setZoomLevel(final int level) {
		zoomLevel = level;
	}

	protected void refreshStatus() {
		try {
			statusLabel.setText("");

			model.pairA.ensemble.clearTraces(false);
			model.pairB.ensemble.clearTraces(false);
			model.pairC.ensemble.clearTraces(false);

			plotWidget.setEnsemble(0, model.pairA.ensemble);
			plotWidget.setEnsemble(1, model.pairA.ensemble);
			plotWidget.setEnsemble(2, model.pairA.ensemble);

			model.ready = false;

			model.fileOne.setFileName(firstFileWidget.getFileName(), false);
			model.fileTwo.setFileName(secondFileWidget.getFileName(), false);
			model.fileThree.setFileName(thirdFileWidget.getFileName(), false);
			model.keyFile.setOpenFileName(keyFileWidget.getFileName());

			parameters.string_put(strings[30], firstFileWidget.getFileName());
			parameters.string_put(strings[17], secondFileWidget.getFileName());
			parameters.string_put(strings[32], thirdFileWidget.getFileName());
			parameters.string_put(strings[25], keyFileWidget.getFileName());
			parameters.save(configPath);

			if (!model.fileTwo.isFileOK()) {
				fileTwoStatusLabel.setText(strings[15]);
				fileTwoStatusLabel.setForeground(java.awt.Color.RED);
			} else {
				fileTwoStatusLabel.setText(Integer.toString((int) model.fileTwo.traceCount()) + strings[50]);
				fileTwoStatusLabel.setForeground(java.awt.Color.BLUE);
			}

			if (!model.fileThree.isFileOK()) {
				fileThreeStatusLabel.setText(strings[13]);
				fileThreeStatusLabel.setForeground(java.awt.Color.RED);
			} else {
				fileThreeStatusLabel.setText(Integer.toString((int) model.fileThree.traceCount()) + strings[39]);
				fileThreeStatusLabel.setForeground(java.awt.Color.BLUE);
			}

			if (!model.fileOne.isFileOK()) {
				fileOneStatusLabel.setText(strings[13]);
				fileOneStatusLabel.setForeground(java.awt.Color.RED);
			} else {
				fileOneStatusLabel.setText(Integer.toString((int) model.fileOne.traceCount()) + strings[39]);
				fileOneStatusLabel.setForeground(java.awt.Color.BLUE);
			}

			model.ready = model.fileOne.isFileOK() && model.fileTwo.isFileOK() && model.fileThree.isFileOK();
			if (!model.ready) {
				statusLabel.setText(strings[54]);
				statusLabel.setForeground(java.awt.Color.RED);
				this.updateControlsEnabled();
				plotWidget.rescale();
				plotWidget.redraw();
				return;
			}
			model.ready = (model.fileOne.traceCount() == model.fileTwo.traceCount()
					&& model.fileOne.traceCount() == model.fileThree.traceCount());
			if (!model.ready) {
				statusLabel.setText(strings[55]);
				statusLabel.setForeground(java.awt.Color.RED);
				this.updateControlsEnabled();
				plotWidget.rescale();
				plotWidget.redraw();
				return;
			}

			statusLabel.setText(strings[44]);
			statusLabel.setForeground(java.awt.Color.BLUE);

			this.updateControlsEnabled();

			indexSlider.setValue(1);
			indexSlider.setMinimum(1);
			indexSlider.setMaximum((int) model.fileThree.traceCount());
			indexField.setText("");

			this.updateAnalysis();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void updateAnalysis() {
		try {
			plotWidget.reset();

			final int selectedGridSize = Tools_Widget.extractInteger(sizeField, 100, 10, 1000);
			final int traceIndex = Tools_Widget.extractInteger(indexField, 1, 1, 100000000);

			double theta = Tools_Widget.extractDouble(thetaField, 90.0, -360.0, 360.0);
			double phi = Tools_Widget.extractDouble(phiField, 90.0, -360.0, 360.0);
			parameters.double_put(strings[58], theta);
			parameters.double_put(strings[10], phi);
			parameters.save(configPath);

			model.thetaRadians = Math.PI * theta / 180.0;
			model.phiRadians = Math.PI * phi / 180.0;

			model.applyGrid(plotWidget, traceIndex, selectedGridSize);

			try {
				pairViewA.setTraces(model.pairA.ensemble.trace(0), model.pairB.ensemble.trace(0));
				pairViewB.setTraces(model.pairA.ensemble.trace(0), model.pairC.ensemble.trace(0));
				pairViewC.setTraces(model.pairB.ensemble.trace(0), model.pairC.ensemble.trace(0));
			}
			catch(final Exception ex) {
				ex.printStackTrace();
			}
			
			plotWidget.rescale();
			plotWidget.redraw();
			plotWidget.repaintAll();
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	protected void updateControlsEnabled() {
		try {
			indexSlider.setEnabled(model.ready);
			indexField.setEnabled(model.ready);
			sizeField.setEnabled(model.ready);
		} catch (final Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void stateChanged(final ChangeEvent e) {
		try {
			if (e.getSource() != indexSlider) {
				return;
			}
			if (sliderUpdating) {
				return;
			}
			final int current = indexSlider.getValue();
			indexField.setText(Integer.toString(current));
			this.updateAnalysis();
		}
		catch(final Exception ex) {
			ExceptionMonitor.add(ex);
		}


	}

	protected void startAnalysis() {
		try {
			model.outputPath = outputPathField.getText();
			model.run(progressBar);
		}
		catch(final Exception ex) {
			ExceptionMonitor.add(ex);
		}

	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			if (e.getSource() == runButton) {
				startAnalysis();
				return;
			}

			if (e.getSource() == browseButton) {
				final String selected = Tools_Chooser.getFileName();
				if (selected != null) {
					outputPathField.setText(selected);
				}
			}

			if (e.getSource() == indexField) {
				int current = Tools_Widget.extractInteger(indexField, 1, 1, (int) model.fileThree.traceCount() - 2);
				indexSlider.setValue(current);
				this.updateAnalysis();
				return;
			}
			if (e.getSource() == indexField) {
				this.updateAnalysis();
				return;
			}
			if (e.getSource() == sizeField) {
				this.updateAnalysis();
				return;
			}
		}
		catch(final Exception ex) {
			ex.printStackTrace();
		}

	}

	public void handleGenericObjectListener(final Object source, final Object object) {
		try {
			final boolean fileChanged = source == secondFileWidget || source == thirdFileWidget || source == firstFileWidget
					|| source == keyFileWidget;
			if (fileChanged) {
				this.refreshStatus();
				return;
			}

			if (source == model.sequence) {
				if (model.sequence.status.complete) {
					this.updateAnalysis();
				}
				return;
			}

			if (source == ensembleChooser) {
				this.updateAnalysis();
				return;
			}

			if (source == rangeWidget) {
				plotWidget.setRange(rangeWidget.getLowerValue(), rangeWidget.getUpperValue(), rangeWidget.getStep());
				
				try {
					pairViewA.setDisplayRange(rangeWidget.getUpperValue(), rangeWidget.getStep());
					pairViewB.setDisplayRange(rangeWidget.getUpperValue(), rangeWidget.getStep());
					pairViewC.setDisplayRange(rangeWidget.getUpperValue(), rangeWidget.getStep());
				}
				catch(final Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
		}
		catch(final Exception ex) {
			ex.printStackTrace();
		}
	}

}
