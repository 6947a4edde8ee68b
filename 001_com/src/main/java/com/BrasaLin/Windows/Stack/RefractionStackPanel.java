/*
 * Builds a split-pane window for a refraction stack: the left side holds tabs for stack parameters
 * and gather picking, a processing sequence and display options, and the right side holds a
 * StackView. Parameters are read from a file in the project directory at construction, bound to
 * text fields, and written back each time they are applied. A click on the map selects a location
 * on the current traveltime model, gathers traces into traceEnsemble, runs the sequence on a copy,
 * and passes the result to StackView to compute and redraw. Listener callbacks route events from
 * buttons, fields, the stack selector, map handlers and the sequence worker.
 */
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
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeGain;
import com.BrasaLin.Ensemble.Worker.Amplitude.AmplitudeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.BinIndexer2D;
import com.BrasaLin.Stack.ModelRegistry;
import com.BrasaLin.Stack.StackSettings;
import com.BrasaLin.Stack.TraveltimeModel;
import com.BrasaLin.Tools.ColorOption;
import com.BrasaLin.Windows.Java2D.CanvasPanel;
import com.BrasaLin.Windows.Java2D.MapView;
import com.BrasaLin.Windows.Java2D.Paintables.GatherPaintable;
import com.BrasaLin.Windows.Shared.LayerTabs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * Registers itself as listener on its own widgets, on both map handlers, on the sequence worker,
 * on the stack selector, on the global Messenger and on the model registry, so all of these report
 * back into the dispatch methods below.
 */
