package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.ByteBuffer_Shared;
import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Seismic.Segy.Segy_Dictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Geometry.GeometryWriter;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Date;

/** This class executes the import of a SEG-Y file. */
public class ImportSegyAction extends ActionBase {

  /** The general directory where the job output should be written. */
  protected String baseDirectory = "";

  /** The job name. */
  protected String jobName = "";

  /** The full output directory. */
  protected String outputDirectory = "";

  /** The working directory. */
  protected String workDirectory = "";

  /** The type of stack. */
  protected String stackType = strings[1];

  /** Indicates whether this is post-stack. */
  protected boolean isPostStack = true;

  /** The SEG-Y unopened file name. */
  protected String inputFileName;

  /** Contains the input SEG-Y file. */
  protected Segy segyFile = new Segy();

  /** The total trace count. */
  protected long totalTraceCount = 0;

  /** The number of traces that we have read and written. */
  protected long tracesProcessed = 0;

  /** Contains the SEG-Y dictionary. */
  protected Segy_Dictionary segyDictionary = new Segy_Dictionary();

  /** Contains the x-y coordinates from the traces. */
  protected GeometryWriter geometryWriter = new GeometryWriter();

  /** The number of traces written. */
  protected long tracesWritten = 0;

  /** The master database directory. */
  protected String databaseDirectory;

  /** The full path to the database file. */
  protected String databasePath;

  /** The database writer. */
  protected DatabaseConnection databaseWriter;

  /** The template header table. */
  protected Table_Abstract headerTable;

  /** The next ensemble index. The index column is unique for each trace. */
  protected long nextEnsembleIndex = 1;

