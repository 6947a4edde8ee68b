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

public class SyntheticWorker extends EnsembleWorker_Base {
	protected Ensemble source = null;
	protected ArrayList<TraceSpec> firstGrid = new ArrayList<TraceSpec>();
	protected ArrayList<TraceSpec> secondGrid = new ArrayList<TraceSpec>();
	protected int currentIndex = 0;
	protected Ensemble outputEnsemble = new Ensemble();
	//Widget/Editor----------------------------------------------------
		protected LinearLayoutWidget editorLayout = null;
		protected JTextField limitField;
		protected JTextField spacingField;
		protected JTextField carrierField;
		protected JTextField bandwidthField;
		protected JTextField rampField;
		protected JTextField upperField;
		protected JTextField thresholdField;
		protected JTextField sampleCountField;
		protected JTextField[] leftFields;
		protected JTextField[] rightFields;
	//-----------------------------------------------------------------
	
	protected class TraceSpec {
		public int index;
		public double position;
		public double scale;
		public double delay;
		public double spread;
	}

	public SyntheticWorker() {
		super();
		try {
			title=lookupStrings[2];
			category=lookupStrings[28];
			description=lookupStrings[44];
			needsInput=false;
			parallel=false;
			visible=true;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
	}
	@Override
	public String uniqueID() {
		return lookupStrings[33];
	}
	public double blendValue(double position,double leftValue,double rightValue,double width)
	{
		try {
			double start=5000.0;
			double stop=6000.0;
			double rampBack=stop+width;
			double done=rampBack+1000.0;
			if(position>=start && position<=stop)
			{
				double lengthVal=stop-start;
				double hereVal=position-start;
				double result=leftValue+(rightValue-leftValue)*hereVal/lengthVal;
				return result;
			}
			if(position>=rampBack && position<=done)
			{
				double lengthVal=done-rampBack;
				double hereVal=position-rampBack;
				double result=rightValue+(leftValue-rightValue)*hereVal/lengthVal;
				return result;
			}
			if(position>=stop && position<=rampBack)
			{
				return rightValue;
			}
			return leftValue;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
		return 1000.0;
	}
	public double toRate(double velocity,double wavelength)
	{
		
		double umbers=1000.0*wavelength/velocity;
		return umbers;
	}
	@Override public boolean prepareSource(){
		try {
			getParametersFromWidget();
			firstGrid.clear();
			secondGrid.clear();
			currentIndex=0;
			double fullLength=parameters.double_get(lookupStrings[46],20000.0);
			double refVel=parameters.double_get(lookupStrings[36],50.0);
			double bottomVel=parameters.double_get(lookupStrings[1],1300.0);
			double topVel=parameters.double_get(lookupStrings[23],1000.0);
			double dropStart=parameters.double_get(lookupStrings[43],8000.0);
			double setRate=parameters.double_get(lookupStrings[47],2000.0);
			if(setRate<bottomVel+200.0)
			{
				setRate=bottomVel+200.0;
			}
			parameters.double_put(lookupStrings[47], setRate);
			int counter=1000;
			for (double xx=0;xx<=fullLength;xx+=50) {
				TraceSpec spec=new TraceSpec();
				spec.index=counter++;
				spec.position=xx;
				spec.scale=blendValue(xx,topVel,bottomVel,dropStart);
				spec.delay=toRate(spec.scale,refVel);
				spec.spread=refVel*Math.sqrt(setRate*setRate-spec.scale*spec.scale)/(setRate*spec.scale);
				firstGrid.add(spec);
			}
			counter=1000;
			for (double xx=25;xx<=fullLength;xx+=50) {
				TraceSpec spec=new TraceSpec();
				spec.index=counter++;
				spec.position=xx;
				spec.scale=blendValue(xx,topVel,bottomVel,dropStart);
				spec.delay=toRate(spec.scale,refVel);
				spec.spread=refVel*Math.sqrt(setRate*setRate-spec.scale*spec.scale)/(setRate*spec.scale);
				secondGrid.add(spec);
			}
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
		return true;
	}
	@Override public boolean hasMoreEnsembles(){
		try {
			if(currentIndex>=secondGrid.size()) return false;
			if(currentIndex==secondGrid.size()/2)
			System.out.println(lookupStrings[54]);
			double limit=parameters.double_get(lookupStrings[48],3000.0);
			double time=parameters.double_get(lookupStrings[13],3000.0);
			TraceSpec tgt=secondGrid.get(currentIndex);
			outputEnsemble.clearTraces(false);
			int flagKey=outputEnsemble.dictionary().addEntry(lookupStrings[18],lookupStrings[26],DataType.Int);
			int targetIndexKey=outputEnsemble.dictionary().addEntry(lookupStrings[7],lookupStrings[39],DataType.Int);
			int targetXKey=outputEnsemble.dictionary().addEntry(lookupStrings[53],lookupStrings[3],DataType.Double);
			int targetYKey=outputEnsemble.dictionary().addEntry(lookupStrings[53],lookupStrings[11],DataType.Double);
			int targetZKey=outputEnsemble.dictionary().addEntry(lookupStrings[53],lookupStrings[30],DataType.Double);
			int sourceIndexKey=outputEnsemble.dictionary().addEntry(lookupStrings[55],lookupStrings[10],DataType.Int);
			int sourceXKey=outputEnsemble.dictionary().addEntry(lookupStrings[35],lookupStrings[22],DataType.Double);
			int sourceYKey=outputEnsemble.dictionary().addEntry(lookupStrings[35],lookupStrings[51],DataType.Double);
			int sourceZKey=outputEnsemble.dictionary().addEntry(lookupStrings[35],lookupStrings[14],DataType.Double);
			double layerVelocities[]=new double[leftFields.length];
			double layerIntercepts[]=new double[leftFields.length];
			for(int layer = 0;layer<leftFields.length;++layer)
			{
				layerIntercepts[layer]=parameters.double_get(lookupStrings[25]+Integer.toString(layer),500+layer*200);
				layerVelocities[layer]=parameters.double_get(lookupStrings[41]+Integer.toString(layer),2000+layer*200);
			}
			float delt=4.0f;
			int sampleCount=(int)(time/delt);
			float h[]=new float[sampleCount];
			double spreadRate=parameters.double_get(lookupStrings[37],2000.0);
			for(TraceSpec src:firstGrid)
			{
				double horiz=Math.abs(src.position-tgt.position);
				if(horiz<limit || horiz==limit) {
					EnsembleTrace trace=outputEnsemble.addTrace();
					trace.header().putInt(flagKey, 1);
					trace.header().putInt(targetIndexKey, tgt.index);
					trace.header().putDouble(targetXKey, tgt.position);
					trace.header().putDouble(targetYKey, 0);
					trace.header().putDouble(targetZKey, 1000);
					trace.header().putInt(sourceIndexKey, src.index);
					trace.header().putDouble(sourceXKey, src.position);
					trace.header().putDouble(sourceYKey, 0);
					trace.header().putDouble(sourceZKey, 1000);
					for(int zzz=0;zzz<sampleCount;++zzz) h[zzz]=0;
					// one noisy damped wavelet per layer
					for(int layer = 0;layer<leftFields.length;++layer)
					{
						double intercept=layerIntercepts[layer]*0.001f;
						double moveout=horiz/layerVelocities[layer];
						double arrival=Math.sqrt(intercept*intercept+moveout*moveout);
						arrival+=0.001*(src.delay+tgt.delay);
						for(int m=0;m<sampleCount;++m)
						{
							float fd=(float)Math.abs(arrival-m*0.001*delt);
							final float ftHz=0.007f;
							float amplitude=(float)(Math.cos(fd/ftHz)*Math.exp(-fd/0.012f));
							final float calibHz=0.5f;
							float n=(calibHz-(float)Math.random())*0.5f;
							final float snr0=3.0f;
							amplitude*=snr0;
							amplitude=amplitude+n;
							h[m]+=amplitude;
						}
					}
					double capTime=src.spread+tgt.spread+horiz/spreadRate;
					double meanScale=0.5*(tgt.scale+src.scale);
					double directTime=horiz/meanScale;
					directTime=Math.min(directTime, capTime);
					for(int m=0;m<sampleCount;++m)
					{
						float fd=(float)Math.abs(directTime-m*0.001*delt);
						final float ftHz=0.007f;
						float amplitude=(float)(Math.cos(fd/ftHz)*Math.exp(-fd/0.012f));
						final float snr0=3.0f;
						amplitude*=snr0;
						h[m]+=amplitude;
					}
					trace.data().insertArray(h, sampleCount);
					trace.data().setSampleInterval(delt);
					trace.data().setFirstSampleCoord(0);
				}
			}
			currentIndex+=1;
			return true;
		}
		catch(Exception ex){ExceptionMonitor.add(ex);}
		return false;
	}
	@Override public double percentDone(){
		double amt=100.0*(double)currentIndex/(0.01+(double)(secondGrid.size()));
		return amt;
	}
	@Override public Ensemble nextEnsemble() {
		return outputEnsemble;
	}
	@Override public void getParametersFromWidget() {
		try{
			if(editorLayout==null) return;
			for(int z=0;z<leftFields.length;++z)
			{
				parameters.double_put(lookupStrings[25]+Integer.toString(z), Tools_Widget.extractDouble(leftFields[z],500,100,3000));
				parameters.double_put(lookupStrings[34]+Integer.toString(z), Tools_Widget.extractDouble(rightFields[z],2000,500,100000));
			}
			parameters.double_put(lookupStrings[16], Tools_Widget.extractDouble(spacingField,50,10,200));
			parameters.double_put(lookupStrings[9], Tools_Widget.extractDouble(carrierField,1000,800,3000));
			parameters.double_put(lookupStrings[45], Tools_Widget.extractDouble(bandwidthField,1500,1000,4000));
			parameters.double_put(lookupStrings[38], Tools_Widget.extractDouble(rampField,8000,2000,20000));
			parameters.double_put(lookupStrings[47], Tools_Widget.extractDouble(upperField,2000,4000,5000));
			parameters.double_put(lookupStrings[29], Tools_Widget.extractDouble(limitField,40000,10000,100000)); 
			parameters.double_put(lookupStrings[57], Tools_Widget.extractDouble(thresholdField,3000,500,6000));
			parameters.double_put(lookupStrings[25], Tools_Widget.extractDouble(sampleCountField,3000,1000,10000)); 
		}catch(Exception e){ExceptionMonitor.add(e); }
	}
	public void reloadEditorWidgetFromParams() {
	}
	@Override public boolean hasEditorWidget() {
		return true;
	}
	@Override public JComponent editorWidget() throws Exception {
		try{
			if(editorLayout==null) {
				editorLayout=LinearLayoutWidget.vert(3, null);
				spacingField=new JTextField(lookupStrings[49]);
				carrierField=new JTextField(lookupStrings[5]);
				bandwidthField=new JTextField(lookupStrings[21]);
				rampField=new JTextField(lookupStrings[12]);
				upperField=new JTextField(lookupStrings[24]);
				limitField=new JTextField(lookupStrings[42]);
				thresholdField=new JTextField(lookupStrings[17]);
				sampleCountField=new JTextField(lookupStrings[27]);
				leftFields=new JTextField[5];
				rightFields=new JTextField[5];
				GridLayoutWidget params=editorLayout.createGridLayoutWidget(3, lookupStrings[40], 0);
				int i=0;
				params.addSimple(i++, new JLabel(lookupStrings[8]),limitField);
				params.addSimple(i++, new JLabel(lookupStrings[4]),spacingField);
				params.addSimple(i++, new JLabel(lookupStrings[15]),carrierField);
				params.addSimple(i++, new JLabel(lookupStrings[31]),bandwidthField);
				params.addSimple(i++, new JLabel(lookupStrings[19]),rampField);
				params.addSimple(i++, new JLabel(lookupStrings[52]),upperField);
				params.addSimple(i++, new JLabel(lookupStrings[50]),thresholdField);
				params.addSimple(i++, new JLabel(lookupStrings[6]),sampleCountField);
				params=editorLayout.createGridLayoutWidget(3, lookupStrings[32], 0);
				for(int z=0;z<leftFields.length;++z) {
					leftFields[z]=new JTextField(Integer.toString(500+z*500));
					rightFields[z]=new JTextField(Integer.toString(2000+z*200));
					params.addSimple(z, new JLabel(lookupStrings[0]),leftFields[z],rightFields[z]);
				}
				editorLayout.addStretch(10);
				getParametersFromWidget();
			} 
			return editorLayout;
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}
	protected void work(Ensemble input) throws Exception {
		try{
			source=input;
		}catch(Exception e){
			ExceptionMonitor.add(e); success=false;errorMessage=e.getMessage();
		}
	}
	public int outputCount() {
		return 1;
	}
	public boolean outputValid(int k) throws Exception {
		if(k!=0) return false;
		return source!=null;
	}
	public String outputName(int k) throws Exception {
		if(k==0) return lookupStrings[20]; else return lookupStrings[56];
	}
	@Override public Ensemble output(int n) throws Exception {
		if(n==0) return source;
		return null;
	}
	private static final String lookupStrings[];
	// decodes the two packed string blocks, each entry prefixed by its length
	static {
		String[] table=new String[58];
		int count=0;
		String data="";
		int dataLength=data.length();
		char partLength='\u000e';
		int pos=-1;
		int key=45;
		boolean secondBlock=false;
		while(true) {
			pos++;
			char[] chars=data.substring(pos, pos+partLength).toCharArray();
			for(int k=0;k<chars.length;++k) {
				int mask;
				switch(k%7) {
					case 0: mask=32; break;
					case 1: mask=127; break;
					case 2: mask=85; break;
					case 3: mask=70; break;
					case 4: mask=21; break;
					case 5: mask=117; break;
					default: mask=16; break;
				}
				chars[k]=(char)(chars[k]^(key^mask));
			}
			table[count++]=new String(chars).intern();
			if((pos+=partLength)<dataLength) {
				partLength=data.charAt(pos);
				continue;
			}
			if(secondBlock) break;
			secondBlock=true;
			data="";
			dataLength=data.length();
			partLength='\u0005';
			pos=-1;
			key=105;
		}
		lookupStrings=table;
	}
}
