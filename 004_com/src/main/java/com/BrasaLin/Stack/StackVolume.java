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
import com.BrasaLin.Math.ContourGrid;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.Color;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public class StackVolume
{
	protected boolean loaded = false;
	protected String name;
	protected ContourGrid indexGrid;
	protected ContourGrid worldGrid;
	protected String folder;
	protected ParameterTree parameters = new ParameterTree();
	
	protected int traceCount;
	protected int horizonCount;
	protected int sampleCount;
	protected float sampleInterval;
	protected float firstSample;
	
	private static final String[] strings;
	
	// decodes the packed string table: two blocks of length-prefixed segments
	static {
		String[] decoded = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char segmentLength = '\u0007';
		int position = -1;
		int key = 109;
		boolean lastBlock = false;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + segmentLength).toCharArray();
			for(int i=0; i<chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0: mask = 93; break;
					case 1: mask = 119; break;
					case 2: mask = 12; break;
					case 3: mask = 12; break;
					case 4: mask = 33; break;
					case 5: mask = 81; break;
					default: mask = 18; break;
				}
				chars[i] = (char)(chars[i] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			position += segmentLength;
			if (position < packedLength) {
				segmentLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) break;
			packed = "";
			packedLength = "".length();
			segmentLength = '\t';
			position = -1;
			key = 2;
			lastBlock = true;
		}
		strings = decoded;
	}
	
	public StackVolume()
	{
		super();
	}
	
	public boolean isLoaded() {
		return(loaded);
	}
	
	public void load(String path) {
		try {
			loaded = false;
			name = path;
			folder = name+""+strings[9];
			
			String indexFile = path+""+strings[5];
			indexGrid = new ContourGrid(indexFile);
			
			String worldFile = path+""+strings[20];
			worldGrid = new ContourGrid(worldFile);
			
			String parameterFile = path+""+strings[7];
			parameters.read(parameterFile);
			firstSample = (float)parameters.double_get(strings[0]);
			sampleInterval = (float)parameters.double_get(strings[13]);
			
			traceCount = parameters.int_get(strings[4]);
			horizonCount = parameters.int_get(strings[2]);
			sampleCount = parameters.int_get(strings[12]);
			
			loaded = true;
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public int collectPoints(int horizon, ContourGrid contourGrid, int inline) {
		try {
			if (!loaded) return(0);
			
			String traceFile = folder+""+Integer.toString(inline)+strings[17];
			if (!Tools_FileSystem.exists_file(traceFile)) return(0);
			
			// read the file traces into memory
			int filesize = traceCount*4*sampleCount;
	    	ByteBuffer bb = ByteBuffer_Shared.buffer(1,filesize);
			RandomAccessFile f = new RandomAccessFile(traceFile, strings[14]);
			f.read(bb.array(), 0, filesize);
			f.close();
			
			int rc = 0;
			for(int j=0; j<traceCount; j++) {
		    	int byteOffset = j*4 * sampleCount;
				byteOffset += (4 * (2+horizon));
				
		    	double wx = worldGrid.getWorldX(inline, j+getCrosslineMin());
		    	double wy = worldGrid.getWorldY(inline, j+getCrosslineMin());
		    	float depth = bb.getFloat(byteOffset);
		    	if (depth > 1.0f) {
		    		contourGrid.splatAtWorld(wx, wy, depth, 1);
		    		rc++;
		    	}
			}
			
			return(rc);
		}catch(Exception e) {ExceptionMonitor.add(e);}
		return(0);
	}
	
	/**
	 * Builds a contour grid from the points of one horizon across all inlines.
	 */
	public ContourGrid buildPlotData(int horizon) {
		try {
			RefractionContext rc = RefractionContext.getInstance();
			ContourGrid contourGrid = rc.getContourGrid();
			contourGrid.initialize();
			
			int rc2 = 0;
			for(int inline=getInlineMin(); inline<=getInlineMax(); inline++) {
				rc2 += collectPoints(horizon, contourGrid, inline);
			}
			
			if (rc2 < 1) return(null);
			
			contourGrid.fitSurface(4);
			contourGrid.releaseAccumulators();
			
			return(contourGrid);
		}catch(Exception e) {ExceptionMonitor.add(e);}
		return(null);
	}
	
	public void writeEnsemble(Ensemble ensemble, int inline) {
		try {
			if (!loaded) return;
			
			String traceFile = folder+""+Integer.toString(inline)+strings[17];
			if (!Tools_FileSystem.exists_file(traceFile)) return;
			
			// read the file traces into memory so you can update them
			int filesize = traceCount*4 * sampleCount;
			ByteBuffer bb = ByteBuffer_Shared.buffer(0,filesize);
			RandomAccessFile f = new RandomAccessFile(traceFile, strings[14]);
			f.read(bb.array(), 0, filesize);
			f.close();
			
			// create references to the header columns we need
			int hcc = 4;
			int[] columns = new int[hcc+2];
			String table = strings[15];
			columns[0] = ensemble.dictionary().addEntry(strings[18], strings[8], DataType.Double);
			columns[1] = ensemble.dictionary().addEntry(table, strings[3], DataType.Double);
			for(int i=0; i<hcc; i++) {
				String hdr = Pecos.getColNameHorizon(i+1);
				columns[i+2] = ensemble.dictionary().addEntry(table, hdr, DataType.Double);
			}
			
			// collect floats from ensemble and add to bytebuffer
			for(int i=0; i<traceCount; i++) {
				EnsembleTrace et = ensemble.trace(i);
				Column_Abstract<?> hdr = et.header();
		    	int byteOffset = i*4 * sampleCount;
				
				for(int k=2; k<(hcc+2); k++) {
					float fv = hdr.getFloat(columns[k]);
					bb.putFloat(byteOffset+k*4, fv);
				}
			}
			
			// write file back to disk
			f = new RandomAccessFile(traceFile, strings[14]);
			f.write(bb.array(), 0, filesize);
			f.close();
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public float meanAbsolute(float[] fv) {
		try {
			float rc = 0;
			for(int i=0; i<fv.length; i++) {
				rc += Math.abs(fv[i]);
			}
			rc = rc/fv.length;
			return(rc);
		}catch(Exception e) {ExceptionMonitor.add(e);}
		return(0.0f);
	}
	
	public void markAllNulls(int horizon) {
		try {
			for(int i=getInlineMin(); i<=getInlineMax(); i++) {
				markNullTrace(horizon, i);
			}
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public void markNullTrace(int horizon, int inline) {
		try {
			if (!loaded) return;
			
			String traceNullFile = folder+""+Integer.toString(inline)+strings[23];
			if (!Tools_FileSystem.exists_file(traceNullFile)) return;
			
			// read the file traces into memory so you can update them
			int filesize = traceCount*4 * sampleCount;
			ByteBuffer bb = ByteBuffer_Shared.buffer(1,filesize);
			RandomAccessFile f = new RandomAccessFile(traceNullFile, strings[19]);
			f.read(bb.array(), 0, filesize);
			f.close();

			for(int i=0; i<traceCount; i++) {
		    	int byteOffset = i*4 * sampleCount;
				byteOffset += (4 * (2+horizon));
				bb.putFloat(byteOffset, -9999.0f);
			}
			
			// write file back to disk
			f = new RandomAccessFile(traceNullFile, strings[14]);
			f.write(bb.array(), 0, filesize);
			f.close();
		}catch(Exception e) {ExceptionMonitor.add(e);}
	}
	
	public Ensemble loadEnsemble(int inline) {
		try {
			Ensemble rc = new Ensemble();
			if (!loaded) return(rc);
			
			String pickFile = folder+""+Integer.toString(inline)+strings[21];
			String traceFile = folder+""+Integer.toString(inline)+strings[17];
			if (!Tools_FileSystem.exists_file(pickFile)) return(rc);
			if (!Tools_FileSystem.exists_file(traceFile)) return(rc);
			
			int filesize = traceCount*4 * horizonCount;
			int filesize2 = traceCount*4 * sampleCount;
	    	ByteBuffer bb = ByteBuffer_Shared.buffer(0,filesize);
	    	ByteBuffer bb2 = ByteBuffer_Shared.buffer(1,filesize2);
			
			RandomAccessFile f = new RandomAccessFile(pickFile, strings[14]);
			f.read(bb.array(), 0, filesize);
			f.close();
			
			f = new RandomAccessFile(traceFile, strings[14]);
			f.read(bb2.array(), 0, filesize2);
			f.close();
			
			float[] key = new float[horizonCount];
			
			// create reference columns
			String table = strings[15];
			int t1Col = rc.dictionary().addEntry(table, strings[16], DataType.Int);
			int t2Col = rc.dictionary().addEntry(table, strings[22], DataType.Int);
			int xCol = rc.dictionary().addEntry(table, strings[6], DataType.Double);
			int yCol = rc.dictionary().addEntry(table, strings[10], DataType.Double);
			
			// we now have a bytebuffer filled with data, and we need to move this data into the ensemble
			
			// reference the header columns for the trace file data
			int hcc = 4;
			int[] columns = new int[hcc+2];
			columns[0] = rc.dictionary().addEntry(table, strings[11], DataType.Double);
			columns[1] = rc.dictionary().addEntry(table, strings[1], DataType.Double);
			for(int j=0; j<hcc; j++) {
				String hdr = Pecos.getColNameHorizon(j+1);
				columns[j+2] = rc.dictionary().addEntry(table, hdr, DataType.Double);
			}

			float minV = Float.MAX_VALUE;
			float maxV = Float.MIN_VALUE;
			
			// create the traces and fill their headers and data
			for(int i=0; i<traceCount; i++) {
				EnsembleTrace et = rc.addTrace();
				
				// populate inline and crossline numbers
				Column_Abstract<?> hdr = et.header();
				hdr.putInt(t1Col, inline);
				hdr.putInt(t2Col, i+getCrosslineMin());
				
				// populate the location within the traces
				double wx = worldGrid.getWorldX(inline, i+getCrosslineMin());
				double wy = worldGrid.getWorldY(inline, i+getCrosslineMin());
				hdr.putDouble(xCol, wx);
				hdr.putDouble(yCol, wy);
				
				// populate the pick file data
		    	int byteOffset = i*4 * horizonCount;
				for(int j=0; j<horizonCount; j++) {
					key[j] = bb.getFloat(byteOffset + j*4);
				}
				
				// populate header values from the trace file
		    	byteOffset = i*4 * sampleCount;
		    	
		    	for(int k=0; k<(hcc+2); k++) {
					float fv = bb2.getFloat(byteOffset+k*4);
					hdr.putDouble(columns[k], fv);
				}
				
				float v = meanAbsolute(key);
				minV = Math.min(minV, v);
				maxV = Math.max(maxV, v);
				
				et.data().insertArray(key, horizonCount);
				et.data().setFirstSampleCoord(firstSample);
				et.data().setSampleInterval(sampleInterval);
			}
			
			// set plot colors for these pick names
			rc.pickPlotData().add(Pecos.getColNameHorizon(1), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			rc.pickPlotData().add(Pecos.getColNameHorizon(2), Color.magenta, 5, Java2D_PointSymbol.FilledSquare);
			rc.pickPlotData().add(Pecos.getColNameHorizon(3), Color.cyan, 5, Java2D_PointSymbol.FilledSquare);
			rc.pickPlotData().add(Pecos.getColNameHorizon(4), Color.black, 5, Java2D_PointSymbol.FilledSquare);
			
			
			return(rc);
		}catch(Exception e) {ExceptionMonitor.add(e);}
		return(null);
	}
	
	public int getCrosslineMin() {
		return(worldGrid.crosslineMin());
	}
	
	public int getInlineMin() {
		return(worldGrid.inlineMin());
	}
	
	public int getInlineMax() {
		return(worldGrid.inlineMax());
	}
	
	public ContourGrid getWorldGrid() {
		return(worldGrid);
	}
}
