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
import com.BrasaLin.Windows.ApplicationFrames.ModeHolder;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceChooser;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceGatherView;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Shared.PathSelector;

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

public class ShearAnalysisPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ModeHolder, ItemListener, ChangeListener {

	/** Path selector for the first shear file. */
	protected PathSelector firstFileChooser;

	/** Path selector for the second shear file. */
	protected PathSelector secondFileChooser;

	/** Path selector for the third shear file. */
	protected PathSelector thirdFileChooser;

	/** Path selector for the fourth shear file. */
	protected PathSelector fourthFileChooser;

	/** Text field for the azimuth angle in degrees. */
	protected JTextField azimuthField = new JTextField(strings[41]);

	/** Text field for the inclination angle in degrees. */
	protected JTextField inclinationField = new JTextField("");

	/** Label displaying the status of the first file. */
	protected JLabel firstStatusLabel = new JLabel("", JLabel.CENTER);

	/** Label displaying the status of the second file. */
	protected JLabel secondStatusLabel = new JLabel("", JLabel.CENTER);

	/** Label displaying the status of the third file. */
	protected JLabel thirdStatusLabel = new JLabel("", JLabel.CENTER);

	/** Label displaying the status of the fourth file. */
	protected JLabel fourthStatusLabel = new JLabel("", JLabel.CENTER);

	/** General status label for the shear panes. */
	protected JLabel statusLabel = new JLabel("", JLabel.CENTER);

	/** Data structure holding the shear data. */
	protected ShearData shearData = new ShearData();

	/** Path to the parameter file. */
	protected String parameterPath = "";

	/** Stored parameters. */
	protected ParameterTree parameters = new ParameterTree();

	/** Sequence chooser widget. */
	protected SequenceChooser sequenceWidget;

	/** Combo box for choosing the group. */
	protected JComboBox<String> groupCombo;

	/** Combo box for choosing the plot size. */
	protected JComboBox<String> sizeCombo;

	/** Ensemble options widget. */
	protected EnsembleOptionsWidget ensembleWidget;

	/** Ensemble gather view. */
	protected TraceGatherView ensemblePlot;

	/** Number of rows in the plot. */
	protected int plotRows = 6;

	/** Number of columns in the ensemble plot. */
	protected int plotColumns = 4;

	/** Index of the current trace. */
	protected JTextField traceIndexField = new JTextField("");

	/** Window size. */
	protected JTextField windowSizeField = new JTextField(strings[36]);

	/** Trace index slider. */
	protected JSlider traceSlider = new JSlider();

	/** Suppress events caused by the slider widget. */
	protected boolean suppressSliderEvents = false;

	/** Plot widget for the range of the ensemble plot. */
	protected PlotView rangeWidget;

	/** Cross plot for the first and second traces. */
	protected ShearPlot crossPlotFirst;

	/** Cross plot for the first and third traces. */
	protected ShearPlot crossPlotSecond;

	/** Cross plot of the second and third traces. */
	protected ShearPlot crossPlotThird;

	/** Output path text field. */
	protected JTextField outputPathField = new JTextField("");

	/** Browser for the output path. */
	protected JButton browseButton = new JButton(strings[13]);

	/** Button to export the traces. */
	protected JButton applyButton = new JButton(strings[29]);

	/** Progress bar. */
	protected JProgressBar progressBar = new JProgressBar();

	/** Application mode. */
	protected int mode = 1;

	/**
	 * Initialize the pane.
	 */

