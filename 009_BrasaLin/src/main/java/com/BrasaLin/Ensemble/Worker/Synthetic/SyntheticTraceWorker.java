/*
 * Builds synthetic traces: for each trace of an input ensemble it reads two positions from the
 * header, takes their straight-line separation, and fills the trace with four summed
 * decaying-cosine pulses whose times come from that separation, four rate parameters and per-phase
 * cross terms. Parameters pass from the editor text fields through getParametersFromWidget into
 * topStatusPanel, and work reads them back from topStatusPanel before building traces. The last
 * ensemble given to work is kept in currentEnsemble and served as the single output, while
 * nextEnsemble yields nothing. editorWidget has to run first, because getParametersFromWidget does
 * nothing while editorLayout is null.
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

/**
 * Listens to its own text fields, so pressing Enter in any of them re-reads the parameters and
 * broadcasts a change.
 */
public class SyntheticTraceWorker extends EnsembleWorker_Base implements ActionListener {

	//	The current ensemble
	protected Ensemble				currentEnsemble		= null;
	//	Our buffer ensemble
	protected Ensemble				ensembleBuffer		= new Ensemble();

	//	The editor widget for the base parameters
	// ---------------------------------------------

	protected LinearLayoutWidget	editorLayout		= null;
	/**
	 * Created lazily by editorWidget, so these are null until the editor has been built.
	 */
	protected JTextField			minDistanceField;
	protected JTextField			maxDistanceField;
	protected JTextField			firstFrequencyField;
	protected JTextField			firstWeightField;
	protected JTextField			secondFrequencyField;
	protected JTextField			secondWeightField;
	protected JTextField			thirdFrequencyField;
	protected JTextField			fourthFrequencyField;
	protected JTextField			recordLengthField;
	protected JTextField			shiftLengthField;

	//	The base parameters
	// ----------------------
	protected double				minDistance, maxDistance;
	/**
	 * Working copies of the parameters, written both by getParametersFromWidget and again by work
	 * from topStatusPanel; the compute methods read them directly.
	 */
	protected double				firstFrequency, firstWeight;
	protected double				secondFrequency, secondWeight;
	protected double				thirdFrequency;
	protected double				fourthFrequency;
	protected double				recordLength, shiftLength;

	// ====================== Constructor =========================

