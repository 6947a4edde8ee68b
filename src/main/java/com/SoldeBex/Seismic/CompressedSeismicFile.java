/*
 * Reads seismic files that store each trace as byte-quantized windows. setFileName checks the
 * 100-byte header and works out a fixed per-trace layout, and populateEnsembleWithData then
 * decodes selected traces into an ensemble. Each trace is a float start time followed by windows,
 * each a float scalar plus one signed byte per sample, so any trace is reached with one seek. The
 * header-derived sizes, the reusable m_dataBuffer and m_dataArray, and the optional m_pecosRAF are
 * shared state. So setFileName must succeed before any read, and openPecosRAF and closePecosRAF
 * can bracket a batch of reads to keep one file open.
 */
package com.SoldeBex.Seismic;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Data are stored by trace, for faster and easier individual trace i/o.
 *
 */
public class CompressedSeismicFile implements ISeismicFile {
	public static final String Suffix = "_wcf";

	protected String m_fileName;
	/**
	 * Holds the reason the last setFileName failed and is reset to empty at the start of each
	 * call.
	 */
	protected String m_reasonObjectNotValid = "";
	protected boolean m_fileOK = false;
	@Override
	public boolean isFileOK() { return m_fileOK; }

	protected long m_traceCount = 0;
	protected int m_samplesPerTrace = 0;
	/**
	 * Stays at 4 until a valid header supplies the interval from byte offset 8.
	 */
	protected float m_sampleInterval = 4;

	protected long m_fileByteCount = 0;
	protected int m_samplesPerWindow;
	protected int m_windowsPerTrace;
	/**
	 * Bytes in one stored trace: 4 for the start time plus, for each window, 4 for the scalar and
	 * one per sample.
	 */
	protected int m_bytesPerTrace;
	protected int m_bytesPerWindow;
	/**
	 * ByteBuffer defaults to big-endian, so every header and trace value is read big-endian.
	 */
	protected ByteBuffer m_headerBuffer = ByteBuffer.allocate(100);
	/**
	 * setFileName sizes this to exactly one trace, and every trace read on this object refills it.
	 */
	protected ByteBuffer m_dataBuffer;
	protected float[] m_dataArray;
	
	/**
	 * When this reader is open, populateEnsembleWithData uses it instead of opening and closing
	 * the file on each call.
	 */
	protected RandomAccessFile m_pecosRAF = null;
	
	@Override
	public SeismicFileType getFileType() {
		return SeismicFileType.Compressed;
	}
	
	@Override
	public void openPecosRAF()  {		  
		try  {
			if(m_pecosRAF != null) {
				try { m_pecosRAF.close(); } catch(Exception ex) { ex.printStackTrace(); }
				m_pecosRAF = null;
			}
			
			// Needs m_fileName from a successful setFileName. On any failure the error is recorded
			// and m_pecosRAF stays null, so reads fall back to opening their own reader.
			m_pecosRAF = new RandomAccessFile(m_fileName, "r");					
		} catch(Exception error) {
			ExceptionMonitor.add(error);	
		}
	}
	
	@Override
	public void closePecosRAF()  {
		try {
			if(m_pecosRAF != null) {
				try { m_pecosRAF.close(); } catch(Exception ex) { ex.printStackTrace(); }
				m_pecosRAF = null;
			}
		} catch(Exception error) {
			ExceptionMonitor.add(error);	
		}
	}
	
	protected GenericObjectListener m_listenerManager = new GenericObjectListener();

	@Override
	public GenericObjectListener getListenerController() {
		return m_listenerManager;
	}
	