  /** Creates the working directory. */
  protected boolean createWorkDirectory() {
    try {
      this.workDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, strings[13]);
      return true;
    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
    }
    return false;
  }

  /** Returns true if the input file is OK. */
  protected boolean validateInputFile() {
    try {

      /*
       * Get the SEGY file name.
       */
      if (this.parameters.string_exists(strings[38]) == false) {
        this.errorMessage = strings[9];
        this.failed = true;
        return false;
      }
      this.inputFileName = this.parameters.string_get(strings[38]);
      this.segyFile.setFileName(this.inputFileName);
      if (this.segyFile.isFileOK() == false) {
        this.errorMessage = strings[51];
        this.failed = true;
        return false;
      }
      this.totalTraceCount = this.segyFile.traceCount();

    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
      return false;
    }
    return true;
  }

  /** Returns true if the output path data entered by the user is OK. */
  protected boolean validateOutputPath() {
    try {

      /*
       * Get the directory name. Make sure it exists.
       */
      if (this.parameters.string_exists(strings[29]) == false) {
        this.errorMessage = strings[39];
        this.failed = true;
        return false;
      }
      this.baseDirectory = this.parameters.string_get(strings[22]);
      if (Tools_FileSystem.exists_path(this.baseDirectory) == false) {
        this.errorMessage = strings[0];
        this.failed = true;
        return false;
      }

      /*
       * Make sure the output path does not exist.
       */
      this.outputDirectory = this.baseDirectory + "" + this.jobName;
      if (Tools_FileSystem.exists_path(this.outputDirectory) == false) return true;
      this.errorMessage = strings[23];
      this.failed = true;
      return false;

    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
      return false;
    }
  }

  /**
   * Returns true if the user entered valid data for the SEG-Y dictionary.
   */
  protected boolean validateDictionaryParameters() {
    try {

      /*
       * Get the stack type.
       */
      if (this.parameters.string_exists(strings[42]) == false) {
        this.errorMessage = strings[14];
        this.failed = true;
        return false;
      }
      this.stackType = this.parameters.string_get(strings[7]);
      this.isPostStack = this.stackType.equalsIgnoreCase(strings[19]);

      /*
       * Get the name of the SEG-Y dictionary file.
       */
      if (this.parameters.string_exists(strings[34]) == false) {
        this.errorMessage = strings[12];
        this.failed = true;
        return false;
      }
      final String dictionaryFileName = this.parameters.string_get(strings[10]);
      this.segyDictionary.setOpenFileName(dictionaryFileName);
      if (this.segyDictionary.isFileNameValid() == false) {
        this.errorMessage = strings[25];
        this.failed = true;
        return false;
      }
      if (this.segyDictionary.isValidPostStack(this.isPostStack) == false) {
        this.errorMessage = strings[49];
        this.failed = true;
        return false;
      }
      return true;
    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
      return false;
    }
  }

  /** Returns true if the job name is valid */
  protected boolean validateJobName() {
    try {

      /*
       * The user must have given a job name.
       */
      if (this.parameters.string_exists(strings[20]) == false) {
        this.errorMessage = strings[15];
        this.failed = true;
        return false;
      }
      this.jobName = this.parameters.string_get(strings[5]);

      if (this.jobName.length() > 1) return true;
      this.errorMessage = strings[6];
      this.failed = true;
      return false;

    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
      return false;
    }
  }

  private static final String[] strings;

  /* @formatter:off */
  static {
    String decrypted[] = new String[53];
    int decrypted_index = 0;
    String encrypted = "";
    String decryptedKey = "";
    int i = decryptedKey.length();
    int j = 21;
    int k = -1;
    outer: while (true) {
      int mask = 118;
      k++;
      String word = encrypted.substring(k, k + j);
      int operation = -1;
      while (true) {
        char[] chars = word.toCharArray();
        for (int a = 0, len = chars.length; a < len; a++) {
          int key;
          switch (a % 7) {
            case 0: key = 87; break;
            case 1: key = 87; break;
            case 2: key = 53; break;
            case 3: key = 4; break;
            case 4: key = 63; break;
            case 5: key = 11; break;
            default: key = 83; break;
          }
          chars[a] = (char) (chars[a] ^ (mask ^ key));
        }
        decryptedKey = new String(chars).intern();
        switch(operation) {
          case 0:
            decrypted[decrypted_index++] = decryptedKey;
            if ((k += j) < i){ j = encrypted.charAt(k); break; }
            break outer;
          default:
            decrypted[decrypted_index++] = decryptedKey;
            if ((k += j) < i){ j = encrypted.charAt(k); continue outer; }
            encrypted = "";
            i = encrypted.length();
            j = 20;
            k = -1;
            break;
        }
        mask = 22;
        k++;
        word = encrypted.substring(k, k + j);
        operation = 0;
      }
    }
    strings = decrypted;
  }
  /* @formatter:on */

  /** The class constructor. */
  public ImportSegyAction() {
    this.actionName = strings[17];
    this.memorySize = 1024;
  }

  /** Executes this action. Returns true if this action succeeded. */
  @Override
  public boolean execute(final IProgressMonitor monitor) {
    try {

      /*
       * Validate the user entry.
       */
      if (this.validateDictionaryParameters() == false) return false;
      if (this.validateInputFile() == false) return false;
      if (this.validateJobName() == false) return false;
      if (this.validateOutputPath() == false) return false;

      /*
       * Create the output directory.
       */
      this.outputDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.baseDirectory, this.jobName);
      if (this.createWorkDirectory() == false) return false;

      /*
       * Import the file.
       */
      try {
        this.geometryWriter.setTraceCount(totalTraceCount);
        this.importSegy(this.segyFile, monitor);
        if (this.isPostStack) this.geometryWriter.finish();
      } catch (final Exception e1) {
        throw wrapException(e1);
      }
      if (this.cancelled) {
        Tools_FileSystem.deletePathIfExists(this.outputDirectory);
        this.errorMessage = strings[3];
        this.failed = true;
        return false;
      }

      /*
       * Write the geometry file.
       */
      monitor.setMessage_Level1(strings[18]);
      if (this.isPostStack) {
        final String outputFileName = this.outputDirectory + "" + strings[50];
        this.geometryWriter.write(outputFileName);
      }

      /*
       * Set the dictionary file name.
       */
      final String dictionaryFileName = this.outputDirectory + strings[4] + Segy_Dictionary.fileExtension;
      this.segyDictionary.setFileName(dictionaryFileName);

      /*
       * Write the summary file.
       */
      final ParameterTree tree = new ParameterTree();
      final Date currentTime = new Date();
      final String currentTimeString = currentTime.toString();
      tree.long_put(strings[8], this.tracesWritten);
      tree.string_put(strings[28], strings[26]);
      tree.string_put(strings[10], dictionaryFileName);
      tree.string_put(strings[21], currentTimeString);
      tree.string_put(strings[7], this.stackType);
      tree.string_put(strings[38], this.inputFileName);
      tree.int_put(strings[31], this.segyFile.samplesPerTrace());
      tree.double_put(strings[27], this.segyFile.sampleInterval());
      final String summaryFileName = this.outputDirectory + strings[40];
      tree.save(summaryFileName);

    } catch (final Exception e) {
      ExceptionMonitor.add(e);
      this.errorMessage = e.getMessage();
      this.failed = true;
      return false;
    }
    return true;
  }

  /**
   * Writes the ensemble to the database.
   * 
   * @param firstTraceIndex Contains the index of the first trace to process.
   * @param ensemble Contains the seismic print that was read from the SEG-Y file.
   */
  protected void writeEnsemble(final long firstTraceIndex, final Ensemble ensemble) {
    try {

      /*
       * Save the present index and set the next index.
       */
      Tools_Ensemble.setHeaderLong(ensemble, strings[37], strings[46], 0, firstTraceIndex, 1L);
      Tools_Ensemble.setHeaderLong(ensemble, strings[11], strings[44], 0, this.nextEnsembleIndex, 1L);
      this.nextEnsembleIndex += ensemble.traceCount();

      /*
       * Create the database if it does not exist.
       */
      try {
        if (this.databaseWriter == null) {
          this.headerTable = Tools_Ensemble.createEmptyTable(ensemble, strings[11]);
          this.databaseDirectory = Tools_FileSystem.confirmSubDirectoryExists(this.outputDirectory, strings[35]);
          this.databasePath = this.databaseDirectory + "" + strings[41];
          this.databaseWriter = DatabaseTransfer.defaultConnector(false, this.databasePath);
          this.databaseWriter.createTable(this.headerTable);
          if (this.isPostStack) {
            try {
              this.databaseWriter.createIndex(strings[11], strings[52]);
              this.databaseWriter.createIndex(strings[11], strings[36]);
            } catch (final Exception e) {
              throw wrapException(e);
            }
          } else {
            this.databaseWriter.createIndex(strings[11], strings[24]);
          }
        }
      } catch (final Exception e) {
        throw wrapException(e);
      }

      /*
       * Write the trace headers to the database.
       */
      this.headerTable.populateFromEnsemble(ensemble);
      this.databaseWriter.writeTable(this.headerTable, 0);

      /*
       * Add the x-y locations of the traces to the geometry writer.
       */
      if (this.isPostStack) {
        final EnsembleHeaderDictionary dictionary = ensemble.dictionary();
        final int xColumnIndex = dictionary.getEntryIndex(strings[11], strings[43]);
        final int yColumnIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[32]);
        final int xGridIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[30]);
        final int yGridIndex = ensemble.dictionary().getEntryIndex(strings[11], strings[33]);
        for (int traceNumber = 0; traceNumber < ensemble.traceCount(); traceNumber++) {
          final Column_Abstract header = ensemble.trace(traceNumber).header();
          final double xLocation = header.getDouble(xColumnIndex);
          final double yLocation = header.getDouble(yColumnIndex);
          final int xGrid = header.getInt(xGridIndex);
          final int yGrid = header.getInt(yGridIndex);
          try {
            this.geometryWriter.add(xGrid, yGrid, xLocation, yLocation);
          } catch (final Exception e) {
            throw wrapException(e);
          }
        }
      }

      /*
       * Update the number of traces written.
       */
      this.tracesWritten += ensemble.traceCount();
    } catch (final Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /** Resets this action class so that a new import may be performed. */
  @Override
  protected void reset() {}

  /**
   * Reads all traces from the SEG-Y input file.
   * 
   * @param monitor Contains the object that monitors progress.
   */
  protected void importSegy(final Segy segyFile, final IProgressMonitor monitor) {
    try {
      if (this.cancelled) return;

      /*
       * Set the SEG-Y dictionary.
       */
      this.segyFile.setSegyDictionary(this.segyDictionary);

      /*
       * Build the data dictionary for the ensemble.
       */
      final Ensemble ensemble = new Ensemble();
      this.segyDictionary.prepareSeismicHeaderDictionary(ensemble.dictionary());

      /*
       * Create an array of global trace indexes for the ensemble.
       */
      ensemble.dictionary().addEntry(strings[11], strings[47], DataType.Int);

      /*
       * Read the seismic data into memory using the following batch size.
       */
      final int batchSize = 2000;

      /*
       * Prepare the trace indexes.
       */
      final long traceIndexes[] = new long[batchSize];

      /*
       * Allocate a byte buffer for the data.
       */
      final int bytesPerTrace = segyFile.bytesPerTrace();

      /*
       * Open the data input file.
       */
      final ByteBuffer buffer = ByteBuffer_Shared.buffer(0, bytesPerTrace * batchSize);
      buffer.order(segyFile.binaryHeader().byteOrder);
      final RandomAccessFile randomAccessFile = new RandomAccessFile(segyFile.fileName(), "");

      /*
       * Read the input file
       */
      for (int traceIndex = 0; traceIndex < segyFile.traceCount(); traceIndex += batchSize) {
        if (this.cancelled) break;

        /*
         * Prepare the array of trace indexes.
         */
        for (int batchIndex = 0; batchIndex < batchSize; batchIndex++) {
          traceIndexes[batchIndex] = batchIndex + traceIndex;
        }

        /*
         * Read the ensemble.
         */
        ensemble.clearTraces(false);
        segyFile.populateEnsemble(ensemble, traceIndexes, batchSize, true, true);

        /*
         * Compute the trace maximums and averages.
         */
        Tools_Ensemble.computeMaximumAmplitude(ensemble, strings[45]);
        Tools_Ensemble.computeAverageAmplitude(ensemble, strings[48]);

        /*
         * Write the ensemble to the database.
         */
        this.writeEnsemble(traceIndex, ensemble);
        this.tracesProcessed += ensemble.traceCount();

        /*
         * Update the progress monitor.
         */
        final String expression = String.format(strings[16], this.tracesProcessed);
        monitor.setMessage_Level1(expression);
        monitor.setPercentDone(100.0 * this.tracesProcessed / this.totalTraceCount);
      }

      randomAccessFile.close();

      System.out.println(String.format(strings[2], this.tracesProcessed));
      System.gc();
    } catch (final Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  private static Exception wrapException(final Exception e) {
    return e;
  }
}
