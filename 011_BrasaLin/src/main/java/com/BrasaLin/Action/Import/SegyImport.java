/*
 * Imports a list of SEG-Y files into the open refraction project. execute checks the chosen header
 * dictionary and gathers the files to read, skipping any whose short name matches a row of a
 * project table. It then opens the project's header, file, shot, receiver and trace tables and
 * reads each file in windows of 2000 trace indexes. Each window goes through RMS normalisation,
 * header stamping, shot and receiver parsing and the trace table appender; in append mode it is
 * also resampled and appended to a compressed trace file. Afterwards tables and summary parameters
 * are saved and a refraction window opens.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.FloatArrayWrapper;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Seismic.CubicTraceInterpolator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Geometry.TableParser;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Seismic.CompressedSeismicFile;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Ensemble.Worker.Amplitude.RmsNormalizeWorker;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.GridTransform;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.RefractionWindow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Import action whose steps share state through mutable fields, so openTables must run before
 * importSegy, and prepareCompression must run before writeCompressedTraces.
 */
public class SegyImport extends ActionBase {
   /**
    * Read from the project parameters in execute; when true, header table rows and the file
    * sequence header are skipped and trace sequence values are offset by accumulatedTraces.
    */
   public boolean appendMode = false;
   protected Table_Abstract shotTable;
   protected Table_Abstract receiverTable;
   protected TableParser shotParser;
   protected TableParser receiverParser;
   protected TraceTable_Huge_Wrapper traceTableWrapper;
   protected TraceTable_Huge traceTable;
   protected String basePath;
   protected ArrayList<String> segyFileNames;
   protected ArrayList<Segy> segyFiles = new ArrayList<>();
   protected Table_Abstract headerTable;
   protected Table_Abstract fileTable;
   protected int fileSeqColumn = -1;
   protected int fileNameColumn = -1;
   protected int fileDirColumn = -1;
   protected int fileTableNameColumn = -1;
   protected int fileTableDirColumn = -1;
   /**
    * Starts at 999 plus the header table's row count in openTables and is pre-incremented once per
    * file in importSegy, so with three existing rows the first imported file gets 1003.
    */
   protected int traceSequence;
   protected Segy_Dictionary segyDictionary = new Segy_Dictionary();
   protected Grid3D_Conversion gridConversion;
   /**
    * Sum of traceCount over the accepted files, used as the denominator of the progress
    * percentage; loadSegyFiles fails when it stays below 1.
    */
   protected long totalTraces = 0L;
   protected long tracesWritten = 0L;
   /**
    * Sum of the values returned by traceTable.appendEnsemble; saveParameters adds it to the stored
    * total trace count.
    */
   protected long appendedTraces = 0L;
   /**
    * Running range of one integer trace header; seeded so the first value seen replaces both
    * bounds, overridden from the parameter file in openTables and widened by updateTraceRange.
    */
   protected int maxHeaderValue = Integer.MIN_VALUE;
   protected int minHeaderValue = Integer.MAX_VALUE;
   protected float[] traceBuffer;
   protected float[] interpolatedData;
   protected int sampleCount;
   protected float sampleInterval;
   protected int samplesPerTrace;
   protected float fileSampleInterval;
   protected float traceDuration;
   protected int maxSamples;
   protected int paddedSamples;
   /**
    * Compression block length: each block holds a float scale followed by this many byte samples.
    */
   protected int samplesPerBlock = 10;
   protected int blockCount;
   protected int blockHeaderSize;
   protected int blockByteSize;
   /**
    * In append mode, begins at the existing trace table row count and grows by each file's trace
    * count, so sequence values keep rising across files.
    */
   protected long accumulatedTraces;
   protected RmsNormalizeWorker amplitudeWorker;
   protected CubicTraceInterpolator interpolator;
   private static final String[] strings;

   /**
    * Sets the action flags (needs a project, not undoable, non-modal with a progress display) and
    * creates the amplitude worker and interpolator that every batch reuses.
    */
   public SegyImport() {
      needsProject = true;
      title = strings[27];
      undoable = false;
      dialogWidth = 512;
      showProgress = true;
      modal = false;

      amplitudeWorker = new RmsNormalizeWorker();
      interpolator = new CubicTraceInterpolator();
   }

