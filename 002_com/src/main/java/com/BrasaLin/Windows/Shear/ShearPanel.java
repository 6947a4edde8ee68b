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
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.TextEffectsWidget;
import com.BrasaLin.Windows.Java2D.SectionView;
import com.BrasaLin.Windows.Shared.FileSelector;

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

public class ShearPanel extends JSplitPane
implements ActionListener, GenericObjectListener.Listener, ApplicationFrame, ItemListener, ChangeListener {
	
	protected FileSelector firstFileSelector;
	
	protected FileSelector secondFileSelector;
	
	protected FileSelector thirdFileSelector;
	
	protected FileSelector fourthFileSelector;
	
	protected JTextField angle1Field;
	
	protected JTextField angle2Field;
	
	protected JLabel firstStatusLabel;
	
	protected JLabel secondStatusLabel;
	
	protected JLabel thirdStatusLabel;
	
	protected JLabel fourthStatusLabel;
	
	protected JLabel statusLabel;
	
	protected ShearModel model;
	
	protected String projectFilePath;
	
	protected ParameterTree parameters;

	protected SequenceWidget sequencePanel;
	
	protected JComboBox<String> countCombo;
	
	protected JComboBox<String> modeCombo;

	protected TextEffectsWidget ensembleView;
	
	protected EnsembleGraph ensembleGraph;
	
	protected int gridRows;

	protected int gridColumns;
	
	protected JTextField traceIndexField;
	
	protected JTextField windowSizeField;
	
	protected JSlider traceSlider;
	
	protected boolean suppressSliderEvents;
	
	protected SectionView sectionView;

	protected ShearPlot pairPlotOne;
	
	protected ShearPlot pairPlotTwo;

	protected ShearPlot pairPlotThree;
	
	protected JTextField fileNameField;
	
	protected JButton browseButton;
	
	protected JButton runButton;
	
	protected JProgressBar progressBar;
	
	protected int selectedMode;
	
	private static final String[] strings;
	
	// Decodes the string table: length-prefixed segments, each XOR-masked with a salt and a 7-value key.
	static {
		String[] decoded = new String[59];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char segmentLength = '\u001e';
		int position = -1;
		int salt = 123;
		boolean secondPart = false;
		while (true) {
			position++;
			String segment = encoded.substring(position, position + segmentLength);
			char[] chars = segment.toCharArray();
			for (int index = 0; index < chars.length; index++) {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 63;
						break;
					case 1:
						mask = 63;
						break;
					case 2:
						mask = 125;
						break;
					case 3:
						mask = 94;
						break;
					case 4:
						mask = 112;
						break;
					case 5:
						mask = 23;
						break;
					default:
						mask = 88;
						break;
				}
				chars[index] = (char) (chars[index] ^ (salt ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < encodedLength) {
				segmentLength = encoded.charAt(position);
				continue;
			}
			if (secondPart) {
				break;
			}
			encoded = "";
			encodedLength = "".length();
			segmentLength = '\u0007';
			position = -1;
			salt = 76;
			secondPart = true;
		}
		strings = decoded;
	}
	
	public ShearPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		this.angle1Field = new JTextField(ShearPanel.strings[3]);
		this.angle2Field = new JTextField("");
		this.firstStatusLabel = new JLabel("", SwingConstants.CENTER);
		this.secondStatusLabel = new JLabel("", SwingConstants.CENTER);
		this.thirdStatusLabel = new JLabel("", SwingConstants.CENTER);
		this.fourthStatusLabel = new JLabel("", SwingConstants.CENTER);
		this.statusLabel = new JLabel("", SwingConstants.CENTER);
		this.model = new ShearModel();
		this.projectFilePath = "";
		this.parameters = new ParameterTree();
		this.gridRows = 6;
		this.gridColumns = 4;
		this.traceIndexField = new JTextField("");
		this.windowSizeField = new JTextField(ShearPanel.strings[1]);
		this.traceSlider = new JSlider();
		this.suppressSliderEvents = false;
		this.fileNameField = new JTextField("");
		this.browseButton = new JButton(ShearPanel.strings[36]);
		this.runButton = new JButton(ShearPanel.strings[7]);
		this.progressBar = new JProgressBar();
		this.selectedMode = 1;
		try {
			this.projectFilePath = RefractionSession.getInstance().projectPath() + "" + ShearPanel.strings[8];
			this.parameters.read(this.projectFilePath);
			this.setLeftComponent(this.createLeftPanel());
			this.setRightComponent(this.createResultsPanel());
			this.firstFileSelector.setFileName(this.parameters.string_get(ShearPanel.strings[12], ""));
			this.secondFileSelector.setFileName(this.parameters.string_get(ShearPanel.strings[39], ""));
			this.thirdFileSelector.setFileName(this.parameters.string_get(ShearPanel.strings[48], ""));
			this.fourthFileSelector.setFileName(this.parameters.string_get(ShearPanel.strings[37], ""));
			this.angle1Field.setText(this.parameters.string_get(ShearPanel.strings[57], ShearPanel.strings[14]));
			this.angle2Field.setText(this.parameters.string_get(ShearPanel.strings[56], ""));
			this.refreshStatus();
			this.model.sequence.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected JComponent createResultsPanel() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(ShearPanel.strings[38], this.createVelocityPanel());
			return tabs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	protected JComponent createVelocityPanel() {
		try {
			LinearLayoutWidget runPanel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget horizontal = runPanel.createHorizontal(0, null, 0);
			horizontal.addComponent(new JLabel(ShearPanel.strings[31]), 0);
			horizontal.addComponent(this.windowSizeField, 2);
			horizontal.addComponent(new JLabel(ShearPanel.strings[13]), 0);
			horizontal.addComponent(this.traceIndexField, 2);
			horizontal.addComponent(this.traceSlider, 7);
			this.traceIndexField.addActionListener(this);
			this.windowSizeField.addActionListener(this);
			this.traceSlider.addChangeListener(this);
			this.ensembleGraph = new EnsembleGraph(this.gridRows);
			this.ensembleGraph.setColumnCount(this.gridColumns);
			this.ensembleGraph.setMode(0, 1);
			this.ensembleGraph.setTextEffects(this.ensembleView);
			runPanel.addComponent(this.ensembleGraph, 10);
			return runPanel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected JComponent createLeftPanel() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(ShearPanel.strings[28], this.createParameterPanel());
			this.sequencePanel = new SequenceWidget(ShearPanel.strings[49], EnsembleWorker_Sequence.SequenceType.Interactive);
			this.model.sequence = this.sequencePanel.getSequence();
			tabs.addTab(ShearPanel.strings[11], this.sequencePanel);
			tabs.addTab(ShearPanel.strings[22], this.createSpectrumPanel());
			tabs.addTab(ShearPanel.strings[23], this.createPlotsPanel());
			return tabs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected JComponent createPlotsPanel() {
		try {
			LinearLayoutWidget layoutPanel = LinearLayoutWidget.vert(0, null);
			this.pairPlotOne = new ShearPlot();
			this.pairPlotTwo = new ShearPlot();
			this.pairPlotThree = new ShearPlot();
			layoutPanel.addComponent(this.pairPlotOne, 5);
			layoutPanel.addComponent(this.pairPlotTwo, 5);
			layoutPanel.addComponent(this.pairPlotThree, 5);
			return layoutPanel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected JComponent createSpectrumPanel() {
		try {
			LinearLayoutWidget runPanel = LinearLayoutWidget.vert(0, null);
			this.ensembleView = new TextEffectsWidget(ShearPanel.strings[53]);
			this.ensembleView.getNotifier().addListener(this);
			runPanel.addComponent(this.ensembleView, 0);
			this.countCombo = new JComboBox<String>();
			this.countCombo.addItem(ShearPanel.strings[26]);
			for (int n = 1; n < 5; ++n) {
				this.countCombo.addItem(Integer.toString(n));
			}
			this.countCombo.setSelectedIndex(1);
			this.countCombo.addItemListener(this);
			this.modeCombo = new JComboBox<String>();
			this.modeCombo.addItem(ShearPanel.strings[9]);
			for (int i = 1; i <= 4; ++i) {
				this.modeCombo.addItem(String.format(ShearPanel.strings[33], new Object[]{i}));
			}
			this.modeCombo.setSelectedIndex(1);
			this.modeCombo.addItemListener(this);
			GridLayoutWidget controlPanel = new GridLayoutWidget(0, ShearPanel.strings[18]);
			controlPanel.addSimple(1, new JLabel(ShearPanel.strings[16]), this.countCombo);
			controlPanel.addSimple(2, new JLabel(ShearPanel.strings[15]), this.modeCombo);
			runPanel.addComponent(controlPanel, 0);
			this.sectionView = new SectionView(ShearPanel.strings[10], ShearPanel.strings[45]);
			this.sectionView.getNotifier().addListener(this);
			this.sectionView.setLimits(-70.0, 100.0);
			runPanel.addComponent(this.sectionView, 0);
			runPanel.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(runPanel, -2, null, true, true);
			return runPanel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void itemStateChanged(final ItemEvent event) {
		try {
			int count = this.countCombo.getSelectedIndex();
			int mode = this.modeCombo.getSelectedIndex();
			for (int column = 0; column < this.gridColumns; ++column) {
				this.ensembleGraph.setMode(column, mode);
				this.ensembleGraph.count = count;
			}
			this.ensembleGraph.refresh();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	protected JComponent createParameterPanel() {
		try {
			LinearLayoutWidget layoutPanel = LinearLayoutWidget.vert(0, null);
			this.firstFileSelector = new FileSelector(false, true, 0, ShearPanel.strings[27], this);
			this.secondFileSelector = new FileSelector(false, true, 0, ShearPanel.strings[20], this);
			this.thirdFileSelector = new FileSelector(false, true, 0, ShearPanel.strings[40], this);
			this.fourthFileSelector = new FileSelector(false, false, 0, ShearPanel.strings[58], this);
			layoutPanel.addComponent(this.firstFileSelector, 0);
			layoutPanel.addComponent(this.secondFileSelector, 0);
			layoutPanel.addComponent(this.thirdFileSelector, 0);
			layoutPanel.addComponent(this.fourthFileSelector, 0);
			GridLayoutWidget infoPanel = layoutPanel.createGridLayoutWidget(0, ShearPanel.strings[34], 0);
			int row = 0;
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[35]), this.firstStatusLabel);
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[51]), this.secondStatusLabel);
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[5]), this.thirdStatusLabel);
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[32]), this.fourthStatusLabel);
			layoutPanel.addComponent(this.statusLabel, 0);
			this.statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());
			infoPanel = layoutPanel.createGridLayoutWidget(0, ShearPanel.strings[25], 0);
			row = 0;
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[54]), this.angle1Field);
			infoPanel.addSimple(row++, new JLabel(ShearPanel.strings[52]), this.angle2Field);
			this.angle1Field.addActionListener(this);
			this.angle2Field.addActionListener(this);
			LinearLayoutWidget runPanel = layoutPanel.createVertical(0, ShearPanel.strings[47], 0);
			LinearLayoutWidget fileLine = runPanel.createHorizontal(0, null, 0);
			fileLine.addComponent(new JLabel(ShearPanel.strings[43]), 0);
			fileLine.addComponent(this.fileNameField, 10);
			this.browseButton = fileLine.createButton(ShearPanel.strings[42], this, 0);
			this.fileNameField.setText(ShearPanel.strings[19]);
			fileLine = runPanel.createHorizontal(0, null, 0);
			fileLine.addComponent(this.progressBar, 10);
			this.runButton = fileLine.createButton(ShearPanel.strings[21], this, 0);
			layoutPanel.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(layoutPanel, -2, null, true, true);
			return layoutPanel;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int getSelectedMode() {
		return this.selectedMode;
	}
	
	@Override
	public void setSelectedMode(final int mode) {
		this.selectedMode = mode;
	}
	
	protected void refreshStatus() {
		try {
			boolean isOK = true;
			this.statusLabel.setText("");
			this.model.firstComponent.ensemble.clearTraces(false);
			this.model.secondComponent.ensemble.clearTraces(false);
			this.model.thirdComponent.ensemble.clearTraces(false);
			this.ensembleGraph.setEnsemble(0, this.model.firstComponent.ensemble);
			this.ensembleGraph.setEnsemble(1, this.model.firstComponent.ensemble);
			this.ensembleGraph.setEnsemble(2, this.model.firstComponent.ensemble);
			this.model.filesOK = false;
			this.model.firstInput.setFileName(this.firstFileSelector.getFileName(), false);
			this.model.secondInput.setFileName(this.secondFileSelector.getFileName(), false);
			this.model.thirdInput.setFileName(this.thirdFileSelector.getFileName(), false);
			this.model.outputFile.setOpenFileName(this.fourthFileSelector.getFileName());
			this.parameters.string_put(ShearPanel.strings[29], this.firstFileSelector.getFileName());
			this.parameters.string_put(ShearPanel.strings[6], this.secondFileSelector.getFileName());
			this.parameters.string_put(ShearPanel.strings[24], this.thirdFileSelector.getFileName());
			this.parameters.string_put(ShearPanel.strings[2], this.fourthFileSelector.getFileName());
			this.parameters.save(this.projectFilePath);
			if (!this.model.secondInput.isFileOK()) {
				this.secondStatusLabel.setText(ShearPanel.strings[41]);
				this.secondStatusLabel.setForeground(Color.red);
			} else {
				this.secondStatusLabel.setText(Integer.toString((int) this.model.secondInput.traceCount()) + ShearPanel.strings[44]);
				this.secondStatusLabel.setForeground(Color.blue);
			}
			if (!this.model.thirdInput.isFileOK()) {
				this.thirdStatusLabel.setText(ShearPanel.strings[50]);
				this.thirdStatusLabel.setForeground(Color.red);
			} else {
				this.thirdStatusLabel.setText(Integer.toString((int) this.model.thirdInput.traceCount()) + ShearPanel.strings[46]);
				this.thirdStatusLabel.setForeground(Color.blue);
			}
			if (!this.model.firstInput.isFileOK()) {
				this.firstStatusLabel.setText(ShearPanel.strings[50]);
				this.firstStatusLabel.setForeground(Color.red);
			} else {
				this.firstStatusLabel.setText(Integer.toString((int) this.model.firstInput.traceCount()) + ShearPanel.strings[46]);
				this.firstStatusLabel.setForeground(Color.blue);
			}
			if (!this.model.firstInput.isFileOK() || !this.model.secondInput.isFileOK() || !this.model.thirdInput.isFileOK()) {
				isOK = false;
			}
			this.model.filesOK = isOK;
			if (!this.model.filesOK) {
				this.statusLabel.setText(ShearPanel.strings[17]);
				this.statusLabel.setForeground(Color.red);
				this.updateControlsEnabled();
				this.ensembleGraph.rescale();
				this.ensembleGraph.relayout();
				return;
			}
			isOK = true;
			if (this.model.firstInput.traceCount() != this.model.secondInput.traceCount() || this.model.firstInput.traceCount() != this.model.thirdInput.traceCount()) {
				isOK = false;
			}
			this.model.filesOK = isOK;
			if (!this.model.filesOK) {
				this.statusLabel.setText(ShearPanel.strings[30]);
				this.statusLabel.setForeground(Color.red);
				this.updateControlsEnabled();
				this.ensembleGraph.rescale();
				this.ensembleGraph.relayout();
				return;
			}
			this.statusLabel.setText(ShearPanel.strings[0]);
			this.statusLabel.setForeground(Color.blue);
			this.updateControlsEnabled();
			this.traceSlider.setValue(1);
			this.traceSlider.setMinimum(1);
			this.traceSlider.setMaximum((int) this.model.thirdInput.traceCount());
			this.traceIndexField.setText("");
			this.recalculate();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	protected void recalculate() {
		try {
			this.ensembleGraph.reset();
			final int windowSize = Tools_Widget.extractInteger(this.windowSizeField, 100, 10, 1000);
			final int index = Tools_Widget.extractInteger(this.traceIndexField, 1, 1, 100000000);
			final double alpha1 = Tools_Widget.extractDouble(this.angle1Field, 90.0, -360.0, 360.0);
			final double alpha2 = Tools_Widget.extractDouble(this.angle2Field, 90.0, -360.0, 360.0);
			this.parameters.double_put(ShearPanel.strings[55], alpha1);
			this.parameters.double_put(ShearPanel.strings[4], alpha2);
			this.parameters.save(this.projectFilePath);
			this.model.firstAngle = 3.141592653589793 * alpha1 / 180.0;
			this.model.secondAngle = 3.141592653589793 * alpha2 / 180.0;
			this.model.compute(this.ensembleGraph, index, windowSize);
			try {
				this.pairPlotOne.setTraces(this.model.firstComponent.ensemble.trace(0), this.model.secondComponent.ensemble.trace(0));
				this.pairPlotTwo.setTraces(this.model.firstComponent.ensemble.trace(0), this.model.thirdComponent.ensemble.trace(0));
				this.pairPlotThree.setTraces(this.model.secondComponent.ensemble.trace(0), this.model.thirdComponent.ensemble.trace(0));
			} catch (Exception e) {
				e.printStackTrace();
			}
			this.ensembleGraph.rescale();
			this.ensembleGraph.relayout();
			this.ensembleGraph.redraw();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void updateControlsEnabled() {
		try {
			this.traceSlider.setEnabled(this.model.filesOK);
			this.traceIndexField.setEnabled(this.model.filesOK);
			this.windowSizeField.setEnabled(this.model.filesOK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void stateChanged(final ChangeEvent event) {
		try {
			if (event.getSource() != this.traceSlider) {
				return;
			}
			if (this.suppressSliderEvents) {
				return;
			}
			final int value = this.traceSlider.getValue();
			this.traceIndexField.setText(Integer.toString(value));
			this.recalculate();
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

	protected void exportResults() {
		try {
			this.model.exportFileName = this.fileNameField.getText();
			this.model.export(this.progressBar);
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	@Override
	public void actionPerformed(final ActionEvent event) {
		try {
			if (event.getSource() == this.runButton) {
				this.exportResults();
				return;
			}
			if (event.getSource() == this.browseButton) {
				final String fileName = Tools_Chooser.getFileName();
				if (fileName != null) {
					this.fileNameField.setText(fileName);
				}
			}
			if (event.getSource() == this.traceIndexField) {
				final int index = Tools_Widget.extractInteger(this.traceIndexField, 1, 1, (int) this.model.thirdInput.traceCount() - 2);
				this.traceSlider.setValue(index);
				this.recalculate();
				return;
			}
			if (event.getSource() == this.traceIndexField) {
				this.recalculate();
				return;
			}
			if (event.getSource() != this.windowSizeField) {
				return;
			}
			this.recalculate();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	@Override
	public void handleGenericObjectListener(final Object source, final Object data) {
		try {
			boolean isFileSource = false;
			isFileSource = isFileSource || source == this.secondFileSelector;
			isFileSource = isFileSource || source == this.thirdFileSelector;
			isFileSource = isFileSource || source == this.firstFileSelector;
			isFileSource = isFileSource || source == this.fourthFileSelector;
			if (isFileSource) {
				this.refreshStatus();
				return;
			}
			if (source == this.model.sequence) {
				if (this.model.sequence.settings.enabled) {
					this.recalculate();
				}
				return;
			}
			if (source == this.ensembleView) {
				this.recalculate();
			} else if (source == this.sectionView) {
				this.ensembleGraph.setRange(this.sectionView.getSelection(), this.sectionView.getLowerValue(), this.sectionView.getUpperValue());
				try {
					this.pairPlotOne.setRange(this.sectionView.getLowerValue(), this.sectionView.getUpperValue());
					this.pairPlotTwo.setRange(this.sectionView.getLowerValue(), this.sectionView.getUpperValue());
					this.pairPlotThree.setRange(this.sectionView.getLowerValue(), this.sectionView.getUpperValue());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
}
