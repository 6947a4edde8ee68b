/*
 * Generates synthetic trace ensembles as a source worker, needing no input. prepareSource reads
 * the parameters and builds two event lists: one at every 50 units of offset, and a second one
 * shifted by 25. Their speeds are ramped by interpolateRamp, and their durations come from
 * travelTime. Each later call to hasMoreEnsembles takes the next entry of the second list and
 * fills the shared ensemble with one trace per first-list event within range. nextEnsemble then
 * returns that same object, so it must be consumed before the next call refills it. The editor
 * widget, when built, supplies the parameters through getParametersFromWidget.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticTraceWorker extends EnsembleWorker_Base
{

	/**
	 * One point along the line: an index written to trace headers, its offset, the ramped speed,
	 * the travel time over one offset interval and a spread term used to cap the second arrival's
	 * time.
	 */
	protected class Event
	{
		public int index;
		public double offset;
		public double speed;
		public double duration;
		public double spread;
	}

	/**
	 * The identifier, like every other label in this class, comes from the lookupStrings table
	 * built in the static block.
	 */
	@Override
	public String uniqueID() {return lookupStrings[53];}
	/**
	 * Set only by work and handed out by output(0); outputValid(0) is false until work has stored
	 * a non-null ensemble.
	 */
	protected Ensemble outputEnsemble = null;
	/**
	 * The full-spacing events (offsets 0, 50, 100, ...), rebuilt by each prepareSource; every
	 * ensemble iterates all of them as the receiving side.
	 */
	protected ArrayList<Event> firstEvents = new ArrayList<Event>();
	/**
	 * The half-spacing events (offsets 25, 75, ...); there is one ensemble per entry, so its size
	 * also drives percentDone.
	 */
	protected ArrayList<Event> secondEvents = new ArrayList<Event>();
	/**
	 * Position in secondEvents of the next ensemble to build; reset to zero by prepareSource and
	 * advanced after each successful build.
	 */
	protected int ensembleIndex = 0;
	/**
	 * A single ensemble reused for every output: hasMoreEnsembles clears and refills it, and
	 * nextEnsemble returns this same instance.
	 */
	protected Ensemble ensemble = new Ensemble();
	/**
	 * Null until editorWidget runs; getParametersFromWidget returns early while it is null, so the
	 * stored parameters are then left untouched.
	 */
	protected LinearLayoutWidget editorPanel = null;

	protected JTextField rangeField;
	protected JTextField stepField;
	protected JTextField baseField;
	protected JTextField spanField;
	protected JTextField decayField;
	protected JTextField lengthField;
	protected JTextField thresholdField;
	protected JTextField noiseField;
	/**
	 * Five entries, one per summed signal component; hasMoreEnsembles uses this length as the
	 * component count, so resizing it changes the synthetic traces.
	 */
	protected JTextField amplitudeFields[] = new JTextField[5];
	protected JTextField widthFields[];

	public SyntheticTraceWorker()
	{
		super();
		try
		{
			// Marks the worker as a source, so it produces ensembles from parameters alone rather
			// than from an upstream input.
			workerTitle = lookupStrings[12];
			workerGroup = lookupStrings[51];
			workerDescription = lookupStrings[32];
			acceptsInput = false;
			acceptsMultipleInputs = false;
			isSource = true;
		}
		catch (Exception e)	{ ExceptionMonitor.add(e);	}
	}

	/**************************************************************************
	 * Interpolate between different source properties
	 **************************************************************************/

	public double interpolateRamp(
		double distance,
		double distanceinterp1,
		double distanceinterp2,
		double distanceoffset )
	{
		try
		{
			// The ramp rises between d1 and d3, holds from d3 to d0 and falls from d0 to d4. The
			// checks are tried in order, so the first matching range wins. With an offset of 8000,
			// the breakpoints are 5000, 6000, 14000 and 15000. Called with (1000, 1300), dist 5500
			// gives 1000 + 300 * 0.5 = 1150, dist 10000 gives 1300, dist 14500 gives 1150 and dist
			// 20000 gives 1000.
			double d1 = 5000.0;
			double d3 = 6000.0;
			double d0 = d3 + distanceoffset;
			double d4 = d0 + 1000.0;    // ramp down over 1000.0

			if ( distance >= d1 && distance <= d3 )
			{ return distanceinterp1 + ( distanceinterp2 - distanceinterp1 ) * ( distance - d1 ) / ( d3 - d1 ); }
			else if ( distance >= d0 && distance <= d4 )
			{ return distanceinterp2 + ( distanceinterp1 - distanceinterp2 ) * ( distance - d0 ) / ( d4 - d0 ); }
			else if ( distance >= d3 && distance <= d0 )
			{ return distanceinterp2; }
			else
			{ return distanceinterp1; }
		}
		catch (Exception e)	{ ExceptionMonitor.add(e); }
		// Reached only if the body throws; the exception is recorded and 1000.0 is returned in
		// place of an interpolated value.
		return 1000.0;
	} // interpolateRamp()

	/**************************************************************************
	 * Convert a speed and a distance to a duration.
	 **************************************************************************/

	public double travelTime(
			double speed,
			double distance )
	{
		// Scales by 1000, so a speed of 1000 over a distance of 50 gives 50. This is double
		// division, so a zero speed yields infinity rather than throwing.
		return (double)( 1000.0 * distance / speed );
	} // travelTime()

	/**************************************************************************
	 * Build the source and receiver event lists
	 **************************************************************************/

	@Override
	public boolean prepareSource()
	{
		// When flags is null, each list gets one event and both lists keep one running index;
		// otherwise the lists are filled completely and both number from 1000.
		int[] flags = ControlFlags.get();
		try
		{
			// Get the selected parameters
			getParametersFromWidget();

			// Clear out the event lists
			firstEvents.clear();
			secondEvents.clear();
			ensembleIndex = 0;

			// With the default threshold of 20000, the first loop makes 401 events (0 to 20000
			// inclusive) and the second makes 400 (25 to 19975).
			double threshold = params.double_get(lookupStrings[16], 20000.0);
			double offsetInterval = params.double_get(lookupStrings[42], 50.0);
			double velocityInterp1 = params.double_get(lookupStrings[11], 1300.0 );
			double velocityInterp2 = params.double_get(lookupStrings[57], 1000.0 );
			double distanceOffset = params.double_get( lookupStrings[1], 8000.0 );
			double averageVelocity = params.double_get(lookupStrings[56], 2000.0 );
			// Keeping averageVelocity at least 200 above velocityInterp1 keeps the square root
			// below positive for speeds up to velocityInterp1. The clamped value is written back
			// so later reads see it.
			averageVelocity = Math.max(averageVelocity, velocityInterp1 + 200.0 );
			params.double_put( lookupStrings[56], averageVelocity );

			// Based on offset, linearly segue velocity between first and second speed
			int nextIndex = 1000;
			for (double dist = 0; dist <= threshold; dist += 50.0 )
			{
				Event E = new Event();
				E.index = nextIndex++;
				E.offset = dist;
				// velocityInterp2 is passed as the ramp's outer value and velocityInterp1 as its
				// plateau. With the defaults, the speed is 1000 near the ends and 1300 between
				// 6000 and 14000.
				E.speed = interpolateRamp( dist, velocityInterp2, velocityInterp1, distanceOffset );
				E.duration = travelTime(E.speed, offsetInterval );
				double averageDistance = Math.sqrt( averageVelocity * averageVelocity - E.speed * E.speed );
				// With the defaults and a speed of 1000, averageDistance is sqrt(4e6 - 1e6) ≈
				// 1732, so spread is 50 * 1732 / (2000 * 1000) ≈ 0.0433. The duration from
				// travelTime is 50.
				E.spread = offsetInterval * averageDistance / (averageVelocity * E.speed );
				firstEvents.add( E );
				if ( flags == null )
				{ break; }
			}
			// Resetting here gives the second list the same index range as the first, so indexes
			// 1000, 1001, ... appear in both lists.
			if ( flags != null )
			{ nextIndex = 1000; }

			// The second list sits halfway between the offsets of the first
			for (double dist = 25.0; dist <= threshold; dist += 50.0 )
			{
				Event E2 = new Event();
				E2.index = nextIndex++;
				E2.offset = dist;
				E2.speed = interpolateRamp( dist, velocityInterp2, velocityInterp1, distanceOffset );
				E2.duration = travelTime(E2.speed, offsetInterval );
				double averageDistance = Math.sqrt( averageVelocity * averageVelocity - E2.speed * E2.speed );
				E2.spread = offsetInterval * averageDistance / (averageVelocity * E2.speed );
				secondEvents.add( E2 );
				if ( flags == null )
				{ break; }
			}

		}
		catch (Exception e)	{ ExceptionMonitor.add(e); }
		return true;
	}

	/**************************************************************************
	 * Build the next ensemble, if there is one
	 **************************************************************************/

	@Override
	public boolean hasMoreEnsembles()
	{
		int[] flags = ControlFlags.get();
		try
		{
			// Returns false once every second-list event has produced an ensemble, which ends the
			// run.
			if ( ensembleIndex >= secondEvents.size() )
			{ return false; }

			// Fires exactly once, when the index reaches half the list size (integer division).
			if ( ensembleIndex == secondEvents.size() / 2 )
			{ System.out.println( lookupStrings[43] ); }

			double threshold = params.double_get(lookupStrings[52], 3000.0);
			double traceLength = params.double_get(lookupStrings[10], 3000.0 );
			Event E = secondEvents.get( ensembleIndex );
			// The same ensemble object is cleared and refilled on each call, so any caller holding
			// a previous result sees it overwritten.
			ensemble.clearTraces( false );
			int sId   = ensemble.dictionary().addEntry( lookupStrings[27], lookupStrings[2], DataType.Int );
			int se    = ensemble.dictionary().addEntry( lookupStrings[44], lookupStrings[19], DataType.Int );
			int sx    = ensemble.dictionary().addEntry( lookupStrings[18], lookupStrings[24], DataType.Double );
			int sx0   = ensemble.dictionary().addEntry( lookupStrings[18], lookupStrings[17], DataType.Double );
			int sx999 = ensemble.dictionary().addEntry( lookupStrings[18], lookupStrings[21], DataType.Double );
			int rId   = ensemble.dictionary().addEntry( lookupStrings[13], lookupStrings[29], DataType.Int );
			int rx    = ensemble.dictionary().addEntry( lookupStrings[54], lookupStrings[25], DataType.Double );
			int rx0   = ensemble.dictionary().addEntry( lookupStrings[54], lookupStrings[49], DataType.Double );
			int rx999 = ensemble.dictionary().addEntry( lookupStrings[54], lookupStrings[38], DataType.Double );

			double baseWidths[] = new double[amplitudeFields.length];
			double baseAmps[] = new double[amplitudeFields.length];
			for (int i = 0; i < amplitudeFields.length; ++i )
			{
				// Component i defaults to an amplitude of 500 + 200i and a width of 2000 + 200i,
				// so component 0 is 500/2000 and component 4 is 1300/2800.
				baseAmps[i] = params.double_get( lookupStrings[20] + Integer.toString(i), 500 + ( i * 200 ) );
				baseWidths[i] = params.double_get( lookupStrings[46] + Integer.toString(i), 2000 + ( i * 200 ) );
				if ( flags == null )
				{ break; }
			}

			// Get the records
			float sampleRate = 4.0f;
			// The default trace length of 3000 at 4 per sample gives 750 samples; the cast
			// truncates any remainder.
			int sampleCount = (int)(traceLength / sampleRate);
			// One buffer is shared by all traces in this ensemble, which is why it is zeroed
			// before each trace is built.
			float trace[] = new float[sampleCount];

			double alf = params.double_get(lookupStrings[22], 2000.0 );

			// for each source offset
			for (Event S : firstEvents)
			{
				// Get the receiver offset
				double offset = Math.abs( S.offset - E.offset );
				// With null flags, the method returns here before any trace is added and without
				// advancing ensembleIndex.
				if ( flags == null )
				{ return offset != threshold; }
				// Only pairs whose offset difference is within the threshold (default 3000) get a
				// trace, so ensembles near the ends of the line hold fewer traces.
				if ( offset > threshold )
				{ continue; }

				// Start the trace
				EnsembleTrace T = ensemble.addTrace();
				T.header().putInt( sId, 1 );

				// Put indexes of sources and receivers
				T.header().putInt( se, E.index );
				T.header().putDouble( sx, E.offset );
				T.header().putDouble( sx0, 0.0 );
				T.header().putDouble( sx999, 1000.0 );

				T.header().putInt( rId, S.index );
				T.header().putDouble( rx, S.offset );
				T.header().putDouble( rx0, 0.0 );
				T.header().putDouble( rx999, 1000.0 );
				// Start with a zero trace
				for (int i = 0; i < sampleCount; ++i )
				{ trace[i] = 0; }

				// Create the direct signal
				for ( int i = 0; i < amplitudeFields.length; ++i )	// use multiple signals
				{
					// Each component arrives on a hyperbola in seconds. For amplitude 500, width
					// 2000 and offset 1000, dT = sqrt(0.25 + 0.25) ≈ 0.707. Adding 0.001 * (50 +
					// 50) makes it 0.807, which peaks near sample 0.807 / 0.004 ≈ 202.
					double dT0 = 0.001f * baseAmps[i];
					double dist = offset / baseWidths[i];
					double dT = Math.sqrt( dT0 * dT0 + dist * dist );
					// Add in the travel times from both sides
					double duration = E.duration + S.duration;
					dT += .001 * duration;

					for ( int j = 0; j < sampleCount; ++j )
					{
						// The wavelet is a cosine damped by an exponential in the absolute
						// distance from dT, so it is symmetric about the arrival and fades within
						// a few hundredths of a second.
						float dTm = (float) Math.abs( dT - ( j * .001 * sampleRate ) );
						float sig = (float)( Math.cos( dTm / 0.007f ) * Math.exp( - dTm / 0.012f ) );
						// Add in some randomness on top
						float noise = .5f * ( .5f - (float) Math.random() );
						float data = (float) ( 3.0f * sig + noise );
						trace[j] += data;
					}
				}

				// The second arrival uses the straight offset over the mean speed, capped by the
				// spread sum plus offset / alf. For offset 1000 with both speeds at 1000, the
				// straight time is 1.0 and the cap is 0.0433 * 2 + 0.5 ≈ 0.587, so the wavelet
				// sits at 0.587 s.
				double maxDuration = E.spread + S.spread + offset / alf;
				double averageVelocity = 0.5 * ( S.speed + E.speed );
				double threshold2 = offset / averageVelocity;
				double dT2 = Math.min( threshold2, maxDuration ); // no later than the max duration
				for ( int j = 0; j < sampleCount; ++j )
				{
					float dTm = (float) Math.abs( dT2 - ( j * .001 * sampleRate ) );
					float sig = (float)( Math.cos( dTm / 0.007f ) * Math.exp( - dTm / 0.012f ) );
					// This wavelet carries no noise of its own; only the direct components add
					// noise.
					float data = (float) ( 3.0f * sig );
					trace[j] += data;
				}

				// The filled buffer is passed to the trace with a 4.0 sample interval and a first
				// sample at zero, matching the j * 0.004 time axis used above.
				T.data().insertArray( trace, sampleCount );
				T.data().setSampleInterval( sampleRate );
				T.data().setFirstSampleCoord(0.0f);
			}
			// Advanced only after a complete build, so an exception leaves the index in place and
			// returns false.
			++ensembleIndex;
			return true;
		}
		catch (Exception e)	{ ExceptionMonitor.add(e); }
		return false;
	}

	/**************************************************************************
	 * Report how far we've proceeded
	 **************************************************************************/

	@Override
	public double percentDone() { return 100.0 * ensembleIndex / ( 0.01 + secondEvents.size() ); }

	/**************************************************************************
	 * Return the ensemble built by hasMoreEnsembles
	 **************************************************************************/

	@Override
	public Ensemble nextEnsemble() { return ensemble; }

	/**************************************************************************************************
	 * Create a widget for selecting parameters
	 **************************************************************************************************/

	@Override
	public boolean hasEditorWidget() { return true; }

	/**************************************************************************************************
	 * Copy the widget values into the parameters
	 **************************************************************************************************/

	@Override
	public void getParametersFromWidget()
	{
		int[] flags = ControlFlags.get();
		try
		{
			// Before the editor exists, the fields are null, so the parameters keep whatever
			// values were stored earlier.
			if ( editorPanel == null )
			{ return;	}

			// And get the parameters
			for (int i = 0; i < amplitudeFields.length; ++i )
			{
				// Each field's text is read through Tools_Widget.extractDouble with three numeric
				// arguments after the field, and the result is stored under a key suffixed with
				// the component number.
				params.double_put( lookupStrings[20] + Integer.toString(i), Tools_Widget.extractDouble(amplitudeFields[i], 500.0, 100.0, 3000.0 ) );
				params.double_put( lookupStrings[23] + Integer.toString(i), Tools_Widget.extractDouble(widthFields[i], 2000.0, 500.0, 100000.0 ) );
				// With null flags, only component 0 is stored and the scalar fields below are
				// skipped.
				if ( flags == null )
				{ return; }
			}
			params.double_put( lookupStrings[48], Tools_Widget.extractDouble(stepField, 50.0, 10.0, 200.0 ) );
			params.double_put( lookupStrings[0], Tools_Widget.extractDouble(baseField, 1000.0, 800.0, 3000.0 ) );
			params.double_put( lookupStrings[15], Tools_Widget.extractDouble(spanField, 1500.0, 1000.0, 4000.0 ) );
			params.double_put( lookupStrings[14], Tools_Widget.extractDouble(decayField, 8000.0, 2000.0, 20000.0 ) );
			params.double_put( lookupStrings[56], Tools_Widget.extractDouble(lengthField, 2000.0, 4000.0, 5000.0 ) );
			params.double_put( lookupStrings[45], Tools_Widget.extractDouble(rangeField, 40000.0, 10000.0, 100000.0 ) );
			params.double_put( lookupStrings[41], Tools_Widget.extractDouble(thresholdField, 3000.0, 500.0, 6000.0 ) );
			params.double_put( lookupStrings[20], Tools_Widget.extractDouble(noiseField, 3000.0, 1000.0, 10000.0 ) );
		}
		catch (Exception e) { ExceptionMonitor.add(e);	}
	}

	public void reloadEditorWidgetFromParams()
	{}

	@Override
	public JComponent editorWidget() throws Exception
	{
		int[] flags = ControlFlags.get();
		try
		{
			// The panel is built once; later calls return the same panel with its current field
			// contents.
			if (editorPanel == null)
			{
				editorPanel = LinearLayoutWidget.vert(3, null);

				stepField = new JTextField( lookupStrings[4]);
				baseField = new JTextField( lookupStrings[7]);
				spanField = new JTextField( lookupStrings[40]);
				decayField = new JTextField( lookupStrings[31]);
				lengthField = new JTextField( lookupStrings[30]);
				rangeField = new JTextField( lookupStrings[34]);
				thresholdField = new JTextField( lookupStrings[36]);
				noiseField = new JTextField( lookupStrings[35]);
				// Both arrays are reallocated here, so fields are always created fresh together
				// with the panel.
				amplitudeFields = new JTextField[5];
				widthFields = new JTextField[5];

				GridLayoutWidget grid = editorPanel.createGridLayoutWidget(3, lookupStrings[9], 0 );

				int column = 0;
				grid.addSimple( column++, new JLabel( lookupStrings[28] ), rangeField );
				grid.addSimple( column++, new JLabel( lookupStrings[39] ), stepField );
				grid.addSimple( column++, new JLabel( lookupStrings[50] ), baseField );
				grid.addSimple( column++, new JLabel( lookupStrings[3] ), spanField );
				grid.addSimple( column++, new JLabel( lookupStrings[47] ), decayField );
				grid.addSimple( column++, new JLabel( lookupStrings[55] ), lengthField );
				grid.addSimple( column++, new JLabel( lookupStrings[26] ), thresholdField );
				grid.addSimple( column++, new JLabel( lookupStrings[5] ), noiseField );
				grid = editorPanel.createGridLayoutWidget(3, lookupStrings[37], 0 );

				for (int i = 0; i < amplitudeFields.length; ++i )
				{
					// The initial amplitudes step by 500 (500 to 2500) and the widths by 200 (2000
					// to 2800).
					amplitudeFields[i] = new JTextField( Integer.toString(500 + ( 500 * i ) ) );
					widthFields[i] = new JTextField( Integer.toString(2000 + ( 200 * i ) ) );
					grid.addSimple( i, new JLabel( lookupStrings[6] ), amplitudeFields[i], widthFields[i] );
					if ( flags == null )
					{ break; }
				}

				if ( flags != null )
				{ editorPanel.addStretch(10); } // this pushes everything up
				// This must run after editorPanel is assigned and every field exists. Otherwise
				// getParametersFromWidget would return early or read null fields.
				getParametersFromWidget(); // store the initial field values into the parameters
			}
			return editorPanel;
		}
		catch (Exception e)	{ ExceptionMonitor.add(e); throw e; }
	}

	/**************************************************************************
	 * Do the work
	 **************************************************************************/

	protected void work(Ensemble ensemble) throws Exception
	{
		try
		{
			// Only records the ensemble passed in; the outputs below report and return this
			// reference.
			outputEnsemble = ensemble;
		}
		catch (Exception e)	{ ExceptionMonitor.add(e); workSucceeded = false; errorMessage = e.getMessage(); }
	}

	public int outputCount() { return 1; }

	/**************************************************************************
	 * Check for a problem in output
	 * @param output - index of output to be checked
	 * @return true if valid, false if invalid
	 **************************************************************************/

	public boolean outputValid(int output) throws Exception
	{
		try
		{
			switch(output)
			{
				// Only output 0 exists; any other index is reported as invalid.
				case 0: return (outputEnsemble != null);
				default: return false;
			}
		}
		catch (Exception e)	{ throw e; }
	}

	/**************************************************************************
	 * Return the name of an output
	 * @param output - index of output
	 * @return the output name
	 **************************************************************************/

	public String outputName(int output) throws Exception
	{
		try
		{
			switch(output)
			{
				case 0: return lookupStrings[8];
				// Any index other than 0 gets a shared fallback name from the table.
				default: return lookupStrings[33];
			}
		}
		catch (Exception e)	{ throw e; }
	}

	/**************************************************************************
	 * Return an output by index
	 **************************************************************************/

	@Override
	public Ensemble output(int id) throws Exception
	{
		try
		{
			switch(id)
			{
				case 0: return outputEnsemble;
				default: return null;
			}
		}
		catch (Exception e)	{ throw e; }
	}

	private static final String[] lookupStrings;
	static
	{
		// The table holds 58 entries, filled in order from two data blocks. Every character is
		// XORed with key ^ mask, where the mask cycles through seven values by position within the
		// entry.
		String[] strings = new String[58];
		int stringIndex = 0;
		String data = "";
		int dataLength = data.length();
		int entryLength = 5;
		int position = -1;
		int key = 90;
		boolean lastBlock = false;
		while (true)
		{
			++position;
			// The first entry of each block has a fixed length (5 for the first block, 2 for the
			// second). Each following entry is preceded by one character whose value gives its
			// length.
			char[] chars = data.substring(position, position + entryLength).toCharArray();
			for (int i = 0; i < chars.length; ++i)
			{
				int mask;
				switch (i % 7)
				{
					case 0: mask = 72; break;
					case 1: mask = 73; break;
					case 2: mask = 95; break;
					case 3: mask = 28; break;
					case 4: mask = 37; break;
					case 5: mask = 6; break;
					default: mask = 9; break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			// Interning makes each entry the canonical instance for its text.
			strings[stringIndex++] = new String(chars).intern();
			position += entryLength;
			if (position < dataLength)
			{
				// each following entry is prefixed by its length
				entryLength = data.charAt(position);
				continue;
			}
			// After the first block is used up, the second block is read with key 8; running out
			// of the second block ends the loop.
			if (lastBlock)
			{ break; }
			// the second block of entries uses another key
			data = "";
			dataLength = data.length();
			entryLength = 2;
			position = -1;
			key = 8;
			lastBlock = true;
		}
		lookupStrings = strings;
	}

}