   @Override
   public boolean execute(IProgressMonitor monitor) {
      // Read once; whenever it is non-null, the loops below stop early.
      String[] guard = ExecutionGuard.state();
      try {
         // Each step returns false after setting errorMessage and failed, so execute stops at the
         // first step that fails.
         if (!validateInput()) {
            return false;
         }
         if (!loadSegyFiles()) {
            return false;
         }

         try {
            appendMode = RefractionContext.instance().projectParameters().bool_get(strings[37], false);
            if (appendMode) {
               // The row count of the project's current trace table becomes the base for sequence
               // numbers stamped on appended traces.
               accumulatedTraces = RefractionContext.instance().traceTableWrapper().traceTable().rowCount();
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         RefractionContext context = RefractionContext.instance();
         basePath = context.basePath;

         if (!openTables()) {
            return false;
         }

         // Walks the accepted files in list order; a set cancel flag skips importSegy for each
         // remaining file, but the loop still runs to its end.
         Iterator fileIter = segyFiles.iterator();
         boolean wasCancelled;

         while (true) {
            if (fileIter.hasNext()) {
               Segy segy = (Segy)fileIter.next();

               try {
                  // The cancel flag is sampled on every pass so that, after the loop, wasCancelled
                  // reflects its latest state.
                  wasCancelled = cancelled;
                  if (guard != null) {
                     break;
                  }

                  if (!wasCancelled) {
                     importSegy(segy, monitor);
                  }
               } catch (Exception ex) {
                  throw wrapException(ex);
               }

               if (guard == null) {
                  continue;
               }
            }

            // Runs whether or not the import was cancelled, so the appender is finished and the
            // trace table and its indexers are reloaded before the cancel check below returns
            // false.
            traceTable.finishedAppending(null);
            RefractionContext.instance().reloadTraceTable();
            RefractionContext.instance().traceTableWrapper().recreateIndexers();
            wasCancelled = cancelled;
            break;
         }

         if (wasCancelled) {
            errorMessage = strings[86];
            failed = true;
            return false;
         }
         // Header and file tables go to the project directory only after a run that was not
         // cancelled.
         headerTable.saveToPath(RefractionContext.instance().projectPath());
         fileTable.saveToPath(RefractionContext.instance().projectPath());

         // fill in missing (below -900000) values
         fillMissingValues(shotTable);
         fillMissingValues(receiverTable);

         saveTablesToDatabase();
         saveParameters();

         RefractionContext.instance().setModified(false);
         context.refresh();

         // When a grid is defined, it is refreshed and a GridTransform is built from its angle,
         // spacing and origin.
         if (context.hasGridDefinition()) {
            context.updateGrid();
            GridTransform transform = new GridTransform();
            transform.setAngle(context.gridAngle);
            transform.setSpacing(context.gridSpacing);
            transform.setOrigin(context.gridOriginX, context.gridOriginY);
            context.setGridTransform(transform);
         }

         new RefractionWindow(false, true);
         return true;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         return false;
      }
   }

   /**
    * Loads every table the import writes to. Each missing requirement throws a message that the
    * outer catch stores in errorMessage, setting failed and returning false.
    */
   protected boolean openTables() {
      try {
         StringBuilder pathBuilder = new StringBuilder();
         pathBuilder.append(RefractionContext.instance().projectPath());
         pathBuilder.append("");
         String basePathValue = pathBuilder.toString();

         try {
            headerTable = Table_Memory.readTable(basePathValue, strings[8]);
            if (headerTable == null) {
               throw new Exception(strings[32]);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         try {
            // With an empty header table this gives 999, so the first imported file receives
            // sequence number 1000 after the increment in importSegy.
            traceSequence = 999 + headerTable.row_count();
            fileSeqColumn = headerTable.column_indexOfColumn(strings[75]);
            fileNameColumn = headerTable.column_indexOfColumn(strings[39]);
            fileDirColumn = headerTable.column_indexOfColumn(strings[22]);

            // A negative index means the column was not found; all three are needed to record each
            // file.
            if (fileSeqColumn < 0 || fileNameColumn < 0 || fileDirColumn < 0) {
               throw new Exception(strings[72]);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         String fileName = strings[11];
         String filePath = RefractionContext.instance().projectPath() + "" + fileName;

         try {
            if (!Tools_FileSystem.exists_file(filePath)) {
               throw new Exception(strings[57]);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         fileTable = Table_Memory.readTable(basePathValue, strings[59]);
         fileTableNameColumn = fileTable.column_indexOfColumn(strings[39]);
         fileTableDirColumn = fileTable.column_indexOfColumn(strings[5]);

         shotTable = RefractionContext.instance().shotTable();
         receiverTable = RefractionContext.instance().receiverTable();
         shotParser = new TableParser(shotTable, false);
         receiverParser = new TableParser(receiverTable, false);

         String parameterPath = RefractionContext.instance().projectPath() + strings[58];
         ParameterTree parameters = new ParameterTree();
         parameters.read(parameterPath);
         // Values stored by an earlier run replace the MIN/MAX seeds, so the header range
         // accumulates across imports; missing keys keep the seeds.
         maxHeaderValue = parameters.int_get(strings[45], maxHeaderValue);
         minHeaderValue = parameters.int_get(strings[60], minHeaderValue);

         gridConversion = RefractionContext.instance().gridConversion();

         String tracePath = RefractionContext.instance().projectPath() + strings[64];
         // The appender is created and positioned at the end so new traces follow the rows already
         // in the table.
         traceTable = new TraceTable_Huge(tracePath, strings[33]);
         traceTable.createAppender();
         traceTable.seekToEnd();

         return true;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         errorMessage = ex.getMessage();
         failed = true;
         return false;
      }
   }

   /**
    * Builds segyFiles from the name list in the settings, keeping only readable files with no
    * match in the project listing table. It fails when the list is absent or empty, when no file
    * is accepted, or when the accepted files hold no traces.
    */
   protected boolean loadSegyFiles() {
      String[] guard = ExecutionGuard.state();
      try {
         if (!settings.stringList_exists(strings[21])) {
            errorMessage = strings[53];
            failed = true;
            return false;
         }

         segyFileNames = settings.stringList_get(strings[8]);
         segyFiles.clear();

         if (segyFileNames.size() < 1) {
            errorMessage = strings[56];
            failed = true;
            return false;
         }

         Iterator nameIter = segyFileNames.iterator();

         while (nameIter.hasNext()) {
            String fileName = (String)nameIter.next();
            boolean skip = false;

            // The short name is the text after the last separator found.
            int index = fileName.lastIndexOf("");
            String shortName = fileName.substring(index + 1, fileName.length());

            try {
               // A name that ends in a separator leaves an empty short name, so the trailing
               // character is dropped and the name is taken again from the shortened text.
               if (shortName.length() < 1) {
                  String trimmed = fileName.substring(0, fileName.length() - 1);
                  int slashIndex = fileName.lastIndexOf("");
                  shortName = trimmed.substring(slashIndex, trimmed.length());
               }
            } catch (Exception ex) {
               throw wrapException(ex);
            }

            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(RefractionContext.instance().projectPath());
            pathBuilder.append("");
            String listPath = pathBuilder.toString();
            // The listing table is re-read from disk for every file name.
            Table_Abstract table = Table_Memory.readTable(listPath, strings[54]);
            int colName = table.column_indexOfColumn(strings[14]);
            int count = 0;

            while (true) {
               // Scans every row; one case-insensitive match is enough to mark the file as
               // skipped.
               if (count < table.row_count()) {
                  try {
                     String value = table.getString(count, colName);
                     boolean skipNext = value.equalsIgnoreCase(shortName);
                     if (guard != null) {
                        break;
                     }

                     if (skipNext) {
                        skip = true;
                     }
                  } catch (Exception ex) {
                     throw wrapException(ex);
                  }

                  count++;
                  if (guard == null) {
                     continue;
                  }
               }
               break;
            }

            Segy segy = new Segy();

            try {
               segy.setFileName(fileName);
               // Unreadable or already-listed files are dropped before they add to totalTraces.
               if (!segy.isFileOK() || skip) {
                  continue;
               }

               segy.setSegyDictionary(segyDictionary);
               segyFiles.add(segy);
               totalTraces += segy.traceCount();
            } catch (Exception ex) {
               throw wrapException(ex);
            }

            if (guard != null) {
               break;
            }
         }

         if (segyFiles.size() < 1) {
            errorMessage = strings[6];
            failed = true;
            return false;
         }

         if (totalTraces < 1L) {
            errorMessage = strings[74];
            failed = true;
            return false;
         } else {
            return true;
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         errorMessage = ex.getMessage();
         failed = true;
         return false;
      }
   }

   /**
    * Requires a settings entry, gives the named file to the header dictionary and accepts it only
    * when the dictionary reports a valid name and a valid pre-stack layout.
    */
   protected boolean validateInput() {
      try {
         if (!settings.string_exists(strings[4])) {
            errorMessage = strings[76];
            failed = true;
            return false;
         }

         String fileName = settings.string_get(strings[7]);
         segyDictionary.setOpenFileName(fileName);

         if (!segyDictionary.isFileNameValid()) {
            errorMessage = strings[16];
            failed = true;
            return false;
         }

         if (!segyDictionary.isValidPreStack()) {
            errorMessage = strings[38];
            failed = true;
            return false;
         }

         return true;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
         errorMessage = ex.getMessage();
         failed = true;
         return false;
      }
   }

   /**
    * Records the file in the header table (non-append only) and the file table, then reads its
    * traces in windows of 2000 indexes. A file of 4500 traces is read in windows starting at 0,
    * 2000 and 4000. Exceptions are logged and end this file only.
    */
   protected void importSegy(Segy segy, IProgressMonitor monitor) {
      try {
         if (cancelled) {
            return;
         }

         String unixName = Tools_FileSystem.convertToUnixFileName(segy.fileName());
         File file = new File(unixName);

         traceSequence = traceSequence + 1;
         if (!appendMode) {
            int row = headerTable.row_increment();
            headerTable.putInt(row, fileSeqColumn, traceSequence);
            headerTable.putString(row, fileNameColumn, file.getName());
            headerTable.putString(row, fileDirColumn, file.getParent());
         }

         int row = fileTable.row_increment();
         fileTable.putString(row, fileTableNameColumn, file.getName());
         fileTable.putString(row, fileTableDirColumn, file.getParent());

         segy.setSegyDictionary(segyDictionary);

         Ensemble ensemble = new Ensemble();
         // Window size; also the step by which the window start advances below.
         int traceCount = 2000;
         long[] indexes = new long[traceCount];
         long appended = 0L;
         int i = 0;

         while (i < segy.traceCount()) {
            try {
               if (cancelled) {
                  break;
               }

               int batch = 0;
               for (int j = 0; j < indexes.length; j++) {
                  // Indexes run from the window start for the full window length, so the last
                  // window can reach past the file's trace count; batch counts only those inside
                  // it.
                  indexes[j] = j + i;
                  if (indexes[j] < segy.traceCount()) {
                     batch++;
                  }
               }

               ensemble.clearTraces(false);
               // appendMode is passed on to the reader along with the index window.
               segy.populateEnsemble(ensemble, indexes, indexes.length, true, appendMode);
               amplitudeWorker.performWork(ensemble);
               // The worker's first output replaces the ensemble reference, so the normalised
               // ensemble is what gets appended and is reused for the next window.
               ensemble = amplitudeWorker.output(0);

               if (ensemble.traceCount() > 1) {
                  appendEnsemble(i, ensemble);
               }

               tracesWritten = tracesWritten + ensemble.traceCount();
               appended = appended + ensemble.traceCount();

               String msg = String.format(strings[26], tracesWritten, shotTable.row_count(), receiverTable.row_count());
               monitor.setMessage_Level1(msg);

               msg = String.format(strings[3], shotParser.totalConflicts(), receiverParser.totalConflicts());
               monitor.setMessage_Level2(msg);

               // For example 3000 traces written of 12000 in total gives 25.0 percent; the count
               // spans all files, not just this one.
               double percent = 100.0 * tracesWritten / totalTraces;
               monitor.setPercentDone(percent);

               i += traceCount;
            } catch (Exception ex) {
               throw wrapException(ex);
            }
         }

         try {
            if (appendMode) {
               // With 10000 existing rows and a file of 4500 traces, the next file's sequence
               // values start from 14500 plus its window start.
               accumulatedTraces = accumulatedTraces + appended;
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Stamps fixed headers on a window of traces, runs shot and receiver parsing, sets placeholder
    * floats, computes inline and crossline, appends the window to the trace table, and in append
    * mode writes the compressed copy. Failures are logged, not rethrown, so importSegy moves on to
    * the next window.
    */
   protected void appendEnsemble(long firstTrace, Ensemble ensemble) {
      try {
         try {
            // The header range is widened before any header of this window is overwritten.
            updateTraceRange(ensemble);
            Tools_Ensemble.setHeaderValue(ensemble, strings[33], strings[80], 0, 0, 0);
            if (appendMode) {
               // Append mode writes the constant 1000 where the non-append branch writes this
               // file's traceSequence.
               Tools_Ensemble.setHeaderValue(ensemble, strings[33], strings[61], 0, 1000, 0);
            } else {
               Tools_Ensemble.setHeaderValue(ensemble, strings[33], strings[75], 0, traceSequence, 0);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         long sequenceValue;
         try {
            if (appendMode) {
               // The window start is offset by the traces already present, so with 10000 existing
               // traces a window starting at 2000 gets 12000.
               sequenceValue = accumulatedTraces + firstTrace;
               Tools_Ensemble.setHeaderLong(ensemble, strings[33], strings[2], 0, sequenceValue, 1L);
            } else {
               Tools_Ensemble.setHeaderLong(ensemble, strings[33], strings[71], 0, firstTrace, 1L);
            }

            Tools_Ensemble.setHeaderValue(ensemble, strings[33], strings[62], 0, 0, 0);
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         try {
            shotParser.handleEnsemble(ensemble);
            receiverParser.handleEnsemble(ensemble);
            // When the dictionary lacks an entry, a float header is set to the -9999 placeholder;
            // the next block repeats this test against the ensemble's own dictionary.
            if (!segyDictionary.hasEntry(strings[33], strings[15])) {
               Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[24], -9999.0F);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         try {
            if (!ensemble.dictionary().containsEntry(strings[33], strings[24])) {
               Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[24], -9999.0F);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         // Six more float headers are reset to -9999 on every window, whatever the file held.
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[49], -9999.0F);
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[19], -9999.0F);
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[0], -9999.0F);
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[13], -9999.0F);
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[82], -9999.0F);
         Tools_Ensemble.setHeaderFloat(ensemble, strings[33], strings[63], -9999.0F);

         // Uses the grid conversion fetched in openTables.
         Tools_Ensemble.computeInlineCrossline(ensemble, gridConversion);

         int first = traceTable.appendEnsemble(ensemble);

         try {
            if (appendMode) {
               // prepareCompression reallocates traceBuffer and interpolatedData and re-reads the
               // compressed file's layout for each window, so it must precede
               // writeCompressedTraces.
               prepareCompression(ensemble);
               writeCompressedTraces(ensemble);
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         // Adds the int returned by the trace table appender; saveParameters later adds the sum to
         // the stored total.
         appendedTraces = appendedTraces + first;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Widens minHeaderValue and maxHeaderValue over one integer header of every trace, so a range
    * of 10 to 50 becomes 5 to 60 after traces holding 5 and 60. It returns without change when the
    * ensemble's dictionary lacks the checked entry.
    */
   protected void updateTraceRange(Ensemble ensemble) {
      String[] guard = ExecutionGuard.state();
      try {
         EnsembleHeaderDictionary dict = ensemble.dictionary();
         if (!dict.containsEntry(strings[88], strings[12])) {
            return;
         }

         int index = ensemble.dictionary().getEntryIndex(strings[33], strings[42]);

         for (int i = 0; i < ensemble.traceCount(); i++) {
            int value = ensemble.trace(i).header().getInt(index);
            maxHeaderValue = Math.max(maxHeaderValue, value);
            minHeaderValue = Math.min(minHeaderValue, value);

            if (guard != null) {
               return;
            }
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Writes the run summary into the project parameters: a timestamp, shot and receiver row
    * counts, the stored trace count plus appendedTraces, and the header range, then saves them to
    * a file in the project path.
    */
   protected void saveParameters() {
      try {
         ParameterTree parameters = RefractionContext.instance().projectParameters();
         Date date = new Date();
         String dateText = date.toString();

         // A local that shadows the field of the same name; only the stored count plus this run's
         // appends is saved.
         long totalTraces = 0L;
         totalTraces = parameters.long_get(strings[10]);
         totalTraces = totalTraces + appendedTraces;

         parameters.string_put(strings[17], dateText);
         parameters.int_put(strings[35], shotTable.row_count());
         parameters.int_put(strings[84], receiverTable.row_count());
         parameters.long_put(strings[81], totalTraces);
         parameters.int_put(strings[87], maxHeaderValue);
         parameters.int_put(strings[18], minHeaderValue);

         String parameterPath = RefractionContext.instance().projectPath() + strings[83];
         parameters.save(parameterPath);
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Writes the shot, receiver, header and file tables in turn by setting the target table name,
    * creating the table and inserting from row 0, then prints the elapsed milliseconds.
    */
   protected void saveTablesToDatabase() {
      try {
         DatabaseConnection connection = RefractionContext.instance().database();
         long startTime = System.currentTimeMillis();

         connection.setTableName(strings[70]);
         connection.createTable(shotTable);
         connection.insertRows(shotTable, 0);

         connection.setTableName(strings[68]);
         connection.createTable(receiverTable);
         connection.insertRows(receiverTable, 0);

         connection.setTableName(strings[8]);
         connection.createTable(headerTable);
         connection.insertRows(headerTable, 0);

         connection.setTableName(strings[59]);
         connection.createTable(fileTable);
         connection.insertRows(fileTable, 0);

         long endTime = System.currentTimeMillis();
         System.out.println(strings[78] + Long.toString(endTime - startTime));
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Treats any value below -900000 as missing. X and Y are copied from alternate columns in the
    * same row, weight becomes 1.0 and every other optional column becomes 0. For example, x =
    * -999999 with alternate x = 512300.5 makes x 512300.5.
    */
   protected void fillMissingValues(Table_Abstract table) {
      String[] guard = ExecutionGuard.state();
      try {
         int xCol = table.column_indexOfColumn(strings[29]);
         int yCol = table.column_indexOfColumn(strings[65]);
         int altXCol = table.column_indexOfColumn(strings[30]);
         int altYCol = table.column_indexOfColumn(strings[79]);
         table.column_indexOfColumn(strings[23]);
         int weightCol = -1;
         int sourceCol = -1;
         int segyEleCol = -1;
         int rxCol = -1;
         int ryCol = -1;
         int sxCol = -1;
         int syCol = -1;
         int recNoCol = -1;
         int srcNoCol = -1;
         int uphCol = -1;

         // Each optional column index stays -1 unless its presence check passes.
         if (table.column_exists(strings[1])) {
            weightCol = table.column_indexOfColumn(strings[52]);
         }
         if (table.column_exists(strings[50])) {
            sourceCol = table.column_indexOfColumn(strings[47]);
         }
         if (table.column_exists(strings[34])) {
            segyEleCol = table.column_indexOfColumn(strings[40]);
         }
         if (table.column_exists(strings[85])) {
            rxCol = table.column_indexOfColumn(strings[66]);
         }
         if (table.column_exists(strings[25])) {
            ryCol = table.column_indexOfColumn(strings[36]);
         }
         if (table.column_exists(strings[73])) {
            sxCol = table.column_indexOfColumn(strings[44]);
         }
         if (table.column_exists(strings[48])) {
            syCol = table.column_indexOfColumn(strings[69]);
         }
         if (table.column_exists(strings[41])) {
            recNoCol = table.column_indexOfColumn(strings[67]);
         }
         if (table.column_exists(strings[43])) {
            srcNoCol = table.column_indexOfColumn(strings[46]);
         }
         if (table.column_exists(strings[9])) {
            uphCol = table.column_indexOfColumn(strings[51]);
         }

         // Stops at the first row when guard is non-null.
         for (int row = 0; row < table.row_count(); row++) {
            double coord = table.getDouble(row, xCol);
            if (guard != null) {
               break;
            }
            if (coord < -900000.0) {
               coord = table.getDouble(row, altXCol);
               table.putDouble(row, xCol, coord);
            }

            coord = table.getDouble(row, yCol);
            if (coord < -900000.0) {
               coord = table.getDouble(row, altYCol);
               table.putDouble(row, yCol, coord);
            }

            if (table.column_exists(strings[52])) {
               coord = table.getDouble(row, weightCol);
               if (coord < -900000.0) {
                  // Weight defaults to 1.0, unlike the other optional columns, which default to 0.
                  table.putDouble(row, weightCol, 1.0);
               }
            }

            if (table.column_exists(strings[47])) {
               coord = table.getDouble(row, sourceCol);
               if (coord < -900000.0) {
                  table.putDouble(row, sourceCol, 0.0);
               }
            }

            if (table.column_exists(strings[40])) {
               // Integer columns are compared against the integer threshold and reset to 0.
               int value = table.getInt(row, segyEleCol);
               if (value < -900000) {
                  table.putInt(row, segyEleCol, 0);
               }
            }

            if (table.column_exists(strings[66])) {
               int value = table.getInt(row, rxCol);
               if (value < -900000) {
                  table.putInt(row, rxCol, 0);
               }
            }

            if (table.column_exists(strings[36])) {
               coord = table.getDouble(row, ryCol);
               if (coord < -900000.0) {
                  table.putDouble(row, ryCol, 0.0);
               }
            }

            if (table.column_exists(strings[44])) {
               coord = table.getDouble(row, sxCol);
               if (coord < -900000.0) {
                  table.putDouble(row, sxCol, 0.0);
               }
            }

            if (table.column_exists(strings[69])) {
               coord = table.getDouble(row, syCol);
               if (coord < -900000.0) {
                  table.putDouble(row, syCol, 0.0);
               }
            }

            if (table.column_exists(strings[67])) {
               coord = table.getDouble(row, recNoCol);
               if (coord < -900000.0) {
                  table.putDouble(row, recNoCol, 0.0);
               }
            }

            if (table.column_exists(strings[46])) {
               coord = table.getDouble(row, srcNoCol);
               if (coord < -900000.0) {
                  table.putDouble(row, srcNoCol, 0.0);
               }
            }

            if (table.column_exists(strings[51])) {
               coord = table.getDouble(row, uphCol);
               if (coord < -900000.0) {
                  table.putDouble(row, uphCol, 0.0);
               }
            }
         }
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Resamples each trace to the compressed file's sample interval and packs it as a leading float
    * followed by blockCount blocks, each a float scale and samplesPerBlock signed bytes, then
    * appends the whole window at the end of the compressed file. Relies on the sizes and arrays
    * set by prepareCompression.
    */
   protected void writeCompressedTraces(Ensemble ensemble) {
      String[] guard = ExecutionGuard.state();
      try {
         if (ensemble.traceCount() < 1) {
            return;
         }

         // For example, 100 traces with a blockByteSize of 1404 need 140400 bytes.
         int bufferSize = ensemble.traceCount() * blockByteSize;
         // Absolute puts and direct array writes are used, so the buffer's position is never
         // moved.
         ByteBuffer buffer = ByteBuffer_Shared.buffer(1, bufferSize);
         byte[] bufferArray = buffer.array();

         for (int i = 0; i < ensemble.traceCount(); i++) {
            EnsembleTrace trace = ensemble.trace(i);
            FloatArrayWrapper data = trace.data();

            try {
               if (guard != null) {
                  return;
               }
               // The buffer is only grown, never shrunk, when a trace has more samples than it
               // holds.
               if (traceBuffer.length < data.length()) {
                  traceBuffer = new float[data.length()];
               }
            } catch (Exception ex) {
               throw wrapException(ex);
            }

            data.copyToArray(traceBuffer);
            // Input spacing is the window's own sample interval and output spacing is the
            // compressed file's, filling interpolatedData to its padded length.
            interpolator.prepareInput(traceBuffer, 0.0F, sampleInterval);
            interpolator.interpolate(interpolatedData, 0.0F, fileSampleInterval);

            int offset = i * blockByteSize;
            float largest = 0.0F;
            // Each record begins with a float 0 at offset i * blockByteSize, ahead of its blocks.
            buffer.putFloat(offset, largest);
            offset += 4;

            // each block: a float scale followed by samplesPerBlock scaled bytes
            for (int j = 0; j < blockCount; j++) {
               // The small floor keeps the division below finite for an all-zero block; the scale
               // then becomes 1.25e22 and every byte is 0.
               float maxAmp = 1.0E-20F;

               for (int k = 0; k < samplesPerBlock; k++) {
                  float value = interpolatedData[k + j * samplesPerBlock];
                  maxAmp = Math.max(maxAmp, Math.abs(value));
                  if (guard != null) {
                     break;
                  }
               }

               // Maps the block's largest magnitude to 125, inside the byte range -128 to 127. For
               // example, a peak of 0.5 gives scale 250, and a sample of -0.3 becomes -75.
               float scale = 125.0F / maxAmp;

               buffer.putFloat(offset, scale);
               offset += 4;

               for (int k = 0; k < samplesPerBlock; k++) {
                  float value = interpolatedData[k + j * samplesPerBlock];
                  // The cast truncates toward zero before narrowing to a byte.
                  bufferArray[offset++] = (byte)(int)(scale * value);
                  if (guard != null) {
                     break;
                  }
               }
            }
         }

         String projectPath = RefractionContext.instance().projectPath();
         String projectName = RefractionContext.instance().projectName();
         String filePath = projectPath + strings[20] + projectName + strings[55];
         
         // Seeking to the current length makes the write append after any records already in the
         // file.
         RandomAccessFile file = new RandomAccessFile(filePath, strings[31]);
         long position = file.length();
         file.seek(position);
         file.write(buffer.array(), 0, bufferSize);
         file.close();
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Takes the sample count and interval from the first trace, then reads the target trace length
    * and sample interval from the compressed file and derives the block layout used by
    * writeCompressedTraces. It needs an ensemble with at least one trace.
    */
   public void prepareCompression(Ensemble ensemble) {
      try {
         int count = ensemble.trace(0).data().length();
         float interval = ensemble.trace(0).data().getSampleInterval();

         try {
            sampleCount = count;
            sampleInterval = interval;
            traceBuffer = new float[maxSamples];
            // Floors the input spacing at 0.1 before it reaches the interpolator.
            if (sampleInterval < 0.1F) {
               sampleInterval = 0.1F;
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         CompressedSeismicFile compressed = new CompressedSeismicFile();

         String projectPath = RefractionContext.instance().projectPath();
         String projectName = RefractionContext.instance().projectName();
         String filePath = projectPath + strings[77] + projectName + strings[28];
         
         try {
            compressed.setFileName(filePath);
            samplesPerTrace = compressed.samplesPerTrace();
            fileSampleInterval = compressed.sampleInterval();
            traceDuration = samplesPerTrace * fileSampleInterval;
            // A negative duration is clamped to 0, which still yields one block below.
            if (traceDuration < 0.0F) {
               traceDuration = 0.0F;
            }
         } catch (Exception ex) {
            throw wrapException(ex);
         }

         // Rounds to the nearest sample count and then cuts to whole blocks: 1001 samples at
         // interval 2 give a duration of 2002, 1001 samples, 100 blocks and a padded length of
         // 1000.
         paddedSamples = (int)(0.5 + traceDuration / fileSampleInterval);
         blockCount = paddedSamples / samplesPerBlock;
         blockCount = Math.max(blockCount, 1);
         paddedSamples = samplesPerBlock * blockCount;

         interpolatedData = new float[paddedSamples];
         // Each block takes 4 scale bytes plus 10 samples, 14 bytes in all; with 100 blocks the
         // record is 4 + 1400 = 1404 bytes.
         blockHeaderSize = 4 + samplesPerBlock;
         blockByteSize = 4 + blockHeaderSize * blockCount;
      } catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   /**
    * Returns its argument unchanged, so each throw site rethrows the original exception into the
    * enclosing catch.
    */
   private static Exception wrapException(Exception e) {
      return e;
   }

   // decodes the string table
   static {
      // Fills the 89-entry table that supplies every title, message, key and column name used
      // above. It reads length-prefixed segments and combines each character with a position mask
      // and a per-pass value, in two passes.
      String[] decoded = new String[89];
      int index = 0;
      String key = "";
      int keyLen = key.length();
      char keyChar = '\t';
      int offset = -1;
      int mode = 65;
      int caseIndex = -1;

      while (true) {
         offset++;
         String segment = key.substring(offset, offset + keyChar);
         char[] chars = segment.toCharArray();

         for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask cycles with period seven over a character's position within its segment.
            switch (i % 7) {
               case 0:
                  mask = 104;
                  break;
               case 1:
                  mask = 115;
                  break;
               case 2:
                  mask = 116;
                  break;
               case 3:
                  mask = 63;
                  break;
               case 4:
                  mask = 32;
                  break;
               case 5:
                  mask = 108;
                  break;
               default:
                  mask = 41;
                  break;
            }
            chars[i] = (char)(chars[i] ^ (mode ^ mask));
         }

         decoded[index++] = new String(chars).intern();
         offset += keyChar;

         // The character after each segment gives the next segment's length; the pass ends when
         // the key runs out.
         if (offset < keyLen) {
            keyChar = key.charAt(offset);
            continue;
         }

         if (caseIndex == 0) {
            break;
         }

         // Starts the second pass with its own key, segment length and pass value; setting
         // caseIndex to 0 ends the loop once this pass finishes.
         key = "";
         keyLen = key.length();
         keyChar = '\n';
         offset = -1;
         mode = 59;
         caseIndex = 0;
      }

      strings = decoded;
   }
}
