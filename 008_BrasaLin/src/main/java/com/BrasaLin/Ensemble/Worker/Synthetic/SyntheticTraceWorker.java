package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/******************************************************************************
*** Class:		SyntheticTraceWorker
*** Purpose:	Worker class for generating synthetic seismic traces.
***				Creates shots along a line and generates synthetic
***				waveforms. The velocity can vary with position using a
***				piecewise linear function between two velocities.
******************************************************************************/
public class SyntheticTraceWorker extends EnsembleWorker_Base
{
	/** Represents a single position on the line with timing and velocity. */
	protected class SampleRecord
	{
		/** Field: Shot index. */
		public int index;
		/** Field: Position along the line. */
		public double offset;
		/** Field: Velocity at this position. */
		public double velocity;
		/** Field: Travel time in milliseconds. */
		public double time;
		/** Field: Delay term. */
		public double decay;
	} // End of class definition

	// ========== State Variables ==========
	/** Field: Cached input ensemble. */
	protected Ensemble inputEnsemble = null;
	/** Field: Records at whole-spacing positions (used as receivers). */
	protected ArrayList<SampleRecord> primaryEntries = new ArrayList<>();
	/** Field: Records at half-spacing positions (used as shots). */
	protected ArrayList<SampleRecord> secondaryEntries = new ArrayList<>();
	/** Field: Current index in record list. */
	protected int entryIndex = 0;
	/** Field: Output ensemble. */
	protected Ensemble outputEnsemble = new Ensemble();

	// ========== Widget Components ==========
	/** Field: Main layout widget. */
	protected LinearLayoutWidget editorLayout = null;
	protected JTextField spacingField;
	protected JTextField distanceField;
	protected JTextField rangeField;
	protected JTextField lengthField;
	protected JTextField gainField;
	protected JTextField cutoffField;
	protected JTextField noiseField;
	protected JTextField sampleField;
	/** Field: Per-layer input fields. */
	protected JTextField[] frequencyFields;
	protected JTextField[] widthFields;

	/** Field: Decoded string table. */
	private static final String[] strings;

