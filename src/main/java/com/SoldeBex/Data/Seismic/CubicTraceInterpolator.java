/*
 * Fits a piecewise cubic through a trace's samples so that values can be read at any time between
 * samples, and finds its peaks and troughs. prepareInput builds one set of coefficients a, b, c, d
 * per sample interval; interpolate and computeExtrema then read those arrays with the stored start
 * time, sample interval and validity flag. A new prepareInput replaces all of that shared state,
 * so calls made after it see the new trace. copyToOther hands the fitted state to another instance
 * of the same class.
 */
package com.SoldeBex.Data.Seismic;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;

import java.util.ArrayList;

public class CubicTraceInterpolator implements ITraceInterpolator
{
	// Per-sample cubic coefficients: value = a + b*x + c*x^2 + d*x^3 for x in [0,1).
	protected float [] m_a = new float[30], m_b = new float[30], m_c = new float[30], m_d = new float[30];

	protected float [] m_input = new float[30];
	protected float m_inputTime0;
	/**
	 * The returned array is the internal buffer, and it can be longer than the last input, because
	 * it is allocated with 50 spare slots.
	 */
	public float[] input(){ return m_input; }
	@Override
	public float   inputTime0(){ return m_inputTime0; }
	public void setInputTime0( float t0 ){ m_inputTime0 = t0; }


	protected float    m_inputDigi;
	@Override
	public float   inputDigi(){ return m_inputDigi; }
	
	
	protected boolean    m_inputValid = false;
	public boolean    inputValid(){ return m_inputValid; }
	
	
	/**
	 * Cached so that interpolate multiplies instead of divides; a zero sample interval makes it
	 * infinite rather than throwing.
	 */
	protected float m_inverseInputDigi;
	/**
	 * Fractional upper bound for sample indices: an index below it always truncates to an interval
	 * that has coefficients.
	 */
	protected float m_maxInputSampleIndex;
	

