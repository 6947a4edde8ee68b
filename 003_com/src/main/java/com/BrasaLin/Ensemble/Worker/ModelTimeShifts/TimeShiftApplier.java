/*
 * Shifts the time origin of each trace in an ensemble by a value taken from the refraction
 * context's GLI session. work prepares the session, loads its rows, looks up flag and key header
 * indices in the ensemble dictionary, adds two Double entries, and then moves the first-sample
 * coordinate of each unflagged trace. The ensemble passed to work is kept and returned as the
 * single output, index 0. The editor widget is an empty vertical layout, and the worker joins the
 * Messenger listeners when that widget is first built.
 */
package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.GLI.GliSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class TimeShiftApplier extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, GenericObjectListener.Listener, Messenger.Listener
{
 protected Ensemble ensemble=null;
 protected float[] sampleFloats=null;

 protected LinearLayoutWidget widget;
 protected int missingValue=-9999;

 private static final String[] strings;

 /**
  * Builds the table by walking packed in chunks. The first chunk's length is fixed, and each later
  * length is read from the character right after the previous chunk. Two blocks run, each with its
  * own key and starting length, so every index used into strings must stay below 24.
  */
 static
 { String[] table=new String[24];
   int count=0;
   String packed="";
   int packedLength="".length();
   int chunkLength=8;
   int key=90;
   boolean secondBlock=false;
   int position=-1;

   while (true)
   { position++;
     char[] chars=packed.substring(position,position+chunkLength).toCharArray();

     // each character is XOR-ed with the block key and a mask that rotates every 7 characters
     for (int j=0; j<chars.length; j++)
     { int mask;
       switch (j%7)
       { case 0: mask=60; break;
         case 1: mask=69; break;
         case 2: mask=76; break;
         case 3: mask=123; break;
         case 4: mask=21; break;
         case 5: mask=81; break;
         default: mask=24; break;
       }
       chars[j]=(char)(chars[j]^(key^mask));
     }
     table[count++]=new String(chars).intern();

     // Moves position onto the character that holds the next chunk's length; the position++ at the
     // top of the loop then steps past it.
     position+=chunkLength;
     if (position<packedLength)
     { chunkLength=packed.charAt(position);
       continue;
     }

     if (secondBlock) break;

     // Resets position to -1 so the next position++ starts the second block at its first
     // character.
     packed="";
     packedLength="".length();
     chunkLength='\n';
     key=6;
     position=-1;
     secondBlock=true;
   }

   strings=table;
 }

 public TimeShiftApplier() // Constructor
 { try
   { messengerEnabled=true;
     workerName=strings[7];
     workerGroup=strings[12];
     workerDescription=strings[3];
     enabled=true;
     selectable=true;
   }
   catch(Exception e) { ExceptionMonitor.add(e); }
 }

 public void handleMessenger(Messenger.Message message, Object source, Object parameters)
 {
 }

 public void handleGenericObjectListener(Object thisObject, Object params)
 {
 }

 @Override
 public String uniqueID()
 { return strings[5]; }

 @Override
 public void actionPerformed(ActionEvent e)
 { try
   { getParametersFromWidget();
     broadcast(this, strings[13]); }
   catch(Exception ee) { ExceptionMonitor.add(ee); }
 }

 public void handleParameterWidgetChanged(Object editWidgetObject)
 {
 }

 @Override
 public void getParametersFromWidget()
 { try
   { if (widget==null) return;
   }
   catch(Exception e) { ExceptionMonitor.add(e); }
 }

 /**
  * Stores the given state in parameters under one fixed key.
  */
 public void putBoolParameter(boolean state)
 {
   try { parameters.bool_put(strings[16],state); }
   catch(Exception e) { ExceptionMonitor.add(e); }
 }

 @Override
 public boolean hasEditorWidget()
 { return true; }

 @Override
 public JComponent editorWidget() throws Exception
 { try
   {
     try
     { if (widget==null)
       { widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

         // Because of the null check on widget, the worker is added to Messenger only once,
         // however often the editor is requested.
         Messenger.singleton().addListener(this);
       }
     }
     catch(Exception er) { throw wrapException(er); }

     return widget;
   }
   catch(Exception e) { ExceptionMonitor.add(e); throw e; }
 }

 protected void work(Ensemble ensemble) throws Exception
 { // a null guard state ends the row and trace loops early
   int guard[]=FlowGuard.current();

   try
   { boolean skipTrace;
     int traceOrder, columns;
     int firstFlagIndex, firstKeyIndex, secondFlagIndex, secondKeyIndex, headerA, headerB;
     float shift;

     this.ensemble=ensemble;

     // An empty ensemble returns before any session work, but this.ensemble is already set, so
     // outputValid(0) still reports true.
     if (ensemble.traceCount()<1) return;
     if (!RefractionContext.instance().isReady()) return;

     GliSession gliSession = RefractionContext.instance().gliSession();

     // prepare runs only for a session that is not yet prepared, so later work calls reuse it.
     try
     { if (!gliSession.isPrepared()) gliSession.prepare();
     }
     catch(Exception er) { throw wrapException(er); }

     // Rows are loaded 1-based through rowCount inclusive; with rowCount 3 it loads rows 1, 2 and
     // 3, and then the else path ends the loop.
     int row=1;
     while (true)
     { if (row<=gliSession.rowCount())
       { try
         { gliSession.loadRow(row);
           row++;
         }
         catch(Exception er) { throw wrapException(er); }

         if (guard==null) break;
         continue;
       }

       parameters.bool_get(strings[21],true);
       break;
     }

     if (gliSession==null)
     { errorMessage=strings[10]; workSucceeded=false; return; }

     firstFlagIndex=ensemble.dictionary().getEntryIndex(strings[11],strings[15]);

     // -9999 marks a key index for which the dictionary check failed, which matches the
     // missingValue default.
     firstKeyIndex=-9999;
     if (ensemble.dictionary().containsEntry(strings[23],strings[17]))
     { firstKeyIndex=ensemble.dictionary().getEntryIndex(strings[23],strings[2]);
     }

     secondFlagIndex=ensemble.dictionary().getEntryIndex(strings[8],strings[1]);

     secondKeyIndex=-9999;
     if (ensemble.dictionary().containsEntry(strings[14],strings[22]))
     { secondKeyIndex=ensemble.dictionary().getEntryIndex(strings[14],strings[4]);
     }

     ensemble.dictionary().addEntry(strings[20],strings[0],DataType.Double);
     ensemble.dictionary().addEntry(strings[18],strings[9],DataType.Double);

     traceOrder=0;

     columns=0;

     for(int t=0; t<ensemble.traceCount(); t++)
     { EnsembleTrace trace=ensemble.trace(t);

       if (guard==null) break;

       try
       { skipTrace=trace.header().getBool(firstFlagIndex)||trace.header().getBool(secondFlagIndex);
       }
       catch(Exception er) { throw wrapException(er); }

       headerA=trace.header().getInt(firstKeyIndex);
       headerB=trace.header().getInt(secondKeyIndex);

       shift=0;

       // A trace is shifted only when neither of its two flag headers is set.
       if (!skipTrace)
       { try
         { shift=(float)(gliSession.timeShift(headerA,headerB))*1000f;
           trace.data().addShiftToFirstSampleCoord(-shift);
         }
         catch(Exception ignored) { shift=0; }
       }

       if (guard==null) break;
     }
   }
   catch(Exception e) { ExceptionMonitor.add(e); workSucceeded=false; errorMessage=e.getMessage(); }

   try
   { if (RefractionContext.activeState()!=null) FlowGuard.update(new int[5]);
   }
   catch(Exception er) { throw wrapException(er); }
 }

 public int outputCount()
 { return 1; }

 public boolean outputValid(int index) throws Exception
 { try
   { if (index==0) return ensemble!=null;
   }
   catch(Exception e) { throw wrapException(e); }

   return false;
 }

 /**
  * Index 0 has its own name, and every other index gets a second fixed name.
  */
 public String outputName(int index) throws Exception
 { try
   { if (index == 0) return strings[19];
   }
   catch(Exception e) { throw wrapException(e); }

   return strings[6];
 }

 @Override
 public Ensemble output(int index) throws Exception
 { try
   { if (index==0) return ensemble;
   }
   catch(Exception e) { throw wrapException(e); }

   return null;
 }

 public void reloadEditorWidgetFromParams()
 {
 }

 private static Exception wrapException(Exception e) { return e; }

}
