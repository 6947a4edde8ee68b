package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Math.JitterSource;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class SyntheticEnsembleWorker2 extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener,Messenger.Listener
{
	protected Ensemble ensemble=null;

	protected LinearLayoutWidget layoutWidget=null;
	protected ChoiceWidget2 modeSelector;
	protected JTextField minFreqFieldA;
	protected JTextField maxFreqFieldA;
	protected JTextField minFreqFieldB;
	protected JTextField maxFreqFieldB;
	protected JTextField angleField;
	protected JTextField durationField;
	protected JTextField singleRangeField;

	protected ComboStringListWrapper primaryCombo;
	protected ComboStringListWrapper secondaryCombo;
	protected JTextField sigmaField;
	protected JTextField amplitudeField;

	protected Range_Double rangeA=null;
	protected Range_Double rangeB=null;

	protected JitterSource jitter=new JitterSource();

	private static final String[] strings;

	static {
		String[] decoded = new String[63];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u0004';
		int position = -1;
		outer: while (true) {
			int key = 93;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int pass = -1;
			while (true) {
				int currentPass = pass;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] work = chars;
				int currentKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String result = new String(work).intern();
						switch (currentPass) {
							case 0:
								decoded[count++] = result;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = result;
								if ((position += chunkLength) < sourceLength) {
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\n';
								position = -1;
								break;
						}
						key = 66;
						position++;
						chunk = source.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					char current = work[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 56;
							break;
						case 1:
							mask = 2;
							break;
						case 2:
							mask = 15;
							break;
						case 3:
							mask = 120;
							break;
						case 4:
							mask = 46;
							break;
						case 5:
							mask = 32;
							break;
						default:
							mask = 93;
							break;
					}
					work[index] = (char) (current ^ (currentKey ^ mask));
					index++;
				}
			}
		}
	}

	public SyntheticEnsembleWorker2()
	{
		try {
			displayName=strings[18];
			menuCategory=strings[16];
			toolTipText=strings[20];
			userSelectable=true;
			experimental=false;
			deprecated=false;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public String uniqueID()
	{
		return strings[50];
	}

	public void handleMessenger(Messenger.Message message,Object sender,Object data)
	{
		try {
			if(message==Messenger.Message.ColumnsModified || message==Messenger.Message.ProjectVersionChanged) {
				refreshComboOptions();
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void handleGenericObjectListener(Object sender,Object data)
	{
		try {
			storeParameters(true);
			String primary=primaryCombo.getSelectedString();
			String secondary=secondaryCombo.getSelectedString();
			int mode=modeSelector.selectedIndex();
			minFreqFieldA.setEnabled(mode==1);
			maxFreqFieldA.setEnabled(mode==1);
			maxFreqFieldB.setEnabled(mode==2);
			minFreqFieldB.setEnabled(mode==2);
			angleField.setEnabled(mode==1 || mode==2);
			singleRangeField.setEnabled(mode==0);
			parameters.string_put(strings[14],primary);
			parameters.string_put(strings[5],secondary);
			broadcast(this,strings[2]);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void refreshComboOptions()
	{
		try {
			RefractionContext.refresh();
			if(layoutWidget==null) {
				return;
			}
			ArrayList<String> names=new ArrayList<String>();
			if(AppType.isRefraction()) {
				names=DebugFlags.namesFor(strings[49]);
			}
			Collections.sort(names);
			primaryCombo.setStringArray(names);
			names=DebugFlags.names();
			secondaryCombo.setStringArray(names);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			storeParameters(true);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void getParametersFromWidget()
	{
		try {
			storeParameters(false);
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void storeParameters(boolean broadcastEdit)
	{
		try {
			if(layoutWidget==null) {return;}

			String primary=primaryCombo.getSelectedString();
			String secondary=secondaryCombo.getSelectedString();

			parameters.int_put(strings[52],modeSelector.selectedIndex());
			parameters.string_put(strings[56],primary);
			parameters.string_put(strings[10],secondary);

			parameters.double_put(strings[3],	 Tools_Widget.extractDouble(minFreqFieldB, 500.0, 200.0, 1000.0));
			parameters.double_put(strings[21], Tools_Widget.extractDouble(maxFreqFieldB, 500.0, 200.0, 3000.0));
			parameters.double_put(strings[45],	 Tools_Widget.extractDouble(minFreqFieldA, 500.0, 200.0, 1000.0));
			parameters.double_put(strings[11],	 Tools_Widget.extractDouble(maxFreqFieldA, 500.0, 200.0, 3000.0));
			parameters.double_put(strings[19],		 Tools_Widget.extractDouble(angleField, 50.0, 5.0, 90.0));
			parameters.double_put(strings[55],	 Tools_Widget.extractDouble(singleRangeField, 500.0, 200.0, 1000.0));

			parameters.double_put(strings[30],		    Tools_Widget.extractDouble(durationField, 1000.0, 1000.0, 3000.0));
			parameters.double_put(strings[17],		           Tools_Widget.extractDouble(sigmaField, 5000.0, 1000.0, 30000.0));
			parameters.double_put(strings[59],          Tools_Widget.extractDouble(amplitudeField, 10.0, 0.0, 100.0));

			if(broadcastEdit) {
				broadcast(this,strings[9]);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public boolean hasEditorWidget() { return true; }

	@Override
	public JComponent editorWidget() throws Exception
	{
		try {
			if(layoutWidget==null) {
				layoutWidget=LinearLayoutWidget.vert(3,null);

				double duration=parameters.double_get(strings[25],1000.0);
				durationField=new JTextField(Double.toString(duration));
				durationField.addActionListener(this);
				layoutWidget.addHorzPair(new JLabel(strings[46]),0,durationField,10);

				int mode=parameters.int_get(strings[22],0);
				modeSelector=new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal, strings[53],strings[61], strings[31],strings[43]);
				modeSelector.setSelectedIndex(mode);
				layoutWidget.addComponent(modeSelector,0);
				modeSelector.listener().addListener(this);
				mode=modeSelector.selectedIndex();

				GridLayoutWidget gridWidget=layoutWidget.createGridLayoutWidget(0,0);
				int idx=0;
				double freqA=parameters.double_get(strings[60],500.0);
				minFreqFieldA=new JTextField(Double.toString(freqA));
				minFreqFieldA.addActionListener(this);
				minFreqFieldA.setEnabled(mode==1);
				freqA=parameters.double_get(strings[58],500.0);
				maxFreqFieldA=new JTextField(Double.toString(freqA));
				maxFreqFieldA.addActionListener(this);
				maxFreqFieldA.setEnabled(mode==1);
				freqA=parameters.double_get(strings[51],500.0);
				maxFreqFieldB=new JTextField(Double.toString(freqA));
				maxFreqFieldB.addActionListener(this);
				maxFreqFieldB.setEnabled(mode==2);
				freqA=parameters.double_get(strings[29],500.0);
				minFreqFieldB=new JTextField(Double.toString(freqA));
				minFreqFieldB.addActionListener(this);
				minFreqFieldB.setEnabled(mode==2);
				double angle=parameters.double_get(strings[26],50.0);
				angleField=new JTextField(Double.toString(angle));
				angleField.addActionListener(this);
				angleField.setEnabled(mode==1||mode==2);
				gridWidget.addSimple(idx++,new JLabel(strings[32]),minFreqFieldA);
				gridWidget.addSimple(idx++,new JLabel(strings[37]),maxFreqFieldA);
				gridWidget.addSimple(idx++,new JLabel(strings[1]),maxFreqFieldB);
				gridWidget.addSimple(idx++,new JLabel(strings[4]),minFreqFieldB);
				gridWidget.addSimple(idx++,new JLabel(strings[48]),angleField);

				double singleRangeFreq=parameters.double_get(strings[54],500.0);
				singleRangeField=new JTextField(Double.toString(singleRangeFreq));
				singleRangeField.addActionListener(this);
				singleRangeField.setEnabled(mode==0);
				gridWidget.addSimple(idx++,new JLabel(strings[23]),singleRangeField);

				// Build the combo boxes
				String defaultPrimary=parameters.string_get(strings[14],strings[41]);
				String defaultSecondary=parameters.string_get(strings[5],strings[8]);

				primaryCombo=new ComboStringListWrapper();
				primaryCombo.listener().addListener(this);
				primaryCombo.setPreferredSelected(defaultPrimary);
				secondaryCombo=new ComboStringListWrapper();
				secondaryCombo.listener().addListener(this);
				secondaryCombo.setPreferredSelected(defaultSecondary);
				gridWidget.addSimple(idx++,new JLabel(strings[7]),primaryCombo);
				gridWidget.addSimple(idx++,new JLabel(strings[28]),secondaryCombo);

				double sigma=parameters.double_get(strings[13],5000.0);
				double amplitude=parameters.double_get(strings[38],0.0);
				sigmaField=new JTextField(Double.toString(sigma));
				amplitudeField=new JTextField(Double.toString(amplitude));
				sigmaField.addActionListener(this);
				amplitudeField.addActionListener(this);
				gridWidget.addSimple(idx++,new JLabel(strings[34]),sigmaField);
				gridWidget.addSimple(idx++,new JLabel(strings[33]),amplitudeField);

				refreshComboOptions();
				layoutWidget.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layoutWidget,-2,null,true);
				Messenger.singleton().addListener(this);
				getParametersFromWidget();
			}
			return layoutWidget;
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	protected void work(Ensemble ens) throws Exception
	{
		try {
			ensemble=ens;
			if(ens.traceCount()<1) {return;} // return if no data

			// Get widget values
			storeParameters(false);
			int mode;

			if(rangeA==null) {rangeA=DebugFlags.range(strings[62],true,true);}
			if(rangeB==null) {rangeB=DebugFlags.range(strings[44],true,true);}
			mode=parameters.int_get(strings[22],0);
			double topFreqB=parameters.double_get(strings[29],500.0);
			double bottomFreqB=parameters.double_get(strings[51],500.0);
			double upperFreqA=parameters.double_get(strings[60],500.0);
			double lowerFreqA=parameters.double_get(strings[58],500.0);
			double angle=parameters.double_get(strings[26],50.0);
			angle*=0.01;
			if(angle<0.1) {angle=0.1;}
			if(angle>0.9) {angle=0.9;}

			double freq;
			double slope;
			double y_int;
			double startX=rangeA.range()*angle;
			double offsetX=(rangeA.range()-startX)/2.0;
			double offsetDownX=rangeA.rangeMin()+offsetX;
			double offsetUpX=rangeA.rangeMax()-offsetX;
			slope=(lowerFreqA-upperFreqA)/(offsetUpX-offsetDownX);
			y_int=upperFreqA-slope*offsetDownX;

			double offsetB=0.0;
			double startB=0.0;
			double endB=0.0;
			if(mode==2)
			{
				startB=rangeB.range()*angle;
				offsetB=(rangeB.range()-startB)/2.0;
				startB=rangeB.rangeMin()+offsetB;
				endB=rangeB.rangeMax()-offsetB;
				slope=(topFreqB-bottomFreqB)/(endB-startB);
				y_int=bottomFreqB-slope*startB;
			}

			// Find header entry indices
			EnsembleHeaderDictionary dict=ensemble.dictionary();
			int outputIndexA=dict.getEntryIndex(strings[35],strings[57]);
			int outputIndexB=ensemble.dictionary().getEntryIndex(strings[24],strings[0]);
			int rayIndexA=ensemble.dictionary().getEntryIndex(strings[12],strings[6]);
			int rayIndexB=ensemble.dictionary().getEntryIndex(strings[42],strings[6]);
			int xIndex=ensemble.dictionary().getEntryIndex(strings[27],strings[36]);
			int yIndex=ensemble.dictionary().getEntryIndex(strings[15],strings[36]);

			// Store the midpoint values in the output header entries
			EnsembleTrace trace;
			for(int irace=0;irace<ens.traceCount();irace++) {
				trace=ens.trace(irace);
				double x=trace.header().getDouble(xIndex);
				double y=trace.header().getDouble(yIndex);
				double distance=0.5*(x+y);
				trace.header().putDouble(outputIndexB,distance);
				double rayA=trace.header().getDouble(rayIndexA);
				double rayB=trace.header().getDouble(rayIndexB);
				double rayDelta=0.5*(rayA+rayB);
				trace.header().putDouble(outputIndexA,rayDelta);
			}

			// Build a synthetic wavelet for each trace
			double sourceFreq=parameters.double_get(strings[25],1000.0);
			freq=parameters.double_get(strings[54],500.0);
			double sourceSampleInterval=4.0;
			int sourceTraceLength=(int)(0.5+sourceFreq/sourceSampleInterval);
			double sigma=parameters.double_get(strings[13],5000.0);
			double _sigma=parameters.double_get(strings[38],0.0);
			sigma=_sigma/(sigma*sigma); // scale divided by sigma squared
			String refrac1=parameters.string_get(strings[14],"");
			String refrac2=parameters.string_get(strings[5],strings[8]);
			double startTime,endTime;
			float sampleBuffer[]=new float[sourceTraceLength];

			int timeIdxA1=ensemble.dictionary().getEntryIndex(strings[15],refrac1);
			int timeIdxA2=ensemble.dictionary().getEntryIndex(strings[27],refrac1);
			int timeIdxB1=ensemble.dictionary().getEntryIndex(strings[15],refrac2);
			int timeIdxB2=ensemble.dictionary().getEntryIndex(strings[27],refrac2);
			int distIndex=ensemble.dictionary().getEntryIndex(strings[24],strings[39]);
			for(int iTrace=0;iTrace<ens.traceCount();iTrace++) {
				trace=ens.trace(iTrace);
				startTime=trace.header().getDouble(timeIdxA1);
				endTime=trace.header().getDouble(timeIdxA2);
				double refracA=trace.header().getDouble(timeIdxB2);
				double refracB=trace.header().getDouble(timeIdxB1);
				double distance=trace.header().getDouble(distIndex);
				double freqVar1=sigma*distance*distance;

				if(mode==2) {
					double headerValue=trace.header().getDouble(outputIndexA);
					if(headerValue<=startB) {freq=bottomFreqB;}
					if(headerValue>=endB) {freq=topFreqB;}
					if(headerValue>=startB && headerValue<=endB) {freq=slope*headerValue+y_int;}
				}
				if(mode==1) {
					double headerValue=trace.header().getDouble(outputIndexB);
					if(headerValue<=offsetDownX) {freq=upperFreqA;}
					if(headerValue>=offsetUpX) {freq=lowerFreqA;}
					if(headerValue>=offsetDownX && headerValue<=offsetUpX) {freq=slope*headerValue+y_int;}
				}
				for(int iSample=0;iSample<sourceTraceLength;iSample++) {
					sampleBuffer[iSample]=0.0f;
					double time=freq+startTime+endTime+freqVar1;
					float t1=(float)Math.abs(0.001*time - iSample*0.001*sourceSampleInterval);
					float t2=0.007f;
					float t3=0.012f;
					// damped cosine wavelet plus random noise scaled by the second pick values
					sampleBuffer[iSample]+=100.0f*((float)(Math.cos(t1/t2)*Math.exp(0.0-(t1/t3)))+((float)(refracA+refracB)*2.0f*(0.5f-(float)Math.random())));
				}
				trace.data().insertArray(sampleBuffer,sourceTraceLength);
				trace.data().setFirstSampleCoord(0.0f);
				trace.data().setSampleInterval((float)sourceSampleInterval);
			}
		} catch(Exception ex) {
			ExceptionMonitor.add(ex);
			workValid=false;
			errorMessage=ex.getMessage();
		}
	}

	public int outputCount() {return 1;}
	public boolean outputValid(int n) throws Exception {return (n==0 && ensemble!=null);}
	public String outputName(int n) throws Exception {return (n==0 ? strings[40] : strings[47]);}
	@Override
	public Ensemble output(int n) throws Exception {return (n==0 ? ensemble : null);}
	public void reloadEditorWidgetFromParams(){}
}
