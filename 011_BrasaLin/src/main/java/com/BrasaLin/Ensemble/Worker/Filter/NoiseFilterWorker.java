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
import com.BrasaLin.Ensemble.Worker.QC.QCWorker;
import com.BrasaLin.Refraction.RefractionContext;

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

public class NoiseFilterWorker extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener,ItemListener {

	QCWorker qc=new QCWorker();
	protected FFT_2D_Wrapper fft=new FFT_2D_Wrapper();
	protected ArrayRenormalization renormalizer=new ArrayRenormalization();
	protected ArrayList<TraceState> traceStates=new ArrayList<TraceState>();
	protected Ensemble ensemble=null;
	protected float[] resampleBuffer=null;
	protected LinearLayoutWidget layout;
	protected SliderWidget lowFilterSlider;
	protected SliderWidget highFilterSlider;
	protected JTextField smoothWindowField;
	protected JTextField thresholdField;
	protected JTextField startTimeField;
	protected JTextField sampleWindowField;
	protected float[] traceBuffer=new float[20];
	protected int validTraceCount=0;
	double taperFraction=0.2;
	double filterStrength=0.2;
	double startTime=0.2;
	double windowLength=0.2;
	int windowSamples=100;
	double stepLength=0.2;
	double noiseThreshold=0.2;
	private static final String[] strings;
	

