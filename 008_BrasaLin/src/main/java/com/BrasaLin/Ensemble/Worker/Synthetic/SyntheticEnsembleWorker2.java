package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticEnsembleWorker2 extends EnsembleWorker_Base implements ActionListener {

protected Ensemble ensemble=null;
protected Ensemble scratchEnsemble=new Ensemble();

protected LinearLayoutWidget editorPanel=null;
protected JTextField nearRadiusField;
protected JTextField farRadiusField;
protected JTextField velocityAField;
protected JTextField spacingAField;
protected JTextField velocityBField;
protected JTextField spacingBField;
protected JTextField velocityCField;
protected JTextField velocityDField;
protected JTextField windowLengthField;
protected JTextField windowOffsetField;

protected double nearRadius;
protected double farRadius;
protected double velocityA;
protected double spacingA;
protected double velocityB;
protected double spacingB;
protected double velocityC;
protected double velocityD;
protected double windowLength;
protected double windowOffset;

private static final String[] STRINGS;

/* decode the packed string table */
static {
	String[] decoded=new String[54];
	int count=0;
	String packed="";
	int packedLength="".length();
	char chunkLength='\f';
	int pos=-1;
	outer: while(true) {
		int key=43;
		pos++;
		String chunk=packed.substring(pos,pos+chunkLength);
		int stage=-1;
		while(true) {
			char[] chars=chunk.toCharArray();
			int charCount=chars.length;
			int k=0;
			while(true) {
				if(charCount<=k) {
					String text=new String(chars).intern();
					switch(stage) {
						case 0:
							decoded[count++]=text;
							if((pos+=chunkLength)<packedLength) {
								chunkLength=packed.charAt(pos);
								break;
							}
							STRINGS=decoded;
							break outer;
						default:
							decoded[count++]=text;
							if((pos+=chunkLength)<packedLength) {
								chunkLength=packed.charAt(pos);
								continue outer;
							}
							packed="";
							packedLength="".length();
							chunkLength='\u0002';
							pos=-1;
							break;
					}
					key=72;
					pos++;
					chunk=packed.substring(pos,pos+chunkLength);
					stage=0;
					break;
				}
				int mask;
				switch(k%7) {
					case 0: mask=10; break;
					case 1: mask=52; break;
					case 2: mask=44; break;
					case 3: mask=118; break;
					case 4: mask=25; break;
					case 5: mask=25; break;
					default: mask=50; break;
				}
				chars[k]=(char)(chars[k]^(key^mask));
				k++;
			}
		}
	}
}

public SyntheticEnsembleWorker2(){
	try{ workerName=STRINGS[36];
workerGroup=STRINGS[21];
workerInfo=STRINGS[4];
sourceWorker=false;
interactiveWorker=false; }catch(Exception ex){ExceptionMonitor.add(ex);}
}

public String uniqueID(){
	return STRINGS[9];
}

public boolean hasMoreEnsembles(){
	return false;
}
public double percentDone(){
	return 0.0;
}
public Ensemble nextEnsemble(){
	return null;
}

public void getParametersFromWidget(){
	try{
	/* guard against calling before widget is created */
	if(editorPanel==null) return;

	nearRadius=Tools_Widget.extractDouble(nearRadiusField,100,10,500);
	farRadius=Tools_Widget.extractDouble(farRadiusField,100+nearRadius,10+nearRadius,1000+nearRadius);

	/* store the current values in the parameter tree */
	parameterTree.double_put(STRINGS[0],nearRadius);
	parameterTree.double_put(STRINGS[31],farRadius);

	velocityA=Tools_Widget.extractDouble(velocityAField,3000,1000,5000);
	parameterTree.double_put(STRINGS[10],velocityA);
	velocityB=Tools_Widget.extractDouble(velocityBField,2000+velocityA,500+velocityA,5000+velocityA);
	spacingA=Tools_Widget.extractDouble(spacingAField,200,100,3000);

	parameterTree.double_put(STRINGS[32],velocityB);
	parameterTree.double_put(STRINGS[1],spacingA);

	velocityC=Tools_Widget.extractDouble(velocityCField,2000+velocityB,500+velocityB,5000+velocityB);
	spacingB=Tools_Widget.extractDouble(spacingBField,200,100,3000);
	parameterTree.double_put(STRINGS[23],velocityC);
	parameterTree.double_put(STRINGS[5],spacingB);
	velocityD=Tools_Widget.extractDouble(velocityDField,2000+velocityC,500+velocityC,5000+velocityC);
	parameterTree.double_put(STRINGS[50],velocityD);
	windowOffset=Tools_Widget.extractDouble(windowOffsetField,1000,300,2000);
	windowLength=Tools_Widget.extractDouble(windowLengthField,3000,2000,5000);
	parameterTree.double_put(STRINGS[30],windowOffset);
	parameterTree.double_put(STRINGS[34],windowLength);
}catch(Exception ex){ExceptionMonitor.add(ex);}
}

public boolean hasEditorWidget(){ return true; }

public JComponent editorWidget()throws Exception{
	try{
		if(editorPanel==null){
		editorPanel=LinearLayoutWidget.vert(3,null);

		/* add our parameter editor widgets */
		nearRadiusField=new JTextField(STRINGS[13]);
		farRadiusField=new JTextField(STRINGS[6]);
		velocityAField=new JTextField(STRINGS[26]);
		spacingAField=new JTextField(STRINGS[41]);
		velocityBField=new JTextField(STRINGS[25]);
		spacingBField=new JTextField(STRINGS[8]);
		velocityCField=new JTextField(STRINGS[39]);
		velocityDField=new JTextField(STRINGS[39]);
		windowLengthField=new JTextField(STRINGS[39]);
		windowOffsetField=new JTextField(STRINGS[39]);
		nearRadiusField.addActionListener(this);
		farRadiusField.addActionListener(this);
		velocityAField.addActionListener(this);
		spacingAField.addActionListener(this);
		velocityBField.addActionListener(this);
		spacingBField.addActionListener(this);
		velocityCField.addActionListener(this);
		velocityDField.addActionListener(this);
		windowLengthField.addActionListener(this);
		windowOffsetField.addActionListener(this);

		parameterTree.double_get(nearRadiusField,STRINGS[7],100);
		parameterTree.double_get(farRadiusField,STRINGS[20],400);
		parameterTree.double_get(windowLengthField,STRINGS[12],3000);
		parameterTree.double_get(windowOffsetField,STRINGS[51],1500);

		parameterTree.double_get(velocityAField,STRINGS[19],3000);
		parameterTree.double_get(velocityBField,STRINGS[52],5000);
		parameterTree.double_get(spacingAField,STRINGS[38],500);
		parameterTree.double_get(velocityCField,STRINGS[48],7000);
		parameterTree.double_get(spacingBField,STRINGS[43],500);
		parameterTree.double_get(velocityDField,STRINGS[46],10000);

		/* lay out the editor grid */
		GridLayoutWidget gridWidget=editorPanel.createGridLayoutWidget(3,0);
		int irow=0;
		gridWidget.addSimple(irow++,new JLabel(STRINGS[33]),nearRadiusField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[14]),farRadiusField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[45]),velocityAField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[16]),spacingAField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[15]),velocityBField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[40]),spacingBField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[47]),velocityCField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[29]),velocityDField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[53]),windowLengthField);
		gridWidget.addSimple(irow++,new JLabel(STRINGS[24]),windowOffsetField);
		editorPanel.addStretch(10);
	getParametersFromWidget();
	}
	return editorPanel;
}catch(Exception ex){ExceptionMonitor.add(ex);
throw ex;
}
}

