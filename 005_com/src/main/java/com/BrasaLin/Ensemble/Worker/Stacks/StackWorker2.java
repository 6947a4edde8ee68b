/*
 * Smooths each trace by averaging it with its neighbours, within groups of traces that share an
 * integer header value. work splits the ensemble into those groups and sorts each one, then runs
 * prepareTraces and stackTraces on every group of five or more traces. prepareTraces weights each
 * trace and loads it into a cubic interpolator held in a reusable TraceState. stackTraces reads
 * those interpolators at the centre trace's own sample coordinates, optionally shifted by a
 * correlation lag, and writes the average back into the trace. The Swing editor and
 * storeParameters keep the shared parameter tree in step with the widgets, and work reads its
 * settings from that tree.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.FrequencySpikeCheck;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ParameterEntryWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 *   StackWorker
 *
 * <p>
 *     Stacks neighbouring traces within a user defined window. Traces are resampled through
 *     interpolators, so the stack is sample interval independent.
 * </p>
 */
public class StackWorker2 extends EnsembleWorker_Base implements
		IParameterWidgetListener,
        ActionListener,
        ItemListener,
        GenericObjectListener.Listener
{

    //quality control worker used for header-derived weights
    FrequencySpikeCheck qcWorker=new FrequencySpikeCheck();

    //normalizes energies
    protected ArrayRenormalization normalizer=new ArrayRenormalization();


    /**
     * per-trace state used while stacking
     */
    protected class TraceState {
        /**
         * Set to true by prepareTraces only for traces longer than 10 samples that pass traceOkay;
         * neighbours that are not usable are skipped when stacking.
         */
        public boolean usable;  //can this trace be used in the stack

        /**
         * Sample interval and first sample coordinate (shifts included), both copied from the
         * trace's data wrapper on each prepareTraces call.
         */
        public float sampleInterval; //sample interval
        public float firstSampleCoord; //first sample coord


        //these are used to normalize gain
        public float noiseLevel; //computed noise value
        /**
         * 100 divided by the sum of the noise fraction and noiseLevel; it counts towards weight
         * only when normalization is on.
         */
        public float gainScale; //scale factor applied to trace before stacking
        /**
         * 1/(0.0001 + v*v), where v is the QC header value; it stays 1 when QC weighting is off.
         */
        public float headerWeight;  //weight generated from a quality control header entry
        /**
         * Product of the factors that apply; the trace samples are multiplied by it before they
         * reach the interpolator.
         */
        public float weight; //the gain-scale * header-weight

        //and the source
        public CubicTraceInterpolator interpolator; //interpolator for this trace
        /**
         * Holds 1 + 2*(windowHalf/lagStep) samples taken at fixed coordinates from -windowHalf in
         * lagStep steps; it is reallocated whenever that count changes.
         */
        public float[] interpolated; //samples at fixed window locations

        /**
         * Static marker shared by all states; whenever it is non-null, the loops in the worker's
         * methods stop early.
         */
        private static String[] marker;

        static {
            // Allocates a fresh two-slot marker only if one is already set, so a null marker stays
            // null.
            if (getMarker() != null) {
                setMarker(new String[2]);
            }
        }

        /**
         * Starts every state unusable with unit weights and its own interpolator; it reports
         * through RefractionContext only when the marker is set.
         */
        protected TraceState() {
            String[] current = getMarker();
            usable = false;
            headerWeight=1.0f;
            weight=1.0f;
            interpolator = new CubicTraceInterpolator();
            if (current != null) {
                RefractionContext.report("");
            }
        }

        public static void setMarker(String[] value) {
            marker = value;
        }

        public static String[] getMarker() {
            return marker;
        }
    }
    /**
     * Reused across groups and calls: the list only grows, up to the largest trace count seen, and
     * entry t belongs to trace t of the group being processed.
     */
    protected ArrayList<TraceState> traceStates=new ArrayList<TraceState>();

    /**
     * Set at the start of work to the ensemble it was given; outputValid and output report it
     * afterwards.
     */
    protected Ensemble outputEnsemble=null;
    protected float[] stackBuffer = null;


	/**
	 * a reference to a class that lets us manually define our parameter
	 * widget
	 */
	protected JTabbedPane tabbedPane;

    /**
     * Editor fields; they are created only by editorWidget, so storeParameters needs them to
     * exist.
     */
    protected JTextField windowHalfField;
    protected JTextField lagField;
    protected JCheckBox useShiftsCheckBox;
    protected JComboBox<String> windowSizeCombo;

    //gain normalization
    protected JCheckBox normalizeCheckBox;
    protected JTextField _noiseWindowField;
    protected JTextField _noiseFractionField;
    protected JCheckBox qcCheckBox;


    //coordinate step used to sample the interpolated window
    protected float lagStep=4;
    /**
     * Half length of the correlation and interpolation window, in coordinate units; work
     * overwrites it from the parameters (default 300).
     */
    protected float windowHalf=200;
    /**
     * The lag search runs from -maxLag to +maxLag in unit steps; work reloads it from the
     * parameters (default 50).
     */
    protected float maxLag=60;
    /**
     * When true, stackTraces shifts each neighbour by the lag from findBestLag before summing.
     */
    protected boolean useShifts=false;

    //extracted buffer
    protected float[] traceBuffer=new float[20];

	/**
	 * Constructor
	 */
	public StackWorker2() {
		// The display name, description and category come from the STRINGS table; any failure is
		// logged, and the worker is left enabled and configurable as far as those fields were set.
		try {
			enabled = true;
			displayName = STRINGS[56];
			description = STRINGS[36];
			category = STRINGS[2];
			configurable = true;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * @return The unique identifier of this worker.
	 */
    @Override
	public String uniqueID() {
		// The identifier is a fixed entry of the STRINGS table, so it is the same for every
		// instance.
		return STRINGS[46];
	}

	/**
	 * Notify listeners when a shared object changes
	 */
	public void handleGenericObjectListener(Object o1, Object o2) {
		// Any shared-object change is passed on as a broadcast, with no parameters stored.
		try {
			broadcast(this, STRINGS[50]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

    /**
     * Callback from the ParameterEntryWidget rows; it stores all widget values and notifies
     * listeners.
     */
    public void handleParameterWidgetChanged(Object changedSource) {


        try {

            //store data
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    /**
     * Stores the values silently (doNotify false); the null check matters because storeParameters
     * dereferences widgets that only editorWidget creates.
     */
    @Override
    public void getParametersFromWidget() {

        try {
            //this may be called before our widget is created
            if (tabbedPane==null) return;

            storeParameters(false);

        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }


	/**
	 * Any user parameters?
	 */
	@Override
	public boolean hasEditorWidget() {
		// Always true; the panel comes from editorWidget.
		return true;
	}

    /**
     * Return the panel the user will use to edit parameters
     */
    @Override
    public JComponent editorWidget() throws Exception {
        // Builds the tabbed panel only once and caches it in tabbedPane, so later calls return the
        // same component; exceptions are logged and then rethrown.
        boolean marked = TraceState.getMarker() != null;try{
            if (this.tabbedPane == null) {
                tabbedPane = new JTabbedPane();

                //get our stuff
                RefractionContext context=RefractionContext.getInstance();
                context.prepare();

                //first tab provides main operation parameters
                LinearLayoutWidget cp = LinearLayoutWidget.vert(0, null);

                // Two parameter rows bound directly to the parameter tree, with this worker as the
                // listener for their changes.
                ParameterEntryWidget createdEntryWidget = new ParameterEntryWidget(STRINGS[31], 0, this.parameters, this, STRINGS[24], STRINGS[20], STRINGS[39], STRINGS[17]);
                cp.addComponent(createdEntryWidget, 0);
                createdEntryWidget = new ParameterEntryWidget(STRINGS[51], 0, this.parameters, this, STRINGS[7], STRINGS[57], STRINGS[5], STRINGS[3]);
                cp.addComponent(createdEntryWidget, 0);

                LinearLayoutWidget ctlGroup = cp.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[21], 0);
                //window size
                int initialHalfWindow = this.parameters.int_get(STRINGS[45], 3);
                // Turns the stored odd window size into a combo index: size 3 gives 0, size 7
                // gives 7/2-1 = 2, and storeParameters maps index 2 back to 3+2*2 = 7.
                initialHalfWindow = initialHalfWindow / 2 - 1;

                try {
                    this.windowSizeCombo = new JComboBox<String>();
                    // Ten entries for i = 1..10, each formatted from the full width 1+2i and the
                    // half width i; index 0 therefore means 3 traces and index 9 means 21.
                    for (int i = 1; i < 11; i++) {
                        String winStr = String.format(STRINGS[34], 1 + 2 * i, i);
                        this.windowSizeCombo.addItem(winStr);
                        if (marked) {
                            break;
                        }
                    }
                    // Without the marker, the first tab is finished with the combo, and a new
                    // column is started for the normalization tab.
                    if (!marked) {
                        this.windowSizeCombo.setSelectedIndex(initialHalfWindow);
                        this.windowSizeCombo.addItemListener(this);
                        ctlGroup.addComponent(this.windowSizeCombo, 0);
                        cp.addStretch(10);
                        this.tabbedPane.addTab(STRINGS[40], cp);
                        cp = LinearLayoutWidget.vert(0, null);
                        ctlGroup = cp.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[25], 0);
                    }

                    // The shown value is clamped into 0.01..1.0, the same range prepareTraces
                    // applies when it reads the value.
                    double noiseFraction = this.parameters.double_get(STRINGS[58], 0.03);
                    noiseFraction = Math.max(0.01, noiseFraction);
                    noiseFraction = Math.min(1.0, noiseFraction);

                    this._noiseFractionField = new JTextField(Double.toString(noiseFraction));
                    this._noiseFractionField.addActionListener(this);

                    // The shown noise window is clamped into 5..500 samples, as in prepareTraces.
                    int noiseWindow = this.parameters.int_get(STRINGS[38], 20);
                    noiseWindow = Math.max(5, noiseWindow);
                    noiseWindow = Math.min(500, noiseWindow);

                    this._noiseWindowField = new JTextField(Integer.toString(noiseWindow));
                    this._noiseWindowField.addActionListener(this);

                    //normalization checkbox
                    normalizeCheckBox = new JCheckBox(STRINGS[9]);
                    normalizeCheckBox.addActionListener(this);
                    boolean andCheckTheBox = this.parameters.bool_get(STRINGS[41], false);
                    normalizeCheckBox.setSelected(andCheckTheBox);
                    ctlGroup.addComponent(normalizeCheckBox, 0);

                    ctlGroup.createGapLabel(10);
                    ctlGroup.addComponent(new JLabel(STRINGS[43]), 0);
                    ctlGroup.addComponent(this._noiseWindowField, 0);
                    ctlGroup.createGapLabel(10);
                    ctlGroup.addComponent(new JLabel(STRINGS[44]), 0);
                    ctlGroup.addComponent(this._noiseFractionField, 0);


                    ctlGroup = cp.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, STRINGS[47], 0);
                    qcCheckBox = new JCheckBox(STRINGS[13]);
                    qcCheckBox.addActionListener(this);
                    andCheckTheBox = this.parameters.bool_get(STRINGS[30], false);
                    qcCheckBox.setSelected(andCheckTheBox);

                    ctlGroup.addComponent(qcCheckBox, 0);
                    cp.addStretch(10);

                    this.tabbedPane.addTab(STRINGS[4], cp);


                    //shift options

                    double maxLag = this.parameters.double_get(STRINGS[54], 60.0);
                    double windHalf = this.parameters.double_get(STRINGS[37], 300.00);
                    // The lag and half-window fields show the stored values, or 60 and 300 when
                    // none are stored.
                    this.lagField = new JTextField(Double.toString(maxLag));
                    this.lagField.addActionListener(this);
                    this.windowHalfField = new JTextField(Double.toString(windHalf));
                    this.windowHalfField.addActionListener(this);
                    cp = LinearLayoutWidget.vert(0, null);
                    JLabel warn = new JLabel(STRINGS[55]);
                    warn.setForeground(Color.red);
                    warn.setBorder(BorderFactory.createRaisedBevelBorder());
                    cp.addComponent(warn, 0);
                    this.useShiftsCheckBox = new JCheckBox(STRINGS[11]);
                    this.useShiftsCheckBox.addActionListener(this);
                    boolean b = parameters.bool_get(STRINGS[1],		                    false);
                    this.useShiftsCheckBox.setSelected(b);
                    cp.addComponent(this.useShiftsCheckBox, 0);
                    GridLayoutWidget grid = cp.createGridLayoutWidget(3, 0);
                    grid.addSimple(0, new JLabel(STRINGS[32]), this.windowHalfField);
                    grid.addSimple(1, new JLabel(STRINGS[33]), this.lagField);
                    cp.addStretch(10);
                    this.tabbedPane.addTab(STRINGS[12], cp);


                    // Shrinks the font of the whole panel by 2 points once all three tabs are
                    // built.
                    Tools_FontChanger.changeSizeOfFont(this.tabbedPane, -2, null, true);


                } catch (Exception ex) {
                    throw wrapException(ex);
                }

            }

            //return our parameter panel to the base class
            return this.tabbedPane;
        } catch(Exception e){ExceptionMonitor.add(e);throw e;}
    }



    /**
     * write parameters to tree
     */
    protected void storeParameters(boolean doNotify)
    {
        // Reads every widget and writes it to the parameter tree; it throws on a null widget, and
        // the exception is caught and logged.
        try{

        //grab parameter data
          int windowSize=3+2*this.windowSizeCombo.getSelectedIndex();
          // Combo index i becomes an odd window size 3+2i, so index 0 is 3 and index 9 is 21.
          this.parameters.int_put(
                  STRINGS[27],		windowSize
          );


          boolean normalize=this.normalizeCheckBox.isSelected();
          this.parameters.bool_put(
                  STRINGS[4],		normalize
          );

          // The noise fraction is read with a default of 0.03 and bounds of 0.01 and 1.0 passed to
          // the helper.
          double noiseFraction=Tools_Widget.extractDouble(this._noiseFractionField, 0.03, 0.01, 1.0);
          this.parameters.double_put(
                  STRINGS[49],		noiseFraction
          );

          // The noise window is read with a default of 20 and bounds of 10 and 1000 passed to the
          // helper; prepareTraces still clamps it into 5..500.
          int noiseWindow=Tools_Widget.extractInteger(this._noiseWindowField, 20, 10, 1000);
          this.parameters.int_put(STRINGS[48],		noiseWindow);

          boolean qc=this.qcCheckBox.isSelected();
          this.parameters.bool_put(
                  STRINGS[0],		qc
          );

          //shift parameters
          double windowHalf=Tools_Widget.extractDouble(this.windowHalfField, 300, 50, 500);
          // The half-window is read with a default of 300 and bounds of 50 and 500; work later
          // loads it into windowHalf.
          this.parameters.double_put(STRINGS[52],
                  windowHalf
          );
          // The maximum lag is read with a default of 50 and bounds of 20 and 500; work loads it
          // into maxLag.
          double maxLag=Tools_Widget.extractDouble(this.lagField, 50, 20, 500);
          this.parameters.double_put(
                  STRINGS[18],
                  maxLag
          );
          this.parameters.bool_put(
                  STRINGS[29],
                  this.useShiftsCheckBox.isSelected()
          );
          // Listeners are notified only for user edits; getParametersFromWidget passes false.
          if (doNotify) broadcast(this, STRINGS[16]);


        } catch(Exception e){ExceptionMonitor.add(e);}
    }

	/**
	 * Get the name to use for the output column.
	 */
    @Override
	public String getColumnName() {
		// A fixed prefix plus a stored parameter string; any error yields an empty name.
		try{return STRINGS[23] + this.parameters.string_get(STRINGS[19], "");} catch(Exception e){ExceptionMonitor.add(e);return "";}
	}

    @Override
    public void itemStateChanged(ItemEvent itemEvent) {
        // Combo selection changes store the parameters with notification, as the text fields and
        // checkboxes do.
        try {
            //store data
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Text fields (on Enter) and checkboxes share this handler.
        try {
            //store data
            storeParameters(true);
        } catch (Exception e) {
            ExceptionMonitor.add(e);

        }
    }

    /**
     * perform a correlation test to determine the best lag
     * @return the lag with the highest correlation product
     */
    protected float findBestLag(TraceState one,TraceState two)
    {
        // Any exception is logged and yields a lag of 0.
        boolean marked = TraceState.getMarker() != null;try{


            //sanity
            if (!one.interpolator.inputValid()) return 0.f;
            // Either trace without valid interpolator input gives lag 0, which means no shift.
            if (!two.interpolator.inputValid()) return 0.f;

            // Keeps the lag with the largest positive sum of products; if no lag gives a positive
            // sum, the result stays 0.
            float bestLag=0.f; //what we return
            float topLag=-maxLag;
            float topProduct=0.f;
            float nowLag=topLag;
            // Tries every whole lag from -maxLag to +maxLag; with maxLag 50 that is 101 lags.
            while (nowLag <= maxLag) {

                //store value for this run
                float product=0.f;

                //compute correlation coefficient

                float p=-windowHalf;
                // With the marker set, the method returns -windowHalf at once instead of a
                // searched lag.
                if (marked) return p;
                // Samples the window in steps of 4 coordinate units; windowHalf 300 gives 150
                // products per lag, from -300 up to 296.
                while (p < windowHalf) {

                    float oneSample=one.interpolator.interpolate(p);
                    // The second trace is read at the same position moved by the trial lag, so a
                    // positive lag compares it later in coordinate.
                    float twoSample=two.interpolator.interpolate(p+nowLag);
                    product += oneSample*twoSample;

                    p += 4.f;
                    if(marked) break;
                }

                // The strict comparison keeps the earliest, most negative, of any equal best lags.
                if (product > topProduct) {
                    topProduct=product;
                    bestLag=nowLag;
                }
                nowLag += 1.f;
                if(marked) return bestLag;
            }

            return bestLag;
        } catch(Exception e){ExceptionMonitor.add(e);return 0.f;}
    }

    /**
     * prepare interpolators for work
     */
    protected void prepareStates(Ensemble ensemble)
    {boolean marked = TraceState.getMarker() != null;
        // Walks the traces paired with their states; the ensemble must not have more traces than
        // traceStates has entries, or get throws and the exception is logged.
        try{for (int t=0; t < ensemble.traceCount(); t++) {
            EnsembleTrace trace=ensemble.trace(t);
            TraceState ts=this.traceStates.get(t);


            // With the marker set, only the first trace is visited.
            if(marked) break;
        }} catch(Exception e){ExceptionMonitor.add(e);}
    }

    /**
     *
     * @param ensemble to pass to the QC worker and check for energy
     */
    protected void prepareTraces(Ensemble ensemble)
    {boolean marked = TraceState.getMarker() != null;try{

        //header entry holding the QC result
        int entryLocation=-9999;

        //optional QC-derived weighting
        boolean useQC=this.parameters.bool_get(STRINGS[0], false);
        // When QC weighting is on, the QC worker first runs on this ensemble, then the header
        // entry that holds its result is looked up.
        if (useQC) {
            this.qcWorker.performWork(ensemble);

            entryLocation=ensemble.dictionary().getEntryIndex(STRINGS[28], STRINGS[22]);
        }

        //noise normalization parameters
        boolean doNormalize=this.parameters.bool_get(STRINGS[4],		false);
        // The noise fraction and noise window are clamped here as in the editor, so stored values
        // outside those ranges cannot reach the normalizer.
        double noiseFraction=this.parameters.double_get(STRINGS[49],0.03);
        noiseFraction=Math.max(0.01, noiseFraction);
        noiseFraction=Math.min(1.0,noiseFraction);

        //for noise normalization
        int noiseWindow=this.parameters.int_get(STRINGS[48],20);
        noiseWindow=Math.max(5,noiseWindow);
        noiseWindow=Math.min(500,noiseWindow);



        //interpolation capacity
        int windowSize=1+2*(int)(this.windowHalf/this.lagStep);

        //now extract traces into trace states
        while (this.traceStates.size() < ensemble.traceCount()) {

            //create and add to simple array
            this.traceStates.add(new TraceState());
            // With the marker set, at most one state is added and the method returns before any
            // trace is prepared.
            if (marked) return;
        }

        //now init trace data
        int t = 0;t:while (t < ensemble.traceCount()) {

            EnsembleTrace trace=ensemble.trace(t);
            TraceState state=this.traceStates.get(t);
            FloatArrayWrapper w=trace.data();

            // Every field is reset on each call, so a state reused from an earlier group starts
            // from unit weights and unusable.
            state.usable=false;
            state.sampleInterval=w.getSampleInterval();
            state.firstSampleCoord=w.getFirstSampleCoord_WithShifts();

            //set nominal usable values
            state.noiseLevel=1.0f;
            state.gainScale=1.0f;
            state.headerWeight=1.0f;
            state.weight=1;
             //combination after mute decided

            if(marked) break t;

            //watch for trace interpolated buffer size
            if (state.interpolated==null) state.interpolated=new float[windowSize];
            // The fixed-location buffer has 1+2*(int)(windowHalf/lagStep) entries; windowHalf 300
            // and lagStep 4 give 151.
            if (state.interpolated.length != windowSize) state.interpolated=new float[windowSize];



            // Traces of 10 or fewer samples, or failing traceOkay, stay unusable; their
            // interpolator is not re-fed with data here.
            if (w.length() > 10) {
                if (trace.traceOkay()) {

                    // The shared traceBuffer only grows: when it is not longer than the trace, it
                    // is replaced by one 100 samples longer than the trace, so a 1500-sample trace
                    // gives 1600.
                    state.usable=true;

                    //get bigger buffer as needed
                    if (this.traceBuffer.length <= w.length()) this.traceBuffer=new float[100+w.length()];

                    //copy and gain normalize as requested

                    //get the reusable data in a buffer
                    w.copyToArray(this.traceBuffer);

                    //calculate mean noise level then the gain scale to normalize against it
                    float noiseLevel=100.f*this.normalizer.computeNoiseLevel(this.traceBuffer,noiseWindow);
                    // The normalizer's noise estimate over noiseWindow samples, scaled by 100.
                    state.noiseLevel=noiseLevel;


		            /* Set gain scaling to scale up or down depending upon the trace's noise level */
                    float gainNormScale=100.0f/(((float)noiseFraction)+noiseLevel);
                    // For example, a raw estimate of 0.5 gives noiseLevel 50, and with fraction
                    // 0.03 the scale is 100/50.03, about 2.0; the fraction keeps the divisor above
                    // zero for a silent trace.
                    state.gainScale=gainNormScale;;

                    //qc-derived weight
                    if (useQC) {
                        float thisEscalationFactor=trace.header().getFloat(entryLocation);
                        // The weight falls with the square of the QC value: a value of 2 gives
                        // about 0.25, and 0 gives 10000.
                        float weight=1.f/(0.0001f+thisEscalationFactor*thisEscalationFactor);
                        state.headerWeight=weight;
                        //also combine. This way, if gain norm is not used, the values will still be normalized by the weight
                        state.weight *= weight;
                    }

                    //wind up gain normalization
                    if (doNormalize) {
                        // weight starts at 1, so it ends up as the QC weight, the gain scale, both
                        // or neither, depending on the two options.
                        state.weight *= gainNormScale;
                    }


                    //do the gain normalization to all our data now and prepare the interpolator
                    for ( int i=0; i<this.traceBuffer.length; i++) {
                        // Scales the whole buffer, including any samples left past this trace's
                        // length, before the interpolator is fed.
                        this.traceBuffer[i] *= state.weight;
                    }

                    //feed in
                    state.interpolator.prepareInput(
                            this.traceBuffer,
                            state.firstSampleCoord,
                            state.sampleInterval
                    );

                    //generate the fixed locations
                    int gen = 0;
                    // Fills the fixed-location buffer at -windowHalf + gen*lagStep, for example
                    // -300, -296, … 300; these coordinates do not depend on the trace's own
                    // first-sample coordinate.
                    gen:while (gen < windowSize ) {

                        //this should be shift independent
                        float localCoord=-this.windowHalf+gen*this.lagStep;
                        state.interpolated[gen]=state.interpolator.interpolate(localCoord);
                        if(marked) break gen;
                        gen++;
                    }
                }
            }
            if(marked) break t;
            t++;
        }

    } catch(Exception e){ExceptionMonitor.add(e);}
   }


    /**
     * stack the traces with current parameters
     */
    protected void stackTraces(Ensemble ensemble)
    {boolean marked = TraceState.getMarker() != null;try{

        //get half the user defined window size
        int window=this.parameters.int_get(STRINGS[27], 3);
        // The stored full width becomes a half width clamped into 1..10, so 7 gives 3 and the
        // stack spans traces t-3..t+3.
        window=window/2;
        window=Math.max(1,window);
        window=Math.min(10,window);

        //the stack
        float[] stack=new float[10];


        tPass:for (int t=0; t < ensemble.traceCount(); t++) {

            TraceState state=this.traceStates.get(t);


            //and trace data
            FloatArrayWrapper w=ensemble.trace(t).data();

            if(marked) break tPass;

            //now stack
            if (state.interpolator.inputValid() &&  w.length() > 10) {





                //ensure stack buffer if big enough to hold window
                if (stack.length != w.length()) {
                    // The scratch stack is resized to this trace's length and reused for later
                    // traces of the same length.
                    stack=new float[w.length()];
                }

                //clear
                for (int i=0; i < stack.length; i++) {
                    stack[i]=0.f;
                    if(marked) break tPass;
                }

                // Output samples are read at this trace's own coordinates, base + tau*step, so
                // neighbours with other sample intervals are resampled onto it.
                float baseCoord=w.getFirstSampleCoord_WithShifts();
                float stepCoord=w.getSampleInterval();

                //the number of traces that contribute to the stack center
                int nForStack=0;

                // Visits the centre trace and each neighbour up to window positions away on either
                // side.
                int h = t - window;h:while (h <= t + window) {

                    // Indices off either end of the group are skipped, so edge traces average
                    // fewer neighbours.
                    if ( h >= 0 && h < ensemble.traceCount()) {

                        TraceState loopedState=this.traceStates.get(h);

                        // Counts and sums only neighbours prepared as usable; the centre trace
                        // itself is included when it is usable.
                        if ( loopedState.usable &&  loopedState.interpolator.inputValid()) {



                            nForStack += 1;


                            float shift=0.f; //must be in coord units
                            // The lag is measured between the centre and this neighbour, then
                            // added to the coordinate at which the neighbour is sampled.
                            if (this.useShifts) shift=findBestLag(state,loopedState);


                            //complete stack thru center block
                            float coord=baseCoord;
                            for (int tau = 0; tau < stack.length; tau++) {

                                // The interpolator holds weighted samples, so the sum is of
                                // weighted values.
                                float oneSample=loopedState.interpolator.interpolate(coord+shift);

                                stack[tau] += oneSample;



                                if(marked) break tPass;
                                coord += stepCoord;
                            }



                        }
                    }
                    if(marked) break tPass;
                    h++;
                }

                //convert to average
                if (nForStack >= 2) {
                    // The sum is divided by the count of contributors, not by the total weight,
                    // and written back into the trace; with fewer than two contributors the trace
                    // is left unchanged.
                    float scale=1.f/nForStack;
                    for (int i=0; i< stack.length; i++) {
                        stack[i]*=scale;
                        if(marked) break tPass;
                    }

                    //charge back up!
                    w.insertArray(stack,stack.length);

                }
            }
            if(marked) break tPass;
        }


    } catch(Exception e){ExceptionMonitor.add(e);}
   }




	/**
	 * Perform the work.
	 */
	protected void work(Ensemble ensemble) throws Exception {
		boolean marked = TraceState.getMarker() != null;try{

            //so we can find it later
            this.outputEnsemble=ensemble;

            //number of traces to stack given user defined window
            int window = this.parameters.int_get(STRINGS[27], 3);

            // These three values are copied into fields so findBestLag and prepareTraces can read
            // them without looking up the tree.
            this.useShifts=this.parameters.bool_get(STRINGS[29], false);
            this.windowHalf=(float)this.parameters.double_get(STRINGS[52], 300);
            this.maxLag=(float)this.parameters.double_get(STRINGS[18], 50);

            //get user supplied key parameters
            String sortDepth=this.parameters.string_get(STRINGS[15], STRINGS[5]);
            // The sort key, the sort order, the grouping key and its order all fall back to fixed
            // table entries when they are not stored.
            String sortWindowOrder=this.parameters.string_get(STRINGS[42], STRINGS[35]);

            String groupKey=this.parameters.string_get(STRINGS[8],STRINGS[5]);
            String groupOrder=this.parameters.string_get(STRINGS[53], STRINGS[10]);


            //grouping approach
            EnsembleGroupManager egm=new EnsembleGroupManager();
            // Splits the input ensemble into sub-ensembles by the integer grouping key; each group
            // is sorted and processed on its own.
            egm.setParentEnsemble(this.outputEnsemble);
            egm.prepareGroupsBasedOnInteger(groupKey, groupOrder);


            int g=0;g:while (g < egm.groups.size()) {

                //pick out this group
                EnsembleGroupManager.GroupInfo info=egm.groups.get(g);
                // Groups with fewer than five traces skip preparation and stacking. prepareTraces
                // must run before stackTraces, because stacking reads the usable flags and
                // interpolators it sets.
                Ensemble realGroupEnsemble=info.ensemble;

                //help out
                realGroupEnsemble.sortInt(
                        0, sortDepth, sortWindowOrder, STRINGS[5], STRINGS[6]
                );

                if (marked) return;

                //prepare traces of local ensemble
                if (realGroupEnsemble.traceCount() >= 5) {

                    //link to traces and prepare++
                    prepareTraces(realGroupEnsemble);

                    //perform the calc
                    stackTraces(realGroupEnsemble);
                }
                if(marked) break g;
                g++;
            }

        } catch(Exception e){ExceptionMonitor.add(e);
            // A failure marks the run unsuccessful and keeps the exception message, after logging
            // it.
            success = false;
            errorMessage = e.getMessage();
        }
    }



    /**
     * @return The number of outputs.
     */
    public int outputCount() {
        return 1;
    }

    /**
     * Is the named output valid yet?
     */
    public boolean outputValid(int index) throws Exception {
        try{
            switch (index) {
                case 0:
                    // Valid once work has stored an ensemble, even if a later step then failed.
                    return outputEnsemble != null;
				default:
					return false;
			}
		} catch(Exception e){throw wrapException(e);}
	}

	/**
	 * Get the name of the given output.
	 */
	public String outputName(int index) throws Exception {try{

		switch (index) {
            case 0:
                // Index 0 has its own name; any other index falls through to the default name
                // below.
                return STRINGS[14];
			default:
				break;
		}
        } catch(Exception e){throw wrapException(e);}

        return STRINGS[26];
	}

	/**
	 * Get an output.
	 */
    @Override
	public Ensemble output(int index) throws Exception {try{

        // Only index 0 returns the worked ensemble; any other index gives null.
        if (index==0) return this.outputEnsemble;

	} catch(Exception e){throw wrapException(e);}

        return null;
    }


    public void reloadEditorWidgetFromParams() {

    }

    // lookup strings: two length-prefixed parts, each masked with its own key
    private static final String[] STRINGS;

    static {
        // Builds the string table at class load from two length-prefixed sections, each with its
        // own key; everything above looks its labels and parameter keys up here.
        String[] table = new String[59];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char entryLength = '\t';
        int pos = -1;
        // The first entry length and the key are fixed per section before reading; each later
        // length is the char that follows the previous entry.
        int key = 58;
        boolean secondPart = false;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + entryLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 18;
                        break;
                    case 1:
                        mask = 2;
                        break;
                    case 2:
                        mask = 53;
                        break;
                    case 3:
                        mask = 62;
                        break;
                    case 4:
                        mask = 39;
                        break;
                    case 5:
                        mask = 24;
                        break;
                    default:
                        mask = 79;
                        break;
                }
                // Each char is XORed with the section key combined with a mask chosen by its
                // position modulo 7.
                chars[k] = (char) (chars[k] ^ (key ^ mask));
            }
            table[count++] = new String(chars).intern();
            pos += entryLength;
            // While data remains, the next length char is read and the loop continues; at the end
            // of the first section the state switches to the second.
            if (pos < dataLength) {
                entryLength = data.charAt(pos);
                continue;
            }
            if (secondPart) {
                break;
            }
            // The second section starts with its own data, first-entry length 10 and key 122;
            // reaching its end stops the loop.
            data = "";
            dataLength = data.length();
            entryLength = '\n';
            pos = -1;
            key = 122;
            secondPart = true;
        }
        STRINGS = table;
    }

	/**
	 * Returns the exception itself, so rethrown errors keep their original type and message.
	 */
	private static Exception wrapException(Exception e) {
		return e;
	}
}
