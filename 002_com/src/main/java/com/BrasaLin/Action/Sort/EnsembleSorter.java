/*
 * Sorts every trace of the session's trace table by one or two integer header keys, using an
 * external merge sort on disk. execute sizes fixed-length records from the largest sample count,
 * then buildSortedRuns reads the table in batches. It fills a pool of SortRecord slots, and each
 * time the pool is full SortedRun sorts it and writes it as one run file. The runs are then copied
 * (one run), merged in one k-way pass (up to 12), or merged in groups and merged again. writeIndex
 * last scans the sorted file and records where each key pair starts and how many records share it.
 * The methods share recordSize, chunkBuffer, records, the reader pool and outputBuffer, all sized
 * in execute, so they are only valid in the order execute calls them.
 */
package com.BrasaLin.Action.Sort;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Data.Sort.SortGroup;
import com.BrasaLin.Data.Sort.SortRecord;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

public class EnsembleSorter extends ActionBase {

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	protected class SortedRun {
		/**
		 * The constructor does all the work: it sorts the first recordCount slots of the shared
		 * record pool, serializes them through the shared chunkBuffer and writes them to runDir +
		 * fileName + runNumber. Any exception is only logged, so the object is still returned to
		 * the caller.
		 */
		public String filePath;
		public int recordCount;
		private static final String OPEN_MODE = unmask("", 92, new int[] { 89, 59, 123, 75, 38, 126, 14 });

		public SortedRun(String fileName, int runNumber, int recordCount) {
			try {
				this.recordCount = recordCount;

				// Sorting a copy of the references reorders only this list; records keeps its slot
				// order, so buildSortedRuns can keep filling slots by index.
				ArrayList<SortRecord> run = new ArrayList<SortRecord>();
				for (int i = 0; i < this.recordCount; i++)
					run.add(records.get(i));
				Collections.sort(run, new SortRecord.ByKey());
				// chunkBuffer holds exactly bufferBytes = pool size * recordSize bytes, so even a
				// full run fits record by record at i * recordSize.
				for (int i = 0; i < this.recordCount; i++)
					run.get(i).writeTo(chunkBuffer, i * recordSize);

				filePath = runDir + "" + fileName + Integer.toString(runNumber);
				RandomAccessFile file = new RandomAccessFile(filePath, OPEN_MODE);
				// Only the used prefix is written, so a short final run produces a proportionally
				// smaller file, and readers derive the count from file length.
				file.write(chunkBuffer.array(), 0, recordSize * this.recordCount);
				file.close();

			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
			}

		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	protected class RunWriter {
		public String filePath;
		public RandomAccessFile file;

		public int writtenRecords;
		public ByteBuffer buffer;
		/**
		 * Number of records currently held in buffer, not a byte count; the write offset is size *
		 * recordSize.
		 */
		public int size;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	private static final String[] STRINGS;

	static {
		String[] table = new String[24];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int segmentLength = 12;
		int pos = -1;
		int seed = 51;
		boolean secondPart = false;
		// the strings are stored as length-prefixed segments in two packed parts
		while (true) {
			pos++;
			String segment = packed.substring(pos, pos + segmentLength);
			table[count++] = unmask(segment, seed, new int[] { 20, 107, 113, 2, 11, 35, 94 });
			pos += segmentLength;
			if (pos < packedLength) {
				segmentLength = packed.charAt(pos);
				continue;
			}
			if (secondPart)
				break;
			packed = "";
			packedLength = packed.length();
			segmentLength = 5;
			pos = -1;
			seed = 29;
			secondPart = true;
		}
		// Entries are looked up by index throughout the class as progress messages, file and
		// directory names and RandomAccessFile open modes.
		STRINGS = table;
	}

	// reverses the XOR masking applied to the embedded strings
	private static String unmask(String masked, int seed, int[] keys) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++)
			chars[i] = (char) (chars[i] ^ (seed ^ keys[i % keys.length]));
		// Interning makes equal results share one String instance.
		return new String(chars).intern();
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public int sortMode = 2;

	// 1 = sort by prime key
	// 2 = sort by prime and secondary keys

	public String primaryKey = null;
	public String secondaryKey = null;
	protected String workDir = "";
	protected String outputPath = "";
	protected String indexPath = "";
	protected String runDir = "";

	protected int samplesPerTrace = 0;
	protected int recordSize = 0;
	protected int bufferBytes;
	/**
	 * Pool of reusable records created in execute; its size is the number of traces per sorted
	 * run.
	 */
	protected ArrayList<SortRecord> records = new ArrayList<SortRecord>();
	/**
	 * Shared byte buffer used both to write runs in SortedRun and to read the sorted output in
	 * writeIndex; its capacity is a whole number of records.
	 */
	protected ByteBuffer chunkBuffer;
	/**
	 * Trace count from the table; totalWork is the denominator for merge progress, set to
	 * totalTraces for one pass or twice it for two passes.
	 */
	protected long totalTraces;
	protected long totalWork;
	/**
	 * Only ever added to in mergeRuns, so during a two-pass merge the progress continues from the
	 * first pass into the second rather than restarting.
	 */
	protected long workDone = 0;

	protected int outBufferSize;
	protected int outBufferRecords;
	protected RunWriter outputBuffer = new RunWriter();

	protected int runBufferSize;
	protected int runBufferRecords;
	/**
	 * Pool of readers reused by index through getRunReader, so each run buffer is allocated once
	 * however many merges run.
	 */
	protected ArrayList<RunReader> readers = new ArrayList<RunReader>();

	protected ArrayList<SortedRun> sortedRuns = new ArrayList<SortedRun>();

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public EnsembleSorter(String primeKey, String secondaryKey) {
		super();
		try {
			this.primaryKey = primeKey;
			// A null secondary key selects mode 1, which sorts on the primary key alone; the
			// secondary value then stays 0 in every record.
			if (secondaryKey == null){
				this.sortMode = 1;
				this.secondaryKey = null;
			}else{
				this.sortMode = 2;
				this.secondaryKey = secondaryKey;
			}

			this.hasProgress = true;
			this.title = STRINGS[23];
			this.isModal = false;
			this.updateInterval = 1024;

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void computeSamplesPerTrace(IProgressMonitor monitor) throws Exception {
		try {
			RefractionSession session = RefractionSession.current();
			ArrayList<RefractionSession.RefractionOutputSettings> outputSettings = session.outputSettings();

			// Takes the largest sample count over all output settings so every trace fits one
			// fixed-size record; it stays 0 with no settings, which execute rejects.
			samplesPerTrace = 0;
			for (RefractionSession.RefractionOutputSettings settings : outputSettings) {
				int count = settings.traceSet.samplesPerTrace();
				samplesPerTrace = Math.max(count, samplesPerTrace);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void buildSortedRuns(IProgressMonitor monitor) throws Exception {
		try {
			RefractionSession session = RefractionSession.current();

			ITraceTable table = session.dataSource().traceTable();

			totalTraces = table.rowCount();

			Ensemble ensemble = new Ensemble();

			monitor.setMessage_Level1(STRINGS[6]);

			long iRow = 0;
			// Rows are requested 1000 at a time; iRow advances by nRead whatever traceCount the
			// loaded ensemble reports.
			int nRead = 1000;

			int nextRecord = 0;
			int nextRun = 1;
			long totalRecords = 0;

			while (!isCancelled && iRow < table.rowCount()) {

				monitor.setPercentDone(100.0 * iRow / table.rowCount());

				// Traces from the previous batch are dropped before the next load so only one
				// batch is held at a time.
				ensemble.clearTraces(false);
				System.gc();
				System.gc();

				session.loadEnsemble(ensemble, iRow, nRead,
						true);

				// load keys
				EnsembleHeaderDictionary dictionary = ensemble.dictionary();

				// Header indexes are resolved again for every batch from that batch's dictionary.
				int primeEh = dictionary.getEntryIndex(STRINGS[13], primaryKey);

				// Negative sentinel: in mode 1, or if the lookup gives a negative index, no
				// secondary value is read and 0 is stored.
				int secondaryEh = -9999;
				if (sortMode == 2) {
					secondaryEh = ensemble.dictionary().getEntryIndex(STRINGS[22],
							secondaryKey);
				}

				for (int i = 0; i < ensemble.traceCount(); i++) {
					EnsembleTrace trace = ensemble.trace(i);
					// The absolute table row is stored with the record so the sorted output still
					// identifies each trace's source row.
					long recordNbr = iRow + i;

					int primeValue = trace.header().getInt(primeEh);

					int secondaryValue = 0;
					if (secondaryEh >= 0)
						secondaryValue = trace.header().getInt(secondaryEh);

					// Slots are filled in order; when the last slot is used the pool is sorted and
					// written as a run and filling restarts at slot 0. With 1000 samples
					// (recordSize 2040, 29411 slots) 100000 traces give three full runs and a
					// final run of 11767.
					SortRecord sr = records.get(nextRecord);
					sr.addRecord(primeValue, secondaryValue, recordNbr, trace.data());

					nextRecord++;
					if (nextRecord >= records.size()) {
						totalRecords += nextRecord;
						SortedRun run = new SortedRun(STRINGS[4],
								nextRun, nextRecord);
						sortedRuns.add(run);
						nextRecord = 0;
						nextRun++;
					}
				}

				iRow += nRead;
			}

			// write out whatever is left in the record buffer as the last run
			if (nextRecord > 0) {
				// Adds the partial run's count so totalRecords matches every record written to run
				// files.
				totalRecords += nextRecord;
				SortedRun run = new SortedRun(STRINGS[20], nextRun,
						nextRecord);
				sortedRuns.add(run);
				nextRecord = 0;
				nextRun++;
			}

			System.out.println(STRINGS[1] + totalRecords);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	protected class RunReader {
		/**
		 * Streams one run file in blocks of runBufferRecords records. nextRecord is the next
		 * record of the file to load, readPos the position inside the loaded block, and
		 * loadedRecords the block's record count, where 0 means the run is exhausted.
		 */
		public String filePath;
		public RandomAccessFile file;
		public int totalRecords;
		public ByteBuffer buffer;
		public int loadedRecords;
		public int readPos;
		public int nextRecord;
		private static final String OPEN_MODE = unmask("", 20, new int[] { 110, 82, 75, 18, 101, 40, 3 });

		public void loadNextBlock() {
			try {
				readPos = 0;
				// Example: a run of 29411 records of 2040 bytes with a 4901-record buffer loads
				// six blocks of 4901 and then a last block of 5; after that loadedRecords becomes
				// 0.
				loadedRecords = totalRecords - nextRecord;
				loadedRecords = Math.min(loadedRecords, runBufferRecords);
				if (loadedRecords < 1)
					return;

				// The file is reopened and closed for every block, so no handle stays open between
				// blocks while many readers take part in a merge.
				file = new RandomAccessFile(filePath, OPEN_MODE);
				file.seek(nextRecord * recordSize);
				file.read(buffer.array(), 0, loadedRecords * recordSize);
				file.close();

				nextRecord += loadedRecords;

			} catch (Exception ex) {
				ExceptionMonitor.add(ex);
				// A failed read counts as an exhausted run, so mergeRuns drops this reader on its
				// next check.
				loadedRecords = 0;
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void mergeRuns(ArrayList<RunReader> readers, IProgressMonitor monitor) throws Exception {
		try {
			int expectedCount = 0;
			int mergedCount = 0;

			// open the readers
			for (RunReader r : readers) {
				r.file = new RandomAccessFile(r.filePath, STRINGS[14]);
				// The record count comes from the file length; resetting nextRecord lets a pooled
				// reader start a different file from the beginning.
				r.totalRecords = (int) (r.file.length() / recordSize);
				r.file.close();
				r.nextRecord = 0;
				r.loadNextBlock();
				// Total of all input records, checked against the records written once the merge
				// ends.
				expectedCount += r.totalRecords;
			}

			// open the output buffer
			outputBuffer.size = 0;
			outputBuffer.file = new RandomAccessFile(outputBuffer.filePath, STRINGS[17]);

			// remove any empty readers
			for (int i = readers.size() - 1; i >= 0; i--) {
				if (readers.get(i).loadedRecords < 1)
					readers.remove(i);
			}

			// loop over readers to find the next record
			while (readers.size() > 0) {

				// Each step picks the smallest current record among all readers: the primary key
				// at byte 0, then the secondary key at byte 4 to break ties. Scanning runs from
				// the last reader down, and an exact tie keeps the reader found first. With heads
				// (5,2), (5,1), (3,9), the reader holding (3,9) wins.
				int bestReaderPtr = -9999;
				int bestMatch = Integer.MAX_VALUE;
				int miMatch = Integer.MAX_VALUE;
				for (int i = readers.size() - 1; i >= 0; i--) {
					RunReader r = readers.get(i);
					if (r.loadedRecords <= 0)
						continue;

					if (r.readPos >= r.loadedRecords)
						continue;

					int ptr = r.readPos * recordSize;
					int primeKey = r.buffer.getInt(ptr + 0);
					int miKey = r.buffer.getInt(ptr + 4);

					if (primeKey < bestMatch) {
						bestMatch = primeKey;
						miMatch = miKey;
						bestReaderPtr = i;
					}else if (primeKey == bestMatch) {
                        if (miKey < miMatch) {
                            miMatch = miKey;
                        bestReaderPtr = i;
                        }
					}
				}

				// The list is non-empty here, so failing to find a candidate means no reader had
				// an unread record in its block.
				if (bestReaderPtr < 0)
					throw new Exception(STRINGS[21]);

				RunReader reader = readers.get(bestReaderPtr);
				int readPos = reader.readPos * recordSize;
				int writePos = outputBuffer.size * recordSize;

				byte[] readerBytes = reader.buffer.array();
				byte[] outBytes = outputBuffer.buffer.array();
				// The winning record is copied byte for byte, so key and sample layout pass
				// unchanged into the output.
				for (int i = 0; i < recordSize; i++) {
					outBytes[i + writePos] = readerBytes[i + readPos];
				}
				outputBuffer.size++;

				// flush the output buffer when it is full
				if (outputBuffer.size >= outBufferRecords) {
					// Cancellation is checked only when the buffer fills, and the method returns
					// before writing that buffer.
					if (isCancelled)
						return;

					mergedCount += outputBuffer.size;
					// A full buffer holds exactly outBufferRecords records, so writing
					// outBufferSize bytes writes whole records only.
					outputBuffer.file.write(outputBuffer.buffer.array(), 0, outBufferSize);
					workDone += outputBuffer.size;
					double pctDone = 100.0 * workDone / totalWork;
					monitor.setPercentDone(pctDone);

					outputBuffer.size = 0;
				}

				// increment the reader
				reader.readPos++;

				// check readers
				for (int i = readers.size() - 1; i >= 0; i--) {
					reader = readers.get(i);
					if (reader.readPos >= reader.loadedRecords)
						reader.loadNextBlock();
					if (reader.loadedRecords < 1)
						readers.remove(i);
				}
			}

			// Writes the last, partly filled buffer using its real record count rather than the
			// full buffer size.
			if (outputBuffer.size > 0) {
				mergedCount += outputBuffer.size;
				outputBuffer.file.write(outputBuffer.buffer.array(), 0, outputBuffer.size * recordSize);
				workDone += outputBuffer.size;
				double pctDone = 100.0 * workDone / totalWork;
				monitor.setPercentDone(pctDone);

				outputBuffer.size = 0;
			}

			outputBuffer.file.close();

			// Any difference between records written and records in the input runs is raised as an
			// error after the output is closed.
			if (mergedCount != expectedCount)
				throw new Exception(STRINGS[16]);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}

		// Runs only when the merge completes without an exception; at stage 0 the shared active
		// tag is cleared.
		if (RefractionSession.getStage() == 0)
			EnsembleSorter.setActiveTag("");		}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	protected RunReader getRunReader(int index) throws Exception {
		try {
			// Grows the pool up to the requested index; every new reader gets a runBufferSize
			// buffer, so runBufferSize must be set before the first call, as execute does.
			while (index >= readers.size()) {
				RunReader r = new RunReader();
				r.buffer = ByteBuffer.allocate(runBufferSize);
				readers.add(r);
			}
			return readers.get(index);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void mergeAllRuns(IProgressMonitor monitor) throws Exception {
		try {
			// A single merge writes each trace once, so progress is measured against totalTraces.
			totalWork = totalTraces;
			ArrayList<RunReader> newReaders = new ArrayList<RunReader>();
			for (int i = 0; i < sortedRuns.size(); i++) {
				RunReader reader = getRunReader(i);
				reader.filePath = sortedRuns.get(i).filePath;
				newReaders.add(reader);
			}
			outputBuffer.filePath = outputPath;
			mergeRuns(newReaders, monitor);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}

	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void mergePasses(IProgressMonitor monitor) throws Exception {
		try {
			// Every trace is written twice, once to an intermediate file and once to the final
			// output, so progress is measured against twice the trace count.
			totalWork = 2 * totalTraces;

			// Group size is the floor of the square root of the run count. With 40 runs, groups of
			// 6 start at 0, 6, …, 36, giving 7 intermediate files, the last from 4 runs.
			int maxMerges = (int) Math.sqrt(sortedRuns.size());
			ArrayList<RunReader> readers = new ArrayList<RunReader>();
			ArrayList<String> runFiles = new ArrayList<String>();
			for (int i = 0; i < sortedRuns.size(); i += maxMerges) {
				readers.clear();
				for (int j = 0; j < maxMerges; j++) {
					int runNbr = i + j;
					if (runNbr >= sortedRuns.size())
						continue;
					RunReader reader = getRunReader(j);
					reader.filePath = sortedRuns.get(runNbr).filePath;
					readers.add(reader);
				}
				// Each intermediate file is named by the index of the first run in its group.
				outputBuffer.filePath = runDir + ""
						+ STRINGS[0] + Integer.toString(i);
				runFiles.add(outputBuffer.filePath);
				mergeRuns(readers, monitor);
			}

			// merge the intermediate runs into the final output
			for (int i = 0; i < runFiles.size(); i++) {
				RunReader reader = getRunReader(i);
				reader.filePath = runFiles.get(i);
				readers.add(reader);
			}

			outputBuffer.filePath = outputPath;
			mergeRuns(readers, monitor);

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public void writeIndex(IProgressMonitor monitor) throws Exception {
		try {
			RefractionSession session = RefractionSession.current();

			// The sorted output's length gives its record count; a mismatch with the table's trace
			// count is only printed and scanning continues.
			RandomAccessFile input = new RandomAccessFile(outputPath, STRINGS[17]);
			long recCount = input.length();
			recCount /= recordSize;

			try {
				if (totalTraces != recCount)
					System.out.println(STRINGS[3]);
			} catch (Exception e) {
				throw e;
			}

			// The read block uses the same record count as the sort pool, so it fits chunkBuffer
			// exactly.
			int readBufferRecords = bufferBytes / recordSize;
			int readBufferBytes = readBufferRecords * recordSize;

			int index = 0;
			boolean first = true;
			SortGroup currentGroup = null;
			HashMap_Integers<SortGroup> groups = new HashMap_Integers<SortGroup>();

			while (!isCancelled && index < recCount) {
				long readCount = recCount - index;
				readCount = Math.min(readCount, readBufferRecords);

				try {
					if (readCount >= Integer.MAX_VALUE)
						throw new Exception(
								STRINGS[11]);
				} catch (Exception e) {
					throw e;
				}
				int readCount_casted = (int) readCount;
				input.read(chunkBuffer.array(), 0, readCount_casted * recordSize);
				for (int i = 0; i < readCount; i++) {
					int ptr = i * recordSize;
					int keyOne = chunkBuffer.getInt(ptr + 0);
					int keyTwo = chunkBuffer.getInt(ptr + 4);

					// Consecutive records with an equal key pair form one group, stored with the
					// absolute index of its first record and its count. Keys (1,1), (1,1), (2,5)
					// give group (1,1) from 0 with count 2 and group (2,5) from 2 with count 1.
					if (first) {
						first = false;
						currentGroup = new SortGroup(keyOne, keyTwo);
						currentGroup.count = 1;
						currentGroup.firstRecord = i + index;
						groups.put(currentGroup, keyOne, keyTwo);

					} else if (keyOne == currentGroup.keyOne
							&& keyTwo == currentGroup.keyTwo) {
						currentGroup.count++;

					} else {
						// In sorted output a key pair can only appear in one contiguous stretch,
						// so seeing it again after a different pair raises an error.
						if (groups.containsKey(keyOne, keyTwo))
							throw new Exception(STRINGS[8]);

						currentGroup = new SortGroup(keyOne, keyTwo);
						currentGroup.count = 1;
						currentGroup.firstRecord = i + index;
						groups.put(currentGroup, keyOne, keyTwo);
					}
				}

				index += readCount;
				double pctDone = 100.0 * index / recCount;
				monitor.setPercentDone(pctDone);
			}

			input.close();

			ArrayList<SortGroup> groupArray = groups.getValues();

			RandomAccessFile indexOut = new RandomAccessFile(indexPath, STRINGS[17]);

			// The index file starts with a record type, and for type 1000 it stores
			// samplesPerTrace, recordSize and the group count, then each group.
			int recType = 1000;
			indexOut.writeInt(recType);

			if (recType == 1000) {
				indexOut.writeInt(samplesPerTrace);
				indexOut.writeInt(recordSize);
				indexOut.writeInt(groupArray.size());

				for (SortGroup g : groupArray) {
					g.writeTo(indexOut);
				}
			}

			indexOut.close();

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			throw ex;
		}
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	@Override
	public boolean execute(IProgressMonitor monitor) {
		try {
			RefractionSession session = RefractionSession.current();

			// The work directory name is built from the sort keys, so different key choices keep
			// separate output and index files under the project path.
			String extraDir = "";
			if (this.sortMode == 1) {
				
                extraDir += STRINGS[10] + primaryKey;
            
            } else {
            
				extraDir += STRINGS[19] + primaryKey + "" + secondaryKey;
            
            }

			this.workDir = Tools_FileSystem.confirmSubDirectoryExists(
					session.projectPath(), extraDir);
			this.runDir = Tools_FileSystem.confirmSubDirectoryExists(this.workDir,
					STRINGS[15]);

			this.outputPath = workDir + "" + STRINGS[12];
			this.indexPath = workDir + "" + STRINGS[18];

			// ---------------------------------------------------------------------------
			// ---------------------------------------------------------------------------

			// ---------------------------------------------------------
			// compute necessary traceSet parameters
			// note: ensembles may contain traces with differing # of samples

			computeSamplesPerTrace(monitor);
			if (samplesPerTrace < 1) {
				errorMessage = STRINGS[2];
				this.hasError = true;
				return false;
			}

			// ---------------------------------------------------------
			// size the sort buffers

			monitor.setMessage_Level1( STRINGS[9]);

			// Each record is 8 key bytes, 32 further bytes and two bytes per sample; 1000 samples
			// give 2040 bytes.
			recordSize = 8 + 32 + 2 * samplesPerTrace;
			bufferBytes = 60000000;
			// The buffer is rounded down to whole records: 60000000 / 2040 = 29411 records, so
			// bufferBytes becomes 59998440.
			int recordCount = bufferBytes / recordSize;
			bufferBytes = recordCount * recordSize;

			chunkBuffer = ByteBuffer.allocate(bufferBytes);
			for (int i = 0; i < recordCount; i++)
				records.add(new SortRecord(samplesPerTrace));

			// ---------------------------------------------------------
			// build the sorted runs
			// - load an ensemble, add each trace to a sort record
			// - when the record bufr is full, sort the
			// recs and write them out as a run
			// - repeat until all headers are read

			if (!isCancelled)
			{			buildSortedRuns(monitor);
			}

			// ---------------------------------------------------------
			// ---------------------------------------------------------

			final int MERGE_ONE_PASS = 12;
			final int MERGE_TWO_PASS = 300;

			runBufferSize = 10000000;
			// Rounded to whole records the same way: with 2040-byte records each reader holds 4901
			// records (9998040 bytes).
			runBufferRecords = runBufferSize / recordSize;
			runBufferSize = runBufferRecords * recordSize;

			outBufferSize = 40000000;
			// With 2040-byte records the output buffer holds 19607 records (39998280 bytes) before
			// each write.
			outBufferRecords = outBufferSize / recordSize;
			outBufferSize = outBufferRecords * recordSize;

			outputBuffer.buffer = ByteBuffer.allocate(outBufferSize);

			monitor.setMessage_Level1(STRINGS[7]);

			// A single run is already sorted and is copied as the output. If no runs were built,
			// get(0) throws and execute returns false through the outer catch.
			if (sortedRuns.size() > 1) {
				if (sortedRuns.size() <= MERGE_ONE_PASS) {
					if (!isCancelled)
					{					mergeAllRuns(monitor);
					}
				} else {
					if (!isCancelled)
					{					mergePasses(monitor);}
				}
			} else {
				// a single run is already sorted
				String outputPath = sortedRuns.get(0).filePath;
				Tools_FileSystem.copyFile(outputPath, this.outputPath);
			}

			// ---------------------------------------------------------
			try {
				monitor.setMessage_Level1(STRINGS[5]);
				if (!isCancelled)
				{				writeIndex(monitor);}
			} catch (Exception e) {
				throw e;
			}

			// ---------------------------------------------------------

			try {
				// A cancelled sort removes the whole work directory; otherwise only the run
				// directory is removed, keeping the output and index.
				if (isCancelled)
					Tools_FileSystem.deletePathIfExists(workDir);
			} catch (Exception e) {
				throw e;
			}
			Tools_FileSystem.deletePathIfExists(runDir);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
			// Failures anywhere are logged and reported as false; only the zero-sample case also
			// sets errorMessage and hasError.
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------------------------

	public static void setActiveTag(String activeTag) {
		// The tag is static, so it is shared by every sorter instance and cleared by mergeRuns at
		// stage 0.
		EnsembleSorter.activeTag = activeTag;
	}

	public static String getActiveTag() {
		return activeTag;
	}
	private static String activeTag = "";

}
