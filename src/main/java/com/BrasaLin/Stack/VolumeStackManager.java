/*
 * Reads and rewrites stacked seismic inlines stored as one pair of binary files per inline under a
 * directory set by setPath. Each inline has a .data file of float samples and a .hdr file of float
 * header slots for every crossline. setPath must succeed first: it loads the count and weight
 * grids and the sizes from params.xml, and every file method returns early until m_valid is true.
 * The header slots carry horizon picks, which can be turned into an ensemble for display, gridded
 * into a surface, saved back from an edited ensemble, or killed.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.BrasaLin.Math.Grid3D;
import com.BrasaLin.Refraction.RefractionStaticsProject;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class VolumeStackManager {
	// Public methods
	public boolean  valid() { return m_valid; }
	
	public void setPath(String path) {
		try {
			// Start by assuming failure
			m_valid = false;
			
			// Set the path
			m_path = path;
			// Each inline's files are named by inline number in this directory, for example
			// InlineStacks/120.hdr and InlineStacks/120.data.
			m_inlineStackPath = m_path+"/InlineStacks";

			// Set up the grids
			String countGridName = path+"/count.grid3d";
			m_countGrid = new Grid3D(countGridName);
			
			String weightGridName = path+"/weight.grid3d";
			m_weightGrid = new Grid3D(weightGridName);

			// Read the parameter file
			String paramFileName = path+"/params.xml";
			m_parameters.read(paramFileName);
			
			// Look up the needed parameters
			m_time0 = (float)m_parameters.double_get("MinTime");
			m_digi = (float)m_parameters.double_get("Digi");
			m_crosslineCount = m_parameters.int_get("CrosslineCount");
			m_samplesPerTrace  = m_parameters.int_get("SamplesPerTrace");
			m_headerCount  = m_parameters.int_get("HeaderCount");
			
			// Success
			m_valid = true;
			
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	public int appendHorizonToGrid(int horizonIndex, Grid3D grid, int inline) {
		try {
			if (!m_valid) return 0;
			
			// First read the horizon data from the inline header file associated with inline
			String hdrFileName = m_inlineStackPath+"/"+Integer.toString(inline)+".hdr";
			if (!Tools_FileSystem.exists_file(hdrFileName)) return 0;
			
			// Each crossline has m_headerCount 4-byte floats, so with 300 crosslines and 6 headers
			// the file holds 300*4*6 = 7200 bytes.
			int totalHeaderBytes = (m_crosslineCount*4) * m_headerCount;
			ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(1, totalHeaderBytes);
			RandomAccessFile file = new RandomAccessFile(hdrFileName, "rw");
			file.read(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
			
			// Insert the picks into grid
			int count = 0;
			for (int n = 0; n < m_crosslineCount; n++) {
				// Slots 0 and 1 hold count and amplitude, so horizon h sits in slot 2+h. With
				// m_headerCount 6, crossline n=3 and horizonIndex 1, the offset is 72 + 12 = 84.
				int offset = (4 * n * m_headerCount); // byte offset of trace we are plotting
				offset += (4 * (2+horizonIndex));         // byte offset to horizon we are plotting
				
				// Buffer position n is a zero-based crossline, so crosslineMin is added to get the
				// grid's crossline number for the world coordinates.
				double x = m_weightGrid.getWorldX(inline, n + crosslineMin());
				double y = m_weightGrid.getWorldY(inline, n + crosslineMin());
				float pick = bufferHeader.getFloat(offset);
				// Only picks above 1.0 count. This skips the -9999 written by killPicks and
				// unpicked zero values.
				if (pick > 1.0f) {
					grid.interp_Add(x, y, pick, 1.0f);
					++count;
				}
			}
			
			return count;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0;
		}
	}
	
	/**
	 * Gathers one horizon's picks from every inline into a fresh project grid and interpolates
	 * them. It returns null when no inline gives a pick, or when an error occurs.
	 */
	public Grid3D getHorizonGrid(int horizonIndex) {
		try {
			// Allocate a 3D grid from the project
			RefractionStaticsProject project = RefractionStaticsProject.singleton();
			Grid3D grid = project.getEmptyGrid3D();
			// interp_Prep must come before the appendHorizonToGrid calls add points, and
			// interp_Finish must come after all of them.
			grid.interp_Prep();
			
			// Append each inline to the grid
			int count = 0;
			for (int inline = inlineMin(); inline <= inlineMax(); inline++)
				count += appendHorizonToGrid(horizonIndex, grid, inline);
			if (count < 1) return null;
			
			// Interpolate the grid
			grid.interp_Finish(4);
			grid.interp_Free();
			
			return grid;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * Writes the four horizon headers of an edited ensemble back into an inline's existing .hdr
	 * file. Slots for count and amplitude are kept as read from disk, so they are not overwritten.
	 */
	public void saveInlineEnsembleHeaders(Ensemble ensemble, int inline) {
		try {
			if (!m_valid) return;
			
			//-----------------------------------
			// First read the existing header file
			//-----------------------------------
			String hdrFileName = m_inlineStackPath+"/"+Integer.toString(inline)+".hdr";
			// Only an existing header file is updated; nothing new is created here.
			if (!Tools_FileSystem.exists_file(hdrFileName)) return;
			
			int totalHeaderBytes = (m_crosslineCount*4) * m_headerCount;
			ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(0, totalHeaderBytes);
			RandomAccessFile file = new RandomAccessFile(hdrFileName, "rw");
			file.read(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
			
			//------------------------------------------------
			// Find the location of the columns we want to write
			//-----------------------------------------------
			int numHorizons = 4;
			// These slots match the layout read by getInlineEnsemble: Count, Amplitude, then
			// horizons 1 to 4 in slots 2 to 5.
			int totalHeaders = 2 + numHorizons;
			int[] indexHeader = new int[totalHeaders];
			indexHeader[0] = ensemble.dictionary().addEntry("Trace", "Count", DataType.Double);
			indexHeader[1] = ensemble.dictionary().addEntry("Trace", "Amplitude", DataType.Double);
			
			// Horizon column h+1 goes to slot h+2, so horizon 1 lands in slot 2.
			for (int h = 0; h < numHorizons; h++) {
				String s = Pecos.getColNameHorizon(h+1);
				indexHeader[h+2] = ensemble.dictionary().addEntry("Trace", s, DataType.Double);
			}
			
			//-----------------------------------------------------------
			// Copy the horizon headers of the ensemble traces into the buffer
			//-----------------------------------------------------------
			for (int n = 0; n < m_crosslineCount; n++) {
				// Ensemble trace n is taken as crossline slot n. The ensemble needs at least
				// m_crosslineCount traces in this order, as getInlineEnsemble builds them.
				EnsembleTrace trace = ensemble.trace(n);
				Column_Abstract header = trace.header();
				
				int offset = (n * 4 * m_headerCount);
				// Starting at h=2 skips count and amplitude, so only horizon values are copied.
				for (int h = 2; h < totalHeaders; h++) {
					float ht = header.getFloat(indexHeader[h]);
					bufferHeader.putFloat((h * 4) + offset, ht);
				}
			}
			
			//-----------------------------
			// Write the modified header
			//-----------------------------
			file = new RandomAccessFile(hdrFileName, "rw");
			file.write(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Returns the mean absolute sample value. For example, {1, -3, 2} gives 6/3 = 2. An empty
	 * array gives 0/0, which is NaN in float math and throws no exception.
	 */
	public float stackAmplitude(float[] stack) {
		try {
			float sum = 0.0f;
			for (int n = 0; n < stack.length; n++) sum += Math.abs(stack[n]);
			return sum / stack.length;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return 0.0f;
		}
	}
	
	/**
	 * Applies the per-inline overload to every inline in the weight grid's range; inlines without
	 * a header file are skipped there.
	 */
	public void killPicks(int horizonIndex) {
		try {
			for (int inline = inlineMin(); inline <= inlineMax(); inline++) killPicks(horizonIndex, inline);
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	/**
	 * Marks one horizon as unpicked on every crossline of one inline by reading the header file,
	 * changing that slot and writing the whole buffer back.
	 */
	public void killPicks(int horizonIndex, int inline) {
		try {
			if (!m_valid) return;
			
			// Read the header in the file for this inline
			String hdrFileName = m_inlineStackPath+"/"+Integer.toString(inline)+".hdr";
			if (!Tools_FileSystem.exists_file(hdrFileName)) return;
			
			int totalHeaderBytes = (m_crosslineCount*4) * m_headerCount;
			ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(1, totalHeaderBytes);
			RandomAccessFile file = new RandomAccessFile(hdrFileName, "rw");
			file.read(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
			
			// Kill the picks in the buffer
			for (int n = 0; n < m_crosslineCount; n++) {
				int offset = (4 * n * m_headerCount); // byte offset of trace
				offset += (4 * (2+horizonIndex));         // byte offset to horizon
				// -9999 is below the 1.0 threshold in appendHorizonToGrid, so these picks are left
				// out of later horizon grids.
				bufferHeader.putFloat(offset, -9999.0f);
			}
			
			// Write the header back out again
			file = new RandomAccessFile(hdrFileName, "rw");
			file.write(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
		} catch (Exception error) {
			ExceptionMonitor.add(error);
		}
	}
	
	
	/**
	 * Builds an ensemble with one trace per crossline of the inline, holding samples, position
	 * headers and the six stored header slots. An invalid manager or a missing file gives an empty
	 * ensemble; an exception gives null.
	 */
	public Ensemble getInlineEnsemble(int inline) {
		try {
			Ensemble ensemble = new Ensemble();
			if (!m_valid) return ensemble;
			
			//-----------------------------------------
			// Read the data and header files associated with inline
			//-----------------------------------------
			String dataFileName = m_inlineStackPath+"/"+Integer.toString(inline)+".data";
			String hdrFileName = m_inlineStackPath+"/"+Integer.toString(inline)+".hdr";
			if (!Tools_FileSystem.exists_file(dataFileName)) return ensemble;
			if (!Tools_FileSystem.exists_file(hdrFileName)) return ensemble;
			
			// Samples are stored trace after trace, so trace n starts at byte
			// n*4*m_samplesPerTrace.
			int totalDataBytes = (m_crosslineCount*4) * m_samplesPerTrace;
			int totalHeaderBytes = (m_crosslineCount*4) * m_headerCount;
			ByteBuffer bufferData = ByteBuffer_Shared.buffer(0, totalDataBytes);
			ByteBuffer bufferHeader = ByteBuffer_Shared.buffer(1, totalHeaderBytes);
			RandomAccessFile file = new RandomAccessFile(dataFileName, "rw");
			file.read(bufferData.array(), 0, totalDataBytes);
			file.close();
			
			file = new RandomAccessFile(hdrFileName, "rw");
			file.read(bufferHeader.array(), 0, totalHeaderBytes);
			file.close();
			
			// One sample array is refilled for each trace before it is passed to insertArray.
			float[] data = new float[m_samplesPerTrace];
			
			// Find the indexes of the headers we want
			int indexInline = ensemble.dictionary().addEntry("Trace", "Inline", DataType.Int);
			int indexCrossline = ensemble.dictionary().addEntry("Trace", "Crossline", DataType.Int);
			int indexX = ensemble.dictionary().addEntry("Trace", "CdpX", DataType.Double);
			int indexY = ensemble.dictionary().addEntry("Trace", "CdpY", DataType.Double);
			
			int numHorizons = 4;
			int totalHeaders = 2 + numHorizons;
			int[] indexHeader = new int[totalHeaders];
			indexHeader[0] = ensemble.dictionary().addEntry("Trace", "Count", DataType.Double);
			indexHeader[1] = ensemble.dictionary().addEntry("Trace", "Amplitude", DataType.Double);
			for (int h = 0; h < numHorizons; h++) {
				String s = Pecos.getColNameHorizon(h+1);
				indexHeader[h+2] = ensemble.dictionary().addEntry("Trace", s, DataType.Double);
			}
			
			// Read the traces
			float minAmp = Float.MAX_VALUE;
			float maxAmp = Float.MIN_VALUE;
			for (int n = 0; n < m_crosslineCount; n++) {
				EnsembleTrace trace = ensemble.addTrace();
				Column_Abstract header = trace.header();
				header.putInt(indexInline, inline);
				// The stored position n is shifted by crosslineMin to give the actual crossline
				// number.
				header.putInt(indexCrossline, n + crosslineMin());
				
				double x = m_weightGrid.getWorldX(inline, n + crosslineMin());
				double y = m_weightGrid.getWorldY(inline, n + crosslineMin());
				header.putDouble(indexX, x);
				header.putDouble(indexY, y);
				
				// Read the trace data
				int offset = (n * 4 * m_samplesPerTrace);
				for (int s = 0; s < m_samplesPerTrace; s++)
					data[s] = bufferData.getFloat(offset + (s*4));
				
				// Read the trace headers
				offset = (n * 4 * m_headerCount);
				for (int h = 0; h < totalHeaders; h++) {
					float ht = bufferHeader.getFloat((h * 4) + offset);
					// Header floats are widened to double because these dictionary columns are
					// declared as Double.
					header.putDouble(indexHeader[h], ht);
				}
				
				float stackAmp = stackAmplitude(data);
				minAmp = Math.min(minAmp, stackAmp);
				maxAmp = Math.max(maxAmp, stackAmp);
				
				// Insert the data into the ensemble
				trace.data().insertArray(data, m_samplesPerTrace);
				// The time axis comes from params.xml: the first sample is at MinTime and the
				// spacing is Digi.
				trace.data().setFirstSampleCoord(m_time0);
				trace.data().setSampleInterval(m_digi);
			}
			
			// Add in the plot info
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			ensemble.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			
			return ensemble;
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			return null;
		}
	}
	
	/**
	 * The index ranges come from the weight grid, so these methods need setPath to have loaded it.
	 */
	public int crosslineMin() { return m_weightGrid.crosslineMin(); }
	
	public int inlineMin() { return m_weightGrid.inlineMin(); }
	public int inlineMax() { return m_weightGrid.inlineMax(); }
	
	public Grid3D weightGrid() { return m_weightGrid; }
	
	// Properties
	protected boolean  m_valid = false;
	
	protected String   m_path;
	protected Grid3D   m_countGrid;
	protected Grid3D   m_weightGrid;
	
	/**
	 * Directory that holds the per-inline .data and .hdr files.
	 */
	protected String  m_inlineStackPath;
	protected ParameterTree m_parameters = new ParameterTree();
	
	/**
	 * Number of crosslines per inline, and so the number of traces in each file.
	 */
	protected int      m_crosslineCount;
	protected int      m_samplesPerTrace;
	/**
	 * Number of float slots per trace in a .hdr file. It must be at least 6, because the ensemble
	 * methods read and write six slots.
	 */
	protected int      m_headerCount;
	
	/**
	 * Sample interval from the Digi parameter, used as the trace sample spacing.
	 */
	protected float    m_digi;
	/**
	 * Time of the first sample, from the MinTime parameter.
	 */
	protected float    m_time0;	
}