	public SyntheticTraceWorker() {
		// Assigns base-class fields from the string table; any exception is recorded in
		// ExceptionMonitor rather than thrown from the constructor.
		try {
			pickY = encodedStrings[36];
			EchoPanel = encodedStrings[20];
			pickX = encodedStrings[35];
			resetButton = false;
			velocityField = false;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// ====================== uniqueID =========================

	@Override
	public String uniqueID() {
		return encodedStrings[23];
	}

	// ====================== hasMoreEnsembles =========================

	@Override
	public boolean hasMoreEnsembles() {
		// The worker never produces ensembles by itself; its only output is the ensemble last
		// handed to work.
		return false;
	}

	// ====================== percentDone =========================

	@Override
	public double percentDone() {
		return 0.0;
	}

	// ====================== nextEnsemble =========================

	@Override
	public Ensemble nextEnsemble() {
		return null;
	}

	// =============================== getParametersFromWidget ================================

	@Override
	public void getParametersFromWidget() {
		try {
			// Without the editor the field references are null, so the method leaves every
			// parameter unchanged.
			if (editorLayout == null) return;
			// get the base parameters
			// ---------------------------
			minDistance = Tools_Widget.extractDouble(minDistanceField, 100.0, 10.0, 500.0);
			// The values passed for maxDistance depend on minDistance, so minDistance must be
			// extracted first; for example, with minDistance 100 they are 200, 110 and 1100.
			maxDistance = Tools_Widget.extractDouble(maxDistanceField, minDistance + 100.0, minDistance + 10.0, minDistance + 1000.0);
			topStatusPanel.double_put(encodedStrings[46], minDistance);
			topStatusPanel.double_put(encodedStrings[19], maxDistance);
			firstFrequency = Tools_Widget.extractDouble(firstFrequencyField, 3000.0, 1000.0, 5000.0);
			topStatusPanel.double_put(encodedStrings[41], firstFrequency);
			// Each later frequency is extracted relative to the one before it (first, second,
			// third, fourth), so these calls must stay in this order.
			secondFrequency = Tools_Widget.extractDouble(secondFrequencyField, firstFrequency + 2000.0, firstFrequency + 500.0, firstFrequency + 5000.0);
			firstWeight = Tools_Widget.extractDouble(firstWeightField, 200.0, 100.0, 3000.0);
			topStatusPanel.double_put(encodedStrings[49], secondFrequency);
			topStatusPanel.double_put(encodedStrings[14], firstWeight);
			thirdFrequency = Tools_Widget.extractDouble(thirdFrequencyField, secondFrequency + 2000.0, secondFrequency + 500.0, secondFrequency + 5000.0);
			secondWeight = Tools_Widget.extractDouble(secondWeightField, 200.0, 100.0, 3000.0);
			topStatusPanel.double_put(encodedStrings[32], thirdFrequency);
			topStatusPanel.double_put(encodedStrings[34], secondWeight);
			fourthFrequency = Tools_Widget.extractDouble(fourthFrequencyField, thirdFrequency + 2000.0, thirdFrequency + 500.0, thirdFrequency + 5000.0);
			topStatusPanel.double_put(encodedStrings[51], fourthFrequency);
			shiftLength = Tools_Widget.extractDouble(shiftLengthField, 1000.0, 300.0, 2000.0);
			recordLength = Tools_Widget.extractDouble(recordLengthField, 3000.0, 2000.0, 5000.0);
			topStatusPanel.double_put(encodedStrings[3], shiftLength);
			topStatusPanel.double_put(encodedStrings[0], recordLength);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// ====================== hasEditorWidget =========================

	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	// ====================== editorWidget =========================

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (editorLayout == null) {
				// Built only once; later calls return the same layout and its existing fields.
				editorLayout = LinearLayoutWidget.vert(3, null);
				// base parameters
				// --------------------
				minDistanceField = new JTextField(encodedStrings[31]);
				maxDistanceField = new JTextField(encodedStrings[13]);
				firstFrequencyField = new JTextField(encodedStrings[40]);
				firstWeightField = new JTextField(encodedStrings[2]);
				secondFrequencyField = new JTextField(encodedStrings[38]);
				secondWeightField = new JTextField(encodedStrings[52]);
				thirdFrequencyField = new JTextField(encodedStrings[16]);
				fourthFrequencyField = new JTextField(encodedStrings[16]);
				recordLengthField = new JTextField(encodedStrings[16]);
				shiftLengthField = new JTextField(encodedStrings[16]);
				minDistanceField.addActionListener(this);
				maxDistanceField.addActionListener(this);
				firstFrequencyField.addActionListener(this);
				firstWeightField.addActionListener(this);
				secondFrequencyField.addActionListener(this);
				secondWeightField.addActionListener(this);
				thirdFrequencyField.addActionListener(this);
				fourthFrequencyField.addActionListener(this);
				recordLengthField.addActionListener(this);
				shiftLengthField.addActionListener(this);
				// initialize the base editor fields
				// ----------------------------------
				topStatusPanel.double_get(minDistanceField, encodedStrings[46], 100.0);
				topStatusPanel.double_get(maxDistanceField, encodedStrings[19], 400.0);
				topStatusPanel.double_get(recordLengthField, encodedStrings[0], 3000.0);
				topStatusPanel.double_get(shiftLengthField, encodedStrings[3], 1500.0);
				topStatusPanel.double_get(firstFrequencyField, encodedStrings[41], 3000.0);
				topStatusPanel.double_get(secondFrequencyField, encodedStrings[49], 5000.0);
				topStatusPanel.double_get(firstWeightField, encodedStrings[14], 500.0);
				topStatusPanel.double_get(thirdFrequencyField, encodedStrings[32], 7000.0);
				topStatusPanel.double_get(secondWeightField, encodedStrings[34], 500.0);
				topStatusPanel.double_get(fourthFrequencyField, encodedStrings[51], 10000.0);
				// build the base editor layout
				// -------------------------------
				GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3, 0);
				int row = 0;
				grid.addSimple(row++, new JLabel(encodedStrings[7]), minDistanceField);
				grid.addSimple(row++, new JLabel(encodedStrings[28]), maxDistanceField);
				grid.addSimple(row++, new JLabel(encodedStrings[42]), firstFrequencyField);
				grid.addSimple(row++, new JLabel(encodedStrings[9]), firstWeightField);
				grid.addSimple(row++, new JLabel(encodedStrings[26]), secondFrequencyField);
				grid.addSimple(row++, new JLabel(encodedStrings[8]), secondWeightField);
				grid.addSimple(row++, new JLabel(encodedStrings[1]), thirdFrequencyField);
				grid.addSimple(row++, new JLabel(encodedStrings[33]), fourthFrequencyField);
				grid.addSimple(row++, new JLabel(encodedStrings[12]), recordLengthField);
				grid.addSimple(row++, new JLabel(encodedStrings[53]), shiftLengthField);
				editorLayout.addStretch(10);
				// Runs after editorLayout is assigned, so the early return does not fire and the
				// loaded field values are pushed back into the member fields and topStatusPanel.
				getParametersFromWidget();
			}
			return editorLayout;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			// Rethrown after recording, so the caller still sees the failure.
			throw e;
		}
	}

	// ================================= work ======================================
	protected void work(Ensemble inputEnsemble) throws Exception {
		try {
			// Saved first so that output(0) returns this ensemble even if trace generation fails
			// partway through.
			currentEnsemble = inputEnsemble;
			EnsembleTrace trace;
			// get parameters
			// -----------------
			getParametersFromWidget();
			// After the widget values have been stored, the parameters are read again from
			// topStatusPanel with fixed defaults, and these values are the ones the traces use.
			minDistance = topStatusPanel.double_get(encodedStrings[29], 100.0);
			maxDistance = topStatusPanel.double_get(encodedStrings[21], 400.0);
			recordLength = topStatusPanel.double_get(encodedStrings[17], 3000.0);
			shiftLength = topStatusPanel.double_get(encodedStrings[43], 1500.0);
			firstFrequency = topStatusPanel.double_get(encodedStrings[4], 3000.0);
			secondFrequency = topStatusPanel.double_get(encodedStrings[10], 5000.0);
			firstWeight = topStatusPanel.double_get(encodedStrings[37], 500.0);
			thirdFrequency = topStatusPanel.double_get(encodedStrings[18], 7000.0);
			secondWeight = topStatusPanel.double_get(encodedStrings[44], 500.0);
			fourthFrequency = topStatusPanel.double_get(encodedStrings[30], 10000.0);
			// build the trace calculation arrays
			// ---------------------------------------
			double sampleInterval = 4.0;
			// Rounds to the nearest sample count; with the default record length of 3000 and an
			// interval of 4 this gives (int)(0.5 + 750) = 750 samples.
			int sampleCount = (int)(0.5 + recordLength / sampleInterval);
			// One buffer is reused for every trace and cleared at the start of each pass.
			float[] retrieved = new float[sampleCount];
			// get header keys
			// ------------------
			int xKey1 = inputEnsemble.dictionary().getEntryIndex(encodedStrings[45], encodedStrings[5]);
			int yKey1 = inputEnsemble.dictionary().getEntryIndex(encodedStrings[22], encodedStrings[6]);
			int minDistanceKey = inputEnsemble.dictionary().getEntryIndex(encodedStrings[22], encodedStrings[27]);
			int xKey2 = inputEnsemble.dictionary().getEntryIndex(encodedStrings[47], encodedStrings[48]);
			int yKey2 = inputEnsemble.dictionary().getEntryIndex(encodedStrings[24], encodedStrings[25]);
			int secondMinDistanceKey = inputEnsemble.dictionary().getEntryIndex(encodedStrings[24], encodedStrings[39]);
			// go through each trace
			// --------------------------
			for (int t = 0; t < inputEnsemble.traceCount(); t++) {
				trace = inputEnsemble.trace(t);
				// initialize the trace data to 0
				// --------------------------------
				int s;
				// The clearing is needed because addPulse adds with +=, so pulses from the
				// previous trace would otherwise remain in the buffer.
				for (s = 0; s < retrieved.length; s++) {
					retrieved[s] = 0.0F;
				}
				// get distance between the two positions
				// ----------------------------------
				double x1 = trace.header().getDouble(xKey1);
				double y1 = trace.header().getDouble(yKey1);
				double x2 = trace.header().getDouble(xKey2);
				double y2 = trace.header().getDouble(yKey2);
				double distanceX = x2 - x1;
				double distanceY = y2 - y1;
				// Euclidean separation of the two header positions; for example, (0,0) and
				// (600,800) give 1000.
				double distance = Math.sqrt(distanceX * distanceX + distanceY * distanceY);
				// get the two minimum distances
				// ------------------------------------
				double minDistance1 = computeTimeShift(x1, y1);
				double minDistance2 = computeTimeShift(x2, y2);
				// Both header values are offset by 5000. Because computeTimeShift returns
				// minDistance, both entries hold 5000 + minDistance.
				trace.header().putDouble(minDistanceKey, 5000.0 + minDistance1);
				trace.header().putDouble(secondMinDistanceKey, 5000.0 + minDistance2);
				// add pulse for phase one arrival
				// ----------------------------------
				double time = 1000.0 * distance / firstFrequency;
				float pulseCenterTime = (float)time;
				float pulseAmplitude = 100.0F;
				addPulse(retrieved, (float)sampleInterval, pulseCenterTime, pulseAmplitude);
				// add pulse for phase two arrival
				// ----------------------------------
				double crossTerm1 = computeCrossTermA(minDistance1);
				double crossTerm2 = computeCrossTermA(minDistance2);
				// With hst 100, firstFrequency 3000 and secondFrequency 5000, each cross term is
				// 100·1000·4000/(5000·3000) ≈ 26.7, so the two ends add about 53.3 to the 200 from
				// the separation term.
				time = crossTerm1 + crossTerm2 + 1000.0 * distance / secondFrequency;
				pulseCenterTime = (float)time;
				addPulse(retrieved, (float)sampleInterval, pulseCenterTime, pulseAmplitude);
				// add pulse for phase three arrival
				// ----------------------------------
				crossTerm1 = computeCrossTermB(minDistance1);
				crossTerm2 = computeCrossTermB(minDistance2);
				time = crossTerm1 + crossTerm2 + 1000.0 * distance / thirdFrequency;
				pulseCenterTime = (float)time;
				addPulse(retrieved, (float)sampleInterval, pulseCenterTime, pulseAmplitude);
				// add pulse for phase four arrival
				// ----------------------------------
				crossTerm1 = computeCrossTermC(minDistance1);
				crossTerm2 = computeCrossTermC(minDistance2);
				time = crossTerm1 + crossTerm2 + 1000.0 * distance / fourthFrequency;
				pulseCenterTime = (float)time;
				addPulse(retrieved, (float)sampleInterval, pulseCenterTime, pulseAmplitude);
				// set the trace data
				// -----------------------
				trace.data().insertArray(retrieved, retrieved.length);
				trace.data().setFirstSampleCoord(0.0F);
				trace.data().setSampleInterval((float)sampleInterval);
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
			// Failures are reported through notError and errorText rather than thrown, even though
			// the method declares throws.
			notError = false;
			errorText = e.getMessage();
		}
	}

	// ================================= addPulse ====================================
	protected void addPulse(float[] data, float sampleInterval, float centerTime, float maxAmplitude) {
		try {
			for (int t = 0; t < data.length; t++) {
				// Distance from the pulse centre to sample t, converted by 0.001. For example,
				// centre 333.3 and sample 80 (time 320) give 0.0133.
				float relativeSeconds = (float)Math.abs(0.001 * (centerTime - t * sampleInterval));
				// At the centre this is cos(0)·exp(0) = 1, so the sample gets exactly
				// maxAmplitude. The exponential falls to about 0.37 of that at 0.012 away, while
				// the cosine oscillates about every 0.044.
				float pulseValue = (float)(Math.cos(relativeSeconds / 0.007F) * Math.exp(0.0 - relativeSeconds / 0.012F));
				float value = maxAmplitude * pulseValue;
				data[t] += value;
			}
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	// ================================= computeTimeShift ====================================
	protected double computeTimeShift(double x, double y) {
		try {
			// Ignores x and y and returns the current minDistance, so every trace gets the same
			// value at both ends.
			return minDistance;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 400.0;
	}

	// ================================= computeDispersion ====================================
	protected double computeDispersion(double distance) {
		try {
			return 1000.0 * (distance / firstFrequency + firstWeight / secondFrequency + secondWeight / thirdFrequency);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 0.0;
	}

	// ================================= computeCrossTermA ====================================
	protected double computeCrossTermA(double hst) {
		try {
			// Needs secondFrequency ≥ firstFrequency. Otherwise Math.sqrt returns NaN without
			// throwing, the catch is never reached, and the NaN time makes addPulse add NaN to
			// every sample.
			return hst * 1000.0 * Math.sqrt(secondFrequency * secondFrequency - firstFrequency * firstFrequency) / (secondFrequency * firstFrequency);
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 20.0;
	}

	// ================================= computeCrossTermB ====================================
	protected double computeCrossTermB(double hst) {
		try {
			// Sums one term for hst between the first and third rates and one for firstWeight
			// between the second and third, following the same pattern as computeCrossTermA.
			double term1 = hst * 1000.0 * Math.sqrt(thirdFrequency * thirdFrequency - firstFrequency * firstFrequency) / (thirdFrequency * firstFrequency);
			double term2 = firstWeight * 1000.0 * Math.sqrt(thirdFrequency * thirdFrequency - secondFrequency * secondFrequency) / (thirdFrequency * secondFrequency);
			return term1 + term2;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 20.0;
	}

	// ================================= computeCrossTermC ====================================
	protected double computeCrossTermC(double hst) {
		try {
			// Extends the pattern to three terms ending at the fourth rate, using hst, firstWeight
			// and secondWeight; the same increasing-frequency condition applies to each square
			// root.
			double term1 = hst * 1000.0 * Math.sqrt(fourthFrequency * fourthFrequency - firstFrequency * firstFrequency) / (fourthFrequency * firstFrequency);
			double term2 = firstWeight * 1000.0 * Math.sqrt(fourthFrequency * fourthFrequency - secondFrequency * secondFrequency) / (fourthFrequency * secondFrequency);
			double term3 = secondWeight * 1000.0 * Math.sqrt(fourthFrequency * fourthFrequency - thirdFrequency * thirdFrequency) / (fourthFrequency * thirdFrequency);

			return term1 + term2 + term3;
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return 20.0;
	}

	// ====================== actionPerformed =========================

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Refreshes the parameters before broadcasting, so listeners see the values just
			// typed.
			getParametersFromWidget();
			broadcast(this, encodedStrings[15]);
		}
		catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// ====================== outputCount =========================

	public int outputCount() {
		return 1;
	}

	// ====================== outputValid =========================

	public boolean outputValid(int i) throws Exception {
		try {
			// True only for index 0, and only after work has set currentEnsemble.
			if (i != 0) return false;
			if (currentEnsemble == null) return false;
			return true;
		}
		catch (Exception e) {
			throw e;
		}
	}

	// ====================== outputName =========================

	public String outputName(int i) throws Exception {
		try {
			// Index 0 has its own name; every other index falls through to a second fixed name.
			if (i == 0) return encodedStrings[50];
		}
		catch (Exception e) {
			throw e;
		}
		return encodedStrings[11];
	}

	// ====================== output =========================

	@Override
	public Ensemble output(int i) throws Exception {
		try {
			// Any index other than 0 returns null, and index 0 returns null until work has run.
			if (i == 0) return currentEnsemble;
		}
		catch (Exception e) {
			throw e;
		}
		return null;
	}

	// ====================== reloadEditorWidgetFromParams =========================

	public void reloadEditorWidgetFromParams() {}

	// -------- String table; each entry is stored XOR-encoded per character in two packed tables

	private static final String[] encodedStrings;

	static {
		String[] strings = new String[54];
		int i = 0;
		String text = "";
		int n = text.length();
		char c = (char)7;
		int j = -1;
		int xorKey = 70;
		boolean secondTable = false;
		while (true) {
			j++;
			char[] value = text.substring(j, j + c).toCharArray();
			for (int k = 0; value.length > k; k++) {
				int mask;
				switch (k % 7) {
					case 0: mask = 95; break;
					case 1: mask = 97; break;
					case 2: mask = 47; break;
					case 3: mask = 46; break;
					case 4: mask = 70; break;
					case 5: mask = 48; break;
					default: mask = 73;
				}
				value[k] = (char)(value[k] ^ (xorKey ^ mask));
			}
			strings[i++] = new String(value).intern();
			j += c;
			if (j < n) {
				c = text.charAt(j);
			} else if (!secondTable) {
				// switch over to the second table
				text = "";
				n = text.length();
				c = (char)4;
				j = -1;
				xorKey = 7;
				secondTable = true;
			} else {
				break;
			}
		}
		encodedStrings = strings;
	}
}