public class RefractionStackPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, Messenger.Listener, ModelRegistry.Listener,
		com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame2 {
	
	// control for entering parameters used for stack algorithm
	
	protected LayerTabs cardPanel = new LayerTabs();
	protected com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget sequenceWidget;
	protected JButton runButton;
	protected com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget ensembleView;
	
	/**
	 * The sequence taken from sequenceWidget; its work() output becomes resultEnsemble, and its
	 * change events turn the run button red.
	 */
	protected EnsembleWorker_Sequence sequenceWorker;
	protected JCheckBox showInputBox;
	protected JCheckBox showOutputBox;
	
	
	/**
	 * Read from parameterFile in the constructor and saved back by saveParameters; parameterBinder
	 * moves values between a subtree of it and the nine text fields.
	 */
	protected ParameterTree parameters = new ParameterTree();
	protected String parameterFile;
	protected com.BrasaLin.Windows.Shared.ParameterBinder parameterBinder = new com.BrasaLin.Windows.Shared.ParameterBinder();
	
	
	
	protected GridLayoutWidget gridLayout;
	
	/**
	 * The initial texts come from STRINGS, which the static block fills before any instance is
	 * built.
	 */
	protected JTextField minVelocityField = new JTextField(STRINGS[49]);
	protected JTextField maxVelocityField = new JTextField(STRINGS[11]);
	protected JTextField traceCountField = new JTextField(STRINGS[34]);
	protected JTextField minOffsetField = new JTextField("");
	protected JTextField maxOffsetField = new JTextField(STRINGS[54]);
	protected JTextField binSizeField = new JTextField("");
	protected JTextField minDistanceField = new JTextField(STRINGS[47]);
	protected JTextField maxDistanceField = new JTextField(STRINGS[4]);
	protected JTextField stepField = new JTextField(STRINGS[44]);
	protected JCheckBox invertCheckBox = new JCheckBox(STRINGS[16]);
	
	protected StackView stackView;
	
	
	// control for selecting the location at which a CMP gather is obtained, and
	// other options for displaying the CMP gather image
	protected CanvasPanel gatherPanel = new CanvasPanel(false);
	protected JButton previewButton;
	protected JButton resetButton;
	protected JComboBox<String> binCombo = new JComboBox<String>();
	protected JCheckBox sparseGatherBox = new JCheckBox(STRINGS[32]);
	
	
	protected JButton openButton;
	
	// controls for choosing a model for which the stack must be loaded or created
	protected StackSelector sourceSelector;
	
	protected com.BrasaLin.Windows.Java2D.RangeControl horizontalAxis;
	protected com.BrasaLin.Windows.Java2D.RangeControl verticalAxis;
	
	/**
	 * traceEnsemble is the input gather, refilled on each pick; tempEnsemble receives a copy
	 * before the sequence runs, so processing does not alter traceEnsemble; resultEnsemble holds
	 * the sequence output handed to stackView.
	 */
	protected Ensemble traceEnsemble = new Ensemble();
	protected Ensemble tempEnsemble = new Ensemble();
	protected Ensemble resultEnsemble;
	
	/**
	 * Key of the model in stackManager chosen by sourceSelector; every getModel call here uses it,
	 * so it must be set before refreshStack runs.
	 */
	protected String currentKey;
	protected ModelRegistry stackManager;
	
	/**
	 * pickHandler supplies the world and pixel coordinates of a click, read by refreshPick;
	 * keyHandler supplies a key code and pixel coordinates used to edit the model location.
	 */
	protected com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler pickHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.ClickHandler(
			1);
	protected com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler keyHandler = new com.BrasaLin.Windows.Java2D.UserEventHandler.DragHandler();
	
	/**
	 * Set only by refreshStack, when the sparse box is checked and the sparse manager holds at
	 * least one gather; it picks which path refreshPick takes.
	 */
	protected boolean sparseSelected = false;
	
	private static final String[] STRINGS;
	
	static {
		// Holds 63 slots; the first segment fills from slot 0 and returns the next free slot,
		// where the second segment continues.
		String[] decoded = new String[63];
		int count = decodeSegment("", 4, 12, decoded, 0);
		decodeSegment("", 17, 55, decoded, count);
		STRINGS = decoded;
	}
	
	// each segment holds length-prefixed chunks; the first chunk's length is given separately
	private static int decodeSegment(String encoded, int firstLength, int key, String[] target, int count) {
		// Only the first chunk's length comes from a parameter; after each chunk, the next
		// character of the string gives the following chunk's length. Example: firstLength 4 reads
		// positions 0 to 3, then the character at 4 is a length and reading resumes at 5.
		int length = firstLength;
		int position = 0;
		while (true) {
			char[] chars = encoded.substring(position, position + length).toCharArray();
			for (int index = 0; index < chars.length; index++) {
				// Each character is XORed with key combined with a mask value; index restarts at 0
				// for every chunk, so the mask cycle restarts too.
				chars[index] = (char) (chars[index] ^ (key ^ mask(index % 7)));
			}
			// Stored at count, which then advances; the returned count is the first slot the next
			// segment may use.
			target[count++] = new String(chars).intern();
			position += length;
			if (position >= encoded.length())
				return count;
			length = encoded.charAt(position);
			position++;
		}
	}
	
	/**
	 * Gives a seven-step cycle for index % 7; index 6 falls through to the default.
	 */
	private static int mask(int index) {
		switch (index) {
			case 0:
				return 67;
			case 1:
				return 109;
			case 2:
				return 59;
			case 3:
				return 61;
			case 4:
				return 59;
			case 5:
				return 50;
			default:
				return 9;
		}
	}
	
	public EnsembleWorker_Sequence getSequenceWorker() {
		return this.sequenceWorker;
	}
	
	/**
	 * These four methods describe the frame to the ApplicationFrame2 host; allowsMultipleInstances
	 * lets more than one panel exist at once.
	 */
	@Override
	public String getDescription() {
		return (STRINGS[48]);
	}
	
	@Override
	public String getHelpText() {
		return (STRINGS[10]);
	}
	
	@Override
	public String getCategory() {
		return (STRINGS[33]);
	}
	
	@Override
	public boolean allowsMultipleInstances() {
		return (true);
	}
	
	/**
	 * Any exception is passed to ExceptionMonitor and construction stops at that point, leaving
	 * later steps undone.
	 */
	public RefractionStackPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		
		try {
			
			com.BrasaLin.Refraction.RefractionModel2 model = com.BrasaLin.Refraction.RefractionModel2.getInstance();
			stackManager = com.BrasaLin.Refraction.RefractionModel2.getInstance().getModelRegistry();
			stackManager.addListener(this);
			
			// The left panel must be built first: createLeftPanel creates sourceSelector and
			// ensembleView, which createViewPanel and readParameters use.
			this.setLeftComponent(this.createLeftPanel());
			this.setRightComponent(this.createViewPanel());
			
			parameterFile = model.getProjectDirectory() + STRINGS[6];
			parameters.read(parameterFile);
			
			// Each bind pairs a parameter name with one field and a third string; the binder takes
			// effect only when setParameters is given the subtree below.
			parameterBinder.bind(STRINGS[39], this.minVelocityField, STRINGS[62]);
			parameterBinder.bind(STRINGS[50], this.maxVelocityField, STRINGS[40]);
			parameterBinder.bind(STRINGS[5], this.traceCountField, STRINGS[52]);
			parameterBinder.bind(STRINGS[28], this.minOffsetField, "");
			parameterBinder.bind(STRINGS[18], this.maxOffsetField, STRINGS[21]);
			parameterBinder.bind(STRINGS[55], this.binSizeField, "");
			parameterBinder.bind(STRINGS[23], this.minDistanceField, STRINGS[35]);
			parameterBinder.bind(STRINGS[36], this.maxDistanceField, STRINGS[41]);
			parameterBinder.bind(STRINGS[14], this.stepField, STRINGS[9]);
			
			// Applied after all nine binds so each field is covered by the subtree.
			parameterBinder.setParameters(parameters.ParameterTree_get(STRINGS[58]));
			
			// ensembleView exists here only because createOptionPanel ran inside createLeftPanel.
			ensembleView.readParameters(parameters);
			
			Messenger.singleton().addListener(this);
			
			// Draws the map for the model key read in createControlPanel.
			this.refreshStack();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Pushes field values into the tree, writes the ensemble display settings, then saves the
	 * whole tree; applyParameters calls this, so each apply also persists.
	 */
	public void saveParameters() {
		try {
			
			parameterBinder.store();
			ensembleView.writeParameters();
			parameters.save(parameterFile);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void onStackChanged(String key, ModelRegistry.Entry entry) {
		
	}
	
	/**
	 * StackView gets this panel, the selected model key and ensembleView's display settings; on
	 * failure null is returned and handed to setRightComponent.
	 */
	protected JComponent createViewPanel() {
		
		try {
			stackView = new StackView(this);
			stackView.setModelKey(sourceSelector.getSelectedKey());
			
			String name = sourceSelector.getSelectedKey();
			System.out.println(STRINGS[30] + name);
			stackView.setDisplaySettings(this.ensembleView);
			
			return stackView;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
	}
	
	/**
	 * Rows are numbered by j from 0, one per field; each field reports to actionPerformed when its
	 * action fires.
	 */
	protected JComponent createParameterPanel() {
		
		try {
			
			GridLayoutWidget grid = new GridLayoutWidget(0, STRINGS[25]);
			int j = 0;
			grid.addSimple(j++, new JLabel(STRINGS[56]), minVelocityField);
			grid.addSimple(j++, new JLabel(STRINGS[53]), maxVelocityField);
			
			grid.addSimple(j++, new JLabel(STRINGS[60]), traceCountField);
			grid.addSimple(j++, new JLabel(STRINGS[29]), minOffsetField);
			grid.addSimple(j++, new JLabel(STRINGS[38]), maxOffsetField);
			grid.addSimple(j++, new JLabel(STRINGS[17]), binSizeField);
			grid.addSimple(j++, new JLabel(STRINGS[13]), stepField);
			grid.addSimple(j++, new JLabel(STRINGS[2]), minDistanceField);
			grid.addSimple(j++, new JLabel(STRINGS[57]), maxDistanceField);
			this.invertCheckBox.addActionListener(this);
			minVelocityField.addActionListener(this);
			maxVelocityField.addActionListener(this);
			traceCountField.addActionListener(this);
			minOffsetField.addActionListener(this);
			maxOffsetField.addActionListener(this);
			binSizeField.addActionListener(this);
			minDistanceField.addActionListener(this);
			maxDistanceField.addActionListener(this);
			stepField.addActionListener(this);
			
			return (grid);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		
	}
	
	/**
	 * Creates sourceSelector and copies its selected key into currentKey at once, so refreshStack
	 * has a key when the constructor calls it.
	 */
	protected JComponent createControlPanel() {
		
		String[] flags = StackFlags.getFlags();
		
		try {
			
			LinearLayoutWidget vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			sourceSelector = new StackSelector(this);
			vertical.addComponent(this.sourceSelector, 0);
			currentKey = sourceSelector.getSelectedKey();
			
			vertical.addComponent(createParameterPanel(), 0);
			openButton = vertical.createButton(STRINGS[8], this, 0);
			
			vertical.addComponent(sparseGatherBox, 0);
			sparseGatherBox.addActionListener(this);
			LinearLayoutWidget layout = vertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, STRINGS[19], 0);
			
			this.binCombo.addItem(STRINGS[45]);
			
			// the combo box is only placed once its list is complete
			boolean listComplete = true;
			// 3D and 2D models use different label formats for the extra bin choices.
			if (com.BrasaLin.Refraction.RefractionModel2.getInstance().is3D()) {
				for (int j = 1; j < 4; j++) {
					// j from 1 to 3 gives k of 3, 5 and 7; the 3D format receives k twice, the 2D
					// format once.
					int k = 2 * j + 1;
					String text = String.format(STRINGS[7], k, k);
					this.binCombo.addItem(text);
					if (flags != null) {
						listComplete = false;
						break;
					}
				}
			} else {
				for (int j = 1; j < 4; j++) {
					int k = 2 * j + 1;
					String text = String.format(STRINGS[20], k);
					this.binCombo.addItem(text);
					if (flags != null) {
						listComplete = false;
						break;
					}
				}
			}
			
			// The combo is only given a selection and placed in the layout when the loop ran
			// through; its selected index later drives binning in updateGather.
			if (listComplete) {
				this.binCombo.setSelectedIndex(0);
				layout.addComponent(binCombo, 10);
			}
			vertical.addComponent(new JLabel(STRINGS[15]), 0);
			
			gatherPanel.showAxes(false, false);
			gatherPanel.showToolbar(false);
			vertical.addComponent(gatherPanel, 10);
			// Both handlers report to handleGenericObjectListener; they are attached to the map in
			// refreshStack.
			pickHandler.addListener(this);
			keyHandler.addListener(this);
			
			layout = vertical.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
			this.previewButton = layout.createButton(STRINGS[24], this, 0);
			this.resetButton = layout.createButton(STRINGS[22], this, 0);
			
			layout.addStretch(10);
			
			// Shrinks every font in this panel by 2 points.
			Tools_FontChanger.changeSizeOfFont(vertical, -2, null, true);
			
			return vertical;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		
	}
	
	/**
	 * Input traces start shown and output traces hidden; the boxes reach stackView only when
	 * toggled, through actionPerformed.
	 */
	protected JComponent createOptionPanel() {
		
		try {
			
			LinearLayoutWidget vertical = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
			
			this.showInputBox = new JCheckBox(STRINGS[42]);
			this.showOutputBox = new JCheckBox(STRINGS[27]);
			
			showInputBox.setSelected(true);
			showOutputBox.setSelected(false);
			showInputBox.addActionListener(this);
			showOutputBox.addActionListener(this);
			vertical.addComponent(showInputBox, 0);
			vertical.addComponent(showOutputBox, 0);
			vertical.createGapLabel(20);
			
			ensembleView = new com.BrasaLin.Windows.Java2D.Ensemble.EnsembleSettingsWidget(STRINGS[12]);
			vertical.addComponent(ensembleView, 0);
			
			vertical.addStretch(10);
			
			return vertical;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		
	}
	
	/**
	 * Loads the sequence from a file in the project directory; when the loaded sequence is empty
	 * it is seeded with an amplitude gain step and an amplitude step.
	 */
	protected JComponent createLeftPanel() {
		
		try {
			
			com.BrasaLin.Refraction.RefractionModel2 model = com.BrasaLin.Refraction.RefractionModel2.getInstance();
			
			String sequenceFile = model.getProjectDirectory() + STRINGS[46];
			
			LinearLayoutWidget vertical = LinearLayoutWidget.vert(3, null);
			
			runButton = vertical.createButton(STRINGS[43], this, 0);
			sequenceWidget = new com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget(STRINGS[37],
					EnsembleWorker_Sequence.SequenceType.Interactive);
			sequenceWidget.load(sequenceFile);
			vertical.addComponent(sequenceWidget, 10);
			sequenceWorker = sequenceWidget.getSequence();
			// Lets sequence edits reach handleGenericObjectListener, which marks the run button
			// red until the next run.
			sequenceWorker.addListener(this);
			if (sequenceWorker.size() < 1) {
				sequenceWorker.add(new AmplitudeGain());
				sequenceWorker.add(new AmplitudeWorker());
			}
			
			// createControlPanel runs here, so sourceSelector and currentKey exist before the
			// constructor builds the view panel.
			cardPanel.addTab(ColorOption.Basemap, this.createControlPanel(), STRINGS[26]);
			this.cardPanel.addTab(ColorOption.Sequence, vertical, STRINGS[59]);
			this.cardPanel.addTab(ColorOption.Wiggle, this.createOptionPanel(), STRINGS[31]);
			this.cardPanel.setPreferredSize(new Dimension(300, 500));
			
			Tools_FontChanger.changeSizeOfFont(this.runButton, 2);
			
			return (cardPanel);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		
	}
	
	/**
	 * Reads every field into the StackSettings of stackView; the call for each maximum receives
	 * the minimum just read plus 100 as its third argument, so a minimum velocity of 1500 passes
	 * 1600.
	 */
	protected void applyParameters() {
		
		try {
			
			// controls for entering parameters used for stack algorithm
			
			StackSettings source = stackView.getSettings();
			source.invert = this.invertCheckBox.isSelected();
			
			double v1 = 0.0, v2 = 0.0;
			v1 = Tools_Widget.extractDouble(this.minDistanceField, 0.0, 0.0, 25000.0);
			v2 = Tools_Widget.extractDouble(this.maxDistanceField, 0.0, v1 + 100.0, 30000.0);
			
			source.setDistanceRange(v1, v2);
			// The distance range goes both to the settings and to the view itself.
			this.stackView.setDistanceRange(v1, v2);
			
			double vMin = Tools_Widget.extractDouble(this.minVelocityField, 1000.0, 10., 25000.0);
			double vMax = Tools_Widget.extractDouble(this.maxVelocityField, 7000.0, vMin + 100, 30000.0);
			
			// Trace count is read as an integer with 50, 20 and 200 as the numeric arguments.
			int vCount = Tools_Widget.extractInteger(this.traceCountField, 50, 20, 200);
			
			source.setVelocityRange(vMin, vMax);
			source.setTraceCount(vCount);
			
			v1 = Tools_Widget.extractDouble(this.minOffsetField, 100.0, 0.0, 3000.0);
			v2 = Tools_Widget.extractDouble(this.maxOffsetField, 2000.0, v1 + 100, 100000.0);
			double dBin = Tools_Widget.extractDouble(this.binSizeField, 8.0, 1.0, 32.0);
			
			source.setOffsetRange(v1, v2);
			
			source.setBinSize(dBin);
			double dt = Tools_Widget.extractDouble(this.stepField, 25.0, 5.0, 200.0);
			source.setTimeStep(dt);
			
			// Persists the applied values through saveParameters.
			this.saveParameters();
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Rebuilds the map from scratch: clears paintables, adds two debug layers, an optional
	 * sparse-gather layer, then the traveltime model, and recomputes extent and layout.
	 */
	protected void refreshStack() {
		
		try {
			
			com.BrasaLin.Refraction.RefractionModel2.getInstance();
			
			MapView map = gatherPanel.getMapView();
			map.clearPaintables();
			map.resetView();
			map.addPaintable(com.BrasaLin.Refraction.DebugFlags.getPaintable(STRINGS[0]), -9999);
			map.addPaintable(com.BrasaLin.Refraction.DebugFlags.getPaintable(STRINGS[1]), -9999);
			
			TraveltimeModel traveltime = stackManager.getModel(currentKey);
			
			// Reset before the check, so unchecking the box or an empty sparse manager sends later
			// picks back to the model path.
			sparseSelected = false;
			if (this.sparseGatherBox.isSelected()) {
				SparseCmpGatherManager sparse = com.BrasaLin.Refraction.RefractionModel2.getInstance().getSparseCmpGatherManager();
				if (sparse.size() > 0) {
					GatherPaintable painter = new GatherPaintable(sparse);
					map.addPaintable(painter, -9999);
					sparseSelected = true;
				}
				
			}
			
			map.addPaintable(traveltime, -9999);
			
			map.getPlot().setAxisDirection(com.BrasaLin.Windows.Java2D.ChartPlot.AxisDirection.Basemap);
			map.computeExtent();
			map.resetView();
			map.updateLayout();
			// Handlers are attached again on every refresh, since clearing the map started it
			// fresh.
			map.addHandler(pickHandler);
			map.addHandler(keyHandler);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void handleMessenger(Messenger.Message message, Object payload1, Object payload2) {
		
		try {
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	/**
	 * Returns the model's database connection, or null after reporting an error.
	 */
	protected DatabaseConnection getDataSource() {
		
		try {
			return com.BrasaLin.Refraction.RefractionModel2.getInstance().getDatabaseConnection();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return null;
		}
		
	}
	
	@Override
	public void itemStateChanged(ItemEvent event) {

	}
	
	/**
	 * Names shorter than 3 characters end the method with nothing loaded; otherwise the file is
	 * loaded into the current model, the registry is told, and the map is redrawn.
	 */
	protected void chooseAndAddFile() {
		
		try {
			String fileName = Tools_Chooser.getFileName();
			if (fileName.length() < 3)
				return;
			
			TraveltimeModel traveltime = stackManager.getModel(currentKey);
			traveltime.loadFile(fileName);
			this.stackManager.updateModel(currentKey);
			
			this.refreshStack();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	
	/**
	 * Dispatches by comparing the event source to each stored widget by identity.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		
		try {
			
			Object source = event.getSource();
			if (source == openButton) {
				this.chooseAndAddFile();
				
			} else if (source == this.sparseGatherBox) {
				this.refreshStack();
				
			} else if (source == runButton) {
				// Black clears the red mark set when the sequence changed.
				runButton.setForeground(Color.BLACK);
				this.runSequence(false);
				
			} else if (source == this.showInputBox) {
				this.stackView.setShowInput(this.showInputBox.isSelected());
			} else if (source == this.showOutputBox) {
				this.stackView.setShowOutput(this.showOutputBox.isSelected());
				
			} else if (source == this.minVelocityField || source == this.maxVelocityField || source == this.traceCountField
					|| source == this.minOffsetField || source == this.maxOffsetField || source == this.minDistanceField
					|| source == this.maxDistanceField || source == this.binSizeField || source == this.stepField) {
				// reapply parameters from GUI controls, create new stack
				this.applyParameters();
				// Settings are applied first, so the stack is computed with the new field values
				// before the image and display are refreshed.
				this.stackView.computeStack();
				this.stackView.updateImage();
				this.stackView.refreshDisplay();
			} else if (source == this.invertCheckBox) {
			} else if (source == this.resetButton) {
				this.refreshStack();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	};
	
	/**
	 * On the sparse path, the CMP nearest the clicked world point is loaded into traceEnsemble,
	 * given headers, prepared and processed, and the model location is moved to the pixel of
	 * sparse.l and sparse.m before the sequence runs.
	 */
	public void refreshPick() {
		
		String[] flags = StackFlags.getFlags();
		
		try {
			TraveltimeModel traveltime = stackManager.getModel(currentKey);
			
			boolean pickedSparse = false;
			if (this.sparseSelected) {
				com.BrasaLin.Refraction.RefractionModel2 model = com.BrasaLin.Refraction.RefractionModel2.getInstance();
				
				SparseCmpGatherManager sparse = model.getSparseCmpGatherManager();
				sparse.selectNearestCMP(this.pickHandler.worldX, this.pickHandler.worldY, this.traceEnsemble);
				
				model.getTraceDatabase().traceTable().fillEnsembleHeaders(traceEnsemble);
				model.prepareEnsemble(traceEnsemble, true, true);
				model.processEnsemble(traceEnsemble);
				
				int i1 = gatherPanel.toPixelX(sparse.l);
				int i2 = gatherPanel.toPixelY(sparse.m);
				traveltime.selectLocation(i1, i2);
				
				this.runSequence(true);
				pickedSparse = flags == null;
			}
			
			// On the model path, the clicked pixel selects a location, and the gather is rebuilt
			// only when selectLocation reports a change.
			if (!pickedSparse) {
				boolean isChanged = traveltime.selectLocation(this.pickHandler.pixelX, this.pickHandler.pixelY);
				if (isChanged)
					this.updateGather();
			}
			
			// The map is refreshed and repainted on every pick, changed or not.
			MapView map = this.gatherPanel.getMapView();
			map.refresh();
			map.repaint();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * The gather is copied into tempEnsemble before work() so traceEnsemble stays unprocessed for
	 * later runs with a changed sequence.
	 */
	protected void runSequence(boolean isArbitrary) {
		
		String[] flags = StackFlags.getFlags();
		
		try {
			
			boolean skipSequence = false;
			if (traceEnsemble == null) {
				resultEnsemble = null;
				skipSequence = flags == null;
			}
			if (!skipSequence) {
				traceEnsemble.copyToOtherEnsemble(tempEnsemble);
				this.resultEnsemble = sequenceWorker.work(tempEnsemble);
			}
			// Applying parameters before setEnsemble and computeStack makes each run use the
			// current field values.
			this.applyParameters();
			this.stackView.setEnsemble(this.resultEnsemble);
			
			// Computation time in milliseconds is printed together with the result's trace count.
			long time1 = System.currentTimeMillis();
			stackView.computeStack();
			long time2 = System.currentTimeMillis();
			long time3 = time2 - time1;
			
			System.out.println(STRINGS[61] + time3 + STRINGS[51] + resultEnsemble.traceCount());
			stackView.updateImage();
			this.stackView.refreshDisplay();
			
			this.runButton.setForeground(Color.BLACK);
			this.runButton.repaint();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	/**
	 * Builds the input gather around the current model location, using the combo index as the bin
	 * choice, and then runs the sequence on it.
	 */
	public void updateGather() {
		
		String[] flags = StackFlags.getFlags();
		
		try {
			
			// macro selection whether a single location or a grid will be selected for
			// input trace gather
			this.prepareGather();
			TraveltimeModel traveltime = stackManager.getModel(currentKey);
			
			boolean binned3D = false;
			if (com.BrasaLin.Refraction.RefractionModel2.getInstance().is3D()) {
				Grid3D_Conversion grid = com.BrasaLin.Refraction.RefractionModel2.getInstance().getGrid3D();
				int binIndex = this.binCombo.getSelectedIndex();
				
				// In 3D, the grid is moved to the model location and its P and Q cells, with the
				// combo index, select the binned traces; the ensemble is cleared first so traces
				// do not accumulate.
				grid.setWorldLocation(traveltime.location.x, traveltime.location.y);
				this.traceEnsemble.clearTraces(false);
				com.BrasaLin.Refraction.RefractionModel2.getInstance().ensemble_Bin3D(traceEnsemble, grid.P, grid.Q, binIndex, true);
				binned3D = flags == null;
			}
			
			if (!binned3D) {
				// The 2D branch turns the location into an index with the bin indexer and fills
				// the cleared ensemble from that bin.
				BinIndexer2D indexer = com.BrasaLin.Refraction.RefractionModel2.getInstance().getBinIndexer2D();
				int binIndex = this.binCombo.getSelectedIndex();
				
				int index = indexer.a(traveltime.location.x, traveltime.location.y);
				this.traceEnsemble.clearTraces(false);
				com.BrasaLin.Refraction.RefractionModel2.getInstance().ensemble_Bin2D(traceEnsemble, index, binIndex, true);
			}
			
			this.runSequence(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
	}
	
	public void prepareGather() {
		
	}
	
	/**
	 * Handles notifications from the stack selector, the key handler, the sequence worker and the
	 * pick handler; others are ignored.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object payload) {
		
		try {
			
			if (source == stackView) {
			}
			if (source == this.sourceSelector) {
				System.out.println(STRINGS[3]);
				// A new model key clears the view's ensemble so a stack from the previous model is
				// not shown, then rebuilds the map.
				this.currentKey = this.sourceSelector.getSelectedKey();
				this.stackView.setModelKey(this.currentKey);
				this.stackView.setEnsemble((Ensemble) null);
				this.refreshStack();
				return;
			}
			if (source == this.keyHandler) {
				// Only one key code is acted on; others return without change.
				if (this.keyHandler.keyCode != 82)
					return;
				TraveltimeModel traveltime = this.stackManager.getModel(this.currentKey);
				// Moves the model location to the pixel under the key press, then notifies the
				// registry so other listeners see the change.
				traveltime.editLocation(this.keyHandler.pixelX, this.keyHandler.pixelY);
				if (traveltime.location == null)
					this.prepareGather();
				this.stackManager.notifyModelChanged(this.currentKey);
				this.gatherPanel.getMapView().repaint();
				
				return;
			}
			if (source == this.sequenceWorker) {
				// Red marks that the sequence changed since the last run; running resets it to
				// black.
				this.runButton.setForeground(Color.red);
				return;
			}
			if (source != this.pickHandler)
				return;
			
			// Reached only for pickHandler clicks.
			this.refreshPick();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		
		
	}
	
}
