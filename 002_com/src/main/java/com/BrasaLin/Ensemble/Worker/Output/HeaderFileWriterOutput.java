/*
 * Writes one header value per trace of an incoming ensemble to a text file, one line per trace,
 * and passes the ensemble through as the worker's single output. The header key comes from the
 * worker's parameters, and the target directory comes from SettingsComponent.values. The
 * PrintWriter and the directory it was opened for are kept in fields between calls. The file is
 * deleted and reopened only when the configured directory changes, so successive ensembles with an
 * unchanged directory add lines to the same writer.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Refraction.RefractionSession;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;

import javax.swing.JComponent;

public class HeaderFileWriterOutput
   extends EnsembleWorker_Base
{
   /**
    * Last ensemble handed to work; output(0) returns it and outputValid(0) stays false until work
    * has stored one.
    */
   protected Ensemble ensemble = null;
   /**
    * Directory the current writer was opened for; starting empty means the first call with a
    * non-empty setting opens a file.
    */
   protected String directory = "";
   protected String filePath = "";
   /**
    * Stays open across calls and is closed only when the directory setting changes.
    */
   protected PrintWriter writer;
   /**
    * Static, so one value is shared by every instance; set to 0 in the static initializer and read
    * once at the start of each work call.
    */
   private static int state;
   /**
    * Decoded strings used by fixed index for the worker's name, category, description, id, output
    * names and parameter and setting keys.
    */
   private static final String[] strCode;

   static
   {
      // Decodes the worker's string table.
      String[] table = new String[12];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      // The first chunk has a fixed length; each later chunk's length is read from the character
      // that follows the previous chunk.
      char chunkLength = '\b';
      int position = -1;
      setState( 0 );
      decode:
      while ( true )
      {
         // Every character is XORed with key ^ mask, where mask cycles through seven values by
         // position k % 7.
         int key = 55;
         position++;
         String chunk = data.substring( position, position + chunkLength );
         int pass = -1;
         while ( true )
         {
            char[] chars = chunk.toCharArray();
            for ( int k = 0; k < chars.length; k++ )
            {
               int mask;
               switch ( k % 7 )
               {
                  case 0:
                     mask = 120;
                     break;
                  case 1:
                     mask = 94;
                     break;
                  case 2:
                     mask = 86;
                     break;
                  case 3:
                     mask = 20;
                     break;
                  case 4:
                     mask = 16;
                     break;
                  case 5:
                     mask = 127;
                     break;
                  default:
                     mask = 50;
                     break;
               }
               chars[k] = (char) ( chars[k] ^ ( key ^ mask ) );
            }
            String decoded = new String( chars ).intern();
            // Pass -1 appends chunks of the first data string until it runs out, then switches to
            // the second string with key 80; pass 0 appends until that one ends, then publishes
            // the table and leaves both loops.
            switch ( pass )
            {
               case 0:
                  table[count++] = decoded;
                  if ( ( position += chunkLength ) < dataLength )
                  {
                     chunkLength = data.charAt( position );
                     break;
                  }
                  strCode = table;
                  break decode;
               default:
                  table[count++] = decoded;
                  if ( ( position += chunkLength ) < dataLength )
                  {
                     chunkLength = data.charAt( position );
                     continue decode;
                  }
                  data = "";
                  dataLength = data.length();
                  chunkLength = '\u0019';
                  position = -1;
                  break;
            }
            key = 80;
            position++;
            chunk = data.substring( position, position + chunkLength );
            pass = 0;
         }
      }
   }

   /**
    * Any exception while setting the display fields is recorded, not thrown.
    */
   public HeaderFileWriterOutput()
   {
      try
      {
          workerName = strCode[1];
          category = strCode[10];
          description = strCode[11];
          visible = true;
          configurable = false;
      }
      catch ( Exception ex )
      {
          ExceptionMonitor.add( ex );
      }

   }

   @Override
   public String uniqueID()
   {
      return strCode[2];
   }

   /**
    * Failures are recorded with ExceptionMonitor rather than thrown to the caller.
    */
   public void setOutputKey( final String string )
   {
      try
      {
          parameters.string_put( strCode[9], string );
      }
      catch ( Exception ex )
      {
          ExceptionMonitor.add( ex );
      }

   }

   @Override
   public void getParametersFromWidget()
   {
   }

   public void reloadEditorWidgetFromParams()
   {
   }

   @Override
   public boolean hasEditorWidget()
   {
      return false;
   }

   @Override
   public JComponent editorWidget() throws Exception
   {
      return null;
   }

   protected void work( final Ensemble ensemble ) throws Exception
   {
	   // If this is nonzero, the loop returns on its first trace, so nothing is written.
	   final int i = getState();
     try
     {
          this.ensemble = ensemble;
          final String b_get = parameters.string_get(strCode[8], "");
          // Returns without touching success or errorMessage when the dictionary lacks the entry,
          // so the run counts as successful.
          if ( !this.ensemble.dictionary().containsEntry( strCode[ 6 ], b_get ) ) {
              return;
          }
          if ( !SettingsComponent.values.containsKey( strCode[ 5 ] ) ) {
              return;
          }
          // A null value makes equalsIgnoreCase throw below; the outer catch records that as a
          // failure.
          final String s = (String) SettingsComponent.values.get( strCode[ 0 ] );
          openWriter: {
              try {
                  // Same directory, ignoring case: keep the open writer and file, skipping the
                  // reopen block.
                  if (s.equalsIgnoreCase(this.directory)) {
                      break openWriter;
                  }
                  if (this.writer != null) {
                      this.writer.close();
                  }
              }
              catch (Exception ex) {
                  // rethrow returns the same exception, so it reaches the outer catch unchanged.
                  throw rethrow(ex);
              }
              try {
                  this.directory = s;
                  // Directory and key are joined with no separator, so any path separator must
                  // already end the directory string.
                  this.filePath = s + "" + b_get;
                  if (Tools_FileSystem.exists_file(this.filePath)) {
                      Tools_FileSystem.deleteFile(this.filePath);
                  }
              }
              catch (Exception ex2) {
                  throw rethrow(ex2);
              }
              final FileWriter fileWriter = new FileWriter( this.filePath );
              // Output is buffered; lines reach the file when the buffer fills or the writer is
              // closed on a later directory change.
              this.writer = new PrintWriter( new BufferedWriter( fileWriter ) );
          }
          final EnsembleHeaderDictionary dictionary = this.ensemble.dictionary();
          final String str = strCode[7];
          // Entry index and preferred type are looked up once and reused for every trace.
          final int entryIndex = dictionary.getEntryIndex(str, b_get);
          final DataType preferredType = this.ensemble.dictionary().getPreferredType(str, b_get);
          for (int j = 0; j < this.ensemble.traceCount(); ++j) {
              final EnsembleTrace trace = this.ensemble.trace( j );
              if ( i != 0 ) {
                  return;
              }
              // Int and Short entries print as integers, such as 12 as "12", and continue skips
              // the double line; other types print via getDouble, so 12 becomes "12.0".
              if ( preferredType == DataType.Int || preferredType == DataType.Short ) {
                  final int int1 = trace.header().getInt(entryIndex);
                  this.writer.println(int1);
                  if ( i == 0 ) {
                      continue;
                  }
                  RefractionSession.setCounter( RefractionSession.getCounter() + 1 );
              }
              final double double1 = trace.header().getDouble(entryIndex);
              this.writer.println( double1 );
          }
      }
     catch ( Exception ex2 )
      {
          // Errors are not rethrown; the worker reports them through success and errorMessage.
          ExceptionMonitor.add( ex2 );
          success = false;
          errorMessage = ex2.getMessage();
      }
   }

   public int outputCount()
   {
      return 1;
   }

   public boolean outputValid( final int n ) throws Exception
   {
      if ( n != 0 ) {
          return false;
      }
      return this.ensemble != null;
   }

   /**
    * Index 0 gets the output's name; any other index gets a separate fixed string.
    */
   public String outputName( final int n ) throws Exception
   {
      switch ( n )
      {
          case 0:
          {
              return strCode[4];
          }
          default:
          {
              return strCode[3];
          }
      }
   }

   /**
    * Index 0 returns the stored ensemble, which is null before the first work call.
    */
   @Override
   public Ensemble output( final int n ) throws Exception
   {
      switch ( n )
      {
          case 0:
          {
              return this.ensemble;
          }
          default:
          {
              return null;
          }
      }
   }
   
   public static void setState(final int i) {
       HeaderFileWriterOutput.state = i;
   }
   
   public static int getState() {
       return HeaderFileWriterOutput.state;
   }
   
   /**
    * Returns 109 while the shared state is 0 and 0 otherwise.
    */
   public static int getStatusCode() {
       int i;
       if (getState() == 0) {
           i = 109;
       }
       else {
           i = 0;
       }
       return i;
   }
   
   /**
    * Returns its argument unchanged so callers can write throw rethrow(ex).
    */
   private static Exception rethrow(final Exception ex) {
       return ex;
   }
}
