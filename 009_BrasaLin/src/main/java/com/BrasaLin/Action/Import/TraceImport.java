/*
 * Imports a tokenized text file into in-memory tables, saves them as files and databases under a
 * new project directory, and then builds trace records that pair grid nodes with grid cells.
 * execute drives the run: it reads and checks parameters from ColumnMap, builds the table schemas,
 * loads the input, and writes the line, segment, point and label tables to the project directory
 * and the node and cell tables to a grid subdirectory. It then calls buildTraces, which indexes
 * nodes and cells by grid coordinates and sends every node–cell pair a line and its matching
 * segments cover to addTraceEntry. addTraceEntry buffers trace rows and hands them in batches to a
 * TraceTable_Huge writer. Setup failures set TableProvider and Tracer and make execute return
 * false, while errors during loading and trace building are only logged to ExceptionMonitor.
 */
package com.BrasaLin.Action.Import;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge;
import com.SoldeBex.Data.TraceTable.Huge.TraceTable_Huge_Wrapper;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Math.Grid3D_Conversion;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.DatabaseTransfer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

public class TraceImport extends ActionBase
{
   /**
    * Set by checkPaths from ColumnMap, and only after that does it have a usable value; it is the
    * parent folder that projectName is appended to.
    */
   protected String                      basePath = "";
   protected String                      projectName = "";
   /**
    * basePath and projectName joined with no separator, so basePath must already end with a path
    * separator for the project to land inside it; createTables and execute build every output
    * location from this value.
    */
   protected String                      outputPath = "";
   protected String                      traceDirectory = "";
   /**
    * Stays null until readInputFile succeeds, and loadInputData opens it with a FileReader, so
    * readInputFile must run first.
    */
   protected String                      inputFile = null;
   /**
    * After readGridSize this holds one of only two strings, because any value other than the
    * accepted one is replaced with a default.
    */
   protected String                      gridSize = "";
   protected String                      outputMode = "";

   /**
    * Bin size is set once in readGridSize; addTraceEntry reuses the same converter to map each
    * trace midpoint to grid indices, and execute saves it after the traces are built.
    */
   protected Grid3D_Conversion           gridConverter = new Grid3D_Conversion();

   /**
    * Each table is paired with the int fields below it, which hold the column positions returned
    * by column_append in createTables; every get and put call uses those positions, so no table
    * can be read or filled before createTables has run.
    */
   protected Table_Abstract              pointTable = new Table_Memory();
   protected int                         pointIdColumn;
   protected int                         pointXColumn;
   protected int                         pointYColumn;
   protected int                         pointValueColumn;
   protected int                         pointFlagColumn;

   protected Table_Abstract              labelTable = new Table_Memory();
   protected int                         labelIdColumn;
   protected int                         labelXColumn;
   protected int                         labelYColumn;
   protected int                         labelValueColumn;
   protected int                         labelFlagColumn;
   protected int                         labelTextColumn;

   protected Table_Abstract              segmentTable = new Table_Memory();
   protected int                         segmentIdColumn;
   protected int                         segmentStartColumn;
   protected int                         segmentEndColumn;
   protected int                         segmentFlagColumn;
   protected int                         segmentWidthColumn;

   protected Table_Abstract              lineTable = new Table_Memory();
   protected int                         lineIdColumn;
   protected int                         lineStartColumn;
   protected int                         lineEndColumn;
   protected int                         lineRowColumn;
   protected int                         lineWidthColumn;

   protected Table_Abstract              nodeTable = new Table_Memory();
   /**
    * Filled in buildTraces, not while loading: it maps a pair of integer keys to the node's row
    * position in nodeTable so that addTraceEntry can reach the row directly instead of scanning.
    */
   protected HashMap_Integer             nodeIndexMap = new HashMap_Integer();
   protected HashMap_Integers<Integer>   nodeLookup = new HashMap_Integers<Integer>();
   protected int                         nodeIdColumn;
   protected int                         nodeRowColumn;
   protected int                         nodeColColumn;
   protected int                         nodeFlagColumn;
   protected int                         nodeXColumn;
   protected int                         nodeYColumn;
   protected int                         nodeValueColumn;

   protected Table_Abstract              cellTable = new Table_Memory();
   /**
    * Plays the same role for cellTable that nodeLookup plays for nodeTable, and is likewise filled
    * in buildTraces.
    */
   protected HashMap_Integer             cellIndexMap = new HashMap_Integer();
   protected HashMap_Integers<Integer>   cellLookup = new HashMap_Integers<Integer>();
   protected int                         cellIdColumn;
   protected int                         cellRowColumn;
   protected int                         cellColColumn;
   protected int                         cellFlagColumn;
   protected int                         cellXColumn;
   protected int                         cellYColumn;
   protected int                         cellValueColumn;

   protected Table_Abstract              traceTable = new Table_Memory();
   protected int                         traceIdColumn;
   protected int                         traceStartColumn;
   protected int                         traceEndColumn;
   protected int                         traceRowColumn;
   protected int                         traceColColumn;
   protected int                         traceValueColumn;
   /**
    * Number of trace rows created; addTraceEntry increments it once per row, and execute stores
    * the final value in the parameter tree.
    */
   protected int                         traceCount = 0;
   /**
    * Incremented before each use, so the first trace gets id 1000; buildTraces resets it to 999,
    * which lets it work out the running trace total as traceSequence minus 999.
    */
   protected int                         traceSequence = 999;

