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
import com.BrasaLin.Math.BinIndexer2D;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.GLI.GliModel;
import com.BrasaLin.Refraction.GLI.GliRefractionModel;
import com.BrasaLin.Refraction.GLI.ModelPaintable;
import com.BrasaLin.Tools.ColorOption;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.ChartPlot;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.RangeControl;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleView;
import com.BrasaLin.Windows.Java2D.Ensemble.TraceDisplayMode;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.MarkerPaintable;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler;
import com.BrasaLin.Windows.Java2D.UserEventHandler.EventBroadcaster;
import com.BrasaLin.Windows.Java2D.UserEventHandler.PickWidget;
import com.BrasaLin.Windows.Shared.LayerTabs;
import com.BrasaLin.Windows.Shared.OffsetSelector;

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

public class GliCreateDialog extends JDialog implements ActionListener, GenericObjectListener.Listener,
		IParameterWidgetListener, ItemListener {

	// ------ Variables ----------

	public boolean suppressUpdates = false;

	// ------ Components -------

	protected CanvasPanel baseMapPanel;

	protected OffsetSelector widgetPanel;

	protected ComboStringListWrapper listWrapper = new ComboStringListWrapper();

	// -------- Components ---------

	protected JLabel titleLabel = new JLabel(text(17));

	protected JLabel statusLabel = new JLabel("");

	protected JLabel xLabel = new JLabel("", SwingConstants.RIGHT);

	protected JLabel yLabel = new JLabel("", SwingConstants.RIGHT);

	protected JLabel offsetLabel = new JLabel("", SwingConstants.RIGHT);

	protected JLabel velocityLabel = new JLabel("", SwingConstants.RIGHT);

	protected JLabel timeLabel = new JLabel("", SwingConstants.RIGHT);

	protected JTextField xField = new JTextField("");

	protected JTextField yField = new JTextField(text(22));

	protected JTextField nameField = new JTextField(text(45));

	protected JTextField outputNameField = new JTextField("");

	protected JTextField frequencyField = new JTextField(text(0));

	protected JButton saveButton;

	protected JButton cancelButton;

	protected JButton runButton;

	protected JCheckBox cmpCheckBox;

	protected JComboBox<String> offsetCombo = new JComboBox<String>();

	protected EventBroadcaster angleSelector = new EventBroadcaster();

	protected PickWidget pickWidget = new PickWidget();

	protected ClickHandler cursorHandler;

	protected DragHandler keyHandler;

	protected RangeControl traceRangeWidget;

	protected RangeControl shotWidget;

	protected RangeControl receiverWidget;

	protected SliderWidget velocitySlider;

	protected EnsembleView ensembleView;

	protected EnsembleSettingsWidget traceView;

	protected SequenceWidget sequenceWidget;

	protected EnsembleWorker_Sequence sequenceWorker;

	protected CanvasPanel mapPanel = new CanvasPanel(false);

	protected CanvasPanel inversionPanel = new CanvasPanel(false);

	protected Paintable shotPaintable = null, receiverPaintable = null;

	protected double selectedX, selectedY, interpolatedValue;

	protected Ensemble gatherEnsemble = new Ensemble(), workingEnsemble = new Ensemble(),
			resultEnsemble = new Ensemble();

	protected ModelPaintable newModel = new ModelPaintable(), currentModel = null;

	protected boolean useUpdatedModel = false, initialized;

	// ----- Methods ----

	public GliCreateDialog() {
		try {

			// Set up the outer dialog
			getContentPane().setLayout(new BorderLayout());

			newModel.editable = false;

			// Create the main panel with a split pane
			JSplitPane horizontalSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
			horizontalSplit.setLeftComponent(createLeftPanel());
			horizontalSplit.setRightComponent(createMainPanel());

			loadShotReceiverLayers();

			refreshMapPanel();

			// Final window setup
			this.getContentPane().add(horizontalSplit, text(24));
			setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
			setDefaultCloseOperation(HIDE_ON_CLOSE);
			setSize(950, 750);
			setTitle(text(10));

			setLocationRelativeTo(null);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void refreshStringList() {
		try {
			ArrayList<String> listOfStrings = RefractionModel2.instance().nameList();
			listWrapper.setStringArray(listOfStrings);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void showDialog() {
		try {
			suppressUpdates = false;

			refreshAll();
			setVisible(true);

			requestFocus();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent createLeftPanel() {
		try {
			// Create sequence tab
			sequenceWidget = new SequenceWidget(text(49), EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWorker = sequenceWidget.worker();
			sequenceWorker.addListener(this);

			// Create wiggle tab
			LinearLayoutWidget wiggleTab = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			traceView = new EnsembleSettingsWidget(null);
			traceView.setLineAndMarkerChecks(false, true);
			traceView.setSmooth(true);
			traceView.selectPointMode();
			wiggleTab.addComponent(traceView, 0);
			wiggleTab.addStretch(10);
			Tools_FontChanger.changeSizeOfFont(wiggleTab, -2, null, true);

			// Put all tabs together
			LayerTabs tabbedPane = new LayerTabs();
			tabbedPane.addTab(ColorOption.Basemap, createSettingsPanel(), text(20));
			tabbedPane.addTab(ColorOption.Sequence, sequenceWidget, text(9));
			tabbedPane.addTab(ColorOption.Wiggle, wiggleTab, text(38));
			return tabbedPane;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createMainPanel() {
		try {
			// Create panel and split pane
			JSplitPane innerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

			// Create left and right halves
			innerSplit.setLeftComponent(createTopControls());
			innerSplit.setRightComponent(createBottomControls());

			return innerSplit;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createTopControls() {
		try {
			// Create panel
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget topPanel = panel.createHorizontal(0, null, 0);

			// Create trace range widget
			traceRangeWidget = new RangeControl(text(15), text(25));
			traceRangeWidget.changeNotifier().addListener(this);
			topPanel.addComponent(traceRangeWidget, 2);

			// Create the velocity slider
			velocitySlider = new SliderWidget(this, text(42), text(21), 0, 3000.0, 1000.0, 22000.0);
			topPanel.addComponent(velocitySlider, 3);

			// Create the ensemble viewer
			ensembleView = new EnsembleView(1);
			ensembleView.configurePanel(0, 0);
			ensembleView.borderWidth = 0;
			ensembleView.setDisplayMode(TraceDisplayMode.TraceHeader);
			ensembleView.setHeaderEntry(text(55), text(27));
			ensembleView.setSettingsWidget(traceView);

			// Add the main panel components
			panel.addComponent(statusLabel, 0);
			panel.addComponent(ensembleView, 10);

			ensembleView.initialize();
			ensembleView.setPickWidget(0, pickWidget);
			pickWidget.addListener(this);

			return panel;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createBottomControls() {
		try {
			// Create the primary panel
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			LinearLayoutWidget topPanel = panel.createHorizontal(0, null, 0);

			// Create the range controllers
			shotWidget = new RangeControl(text(16), text(11));
			shotWidget.changeNotifier().addListener(this);
			topPanel.addComponent(shotWidget, 2);

			receiverWidget = new RangeControl(text(52), text(25));
			receiverWidget.changeNotifier().addListener(this);
			topPanel.addComponent(receiverWidget, 2);

			inversionPanel.setControlsVisible(false);

			panel.addComponent(inversionPanel, 10);

			return panel;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected JComponent createSettingsPanel() {
		try {
			LinearLayoutWidget panel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

			cmpCheckBox = new JCheckBox(text(2));

			if (RefractionModel2.instance().is3D()) {
				LinearLayoutWidget cmpPanel = panel.createVertical(3, text(34), 0);
				cmpPanel.addComponent(cmpCheckBox, 0);

				cmpPanel.createLabel(text(8), 0, 0);

				SparseCmpGatherManager cmpManager = RefractionModel2.instance().cmpManager();

				cmpCheckBox.setSelected(cmpManager.valid());
				cmpCheckBox.setEnabled(cmpManager.valid());
				cmpCheckBox.addActionListener(this);
			}

			else {
				cmpCheckBox.setSelected(false);
				cmpCheckBox.setEnabled(false);
			}

			// Create the output settings panel
			saveButton = new JButton(text(35));
			saveButton.addActionListener(this);

			frequencyField.addActionListener(this);
			outputNameField.addActionListener(this);

			GridLayoutWidget settingsGrid = panel.createGridLayoutWidget(0, text(36), 0);
			settingsGrid.addSimple(0, new JLabel(text(23)), outputNameField);
			settingsGrid.addSimple(1, new JLabel(text(37)), frequencyField);
			settingsGrid.addSimple(2, new JLabel(" "), saveButton);

			// Create the inversion settings panel
			LinearLayoutWidget inversionSettingsPanel = panel.createLinearLayoutWidget(
					LinearLayoutWidget.Direction.Horizontal, 0, text(32), 0);

			offsetCombo.addItem(text(29));

			if (RefractionModel2.instance().is3D()) {
				for (int n = 1; n < 11; ++n) {
					int offset = (n * 2) + 1;
					String label = String.format(text(6), offset, offset);
					offsetCombo.addItem(label);
				}
			}

			else {
				for (int n = 1; n < 11; ++n) {
					int offset = (n * 2) + 1;
					String label = String.format(text(56), offset);
					offsetCombo.addItem(label);
				}
			}

			offsetCombo.setSelectedIndex(1);
			inversionSettingsPanel.addComponent(offsetCombo, 10);
			panel.createLabel(text(30), 2, 0);
			panel.createLabel(text(39), 2, 0);

			// Create the map panel
			mapPanel.setAxesVisible(false, false);
			mapPanel.setControlsVisible(true);
			panel.addComponent(mapPanel, 10);

			// Add button controls
			LinearLayoutWidget buttonPanel = panel
					.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			runButton = buttonPanel.createButton(text(51), this, 0);
			buttonPanel.addStretch(10);

			// Create various event handlers
			cursorHandler = new ClickHandler(1);
			cursorHandler.addListener(this);

			keyHandler = new DragHandler();
			keyHandler.addListener(this);

			return panel;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected Paintable createTablePaintable(String tableName, String columnX, String columnY) {
		try {
			Paintable paintable = new Paintable();

			String aliasName = tableName + text(1);
			String cmd = String.format(text(26), columnX, columnY, aliasName, tableName);

			DatabaseConnection database = getDatabase();
			Table_Abstract table = database.queryTable(tableName, cmd, Pecos.C);

			paintable.setTable(table);
			paintable.showLines = false;
			paintable.color = Color.BLACK;
			paintable.symbol = Java2D_PointSymbol.Plus;
			paintable.showLabels = false;
			paintable.showSymbols = true;
			paintable.symbolSize = 3;

			paintable.setXColumn(columnX);
			paintable.setYColumn(columnY);

			return paintable;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected DatabaseConnection getDatabase() {
		try {
			return RefractionModel2.instance().database();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return null;
	}

	protected boolean validateName() {
		try {
			String name = outputNameField.getText();

			if (name == null) {
				JOptionPane.showMessageDialog(null, text(13), text(28), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			name = Tools_Strings.removeCrap(name, true);

			outputNameField.setText(name);

			if (name.length() < 2) {
				JOptionPane.showMessageDialog(null, text(4), text(19), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			String modelPath = RefractionModel2.instance().gliProjectsPath() + "" + name;
			if (Tools_FileSystem.exists_path(modelPath) == true) {
				JOptionPane.showMessageDialog(null, text(46), text(19), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			if (name.equalsIgnoreCase(text(54))) {
				JOptionPane.showMessageDialog(null, text(14), text(19), JOptionPane.ERROR_MESSAGE);
				return false;
			}

			return true;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return false;
	}

	protected void saveModel() {
		try {
			if (validateName() == false) {
				return;
			}

			// Create the model
			String modelName = outputNameField.getText();
			GliRefractionModel model = new GliRefractionModel();
			model.setName(modelName);

			// Save it back to the model class
			RefractionModel2.instance().addModel(model);

			dispose();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected boolean hasTraceColumns(Table_Abstract table) {
		try {
			if (table.column_exists(text(7)) == false) {
				return false;
			}

			if (table.column_exists(text(53)) == false) {
				return false;
			}

			return true;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return false;
	}

	protected boolean tablesValid() {
		try {
			RefractionModel2 engine = RefractionModel2.instance();
			Table_Abstract shotTable = engine.shotTable();
			Table_Abstract receiverTable = engine.receiverTable();

			if (hasTraceColumns(shotTable) == true) {
				if (hasTraceColumns(receiverTable) == true) {
					return true;
				}
			}

			return false;
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return false;
	}

	protected void refreshAll() {
		try {
			refreshMapPanel();
			updateEnsembleView();
			updateInversionPanel(false, false);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void refreshMapPanel() {
		try {
			MapView mapView = mapPanel.mapView();
			mapView.clearPaintables();
			mapView.resetBounds();

			if (shotPaintable != null) {
				mapView.addPaintable(shotPaintable, -9999);
			}

			if (receiverPaintable != null) {
				mapView.addPaintable(receiverPaintable, -9999);
			}

			if (cmpCheckBox != null && cmpCheckBox.isSelected()) {
				SparseCmpGatherManager manager = RefractionModel2.instance().cmpManager();

				if (manager.size() > 0) {
					GatherPaintable paintable = new GatherPaintable(manager);
					mapView.addPaintable(paintable, -9999);
				}
			}

			GliModel model = RefractionModel2.instance().gliModel();
			mapView.addPaintable(model, -9999);

			mapView.chartPlot().setAxisDirection(ChartPlot.AxisDirection.Basemap);
			mapView.refresh();
			mapView.resetBounds();
			mapView.zoomToData();
			mapView.addEventHandler(cursorHandler);
			mapView.addEventHandler(keyHandler);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void updateInversionPanel(boolean displayNewModel, boolean forceUpdate) {
		try {
			GliModel model = RefractionModel2.instance().gliModel();
			MapView mapView = inversionPanel.mapView();
			inversionPanel.setXAxisLabel(text(40));
			inversionPanel.setYAxisLabel(text(58));

			// Add the marker layer
			MarkerPaintable marker = new MarkerPaintable();
			marker.showMarkers = true;
			marker.showLabels = true;
			mapView.clearPaintables();
			mapView.addPaintable(marker, 2000);

			if (forceUpdate || currentModel != model.activeModel()) {
				// Produce paintables if model has changed
				currentModel = model.activeModel();

				if (useUpdatedModel) {
				}

				if (currentModel != null) {
					currentModel.setUpdated(useUpdatedModel);

					if (currentModel.hasPoints()) {
						currentModel.color = Color.RED;
					}
				}
			}

			if (currentModel != null) {
				mapView.addPaintable(currentModel, 2001);
			}

			if (displayNewModel) {
				pickWidget.applyTo(newModel, true);
				newModel.setUpdated(useUpdatedModel);

				if (newModel.hasPoints()) {
					mapView.addPaintable(newModel, 2000);
				}
			}

			mapView.chartPlot().setAxisDirection(ChartPlot.AxisDirection.Inverted);
			mapView.refresh();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void selectPoint() {
		try {
			selectedX = cursorHandler.worldX;
			selectedY = cursorHandler.worldY;

			if (cmpCheckBox.isSelected()) {
				SparseCmpGatherManager manager = RefractionModel2.instance().cmpManager();
				manager.selectNearestCMP(cursorHandler.worldX, cursorHandler.worldY, gatherEnsemble);

				selectedX = manager.l;
				selectedY = manager.m;

				RefractionModel2.instance().prepareEnsemble(gatherEnsemble, true, true);
				RefractionModel2.instance().finishEnsemble(gatherEnsemble);
			}

			else if (RefractionModel2.instance().is3D()) {
				Grid3D_Conversion bin3D = RefractionModel2.instance().grid3D();
				bin3D.setWorldLocation(cursorHandler.worldX, cursorHandler.worldY);

				int offsetIndex = offsetCombo.getSelectedIndex();
				gatherEnsemble.clearTraces(false);
				RefractionModel2.instance().ensemble_Bin3D(gatherEnsemble, bin3D.P, bin3D.Q, offsetIndex, true);
			}

			else {
				BinIndexer2D indexer = RefractionModel2.instance().binIndexer();
				int bin = indexer.binAt(cursorHandler.worldX, cursorHandler.worldY);

				int offsetIndex = offsetCombo.getSelectedIndex();

				selectedX = indexer.binX(bin);
				selectedY = indexer.binY(bin);

				gatherEnsemble.clearTraces(false);
				RefractionModel2.instance().ensemble_Bin2D(gatherEnsemble, bin, offsetIndex, true);
			}

			// Create a model based on the current X,Y
			GliModel model = RefractionModel2.instance().gliModel();

			double t = 300.0;

			if (RefractionModel2.instance().units_feet()) {
				t = 1000.0;
			}

			interpolatedValue = interpolateVelocity(selectedX, selectedY);
			model.createModel(selectedX, selectedY, interpolatedValue, t);

			if (model.activeModel() != null) {
				model.activeModel().velocityEnabled = velocitySlider.isCheckSelected();
				model.activeModel().velocity = velocitySlider.getDoubleValue();
			}

			updateEnsembles(true);
			MapView mapView = mapPanel.mapView();
			mapView.markDirty();
			mapView.repaint();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected double interpolateVelocity(double x, double y) {
		try {
			double v = 0.0, s = 1e-50;

			Table_Abstract shotTable = RefractionModel2.instance().shotTable();
			Table_Abstract recTable = RefractionModel2.instance().receiverTable();

			int shotX = shotTable.column_indexOfColumn(text(31));
			int shotY = shotTable.column_indexOfColumn(text(47));
			int shotVelocity = shotTable.column_indexOfColumn(text(41));
			int recX = recTable.column_indexOfColumn(text(5));
			int recY = recTable.column_indexOfColumn(text(44));
			int recVelocity = recTable.column_indexOfColumn(text(50));

			int shotRejected = shotTable.column_indexOfColumn(text(57));
			int receiverRejected = recTable.column_indexOfColumn(text(18));

			for (int row = 0; row < shotTable.row_count(); ++row) {
				if (shotTable.getBool(row, shotRejected) == false) {
					double x2 = shotTable.getDouble(row, shotX);
					double y2 = shotTable.getDouble(row, shotY);
					double locationVelocity = shotTable.getDouble(row, shotVelocity);

					double d = (x - x2) * (x - x2) + (y - y2) * (y - y2);
					double w = 1.0 / (1.0 + d * d);

					v += w * locationVelocity;
					s += w;
				}
			}

			for (int row = 0; row < recTable.row_count(); ++row) {
				if (recTable.getBool(row, receiverRejected) == false) {
					double x2 = recTable.getDouble(row, recX);
					double y2 = recTable.getDouble(row, recY);
					double locationVelocity = recTable.getDouble(row, recVelocity);

					double d = (x - x2) * (x - x2) + (y - y2) * (y - y2);
					double w = 1.0 / (1.0 + d * d);

					v += w * locationVelocity;
					s += w;
				}
			}

			return (v / s);
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		return 0.0;
	}

	protected void updateEnsembles(boolean updateView) {
		try {
			if (gatherEnsemble == null) {
				resultEnsemble = null;
			}

			else {
				gatherEnsemble.copyToOtherEnsemble(workingEnsemble);
				resultEnsemble = sequenceWorker.work(workingEnsemble);
			}

			applyStaticCorrections();

			if (updateView) {
				updateEnsembleView();
			}

			else {
				ensembleView.redraw();
			}
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected void applyStaticCorrections() {
		try {
			if (resultEnsemble == null) {
				return;
			}

			if (resultEnsemble.dictionary().containsEntry(text(12), text(33)) == false) {
				return;
			}

			int offsetIndex = resultEnsemble.dictionary().getEntryIndex(text(55), text(27));

			if (velocitySlider.isCheckSelected() == true) {
				double v = velocitySlider.getDoubleValue();

				for (int traceIndex = 0; traceIndex < resultEnsemble.traceCount(); ++traceIndex) {
					FloatArrayWrapper traceData = resultEnsemble.trace(traceIndex).data();

					double offset = resultEnsemble.trace(traceIndex).header().getDouble(offsetIndex);
					double t = 1000.0f * (offset / v);

					traceData.addShiftToFirstSampleCoord(0.0f - (float) t);
				}
			}
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void updateEnsembleView() {
		try {
			double frequency = Tools_Widget.extractDouble(frequencyField, 2000.0, 10.0, 22000.0);
			ensembleView.setVerticalRange(true, 0.0, frequency);
			ensembleView.setEnsemble(0, resultEnsemble);
			ensembleView.setAxisRanges(0, true, 0.0, 0.0, true, 0.0, 0.0);
			ensembleView.rebuild();

			// Add the current model
			GliModel model = RefractionModel2.instance().gliModel();

			if (model.activeModel() != null) {
				model.activeModel().setUpdated(useUpdatedModel);
				ensembleView.addPaintable(0, model.activeModel(), 1000);
			}

			ensembleView.refresh();
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public void loadShotReceiverLayers() {
		try {
			shotPaintable = DebugFlags.createLayer(text(3), text(50));
			receiverPaintable = DebugFlags.createLayer(text(43), text(50));
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void handleGenericObjectListener(Object parent, Object child) {
		try {
			final GliModel model = RefractionModel2.instance().gliModel();

			if (parent == pickWidget) {
				statusLabel.setText(" ");
				useUpdatedModel = false;

				if (pickWidget.pickChanged) {
					if (pickWidget.hasValidPick() == false) {
						statusLabel.setForeground(Color.RED);
						String text = pickWidget.errorText();
						statusLabel.setText(text);
					}

					else {
						statusLabel.setForeground(Color.BLUE);
						String text = String.format(text(48), (int) pickWidget.pickedValue());
						statusLabel.setText(text);
					}

					updateInversionPanel(true, false);
				}

				if (pickWidget.applyRequested) {
					useUpdatedModel = true;

					if (model.activeModel() != null) {
						pickWidget.applyTo(model.activeModel(), false);
						pickWidget.clearPicks();
						model.refreshModel();
					}

					updateInversionPanel(false, true);
					updateEnsembleView();
				}
			}

			if (parent == listWrapper) {
			}

			else if (parent == angleSelector) {
				double angle = 180.0f * angleSelector.angleRadians / (double) Math.PI;

				xField.setText(Double.toString(angle));

				refreshAll();
			}

			else if (parent == shotWidget) {
				inversionPanel.mapView().chartPlot()
						.setXRange(shotWidget.lowerBound(), shotWidget.upperBound(), shotWidget.autoRange());
				inversionPanel.mapView().refresh();
			}

			else if (parent == receiverWidget) {
				inversionPanel.mapView().chartPlot()
						.setYRange(receiverWidget.lowerBound(), receiverWidget.upperBound(), receiverWidget.autoRange());
				inversionPanel.mapView().refresh();
			}

			else if (parent == traceRangeWidget) {
				ensembleView.setTraceRange(traceRangeWidget.lowerBound(), traceRangeWidget.upperBound(),
						traceRangeWidget.autoRange());
			}

			else if (parent == sequenceWorker) {
				if (sequenceWorker.f.e) {
					updateEnsembles(false);
				}
			}

			else if (parent == keyHandler) {
				if (keyHandler.keyCode == 'R') {
					refreshMapPanel();
					mapPanel.mapView().repaint();
				}
			}

			else if (parent == cursorHandler) {
				selectPoint();
			}
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
	}

	@Override
	public void handleParameterWidgetChanged(Object parent) {
		try {
			if (parent == velocitySlider) {
				pickWidget.velocityEnabled = velocitySlider.isCheckSelected();
				pickWidget.velocity = velocitySlider.getDoubleValue();

				GliModel model = RefractionModel2.instance().gliModel();

				if (model.activeModel() != null) {
					model.activeModel().velocityEnabled = velocitySlider.isCheckSelected();
					model.activeModel().velocity = velocitySlider.getDoubleValue();
				}

				updateEnsembles(false);
			}
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == xField) {
				refreshAll();
			}

			else if (event.getSource() == yField) {
				refreshAll();
			}

			else if (event.getSource() == nameField) {
				refreshAll();
			}

			// Button controls

			else if (event.getSource() == cancelButton) {
				dispose();
			}

			else if (event.getSource() == saveButton) {
				saveModel();
			}

			else if (event.getSource() == runButton) {
				GliModel model = RefractionModel2.instance().gliModel();
				model.reset();
				gatherEnsemble.clearTraces(true);
				updateEnsembles(true);
				refreshMapPanel();
			}
		}

		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	private String text(final int n) {
		return strings[n];
	}

	private static final String[] strings;

	// Decodes the string table
	static {
		final String[] source = new String[59];
		int stringIndex = 0;
		String string = "";
		int length = string.length();
		char key = '\u0005';
		int xorKey = 123;
		boolean secondPart = false;
		int n = -1;
		while (true) {
			++n;
			final char[] charArray = string.substring(n, n + key).toCharArray();
			for (int i = 0; i < charArray.length; ++i) {
				final int mask;
				switch (i % 7) {
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 109;
						break;
					case 2:
						mask = 50;
						break;
					case 3:
						mask = 45;
						break;
					case 4:
						mask = 5;
						break;
					case 5:
						mask = 120;
						break;
					default:
						mask = 99;
						break;
				}
				charArray[i] = (char) (charArray[i] ^ (xorKey ^ mask));
			}
			source[stringIndex++] = new String(charArray).intern();
			n += key;
			if (n < length) {
				key = string.charAt(n);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			string = "";
			length = string.length();
			key = '\u0006';
			xorKey = 39;
			n = -1;
		}
		strings = source;
	}
}
