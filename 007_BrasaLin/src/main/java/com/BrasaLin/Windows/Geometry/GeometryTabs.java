/*
 * Builds a three-tab editor for one named geometry. Two tabs each pair an ASCII importer (sidebar
 * beside preview) with a table of parsed results, and the third shows an EchosGather summary of
 * the same GeometryData. When an importer's data source changes, the new value is written into the
 * geometry and both inputs are reparsed, secondary first, through loadRows. loadRows replaces the
 * panel's table in geometry.tables and reports the outcome in the panel's status label. A panel's
 * refresh button reparses only its own input, and every failure goes to ExceptionMonitor instead
 * of propagating.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.Table_Memory;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Data.TableModelAdapter;
import com.BrasaLin.Geometry.GeometryData;
import com.BrasaLin.Geometry.GeometryInputs;
import com.BrasaLin.Geometry.GeometryKeys;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.ASCII.AsciiFormat;
import com.BrasaLin.Windows.ASCII.AsciiImporter;
import com.BrasaLin.Windows.Shared.TableWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

public class GeometryTabs extends JTabbedPane
   implements ActionListener, GenericObjectListener.Listener
   {
   /**
    * Shared model: it supplies the input tables both importers are built over and the tables map
    * that loadRows writes parsed results into, and the summary tab is built on it too.
    */
   protected GeometryData geometry;
   
   /**
    * Each importer is built over the matching GeometryData input table; its data source is also
    * what handleGenericObjectListener compares events against by identity.
    */
   protected AsciiImporter primaryInput;
   protected AsciiImporter secondaryInput;
   
   /**
    * Result side of each tab; the panel's refresh button is how actionPerformed tells the two
    * inputs apart.
    */
   protected ImportPanel primaryPanel;
   protected ImportPanel secondaryPanel;
   
   protected EchosGather summary;
   
   public GeometryTabs ( String geomName )
      {
      try {
         geometry = new GeometryData( geomName );
         
         // Both importers must exist before buildPanel registers listeners on them and before
         // refresh reads their rows.
         primaryInput   = new AsciiImporter( true, true, geometry.getTable(  GeometryInputs.PRIMARY   ) );
         secondaryInput = new AsciiImporter( true, true, geometry.getTable(  GeometryInputs.SECONDARY ) );
         
         primaryPanel   = new ImportPanel();
         secondaryPanel = new ImportPanel();
         
         summary        = new EchosGather( geometry );
         
         String[] s = GeometryTabs.STRINGS;
         
         // Tabs are added primary, secondary, summary, so tab index 0 is always the primary input
         // when construction succeeds.
         this.addTab( s[  3 ], buildPanel(   primaryInput, primaryPanel, GeometryKeys.PRIMARY   ));
         this.addTab( s[  2 ], buildPanel( secondaryInput, secondaryPanel, GeometryKeys.SECONDARY ));
         this.addTab( s[  1 ], summary );
         
         // Parses both inputs once so the result tables are filled before any user action.
         this.refresh();
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }
      
      
      }


   /**
    * Parses rows with the given format into a fresh table owned by the panel. startRow is
    * one-based: startRow 1 begins at rows.get(0), and startRow 3 skips the first two lines.
    */
   protected void loadRows ( ArrayList< String  > rows, 
                             AsciiFormat       field, 
                             ImportPanel       panel,
                             int               startRow )
      {
      RefractionProject[] inputs = GeometryEditor.getContext();
   
      try {
         // The old result is dropped before any check, so every early return below leaves a blank
         // view rather than stale data.
         panel.tableView.getTableWidget().setModel( new DefaultTableModel() );
   
         panel.data = new Table_Memory();
         // Registering the empty table first keeps geometry.tables pointing at the panel's current
         // table under panel.key, even when a check below returns early.
         this.geometry.tables.put( panel.key, panel.data );
   
         // Three checks run in order (no rows, no columns, column creation failed); each sets its
         // own red status message and stops.
         if ( rows.size() < 1 )
            {
            panel.statusLabel.setText     ( GeometryTabs.STRINGS[ 6 ] );
            panel.statusLabel.setForeground     ( Color.red );

            return;
            }
   
         if (   field.getColumnCount() < 1 )
            {
            panel.statusLabel.setText     ( GeometryTabs.STRINGS[ 5 ] );
            panel.statusLabel.setForeground     ( Color.red );

            return;
            }
   
         Table_Abstract data = panel.data;
   
         // Columns must come from the format before any row can be added to the table.
         boolean success = field.createColumns( data );
   
         if (    success == false )
            {
            panel.statusLabel.setText     ( GeometryTabs.STRINGS[ 4 ] );
            panel.statusLabel.setForeground     ( Color.red );

            return;
            }
  
         for ( int iRow=startRow-1; iRow < rows.size(); iRow+=1 )
            {
            String line = rows.get( iRow );

            field.addRow( data, line, -999999 );
            
            if ( inputs == null )
               return;
            }

         // An empty table after parsing gets a red status; otherwise the status shows the count in
         // blue, for example STRINGS[0] followed by 42 for 42 rows, and the view switches to an
         // adapter over the new table.
         if ( data.row_count() < 1 )
            {
            data = null;
      
            panel.statusLabel.setText     ( GeometryTabs.STRINGS[ 7 ] );
            panel.statusLabel.setForeground     ( Color.red );
            }
         else
            {
            panel.statusLabel.setText     ( GeometryTabs.STRINGS[ 0 ] + data.row_count() );
            panel.statusLabel.setForeground     ( Color.blue );
            panel.tableView.getTableWidget().setModel( new TableModelAdapter( panel.data ) );
            }
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }
      }


   /**
    * Reparses both inputs, secondary before primary; shared by the constructor and the data-source
    * listener, which does not say which input changed.
    */
   protected void refresh ( )
      {
      try {
         ArrayList< String > lines  ;
         AsciiFormat       field  ;
         int               skipLines;
   
         lines      = secondaryInput.getTableWidget().getRows();
         field      = secondaryInput.getField();
         skipLines  = secondaryInput.getStartRow();
      
         this.loadRows( lines, field, this.secondaryPanel, skipLines );
         
         primaryInput.getStartRow();
            
         lines      = primaryInput.getTableWidget().getRows();
         field      = primaryInput.getField();
         skipLines  = primaryInput.getStartRow();
         
         this.loadRows( lines, field, this.primaryPanel, skipLines );
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }

      }
   
   
   /**
    * Reparses only the input whose refresh button fired; events from any other source fall through
    * with no effect.
    */
   @Override public void actionPerformed ( ActionEvent   event )
      {
      try {
         if ( event.getSource() == this.secondaryPanel.refreshButton )
            {
            ArrayList< String > lines  ;
            AsciiFormat       field  ;
            int               skipLines;
   
   
            lines      = secondaryInput.getTableWidget().getRows();
            field      = secondaryInput.getField();
            skipLines  = secondaryInput.getStartRow();
   
            this.loadRows( lines, field, this.secondaryPanel, skipLines );
            }
   
         else if ( event.getSource() == this.primaryPanel.refreshButton )
            {
            ArrayList< String > lines  ;
            AsciiFormat       field  ;
            int               skipLines;
   
            lines      = primaryInput.getTableWidget().getRows();
            field      = primaryInput.getField();
            skipLines  = primaryInput.getStartRow();
   
            this.loadRows( lines, field, this.primaryPanel, skipLines );
            }
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }

      }


   /**
    * Wires one importer into a tab. This object listens to the importer's field source and table
    * widget, and the importer gets the geometry's model and label for key and is made read-only.
    * Its sidebar and preview sit side by side above a row holding the refresh button and status,
    * with the result table beneath. Returns null if any step throws.
    */
   protected JComponent buildPanel ( AsciiImporter                       importer,
                                     ImportPanel                         panel,
                                     String                            key )
      {
      try {
         importer.getField().getSource().addListener( this );
         importer.getDataSource().getTableWidget().addListener( this );

         JSplitPane    top    = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );

         importer.setModel( this.geometry.getModel( key ) );
         importer.setLabel( this.geometry.getLabel( key ));
         importer.setEditable( false );
         importer.setVisibleFlag( true );

         top.setLeftComponent ( importer.getSidebar() );
         top.setRightComponent( importer.getPreview() );
   
         // The key ties this panel to the entry in geometry.tables that loadRows replaces.
         panel.key = key;
         
         LinearLayoutWidget column = LinearLayoutWidget.vert( 0, null );
         LinearLayoutWidget row    = column.createHorizontal( 0, null, 0 );
   
         row.addComponent( panel.refreshButton, 0 );
         row.addComponent( panel.statusLabel, 10 );
   
         panel.refreshButton.addActionListener( this );
   
         column.addComponent( panel.tableView, 10 );
   
         JSplitPane split = new JSplitPane( JSplitPane.VERTICAL_SPLIT );
   
         split.setTopComponent   ( top    );
         split.setBottomComponent( column );
   
         return split;
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         
         return null;
         }
      }


   /**
    * Acts only on events from either importer's data source: the new value is stored in the
    * matching GeometryData input, then both inputs are reparsed. Events from the table widgets
    * this object also listens to match neither branch and are ignored.
    */
   @Override public void handleGenericObjectListener ( Object    source,
                                                       Object    object )
      {
      try {
         if ( source == primaryInput.getDataSource() )
            {
            geometry.set( GeometryInputs.PRIMARY, primaryInput.getDataSource().getValue() );
            this.refresh();
            return;
            }
   
         if ( source == secondaryInput.getDataSource() )
            {
            geometry.set( GeometryInputs.SECONDARY, secondaryInput.getDataSource().getValue() );
            this.refresh();
            return;
            }
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }

      }

   /**
    * Per-tab result state: the key into geometry.tables, the result view with its refresh button
    * and status label, and the current parsed table, which loadRows replaces on every run.
    */
   protected class ImportPanel
      {
      public boolean             dirty       = false;
      public String              key         = "";
      public TableWidget       tableView   = new TableWidget();
      public JButton             refreshButton = new JButton( ImportPanel.LABEL );
      public JLabel              statusLabel   = new JLabel( "", JLabel.CENTER );
            
      public Table_Abstract   data        = new Table_Memory();

      /**
       * The button label is computed once, when the class loads.
       */
      private static final String LABEL = ImportPanel.decode( "" );

      /**
       * XORs each char with 44 combined with one of seven masks chosen by index mod 7, so indexes
       * 0 and 7 share a mask; the result is interned.
       */
      private static String decode ( String text )
         {
         char[] chars = text.toCharArray();
         
         for ( int i=0; i<chars.length; i+=1 )
            {
            int mask;
            
            switch ( i % 7 )
               {
               case 0:  mask = 81;  break;
               case 1:  mask = 6;   break;
               case 2:  mask = 122; break;
               case 3:  mask = 36;  break;
               case 4:  mask = 51;  break;
               case 5:  mask = 48;  break;
               default: mask = 60;  break;
               }
            
            chars[ i ] = (char) ( chars[ i ] ^ ( 44 ^ mask ) );
            }
         
         return new String( chars ).intern();
         }
      }

   /**
    * Eight strings filled once at class load from two blobs in sequence, the second call starting
    * at the slot where the first stopped.
    */
   private static final String[] STRINGS = GeometryTabs.init_STRINGS();
   private static       String[] init_STRINGS()
      {
      String[] rval = new String[  8 ];
   
      int count = GeometryTabs.unpack( rval, 0, "", 11, 92 );
      GeometryTabs.unpack( rval, count, "", 35, 37 );
  
      return rval;
      }


   // splits a blob of length-prefixed parts and decodes each part into out
   private static int unpack ( String[] out, int count, String blob, int length, int key )
      {
      // The first part's length is passed in; each later part is preceded by one char whose code
      // is its length. For example, with length 11 the first part is chars 0 to 10, char 11 gives
      // the next length n, and that part spans chars 12 to 11+n. Returns the next free slot in
      // out.
      int pos = 0;
      
      while ( true )
         {
         out[ count++ ] = GeometryTabs.decode( blob.substring( pos, pos + length ), key );
         
         pos += length;
         
         // Ends once the read position reaches the blob's end; a final length prefix pointing past
         // that end would make substring throw.
         if ( pos >= blob.length() )
            return count;
         
         length = blob.charAt( pos );
         pos   += 1;
         }
      }


   /**
    * Same scheme as ImportPanel.decode but with its own seven masks and the caller's key in place
    * of the fixed 44; for example, index 9 uses mask 109, so that char is XORed with key ^ 109.
    */
   private static String decode ( String text, int key )
      {
      char[] chars = text.toCharArray();
      
      for ( int i=0; i<chars.length; i+=1 )
         {
         int mask;
         
         switch ( i % 7 )
            {
            case 0:  mask = 24;  break;
            case 1:  mask = 84;  break;
            case 2:  mask = 109; break;
            case 3:  mask = 82;  break;
            case 4:  mask = 85;  break;
            case 5:  mask = 27;  break;
            default: mask = 58;  break;
            }
         
         chars[ i ] = (char) ( chars[ i ] ^ ( key ^ mask ) );
         }
      
      return new String( chars ).intern();
      }

   }
