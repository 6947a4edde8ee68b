/*
 * Hosts a geometry list sidebar on the left and a tabbed area on the right. When
 * handleGenericObjectListener is called, it reads the sidebar's selected name and type and builds
 * a tab title from them. It then selects an open tab whose title matches ignoring case, or else
 * adds a GeometryTabs or GeometryImportTabs view chosen by the type. The pane also registers with
 * the shared Messenger and supplies title, subtitle and tooltip text as a TabDescriptor; its
 * action, item and message handlers do nothing.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class TabbedSplitPane
   extends JSplitPane
   implements ActionListener, GenericObjectListener.Listener, Messenger.Listener, ItemListener, TabDescriptor
   {
   /**
    * One tab per opened item; the formatted title doubles as the key for finding an already open
    * tab.
    */
   protected JTabbedPane tabs;

   protected GeometryListWidget sidebar;
   /**
    * Descriptor text comes from the STRINGS table built at class load.
    */
   @Override public String getTitle      () { return TabbedSplitPane.STRINGS[  2 ]; }
   @Override public String getSubtitle   () { return TabbedSplitPane.STRINGS[  0 ]; }
   @Override public String getTooltip    () { return TabbedSplitPane.STRINGS[  3 ]; }
   @Override public boolean isCloseable  () { return true; }

   public TabbedSplitPane ( )
      {
      super( JSplitPane.HORIZONTAL_SPLIT );
      
      // Assigned outside the try, so tabs is set even if building the sidebar fails.
      this.tabs = new JTabbedPane();
      
      try {
         this.setRightComponent( tabs );
         this.setLeftComponent( createLeftComponent() );
         
         this.setOneTouchExpandable( true );
         
         Messenger.singleton().addListener( this );
         
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }
      }


   protected JComponent createLeftComponent ( )
      {
      try {
         LinearLayoutWidget layout = LinearLayoutWidget.vert( 0, null );
         // The sidebar must be set before any handleGenericObjectListener call, which reads its
         // selectedName and selectedType.
         this.sidebar = new GeometryListWidget( this );
         
         layout.addComponent( this.sidebar, 10 );
         
         return layout;
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         
         return null;
         }
      }
   
   
   @Override public void itemStateChanged  ( ItemEvent   e )
      {
      }


   @Override public void actionPerformed ( ActionEvent   e )
      {
      }


   @Override public void handleMessenger   ( Messenger.Message message,
                                             Object       arg0  ,
                                             Object       arg1  )
      {
      }


   @Override public void handleGenericObjectListener( Object arg0, Object arg1 )
      {
      RefractionProject[] inputs = GeometryEditor.getContext();
      
      try {
         String name = this.sidebar.selectedName;
         String type = this.sidebar.selectedType;
         
         // Name and type go through the STRINGS[1] format pattern, so the same selection always
         // yields the same title and is found again by the scan below.
         String tabName = String.format( TabbedSplitPane.STRINGS[  1 ], name, type );
         
         boolean isGeometry   = false;
         boolean stoppedEarly = false;
         
         // Check if the tab already exists
         for ( int i=0; i<this.tabs.getTabCount(); i+=1 )
            {
            String tabTitle = this.tabs.getTitleAt( i );
            
            boolean matches = tabTitle.equalsIgnoreCase( tabName );
         
            // without a context only the first title is compared, and it decides the geometry tab
            if ( inputs == null )
               {
               isGeometry   = matches;
               stoppedEarly = true;
               break;
               }
         
            // A case-insensitive title match selects the existing tab and returns, so a repeated
            // selection never adds a duplicate.
            if ( matches )
               {
               this.tabs.setSelectedIndex( i );
               return;
               }
         
            }
         
         // After a full scan with no match, the type alone decides: a type equal to Pecos.E,
         // ignoring case, adds a GeometryTabs view.
         if ( !stoppedEarly )
            isGeometry = type.equalsIgnoreCase( Pecos.E );
         
         if ( isGeometry )
            {
            this.tabs.addTab( tabName, new GeometryTabs( name ) );
            this.tabs.setTabComponentAt( this.tabs.getTabCount() - 1, new ButtonTabComponent( this.tabs ) );
            }

         // Tested independently of isGeometry. Each added tab gets a ButtonTabComponent at the new
         // last index, tab count minus one.
         if ( type.equalsIgnoreCase( Pecos.F ) )
            {
            this.tabs.addTab( tabName, new GeometryImportTabs( name ) );
            this.tabs.setTabComponentAt( this.tabs.getTabCount() - 1, new ButtonTabComponent( this.tabs ) );
            }
         
         }
      catch ( Exception ex )
         {
         ExceptionMonitor.add( ex );
         }
      }
   
   
   /**
    * Four descriptor strings, filled from two blobs in sequence; indexes 0, 2 and 3 back the
    * TabDescriptor getters and 1 is the title pattern.
    */
   private static final String[] STRINGS = TabbedSplitPane.init_STRINGS();
   private static       String[] init_STRINGS()
      {
      String[] rval = new String[  4 ];
   
      int count = TabbedSplitPane.unpack( rval, 0, "", 8, 80 );
      TabbedSplitPane.unpack( rval, count, "", 35, 25 );
   
      return rval;
      }


   // splits a blob of length-prefixed parts and decodes each part into out
   private static int unpack ( String[] out, int count, String blob, int length, int key )
      {
      // Reads length-prefixed parts as described for GeometryTabs.unpack and returns the slot
      // after the last filled one, which init_STRINGS passes to its second call.
      int pos = 0;
      
      while ( true )
         {
         out[ count++ ] = TabbedSplitPane.decode( blob.substring( pos, pos + length ), key );
         
         pos += length;
         
         if ( pos >= blob.length() )
            return count;
         
         length = blob.charAt( pos );
         pos   += 1;
         }
      }


   /**
    * Each char is XORed with key ^ mask, the mask picked by index mod 7. For example, at index 3
    * the mask is 117, so with key 80 from the first init_STRINGS call that char is XORed with 80 ^
    * 117, which is 37.
    */
   private static String decode ( String text, int key )
      {
      char[] chars = text.toCharArray();
      
      for ( int i=0; i<chars.length; i+=1 )
         {
         int mask;
         
         switch ( i % 7 )
            {
            case 0:  mask = 107; break;
            case 1:  mask = 94;  break;
            case 2:  mask = 94;  break;
            case 3:  mask = 117; break;
            case 4:  mask = 101; break;
            case 5:  mask = 47;  break;
            default: mask = 46;  break;
            }
         
         chars[ i ] = (char) ( chars[ i ] ^ ( key ^ mask ) );
         }
      
      return new String( chars ).intern();
      }

   }
