/*
 * Smooths traces by replacing each one with a weighted mean of itself and its neighbours within
 * groups that share an integer header value (receiver line by default), ordered by another header
 * (point number by default). work splits the ensemble into groups, sorts each group and skips
 * groups with fewer than 5 traces. For each remaining group, prepDataList first computes per-trace
 * weights and weighted interpolators for the whole group, then makeStacks sums neighbours inside a
 * radius and divides by their weight sum. It writes the mixed samples back into each trace's data.
 * The editor widget writes its settings into the parameter tree through getAll, and work reads
 * them back.
 */
package com.BrasaLin.Ensemble.Worker.Stacks;

import com.SoldeBex.Data.ArrayRenormalization;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.Worker.QC.EnsembleWorker_FourierPeakAnalysis;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.Shared.TableColumnSelectorWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class EnsembleWorker_RecLineMixer extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener, GenericObjectListener.Listener
{
	/**
	 * Run on each group when frequency spike weighting is on, so that every trace gets the
	 * "Trace"/"FrequencySpike" header entry that prepDataList turns into a weight.
	 */
	EnsembleWorker_FourierPeakAnalysis 	m_frequencySpike=	new EnsembleWorker_FourierPeakAnalysis();
	/**
	 * Supplies the per-trace noise level that becomes NoiseLevel and NoiseWeight in prepDataList.
	 */
	protected ArrayRenormalization		m_renorm= 			new ArrayRenormalization();
	/**
	 * Per-trace state, indexed by the trace's position in the current sorted group; entries are
	 * reused from group to group and reset at the start of prepDataList.
	 */
	protected class DataInfo
	{
		/**
		 * Set only for traces with more than 10 samples whose traceOkay() holds; makeStacks mixes
		 * in only neighbours with Valid set.
		 */
		public boolean  				Valid= false;

		public float					Digi;
		public float					Time0;
		public float					NoiseLevel;
		public float					NoiseWeight;
		public float					SpikeWeight=  1.0F;
		public float					TotalWeight=  1.0F;

		public CubicTraceInterpolator	Interpolator= new CubicTraceInterpolator();
		
		/**
		 * Holds the weighted trace sampled every m_corrDigi from -m_corrWindow to +m_corrWindow
		 * inclusive.
		 */
		public float[]					Window;
	}
	/**
	 * Grows to the size of the largest group seen and never shrinks; loops stop at the current
	 * group's trace count, so extra entries are not read.
	 */
	protected ArrayList<DataInfo> 		m_dataList=				new ArrayList<DataInfo>();
	protected Ensemble					m_inputEnsemble=		null;
	protected float[]					m_tempArray=			null;

	public EnsembleWorker_RecLineMixer()
	{
		try
		{
			RequiresShotOrderedData=	true;
			Abbreviation=				"MIXER";
			ShortDescription=			"Trace mixer";
			WorkerType=					"First break picking";
			InteractiveFlowsOkay=		true;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public String uniqueID()
	{
		return "EnsembleWorker_RecLineMixer";
	}

	/**
	 * Any notification from a listened-to object is passed on as a "Modified" broadcast.
	 */
	public void handleGenericObjectListener(Object sourceObject,Object userInfo)
	{
		try
		{
			broadcast(this,"Modified");
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Copies every widget value into the parameter tree and broadcasts "Modified".
	 */
	public void handleParameterWidgetChanged(Object sourceObject)
	{
		try
		{
			getAll(true);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	public void getParametersFromWidget()
	{
		try
		{
			// getAll reads the widget fields directly, so it must not run before editorWidget has
			// built them.
			if(m_mainWidget==null){return;}
			
			getAll(false);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	public boolean 						hasEditorWidget(){return true;}

	protected JTabbedPane 				m_mainWidget;
	protected JTextField				m_corrWindowText;
	protected JTextField				m_corrMaxShiftText;
	protected JCheckBox					m_applyCorrShifts;

	protected JComboBox<String>			m_numTracesCombo;

	protected JCheckBox					m_applyNoiseWeight;
	protected JTextField				m_textNoiseWindow;
	protected JTextField				m_textNoiseScalar;
	protected JCheckBox					m_applyFreqSpikeWeight;

	public JComponent editorWidget() throws Exception
	{
		try
		{
			// The widget is built once and reused, and its controls are filled from the parameter
			// tree at that time.
			if(m_mainWidget==null)
			{
				m_mainWidget= new JTabbedPane();
	
				RefractionStaticsProject 	proj= RefractionStaticsProject.singleton();
				proj.valid();

				int margin= 0;

				LinearLayoutWidget 			lw, lw2;

				lw=LinearLayoutWidget.vert(0,null);
				TableColumnSelectorWidget 	w1;
				w1= new TableColumnSelectorWidget("Grouping header",0,m_parameterTree,this,"GroupTable","GroupColumn","Receiver","LineNumber");
				lw.addComponent(w1,0);
				w1= new TableColumnSelectorWidget("Sorting header",0,m_parameterTree,this,"SortTable","SortColumn","Receiver","PointNumber");
				lw.addComponent(w1,0);

				lw2=lw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,margin,"Number of traces to mix",0);
				int 						numTraces= m_parameterTree.int_get("NumTraces",3);
				// Combo item i offers 3+2i traces, so index is the inverse of that. For example,
				// NumTraces 5 gives index 1, shown as "5 total traces ( +/- 2 traces)", and getAll
				// maps index 1 back to 5. An even count such as 4 also lands on index 1.
				int 						index= numTraces/2-1;
				m_numTracesCombo=new JComboBox<String>();
				for(int p=1;p<11;p++){String str= String.format("%d total traces ( +/- %d traces)",1+2*p,p);m_numTracesCombo.addItem(str);}
				m_numTracesCombo.setSelectedIndex(index);
				m_numTracesCombo.addItemListener(this);
				lw2.addComponent(m_numTracesCombo,0);
				lw.addStretch(10);
				m_mainWidget.addTab("Trace count",lw);

				lw=LinearLayoutWidget.vert(0,null);
				
				lw2=lw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,margin,"Noisy trace suppression",0);
					// The displayed scalar is clamped to [0.01, 1.0] and the window to [5, 500];
					// prepDataList applies the same clamps when it reads the values.
					double 	dnoiseScalar= 	m_parameterTree.double_get("NoiseScalar",0.03);
					dnoiseScalar=Math.max(0.01,dnoiseScalar);
					dnoiseScalar=Math.min(1.0,dnoiseScalar);
				m_textNoiseScalar= new JTextField(Double.toString(dnoiseScalar));m_textNoiseScalar.addActionListener(this);
					int 		noiseWindow= m_parameterTree.int_get("NoiseWindow",20);
								noiseWindow=Math.max(5,noiseWindow);
								noiseWindow=Math.min(500,noiseWindow);
				m_textNoiseWindow= new JTextField(Integer.toString(noiseWindow));		m_textNoiseWindow.addActionListener(this);
				m_applyNoiseWeight=new JCheckBox("Weight traces uses noise measure");	m_applyNoiseWeight.addActionListener(this);
				m_applyNoiseWeight.setSelected(m_parameterTree.bool_get("Noise",false));
				lw2.addComponent(m_applyNoiseWeight,0);
				lw2.createGapLabel(10);
				lw2.addComponent(new JLabel("Noise window (samples)"),0);lw2.addComponent(m_textNoiseWindow,0);
				lw2.createGapLabel(10);
				lw2.addComponent(new JLabel("Noise scalar (0.01 < scalar <= 1.0)"),0);lw2.addComponent(m_textNoiseScalar,0);

				lw2=lw.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,margin,"Frequency spike suppression",0);
				m_applyFreqSpikeWeight=new JCheckBox("Incorporate frequency spike suppression");
				m_applyFreqSpikeWeight.addActionListener(this);
				m_applyFreqSpikeWeight.setSelected(m_parameterTree.bool_get("FreqSpike",false));
				lw2.addComponent(m_applyFreqSpikeWeight,0);

				lw.addStretch(10);
				m_mainWidget.addTab("Noise",lw);

					// The widget defaults to a 60 ms maximum shift, while getAll and work fall
					// back to 50 ms.
					double maxShift= 	m_parameterTree.double_get("MaxShift",60.0);
					double corrWindow=	m_parameterTree.double_get("CorrWindow",300.0);

				m_corrMaxShiftText= new JTextField(Double.toString(maxShift));		m_corrMaxShiftText.addActionListener(this);
				m_corrWindowText= new JTextField(Double.toString(corrWindow));		m_corrWindowText.addActionListener(this);

				lw=LinearLayoutWidget.vert(0,null);
				JLabel lbl=new JLabel("THIS OPTION REQUIRES MOVEOUT TRENDS");
				lbl.setForeground(Color.red);
				lbl.setBorder(BorderFactory.createRaisedBevelBorder());
				lw.addComponent(lbl,0);

				m_applyCorrShifts= new JCheckBox("Apply correlation shifts");	m_applyCorrShifts.addActionListener(this);
				m_applyCorrShifts.setSelected(m_parameterTree.bool_get("ApplyCorr",false));
				lw.addComponent(m_applyCorrShifts,0);

				GridLayoutWidget 			gw;
				gw= lw.createGridLayoutWidget(3,0);
				gw.addSimple(0,new JLabel("Correlation window (ms)"),m_corrWindowText);
				gw.addSimple(1,new JLabel("Maximum shift(ms)"),m_corrMaxShiftText);
				lw.addStretch(10);
				m_mainWidget.addTab("Correlation",lw);

				Tools_FontChanger.changeSizeOfFont(m_mainWidget,-2,null,true);
			}
			return m_mainWidget;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	/**
	 * Writes every control into the parameter tree in one pass, so any single change stores the
	 * full set; broadcast is false when called only to collect parameters.
	 */
	protected void getAll(boolean broadcast)
	{
		try
		{
			// Inverse of the combo index mapping in editorWidget: index 0 gives 3 traces and index
			// 9 gives 21.
			int 		numTraces=3+2*m_numTracesCombo.getSelectedIndex();
			m_parameterTree.int_put("NumTraces",numTraces);

			boolean applyNoise= m_applyNoiseWeight.isSelected();
			m_parameterTree.bool_put("Noise",applyNoise);
			
			double 		scalar=	Tools_Widget.extractDouble(m_textNoiseScalar,0.03,0.01,1.0);
			m_parameterTree.double_put("NoiseScalar",scalar);

			int 		window=		Tools_Widget.extractInteger(m_textNoiseWindow,20,10,1000);
			m_parameterTree.int_put("NoiseWindow",window);

			boolean applySpike=		m_applyFreqSpikeWeight.isSelected();
			m_parameterTree.bool_put("FreqSpike",applySpike);

			double 		corrWindow=		Tools_Widget.extractDouble(m_corrWindowText,300.0,50.0,500.0);
			m_parameterTree.double_put("CorrWindow",corrWindow);
			double 		maxShift=		Tools_Widget.extractDouble(m_corrMaxShiftText,50.0,20.0,500.0);
			m_parameterTree.double_put("MaxShift",maxShift);
			m_parameterTree.bool_put("ApplyCorr",m_applyCorrShifts.isSelected());

			if(broadcast){broadcast(this,"Modified");}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	@Override
	public String getColumnName()
	{
		try
		{
			return "FBP_"+m_parameterTree.string_get("Name","");
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return "";
		}
	}

	/**
	 * Combo selection changes follow the same path as text and check box actions.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			getAll(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			getAll(true);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Sample step in milliseconds for the Window arrays.
	 */
	protected float 					m_corrDigi=			4.0F;
	protected float 					m_corrWindow=		200.0F;
	protected float 					m_corrMaxShift=		60.0F;
	protected boolean 					m_corrApply=		false;


	/**
	 * Brute-force cross-correlation over lags from -m_corrMaxShift to +m_corrMaxShift in 1 ms
	 * steps. Each lag multiplies d0 at t by d1 at t+lag for t from -m_corrWindow up to, but not
	 * including, +m_corrWindow in 4 ms steps. For example, a window of 300 and a shift of 50 gives
	 * 101 lags of 150 products each. The interpolators hold weighted samples, so a positive weight
	 * on either trace scales every sum equally and does not change which lag wins.
	 */
	protected float computeCorrelationShift(DataInfo d0,DataInfo d1)
	{
		try
		{
			// With no prepared input on either trace, no shift is applied.
			if(!d0.Interpolator.inputValid())return 0.0F;
			if(!d1.Interpolator.inputValid())return 0.0F;

			float 	shiftTime=		-m_corrMaxShift;
			float 	time1,time2;
			float	shift=			0.0F;
			float	sum;
			float	maxCorr=		0.0F;		
			
			while(shiftTime<=m_corrMaxShift)
			{
				sum=0.0F;
				for(time1=-m_corrWindow;time1<m_corrWindow;time1+=4.0F)
				{
					time2=time1+shiftTime;

					sum+=d0.Interpolator.interpolate(time1)*d1.Interpolator.interpolate(time2);
				}
				// A strict comparison keeps the earliest, most negative lag on ties; if no lag
				// gives a positive sum, the shift stays 0.
				if(sum>maxCorr){maxCorr=sum;shift=shiftTime;}
				shiftTime+=1.0F;
			}

			return shift;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return 0.0F;
		}
	}
	protected void computeCorrelationShifts(Ensemble inputEnsemble)
	{
		try
		{
			DataInfo 			dataInfo;
			EnsembleTrace		trace;
			for(int traceIndex=0;traceIndex<inputEnsemble.traceCount();traceIndex++)
			{
				trace=inputEnsemble.trace(traceIndex);
				dataInfo=m_dataList.get(traceIndex);
				
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Scratch buffer for one trace's samples, regrown with 100 spare samples whenever a trace is
	 * at least as long as the buffer.
	 */
	protected float[]		m_tempTraceArray= new float[20];
	protected void prepDataList(Ensemble inputEnsemble)
	{
		try
		{
			boolean applySpike=		m_parameterTree.bool_get("FreqSpike",false);
			// Only read when applySpike is true, after the peak analysis has supplied a real entry
			// index.
			int 	indexSpike= -9999;

			if(applySpike)
			{
				m_frequencySpike.performWork(inputEnsemble);
				indexSpike= inputEnsemble.dictionary().getEntryIndex("Trace","FrequencySpike");
			}

			boolean applyNoise=		m_parameterTree.bool_get("Noise",				false);
			double 	dnoiseScalar= 	m_parameterTree.double_get("NoiseScalar",		0.03);
					dnoiseScalar=Math.max(0.01,dnoiseScalar);
					dnoiseScalar=Math.min(1.0,dnoiseScalar);
			int		noiseWindow= 	m_parameterTree.int_get("NoiseWindow",			20);
					noiseWindow=Math.max(5,noiseWindow);
					noiseWindow=Math.min(500,noiseWindow);

			// Number of Window samples covering both sides of zero plus the centre. For example,
			// 300/4 = 75 gives 151 samples.
			int 	corrWindowSize= 1+2*(int)(m_corrWindow/m_corrDigi);

			while(m_dataList.size()<inputEnsemble.traceCount())m_dataList.add(new DataInfo());

			//	Estimate all the noise weights
			//
			DataInfo 			dataInfo;
			EnsembleTrace		trace;
			FloatArrayWrapper	traceData;
			for(int traceIndex=0;traceIndex<inputEnsemble.traceCount();traceIndex++)
			{
				trace=		inputEnsemble.trace(traceIndex);
				dataInfo=	m_dataList.get(traceIndex);
				traceData=	trace.data();

				// All fields are reset first, so a trace that fails the checks below cannot keep
				// Valid or weights from an earlier group.
				dataInfo.Valid=			false;
				dataInfo.Digi=			traceData.getSampleInterval();
				dataInfo.Time0=			traceData.getFirstSampleCoord_WithShifts();
				dataInfo.NoiseLevel=	1.0F;
				dataInfo.NoiseWeight=	1.0F;
				dataInfo.SpikeWeight=	1.0F;
				dataInfo.TotalWeight=	1.0F;
				
				if(dataInfo.Window==null)
					dataInfo.Window=	new float[corrWindowSize];
				else if(dataInfo.Window.length!=corrWindowSize)
					dataInfo.Window=	new float[corrWindowSize];

				if(traceData.length()>10)if(trace.traceOkay())
				{
					dataInfo.Valid=		true;

					if(m_tempTraceArray.length<=traceData.length())
						m_tempTraceArray= new float[100+traceData.length()];
					
					traceData.copyToArray(m_tempTraceArray);
					// The noise measure runs on a copy cut to the trace's own length, so spare
					// samples in the scratch buffer are excluded; the result is scaled by 100.
					dataInfo.NoiseLevel=	100.0F*m_renorm.computeNoiseLevel(Arrays.copyOf(m_tempTraceArray,traceData.length()),noiseWindow);
					// The scalar caps the weight at 100/scalar for a noise-free trace. For
					// example, a raw level of 0.02 gives NoiseLevel 2.0 and, with scalar 0.03, a
					// weight of 100/2.03 ≈ 49.3.
					dataInfo.NoiseWeight=	100.0F/(((float)dnoiseScalar)+dataInfo.NoiseLevel);

					if(applySpike)
					{
						float	spikeValue= trace.header().getFloat(indexSpike);
						// Inverse square of the spike measure, kept finite by the small constant:
						// a value of 0 gives 10000, 1 gives about 1, and 10 gives about 0.01.
						dataInfo.SpikeWeight= 1.0F/(0.0001F+spikeValue*spikeValue);
								dataInfo.TotalWeight*=dataInfo.SpikeWeight;
					}
					// NoiseWeight is always computed but only enters TotalWeight when noise
					// weighting is on; with both options off, every weight stays 1.
					if(applyNoise)	dataInfo.TotalWeight*=dataInfo.NoiseWeight;
					
					// The samples are scaled by TotalWeight before the interpolator is prepared,
					// so each trace enters the stack already weighted. makeStacks divides by the
					// sum of the weights of the mixed traces.
					for(int p=0;p<m_tempTraceArray.length;p++)m_tempTraceArray[p]=m_tempTraceArray[p]*dataInfo.TotalWeight;
					dataInfo.Interpolator.prepareInput(m_tempTraceArray,dataInfo.Time0,dataInfo.Digi);
					
					// Samples the weighted interpolator at the Window times relative to time zero.
					for(int p=0;p<corrWindowSize;p++)
					{
						float	time=	-m_corrWindow+p*m_corrDigi;
						dataInfo.Window[p]=	dataInfo.Interpolator.interpolate(time);
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	/**
	 * Must follow prepDataList for the whole group, because each output reads its neighbours'
	 * Valid flags, weights and interpolators.
	 */
	protected void makeStacks(Ensemble inputEnsemble)
	{
		try
		{
			int 	numTraces=		m_parameterTree.int_get("NumTraces",3);
			// Neighbour radius on each side, clamped to 1..10; for example, NumTraces 5 gives rad
			// 2, so traces i-2 through i+2 are mixed, including trace i itself.
			int 	rad=			numTraces/2;
			rad=Math.max(1,rad);
			rad=Math.min(10,rad);

			float[]				sum=			new float[10];
			DataInfo 			dataInfo0;
			DataInfo 			dataInfo1;
			EnsembleTrace		trace;
			FloatArrayWrapper	traceData;

			float	t0;
			float	digi;
			float	output_time;
			float	corr_shift;
			float	sample;
			float	scalar;
			int 	numberTraces;
			float	weightSum;

			for(int traceIndex0=0;traceIndex0<inputEnsemble.traceCount();traceIndex0++)
			{
				dataInfo0=	m_dataList.get(traceIndex0);
				trace=		inputEnsemble.trace(traceIndex0);
				traceData=	trace.data();
				
				if(dataInfo0.Interpolator.inputValid())if(traceData.length()>10)
				{
					// The accumulator is resized to the current output trace's length and cleared
					// before each output trace.
					if(sum.length!=traceData.length())sum=new float[traceData.length()];
					for(int p=0;p<sum.length;p++)sum[p]=0.0F;

					t0=			traceData.getFirstSampleCoord_WithShifts();
					digi=		traceData.getSampleInterval();
					numberTraces=0;
					weightSum=0.0F;

					for(int traceIndex1=traceIndex0-rad;traceIndex1<=traceIndex0+rad;traceIndex1++)
					{
						// Neighbours beyond either end of the group are skipped, so edge traces
						// mix fewer traces.
						if((traceIndex1>=0)&&(traceIndex1<inputEnsemble.traceCount()))
						{
							dataInfo1=m_dataList.get(traceIndex1);

							if(dataInfo1.Valid)if(dataInfo1.Interpolator.inputValid())
							{
								numberTraces++;
								weightSum+=dataInfo1.TotalWeight;

								corr_shift=0.0F;
								// The correlation shift is measured between the output trace and
								// this neighbour, and the neighbour is then read that many ms
								// later.
								if(m_corrApply)corr_shift=computeCorrelationShift(dataInfo0,dataInfo1);

								output_time=t0;

								for(int p=0;p<sum.length;p++)
								{									
									// Each neighbour is resampled at the output trace's own start
									// time and sample interval, so neighbours with different
									// sampling still line up sample by sample.
									sample=dataInfo1.Interpolator.interpolate(output_time+corr_shift);
									sum[p]+=sample;
									output_time+=digi;
								}
							}
						}
					}

					// At least two contributing traces are needed; otherwise the trace keeps its
					// original samples.
					if(numberTraces>=2)
					{
						// The samples were already multiplied by their weights, so dividing by the
						// weight sum gives a weighted mean. For example, weights 1, 2 and 1 on raw
						// samples a, b and c give (a+2b+c)/4.
						scalar=1.0F/weightSum;
						for(int p=0;p<sum.length;p++)sum[p]*=scalar;
						traceData.insertArray(sum,sum.length);
					}
				}
			}
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	protected void work(Ensemble inputEnsemble) throws Exception
	{
		try
		{
			m_inputEnsemble=			inputEnsemble;
			
			int 	numTraces=		m_parameterTree.int_get("NumTraces",3);
			
			// These fields feed computeCorrelationShift and must be set before any group is
			// processed.
			m_corrApply=			m_parameterTree.bool_get("ApplyCorr",false);
			m_corrWindow=			(float)m_parameterTree.double_get("CorrWindow",300.0);
			m_corrMaxShift=			(float)m_parameterTree.double_get("MaxShift",50.0);

			String 	sort_table=		m_parameterTree.string_get("SortTable",	"Receiver");
			String 	sort_col=		m_parameterTree.string_get("SortColumn",	"PointNumber");
			String 	grp_table=		m_parameterTree.string_get("GroupTable",	"Receiver");
			String 	grp_col=		m_parameterTree.string_get("GroupColumn",	"LineNumber");

			EnsembleGroupManager			egm;
			EnsembleGroupManager.GroupInfo	gi;
			Ensemble						subEnsemble;

			egm=			new EnsembleGroupManager();
			egm.setParentEnsemble(m_inputEnsemble);
			// One group is formed per integer value of the chosen grouping column.
			egm.prepareGroupsBasedOnInteger(grp_table,grp_col);

			for(int group=0;group<egm.GroupList.size();group++)
			{
				gi=egm.GroupList.get(group);
				subEnsemble=gi.GroupEnsemble;

				// Sorting puts neighbouring traces next to each other, so that list position
				// matches the mixing radius.
				subEnsemble.sortInt(0,sort_table,sort_col,"Receiver","PointIndex");
				// Groups with fewer than 5 traces are left unmixed.
				if(subEnsemble.traceCount()<5)continue;

				prepDataList(subEnsemble);

				makeStacks(subEnsemble);
			}
		}
		catch(Exception e)
		{
			// Failures are reported through Success and Reason instead of being rethrown.
			ExceptionMonitor.add(e);

			Success=			false;
			Reason=				e.getMessage();
		}
	}
	public void reloadEditorWidgetFromParams(){}
	public int outputCount()
	{
		return 1;
	}
	/**
	 * The single "Default" output becomes available once work has stored an input ensemble.
	 */
	public boolean outputValid(int outputIndex) throws Exception
	{
		if(outputIndex==0)return m_inputEnsemble!=null;

		return false;
	}
	public String outputName(int outputIndex) throws Exception
	{
		if(outputIndex==0)return "Default";

		return "ERROR";
	}
	public Ensemble output(int outputIndex) throws Exception
	{
		if(outputIndex==0)return m_inputEnsemble;

		return null;
	}
}
