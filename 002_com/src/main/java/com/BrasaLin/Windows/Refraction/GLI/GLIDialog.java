/*
 * A modal Swing dialog for picking a curve on a seismic gather chosen by clicking a map, and for
 * saving the result under a new output name. The left tabs hold the map and output controls, the
 * processing sequence and the trace display effects. The right side holds the gather view with its
 * velocity slider and a result chart with range widgets. A map click runs updateSelection, which
 * fills displayEnsemble, moves the session's GliLayer to the snapped position and calls
 * refreshGather. That copies the gather, runs the sequence, applies the optional velocity shift
 * and redraws. Picks from pickTool flow back through handleGenericObjectListener into updateResult
 * and, on a smoothing request, into the layer's committed curve; the shared state lives in the
 * RefractionSession singleton.
 */
package com.BrasaLin.Windows.Refraction.GLI;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.SparseCmpGatherManager;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Math.Grid;
import com.BrasaLin.Refraction.GLI.GliCounter;
import com.BrasaLin.Refraction.GLI.GliLayer;
import com.BrasaLin.Refraction.GLI.NumberPickerDialog;
import com.BrasaLin.Refraction.LoopControl;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Tools.IconType;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
import com.BrasaLin.Windows.Java2D.Ensemble.HeaderMode;
import com.BrasaLin.Windows.Java2D.Ensemble.TextEffectsWidget;
import com.BrasaLin.Windows.Java2D.MapPanel;
import com.BrasaLin.Windows.Java2D.Paintables.GatherLayer;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;
import com.BrasaLin.Windows.Java2D.SectionView;
import com.BrasaLin.Windows.Java2D.UserEventHandler.BoxSelectHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.KeyHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickTool;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;
import com.BrasaLin.Windows.Shared.TabManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class GLIDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, IParameterWidgetListener, ItemListener {
	/**
	 * Holds the dialog's captions, messages, query formats and column names, filled once by the
	 * static block; every stringTable index below refers to this array.
	 */
	private static final String[] stringTable;
	
	static {
		String[] table = new String[59];
		int count = decodeStrings(table, 0, "", 5, 23);
		decodeStrings(table, count, "", 19, 60);
		stringTable = table;
	}
	
	// the first entry has the given length, every later entry is preceded by a char holding its length
	private static int decodeStrings(String[] table, int count, String data, int firstLength, int key) {
		int length = firstLength;
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + length).toCharArray();
			for (int loop = 0; loop < chars.length; loop++) {
				int mask;
				switch (loop % 7) {
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 105;
						break;
					case 2:
						mask = 121;
						break;
					case 3:
						mask = 57;
						break;
					case 4:
						mask = 38;
						break;
					case 5:
						mask = 73;
						break;
					default:
						mask = 94;
						break;
				}
				chars[loop] = (char) (chars[loop] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			pos += length;
			if (pos >= data.length()) {
				return count;
			}
			length = data.charAt(pos);
		}
	}
	
	public boolean refreshPending = false;

	protected MapPanel mainPanel;
	protected ChoiceWidget2 toolbar;
	protected ComboStringListWrapper comboStrings = new ComboStringListWrapper();
	
	protected JLabel headerLabel = new JLabel(stringTable[14]);
	protected JLabel statusLabel = new JLabel("");
	
	protected JLabel minLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel maxLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel averageLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel countLabel = new JLabel("", SwingConstants.RIGHT);
	protected JLabel unitsLabel = new JLabel("", SwingConstants.RIGHT);
	
	protected JTextField velocityField = new JTextField("");
	protected JTextField offsetField = new JTextField(stringTable[24]);
	protected JTextField spacingField = new JTextField(stringTable[45]);
	protected JTextField outputNameField = new JTextField("");
	protected JTextField maxFrequencyField = new JTextField(stringTable[4]);
	protected JButton saveButton;
	protected JButton cancelButton;
	protected JButton recalculateButton;
	
	protected JCheckBox useGathersCheckBox;
	protected JComboBox<String> binSizeCombo = new JComboBox<>();
	
	protected BoxSelectHandler rotationHandler = new BoxSelectHandler();
	/**
	 * Installed as pick tool slot 0 of gatherView; its pick and smoothing events come back to
	 * handleGenericObjectListener and are copied into numberPicker or into the layer's curve.
	 */
	protected PickTool pickTool = new PickTool();
	/**
	 * Created in getControlPanel and attached to the workspace chart on every redrawWorkspace; its
	 * worldX and worldY are the click position that updateSelection reads.
	 */
	protected PickHandler clickHandler;
	protected KeyHandler keyHandler;
	protected SectionView positionWidget;
	protected SectionView startWidget;
	protected SectionView endWidget;
	protected SliderWidget velocitySlider;
	protected EnsembleGraph gatherView;
	protected TextEffectsWidget traceView;
	protected SequenceWidget sequenceProvider;
	protected EnsembleWorker_Sequence sequenceWorker;
	
	protected MapPanel workspaceView = new MapPanel(false);
	protected MapPanel resultView = new MapPanel(false);
	
	// data layers
	protected PointLayer shotLayer = null;
	protected PointLayer receiverLayer = null;
	protected double selectedX;
	protected double selectedY;
	protected double interpolatedValue;
	
	// ensembles
	protected Ensemble displayEnsemble;
	/**
	 * Scratch ensemble: refreshGather copies displayEnsemble into it and hands this copy, not
	 * displayEnsemble, to the sequence worker.
	 */
	protected Ensemble copyEnsemble;
	/**
	 * Output of the sequence worker and the ensemble gatherView shows; it is null when
	 * displayEnsemble is null, and applyShifts and refreshGather must cope with that.
	 */
	protected Ensemble processedEnsemble;
	
	/**
	 * Working curve built from the current picks by pickTool.applyToCurve; updateResult adds it to
	 * the result chart only when it reports itself valid.
	 */
	protected NumberPickerDialog numberPicker;
	/**
	 * The layer curve last placed in the result chart; updateResult compares it by reference with
	 * the layer's current curve to notice when a new curve object has appeared.
	 */
	protected NumberPickerDialog shownCurve = null;
	/**
	 * Reset to false on every pick event and set to true when smoothing is requested; it is passed
	 * to setSmoothing on both the layer curve and numberPicker.
	 */
	protected boolean smoothed;
	protected boolean loading;
	
	/**
	 * Builds the ensembles and picker, then the panels, then the map layers, in that order:
	 * redrawWorkspace attaches clickHandler and keyHandler, which only exist once getControlPanel
	 * has run.
	 */
	public GLIDialog() {
		
		displayEnsemble = new Ensemble();
		copyEnsemble = new Ensemble();
		processedEnsemble = new Ensemble();
		
		numberPicker = new NumberPickerDialog();
		shownCurve = null;
		loading = false;
		
		try {
			this.getContentPane().setLayout(new BorderLayout());
			
			numberPicker.confirmed = false;
			
			// setup everything
			JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			// create2dPicker must run before createPopups because it creates traceView, and
			// createVelocityPanel attaches gatherView to traceView.
			mainSplit.setLeftComponent(create2dPicker());
			mainSplit.setRightComponent(createPopups());
						
			// load everything
			loadLayers();
			redrawWorkspace();
			
			// frame stuff
			this.getContentPane().add(mainSplit, stringTable[15]);
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			this.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
			this.setSize(950, 750);
			this.setTitle(stringTable[20]);
			this.setLocationRelativeTo(null);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected void refreshComboList() {
		try {
			ArrayList<String> combo_strings = RefractionSession.getInstance().getComboItems();
			comboStrings.setStringArray(combo_strings);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Rebuilds map, gather and result before showing; because the dialog is application-modal,
	 * setVisible(true) blocks until the dialog is hidden, and only then does requestFocus run.
	 */
	public void showDialog() {
		try {
			refreshPending = false;
			refreshAll();
			this.setVisible(true);
			this.requestFocus();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	protected JComponent create2dPicker() {
		try {
			// The interactive sequence worker gets this dialog as listener, so edits to the
			// processing sequence arrive in handleGenericObjectListener and re-run
			// refreshGather(false).
			sequenceProvider = new SequenceWidget(stringTable[48], EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceProvider.getSequence();
			sequenceWorker.addListener(this);
			
			LinearLayoutWidget vwig = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			traceView = new TextEffectsWidget(null);
			traceView.setCheckStates(false, true);
			traceView.setBlurEnabled(true);
			traceView.selectSecondRadio();
			int FIXED = 0;
			vwig.addComponent(traceView, FIXED);
			vwig.addStretch(10);
			int size = -2;
			boolean bias = true;
			// Shrinks the fonts of the effects tab by two steps.
			Tools_FontChanger.changeSizeOfFont(vwig, size, null, bias);
			// Tab order is map and controls, then processing sequence, then trace display effects.
			TabManager tabs = new TabManager();
			tabs.addTab(IconType.Basemap, getControlPanel(), stringTable[28]);
			tabs.addTab(IconType.Sequence, sequenceProvider, stringTable[54]);
			tabs.addTab(IconType.Wiggle, vwig, stringTable[26]);
			return tabs;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createPopups() {
		try {
			JSplitPane mainSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			mainSplit.setLeftComponent(createVelocityPanel());
			mainSplit.setRightComponent(createOffsetPanel());
			return mainSplit;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createVelocityPanel() {
		try {
			LinearLayoutWidget mainWig = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget gatherWig = mainWig.createHorizontal(0, null, 0);
			
			positionWidget = new SectionView(stringTable[8], stringTable[3]);
			positionWidget.getWidget().addListener(this);
			gatherWig.addComponent(positionWidget, 2);
			
			velocitySlider = new SliderWidget(this, stringTable[47], stringTable[13], 0, 3000.0, 1000.0, 22000.0);
			gatherWig.addComponent(velocitySlider, 3);
			
			// gatherView shares traceView's display effects and uses pickTool for picking; the
			// status label sits above it to show the pick value or error.
			gatherView = new EnsembleGraph(1);
			gatherView.setPosition(0, 0);
			gatherView.mode = 0;
			gatherView.setHeaderMode(HeaderMode.TraceHeader);
			gatherView.setHeader(stringTable[27], stringTable[36]);
			gatherView.attachTo(traceView);
			int FIXED = 0;
			mainWig.addComponent(statusLabel, FIXED);
			mainWig.addComponent(gatherView, 10);
			gatherView.init();
			gatherView.setPickTool(0, pickTool);
			pickTool.addListener(this);
			
			return mainWig;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent createOffsetPanel() {
		try {
			LinearLayoutWidget mainWig = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget behindWig = mainWig.createHorizontal(0, null, 0);
			
			// startWidget drives the horizontal range and endWidget the vertical range of
			// resultView, as applied in handleGenericObjectListener.
			startWidget = new SectionView(stringTable[18], stringTable[16]);
			startWidget.getWidget().addListener(this);
			behindWig.addComponent(startWidget, 2);
			endWidget = new SectionView(stringTable[43], stringTable[3]);
			endWidget.getWidget().addListener(this);
			behindWig.addComponent(endWidget, 2);
			resultView.setControlsVisible(false);
			mainWig.addComponent(resultView, 10);
			
			return mainWig;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	protected JComponent getControlPanel() {
		try {
			LinearLayoutWidget mainWig = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			// The checkbox is always created, so redrawWorkspace and updateSelection can query it;
			// it is only laid out when the session has gathers, and only selected and enabled when
			// the CMP gather manager reports valid.
			useGathersCheckBox = new JCheckBox(stringTable[9]);
			if (RefractionSession.getInstance().hasGathers()) {
				LinearLayoutWidget vwig = mainWig.createVertical(3, stringTable[33], 0);
				vwig.addComponent(useGathersCheckBox, 0);
				vwig.createLabel(stringTable[10], 0, 0);
				SparseCmpGatherManager sgather = RefractionSession.getInstance().getCmpGatherManager();
				useGathersCheckBox.setSelected(sgather.valid());
				useGathersCheckBox.setEnabled(sgather.valid());
				useGathersCheckBox.addActionListener(this);
			} else {
				useGathersCheckBox.setSelected(false);
				useGathersCheckBox.setEnabled(false);
			}
			
			saveButton = new JButton(stringTable[50]);
			saveButton.addActionListener(this);
			maxFrequencyField.addActionListener(this);
			outputNameField.addActionListener(this);
			
			GridLayoutWidget grid_wig = mainWig.createGridLayoutWidget(0, stringTable[52], 0);
			grid_wig.addSimple(0, new JLabel(stringTable[21]), outputNameField);
			grid_wig.addSimple(1, new JLabel(stringTable[41]), maxFrequencyField);
			grid_wig.addSimple(2, new JLabel(" "), saveButton);
			
			LinearLayoutWidget binWig = mainWig.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, stringTable[56], 0);
			// Index 0 holds the first fixed entry; indices 1 to 10 are labelled with sizes 2k+1,
			// so index 1 reads 3 and index 10 reads 21. updateSelection passes the selected index
			// itself, not the labelled size, as the bin size argument.
			binSizeCombo.addItem(stringTable[0]);
			// With gathers the label format takes the size twice (a square bin), otherwise once.
			if (RefractionSession.getInstance().hasGathers()) {
				for(int loop = 1; loop < 11; loop++) {
					int size = loop * 2 + 1;
					String s = String.format(stringTable[58], size, size);
					binSizeCombo.addItem(s);
				}
			} else {
				for(int loop = 1; loop < 11; loop++) {
					int size = loop * 2 + 1;
					String s = String.format(stringTable[17], size);
					binSizeCombo.addItem(s);
				}
			}
			// Defaults to index 1, the entry labelled 3.
			binSizeCombo.setSelectedIndex(1);
			binWig.addComponent(binSizeCombo, 10);
			
			mainWig.createLabel(stringTable[1], SwingConstants.LEFT, 0);
			mainWig.createLabel(stringTable[49], SwingConstants.LEFT, 0);
			
			workspaceView.setScrollbarsVisible(false, false);
			workspaceView.setControlsVisible(true);
			mainWig.addComponent(workspaceView, 10);
			
			LinearLayoutWidget LWig = mainWig.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			// The recalculate button resets the layer and the gather; see actionPerformed.
			recalculateButton = LWig.createButton(stringTable[51], this, 0);
			LWig.addStretch(10);
			clickHandler = new PickHandler(1);
			clickHandler.addListener(this);
			keyHandler = new KeyHandler();
			keyHandler.addListener(this);
			return mainWig;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	/**
	 * Builds a black plus-symbol layer of size 3 without labels from a database query formatted
	 * with the x, y and caption field names and the record id; the caption field name is the
	 * record id plus a fixed suffix. Returns null if the query or setup throws.
	 */
	protected PointLayer createStationLayer(String recordID, String xField, String yField) {
		try {
			PointLayer layer = new PointLayer();
			String captionField = recordID + stringTable[37];
			String query = String.format(stringTable[22], xField, yField, captionField, recordID);
			Table_Abstract table = getDatabase().query(recordID, query, Pecos.B);
			layer.setTable(table);
			layer.showOutline = false;
			layer.color = Color.BLACK;
			layer.symbol = Java2D_PointSymbol.Plus;
			layer.showLabels = false;
			layer.drawSymbols = true;
			layer.symbolSize = 3; 
			layer.setXColumn(xField);
			layer.setYColumn(yField);
			return layer;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	/**
	 * Returns null when the session cannot supply database access; callers then fail inside their
	 * own try blocks.
	 */
	protected DatabaseAccess getDatabase() {
		try {
			return RefractionSession.getInstance().getDatabaseAccess();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}
	
	/**
	 * Checks run in order and the first failure shows an error dialog and returns false: null
	 * text, then a name shorter than 2 characters after cleaning, then an existing path under the
	 * projects folder, then a reserved name matched case-insensitively. For example "a" fails the
	 * length check while "ab" goes on to the path check.
	 */
	protected boolean validateOutputName() {
		try {
			String outputName = outputNameField.getText();
			if (outputName == null) {
				JOptionPane.showMessageDialog(null, stringTable[57], stringTable[12], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			outputName = Tools_Strings.removeCrap(outputName, true);
			// Writing the cleaned name back matters: saveModel reads the field again and so saves
			// the cleaned name, not the typed one.
			outputNameField.setText(outputName);
			if (outputName.length() < 2) {
				JOptionPane.showMessageDialog(null, stringTable[40], stringTable[55], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			String outputFileName = RefractionSession.getInstance().gliProjectsPath() + "" + outputName;
			if (Tools_FileSystem.exists_path(outputFileName)) {
				JOptionPane.showMessageDialog(null, stringTable[44], stringTable[55], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			if (outputName.equalsIgnoreCase(stringTable[46])) {
				JOptionPane.showMessageDialog(null, stringTable[42], stringTable[55], JOptionPane.ERROR_MESSAGE);
				return false;
			}
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}
	
	/**
	 * Registers a new counter under the validated name with the session and then disposes the
	 * dialog; nothing happens if validation fails.
	 */
	protected void saveModel() {
		try {
			if (!validateOutputName()) {
				return;
			}
			String outputName = outputNameField.getText();
			GliCounter counter = new GliCounter();
			counter.setOutputName(outputName);
			RefractionSession.getInstance().registerCounter(counter);
			dispose();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Both named columns must exist; any exception counts as missing.
	 */
	protected boolean hasOffsetColumns(Table_Abstract table) {
		try {
			if (!table.column_exists(stringTable[39])) {
				return false;
			}
			if (!table.column_exists(stringTable[38])) {
				return false;
			} 
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}
	
	/**
	 * True only when both the shot table and the receiver table have both offset columns.
	 */
	protected boolean hasAllColumns() {
		try {
			RefractionSession session = RefractionSession.getInstance();
			Table_Abstract shot_table = session.shotTable();
			Table_Abstract rec_table = session.receiverTable();
			if (!hasOffsetColumns(shot_table)) {
				return false;
			}
			if (!hasOffsetColumns(rec_table)) {
				return false;
			}
			return true;
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return false;
	}

	/**
	 * Redraws the map, rebuilds the gather view and redraws the result chart without adding the
	 * pick curve.
	 */
	protected void refreshAll() {
		try {
			redrawWorkspace();
			refreshGather();
			updateResult(false, false);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Rebuilds the workspace chart from scratch; every layer goes in at the same -9999 position,
	 * in the order shots, receivers, optional CMP gathers, then the session's GliLayer.
	 */
	public void redrawWorkspace() {
		try {
			int FIRST = -9999;
			Chart chart = workspaceView.getChart();
			chart.clearLayers();
			chart.rebuild();
			if (shotLayer != null) {
				chart.addLayer(shotLayer, FIRST);
			}
			if (receiverLayer != null) {
				chart.addLayer(receiverLayer, FIRST);
			}
			// The null check covers a failed getControlPanel; the gather layer is added only when
			// gathers are enabled and the manager holds at least one gather.
			if (useGathersCheckBox != null && useGathersCheckBox.isSelected()) {
				SparseCmpGatherManager cmpgatherset = RefractionSession.getInstance().getCmpGatherManager();
				if (cmpgatherset.size() > 0) {
					GatherLayer layer = new GatherLayer(cmpgatherset);
					chart.addLayer(layer, FIRST);
				}
			}
			GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
			chart.addLayer(loopDialog, FIRST);
			
			chart.getLayout().setMode(ChartLayout.RenderMode.Basemap);
			chart.redraw();
			chart.rebuild();
			chart.finishLayers();
			// Handlers are attached after the layers are finished, on each redraw.
			chart.addHandler(clickHandler);
			chart.addHandler(keyHandler);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Rebuilds the result chart on every call. clicked adds the current picks as numberPicker;
	 * dragging forces the layer curve to be fetched again even when it is the same object.
	 */
	public void updateResult(boolean clicked, boolean dragging) {
		try {
			GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
			
			Chart chart = resultView.getChart();
			resultView.setCaption(stringTable[23]);
			resultView.setSubCaption(stringTable[30]);
			// The labelled, lined overlay is placed at 2000, beneath the layer curve at 2001.
			OverlayLayer overlay = new OverlayLayer();
			
			overlay.showLabels = true;
			overlay.showLines = true;
			chart.clearLayers();
			chart.addLayer(overlay, 2000);
			
			// Only a forced refresh or a new curve object re-applies smoothing and turns a valid
			// curve red; otherwise the previously prepared shownCurve is reused as is.
			if (dragging || shownCurve != loopDialog.getCurve()) {
				shownCurve = loopDialog.getCurve();
				int defSmoothing = smoothed ? 0 : 0;
				if (shownCurve != null) {
					shownCurve.setSmoothing(smoothed);
					if (shownCurve.isValid()) {
						shownCurve.lineColor = Color.RED;
					}
				}
			}
			if (shownCurve != null) {
				chart.addLayer(shownCurve, 2001);
			}
			// Picks are applied to numberPicker and smoothed like the layer curve; an invalid
			// result is left out of the chart.
			if (clicked) {
				pickTool.applyToCurve(numberPicker, true);
				numberPicker.setSmoothing(smoothed);
				if (numberPicker.isValid()) {
					chart.addLayer(numberPicker, 2000);
				}
			}
			chart.getLayout().setMode(ChartLayout.RenderMode.Inverted);
			chart.redraw();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Turns the last map click into a gather and a snapped position, in one of three ways
	 * depending on the gathers checkbox and whether the session has gathers.
	 */
	public void updateSelection() {
		try {
			selectedX = clickHandler.worldX;
			selectedY = clickHandler.worldY;
			
			// Nearest-CMP mode: the ensemble is the gather nearest the click and the position
			// snaps to that gather's l and m values.
			if (useGathersCheckBox.isSelected()) {
				SparseCmpGatherManager gatherset = RefractionSession.getInstance().getCmpGatherManager();
				gatherset.selectNearestCMP(clickHandler.worldX, clickHandler.worldY, displayEnsemble);
				selectedX = gatherset.l;
				selectedY = gatherset.m;
				RefractionSession.getInstance().prepareEnsemble(displayEnsemble, true, true);
				RefractionSession.getInstance().finishEnsemble(displayEnsemble);
			} else if (RefractionSession.getInstance().hasGathers()) {
				Grid3D_Conversion cal = RefractionSession.getInstance().getGrid3D();
				cal.setWorldLocation(clickHandler.worldX, clickHandler.worldY);
				int size = binSizeCombo.getSelectedIndex();
				displayEnsemble.clearTraces(false);
				RefractionSession.getInstance().ensemble_Bin3D(displayEnsemble, cal.P, cal.Q, size, true);
			} else {
				Grid grid = RefractionSession.getInstance().getGrid();
				int station_index = grid.indexOf(clickHandler.worldX, clickHandler.worldY);
				int bin_size = binSizeCombo.getSelectedIndex();
				selectedX = grid.getX(station_index);
				selectedY = grid.getY(station_index);
				displayEnsemble.clearTraces(false);
				RefractionSession.getInstance().ensemble_Bin2D(displayEnsemble, station_index, bin_size, true);
			}
			GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
			// Default velocity passed to the layer: 1000 in feet units, 300 otherwise.
			double DEF_VELOCITY = RefractionSession.getInstance().units_feet() ? 1000.0 : 300.0;
			interpolatedValue = interpolateValue(selectedX, selectedY);
			int FLAG = 0;
			loopDialog.setPosition(selectedX, selectedY, interpolatedValue, DEF_VELOCITY);
			FLAG = 0;
			// The slider's shift settings are copied onto the layer's curve so it shifts the same
			// way as pickTool and the displayed traces.
			if (loopDialog.getCurve() != null) {
				loopDialog.getCurve().shiftEnabled = velocitySlider.isCheckSelected();
				loopDialog.getCurve().shiftVelocity = velocitySlider.getDoubleValue();
			}
			// Forces a full rebuild so gatherView picks up the new ensemble and curve, then
			// repaints the map so the layer's marker moves.
			refreshGather(true);
			
			Chart chart = workspaceView.getChart();
			chart.refreshLayers();
			chart.repaint();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Weighted average of the value column over live shots and receivers, with weight 1/(1+d⁴)
	 * where d is the distance to (x, y). A station at the point weighs 1, one at distance 1 weighs
	 * 0.5, and one at distance 2 (squared distance 4) weighs 1/17, so near stations dominate.
	 */
	protected double interpolateValue(double x, double y) {
		double g_numerator = 0;
		// The tiny start value keeps the final division finite: with no live stations the
		// numerator stays 0 and the result is 0.
		double g_denominator = 1e-50;
		try {
			Table_Abstract tshots = RefractionSession.getInstance().shotTable();
			Table_Abstract trecs = RefractionSession.getInstance().receiverTable();
			
			int shot_x = tshots.column_indexOfColumn(stringTable[34]);
			int shot_y = tshots.column_indexOfColumn(stringTable[5]);
			int shot_val = tshots.column_indexOfColumn(stringTable[11]);
			int rec_x = trecs.column_indexOfColumn(stringTable[19]);
			int rec_y = trecs.column_indexOfColumn(stringTable[32]);
			int rec_val = trecs.column_indexOfColumn(stringTable[11]);
			
			int shot_live = tshots.column_indexOfColumn(stringTable[7]);
			int rec_live = trecs.column_indexOfColumn(stringTable[25]);
		
			for(int loop = 0; loop < tshots.row_count(); loop++) {
				boolean dead = tshots.getBool(loop, shot_live);
				// Rows whose flag column reads true are skipped.
				if (dead) {
					continue; // shot dead
				}
				
				double a = tshots.getDouble(loop, shot_x);
				double b = tshots.getDouble(loop, shot_y);
				double value = tshots.getDouble(loop, shot_val);

				double dx = x - a;
				double dy = y - b;
				double dist = dx*dx + dy*dy;
				double g_dist = 1.0/(1.0 + (dist*dist));
				g_numerator += g_dist*value;
				g_denominator += g_dist;
			}
			for(int loop = 0; loop < trecs.row_count(); loop++) {
				boolean dead = trecs.getBool(loop, rec_live);
				if (dead) {
					continue; // rec dead
				}
				
				double a = trecs.getDouble(loop, rec_x);
				double b = trecs.getDouble(loop, rec_y);
				double value = trecs.getDouble(loop, rec_val);

				double dx = x - a;
				double dy = y - b;
				double dist = dx*dx + dy*dy;
				double g_dist = 1.0/(1.0 + (dist*dist));
				g_numerator += g_dist*value;
				g_denominator += g_dist;
			}
		} catch(Exception e) {
			// Any table error gives 0.0 rather than a partial average.
			ExceptionMonitor.add(e);
			return 0.0;
		}
		return g_numerator/g_denominator;
	}
	
	/**
	 * Runs the sequence on a fresh copy of displayEnsemble, then applies the velocity shift. force
	 * does a full rebuild through refreshGather(); otherwise only the existing traces are
	 * repainted.
	 */
	protected void refreshGather(boolean force) {
		try {
			if (displayEnsemble == null) {
				processedEnsemble = null;
			} else {
				displayEnsemble.copyToOtherEnsemble(copyEnsemble);
				processedEnsemble = sequenceWorker.work(copyEnsemble);
			}
			applyShifts();
			
			if (force) {
				refreshGather();
			} else {
				gatherView.repaintTraces();
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Moves each trace's first-sample coordinate back by 1000 × offset / velocity while the
	 * slider's checkbox is on, so arrivals along that velocity line up. For example offset 1500 at
	 * velocity 3000 gives 0.5 and a shift of 500. Nothing happens without an offset header entry.
	 */
	protected void applyShifts() {
		try {
			if (processedEnsemble == null) {
				return;
			}
			if (!processedEnsemble.dictionary().containsEntry(stringTable[35], stringTable[2])) {
				return;
			}
			int OFFSET = processedEnsemble.dictionary().getEntryIndex(stringTable[35], stringTable[2]);
			if (velocitySlider.isCheckSelected()) {
				double velocity = velocitySlider.getDoubleValue();
				for(int z = 0; z < processedEnsemble.traceCount(); z++) {
					FloatArrayWrapper samples = processedEnsemble.trace(z).data();
					double offset = processedEnsemble.trace(z).header().getDouble(OFFSET) / velocity;
					float shift = (float) (1000.0 * offset);
					samples.addShiftToFirstSampleCoord(0.0f - shift);
				}
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Full rebuild of the gather view. The field value (default 2000, clamped to 10 to 22000) sets
	 * the upper end of the time range, and the layer curve is drawn over the traces at 1000 with
	 * the current smoothing.
	 */
	public void refreshGather() {
		try {
			double max_f = Tools_Widget.extractDouble(maxFrequencyField, 2000.0, 10.0, 22000.0);
			gatherView.setTimeRange(true, 0.0, max_f);
			gatherView.setEnsemble(0, processedEnsemble);
			gatherView.setScaling(0, true, 0.0, 0.0, true, 0.0, 0.0);
			gatherView.rebuildTraces();
			GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
			if (loopDialog.getCurve() != null) {
				loopDialog.getCurve().setSmoothing(smoothed);
				gatherView.setLayer(0, loopDialog.getCurve(), 1000);
			}
			gatherView.finishUpdate();
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadLayers() {
		try {
			shotLayer = LoopControl.create(stringTable[31], stringTable[29]);
			receiverLayer = LoopControl.create(stringTable[53], stringTable[11]);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	public void handleGenericObjectListener(Object source, Object data) {
		try {
			GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
			// A pick event resets the status line and smoothing; a changed pick shows its integer
			// value in blue or the tool's error in red, and adds the picks to the result chart.
			if (source == pickTool) {
				statusLabel.setText(" ");
				smoothed = false;
				if (pickTool.pickChanged) {
					if (pickTool.isPickValid()) {
						statusLabel.setForeground(Color.BLUE);
						String text = String.format(stringTable[6], (int)pickTool.getPickValue());
						statusLabel.setText(text);
					} else {
						statusLabel.setForeground(Color.RED);
						statusLabel.setText(pickTool.getErrorMessage());
					}
					updateResult(true, false);
				}
				// A smoothing request writes the picks into the layer's curve, clears them and
				// commits the curve. It then forces the result chart to fetch the curve again and
				// rebuilds the gather so the committed curve shows there too.
				if (pickTool.smoothRequested) {
					smoothed = true;
					if (loopDialog.getCurve() != null) {
						pickTool.applyToCurve(loopDialog.getCurve(), false);
						pickTool.clearPicks();
						loopDialog.commitCurve();
					}
					updateResult(false, true);
					refreshGather();
				}
			}
			if (source == comboStrings) {
				return;
			}
			if (source == clickHandler) {
				updateSelection();
				return;
			}
			// Converts radians to degrees for the field, e.g. π/2 gives 90, then refreshes
			// everything.
			if (source == rotationHandler) {
				double angle = 180.0 * rotationHandler.angle / Math.PI;
				velocityField.setText(Double.toString(angle));
				refreshAll();
			}
			if (source == startWidget) {
				resultView.getChart().getLayout().setHorizontalRange(startWidget.getRangeMin(), startWidget.getRangeMax(), startWidget.getRangeOption());
				resultView.getChart().redraw();
				return;
			}
			if (source == endWidget) {
				resultView.getChart().getLayout().setVerticalRange(endWidget.getRangeMin(), endWidget.getRangeMax(), endWidget.getRangeOption());
				resultView.getChart().redraw();
				return;
			}
			if (source == positionWidget) {
				gatherView.setDisplayRange(positionWidget.getRangeMin(), positionWidget.getRangeMax(), positionWidget.getRangeOption());
				return;
			}
			// Re-runs processing only when sequenceWorker.f.e is true, and without a full rebuild.
			if (source == sequenceWorker) {
				if (sequenceWorker.f.e) {
					refreshGather(false);
				}
				return;
			}
			if (source == keyHandler) {
				// 82 is the key code of 'R'
				if (keyHandler.keyCode == 82) {
					redrawWorkspace();
					workspaceView.getChart().repaint();
				}
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void itemStateChanged(ItemEvent arg0) {

	}
	
	@Override
	public void handleParameterWidgetChanged(Object source) {
		try {
			if (source == velocitySlider) {
				pickTool.shiftEnabled = velocitySlider.isCheckSelected();
				pickTool.shiftVelocity = velocitySlider.getDoubleValue();
				GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
				if (loopDialog.getCurve() != null) {
					loopDialog.getCurve().shiftEnabled = velocitySlider.isCheckSelected();
					loopDialog.getCurve().shiftVelocity = velocitySlider.getDoubleValue();
				}
				refreshGather(false);
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			if (ae.getSource() == velocityField) {
				refreshAll();
				return;
			}
			if (ae.getSource() == offsetField) {
				refreshAll();
				return;
			}
			if (ae.getSource() == spacingField) {
				refreshAll();
				return;
			}
			if (ae.getSource() == cancelButton) {
				this.dispose();
				return;
			}
			if (ae.getSource() == saveButton) {
				saveModel();
				return;
			}
			// Resets the session's layer and empties the gather, then rebuilds the gather view
			// from the empty ensemble and redraws the map.
			if (ae.getSource() == recalculateButton) {
				GliLayer loopDialog = RefractionSession.getInstance().getGliLayer();
				loopDialog.reset();
				displayEnsemble.clearTraces(true);
				refreshGather(true);
				redrawWorkspace();
				return;
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
}
