/*
 * Builds a synthetic trace for each trace of an ensemble. The source and receiver x and y are read
 * from header entries, their straight-line separation is computed, and four damped cosine wavelets
 * are summed at computed times into a zeroed buffer that replaces the trace samples. Ten numeric
 * parameters come from text fields in an editor grid that is built only once.
 * getParametersFromWidget stores them in the parameter tree, and work reads them back from the
 * tree with its own defaults. Names, labels, parameter keys and header keys all come from a static
 * table that decode fills when the class loads.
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

//=================================================================================================
/**
 * Generates synthetic traces for the traces of an ensemble. For each trace a direct arrival and three
 * delayed arrivals are added as damped cosine wavelets. Their times are computed from the distance
 * between the source and receiver positions read from the trace headers and from the layer parameters
 * entered in the editor widget.
 *<p>
 * Output Traces: the input ensemble with the generated samples.
 *<p>
 * Trace Header Keys: two header values are written for the source and the receiver.
 */
//=================================================================================================

@SuppressWarnings("unused")
public class SyntheticTraceWorker2 extends EnsembleWorker_Base implements ActionListener {

    //=============================================================================================
    // Instance Variables
    //=============================================================================================
    
    protected Ensemble currentEnsemble = null;
    protected Ensemble spareEnsemble = new Ensemble();
    protected LinearLayoutWidget editorLayout = null;
    
    /**
     * These stay null until editorWidget builds the grid, which is why getParametersFromWidget
     * does nothing while editorLayout is null.
     */
    protected JTextField startOffsetField;
    protected JTextField endOffsetField;
    protected JTextField spacingField;
    protected JTextField shortGapField;
    protected JTextField midDistanceField;
    protected JTextField shortGap2Field;
    protected JTextField distanceField;
    protected JTextField farDistanceField;
    protected JTextField windowLengthField;
    protected JTextField stepSizeField;

    /**
     * Cached parameter values. getParametersFromWidget writes them and work overwrites them, and
     * the compute methods read them, so they must be set before any wavelet times are computed.
     */
    protected double startOffset;
    protected double endOffset;
    protected double spacing;
    protected double shortGap;
    protected double midDistance;
    
    protected double shortGap2;
    protected double distance;
    protected double farDistance;
    protected double windowLength;
    protected double stepSize;

    //=============================================================================================
    // Public Methods
    //=============================================================================================
    
    //---------------------------------------------------------------------------------------------
    //                          constructor
    //---------------------------------------------------------------------------------------------

