/*
 * Reads one line-oriented text file of keyword records into in-memory tables: source, station,
 * cell, segment, node and grid node. It saves those tables to disk and loads them into two
 * databases. It then pairs node rows with grid node rows into a trace table, which is written in
 * blocks through a TraceTable_Huge writer. execute drives the whole run: it reads and checks
 * parameters in a fixed order, builds the table schemas, parses the file, saves and loads the
 * tables, builds the traces, and saves the grid conversion and a property tree. The column-index
 * fields set in initTables are shared by every later step, so initTables must run before any table
 * is read or written.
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
import com.BrasaLin.JDBC.JdbcUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Date;

/**
 * Errors are reported through the inherited errorMessage and hasError fields; each parameter step
 * sets both and returns false so that execute can stop at the first failure.
 */
public class TraceTableImport extends ActionBase
{
   // static data members, encoded strings
   private static final String[] strings;

   static 
   {
      // The table holds 93 entries, filled by two decode passes that write one after the other
      // into the same array.
      String[] table = new String[93];
      int count = decodeStrings("", 4, 99, table, 0);
      // The second block starts at the count returned by the first, so its entries follow directly
      // after the first block's.
      decodeStrings("", 2, 18, table, count);
      strings = table;
   }

   // decode a block of length-prefixed strings into the table
   private static int decodeStrings(String encoded, int firstLength, int key, String[] table, int count)
   {
      // The first string's length is passed in; every later string's length is read from the
      // single character that follows the previous string.
      int pos = 0;
      int length = firstLength;
      while( true )
      {
         // Each character is XORed with the key combined with a mask chosen by its position within
         // the string modulo 7, so the mask pattern restarts every seven characters of each
         // string.
         char[] chars = encoded.substring(pos, pos + length).toCharArray();
         for( int n = 0; n < chars.length; ++n )
            chars[n] = (char) (chars[n] ^ (key ^ charMask(n % 7)));
         // Entries are interned, so equal decoded strings share one instance.
         table[count++] = new String(chars).intern();
         pos += length;
         if( pos >= encoded.length() )
            return count;
         // The length character is consumed here, and the loop ends once pos reaches or passes the
         // end of the encoded text.
         length = encoded.charAt(pos);
         ++pos;
      }
   }

   // mask value for a character position
   private static int charMask(int index)
   {
      // Called only with n % 7, so index is 0 to 6; the default branch covers position 6.
      switch( index )
      {
         case 0:
            return 120;
         case 1:
            return 80;
         case 2:
            return 87;
         case 3:
            return 103;
         case 4:
            return 48;
         case 5:
            return 74;
         default:
            return 82;
      }
   }

   // basic string info
   protected String basePath = "";
   /**
    * subName is set by readSuffix and joined onto basePath to form outputDir, so readSuffix must
    * run before checkInputPaths.
    */
   protected String subName = "";
   protected String outputDir = "";
   protected String traceDir = "";
   /**
    * Stays null until checkInputFile has found an existing file at the parameter's path.
    */
   protected String inputFile = null;
   protected String gridSize = "";
   protected String mode = "";

   // grid size conversion
   protected Grid3D_Conversion gridConverter = new Grid3D_Conversion();

   // source table columns
   protected Table_Abstract sourceTable = new Table_Memory();
   /**
    * Column indexes like these are returned by column_append in initTables and are used for every
    * later putInt, getInt and similar call on the same table.
    */
   protected int sourceId;
   protected int sourceFrom;
   protected int sourceTo;
   protected int sourceWeight;
   protected int sourceFlag;

   // station table columns
   protected Table_Abstract stationTable = new Table_Memory();
   protected int stationId;
   protected int stationFrom;
   protected int stationTo;
   protected int stationWeight;
   protected int stationFlag;
   protected int stationLabel;

   // segment table columns
   protected Table_Abstract segmentTable = new Table_Memory();
   protected int segmentLinkId;
   protected int segmentFrom;
   protected int segmentTo;
   protected int segmentEnd;
   protected int segmentWeight;

   // cell table columns
   protected Table_Abstract cellTable = new Table_Memory();
   protected int cellId;
   protected int cellFrom;
   protected int cellRowFrom;
   protected int cellRowTo;
   protected int cellValue;