	/**
	 * @param fileName - Compressed File.
	 * Set the compressed File before accessing values.
	 */
	public void setFileName(String fileName) {
		try {
			// Clears all state first, so every early return leaves m_fileOK false and m_fileName
			// null, with m_reasonObjectNotValid saying why.
			m_fileOK = false;
			closePecosRAF();
			m_fileName = null;
			m_traceCount = 0;
			m_samplesPerTrace = 0;
			m_reasonObjectNotValid = "";

			if (!Tools_FileSystem.exists_file(fileName)) {
				m_fileName = null;
				m_reasonObjectNotValid = "File name not valid";
				return;
			}

			m_fileName = fileName;

			RandomAccessFile reader = new RandomAccessFile(m_fileName, "r");

			// A file shorter than the fixed 100-byte header cannot hold the header fields.
			if(reader.length() < 100) {
				m_reasonObjectNotValid = "Not a valid compressed file";
				m_fileName = null;
				reader.close();
				return;
			}

			m_fileByteCount = reader.length();

			// read header
			if(reader.read(m_headerBuffer.array(), 0, 100) != 100) {
				m_reasonObjectNotValid = "header read fail";
				m_fileName = null;
				reader.close();
				return;
			}
			reader.close();

			// magic number
			int magic = m_headerBuffer.getInt(0);		

			// The first int must equal this exact value; any other value is rejected before the
			// version is read.
			if(magic != 420024) {
				m_reasonObjectNotValid = "magic not valid";
				m_fileName = null;
				return;
			}

			// version
			int version = m_headerBuffer.getInt(4);

			// Only version 1000 is understood. It puts the interval float at byte 8, samples per
			// window at 12 and windows per trace at 16.
			if(version == 1000) {
				m_sampleInterval = m_headerBuffer.getFloat(8);
				int samplesPerWindow = m_headerBuffer.getInt(12);
				int windowsPerTrace = m_headerBuffer.getInt(16);
				if(samplesPerWindow <= 0 || windowsPerTrace <= 0) {
					m_reasonObjectNotValid = "trace layout not valid";
					m_fileName = null;
					return;
				}
				// Computed in long so that large counts cannot overflow int. For example, 250
				// samples per window and 4 windows give 4 + 254*4 = 1020 bytes. The result must
				// fit an int-sized buffer and leave room for at least one trace after the header.
				long bytesPerTrace = 4L + (4L + samplesPerWindow) * (long) windowsPerTrace;
				if(bytesPerTrace > Integer.MAX_VALUE || bytesPerTrace > m_fileByteCount - 100) {
					m_reasonObjectNotValid = "trace layout not valid";
					m_fileName = null;
					return;
				}
				m_samplesPerWindow = samplesPerWindow;
				m_windowsPerTrace = windowsPerTrace;
				m_samplesPerTrace = m_samplesPerWindow * m_windowsPerTrace;
				m_bytesPerWindow = 4 + m_samplesPerWindow;
				m_bytesPerTrace = 4 + m_bytesPerWindow * m_windowsPerTrace;
				m_dataBuffer = ByteBuffer.allocate(m_bytesPerTrace);
				m_dataArray = new float[m_samplesPerTrace];
				// Integer division drops any trailing partial trace. With 1020-byte traces and a
				// 10,300-byte file, (10300 - 100) / 1020 = 10 traces.
				m_traceCount = (m_fileByteCount - 100) / m_bytesPerTrace;
				System.out.println("CSF setFileName m_traceCount = " + m_traceCount);
				m_fileOK = true;
			} else {
				m_reasonObjectNotValid = "unrecognized version";
				m_fileName = null;
				return;
			}
		} catch (Exception error) {
			ExceptionMonitor.add(error);
			m_fileOK = false;
		}
	}



	/**
	 * Not implemented; always throws.
	 */
	@Override
	public void populateEnsemble(Ensemble ensemble, long[] indices, int indexCount, boolean bGetHeaders, boolean bGetData) throws Exception {
		throw new Exception("not implemented");
	}



	@Override
	public void populateEnsembleWithData(Ensemble ensemble, int fileID) throws Exception {
		populateEnsembleWithData(ensemble, fileID, true, true);
	}