	protected static CubicTraceInterpolator m_singleton = null;
	public static CubicTraceInterpolator singletonA(){
		try{
			if(m_singleton==null){
				m_singleton = new CubicTraceInterpolator();
			}
			return m_singleton;			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return null;
	}
	
	protected void setInputValid(boolean value){ m_inputValid = value; }
	protected void setMaxInputSampleIndex(float value){ m_maxInputSampleIndex = value; }
	
	
	/**
	 * Copies the coefficients, timing, validity and max index, which are all that interpolate
	 * reads; any other implementation type is rejected with an exception.
	 */
	@Override
	public void copyToOther(ITraceInterpolator Other)throws Exception{
		try{
			if(!(Other instanceof CubicTraceInterpolator)){
				Exception ex = new Exception("");
				throw ex;
			}
			
			CubicTraceInterpolator cti = (CubicTraceInterpolator)Other;
			cti.insertABCD( m_a,m_b,m_c,m_d );
			cti.setTimeAndDigi( m_inputTime0,m_inputDigi );
			cti.setInputValid( m_inputValid );
			cti.setMaxInputSampleIndex(m_maxInputSampleIndex);
			
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}
	
	protected void setTimeAndDigi(float inputTime0,float inputDigi)throws Exception{
		try{
			m_inputTime0	= inputTime0;
			m_inputDigi 	= inputDigi;
			m_inverseInputDigi = 1.0f/inputDigi;
		}
		catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Resizes the target arrays only when their length differs, then copies all a.length entries.
	 */
	protected void insertABCD(float  [] a,float  [] b,float  [] c,float  [] d){
		try{
			int N = a.length;
			if( m_a.length!= N ){
				m_a = new float[N];
				m_b = new float[N];
				m_c = new float[N];
				m_d = new float[N];
			}
			System.arraycopy(a,0,m_a,0,N);
			System.arraycopy(b,0,m_b,0,N);
			System.arraycopy(c,0,m_c,0,N);
			System.arraycopy(d,0,m_d,0,N);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

	
	protected float[] m_tempTraceArray = new float[20];
	@Override
	public void prepareInput(EnsembleTrace inputTrace){
		try{
			m_inputValid = false;
			if(inputTrace==null)return;
			
			FloatArrayWrapper wrapper = inputTrace.data();
			// We need at least two samples.
			if(wrapper.length()<2){
				return;
			}
			
			// m_tempTraceArray is used during the computation.
			if(m_tempTraceArray.length<=wrapper.length()){
				m_tempTraceArray = new float[100+wrapper.length()];
			}
			
			wrapper.copyToArray(m_tempTraceArray);
			prepareInput(java.util.Arrays.copyOf(m_tempTraceArray, wrapper.length()),
						 wrapper.getFirstSampleCoord_WithShifts(),
						 wrapper.getSampleInterval());
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
	@Override
	public void prepareInput(float[]Input,float inputTime0,float inputDigi){
		try{
			// Time and interval are stored even when the input is then rejected as too short.
			m_inputTime0 = inputTime0;
			m_inputDigi = inputDigi;
			m_inverseInputDigi = 1.0f/inputDigi;
			
			m_inputValid = false;
			// hermite needs at least 4 input values.
			if(Input==null){
				return;
			}
			if(Input.length<4){
				return;
			}
			
			int N = Input.length;
			
			// The valid domain for time is to just less than this maxInputSampleIndex.
		 	m_maxInputSampleIndex = (N-1)-0.001f;
		 	
		 	
		 	// Allocate the coeffs if necessary.
		 	// The constructed arrays can be a bit bigger, in case the original array is increased a bit in size.
		 	if( m_input.length < N || m_a.length < N ){
		 		m_input = new float[N+50];
		 		
				m_a = new float[N+50];
				m_b = new float[N+50];
				m_c = new float[N+50];
				m_d = new float[N+50];
		 	}
			System.arraycopy(Input,0,m_input,0,N);
			
			
			// The first interval cannot use the sample before it, so it is linear.
			m_a[0] = Input[0];
			m_b[0] = Input[1]-Input[0];
			m_c[0] = 0f;
			m_d[0] = 0f;
			// Likewise the interval at N-2 cannot use two samples after it, so it is linear.
			m_a[N-2] = Input[N-2];
			m_b[N-2] = Input[N-1]-Input[N-2];
			m_c[N-2] = 0f;
			m_d[N-2] = 0f;
			
			// Each interior cubic passes through Input[i] at x = 0 and Input[i+1] at x = 1, since
			// a+b+c+d reduces to Input[i+1]. Example: inputs 0,1,2,3 at i = 1 give a = 1, b = 1, c
			// = 0, d = 0, so a straight line is reproduced exactly.
			for(int i=1;i<N-2;i++){
				m_a[i] = Input[i];
				m_c[i] = 0.5f*(Input[i+1]+Input[i-1])-Input[i];
				// Uses 3x as input, and then is multiplied by 1/6
				m_d[i] = (Input[i+2]-Input[i-1]+3f*(Input[i]-Input[i+1]))*0.16666666666666666666666666666666f;
				m_b[i] = 0.5f*(Input[i+1]-Input[i-1])-m_d[i];
			}
			
			
			m_inputValid = true;

		}
		catch(Exception ex){
			ExceptionMonitor.add( ex );
		}
	}
	
	
	
	protected class Extrema{
		public float Amplitude;
		public float Time;
	}
	
	/**
	 * Entries are reused between calls; only the first m_numPeaks (or m_numTroughs) entries belong
	 * to the latest computeExtrema.
	 */
	protected ArrayList< Extrema > m_peakList = new ArrayList<Extrema>();
	protected int m_numPeaks = 0;
	protected ArrayList< Extrema > m_troughList = new ArrayList<Extrema>();
	protected int m_numTroughs = 0;

	/**
	 * Uses the coefficients left by the last prepareInput, so it must follow a successful fit.
	 */
	public void computeExtrema(){
		try{
			m_numTroughs = 0;
			m_numPeaks = 0;			
			
			// Peaks have negative second derivative and first derivative = 0.
			// Troughs have positive second derivative and first derivative = 0.

			int maxIndex = (int)(m_maxInputSampleIndex-0.5f);
			
			for(int i=1;i<maxIndex;i++){

					// Solve the derivative quadratic to find stationary points in [0,1].
		    	double a = 3f*m_d[i];
		    	double b = 2f*m_c[i];
		    	double c = m_b[i];
		    	double fac = b*b-4.0*a*c;
		    	
		    	// Only two distinct real roots are tried; a repeated root (fac equal to zero) is
		    	// not recorded.
		    	if(fac>0.0){
		    		
		    		if(Math.abs(a)>0.0){
		    		
		    			double x = (-b+Math.sqrt(fac))/(2*a);
		    			if(x>=0&&x<=1.0){
				    		double second = 2.0f*m_c[i] + 6.0f*m_d[i]*x;
				    		double output = m_a[i] + x*m_b[i] + x*x*m_c[i] + x*x*x*m_d[i];
				    		// A trough is kept only below zero and a peak only above zero.
				    		if(second>0.0&&output<0.0){
				    			if(m_numTroughs>=m_troughList.size()){
				    				m_troughList.add(new Extrema());
				    			}
				    			Extrema e = m_troughList.get(m_numTroughs);
				    			e.Amplitude=(float)output;
				    			// Example: time0 = 0, digi = 4, i = 3, x = 0.25 gives a time of
				    			// 13.
				    			e.Time=m_inputTime0+m_inputDigi*(float)(i+x);
				    			m_numTroughs++;
				    		}
				    		if(second<0.0&&output>0.0){
				    			if(m_numPeaks>=m_peakList.size()){
				    				m_peakList.add(new Extrema());
				    			}
				    			Extrema e = m_peakList.get(m_numPeaks);
				    			e.Amplitude=(float)output;
				    			e.Time=m_inputTime0+m_inputDigi*(float)(i+x);
				    			m_numPeaks++;
				    		}
		    			}

			    		x = (-b-Math.sqrt(fac))/(2*a);
			    		if(x>=0&&x<=1.0){
				    		double second = 2.0f*m_c[i] + 6.0f*m_d[i]*x;
				    		double output = m_a[i] + x*m_b[i] + x*x*m_c[i] + x*x*x*m_d[i];
				    		if(second>0.0&&output<0.0){
				    			if(m_numTroughs>=m_troughList.size()){
				    				m_troughList.add(new Extrema());
				    			}
				    			Extrema e = m_troughList.get(m_numTroughs);
				    			e.Amplitude=(float)output;
				    			e.Time=m_inputTime0+m_inputDigi*(float)(i+x);
				    			m_numTroughs++;
				    		}
				    		if(second<0.0&&output>0.0){
				    			if(m_numPeaks>=m_peakList.size()){
				    				m_peakList.add(new Extrema());
				    			}
				    			Extrema e = m_peakList.get(m_numPeaks);
				    			e.Amplitude=(float)output;
				    			e.Time=m_inputTime0+m_inputDigi*(float)(i+x);
				    			m_numPeaks++;
				    		}
			    		}
		    		}
		    	}
			}
			
		}
		catch(Exception ex){
			
			ExceptionMonitor.add( ex );
		}
	}
	
	
	@Override
	public float interpolate(float inputTime)throws Exception{
		try{
			if(!m_inputValid){
				Exception ex = new Exception( "m_inputValid == false" );
				throw ex;
			}
			// Times outside the input range give zero.
			float inputSampleIndex = (inputTime-m_inputTime0)*m_inverseInputDigi;
			if((inputSampleIndex>=0)&&(inputSampleIndex<m_maxInputSampleIndex)){
				int i=(int)inputSampleIndex;
				float x=(inputSampleIndex-i);
			    float Value = m_a[i];
			    Value += x*m_b[i];
			    Value += x*x*m_c[i];
			    Value += x*x*x*m_d[i];
				return Value;
			}
		}
		catch(Exception e){
			ExceptionMonitor.add( e );
		}
		
		return 0f;
	}
	
	
	@Override
	public void interpolate(float[] output,float outputTime0,float outputDigi){
		try{
			for(int i=0;i<output.length;i++)
			{
				output[i] = 0;
			}

			if(!m_inputValid){
				return;
			}

			for(int i=0;i<output.length;i++){
				float inputTime = i*outputDigi + outputTime0;
				float y = interpolate(inputTime);
				output[i] = y;
			}
        }
        catch(Exception ex){
        	ExceptionMonitor.add( ex );
        }
	}
}
