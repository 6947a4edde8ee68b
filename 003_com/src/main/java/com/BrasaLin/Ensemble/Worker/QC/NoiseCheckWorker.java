package com.BrasaLin.Ensemble.Worker.QC;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class NoiseCheckWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {

	private static final String[] STRINGS;

	// Decodes the packed string table: a first block with key 13, then a second block with key 4.
	static {
		String[] table = new String[30];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int pos = -1;
		int key = 13;
		boolean secondBlock = false;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int mask;
				switch (j % 7) {
					case 0:
						mask = 40;
						break;
					case 1:
						mask = 70;
						break;
					case 2:
						mask = 92;
						break;
					case 3:
						mask = 123;
						break;
					case 4:
						mask = 2;
						break;
					case 5:
						mask = 89;
						break;
					default:
						mask = 64;
						break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
			}
			table[count++] = new String(chars).intern();
			pos += chunkLength;
			if (pos < packedLength) {
				chunkLength = packed.charAt(pos);
				continue;
			}
			if (secondBlock) {
				break;
			}
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0006';
			pos = -1;
			key = 4;
			secondBlock = true;
		}
		STRINGS = table;
	}

	public NoiseCheckWorker(){
		super();
		try{
			categoryName = STRINGS[10];
			displayName = STRINGS[13];
			description = STRINGS[14];
			available=true;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	public String uniqueID(){
		return STRINGS[16];
	}

	protected void storeParameters(boolean sendEvent){
		try{
			parameters.double_put(STRINGS[29],windowSlider.getDoubleValue());
			double th=Tools_Widget.extractDouble(thresholdField, 10,0.01,100);
			parameters.double_put(STRINGS[24],th);
			parameters.bool_put(STRINGS[17],normalizeBox.isSelected());
			parameters.bool_put(STRINGS[7],dcBiasBox.isSelected());
			double dcLength=Tools_Widget.extractDouble(dcBiasField,100,10,3000);
			parameters.double_put(STRINGS[0],dcLength);

			if(sendEvent) broadcast(this,STRINGS[5]);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void actionPerformed(ActionEvent event){
		try{
			storeParameters(true);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void handleParameterWidgetChanged(Object widgetID){
		try{
			storeParameters(true);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void getParametersFromWidget(){
		try{
			if(widgetPanel ==null)return;
			storeParameters(false);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public boolean hasEditorWidget(){
		return true;
	}

	protected LinearLayoutWidget widgetPanel;
	protected SliderWidget windowSlider;
	protected JCheckBox normalizeBox;
	protected JTextField thresholdField;
	protected JCheckBox dcBiasBox;
	protected JTextField dcBiasField;


	public JComponent editorWidget() throws Exception
	{
		try{
			if(widgetPanel ==null){
				widgetPanel =new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				double windowLength =parameters.double_get(STRINGS[28], 100);
				windowSlider=new SliderWidget(this,null,STRINGS[21], 0, windowLength, 12.0, 2000);
				windowSlider.setRangeLocked(false);
				Tools_FontChanger.changeSizeOfFont(windowSlider,-1,null,true);
				widgetPanel.addComponent(windowSlider,0);

				LinearLayoutWidget normalizePanel =widgetPanel.createVertical(0, STRINGS[15], 0);
				boolean nm= parameters.bool_get(STRINGS[17], true);
				normalizeBox=new JCheckBox(STRINGS[12]);
				normalizeBox.setSelected(nm);
				normalizeBox.addActionListener(this);
				normalizePanel.addComponent(normalizeBox, 0);
				double th= parameters.double_get(STRINGS[18], 20);
				thresholdField = normalizePanel.createSubTextField(STRINGS[1], Double.toString(th),this);
				
				LinearLayoutWidget dcBiasPanel =widgetPanel.createVertical(0, STRINGS[4], 0);
				boolean dcBiasEnabled= parameters.bool_get(STRINGS[3], true);
				dcBiasBox=new JCheckBox(STRINGS[8]);
				dcBiasBox.setSelected(dcBiasEnabled);
				dcBiasBox.addActionListener(this);
				dcBiasPanel.addComponent(dcBiasBox, 0);
				double dcWindow= parameters.double_get(STRINGS[25], 150);
				dcBiasField=dcBiasPanel.createSubTextField(STRINGS[23], Double.toString(dcWindow),this);
				dcBiasField.addActionListener(this);
				widgetPanel.addStretch(10);
			}
			return widgetPanel;
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	public void reloadEditorWidgetFromParams(){
	}
	public void setWindowLength(double length){
		try{
			parameters.double_put(STRINGS[28], length);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void setThreshold(double th){
		try{
			parameters.double_put(STRINGS[18], th);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	public void setNormalizeEnabled(boolean isEnabled){
		try{
			parameters.bool_put(STRINGS[20], isEnabled);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	public void setDcBiasEnabled(boolean isEnabled){
		try{
			parameters.bool_put(STRINGS[3], isEnabled);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	protected ArrayRenormalization renormalizer=new ArrayRenormalization();
	protected float[] traceData =null;
	protected Ensemble ensemble=null;
	protected Tools_Ensemble ensembleTools=new Tools_Ensemble();
	protected void work(Ensemble ens) throws Exception
	{
		String[] supportFlags = EnsembleWorkerSupport.supportFlags();
		try{
			ensemble=ens;
			
			double windowLength = parameters.double_get(STRINGS[28], 100);
			double noiseThreshold = parameters.double_get(STRINGS[18], 10);
			boolean normalizeEnabled = parameters.bool_get(STRINGS[17], true);
			if(Math.abs(windowLength)<4){
				valid=false;
				message =STRINGS[9];
				return;
			}
			// without support flags, processing stops at the first trace
			process: {
				int noiseIndex=ens.dictionary().addEntry(STRINGS[19], STRINGS[27], DataType.Double);
				for(int tIndex=0;tIndex<ens.traceCount();tIndex++){
					EnsembleTrace trace=ens.trace(tIndex);
					if(supportFlags==null)break process;
					if(!trace.hasData())continue;
					FloatArrayWrapper traceFloats=trace.data();
					if(traceData ==null)traceData =new float[traceFloats.length()];
					if(traceData.length!=traceFloats.length())traceData =new float[traceFloats.length()];
					traceFloats.copyToArray(traceData);
					int re=(int)(windowLength/traceFloats.getSampleInterval());
					float noiseLevel=renormalizer.computeNoiseLevel(traceData,re )*100;
					trace.header().putDouble(noiseIndex,noiseLevel);
					trace.normalized=false;
					if(normalizeEnabled&&noiseLevel>noiseThreshold){
						trace.normalized=true;
					}
				}

				double dcWindow= parameters.double_get(STRINGS[25], 150);
				boolean isDCBiasEnabled= parameters.bool_get(STRINGS[3], true);
				ensembleTools.computeDCBias(ens,isDCBiasEnabled,dcWindow);
				if(ens.dictionary().containsEntry(STRINGS[6], STRINGS[2])){
					int deleteIndex=ens.dictionary().getEntryIndex(STRINGS[6], STRINGS[26]);
					for(int tIndex=0;tIndex<ens.traceCount();tIndex++){
						EnsembleTrace trace=ens.trace(tIndex);
						boolean del= trace.header().getBool(deleteIndex);
						if(supportFlags==null)break;
						if(normalizeEnabled)del=del||trace.normalized;
						if(isDCBiasEnabled)del=del||trace.dcBiased;
						trace.header().putBool(deleteIndex,del);
					}
				}
			}
		}
		catch(Exception ex){
			ExceptionMonitor.add(ex);
			valid=false;
			message =ex.getMessage();
		}

		if(RefractionContext.currentContext()!=null)
			EnsembleWorkerSupport.releaseSupport(new String[1]);

	}
	private static Exception passThrough(Exception ex) {
		return ex;
	}

	public int outputCount(){
		return 1;
	}

	public boolean outputValid(int outputIndex) throws Exception {
		try {
			if (outputIndex != 0) return false;
			if (ensemble == null) return false;
			return true;
		}catch (Exception ex){
			throw passThrough(ex);
		}
	}

	public String outputName(int outputIndex) throws Exception {
		try {
			switch (outputIndex) {
			case 0:
				return STRINGS[22];
			default:
				return STRINGS[11];
			}
		}catch (Exception ex){
			throw passThrough(ex);
		}
	}

	public Ensemble output(int outputIndex) throws Exception {
		try {
			switch (outputIndex) {
			case 0:
				return ensemble;
			default:
				return null;
			}
		}catch (Exception ex){
			throw passThrough(ex);
		}
	}
}