   /**
    * Created in createTables and set to null at the end of buildTraces, so trace rows can be
    * appended only between those two points in a run.
    */
   protected TraceTable_Huge             hugeTraceWriter;


   /**
    * Sets two inherited fields and does nothing else; every other field keeps its declared default
    * until execute runs.
    */
   public TraceImport()
   {
      rawTraces = strings[89];
      sectionEndField = 1024;

   }// end constructor

   /**
    * Does no work, so tables, lookups and counters keep whatever earlier calls left in them.
    */
   @Override
   protected void reset()
   {
      return;
   }// end reset()

   /**
    * Defines the columns of all seven tables and records each column's position in its field. It
    * also creates the trace output directory and the huge trace writer. It needs outputPath, so it
    * must follow checkPaths. Any exception is recorded, its message is stored in TableProvider,
    * Tracer is set, and false is returned.
    */
   protected boolean createTables()
   {
      try
      {
         labelTable.setName(strings[72]);
         labelIdColumn = labelTable.column_append(strings[3], DataType.Int);
         labelXColumn = labelTable.column_append(strings[12], DataType.Int);
         labelYColumn = labelTable.column_append(strings[23], DataType.Int);
         labelValueColumn = labelTable.column_append(strings[76], DataType.Float);
         labelFlagColumn = labelTable.column_append(strings[9], DataType.Int);
         labelTextColumn = labelTable.column_append(strings[60], DataType.Text);

         pointTable.setName(strings[46]);
         pointIdColumn = pointTable.column_append(strings[4], DataType.Int);
         pointXColumn = pointTable.column_append(strings[61], DataType.Int);
         pointYColumn = pointTable.column_append(strings[80], DataType.Int);
         pointValueColumn = pointTable.column_append(strings[14], DataType.Float);
         pointFlagColumn = pointTable.column_append(strings[5], DataType.Int);

         segmentTable.setName(strings[32]);
         // segmentTable and lineTable take their table names and column names from the same string
         // entries as other tables, so column positions differ only by the order in which columns
         // are appended.
         segmentIdColumn = segmentTable.column_append(strings[32], DataType.Int);
         segmentStartColumn = segmentTable.column_append(strings[4], DataType.Int);
         segmentEndColumn = segmentTable.column_append(strings[61], DataType.Int);
         segmentFlagColumn = segmentTable.column_append(strings[80], DataType.Int);
         segmentWidthColumn = segmentTable.column_append(strings[14], DataType.Float);

         lineTable.setName(strings[67]);
         lineIdColumn = lineTable.column_append(strings[32], DataType.Int);
         lineStartColumn = lineTable.column_append(strings[4], DataType.Int);
         lineEndColumn = lineTable.column_append(strings[61], DataType.Int);
         lineRowColumn = lineTable.column_append(strings[80], DataType.Int);
         lineWidthColumn = lineTable.column_append(strings[14], DataType.Float);


         traceTable.setName(strings[68]);
         traceIdColumn = traceTable.column_append(strings[78], DataType.Int);
         traceStartColumn = traceTable.column_append(strings[20], DataType.Int);
         traceEndColumn = traceTable.column_append(strings[28], DataType.Int);
         traceRowColumn = traceTable.column_append(strings[51], DataType.Int);
         traceColColumn = traceTable.column_append(strings[43], DataType.Int);
         traceValueColumn = traceTable.column_append(strings[62], DataType.Float);

         // confirmSubDirectoryExists returns the subdirectory path, which is kept because
         // buildTraces later hands it to the trace wrapper.
         traceDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[42]);
         // The writer is built around traceTable, so traceTable's columns must already exist when
         // this line runs; this is why the trace columns are appended just above.
         hugeTraceWriter = new TraceTable_Huge(traceDirectory, strings[85], traceTable, 8);

         cellTable.setName(strings[52]);
         cellIdColumn = cellTable.column_append(strings[13], DataType.Int);
         cellRowColumn = cellTable.column_append(strings[58], DataType.Int);
         cellColColumn = cellTable.column_append(strings[59], DataType.Int);
         cellFlagColumn = cellTable.column_append(strings[38], DataType.Int);
         cellXColumn = cellTable.column_append(strings[8], DataType.Double);
         cellYColumn = cellTable.column_append(strings[56], DataType.Double);
         cellValueColumn = cellTable.column_append(strings[36], DataType.Double);


         nodeTable.setName(strings[74]);
         nodeIdColumn = nodeTable.column_append(strings[77], DataType.Int);
         nodeRowColumn = nodeTable.column_append(strings[81], DataType.Int);
         nodeColColumn = nodeTable.column_append(strings[21], DataType.Int);
         nodeFlagColumn = nodeTable.column_append(strings[15], DataType.Int);
         nodeXColumn = nodeTable.column_append(strings[31], DataType.Double);
         nodeYColumn = nodeTable.column_append(strings[73], DataType.Double);
         nodeValueColumn = nodeTable.column_append(strings[16], DataType.Double);

      }
      catch (Exception ex)
      {
         // Same failure convention as the other setup steps: record the exception, copy its
         // message into TableProvider, set Tracer, and report false to execute.
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end createTables()

   /**
    * Reads basePath and checks it exists, then forms outputPath and refuses to go on if that
    * directory already exists, so a run never writes into an existing project. It uses
    * projectName, so readProjectName has to run before it.
    */
   protected boolean checkPaths()
   {
      try
      {
         // The first check tests one key for existence but the value is then read under another
         // key; either failing check sets a fixed message from the string table.
         if (ColumnMap.string_exists(strings[6]) == false)
         {
            TableProvider = strings[24];
            Tracer = true;
            return false;
         }

         basePath = ColumnMap.string_get(strings[33]);

         if (Tools_FileSystem.exists_path(basePath) == false)
         {
            TableProvider = strings[47];
            Tracer = true;
            return false;
         }

         // Example: a basePath ending in a separator plus projectName "alpha" gives that folder
         // with "alpha" appended; without the trailing separator the name is glued onto the last
         // folder name.
         outputPath = basePath + "" + projectName;

         // An existing output directory is an error rather than something to reuse, which keeps
         // files from an earlier import from being mixed with this run.
         if (Tools_FileSystem.exists_path(outputPath) == true)
         {
            TableProvider = strings[48];
            Tracer = true;
            return false;
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end checkPaths()

   /**
    * Reads the output mode from ColumnMap and reduces it to one of two values; a missing key is
    * the only case that returns false.
    */
   protected boolean readRunMode()
   {
      try
      {
         if (ColumnMap.string_exists(strings[0]) == false)
         {
            TableProvider = strings[55];
            Tracer = true;
            return false;
         }

         try
         {
            outputMode = ColumnMap.string_get(strings[17]);

            // The comparison ignores case, and any other text, including an empty string, falls
            // back to the default mode, so later code never sees an unexpected value.
            if (outputMode.equalsIgnoreCase(strings[54]) == false)
            {
               outputMode = strings[57];
            }
         }
         catch (Exception _ex)
         {
            // wrapException returns its argument unchanged, so this rethrows the same exception
            // into the outer catch, which records it and returns false.
            throw wrapException(_ex);
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end readRunMode()

   /**
    * Reads the grid size setting, restricts it to one of two values, and applies the matching bin
    * size to gridConverter on both axes. It runs first in execute, so the converter has its bin
    * size before any trace midpoint is converted.
    */
   protected boolean readGridSize()
   {
      try
      {
         if (ColumnMap.string_exists(strings[34]) == false)
         {
            TableProvider = strings[83];
            Tracer = true;
            return false;
         }

         try
         {
            gridSize = ColumnMap.string_get(strings[22]);

            // Any text other than the accepted value, in any letter case, becomes the default, so
            // Pecos.gridSize only receives one of two strings.
            if (gridSize.equalsIgnoreCase(strings[53]) == false)
            {
               gridSize = strings[69];
            }
         }
         catch (Exception _ex)
         {
            throw wrapException(_ex);
         }

         // The same size is used for both axes, so grid bins are square.
         double size = Pecos.gridSize(gridSize);
         gridConverter.setBinSize(size, size);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end readGridSize()

   /**
    * Fails when the key is missing or when the named path is not an existing file; on success
    * inputFile holds the path that loadInputData opens.
    */
   protected boolean readInputFile()
   {
      try
      {
         if (ColumnMap.string_exists(strings[39]) == false)
         {
            TableProvider = strings[50];
            Tracer = true;
            return false;
         }

         inputFile = ColumnMap.string_get(strings[82]);

         // exists_file is checked here rather than when the file is opened, so a wrong path is
         // reported with a clear message instead of as an exception while loading.
         if (Tools_FileSystem.exists_file(inputFile) == false)
         {
            TableProvider = strings[90];
            Tracer = true;
            return false;
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end readInputFile()

   /**
    * Reads projectName and rejects it unless it is longer than one character: "ab" passes, while
    * "a" and the empty string fail with the same message.
    */
   protected boolean readProjectName()
   {
      try
      {
         if (ColumnMap.string_exists(strings[40]) == false)
         {
            TableProvider = strings[75];
            Tracer = true;
            return false;
         }

         projectName = ColumnMap.string_get(strings[65]);

         // The empty branch means success; only the else branch sets the error and returns false.
         if (projectName.length() > 1)
         {
            // everything is okay
         }
         else
         {
            TableProvider = strings[70];
            Tracer = true;
            return false;
         }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end readProjectName()

   /**
    * Runs the whole import and returns true only if every setup step succeeds and nothing outside
    * the logged-only methods throws. The order matters: projectName must be read before checkPaths
    * forms outputPath, and createTables needs outputPath for the trace directory. Loading must
    * fill the node and cell tables before they are saved, and buildTraces reads them afterwards.
    */
   @Override
   public boolean execute(IProgressMonitor monitor)
   {
      try
      {
         // Each read method has already stored its own message in TableProvider and set Tracer, so
         // execute just returns false without adding anything.
         if (readGridSize() == false)
         {
            return false;
         }

         if (readRunMode() == false)
         {
            return false;
         }

         if (readInputFile() == false)
         {
            return false;
         }

         if (readProjectName() == false)
         {
            return false;
         }

         if (checkPaths() == false)
         {
            return false;
         }

         if (createTables() == false)
         {
            return false;
         }

         // loadInputData logs its own exceptions and returns normally, so a bad input line leaves
         // partly filled tables and execution still continues to saving.
         loadInputData(monitor);

         String dataDirectory = Tools_FileSystem.confirmSubDirectoryExists(outputPath, strings[44]);
         String gridDirectory = Tools_FileSystem.confirmSubDirectoryExists(dataDirectory, strings[27]);

         // Line, segment, point and label tables go to the project directory, while node and cell
         // tables go to the grid subdirectory made just above.
         lineTable.saveToPath(outputPath);
         segmentTable.saveToPath(outputPath);
         pointTable.saveToPath(outputPath);
         labelTable.saveToPath(outputPath);

         nodeTable.saveToPath(gridDirectory);
         cellTable.saveToPath(gridDirectory);

         // This local variable hides the field of the same name, which is why the field is
         // referred to as this.outputPath whenever a path is built from it.
         String outputPath = this.outputPath + "" + strings[86];
         // Opens a database file inside the project directory; each table is created there and
         // then its rows are inserted.
         DatabaseConnection dbConnection = DatabaseTransfer.defaultConnector(false, outputPath);

         dbConnection.createTable(lineTable);
         dbConnection.insertRows(lineTable, 0);

         dbConnection.createTable(segmentTable);
         dbConnection.insertRows(segmentTable, 0);

         dbConnection.createTable(pointTable);
         dbConnection.insertRows(pointTable, 0);

         dbConnection.createTable(labelTable);
         dbConnection.insertRows(labelTable, 0);

         // A second connector is opened on a database file in the grid directory, so node and cell
         // data sit apart from the line and segment data.
         outputPath = gridDirectory + "" + strings[1];
         dbConnection = DatabaseTransfer.defaultConnector(false, outputPath);

         long t1, t2;

         // Times only the node and cell inserts and prints the elapsed milliseconds to standard
         // output.
         t1 = System.currentTimeMillis();

         dbConnection.createTable(nodeTable);
         dbConnection.insertRows(nodeTable, 0);

         dbConnection.createTable(cellTable);
         dbConnection.insertRows(cellTable, 0);

         t2 = System.currentTimeMillis();
         System.out.println(strings[45] + Long.toString(t2 - t1));

         // Runs after the tables are saved, so the saved files hold no trace data; traces reach
         // disk only through hugeTraceWriter. Errors inside buildTraces are logged and do not make
         // execute return false.
         buildTraces(monitor);

         outputPath = this.outputPath + "" + strings[88];
         // Saved after buildTraces, so the file reflects the converter state left by the last
         // setWorldLocation call as well as the bin size.
         gridConverter.save(outputPath);

         // Records the run settings, the row counts and a timestamp from Date.toString in a
         // parameter file in the project directory.
         ParameterTree parmTree = new ParameterTree();

         Date nowTime = new Date();
         String nowStamp = nowTime.toString();

         parmTree.string_put(strings[22], gridSize);
         parmTree.string_put(strings[17], outputMode);
         parmTree.bool_put(strings[37], false);
         parmTree.bool_put(strings[19], true);
         parmTree.bool_put(strings[2], true);
         parmTree.int_put(strings[41], nodeTable.row_count());
         parmTree.int_put(strings[79], cellTable.row_count());
         // traceCount is final here because buildTraces has already returned; it equals the number
         // of rows passed to the trace writer.
         parmTree.int_put(strings[64], traceCount);
         parmTree.string_put(strings[66], strings[35]);
         parmTree.string_put(strings[7], nowStamp);

         outputPath = this.outputPath + "" + strings[30];
         parmTree.save(outputPath);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         TableProvider = ex.getMessage();
         Tracer = true;
         return false;
      }

      return true;
   }// end execute()

   /**
    * Adds one trace row linking the node at (nodeRow, nodeCol) to the cell at (cellRow, cellCol).
    * It returns quietly when either key is absent from its lookup, so out-of-range positions
    * produced by buildTraces' stepping are skipped. The row stores both ids and the grid indices
    * of the midpoint between the two locations.
    */
   protected void addTraceEntry(int nodeRow, int nodeCol, int cellRow, int cellCol)
   {
      int nodeOffset, cellOffset, traceRow;
      int nodeId, cellId;
      int traceRow2, traceCol2;
      double nodeX, nodeY, cellX, cellY, midX, midY;

      try
      {
         // Both lookups are checked before any counter changes, so a skipped pair uses no trace
         // id.
         if (nodeLookup.containsKey(nodeRow, nodeCol) == false)
         {
            return;
         }

         if (cellLookup.containsKey(cellRow, cellCol) == false)
         {
            return;
         }

         nodeOffset = nodeLookup.get(nodeRow, nodeCol);
         cellOffset = cellLookup.get(cellRow, cellCol);

         nodeId = nodeTable.getInt(nodeOffset, nodeIdColumn);
         cellId = cellTable.getInt(cellOffset, cellIdColumn);

         nodeX = nodeTable.getDouble(nodeOffset, nodeXColumn);
         nodeY = nodeTable.getDouble(nodeOffset, nodeYColumn);

         cellX = cellTable.getDouble(cellOffset, cellXColumn);
         cellY = cellTable.getDouble(cellOffset, cellYColumn);

         // Example: a node at (10, 20) and a cell at (14, 26) give a midpoint of (12, 23).
         midX = 0.5 * (nodeX + cellX);
         midY = 0.5 * (nodeY + cellY);

         // setWorldLocation updates the converter's P and Q fields, which are read on the next two
         // lines; this works because the converter is not shared with other threads here.
         gridConverter.setWorldLocation(midX, midY);

         traceRow2 = gridConverter.P;
         traceCol2 = gridConverter.Q;

         // The id and the count rise together, so the id is always the count plus 999 within one
         // buildTraces run.
         traceSequence = (traceSequence + 1);

         traceCount = (traceCount + 1);

         // The value -9999 written below fills the value column of every trace row.
         traceRow = traceTable.row_increment();

         try
         {
            traceTable.putInt(traceRow, traceIdColumn, traceSequence);
            traceTable.putInt(traceRow, traceStartColumn, nodeId);
            traceTable.putInt(traceRow, traceEndColumn, cellId);
            traceTable.putInt(traceRow, traceRowColumn, traceRow2);
            traceTable.putInt(traceRow, traceColColumn, traceCol2);
            traceTable.putFloat(traceRow, traceValueColumn, -9999.0F);

            // Rows are flushed once the buffer goes past 5000, that is on the 5001st row, and
            // row_clear(false) empties the buffer so memory stays bounded no matter how many
            // traces are made.
            if (traceTable.row_count() > 5000)
            {
               hugeTraceWriter.appendTable(traceTable);
               traceTable.row_clear(false);
            }
         }
         catch (Exception _ex)
         {
            throw wrapException(_ex);
         }
      }
      catch (Exception ex)
      {
         // Errors are only logged here, so a single failed entry does not stop buildTraces from
         // trying the remaining pairs.
         ExceptionMonitor.add(ex);
      }

   }// end addTraceEntry()

   /**
    * Builds all trace rows from the loaded tables. It first fills nodeLookup and cellLookup from
    * the node and cell tables, then for each line row scans every segment row with the same id and
    * steps through both column ranges, calling addTraceEntry for each combination. Finally it
    * flushes the buffer and closes the writer. Because hugeTraceWriter is set to null at the end,
    * the method can only complete once after createTables.
    */
   protected void buildTraces(IProgressMonitor monitor)
   {
      int i, j;
      int nodeRow, nodeCol, cellRow, cellCol;
      int lineId, segmentId, lineStart, lineEnd;
      int segStart, segEnd;
      int lineRow, lineCol, segmentRow, segmentCol;
      float lineWidth, segWidth;
      int stepWidth, stepSize;
      int processTicks;
      double lineDone;
      String statusLine;

      try
      {
         monitor.setMessage_Level1(strings[18]);

         // Resetting here makes trace ids start at 1000 in every call, regardless of earlier
         // values.
         traceSequence = 999;
         traceCount = 0;

         // Each node's row position is stored under its column and row values in the order put
         // expects; addTraceEntry reads it back with containsKey and get.
         for (i = 0; i < nodeTable.row_count(); ++i)
         {
            nodeRow = nodeTable.getInt(i, nodeRowColumn);
            nodeCol = nodeTable.getInt(i, nodeColColumn);

            try
            {
               nodeLookup.put(new Integer(i), nodeCol, nodeRow);
            }
            catch (Exception _ex)
            {
               throw wrapException(_ex);
            }
         }

         // Same indexing for cells; a duplicate coordinate pair overwrites the earlier row
         // position.
         for (i = 0; i < cellTable.row_count(); ++i)
         {
            cellRow = cellTable.getInt(i, cellRowColumn);
            cellCol = cellTable.getInt(i, cellColColumn);

            try
            {
               cellLookup.put(new Integer(i), cellCol, cellRow);
            }
            catch (Exception _ex)
            {
               throw wrapException(_ex);
            }
         }

         // Line rows are processed in table order, and every segment row is checked against each
         // one, so the work grows with lines times segments.
         for (i = 0; i < lineTable.row_count(); ++i)
         {
            // Example: at i = 3 of 12 lines the reported progress is 25.0 percent; it is updated
            // before the line is processed, so 100 is never reported inside the loop.
            lineDone = (100.0 * i) / lineTable.row_count();
            monitor.setPercentDone(lineDone);

            lineId = lineTable.getInt(i, lineIdColumn);
            lineStart = lineTable.getInt(i, lineStartColumn);
            lineEnd = lineTable.getInt(i, lineEndColumn);
            lineRow = lineTable.getInt(i, lineRowColumn);

            lineWidth = lineTable.getFloat(i, lineWidthColumn);
            // A width that rounds to 0 or less is raised to 1, so the stepping loop below always
            // moves forward; for example 0.4 gives 1 and 2.6 gives 3.
            stepWidth = Math.round(lineWidth);
            stepWidth = Math.max(stepWidth, 1);

            // Only segments whose id equals the current line id take part; loadInputData stamps
            // both kinds of row with the id from the most recent header of their own type.
            for (j = 0; j < segmentTable.row_count(); ++j)
            {
               segmentId = segmentTable.getInt(j, segmentIdColumn);

               try
               {
               if (segmentId != lineId)
               {
                  continue;
               }
               }
               catch (Exception _ex)
               {
                  throw wrapException(_ex);
               }

               segStart = segmentTable.getInt(j, segmentStartColumn);
               segEnd = segmentTable.getInt(j, segmentEndColumn);
               // segmentFlagColumn holds the upper bound of the segment's column range, the value
               // loadInputData stored from token 3 of the segment record.
               segmentRow = segmentTable.getInt(j, segmentFlagColumn);

               segWidth = segmentTable.getFloat(j, segmentWidthColumn);
               stepSize = Math.round(segWidth);
               stepSize = Math.max(stepSize, 1);

               // Steps the first column from the line's end column up to its row value inclusive;
               // for example from 0 to 10 with step 3 gives 0, 3, 6 and 9, and nothing runs when
               // the start is greater than the limit.
               for (lineCol = lineEnd; lineCol <= lineRow; lineCol += stepWidth)
               {
                  // The inner range works the same way for segments, so one line and one segment
                  // produce the product of the two step counts as candidate pairs.
                  for (segmentCol = segEnd; segmentCol <= segmentRow; segmentCol += stepSize)
                  {
                     addTraceEntry(lineStart, lineCol, segStart, segmentCol);
                  }// end for (segmentCol ...)

               }// end for (lineCol ...)

            }// end for (j = 0 ...)

            // With traceSequence starting at 999 this works out to the running trace count: after
            // 250 traces it gives 1 + 1249 - 1000 = 250.
            processTicks = 1 + traceSequence - 1000;

            statusLine = String.format(strings[87], processTicks);
            System.out.println(statusLine);
            monitor.setMessage_Level2(statusLine);

         }// end for (i = 0 ...)

         // Flushes whatever is left below the 5000-row threshold; skipping an empty table avoids
         // an empty append.
         try
         {
            if (traceTable.row_count() > 0)
            {
               hugeTraceWriter.appendTable(traceTable);
               traceTable.row_clear(false);
            }
         }
         catch (Exception _ex)
         {
            throw wrapException(_ex);
         }

         // Called after the last append, so the writer can finish its output before the reference
         // is dropped.
         hugeTraceWriter.finishedAppending(null);
         hugeTraceWriter = null;

         monitor.setMessage_Level1(strings[10]);

         // The wrapper is constructed over the trace directory after the writer has finished, and
         // the object itself is not kept.
         new TraceTable_Huge_Wrapper(traceDirectory);
      }
      catch (Exception ex)
      {
         // Exceptions are logged and not rethrown, so execute goes on to save the converter and
         // parameters even if trace building stops early.
         ExceptionMonitor.add(ex);
      }

   }// end buildTraces()

   /**
    * Reads the input file line by line, splits each line into tokens and sorts records by their
    * first token, compared without regard to case. A record is taken only when it has at least the
    * number of tokens its branch needs; other lines are ignored. Point, label, line and segment
    * records add one row each, while node and cell records expand into several rows along a
    * column. Any parse or I/O exception ends reading; the rows already added stay in place.
    */
   protected void loadInputData(IProgressMonitor monitor)
   {
      BufferedReader inputReader;
      String fileLine;
      ArrayList<String> lineTokens;
      int i;
      int lineId, segmentId, lineStart, lineEnd;
      int segStart, segEnd;
      int lineRow, segmentCol;
      float lineWidth, segWidth;
      int stepSize;
      int recordRow, recordCol, recordRow1, recordRow2;
      double recordX, recordY, recordX1, recordY1, recordX2, recordY2;
      double dX, dY, recordValue;
      int labelId, labelX, labelY, labelFlag;
      int pointId, pointX, pointY, pointFlag;
      float labelValue, pointValue;
      int gridRow, recordCount;
      // Starting at 999 and incrementing before use gives the first node and first cell id 1000;
      // the counters continue across every record in the file.
      int nodeId = 999, cellId = 999;
      String labelText;

      try
      {
         inputReader = new BufferedReader(new FileReader(inputFile));

         fileLine = inputReader.readLine();

         // Line and segment ids are set by separate header records and stamped onto every later
         // line or segment row; a row that comes before any header gets -9999.
         lineId = -9999;
         segmentId = -9999;

         while (fileLine != null)
         {
            // statusLabel is an inherited flag; once it is true the loop stops and the reader is
            // closed normally.
            if (statusLabel == true)
            {
               break;
            }

            // Branches are tested one after another with no else, so a line counts for every
            // branch whose keyword and token count it matches.
            lineTokens = Tools_Strings.tokenizer(fileLine);

            // A point record needs six tokens: id, two integer coordinates, a float value and a
            // flag, in that order.
            if (lineTokens.size() >= 6 && lineTokens.get(0).equalsIgnoreCase(strings[25]) == true)
            {
               pointId = Integer.parseInt(lineTokens.get(1));
               pointX = Integer.parseInt(lineTokens.get(2));
               pointY = Integer.parseInt(lineTokens.get(3));
               pointValue = Float.parseFloat(lineTokens.get(4));
               pointFlag = Integer.parseInt(lineTokens.get(5));

               recordRow = pointTable.row_increment();

               pointTable.putInt(recordRow, pointIdColumn, pointId);
               pointTable.putInt(recordRow, pointXColumn, pointX);
               pointTable.putInt(recordRow, pointYColumn, pointY);
               pointTable.putFloat(recordRow, pointValueColumn, pointValue);
               pointTable.putInt(recordRow, pointFlagColumn, pointFlag);
            }

            if (lineTokens.size() >= 7 && lineTokens.get(0).equalsIgnoreCase(strings[63]) == true)
            {
               labelId = Integer.parseInt(lineTokens.get(1));
               labelX = Integer.parseInt(lineTokens.get(2));
               labelY = Integer.parseInt(lineTokens.get(3));
               labelValue = Float.parseFloat(lineTokens.get(4));
               labelFlag = Integer.parseInt(lineTokens.get(5));
               labelText = lineTokens.get(6);

               recordRow = labelTable.row_increment();

               labelTable.putInt(recordRow, labelIdColumn, labelId);
               labelTable.putInt(recordRow, labelXColumn, labelX);
               labelTable.putInt(recordRow, labelYColumn, labelY);
               labelTable.putFloat(recordRow, labelValueColumn, labelValue);
               labelTable.putInt(recordRow, labelFlagColumn, labelFlag);
               labelTable.putString(recordRow, labelTextColumn, labelText);
            }

            // A header record only updates the current line id; it adds no row.
            if (lineTokens.size() >= 2 && lineTokens.get(0).equalsIgnoreCase(strings[29]) == true)
            {
               lineId = Integer.parseInt(lineTokens.get(1));
            }

            if (lineTokens.size() >= 5 && lineTokens.get(0).equalsIgnoreCase(strings[84]) == true)
            {
               lineStart = Integer.parseInt(lineTokens.get(1));
               lineEnd = Integer.parseInt(lineTokens.get(2));
               lineRow = Integer.parseInt(lineTokens.get(3));
               lineWidth = Float.parseFloat(lineTokens.get(4));

               recordRow = lineTable.row_increment();

               // lineId comes from the last line header seen, which is how buildTraces later joins
               // lines to segments with the same id.
               lineTable.putInt(recordRow, lineIdColumn, lineId);
               lineTable.putInt(recordRow, lineStartColumn, lineStart);
               lineTable.putInt(recordRow, lineEndColumn, lineEnd);
               lineTable.putInt(recordRow, lineRowColumn, lineRow);
               lineTable.putFloat(recordRow, lineWidthColumn, lineWidth);
            }

            if (lineTokens.size() >= 2 && lineTokens.get(0).equalsIgnoreCase(strings[49]) == true)
            {
               segmentId = Integer.parseInt(lineTokens.get(1));
            }

            if (lineTokens.size() >= 5 && lineTokens.get(0).equalsIgnoreCase(strings[71]) == true)
            {
               segStart = Integer.parseInt(lineTokens.get(1));
               segEnd = Integer.parseInt(lineTokens.get(2));
               segmentCol = Integer.parseInt(lineTokens.get(3));
               segWidth = Float.parseFloat(lineTokens.get(4));

               recordRow = segmentTable.row_increment();

               segmentTable.putInt(recordRow, segmentIdColumn, segmentId);
               segmentTable.putInt(recordRow, segmentStartColumn, segStart);
               segmentTable.putInt(recordRow, segmentEndColumn, segEnd);
               segmentTable.putInt(recordRow, segmentFlagColumn, segmentCol);
               segmentTable.putFloat(recordRow, segmentWidthColumn, segWidth);
            }

            // A cell record has ten tokens: column, first and last row, step, start X and Y, end X
            // and Y, and a value. It becomes one cell row per step from the first row onward, with
            // positions interpolated linearly along the rows.
            if (lineTokens.size() >= 10 && lineTokens.get(0).equalsIgnoreCase(strings[26]) == true)
            {
               recordCol = Integer.parseInt(lineTokens.get(1));
               recordRow1 = Integer.parseInt(lineTokens.get(2));
               recordRow2 = Integer.parseInt(lineTokens.get(3));
               recordValue = Float.parseFloat(lineTokens.get(4));
               // The step is token 4 rounded to an integer, with a floor of 1 so the division and
               // the loop stay valid when it rounds to 0.
               stepSize = Math.round((float) recordValue);
               stepSize = Math.max(stepSize, 1);
               recordX1 = Double.parseDouble(lineTokens.get(5));
               recordY1 = Double.parseDouble(lineTokens.get(6));
               recordX2 = Double.parseDouble(lineTokens.get(7));
               recordY2 = Double.parseDouble(lineTokens.get(8));
               // recordValue is reused here: it held the step and now holds the value written to
               // every row of this record.
               recordValue = Double.parseDouble(lineTokens.get(9));

               dX = dY = 0.0;

               // The slopes are per row unit and are left at 0 when the last row does not exceed
               // the first, so a single-row record sits at its start point.
               if (recordRow2 > recordRow1)
               {
                  dX = (recordX2 - recordX1) / (recordRow2 - recordRow1);
                  dY = (recordY2 - recordY1) / (recordRow2 - recordRow1);
               }

               // Integer division drops any partial step: rows 0 to 10 with step 5 give 3 rows (0,
               // 5, 10), while rows 0 to 7 with step 3 give 0, 3 and 6, never reaching 7. If the
               // last row is below the first, the count is 0 or less and no rows are added.
               recordCount = 1 + (recordRow2 - recordRow1) / stepSize;

               for (i = 0; i < recordCount; ++i)
               {
                  // Continues the shared cell id counter, so ids are unique across all cell
                  // records in the file.
                  cellId = 1 + cellId;

                  gridRow = recordRow1 + (i * stepSize);

                  // Example: rows 0 to 10, X from 100 to 200 gives dX = 10, so rows 0, 5 and 10
                  // get X values 100, 150 and 200.
                  recordX = recordX1 + dX * (gridRow - recordRow1);
                  recordY = recordY1 + dY * (gridRow - recordRow1);

                  recordRow = cellTable.row_increment();

                  try
                  {
                  cellTable.putInt(recordRow, cellIdColumn, cellId);
                  cellTable.putInt(recordRow, cellRowColumn, gridRow);
                  cellTable.putInt(recordRow, cellColColumn, recordCol);
                  cellTable.putInt(recordRow, cellFlagColumn, 1);
                  cellTable.putDouble(recordRow, cellXColumn, recordX);
                  cellTable.putDouble(recordRow, cellYColumn, recordY);
                  cellTable.putDouble(recordRow, cellValueColumn, recordValue);
                  }
                  catch (Exception _ex)
                  {
                     throw wrapException(_ex);
                  }
               }// end for (i ...)

            }

            // Node records use the same ten-token layout and expansion as cell records but fill
            // nodeTable and draw from the nodeId counter.
            if (lineTokens.size() >= 10 && lineTokens.get(0).equalsIgnoreCase(strings[11]) == true)
            {
               recordCol = Integer.parseInt(lineTokens.get(1));
               recordRow1 = Integer.parseInt(lineTokens.get(2));
               recordRow2 = Integer.parseInt(lineTokens.get(3));
               recordValue = Float.parseFloat(lineTokens.get(4));
               stepSize = Math.round((float) recordValue);
               stepSize = Math.max(stepSize, 1);
               recordX1 = Double.parseDouble(lineTokens.get(5));
               recordY1 = Double.parseDouble(lineTokens.get(6));
               recordX2 = Double.parseDouble(lineTokens.get(7));
               recordY2 = Double.parseDouble(lineTokens.get(8));
               recordValue = Double.parseDouble(lineTokens.get(9));

               dX = dY = 0.0;

               if (recordRow2 > recordRow1)
               {
                  dX = (recordX2 - recordX1) / (recordRow2 - recordRow1);
                  dY = (recordY2 - recordY1) / (recordRow2 - recordRow1);
               }

               recordCount = 1 + (recordRow2 - recordRow1) / stepSize;

               for (i = 0; i < recordCount; ++i)
               {
                  nodeId = 1 + nodeId;

                  gridRow = recordRow1 + (i * stepSize);

                  recordX = recordX1 + dX * (gridRow - recordRow1);
                  recordY = recordY1 + dY * (gridRow - recordRow1);

                  recordRow = nodeTable.row_increment();

                  try
                  {
                  nodeTable.putInt(recordRow, nodeIdColumn, nodeId);
                  nodeTable.putInt(recordRow, nodeRowColumn, gridRow);
                  nodeTable.putInt(recordRow, nodeColColumn, recordCol);
                  nodeTable.putInt(recordRow, nodeFlagColumn, 1);
                  nodeTable.putDouble(recordRow, nodeXColumn, recordX);
                  nodeTable.putDouble(recordRow, nodeYColumn, recordY);
                  nodeTable.putDouble(recordRow, nodeValueColumn, recordValue);
                  }
                  catch (Exception _ex)
                  {
                     throw wrapException(_ex);
                  }
               }// end for (i ...)

            }

            fileLine = inputReader.readLine();

         }// end while ()

         // Reached only when reading ends without an exception.
         inputReader.close();
      }
      catch (Exception ex)
      {
         // Logged and swallowed, so a malformed number ends the load early without any sign to
         // execute other than fewer rows.
         ExceptionMonitor.add(ex);
      }

   }// end loadInputData()
   /**
    * Filled once by the static initializer below; table names, column names, parameter keys and
    * messages in this class are read from it by index.
    */
   private static final String[] strings;
   /**
    * Returns its argument unchanged, so every throw wrapException(x) rethrows x itself.
    */
   static private Exception wrapException(Exception ex) { return ex; }

   // Decodes the class string table.
   static 
   {
      String[] array = new String[91];
      int counter = 0;
      String temp = "";
      
      int length = "".length();
      char   delim = '\t';
      
      // h1 marks where the next chunk starts and delim holds that chunk's length; the character
      // after each chunk supplies the following length.
      int       h1 = -1;
      decode: while (true)
      {
         int seed = 115;
         h1++;
         String t1 = temp.substring(h1, h1+delim);
         
         int factor1 = -1;
         while (true)
         {
            char[] blob1 = t1.toCharArray();
            int blob1_off = 0;
            int blob1_len = blob1.length;
            
            while (blob1_len > blob1_off)
            {
               char z1 = blob1[blob1_off];
               int v;
               
               // Each character is XORed with the seed combined with one of seven values chosen by
               // its position, so the pattern repeats every seven characters.
               switch(blob1_off % 7)
               {
                  case 0:    v = 102; break;
                  case 1:    v = 36; break;
                  case 2:    v = 63; break;
                  case 3:    v = 58; break;
                  case 4:    v = 28; break;
                  case 5:    v = 87; break;
                  default:   v = 117; break;
               }
               
               blob1[blob1_off] = (char) (z1 ^ (seed ^ v));
               blob1_off++;
            }// end while (blob1_len > blob1_off)
            
            String decoded = new String(blob1).intern();
            
            // factor1 is -1 on the first pass and 0 afterwards, so only the second source string
            // finishes by storing the array into strings.
            switch (factor1)
            {
               case 0:
                  array[counter++] = decoded;
                  h1 = h1 + delim;
                  
                  if (h1 < length)
                  {
                     delim = temp.charAt(h1);
                     break;
                  }
                  
                  strings = array;
                  break decode;
               default:
                  array[counter++] = decoded;
                  h1 = h1 + delim;
                  
                  if (h1 < length)
                  {
                     delim = temp.charAt(h1);
                     continue decode;
                  }
                  
                  // The first source is exhausted, so the loop moves on to a second source with
                  // its own starting length and seed.
                  temp = "";
                  length = "".length();
                  delim = '\u0018';
                  h1 = -1;
                  break;
            }// end switch (factor1)
            
            // Chunks after the switch from the first source are decoded with a different seed.
            seed = 79;
            h1++;
            t1 = temp.substring(h1, h1+delim);
            factor1 = 0;
            
         }// end while (true)
         
      }// end while (true)
   }


}//end class TraceImport
