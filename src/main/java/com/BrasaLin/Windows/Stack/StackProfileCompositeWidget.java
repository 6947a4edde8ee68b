/*
 * Builds a three-tab pane holding a profile manager and two stack comparison views. When the
 * profile manager reports a change, its selected profile is passed to both comparison widgets,
 * which then reload their own stacks.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;

import javax.swing.JTabbedPane;

/**
 * Defines the tabs
 */
public class StackProfileCompositeWidget 
       extends JTabbedPane 
       implements GenericObjectListener.Listener, 
                  ISaveableFrame
{
   public String TAB_NAME() 
   { 
      // Returns the fully qualified class name as the tab's identifying name.
      return "com.BrasaLin.Windows.Stack.StackProfileCompositeWidget";
   }
   
   public String TAB_LABEL() 
   { 
      return "Profile stacks"; 
   }
   
   public String TAB_DESCRIPTION() 
   { 
       return "Profile stacks"; 
   }
   
   public boolean TAB_UNIQUE()
   {
      return true;
   }
   
   protected StackProfileManagerWidget m_profileWidget;
   protected StackComparisonWidget m_stackCompareWidget;
   protected SlidingStackComparisonWidget m_slideCompareWidget;
   
   public StackProfileCompositeWidget() 
   {      
      try 
      {
         m_profileWidget = new StackProfileManagerWidget();
         m_stackCompareWidget = new StackComparisonWidget();
         m_slideCompareWidget = new SlidingStackComparisonWidget();
         
         addTab("Profile creation / selection", m_profileWidget);
         addTab("Create and view stacks along profile", m_stackCompareWidget);
         addTab("Additional stack comparison options", m_slideCompareWidget);
         
         // Only the profile manager is listened to, and its events are the ones acted on below.
         m_profileWidget.listener().addListener(this);
         // At construction no profile has been set, so both comparison widgets start in their
         // no-profile state.
         m_slideCompareWidget.reloadProfile();
         m_stackCompareWidget.reloadProfile();
      }
      catch (Exception ex) 
      {
         ExceptionMonitor.add(ex);
      }
   } 
           
   @Override
   public void handleGenericObjectListener(Object sender, Object data) 
   {
      try
      {
         // Events from any other sender are ignored.
         if (sender != m_profileWidget) return;
         m_stackCompareWidget.setSeismicProfile(m_profileWidget.selectedProfile());
         m_slideCompareWidget.setSeismicProfile(m_profileWidget.selectedProfile());
      }
      catch(Exception ex) { ExceptionMonitor.add(ex); }
   }
   
} // end class StackProfileCompositeWidget
