/*
 * Provides an ensemble worker that computes a named pick on an ensemble through PickFilter and
 * registers it in the ensemble's pick plot data. A two-tab editor is built on first request and
 * holds a size slider, two combo boxes, a checkbox and two text fields. Widget events route
 * through updateParameters, which copies widget state into the shared parameters tree, refreshes
 * the cached public fields and optionally broadcasts a change. work later reads the stored
 * parameters, so widget edits reach it only after the editor exists. The single output is the
 * ensemble last passed to work.
 */
package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.PickFilter;
import com.BrasaLin.Refraction.RefractionModel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/** This worker computes a pick on an ensemble and registers it
 * with the ensemble's pick plot data.
 */
public class PickerWorker2 extends EnsembleWorker_Base implements IParameterWidgetListener,
   ActionListener,
   ItemListener
{
 
   protected Ensemble ensemble           = null;
   protected float[] data              = null;
   
   protected JTabbedPane tabs;
   protected SliderWidget sizeSlider;
   protected JTextField valueField;
   protected JComboBox<String> modeCombo;
   protected JComboBox<String> plotKindCombo;
   protected JButton actionButton;
   protected JCheckBox enabledCheck;
   protected JTextField minField;
   protected JTextField maxField;
   public boolean enabled = false;
   public double minValue = 0;
   public double maxValue = 0;

   protected String title = stringTable[11]; 

   public PickerWorker2()
   {
      try
      {
         // Registration metadata is set here; any failure is logged by ExceptionMonitor rather
         // than thrown, so construction always completes.
         registered        = true; 
         workerName        = stringTable[8];
         workerGroup       = stringTable[1];
         workerDescription = stringTable[41];
         visible           = true;
      } 
      catch( Exception e ) { ExceptionMonitor.add(e); }
   }


   @Override
   public String uniqueID()
   {
      return stringTable[28];
   }

   // ============ IParameterWidgetSupport =================================

   public void handleParameterWidgetChanged( Object sender )
   {
      try
      {
         updateParameters( true );
      }
      catch( Exception e ) { ExceptionMonitor.add(e); }
   }

   @Override
   public void getParametersFromWidget()
   {
      try
      {
         // The widget fields stay null until editorWidget has run, so this returns instead of
         // reading them.
         if ( tabs == null )
         {
            return;
         }
        updateParameters( false );
      }
      catch( Exception e ) { ExceptionMonitor.add(e); }
   }


   @Override
   public boolean hasEditorWidget()
   {
      return true;
   }


   @Override
   public JComponent editorWidget() throws Exception
   {
      // The tab key is used only below, to choose the action button caption.
      String tag           = PickerWorker4.getTabKey();
      
      try
      {
         /* If the editor widget was not created yet, create a new one.
          */
         if ( tabs == null )
         {
            // Whether the refraction model is active decides the button caption here and, in work,
            // whether a plot marker is added.
            RefractionModel rm = RefractionModel.instance();
            boolean b1 = rm.isActive();
            
            /* Create tabbed pane
             */
            tabs = new JTabbedPane();
            
            /* Add simple page
             */ 
            LinearLayoutWidget simpleLayout = LinearLayoutWidget.vert( 3, null );
            tabs.addTab( stringTable[9], simpleLayout );

            String text = stringTable[ 7 ];
            JLabel label = new JLabel( text );
            label.setBorder( BorderFactory.createRaisedBevelBorder() );
            simpleLayout.addComponent( label, 0 );

            double value = parameters.double_get( stringTable[0], 20.0 );
            // The slider starts at the stored size, or 20 when none is stored; work clamps
            // whatever value is stored to the 0.1 to 100 range.
            sizeSlider = new SliderWidget( this, null, stringTable[ 37], 0, value, 0.1, 100.0 );  
            sizeSlider.setRangeLocked( true );
            Tools_FontChanger.changeSizeOfFont( sizeSlider, -1, null, true );
            simpleLayout.addComponent( sizeSlider, 0 );

            modeCombo = new JComboBox<String>();
            plotKindCombo = new JComboBox<String>();
            
            modeCombo.addItem( stringTable[25] );
            modeCombo.addItem( stringTable[47] );
            modeCombo.addItem( stringTable[3] );
            modeCombo.addItem( stringTable[15] );
            modeCombo.addItem( stringTable[16] );
            modeCombo.addItem( stringTable[27] );

            plotKindCombo.addItem( stringTable[25] );
            plotKindCombo.addItem( stringTable[33] );
            plotKindCombo.addItem( stringTable[6] );
            plotKindCombo.addItem( stringTable[34] );
            plotKindCombo.addItem( stringTable[2] );
            plotKindCombo.addItem( stringTable[4] );
            
            String text3 = parameters.string_get( stringTable[32], stringTable[6] );
            String text4 = parameters.string_get( stringTable[22], stringTable[25] );
            
            // Selections are set before the listeners are attached, so the ActionEvents that
            // JComboBox fires on setSelectedItem do not reach updateParameters while the editor is
            // still half built.
            modeCombo.setSelectedItem( text3 );
            plotKindCombo.setSelectedItem( text4 );

            modeCombo.addActionListener( this );
            plotKindCombo.addActionListener( this );

            LinearLayoutWidget panel = simpleLayout.createLinearLayoutWidget( LinearLayoutWidget.Direction.Vertical, 0, stringTable[35], 0 );

            LinearLayoutWidget layout = panel.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0 );
            layout.addComponent( new JLabel( stringTable[31] ), 0 );
            layout.addComponent( modeCombo, 10 );

            layout = panel.createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 0, null, 0 );
            layout.addComponent( new JLabel( stringTable[45] ), 0 );
            layout.addComponent( plotKindCombo, 10 );
            
            String caption = "";
            // The alternative caption stringTable[26] appears only when the model is active and no
            // tab key exists; every other case uses stringTable[5].
            if ( b1 == true )
            {
               caption = stringTable[26];
               if ( tag != null )
               {
                  caption = stringTable[5];
               }
            }
            else
            {
              caption = stringTable[5]; 
            }
            // Clicks on this button arrive in actionPerformed, which tells them apart from combo
            // events by source.
            actionButton = simpleLayout.createButton( caption, this, 0 );
            
            /* Add advanced page
             */ 
            LinearLayoutWidget advancedLayout = LinearLayoutWidget.vert( 3, null );
            tabs.addTab( stringTable[29], advancedLayout );
            
            GridLayoutWidget grid1 = advancedLayout.createGridLayoutWidget( 0, stringTable[18], 0 );
            int col = 0;
            enabledCheck = new JCheckBox( stringTable[10] );
            // The checkbox starts from the stored flag and is unchecked when the flag is absent.
            boolean b7 = parameters.bool_get( stringTable[44], false );
            enabledCheck.setSelected( b7 );
            grid1.addComponent( enabledCheck, col, 1, 1.0, 10.0 );

            col++;
            String text5 = parameters.string_get( stringTable[46], "" );
            minField = new JTextField( text5 );
            String text6 = parameters.string_get( stringTable[23], stringTable[24] );
            maxField = new JTextField( text6 );
            grid1.addSimple( col++, new JLabel( stringTable[21] ), minField );
            grid1.addSimple( col++, new JLabel( stringTable[20] ), maxField );
            
            advancedLayout.addStretch( 10 );
               
            Tools_FontChanger.changeSizeOfFont( tabs, -2, null, true );
         }
         return tabs;
      }
      catch( Exception e ) { ExceptionMonitor.add(e); throw e; }
   }

  public void setDefaultFlag()
  {
     try
     {
        parameters.bool_put( stringTable[17], true );
     }
     catch( Exception e ) { ExceptionMonitor.add(e); }
  }
   


   protected void updateParameters( boolean broadcast )
   {
      try
      {
         if ( tabs == null )
         {
           return;
         }
         // Each widget value overwrites its entry in the parameters tree, which is what work reads
         // on the next run.
         parameters.double_put( stringTable[19], sizeSlider.getDoubleValue() );
         parameters.string_put( stringTable[48], modeCombo.getSelectedItem().toString() );

         parameters.string_put( stringTable[22], plotKindCombo.getSelectedItem().toString() );

         parameters.bool_put( stringTable[38], enabledCheck.isSelected() );
         parameters.double_put( stringTable[43], Tools_Widget.extractDouble( minField, 0.0, 0.0, 1000000.0 ) );
         parameters.double_put( stringTable[14], Tools_Widget.extractDouble( maxField, 0.0, 0.0, 1000000.0 ) );
         
         // The public fields are read back from the tree rather than taken from the widgets, so
         // they always match what was just stored.
         enabled  = parameters.bool_get( stringTable[38], false );
         minValue = parameters.double_get( stringTable[43], 0.0 );
         maxValue = parameters.double_get( stringTable[14], 1000000.0 );
                    
         // Only user-driven changes broadcast; getParametersFromWidget passes false to store
         // values silently.
         if ( broadcast == true )
         {
            broadcast( this, stringTable[42] );     
         }  
      }
      catch( Exception e ) { ExceptionMonitor.add(e); }
   }

   @Override
   public String getColumnName()
   {
      try
      {
         // Returns the stored column name, or stringTable[12] when none is stored; an exception
         // yields an empty string.
         String modeString = parameters.string_get( stringTable[30], stringTable[12] );
         return modeString;
      }
      catch( Exception e ) { ExceptionMonitor.add(e); }
      return "";
   }

   @Override
   public void itemStateChanged( ItemEvent e )
   {
      try
      {
         updateParameters( true );
      }
      catch( Exception ee ) { ExceptionMonitor.add(ee); }
   }

  
   @Override
   public void actionPerformed( ActionEvent e )
   {
      try
      {
         // The button sends its own broadcast and returns without storing widget values; combo
         // events fall through to updateParameters.
         if ( actionButton == e.getSource() )
         {
            broadcast( this, stringTable[40] );
            return;
         }
         updateParameters( true );
      }
      catch( Exception ee ) { ExceptionMonitor.add(ee); }
   }

   protected void work( Ensemble ensemble ) throws Exception
   {
      try
      {
         RefractionModel rm = RefractionModel.instance();
         boolean b1 = rm.isActive();
         
         // Keeping the ensemble makes it available to output and outputValid after this run.
         this.ensemble = ensemble; 
         
         // The size percentage is clamped and scaled to a fraction, for example 250 becomes 100
         // and then 1.0, while the default 20 gives 0.2.
         double value = parameters.double_get( stringTable[19], 20.0 );
         value = Math.max( value, 0.1 );
         value = Math.min( value, 100.0 );
         String modeString = parameters.string_get( stringTable[48], stringTable[33] );
         String pickName = parameters.string_get( stringTable[22], stringTable[25] );
         parameters.bool_get( stringTable[39], false ); 
         float size = ( float )( 0.01f * value );
                    
         try
         {
            // Picks are computed first, then the pick name is marked as required for plotting.
            PickFilter.computePicks( ensemble, modeString, pickName, size );

            ensemble.pickPlotData().addRequiredPick( pickName );
            // A red filled-oval marker of size 9 is added only when the refraction model is
            // inactive.
            if ( b1 == false )
            {
               ensemble.pickPlotData().add( pickName, Color.red, 9, Java2D_PointSymbol.FilledOval );
            }
         } 
         catch( Exception e )
         {
            // unwrap returns the same exception, so the outer handler logs it, clears
            // workSucceeded and keeps its message; resultValid is not set on this path.
            throw unwrap( e );
         }
         resultValid = true;
         resultName = pickName;
         
      }
      catch( Exception e ) { ExceptionMonitor.add(e); workSucceeded = false; errorMessage = e.getMessage(); }
   }

   // ======== EnsembleWorker_Base functions ===================================================

   public int outputCount()
   {
      return 1;
   }

   /**
    * Only index 0 exists, and it is valid once work has stored an ensemble.
    */
   public boolean outputValid( int n ) throws Exception
   {
      try
      {
         if ( n != 0 ) return false;
         return ensemble != null;
      }
      catch( Exception e ) { throw unwrap( e ); }
   }

   public String outputName( int n ) throws Exception
   {
      try
      {
         if ( n == 0 ) return stringTable[36];
         return stringTable[13];
      }
      catch( Exception e ) { throw unwrap( e ); }
   }

   @Override
   public Ensemble output( int n ) throws Exception
   {
      try
      {
         if ( n == 0 ) return ensemble;
         return null;
      }
      catch( Exception e ) { throw unwrap( e ); }
   }

   /**
    * Does nothing, so an existing editor is not refreshed when parameters change elsewhere.
    */
   public void reloadEditorWidgetFromParams()
   {  


   }

