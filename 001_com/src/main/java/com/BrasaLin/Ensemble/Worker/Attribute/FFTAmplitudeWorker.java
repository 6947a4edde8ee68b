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
import com.BrasaLin.Math.GridTransform;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class FFTAmplitudeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{

	// Fields
	protected FFT_ShortWindowAnalysis fftAnalysis = new FFT_ShortWindowAnalysis();
	protected Ensemble					ensemble = null;
	protected float[]					spectrumBuffer = null;

	// Widgets
	protected LinearLayoutWidget editorLayout;
	protected JTextField windowSizeField;
	protected JTextField overlapField;
	protected JTextField lowStartField;
	protected JTextField lowEndField;
	protected JTextField highStartField;
	protected JTextField highEndField;

	protected GridTransform peakFinder = new GridTransform();

	// Constructor
	public FFTAmplitudeWorker()
	{
		try 
		{
			name = strings[18];
			category = strings[9];
			description = strings[4];
			enabled = true;
		} 
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[15];
	}
	
	// Widget implementation
	
	public void handleParameterWidgetChanged(Object widget)
	{
		try
		{
			applyWidgetValues();
		} 
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try
		{
			applyWidgetValues();
		} 
		catch (Exception ee) {
			ExceptionMonitor.add(ee);
		}
	}	

	// * Widget Implementation
	
	protected void applyWidgetValues()
	{
		try
		{
			float lowStartFreq  = 	(float) Tools_Widget.extractDouble(lowStartField, 		35.0, 	0.0, 120.0);
			float lowEndFreq  	= 	(float) Tools_Widget.extractDouble(lowEndField, 		80.0, 	lowStartFreq + 1f,  240.0);
			float highStartFreq = 	(float) Tools_Widget.extractDouble(highStartField, 		0.0, 	0.0, 120.0);
			float highEndFreq  	= 	(float) Tools_Widget.extractDouble(highEndField, 		25.0,	highStartFreq + 1f,  240.0);
			float windowSize 	= 	(float) Tools_Widget.extractDouble(windowSizeField, 	64.0, 	10.0, 1020.0);
			float overlap  		= 	(float) Tools_Widget.extractDouble(overlapField, 		12, 	4, 100.0);

			parameters.double_put(strings[30], windowSize);
			parameters.double_put(strings[22], overlap);
			parameters.double_put(strings[5], lowStartFreq);
			parameters.double_put(strings[6], lowEndFreq);
			parameters.double_put(strings[16], highStartFreq);
			parameters.double_put(strings[14], highEndFreq);
			
			broadcast(this, strings[1]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	/** Stores the widget values in the parameters, once the editor has been built. **/
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (editorLayout == null)		// The editor has not been built yet.
				return;
			
			applyWidgetValues();	
		}
		catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public boolean hasEditorWidget() 
	{
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		
		getTag();
				
		try
		{
			// Build the editor layout.
			if (editorLayout == null)
			{
				editorLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);


				float windowSize = (float) parameters.double_get(strings[30], 64.0);
				float overlap = (float) parameters.double_get(strings[22], 12.0);
				float lowStartFreq = (float) parameters.double_get(strings[5], 35.0) ;
				float lowEndFreq = (float) parameters.double_get(strings[6], 80.0) ;
				float highStartFreq = (float) parameters.double_get(strings[16], 5.0) ;
				float highEndFreq = (float) parameters.double_get(strings[14], 25.0) ;
				

				windowSizeField = new JTextField(Float.toString(windowSize));
				overlapField = new JTextField(Float.toString(overlap));
				lowStartField = new JTextField(Float.toString(lowStartFreq));
				lowEndField = new JTextField(Float.toString(lowEndFreq));
				highStartField = new JTextField(Float.toString(highStartFreq));
				highEndField = new JTextField(Float.toString(highEndFreq));

				windowSizeField.addActionListener(this);
				overlapField.addActionListener(this);
				lowStartField.addActionListener(this);
				lowEndField.addActionListener(this);
				highStartField.addActionListener(this);
				highEndField.addActionListener(this);

				GridLayoutWidget gridLayout = editorLayout.createGridLayoutWidget(3, strings[25], 0);
				
				gridLayout.addSimple(1, new JLabel(strings[20]), windowSizeField);
				gridLayout.addSimple(2, new JLabel(strings[17]), overlapField);
				
				gridLayout = editorLayout.createGridLayoutWidget(3, strings[24], 0);

				gridLayout.addSimple(1, new JLabel(strings[2]), lowStartField);
				gridLayout.addSimple(2, new JLabel(strings[3]), lowEndField);
				
				gridLayout = editorLayout.createGridLayoutWidget(3, strings[11], 0);

				gridLayout.addSimple(3, new JLabel(strings[23]), highStartField);
				gridLayout.addSimple(4, new JLabel(strings[29]), highEndField);

				editorLayout.addStretch(10);
			}
		}
		catch (Exception e) 
		{
			ExceptionMonitor.add(e);
			throw e;
		}

		if (RefractionModel2.getTag() != null)
			setTag("");

		return editorLayout;
	}

	protected void plotSpectrum(float[] amplitudes, float frequencyIncrement, float minFrequency, float maxFrequency, boolean log)
	{
		String tag = getTag();

		try
		{
			int iminFreq 	= (int) (0.5 + minFrequency / frequencyIncrement);
			int imaxFreq 	= (int) (0.5 + maxFrequency / frequencyIncrement);
			
			iminFreq = Math.max(0, iminFreq);
			imaxFreq = Math.min(imaxFreq, amplitudes.length / 2);

			peakFinder.reset();		// This will need a modification (a map) if you want to plot several curves simultaneously.

			for (int i = iminFreq; i <= imaxFreq; i++)
			{
				float v = amplitudes[i];
				if (tag == null)
					return;
				if (log)
					v = (float) Math.log10(v);
				peakFinder.addPoint((i * frequencyIncrement), v);
			}

			peakFinder.findPeak();
		}
		catch (Exception bde) {
			ExceptionMonitor.add(bde);
		}
	}

	/** Returns f when it already has the requested length (at least 10), otherwise a new array. **/
	protected float[] ensureCapacity(int n, float[] f)
	{
		try
		{
			if (n < 10)
				n = 10;
			if (f == null)
				f = new float[n];
			else
			{
				if (f.length != n)	
					f = new float[n];
			}
			
			return f;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
		
		return new float[n];
	}
	
	protected void work(Ensemble inputEnsemble) throws Exception
	{
		String tag = getTag();
		
		try
		{
			ensemble = inputEnsemble;
			parameters.int_get(strings[0], 21);
			float lowStartFreq = (float) parameters.double_get(strings[12], 35.0) ;
			float lowEndFreq = (float) parameters.double_get(strings[27], 80.0) ;
			float highStartFreq = (float) parameters.double_get(strings[10], 5.0) ;
			float highEndFreq = (float) parameters.double_get(strings[21], 25.0) ;

			float windowDuration = (float) parameters.double_get(strings[19], 64.0);
			float overlap = (float) parameters.double_get(strings[26], 12.0);

			float[] fpeaksfreq = new float[10];
			float[] famppeaks = new float[10];

			for (int itrace = 0; itrace < inputEnsemble.traceCount(); itrace++)
			{
				EnsembleTrace trace = inputEnsemble.trace(itrace);

				if (tag == null)
					return;
				if (!trace.hasData())
					continue;
				
				FloatArrayWrapper data = trace.data();
				
				fpeaksfreq = ensureCapacity(data.length(), fpeaksfreq);
				famppeaks = ensureCapacity(data.length(), famppeaks);

				// Copy the trace data into the fft analysis object.
				spectrumBuffer = ensureCapacity(data.length(), spectrumBuffer);
				data.copyToArray(spectrumBuffer);
				fftAnalysis.insertTraceData(spectrumBuffer, data.getFirstSampleCoord_WithShifts(), data.getSampleInterval());

				// Compute the fft amplitudes.
				fftAnalysis.computeResampledTrace();
				fftAnalysis.computeAllData(windowDuration, overlap, true);
				
				float[][] amp = fftAnalysis.fftAmp();
				
				for (int i = 0; i < data.length() && tag != null; i++)
				{

					plotSpectrum(amp[i], fftAnalysis.frequencyIncrement(), lowStartFreq, lowEndFreq, false);

					famppeaks[i] = (float) peakFinder.peakValue;
					fpeaksfreq[i] = (float) peakFinder.peakPosition;
				
				}

				float si = data.getSampleInterval();
				float fsc = data.getFirstSampleCoord_WithShifts();

				trace.putSupplementalData(strings[8], fpeaksfreq, si, fsc);
				trace.putSupplementalData(strings[7], famppeaks, si, fsc);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			success = false;
			errorMessage = e.getMessage();
		}
	}

	public int outputCount() 
	{
		return 1;
	}
	
	public boolean outputValid(int output) throws Exception
	{
		try
		{
			if (output != 0)
				return false;
			return ensemble != null;
		}
		catch (Exception e) {
			throw e;
		}
	}
	
	public String outputName(int output) throws Exception
	{
		try
		{
			if (output == 0)
				return strings[28];
		}
		catch (Exception e) {
			throw e;
		}
		
	return strings[13];
	}

	@Override
	public Ensemble output(int output) throws Exception 
	{
		try
		{
			if (output == 0)
				return ensemble;
		}
		catch (Exception e) {
			throw e;
		}

		return null;
	}
	
	public void reloadEditorWidgetFromParams() {}
	
	private static String tag;

	public static void setTag(String value) {
		tag = value;
	}

	public static String getTag() {
		return tag;
	}

	private static final String[] strings;

	static {
		String[] decyphered = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0006';
		int pos = -1;
		int key = 14;
		boolean lastBlock = false;
	
		// Set tag here :
		setTag("");
	
		// Each entry is preceded by its length and is XORed with the block key and a 7-character pattern.
		while (true) 
		{
			pos++;
			char[] c = data.substring(pos, pos + chunkLength).toCharArray();

			for (int i = 0; i < c.length; i++)
				c[i] ^= key ^ ((i % 7) == 0 ? 'N' : (i % 7) == 1 ? '*' 
						: (i % 7) == 2 ? 'U' : (i % 7) == 3 ? 
						'.' : (i % 7) == 4 ? '<' : (i % 7) == 5 ? 'W' : 
						'X');

			decyphered[count++] = new String(c).intern();

			pos += chunkLength;
			if (pos < dataLength)
			{
				chunkLength = data.charAt(pos);
				continue;
			}

			if (lastBlock)
				break;

			// Switch to the second block.
			data = "";
			dataLength = "".length();
			chunkLength = '\r';
			pos = -1;
			key = 24;
			lastBlock = true;
		}

		strings = decyphered;
	}
}
