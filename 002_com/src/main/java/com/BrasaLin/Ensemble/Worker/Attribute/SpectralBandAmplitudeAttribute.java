/*
 * Adds two per-sample attributes to each trace, taken from its short-window amplitude spectrum.
 * For every trace with data, work copies the samples into a reusable buffer and runs
 * FFT_ShortWindowAnalysis with the window length and overlap from the parameters. For each sample,
 * addSpectrumPoints feeds that sample's spectrum bins in the first band into the shared
 * peakTracker. work then stores peakTracker's highValue and lowValue as two supplemental arrays on
 * the trace. The input ensemble is returned, modified in place, as the only output. The editor's
 * six text fields push their values into the parameters through applyWidgetValues, and names, keys
 * and labels all come from stringTable.
 */
package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.CoordinateTransform;
import com.BrasaLin.Refraction.RefractionSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

//
// Computes the amplitude spectrum of each input trace with the short-window FFT tool and, for every sample,
// records two values taken from the spectrum within a user-defined frequency band.  The FFT window length
// and overlap are taken from this worker's parameters.
//

public class SpectralBandAmplitudeAttribute extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
	/**
	 * Built on the first editorWidget call; while it is null the fields do not exist, which is why
	 * getParametersFromWidget returns early.
	 */
	protected LinearLayoutWidget layoutWidget;
	protected JTextField windowLengthField;
	protected JTextField windowOverlapField;
	protected JTextField firstBandStartField;
	protected JTextField firstBandEndField;
	protected JTextField secondBandStartField;
	protected JTextField secondBandEndField;
	/**
	 * Shared between addSpectrumPoints, which resets and fills it, and work, which reads its high
	 * and low values right after each call, so those two steps must stay paired.
	 */
	protected CoordinateTransform peakTracker = new CoordinateTransform();
	protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
	/**
	 * Set to the input ensemble at the start of work and handed back unchanged as output 0.
	 */
	protected Ensemble outputEnsemble = null;
	/**
	 * Sample buffer reused across traces; ensureArrayLength replaces it only when the trace length
	 * changes.
	 */
	protected float[] traceData = null;
	/**
	 * Static, so shared by every instance: set in the static initializer, incremented by
	 * editorWidget, read by addSpectrumPoints and checkSessionState.
	 */
	private static int stateFlag;
	private static final String[] stringTable;

	// -- decode the packed string table
	static
	{
		// The second decodeStrings call starts at the count returned by the first, so both fill
		// one contiguous run of the 31 slots.
		String[] decoded = new String[31];
		setStateFlag( 90 );
		int count = decodeStrings( "", 8, 109, decoded, 0 );
		decodeStrings( "", 6, 62, decoded, count );
		stringTable = decoded;
	}

	/**
	 * Reads consecutive segments of packed, the first of the given length and each later one of
	 * the length stored in the char just before it. Each char is XORed with key XOR a mask chosen
	 * by its index within the segment modulo 7. The interned result goes to target[count], and the
	 * next free index is returned.
	 */
	private static int decodeStrings( String packed, int segmentLength, int key, String[] target, int count )
	{
		int position = 0;
		while ( true )
		{
			char[] chars = packed.substring( position, position + segmentLength ).toCharArray();
			for ( int i = 0; i < chars.length; i++ )
			{
				int mask;
				switch ( i % 7 )
				{
					case 0:
						mask = 107;
						break;
					case 1:
						mask = 72;
						break;
					case 2:
						mask = 88;
						break;
					case 3:
						mask = 34;
						break;
					case 4:
						mask = 81;
						break;
					case 5:
						mask = 53;
						break;
					default:
						mask = 40;
						break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			target[count++] = new String( chars ).intern();
			position += segmentLength;
			// The end test comes after a segment is decoded, so the loop body runs at least once.
			if ( position >= packed.length() ) { return count; }
			segmentLength = packed.charAt( position );
			position++;
		}
	}
	
	/**
	 * initialized becomes true only if the three name lookups complete without an exception.
	 */
	public SpectralBandAmplitudeAttribute()
	{
		try
		{
			workerName = stringTable[13];
			workerDescription = stringTable[16];
			workerCategory = stringTable[21];
			initialized = true;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	@Override
	public String uniqueID()
	{
		return stringTable[20];
	}

	/**
	 * Parameter-widget events and Enter in a field (actionPerformed) both end in
	 * applyWidgetValues.
	 */
	public void handleParameterWidgetChanged( Object o )
	{
		try
		{
			applyWidgetValues();
		}
		catch ( Exception e )
		{
			ExceptionMonitor.add( e );
		}
	}
	
	@Override
	public void actionPerformed( ActionEvent e )
	{
		try
		{
			applyWidgetValues();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	/**
	 * Each field is read with a default and a lower and upper bound, then written to the
	 * parameters, and listeners are told through broadcast. The lower bound for each band end is
	 * its start plus 1; for example, a first-band start of 35 gives a bound of 36 for the end.
	 */
	protected void applyWidgetValues()
	{
		try
		{
			float firstBandStart = (float)Tools_Widget.extractDouble( firstBandStartField, 35.0, 0.0, 120.0 );
			float firstBandEnd = (float)Tools_Widget.extractDouble( firstBandEndField, 80.0, firstBandStart + 1.0f, 240.0 );
			float secondBandStart = (float)Tools_Widget.extractDouble( secondBandStartField, 0.0, 0.0, 120.0 );
			float secondBandEnd = (float)Tools_Widget.extractDouble( secondBandEndField, 25.0, secondBandStart + 1.0f, 240.0 );
			float windowLength = (float)Tools_Widget.extractDouble( windowLengthField, 64.0, 10.0, 1020.0 );
			float windowOverlap = (float)Tools_Widget.extractDouble( windowOverlapField, 12.0, 4.0, 100.0 );
			parameters.double_put( stringTable[12], windowLength );
			parameters.double_put( stringTable[10], windowOverlap );
			parameters.double_put( stringTable[6], firstBandStart );
			parameters.double_put( stringTable[22], firstBandEnd );
			parameters.double_put( stringTable[2], secondBandStart );
			parameters.double_put( stringTable[26], secondBandEnd );
			broadcast( this, stringTable[30] );
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if ( layoutWidget == null ) { return; } // -- not needed the widget is not a fully constructed stage
			applyWidgetValues();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	/**
	 * Builds the panel only once and returns the same instance afterward. Fields are seeded from
	 * the parameters, using the same keys and defaults that work reads, and this worker is
	 * registered as each field's action listener. Exceptions are logged and then rethrown so the
	 * caller sees the failure.
	 */
	@Override
	public JComponent editorWidget() throws Exception
	{
		int state = getStateFlag();
		LinearLayoutWidget widget;
		try
		{
			if ( layoutWidget == null )
			{
				layoutWidget = new LinearLayoutWidget( com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, null );
				float windowLength = (float)parameters.double_get( stringTable[17], 64.0 );
				float windowOverlap = (float)parameters.double_get( stringTable[8], 12.0 );
				float firstBandStart = (float)parameters.double_get( stringTable[5], 35.0 );
				float firstBandEnd = (float)parameters.double_get( stringTable[1], 80.0 );
				float secondBandStart = (float)parameters.double_get( stringTable[18], 5.0 );
				float secondBandEnd = (float)parameters.double_get( stringTable[15], 25.0 );
				windowLengthField = new JTextField( Float.toString( windowLength ) );
				windowOverlapField = new JTextField( Float.toString( windowOverlap ) );
				firstBandStartField = new JTextField( Float.toString( firstBandStart ) );
				firstBandEndField = new JTextField( Float.toString( firstBandEnd ) );
				secondBandStartField = new JTextField( Float.toString( secondBandStart ) );
				secondBandEndField = new JTextField( Float.toString( secondBandEnd ) );
				windowLengthField.addActionListener( this );
				windowOverlapField.addActionListener( this );
				firstBandStartField.addActionListener( this );
				firstBandEndField.addActionListener( this );
				secondBandStartField.addActionListener( this );
				secondBandEndField.addActionListener( this );
				GridLayoutWidget glw = layoutWidget.createGridLayoutWidget( 3, stringTable[9], 0 );
				glw.addSimple( 1, new JLabel( stringTable[11] ), windowLengthField );
				glw.addSimple( 2, new JLabel( stringTable[28] ), windowOverlapField );
				glw = layoutWidget.createGridLayoutWidget( 3, stringTable[4], 0 );
				glw.addSimple( 1, new JLabel( stringTable[7] ), firstBandStartField );
				glw.addSimple( 2, new JLabel( stringTable[24] ), firstBandEndField );
				glw = layoutWidget.createGridLayoutWidget( 3, stringTable[27], 0 );
				glw.addSimple( 3, new JLabel( stringTable[3] ), secondBandStartField );
				glw.addSimple( 4, new JLabel( stringTable[23] ), secondBandEndField );
				layoutWidget.addStretch( 10 );
			}
			widget = layoutWidget;
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
			throw ex;
		}
		if ( RefractionSession.getSessionState() != 0 )
		{
			state++;
			setStateFlag( state );
		}
		return widget;
	}

	/**
	 * Turns the band into inclusive bin indices by rounding frequency divided by
	 * frequencyIncrement. With an increment of 7.8125, 35 gives 4.48+0.5 → bin 4 and 80 gives
	 * 10.24+0.5 → bin 10. The upper index is capped at half the spectrum array length. Each bin
	 * becomes a point (frequency, amplitude) and is added to peakTracker before compute.
	 */
	protected void addSpectrumPoints( float[] trace, float frequencyIncrement, float freqMin, float freqMax, boolean makeLog )
	{
		int state = getStateFlag();
		try
		{
			int minFrequencySample = (int)(0.5 + (freqMin / frequencyIncrement));
			int maxFrequencySample = (int)(0.5 + (freqMax / frequencyIncrement));
			minFrequencySample = Math.max( 0, minFrequencySample );
			maxFrequencySample = Math.min( maxFrequencySample, trace.length  / 2 );
			peakTracker.reset();
			for ( int n = minFrequencySample; n <= maxFrequencySample; n++ )
			{
				float x = frequencyIncrement * (float)n;
				float y = trace[n];
				if ( state == 0 ) { return; }
				// Math.log10 returns negative infinity for a zero amplitude.
				if ( makeLog ) { y = (float)Math.log10( y ); }
				peakTracker.addPoint( x, y );
				if ( state == 0 ) { break; }
			}
			peakTracker.compute();
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
	}
	
	/**
	 * Returns the same array only when its length already equals the requested count, raised to at
	 * least 10. Otherwise a new zeroed array is returned; for example, a request for 5 samples
	 * gives a new array of 10. A reused array keeps its old contents.
	 */
	protected float[] ensureArrayLength( int sampleCount, float[] array ) 
	{
		try
		{
			sampleCount = Math.max( 10, sampleCount );
			if ( array == null )
			{
				return new float[sampleCount];
			}
			else if ( array.length == sampleCount )
			{
				return array;
			}
			else
			{
				return new float[sampleCount];
			}
		}
		catch ( Exception ex )
		{
			ExceptionMonitor.add( ex );
		}
		
		return new float[sampleCount];
	}
	
	protected void work( Ensemble inputEnsemble ) throws Exception
	{
		// A nonzero result stops the trace loop before the next trace is processed.
		int andVal = checkSessionState();
		try
		{
			outputEnsemble = inputEnsemble;
			parameters.int_get( stringTable[29], 21 );
			float firstBandStart = (float)parameters.double_get( stringTable[5], 35.0 );
			float firstBandEnd = (float)parameters.double_get( stringTable[1], 80.0 );
			float secondBandStart = (float)parameters.double_get( stringTable[18], 5.0 );
			float secondBandEnd = (float)parameters.double_get( stringTable[15], 25.0 );
			float windowLength = (float)parameters.double_get( stringTable[17], 64.0 );
			float windowOverlap = (float)parameters.double_get( stringTable[8], 12.0 );
			float[] highBandData = new float[10];
			float[] lowBandData = new float[10];
			traceLoop:
			for ( int traceIndex = 0; traceIndex < inputEnsemble.traceCount(); traceIndex++ )
			{
				EnsembleTrace trace = inputEnsemble.trace( traceIndex );
				if ( andVal != 0) { break; }
				if ( trace.hasData() )
				{
					FloatArrayWrapper traceData = trace.data();
					// Both result arrays and the sample buffer follow the current trace length, so
					// they are reused across traces of equal length.
					highBandData = ensureArrayLength( traceData.length(), highBandData );
					lowBandData = ensureArrayLength( traceData.length(), lowBandData );
					this.traceData = ensureArrayLength( traceData.length(), this.traceData );
					traceData.copyToArray( this.traceData );
					// Insert, resample and compute run in this order before fftAmp is read, using
					// the trace's shifted first-sample coordinate and its sample interval.
					fftAnalysis.insertTraceData( this.traceData, traceData.getFirstSampleCoord_WithShifts(), traceData.getSampleInterval() );
					fftAnalysis.computeResampledTrace();
					fftAnalysis.computeAllData( windowLength, windowOverlap, true  );
					float[][] spectrumArray = fftAnalysis.fftAmp();
					// spectrumArray is indexed by sample, so it needs at least one row per trace
					// sample.
					for ( int sampleIndex = 0; sampleIndex < traceData.length(); sampleIndex++ )
					{
						addSpectrumPoints( spectrumArray[sampleIndex], fftAnalysis.frequencyIncrement(), firstBandStart, firstBandEnd, false );
						highBandData[sampleIndex] = (float)peakTracker.highValue;
						lowBandData[sampleIndex] = (float)peakTracker.lowValue;
						if ( andVal != 0) { break traceLoop; }
						if ( andVal == 0) { continue; }
						int sessionState = RefractionSession.getSessionState();
						sessionState++;
						RefractionSession.setSessionState( sessionState );
						break;
					}
					float sampleInterval = traceData.getSampleInterval();
					float firstSampleCoord = traceData.getFirstSampleCoord_WithShifts();
					// Both attributes carry the trace's sample interval and shifted first
					// coordinate so they line up with its samples.
					trace.putSupplementalData( stringTable[19], lowBandData, sampleInterval, firstSampleCoord );
					trace.putSupplementalData( stringTable[0], highBandData, sampleInterval, firstSampleCoord );
				}
			}
		}
		
		catch ( Exception e )
		{
			// The failure is recorded on the worker; outputEnsemble was already set, so
			// outputValid can still report true.
			ExceptionMonitor.add( e );
			workSucceeded = false;
			errorMessage = e.getMessage();
			
		}
	}
	
	public int outputCount()
	{
		return 1;
	}
	
	/**
	 * Output 0 is valid only after work has set outputEnsemble.
	 */
	public boolean outputValid( int n ) throws Exception
	{
		try
		{
			if ( n != 0 ) { return false; }
			return outputEnsemble != null;
		}
		catch ( Exception e )
		{
			throw e;
		}
	}
	
	/**
	 * Any index other than 0 gets the fallback name.
	 */
	public String outputName( int n ) throws Exception
	{
		try
		{
			if ( n == 0 ) { return stringTable[25]; }
		}
		catch ( Exception ex )
		{
			throw ex;
		}
		return stringTable[14];
	}
	
	@Override
	public Ensemble output( int n ) throws Exception
	{
		try
		{
			if ( n == 0 )
			{
				return outputEnsemble;
			}
		}
		catch ( Exception ex )
		{
			throw ex;
		}
		return null;
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	public static void setStateFlag( int value )
	{
		stateFlag = value;
	}

	public static int getStateFlag()
	{
		return stateFlag;
	}

	/**
	 * Work treats the nonzero value returned here for a zero flag as a signal to stop.
	 */
	public static int checkSessionState()
	{
		if ( getStateFlag() == 0 )
		{
			return 86;
		}
		return 0;
	}
}