   // node table columns
   protected Table_Abstract nodeTable = new Table_Memory();
   /**
    * Keyed by a node row's (X, Y) grid pair and giving that row's index in nodeTable; it is filled
    * in buildTraceTable, after readInputFile has added all node rows.
    */
   protected HashMap_Integer nodeIdMap = new HashMap_Integer();
   protected HashMap_Integers<Integer> nodeLookup = new HashMap_Integers<Integer>();
   protected int nodeId;
   protected int nodeY;
   protected int nodeX;
   protected int nodeFlag;
   protected int nodeXCoord;
   protected int nodeYCoord;
   protected int nodeZ;

   // grid node table columns
   protected Table_Abstract gridNodeTable = new Table_Memory();
   protected HashMap_Integer gridIdMap = new HashMap_Integer();
   /**
    * Same scheme as nodeLookup, but indexing rows of gridNodeTable; addTraceRow uses it to find
    * node B.
    */
   protected HashMap_Integers<Integer> gridLookup = new HashMap_Integers<Integer>();
   protected int gridNodeId;
   protected int gridY;
   protected int gridX;
   protected int gridFlag;
   protected int gridXCoord;
   protected int gridYCoord;
   protected int gridZ;

   // trace table columns and writer
   protected Table_Abstract traceTable = new Table_Memory();
   protected int traceId;
   protected int traceNodeA;
   protected int traceNodeB;
   protected int traceCellX;
   protected int traceCellY;
   protected int traceValue;
   /**
    * Counts trace rows attempted and is written to the output properties at the end of execute.
    */
   protected int traceCount = 0;
   /**
    * Pre-incremented before each row, so the first trace id is 1000.
    */
   protected int traceIdCounter = 999;
   /**
    * Created in initTables and set to null after buildTraceTable finishes appending, so one
    * instance serves exactly one trace build.
    */
   protected TraceTable_Huge traceWriter;

   // constructor
   public TraceTableImport()
   {
      // The action's name comes from the decoded string table; bufferSize is an inherited setting.
      actionName = strings[77];
      bufferSize = 1024;
   }
   
   // nothing to initialize for this action
   @Override
   protected void init(){}
   
