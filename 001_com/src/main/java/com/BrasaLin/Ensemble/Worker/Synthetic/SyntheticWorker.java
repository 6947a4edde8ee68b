/*
 * Generates synthetic ensembles one shot at a time as a pipeline source, and supplies a two-tab
 * Swing editor for the parameters that drive them. applyWidgetValues reads the editor fields,
 * limits each to a range and writes them into the inherited params tree, but it does nothing until
 * editorWidget has built tabPane. On the first shot after prepareSource, hasMoreEnsembles builds
 * the geometry and velocity model from params, then fills the single reused ensembleBuffer that
 * nextEnsemble hands out. Ensembles passed to work are kept as the one output, and names, keys and
 * labels are indexed from the strings table built in the static block.
 */
package com.BrasaLin.Ensemble.Worker.Synthetic;

import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class SyntheticWorker extends EnsembleWorker_Base implements ItemListener, ActionListener, DocumentListener
{
   protected JTabbedPane     tabPane   = null;
   /**
    * Set by work and returned as output 0; it stays null until work has run, and while it is null
    * outputValid reports false.
    */
   protected Ensemble  outputEnsemble  = null;
   
   /**
    * A single ensemble reused for every shot: hasMoreEnsembles clears and refills it, so an
    * ensemble obtained from nextEnsemble is overwritten by the next hasMoreEnsembles call.
    */
   protected Ensemble  ensembleBuffer = new Ensemble();

   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   protected JLabel      traceCountLabel = new JLabel( strings[47] );
   protected JLabel     sampleCountLabel = new JLabel( strings[56] );
   
   protected JLabel   receiverCountLabel = new JLabel( strings[63] );
   
   protected JLabel        minShotStepLabel = new JLabel( strings[35] );
   protected JLabel        maxShotStepLabel = new JLabel( strings[30] );
   
   protected JLabel  minReceiverStepLabel = new JLabel( strings[15] );
   protected JLabel  maxReceiverStepLabel = new JLabel( strings[16] );
   
   protected JLabel        minTimeLabel = new JLabel( strings[62] );
   protected JLabel        maxTimeLabel = new JLabel( strings[7] );
   
   protected JLabel  velocityLabel1 = new JLabel( strings[5] );
   protected JLabel  velocityLabel2 = new JLabel( strings[14] );
   protected JLabel  velocityLabel3 = new JLabel( strings[18] );
   
   protected JLabel  offsetLabel1 = new JLabel( strings[17] );
   protected JLabel  offsetLabel2 = new JLabel( strings[41] );
   protected JLabel  offsetLabel3 = new JLabel( strings[45] );
   protected JLabel  offsetLabel4 = new JLabel( strings[44] );
   
   
   protected JLabel  spacerLabel = new JLabel( " " );
   
   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   protected JTextField      traceCountField = new JTextField( 1000 );
   protected JTextField     sampleCountField = new JTextField( 2000 );
   
   protected JTextField   receiverCountField = new JTextField( 500 );
   
   protected JTextField        minShotStepField = new JTextField( Double.toString( 100.0 ) );
   protected JTextField        maxShotStepField = new JTextField( Double.toString( 800.0 ) );
   
   protected JTextField  minReceiverStepField = new JTextField( Double.toString( 100.0 ) );
   protected JTextField  maxReceiverStepField = new JTextField( Double.toString( 800.0 ) );
   
   protected JTextField        minTimeField = new JTextField( Double.toString( 100000.0 ) );
   protected JTextField        maxTimeField = new JTextField( Double.toString( 100000.0 ) );
   
   protected JTextField  velocityField1 = new JTextField( Double.toString( 300.0 ) );
   protected JTextField  velocityField2 = new JTextField( Double.toString( 300.0 ) );
   protected JTextField  velocityField3 = new JTextField( Double.toString( 300.0 ) );
   
   protected JTextField  offsetField1 = new JTextField( Double.toString( 3000.0 ) );
   protected JTextField  offsetField2 = new JTextField( Double.toString( 5000.0 ) );
   protected JTextField  offsetField3 = new JTextField( Double.toString( 7000.0 ) );
   protected JTextField  offsetField4 = new JTextField( Double.toString( 9000.0 ) );
   
   /**
    * Unlike the other fields, this one is created only inside editorWidget, with its text taken
    * from the stored record length (2000.0 when absent).
    */
   protected JTextField    recordLengthField;
   
   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   protected long          timeSeed;
   /**
    * Counts shots produced since prepareSource; the value 0 marks the first call, when geometry
    * and velocity model are rebuilt, and the count also feeds percentDone.
    */
   protected int shotIndex        = 0; 
   protected JCheckBox  optionCheckBox = new JCheckBox();
   /**
    * Created lazily on the first hasMoreEnsembles call, so it is null before that and percentDone
    * reports 0.0 meanwhile.
    */
   protected SyntheticCreator syntheticCreator;

   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   public SyntheticWorker()
   {
      try
      {
         // The metadata strings come from the table filled by the static initializer, which Java
         // runs before any constructor.
         workerName = strings[13];
         workerGroup = strings[8];
         workerInfo = strings[1];
         acceptsInput = false;
         isSink = false;
         isSource = true;
      }
      catch ( Exception e ) { ExceptionMonitor.add( e ); }
   }
   
   
   
   @Override // Required override
   public String uniqueID()
   { 
      return strings[46];
   }
   
   
   // Generic initializion
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   
   @Override
   public boolean prepareSource( )
   {
      try
      {
         // Rewinding to 0 makes the next hasMoreEnsembles rebuild geometry and velocity model from
         // the current params and restart shot numbering at 1000.
         shotIndex = 0;
         return true;
      }
      catch ( Exception e ) { ExceptionMonitor.add( e ); }
      return false;
   }
   
   
   @Override // Required override
   public boolean hasMoreEnsembles()
   {
      try
      {
         // On first use, this is still null, so create it
         try
         {
            if ( syntheticCreator == null )
               syntheticCreator = new SyntheticCreator();
         }
         catch ( Exception e )
         {
            // Rethrowing hands the failure to the outer catch, which logs it and returns false, so
            // a creator that cannot be built ends the sequence.
            throw ( e );
         }
         
         
         // On first call to this routine we will create both the geometry and velocity model
         try
         {
            // Geometry and velocity model are built once per run, before the shot count is
            // checked, because shotCount depends on that geometry.
            if ( shotIndex == 0 )
            {
               syntheticCreator.createGeometry( params );        // This will use this parameter tree to create shot and receiver geometry
               syntheticCreator.setVelocityModel( params );      // Grab parameters from here
            }
         }
         catch ( Exception e )
         {
            throw ( e );
         }
         
         
         // stop at max shot count
         if ( shotIndex >= syntheticCreator.shotCount() )
            return false;

         
         // calculate the shot number
         int shotNumber = shotIndex + 1000;
         

         // reset the ensemble buffer
         ensembleBuffer.clearTraces( false );

         // store the current widget values in the parameter tree
         applyWidgetValues( false );
         
         // create the data
         syntheticCreator.createEnsemble( ensembleBuffer, shotNumber, optionCheckBox.isSelected() );
         
         // Shot numbers are shotIndex plus 1000, so index 0 gives 1000 and index 2 gives 1002; the
         // index advances only after createEnsemble succeeds, and an exception returns false with
         // it unchanged.
         shotIndex++;
         
         return true;
      }
      catch ( Exception e ) { ExceptionMonitor.add( e ); }
      return false;
   }
   
   
   @Override // Required override
   public Ensemble nextEnsemble()
   {
      try
      {
         // Returns the shared buffer itself, so it holds valid data only after hasMoreEnsembles
         // has returned true and only until that method is called again.
         return ensembleBuffer;
      }
      catch ( Exception e ) { ExceptionMonitor.add( e ); }
      return null;
   }

   
   // Specific initialization
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   
   // Overrides for ItemListener
   @Override
   public void itemStateChanged( ItemEvent e )
   {
      try
      {
         // A change of item state is handled like any other edit: all widgets are read back into
         // params.
         getParametersFromWidget();
      }
      catch ( Exception f ) { ExceptionMonitor.add( f ); }
   }
   
   
   @Override // Required override
   public boolean hasEditorWidget()
   {
      return true;
   }
   
   
   @Override // Required override. You can just put in code that creates the editor widget here
   public JComponent editorWidget() throws Exception
   {
      // Fetched before the widget is built and used only for the null check after the try.
      RefractionModel2[] refractionModels = SyntheticSupport.refractionModels();
      JTabbedPane pane;
      
      try
      {
         // Each call pairs a field with a params key and a default; the same defaults reappear as
         // fallbacks in applyWidgetValues.
         params.int_get( traceCountField, strings[39], 1000 );
         params.int_get( sampleCountField, strings[24], 2000 );
         
         params.int_get( receiverCountField, strings[6], 500 );
         
         params.double_get( minShotStepField, strings[54], 100.0 );
         params.double_get( maxShotStepField, strings[22], 800.0 );
         
         params.double_get( minReceiverStepField, strings[25], 100.0 );
         params.double_get( maxReceiverStepField, strings[3], 800.0 );
         
         params.double_get( minTimeField, strings[27], 100000.0 );
         params.double_get( maxTimeField, strings[57], 100000.0 );
         
         params.double_get( velocityField1, strings[26], 300.0 );
         params.double_get( velocityField2, strings[23], 300.0 );
         params.double_get( velocityField3, strings[12], 300.0 );
         
         params.double_get( offsetField1, strings[49], 3000.0 );
         params.double_get( offsetField2, strings[48], 5000.0 );
         params.double_get( offsetField3, strings[31], 7000.0 );
         params.double_get( offsetField4, strings[52], 9000.0 );
         
         // Once tabPane is non-null, applyWidgetValues stops returning early and starts writing
         // params.
         tabPane = new JTabbedPane();
         
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
         
         {
            // The first tab holds counts, shot and receiver step limits and the time limits.
            GridLayoutWidget grid = new GridLayoutWidget( 3, null );
            
            int i = 0;
            
            // i is the row index, incremented per call, so rows appear in the order added.
            grid.addSimple( i++, traceCountLabel, traceCountField );
            grid.addSimple( i++, sampleCountLabel, sampleCountField );
            
            grid.addSimple( i++, receiverCountLabel, receiverCountField );
            
            grid.addSimple( i++, minShotStepLabel, minShotStepField );
            grid.addSimple( i++, maxShotStepLabel, maxShotStepField );
            
            grid.addSimple( i++, minReceiverStepLabel, minReceiverStepField );
            grid.addSimple( i++, maxReceiverStepLabel, maxReceiverStepField );
            
            grid.addSimple( i++, spacerLabel, spacerLabel );
            
            grid.addSimple( i++, minTimeLabel, minTimeField );
            grid.addSimple( i++, maxTimeLabel, maxTimeField );
            
            tabPane.add( grid, strings[21] );
         }
         
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
         
         {
            LinearLayoutWidget linear = LinearLayoutWidget.vert( 3, null );
            

            // The checkbox is restored from the stored boolean before the row holding it is added.
            optionCheckBox.setSelected( params.bool_get( strings[10] ) );
            
            double recordLength = params.double_get( strings[29], 2000.0 );
            recordLengthField = new JTextField( Double.toString( recordLength ) );
            // Pressing Enter in this field runs actionPerformed, which copies every widget into
            // params and broadcasts.
            recordLengthField.addActionListener( this );
            
            linear.addHorzPair( optionCheckBox, 0, new JLabel( strings[58] ), 10 );
            linear.addHorzPair( new JLabel( strings[42] ), 0, recordLengthField, 10 );
            
            
            // ---- --- ---
            
            GridLayoutWidget grid = linear.createGridLayoutWidget( 0, null, 0 );
            
            int i = 0;
            
            // The second tab adds the velocity and offset rows to a grid nested in the vertical
            // layout, below the checkbox and record-length rows.
            grid.addSimple( i++, velocityLabel1, velocityField1 );
            grid.addSimple( i++, velocityLabel2, velocityField2 );
            grid.addSimple( i++, velocityLabel3, velocityField3 );

            grid.addSimple( i++, spacerLabel, spacerLabel );

            grid.addSimple( i++, offsetLabel1, offsetField1 );
            grid.addSimple( i++, offsetLabel2, offsetField2 );
            grid.addSimple( i++, offsetLabel3, offsetField3 );
            grid.addSimple( i++, offsetLabel4, offsetField4 );
            
            tabPane.add( linear, strings[50] );  
         }
         
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
         
         pane = tabPane;
      }
      catch ( Exception e ) { ExceptionMonitor.add( e ); throw e; }
      
      // Reached only when the widget was built, because the catch above logs and then rethrows.
      if ( refractionModels != null )
         RefractionModel2.setCounts( new int[1] );
      
      return pane;
   }
   
   
   @Override
   public void getParametersFromWidget()
   {
      try
      {
         // Delegates with override false, so params are updated without the broadcast that
         // applyWidgetValues can send.
         applyWidgetValues( false );
      }
      catch ( Exception exception )
      {
         ExceptionMonitor.add( exception );
      }
   }
   
   
   @Override // Required override
   public double percentDone()
   {
      // The extra 0.01 keeps the divisor non-zero when there are no shots; with 5 of 10 shots done
      // this gives 500 / 10.01, about 49.95, and even 10 of 10 gives about 99.9.
      return ( syntheticCreator != null ) ? 100.0 * shotIndex / ( 0.01 + syntheticCreator.shotCount() ) : 0.0;
   }
   
   
   // -------------------------------------------------- --------------------------------------------------
   
   
   @Override
   protected void work( Ensemble ensemble ) throws Exception // Required override
   {
      try
      {
         // Keeps a reference to the incoming ensemble as the single output; nothing is copied or
         // processed.
         outputEnsemble = ensemble;
      }
      catch ( Exception e )
      { 
         ExceptionMonitor.add( e );
         
         // Flag the failure and keep its message
         success = false;
         errorMessage = e.getMessage();
      }
   }
         
   
   @Override // Required override
   public int outputCount()
   {
      return 1;
   }
   
   
   @Override // Required override
   public boolean outputValid( final int idx ) throws Exception
   {
      try
      {
         // There is exactly one output, so every index other than 0 is invalid.
         if ( idx != 0 )
            return false;
         
         return ( outputEnsemble != null );
      }
      catch ( Exception e ) { try { throw wrapException( e ); } catch ( Exception f ) { throw wrapException( f ); } }
   }
   
   
   @Override // Required override
   public String outputName( final int idx ) throws Exception
   {
      // Index 0 gets its own name, and any other index falls through to a second, shared name.
      try { if ( idx == 0 ) return strings[34]; } catch ( Exception e ) { throw wrapException( e ); }
      return strings[43];
   }
   

   @Override // Required override
   public Ensemble output( final int idx ) throws Exception
   {
      try
      {
         if ( idx == 0 )
            return outputEnsemble;
         
         return null;
      }
      catch ( Exception e ) { throw wrapException( e ); }
   }
   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   @Override
   public void reloadEditorWidgetFromParams()
   {
   }
   
   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   
   @Override
   public void actionPerformed( ActionEvent e )
   {
      try
      {
         getParametersFromWidget();
         // The broadcast follows the params update, so receivers see the new values.
         broadcast( this, strings[19] );
      }
      catch ( Exception f ) { ExceptionMonitor.add( f ); }
   }


   @Override
   public void insertUpdate( DocumentEvent e )
   {
      try
      {
         // Each document change re-reads every widget, not only the edited one.
         applyWidgetValues( false );
      }
      catch ( Exception f ) { ExceptionMonitor.add( f ); }
   }


   @Override
   public void removeUpdate( DocumentEvent e )
   {
      try
      {
         applyWidgetValues( false );
      }
      catch ( Exception f ) { ExceptionMonitor.add( f ); }
   }


   @Override
   public void changedUpdate( DocumentEvent e )
   {
      try
      {
         applyWidgetValues( false );
      }
      catch ( Exception f ) { ExceptionMonitor.add( f ); }
   }
   
   
   // --------------------------------------------------------------------------------------------------------------------------------------------
   
   
   public void applyWidgetValues( boolean override )
   {
      // Reads each widget through Tools_Widget with a fallback default and an allowed minimum and
      // maximum, then stores the results under their params keys; when override is true a notice
      // is broadcast after everything is stored.
      try
      {
         // Before editorWidget has run there are no widgets to read, so params are left as they
         // are.
         if ( tabPane == null )
            return;
       
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
         
         int   traceCount = Tools_Widget.extractInteger( traceCountField, 1000, 1, 1000000 );
         int  sampleCount = Tools_Widget.extractInteger( sampleCountField, 2000, 1, 3000000 );
         
         int receiverCount = Tools_Widget.extractInteger( receiverCountField, 500, 1, 10000000 );
         
         
         double        minShotStep = Tools_Widget.extractDouble( minShotStepField, 100.0, 1.0, 1000.0 );
         double        maxShotStep = Tools_Widget.extractDouble( maxShotStepField, 800.0, 1.0, 10000.0 );
         
         double  minReceiverStep = Tools_Widget.extractDouble( minReceiverStepField, 100.0, 1.0, 1000.0 );
         double  maxReceiverStep = Tools_Widget.extractDouble( maxReceiverStepField, 800.0, 1.0, 10000.0 );
         
         // Times accept any non-negative value up to Double.MAX_VALUE, with 100000.0 as the
         // default.
         double        minTime = Tools_Widget.extractDouble( minTimeField, 100000.0, 0.0, Double.MAX_VALUE ); 
         double        maxTime = Tools_Widget.extractDouble( maxTimeField, 100000.0, 0.0, Double.MAX_VALUE );
         
         double velocity1 = Tools_Widget.extractDouble( velocityField1, 300.0, 1.0, 1e8 );
         double velocity2 = Tools_Widget.extractDouble( velocityField2, 300.0, 1.0, 1e8 );
         double velocity3 = Tools_Widget.extractDouble( velocityField3, 300.0, 1.0, 1e8 );
         
         double offset1 = Tools_Widget.extractDouble( offsetField1, 3000.0, 50.0, 1e6 );
         // Each offset's minimum is one more than the previous offset, so the four come out in
         // increasing order; with offset1 at 3000.0, offset2 is limited to 3001.0 through 1e6.
         double offset2 = Tools_Widget.extractDouble( offsetField2, 5000.0, offset1 + 1.0, 1e6 );
         double offset3 = Tools_Widget.extractDouble( offsetField3, 7000.0, offset2 + 1.0, 1e6 );
         double offset4 = Tools_Widget.extractDouble( offsetField4, 9000.0, offset3 + 1.0, 1e6 );
         
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
         
         params.int_put( strings[55], traceCount );
         params.int_put( strings[0], sampleCount );
         
         params.int_put( strings[11], receiverCount );
         
         params.double_put( strings[36], minShotStep );
         params.double_put( strings[37], maxShotStep );
         
         params.double_put( strings[32], minReceiverStep );
         params.double_put( strings[9], maxReceiverStep );
         
         params.double_put( strings[4], minTime );
         params.double_put( strings[53], maxTime );
         
         boolean tiltTraces = optionCheckBox.isSelected();
         
         params.bool_put( strings[60], tiltTraces );
         
         // Record length is limited to 0 through 20000, with the same 2000.0 default that
         // editorWidget uses when it fills the field.
         double lt = Tools_Widget.extractDouble( recordLengthField, 2000.0, 0.0, 20000.0 );
         
         try
         {
            params.double_put( strings[51], lt );
            
            params.double_put( strings[28], velocity1 );
            params.double_put( strings[61], velocity2 );
            params.double_put( strings[38], velocity3 );
            
            params.double_put( strings[2], offset1 );
            params.double_put( strings[40], offset2 );
            params.double_put( strings[59], offset3 );
            params.double_put( strings[20], offset4 );

            
            // --------------------------------------------------------------------------------------------------------------------------------------------
            
            
            if ( override )
               broadcast( this, strings[33] );
         }
         catch ( Exception e )
         {
            // wrapException returns the same exception, so this only passes it to the outer catch;
            // params stored before the failure are kept.
            throw wrapException( e );
         }
         
         // --------------------------------------------------------------------------------------------------------------------------------------------
      }
      catch ( Exception e )
      {
         // Failures are logged and not propagated, so callers cannot tell whether params were
         // fully updated.
         ExceptionMonitor.add( e );
      }
   }
   
   private static Exception wrapException( Exception e )
   {
      // Returns its argument unchanged; callers use it only as the value to throw.
      return e;
   }
   
   /**
    * Filled once by the static initializer with 64 entries and shared by every instance.
    */
   private static final String[] strings;
   static
   {
      // Decode the string table: each block is a run of packets, every packet being
      // a length character followed by that many XOR-encoded characters
      //
      String[] tmp = new String[64];
      
      // Next free slot in tmp; each decoded packet fills exactly one slot.
      int idx = 0;
      String raw = "";
      
      // The first block starts with this key and a first packet of 13 characters; the second block
      // switches to its own key and a first length of 17.
      int key = 86;
      int packetLength = 13;
      // It starts at -1 because the loop increments pos before reading, which places the first
      // packet at index 0.
      int pos = -1;
      boolean lastBlock = false;
      
      while ( true )
      {
         // Grab next packet
         //
         pos ++;
         // Later packets begin one past their length character: after a 13-character first packet
         // pos is 13, the length L sits there, and the next packet covers indexes 14 through 13
         // plus L.
         char[] chars = raw.substring( pos, pos + packetLength ).toCharArray();
         
         for ( int k = 0; k < chars.length; k++ )
         {
            int mask;
            // The mask is chosen by position within the packet and repeats every seven characters,
            // so characters 0, 7 and 14 share the same mask.
            switch ( k % 7 )
            {
               case 0:  mask = 110; break;
               case 1:  mask = 58;  break;
               case 2:  mask = 25;  break;
               case 3:  mask = 60;  break;
               case 4:  mask = 31;  break;
               case 5:  mask = 52;  break;
               default: mask = 29;  break;
            }
            // Each character is XORed with the block key combined with its mask.
            chars[k] = (char) ( chars[k] ^ ( key ^ mask ) );
         }
         
         // Interning means equal decoded strings share one instance.
         tmp[idx++] = new String( chars ).intern();
         
         // Move on to the next packet of this block, if any
         //
         pos += packetLength;
         if ( pos < raw.length() )
         {
            // The character at pos gives the length of the next packet, and the pos++ at the top
            // of the loop skips over it.
            packetLength = raw.charAt( pos );
            continue;
         }
         
         // Abort after the last block
         //
         if ( lastBlock )
            break;
         
         // When the first block runs out, the state is reset for the second block, and lastBlock
         // makes the loop stop after that block's final packet.
         raw = "";
         key = 94;
         packetLength = 17;
         pos = -1;
         lastBlock = true;
      }
      
      // The table is assigned only after every block has been decoded.
      strings = tmp;
   }
}
