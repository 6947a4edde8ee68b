/*
 * Filters noise from a seismic ensemble inside a processing worker. work reads the stored
 * parameters, splits the ensemble into groups by an integer trace key and sorts each group;
 * estimateNoise then fills one TraceState per trace with a resampled window and a noise level.
 * When every trace of a group is usable, the window buffers become FFT columns that are
 * transformed, filtered and inverted, and resampleTraces writes the filtered samples back onto
 * each trace's own sampling. traceStates, traceBuffer, workBuffer and activeTraceCount are shared
 * between these steps, so estimateNoise must run for a group before its FFT and resampleTraces.
 */
package com.BrasaLin.Ensemble.Worker.Filter;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_2D_Wrapper;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/** 
* Groups the ensemble by an integer trace key, resamples every usable trace of a group
* into a fixed time window, zeroes traces whose noise level is too high, filters the
* group with a 2D FFT and interpolates the result back onto the original traces.
*/	
public class EnsembleNoiseFilter extends EnsembleWorker_Base
	implements
		IParameterWidgetListener,
		ActionListener,
		ItemListener
{
	
	
	
	
	
	com.BrasaLin.Ensemble.Worker.QC.QualityCheck qualityCheck = new com.BrasaLin.Ensemble.Worker.QC.QualityCheck();

	
	
	
	protected FFT_2D_Wrapper fftWrapper = new FFT_2D_Wrapper();
	/**
	 * Measures each trace's noise level from its resampled window buffer, over windows of
	 * windowSampleCount samples.
	 */
	protected ArrayRenormalization renormalizer = new ArrayRenormalization();
	/**
	 * One state per trace position of the group being processed. The list only grows, so a smaller
	 * later group reuses the leading entries and index i means the i-th trace of the last group
	 * passed to estimateNoise.
	 */
	protected ArrayList <TraceState> traceStates = new ArrayList<TraceState>(); 
	/**
	 * The ensemble handed to work. Output 0 returns it, and outputValid reports true once work has
	 * stored it.
	 */
	protected Ensemble ensemble = null;
	/**
	 * Scratch array for resampleTraces, replaced whenever a trace length differs from its size.
	 */
	protected float[] workBuffer = null;
	
	
	//
	//
	//
	protected LinearLayoutWidget editorLayout;
	/**
	 * Holds the low filter percentage (1 to 99). work multiplies the stored value by 0.01, so 20
	 * becomes 0.2.
	 */
	protected SliderWidget firstSlider;
	/**
	 * Holds the high filter percentage, converted to a fraction the same way as the first slider.
	 */
	protected SliderWidget secondSlider;
	
	
	
	
	protected JTextField distanceField;
	protected JTextField noiseLimitField;
	protected JTextField startTimeField;
	protected JTextField endTimeField;
	
	
	/**
	 * Per-trace scratch data: sampling geometry copied from the trace, noise scores, an
	 * interpolator, and a window buffer. estimateNoise fills the buffer, the FFT overwrites it
	 * with filtered samples, and resampleTraces reads it back.
	 */
	protected class TraceState
	{
		public boolean valid = false;
		public float sampleInterval;
		public float startCoord; //with shift
		public float noiseLevel;
		public float amplitudeScale;
		public float scaleFactor = 1.0f;
		public float weight = 1.0f;
		public CubicTraceInterpolator interpolator;
		
		public float [] buffer; //used by both operations
		
		
		
		//
		//
		//
		protected TraceState()
		{
			boolean enabled = ExecutionFlags.isEnabled();

			// Each state owns its interpolator, because estimateNoise and resampleTraces prepare
			// it on different inputs.
			interpolator = new CubicTraceInterpolator();
			
			if ( !enabled )
			{
				int counter = RefractionModel.getCounter();
				counter++;
				RefractionModel.setCounter( counter );
			}
		}
	} 
	
	
	/**
	 * Replaced by an array 100 samples longer than the trace whenever the trace length reaches its
	 * size; a 1000-sample trace makes it 1100 long.
	 */
	protected float [] traceBuffer = new float[20]; //raw copy of the current trace
	/**
	 * Counts the traces in the current group that passed the length and traceOkay checks; work
	 * compares it with the group's trace count.
	 */
	protected int activeTraceCount = 0;
	
	
	//fractions (percent * 0.01)
	double lowFilterFraction = 0.2; 
	double highFilterFraction = 0.2; 
	
	/**
	 * Window bounds in trace time units. work loads startTime within -2000 to 0 and endTime within
	 * 200 to 2000.
	 */
	double startTime = 0.2; 
	double endTime = 0.2; 
	/**
	 * work derives this from endTime at 4 units per sample: endTime 500 gives (int)(0.5 + 125) =
	 * 125 samples.
	 */
	int sampleCount = 100; //resampled window length in samples
	
	/**
	 * estimateNoise divides this by the 4-unit spacing, so 200 gives a 50-sample window.
	 */
	double windowLength = 0.2; //noise estimation window
	double noiseThreshold = 0.2; //traces with a higher noise level are zeroed
	
	/**
	 * Sets the worker's name, category and description from the string table. Any failure is
	 * recorded rather than thrown.
	 */
	public EnsembleNoiseFilter()
	{
		try
		{
			workerEnabled = true;

			workerName = stringTable__[7];

			workerCategory = stringTable__[10];
			
			workerDescription = stringTable__[12];
			workerVisible = true;
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public String uniqueID()
	{
		return stringTable__[30];
	}
	
	
	
	
	//===========================DISPLAY================================================= 
	
	
	
	
	public void handleParameterWidgetChanged(Object ww) 
	{
		// Every slider move stores all values and requests reprocessing.
		try {this.saveParameters(true);} catch(Exception ex) {ExceptionMonitor.add(ex);}
	}
	
	public void getParametersFromWidget() {
		try {

			// Before editorWidget has built the widgets there is nothing to read, and
			// saveParameters would dereference null sliders.
			if (editorLayout == null)
				return;
			// Passes false so the values are stored without starting another run.
			saveParameters(false);
			
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	public boolean hasEditorWidget() {
		return true;
	}
	public JComponent editorWidget() throws Exception
	{
		try 
		{
			
			
			// The layout is built once and cached. Later calls return the same widgets with their
			// current values.
			if (editorLayout == null)
			{
				
				editorLayout = LinearLayoutWidget.vert( 0, null );
				RefractionModel tab = RefractionModel.getInstance();
				tab.prepare();
				
				
				
				{
					JLabel label = new JLabel(stringTable__[3]);
					label.setForeground(Color.blue);
					label.setBorder(BorderFactory.createRaisedBevelBorder());
					editorLayout.addComponent(label, 0);
				}
				
				
				
				// The slider starts at the stored percentage truncated to an int, with a default
				// of 20.
				int iValue = (int) parameters.double_get(stringTable__[18], 20.0);
				this.firstSlider = new SliderWidget(this, null, stringTable__[1], 0, iValue, 1.0, 99.0);
				firstSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(firstSlider, 0, null, true);
				editorLayout.addComponent(firstSlider, 0);
				
				
				
				
				
				iValue = (int) parameters.double_get(stringTable__[6], 20.0);
				this.secondSlider = new SliderWidget(this, null, stringTable__[5], 0, iValue, 1.0, 99.0);
				secondSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(secondSlider, 0, null, true);
				editorLayout.addComponent(secondSlider, 0);
				
				
				

				
				
				
				{
					// Grid of label and text-field rows; iRow advances after each field, so the
					// four rows stack in order.
					GridLayoutWidget asciiPanel = editorLayout.createGridLayoutWidget( 3, 0 );
					
					int iRow = 0;
					
					{ //start time
						// Takes a default followed by lower and upper bounds, here -300 within
						// -2000 to 0. The same bounds are used when the field is read back.
						double dValue = parameters.double_get_range( stringTable__[16], -300.0, -2000.0, 0.0 );
						startTimeField = new JTextField( Double.toString(dValue) ); 
						// Pressing Enter in the field reaches actionPerformed, which saves the
						// values and reprocesses.
						startTimeField.addActionListener(this);
						asciiPanel.addComponent( new JLabel(stringTable__[9]), iRow,0);
						asciiPanel.addComponent(startTimeField, iRow++, 1, 0.0, 10.0, 1,1);
					}
					
					{ //end time
						double dValue = parameters.double_get_range( stringTable__[4], 500.0, 200.0, 2000.0 );
						endTimeField = new JTextField( Double.toString(dValue) ); 
						endTimeField.addActionListener(this);
						asciiPanel.addComponent( new JLabel(stringTable__[27]),iRow,0 ); 
						asciiPanel.addComponent(endTimeField, iRow++, 1, 0.0, 10.0, 1,1);
						
					}
					
					{ //noise estimation window
						double dValue = parameters.double_get_range( stringTable__[8], 200.0, 50.0, 2000.0 );
						distanceField = new JTextField( Double.toString(dValue) ); 
						distanceField.addActionListener(this);
						asciiPanel.addComponent( new JLabel( stringTable__[21]), iRow,0); 
						asciiPanel.addComponent(distanceField, iRow++, 1, 0.0, 10.0, 1,1);
					}
					
				
					{ //noise threshold
						double dValue = parameters.double_get_range( stringTable__[19], 0.7, 0.01, 0.99 );
						noiseLimitField = new JTextField( Double.toString(dValue) ); 
						noiseLimitField.addActionListener(this);
						asciiPanel.addComponent( new JLabel( stringTable__[11]), iRow,0); 
						asciiPanel.addComponent(noiseLimitField, iRow++, 1, 0.0, 10.0, 1,1);
					}
				}
				editorLayout.addStretch(10);
			}
			
			
			return editorLayout;
			
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add( ex );
			throw ex;
		}
	}
	
	
	/**
	 * Leaves the widgets unchanged; they are filled from the parameters only when editorWidget
	 * first builds them.
	 */
	public void reloadEditorWidgetFromParams()
	{
		
	}
	
	
	/**
	 * Reads both sliders and the four text fields, passing each field through extractDouble with a
	 * default and the same bounds used to display it. The values are then stored, and a broadcast
	 * is sent when bReprocess is true. The widgets are dereferenced directly, so editorWidget must
	 * have run first.
	 */
	protected void saveParameters( boolean bReprocess )
	{
		try 
		{
			parameters.double_put(stringTable__[23], (double)( secondSlider.getDoubleValue() ));
			parameters.double_put(stringTable__[24], (double)( firstSlider.getDoubleValue() ));
			
			
			double dValue = Tools_Widget.extractDouble( this.startTimeField, -300.0, -2000.0, 0.0 );
			parameters.double_put(stringTable__[17], dValue);

			dValue = Tools_Widget.extractDouble( this.endTimeField, 500.0, 200.0, 2000.0 );
			parameters.double_put(stringTable__[15], dValue); 

			dValue = Tools_Widget.extractDouble( this.distanceField, 200.0, 50.0, 2000.0 );
			parameters.double_put(stringTable__[32], dValue);

			dValue = Tools_Widget.extractDouble( this.noiseLimitField, 0.2, 0.01, 0.99 );
			try {
				parameters.double_put(stringTable__[25], dValue);
				
				if (bReprocess) 
				{
					broadcast(this, stringTable__[31]);
				}
				
				
				
			} catch ( Exception e ) {
				throw wrapException(e);
			}
			
			
			
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	public String getColumnName() 
	{
		try 
		{
			// The column name is a fixed prefix plus a stored string parameter. Any error yields
			// an empty name.
			return stringTable__[13] + parameters.string_get( stringTable__[20], "" );
		}
		catch ( Exception ex ) {
			ExceptionMonitor.add( ex ); 
			return "";
		}
	}
	public void itemStateChanged(ItemEvent ie) {
		try {this.saveParameters( true );} catch ( Exception ex ) {ExceptionMonitor.add( ex ); }
	}
	public void actionPerformed( ActionEvent ae )  
	{
		try {this.saveParameters( true );} catch ( Exception ex ) {ExceptionMonitor.add( ex ); }
	}
	
	
	
	//===========================WORK================================================= 
	
	protected void resampleTraces( Ensemble ensInput )
	{
		// Writes each trace back from its filtered buffer. The interpolator is prepared on
		// state.buffer as a series starting at startTime with a spacing of 4, then sampled at
		// startCoord + isam * sampleInterval. For a trace starting at -100 with interval 2, sample
		// 3 reads the series at -94.
		boolean enabled = ExecutionFlags.isEnabled();
		
		
		try
		{
			for (int itrc=0; (itrc<ensInput.traceCount()); itrc++)
			{
				EnsembleTrace trace = ensInput.trace( itrc );
				TraceState state = traceStates.get( itrc );
				FloatArrayWrapper data = trace.data();
			
				// When execution is not enabled, the method returns on the first trace, before any
				// trace data is changed.
				if ( !enabled )
					return;
				
				
				
				if ( this.workBuffer == null )
					workBuffer = new float[data.length()];
				else if ( this.workBuffer.length != data.length() )
					workBuffer = new float[data.length()];
				data.copyToArray( this.workBuffer );
				
				
				
				// This prepare is the inverse of the one in estimateNoise: the resampled window is
				// the input, and the trace's own coordinates are the output.
				state.interpolator.prepareInput( state.buffer, (float)startTime, 4.0f ); 
				
				for (int isam=0; (isam<data.length()); isam++)
				{
					float inSampleCoord = state.startCoord + isam * state.sampleInterval;
					
					workBuffer[isam] = state.interpolator.interpolate( inSampleCoord );
				} 
				

				// Replaces the trace data with all data.length interpolated samples.
				data.insertArray( this.workBuffer, workBuffer.length );
			} 
			
			
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	
	
	protected void estimateNoise( Ensemble ensInput )
	{
		// Resets every state, then resamples each usable trace and scores its noise. A usable
		// trace has more than 10 samples and passes traceOkay. When the ready flag is set, the
		// method returns right after the first new state is added, or after the first state is
		// reset.
		boolean ready = ExecutionFlags.isReady();
		
		
		try
		{
			//ensure trace state buffer size
			while ( traceStates.size() < ensInput.traceCount() )
			{
				TraceState state = new TraceState();
				traceStates.add( state );
				
				if ( ready )
					return;
			}
			
			
			// Rounds the window to whole 4-unit samples: 200 gives (int)(0.5 + 50) = 50.
			int windowSampleCount = (int)(0.5 + windowLength/4.0);
			this.activeTraceCount = 0;
			for (int itrc=0; (itrc<ensInput.traceCount()); itrc++)
			{
				EnsembleTrace trace = ensInput.trace( itrc );
				TraceState state = traceStates.get( itrc );
				FloatArrayWrapper data = trace.data();
				
				
				// Geometry and scores are reset for every trace, so an unusable trace keeps valid
				// false and noise level 1.
				state.valid = false;
				state.sampleInterval = data.getSampleInterval();
				state.startCoord = data.getFirstSampleCoord_WithShifts();
				state.noiseLevel = 1.0f;
				state.amplitudeScale = 1.0f;
				state.scaleFactor = 1.0f;
				state.weight = 1.0f;
				
				if ( ready )
					return;
				
				// The buffer is reused unless sampleCount changed, so an unusable trace keeps
				// whatever samples it already held.
				if (state.buffer == null)
					state.buffer = new float[sampleCount];
				else if (state.buffer.length != sampleCount)
					state.buffer = new float[sampleCount];
				
				// A single trace failing either check makes activeTraceCount smaller than the
				// group, and work then skips the FFT for the whole group.
				if ( data.length() > 10 ) //usable
				{
					if ( trace.traceOkay() )
					{
						activeTraceCount ++;
						state.valid = true;
						
						// Grows the raw copy before copyToArray so the trace always fits.
						if ( traceBuffer.length <= data.length() )
							this.traceBuffer = new float[100 + data.length()]; 
						
						
						data.copyToArray( traceBuffer );
						state.interpolator.prepareInput( traceBuffer, state.startCoord, state.sampleInterval ); 
						

						for (int isam=0; (isam<sampleCount); isam++)
						{
							// With startTime -300, sample 10 is taken at -300 + 40 = -260.
							float outCoord = (float) (startTime + isam * 4.0f);
							
							state.buffer[isam] = state.interpolator.interpolate( outCoord );
						} 
						
						state.noiseLevel = renormalizer.computeNoiseLevel( state.buffer, windowSampleCount );
						
						if ( state.noiseLevel > this.noiseThreshold ) //noise too high
						{
							// A zeroed buffer still takes its column in the FFT, so that trace
							// contributes nothing but silence to its neighbours.
							for (int isam=0; (isam<sampleCount); isam++)
							{
								state.buffer[isam] = 0.0f;
							}
						}
					}
				}
			}
			
			
			
		} catch ( Exception ex ) {
			ExceptionMonitor.add( ex );
		}
	}
	
	
	protected void work( Ensemble ensInput ) throws Exception
	{
		// Loads the parameters and processes each group. Exceptions mark the worker as failed and
		// store the exception message instead of propagating.
		boolean enabled = ExecutionFlags.isEnabled();
		
		
		try
		{
			
			this.ensemble = ensInput;

			
			lowFilterFraction = 0.01 * parameters.double_get(stringTable__[18], 20.0);
			highFilterFraction = 0.01 * parameters.double_get(stringTable__[6], 35.0);
			
			
			startTime = parameters.double_get_range( stringTable__[16], -300.0, -2000.0, 0.0 );
			endTime = parameters.double_get_range( stringTable__[4], 500.0, 200.0, 2000.0 );
			// With endTime 500 and startTime -300, the window runs in 125 steps of 4, from -300 to
			// -300 + 124 * 4 = 196.
			sampleCount = (int)(0.5 + endTime/4.0);
			
			
			windowLength = parameters.double_get_range( stringTable__[8], 200.0, 50.0, 2000.0 );
			noiseThreshold = parameters.double_get_range( stringTable__[19], 0.2, 0.01, 0.99 );
			
			

			// Splits the input into groups of traces sharing an integer key. Each group is
			// filtered on its own.
			EnsembleGroupManager ensGroups = new EnsembleGroupManager(); 
			ensGroups.setParentEnsemble( this.ensemble );
			ensGroups.prepareGroupsBasedOnInteger(
					stringTable__[26], 
					stringTable__[0] 
				); //grouped version
			
			
			for (int igrp=0; (igrp<ensGroups.groups.size()); igrp++)
			{
				Ensemble inEns = ((EnsembleGroupManager.GroupInfo) ensGroups.groups.get( igrp )).ensemble;
				
				
				// The sort fixes the column order: FFT column i, traceStates entry i and trace i
				// all refer to the same trace.
				inEns.sortInt( 0, 
						stringTable__[22], 
						stringTable__[29],
						stringTable__[22],
						stringTable__[28]
					);

				
				// When execution is not enabled, work returns after sorting the first group,
				// without filtering anything.
				if ( !enabled )
					return;

				// Groups with fewer than five traces are left untouched.
				if ( inEns.traceCount() < 5 )
					continue;
			
				this.estimateNoise( inEns ); //initializes state buffers
				
				
				
				// A fresh FFT per group, sized to sampleCount rows by the group's trace count.
				FFT_2D_Wrapper fft = new FFT_2D_Wrapper();
				if ( this.activeTraceCount == inEns.traceCount() ) //all traces usable
				{
					fft.setExternalDimensions( sampleCount, this.activeTraceCount );

					for (int itrc=0; (itrc<this.activeTraceCount); itrc++)
					{
						TraceState state = this.traceStates.get( itrc );
						// Each trace's window buffer becomes one column, in sorted trace order.
						fft.insertColumn_Float( itrc, state.buffer );
					}
					
					
					fft.forward();
					// Filters using the two slider fractions, high first and low second.
					fft.filter( this.highFilterFraction, this.lowFilterFraction );
					fft.inverse();
					

					
					for (int itrc=0; (itrc<this.activeTraceCount); itrc++)
					{
						TraceState state = this.traceStates.get( itrc );
						// Overwrites each window buffer with its filtered samples, which
						// resampleTraces then reads back.
						fft.getColumn_Float( itrc, state.buffer );
					}
					
					
					
					// Runs only for groups in which every trace was usable, so every states entry
					// it reads was filled for this group.
					this.resampleTraces(  inEns  );
				}
			} 
			
			
			

		} catch (Exception ex) {
			ExceptionMonitor.add( ex );
			
			// Marks the worker as failed and keeps the exception message for display.
			workOkay = false;
			errorMessage = ex.getMessage();
		}
		
	}
	
	
	
	
	
	
	//===========================OUTPUT================================================= 
	
	
	public int outputCount()
	{
		// Exposes one output: the processed ensemble.
		return 1; 
	}
	public boolean outputValid(int iOutput) throws Exception
	{
		try 
		{
			// Only index 0 is valid, and only after work has stored an ensemble.
			if ( iOutput != 0 )
				return false;
			return ensemble != null;
		}
		catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	public String outputName(int iOutput) throws Exception 
	{
		try 
		{


			// Index 0 has its own name. Every other index gets a second fixed name, although
			// outputValid rejects those indexes.
			if (iOutput == 0)
				return stringTable__[2];

			return stringTable__[14];
		}
		catch (Exception ex) {
			throw wrapException(ex);
		}
	}

	
	public Ensemble output(int iOutput)  throws Exception
	{
		try 
		{
			// Returns the ensemble passed to work; any other index yields null.
			if ( iOutput == 0 )
				return ensemble;

			return null;
		}
		catch (Exception ex) {
			throw wrapException(ex);
		}
	}
	/**
	 * Holds the 33 text entries used by index throughout the class for names, labels, parameter
	 * keys and sort keys, filled once by the static initializer.
	 */
	private static final String[] stringTable__;
	static {
		String[] table = new String[33];
		int index = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = '\n';
		int pos = -1;
		outer:
		while (true) {
			int keyIndex = 127;
			pos++;
			String chunk = encoded.substring(pos, pos + chunkSize);
			int mode = -1;
			while (true) {
				char[] buffer = chunk.toCharArray();
				for (int i = 0, len = buffer.length; i < len; i++) {
					int key;
					switch (i % 7) {
					case 0:
						key = 41;
						break;
					case 1:
						key = 21;
						break;
					case 2:
						key = 80;
						break;
					case 3:
						key = 51;
						break;
					case 4:
						key = 33;
						break;
					case 5:
						key = 10;
						break;
					default:
						key = 33;
						break;
					}
					buffer[i] ^= keyIndex ^ key;
				}
				String decoded = new String(buffer).intern();
				switch (mode) {
				case 0:
					table[index++] = decoded;
					if ((pos += chunkSize) < encodedLength) {
						chunkSize = encoded.charAt(pos);
						break;
					}
					stringTable__ = table;
					break outer;
				default:
					table[index++] = decoded;
					if ((pos += chunkSize) < encodedLength) {
						chunkSize = encoded.charAt(pos);
						continue outer;
					}
					// continue with the second encoded block
					encoded = "";
					encodedLength = encoded.length();
					chunkSize = '\b';
					pos = -1;
					break;
				}
				keyIndex = 99;
				pos++;
				chunk = encoded.substring(pos, pos + chunkSize);
				mode = 0;
			}
		}
	}
	private static Exception wrapException(Exception ex) {
		// returns the exception unchanged
		return ex;
	}

}