	public NoiseFilterWorker(){
		try{
			enabled=true;
			workerName=strings[4];
			workerGroup=strings[13];
			workerDescription=strings[31];
			configurable=true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public String uniqueID(){return strings[30];}
	

	@Override
	public void handleParameterWidgetChanged(Object widgetValue){
		try{
			storeParameters(true);			
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}



	@Override
	public void getParametersFromWidget(){
		try{
			if(layout==null) return;
			storeParameters(false);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}


	public boolean hasEditorWidget(){return true;}

	public JComponent editorWidget()throws Exception{
		try{
			if(layout==null){
				layout=LinearLayoutWidget.vert(0,null);

				//heading
				RefractionContext project=RefractionContext.getInstance();
				project.refresh();
				JLabel heading=new JLabel(strings[12]);
				heading.setForeground(Color.blue);
				heading.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(heading,0);


				//low filter param
				int currentLowVal=(int)params.double_get(strings[5],20);			
				lowFilterSlider=new SliderWidget(this,null,strings[29],0,currentLowVal,1,99);
				lowFilterSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(lowFilterSlider, 0, null, true);
				layout.addComponent(lowFilterSlider,0);

				//high filter param
				int currentHighVal=(int)params.double_get(strings[15],20);			
				highFilterSlider=new SliderWidget(this,null,strings[25],0,currentHighVal,1,99);
				highFilterSlider.setRangeLocked(true);
				Tools_FontChanger.changeSizeOfFont(highFilterSlider, 0, null, true);
				layout.addComponent(highFilterSlider,0);


				GridLayoutWidget gl=layout.createGridLayoutWidget(3,0);
				int row=0;
				double p1=params.double_get_range(strings[16],-300,-2000,0);
				startTimeField=new JTextField(Double.toString(p1));
				startTimeField.addActionListener(this);
				gl.addComponent(new JLabel(strings[11]),row,0);
				gl.addComponent(startTimeField,row++,1,0,10.0,1,1);
				p1=params.double_get_range(strings[9],500,200,2000);
				sampleWindowField=new JTextField(Double.toString(p1));
				sampleWindowField.addActionListener(this);
				gl.addComponent(new JLabel(strings[26]),row,0);
				gl.addComponent(sampleWindowField,row++,1,0,10.0,1,1);
				p1=params.double_get_range(strings[6],200,50,2000);
				smoothWindowField=new JTextField(Double.toString(p1));
				smoothWindowField.addActionListener(this);
				gl.addComponent(new JLabel(strings[27]),row,0);
				gl.addComponent(smoothWindowField,row++,1,0,10.0,1,1);
				p1=params.double_get_range(strings[7],0.7,0.01,0.99);
				thresholdField=new JTextField(Double.toString(p1));
				thresholdField.addActionListener(this);
				gl.addComponent(new JLabel(strings[10]),row,0);
				gl.addComponent(thresholdField,row++,1,0,10.0,1,1);


				//be sure to end with a stretch	
				layout.addStretch(10);

			}
			return layout;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}//end of editorWidget()



	protected void storeParameters(boolean broadcastChanges){
		try{
			params.double_put(strings[32],highFilterSlider.getDoubleValue());
			params.double_put(strings[24],lowFilterSlider.getDoubleValue());
			double d=Tools_Widget.extractDouble(startTimeField,-300,-2000,0);
			params.double_put(strings[21],d);
			d=Tools_Widget.extractDouble(sampleWindowField,500,200,2000);
			params.double_put(strings[3],d);
			d=Tools_Widget.extractDouble(smoothWindowField,200,50,2000);
			params.double_put(strings[17],d);
			d=Tools_Widget.extractDouble(thresholdField,0.2,0.01,0.99);
			params.double_put(strings[0],d);
			if(broadcastChanges) broadcast(this,strings[23]);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void reloadEditorWidgetFromParams(){
	}



	public String getColumnName(){
		try{
			String a=params.string_get(strings[2],"");
			return strings[22]+a;	
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			return "";
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e){
		try{
			storeParameters(true);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e){
		try{
			storeParameters(true);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}



	protected class TraceState{
		public boolean valid=false;
		public float sampleInterval, startCoord;
		public float noiseLevel;
		public float amplitudeScale;
		public float fillScale=1.0f;
		public float outputScale=1.0f;
		public CubicTraceInterpolator interpolator;
		public float[] samples;

		protected TraceState(){
			interpolator=new CubicTraceInterpolator();
		}
	}//end of TraceState

	protected void resampleTraces(Ensemble group){
		try{
			for(int j=0;j<group.traceCount();j++){
				EnsembleTrace trace=group.trace(j);
				TraceState state=traceStates.get(j);
				FloatArrayWrapper f=trace.data();
				if(resampleBuffer==null) resampleBuffer=new float[f.length()];
				else if(resampleBuffer.length!=f.length()){
					resampleBuffer=new float[f.length()];
				}
				f.copyToArray(resampleBuffer);
				state.interpolator.prepareInput(state.samples,(float)startTime,4);
				for(int k=0;k<f.length();k++){
					float curTime=state.startCoord+k*state.sampleInterval;
					resampleBuffer[k]=state.interpolator.interpolate(curTime);
				}
				f.insertArray(resampleBuffer,resampleBuffer.length);
			}

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected void computeNoise(Ensemble group){
		try{
			
			int smoothWindowSamples=(int)(0.5+(stepLength/4));
			while(traceStates.size()<group.traceCount()){
				traceStates.add(new TraceState());
			}
			validTraceCount=0;
			for(int j=0;j<group.traceCount();j++){
				EnsembleTrace trace=group.trace(j);
				TraceState state=traceStates.get(j);
				FloatArrayWrapper f=trace.data();
				state.valid=false;
				state.sampleInterval=f.getSampleInterval();
				state.startCoord=f.getFirstSampleCoord_WithShifts();
				state.noiseLevel=1;
				state.amplitudeScale=1;
				state.fillScale=1;
				state.outputScale=1;
				if(state.samples==null) state.samples=new float[windowSamples];
				else if(state.samples.length!=windowSamples){
					state.samples=new float[windowSamples];
				}
				if(f.length()>10&&trace.traceOkay()){
					validTraceCount++;
					state.valid=true;
					if(traceBuffer.length<=f.length()){
						traceBuffer=new float[100+f.length()];
					}
					f.copyToArray(traceBuffer);
					state.interpolator.prepareInput(traceBuffer,state.startCoord,state.sampleInterval);
					for(int k=0;k<windowSamples;k++){
						float curTime=(float)(startTime+k*4);
						state.samples[k]=state.interpolator.interpolate(curTime);
					}
					state.noiseLevel=renormalizer.computeNoiseLevel(state.samples,smoothWindowSamples);
					if(state.noiseLevel>noiseThreshold){
						for(int k=0;k<windowSamples;k++){
							state.samples[k]=0;
						}
					}//end of if noise level too high
						
					
				}//end of if trace okay
			}//end of j
	
			
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		
		
		
	}
			
			
	protected void work(Ensemble e)throws Exception{
		try{
			ensemble=e;
			taperFraction=0.01*params.double_get(strings[24],20);
			filterStrength=0.01*params.double_get(strings[32],35);
			startTime=params.double_get_range(strings[21],-300,-2000,0);
			windowLength=params.double_get_range(strings[3],500,200,2000);
			windowSamples=(int)(0.5+(windowLength/4));
			stepLength=params.double_get_range(strings[17],200,50,2000);
			noiseThreshold=params.double_get_range(strings[0],0.2,0.01,0.99);
			EnsembleGroupManager groupMan=new EnsembleGroupManager();
			groupMan.setParentEnsemble(ensemble);
			groupMan.prepareGroupsBasedOnInteger(strings[1],strings[28]);
			for(int i=0;i<groupMan.groups.size();i++){
				Ensemble group=((EnsembleGroupManager.GroupInfo)groupMan.groups.get(i)).ensemble;
				group.sortInt(0,strings[18],strings[19],strings[18],strings[20]);
				if(group.traceCount()<5){
					continue;
				}
				computeNoise(group);
				FFT_2D_Wrapper fft=new FFT_2D_Wrapper();
				if(validTraceCount==group.traceCount()){
					fft.setExternalDimensions(windowSamples,validTraceCount);
					for(int j=0;j<validTraceCount;j++){
						fft.insertColumn_Float(j,traceStates.get(j).samples);
					}
					fft.forward();			
					fft.filter(filterStrength,taperFraction);
					fft.inverse();
					for(int j=0;j<validTraceCount;j++){
						fft.getColumn_Float(j,traceStates.get(j).samples);
					}//end of j
						
					
					resampleTraces(group);
				}//end if all traces okay


			}//end of i
			

	

		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			success=false;
			errorMessage=ex.getMessage();
		}
	}//end of work()
	
	
	
	//	transfer data
	public int outputCount(){return 1;}
	public boolean outputValid(int index) throws Exception {try{if(index!=0) return false;return ensemble!=null;}catch(Exception e1){throw wrapError(e1);}}
	public String outputName(int index) throws Exception {try{if(index!=0) return strings[14];return strings[8];}catch(Exception e1){throw wrapError(e1);}}
	public Ensemble output(int index) throws Exception {try{if(index!=0) return null;return ensemble;}catch(Exception e1){throw wrapError(e1);}}

	private static Exception wrapError(Exception imported){return imported;}

	static {
		//each block holds length-prefixed chunks; the first chunk length is given separately
		String[] blocks={"",""};
		int[] firstLengths={'\u0013','\u0006'};
		int[] keys={62,87};
		String[] decoded=new String[33];
		int count=0;
		for(int n=0;n<blocks.length;n++){
			String block=blocks[n];
			int chunkLength=firstLengths[n];
			int pos=-1;
			while(true){
				pos++;
				char[] chars=block.substring(pos,pos+chunkLength).toCharArray();
				for(int k=0;k<chars.length;k++){
					int mask;
					switch(k%7){
					case 0:mask=31;break;
					case 1:mask=11;break;
					case 2:mask=10;break;
					case 3:mask=67;break;
					case 4:mask=112;break;
					case 5:mask=28;break;
					default:mask=116;break;
					}//end of switch
					chars[k]=(char)(chars[k]^(keys[n]^mask));
				}
				decoded[count++]=new String(chars).intern();
				pos+=chunkLength;
				if(pos>=block.length()) break;
				chunkLength=block.charAt(pos);
			}
		}

		strings=decoded;
	}
}//end of class NoiseFilterWorker
