package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import javax.swing.JComponent;

/**
 * A worker that applies a power law (gamma) correction to the amplitudes of the seismic traces.
 */
public class GammaWorker extends EnsembleWorker_Base implements IParameterWidgetListener {


	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static {
		String[] table=new String[9];
		int count=0;
		String data="";
		int dataLength=data.length();
		int segmentLength='\b';
		int key=63;
		boolean lastPart=false;
		int pos=-1;
		while(true) {
			pos++;
			table[count++]=decode(data.substring(pos, pos+segmentLength), key);
			pos+=segmentLength;
			if(pos<dataLength) {
				// every further segment is preceded by its length
				segmentLength=data.charAt(pos);
				continue;
			}
			if(lastPart) break;
			// continue with the second encoded part
			lastPart=true;
			data="";
			dataLength=data.length();
			segmentLength='\u0005';
			key=93;
			pos=-1;
		}
		STRINGS=table;
	}

	private static String decode(String segment, int key) {
		char[] chars=segment.toCharArray();
		for(int i=0;i<chars.length;i++) {
			int mask;
			switch(i%7) {
				case 0: mask=45; break;
				case 1: mask=95; break;
				case 2: mask=41; break;
				case 3: mask=91; break;
				case 4: mask=17; break;
				case 5: mask=30; break;
				default: mask=27; break;
			}
			chars[i]=(char)(chars[i]^(key^mask));
		}
		return new String(chars).intern();
	}
	
	/**
	 * Constructs the worker.
	 */
	public GammaWorker() {
		super();
		
		try {
			workerName = STRINGS[2];
			workerDescription = STRINGS[8];
			workerGroup = STRINGS[5];
			available = true;

		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}		

	}
	
	/**
	 * Returns the unique ID of the worker.  
	 */
	@Override
	public String uniqueID() {		
		return STRINGS[3];
	}

	
	/**
	 * Sets the gamma correction exponent.
	 * 
	 * @param gamma Gamma correction exponent.
	 */
	public void setGamma(double gamma) {
		try {
			gamma = Math.max(0.1, gamma);
			parameters.double_put(STRINGS[7],gamma);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}		
	}

	
	// default variables
	protected Ensemble ensemble=null;
	protected float[] samples=null;
	
	// parameter panel components
	protected LinearLayoutWidget layout;	
	protected SliderWidget gammaSlider;
	
		
	/**
	 * Implementation of the IParameterWidgetListener interface.
	 * 
	 * @param source Not used.
	 */
	public void handleParameterWidgetChanged(Object source) {
		try { 
			getParametersFromWidget();
			broadcast(this,STRINGS[0]);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}
	
	
	/**
	 * 	 Overrides EnsembleWorker_Base.hasEditorWidget() to indicate that this type of worker
	 *  does have a visual editor.
	 */
	@Override
	public boolean hasEditorWidget() {		
		return true;
	}


	/**
	 * Returns the parameter panel component.
	 */
	@Override
	public JComponent editorWidget() throws Exception {		
		try {
			if(layout==null) {
				
				// create the layout
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
							
				// create the gamma slider
				gammaSlider=new SliderWidget(this,null, STRINGS[7], 0,parameters.double_get(STRINGS[4], 1.0),0.1,10.0);
				gammaSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(gammaSlider,
							-1,
							null,
							true);
						
				// add widgets to the layout
			    layout.addComponent(gammaSlider ,0);			    
			    
				// make the layout stretch
			    layout.addStretch(10);
			}
			
			return layout;
			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}

	}

	/**
	 * Gets the parameters from the parameter panel.
	 */
	@Override
	public void getParametersFromWidget() {
		try {
			if(layout==null) return;
			parameters.double_put(STRINGS[7], gammaSlider.getDoubleValue());			
		} catch(Exception e) {
			ExceptionMonitor.add(e);		
		}
	}


	public void reloadEditorWidgetFromParams() {
	}


	/**
	 * Main work function of the worker.
	 */
	protected void work(Ensemble ensembleIn) throws Exception {		
		String token=RmsNormalizeWorker.getToken();
		try {			
			// remember the ensemble for retrieval later
			ensemble=ensembleIn;
						
			// get the parameters
			double gamma=parameters.double_get(STRINGS[7], 1.0);		
			
			// loop over the input traces of the ensemble 
			for(int trace_i=0;trace_i<ensembleIn.traceCount();trace_i++) {
				
				// get the ensemble trace
				EnsembleTrace trace=ensembleIn.trace(trace_i);
				
				// is this a normal trace with floating point samples?
				if(token==null) break;
				if(trace.hasData()) {
					
					// get the array of samples of input ensemble trace as a float array
					FloatArrayWrapper wrapper=trace.data();
					
					// on the first time through, create the temporary buffer to hold the traces's samples
					if(samples==null) samples=new float[wrapper.length()];
					
					// if the number of samples in the input trace has changed, we need to regenerate the temporary buffer to hold the traces's samples
					if(samples.length!=wrapper.length()) samples=new float[wrapper.length()];
						
					// copy the floating point data to a temporary buffer
					wrapper.copyToArray(samples);
					
					// apply the gamma correction to the data
					for(int i=0;i<samples.length;i++) {
						float v=samples[i];
						if (token==null) break;
						if(v>0) v=(float)Math.exp(gamma*Math.log(v));
						if(v<0) v=0.0f-(float)Math.exp(gamma*Math.log(0.0f-v));
						samples[i]=v;
					}
					
					// install the corrected data back into the ensemble trace
					wrapper.insertArray(samples,samples.length);
				}
			}			
		} catch(Exception e) {
			ExceptionMonitor.add(e);
			workSucceeded=false;
			workErrorMessage=e.getMessage();
		}
	}	

	
	// if the worker has one output, an ensemble, then implementing the following four methods makes the processing flow work	
	
	public int outputCount() {
		return 1;
	}


	public boolean outputValid(int outputIndex) throws Exception {
		if(outputIndex!=0) return false;
		return ensemble!=null;
	}


	public String outputName(int outputIndex) throws Exception {
		if(outputIndex==0) return STRINGS[6];
		return STRINGS[1];
	}


	@Override
	public Ensemble output(int index) throws Exception {
		if(index==0) return ensemble;
		return null;
	}

}
