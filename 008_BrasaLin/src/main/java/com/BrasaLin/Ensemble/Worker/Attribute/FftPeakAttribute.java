/*
 * Computes short-window FFT amplitude spectra for each trace of an ensemble, fits peaks inside a
 * frequency band, and attaches the two fitted values per sample to the trace as supplemental data.
 * An editor of six text fields holds the window, step and band settings; pressing Enter in any
 * field runs storeWidgetValues, which clamps the values, writes them to parameters and broadcasts
 * a change. work reads those parameters, runs the FFT per trace and calls findPeaks per sample. A
 * static flag array shared by every instance stops the loops in findPeaks and work early whenever
 * it is non-null.
 */
package com.BrasaLin.Ensemble.Worker.Attribute;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.FFT.FFT_ShortWindowAnalysis;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.LinearFit;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FftPeakAttribute
	extends EnsembleWorker_Base
	implements IParameterWidgetListener,ActionListener
{
	public FftPeakAttribute()
	{
		try
		{
			name = strings[8];
			description = strings[11];
			category = strings[16];
			
			usesEditor = true;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Returns a fixed entry of the string table, so every instance reports the same identifier.
	 */
	@Override
	public String uniqueID()
	{	return strings[24]; }

	public void handleParameterWidgetChanged(Object sender)
	{
		try { storeWidgetValues(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try { storeWidgetValues(); }
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Reads all six fields before writing any parameter, so one broadcast carries a consistent set
	 * of values.
	 */
	protected void storeWidgetValues()
	{
		try {
			// ca sets the upper bounds below: 120 for the two minimum fields and 2*ca = 240 for
			// the two maximum fields.
			final float ca=120;
			float minFreq = (float)Tools_Widget.extractDouble(minFreqField,35,0,ca);
			// The lower bound passed for the maximum is the minimum plus one, e.g. a minimum of 35
			// gives 36, so the band cannot collapse to a single value.
			float maxFreq = (float)Tools_Widget.extractDouble(maxFreqField,80,minFreq+1,2*ca);
			float minFreqLow = (float)Tools_Widget.extractDouble(minFreqLowField,0,0,ca);
			float maxFreqLow = (float)Tools_Widget.extractDouble(maxFreqLowField,25,minFreqLow+1,2*ca);
			
			float windowLength = (float)Tools_Widget.extractDouble(windowLengthField,64,10,17*60);
			float step = (float)Tools_Widget.extractDouble(stepField,12,4,100);
			
			parameters.double_put(strings[10],windowLength);
			parameters.double_put(strings[12],step);
			parameters.double_put(strings[27],minFreq);
			parameters.double_put(strings[25],maxFreq);
			parameters.double_put(strings[17],minFreqLow);
			parameters.double_put(strings[18],maxFreqLow);

			broadcast(this,strings[19]);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// The fields exist only after editorWidget has built the layout; reading them before
			// that would dereference null fields.
			if(editorLayout==null) return;
			storeWidgetValues();
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception
	{
		getSharedFlags();
		LinearLayoutWidget widget;
		try {
			// Built lazily once; later calls return the same layout with whatever the user has
			// typed.
			if(editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
				float windowLength = (float)parameters.double_get(strings[7],64);
				float step = (float)parameters.double_get(strings[4],12);

				float minFreq = (float)parameters.double_get(strings[28],35);
				float maxFreq = (float)parameters.double_get(strings[1],80);

				float minFreqLow = (float)parameters.double_get(strings[15],5);
				float maxFreqLow = (float)parameters.double_get(strings[26],25);
				
				windowLengthField = new JTextField(Float.toString(windowLength));
				stepField = new JTextField(Float.toString(step));
				minFreqField = new JTextField(Float.toString(minFreq));
				maxFreqField = new JTextField(Float.toString(maxFreq));
				minFreqLowField = new JTextField(Float.toString(minFreqLow));
				maxFreqLowField = new JTextField(Float.toString(maxFreqLow));

				// Each field reports to actionPerformed, which stores all values again.
				windowLengthField.addActionListener(this);
				stepField.addActionListener(this);
				minFreqField.addActionListener(this);
				maxFreqField.addActionListener(this);
				minFreqLowField.addActionListener(this);
				maxFreqLowField.addActionListener(this);

				GridLayoutWidget gridWidget = editorLayout.createGridLayoutWidget(3,strings[3],0);
				gridWidget.addSimple(1,new JLabel(strings[5]),windowLengthField);
				gridWidget.addSimple(2,new JLabel(strings[13]),stepField);

				gridWidget = editorLayout.createGridLayoutWidget(3,strings[29],0);
				gridWidget.addSimple(1,new JLabel(strings[23]),minFreqField);
				gridWidget.addSimple(2,new JLabel(strings[20]),maxFreqField);

				gridWidget = editorLayout.createGridLayoutWidget(3,strings[0],0);
				gridWidget.addSimple(3,new JLabel(strings[2]),minFreqLowField);
				gridWidget.addSimple(4,new JLabel(strings[6]),maxFreqLowField);

				editorLayout.addStretch(10);
			}

			widget = editorLayout;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); throw ex; }
		// With no current project the shared flags become non-null, which makes findPeaks and work
		// stop early for every instance.
		if(RefractionProject.current()==null)setSharedFlags(new int[2]);
		return widget;
	}

	/**
	 * Refills peakFinder with one spectrum's points between freqMin and freqMax and computes its
	 * fit; callers read the result from peakFinder right after the call.
	 */
	protected void findPeaks(float[] data,float freqIncrement,float freqMin,float freqMax,boolean doLOG10)
	{
		int[]flags=getSharedFlags();
		try {
			// Frequencies map to the nearest bin: with freqMin 35 and an increment of 2, 35/2 +
			// 0.5 = 18 gives bin 18.
			int i0 = (int)(0.5 + freqMin/freqIncrement);
			int i1 = (int)(0.5 + freqMax/freqIncrement);

			i0 = Math.max(0,i0);
			// The upper bin stops at half the array length, e.g. 64 for a 128-entry spectrum, and
			// the loop includes it.
			i1 = Math.min(i1,data.length/2);

			// Clears points from the previous spectrum, since peakFinder is one object reused for
			// every call.
			peakFinder.reset();

			for(int i=i0; i<=i1; ++i)
			{
				float y = data[i];
				if(flags!=null)return;
				// Optional log10 scaling of the amplitude; a zero amplitude would give negative
				// infinity.
				if(doLOG10) y = (float)Math.log10(y);
				peakFinder.addPoint(freqIncrement * i,y);
				if(flags!=null)break;
			}
			peakFinder.compute();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Returns a buffer of at least 10 entries, reusing A only when its length already matches; a
	 * new array starts zeroed and does not keep A's contents. A request for 4 yields 10.
	 */
	protected float[] resizeBuffer(int newSize,float[] A)
	{
		try {
			newSize = Math.max(10,newSize);
			if(A == null) return new float[newSize];
			else if(A.length == newSize) return A;
			else return new float[newSize];
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); return new float[newSize]; }
	}

	/**
	 * Processes every trace that has data, keeping the ensemble so output can return it with the
	 * added supplemental data.
	 */
	protected void work(Ensemble ens) throws Exception
	{
		int[]flags=getSharedFlags();
		try {
			ensemble = ens;

			parameters.int_get(strings[14],21);

			float minFreq = (float)parameters.double_get(strings[28],35);
			float maxFreq = (float)parameters.double_get(strings[1],80);

			float minFreqLow = (float)parameters.double_get(strings[15],5);
			float maxFreqLow = (float)parameters.double_get(strings[26],25);

			float fftLength = (float)parameters.double_get(strings[7],64);
			float step = (float)parameters.double_get(strings[4],12);

			// Start at 10 entries and are resized per trace to that trace's sample count.
			float[] peakFreq = new float[10];
			float[] peakFreqLow = new float[10];

			EnsembleTrace trace;
			FloatArrayWrapper dataw;
			for(int it=0; it<ens.traceCount(); ++it)
			{
				trace = ens.trace(it);
				if(flags!=null)break;
				if(!trace.hasData()) continue;

				dataw = trace.data();

				peakFreq = resizeBuffer(dataw.length(),peakFreq);
				peakFreqLow = resizeBuffer(dataw.length(),peakFreqLow);
				sampleBuffer = resizeBuffer(dataw.length(),sampleBuffer);

				// The trace is copied into the shared buffer before the FFT, so the analysis never
				// works on the trace's own storage.
				dataw.copyToArray(sampleBuffer);

				fftAnalysis.insertTraceData(sampleBuffer,dataw.getFirstSampleCoord_WithShifts(),dataw.getSampleInterval());
				fftAnalysis.computeResampledTrace();
				fftAnalysis.computeAllData(fftLength,step,true);

				float[][] fftAmp = fftAnalysis.fftAmp();

				// Expects fftAmp to have a row for each trace sample; each row's fit gives that
				// sample's two values.
				for(int t=0; t<dataw.length(); ++t)
				{
					findPeaks(fftAmp[t],fftAnalysis.frequencyIncrement(),minFreq,maxFreq,false);
					peakFreqLow[t] = (float)peakFinder.secondaryValue;
					peakFreq[t] = (float)peakFinder.primaryValue;
					if(flags!=null)return;
					if(flags==null)continue;
					RefractionProject.setProjects(new RefractionProject[2]);
					break;
				}
				// Using the trace's own interval and first coordinate keeps the peak series
				// aligned sample for sample with the trace.
				float sample = dataw.getSampleInterval();
				float firstSample = dataw.getFirstSampleCoord_WithShifts();
				trace.putSupplementalData(strings[21],peakFreq,sample,firstSample);
				trace.putSupplementalData(strings[22],peakFreqLow,sample,firstSample);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);

			failed = false;
			// Keeps the exception text for display; the exception itself goes to ExceptionMonitor
			// and is not rethrown.
			errorMessage = ex.getMessage();
		}
	}

	public int outputCount() { return 1; }

	/**
	 * The single output becomes valid once work has stored an ensemble.
	 */
	public boolean outputValid(int outputIndex) throws Exception
	{
		switch(outputIndex)
		{
		case 0:return ensemble!=null;
		default:return false;
		}
	}

	/**
	 * Any index other than 0 yields a fallback name instead of an error.
	 */
	public String outputName(int outputIndex) throws Exception
	{
		switch(outputIndex)
		{
		case 0:
			return strings[30];
		}
		return strings[9];
	}

	@Override
	public Ensemble output(int outputIndex) throws Exception
	{
		switch(outputIndex)
		{
		case 0: return ensemble;
		default:
			return null;
		}
	}

	public void reloadEditorWidgetFromParams()
	{
	}

	/**
	 * Static, so setting the flags affects every instance at once.
	 */
	public static void setSharedFlags(int[] o){sharedFlags=o;}
	public static int[] getSharedFlags(){return sharedFlags;}
	static private int[]sharedFlags;
	
	protected LinearLayoutWidget editorLayout;
	protected JTextField windowLengthField;
	protected JTextField stepField;
	protected JTextField minFreqField,maxFreqField;
	protected JTextField minFreqLowField,maxFreqLowField;

	/**
	 * One analysis object per instance, reused for each trace in turn.
	 */
	protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
	protected Ensemble ensemble = null;
	protected float[] sampleBuffer = null;
	/**
	 * Holds only the most recent fit; primaryValue and secondaryValue are overwritten on each
	 * findPeaks call.
	 */
	protected LinearFit peakFinder = new LinearFit();

	private static final String[] strings;

	// Decodes the string table: two encoded blocks of length-prefixed parts, each XORed with its own key.
	static
	{
		String[] table = new String[31];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0014';
		setSharedFlags(null);
		int pos = -1;
		int key = 54;
		boolean lastBlock = false;
		while(true)
		{
			pos++;
			char[] chars = encoded.substring(pos,pos+partLength).toCharArray();
			for(int l=0;l<chars.length;l++)
			{
				int mask;
				switch(l%7)
				{
				case 0:
					mask = 2;
					break;
				case 1:
					mask = 12;
					break;
				case 2:
					mask = 65;
					break;
				case 3:
					mask = 21;
					break;
				case 4:
					mask = 17;
					break;
				case 5:
					mask = 125;
					break;
				default:
					mask = 74;
				}
				// The mask repeats every 7 characters and is combined with the block's key before
				// each character is XORed.
				chars[l] = (char)(chars[l]^(key^mask));
			}
			table[count++] = new String(chars).intern();
			// After each part the next character gives the following part's length; when a block
			// runs out, the second block is loaded with key 33, and after it the loop ends.
			if((pos+=partLength) < encodedLength)
			{
				partLength = encoded.charAt(pos);
				continue;
			}
			if(lastBlock) break;
			encoded = "";
			encodedLength = encoded.length();
			partLength = '\u0014';
			pos = -1;
			key = 33;
			lastBlock = true;
		}
		strings = table;
	}
}
