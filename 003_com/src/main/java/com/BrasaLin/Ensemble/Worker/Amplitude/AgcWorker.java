package com.BrasaLin.Ensemble.Worker.Amplitude;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import javax.swing.JComponent;

/**
 * A worker to remove variations in amplitude by using automatic gain control.
 */
public class AgcWorker extends EnsembleWorker_Base implements IParameterWidgetListener, GenericObjectListener.Listener {

	protected ArrayRenormalization renormalizer=new ArrayRenormalization();
	
	// encoded string table, decoded once when the class is loaded
	private static final String[] STRINGS;

	static {
		String[] table=new String[20];
		int count=0;
		String data="";
		int dataLength=data.length();
		int segmentLength='%';
		int key=53;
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
			segmentLength='\u001b';
			key=91;
			pos=-1;
		}
		STRINGS=table;
	}

	private static String decode(String segment, int key) {
		char[] chars=segment.toCharArray();
		for(int i=0;i<chars.length;i++) {
			int mask;
			switch(i%7) {
				case 0: mask=2; break;
				case 1: mask=9; break;
				case 2: mask=70; break;
				case 3: mask=114; break;
				case 4: mask=25; break;
				case 5: mask=54; break;
				default: mask=23; break;
			}
			chars[i]=(char)(chars[i]^(key^mask));
		}
		return new String(chars).intern();
	}
	
	/**
	 * Constructs the worker.
	 */
	public AgcWorker() {
		super();
		
		try {
			workerName = STRINGS[14];
			workerDescription = STRINGS[7];
			workerGroup = STRINGS[15];
			available = true;
			parameters.double_put(STRINGS[5],400.0);
			parameters.double_put(STRINGS[12],0.0);
			parameters.double_get(STRINGS[5],200.0);
			parameters.double_get(STRINGS[12],0.0);

		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}		

	}
	
	/**
	 * Returns the unique ID of the worker.  
	 */
	@Override
	public String uniqueID() {		
		return STRINGS[19];
	}

	
	/**
	 * Sets the length of the AGC window.
	 * 
	 * @param threshold Window length; values below 20 are raised to 20.
	 */
	public void setThreshold(double  threshold) {
		try {
			threshold = Math.max(20.0, threshold);
			parameters.double_put(STRINGS[5],threshold);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}		
	}

	
	// default variables
	protected Ensemble ensemble=null;
	protected float[] samples=null;
	
	// parameter panel components
	protected LinearLayoutWidget layout;	
	protected SliderWidget levelSlider;
	protected SliderWidget offsetSlider;
	protected ChoiceWidget2 agcSelector;
	
		
	/**
	 * Implementation of the IParameterWidgetListener interface.
	 * 
	 * @param source Not used.
	 */
	public void handleParameterWidgetChanged(Object source) {
		try { 
			getParametersFromWidget();
			broadcast(this,STRINGS[1]);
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
	 * Implementation of the GenericObjectListener.Listener interface that 
	 * allows the worker to detect when the user has changed the choice of AGC method.
	 */
	public void handleGenericObjectListener(Object source, Object object) {
		try {
			getParametersFromWidget();
			broadcast(this,STRINGS[4]);
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}


	/**
	 * Returns the parameter panel component.
	 */
	@Override
	public JComponent editorWidget() throws Exception {	
		String token=RmsNormalizeWorker.getToken();
		try {
			if(layout==null) {
				
				// create the layout
				layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
							
				// create the gain slider
				levelSlider=new SliderWidget(this,null, STRINGS[18], 0,parameters.double_get(STRINGS[9], 200.0),12.0,2000.0);
				levelSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(levelSlider,
							-1,
							null,
							true);
				// create the offset slider
				offsetSlider=new SliderWidget(this,null, STRINGS[10], 0,parameters.double_get(STRINGS[8], 0.0),0.0,100.0);		
				offsetSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(offsetSlider,
						-1,
						null,
						true);
				
				agcSelector=new ChoiceWidget2(LinearLayoutWidget.Direction.Vertical,STRINGS[3], STRINGS[0], STRINGS[17]);
				
				if (parameters.int_get(STRINGS[6],0)==0){
					agcSelector.setSelectedIndex(0);
					if (token==null)
						agcSelector.setSelectedIndex(1);
				} else {
					agcSelector.setSelectedIndex(1);
				}
								

				agcSelector.selectionNotifier().addListener(this);
							
				// add widgets to the layout
			    layout.addComponent(levelSlider ,0);			    	
			    layout.addComponent(offsetSlider,0);
			    layout.addComponent(agcSelector,0);
			    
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
			parameters.double_put(STRINGS[12], offsetSlider.getDoubleValue());
			parameters.double_put(STRINGS[5], levelSlider.getDoubleValue());
			parameters.int_put(STRINGS[13], agcSelector.getSelectedIndex());	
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
			double threshold=parameters.double_get(STRINGS[5], 200.0);		
			float level=(float)parameters.double_get(STRINGS[12], 0.0);
			
			// don't do agc for zero or very small thresholds
			if(Math.abs(threshold)<4.0) {
				workSucceeded=false;
				workErrorMessage=STRINGS[2];
				return;
			}
				
			// choose the AGC method
			ArrayRenormalization.AgcMethod method=ArrayRenormalization.AgcMethod.Center;
			if (parameters.int_get(STRINGS[13],0)==1){
				method=ArrayRenormalization.AgcMethod.Bottom;
			}
				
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
					
					// renormalize the trace data
					int gate=(int)(threshold/wrapper.getSampleInterval());
					renormalizer.applyAGC(samples, level, gate, method);
					
					// install the renormalized data back into the ensemble trace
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
		if(outputIndex==0) return STRINGS[16];
		return STRINGS[11];
	}


	@Override
	public Ensemble output(int index) throws Exception {
		if(index==0) return ensemble;
		return null;
	}

}
