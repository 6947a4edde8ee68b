/*
 * Merges a header value into the trace table of the active RefractionSession for each ensemble it
 * receives, and passes that ensemble through as its single output. The header name is kept in the
 * worker's parameters and read at each work call. Nothing is written when no session is active,
 * yet the ensemble is still stored as the output. Exceptions are recorded through ExceptionMonitor
 * and reported via success and errorMessage instead of propagating.
 */
package com.BrasaLin.Ensemble.Worker.Output;

import com.SoldeBex.Data.TraceTable.Huge.ITraceTable;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.RefractionSession;

import javax.swing.JComponent;

public class HeaderMergeOutput
   extends EnsembleWorker_Base
{
   /**
    * Last non-null ensemble given to work; it stays as the output even when the merge is skipped
    * or fails.
    */
   protected Ensemble ensemble = null;
   /**
    * Decoded strings used by fixed index for display names, the id and the parameter key.
    */
   private static final String[] strCode;

   static
   {
      // Decodes the worker's string table.
      String[] table = new String[8];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      // The first chunk has a fixed length; later lengths come from the character after each
      // chunk.
      char chunkLength = '\n';
      int position = -1;
      decode:
      while ( true )
      {
         int key = 77;
         position++;
         String chunk = data.substring( position, position + chunkLength );
         int pass = -1;
         while ( true )
         {
            char[] chars = chunk.toCharArray();
            for ( int k = 0; k < chars.length; k++ )
            {
               // Each character is XORed with key ^ mask, with mask cycling through seven values
               // by k % 7.
               int mask;
               switch ( k % 7 )
               {
                  case 0:
                     mask = 47;
                     break;
                  case 1:
                     mask = 24;
                     break;
                  case 2:
                     mask = 117;
                     break;
                  case 3:
                     mask = 49;
                     break;
                  case 4:
                     mask = 20;
                     break;
                  case 5:
                     mask = 62;
                     break;
                  default:
                     mask = 18;
                     break;
               }
               chars[k] = (char) ( chars[k] ^ ( key ^ mask ) );
            }
            String decoded = new String( chars ).intern();
            // Pass -1 consumes the first data string and then switches to the second with key 17;
            // pass 0 consumes that one and then publishes the table.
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
                  chunkLength = '\u001f';
                  position = -1;
                  break;
            }
            key = 17;
            position++;
            chunk = data.substring( position, position + chunkLength );
            pass = 0;
         }
      }
   }

   /**
    * Sets the display fields from the table; any exception is recorded, not thrown.
    */
   public HeaderMergeOutput()
   {
      try
      {
          workerName = strCode[4];
          category = strCode[3];
          description = strCode[2];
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
      return strCode[6];
   }

   /**
    * Stores the given name in the parameters under a fixed key; failures go to ExceptionMonitor.
    */
   public void setHeaderName( String headerName )
   {
      try
      {
          parameters.string_put( strCode[0], headerName );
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
      try
      {
        // A null ensemble returns before anything is stored, so any earlier ensemble remains the
        // output.
        if ( ensemble == null ) {
            return;
        }
        this.ensemble = ensemble;
        // Defaults to the empty string when the parameter was never set.
        final String string_get = parameters.string_get( strCode[7], "" );
        final RefractionSession session = RefractionSession.getInstance();
        // When no session is active, the ensemble is already stored, so outputValid(0) is true
        // although nothing was merged.
        if ( !session.isActive() ) {
            return;
        }
        final ITraceTable traceTable = session.dataModel().traceTable();
        // The trace table does the merge, using the ensemble and the header name read above.
        traceTable.mergeHeaderValue( this.ensemble, string_get );
      }
      catch ( Exception ex )
      {
        // Failures are recorded and flagged through success and errorMessage rather than thrown to
        // the caller.
        ExceptionMonitor.add( ex );
        success = false;
        errorMessage = ex.getMessage();
      }
      
   }

   public int outputCount()
   {
      return 1;
   }

   /**
    * Only index 0 can be valid, and only after a non-null ensemble was stored.
    */
   public boolean outputValid( final int n ) throws Exception
   {
      if ( n != 0 ) {
          return false;
      }
      return this.ensemble != null;
   }

   /**
    * Index 0 gets the output's name; any other index gets a different fixed string.
    */
   public String outputName( final int n ) throws Exception
   {
      switch ( n )
      {
          case 0:
          {
              return strCode[5];
          }
          default:
          {
              return strCode[1];
          }
      }
   }

   /**
    * Index 0 returns the stored ensemble; any other index returns null.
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
}
