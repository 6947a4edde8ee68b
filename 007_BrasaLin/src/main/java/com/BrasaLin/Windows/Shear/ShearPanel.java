/*
 * Builds a two-sided split pane that loads three input files (source, horizon and velocity) plus
 * an output target, checks them and previews a computation on one trace at a time. The left side
 * holds file choosers, a sequence editor, display options and three pair views; the right side
 * holds the trace graph. File changes flow into refreshStatus, which points the model's readers at
 * the chosen paths, saves settings and validates the inputs. When they are valid, recomputeShear
 * reads the window, trace and angle fields, fills the graph and pair views through the model, and
 * redraws. Swing and listener callbacks route user input back into these two methods, and paths
 * and angles persist in a settings tree saved under the project directory.
 */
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
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrame;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleGraph;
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

public class ShearPanel extends JSplitPane
		implements ActionListener, GenericObjectListener.Listener, ApplicationFrame, ItemListener, ChangeListener {
	
	/**
	 * Created in createFilePanel with this panel as listener, so any path change reaches
	 * handleGenericObjectListener and triggers a full refreshStatus.
	 */
	protected FileChooserWidget sourceFileWidget ;
	protected FileChooserWidget horizonFileWidget ;	
	protected FileChooserWidget velocityFileWidget ;	
	protected FileChooserWidget outputFileWidget ;	
	
	/**
	 * Angle fields are parsed as degrees in recomputeShear and converted to radians before being
	 * handed to the model.
	 */
	protected JTextField azimuthField = new JTextField(lookupStrings[33]) ;
	protected JTextField inclineField = new JTextField("") ;	
	
	protected JLabel sourceStatusLabel = new JLabel("", JLabel.CENTER) ;
	protected JLabel horizonStatusLabel = new JLabel("", JLabel.CENTER) ;
	protected JLabel velocityStatusLabel = new JLabel("", JLabel.CENTER) ;
	protected JLabel outputStatusLabel = new JLabel("", JLabel.CENTER) ;
	protected JLabel overallStatusLabel = new JLabel("", JLabel.CENTER) ;	
	
	/**
	 * Shared by all handlers: readers, output writer, the three component ensembles, the valid
	 * flag and the angle values all live here, so every callback reads and writes the same state.
	 */
	protected ShearModel model = new ShearModel() ;
	
	/**
	 * Stays empty until the constructor appends the settings file name to the project path; every
	 * later save writes to that location.
	 */
	protected String settingsPath = "" ;
	protected ParameterTree settings = new ParameterTree() ;		

	protected SequenceWidget sequenceWidget ;
	
	protected JComboBox<String> sizeCombo ;
	protected JComboBox<String> stepCombo ;
	protected PaintableOptionsWidget ensembleSelector ;
	
	protected EnsembleGraph traceGraph ;
	/**
	 * Fix the graph's grid. rowCount also bounds the loop in itemStateChanged that applies the
	 * step choice to each row.
	 */
	protected int columnCount = 6 ;
	protected int rowCount = 4 ;
	
	protected JTextField traceIndexField = new JTextField("") ;
	protected JTextField windowField = new JTextField(lookupStrings[45]) ;
	protected JSlider traceSlider = new JSlider() ;
	/**
	 * When true, stateChanged ignores slider moves so the slider can be repositioned without
	 * triggering a recompute.
	 */
	protected boolean suppressSliderEvents = false ;
		
	protected com.BrasaLin.Windows.Java2D.RangeControl plot ;
	
	/**
	 * The three views compare the first trace of two components each: one with two, one with
	 * three, and two with three.
	 */
	protected PairView pairBCView ;
	protected PairView pairBDView ;
	protected PairView pairCDView ;
	
	protected JTextField outputPathField = new JTextField("") ;
	protected JButton browseButton = new JButton(lookupStrings[48]) ;
	protected JButton runButton = new JButton(lookupStrings[1]) ;
	protected JProgressBar progressBar = new JProgressBar() ;
	
	/**
	 * Order matters here. Settings are read before any widget exists, and the left side is built
	 * before the right because createSelectionPanel creates ensembleSelector, which
	 * createGraphPanel hands to the graph. refreshStatus needs both the file widgets and
	 * traceGraph, so it runs last. The listener is added only after createLeftComponent has
	 * replaced model.sequence with the sequence widget's object. Any failure is printed and leaves
	 * the panel partly built.
	 */
	public ShearPanel() {
		super(JSplitPane.HORIZONTAL_SPLIT) ;
		
		try {
			settingsPath = RefractionProject.getInstance().projectPath() + lookupStrings[0] ;
			settings.read(settingsPath) ;
					
			setLeftComponent(createLeftComponent()) ;
			setRightComponent(createRightComponent()) ;
	
			sourceFileWidget.setPath(settings.string_get(lookupStrings[51], "")) ;							
			horizonFileWidget.setPath(settings.string_get(lookupStrings[31], "")) ;
			velocityFileWidget.setPath(settings.string_get(lookupStrings[50], "")) ;
			outputFileWidget.setPath(settings.string_get(lookupStrings[20], "")) ;
			azimuthField.setText(settings.string_get(lookupStrings[36], lookupStrings[28])) ;	
			inclineField.setText(settings.string_get(lookupStrings[41], "")) ;
			
			refreshStatus() ;
					
			model.sequence.addListener(this) ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}			
	}


	/**
	 * Wraps the graph panel in a single tab. It returns null if building fails, after printing the
	 * error.
	 */
	protected JComponent createRightComponent() {
		try {			
			JTabbedPane tabs = new JTabbedPane() ;
			tabs.addTab(lookupStrings[3], createGraphPanel()) ;
			return tabs ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}


	/**
	 * Puts a control row (window field, trace field and slider) above the trace graph. The text
	 * fields and slider report back to this panel, so editing any of them can lead to
	 * recomputeShear.
	 */
	protected JComponent createGraphPanel()  {
		try {
			LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(0, null) ;
			LinearLayoutWidget layout = linearLayoutWidget.createHorizontal(0, null, 0) ;		
			layout.addComponent(new JLabel(lookupStrings[43]), 0) ;
			layout.addComponent(windowField, 2) ;
			layout.addComponent(new JLabel(lookupStrings[44]), 0) ;
			layout.addComponent(traceIndexField, 2) ;	
			layout.addComponent(traceSlider, 7) ;	
			
			traceIndexField.addActionListener(this) ;
			windowField.addActionListener(this) ;
			traceSlider.addChangeListener(this) ;
			
			// Row 0 starts with display index 1, which matches stepCombo's initial selection of
			// index 1.
			traceGraph = new EnsembleGraph(columnCount) ;
			traceGraph.setRowCount(rowCount) ;
			traceGraph.setRowDisplay(0, 1) ;
			// ensembleSelector must already exist, which the constructor guarantees by building
			// the left component first.
			traceGraph.setOptionsWidget(ensembleSelector) ;
			linearLayoutWidget.addComponent(traceGraph, 10) ;
			
			return linearLayoutWidget ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}


	/**
	 * Besides building the tabs, this swaps model.sequence for the sequence widget's own sequence,
	 * so later edits in that tab are the ones the model sees.
	 */
	protected JComponent createLeftComponent() {
		try {			
			JTabbedPane tabs = new JTabbedPane() ;
			tabs.addTab(lookupStrings[42], createFilePanel()) ; 			
			sequenceWidget = new SequenceWidget(lookupStrings[32], EnsembleWorker_Sequence.SequenceType.Interactive) ;
			model.sequence = sequenceWidget.getSequence() ;			
			tabs.addTab(lookupStrings[13], sequenceWidget) ;			
			tabs.addTab(lookupStrings[37], createSelectionPanel()) ;			
			tabs.addTab(lookupStrings[58], createPairViews()) ;
			return tabs ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}
	
	/**
	 * Each pair view gets the same weight in a vertical stack. Their traces are filled later by
	 * recomputeShear and their ranges by the plot handler.
	 */
	protected JComponent createPairViews() {
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null) ;
			
			pairBCView = new PairView() ;
			pairBDView = new PairView() ;
			pairCDView = new PairView() ;
			
			layout.addComponent(pairBCView, 5) ;
			layout.addComponent(pairBDView, 5) ;
			layout.addComponent(pairCDView, 5) ;
			
			return layout ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}

	
	/**
	 * Builds the display options: the ensemble selector, size and step combos, and a range plot.
	 * Each control reports to this panel.
	 */
	protected JComponent createSelectionPanel()  {
		final int[] view = ShearModel.getFlags() ;
		try {
			LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null) ;
			
			ensembleSelector = new PaintableOptionsWidget(lookupStrings[4]) ;
			ensembleSelector.getListener().addListener(this) ;
			layout.addComponent(ensembleSelector, 0) ;
						
			sizeCombo = new JComboBox<String>() ;
			// A leading text entry comes first, so numeric choice 1 sits at index 1. This is why
			// both combos select index 1 by default.
			sizeCombo.addItem(lookupStrings[29]) ;
			int i = 1 ;
			// A non-null flag array leaves the loop early and skips the rest of the setup
			while (true) {
				if (i < 5) {
					sizeCombo.addItem(Integer.toString(i)) ;
					i += 1 ;
					if (view != null) {
						break ;
					}
					continue ;
				}
				sizeCombo.setSelectedIndex(1) ;
				sizeCombo.addItemListener(this) ;
				
				stepCombo = new JComboBox<String>() ;
				stepCombo.addItem(lookupStrings[56]) ;
				break ;
			}
			i = 1 ;
			while (true) {
				if (i <= 4) {
					stepCombo.addItem(String.format(lookupStrings[30], i)) ;
					i += 1 ;
					if (view != null) {
						break ;
					}
					continue ;
				}
				stepCombo.setSelectedIndex(1) ;
				stepCombo.addItemListener(this) ;
				break ;
			}

			GridLayoutWidget gridLayoutWidget = new GridLayoutWidget(0, lookupStrings[24]) ;
			gridLayoutWidget.addSimple(1, new JLabel(lookupStrings[25]), sizeCombo) ;
			gridLayoutWidget.addSimple(2, new JLabel(lookupStrings[57]), stepCombo) ;
			layout.addComponent(gridLayoutWidget, 0) ;
						
			plot = new com.BrasaLin.Windows.Java2D.RangeControl(lookupStrings[7], lookupStrings[40]) ;
			plot.getListener().addListener(this) ;
			// Initial range shown before the user moves the control. Later changes arrive in
			// handleGenericObjectListener and reach both the graph and the pair views.
			plot.setRange(-70.0, 100.0) ;
			layout.addComponent(plot, 0) ;
			
			layout.addStretch(9) ;
			// Shrinks the fonts of the whole options panel by two steps.
			Tools_FontChanger.changeSizeOfFont(layout, -2, null, true, true) ;
			return layout ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}


	/**
	 * Fires for either combo. Both selections are read fresh, so the order in which the user
	 * changed them does not matter. The step index goes to every row's display, the size index
	 * goes to the graph, and then the graph refreshes. Errors are sent to ExceptionMonitor rather
	 * than printed.
	 */
	@Override
	public void itemStateChanged(ItemEvent event) {
		final int[] view = ShearModel.getFlags() ;
		try {
			final int selectedSizeIndex = sizeCombo.getSelectedIndex() ;
			final int selectedStepIndex = stepCombo.getSelectedIndex() ;						
			int i = 0 ;
			while (i < rowCount) {
				traceGraph.setRowDisplay(i, selectedStepIndex) ;
				i += 1 ;
				traceGraph.sizeIndex = selectedSizeIndex ;
				if (view != null) {
					return ;
				}
			}
			traceGraph.refresh() ;
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e) ;
		}
	}

	
	/**
	 * Lays out the four file choosers, a status label per file, an overall status label, the two
	 * angle fields, and an output row with path, browse, progress bar and run button. Enter in
	 * either angle field reaches actionPerformed, which does not act on them, so the angles take
	 * effect on the next recompute.
	 */
	protected JComponent createFilePanel() {
		try {
			LinearLayoutWidget linearLayoutWidget = LinearLayoutWidget.vert(0, null) ;
			
			sourceFileWidget = new FileChooserWidget(false, true, 0, lookupStrings[55], this) ;			
			horizonFileWidget = new FileChooserWidget(false, true, 0, lookupStrings[12], this) ;			
			velocityFileWidget = new FileChooserWidget(false, true, 0, lookupStrings[16], this) ;	
			outputFileWidget = new FileChooserWidget(false, false, 0, lookupStrings[47], this) ;	
			
			linearLayoutWidget.addComponent(sourceFileWidget, 0) ;
			linearLayoutWidget.addComponent(horizonFileWidget, 0) ;
			linearLayoutWidget.addComponent(velocityFileWidget, 0) ;
			linearLayoutWidget.addComponent(outputFileWidget, 0) ;
			
			GridLayoutWidget grid = linearLayoutWidget.createGridLayoutWidget(0, lookupStrings[8], 0) ;
			int index = 0 ;
			grid.addSimple(index++, new JLabel(lookupStrings[52]), sourceStatusLabel) ;
			grid.addSimple(index++, new JLabel(lookupStrings[26]), horizonStatusLabel) ;
			grid.addSimple(index++, new JLabel(lookupStrings[9]), velocityStatusLabel) ;
			grid.addSimple(index++, new JLabel(lookupStrings[23]), outputStatusLabel) ;
			
			linearLayoutWidget.addComponent(overallStatusLabel, 0) ;
			overallStatusLabel.setBorder(BorderFactory.createRaisedBevelBorder()) ;				
			
			grid = linearLayoutWidget.createGridLayoutWidget(0, lookupStrings[49], 0) ;
			index = 0 ;
			grid.addSimple(index++, new JLabel(lookupStrings[6]), azimuthField) ;
			grid.addSimple(index++, new JLabel(lookupStrings[35]), inclineField) ;		
			
			azimuthField.addActionListener(this) ;
			inclineField.addActionListener(this) ;

			LinearLayoutWidget outVertical = linearLayoutWidget.createVertical(0, lookupStrings[53], 0) ;
			
			LinearLayoutWidget linearLayoutWidget2 = outVertical.createHorizontal(0, null, 0) ;
			linearLayoutWidget2.addComponent(new JLabel(lookupStrings[15]), 0) ;
			linearLayoutWidget2.addComponent(outputPathField, 10) ;
			browseButton = linearLayoutWidget2.createButton(lookupStrings[54], this, 0) ;
			// Pre-fills the output path. The browse button can replace it, and runShear reads
			// whatever text is there when run is pressed.
			outputPathField.setText(lookupStrings[10]) ;


			linearLayoutWidget2 = outVertical.createHorizontal(0, null, 0) ;
			linearLayoutWidget2.addComponent(progressBar, 10) ;
			runButton = linearLayoutWidget2.createButton(lookupStrings[27], this, 0) ;	
			
			linearLayoutWidget.addStretch(9) ;
			Tools_FontChanger.changeSizeOfFont(linearLayoutWidget, -2, null, true, true) ;
			return linearLayoutWidget ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
		return null ;
	}

	
	/**
	 * Only stored and returned for the ApplicationFrame interface. No code here reads it to change
	 * what is drawn.
	 */
	protected int selectedDisplay = 1 ;

	@Override
	public int getSelectedDisplay() {
		return selectedDisplay ;
	}

	@Override
	public void setSelectedDisplay(int id) {
		selectedDisplay = id ;
	}

	/**
	 * Called on construction and on every file change. It first clears the three ensembles and
	 * marks the model invalid, so an early failure never leaves stale traces counted as valid. It
	 * then re-targets the readers and writer, saves the four paths and colours each input's status
	 * label. Validation has two stages: all three files must open, and then all three trace counts
	 * must match. For example, counts of 1200, 1200 and 1199 pass the first stage but fail the
	 * second, so the mismatch message is shown and the trace controls are disabled.
	 */
	protected void refreshStatus( ) {
		final int[] view = ShearModel.getFlags() ;
		try {
			overallStatusLabel.setText("") ;
			
			model.componentOne.ensemble.clearTraces(false) ;
			model.componentTwo.ensemble.clearTraces(false) ;
			model.componentThree.ensemble.clearTraces(false) ;
			traceGraph.setEnsemble(0, model.componentOne.ensemble) ;
			traceGraph.setEnsemble(1, model.componentOne.ensemble) ;
			traceGraph.setEnsemble(2, model.componentOne.ensemble) ;				
			model.valid = false ;
			
			model.sourceReader.setFileName(sourceFileWidget.getPath(), false) ;
			model.horizonReader.setFileName(horizonFileWidget.getPath(), false) ;
			model.velocityReader.setFileName(velocityFileWidget.getPath(), false) ;
			
			model.outputWriter.setOpenFileName(outputFileWidget.getPath()) ;
			settings.string_put(lookupStrings[46], sourceFileWidget.getPath()) ;
			settings.string_put(lookupStrings[18], horizonFileWidget.getPath()) ;
			settings.string_put(lookupStrings[39], velocityFileWidget.getPath()) ;
			settings.string_put(lookupStrings[17], outputFileWidget.getPath()) ;
			
			settings.save(settingsPath) ;
			
			// With a non-null flag array the trace count is also shown after a failed check
			horizonStatus: {
				if (!model.horizonReader.isFileOK()) {
					horizonStatusLabel.setText(lookupStrings[14]) ;
					horizonStatusLabel.setForeground(Color.red) ;
					if (view == null) {
						break horizonStatus ;
					}
				}
				horizonStatusLabel.setText(Integer.toString((int) model.horizonReader.traceCount()) + lookupStrings[38]) ;
				horizonStatusLabel.setForeground(Color.blue) ;				
			}			

			velocityStatus: {
				if (!model.velocityReader.isFileOK()) {
					velocityStatusLabel.setText(lookupStrings[21]) ;
					velocityStatusLabel.setForeground(Color.red) ;
					if (view == null) {
						break velocityStatus ;
					}
				}
				velocityStatusLabel.setText(Integer.toString((int) model.velocityReader.traceCount()) + lookupStrings[19]) ;
				velocityStatusLabel.setForeground(Color.blue) ;				
			}
			
			sourceStatus: {
				if (!model.sourceReader.isFileOK()) {
					sourceStatusLabel.setText(lookupStrings[21]) ;
					sourceStatusLabel.setForeground(Color.red) ;
					if (view == null) {
						break sourceStatus ;
					}
				}
				sourceStatusLabel.setText(Integer.toString((int) model.sourceReader.traceCount()) + lookupStrings[19]) ;
				sourceStatusLabel.setForeground(Color.blue) ;				
			}						
			
			// The output writer is not part of this check, so a bad output path does not disable
			// the preview.
			model.valid = model.sourceReader.isFileOK() && model.horizonReader.isFileOK() && model.velocityReader.isFileOK() ;
			if (!model.valid) {
				overallStatusLabel.setText(lookupStrings[22]) ;
				overallStatusLabel.setForeground(Color.red) ;				
				updateControlsEnabled() ;
				// Even on failure the graph is rescaled and redrawn so that the cleared ensembles
				// replace whatever was shown before.
				traceGraph.rescale() ;
				traceGraph.redraw() ;
				return ;
			}
			
			model.valid = model.sourceReader.traceCount() == model.horizonReader.traceCount() && model.sourceReader.traceCount() == model.velocityReader.traceCount() ;
			if (!model.valid) {
				overallStatusLabel.setText(lookupStrings[2]) ;
				overallStatusLabel.setForeground(Color.red) ;				
				updateControlsEnabled() ;
				traceGraph.rescale() ;
				traceGraph.redraw() ;
				return ;			
			}
						
			overallStatusLabel.setText(lookupStrings[5]) ;
			overallStatusLabel.setForeground(Color.blue) ;
			updateControlsEnabled() ;
						
			// The maximum is taken from the velocity reader, which is safe to use for all three
			// inputs here only because the counts were just proven equal.
			traceSlider.setValue(1) ;
			traceSlider.setMinimum(1) ;
			traceSlider.setMaximum((int) model.velocityReader.traceCount()) ;
			// Clears the trace field so it no longer shows an index from the previous set of
			// files.
			traceIndexField.setText("") ;			
			
			recomputeShear() ;			
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}
		
	/**
	 * Reads all four fields on each call and stores the angles in the settings, then gives the
	 * model the trace index and window width to fill the graph. For example, an azimuth of 90
	 * degrees becomes 3.14159 * 90 / 180, about 1.5708 radians. The pair views then take trace 0
	 * of each component. Drawing happens between beginUpdate and endUpdate.
	 */
	protected void recomputeShear() {
		try {			
			traceGraph.beginUpdate() ;
			
			int windowWidth = Tools_Widget.extractInteger(windowField, 100, 10, 1000) ;
			int traceIndex = Tools_Widget.extractInteger(traceIndexField, 1, 1, 100000000) ;
			double azimuth = Tools_Widget.extractDouble(azimuthField, 90.0, -360.0, 360.0) ;
			double incline = Tools_Widget.extractDouble(inclineField, 90.0, -360.0, 360.0) ;
			
			settings.double_put(lookupStrings[34], azimuth) ;
			settings.double_put(lookupStrings[11], incline) ;
			settings.save(settingsPath) ;
				
			model.azimuthRadians = 3.141592653589793 * azimuth / 180.0 ;
			model.inclineRadians = 3.141592653589793 * incline / 180.0 ;
			
			model.compute(traceGraph, traceIndex, windowWidth) ;
			// Kept in its own try so that a failure while filling the pair views still lets the
			// graph rescale, redraw and end its update.
			try {				
				pairBCView.setTraces(model.componentOne.ensemble.trace(0), model.componentTwo.ensemble.trace(0)) ;
				pairBDView.setTraces(model.componentOne.ensemble.trace(0), model.componentThree.ensemble.trace(0)) ;
				pairCDView.setTraces(model.componentTwo.ensemble.trace(0), model.componentThree.ensemble.trace(0)) ;
			}
			catch ( Exception e ) {
				e.printStackTrace() ;
			}
			
			traceGraph.rescale() ;
			traceGraph.redraw() ;
			traceGraph.endUpdate() ;			
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}
	
	/**
	 * The trace and window controls are usable only while model.valid holds. The file choosers and
	 * angle fields stay enabled, so the user can still fix inputs.
	 */
	protected void updateControlsEnabled() {
		try {
			traceSlider.setEnabled(model.valid) ;
			traceIndexField.setEnabled(model.valid) ;
			windowField.setEnabled(model.valid) ;
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}

	/**
	 * The slider value is copied into the trace field before recomputing because recomputeShear
	 * takes the trace index from that field, not from the slider.
	 */
	@Override
	public void stateChanged(ChangeEvent event) {
		try {
			if (event.getSource() == traceSlider) {
				if (suppressSliderEvents) {
					return ;
				}
				
				final int value = traceSlider.getValue() ;
				traceIndexField.setText(Integer.toString(value)) ;
				
				recomputeShear() ;
			}
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e) ;
		}
	}
	
	/**
	 * Takes the output path from the text field at the moment run is pressed, not from the output
	 * file widget, then lets the model run with the progress bar for feedback. Errors go to
	 * ExceptionMonitor.
	 */
	protected void runShear() {
		try {
			model.outputPath = outputPathField.getText() ;
			model.run(progressBar) ;			
		}
		catch ( Exception e ) {
			ExceptionMonitor.add(e) ;
		}
	}
	
	/**
	 * Run returns at once. Browse replaces the output path only when a name was chosen, so
	 * cancelling keeps the old text.
	 */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if (event.getSource() == runButton) {
				runShear() ;
				return ;
			}
			
			if (event.getSource() == browseButton) {
				String fileName = Tools_Chooser.getFileName() ;
				if (fileName != null) {
					outputPathField.setText(fileName) ;
				}
			}
			
			if (event.getSource() == traceIndexField) {
				// The typed index is limited to 1 through the velocity trace count minus 2. With
				// 500 traces the upper limit is 498. The slider is moved to match and the preview
				// is recomputed.
				int value = Tools_Widget.extractInteger(traceIndexField, 1, 1, (int) model.velocityReader.traceCount() - 2) ;
				traceSlider.setValue(value) ;
				recomputeShear() ;
				return ;
			}
			
			if (event.getSource() == traceIndexField) {
				recomputeShear() ;
				return ;
			}
			
			if (event.getSource() == windowField) {
				recomputeShear() ;
				return ;
			}
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}

	/**
	 * Dispatches by source identity. A change to any of the four file widgets, including the
	 * output one, redoes the full refreshStatus. Sequence edits recompute only when that sequence
	 * has autoUpdate on. An ensemble selection always recomputes. The range plot only changes the
	 * display ranges and triggers no recompute.
	 */
	@Override
	public void handleGenericObjectListener(Object source, Object param) {
		try {	
			boolean fileChanged = source == horizonFileWidget || source == velocityFileWidget || source == sourceFileWidget || source == outputFileWidget ;
			if (fileChanged) {
				refreshStatus() ;
				return ;
			}			
			
			if (source == model.sequence) {
				if (model.sequence.options.autoUpdate) {
					recomputeShear() ;
				}
				return ;
			}
			
			if (source == ensembleSelector) {
				recomputeShear() ;
				return ;
			}			
			
			if (source == plot) {
				// The graph receives the plot's mode as well as its bounds, while the pair views
				// receive only the minimum and maximum.
				traceGraph.setRange(plot.getMode(), plot.getMinimum(), plot.getMaximum()) ;		

				try {
					pairBCView.setRange(plot.getMinimum(), plot.getMaximum()) ;
					pairBDView.setRange(plot.getMinimum(), plot.getMaximum()) ;		
					pairCDView.setRange(plot.getMinimum(), plot.getMaximum()) ;		
				}
				catch ( Exception e ) {
					e.printStackTrace() ;
				}		
				
				return ;
			}			
		}
		catch ( Exception e ) {
			e.printStackTrace() ;
		}
	}	
	

	private static final String[] lookupStrings ;

	// Decodes the string table: length-prefixed parts, the first block keyed with 48, the second with 123
	static {
		// Holds 59 entries, filled in order as the parts are read. After each part, the next
		// character gives the length of the following part, and position++ steps past that length
		// character before the next substring.
		String[] strings = new String[59] ;
		int count = 0 ;
		String data = "" ;
		int length = data.length() ;
		char partLength = 15 ;
		int position = -1 ;
		int key = 48 ;
		boolean lastBlock = false ;

		while (true) {
			position++ ;
			String part = data.substring(position, position + partLength) ;
			strings[count++] = (new String(getChars(part, key))).intern() ;
			if ((position += partLength) < length) {
				partLength = data.charAt(position) ;
				continue ;
			}
			if (lastBlock) {
				break ;
			}
			data = "" ;
			length = data.length() ;
			partLength = 14 ;
			position = -1 ;
			key = 123 ;
			lastBlock = true ;
		}
		lookupStrings = strings ;
	}

	/**
	 * Works on a copy of the text. Each character is XORed with the key combined with a mask
	 * picked by its index modulo 7, so the mask pattern repeats every seven characters. Since XOR
	 * is its own inverse, applying the same key twice gives back the input.
	 */
	private static char[] getChars(String text, int key) {
		char[] chars = text.toCharArray() ;	
		for (int i = 0, l = chars.length ; i < l ; i++) {
			int mask ;
			switch (i % 7) {
			case 0:
				mask = 8 ;
				break ;
			case 1:
				mask = 41 ;
				break ;
			case 2:
				mask = 122 ;
				break ;
			case 3:
				mask = 70 ;
				break ;
			case 4:
				mask = 107 ;
				break ;
			case 5:
				mask = 30 ;
				break ;
			default:
				mask = 82 ;
				break ;
			}
			chars[i] ^= key ^ mask ;	
		}
		return chars ;
	}

}
