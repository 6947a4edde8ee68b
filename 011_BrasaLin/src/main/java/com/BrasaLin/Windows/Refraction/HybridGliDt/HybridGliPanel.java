/*
 * Builds a horizontal split pane: tabs on the left hold the project and model controls and an info
 * panel, and a map canvas sits on the right. The project list is filled from the subdirectories of
 * the RefractionContext project directory. Picking a project sets it on the HybridGliStore and
 * refills the model list. Picking a model, toggling a checkbox or pressing apply redraws the
 * canvas from that model's grid plus optional overlays. The combo lists and the store report
 * through GenericObjectListener and the buttons and checkboxes through ActionListener. The run and
 * new buttons build a HybridGliAction with flags and hand it to RefractionContext.runAction.
 */
package com.BrasaLin.Windows.Refraction.HybridGliDt;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Refraction.HybridGliDt.HybridGliAction;
import com.BrasaLin.Math.GridData;
import com.BrasaLin.Refraction.GraphicsUtils;
import com.BrasaLin.Refraction.HybridGLI.HybridGliStore;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.AxisSettings;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Shared.InputDialogWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class HybridGliPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
   protected ComboStringListWrapper projectList;
   protected JButton                 newButton;
   protected JButton                 runButton;
   protected JButton                 refreshButton;
            
   protected CanvasWidget     mapPanel;
   protected ComboStringListWrapper modelList;
   protected JButton                refreshModelButton;
   protected JCheckBox              basemapBox;
   protected JCheckBox              labelBox;
   protected JButton                applyButton;
             
   protected HybridGliInfoPanel infoPanel;
   protected InputDialogWidget inputDialog;
            
            
    /** constructor */
   public HybridGliPanel()
   {
      super(JSplitPane.HORIZONTAL_SPLIT);
      
      // The checkboxes and infoPanel must exist before createTabs runs, because createControlPanel
      // adds the checkboxes and createTabs adds infoPanel. If they were built later, null would be
      // added in their place.
      basemapBox = new JCheckBox(strings[22]);
      labelBox   = new JCheckBox(strings[19]);
      
      infoPanel = new HybridGliInfoPanel();
     
      try
      {
         setLeftComponent(createTabs());
         setRightComponent(createMapPanel());
         
         // The project list is filled first so that the next call can pick the store's current
         // project from its entries.
         refreshProjectList();
         RefractionContext refractionContext = RefractionContext.singleton();
         
         projectList.setPreferredSelected(refractionContext.getHybridGliStore().getProjectName());
         
         // The model list is filled last, after the store's project is known, so it shows that
         // project's models.
         refreshModelList();
         
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // constructor
   
   
   /** create tabs and components */
    protected JComponent createTabs()
    {
       try
       {
          JTabbedPane jtp = new JTabbedPane();
          
          
          jtp.addTab(strings[7],createControlPanel());
          jtp.addTab(strings[12],infoPanel);
          
          return jtp;
       }
       catch(Exception e) { ExceptionMonitor.add(e); }
       return null;
    } // createTabs
    
   
   /** create GUI components */
   protected JComponent createControlPanel()
   {
      try
      {
         LinearLayoutWidget panel = LinearLayoutWidget.vert(3,null);
         
         LinearLayoutWidget subPanel = panel.createVertical(0,strings[4],0);
         projectList = new ComboStringListWrapper();
         
         subPanel.addComponent(projectList,0);
         // Registering on the wrapper's listener makes a selection reach
         // handleGenericObjectListener with source == projectList.
         projectList.listener().addListener(this);
         
         runButton = subPanel.createButton(strings[9],this,0);
         refreshButton = subPanel.createButton(strings[18],this,0);
         newButton = subPanel.createButton(strings[3],this,0);
         
         subPanel = panel.createVertical(0,strings[11],0);
         
         modelList = new ComboStringListWrapper();
         // The model list reports selections through the same generic listener, which redraws the
         // map.
         subPanel.addHorzPair(new JLabel(strings[0]),0,modelList,10);
         modelList.listener().addListener(this);
         
         refreshModelButton = subPanel.createButton(strings[1],this,0);
         
         subPanel.addHorzPair(basemapBox,10,labelBox,10);
         
         basemapBox.addActionListener(this);
         labelBox.addActionListener(this);
         
         // The apply button, like both checkboxes, goes to actionPerformed, where all three
         // trigger renderSelectedMap.
         applyButton = subPanel.createButton(strings[14],this,0);
         
         // setSelected called from code fires no ActionEvent, so checking both boxes here starts
         // no render.
         basemapBox.setSelected(true);
         labelBox.setSelected(true);
         
         
         panel.addStretch(10);
         Tools_FontChanger.changeSizeOfFont(panel,-2,null,true);
         return panel;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
      return null;
   } // createControlPanel
   
   
   /** create canvas for map */
   protected JComponent createMapPanel()
   {
      try
      {
         mapPanel = new CanvasWidget(true);
         return mapPanel;
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
      return null;
   } // createMapPanel
   
   
   /** implement GenericObjectListener.Listener */
   public void handleGenericObjectListener(Object source, Object object)
   {
      try
      {
         String cmd = null;
         
         // Only a String payload is used as a command; any other payload leaves cmd null, so a
         // store event is ignored.
         if(object != null && object instanceof String) cmd = (String)object;
         
         HybridGliStore hybridGliStore = (RefractionContext.singleton()).getHybridGliStore();
         
         if(source == projectList)
         {
            // A project picked from the list is set with -9999.0 as its second argument, whereas
            // createNewModel passes the altitude the user entered.
            hybridGliStore.setProject(projectList.getSelectedString(),-9999.0);
            refreshModelList();
         }
         else if(source == modelList)
         {
            renderSelectedMap();
         }
         else if(source == hybridGliStore &&
            cmd != null && cmd.equalsIgnoreCase(strings[5]))  refreshModelList();
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   } // handleGenericObjectListener
   
   
   /** implement ActionListener */
   @Override
   public void actionPerformed(ActionEvent e) 
   {
      try
      {
         SharedApplicationData.singleton().getComponentManager();
         
         // Every checkbox change rebuilds the whole plot, since renderSelectedMap clears it first.
         if(e.getSource() == basemapBox || e.getSource() == labelBox ||
            e.getSource() == applyButton) 
         {
            renderSelectedMap();
         }
         else if(e.getSource() == refreshModelButton)
         {
            refreshModelList();
         }
         else if(e.getSource() == refreshButton)
         {
            // Projects are refreshed before models, so the model list matches the current project.
            refreshProjectList();
            refreshModelList();
         }
         else if(e.getSource() == runButton)
         {
            runProject();
         }
         else if(e.getSource() == newButton)
         {
            createNewModel();
         }
      }
      catch(Exception err) { ExceptionMonitor.add(err); }
   } // actionPerformed
   
   
   /** add overlay grids */
   protected void addOverlays()
   {
      try
      {
         // Each checked box adds one overlay grid on top of whatever grid the caller has already
         // added; an unchecked box adds nothing.
         if(basemapBox.isSelected())
         {
            mapPanel.getPlot().addGrid(GraphicsUtils.loadOverlay(strings[8],
               3,Color.LIGHT_GRAY), -9999);
         }
         
         if(labelBox.isSelected())
         {
            mapPanel.getPlot().addGrid(GraphicsUtils.loadOverlay(strings[16],
               3,Color.LIGHT_GRAY), -9999);
         }
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   }
   
   
   /** render default map */
   protected void renderDefaultMap()
   {
      try
      {
         // The plot is cleared first so that repeated renders do not stack grids.
         mapPanel.getPlot().clear();
         
         GridData gridData = GraphicsUtils.loadGrid(50.0,50.0,
            strings[13],true);
         
         // If no grid loads, the overlays are still drawn on the empty plot.
         if(gridData != null)
         {
            mapPanel.getPlot().addGrid(gridData,0);
         }
         
         addOverlays();
         
         mapPanel.setMapName(modelList.getSelectedString());
         mapPanel.getPlot().getAxisSettings().
            setMapDisplayMode(AxisSettings.MapDisplayMode.Basemap);
         // refresh comes last so that the grids, map name and display mode set above all show in
         // one redraw.
         mapPanel.getPlot().refresh();
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // renderDefaultMap
   
   
   /** render selected model map */
   protected void renderSelectedMap()
   {
      try
      {
         mapPanel.getPlot().clear();
         
         HybridGliStore hybridGliStore = (RefractionContext.singleton()).getHybridGliStore();
         
         GridData gridData = hybridGliStore.getModelGrid(modelList.getSelectedString());
         // With no model selected, or a name the store has no grid for, gridData is null and only
         // the overlays appear.
         if(gridData != null) mapPanel.getPlot().addGrid(gridData,0);
            
         addOverlays();
         
         mapPanel.setMapName(modelList.getSelectedString());
         mapPanel.getPlot().getAxisSettings().
            setMapDisplayMode(AxisSettings.MapDisplayMode.Basemap);
         mapPanel.getPlot().refresh();
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // renderSelectedMap
   
   
   /** refresh model list */
   protected void refreshModelList()
   {
      try
      {
         HybridGliStore hybridGliStore = (RefractionContext.singleton()).getHybridGliStore();
         
         // The list is replaced with the store's model names for its current project.
         modelList.setStringArray(hybridGliStore.getModelNames());
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // refreshModelList
   
   
   /** refresh the projectList component on the GUI */
   protected void refreshProjectList()
   {
      try
      {
         RefractionContext refractionContext = RefractionContext.singleton();
         
         String dir = refractionContext.getProjectDirectory();
         // Each project is a subdirectory of the project directory, so only folders show up in
         // this list.
         ArrayList<String> list = Tools_FileSystem.subdirectories(dir,false);
         projectList.setStringArray(list);
      }
      catch(Exception e) { ExceptionMonitor.add(e); }
   } // refreshProjectList
   
   
   /** run project */
   protected void runProject()
   {
      try
      {
         HybridGliAction action = new HybridGliAction();
         
         // Running passes two false flags and no project name, so the action works from the
         // context's state.
         action.parameters.bool_put(strings[17],false);
         action.parameters.bool_put(strings[6],false);
         
         RefractionContext refractionContext = RefractionContext.singleton();
         
         refractionContext.runAction(action);
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // runProject
   
   
   /** create a new model */
   protected void createNewModel()
   {
      try
      {
         // The dialog is built once on first use and the same one is reused on later calls.
         if(inputDialog == null)
         {
            inputDialog = new InputDialogWidget(null,
               strings[15],
               strings[20],
               strings[10]);
         }
         
         inputDialog.showDialog();
         
         String name = inputDialog.getString(0); // model name
         // The altitude is read before the name is checked, so it is read even when the name is
         // then rejected.
         double defaultAltitude = inputDialog.getDouble(1,3000.0,500.0,20000.0);
            
         if(name == null) return;
         if(name.length() < 1) return;
         name = Tools_Strings.removeSpace(name);
         // A model name needs at least two chars after removeSpace, whereas the menu's
         // createProject accepts one.
         if(name.length() < 2) return;
         
         RefractionContext refractionContext2 = RefractionContext.singleton();
         
         String path = refractionContext2.getProjectDirectory() + ""+name;
         
         // An existing file or folder of that name blocks creation with an error dialog.
         if(Tools_FileSystem.exists_path(path))
         {
            JOptionPane.showMessageDialog(null,strings[24],strings[23],JOptionPane.ERROR_MESSAGE);
            return;
         }
         
         // The store is switched to the new name and altitude before the action runs. Unlike the
         // menu's createProject, the name is not passed as an action parameter.
         RefractionContext.singleton().getHybridGliStore().setProject(name,defaultAltitude);
         
         HybridGliAction action = new HybridGliAction();
         action.parameters.bool_put(strings[21],false);
         action.parameters.bool_put(strings[2],false);
         
         RefractionContext refractionContext = RefractionContext.singleton();
         refractionContext.runAction(action);
      }
      catch(Exception e){ ExceptionMonitor.add(e); }
   } // createNewModel
   
       
   private static final String[] strings;
   
   static
   {
      // The two calls fill one table of 25, with the second set starting where the first ends.
      String[] decoded = new String[25];
      int count = decodeStrings("", 11, 12, decoded, 0);
      decodeStrings("", 27, 63, decoded, count);
      strings = decoded;
   }
   
   /** decode length-prefixed segments of data into out, starting at index; returns the next free index */
   private static int decodeStrings(String data, int firstLength, int key, String[] out, int index)
   {
      // This uses the same segment scheme as the menu's decoder, with a different mask: each char
      // is XORed with key ^ mask[i % 7].
      int[] mask = {17,11,81,96,106,113,63};
      int pos = 0;
      int len = firstLength;
      while(true)
      {
         char[] chars = data.substring(pos, pos + len).toCharArray();
         for(int i = 0; i < chars.length; i++)
         {
            chars[i] = (char)(chars[i] ^ (key ^ mask[i % 7]));
         }
         out[index++] = new String(chars).intern();
         pos += len;
         // Past the end of data the method returns the next free index. Otherwise the char at pos
         // is the next segment's length and is skipped.
         if(pos >= data.length()) return index;
         len = data.charAt(pos);
         pos++;
      }
   }
} // HybridGliPanel