	public ShearAnalysisPane() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			parameterPath = RefractionContext.getInstance().projectPath() + strings[47];
			parameters.read(parameterPath);
			setLeftComponent(createLeftComponent());
			setRightComponent(createRightPane());
			firstFileChooser.setPath(parameters.string_get(strings[57], ""));
			secondFileChooser.setPath(parameters.string_get(strings[7], ""));
			thirdFileChooser.setPath(parameters.string_get(strings[2], ""));
			fourthFileChooser.setPath(parameters.string_get(strings[54], ""));
			azimuthField.setText(parameters.string_get(strings[0], strings[53]));
			inclinationField.setText(parameters.string_get(strings[39], ""));
			refreshStatus();
			shearData.sequence.addListener(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Create the right panel of the shear analysis pane.
	 * @return Pane with controls on the right side.
	 */

	protected JComponent createRightPane() {
		try {
			JTabbedPane tabbedPane;
			tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[56], createTraceControls());
			return tabbedPane;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Create the component to navigate through the traces.
	 * @return Trace index widget.
	 */

	protected JComponent createTraceControls() {
		try {
			LinearLayoutWidget vertical = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget horizontal = vertical.createHorizontal(0, null, 0);
			horizontal.addComponent(new JLabel(strings[24]), 0);
			horizontal.addComponent(windowSizeField, 2);
			horizontal.addComponent(new JLabel(strings[5]), 0);
			horizontal.addComponent(traceIndexField, 2);
			horizontal.addComponent(traceSlider, 7);
			traceIndexField.addActionListener(this);
			windowSizeField.addActionListener(this);
			traceSlider.addChangeListener(this);

			ensemblePlot = new TraceGatherView(plotRows);
			ensemblePlot.setColumnCount(plotColumns);
			ensemblePlot.setColumnScale(0, 1);
			ensemblePlot.setOptionsWidget(ensembleWidget);
			vertical.addComponent(ensemblePlot, 10);

			return vertical;

		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Create the left component of the pane.
	 * @return Left pane.
	 */

	protected JComponent createLeftComponent() {
		try {
			JTabbedPane tabbedPane;
			tabbedPane = new JTabbedPane();
			tabbedPane.addTab(strings[45], createFilePane());
			sequenceWidget = new SequenceChooser(strings[6], EnsembleWorker_Sequence.SequenceType.Interactive);
			shearData.sequence = sequenceWidget.getSequence();
			tabbedPane.addTab(strings[10], sequenceWidget);
			tabbedPane.addTab(strings[21], createSettingsPane());
			tabbedPane.addTab(strings[35], createCrossPlots());
			return tabbedPane;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Create the cross plots as a vertical layout.
	 * @return Pane layout into cross plots.
	 */

	protected JComponent createCrossPlots() {
		try {
			LinearLayoutWidget vertical = LinearLayoutWidget.vert(0, null);
			crossPlotFirst = new ShearPlot();
			crossPlotSecond = new ShearPlot();
			crossPlotThird = new ShearPlot();
			vertical.addComponent(crossPlotFirst, 5);
			vertical.addComponent(crossPlotSecond, 5);
			vertical.addComponent(crossPlotThird, 5);
			return vertical;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Create the components for general settings.
	 * @return Widget with general settings.
	 */

	protected JComponent createSettingsPane() {
		try {
			LinearLayoutWidget vertical = LinearLayoutWidget.vert(0, null);
			ensembleWidget = new EnsembleOptionsWidget(strings[19]);
			ensembleWidget.getChangeListener().addListener(this);
			vertical.addComponent(ensembleWidget, 0);

			groupCombo = new JComboBox<String>();
			groupCombo.addItem(strings[51]);
			for (int num = 1; num < 5; num++) {
				groupCombo.addItem(Integer.toString(num));
			}
			groupCombo.setSelectedIndex(1);
			groupCombo.addItemListener(this);

			sizeCombo = new JComboBox<String>();
			sizeCombo.addItem(strings[17]);
			for (int num = 1; num <= 4; num++) {
				sizeCombo.addItem(String.format(strings[52], num));
			}
			sizeCombo.setSelectedIndex(1);
			sizeCombo.addItemListener(this);

			GridLayoutWidget grid = new GridLayoutWidget(0, strings[25]);
			grid.addSimple(1, new JLabel(strings[31]), groupCombo);
			grid.addSimple(2, new JLabel(strings[46]), sizeCombo);
			vertical.addComponent(grid, 0);

			rangeWidget = new PlotView(strings[33], strings[1]);
			rangeWidget.getChangeListener().addListener(this);
			rangeWidget.setRange(-70.0, 100.0);
			vertical.addComponent(rangeWidget, 0);

			vertical.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(vertical, -2, null, true, true);
			return vertical;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * An item in a combo box changes state.
	 * @param event Object with the item state change.
	 */

	@Override
	public void itemStateChanged(ItemEvent event) {
		try {
			int group = groupCombo.getSelectedIndex();
			int size = sizeCombo.getSelectedIndex();
			for (int column = 0; column < plotColumns; column++) {
				ensemblePlot.setColumnScale(column, size);
				ensemblePlot.groupIndex = group;
			}
			ensemblePlot.updateLayout();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Create the components for the file panel.
	 * @return File pane.
	 */

	protected JComponent createFilePane() {
		try {
			LinearLayoutWidget vertical = LinearLayoutWidget.vert(0, null);
			firstFileChooser = new PathSelector(false, true, 0, strings[3], this);
			secondFileChooser = new PathSelector(false, true, 0, strings[20], this);
			thirdFileChooser = new PathSelector(false, true, 0, strings[32], this);
			fourthFileChooser = new PathSelector(false, false, 0, strings[8], this);
			vertical.addComponent(firstFileChooser, 0);
			vertical.addComponent(secondFileChooser, 0);
			vertical.addComponent(thirdFileChooser, 0);
			vertical.addComponent(fourthFileChooser, 0);

			GridLayoutWidget gridLayout = vertical.createGridLayoutWidget(0, strings[14], 0);
			int row = 0;
			gridLayout.addSimple(row++, new JLabel(strings[42]), firstStatusLabel);
			gridLayout.addSimple(row++, new JLabel(strings[11]), secondStatusLabel);
			gridLayout.addSimple(row++, new JLabel(strings[4]), thirdStatusLabel);
			gridLayout.addSimple(row++, new JLabel(strings[9]), fourthStatusLabel);
			vertical.addComponent(statusLabel, 0);
			statusLabel.setBorder(BorderFactory.createRaisedBevelBorder());

			gridLayout = vertical.createGridLayoutWidget(0, strings[44], 0);
			row = 0;
			gridLayout.addSimple(row++, new JLabel(strings[30]), azimuthField);
			gridLayout.addSimple(row++, new JLabel(strings[22]), inclinationField);
			azimuthField.addActionListener(this);
			inclinationField.addActionListener(this);

			LinearLayoutWidget exportBarWidget = vertical.createVertical(0, strings[23], 0);
			LinearLayoutWidget barWidget = exportBarWidget.createHorizontal(0, null, 0);
			barWidget.addComponent(new JLabel(strings[12]), 0);
			barWidget.addComponent(outputPathField, 10);
			browseButton = barWidget.createButton(strings[48], this, 0);
			outputPathField.setText(strings[49]);
			barWidget = exportBarWidget.createHorizontal(0, null, 0);
			barWidget.addComponent(progressBar, 10);
			applyButton = barWidget.createButton(strings[50], this, 0);
			vertical.addStretch(9);
			Tools_FontChanger.changeSizeOfFont(vertical, -2, null, true, true);

			return vertical;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * Return the mode of the application.
	 * @return Application mode.
	 */

	@Override
	public int getMode() {
		return mode;
	}

	/**
	 * Set the mode of the application.
	 * @param mode Application mode.
	 */

	@Override
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Reloads the files, updates the status labels in the file panel and refreshes the plots.
	 */

	protected void refreshStatus() {
		try {
			statusLabel.setText("");
			shearData.firstGather.ensemble.clearTraces(false);
			shearData.secondGather.ensemble.clearTraces(false);
			shearData.thirdGather.ensemble.clearTraces(false);

			ensemblePlot.setEnsemble(0, shearData.firstGather.ensemble);
			ensemblePlot.setEnsemble(1, shearData.firstGather.ensemble);
			ensemblePlot.setEnsemble(2, shearData.firstGather.ensemble);
			shearData.filesValid = false;
			shearData.firstFile.setFileName(firstFileChooser.getPath(), false);
			shearData.secondFile.setFileName(secondFileChooser.getPath(), false);
			shearData.thirdFile.setFileName(thirdFileChooser.getPath(), false);
			shearData.fourthFile.setOpenFileName(fourthFileChooser.getPath());
			parameters.string_put(strings[58], firstFileChooser.getPath());
			parameters.string_put(strings[43], secondFileChooser.getPath());
			parameters.string_put(strings[26], thirdFileChooser.getPath());
			parameters.string_put(strings[34], fourthFileChooser.getPath());
			parameters.save(parameterPath);
			if (shearData.secondFile.isFileOK()) {
				secondStatusLabel.setText(Integer.toString((int) shearData.secondFile.traceCount()) + strings[27]);
				secondStatusLabel.setForeground(Color.blue);
			} else {
				secondStatusLabel.setText(strings[38]);
				secondStatusLabel.setForeground(Color.red);

			}
			if (shearData.thirdFile.isFileOK()) {
				thirdStatusLabel.setText(Integer.toString((int) shearData.thirdFile.traceCount()) + strings[16]);
				thirdStatusLabel.setForeground(Color.blue);
			} else {
				thirdStatusLabel.setText(strings[40]);
				thirdStatusLabel.setForeground(Color.red);

			}
			if (shearData.firstFile.isFileOK()) {
				firstStatusLabel.setText(Integer.toString((int) shearData.firstFile.traceCount()) + strings[16]);
				firstStatusLabel.setForeground(Color.blue);
			} else {
				firstStatusLabel.setText(strings[40]);
				firstStatusLabel.setForeground(Color.red);
			}
			shearData.filesValid = shearData.firstFile.isFileOK() && shearData.secondFile.isFileOK() && shearData.thirdFile.isFileOK();
			if (!shearData.filesValid) {
				statusLabel.setText(strings[55]);
				statusLabel.setForeground(Color.red);
				updateControlsEnabled();
				ensemblePlot.updateRange();
				ensemblePlot.redraw();
				return;
			}

			shearData.filesValid = shearData.firstFile.traceCount() == shearData.secondFile.traceCount() && shearData.firstFile.traceCount() == shearData.thirdFile.traceCount();
			if (!shearData.filesValid) {
				statusLabel.setText(strings[37]);
				statusLabel.setForeground(Color.red);
				updateControlsEnabled();
				ensemblePlot.updateRange();
				ensemblePlot.redraw();
				return;
			}

			statusLabel.setText(strings[15]);
			statusLabel.setForeground(Color.blue);
			updateControlsEnabled();
			traceSlider.setValue(1);
			traceSlider.setMinimum(1);
			traceSlider.setMaximum((int) shearData.thirdFile.traceCount());
			traceIndexField.setText("");
			updatePlots();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Updates the traces in the ensemble plot.
	 */

	protected void updatePlots() {
		try {
			ensemblePlot.reset();

			int window = Tools_Widget.extractInteger(windowSizeField, 100, 10, 1000);
			int index = Tools_Widget.extractInteger(traceIndexField, 1, 1, 100000000);
			double azimuth = Tools_Widget.extractDouble(azimuthField, 90.0, -360.0, 360.0);
			double inclination = Tools_Widget.extractDouble(inclinationField, 90.0, -360.0, 360.0);
			parameters.double_put(strings[28], azimuth);
			parameters.double_put(strings[18], inclination);
			parameters.save(parameterPath);
			shearData.azimuthRadians = Math.PI * azimuth / 180.0;
			shearData.inclinationRadians = Math.PI * inclination / 180.0;
			shearData.updateEnsemble(ensemblePlot, index, window);
			try {
				crossPlotFirst.setTraces(shearData.firstGather.ensemble.trace(0), shearData.secondGather.ensemble.trace(0));
				crossPlotSecond.setTraces(shearData.firstGather.ensemble.trace(0), shearData.thirdGather.ensemble.trace(0));
				crossPlotThird.setTraces(shearData.secondGather.ensemble.trace(0), shearData.thirdGather.ensemble.trace(0));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			ensemblePlot.updateRange();
			ensemblePlot.redraw();
			ensemblePlot.finishUpdate();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Enables the trace navigation controls when the files are valid.
	 */

	protected void updateControlsEnabled() {
		try {
			traceSlider.setEnabled(shearData.filesValid);
			traceIndexField.setEnabled(shearData.filesValid);
			windowSizeField.setEnabled(shearData.filesValid);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The slider was adjusted. Update the trace index accordingly.
	 * @param event Change event.
	 */

	@Override
	public void stateChanged(ChangeEvent event) {
		try {
			if (event.getSource() != traceSlider) {
				return;
			}
			if (suppressSliderEvents) {
				return;
			}
			int position = traceSlider.getValue();
			traceIndexField.setText(Integer.toString(position));
			updatePlots();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Exports the traces to the output path, reporting progress in the progress bar.
	 */

	protected void exportTraces() {
		try {
			shearData.outputPath = outputPathField.getText();
			shearData.export(progressBar);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * An action-event occured inside the pane.
	 *
	 * @param event Event.
	 */

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == applyButton) {
				exportTraces();
				return;
			}

			if (event.getSource() == browseButton) {
				String fileName = Tools_Chooser.getFileName();
				if (fileName != null) {
					outputPathField.setText(fileName);
				}
			}
			if (event.getSource() == traceIndexField) {
				int index = Tools_Widget.extractInteger(traceIndexField, 1, 1, (int) shearData.thirdFile.traceCount() - 2);
				traceSlider.setValue(index);
				updatePlots();
				return;
			}
			if (event.getSource() == traceIndexField) {
				updatePlots();
				return;
			}
			if (event.getSource() != windowSizeField) {
				return;
			}
			updatePlots();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Handles notifications from the path selectors, the sequence, the ensemble options and the range widget.
	 * @param source     Originator of the event.
	 * @param eventParam Event parameter.
	 */

	@Override
	public void handleGenericObjectListener(Object source, Object eventParam) {
		try {
			boolean isFirst = (source == secondFileChooser) || (source == thirdFileChooser) || (source == firstFileChooser) || (source == fourthFileChooser);
			if (isFirst) {
				refreshStatus();
				return;
			}
			if (source == shearData.sequence) {
				if (shearData.sequence.options.autoUpdate) {
					updatePlots();
				}
				return;
			}
			if (source == ensembleWidget) {
				updatePlots();
				return;
			}
			if (source == rangeWidget) {

				ensemblePlot.setRange(rangeWidget.getScale(), rangeWidget.getLower(), rangeWidget.getUpper());
				try {
					crossPlotFirst.setRange(rangeWidget.getLower(), rangeWidget.getUpper());
					crossPlotSecond.setRange(rangeWidget.getLower(), rangeWidget.getUpper());
					crossPlotThird.setRange(rangeWidget.getLower(), rangeWidget.getUpper());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	private static final String[] strings;

	// Decodes the string table.
	static {
		String[] table = new String[59];
		int count = 0;
		String data = "";
		int length = "".length();
		char chunk = '\u0007';
		int pos = -1;
		outer:
		while (true) {
			int key = 78;
			pos++;
			String part = data.substring(pos, pos + chunk);
			int mode = -1;
			while (true) {
				char[] chars = part.toCharArray();
				for (int n = 0; n < chars.length; n++) {
					int mask;
					switch (n % 7) {
						case 0:
							mask = 24;
							break;
						case 1:
							mask = 5;
							break;
						case 2:
							mask = 43;
							break;
						case 3:
							mask = 30;
							break;
						case 4:
							mask = 72;
							break;
						case 5:
							mask = 78;
							break;
						default:
							mask = 110;
							break;
					}
					chars[n] = (char) (chars[n] ^ (key ^ mask));
				}
				String decoded = new String(chars).intern();
				switch (mode) {
					case 0:
						table[count++] = decoded;
						if ((pos += chunk) < length) {
							chunk = data.charAt(pos);
							break;
						}
						break outer;
					default:
						table[count++] = decoded;
						if ((pos += chunk) < length) {
							chunk = data.charAt(pos);
							continue outer;
						}
						data = "";
						length = "".length();
						chunk = '\u0005';
						pos = -1;
						break;
				}
				key = 31;
				pos++;
				part = data.substring(pos, pos + chunk);
				mode = 0;
			}
		}
		strings = table;
	}
}
