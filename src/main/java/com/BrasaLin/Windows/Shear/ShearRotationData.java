/*
 * Keeps three SEG-Y sources (SegyP, SegyH1 and SegyH2) and reads the same trace range from each
 * into an Ensembles holder. It then runs the copies through Sequence and shows them in display
 * slots 0 to 2. computeMaxH treats each H1 and H2 sample as a vector along Angle1 and Angle2 and
 * adds the two vectors. It then projects the sum onto the reversed H1 azimuth, which gives
 * EnsembleMaxH. export applies the same projection to whole files in chunks and writes IBM-float
 * traces to OutFilename. Sequence must be assigned before loadEnsembles runs, and the H1 and H2
 * ProcessedEnsembles must be filled before computeMaxH.
 */
package com.BrasaLin.Windows.Shear;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Tools.Tools_ByteArray;
import com.BrasaLin.Ensemble.Worker.Geometry.EnsembleWorker_ComputeAzimuthAndOffset;
import com.BrasaLin.Windows.Java2D.Ensemble.Java2D_VertStackedEnsembleDisplayWidget;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import javax.swing.JProgressBar;

public class ShearRotationData
	{
	public class Ensembles
		{
		public Ensemble InputEnsemble     = new Ensemble();
		public Ensemble InputEnsemble_Copy= new Ensemble();
		public Ensemble ProcessedEnsemble = new Ensemble();
		
		public Ensembles()
			{
			}
		
		}
	
	
	/**
	 * computeMaxH replaces this field on every call, so any reference taken to an earlier ensemble
	 * is not updated.
	 */
	public Ensemble EnsembleMaxH = new Ensemble();
	
	public Ensembles EnsemblesP   = new Ensembles();
	public Ensembles EnsemblesH1  = new Ensembles();
	public Ensembles EnsemblesH2  = new Ensembles();
	
	public Segy SegyP            = new Segy();
	public Segy SegyH1           = new Segy();
	public Segy SegyH2           = new Segy();
	
	public Segy_Dictionary Dict = new Segy_Dictionary();
	public EnsembleWorker_Sequence Sequence;
	public EnsembleWorker_ComputeAzimuthAndOffset m_computeOffset = new EnsembleWorker_ComputeAzimuthAndOffset();
	
	public boolean Valid  = false;
	/**
	 * Both angles are in radians and feed cos and sin in computeMaxH. With the defaults, H1 points
	 * almost along y and H2 along x.
	 */
	public double  Angle1 = 1.570000;
	public double  Angle2 = 0.000000;
	
	/**
	 * These are scratch buffers, resized to the trace length on first use and whenever that length
	 * changes.
	 */
	protected float[] m_temp1 = new float[2];
	protected float[] m_temp2 = new float[2];
	protected float[] m_temp3 = new float[2];
	
	public String OutFilename = "";
	
	
	public void export(JProgressBar bar)
		{
		try
			{
			this.SegyH1.setSegyDictionary(Dict);
			this.SegyH2.setSegyDictionary(Dict);
			
			bar.setValue(0);
			// The trace count comes from H1 only, and H2 is read over the same chunk ranges.
			int numTraces = (int) this.SegyH1.traceCount();
			
			int numPerChunk   = 20000;
			int startTrace    = 0;
			
			RandomAccessFile raf = new RandomAccessFile(this.OutFilename, "rw");
			// Truncates any existing file before the 3200-byte textual header and 400-byte binary
			// header of H1 are copied in.
			raf.setLength(0);
			raf.write(this.SegyH1.ebcdicBytes(), 0, 3200);
			raf.write(this.SegyH1.headerBytes(), 0, 400);
			
			// Holds one full chunk of H1 traces plus 100000 spare bytes. Each chunk is written
			// straight from this buffer, with only the data bytes of each trace overwritten.
			ByteBuffer blob = ByteBuffer.allocate(100000+(numPerChunk*this.SegyH1.bytesPerTrace()));
			this.SegyH1.setBufferForSequentialRead(blob);
			
			int     sampPerTrace = this.SegyH1.samplesPerTrace();
			float[] temp         = new float[sampPerTrace];
			byte[]  out          = new byte[4*sampPerTrace];
			
			while (startTrace < numTraces)
				{
				// For example, with 45000 traces the chunks are 0 to 19999, 20000 to 39999, and
				// 40000 to 44999, the last holding 5000 traces.
				int lastTrace = startTrace + numPerChunk - 1;
				if (lastTrace >= numTraces) lastTrace = numTraces - 1;
				
				int numInThisChunk   = (lastTrace - startTrace) + 1;
				
				long start = System.currentTimeMillis();
				
				this.EnsemblesH1.ProcessedEnsemble.clearTraces(false);
				this.SegyH1.populateEnsemble(EnsemblesH1.ProcessedEnsemble, startTrace, numInThisChunk, true, true);
				
				this.EnsemblesH2.ProcessedEnsemble.clearTraces(false);
				this.SegyH2.populateEnsemble(EnsemblesH2.ProcessedEnsemble, startTrace, numInThisChunk, true, true);
				
				Tools_Ensemble.computeAzimuthAndOffset(EnsemblesH1.ProcessedEnsemble);
				Tools_Ensemble.computeAzimuthAndOffset(EnsemblesH2.ProcessedEnsemble);
				
				long read             = System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				// Passing null skips the display update. The call rebuilds EnsembleMaxH from the
				// chunk just read.
				this.computeMaxH(null, 0);
				long compute          = System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				for (int n=0; n<numInThisChunk; n++)
					{
					// trace data follows the 240-byte trace header
					int offset = (n*this.SegyH1.bytesPerTrace()) + 240;
					
					this.EnsembleMaxH.trace(n).data().copyToArray(temp);
					// Each sample becomes 4 bytes, so 4*sampPerTrace bytes are copied into the
					// slot for the trace.
					Tools_ByteArray.convertFloatToIBM(out, temp, sampPerTrace);
					
					byte[] blobbytes = blob.array();
					
					for (int b=0; b<(4*sampPerTrace); b++)
						{
						blobbytes[b+offset] = out[b];
						}
					}
				
				long convert = System.currentTimeMillis() - start;
				
				start = System.currentTimeMillis();
				
				// Only this chunk's traces are written, which keeps the shorter last chunk from
				// writing stale bytes.
				raf.write(blob.array(), 0, numInThisChunk * this.SegyH1.bytesPerTrace());
				
				// After the last chunk this can pass numTraces, which ends the loop, so the
				// printed count may exceed the trace count.
				startTrace += numPerChunk;
				
				String s = String.format("%d,   read=%d  compute=%d  convert=%d",startTrace,(int)read,(int)compute,(int)convert);
				
				System.out.println(s);
				}
			
			raf.close();
			bar.setValue(0);
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	
	
	/**
	 * Builds EnsembleMaxH from the processed H1 and H2 ensembles, pairing traces by position, and
	 * optionally shows it in the given slot of the widget.
	 */
	public void computeMaxH(Java2D_VertStackedEnsembleDisplayWidget widget, int index)
		{
		try
			{
			Ensemble eh1 = this.EnsemblesH1.ProcessedEnsemble;
			Ensemble eh2 = this.EnsemblesH2.ProcessedEnsemble;
			
			// The clone of H1 supplies the headers and trace count; its sample data is overwritten
			// below.
			this.EnsembleMaxH = eh1.clone();
			
			int indexAz1  = eh1.dictionary().getEntryIndex("Trace", "Azimuth");
			int indexAz2  = eh2.dictionary().getEntryIndex("Trace", "Azimuth");
			int indexAzMax= this.EnsembleMaxH.dictionary().getEntryIndex("Trace", "Azimuth");
			
			float cos1 = (float) Math.cos(this.Angle1);
			float sin1 = (float) Math.sin(this.Angle1);
			
			float cos2 = (float) Math.cos(this.Angle2);
			float sin2 = (float) Math.sin(this.Angle2);
			
			// Traces are paired by index, so H2 must hold at least as many traces as H1.
			for (int n=0; n<eh1.traceCount(); n++)
				{
				EnsembleTrace t1 = eh1.trace(n);
				EnsembleTrace t2 = eh2.trace(n);
				EnsembleTrace tm = this.EnsembleMaxH.trace(n);
				
				double azimuth1      = t1.header().getDouble(indexAz1);
				double azimuth2      = t2.header().getDouble(indexAz2);
				double azimuthMax    = tm.header().getDouble(indexAzMax);
				
				// Adding pi reverses the direction; for example, an azimuth of 0.5 becomes about
				// 3.6416.
				double azimuthFlipped= azimuth1 + Math.PI;
				
				float cosaf = (float) Math.cos(azimuthFlipped);
				float sinaf = (float) Math.sin(azimuthFlipped);
				
				if (this.m_temp1.length != t1.data().length())
					{
					this.m_temp1 = new float[t1.data().length()];
					this.m_temp2 = new float[t1.data().length()];
					this.m_temp3 = new float[t1.data().length()];
					}
				
				t1.data().copyToArray(m_temp1);
				t2.data().copyToArray(m_temp2);
				
				for (int s=0; s<m_temp1.length; s++)
					{
					float sample1 = 1000f * this.m_temp1[s];
					float sample2 = 1000f * this.m_temp2[s];
					
					// For example, with sample1=2, sample2=3 and the default angles, x is about
					// 3.0016 and y is about 2.0.
					float x1 = sample1 * cos1;
					float y1 = sample1 * sin1;
					
					float x2 = sample2 * cos2;
					float y2 = sample2 * sin2;
					
					float x = x1 + x2;
					float y = y1 + y2;
					
					// project the combined horizontal vector onto the flipped azimuth
					m_temp3[s] = (x * cosaf) + (y * sinaf);
					}
				
				tm.data().insertArray(this.m_temp3, m_temp3.length);
				}
			
			if (widget != null)
				{
				widget.setEnsemble(index, this.EnsembleMaxH);
				}
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	
	/**
	 * Loads the same traces into slots 0 to 2. computeMaxH runs last because it reads the H1 and
	 * H2 ProcessedEnsembles filled here.
	 */
	public void loadEnsembles(Java2D_VertStackedEnsembleDisplayWidget widget, int first, int count)
		{
		try
			{
			this.loadEnsembles(widget, first, count, 0, this.EnsemblesP , this.SegyP);
			this.loadEnsembles(widget, first, count, 1, this.EnsemblesH1, this.SegyH1);
			this.loadEnsembles(widget, first, count, 2, this.EnsemblesH2, this.SegyH2);
			
			this.computeMaxH(widget, 3);;
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	
	public void loadEnsembles(Java2D_VertStackedEnsembleDisplayWidget widget, int first, int count, int index, Ensembles ensembles, Segy segy)
		{
		try
			{
			// Every source is given the shared dictionary before it is read.
			segy.setSegyDictionary(this.Dict);
			
			ensembles.InputEnsemble.clearTraces(false);
			segy.populateEnsemble(ensembles.InputEnsemble, first, count, true, true);
			
			ensembles.ProcessedEnsemble.clearTraces(true);
			
			// These amplitude values are computed on the input ensemble before it is copied.
			Tools_Ensemble.computeAverageAmplitude(ensembles.InputEnsemble, "AVGAMP");
			Tools_Ensemble.computeMaximumAmplitude(ensembles.InputEnsemble, "MAXAMP");
			
			ensembles.InputEnsemble.copyToOtherEnsemble(ensembles.ProcessedEnsemble);
			// This fills the Azimuth entry that computeMaxH later reads, and it runs before
			// Sequence.
			this.m_computeOffset.performWork(ensembles.ProcessedEnsemble);
			
			// Sequence must be assigned by this point. Its result replaces ProcessedEnsemble, so
			// the ensemble computeMaxH reads is the sequence output.
			ensembles.ProcessedEnsemble = this.Sequence.work(ensembles.ProcessedEnsemble);
			
			widget.setEnsemble(index, ensembles.ProcessedEnsemble);
			}
		catch(Exception error)
			{
			error.printStackTrace();
			}
		}
	}
