/*
 * Loads a stacked volume from a directory into memory: two grids, a parameter file, a file of
 * 16-bit samples and a file of float headers. Traces are addressed by their inline and crossline
 * offsets from the count grid minimums, with crossline varying fastest. Each trace has
 * m_headerCount floats: slot 1 divides the samples, and slots from 2 onward hold horizon values.
 * setPath must succeed before anything else works, since the readers check m_valid. getData fills
 * shared scratch arrays that getInlineEnsemble copies into traces, while killHorizon and
 * putEnsembleHeader edit horizon slots and rewrite the whole header file.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.Grid3D;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackFileController {
	
	/**
	 * Set true only at the end of setPath, after both files have been read, so a failure at any
	 * step leaves the controller unusable.
	 */
	protected boolean
		m_valid = false;
	
	protected String
		m_path;
		
	protected Grid3D
		m_countGrid;			// supplies the inline/crossline range of the volume
		
	protected Grid3D
		m_weightGrid;			// specifies world coordinates for all inline/crossline positions in the volume (whether present or not)
		
	protected ParameterTree
		m_parameters = new ParameterTree();
	
	/**
	 * The counts come from params.xml, but the minimums come from the count grid, so both sources
	 * must agree for the buffer offsets to match the files.
	 */
	protected int
		m_inlineCount,
		m_inlineMin,
		m_inlineMax,
		m_crosslineCount,
		m_crosslineMin,
		m_crosslineMax,
		m_samplesPerTrace,
		m_headerCount,
		m_headerByteCount,
		m_dataByteCount;
	
	protected float
		m_digi,
		m_time0;
		
	protected ByteBuffer
		m_dataBuffer,
		m_headerBuffer;
		
	protected String
		m_hdrFileName,
		m_dataFileName;
		
	/**
	 * Scratch output of getData. It is reused on every call, so callers must copy m_tempData
	 * before the next call.
	 */
	protected boolean m_tempValid = false;
	protected float[] m_tempData, m_tempHeader;

	public float[] tempData()			{	return m_tempData;		}
	public int	   samplesPerTrace()	{	return m_samplesPerTrace;		}
	public float   time0()				{	return m_time0;		}
	public float   digi()				{	return m_digi;		}

	public boolean valid()				{	return m_valid;			}
	
	/**
	 * Steps run in dependency order: grids and parameters first, then buffer sizes derived from
	 * them, then the file reads. For example, 100 inlines by 200 crosslines at 500 samples gives
	 * 2*100*200*500 = 20,000,000 data bytes.
	 */
	public void setPath(String path) {
		try {
			m_valid = false;
			
			m_path = path;
			
			String countGridName = path + "/count.grid3d";
			m_countGrid = new Grid3D(countGridName);
			
			String weightGridName = path + "/weight.grid3d";
			m_weightGrid = new Grid3D(weightGridName);
			
			String paramFileName = path + "/params.xml";
			m_parameters.read(paramFileName);
		
			m_time0 = (float)m_parameters.double_get("MinTime");
			m_digi = (float)m_parameters.double_get("Digi");
			
			m_inlineCount = m_parameters.int_get("InlineCount");
			m_crosslineCount = m_parameters.int_get("CrosslineCount");
			
			m_inlineMin = m_countGrid.inlineMin();
			m_inlineMax = m_countGrid.inlineMax();
			
			m_crosslineMin = m_countGrid.crosslineMin();
			m_crosslineMax = m_countGrid.crosslineMax();
			
			m_samplesPerTrace = m_parameters.int_get("SamplesPerTrace");
			m_headerCount = m_parameters.int_get("HeaderCount");
			
			m_tempHeader = new float[m_headerCount];
			m_tempData = new float[m_samplesPerTrace];
			
			m_dataFileName = m_path + "/stack.data";
			m_hdrFileName = m_path + "/stack.hdr";
			
			// Two bytes per sample, because getData reads each sample with getShort.
			m_dataByteCount = 2 * m_inlineCount * m_crosslineCount * m_samplesPerTrace;
			m_dataBuffer = ByteBuffer.allocate(m_dataByteCount);
			
			// Four bytes per header value, read with getFloat. ByteBuffer.allocate gives
			// big-endian order, which the file bytes are assumed to follow.
			m_headerByteCount = 4 * m_inlineCount * m_crosslineCount * m_headerCount;
			m_headerBuffer = ByteBuffer.allocate(m_headerByteCount);
			
			RandomAccessFile file = new RandomAccessFile(m_dataFileName, "rw");
			file.read(m_dataBuffer.array(), 0, m_dataByteCount);
			file.close();
			
			file = new RandomAccessFile(m_hdrFileName, "rw");
			file.read(m_headerBuffer.array(), 0, m_headerByteCount);
			file.close();
			
			m_valid = true;

		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Returns -9999 for an invalid controller or a position outside the grid. Horizon n is stored
	 * in header slot n+2.
	 */
	public float getHorizon(int inline, int crossline, int horizonIndex) throws Exception {
		try {
			if(m_valid == false) return -9999.0f;

			int i, c, offset;

			i = inline - m_inlineMin;
			c = crossline - m_crosslineMin;
			
			if(i < 0 || i >= m_inlineCount || c < 0 || c >= m_crosslineCount) return -9999.0f;
			
			// Trace index is c + i*crosslineCount. With 5 headers and 100 crosslines, i=2 and c=3
			// give trace 203 and byte 4*5*203 = 4060; horizon 0 then adds 8, giving 4068.
			offset = 4 * m_headerCount * (c + i * m_crosslineCount);
			offset += 4 * (2 + horizonIndex);

			return m_headerBuffer.getFloat(offset);
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Zeroes both scratch arrays before checking the range, so an out-of-range call leaves zeros
	 * behind with m_tempValid false.
	 */
	public void getData(int inline, int crossline) throws Exception {
		try {
			m_tempValid = false;
			if(m_valid == false) return;
		
			int i, c;
			float scalar;
			
			for(int n=0; n<m_samplesPerTrace; n++) m_tempData[n] = 0;
			for(int n=0; n<m_headerCount; n++) m_tempHeader[n] = 0;
			
			i = inline - m_inlineMin;
			c = crossline - m_crosslineMin;
			
			if(i < 0 || i >= m_inlineCount || c < 0 || c >= m_crosslineCount) return;
			
			int offset = 4 * m_headerCount * (c + i * m_crosslineCount);
			for(int n=0; n<m_headerCount; n++) {
				m_tempHeader[n] = m_headerBuffer.getFloat(offset + 4*n);
			}
						
			// Header slot 1 acts as a divisor. A stored short of 200 with a scalar header of 4
			// yields about 50.0.
			scalar = 1.0f / (m_tempHeader[1] + 1e-40f);
			
			// The data file uses the same trace order as the header file, but with
			// 2*m_samplesPerTrace bytes per trace.
			offset = 2 * m_samplesPerTrace * (c + i * m_crosslineCount);
			for(int n=0; n<m_samplesPerTrace; n++) {
				m_tempData[n] = scalar * m_dataBuffer.getShort(offset + 2*n);
			}

			m_tempValid = true;
			return;
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			throw error;
		}
	}
	
	/**
	 * Mean absolute value of the samples. An empty array gives 0/0, which is NaN in float
	 * arithmetic and does not throw.
	 */
	public float stackAmplitude(float[] stack) {
		try {
			float sum = 0.0f;
			
			for(int n=0; n<stack.length; n++) {
				sum += Math.abs(stack[n]);
			}
			return sum / stack.length;
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			return 0.0f;
		}
	}
	
	public void killPicks(int horizonIndex) {
	}
	
	/**
	 * Only horizons 0 to 2 are accepted. The result copies the weight grid's geometry and is
	 * filled by interpolating every trace whose horizon value is zero or more.
	 */
	public Grid3D getHorizonGrid(int h) {
		try {
			if(m_valid == false) return null;
			if(h < 0 || h >= 3) return null;
			
			int i, c, offset;
			float v;
			double x, y;
			
			Grid3D grid = new Grid3D(m_weightGrid);
			
			grid.interp_Prep();
			
			int numOkay = 0;
			
			for(i=0; i<m_inlineCount; i++) {
				for(c=0; c<m_crosslineCount; c++) {
					offset = 4 * m_headerCount * (c + i * m_crosslineCount);
					offset += 4 * (2 + h);
					v = m_headerBuffer.getFloat(offset);
					
					// Written as a negated comparison so that both NaN and the -9999 marker are
					// skipped.
					if(!(v >= 0)) continue;
					
					// The weight grid takes absolute inline and crossline numbers, so the
					// zero-based loop indices are shifted back by the count grid minimums.
					x = m_weightGrid.getWorldX(i+m_inlineMin, c+m_crosslineMin);
					y = m_weightGrid.getWorldY(i+m_inlineMin, c+m_crosslineMin);
					
					grid.interp_Add(x, y, v, 1);
					numOkay++;
				}
			}
			// With no usable picks, the interpolation is released without interp_Finish, so the
			// returned grid is just the copied weight grid.
			if(numOkay<1) {
				grid.interp_Free();
				return grid;
			}
			
			grid.interp_Finish(4);
			grid.interp_Free();
					
			return grid;
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * Marks one horizon as absent at every trace using the -9999 value that the readers treat as
	 * missing, then writes the entire header buffer back to stack.hdr.
	 */
	public void killHorizon(int index) {
		try {
			if(m_valid == false) return;
			if(index < 0 || index >= 3) return;
			
			int i, c, offset;
			
			for(i=0; i<m_inlineCount; i++) {
				for(c=0; c<m_crosslineCount; c++) {
					offset = 4 * m_headerCount * (c + i * m_crosslineCount);
					offset += 4 * (2 + index);
					m_headerBuffer.putFloat(offset, -9999.0f);
				}
			}
			
			RandomAccessFile file = new RandomAccessFile(m_hdrFileName, "rw");
			file.write(m_headerBuffer.array(), 0, m_headerByteCount);
			file.close();
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}

	/**
	 * Copies horizon values from matching ensemble traces into the header buffer. Traces outside
	 * the grid are ignored, and the Amplitude and Scalar slots are looked up but never written.
	 */
	public void putEnsembleHeader(Ensemble ensemble) {
		try {
			if(m_valid == false) return;
			
			int i, c, offset;

			int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
			int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
		
			int totalHeaders = m_headerCount;
			int numHorizons = totalHeaders - 2;

			int indexHeader[] = new int[totalHeaders];
			
			indexHeader[0] = ensemble.dictionary().getEntryIndex("Trace", "Amplitude");
			indexHeader[1] = ensemble.dictionary().getEntryIndex("Trace", "Scalar");

			String s;
			for(int h=0; h<numHorizons; h++) {
				s = Pecos.getColNameHorizon(h+1);
				indexHeader[h+2] = ensemble.dictionary().getEntryIndex("Trace", s);
			}

			float newVal, oldVal;
			boolean dirty = false;
			
			for(int n=0; n<ensemble.traceCount(); n++) {
				EnsembleTrace trace = ensemble.trace(n);
				int inline = trace.header().getInt(indexInline);
				int crossline = trace.header().getInt(indexCrossline);
				
				i = inline - m_inlineMin;
				c = crossline - m_crosslineMin;
						
				if(i < 0 || i >= m_inlineCount || c < 0 || c >= m_crosslineCount) continue;
				
				offset = 4 * m_headerCount * (c + i * m_crosslineCount);
				
				for(int h=0; h<numHorizons; h++) {
					newVal = trace.header().getFloat(indexHeader[h+2]);
					
					oldVal = m_headerBuffer.getFloat(offset + 4*(h+2));

					// Differences of 0.001 or less count as unchanged. This avoids rewriting the
					// file for float round-trip noise.
					if(Math.abs(newVal - oldVal) > 0.001f) {
						dirty = true;
						m_headerBuffer.putFloat(offset + 4*(h+2), newVal);
					}
				}
			}
				
			// The file is rewritten only when at least one value changed, and always as the full
			// buffer.
			if(dirty == false) return;
			
			RandomAccessFile file = new RandomAccessFile(m_hdrFileName, "rw");
			file.write(m_headerBuffer.array(), 0, m_headerByteCount);
			file.close();
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Builds one trace per crossline that has data on the given inline. Returns an empty ensemble
	 * if the controller is invalid, and null if an exception occurs.
	 */
	public Ensemble getInlineEnsemble(int inline) {
		try {
			Ensemble ensemble = new Ensemble();
			
			if(m_valid == false) return ensemble;
			
			int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
			int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
			int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
			int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);
			
			int totalHeaders = m_headerCount;
			int numHorizons = totalHeaders - 2;

			int indexHeader[] = new int[totalHeaders];
			
			// Every header slot is exposed as a Double column, so slot order here must match the
			// file: Amplitude, Scalar, then horizons 1 onward.
			indexHeader[0] = ensemble.dictionary().addEntry("Trace", "Amplitude", DataType.Double);
			indexHeader[1] = ensemble.dictionary().addEntry("Trace", "Scalar", DataType.Double);

			String s;
			for(int h=0; h<numHorizons; h++) {
				s = Pecos.getColNameHorizon(h+1);
				indexHeader[h+2] = ensemble.dictionary().addEntry("Trace", s, DataType.Double);
			}
			
			float minAmp = Float.MAX_VALUE;
			float maxAmp = Float.MIN_VALUE;
			
			for(int n=0; n<m_crosslineCount; n++) {
				getData(inline, n+m_crosslineMin);
				
				// getData clears m_tempValid for out-of-range inlines, so such an inline produces
				// an ensemble with no traces.
				if(m_tempValid == false) continue;
				
				EnsembleTrace trace = ensemble.addTrace();
				
				Column_Abstract header = trace.header();
				header.putInt(indexInline, inline);
				// The header crossline uses the count grid minimum, matching the getData offsets.
				header.putInt(indexCrossline, n + m_crosslineMin);
				
				double x = m_weightGrid.getWorldX(inline, n + m_crosslineMin);
				double y = m_weightGrid.getWorldY(inline, n + m_crosslineMin);
				
				header.putDouble(indexX, x);
				header.putDouble(indexY, y);
				
				for(int h=0; h<totalHeaders; h++) {
					header.putDouble(indexHeader[h], m_tempHeader[h]);
				}
				
				// The samples are taken straight from the shared scratch array right after
				// getData, before the next iteration overwrites it.
				trace.data().insertArray(m_tempData, m_samplesPerTrace);
				trace.data().setFirstSampleCoord(m_time0);
				trace.data().setSampleInterval(m_digi);
			}
			
			// Styles are registered for horizons 1 to 3 only, regardless of how many horizon
			// columns were added above.
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			
			return ensemble;
			
		} catch(Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * These range accessors report the weight grid, while buffer offsets use the count grid
	 * minimums stored by setPath.
	 */
	public int crosslineMin() {
		return m_weightGrid.crosslineMin();
	}
	
	public int crosslineMax() {
		return m_weightGrid.crosslineMax();
	}
	
	public int inlineMin() {
		return m_weightGrid.inlineMin();
	}
	
	public int inlineMax() {
		return m_weightGrid.inlineMax();
	}
	
	public Grid3D weightGrid() {
		return m_weightGrid;
	}
}