    public SyntheticTraceWorker2()
    {
	// Sets the worker's identity from the table and starts it disabled and hidden. Exceptions are
	// only logged, so construction never throws.
	try {
	    name = s(0);
	    description = s(42);
	    key = s(2);
	    enabled = false;
	    visible = false;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
    }
    
    //---------------------------------------------------------------------------------------------
    // Identification of this worker. It never produces further ensembles on its own.
    //---------------------------------------------------------------------------------------------

    public String uniqueID() { return s(7); }
    /**
     * The worker only transforms the ensemble given to work, so it never reports pending
     * ensembles, and nextEnsemble always returns null.
     */
    public boolean hasMoreEnsembles() { return false; }

    //---------------------------------------------------------------------------------------------
    // Percent done is not tracked.
    //---------------------------------------------------------------------------------------------

    public double percentDone() { return 0.0; }

    //---------------------------------------------------------------------------------------------
    // No ensembles are produced here; the output is the ensemble passed to work.
    //---------------------------------------------------------------------------------------------

    public Ensemble nextEnsemble()
    {
	return null;
    }

    //---------------------------------------------------------------------------------------------
    // Set the parameters of this object from the current state of the widget and save them in the
    // parameter tree.
    //---------------------------------------------------------------------------------------------

    public void getParametersFromWidget()
    {
	try {
	    // Without this check extractDouble would be handed fields that editorWidget has not
	    // created yet.
	    if(editorLayout == null) return;

	    // Each call passes three numbers after the field, and later calls build theirs from
	    // earlier results, so the order matters. With startOffset 100, endOffset gets 200, 110 and
	    // 1100.
	    startOffset = Tools_Widget.extractDouble(startOffsetField, 100, 10, 500);
	    endOffset = Tools_Widget.extractDouble(endOffsetField, startOffset + 100, startOffset + 10, startOffset + 1000);
	    parameters.double_put(s(25), startOffset);
	    parameters.double_put(s(11), endOffset);

	    spacing = Tools_Widget.extractDouble(spacingField, 3000, 1000, 5000);
	    parameters.double_put(s(12), spacing);

	    // The numbers here chain from spacing, then midDistance, then distance. Each lower number
	    // is the previous value plus 500, which is the ordering the square roots in the multiple
	    // methods need. For example, spacing 3000 gives 5000, 3500 and 8000 for midDistance.
	    midDistance = Tools_Widget.extractDouble(midDistanceField, spacing + 2000, spacing + 500, spacing + 5000);
	    shortGap = Tools_Widget.extractDouble(shortGapField, 200, 100, 3000);
	    parameters.double_put(s(1), midDistance);
	    parameters.double_put(s(3), shortGap);
	
	    distance = Tools_Widget.extractDouble(distanceField, midDistance + 2000, midDistance + 500, midDistance + 5000);
	    shortGap2 = Tools_Widget.extractDouble(shortGap2Field, 200, 100, 3000);
	    parameters.double_put(s(43), distance);
	    parameters.double_put(s(22), shortGap2);

	    farDistance = Tools_Widget.extractDouble(farDistanceField, distance + 2000, distance + 500, distance + 5000);
	    parameters.double_put(s(33), farDistance);

	    // stepSize is read and stored, but the wavelet times in work do not depend on it.
	    stepSize = Tools_Widget.extractDouble(stepSizeField, 1000, 300, 2000);
	    windowLength = Tools_Widget.extractDouble(windowLengthField, 3000, 2000, 5000);

	    parameters.double_put(s(29), stepSize);
	    parameters.double_put(s(18), windowLength);

	    return;
	}
	catch(Exception e) {
	    // A failure part way through leaves the values and keys set before it unchanged.
	    ExceptionMonitor.add(e);
	}
    }
	
    //---------------------------------------------------------------------------------------------
    // True if I have a user interface widget.
    //---------------------------------------------------------------------------------------------
    
    public boolean hasEditorWidget() { return true; }

    //---------------------------------------------------------------------------------------------
    // Return the widget for editing parameters of this worker. If the widget does not yet exist,
    // it is created at this time. The returned widget cannot be null.
    //---------------------------------------------------------------------------------------------

    public JComponent editorWidget() throws Exception
    {
	try {
	    // The grid is built on the first call only, and every later call returns the same
	    // instance.
	    if(editorLayout == null) {

                //----------------------------------------------------------------------------------
		// Create the widget for the first time. Later calls reuse it.
                //----------------------------------------------------------------------------------

		editorLayout = LinearLayoutWidget.vert(3,null);

		// The initial texts are table strings. The double_get calls below pass each field, its
		// parameter key and a default that matches the defaults used in work.
		startOffsetField = new JTextField(s(52));
		endOffsetField = new JTextField(s(17));
		spacingField = new JTextField(s(49));
		shortGapField = new JTextField(s(53));
		midDistanceField = new JTextField(s(38));
		
		shortGap2Field = new JTextField(s(31));
		distanceField = new JTextField(s(24));
		farDistanceField = new JTextField(s(24));
		windowLengthField = new JTextField(s(24));
		stepSizeField = new JTextField(s(24));

		// A JTextField fires an action when Enter is pressed, so every field edit reaches
		// actionPerformed.
		startOffsetField.addActionListener(this);
		endOffsetField.addActionListener(this);
		spacingField.addActionListener(this);
		shortGapField.addActionListener(this);
		midDistanceField.addActionListener(this);
		shortGap2Field.addActionListener(this);
		distanceField.addActionListener(this);
		farDistanceField.addActionListener(this);
		windowLengthField.addActionListener(this);
		stepSizeField.addActionListener(this);

		parameters.double_get(startOffsetField, s(25), 100);
		parameters.double_get(endOffsetField, s(11), 400);

		parameters.double_get(windowLengthField, s(18), 3000);
		parameters.double_get(stepSizeField, s(29), 1500);
		parameters.double_get(spacingField, s(12), 3000);
		parameters.double_get(midDistanceField, s(1), 5000);
		parameters.double_get(shortGapField, s(3), 500);

		parameters.double_get(distanceField, s(43), 7000);
		parameters.double_get(shortGap2Field, s(22), 500);
		parameters.double_get(farDistanceField, s(33), 10000);

		// row advances after each add, placing the ten label and field pairs in rows 0 to 9 in
		// this order.
		int row = 0;
		GridLayoutWidget grid = editorLayout.createGridLayoutWidget(3,0);
		grid.addSimple(row++,new JLabel(s(9)), startOffsetField);
		grid.addSimple(row++,new JLabel(s(14)), endOffsetField);
		grid.addSimple(row++,new JLabel(s(39)), spacingField);
		grid.addSimple(row++,new JLabel(s(35)), shortGapField);
		grid.addSimple(row++,new JLabel(s(50)), midDistanceField);

		grid.addSimple(row++,new JLabel(s(51)), shortGap2Field);
		grid.addSimple(row++,new JLabel(s(40)), distanceField);
		grid.addSimple(row++,new JLabel(s(47)), farDistanceField);
		grid.addSimple(row++,new JLabel(s(4)), windowLengthField);
		grid.addSimple(row++,new JLabel(s(46)), stepSizeField);

		editorLayout.addStretch(10);

		// Runs once the fields hold their values, so the cached values and the tree agree right
		// after the first build.
		getParametersFromWidget();
	    }
	    return editorLayout;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	    // Unlike the other methods, this one rethrows after logging, so the caller sees the
	    // failure.
	    throw e;
	}
    }

    //=============================================================================================
    // Protected Methods
    //=============================================================================================
    
    //---------------------------------------------------------------------------------------------
    // This handles the work of generating ensembles with synthetic traces.
    //---------------------------------------------------------------------------------------------

    protected void work(Ensemble ensemble) throws Exception
    {
	try {
	    // Stored before anything else, so output(0) returns this ensemble even if the later steps
	    // fail.
	    currentEnsemble = ensemble;
	    // Takes the widget values into the tree when the widget exists. Each value is then read
	    // from the tree, with the second argument as the default.
	    getParametersFromWidget();
	    startOffset = parameters.double_get(s(16), 100);
	    endOffset = parameters.double_get(s(13), 400);

	    windowLength = parameters.double_get(s(34), 3000);
	    stepSize = parameters.double_get(s(5), 1500);

	    spacing = parameters.double_get(s(28), 3000);
	    midDistance = parameters.double_get(s(36), 5000);
	    shortGap = parameters.double_get(s(20), 500);

	    distance = parameters.double_get(s(6), 7000);
	    shortGap2 = parameters.double_get(s(8), 500);
	    farDistance = parameters.double_get(s(32), 10000);

	    // The sample interval is fixed at 4 ms, whatever is in the trace.
	    double sampleInterval = 4;

	    // Rounds to the nearest sample count. A 3000 ms window gives 750 samples, 3002 ms gives
	    // 751, and 3001 ms gives 750.
	    int n = (int)(0.5 + windowLength/sampleInterval);
	    // One buffer is reused for every trace in the ensemble.
	    float[] spike = new float[n];

	    // Header entry indices are looked up once per ensemble, each by a pair of table strings,
	    // and then used for every trace.
	    int sxIndex = ensemble.dictionary().getEntryIndex(s(45), s(41));
	    int syIndex = ensemble.dictionary().getEntryIndex(s(44), s(27));
	    int so1Index = ensemble.dictionary().getEntryIndex(s(44), s(19));

	    int rxIndex = ensemble.dictionary().getEntryIndex(s(30), s(10));
	    int ryIndex = ensemble.dictionary().getEntryIndex(s(48), s(23));
	    int ro2Index = ensemble.dictionary().getEntryIndex(s(48), s(21));

	    for(int k = 0; k < ensemble.traceCount(); k++) {

		EnsembleTrace trace = ensemble.trace(k);

		// Must be cleared for each trace, because addDampedCosine adds into the buffer instead of
		// overwriting it.
		for(int i = 0; i < spike.length; i++) {
		    spike[i] = 0;
		}

		double s_x = trace.header().getDouble(sxIndex);
		double s_y = trace.header().getDouble(syIndex);
		double r_x = trace.header().getDouble(rxIndex);
		double r_y = trace.header().getDouble(ryIndex);

		double dx = r_x - s_x;
		double dy = r_y - s_y;

		// d is the straight-line distance, so a dx of 300 and a dy of 400 give 500.
		double d = Math.sqrt(dx*dx + dy*dy);

		// computeOffset ignores the position and returns startOffset, so o1 and o2 are always
		// equal here.
		double o1 = computeOffset(s_x, s_y);
		double o2 = computeOffset(r_x, r_y);

		// Store the source and receiver values, shifted by 5000, in the headers

		double ss = 5000;
		// With startOffset 100, both header entries receive 5100.
		trace.header().putDouble(so1Index, ss + o1);
		trace.header().putDouble(ro2Index, ss + o2);
		
		// Add in the direct arrival

		double t1 = 1000.0*d/spacing;
		// Times are in ms. With d 3000 and spacing 3000, the direct arrival falls at 1000 ms, and
		// every wavelet has amplitude 100.
		addDampedCosine(spike, (float)sampleInterval, (float)t1, 100);
		
		// Add in the first delayed arrival

		double m1 = computeFirstMultiple(o1);
		// With depth 100, spacing 3000 and midDistance 5000, each multiple is about 26.67 ms. With
		// d 3000, t2 is 26.67 + 26.67 + 600, about 653.3 ms.
		double m2 = computeFirstMultiple(o2);

		double t2 = m1 + m2 + 1000.0*d/midDistance;

		addDampedCosine(spike, (float)sampleInterval, (float)t2, 100);

		// Add in the second delayed arrival

		m1 = computeSecondMultiple(o1);
		m2 = computeSecondMultiple(o2);

		// With the default parameters and depth 100, each second multiple is about 100.1 ms, so t3
		// is about 200.2 ms plus 1000*d/distance.
		double t3 = m1 + m2 + 1000.0*d/distance;
		addDampedCosine(spike, (float)sampleInterval, (float)t3, 100);

		// Add in the third delayed arrival

		m1 = computeThirdMultiple(o1);
		m2 = computeThirdMultiple(o2);

		// With the default parameters and depth 100, each third multiple is about 169.4 ms, so t4
		// is about 338.8 ms plus 1000*d/farDistance.
		double t4 = m1 + m2 + 1000.0*d/farDistance;
		addDampedCosine(spike, (float)sampleInterval, (float)t4, 100);

		// Inserts all n samples, then sets time zero at the first sample and the spacing to the
		// same 4 ms used to place the wavelets.
		trace.data().insertArray(spike, spike.length);
		trace.data().setFirstSampleCoord(0);
		trace.data().setSampleInterval((float)sampleInterval);

	    }
	}
	catch(Exception e) {
	    // On failure the worker is marked invalid and the message is kept. Traces finished before
	    // the failure keep their new samples.
	    ExceptionMonitor.add(e);
	    valid = false;
	    errorMessage = e.getMessage();
	}
    }

    //---------------------------------------------------------------------------------------------
    // Add a damped cosine wavelet to the trace
    //---------------------------------------------------------------------------------------------

    protected void addDampedCosine(float[] samples, float sampleInt, float tt, float av)
    {
	try {
	    // Every sample is visited without a cutoff, so each wavelet adds a small tail across the
	    // whole buffer, including for arrival times beyond its end.
	    for(int i = 0; i < samples.length; i++) {
		// t is the distance in seconds between sample time i*sampleInt and tt, so the wavelet is
		// symmetric around tt.
		float t = (float)Math.abs(0.001*(tt - i*sampleInt));
		// At t = 0 the value is 1, so the peak equals av. At 12 ms away, cos(1.714) is about
		// -0.143 and exp(-1) is about 0.368, giving about -5.25 when av is 100.
		float a = (float)(Math.cos(t/0.007f) * Math.exp(-t/0.012f));
		a *= av;
		samples[i] += a;
	    }
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return;
    }
	
    //---------------------------------------------------------------------------------------------
    // Compute the depth (in meters) for the specified position.
    //---------------------------------------------------------------------------------------------

    protected double computeOffset(double x, double y)
    {
	try {
	    // The position is ignored and every point gets startOffset as its depth. The 400 below is
	    // reached only if an exception is raised.
	    return startOffset;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return 400.0;
    }

    //---------------------------------------------------------------------------------------------
    // Compute the vertical travel time in ms through the layers for the specified depth.
    //---------------------------------------------------------------------------------------------

    protected double computeTravelTime(double depth)
    {
	try {
	    double tt = 1000.0*(depth/spacing + shortGap/midDistance + shortGap2/distance);
	    return tt;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return 0.0;
    }

    //---------------------------------------------------------------------------------------------
    // Delay time in ms of the first delayed arrival for the specified depth (in meters).
    //---------------------------------------------------------------------------------------------

    protected double computeFirstMultiple(double depth)
    {
	try {
            // 1000*depth*sqrt(mid² - spacing²)/(mid*spacing). With depth 100, mid 5000 and spacing
            // 3000, the root is 4000, giving 4e8/1.5e7, about 26.67 ms. If midDistance were below
            // spacing, Math.sqrt would return NaN without throwing, so the fallback of 20 would
            // not apply.
            double tt = 1000.0*depth*Math.sqrt(midDistance*midDistance - spacing*spacing)/(midDistance*spacing);

	    return tt;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return 20;
    }

    //---------------------------------------------------------------------------------------------
    // Delay time in ms of the second delayed arrival for the specified depth (in meters).
    //---------------------------------------------------------------------------------------------

    protected double computeSecondMultiple(double depth)
    {
	try {
            // The same form as the first multiple, using distance. With depth 100, distance 7000
            // and spacing 3000, the root is about 6324.6, giving about 30.12 ms.
            double tt0 = 1000.0*depth*Math.sqrt(distance*distance - spacing*spacing)/(distance*spacing);

            // Adds the shortGap layer measured between midDistance and distance. With 500, 7000
            // and 5000, the root is about 4899, giving about 69.99 ms and a total near 100.1 ms.
            double tt1 = 1000.0*shortGap*Math.sqrt(distance*distance - midDistance*midDistance)/(distance*midDistance);

	    double tt = tt0 + tt1;

	    return tt;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return 20;
    }

    //---------------------------------------------------------------------------------------------
    // Delay time in ms of the third delayed arrival for the specified depth (in meters).
    //---------------------------------------------------------------------------------------------

    protected double computeThirdMultiple(double depth)
    {
	try {
            // The first of three layer terms measured against farDistance. With depth 100 and
            // defaults of 10000 and 3000, the root is about 9539.4, giving about 31.80 ms.
            double tt0 = 1000.0*depth*Math.sqrt(farDistance*farDistance - spacing*spacing)/(farDistance*spacing);

            // The shortGap term. With 500, 10000 and 5000, the root is about 8660.3, giving about
            // 86.60 ms.
            double tt1 = 1000.0*shortGap*Math.sqrt(farDistance*farDistance - midDistance*midDistance)/(farDistance*midDistance);

            // The shortGap2 term. With 500, 10000 and 7000, the root is about 7141.4, giving about
            // 51.01 ms, for a total near 169.4 ms.
            double tt2 = 1000.0*shortGap2*Math.sqrt(farDistance*farDistance - distance*distance)/(farDistance*distance);

	    double tt = tt0 + tt1 + tt2;

	    return tt;
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
	return 20;
    }

    //=============================================================================================
    // Listeners
    //=============================================================================================

    //---------------------------------------------------------------------------------------------
    // One of the editor text fields has fired an action.
    //---------------------------------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
	try {
	    // Takes the edited values into the cached values and the tree first, so the broadcast that
	    // follows, with this worker as source and a table string as tag, reports the new settings.
	    getParametersFromWidget();
	    broadcast(this, s(26));
	}
	catch(Exception e) {
	    ExceptionMonitor.add(e);
	}
    }
    
    //=============================================================================================
    // Interface Methods
    //=============================================================================================
    
    //---------------------------------------------------------------------------------------------
    // A single output: the ensemble last passed to work.
    //---------------------------------------------------------------------------------------------

    public int outputCount() { return 1; }
    /**
     * Only index 0 exists, and it is valid only after work has run at least once.
     */
    public boolean outputValid(int n) throws Exception { try { if(n != 0) return false; return (currentEnsemble == null ? false : true); } catch(Exception e) { throw e; } }
    /**
     * Index 0 gets its own name, and every other index gets a second table string.
     */
    public String outputName(int n) throws Exception { try { if(n == 0) return s(15); } catch(Exception e) { throw e; } return s(37); }
    /**
     * Any index other than 0 yields null.
     */
    public Ensemble output(int n) throws Exception { try { if(n == 0) return currentEnsemble; } catch(Exception e) { throw e; } return null; }
    public void reloadEditorWidgetFromParams() { }

    //=============================================================================================
    // Encoded string table
    //=============================================================================================

    private static final String[] STRINGS;

    static {
	// Holds 54 entries. The count returned by the first decode call is where the second call
	// starts writing.
	String[] table = new String[54];
	int count = decode("", 5, 11, table, 0);
	decode("", 2, 74, table, count);
	STRINGS = table;
    }

    //---------------------------------------------------------------------------------------------
    // Decode a packed string of length-prefixed segments into the table, starting at index count.
    // Returns the next free index.
    //---------------------------------------------------------------------------------------------

    private static int decode(String packed, int segmentLength, int key, String[] table, int count)
    {
	// The first segment starts at 0 with the given segmentLength. After each segment, the
	// character at pos gives the next segment's length, and the pos++ at the top of the loop skips
	// over it.
	int length = packed.length();
	int pos = -1;
	while(true) {
	    pos++;
	    char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
	    for(int i = 0; i < chars.length; i++) {
		int mask;
		// Masks cycle over seven fixed values by position in the segment. Each character is XORed
		// with key XOR mask, so the two calls, with different keys, produce different characters
		// from the same packed form.
		switch(i % 7) {
		    case 0: mask = 1; break;
		    case 1: mask = 7; break;
		    case 2: mask = 76; break;
		    case 3: mask = 37; break;
		    case 4: mask = 115; break;
		    case 5: mask = 67; break;
		    default: mask = 31; break;
		}
		chars[i] = (char)(chars[i] ^ (key ^ mask));
	    }
	    // Entries are interned and written in order, and the loop stops once pos reaches the end
	    // of the packed string, returning the next free index.
	    table[count++] = new String(chars).intern();
	    pos += segmentLength;
	    if(pos >= length) return count;
	    segmentLength = packed.charAt(pos);
	}
    }

    //---------------------------------------------------------------------------------------------
    private String s(int i) { return STRINGS[i]; }
}
