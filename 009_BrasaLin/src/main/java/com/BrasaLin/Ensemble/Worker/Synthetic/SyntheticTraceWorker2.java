/*
 * Fills every trace of an ensemble with a synthetic damped-cosine pulse plus random noise, after
 * writing two averaged header values per trace. The editor panel is built once on demand, and its
 * fields, mode selector and combo boxes all funnel into storeParameters, which copies their values
 * into topStatusPanel and optionally broadcasts. work() refreshes those values from the panel if
 * it exists, loads two data ranges once, picks a per-trace pulse time from the selected mode, and
 * writes samples at a fixed 4 ms interval. The ensemble handed to work() is then exposed as the
 * single output channel.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Ensemble.Ensemble;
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
import com.BrasaLin.Math.MathTool;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Refraction.DataRangeLoader;
import com.BrasaLin.Windows.Shared.ModeSelectorWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Acts as its own listener for three sources: text-field Enter actions, mode-selector and combo
 * changes, and project-wide messenger events.
 */
public class SyntheticTraceWorker2 extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener {
	
	/**
	 * Set at the start of every work() call, even for an empty ensemble, and returned as output
	 * channel 0; null until work() first runs.
	 */
	protected Ensemble ensemble=null;

	protected LinearLayoutWidget layoutWidget=null;  
	protected ModeSelectorWidget modeSelector;
	protected JTextField mode1LowerField;
	protected JTextField mode1UpperField;
	protected JTextField mode2LowerField;
	protected JTextField mode2UpperField;
	protected JTextField angleField;
	protected JTextField durationField;
	protected JTextField mode0Field;

	protected ComboStringListWrapper x1ComboWrapper;
	protected ComboStringListWrapper x2ComboWrapper;
	protected JTextField scaleField;
	protected JTextField dampingField;

	// *************
	protected Range_Double primaryRange=null;
	/**
	 * Both ranges are loaded on the first work() call and kept for all later calls; nothing in
	 * this class reloads them.
	 */
	protected Range_Double secondaryRange=null;
	protected MathTool mathTool=new MathTool();
	// *************

	static private final String[] stringTable;

	// decodes the packed string table
	static {
		// Entries are looked up by fixed index throughout the class as worker metadata, parameter
		// keys, labels and header-dictionary arguments, so reordering the table changes which key
		// each index means.
		String[] table=new String[63];
		int count=0;
		String packed="";
		int packedLength="".length();
		char chunkLength='\b';
		int pos=-1;
		outer: while (true) {
			int key=88;
			pos++;
			String chunk=packed.substring(pos,pos+chunkLength);
			int phase=-1;
			while (true) {
				char[] chars=chunk.toCharArray();
				for (int k=0;k<chars.length;k++) {
					int mask;
					switch (k%7) {
						case 0:
							mask=102;
							break;
						case 1:
							mask=115;
							break;
						case 2:
							mask=118;
							break;
						case 3:
							mask=106;
							break;
						case 4:
							mask=36;
							break;
						case 5:
							mask=34;
							break;
						default:
							mask=70;
							break;
					}
					chars[k]=(char) (chars[k]^(key^mask));
				}
				String decoded=new String(chars).intern();
				if (phase==0) {
					table[count++]=decoded;
					if ((pos+=chunkLength)<packedLength) {
						chunkLength=packed.charAt(pos);
					} else {
						stringTable=table;
						break outer;
					}
				} else {
					table[count++]=decoded;
					if ((pos+=chunkLength)<packedLength) {
						chunkLength=packed.charAt(pos);
						continue outer;
					}
					packed="";
					packedLength="".length();
					chunkLength='\t';
					pos=-1;
				}
				key=6;
				pos++;
				chunk=packed.substring(pos,pos+chunkLength);
				phase=0;
			}
		}
	}


