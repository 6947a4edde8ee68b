/*
 * Fills each trace of an incoming ensemble with synthetic samples and offset header values built
 * from a small layered model. The model numbers are typed into Swing text fields, copied into the
 * parameter store by getParametersFromWidget, and read back from that store at the start of work.
 * For every trace, work takes the horizontal source–receiver distance from the header and sums
 * four damped cosine wavelets: a direct arrival and three deeper ones. Each wavelet is placed at a
 * traveltime computed by the compute*Term methods. The processed ensemble is kept in
 * currentEnsemble and returned as the single output.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

// Synthetic Model data generation
public class SyntheticSignalWorker extends EnsembleWorker_Base implements ActionListener {
	protected Ensemble			  	currentEnsemble = null;			// The ensemble being processed.
	protected Ensemble				workingEnsemble = new Ensemble();

	protected LinearLayoutWidget 		editorLayout = null;
	protected JTextField   		  	startField;
	protected JTextField   		  	endField;
	protected JTextField   		  	firstDistanceField;
	protected JTextField   		  	firstWidthField;
	protected JTextField   		  	secondDistanceField;
	protected JTextField   		  	secondWidthField;
	protected JTextField   		  	thirdDistanceField;
	protected JTextField   		  	fourthDistanceField;
	protected JTextField		  	sampleSpanField;		// how large is the temporary span window
	protected JTextField		  	spanOffsetField;
	
	protected double	   	   		startValue;
	protected double	  			endValue;
	protected double 				firstDistance;
	protected double 				firstWidth;
	protected double 				secondDistance;
	protected double 				secondWidth;
	protected double 				thirdDistance;
	protected double 				fourthDistance;
	protected double				sampleSpan;				// how large is the temporary span window
	protected double				spanOffset;

	private static final String[] lookupStrings;

	// Decodes the string table used by this worker.
	static {
		String[] strings = new String[54];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		char chunkLength = '\u0018';
		int position = -1;
		int key = 46;
		int stage = -1;
		position++;
		String chunk = encoded.substring(position, position + chunkLength);
		while (true) {
			char[] chars = chunk.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				// Each character is XORed with the current key combined with a mask that cycles
				// every seven positions.
				switch (i % 7) {
					case 0:
						mask = 101;
						break;
					case 1:
						mask = 18;
						break;
					case 2:
						mask = 1;
						break;
					case 3:
						mask = 122;
						break;
					case 4:
						mask = 111;
						break;
					case 5:
						mask = 48;
						break;
					default:
						mask = 85;
						break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			// Decoded entries are stored in order, so every later index into lookupStrings depends
			// on this sequence.
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			// Reaching the end of the first block loads the second block with its own key. The
			// second time the end is reached, stage is 0 and the loop ends.
			if (position < encodedLength) {
				chunkLength = encoded.charAt(position);
			} else if (stage == 0) {
				break;
			} else {
				// Switch to the second encoded block:
				encoded = "";
				encodedLength = "".length();
				chunkLength = '\u001d';
				position = -1;
				stage = 0;
				key = 38;
			}
			position++;
			chunk = encoded.substring(position, position + chunkLength);
		}
		lookupStrings = strings;
	}
	
	//=========================uniqueID======================
	@Override
	public String uniqueID() {
		return lookupStrings[52];
	}

	//=========================Constructor===================
	public SyntheticSignalWorker() {
		try {
			this.workerName = lookupStrings[37];
			this.workerGroup = lookupStrings[28];
			this.workerDescription = lookupStrings[22];
			this.broadcastOnEnter = false;
			this.isReader = false;
			
		} catch (Exception err) {
			ExceptionMonitor.add(err);
		}
	}
	
	// Do nothing in parent, only worry about stuff here.
	@Override	// See if readers have anything left to pass to workers?
	public boolean hasMoreEnsembles() {
		return false;
	}
	@Override	// How close to finishing are we
	public double percentDone() {
		return 0.0;
	}
	
	@Override	// This worker supplies no further ensembles
	public Ensemble nextEnsemble() {
		return null;
	}
	
	@Override	 // Reads the editor fields into the parameter tree
	public void getParametersFromWidget() { 
		
		// Sanity:
		try {
			// Until editorWidget has built the fields there is nothing to read. In that case the
			// parameter store keeps its earlier values, and work falls back on its own defaults.
			if (this.editorLayout == null) return;
			
			// Order matters because the numbers passed for a field are derived from the field read
			// just before it. With startValue 100, the end field gets 200, 110 and 1100. With
			// firstDistance 3000, the second distance field gets 5000, 3500 and 8000. Each
			// distance must be read before the next one.
			this.startValue = Tools_Widget.extractDouble(this.startField, 100.0, 10.0, 500.0); 
			this.endValue = Tools_Widget.extractDouble(this.endField, this.startValue + 100.0, this.startValue + 10.0, this.startValue + 1000.0);
			this.parameters.double_put(lookupStrings[35], this.startValue);
			this.parameters.double_put(lookupStrings[24], this.endValue);
			
			this.firstDistance = Tools_Widget.extractDouble(this.firstDistanceField, 3000.0, 1000.0, 5000.0);
			this.parameters.double_put(lookupStrings[29], this.firstDistance);
			this.secondDistance = Tools_Widget.extractDouble(this.secondDistanceField, this.firstDistance + 2000.0, this.firstDistance + 500.0, this.firstDistance + 5000.0);
			this.firstWidth = Tools_Widget.extractDouble(this.firstWidthField, 200.0, 100.0, 3000.0);
			this.parameters.double_put(lookupStrings[51], this.secondDistance);
			this.parameters.double_put(lookupStrings[41], this.firstWidth);
			this.thirdDistance = Tools_Widget.extractDouble(this.thirdDistanceField, this.secondDistance + 2000.0, this.secondDistance + 500.0, this.secondDistance + 5000.0);
			this.secondWidth = Tools_Widget.extractDouble(this.secondWidthField, 200.0, 100.0, 3000.0);
			this.parameters.double_put(lookupStrings[27], this.thirdDistance);
			this.parameters.double_put(lookupStrings[42], this.secondWidth);
			this.fourthDistance = Tools_Widget.extractDouble(this.fourthDistanceField, this.thirdDistance + 2000.0, this.thirdDistance + 500.0, this.thirdDistance + 5000.0);
			this.parameters.double_put(lookupStrings[6], this.fourthDistance);
			
			// The span numbers do not depend on the model values. They only set how many samples
			// are generated and are stored under their own keys.
			this.spanOffset = Tools_Widget.extractDouble(this.spanOffsetField, 1000.0, 300.0, 2000.0);
			this.sampleSpan = Tools_Widget.extractDouble(this.sampleSpanField, 3000.0, 2000.0, 5000.0);
			this.parameters.double_put(lookupStrings[45], this.spanOffset);
			this.parameters.double_put(lookupStrings[10], this.sampleSpan);
			

		} catch (Exception e) {	ExceptionMonitor.add(e);}
	}

	@Override	// Access to editor widget: control panel for this worker
	public boolean hasEditorWidget() {
		return true;
	}
	@Override
	public JComponent editorWidget() throws Exception {
		JComponent retVal = null;
		
		try {
			// The panel is built only once. Later calls return the same layout, so the fields and
			// their listeners are never duplicated.
			if (this.editorLayout == null) {
				this.editorLayout = LinearLayoutWidget.vert(3, null);
				
				this.startField = new JTextField(lookupStrings[16]);
				this.endField = new JTextField(lookupStrings[21]);
				this.firstDistanceField = new JTextField(lookupStrings[39]);
				this.firstWidthField = new JTextField(lookupStrings[47]);
				this.secondDistanceField = new JTextField(lookupStrings[32]);
				this.secondWidthField = new JTextField(lookupStrings[50]);
				// The last four fields start from the same initial text entry.
				this.thirdDistanceField = new JTextField(lookupStrings[20]);
				this.fourthDistanceField = new JTextField(lookupStrings[20]);
				this.sampleSpanField = new JTextField(lookupStrings[20]);
				this.spanOffsetField = new JTextField(lookupStrings[20]);
				
				// This object listens on every field, so pressing Enter in any of them re-reads
				// all the values and broadcasts through actionPerformed.
				this.startField.addActionListener(this);
				this.endField.addActionListener(this);
				this.firstDistanceField.addActionListener(this);
				this.firstWidthField.addActionListener(this);
				this.secondDistanceField.addActionListener(this);
				this.secondWidthField.addActionListener(this);
				this.thirdDistanceField.addActionListener(this);
				this.fourthDistanceField.addActionListener(this);
				this.sampleSpanField.addActionListener(this);
				this.spanOffsetField.addActionListener(this);
				
				// misc parameters:
				this.parameters.double_get(this.startField, lookupStrings[30], 100.0);
				this.parameters.double_get(this.endField, lookupStrings[5], 400.0);
				this.parameters.double_get(this.sampleSpanField, lookupStrings[13], 3000.0);
				this.parameters.double_get(this.spanOffsetField, lookupStrings[26], 1500.0);
				
				// The driver parameters:
				this.parameters.double_get(this.firstDistanceField, lookupStrings[7], 3000.0);
				this.parameters.double_get(this.secondDistanceField, lookupStrings[8], 5000.0);
				this.parameters.double_get(this.firstWidthField, lookupStrings[49], 500.0);
				this.parameters.double_get(this.thirdDistanceField, lookupStrings[14], 7000.0);
				this.parameters.double_get(this.secondWidthField, lookupStrings[17], 500.0);
				this.parameters.double_get(this.fourthDistanceField, lookupStrings[36], 10000.0);
				
				//////////////////// => INTERACTIVE TAB:
				int row = 0;
				GridLayoutWidget interactive = this.editorLayout.createGridLayoutWidget(3, 0);
				interactive.addSimple(row++, new JLabel(lookupStrings[2]),    this.startField);
				interactive.addSimple(row++, new JLabel(lookupStrings[53]),      this.endField);
				interactive.addSimple(row++, new JLabel(lookupStrings[18]),    this.firstDistanceField);
				interactive.addSimple(row++, new JLabel(lookupStrings[19]),      this.firstWidthField);
				interactive.addSimple(row++, new JLabel(lookupStrings[0]),    this.secondDistanceField);
				interactive.addSimple(row++, new JLabel(lookupStrings[31]),      this.secondWidthField);
				interactive.addSimple(row++, new JLabel(lookupStrings[15]),    this.thirdDistanceField);
				interactive.addSimple(row++, new JLabel(lookupStrings[25]),      this.fourthDistanceField);
				interactive.addSimple(row++, new JLabel(lookupStrings[38]),    this.sampleSpanField);
				interactive.addSimple(row++, new JLabel(lookupStrings[9]),      this.spanOffsetField);
				this.editorLayout.addStretch(10);
				
				// Store the initial field values as parameters:
				this.getParametersFromWidget();
			}
			
			retVal = this.editorLayout;
			
		} catch (Exception err) {
			ExceptionMonitor.add(err);
			// The exception is recorded and also rethrown, so the caller still sees the failure.
			throw err;
		}
		return retVal;
	}

	protected void work(Ensemble ensemble) throws Exception {
		int[] guard = ExecutionGuard.flags();
		try {
			// The ensemble is kept before any work is done, so outputValid and output report it
			// even if the processing below fails.
			this.currentEnsemble = ensemble;
			
			// The fields are read into the store first, and the values are then read back by the
			// same keys. Without an editor, the defaults given here apply.
			this.getParametersFromWidget();
			this.startValue = this.parameters.double_get(lookupStrings[35], 100.0);
			this.endValue = this.parameters.double_get(lookupStrings[24], 400.0);
			this.sampleSpan = this.parameters.double_get(lookupStrings[10], 3000.0);
			this.spanOffset = this.parameters.double_get(lookupStrings[45], 1500.0);
			
			this.firstDistance = this.parameters.double_get(lookupStrings[29], 3000.0);
			this.secondDistance = this.parameters.double_get(lookupStrings[51], 5000.0);
			this.firstWidth     = this.parameters.double_get(lookupStrings[41], 500.0);
			this.thirdDistance  = this.parameters.double_get(lookupStrings[27], 7000.0);
			this.secondWidth    = this.parameters.double_get(lookupStrings[42], 500.0);
			this.fourthDistance = this.parameters.double_get(lookupStrings[6], 10000.0);
			
			double sampleInterval = 4.0;
			// The sample interval is fixed at 4 and the count is rounded to the nearest integer.
			// The default span of 3000 gives 3000/4 + 0.5 = 750.5, which truncates to 750 samples.
			int sampleCount = (int) (sampleSpan / sampleInterval + 0.5);
			
			// One buffer is shared by every trace in the ensemble.
			float[] dataSamples = new float[sampleCount];
			
			int gsx_Index = ensemble.dictionary().getEntryIndex(lookupStrings[1], lookupStrings[33]);
			int gsy_Index = ensemble.dictionary().getEntryIndex(lookupStrings[48], lookupStrings[46]);
			int gsoff_Index = ensemble.dictionary().getEntryIndex(lookupStrings[48], lookupStrings[11]);
			int grx_Index = ensemble.dictionary().getEntryIndex(lookupStrings[34], lookupStrings[23]);
			int gry_Index = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[40]);
			int groff_Index = ensemble.dictionary().getEntryIndex(lookupStrings[12], lookupStrings[4]);
			
			double rx, ry, gx, gy;
			double sourceOffset, groupOffset;
			for (int e = 0; e < ensemble.traceCount(); e++) {
				EnsembleTrace inputTrace = ensemble.trace(e);
				
				// If the guard array is null, work stops without changing success or errorMessage.
				// Traces not yet reached keep their original data.
				if (guard == null) return;
				
				// clear temp storage:
				for (int i = 0; i < dataSamples.length; i++) dataSamples[i] = 0.0F;
				
				// Read source and receiver coordinates:
				gx = inputTrace.header().getDouble(gsx_Index);
				gy = inputTrace.header().getDouble(gsy_Index);
				rx = inputTrace.header().getDouble(grx_Index);
				ry = inputTrace.header().getDouble(gry_Index);
				
				// horizontal distance:
				double xDif = (rx - gx);
				double yDif = (ry - gy);
				// This is the straight-line distance in the x–y plane. A source at (0,0) and a
				// receiver at (900,1200) give 1500.
				double dif = Math.sqrt(xDif * xDif + yDif * yDif);
				
				// computeStartOffset ignores the coordinates and returns startValue. Source and
				// group therefore get the same offset, for example 100 each.
				sourceOffset = this.computeStartOffset(gx, gy);
				groupOffset  = this.computeStartOffset(rx, ry);
				
				// The header values are shifted by 5000, so a startValue of 100 is written as 5100
				// in both offset fields.
				inputTrace.header().putDouble(gsoff_Index, 5000.0 + sourceOffset);
				inputTrace.header().putDouble(groff_Index, 5000.0 + groupOffset);
				
				// Add in the direct wave:
				//   (data buffer, sample interval, time coord, amplitude):
				this.addDecayingWave(dataSamples, (float) sampleInterval, (float) (1000.0 * dif / this.firstDistance), 100.0F);
				
				// Add the reflections from the deeper layers:
				double w = this.computeSecondTerm(sourceOffset), w2 = this.computeSecondTerm(groupOffset);
				this.addDecayingWave(dataSamples, (float) sampleInterval, (float) (w + w2 + 1000.0 * dif / this.secondDistance), 100.0F);
				
				w = this.computeThirdTerm(sourceOffset); w2 = this.computeThirdTerm(groupOffset);
				this.addDecayingWave(dataSamples, (float) sampleInterval, (float) (w + w2 + 1000.0 * dif / this.thirdDistance), 100.0F);
				
				w = this.computeFourthTerm(sourceOffset); w2 = this.computeFourthTerm(groupOffset);
				this.addDecayingWave(dataSamples, (float) sampleInterval, (float) (w + w2 + 1000.0 * dif / this.fourthDistance), 100.0F);
				
				// Store the synthetic samples in the trace:
				inputTrace.data().insertArray(dataSamples, dataSamples.length);
				// Ensure coordinates indicate correct position on bottom of window
				inputTrace.data().setFirstSampleCoord(0.0F);
				inputTrace.data().setSampleInterval((float) sampleInterval);
				
			}
			
		} catch (Exception err) {
			ExceptionMonitor.add(err);
			// Failure is reported through success and errorMessage instead of being thrown. Traces
			// already written keep their new samples.
			this.success = false;
			this.errorMessage = err.getMessage();
		}
	}
	
	// Samples, sample interval, time of reflection, strength of reflection
	// Adds a damped cosine wavelet centred at the given time
	protected void addDecayingWave(float[] samples, float sampleInterval, float depth, float amplitude) {
		int[] guard = ExecutionGuard.flags();
		try {
			float distance; float wave;
			for (int i = 0; i < samples.length; i++) {
				// The 0.001 factor rescales the gap between the sample time and the arrival time.
				// At the arrival sample the distance is 0, so the wave is 1 and the full amplitude
				// of 100 is added.
				distance = (float) Math.abs(0.001 * (depth - i * sampleInterval));
				// Three samples (12 units) after the peak, distance is 0.012. The exponential is
				// then e^-1 ≈ 0.368 and the cosine of 1.714 is about -0.143, so about -5.3 is
				// added. Farther samples add almost nothing.
				wave = (float) (Math.cos(distance / .007f) * Math.exp(0.0 - distance / .012f));
				samples[i] += amplitude * wave;
				// The guard is checked after each sample, so a null guard leaves the buffer partly
				// filled.
				if (guard == null) return;
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	// Traveltime terms for increasing reflector depth:
	protected double computeStartOffset(double x, double y) {
		try {

			// Just the start offset for simplicity in the earth model
			return this.startValue;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 20.0 * 20.0;
		}
	}
	protected double computeWeightedSum(double half_offset) {
		try {

			return 1000.0*(half_offset / this.firstDistance + this.firstWidth/this.secondDistance + this.secondWidth/this.thirdDistance);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 0.0;
		}
	}
	protected double computeSecondTerm(double half_offset) {
		try {
			// The term is 1000 × half_offset × sqrt(v2² − v1²) / (v2 × v1). With 3000 and 5000 the
			// root is 4000, so an offset of 100 gives 100000 × 4000 / 15000000 ≈ 26.67. If
			// secondDistance is smaller than firstDistance, Math.sqrt returns NaN, which throws
			// nothing, so the catch does not apply.
			return 1e3 * half_offset*Math.sqrt(this.secondDistance * this.secondDistance - this.firstDistance*this.firstDistance)/(this.secondDistance * this.firstDistance);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 20.0;
		}
	}
	protected double computeThirdTerm(double half_offset) {
		try {
			// Part a is the offset term with firstDistance against thirdDistance; with 3000 and
			// 7000 it is about 0.301 × half_offset.
			double a = 1e3 * half_offset * Math.sqrt(this.thirdDistance * this.thirdDistance - this.firstDistance*this.firstDistance)/(this.thirdDistance * this.firstDistance);
			// Part b uses firstWidth in place of the offset, matched against secondDistance. Width
			// 500 with 5000 and 7000 gives about 70.0.
			double b = 1e3 * this.firstWidth * Math.sqrt(this.thirdDistance * this.thirdDistance - this.secondDistance*this.secondDistance)/(this.thirdDistance * this.secondDistance);
			return a + b;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 20.0;
		}
	}
	protected double computeFourthTerm(double half_offset) {
		try {
			double a = 1e3 * half_offset * Math.sqrt(this.fourthDistance * this.fourthDistance - this.firstDistance*this.firstDistance)/(this.fourthDistance * this.firstDistance);
			double b = 1e3 * this.firstWidth * Math.sqrt(this.fourthDistance * this.fourthDistance - this.secondDistance*this.secondDistance)/(this.fourthDistance * this.secondDistance);
			// Part c brings in secondWidth against thirdDistance. Each layer above the fourth adds
			// one part, using the same pattern as computeThirdTerm.
			double c = 1e3 * this.secondWidth * Math.sqrt(this.fourthDistance * this.fourthDistance - this.thirdDistance*this.thirdDistance) / (this.fourthDistance * this.thirdDistance);
			return a + b + c;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return 20.0;
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		try {
			// Parameters are refreshed before the broadcast, so listeners see the values just
			// typed.
			this.getParametersFromWidget();
			
			this.broadcast(this, lookupStrings[44]);
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	public void reloadEditorWidgetFromParams() {}

	//=========================Accessor Methods==============
	public int outputCount()			{return 1;}
	public boolean outputValid(int n) throws Exception {
		try {
			// Only output 0 exists, and it is valid only after work has stored an ensemble.
			if (n != 0) return false;
			return this.currentEnsemble != null;
		} catch (Exception e) {
			throw e;
		}
	}
	public String outputName(int n) throws Exception {
		try {
			if (n == 0) return lookupStrings[43];
		} catch (Exception e) {
			throw e;
		}
		// Any index other than 0 gets the second name instead of null.
		return lookupStrings[3];
	}	
	@Override
	public Ensemble output(int n) throws Exception {
		try {
			// The same ensemble object that work modified is returned here.
			if (n == 0) return this.currentEnsemble;
		} catch (Exception e) {
			throw e;
		}
		return null;
	}
}
