package com.BrasaLin.Ensemble.Worker.ModelTimeShifts;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.HybridGLI.HybridGliSession;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class HybridTimeShiftWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener
{
 protected Ensemble ensemble=null;
 protected float[] sampleFloats=null;

 protected LinearLayoutWidget widget;
 protected JCheckBox firstOptionBox, secondOptionBox, thirdOptionBox, fourthOptionBox;

 private static final String[] strings;

 static
 { String[] table=new String[21];
   int count=0;
   String packed="";
   int packedLength="".length();
   int chunkLength='\u000f';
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
       { case 0: mask=6; break;
         case 1: mask=107; break;
         case 2: mask=11; break;
         case 3: mask=84; break;
         case 4: mask=93; break;
         case 5: mask=100; break;
         default: mask=8; break;
       }
       chars[j]=(char)(chars[j]^(key^mask));
     }
     table[count++]=new String(chars).intern();

     position+=chunkLength;
     if (position<packedLength)
     { chunkLength=packed.charAt(position);
       continue;
     }

     if (secondBlock) break;

     packed="";
     packedLength="".length();
     chunkLength='\u001d';
     key=72;
     position=-1;
     secondBlock=true;
   }

   strings=table;
 }

 public HybridTimeShiftWorker()
 { try
   { workerName=strings[14];
     workerGroup=strings[19];
     workerDescription=strings[2];
     enabled=true;
     selectable=true;
   }
   catch(Exception e) { ExceptionMonitor.add(e); }
 }

 @Override
 public String uniqueID()
 { return strings[16]; }

 @Override
 public void actionPerformed(ActionEvent event)
 { try { getParametersFromWidget(); broadcast(this,strings[7]); } catch(Exception er) { ExceptionMonitor.add(er); }
 }

 public void handleParameterWidgetChanged(Object editWidgetObject)
 {
 }

 @Override
 public void getParametersFromWidget()
 { try
   { if (widget==null) return;

     parameters.bool_put(strings[8],firstOptionBox.isSelected());
     parameters.bool_put(strings[18],thirdOptionBox.isSelected());
     parameters.bool_put(strings[1],secondOptionBox.isSelected());

     parameters.bool_put(strings[3],fourthOptionBox.isSelected());
   }
   catch(Exception E) { ExceptionMonitor.add(E); }
 }

 @Override
 public boolean hasEditorWidget()
 { return true; }

 @Override
 public JComponent editorWidget() throws Exception
 { 
   try
   { if (widget==null)
     { widget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

       widget.addComponent(new JLabel(strings[15]),0); widget.createGapLabel(15);
       widget.addComponent(new JLabel(strings[13]),0); widget.createGapLabel(15);

       boolean td0=parameters.bool_get(strings[1],true);
       boolean td1=parameters.bool_get(strings[18],true);
       boolean td2=parameters.bool_get(strings[8],true);
       boolean td3=parameters.bool_get(strings[3],true);

       firstOptionBox=new JCheckBox(strings[4]);
       secondOptionBox=new JCheckBox(strings[11]);
       thirdOptionBox=new JCheckBox(strings[6]);
       fourthOptionBox=new JCheckBox(strings[9]);

       firstOptionBox.setSelected(td2);
       secondOptionBox.setSelected(td0);
       fourthOptionBox.setSelected(td3);
       thirdOptionBox.setSelected(td1);
       widget.addComponent(firstOptionBox,0);
       widget.addComponent(secondOptionBox,0);
       widget.addComponent(thirdOptionBox,0);
       widget.addComponent(fourthOptionBox,0);

       firstOptionBox.addActionListener(this);
       secondOptionBox.addActionListener(this);
       fourthOptionBox.addActionListener(this);
       thirdOptionBox.addActionListener(this);

       widget.addStretch(10);
     }

     return widget;
   }
   catch(Exception e) { ExceptionMonitor.add(e); throw e; }
 }

 protected void work(Ensemble ensemble) throws Exception
 { try
   { this.ensemble=ensemble;

     if (!RefractionContext.instance().isReady()) return;

     boolean oB0 = parameters.bool_get(strings[5],true);
     boolean oB1 = parameters.bool_get(strings[0],true);
     boolean oB2 = parameters.bool_get(strings[17],true);
     boolean oB3 = parameters.bool_get(strings[10],true);

     HybridGliSession session = RefractionContext.instance().hybridGliSession();

     session.applyTimeShifts(ensemble, oB0, oB1, oB2, oB3);
   }
   catch(Exception e) { ExceptionMonitor.add(e); workSucceeded=false; errorMessage=e.getMessage(); }
 }

 public int outputCount()
 { return 1; }

 public boolean outputValid(int index) throws Exception
 { try
   { if (index==0) return ensemble!=null; }
   catch(Exception e) { throw wrapException(e); }

   return false;
 }

 public String outputName(int index) throws Exception
 { try
   { if (index==0) return strings[12]; }
   catch(Exception e) { throw wrapException(e); }

   return strings[20];
 }

 @Override
 public Ensemble output(int index) throws Exception
 { try
   { if (index==0) return ensemble; }
   catch(Exception e) { throw wrapException(e); }

   return null;
 }

 public void reloadEditorWidgetFromParams()
 {
 }

 private static Exception wrapException(Exception e) { return e; }
}