public void reloadEditorWidgetFromParams(){

}

protected void work(Ensemble ensemble)throws Exception{
	RefractionProject[] projects=SyntheticWorkers.refractionProjects();
	try {
		this.ensemble=ensemble;
		getParametersFromWidget();

		nearRadius=parameterTree.double_get(STRINGS[0],100);
		farRadius=parameterTree.double_get(STRINGS[31],400);
		windowLength=parameterTree.double_get(STRINGS[34],3000);
		windowOffset=parameterTree.double_get(STRINGS[30],1500);

		velocityA=parameterTree.double_get(STRINGS[10],3000);
		velocityB=parameterTree.double_get(STRINGS[32],5000);
		spacingA=parameterTree.double_get(STRINGS[1],500);
		velocityC=parameterTree.double_get(STRINGS[23],7000);
		spacingB=parameterTree.double_get(STRINGS[5],500);
		velocityD=parameterTree.double_get(STRINGS[50],10000);

		/* make template */
		double deltaTime=4.0;

		double pulseTime=0.0;
		int nsamp=(int)(0.5+windowLength/deltaTime);

		float vals[]=new float[nsamp];

		/* look up the header indices */
		int acap_1_index=ensemble.dictionary().getEntryIndex(STRINGS[44],STRINGS[27]);
		int acap_2_index=ensemble.dictionary().getEntryIndex(STRINGS[2],STRINGS[3]);
		int m_1_index=ensemble.dictionary().getEntryIndex(STRINGS[2],STRINGS[35]);

		int acap_3_index=ensemble.dictionary().getEntryIndex(STRINGS[11],STRINGS[28]);
		int acap_4_index=ensemble.dictionary().getEntryIndex(STRINGS[49],STRINGS[37]);
		int m_2_index=ensemble.dictionary().getEntryIndex(STRINGS[49],STRINGS[42]);

		for(int itrace=0; itrace<ensemble.traceCount(); itrace++) {

			EnsembleTrace trace=ensemble.trace(itrace);
			if(projects==null)return;

			for(int k=0; k<vals.length; k++) {
				vals[k]=0.0f;
			}

			double x_r=trace.header().getDouble(acap_1_index);
			double y_r=trace.header().getDouble(acap_2_index);
			double x_s=trace.header().getDouble(acap_3_index);
			double y_s=trace.header().getDouble(acap_4_index);
			double offset=Math.sqrt((x_r-x_s)*(x_r-x_s)+(y_r-y_s)*(y_r-y_s));

			// Direct Energy
			double pathLengthS=pathLength(x_s,y_s);
			double pathLengthR=pathLength(x_r,y_r);
			trace.header().putDouble(m_1_index,5000.0+pathLengthR);
			trace.header().putDouble(m_2_index,5000.0+pathLengthS);

			pulseTime=0.0+1000.0*offset/velocityA;
			addPulse(vals,(float)deltaTime,(float)(pulseTime),100.0f);

			// Refraction B

			double timeTo2r=stageTime2(pathLengthR);
			double timeTo2s=stageTime2(pathLengthS);
			pulseTime=0.0+timeTo2r+timeTo2s+1000.0*offset/velocityB;
			addPulse(vals,(float)deltaTime,(float)(pulseTime),100.0f);

			// Refraction C

			double timeTo3r=stageTime3(pathLengthR);
			double timeTo3s=stageTime3(pathLengthS);
			pulseTime=0.0+timeTo3r+timeTo3s+1000.0*offset/velocityC;
			addPulse(vals,(float)deltaTime,(float)(pulseTime),100.0f);

			// Refraction D

			double timeTo4r=stageTime4(pathLengthR);
			double timeTo4s=stageTime4(pathLengthS);
			pulseTime=0.0+timeTo4r+timeTo4s+1000.0*offset/velocityD;
			addPulse(vals,(float)deltaTime,(float)(pulseTime),100.0f);

			trace.data().insertArray(vals,vals.length);
			trace.data().setFirstSampleCoord(0.0f);
			trace.data().setSampleInterval((float)deltaTime);
		}
	}
	catch (Exception ex){ExceptionMonitor.add(ex);success=false;errorMessage=ex.getMessage();}
}