	// Decode the string table
	static {
		String[] decoded = new String[58];
		int count = 0;
		String source = "";
		int sourceLength = "".length();
		char chunkLength = '\u0005';
		int position = -1;
		int key = 69;
		boolean lastSource = false;
		while (true) {
			position++;
			char[] chars = source.substring(position, position + chunkLength).toCharArray();
			for (int k = 0; k < chars.length; k++) {
				int mask;
				switch (k % 7) {
					case 0:
						mask = 75;
						break;
					case 1:
						mask = 38;
						break;
					case 2:
						mask = 53;
						break;
					case 3:
						mask = 27;
						break;
					case 4:
						mask = 67;
						break;
					case 5:
						mask = 111;
						break;
					default:
						mask = 59;
						break;
				}
				chars[k] = (char) (chars[k] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < sourceLength) {
				chunkLength = source.charAt(position);
				continue;
			}
			if (lastSource) {
				break;
			}
			source = "";
			sourceLength = "".length();
			chunkLength = '\u0005';
			position = -1;
			key = 45;
			lastSource = true;
		}
		strings = decoded;
	}

	// ========== Constructor ==========
	/**
	 * Default constructor.
	 */
	public SyntheticTraceWorker()
	{
		try {
			workerName = strings[11];
			workerTitle = strings[43];
			launch = strings[29];

			singleTrace = false;
			orderedInput = false;
			ownThreads = true;
		} // end of try block
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	} // End of constructor

	// ========== Identification Methods ==========

	/**
	 * Method: uniqueID
	 * Purpose: Return a unique identifier for this worker class.
	 * Returns: Unique string ID
	 */
	@Override
	public String uniqueID() {
		return strings[6];
	} // End of method definition

	// ========== Synthetic Data Generation Methods ==========

	/**
	 * Method: rampValue
	 * Purpose: Compute a value that ramps between two levels as a
	 *          function of position.
	 * Parameters:
	 *   offset    - Position in meters
	 *   loVal - Value outside the ramp
	 *   hiVal - Value on the plateau
	 *   maxRange    - Length of the plateau
	 * Returns: Value at specified position
	 */
	public double rampValue(double offset, double loVal, double hiVal, double maxRange) {

		try {
			//
			// Ramp up, then flat, then ramp down, then back to the low value.
			//
			double ramp1 = 5000.0;
			double ramp2 = 6000.0;
			double ramp3 = ramp2 + maxRange;
			double ramp4 = ramp3 + 1000.0;

			if(offset >= ramp1 && offset <= ramp2)
				return(loVal + (hiVal-loVal)*(double)(offset-ramp1)/(double)(ramp2-ramp1));

			if(offset >= ramp3 && offset <= ramp4)
				return(hiVal + (loVal-hiVal)*(double)(offset-ramp3)/(double)(ramp4-ramp3));

			if(offset >= ramp2 && offset <= ramp3)
				return(hiVal);

			return(loVal);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return(1000.0);
	} // End of method definition

	/**
	 * Method: computeRate
	 * Purpose: Compute 1000 * spacing / offset.
	 * Parameters:
	 *   offset   - Divisor
	 *   spacing  - Value to scale
	 * Returns: Computed rate
	 */
	public double computeRate(double offset, double spacing) {
		return (1000.0 * spacing / offset);
	} // End of method definition

	/**
	 * Method: prepareSource
	 * Purpose: Prepare internal state for signal generation.
	 *          Generates records for both primary and secondary positions.
	 * Returns: Always true
	 */
	@Override
	public boolean prepareSource() {

		RefractionProject[] projectLen0 = SampleStateProvider.states();
		try {
			getParametersFromWidget();

			double x, d;
			int index, NUM;

			primaryEntries.clear();
			secondaryEntries.clear();
			entryIndex = 0;

			d = parameters.double_get(strings[19], 20000.0);
			NUM = 50;

			//
			// Populate primary line shots
			//
			index = 1000;
			double gain = parameters.double_get(strings[25], 50.0);
			double v0 = parameters.double_get(strings[51], 1300.0);
			double v00 = parameters.double_get(strings[16], 1000.0);
			double ramp = parameters.double_get(strings[13], 8000.0);
			double d0 = parameters.double_get(strings[57], 2000.0);
			d0 = Math.max(d0, v0+200.0);
			parameters.double_put(strings[57], d0);
			for(x=0.0; x<=d; x+=NUM) {
				SampleRecord entry = new SampleRecord();

				entry.index = index;
				entry.offset = x;
				entry.velocity = rampValue(x, v00, v0, ramp);
				entry.time = computeRate(entry.velocity, gain);
				entry.decay = gain * Math.sqrt(d0*d0-entry.velocity*entry.velocity)/(d0*entry.velocity);
				primaryEntries.add(entry);

				index++;
			} // end of for loop

			//
			// Populate secondary line shots
			//
			index = 1000;
			for(x=NUM*0.5f; x<=d; x+=NUM) {
				SampleRecord entry = new SampleRecord();

				entry.index = index;
				entry.offset = x;
				entry.velocity = rampValue(x, v00, v0, ramp);
				entry.time = computeRate(entry.velocity, gain);
				entry.decay = gain * Math.sqrt(d0*d0-entry.velocity*entry.velocity)/(d0*entry.velocity);
				secondaryEntries.add(entry);

				index++;
			} // end of for loop

			return(true);
		} // end of try block
		catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return(true);
	} // End of method definition

	/**
	 * Method: hasMoreEnsembles
	 * Purpose: Check if additional ensembles are available to output.
	 *          Generates one ensemble per call until all shots are processed.
	 * Returns: True if an ensemble was generated
	 */
	@Override
	public boolean hasMoreEnsembles() {

		RefractionProject[] projectLen0 = SampleStateProvider.states();
		try {
			//
			// Have we exhausted all records?
			//
			if(entryIndex >= secondaryEntries.size())
				return(false);

			//
			// Generate a new ensemble
			//
			if(entryIndex == secondaryEntries.size()/2) System.out.println(strings[15]);
			double maxRange = parameters.double_get(strings[18],3000.0);
			double d2 = parameters.double_get(strings[35],3000.0);
			SampleRecord shot = secondaryEntries.get(entryIndex);
			outputEnsemble.clearTraces(false);
			int shotTypeIndex = outputEnsemble.dictionary().addEntry( strings[0], strings[23], DataType.Int);
			int fieldIndex = outputEnsemble.dictionary().addEntry( strings[27], strings[37], DataType.Int);
			int offsetIndex = outputEnsemble.dictionary().addEntry( strings[32], strings[22], DataType.Double);
			int uIndex = outputEnsemble.dictionary().addEntry( strings[32], strings[49], DataType.Double);
			int sIndex = outputEnsemble.dictionary().addEntry( strings[32], strings[17], DataType.Double);
			int tIndex = outputEnsemble.dictionary().addEntry( strings[5], strings[50], DataType.Int);
			int loIndex = outputEnsemble.dictionary().addEntry( strings[54], strings[41], DataType.Double);
			int hiIndex = outputEnsemble.dictionary().addEntry( strings[54], strings[4], DataType.Double);
			int rampIndex = outputEnsemble.dictionary().addEntry( strings[54], strings[9], DataType.Double);
			double freq[] = new double[frequencyFields.length];
			double interface1[] = new double[frequencyFields.length];
			for(int freqIndex=0; freqIndex<frequencyFields.length; freqIndex++) {
				freq[freqIndex] = parameters.double_get(strings[46]+Integer.toString(freqIndex), 500+freqIndex*200);
				interface1[freqIndex] = parameters.double_get(strings[55]+Integer.toString(freqIndex), 2000+freqIndex*200);
			}
			float dz = 4.0f;
			int N = (int)((double)d2 / dz);
			float samples[] = new float[N];
			double gain = parameters.double_get(strings[45], 2000.0);

			//
			// Compute traces
			//
			for(SampleRecord rec : primaryEntries) {
				double offset = Math.abs(rec.offset-shot.offset);
				if(offset <= maxRange) {
					EnsembleTrace trace = outputEnsemble.addTrace();

					trace.header().putInt(shotTypeIndex, 1);
					trace.header().putInt(fieldIndex, shot.index);
					trace.header().putDouble(offsetIndex, shot.offset);
					trace.header().putDouble(uIndex, 0.0);
					trace.header().putDouble(sIndex, 1000.0);
					trace.header().putInt(tIndex, rec.index);
					trace.header().putDouble(loIndex, rec.offset);
					trace.header().putDouble(hiIndex, 0.0);
					trace.header().putDouble(rampIndex, 1000.0);

					//
					// Initialize samples
					//
					for(int i=0; i<N; i++)
						samples[i] = 0.0f;

					// Add one event per layer
					for(int f=0; f<frequencyFields.length; f++) {
						double fr = 0.001f * freq[f];

						//
						// Compute event time for this layer
						//
						double eventTime = Math.sqrt(fr*fr+(offset/interface1[f])*(offset/interface1[f]));
						eventTime += 0.001 *(shot.time+rec.time);
						float R = 0.007f; // seconds
						float L = 0.012f;
						for(int n=0; n<N; n++) {
							float dt = (float)Math.abs(eventTime - (double)(n * 0.001 * dz));
							float value = (float)(Math.exp(-dt/L) * Math.cos(dt/R));
							float noise = 0.5f * (0.5f - (float)Math.random());
							samples[n] += 3.0f * value + noise;
						}

					}  // for(int f=0...


					// Add the event at the earlier of the two arrival times

					double differentialTime = (shot.decay + rec.decay + offset / gain);
					double T1 = 0.5 * (rec.velocity + shot.velocity);
					double directSignalTime = offset / T1;
					double eventTime = Math.min(directSignalTime, differentialTime);
					float R = 0.007f; // seconds
					float L = 0.012f;
					for(int n=0; n<N; n++) {
						float dt = (float)Math.abs(eventTime - (double)(n * 0.001 * dz));
						float value = (float)(Math.exp(-dt/L) * Math.cos(dt/R));
						samples[n] += 3.0f * value;
					}

					trace.data().insertArray(samples, N);
					trace.data().setSampleInterval(dz);
					trace.data().setFirstSampleCoord(0.0f);
				} // end of if block
			} // end of for loop

			entryIndex++;
			return(true);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
		return(false);
	} // End of method definition

	/**
	 * Method: percentDone
	 * Purpose: Compute progress percentage for ensemble generation.
	 *          Based on ratio of processed shots to total shots.
	 * Returns: Completion percentage (0.0 to 100.0)
	 */
	@Override
	public double percentDone() {
		return(100.0 * entryIndex / (0.01+secondaryEntries.size()));
	} // End of method definition

	/**
	 * Method: nextEnsemble
	 * Purpose: Return the next synthetic ensemble.
	 * Returns: Generated Ensemble containing synthetic traces
	 */
	@Override
	public Ensemble nextEnsemble() { return(this.outputEnsemble); }

	// ========== Parameter Management Methods ==========

	/**
	 * Method: getParametersFromWidget
	 * Purpose: Extract user-specified parameters from GUI editor widget
	 *          and store in parameter tree for use by signal generation.
	 */
	@Override
	public void getParametersFromWidget() {

		RefractionProject[] projectLen0 = SampleStateProvider.states();
		try {
			if(editorLayout == null) return;

			for(int i=0; i<frequencyFields.length; i++) {
				parameters.double_put(strings[46]+Integer.toString(i), Tools_Widget.extractDouble(frequencyFields[i], 500.0, 100.0, 3000.0));
				parameters.double_put(strings[1]+Integer.toString(i), Tools_Widget.extractDouble(widthFields[i], 2000.0, 500.0, 100000.0));
			} // end of for loop

			parameters.double_put(strings[26], Tools_Widget.extractDouble(spacingField, 50.0, 10.0, 200.0));
			parameters.double_put(strings[2], Tools_Widget.extractDouble(distanceField, 1000.0, 800.0, 3000.0));
			parameters.double_put(strings[42], Tools_Widget.extractDouble(gainField, 1500.0, 1000.0, 4000.0));

			parameters.double_put(strings[36], Tools_Widget.extractDouble(lengthField, 8000.0, 2000.0, 20000.0));
			parameters.double_put(strings[57], Tools_Widget.extractDouble(cutoffField, 2000.0, 4000.0, 5000.0));
			parameters.double_put(strings[31], Tools_Widget.extractDouble(rangeField, 40000.0, 10000.0, 100000.0));
			parameters.double_put(strings[8], Tools_Widget.extractDouble(noiseField, 3000.0, 500.0, 6000.0));
			parameters.double_put(strings[46], Tools_Widget.extractDouble(sampleField, 3000.0, 1000.0, 10000.0));

		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	} // End of method definition

	/**
	 * Method: hasEditorWidget
	 * Purpose: Determine if this worker provides a GUI parameter editor.
	 * Returns: True (GUI editor is available)
	 */
	@Override
	public boolean hasEditorWidget() { return(true); }

	/**
	 * Method: editorWidget
	 * Purpose: Get or create the parameter editor GUI component.
	 *          Initializes the widget on first call.
	 * Returns: JComponent containing the editor widget
	 */
	@Override 
	public JComponent editorWidget() throws Exception {
		RefractionProject[] projectLen0 = SampleStateProvider.states();
		try {
			
			// Initialize widget on first call
			//
			if(editorLayout == null) {
				editorLayout = LinearLayoutWidget.vert(3, null);

				// Create all input fields
				spacingField = new JTextField(strings[39]);
				distanceField = new JTextField(strings[14]);
				rangeField = new JTextField(strings[3]);
				gainField = new JTextField(strings[40]);
				cutoffField = new JTextField(strings[38]);
				lengthField = new JTextField(strings[44]);
				noiseField = new JTextField(strings[10]);
				sampleField = new JTextField(strings[12]);

				frequencyFields = new JTextField[5];
				widthFields = new JTextField[5];

				GridLayoutWidget gridWidget = editorLayout.createGridLayoutWidget(3, strings[52], 0);
				int index = 0;
				gridWidget.addSimple(index++, new JLabel(strings[48]), rangeField);
				gridWidget.addSimple(index++, new JLabel(strings[7]), spacingField);
				gridWidget.addSimple(index++, new JLabel(strings[30]), distanceField);
				gridWidget.addSimple(index++, new JLabel(strings[34]), gainField);
				gridWidget.addSimple(index++, new JLabel(strings[24]), lengthField);
				gridWidget.addSimple(index++, new JLabel(strings[53]), cutoffField);
				gridWidget.addSimple(index++, new JLabel(strings[28]), noiseField);
				gridWidget.addSimple(index++, new JLabel(strings[33]), sampleField);

				// Create the per-layer sub-panel
				gridWidget = editorLayout.createGridLayoutWidget(3, strings[47], 0);
				for(int i=0; i<frequencyFields.length; i++) {
					frequencyFields[i] = new JTextField(Integer.toString(500 + i*500));
					widthFields[i] = new JTextField(Integer.toString(2000 + i*200));
					gridWidget.addSimple(i, new JLabel(strings[21]), frequencyFields[i], widthFields[i]);
				}

				// Add stretch to push content to top of layout
				editorLayout.addStretch(10);

				// Store the initial field values as parameters
				getParametersFromWidget();

			}// End if(editorLayout == null)

			return(editorLayout);

		} catch(Exception e) {
			ExceptionMonitor.add(e);
			throw(e);
		}
	} // End of method definition

	/**
	 * Method: reloadEditorWidgetFromParams
	 * Purpose: Reload widget from current parameter values (stub implementation).
	 */
	public void reloadEditorWidgetFromParams() {}

	/**
	 * Method: work
	 * Purpose: Process input ensemble by caching reference for output.
	 *          Actual synthesis occurs in prepareSource/hasMoreEnsembles.
	 * Parameters: e - Input Ensemble to cache
	 */
	protected void work(Ensemble e) throws Exception {
		try {
			inputEnsemble = e;

		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			success = false;
			errorMessage = ex.getMessage();
		}
	} // End of method definition

	// ========== Output Methods ==========

	/**
	 * Method: outputCount
	 * Purpose: Return the number of output ensembles.
	 * Returns: Always 1
	 */
	public int outputCount() { return(1); }

	/**
	 * Method: outputValid
	 * Purpose: Check if the specified output index is valid (available).
	 * Parameters: outputIndex - Index to check (0-0)
	 * Returns: True if output is valid
	 */
	public boolean outputValid(int outputIndex) throws Exception {
		try {
			switch(outputIndex) {
				case 0: return(inputEnsemble != null);
			}
			return(false);
		} catch(Exception e) {
			throw(e);
		}
	} // End of method definition

	/**
	 * Method: outputName
	 * Purpose: Get the name for the specified output ensemble.
	 * Parameters: outputIndex - Index of output (0-0)
	 * Returns: Output name string
	 */
	public String outputName(int outputIndex) throws Exception {
		try {
			switch(outputIndex) {
				case 0: return(strings[20]);
			}
		} catch(Exception ex) {
			throw(ex);
		}
		return(strings[56]);
	} // End of method definition

	/**
	 * Method: output
	 * Purpose: Retrieve the output ensemble for the given index.
	 * Parameters: outputIndex - Index of output (0-0)
	 * Returns: Ensemble at specified index
	 * Throws: Exception if operation fails
	 */
	@Override
	public Ensemble output(int outputIndex) throws Exception {
		try {
			switch(outputIndex) {
				case 0: return(inputEnsemble);
			}
		} catch(Exception ex) {
			throw(ex);
		}
		return(null);
	} // End of method definition

}//End of class definition