	@Override
	public void populateEnsembleWithData(Ensemble ensemble, int fileID, boolean bReadHeaders, boolean bReadSamples) throws Exception {
		try {

			// Both header columns checked below are needed to pick this file's traces and locate
			// them in it.
			if(!isFileOK()) {
				throw new Exception("!this.isFileOK()");
			}

			if(!ensemble.dictionary().containsEntry("Trace","FileID")) {			
				throw new Exception("(Trace,FileID) not valid");			
			}
			
			if(!ensemble.dictionary().containsEntry("Trace","IndexInFile")) {			
				throw new Exception("(Trace,IndexInFile) not valid");			
			}					

			int headerIndexFileID = ensemble.dictionary().getEntryIndex("Trace","FileID");
			int headerIndexIndex = ensemble.dictionary().getEntryIndex("Trace","IndexInFile");
			
			// -9999 marks a missing time-shift column; only indexes of 0 or more are applied
			// later.
			int headerIndexShotTimeShift = -9999;
			if(ensemble.dictionary().containsEntry("Shot", "TimeShift"))
				headerIndexShotTimeShift = ensemble.dictionary().getEntryIndex("Shot", "TimeShift");
			
			int headerIndexRecTimeShift = -9999; 
			if(ensemble.dictionary().containsEntry("Receiver", "TimeShift"))
				headerIndexRecTimeShift = ensemble.dictionary().getEntryIndex("Receiver", "TimeShift");
			
			// Counting first means an ensemble with no traces from this file returns before any
			// file is opened.
			int count = 0;
			for(int n=0; n<ensemble.traceCount(); n++) {
				int fid = ensemble.trace(n).header().getInt(headerIndexFileID);
				if(fid == fileID) count++;
			}

			if(count < 1) return;
			
			RandomAccessFile reader = null;			
			boolean closeStream = true;			
			// Reuses the reader from openPecosRAF and leaves it open; otherwise it opens its own
			// reader and closes it after the loop.
			if(this.m_pecosRAF != null) {
				reader = m_pecosRAF;//use existing if we have it.
				closeStream = false;
			}
			
			if(reader == null) {				
				reader = new RandomAccessFile(m_fileName, "r");
				closeStream = true;
			}

			
			int crap = 0;
			final float maxBad = 1.e33f;

			for(int k=0; k<ensemble.traceCount(); k++) {

				if(k==85) crap++;
				
				EnsembleTrace trace = ensemble.trace(k);

				int fid = trace.header().getInt(headerIndexFileID);

				if(fid == fileID) {

					// get offset
					long traceNumber = trace.header().getLong(headerIndexIndex);

					// Traces follow the 100-byte header at a fixed stride. For example, trace 3
					// with 1020-byte traces starts at 100 + 3*1020 = 3160.
					long offset = 100L + traceNumber * m_bytesPerTrace;

					reader.seek(offset);

					if(reader.getFilePointer() != offset) {
						if(closeStream) reader.close();
						throw new Exception("Filed to seek to offset");
					}

					// read data
					if(reader.read(m_dataBuffer.array(), 0, m_bytesPerTrace) != m_bytesPerTrace) {
						if(closeStream) reader.close();
						throw new Exception("reader.read(this.m_bytesPerTrace) != length");
					}

					float time0 = m_dataBuffer.getFloat(0);
					int index = 4;
					int sampleIndex = 0;

					float scalar;
					byte[] buffer = m_dataBuffer.array();

					// each window: a float scalar followed by one byte per sample
					for(int w=0; w<m_windowsPerTrace; w++) {
						scalar = m_dataBuffer.getFloat(index);
						// Dividing 125 by the stored value gives the multiplier: a stored 2.5
						// gives 50, so byte -3 decodes to -150. A negative stored value is clamped
						// to 1e-20. A stored zero gives infinity, and the bad-value check below
						// catches its products.
						scalar = Math.max((125.f / scalar), 1.e-20f);
						index += 4;
						for(int s=0; s<m_samplesPerWindow; s++) {
							// Java bytes are signed, so each sample byte gives -128 to 127 before
							// scaling.
							float f = scalar * buffer[index++];

							// Infinite, NaN or oversized values (magnitude above 1e33) become 0,
							// so sampleIndex still advances once per byte.
							boolean bad = Float.isInfinite(f) || Float.isNaN(f);

							bad = bad || (Math.abs(f) > maxBad);

							if(!bad) {
								m_dataArray[sampleIndex++] = f;
							}
							else {
								m_dataArray[sampleIndex++] = 0.0f;
							}
						}// end for (int s=0; s<m_samplesPerWindow; s++) {
					}// end for (int w=0; w<m_windowsPerTrace; w++) {
					
					// The first-sample time is the stored start time plus the shot and receiver
					// shifts, where those columns exist.
					float traceTime0 = time0;
					
					if(headerIndexShotTimeShift >= 0) traceTime0 += trace.header().getFloat(headerIndexShotTimeShift);
					if(headerIndexRecTimeShift >= 0) traceTime0 += trace.header().getFloat(headerIndexRecTimeShift);									
					
					// Every window was filled above, so all samplesPerTrace values are passed.
					trace.data().insertArray(m_dataArray, m_dataArray.length);
					trace.data().setFirstSampleCoord(traceTime0);
					trace.data().setSampleInterval(m_sampleInterval);
					
				} //end if(fid == fileID)					
				
			}// end for

			if(closeStream) {
				reader.close();		
			}

		} catch(Exception error) {
			// Every failure is logged to ExceptionMonitor and then rethrown to the caller.
			ExceptionMonitor.add(error);			
			throw error;
		}
	}

	@Override
	public long traceCount() {
		return m_traceCount;
	}

	@Override
	public int samplesPerTrace() {
		return m_samplesPerTrace;
	}

	@Override
	public float sampleInterval() {
		return m_sampleInterval;
	}



	@Override
	public String getName() {
		// Requires a successful setFileName; otherwise m_fileName is null and new File(null)
		// throws NullPointerException.
		File file = new File(m_fileName);
		return file.getName();
	}



	@Override
	public String getDirectory() {
		File file = new File(m_fileName);
		return file.getParent();
	}

	@Override
	public void setDictionary(Object dictionary) {
		//Doing nothing
	}
	
	/**
	 * Filled by addImportLimit and emptied by clearImportLimitList. It is public, so callers can
	 * also read it directly.
	 */
	public ArrayList<ImportLimit> ImportLimitList = new ArrayList<ImportLimit>();
	
	@Override
	public void addImportLimit(ImportLimit il)
	{
		ImportLimitList.add(il);
	}
	
	@Override
	public void clearImportLimitList()
	{
		ImportLimitList.clear();
	}




}