private static final String[]stringTable;


static{

// The table has 49 slots, enough for indices 0 to 48 used above.
String[]table=new String[49];

int index=0;int pos;
String encoded="";

int encodedLength="".length();

// The first record length is fixed at 9; after each record the next character read gives the
// following record's length.
int bias=9;
pos=-1;l1:while(true){
// Records in the first sequence use key 125; the second sequence switches to key 11.
char key=125;pos++;
String chunk=encoded.substring(pos,pos+bias);
int mode=-1;
while(true){
int mode2=mode;

int savedMode=mode;
char[]chars=chunk.toCharArray();





int count=chars.length-0;
char[]chars2=chars;
int keyAtStart=key;

int idx=0;while(true){
if(count<=idx)break;
char[]chars4=chars2;
int keyValue=keyAtStart;
int index2=idx;

char current=chars4[index2];
int mask;



// The mask cycles every seven characters, so a character at position 8 uses mask 79 and is
// combined with 125 ^ 79, which is 50.
switch(idx%7){
case 0:mask=33;break;
case 1:mask=79;break;
case 2:mask=10;break;
case 3:mask=24;break;
case 4:mask=114;break;
case 5:mask=74;break;
default:mask=87;
}

// Each character is replaced in place by XOR with the key and the position mask.
chars4[index2]=(char)(current^(keyValue^(mask)));


idx++;}
String str=new String(chars2).intern();
// On the first pass mode2 is -1, so the default branch handles the first sequence; afterwards mode
// is 0 and case 0 handles the rest, publishing the table when the input runs out.
switch(mode2){
case 0:table[index++]=str;
if((pos+=bias)<encodedLength){bias=encoded.charAt(pos);
break;}else{stringTable=table;break l1;}
default:table[index++]=str;
if((pos+=bias)<encodedLength){bias=encoded.charAt(pos);
// When the first sequence is exhausted, the source is replaced, the record length resets to 8 and
// the position to -1 for the second sequence.
continue l1;}else{encoded="";encodedLength="".length();bias=8;pos=-1;}
}

mode=0;
key=11;pos++;
chunk=encoded.substring(pos,pos+bias);
}

}
}

		

   /**
    * Returns the given exception unchanged, so rethrowing through it keeps the original type and
    * message.
    */
   private static Exception unwrap(Exception e) {
	      return e;
   }
   }
