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
import com.BrasaLin.Windows.ApplicationFrames.IndexHolder;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.AxisRange;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleDisplay;
import com.BrasaLin.Windows.Java2D.Ensemble.PaintableOptionsWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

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
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SplitPaneFrame extends JSplitPane implements ActionListener, GenericObjectListener.Listener, IndexHolder, ItemListener, ChangeListener {

	private static final String[] labelTable;

	// Decodes the string table when the class is loaded.
	static {
		String[] decoded = new String[59];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\u0006';
		int offset = -1;
		outer: while (true) {
			int key = 87;
			offset++;
			String chunk = encoded.substring(offset, offset + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int chunkKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentPass) {
							case 0:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(offset);
									break;
								}
								labelTable = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((offset += chunkLength) < encodedLength) {
									chunkLength = encoded.charAt(offset);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\u0018';
								offset = -1;
								break;
						}
						key = 100;
						offset++;
						chunk = encoded.substring(offset, offset + chunkLength);
						pass = 0;
						break;
					}
					char current = chars[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 5;
							break;
						case 1:
							mask = 36;
							break;
						case 2:
							mask = 75;
							break;
						case 3:
							mask = 30;
							break;
						case 4:
							mask = 109;
							break;
						case 5:
							mask = 32;
							break;
						default:
							mask = 44;
							break;
					}
					chars[index] = (char) (current ^ (chunkKey ^ mask));
					index++;
				}
			}
		}
	}

	protected FileChooserWidget sourceChooser;
	protected FileChooserWidget traceChooser;
	protected FileChooserWidget referenceChooser;
	protected FileChooserWidget outputChooser;
	protected JTextField angle1Field = new JTextField(labelTable[31]);
	protected JTextField angle2Field = new JTextField("");
	protected JLabel firstCountLabel = new JLabel("", 0);
	protected JLabel secondCountLabel = new JLabel("", 0);
	protected JLabel thirdCountLabel = new JLabel("", 0);
	protected JLabel fourthCountLabel = new JLabel("", 0);
	protected JLabel statusLabel = new JLabel("", 0);
	protected TraceDataModel dataModel = new TraceDataModel();
	protected String configPath = "";
	protected ParameterTree settings = new ParameterTree();
	
	// Ensemble and sequence:
	protected SequenceWidget sequenceWidget;
	protected JComboBox<String> sliceCombo;
	protected JComboBox<String> levelCombo;
	protected PaintableOptionsWidget ensembleView;
	protected EnsembleDisplay graphPanel;
	protected int gridSize = 6;
	protected int traceLimit = 4;
	
	// Ensemble controls:
	protected JTextField sampleField = new JTextField("");
	protected JTextField binField = new JTextField(labelTable[42]);
	protected JSlider positionSlider = new JSlider();
	protected boolean updatingSlider = false;
	
	// Plot control:
	protected AxisRange intensityPlot;
	
	// Pair Comparison Panels:
	protected PairComparisonPanel firstPairPanel;
	protected PairComparisonPanel secondPairPanel;
	protected PairComparisonPanel thirdPairPanel;
	
	// Calculate panel:
	protected JTextField outputPathField = new JTextField("");
	protected JButton browseButton = new JButton(labelTable[10]);
	protected JButton runButton = new JButton(labelTable[0]);
	protected JProgressBar progressBar = new JProgressBar();
	protected int currentIndex = 1;
	
	public SplitPaneFrame() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			// Load the configuration settings:
			configPath = RefractionContext.getInstance().projectPath() + labelTable[37];
			settings.read(configPath);
			
			// Build the GUI:
			setLeftComponent(createLeftPane());
			setRightComponent(createRightPane());
			
			// Now that the GUI exists, set the child file chooser widgets from the values in the settings file.
			sourceChooser.setPath(settings.string_get(labelTable[28], ""));
			traceChooser.setPath(settings.string_get(labelTable[51], ""));
			referenceChooser.setPath(settings.string_get(labelTable[58], ""));
			outputChooser.setPath(settings.string_get(labelTable[39], ""));
			angle1Field.setText(settings.string_get(labelTable[50], labelTable[11]));
			angle2Field.setText(settings.string_get(labelTable[27], ""));

			// Now that files have been set up, refresh the file status and controls:
			refreshStatus();
			
			// Listen to the sequence for changes:
			dataModel.sequence.addListener(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected JComponent createRightPane() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(labelTable[5], createSamplingPanel());
			return tabs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	protected JComponent createSamplingPanel() {
		try {
			LinearLayoutWidget vertLayout = LinearLayoutWidget.vert(0, null);
			
			LinearLayoutWidget smallLayout = vertLayout.createHorizontal(0, null, 0);
			smallLayout.addComponent(new JLabel(labelTable[1]), 0);
			smallLayout.addComponent(binField, 2);
			smallLayout.addComponent(new JLabel(labelTable[43]), 0);
			smallLayout.addComponent(sampleField, 2);
			smallLayout.addComponent(positionSlider, 7);
			sampleField.addActionListener(this);
			binField.addActionListener(this);
			
			positionSlider.addChangeListener(this);
			
			graphPanel = new EnsembleDisplay(gridSize);
			graphPanel.setLayerCount(traceLimit);
			
			graphPanel.setLayerSlice(0, 1);
			
			graphPanel.setOptions(ensembleView);			
			
			vertLayout.addComponent(graphPanel, 10);
			return vertLayout;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected JComponent createLeftPane() {
		try {
			JTabbedPane tabs = new JTabbedPane();
			tabs.addTab(labelTable[12], createFilesPanel());
            sequenceWidget = new SequenceWidget(labelTable[30], EnsembleWorker_Sequence.SequenceType.Interactive);
            dataModel.sequence = sequenceWidget.getSequence();
			tabs.addTab(labelTable[25], sequenceWidget);
			tabs.addTab(labelTable[9], createPlotControls());
			tabs.addTab(labelTable[4], createPairPanels());
			return tabs;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected JComponent createPairPanels() {
		try {
			LinearLayoutWidget vertLayout = LinearLayoutWidget.vert(0, null);
			firstPairPanel = new PairComparisonPanel();
			secondPairPanel = new PairComparisonPanel();
			thirdPairPanel = new PairComparisonPanel();
			
			vertLayout.addComponent(firstPairPanel, 5);
			vertLayout.addComponent(secondPairPanel, 5);
			vertLayout.addComponent(thirdPairPanel, 5);
			
			return vertLayout;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	protected JComponent createPlotControls() {
		try {
			LinearLayoutWidget vertLayout = LinearLayoutWidget.vert(0, null);
			ensembleView = new PaintableOptionsWidget(labelTable[46]);
			ensembleView.getListener().addListener(this);
			vertLayout.addComponent(ensembleView, 0);
			
			// Create the combo box for ensemble member draw levels:
			sliceCombo = new JComboBox<>();
			sliceCombo.addItem(labelTable[41]);
			for (int i = 1; i < 5; i++) {
				sliceCombo.addItem(Integer.toString(i));
			}
			sliceCombo.setSelectedIndex(1);
			sliceCombo.addItemListener(this);
			
			// Create the combo box for draw slices:
			levelCombo = new JComboBox<>();
			levelCombo.addItem(labelTable[3]);
			for (int i = 1; i <= 4; i++) {
				levelCombo.addItem(String.format(labelTable[18], i));
			}
			levelCombo.setSelectedIndex(1);
			levelCombo.addItemListener(this);
			
			// Add these combo boxes to a control widget:
			GridLayoutWidget gridControl = new GridLayoutWidget(0, labelTable[29]);
			gridControl.addSimple(1, new JLabel(labelTable[54]), sliceCombo);
			gridControl.addSimple(2, new JLabel(labelTable[35]), levelCombo);
			vertLayout.addComponent(gridControl, 0);
			
			// The ensemble view has a single common x/y intensity plot:
			intensityPlot = new AxisRange(labelTable[48], labelTable[52]);
			intensityPlot.getListener().addListener(this);
			intensityPlot.setRange(-70.0, 100.0);
			vertLayout.addComponent(intensityPlot, 0);
			vertLayout.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(vertLayout, -2, null, true, true);
			return vertLayout;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override public void itemStateChanged(ItemEvent itemEvent) {
		try {
			int draw = sliceCombo.getSelectedIndex();
			int slice = levelCombo.getSelectedIndex();
			for (int i = 0; i < traceLimit; i++) {
				graphPanel.setLayerSlice(i, slice);
				graphPanel.drawLevel = draw;
			}
			graphPanel.refreshLayers();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected JComponent createFilesPanel() {
		try {
			LinearLayoutWidget vertLayout = LinearLayoutWidget.vert(0, null);
			sourceChooser = new FileChooserWidget(false, true, 0, labelTable[40], this);
			traceChooser = new FileChooserWidget(false, true, 0, labelTable[45], this);
			referenceChooser = new FileChooserWidget(false, true, 0, labelTable[15], this);
			outputChooser = new FileChooserWidget(false, false, 0, labelTable[6], this);
			
			// Add the file choosers first:
			vertLayout.addComponent(sourceChooser, 0);
			vertLayout.addComponent(traceChooser, 0);
			vertLayout.addComponent(referenceChooser, 0);
			vertLayout.addComponent(outputChooser, 0);
			
			// Add status to the files:
			GridLayoutWidget gridBox = vertLayout.createGridLayoutWidget(0, labelTable[13], 0);
			int gridIndex = 0;
			gridBox.addSimple(gridIndex++, new JLabel(labelTable[33]), firstCountLabel);
			gridBox.addSimple(gridIndex++, new JLabel(labelTable[47]), secondCountLabel);
			gridBox.addSimple(gridIndex++, new JLabel(labelTable[36]), thirdCountLabel);
			gridBox.addSimple(gridIndex++, new JLabel(labelTable[26]), fourthCountLabel);
			vertLayout.addComponent(statusLabel, 0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			// Add the control boxes:
			GridLayoutWidget layoutWidget = vertLayout.createGridLayoutWidget(0, labelTable[16], 0);
			int rowIndex = 0;
			layoutWidget.addSimple(rowIndex++, new JLabel(labelTable[17]), angle1Field);
			layoutWidget.addSimple(rowIndex++, new JLabel(labelTable[32]), angle2Field);
			angle1Field.addActionListener(this);
			angle2Field.addActionListener(this);
			
			// Add the export and run Controls:
			LinearLayoutWidget exportLayout = vertLayout.createVertical(0, labelTable[34], 0);
			LinearLayoutWidget exportPathLayout = exportLayout.createHorizontal(0, null, 0);
			exportPathLayout.addComponent(new JLabel(labelTable[23]), 0);
			exportPathLayout.addComponent(outputPathField, 10);
			browseButton = exportPathLayout.createButton(labelTable[20], this, 0);
			
			// Set the current path text for export:
			outputPathField.setText(labelTable[57]);
			
			LinearLayoutWidget progressLayout = exportLayout.createHorizontal(0, null, 0);
			progressLayout.addComponent(progressBar, 10);
			runButton = progressLayout.createButton(labelTable[38], this, 0);
			vertLayout.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(vertLayout, -2, null, true, true);
			return vertLayout;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	@Override public int getCurrentIndex() {
		return currentIndex;
	}
	
	@Override public void setCurrentIndex(int val) {
		currentIndex = val;
	}
	
	protected void refreshStatus() {
		try {
			statusLabel.setText("");

			// First, clear existing drawn traces:
			dataModel.firstComponent.traces.clearTraces(false);
			dataModel.secondComponent.traces.clearTraces(false);
			dataModel.thirdComponent.traces.clearTraces(false);
			// Second, set the draw ensembles to have the copy ensemble:
			graphPanel.setLayerEnsemble(0, dataModel.firstComponent.traces);
			graphPanel.setLayerEnsemble(1, dataModel.firstComponent.traces);
			graphPanel.setLayerEnsemble(2, dataModel.firstComponent.traces);
			
			dataModel.filesValid = false;

			dataModel.sourceFile.setFileName(sourceChooser.getPath(), false);
			dataModel.traceFile.setFileName(traceChooser.getPath(), false);
			dataModel.referenceFile.setFileName(referenceChooser.getPath(), false);
			dataModel.outputFile.setOpenFileName(outputChooser.getPath());
			
			settings.string_put(labelTable[55], sourceChooser.getPath());
			settings.string_put(labelTable[14], traceChooser.getPath());
			settings.string_put(labelTable[53], referenceChooser.getPath());
			settings.string_put(labelTable[2], outputChooser.getPath());
			settings.save(configPath);
			
			// Now, set the status labels text and color based on whether the files are OK or not...
			if (!dataModel.traceFile.isFileOK()) {
				secondCountLabel.setText(labelTable[44]);
				secondCountLabel.setForeground(java.awt.Color.RED);
			} else {
				secondCountLabel.setText(Integer.toString((int)dataModel.traceFile.traceCount()) + labelTable[21]);
				secondCountLabel.setForeground(java.awt.Color.BLUE);
			}

			if (!dataModel.referenceFile.isFileOK()) {
				thirdCountLabel.setText(labelTable[49]);
				thirdCountLabel.setForeground(java.awt.Color.RED);
			} else {
				thirdCountLabel.setText(Integer.toString((int)dataModel.referenceFile.traceCount()) + labelTable[19]);
				thirdCountLabel.setForeground(java.awt.Color.BLUE);
			}
			
			if (!dataModel.sourceFile.isFileOK()) {
				firstCountLabel.setText(labelTable[49]);
				firstCountLabel.setForeground(java.awt.Color.RED);
			} else {
				firstCountLabel.setText(Integer.toString((int)dataModel.sourceFile.traceCount()) + labelTable[19]);
				firstCountLabel.setForeground(java.awt.Color.BLUE);
			}
			
			dataModel.filesValid = dataModel.sourceFile.isFileOK() && dataModel.traceFile.isFileOK() && dataModel.referenceFile.isFileOK();
			
			if (!dataModel.filesValid) {
				statusLabel.setText(labelTable[24]);
				statusLabel.setForeground(java.awt.Color.RED);
				updateControlsEnabled();
				
				graphPanel.rescaleLayers();
				graphPanel.redrawLayers();
				return;
			}
			
			// If files are OK, make sure the trace counts match:
			
			dataModel.filesValid = (dataModel.sourceFile.traceCount() == dataModel.traceFile.traceCount()) && (dataModel.sourceFile.traceCount() == dataModel.referenceFile.traceCount());
			
			if (!dataModel.filesValid) {
				statusLabel.setText(labelTable[56]);
				statusLabel.setForeground(java.awt.Color.RED);
				updateControlsEnabled();

				graphPanel.rescaleLayers();
				graphPanel.redrawLayers();
				return;
			}

			statusLabel.setText(labelTable[22]);
			statusLabel.setForeground(java.awt.Color.BLUE);
			updateControlsEnabled();
			
			// Set up the X position slider:
			positionSlider.setValue(1);
			positionSlider.setMinimum(1);
			positionSlider.setMaximum((int)dataModel.referenceFile.traceCount());
			sampleField.setText("");
			recalculate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	protected void recalculate() {
		try {
			graphPanel.clearLayers();
			
			// First, gather settings from controls and re-set the control values:
			int bin = Tools_Widget.extractInteger(binField, 100, 10, 1000);
			int sample = Tools_Widget.extractInteger(sampleField, 1, 1, 100000000);
			double angle1 = Tools_Widget.extractDouble(angle1Field, 90.0, -360.0, 360.0);
			double angle2 = Tools_Widget.extractDouble(angle2Field, 90.0, -360.0, 360.0);
			
			settings.double_put(labelTable[7], angle1);
			settings.double_put(labelTable[8], angle2);
			settings.save(configPath);
			
			// Convert the angles to radians:
			dataModel.angle1 = Math.PI * angle1 / 180.0;
			dataModel.angle2 = Math.PI * angle2 / 180.0;
			
			dataModel.calculate(graphPanel, sample, bin);
			
			try {
				firstPairPanel.setTraces(dataModel.firstComponent.traces.trace(0), dataModel.secondComponent.traces.trace(0));
				secondPairPanel.setTraces(dataModel.firstComponent.traces.trace(0), dataModel.thirdComponent.traces.trace(0));
				thirdPairPanel.setTraces(dataModel.secondComponent.traces.trace(0), dataModel.thirdComponent.traces.trace(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			graphPanel.rescaleLayers();
			graphPanel.redrawLayers();
			graphPanel.completeLayers();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	protected void updateControlsEnabled() {
		try {
			positionSlider.setEnabled(dataModel.filesValid);
			sampleField.setEnabled(dataModel.filesValid);
			binField.setEnabled(dataModel.filesValid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void stateChanged(ChangeEvent e) {
		try {
	    	if (e.getSource() == positionSlider && !updatingSlider) {
				int value = positionSlider.getValue();
				sampleField.setText(Integer.toString(value));
				recalculate();
	    	}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	protected void exportResults() {
		
		try {
			dataModel.exportPath = outputPathField.getText();
			dataModel.export(progressBar);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	// ActionListener interface:
	@Override public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == runButton) {
				exportResults();
			} else if (e.getSource() == browseButton) {
				String path = Tools_Chooser.getFileName();
				if (path != null) {
					outputPathField.setText(path);
				}
			} else if (e.getSource() == sampleField) {
				int value = Tools_Widget.extractInteger(sampleField, 1, 1, (int)dataModel.referenceFile.traceCount() - 2);
				positionSlider.setValue(value);
				recalculate();
			} else if ((e.getSource() == sampleField)
					|| (e.getSource() == binField)) {
				recalculate();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	// GenericObjectListener interface:
	@Override public void handleGenericObjectListener(Object source, Object obj) {
		try {
			boolean status = false;
			if (source == traceChooser || source == referenceChooser || source == sourceChooser || source == outputChooser) {
				status = true;
			}
			
			if (status) {
				refreshStatus();
			} else if (source == dataModel.sequence) {
				if (dataModel.sequence.state.active) {
					recalculate();
				}
			} else if (source == ensembleView) {
				recalculate();
			} else if (source == intensityPlot) {
				graphPanel.setAxisRange(intensityPlot.getAxisMode(), intensityPlot.getMinimum(), intensityPlot.getMaximum());
				try {
					firstPairPanel.setRange(intensityPlot.getMinimum(), intensityPlot.getMaximum());
					secondPairPanel.setRange(intensityPlot.getMinimum(), intensityPlot.getMaximum());
					thirdPairPanel.setRange(intensityPlot.getMinimum(), intensityPlot.getMaximum());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