	/**
	 * Only fills in the worker's registry metadata; any exception is recorded rather than thrown,
	 * so construction never fails.
	 */
	public SyntheticTraceWorker2() {
		try {
			workerName=stringTable[22];
			workerGroup=stringTable[15];
			workerDescription=stringTable[52];
			available=true;
			experimental=false;
			hidden=false;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public String uniqueID() {
		return stringTable[62];
	}


	@Override
	public void handleMessenger(final Messenger.Message message,final Object argA,final Object argB) {
		try {
			if (message==Messenger.Message.ColumnsModified || message==Messenger.Message.ProjectVersionChanged) {
				refreshComboLists();
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public void handleGenericObjectListener(final Object s,final Object listenerData) {
		try {
			storeParameters(true);
			
			final String x1Name=x1ComboWrapper.getSelectedString();
			final String x2Name=x2ComboWrapper.getSelectedString();
			final int modeInt=modeSelector.getSelectedMode();
			
			// Mode 1 enables its lower/upper pair, mode 2 enables its own pair, both share the
			// angle field, and mode 0 uses only its single field.
			mode1LowerField.setEnabled(modeInt==1);
			mode1UpperField.setEnabled(modeInt==1);
			mode2UpperField.setEnabled(modeInt==2);
			mode2LowerField.setEnabled(modeInt==2);
			angleField.setEnabled(modeInt==1 || modeInt==2);
			mode0Field.setEnabled(modeInt==0);
			topStatusPanel.string_put(stringTable[47],x1Name);
			topStatusPanel.string_put(stringTable[7],x2Name);
			broadcast(this,stringTable[45]);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}

	/**
	 * Rebuilds the choices of both combos; x1 is sorted, while x2 keeps the order listAllNames
	 * returns.
	 */
	protected void refreshComboLists() {
		try {
			RefractionProject.getInstance();
			// Before editorWidget() runs the combos do not exist, so the refresh is skipped rather
			// than failing on null wrappers.
			if (layoutWidget==null)  return;
			
			ArrayList<String> nameList=new ArrayList<String>();
			
			// Outside the refraction application type x1 keeps an empty list, so no x1 name can be
			// chosen there.
			if (AppType.isRefraction()) { nameList=DataRangeLoader.listNames(stringTable[55]); }
			
			Collections.sort(nameList);
			x1ComboWrapper.setStringArray(nameList);

			nameList=DataRangeLoader.listAllNames();
			x2ComboWrapper.setStringArray(nameList);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}





	@Override
	public void actionPerformed(final ActionEvent actionEvent) {
		try {
			storeParameters(true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public void getParametersFromWidget() {
		try {
			storeParameters(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}


	/**
	 * Copies every editor value into topStatusPanel under fixed keys; work() reads the same keys
	 * back, so both key sets must stay aligned.
	 */
	public void storeParameters(final boolean broadcastFlag) {
		try {
			// Without a built editor nothing is written, and work() falls back to whatever
			// topStatusPanel already holds or its own defaults.
			if (layoutWidget==null)  return;
			final String x1Name=x1ComboWrapper.getSelectedString();
			final String x2Name=x2ComboWrapper.getSelectedString();
			
			topStatusPanel.int_put(stringTable[38],modeSelector.getSelectedMode());
			topStatusPanel.string_put(stringTable[47],x1Name);
			topStatusPanel.string_put(stringTable[7],x2Name);
			
			// Each field is read through Tools_Widget.extractDouble with three fixed numbers, so
			// every stored value comes from that helper rather than raw text.
			topStatusPanel.double_put(stringTable[50],Tools_Widget.extractDouble(mode2LowerField,500.0,200.0,1000.0));
			topStatusPanel.double_put(stringTable[4],Tools_Widget.extractDouble(mode2UpperField,500.0,200.0,3000.0));
			topStatusPanel.double_put(stringTable[40],Tools_Widget.extractDouble(mode1LowerField,500.0,200.0,1000.0));
			topStatusPanel.double_put(stringTable[5],Tools_Widget.extractDouble(mode1UpperField,500.0,200.0,3000.0));
			topStatusPanel.double_put(stringTable[59],Tools_Widget.extractDouble(angleField,50.0,5.0,90.0));
			topStatusPanel.double_put(stringTable[2],Tools_Widget.extractDouble(mode0Field,500.0,200.0,1000.0));
			topStatusPanel.double_put(stringTable[61],Tools_Widget.extractDouble(durationField,1000.0,1000.0,3000.0));
			topStatusPanel.double_put(stringTable[51],Tools_Widget.extractDouble(scaleField,5000.0,1000.0,30000.0));
			topStatusPanel.double_put(stringTable[16],Tools_Widget.extractDouble(dampingField,10.0,0.0,100.0));
			if (broadcastFlag) {
				broadcast(this,stringTable[48]);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return;
	}


	@Override
	public boolean hasEditorWidget() {
		return true;
	}

	@Override
	public JComponent editorWidget() throws Exception {
		try {
			if (layoutWidget==null) {
				layoutWidget=LinearLayoutWidget.vert(3,null);

				// ------------

				final double duration=topStatusPanel.double_get(stringTable[57],1000.0);
				durationField=new JTextField(Double.toString(duration));
				durationField.addActionListener(this);
				layoutWidget.addHorzPair(new JLabel(stringTable[20]),0,durationField,10);

				// ------------
				GridLayoutWidget grid;
				double value;
				int row=0;
				int modeInt=topStatusPanel.int_get(stringTable[34],0);
				modeSelector=new ModeSelectorWidget(LinearLayoutWidget.Direction.Horizontal, stringTable[37], stringTable[31], stringTable[32], stringTable[23]);
				modeSelector.setSelectedMode(modeInt);
				layoutWidget.addComponent(modeSelector,0);
				modeSelector.listener().addListener(this);
				// Reads the mode back from the selector after setting it, so field enabling below
				// matches what the selector actually shows.
				modeInt=modeSelector.getSelectedMode();

				grid=layoutWidget.createGridLayoutWidget(0,0);
				
				value=topStatusPanel.double_get(stringTable[42],500.0);
				mode1LowerField=new JTextField(Double.toString(value));
				mode1LowerField.addActionListener(this);
				mode1LowerField.setEnabled(modeInt==1);

				value=topStatusPanel.double_get(stringTable[54],500.0);
				mode1UpperField=new JTextField(Double.toString(value));
				mode1UpperField.addActionListener(this);
				mode1UpperField.setEnabled(modeInt==1);

				value=topStatusPanel.double_get(stringTable[0],500.0);
				mode2UpperField=new JTextField(Double.toString(value));
				mode2UpperField.addActionListener(this);
				mode2UpperField.setEnabled(modeInt==2);

				value=topStatusPanel.double_get(stringTable[49],500.0);
				mode2LowerField=new JTextField(Double.toString(value));
				mode2LowerField.addActionListener(this);
				mode2LowerField.setEnabled(modeInt==2);

				double angle=topStatusPanel.double_get(stringTable[53],50.0);
				angleField=new JTextField(Double.toString(angle));
				angleField.addActionListener(this);
				angleField.setEnabled(modeInt==1 || modeInt==2);

				grid.addSimple(row++,new JLabel(stringTable[18]),mode1LowerField);
				grid.addSimple(row++,new JLabel(stringTable[6]),mode1UpperField);
				grid.addSimple(row++,new JLabel(stringTable[10]),mode2UpperField);
				grid.addSimple(row++,new JLabel(stringTable[27]),mode2LowerField);
				grid.addSimple(row++,new JLabel(stringTable[58]),angleField);
				
				value=topStatusPanel.double_get(stringTable[56],500.0);
				mode0Field=new JTextField(Double.toString(value));
				mode0Field.addActionListener(this);
				mode0Field.setEnabled(modeInt==0);

				grid.addSimple(row++,new JLabel(stringTable[14]),mode0Field);

				// ------------

				String x1Name=topStatusPanel.string_get(stringTable[11],stringTable[1]);
				String x2Name=topStatusPanel.string_get(stringTable[33],stringTable[21]);
				x1ComboWrapper=new ComboStringListWrapper();
				x1ComboWrapper.listener().addListener(this);
				// The saved names are passed as preferred selections before any list exists;
				// refreshComboLists later fills the lists these preferences apply to.
				x1ComboWrapper.setPreferredSelected(x1Name);

				x2ComboWrapper=new ComboStringListWrapper();
				x2ComboWrapper.listener().addListener(this);
				x2ComboWrapper.setPreferredSelected(x2Name);

				grid.addSimple(row++,new JLabel(stringTable[44]),x1ComboWrapper);
				grid.addSimple(row++,new JLabel(stringTable[17]),x2ComboWrapper);

				// ------------

				final double scale=topStatusPanel.double_get(stringTable[3],5000.0);
				final double dampening=topStatusPanel.double_get(stringTable[13],0.0);


				scaleField=new JTextField(Double.toString(scale));
				dampingField=new JTextField(Double.toString(dampening));
				scaleField.addActionListener(this);
				dampingField.addActionListener(this);

				grid.addSimple(row++,new JLabel(stringTable[26]),scaleField);
				grid.addSimple(row++,new JLabel(stringTable[8]),dampingField);

				// ----------


				refreshComboLists();
				layoutWidget.addStretch(10);
				Tools_FontChanger.changeSizeOfFont(layoutWidget,-2,null,true);
				// Registration happens only once, together with building the panel, so combo lists
				// track column changes from then on.
				Messenger.singleton().addListener(this);
				// Pushes the freshly built widget values into topStatusPanel without a broadcast,
				// so stored parameters match the panel immediately.
				getParametersFromWidget();
			}
			return layoutWidget;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			throw e;
		}
	}




	/**
	 * Intentionally a no-op: the panel is never rebuilt from stored parameters after creation.
	 */
	public void reloadEditorWidgetFromParams() {
		return;
	}


	@Override
	protected void work(final Ensemble ensIn) throws Exception {
		try {
			ensemble=ensIn;
			// The ensemble field is already set here, so an empty input still counts as a valid
			// output.
			if (ensIn.traceCount()<1)  { return; }

			// Refreshes stored parameters from the panel, if it exists, before reading them back
			// below.
			storeParameters(false);

			// ----------------

			if (primaryRange==null) {
				primaryRange= DataRangeLoader.loadRange(stringTable[12], true, true);
			}
			if (secondaryRange==null) {
				secondaryRange= DataRangeLoader.loadRange(stringTable[30], true, true);
			}

			// ----------------

			double v1,v2,vA,vB,slope,intercept;

			final int modeInt=topStatusPanel.int_get(stringTable[38],0);
			final double lowerX=topStatusPanel.double_get(stringTable[50],500.0);
			final double upperX=topStatusPanel.double_get(stringTable[4],500.0);
			final double v1Lower=topStatusPanel.double_get(stringTable[40],500.0);
			final double v1Upper=topStatusPanel.double_get(stringTable[5],500.0);
			final double angle=topStatusPanel.double_get(stringTable[59],50.0);

			// Angle becomes a fraction of the range; for example 50 gives f 0.5, while 3 is raised
			// to 0.1 and 120 is capped at 0.9.
			double f=Math.max(0.1,0.01*angle);
			f=Math.min(f, 0.9);  // set range from 10 deg to 90 deg.
			double rangeTol=primaryRange.range();
			// Trims equal margins so only the central fraction f remains; with range() giving 1000
			// for a range from 0 to 1000 and f 0.5, tolHalf is 250, so xMin is 250 and xMax is
			// 750.
			double tolHalf=(rangeTol-f*rangeTol)/2.0;
			double xMin= primaryRange.rangeMin()+tolHalf;
			double xMax= primaryRange.rangeMax()-tolHalf;
			// Line through (xMin, v1Lower) and (xMax, v1Upper); with 500 and 1500 over 250 to 750,
			// slope is 2 and intercept 0, so x 500 maps to 1000.
			slope=(v1Upper-v1Lower)/(xMax-xMin);
			intercept=v1Lower-slope*xMin;

			double yMin=0.0;
			double yMax=0.0;
			// Mode 2 replaces the line with one over the secondary range that runs from upperX at
			// yMin down to lowerX at yMax; xMin and xMax then go unused.
			if (modeInt==2) {
				rangeTol=secondaryRange.range();
				tolHalf=(rangeTol-f*rangeTol)/2.0;
				yMin= secondaryRange.rangeMin()+tolHalf;
				yMax= secondaryRange.rangeMax()-tolHalf;
				slope=(lowerX-upperX)/(yMax-yMin);
				intercept=upperX-slope*yMin;
			}

			// ===================

			final int hBinInt= ensemble.dictionary().getEntryIndex(stringTable[46],stringTable[24]);
			final int xLocInt= ensemble.dictionary().getEntryIndex(stringTable[25],stringTable[29]);
			final int positionVect1Int= ensemble.dictionary().getEntryIndex(stringTable[28],stringTable[39]);
			final int offsetVect2Int= ensemble.dictionary().getEntryIndex(stringTable[43],stringTable[60]);
			final int positionVect2Int= ensemble.dictionary().getEntryIndex(stringTable[36],stringTable[39]);
			final int offsetVect1Int= ensemble.dictionary().getEntryIndex(stringTable[9],stringTable[60]);

			// First pass: each trace gets the mean of two offset values and the mean of two
			// position values, which mode 1 and mode 2 later read as their input coordinate.
			for (int traceIndex=0;traceIndex<ensIn.traceCount();++traceIndex) {
				final EnsembleTrace trace=ensIn.trace(traceIndex);
				v1=trace.header().getDouble(offsetVect2Int);
				v2=trace.header().getDouble(offsetVect1Int);
				final double xValue=0.5*(v1+v2);

				trace.header().putDouble(xLocInt,xValue);
				vA=trace.header().getDouble(positionVect1Int);
				vB=trace.header().getDouble(positionVect2Int);
				final double hBinValue=0.5*(vA+vB);

				trace.header().putDouble(hBinInt,hBinValue);
			}

			// ==================

			double duration = topStatusPanel.double_get(stringTable[61],1000.0); // ms
			final double amplitude = topStatusPanel.double_get(stringTable[2],500.0);
			final double sampleInterval = 4.0; // ms
			// Rounded to the nearest sample; a 1000 ms duration gives 250 samples at 4 ms.
			final int sampleCount = (int)(0.5+(duration/sampleInterval));
			final double scale=topStatusPanel.double_get(stringTable[51],5000.0);
			final double dampening=topStatusPanel.double_get(stringTable[16],0.0);
			// The per-trace shift is dampening·w²/scale²; with dampening 10, scale 5000 and w 1000
			// that adds 0.4 to the pulse time.
			final double c2=dampening/(scale*scale);
			final String x1Name=topStatusPanel.string_get(stringTable[47],"");
			final String x2Name=topStatusPanel.string_get(stringTable[7],stringTable[21]);
			float t,noise;
			double p1;
			// keeps its last value from one trace to the next
			double switchValue=amplitude;
			final float[] samples=new float[sampleCount];

			final int intercept1Int= ensemble.dictionary().getEntryIndex(stringTable[9],x1Name);
			final int slope1Int= ensemble.dictionary().getEntryIndex(stringTable[43],x1Name);
			final int intercept2Int= ensemble.dictionary().getEntryIndex(stringTable[9],x2Name);
			final int slope2Int= ensemble.dictionary().getEntryIndex(stringTable[43],x2Name);
			final int windowInt= ensemble.dictionary().getEntryIndex(stringTable[25],stringTable[35]);
			for (int traceIndex=0;traceIndex<ensIn.traceCount();++traceIndex) {
				final EnsembleTrace trace=ensIn.trace(traceIndex);
				final double intercept1=trace.header().getDouble(intercept1Int);
				final double slope1=trace.header().getDouble(slope1Int);
				final double slope2=trace.header().getDouble(slope2Int);
				final double intercept2=trace.header().getDouble(intercept2Int);
				final double w=trace.header().getDouble(windowInt);
				final double wc2=c2*w*w;
				float q;

				// Values below yMin clamp to upperX and values above yMax clamp to lowerX; between
				// them the line applies, and a NaN matches no test and keeps the previous
				// switchValue.
				if (modeInt==2) {
					final double xL= trace.header().getDouble(hBinInt);
					if (xL <= yMin) { switchValue=upperX;   }
					if (xL >= yMax) { switchValue=lowerX;   }
					if (xL >= yMin && xL <= yMax) { 
						switchValue=slope*xL+intercept;
					}
				}

				// Same clamp-and-interpolate rule over xMin and xMax, yielding v1Lower and v1Upper
				// at the ends; mode 0 skips both blocks and uses the single mode-0 value for every
				// trace.
				if (modeInt==1) {
					final double xV= trace.header().getDouble(xLocInt);
					if (xV <= xMin) { switchValue=v1Lower;   }
					if (xV >= xMax) { switchValue=v1Upper;   }
					if (xV >= xMin && xV <= xMax) { 
						switchValue=slope*xV+intercept;
					}
				}	

				// The samples array is shared by all traces and fully overwritten each time, since
				// every index up to sampleCount is reassigned.
				for (int k=0;k<sampleCount;++k) {
					samples[k]=0;
					p1=switchValue+intercept1+slope1+wc2;
					// Time in seconds from this sample to the pulse centre p1, given in ms; with
					// p1 500 the distance is zero at sample 125.
					t=(float)(Math.abs(0.001*p1-k*0.001*sampleInterval));
					// A cosine with a 7 ms time constant under an exponential envelope of 12 ms,
					// symmetric about the pulse centre because t is an absolute value.
					q=(float)(Math.cos(t/0.007F)*Math.exp(0.0-(t/0.012F)));
					// Uniform noise between minus and plus the sum of the two x2 header values,
					// freshly drawn for every sample.
					noise=(float) (intercept2+slope2)*2*(0.5F-(float) Math.random());
					samples[k]=samples[k]+100*((float) (q+noise));
				}
				// After inserting the samples, each trace's timing metadata is set to start at 0
				// with the same 4 ms interval used to build them.
				trace.data().insertArray(samples,sampleCount);
				trace.data().setFirstSampleCoord(0.0F);
				trace.data().setSampleInterval((float) sampleInterval);
			}
			return;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			workSuccess=false;
			workErrorMessage=e.getMessage();
		}
	}


	@Override
	public int outputCount() {
		return 1;
	}


	@Override
	public boolean outputValid(final int outChan) throws Exception {
		if (outChan!=0)  return false;
		if (ensemble==null)  return false;
		return true;
	}


	@Override
	public String outputName(final int outChan) throws Exception {
		if (outChan==0)  return stringTable[19];
		return stringTable[41];
	}


	@Override
	public Ensemble output(final int outChan) throws Exception {
		if (outChan==0)  return ensemble;
		return null;
	}


}