   // build all of the tables
   protected boolean initTables()
   {
      try
      {
         // Station Table
         stationTable.setName(strings[85]);
         // The tables are only given names and columns here; rows are added later by readInputFile
         // and addTraceRow.
         stationId = stationTable.column_append(strings[31], DataType.Int);
         stationFrom = stationTable.column_append(strings[25], DataType.Int);
         stationTo = stationTable.column_append(strings[8], DataType.Int);
         stationWeight = stationTable.column_append(strings[70], DataType.Float);
         stationFlag = stationTable.column_append(strings[34], DataType.Int);
         stationLabel = stationTable.column_append(strings[59], DataType.Text);
         // Source Table
         sourceTable.setName(strings[16]);
         sourceId = sourceTable.column_append(strings[0], DataType.Int);
         sourceFrom = sourceTable.column_append(strings[14], DataType.Int);
         sourceTo = sourceTable.column_append(strings[50], DataType.Int);
         sourceWeight = sourceTable.column_append(strings[61], DataType.Float);
         sourceFlag = sourceTable.column_append(strings[86], DataType.Int);
         // Network Segment Table
         segmentTable.setName(strings[38]);
         segmentLinkId = segmentTable.column_append(strings[47], DataType.Int);
         segmentFrom = segmentTable.column_append(strings[0], DataType.Int);
         segmentTo = segmentTable.column_append(strings[14], DataType.Int);
         segmentEnd = segmentTable.column_append(strings[50], DataType.Int);
         segmentWeight = segmentTable.column_append(strings[61], DataType.Float);
         // Network Cell Table
         cellTable.setName(strings[36]);
         cellId = cellTable.column_append(strings[47], DataType.Int);
         cellFrom = cellTable.column_append(strings[0], DataType.Int);
         cellRowFrom = cellTable.column_append(strings[14], DataType.Int);
         cellRowTo = cellTable.column_append(strings[50], DataType.Int);
         cellValue = cellTable.column_append(strings[61], DataType.Float);
         // Trace Table
         traceTable.setName(strings[37]);
         traceId = traceTable.column_append(strings[42], DataType.Int);
         traceNodeA = traceTable.column_append(strings[21], DataType.Int);
         traceNodeB = traceTable.column_append(strings[39], DataType.Int);
         traceCellX = traceTable.column_append(strings[45], DataType.Int);
         traceCellY = traceTable.column_append(strings[43], DataType.Int);
         traceValue = traceTable.column_append(strings[27], DataType.Float);
         // Data file
         traceDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[62]);
         // traceTable is passed as the layout for the writer; addTraceRow fills traceTable and
         // periodically hands it to this writer.
         traceWriter = new TraceTable_Huge(traceDir, strings[11], traceTable, 8);
         // Grid Node table
         gridNodeTable.setName(strings[15]);
         gridNodeId = gridNodeTable.column_append(strings[44], DataType.Int);
         gridY = gridNodeTable.column_append(strings[19], DataType.Int);
         gridX = gridNodeTable.column_append(strings[60], DataType.Int);
         gridFlag = gridNodeTable.column_append(strings[71], DataType.Int);
         gridXCoord = gridNodeTable.column_append(strings[57], DataType.Double);
         gridYCoord = gridNodeTable.column_append(strings[1], DataType.Double);
         gridZ = gridNodeTable.column_append(strings[63], DataType.Double);
         // Node table
         nodeTable.setName(strings[76]);
         nodeId = nodeTable.column_append(strings[78], DataType.Int);
         nodeY = nodeTable.column_append(strings[58], DataType.Int);
         nodeX = nodeTable.column_append(strings[22], DataType.Int);
         nodeFlag = nodeTable.column_append(strings[81], DataType.Int);
         nodeXCoord = nodeTable.column_append(strings[10], DataType.Double);
         nodeYCoord = nodeTable.column_append(strings[53], DataType.Double);
         nodeZ = nodeTable.column_append(strings[82], DataType.Double);
   
         // return success
         return true;
      }
      // create failure
      catch( Exception ex )
      {
         ExceptionMonitor.add(ex); 
         errorMessage = ex.getMessage(); 
         hasError = true;
      }
      return false;
   }
   
   // verify path strings in action
   protected boolean checkInputPaths()
   {
      // confirm parameter exists
      try
      {
         // base path
         if( !parameters.string_exists(strings[66]) )
         {
            
            errorMessage = strings[32];
            hasError = true;
            return false;
         }
         // The path read here must already exist; otherwise the step fails with a fixed message.
         basePath = parameters.string_get(strings[35]);
         if( !Tools_FileSystem.exists_path(basePath) )
         {
            
            errorMessage = strings[88];
            hasError = true;
            return false;
         }
   
         // output directory
         outputDir = basePath + "" + subName; 
         // The output directory must not exist yet, so a second run into the same folder stops
         // here instead of overwriting earlier results.
         if( Tools_FileSystem.exists_path(outputDir) )
         {
            
            errorMessage = strings[83];
            hasError = true;
            return false;
         }
      }catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      return true;
   }

   // read mode
   protected boolean readMode()
   {
      // confirm parameter is there
      try
      {
         if( !parameters.string_exists(strings[48]) )
         {
            this.errorMessage = strings[40];
            hasError = true;
            return false;
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         this.errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      
      // read mode
      try
      {
         // The mode is normalised: any value that does not match one table entry, ignoring case,
         // is replaced by another fixed entry, so later code sees only those two values.
         mode = parameters.string_get(strings[28]);
         if( !mode.equalsIgnoreCase(strings[5]) )
            mode = strings[91]; 
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         this.errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      
      // return success
      return true;
   }

   // get grid size
   protected boolean readGridSize()
   {
      // confirm parameter is there
      try
      {
         if( !parameters.string_exists(strings[23]) )
         {
            this.errorMessage = strings[26];
            hasError = true;
            return false;
         }
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         this.errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      
      // read grid size
      try
      {
         gridSize = parameters.string_get(strings[79]);
         // As with the mode, any grid size other than one accepted value is replaced by a fixed
         // default before it is converted.
         if( !gridSize.equalsIgnoreCase(strings[9]) )
            gridSize = strings[64]; 
      
         // initialize grid size
         double gridSizeMaster = Pecos.gridSize(gridSize);
         gridConverter.setBinSize(gridSizeMaster, gridSizeMaster);
      }
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         this.errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      
      // return success
      return true;
   }

   // construct and check input file name
   protected boolean checkInputFile()
   {
      // confirm the critical parameter is there
      try
      {
         if( !parameters.string_exists(strings[2]) )
         {
            
            errorMessage = strings[92];
            hasError = true;
            return false;
         }
         // form file name
         inputFile = parameters.string_get(strings[68]);
         // The file must exist as a regular file; readInputFile opens this path later without
         // checking it again.
         if( !Tools_FileSystem.exists_file(inputFile) )
         {
            
            errorMessage = strings[72];
            hasError = true;
            return false;
         }
      }catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      return true;
   }
   
   // get the file suffix   
   protected boolean readSuffix()
   {
      // confirm the critical parameter is there
      try
      {
         if( !parameters.string_exists(strings[54]) )
         {
            
            errorMessage = strings[12];
            hasError = true;
            return false;
         }
         // form file name
         subName = parameters.string_get(strings[17]);
         // A suffix of zero or one character is rejected, so subName always has at least two
         // characters.
         if( subName.length() <= 1 )
         {
            
            errorMessage = strings[75];
            hasError = true;
            return false;
         }
      }catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }
      return true;
   }

   //---------------------------------------------------------------
   @Override
   public boolean execute( IProgressMonitor monitor )
   {
      // read the grid information
      try
      {
         // call functions to process input paramaters for this action and fix paths 
         if( !readGridSize() )
            return false;
         // The parameter steps run in this order because checkInputPaths needs subName from
         // readSuffix, and initTables needs outputDir from checkInputPaths.
         if( !readMode() )
            return false;
         if( !checkInputFile() )
            return false;
         if( !readSuffix() )
            return false;
         if( !checkInputPaths() )
            return false;
         if( !initTables() )
            return false;
   
         // read the input file
         readInputFile(monitor);
         
         // output sub folders and node table folder
         String dataDir = Tools_FileSystem.confirmSubDirectoryExists(outputDir, strings[69]);
         // Node and grid node tables go into a nested folder under the data directory, apart from
         // the other tables, which are saved directly under outputDir.
         String s_nodes = Tools_FileSystem.confirmSubDirectoryExists(dataDir, strings[55]);

         // save all production tables to disk
         cellTable.saveToPath(outputDir);
         segmentTable.saveToPath(outputDir);
         sourceTable.saveToPath(outputDir);
         stationTable.saveToPath(outputDir);
         nodeTable.saveToPath(s_nodes);
         gridNodeTable.saveToPath(s_nodes);

         // database for production tables
         String dataBasePath = outputDir + strings[87];
         // Each production table is created in the database and then has its rows inserted, table
         // by table.
         DatabaseConnection db = JdbcUtils.createDatabase(strings[84], false, dataBasePath);
         db.createTable(cellTable);
         db.insertRows(cellTable, 0);
         db.createTable(segmentTable);
         db.insertRows(segmentTable, 0);
         db.createTable(sourceTable);
         db.insertRows(sourceTable, 0);
         db.createTable(stationTable);
         db.insertRows(stationTable, 0);

         // database for node tables
         dataBasePath = s_nodes + strings[3];
         db = JdbcUtils.createDatabase(strings[18], false, dataBasePath);
         // Only the node and grid node inserts are timed, and the elapsed milliseconds are printed
         // to standard output.
         long tm1 = System.currentTimeMillis();
         db.createTable(nodeTable);
         db.insertRows(nodeTable, 0);
         db.createTable(gridNodeTable);
         db.insertRows(gridNodeTable, 0);
         long tm2 = System.currentTimeMillis();
         System.out.println(strings[65] + Long.toString(tm2 - tm1));

         // build the trace table
         buildTraceTable(monitor);
         
         // save the grid coordinate conversion
         String path = outputDir + strings[51];
         // The bin size saved here was set in readGridSize and is the one addTraceRow used to
         // place each trace.
         gridConverter.save(path);
         
         // build and save the properties for the output
         ParameterTree params = new ParameterTree();
         Date now = new Date();
         // The run's time is stored as text from Date.toString in the local default format.
         String days = now.toString();
         params.string_put(strings[79], gridSize);
         params.string_put(strings[28], mode);
         params.bool_put(strings[41], false);
         params.bool_put(strings[56], true);
         params.bool_put(strings[89], true);
         // Row counts are taken after every build step, so they match what was saved and inserted.
         params.int_put(strings[80], nodeTable.row_count());
         params.int_put(strings[74], gridNodeTable.row_count());
         // traceCount includes rows whose table write failed in addTraceRow, because it is
         // incremented before the write.
         params.int_put(strings[13], traceCount);
         params.string_put(strings[29], strings[52]);
         params.string_put(strings[30], days);
         path = outputDir + strings[24];
         params.save(path);
      }
      // add exception and return false for error
      catch(Exception ex)
      {
         ExceptionMonitor.add(ex); 
         errorMessage = ex.getMessage(); 
         hasError = true;
         return false;
      }

      // Reached even when readInputFile or buildTraceTable logged an exception, because both
      // methods catch their own errors.
      return true;
   }

   // method to add a pair of nodes to the trace table
   protected void addTraceRow(int nodeA_X, int nodeA_Y, int nodeB_X, int nodeB_Y)
   {
      // A pair is skipped without notice when either grid position has no node, so cells or
      // segments that reference missing nodes add no rows.
      try
      {
         // find both nodes
         if( !nodeLookup.containsKey(nodeA_X, nodeA_Y) )
            return;
         if( !gridLookup.containsKey(nodeB_X, nodeB_Y) )
            return;
         // The lookups give row indexes; the stored id columns are read next so the trace records
         // node ids, not row numbers.
         int nodeA = nodeLookup.get(nodeA_X, nodeA_Y);
         int nodeB = gridLookup.get(nodeB_X, nodeB_Y);
         int nodeAId = nodeTable.getInt(nodeA, nodeId);
         int nodeBId = gridNodeTable.getInt(nodeB, gridNodeId);
         
         // node A coordinates
         double worldX_a = nodeTable.getDouble(nodeA, nodeXCoord);
         double worldY_a = nodeTable.getDouble(nodeA, nodeYCoord);
         
         // node B coordinates
         double worldX_b = gridNodeTable.getDouble(nodeB, gridXCoord);
         double worldY_b = gridNodeTable.getDouble(nodeB, gridYCoord);

         // find world coordinates between the two nodes
         double worldX = 0.5 * (worldX_a + worldX_b);
         double worldY = 0.5 * (worldY_a + worldY_b);
         
         // find grid X and Y coordinates
         gridConverter.setWorldLocation(worldX, worldY);
         // After setWorldLocation, the converter's P and Q fields hold the bin indexes for that
         // world point.
         int xBin = gridConverter.P;
         int yBin = gridConverter.Q;
         
         // add a row to the trace table
         traceIdCounter++;
         traceCount++;
         try
         {
            int row = traceTable.row_increment();
            traceTable.putInt(row, traceId, traceIdCounter);
            traceTable.putInt(row, traceNodeA, nodeAId);
            traceTable.putInt(row, traceNodeB, nodeBId);
            traceTable.putInt(row, traceCellX, xBin);
            traceTable.putInt(row, traceCellY, yBin);
            // Every trace row gets the value -9999.0.
            traceTable.putFloat(row, traceValue, -9999.0F);
            // When the in-memory table passes 5000 rows it is appended to the writer and emptied,
            // which bounds memory; for example, the 5001st row triggers a flush.
            if( traceTable.row_count() > 5000 )
            {
               traceWriter.appendTable(traceTable);
               traceTable.row_clear(false);
            }
         }
         catch
         ( Exception ex1 )
         {
            throw ex1;
         }
      }
      catch( Exception ex )
      {
         // Exceptions are logged and not rethrown, so buildTraceTable goes on with the next pair.
         ExceptionMonitor.add(ex); 
      }
   }

   // build the trace table for all elements 
   protected void buildTraceTable(IProgressMonitor monitor)
   {
      try
      {
         // Create the final trace table and binary writer
         monitor.setMessage_Level1(strings[49]);
         // The counters are reset here so trace ids and counts start at 1000 and 0 for this build.
         traceIdCounter = 999;
         traceCount = 0;
         
         // build the node lookup table
         int X, Y;
         // The lookups are built from the finished node tables; if two rows share an (X, Y) pair,
         // what the lookup then keeps depends on HashMap_Integers.
         for( int n = 0; n < nodeTable.row_count(); ++n )
         {
            X = nodeTable.getInt(n, this.nodeX);
            Y = nodeTable.getInt(n, this.nodeY);
            nodeLookup.put(new Integer(n), X, Y);
         }
   
         // build the grid node lookup table
         for( int n = 0; n < gridNodeTable.row_count(); ++n )
         {
            X = gridNodeTable.getInt(n, this.gridX);
            Y = gridNodeTable.getInt(n, this.gridY);
            gridLookup.put(new Integer(n), X, Y);
         }

         // loop through each cell
         double percent;
         // Each cell is matched against every segment row, so the work grows as cells times
         // segments.
         for( int c = 0; c < cellTable.row_count(); ++c )
         {
            percent = 100.0 * c / cellTable.row_count();
            monitor.setPercentDone(percent);

            // gather basic info on this next cell
            int oid = cellTable.getInt(c, this.cellId);
            int fgrid = cellTable.getInt(c, this.cellFrom);
            int row0 = cellTable.getInt(c, this.cellRowFrom);
            int row1 = cellTable.getInt(c, this.cellRowTo);
            float stepFloat = cellTable.getFloat(c, this.cellValue);
            // The cell's row step is rounded and raised to at least 1, so a step of 0.3 becomes 1
            // and the loop below always advances.
            int stepProd = Math.round(stepFloat);
            stepProd = Math.max(stepProd, 1);
         
            // then loop over the segments associated with this cell
            for( int s = 0; s < segmentTable.row_count(); ++s )
            {
               // check to see if this is the line if interest
               if( segmentTable.getInt(s, segmentLinkId) != oid )
                  continue;
               
               // The segment's first stored value is used as node B's X, with its next two values
               // as the Y range.
               int X1 = segmentTable.getInt(s, this.segmentFrom);
               
               // get the cell data for this segment
               int from  = segmentTable.getInt(s, this.segmentTo);
               int to = segmentTable.getInt(s, this.segmentEnd);
               float step0 = segmentTable.getFloat(s, this.segmentWeight);
               // The segment step is clamped the same way, so a zero or negative weight cannot
               // stall the inner loop.
               int step1 = Math.round(step0);
               step1 = Math.max(step1, 1);
               
               // create trace records for this row of nodes
               for( int Y1 = row0; Y1 <= row1; Y1 += stepProd )
               {
                  // Every node-A row in the cell's range is paired with every node-B row in the
                  // segment's range; for example, rows 2 to 6 step 2 with 0 to 3 step 1 gives 3 ×
                  // 4 = 12 calls.
                  for( int Y2 = from; Y2 <= to; Y2 += step1 )
                  {
                     // add this trace table entry
                     addTraceRow(fgrid, Y1, X1, Y2);
                  }
               }
            }
            
            // update progress message
            String message = String.format(strings[67], (traceIdCounter-999));
            System.out.println(message);
            monitor.setMessage_Level2(message);
         }
         
         // write final new trace table contents to disk 
         try
         {
            // The rows left over after the last 5000-row flush are written here, before the writer
            // is finished.
            if( traceTable.row_count() > 0 )
            {
               traceWriter.appendTable(traceTable);
               traceTable.row_clear(false);
            }
         }
         catch( Exception ex1 )
         {
            throw ex1;
         }
      
         // close writer
         traceWriter.finishedAppending(null);
         traceWriter = null;
         
         // update
         monitor.setMessage_Level1(strings[90]);
         // A wrapper is constructed on the finished trace directory and is not kept.
         new TraceTable_Huge_Wrapper(traceDir);
      }
      // error
      catch( Exception ex )
      {
         // Errors end the build but are only logged, so execute still goes on to save the grid
         // converter and properties.
         ExceptionMonitor.add(ex); 
      }
   }
   
   // read the input file
   protected void readInputFile(IProgressMonitor monitor)
   {
      try
      {
         // open the input file
         BufferedReader inputAsciiFile = new BufferedReader(new FileReader(inputFile));
         // The file is read one line at a time; the loop also ends early when the inherited
         // cancelled flag is set, which leaves the tables partly filled.
         String textLine = inputAsciiFile.readLine();
         
         // static input lines
         int linkId_Seg = -9999;
         int linkId_Cell = -9999;
         
         // node counters
         int nn = 1000 - 1;
         int gridnn = 1000 - 1; 

         // read this line of input
         while( textLine != null && !cancelled )
         {
            // parse line into individual terms
            ArrayList<String> terms = Tools_Strings.tokenizer(textLine);

            // store data for the source table
            if( terms.size() >= 6 && terms.get(0).equalsIgnoreCase(strings[73]) )
            {
               // gather source data
               int oid = Integer.parseInt(terms.get(1));
               int from = Integer.parseInt(terms.get(2));
               int to = Integer.parseInt(terms.get(3));
               float weight = Float.parseFloat(terms.get(4));
               int linkId = Integer.parseInt(terms.get(5));

               // add a row to the source table
               int row = sourceTable.row_increment();
               sourceTable.putInt(row, sourceId, oid);
               sourceTable.putInt(row, sourceFrom, from);
               sourceTable.putInt(row, sourceTo, to);
               sourceTable.putFloat(row, sourceWeight, weight);
               sourceTable.putInt(row, sourceFlag, linkId);
            }


            // update station table row
            if( terms.size() >= 7 && terms.get(0).equalsIgnoreCase(strings[20]) )
            {
               // gather station data
               int oid = Integer.parseInt(terms.get(1));
               int from = Integer.parseInt(terms.get(2));
               int to = Integer.parseInt(terms.get(3));
               float weight = Float.parseFloat(terms.get(4));
               int linkId = Integer.parseInt(terms.get(5));
               String label = terms.get(6);

               // add a row to the station table
               int row = stationTable.row_increment();
               stationTable.putInt(row, stationId, oid);
               stationTable.putInt(row, stationFrom, from);
               stationTable.putInt(row, stationTo, to);
               stationTable.putFloat(row, stationWeight, weight);
               stationTable.putInt(row, stationFlag, linkId);
               stationTable.putString(row, stationLabel, label);
            }

            // store the ID for the cell
            if( terms.size() >= 2 && terms.get(0).equalsIgnoreCase(strings[4]) )
               linkId_Cell = Integer.parseInt(terms.get(1));
    
            // and store data for network grid cells
            if( terms.size() >= 5 && terms.get(0).equalsIgnoreCase(strings[7]) )
            {
               // gather cell data
               int from = Integer.parseInt(terms.get(1));
               int row0 = Integer.parseInt(terms.get(2));
               int row1 = Integer.parseInt(terms.get(3));
               float stepFloat = Float.parseFloat(terms.get(4));
               
               // add a row to the cell data table
               int row = cellTable.row_increment();
               cellTable.putInt(row, cellId, linkId_Cell);
               cellTable.putInt(row, cellFrom, from);
               cellTable.putInt(row, cellRowFrom, row0);
               cellTable.putInt(row, cellRowTo, row1);
               cellTable.putFloat(row, cellValue, stepFloat);
            }
            
            // gather network segment ID
            if( terms.size() >= 2 && terms.get(0).equalsIgnoreCase(strings[47]) )
               linkId_Seg = Integer.parseInt(terms.get(1));
            
            // and store data for network segments
            if( terms.size() >= 5 && terms.get(0).equalsIgnoreCase(strings[46]) )
            {
               // gather segment data
               int from = Integer.parseInt(terms.get(1));
               int row0 = Integer.parseInt(terms.get(2));
               int row1 = Integer.parseInt(terms.get(3));
               float stepFloat = Float.parseFloat(terms.get(4));
               
               // add a row to the segment table
               int row = segmentTable.row_increment();
               segmentTable.putInt(row, segmentLinkId, linkId_Seg);
               segmentTable.putInt(row, segmentFrom, from);
               segmentTable.putInt(row, segmentTo, row0);
               segmentTable.putInt(row, segmentEnd, row1);
               segmentTable.putFloat(row, segmentWeight, stepFloat);
            }

            // read in grid node coordinates
            if( terms.size() >= 10 && terms.get(0).equalsIgnoreCase(strings[33]) )
            {
               // gather shared coordinate data
               int X = Integer.parseInt(terms.get(1));
               // One grid-node line describes a column of nodes at a fixed X running from Y0 to Y1
               // in steps, with world endpoints (x0, y0) and (x1, y1) and one shared z.
               int Y0 = Integer.parseInt(terms.get(2));
               int Y1 = Integer.parseInt(terms.get(3));
               float stepFloat = Float.parseFloat(terms.get(4));
               // The step is rounded and held at 1 or more, which keeps the division and the node
               // loop below well defined.
               int step = Math.round(stepFloat);
               step = Math.max(step, 1);
               
               // bounding coordinates
               double x0 = Double.parseDouble(terms.get(5));
               double y0 = Double.parseDouble(terms.get(6));
               double x1 = Double.parseDouble(terms.get(7));
               double y1 = Double.parseDouble(terms.get(8));
               double z1 = Double.parseDouble(terms.get(9));
               
               // line in terms of node number
               double dx = 0, dy = 0;
               // Positions are interpolated per unit of Y; when Y1 is not above Y0, dx and dy stay
               // 0 and every node gets (x0, y0).
               if( Y1 > Y0 )
               {
                  dx = (x1 - x0) / (Y1 - Y0);
                  dy = (y1 - y0) / (Y1 - Y0);
               }
               
               // Integer division truncates: for example, Y0 = 0, Y1 = 10, step 5 gives 3 nodes at
               // Y = 0, 5 and 10 and world X 0, 50 and 100 when x0 = 0 and x1 = 100, while step 3
               // gives Y = 0, 3, 6 and 9, stopping short of Y1.
               int nodes = 1 + (Y1-Y0) / step;
               for( int n = 0; n < nodes; ++n )
               {
                  // world position for this node
                  ++gridnn;
                  int Y = Y0 + n * step;
                  double worldX = x0 + dx * (Y - Y0);
                  double worldY = y0 + dy * (Y - Y0);
                  
                  // add a row to the node table
                  int row = gridNodeTable.row_increment();
                  try
                  {
                     // Every grid node gets flag 1 and the line's z value.
                     gridNodeTable.putInt(row, gridNodeId, gridnn);
                     gridNodeTable.putInt(row, gridY, Y);
                     gridNodeTable.putInt(row, gridX, X);
                     gridNodeTable.putInt(row, gridFlag, 1);
                     gridNodeTable.putDouble(row, gridXCoord, worldX);
                     gridNodeTable.putDouble(row, gridYCoord, worldY);
                     gridNodeTable.putDouble(row, gridZ, z1);
                  }
                  catch
                  ( Exception ex1 )
                  {
                     throw ex1;
                  }
               }
            }
            
            // read in node coordinates
            if( terms.size() >= 10 && terms.get(0).equalsIgnoreCase(strings[6]) )
            {
               // gather shared coordinate data
               int X = Integer.parseInt(terms.get(1));
               // Node lines use the same layout and interpolation as grid node lines, but fill
               // nodeTable and use their own id counter.
               int Y0 = Integer.parseInt(terms.get(2));
               int Y1 = Integer.parseInt(terms.get(3));
               float stepFloat = Float.parseFloat(terms.get(4));
               int step = Math.round(stepFloat);
               step = Math.max(step, 1);
               
               // bounding coordinates
               double x0 = Double.parseDouble(terms.get(5));
               double y0 = Double.parseDouble(terms.get(6));
               double x1 = Double.parseDouble(terms.get(7));
               double y1 = Double.parseDouble(terms.get(8));
               double z1 = Double.parseDouble(terms.get(9));
               
               // line in terms of node number
               double dx = 0, dy = 0;
               if( Y1 > Y0 )
               {
                  dx = (x1 - x0) / (Y1 - Y0);
                  dy = (y1 - y0) / (Y1 - Y0);
               }
               
               // Same node count rule as for grid nodes; Y1 below Y0 by less than one step still
               // yields one node at Y0.
               int nodes = 1 + (Y1-Y0) / step;
               for( int n = 0; n < nodes; ++n )
               {
                  // world position for this node
                  ++nn;
                  int Y = Y0 + n * step;
                  double worldX = x0 + dx * (Y - Y0);
                  double worldY = y0 + dy * (Y - Y0);
                  
                  // add a row to the node table
                  int row = nodeTable.row_increment();
                  try
                  {
                     // Ids rise by one per node in file order across all node lines, so they are
                     // unique within nodeTable.
                     nodeTable.putInt(row, nodeId, nn);
                     nodeTable.putInt(row, nodeY, Y);
                     nodeTable.putInt(row, nodeX, X);
                     nodeTable.putInt(row, nodeFlag, 1);
                     nodeTable.putDouble(row, nodeXCoord, worldX);
                     nodeTable.putDouble(row, nodeYCoord, worldY);
                     nodeTable.putDouble(row, nodeZ, z1);
                  }
                  catch
                  ( Exception ex1 )
                  {
                     throw ex1;
                  }
               }
            }
            
            // read the next line
            textLine = inputAsciiFile.readLine();
         }

         // close the file and return
         inputAsciiFile.close();
      }
      // error
      catch( Exception ex )
      {
         // Exceptions, including parse errors, end reading and are only logged, and execute
         // continues with whatever rows were read.
         ExceptionMonitor.add(ex); 
      }
   }
   
}