protected void addPulse(float [] vals,float deltaTime,float arrivalTime,float peakAmplitude){
	RefractionProject[] projects=SyntheticWorkers.refractionProjects();
	try{
	/* damped cosine pulse constants */
	float freq0=0.007f;
	float freq1=0.012f;

	float time;
	float amp;

	/* add the pulse to the array of values */
	for(int j=0; j<vals.length; j++) {
		time=(float)Math.abs(0.001*(arrivalTime-j*deltaTime));
		amp=(float)(Math.cos(time/freq0)*Math.exp(0.0-time/freq1));
		vals[j]+=peakAmplitude*amp;
		if(projects==null)  return;
	}
}catch(Exception ex){ExceptionMonitor.add(ex);}
}

protected double pathLength(double x,double y){
	try{
	return nearRadius;
}catch(Exception ex){ExceptionMonitor.add(ex);
	return 400.0;
}

}

protected double travelTime(double pathLength){
	try{
	return 1000*(pathLength/velocityA+spacingA/velocityB+spacingB/velocityC);
}catch(Exception ex){ExceptionMonitor.add(ex);
	return 0.0;
}

}

protected double stageTime2(double r){
	try{
	return 1000*r*Math.sqrt(velocityB*velocityB-velocityA*velocityA)/(velocityB*velocityA);
}catch(Exception ex){ExceptionMonitor.add(ex);
	return 20.0;
}
}

protected double stageTime3(double r){
	try{
	double first=1000*r*Math.sqrt(velocityC*velocityC-velocityA*velocityA)/(velocityC*velocityA);
	double second=1000*spacingA*Math.sqrt(velocityC*velocityC-velocityB*velocityB)/(velocityC*velocityB);
	return first+second;
}catch(Exception ex){ExceptionMonitor.add(ex);
	return 20.0;
}
}

protected double stageTime4(double r){
	try{
	double first=1000*r*Math.sqrt(velocityD*velocityD-velocityA*velocityA)/(velocityD*velocityA);
	double second=1000*spacingA*Math.sqrt(velocityD*velocityD-velocityB*velocityB)/(velocityD*velocityB);
	double third=1000*spacingB*Math.sqrt(velocityD*velocityD-velocityC*velocityC)/(velocityD*velocityC);
	return first+second+third;
}catch(Exception ex){ExceptionMonitor.add(ex);
	return 20.0;
}
}

public void actionPerformed(ActionEvent e){
	try{
		getParametersFromWidget();
		broadcast(this,STRINGS[22]);
}catch(Exception ex){ExceptionMonitor.add(ex);}
}

/** return the number of outputs */
public int outputCount(){
return 1;
}
public boolean outputValid(int outputIndex) throws Exception{
	try{
if (outputIndex==0) return  (ensemble!=null);
return false;
}catch(Exception ex){throw ex;}
}

public String outputName(int outputIndex) throws Exception{
try{
if (outputIndex==0) return STRINGS[18];
}catch(Exception ex){throw ex;}
return STRINGS[17];
}
public Ensemble output(int outputIndex) throws Exception{
try{
	return (outputIndex==0)?ensemble:null;
}catch(Exception ex){throw ex;}
}
}
