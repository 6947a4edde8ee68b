/*
 * Swing dialog for interactive model picking over seismic gathers: a click on the basemap canvas
 * chooses a location, a gather is binned there, run through an interactive processing sequence,
 * and shown in a trace view, where picks edit the model that is also drawn in a section canvas.
 * Control enters through handleGenericObjectListener: cursorHandler events call pickLocation,
 * which bins traces, interpolates a value from the shot and receiver tables and positions the
 * model source before updateDisplay reruns the sequence. Pick events from the trace view are
 * applied to the current model, committed, and redrawn with the smoothed flag set. All data and
 * models come from the RefractionContext singleton, and most methods report failures to
 * ExceptionMonitor instead of throwing. Saving validates the output name, passes a GLISaveRequest
 * to the context and disposes the dialog.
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
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.GridIndexer;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GLI.GLIModel;
import com.BrasaLin.Refraction.GLI.GLIModelSource;
import com.BrasaLin.Refraction.GLI.GLISaveRequest;
import com.BrasaLin.Tools.ButtonKind;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceChooser;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasRenderer;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.PlotView;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleOptionsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceGatherType;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceGatherView;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.Paintables.RepaintOptions;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.CursorHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickHandler;
import com.BrasaLin.Windows.Shared.MultiPanelLayout;
import com.BrasaLin.Windows.Shared.OptionGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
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

public class GLIDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, 
IParameterWidgetListener, ItemListener  {

	/**
	 * Public flag that showDialog clears; no other shown code reads or sets it.
	 */
	public boolean reloadPending = false;
	protected CanvasWidget mapPanel;

	protected OptionGroupWidget sourceSelector;

	protected ComboStringListWrapper stringList = new ComboStringListWrapper();
	protected JLabel headerLabel = new JLabel(strings[27]);
	protected JLabel statusLabel = new JLabel("");
	protected JLabel minLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel maxLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel stepLabel = new JLabel("", JLabel.RIGHT);


	protected JLabel leftLabel = new JLabel("", JLabel.RIGHT);
	protected JLabel rightLabel = new JLabel("", JLabel.RIGHT);

	protected JTextField angleField = new JTextField("");
	protected JTextField offsetField = new JTextField(strings[15]);
	protected JTextField nameField = new JTextField(strings[40]);
	protected JTextField outputNameField = new JTextField("");

	protected JTextField frequencyField = new JTextField(strings[16]);
	protected JButton saveButton;
	protected JButton cancelButton;
	protected JButton computeButton;


	protected JCheckBox sparseCheckBox;
	protected JComboBox<String> binComboBox = new JComboBox<String>();

	protected AngleHandler rotationHandler = new AngleHandler();
	protected PickHandler pickHandler = new PickHandler();
	protected CursorHandler cursorHandler;
	protected DragHandler keyHandler;
	protected PlotView sourceWidget;
	protected PlotView shotWidget;
	protected PlotView receiverWidget;
	protected SliderWidget smoothingSlider;

	protected TraceGatherView traceView;
	protected EnsembleOptionsWidget ensembleView;
	protected SequenceChooser sequenceWidget;
	protected EnsembleWorker_Sequence sequenceWorker;

	protected CanvasWidget ensembleCanvas = new CanvasWidget(false);
	protected CanvasWidget sectionCanvas = new CanvasWidget(false);




	protected PaintableLayer shotLayer = null;
	protected PaintableLayer receiverLayer = null;


	/**
	 * Location actually used for the model source, which may be snapped to a selected CMP or grid
	 * cell rather than the raw cursor position.
	 */
	protected double pickX;
	protected double pickY;
	/**
	 * Value interpolated at (pickX, pickY) from the unmasked shot and receiver rows.
	 */
	protected double pickValue;

	/**
	 * Raw gather binned at the picked location; copyEnsemble receives a copy of it before each
	 * sequence run, and resultEnsemble holds what the sequence returns and what the trace view
	 * displays.
	 */
	protected Ensemble binEnsemble = new Ensemble();
	protected Ensemble copyEnsemble = new Ensemble();
	protected Ensemble resultEnsemble = new Ensemble();

	/**
	 * Model the pick handler edits when updateSectionCanvas is called with includeWorkModel true;
	 * it starts disabled in the constructor.
	 */
	protected GLIModel workModel = new GLIModel();
	/**
	 * Model last placed in the section canvas, compared by reference with the source model so its
	 * smoothing and colour are reset only when the model changes or isNew is passed.
	 */
	protected GLIModel displayedModel = null;


	/**
	 * False after any pick event and true after picks have been applied and committed; pushed into
	 * each model before it is drawn.
	 */
	protected boolean smoothed;

	protected boolean initialized = false;

	/**
	 * Panels are built before loadBasemapLayers and updateMainCanvas because those read
	 * sparseCheckBox, cursorHandler and keyHandler, which createParameterPanel creates.
	 */
	public GLIDialog() {

		try {

			getContentPane().setLayout(new BorderLayout());

			workModel.enabled = false;

			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			splitPane.setLeftComponent(createLeftPanel());
			splitPane.setRightComponent(createRightPanel());


			

			loadBasemapLayers();


			updateMainCanvas();

			
			getContentPane().add(splitPane, strings[37]);
			

			// Application-modal with HIDE_ON_CLOSE, so closing hides the dialog and showDialog can
			// show it again with its state kept.
			this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

			setSize(950, 750);
			setTitle(strings[35]);
			setLocationRelativeTo(null);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

	}

	/**
	 * Copies the context's string list into the combo wrapper; events with that wrapper as source
	 * are ignored by handleGenericObjectListener.
	 */
	protected void loadStringList() {
		try {

			ArrayList<String> innerStringList = RefractionContext.getInstance().getStringList();
			stringList.setStringArray(innerStringList);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}




	/**
	 * Redraws all three views before showing; since the dialog is modal, setVisible(true) blocks
	 * until the dialog is hidden, so requestFocus runs only after that.
	 */
	public void showDialog() {
		try {

			reloadPending = false;
			refresh();
			setVisible(true);
			requestFocus();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Builds three switchable panels (parameters, processing sequence, wiggle display options);
	 * registering on sequenceWorker routes its state changes to handleGenericObjectListener.
	 */
	protected JComponent createLeftPanel() {
		try {

			sequenceWidget = new SequenceChooser(strings[8], EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceWidget.getWorker();
			sequenceWorker.addListener(this);

			LinearLayoutWidget wiggleLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			// These options are bound to traceView in createTracePanel, so the trace display
			// follows what is chosen here.
			ensembleView = new EnsembleOptionsWidget(null);
			ensembleView.setStrokeAndFillChecked(false, true);
			ensembleView.setSmoothSelected(true);
			ensembleView.selectSecondaryRadio();
			wiggleLayout.addComponent(ensembleView, 0);
			wiggleLayout.addStretch(10);



			Tools_FontChanger.changeSizeOfFont(wiggleLayout, -2, null, true);


			MultiPanelLayout panelLayout = new MultiPanelLayout();

			panelLayout.addPanel(ButtonKind.Basemap, createParameterPanel(), strings[6]);
			panelLayout.addPanel(ButtonKind.Sequence, sequenceWidget, strings[48]);
			panelLayout.addPanel(ButtonKind.Wiggle, wiggleLayout, strings[47]);



			return panelLayout;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * Places the trace panel on the left and the section panel on the right of a split pane nested
	 * inside the outer split pane.
	 */
	protected JComponent createRightPanel() {
		try {
			JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			splitPane.setLeftComponent(createTracePanel());
			splitPane.setRightComponent(createSectionPanel());
			return splitPane;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * The slider passes this dialog as its listener, so changes arrive in
	 * handleParameterWidgetChanged; sourceWidget events set the trace view's source range.
	 */
	protected JComponent createTracePanel() {
		try {
			LinearLayoutWidget panelLayout = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget row = panelLayout.createHorizontal(0, null, 0);
			sourceWidget = new PlotView(strings[56], strings[14]);
			sourceWidget.getListenerSource().addListener(this);
			row.addComponent(sourceWidget, 2);

			smoothingSlider = new SliderWidget(this, strings[3], strings[38], 0, 3000.0, 1000.0, 22000.0);
			row.addComponent(smoothingSlider, 3);


			// A single-slot view; slot 0 receives resultEnsemble in updateTraceView and holds the
			// pick handler.
			traceView = new TraceGatherView(1);
			traceView.setSlot(0, 0);
			traceView.sortMode = 0;
			traceView.setGatherType(TraceGatherType.TraceHeader);
			traceView.setHeaderKey(strings[11], strings[50]);
			traceView.bindOptions(ensembleView);

			panelLayout.addComponent(statusLabel, 0);

			panelLayout.addComponent(traceView, 10);

			traceView.resetGather();
			// Picks made in slot 0 reach handleGenericObjectListener with pickHandler as source.
			traceView.setPickHandler(0, pickHandler);
			pickHandler.addListener(this);

			return panelLayout;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * The shot and receiver range widgets drive the section canvas axis through
	 * handleGenericObjectListener.
	 */
	protected JComponent createSectionPanel() {
		try {

			LinearLayoutWidget panelLayout = LinearLayoutWidget.vert(0, null);

			LinearLayoutWidget row = panelLayout.createHorizontal(0, null, 0);
			shotWidget = new PlotView(strings[7], strings[4]);
			shotWidget.getListenerSource().addListener(this);
			row.addComponent(shotWidget, 2);

			receiverWidget = new PlotView(strings[46], strings[4]);
			receiverWidget.getListenerSource().addListener(this);
			row.addComponent(receiverWidget, 2);

			sectionCanvas.setControlsVisible(false);
			panelLayout.addComponent(sectionCanvas, 10);

			return panelLayout;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}





	/**
	 * Builds the sparse-CMP option, output name and save controls, the bin-size chooser, the
	 * basemap canvas and the compute button, and creates the cursor and drag handlers that
	 * updateMainCanvas later attaches to the map.
	 */
	protected JComponent createParameterPanel() {
		try {
			LinearLayoutWidget column = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


			RefractionContext innerContext;
			GridLayoutWidget gridLayout;

			sparseCheckBox = new JCheckBox(strings[31]);

			// The sparse option is offered only for 3D data, and even then is enabled and checked
			// only when the sparse manager reports valid; in 2D it stays unchecked and disabled,
			// so pickLocation never takes the sparse path there.
			if (RefractionContext.getInstance().has3D()) {
				LinearLayoutWidget sparseSubPanel = column.createVertical(3, strings[49], 0);
				sparseSubPanel.addComponent(sparseCheckBox, 0);
				sparseSubPanel.createLabel(strings[24], 0, 0);
				SparseCmpGatherManager innerSparseManager;

				innerContext = RefractionContext.getInstance();
				innerSparseManager = innerContext.getSparseManager();
				sparseCheckBox.setSelected(innerSparseManager.valid());
				sparseCheckBox.setEnabled(innerSparseManager.valid());
				sparseCheckBox.addActionListener(this);
			} else {

				sparseCheckBox.setSelected(false);
				sparseCheckBox.setEnabled(false);
			}

			saveButton = new JButton(strings[12]);
			saveButton.addActionListener(this);
			frequencyField.addActionListener(this);
			outputNameField.addActionListener(this);

			gridLayout = column.createGridLayoutWidget(0, strings[36], 0);

			gridLayout.addSimple(0, new JLabel(strings[52]), outputNameField);
			gridLayout.addSimple(1, new JLabel(strings[10]), frequencyField);
			gridLayout.addSimple(2, new JLabel(" "), saveButton);

			LinearLayoutWidget horizontalRow2 = column.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[21], 0);
			// Item 0 is a fixed entry; items 1 to 10 show odd footprints 2k+1 (3, 5, ... 21), and
			// pickLocation passes the selected index k itself as the footprint argument.
			binComboBox.addItem(strings[18]);

			if (RefractionContext.getInstance().has3D()) {
				for(int binCounter3D = 1; binCounter3D < 11; ++binCounter3D) {

					// For example k = 2 gives xFootprints = 5, so the label reads as 5 by 5 in 3D.
					int xFootprints = (2 * binCounter3D) + 1;
					int yFootprints = xFootprints;
					binComboBox.addItem(String.format(strings[34], xFootprints, yFootprints));
				}
			} else {
				for(int binCounter2D = 1; binCounter2D < 11; ++binCounter2D) {
					binComboBox.addItem(String.format(strings[57], 2 * binCounter2D + 1));
				}
			}


			// Index 1 selects the smallest footprint label, 3 (3 by 3 in 3D).
			binComboBox.setSelectedIndex(1);
			horizontalRow2.addComponent(binComboBox, 10);

			column.createLabel(strings[20], 2, 0);
			column.createLabel(strings[17], 2, 0);
			ensembleCanvas.setAxesVisible(false,false);
			ensembleCanvas.setControlsVisible(true);
			column.addComponent(ensembleCanvas, 10);


			LinearLayoutWidget controlPanel = column.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			computeButton = controlPanel.createButton(strings[53], this, 0);
			controlPanel.addStretch(10);

			// Its world coordinates are read by pickLocation when it notifies the dialog.
			cursorHandler = new CursorHandler(1);
			cursorHandler.addListener(this);


			// Key presses on the map reach handleGenericObjectListener; the R key rebuilds the
			// basemap.
			keyHandler = new DragHandler();
			keyHandler.addListener(this);

			return column;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}

	}
	/**
	 * Formats a query from strings[41] with the two header names, the table name plus a suffix,
	 * and the table name, runs it against the context database and styles the result as black plus
	 * symbols joined by lines; returns null if anything fails.
	 */
	protected PaintableLayer createPointLayer(String tableName, String xHeader, String yHeader) {

		try {
			PaintableLayer layer = new PaintableLayer();

			String blah  = tableName + strings[42];
			String BLAH = String.format(strings[41],xHeader,yHeader,blah,tableName);

			Table_Abstract table = this.getDatabase().query(tableName, BLAH,
					Pecos.verbose);

			layer.setTable(table);
			layer.filled = false;
			layer.color = Color.BLACK;
			layer.symbol = Java2D_PointSymbol.Plus;
			layer.showLabel = false;
			layer.showLine = true;
			layer.size = 3;
			layer.setXField(xHeader);
			layer.setYField(yHeader);

			return layer;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}

	/**
	 * Returns null after reporting to ExceptionMonitor if the context lookup throws.
	 */
	protected DatabaseConnection getDatabase() {
		try {
			return RefractionContext.getInstance().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return null;
	}

	/**
	 * Rejects a null name, then cleans the text with removeCrap and writes it back to the field,
	 * then rejects names shorter than two characters, names whose folder already exists under the
	 * GLI projects path, and one reserved name, each with its own error dialog; for example a
	 * cleaned result of "a" fails the length check.
	 */
	protected boolean validateOutputName() {
		try {
			String outputName = outputNameField.getText();
			if (outputName == null) {
				JOptionPane.showMessageDialog(null, strings[54], strings[45], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			String newName = Tools_Strings.removeCrap(outputName, true);
			outputNameField.setText(newName);
			outputName = newName;

			if (outputName.length() < 2) {
				JOptionPane.showMessageDialog(null, strings[22], strings[39], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			String globalPath = RefractionContext.getInstance().gliProjectsPath() + "" + outputName;
			if (Tools_FileSystem.exists_path(globalPath)) {
				JOptionPane.showMessageDialog(null, strings[26], strings[39], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (outputName.equalsIgnoreCase(strings[29])) {
				JOptionPane.showMessageDialog(null, strings[25], strings[39], JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * The name is read again after validation because validateOutputName has replaced the field
	 * text with its cleaned form; dispose runs only if save returns without throwing.
	 */
	protected void saveAndClose() {
		try {
			if(! validateOutputName()) return;

			String outputName = outputNameField.getText();
			GLISaveRequest request = new GLISaveRequest();
			request.setOutputName(outputName);

			RefractionContext.getInstance().save(request);

			this.dispose();


		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * True only when both required columns exist; an exception, for example from a null table, is
	 * reported and gives false.
	 */
	protected boolean hasRequiredColumns(Table_Abstract table) {
		try {
			if (! table.column_exists(strings[19])) return false;
			if (! table.column_exists(strings[32])) return false;

			return true;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	/**
	 * Checks the shot table first and then the receiver table, so a shot table that fails returns
	 * false before the receiver table is examined.
	 */
	protected boolean hasRequiredTables() {
		try {
			RefractionContext context = RefractionContext.getInstance();

			Table_Abstract shotTable = context.shotTable();
			Table_Abstract recTable = context.receiverTable();

			try {
				if (! hasRequiredColumns(shotTable)) {

					return false;
				}

				if (! hasRequiredColumns(recTable)) return false;

			}
			catch (Exception e) {
				throw e;
			}

			return true;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return false;
	}

	/**
	 * Redraws basemap, traces and section; the section is drawn without the work model and without
	 * forcing a model reset.
	 */
	protected void refresh() {
		try {
			updateMainCanvas();
			updateTraceView();
			updateSectionCanvas(false, false);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * Rebuilds the basemap from scratch on each call: shot and receiver layers when loaded, sparse
	 * CMP locations when the option is checked and the manager holds any, and always the model
	 * source, all at priority -9999, before the layout is recomputed and layers sorted.
	 */
	public void updateMainCanvas() {
		try {

			CanvasRenderer mapRenderer = ensembleCanvas.getRenderer();
			try {
				mapRenderer.clearLayers();

				mapRenderer.resetView();

				if (shotLayer != null) {mapRenderer.addLayer(shotLayer, -9999);}
			}
			catch (Exception e) {
				throw e;
			}
			try {
				if (receiverLayer != null) {mapRenderer.addLayer(receiverLayer, -9999);}




				if (sparseCheckBox != null) {
					if (sparseCheckBox.isSelected()) {

						SparseCmpGatherManager specialSparseManager = RefractionContext.getInstance().getSparseManager();

						if (specialSparseManager.size() > 0) {
							GatherPaintable specialLocation = new GatherPaintable(specialSparseManager);
							mapRenderer.addLayer(specialLocation, -9999);
						}
					}

				}

			}
			catch (Exception e) {
				throw e;
			}
			GLIModelSource source = RefractionContext.getInstance().getModelSource();
			mapRenderer.addLayer(source, -9999);


			mapRenderer.getAxis().setMapDisplayMode(AxisSettings.MapDisplayMode.Basemap);



			mapRenderer.updateLayout();
			mapRenderer.resetView();
			mapRenderer.sortLayers();
			mapRenderer.addHandler(cursorHandler);
			mapRenderer.addHandler(keyHandler);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}



	/**
	 * Clears the section and adds the repaint options first, then the displayed model at priority
	 * 2001 and, when includeWorkModel is true and it is ready, the work model at 2000, before
	 * switching the axis to inverted display.
	 */
	public void updateSectionCanvas(boolean includeWorkModel, boolean isNew) {

		try {
			GLIModelSource source = RefractionContext.getInstance().getModelSource();

			CanvasRenderer sectionRenderer = sectionCanvas.getRenderer();


			sectionCanvas.setTitleText(strings[58]);
			sectionCanvas.setLabel(strings[0]);

			RepaintOptions options = new RepaintOptions();
			try {
				options.clearFirst = true;
				options.fitAll = true;

				sectionRenderer.clearLayers();

				sectionRenderer.addLayer(options, 2000);

				// Only a new or changed model gets the current smoothed flag and is coloured red
				// when ready; an unchanged model keeps its earlier settings unless isNew is true.
				if ((isNew) || (displayedModel != source.getModel())) {
					displayedModel = source.getModel();





					if (smoothed) {int ignored = 0;}


					if (displayedModel != null) {
						displayedModel.setSmoothed(smoothed);

						if (displayedModel.isReady()) {
							displayedModel.color = Color.RED;
						}
					}
				}

				if (displayedModel != null) {
					sectionRenderer.addLayer(displayedModel, 2001);
				}

				// Also hands the work model to the pick handler so later picks edit it.
				if (includeWorkModel) {
					pickHandler.setModel(workModel, true);
					workModel.setSmoothed(smoothed);



					if (workModel.isReady()) {
						sectionRenderer.addLayer(workModel, 2000);
					}


				}

				sectionRenderer.getAxis().setMapDisplayMode(AxisSettings.MapDisplayMode.Inverted);



				sectionRenderer.updateLayout();
			} 
			catch (Exception e) {
				throw e;
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}



	/**
	 * Runs on each cursor event from the map: bins a gather at the clicked point by one of three
	 * methods, interpolates a value there, places the model source, copies the slider's static
	 * settings into the model and reruns the display.
	 */
	public void pickLocation() {	
		try {

			pickX = cursorHandler.worldX;
			pickY = cursorHandler.worldY;

			// Sparse mode snaps the pick to the nearest CMP the manager holds, fills binEnsemble
			// from it and then processes and refreshes that ensemble through the context.
			if (sparseCheckBox.isSelected()) {
				SparseCmpGatherManager sparseCmpManager = RefractionContext.getInstance().getSparseManager();

				sparseCmpManager.selectNearestCMP(cursorHandler.worldX, cursorHandler.worldY, binEnsemble);

				pickX = sparseCmpManager.selectedX;
				pickY = sparseCmpManager.selectedY;

				RefractionContext.getInstance().process(binEnsemble, true, true);

				RefractionContext.getInstance().refreshEnsemble(binEnsemble);

			} else if (RefractionContext.getInstance().has3D()) {
				Grid3D_Conversion grid3D = RefractionContext.getInstance().getGrid3D();
				grid3D.setWorldLocation(cursorHandler.worldX, cursorHandler.worldY);

				int footprint3D = binComboBox.getSelectedIndex();

				binEnsemble.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin3D(binEnsemble, grid3D.inline, grid3D.crossline, 
						footprint3D, true);
			} else {

				// 2D mode snaps the pick to the grid cell's own coordinates before binning around
				// that index.
				GridIndexer gridIndexer = RefractionContext.getInstance().getGridIndexer();
				int cmpIndex = gridIndexer.getIndex(cursorHandler.worldX, cursorHandler.worldY);

				int footprint2D = binComboBox.getSelectedIndex();

				pickX = gridIndexer.getX(cmpIndex);
				pickY = gridIndexer.getY(cmpIndex);


				binEnsemble.clearTraces(false);
				RefractionContext.getInstance().ensemble_Bin2D(binEnsemble, cmpIndex, 
						footprint2D, true);
			}


			GLIModelSource source = RefractionContext.getInstance().getModelSource();

			// The scale passed to setPosition is 1000 when the project uses feet and 300
			// otherwise.
			double ftm_scale = 300.0;
			if (RefractionContext.getInstance().units_feet()) {ftm_scale = 1000.0;}
			pickValue = interpolate(pickX, pickY);

			int isReset = 0;
			source.setPosition(pickX, pickY, pickValue,  ftm_scale);
			isReset = 0;
			try {
				if (source.getModel() != null) {
					source.getModel().useStatic = smoothingSlider.isCheckSelected();
					source.getModel().staticShift = smoothingSlider.getDoubleValue();
				}
			}
			catch (Exception e) {
				throw e;
			}
			// The true argument makes updateDisplay relayout the trace view for the new gather
			// instead of only redrawing it.
			updateDisplay(true);

			CanvasRenderer mapRenderer = ensembleCanvas.getRenderer();

			mapRenderer.rebuild();
			mapRenderer.repaint();

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Inverse-distance weighting over every unmasked shot and receiver row, with weight 1 / (1 +
	 * d^4) where d is the distance to the point; rows whose mask boolean is true are skipped in
	 * both tables.
	 */
	protected double interpolate(double xCrd, double yCrd) {
		try {

			double valueSum = 0;
			// Starting at 1e-50 keeps the final division finite when every row is masked, in which
			// case the result is 0.
			double weightSum = 1e-50;

			Table_Abstract shotTable = RefractionContext.getInstance().shotTable();
			Table_Abstract receiverTable = RefractionContext.getInstance().receiverTable();

			int shot_xCrdCol = shotTable.column_indexOfColumn(strings[2]);
			int shot_yCrdCol = shotTable.column_indexOfColumn(strings[23]);
			int shot_valueCol = shotTable.column_indexOfColumn(strings[55]);

			int rec_xCrdCol = receiverTable.column_indexOfColumn(strings[5]);
			int rec_yCrdCol = receiverTable.column_indexOfColumn(strings[43]);
			int rec_valueCol = receiverTable.column_indexOfColumn(strings[55]);

			int shot_maskCol = shotTable.column_indexOfColumn(strings[51]);
			int rec_maskCol = receiverTable.column_indexOfColumn(strings[9]);


			for(int xyzCounter = 0; xyzCounter < shotTable.row_count(); ++xyzCounter) {
				boolean outOfMask;

				try {
					outOfMask = shotTable.getBool(xyzCounter, shot_maskCol);
				}
				catch (Exception e) {
					throw e;
				}

				if (! outOfMask) {
					double xzCrd = shotTable.getDouble(xyzCounter, shot_xCrdCol);
					double yzCrd = shotTable.getDouble(xyzCounter, shot_yCrdCol);
					double zzCrd = shotTable.getDouble(xyzCounter, shot_valueCol);

					double xCentered = xCrd - xzCrd;
					double yCentered = yCrd - yzCrd;

					// This holds the squared distance, so squaring it again gives d^4; a row at
					// distance 1 weighs 0.5 and one at distance 10 weighs 1/10001.
					double distance = (xCentered * xCentered) + (yCentered * yCentered);
					double weight = 1.0 / (1.0 + (distance * distance));

					valueSum = valueSum + (weight * zzCrd);
					weightSum = weightSum + weight;
				}


			}


			for(int counterRec = 0; counterRec < receiverTable.row_count(); ++counterRec) {
				boolean inMask = receiverTable.getBool(counterRec, rec_maskCol);

				if (! inMask) {
					double xzCrd = receiverTable.getDouble(counterRec, rec_xCrdCol);
					double yzCrd = receiverTable.getDouble(counterRec, rec_yCrdCol);
					double zzCrd = receiverTable.getDouble(counterRec, rec_valueCol);

					double xCentered = xCrd - xzCrd;
					double yCentered = yCrd - yzCrd;

					double distance = (xCentered * xCentered) + (yCentered * yCentered);
					double weight = 1.0 / (1.0 + (distance * distance));

					valueSum = valueSum + (weight * zzCrd);
					weightSum = weightSum + weight;
				}

			}
			// Returns 0.0 if a table or column lookup throws.
			return (valueSum / weightSum);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return 0.0;
	}

	/**
	 * Runs the processing sequence on a copy of binEnsemble, so each run starts from the binned
	 * data, then applies the static shift and either relayouts (refreshTrace true) or just redraws
	 * the trace view.
	 */
	protected void updateDisplay(boolean refreshTrace) {
		try {
			if (binEnsemble == null) {
				resultEnsemble = null;
			} else {
				try {
					binEnsemble.copyToOtherEnsemble(copyEnsemble);
					resultEnsemble = sequenceWorker.work(copyEnsemble);
				}
				catch (Exception e) {
					throw e;
				}
			}
			try {
				applyStaticShift();

				if (refreshTrace) {

					updateTraceView();
				}
				else {
					traceView.redraw();
				}
			}
			catch (Exception e) {
				throw e;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Acts only when the result has a given dictionary entry and the slider's checkbox is
	 * selected; each trace's first-sample coordinate is moved earlier by 1000 times its header
	 * value divided by the slider value.
	 */
	protected void applyStaticShift() {
		try {
			if (resultEnsemble == null) {
				return;
			}

			if (!resultEnsemble.dictionary().containsEntry(strings[28], strings[30])) {
				return;
			}

			int offsetIndex = resultEnsemble.dictionary().getEntryIndex(strings[11], strings[50]);

			if (smoothingSlider.isCheckSelected()) {


				double staticShift = smoothingSlider.getDoubleValue();

				for(int backList2Counter = 0; backList2Counter < resultEnsemble.traceCount(); ++backList2Counter) {

					
					FloatArrayWrapper traceSamples = resultEnsemble.trace(backList2Counter).data();

					// For example a header value of 1500 with a slider value of 3000 gives scaling
					// 0.5 and a shift of 500; a slider value of 0 would make the division yield
					// infinity or NaN.
					double scaling = resultEnsemble.trace(backList2Counter).header().getDouble(offsetIndex) / staticShift;

					float shiftAmount = (float) (1000.0 * scaling);
					try {

						traceSamples.addShiftToFirstSampleCoord(0.0f - shiftAmount);
					}
					catch (Exception e) {
						throw e;
					}
				}
			}				 
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Reads a number from frequencyField through Tools_Widget.extractDouble with the three
	 * constants as its other arguments, uses it as the auto range end, lays out resultEnsemble in
	 * slot 0 and overlays the current model with the present smoothed flag.
	 */
	public void updateTraceView() {
		try {

			double slider_minF = Tools_Widget.extractDouble(frequencyField, 2000.0, 10.0, 22000.0);
			traceView.setAutoRange(true, 0.0, slider_minF);


			traceView.setEnsemble(0, resultEnsemble);

			traceView.setScaling(0, true, 0.0, 0.0, true, 0.0,0.0);
			traceView.layoutTraces();

			GLIModelSource source = RefractionContext.getInstance().getModelSource();

			try {
				if (source.getModel() != null) {
					source.getModel().setSmoothed(smoothed);
					traceView.setModel(0, source.getModel(), 1000);
				}
			}
			catch (Exception e) {
				throw e;
			}

			traceView.finishUpdate();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	

	/**
	 * Loads the shot and receiver basemap layers that updateMainCanvas adds when they are not
	 * null; the constructor calls this before its first updateMainCanvas.
	 */
	public void loadBasemapLayers() {

		try {

			shotLayer = GraphicsUtils.createLayer(strings[44], strings[33]);
			receiverLayer = GraphicsUtils.createLayer(strings[1], strings[55]);


		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}





	/**
	 * Dispatches by source identity; the pickHandler block runs first and independently, and the
	 * remaining sources are checked in one chain afterward.
	 */
	public void handleGenericObjectListener(Object source, Object message) {

		try {
			GLIModelSource models = RefractionContext.getInstance().getModelSource();

			try {
				if (source == pickHandler  ) {
					try {
						// Each pick event clears the status and the smoothed flag; an active
						// handler shows its value in blue or its error in red and redraws the
						// section with the work model included.
						statusLabel.setText(" ");
						smoothed = false;
						if (pickHandler.active) {
							if (pickHandler.isValid()) {
								statusLabel.setForeground(Color.BLUE);
								String statusMessage = String.format(strings[13], (int) pickHandler.getValue());

								statusLabel.setText(statusMessage);
							} else {
								statusLabel.setForeground(Color.RED);
								statusLabel.setText(pickHandler.getErrorMessage());
							}

							updateSectionCanvas(true, false);
						}
					} catch (Exception e) {
						throw e;
					}

					try {
						// When picks changed the model, they are applied to the current source
						// model and committed, smoothed is set, and the section is redrawn with
						// isNew true so the model's flags and colour are reset.
						if (pickHandler.modified) {
							smoothed = true;
							if (models.getModel() != null) {
								pickHandler.setModel(models.getModel(), false);

								pickHandler.apply();
								models.commit();
							}
							updateSectionCanvas(false, true);
							updateTraceView();
						}
					}		
					catch (Exception e) {
						throw e;
					}
				}
			} catch (Exception e) {
				throw e;
			}

			if (source == stringList) {			
			} else if (source == rotationHandler) {

				// Converts radians to degrees; pi/2 gives 90.0.
				double angle = (rotationHandler.radians * 180) / Math.PI;
				angleField.setText(Double.toString(angle));

				refresh();

			} else if (source == shotWidget) {
				sectionCanvas.getRenderer().getAxis().setShotRange(shotWidget.getStart(), 
						shotWidget.getEnd(), shotWidget.getCount());

				sectionCanvas.getRenderer().updateLayout();

			} else if (source == receiverWidget) {
				sectionCanvas.getRenderer().getAxis().setReceiverRange(receiverWidget.getStart(), 
						receiverWidget.getEnd(), receiverWidget.getCount());

				sectionCanvas.getRenderer().updateLayout();

			} else if (source == sourceWidget) {
				traceView.setSourceRange(sourceWidget.getStart(), sourceWidget.getEnd(), 
						sourceWidget.getCount());
			} else try {
				// sequence worker listener

				if (source == sequenceWorker) {
					
					// Only a changed sequence state reruns the display, and without relayout of
					// the traces.
					if (sequenceWorker.state.changed) {
						updateDisplay(false);
					}
				} else try {
					if (source == keyHandler) {
						if (keyHandler.keyCode == KeyEvent.VK_R) {
							updateMainCanvas();
							ensembleCanvas.getRenderer().repaint();
						
						}
					}
				} catch (Exception e) {
					throw e;
				}
					
					
				// This check runs whenever none of the earlier sources matched, after the key
				// handler check.
				if (source == cursorHandler) {
					pickLocation();
					
				}
			}
			catch (Exception e) {
				throw e;
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent event) {
	}

	/**
	 * Copies the slider's checkbox and value into both the pick handler and the current model so
	 * picking and display use the same static, then reprocesses the gather and redraws without
	 * relayout.
	 */
	public void handleParameterWidgetChanged(Object source) {
		try {
			if (source == smoothingSlider) {

				pickHandler.useStatic = smoothingSlider.isCheckSelected();
				pickHandler.staticShift = smoothingSlider.getDoubleValue();




				GLIModelSource source2 = RefractionContext.getInstance().getModelSource();
			

				try {
					if (source2.getModel() != null) {
						source2.getModel().useStatic = smoothingSlider.isCheckSelected();
						source2.getModel().staticShift = smoothingSlider.getDoubleValue();
					}
				}
				catch (Exception e) {
					throw e;
				}

				updateDisplay(false);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * The compute button resets the model source and clears the binned traces, so the trace view
	 * is emptied and the basemap rebuilt until the next pick.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == angleField) {
				refresh();
			} else if (e.getSource() == offsetField) {
				refresh();
			} else if (e.getSource() == nameField) {
				refresh();
			} else if (e.getSource() == cancelButton) {
				this.dispose();
			} else if (e.getSource() == saveButton) {
				saveAndClose();
			} else if (e.getSource() == computeButton) {

				GLIModelSource source3 = RefractionContext.getInstance().getModelSource();
				source3.reset();
				binEnsemble.clearTraces(true);
				updateDisplay(true);
				updateMainCanvas();
		
			}
			
		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}

private static final String[] strings;
// decodes the string table: two length-prefixed parts, each with its own seed
static {

	// Fifty-nine slots, matching the highest index used in this class, 58.
	String[] decoded = new String[59];
	int index = 0;
	String cipherText = "";
	int cipherLength = cipherText.length();
	char partLength = 5;
	// Starting at -1 means the first increment puts the first segment at 0; with the initial
	// length 5 it spans characters 0 to 4, character 5 holds the next length, and the next segment
	// starts at 6.
	int position = -1;
	int seed = 81;
	boolean secondPart = false;

	while (true) {
		position++;
		char[] cipher2 = cipherText.substring(position, position + partLength).toCharArray();

		for(int i = 0; i < cipher2.length; i++) {
			// Each character is XORed with the seed combined with one of seven key values chosen
			// by its position modulo 7 within the segment.
			cipher2[i] = (char) (cipher2[i] ^ (seed ^ 
					(i % 7 == 0 ? 117 :
					(i % 7 == 1 ? 18 :
					(i % 7 == 2 ? 121 :
					(i % 7 == 3 ? 47 :
					(i % 7 == 4 ? 57 :
					(i % 7 == 5 ? 12 : 23)))))))); 
		}
		decoded[index++] = new String(cipher2).intern();

		position += partLength;
		// A length character after the segment means another segment follows in the same text.
		if (position < cipherLength) {
			partLength = cipherText.charAt(position);
			continue;
		}

		// The second text is the last, so reaching its end stops the loop.
		if (secondPart) {
			break;
		}

		// Switching texts resets the position and uses a different starting length and seed.
		cipherText = "";
		cipherLength = cipherText.length();
		partLength = 7;
		position = -1;
		seed = 67;
		secondPart = true;
	}
	strings = decoded;
}

}
