package com.BrasaLin.Ensemble.Worker.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Stack.DebugFlags;
import com.BrasaLin.Stack.StackManager;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Worker that generates single-trace ensembles by sampling an interpolator at
 * inline/crossline grid positions. In the other mode it only steps through a
 * linear index range without producing a trace.
 */
public class GridImportWorker extends EnsembleWorker_Base implements ItemListener {

	/** Encoded string table, decoded once when the class is loaded */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[23];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\t';
		int position = -1;
		int key = 83;
		boolean secondBlock = false;
		// Each segment is preceded by its length; the table is stored in two blocks with different keys
		while (true) {
			position++;
			String segment = packed.substring(position, position + segmentLength);
			decoded[count++] = decode(segment, key);
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (secondBlock)
				break;
			secondBlock = true;
			packed = "";
			packedLength = "".length();
			segmentLength = '\u0004';
			position = -1;
			key = 5;
		}
		STRINGS = decoded;
	}

	private static String decode(String segment, int key) {
		char[] chars = segment.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 102;
					break;
				case 1:
					mask = 92;
					break;
				case 2:
					mask = 58;
					break;
				case 3:
					mask = 67;
					break;
				case 4:
					mask = 47;
					break;
				case 5:
					mask = 100;
					break;
				default:
					mask = 57;
					break;
			}
			chars[index] = (char) (chars[index] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	/** Last ensemble passed to work, exposed as output 0 */
	protected Ensemble sourceEnsemble = null;
	
	/** Count of traces successfully generated */
	protected long producedCount = 0;
	
	/** Total traces to be generated */
	protected long totalCount = 0;
	
	/** Index buffer */
	protected long[] traceIndexBuffer = new long[1000];
	
	/** Ensemble containing the currently generated trace */
	protected Ensemble outputEnsemble = new Ensemble();
	
	/** Minimum index value for linear sequential traces */
	protected int minValue = Integer.MAX_VALUE;
	
	/** Maximum index value for linear sequential traces */
	protected int maxValue = Integer.MIN_VALUE;
	
	/** Current trace index in linear mode */
	protected int currentIndex;
	
	/** Minimum inline number in 2D grid mode */
	protected int minInline = Integer.MAX_VALUE;
	
	/** Maximum inline number in 2D grid mode */
	protected int maxInline = Integer.MIN_VALUE;
	
	/** Minimum crossline number in 2D grid mode */
	protected int minCrossline = Integer.MAX_VALUE;
	
	/** Maximum crossline number in 2D grid mode */
	protected int maxCrossline = Integer.MIN_VALUE;
	
	/** Current inline position in 2D grid mode */
	protected int currentInline;
	
	/** Current crossline position in 2D grid mode */
	protected int currentCrossline;
	
	/** Context providing the trace table and the generation mode */
	protected RefractionContext dataSource;
	
	/** Interpolator sampled at each trace position */
	protected DebugFlags interpolator;
	
	/** Sample interval of generated traces */
	protected float sampleInterval = 4.0f;
	
	/** Number of samples to generate per trace */
	protected int sampleCount = 500;
	
	/** Editor panel for interactive parameter configuration */
	protected LinearLayoutWidget editorPanel = null;
	
	/** Text field for entering sample interval parameter */
	protected JTextField sampleIntervalField;
	
	/** Text field for entering sample count parameter */
	protected JTextField sampleCountField;
	
	/**
	 * Creates a new grid import worker instance and sets its descriptive
	 * strings and flags.
	 */
	public GridImportWorker() {
		try {
			name = STRINGS[10];
			category = STRINGS[15];
			description = STRINGS[20];
			hasInput = false;
			isGenerator = true;
			isVisible = true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Returns the unique identifier for this worker type.
	 * 
	 * @return String identifier
	 */
	@Override
	public String uniqueID() {
		return STRINGS[2];
	}
	
	
	/**
	 * Initializes tracking state for linear sequential trace generation.
	 * Calculates the range of trace indices from the header table to determine
	 * total output count.
	 * 
	 * @return true if sufficient traces exist to generate output
	 */
	protected boolean prepareLinearRange() {
		try {
			minValue = Integer.MAX_VALUE;
			maxValue = Integer.MIN_VALUE;
			
			ITraceTable table = dataSource.getDataset().traceTable();
			
			int index = table.column_indexOfColumn(STRINGS[8]);
			
			for(long a = 0; a < table.rowCount(); a++) {
				int trace = table.getInt(a, index);
				maxValue = Math.max(maxValue, trace);
				minValue = Math.min(minValue, trace);
			}
			
			currentIndex = minValue;
			totalCount = (maxValue - minValue) + 1;
			
			return minValue < maxValue;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	/**
	 * Initializes tracking state for 2D grid trace generation.
	 * Scans the header table to determine the range of inline and crossline values,
	 * calculating the total area to be sampled.
	 * 
	 * @return true if sufficient traces exist to generate output
	 */
	protected boolean prepareGridRange() {
		try {
			minInline = Integer.MAX_VALUE;
			maxInline = Integer.MIN_VALUE;
			minCrossline = Integer.MAX_VALUE;
			maxCrossline = Integer.MIN_VALUE;
			
			ITraceTable table = dataSource.getDataset().traceTable();
			int inline = table.column_indexOfColumn(STRINGS[22]);
			int crossline = table.column_indexOfColumn(STRINGS[0]);
			
			for(long a = 0; a < table.rowCount(); a++) {
				int inlineValue = table.getInt(a, inline);
				int crosslineValue = table.getInt(a, crossline);
				
				maxInline = Math.max(maxInline, inlineValue);
				minInline = Math.min(minInline, inlineValue);
				
				maxCrossline = Math.max(maxCrossline, crosslineValue);
				minCrossline = Math.min(minCrossline, crosslineValue);
			}
			
			currentInline = minInline - 1;
			currentCrossline = minCrossline;
			totalCount = (maxInline - minInline + 1) * (long)(maxCrossline - minCrossline + 1);
			
			return minInline < maxInline;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	/**
	 * Determines whether more trace ensembles can be generated.
	 * In inline/crossline mode advances through the grid and builds a trace by
	 * sampling the interpolator at the position; otherwise only advances the linear index.
	 *
	 * @return true if the position was advanced successfully
	 */
	@Override
	public boolean hasMoreEnsembles() {
		try {
			boolean useIndexes = parameters.bool_get(STRINGS[11], false);
			dataSource.setUseIndexes(useIndexes);
			
			outputEnsemble.clearTraces(false);
			
			RefractionContext refContext = RefractionContext.getInstance();
			
			if(interpolator == null) {
				sampleCount = parameters.int_get(STRINGS[5], 500);
				sampleInterval = (float)parameters.double_get(STRINGS[16], 4);
				
				StackManager stackManager = refContext.getStackManager();
				String defaultUniqueID = (String) stackManager.getIds().get(0);
				interpolator = stackManager.find(defaultUniqueID);
				
				//This sets the range
				interpolator.setRange(0, sampleInterval, sampleCount);
			}
			
			if(dataSource.usesInlineCrossline()) {
				if(currentInline >= maxInline) {
					currentInline = minInline - 1;
					currentCrossline ++;
				}
				if(currentCrossline >= maxCrossline)
					return false;
				
				currentInline ++;
				refContext.getLocation().setInlineCrossline(currentInline, currentCrossline);
				
				double x = refContext.getLocation().x;
				double y = refContext.getLocation().y;
				
				float[] output = interpolator.sample(x, y);
				
				outputEnsemble.clearTraces(false);
				
				EnsembleHeaderDictionary dictionary = outputEnsemble.dictionary();
				int inlineIndex = dictionary.addEntry(STRINGS[1], STRINGS[9], DataType.Int);
				int crosslineIndex = outputEnsemble.dictionary().addEntry(STRINGS[6], STRINGS[19], DataType.Int);
				int xIndex = outputEnsemble.dictionary().addEntry(STRINGS[6], STRINGS[21], DataType.Double);
				int yIndex = outputEnsemble.dictionary().addEntry(STRINGS[6], STRINGS[3], DataType.Double);
				
				EnsembleTrace trace = outputEnsemble.addTrace();
				trace.data().insertArray(output, sampleCount);
				trace.data().setFirstSampleCoord(0);
				trace.data().setSampleInterval(sampleInterval);
				trace.header().putInt(inlineIndex, currentInline);
				trace.header().putInt(crosslineIndex, currentCrossline);
				trace.header().putDouble(xIndex, x);
				trace.header().putDouble(yIndex, y);
			}
			else {
				if(currentIndex >= maxValue)
					return false;
				
				currentIndex ++;
			}
			
			dataSource.setUseIndexes(false);
			producedCount ++;
			return true;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}
	
	/**
	 * Returns the total number of traces to be generated.
	 * 
	 * @return Total trace count based on data or grid range
	 */
	public long getTotalCount() {
		return totalCount;
	}
	
	/**
	 * Returns the count of traces generated so far.
	 * 
	 * @return Number of traces successfully created
	 */
	public long getProducedCount() {
		return producedCount;
	}
	
	/**
	 * Calculates the percentage of generation completion.
	 * 
	 * @return Percentage complete (0-100)
	 */
	@Override
	public double percentDone() {
		return totalCount > 0 ? 100.0 * producedCount / totalCount : 0;
	}
	
	/**
	 * Returns the ensemble containing the current generated trace.
	 * 
	 * @return Ensemble with current output trace
	 */
	@Override
	public Ensemble nextEnsemble() {
		return outputEnsemble;
	}
	
	/**
	 * Extracts parameter values from the UI widget and stores in parameter tree.
	 * Validates sample interval and count values.
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if(editorPanel == null)
				return;
			
			double sampleInterval = Tools_Widget.extractDouble(sampleIntervalField, 4, 1, 0);
			int sampleCount = Tools_Widget.extractInteger(sampleCountField, 500, 5, 5000);
			
			parameters.double_put(STRINGS[16], sampleInterval);
			parameters.int_put(STRINGS[5], sampleCount);
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Updates UI widget values from stored parameters.
	 * Nothing to reload.
	 */
	public void reloadEditorWidgetFromParams() {
	}
	/**
	 * Indicates that this worker displays a custom editor widget.
	 * 
	 * @return true to show the parameter editor panel
	 */
	@Override
	public boolean hasEditorWidget() {
		return true;
	}
	
	/**
	 * Creates and returns the editor widget for configuring worker parameters.
	 * Provides text fields for sample interval and sample count.
	 * 
	 * @return Editor widget component
	 * @throws Exception if widget creation fails
	 */
	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if(editorPanel == null) {
				editorPanel = LinearLayoutWidget.vert(3, null);
				
				sampleCountField = new JTextField(parameters.string_get(STRINGS[4], STRINGS[17]));
				sampleIntervalField = new JTextField(parameters.string_get(STRINGS[18], ""));
				
				GridLayoutWidget layout = editorPanel.createGridLayoutWidget(0, 0);
				layout.addSimple(0, new JLabel(STRINGS[12]), sampleIntervalField);
				layout.addSimple(0, new JLabel(STRINGS[13]), sampleCountField);
				
				editorPanel.addStretch(10);
				
				getParametersFromWidget();
			}
			
			return editorPanel;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	/**
	 * Handles item state change events from editor widget.
	 * 
	 * @param arg0 Item event (unused; parameters read directly from widget)
	 */
	@Override
	public void itemStateChanged(ItemEvent arg0) {
		try {
			getParametersFromWidget();
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	/**
	 * Stores the given ensemble as the worker's output.
	 * 
	 * @param ensemble Input ensemble
	 * @throws Exception if work initialization fails
	 */
	protected void work(Ensemble ensemble) throws Exception {
		try {
			sourceEnsemble = ensemble;
		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}
	
	
	/**
	 * Returns the number of output ensembles this worker produces.
	 * 
	 * @return 1 (provides the source ensemble passed through)
	 */
	public int outputCount() {
		return 1;
	}
	
	
	/**
	 * Checks if the specified output slot has valid data available.
	 *
	 * @param indexTo Output index to check (must be 0)
	 * @return true if source ensemble exists and output index is valid
	 * @throws Exception if validation fails
	 */
	public boolean outputValid(int indexTo) throws Exception {
		try {
			if(indexTo != 0)
				return false;
			if(sourceEnsemble == null)
				return false;
		}
		catch(Exception e) {
			throw e;
		}
		
		return true;
	}
	
	/**
	 * Returns the name of the specified output slot.
	 * 
	 * @param index Output index (must be 0)
	 * @return Name of output 0, a fallback name otherwise
	 * @throws Exception if name retrieval fails
	 */
	public String outputName(int index) throws Exception {
		try {
			if(index == 0)
				return STRINGS[7];
		}
		catch(Exception e) {
			throw e;
		}
		
		return STRINGS[14];
	}
	
	/**
	 * Returns the ensemble at the specified output slot.
	 * 
	 * @param index Output index (must be 0)
	 * @return Source ensemble for slot 0, null for other indices
	 * @throws Exception if ensemble retrieval fails
	 */
	@Override
	public Ensemble output(int index) throws Exception {
		try {
			if(index == 0)
				return sourceEnsemble;
			return null;
		}
		catch(Exception e) {
			throw e;
		}
	}
}
