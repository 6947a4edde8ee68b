package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayMode;
import com.BrasaLin.Windows.ASCII.TableEditPane;
import com.BrasaLin.Windows.ApplicationFrames.AppFrameComponent;
import com.BrasaLin.Windows.Java2D.CanvasWidget;
import com.BrasaLin.Windows.Java2D.UserEventHandler.AngleHandler;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.CurveRecord;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayCurve;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayEditDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayGraphPanel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayGroupNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayKind;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayModelListener;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayNode;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.DelayTreeModel;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ImportDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelReader;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.RenameDialog;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.SurfaceDelayPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.LayerDelayPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.ModelPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.VelocityPage;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.WizardState;
import com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard.CurveList;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.tree.TreePath;

//-------------------------------------------------------------------------------------------

public class DelayTimeEditor extends JSplitPane implements AppFrameComponent, ActionListener, 
   Messenger.Listener, GenericObjectListener.Listener, ItemListener, ChangeListener, MouseListener, DelayModelListener
{
	                                                                                        // Associated Objects
	WizardState wizardState;
	com.BrasaLin.Windows.Wizard.WizardDialog wizardDialog;
	
	
	                                                                                        // GUI Components
    protected CanvasWidget previewCanvas;
    protected CanvasWidget spareCanvas;
    
   protected JTree tree;
   protected DelayGraphPanel upperGraph=new DelayGraphPanel(true,false);
   protected DelayGraphPanel lowerGraph=new DelayGraphPanel(false,true); 
   protected AngleHandler eventHandler=new AngleHandler();

   protected CurveList curveSet = new CurveList(3); 

                                                                                        // Application Objects
   DelayModel delayModel;
   
   DelayTreeModel    treeModel;
   
   protected JButton importButton;
   protected ComboStringListWrapper modelList=new ComboStringListWrapper();
   protected boolean suppressEvents=true;
   JScrollPane treeScroll;
   JButton viewButton;
   JButton wizardButton;
   JButton renameButton;
   JButton clearButton;
   
   protected JButton applyButton;
   
   protected ButtonGroup offsetGroup=new ButtonGroup();
   protected JRadioButton fixedTimeRadio=new JRadioButton(STRINGS[8]);
   protected JRadioButton tieTimeRadio=new JRadioButton(STRINGS[44]);
   protected JRadioButton userTimeRadio=new JRadioButton(STRINGS[16]);

   protected JLabel statusLabel=new JLabel(" ");
  
   
   protected JTextField timeField=new JTextField(STRINGS[47]);
 

   protected JTextField tieValueField=new JTextField(STRINGS[17]);
   protected JTextField userValueField=new JTextField(STRINGS[48]);
   protected JTextField fixedValueField=new JTextField(STRINGS[5]);
   
   protected JTextField minField=new JTextField(STRINGS[46]);
   protected JTextField maxField=new JTextField(STRINGS[49]);
   protected JCheckBox autoFitCheck=new JCheckBox(STRINGS[33]);
   
   protected JCheckBox zeroMeanCheck=new JCheckBox(STRINGS[28]);
   protected JTextField shiftField=new JTextField("");

   protected JCheckBox tieCheck=new JCheckBox(STRINGS[7]);
   protected JTextField tieTargetField=new JTextField(STRINGS[13]);
   
   protected JRadioButton absoluteRadio=new JRadioButton(STRINGS[18]);
   protected JRadioButton relativeRadio=new JRadioButton(STRINGS[20]);
   protected ButtonGroup scaleGroup=new ButtonGroup();
   protected JTextField scaleField=new JTextField(STRINGS[19]);
   
   protected int maxCurves=4;
   protected int currentIndex=0;
   protected JComboBox<String> curveCombo=new JComboBox<>();
   protected JCheckBox multiCurveCheck=new JCheckBox(STRINGS[37]);

   private static final String[] STRINGS;

   // Decodes the packed string table
   static
   {
      String[] table = new String[63];
      int count = 0;
      String packed = "";
      int packedLength = ""
              .length();
      char chunkLength = '\u0005';
      int pos = -1;
      outer: while (true)
      {
         int seed = 125;
         pos++;
         String chunk = packed.substring(pos, pos + chunkLength);
         int pass = -1;
         while (true)
         {
            int mode = pass;
            char[] chars = chunk.toCharArray();
            int total = chars.length;
            int key = seed;
            int index = 0;
            while (true)
            {
               if (total <= index)
               {
                  String decoded = new String(chars).intern();
                  switch (mode)
                  {
                     case 0:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < packedLength)
                        {
                           chunkLength = packed.charAt(pos);
                           break;
                        }
                        STRINGS = table;
                        break outer;
                     default:
                        table[count++] = decoded;
                        if ((pos += chunkLength) < packedLength)
                        {
                           chunkLength = packed.charAt(pos);
                           continue outer;
                        }
                        packed = "";
                        packedLength = ""
                                .length();
                        chunkLength = '\u000f';
                        pos = -1;
                        break;
                  }
                  seed = 120;
                  pos++;
                  chunk = packed.substring(pos, pos + chunkLength);
                  pass = 0;
                  break;
               }
               char current = chars[index];
               int mask;
               switch (index % 7)
               {
                  case 0:
                     mask = 116;
                     break;
                  case 1:
                     mask = 12;
                     break;
                  case 2:
                     mask = 91;
                     break;
                  case 3:
                     mask = 6;
                     break;
                  case 4:
                     mask = 54;
                     break;
                  case 5:
                     mask = 22;
                     break;
                  default:
                     mask = 62;
                     break;
               }
               chars[index] = (char) (current ^ (key ^ mask));
               index++;
            }
         }
      }
   }

   
   //-----------------------------------------------------------------------------------

   @Override
   public String getTitle()
   {
      return STRINGS[24];
   }

   //-----------------------------------------------------------------------------------

   @Override
   public String getHelpTopic()
   {
      return STRINGS[27];
   }

   //-----------------------------------------------------------------------------------

   @Override
   public String getIconName()
   {
      return STRINGS[2];
   }
   
   @Override
   public boolean isResizable()
   {
      return false;
   }
   
   public DelayTimeEditor()
   {
	   super(JSplitPane.HORIZONTAL_SPLIT);                                                         
	   
	   try
	   {
		   setRightComponent(buildRightPane());
		   setLeftComponent(buildLeftPane());  
		   
		   Messenger.singleton().addListener(this);
		   
	      loadModelNames();
	      
	      loadSelectedModel();
	      curveSet.setCurveCount(curveCombo.getSelectedIndex()+1);
	   }
	   catch (Exception ex)
	   {
		   ExceptionMonitor.add(ex);
	   }
   }
   
   
   //-----------------------------------------------------------------------------------

   protected void showAsciiComponent() throws Exception
   {
      try
      {
      
                                                                                                 // Get the component manager
         IComponentManager componentManager=SharedApplicationData.singleton().getComponentManager();
   
                                                                                                 // Show the component
         componentManager.showComponent(TableEditPane.class.getName(),
                                        STRINGS[0],
                                        STRINGS[45],
                                        false);
      }
      catch (Exception ex)
      {
         
         ExceptionMonitor.add(ex);
      }   
   }
   
   //-----------------------------------------------------------------------------------

   protected void loadSelectedModel()
   {
      try
      {
         String modelName=modelList.getSelectedString();
         
         if (modelName==null) return;                                                            // Invalid selection
         
         if (modelName.length()<1) return;                                                       // Empty name
         
         DelayModel delayModel=new DelayModel(modelName);
         
         setDelayModel(delayModel);       
      }      
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }   
   }
   
   //-----------------------------------------------------------------------------------
   protected void applyDelayToCurves()
   {
	   try
	   {
		   int n = curveSet.records.size();
		   double xRef = Tools_Widget.extractDouble(scaleField,100.,1.,10000.);
		   
		   for(int i=0; i<n; i++)
		   {
			   CurveRecord cr = curveSet.records.get(i);
			   cr.update(delayModel,cr.startX, cr.startY, cr.endX, cr.endY, relativeRadio.isSelected(), xRef);
			   curveSet.graphs.get(i).getCanvas().refresh(); 
		   }
	   }
	   catch (Exception ex)
	   {
		   ExceptionMonitor.add(ex);
	   }
   }
   
   //-----------------------------------------------------------------------------------
   
   protected void applyNextCurve()
   {
	   try
	   {
      
    	   while(currentIndex<0)
    		  currentIndex++;
    	   if(currentIndex>curveCombo.getSelectedIndex())
    		  currentIndex=0;
    	   CurveRecord cr = curveSet.records.get(currentIndex);
    	   double xRef = Tools_Widget.extractDouble(scaleField,100.,1.,10000.);
    	   cr.update(delayModel,eventHandler.startX,eventHandler.startY,eventHandler.endX, eventHandler.endY,
           		relativeRadio.isSelected(), xRef);
    	   curveSet.graphs.get(currentIndex).getCanvas().refresh(); 
    	   refreshCurves();
    	   currentIndex++;
    	   upperGraph.graph.getCanvas().repaint();
	   }
	   catch(Exception ex)
	   {
		   ExceptionMonitor.add(ex);
	   }
   }

	//-----------------------------------------------------------------------------------
       
   public void handleGenericObjectListener(Object source, Object arg)
   {
      try
      {              
          if (source==modelList)
          {
             if (suppressEvents) return;
             loadSelectedModel();
          }
          else if ((source == eventHandler) && !eventHandler.inProgress && !eventHandler.cancelled)
          {
        	  applyNextCurve();
          }
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }        
    }
    
    void loadLastModel()
    {
    	try
    	{
    		new ModelReader(null,STRINGS[26]);
    		String modelFileName=SharedApplicationData.singleton().modelFileName;
    		if(DelayModel.exists(modelFileName))
    		{
    			DelayModel delayModel=new DelayModel(modelFileName);
    	         setDelayModel(delayModel);    		
    		}
    	}
    	catch(Exception ex)
    	{
    		ExceptionMonitor.add(ex);
    	}
    }
    
    //-----------------------------------------------------------------------------------

    protected void setDelayModel(DelayModel tableModel)
    {
       try
       {
	           
          if (tableModel==delayModel) return;
          
          if (delayModel!=null)
             delayModel.close();   
          
          wizardDialog=null;
          wizardState=null;
          
          delayModel=tableModel;
          
       	  treeModel = new DelayTreeModel(delayModel);

          delayModel.setOption(0, Boolean.valueOf(true));
          
          delayModel.addListener(this);
          
          tree.setModel(treeModel);
            
          upperGraph.setModel(tableModel);
          lowerGraph.setModel(tableModel);
       }
       catch (Exception ex)
       {
          ExceptionMonitor.add(ex);
       }
    }
    
    
    
    
    //-----------------------------------------------------------------------------------
   
   protected void importModel()
   {
      try
      {
         ImportDialog imporDialog=new ImportDialog();
         
         imporDialog.display();
         
         if (imporDialog.isAccepted()==true)
         { 
              
            DelayModel delayModel=new DelayModel(imporDialog.getFileName());
            
            loadModelNames();
            
            suppressEvents=true;
            
            modelList.setPreferredSelected(delayModel.getName());
            
            suppressEvents=false;
            
            setDelayModel(delayModel);
         }         
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   //-----------------------------------------------------------------------------------

   @Override
   public void stateChanged(ChangeEvent changeEvent)
   {
   }
   
   protected void refreshCurves()
   {
      try
      {
    	  ArrayList<CurveRecord> listOfCurves = new ArrayList<CurveRecord>();
    	  for(int i=0; i<=curveCombo.getSelectedIndex(); i++)
    	  {
    		  CurveRecord cr = curveSet.records.get(i);
    		  listOfCurves.add(cr);
    	  }
    	  upperGraph.setCurves(listOfCurves);
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }             
   }
   
   //-----------------------------------------------------------------------------------

   @Override
   public void itemStateChanged(ItemEvent itemEvent)
   {     
      try
      {
      
         if (itemEvent.getSource()!=curveCombo) return;
         
         currentIndex=0;
         
         curveSet.setCurveCount((curveCombo.getSelectedIndex()+1));
         refreshCurves();
      }
      catch (Exception ex)
      {
        ExceptionMonitor.add(ex);
      }         
   }
   
   //-----------------------------------------------------------------------------------

   protected DatabaseConnection getProjectData()
   {
      try
      {
         return RefractionContext.singleton().getDatabase();
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
   //-----------------------------------------------------------------------------------

   public void handleMessenger(Messenger.Message message, Object broadcaster, Object arg)
   {
      try
      {
        if (message==Messenger.Message.ProjectPolygonModified)
        {
           upperGraph.reload();
           lowerGraph.reload();
        }
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
      
   }

   //-----------------------------------------------------------------------------------

   @Override
   public void actionPerformed(ActionEvent actionEvent)
   {     
     try
     {
         if (importButton==actionEvent.getSource()) importModel();
         if (actionEvent.getSource()==viewButton) showAsciiComponent();
         if (actionEvent.getSource()==wizardButton) runWizard();
         if (actionEvent.getSource()==clearButton)
         {
        	 RefractionContext.singleton().getPolygons().clear();
        	 RefractionContext.singleton().refresh();
        	 Messenger.broadcast(Messenger.Message.ProjectPolygonModified, this, null);
         }
         if (actionEvent.getSource()==multiCurveCheck) curveSet.setMultiCurve(multiCurveCheck.isSelected());
         if (actionEvent.getSource()==renameButton)
         {
            RenameDialog renameDialog=new RenameDialog(delayModel);
            
            renameDialog.display();
            if (renameDialog.isAccepted()==true)
            {
               String oldName=renameDialog.getOldName();
               String newName=renameDialog.getNewName();
               delayModel.rename(oldName,newName);
            }
         }
     }

     catch (Exception ex)
     {
        ExceptionMonitor.add(ex);
     }         
   }
   
   //-----------------------------------------------------------------------------------

   protected JComponent buildLeftPane()
   {
      try
      {
         JTabbedPane tabbedPane=new JTabbedPane();
         
         tabbedPane.addTab(STRINGS[21],buildTreePanel());         
         tabbedPane.addTab(STRINGS[41],buildCurvePanel());    
                 
         return tabbedPane;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }            
   }
   
   //-----------------------------------------------------------------------------------

   protected JComponent buildRightPane()
   {
      try
      {
         JTabbedPane tabbedPane=new JTabbedPane();
         
         tabbedPane.addTab(STRINGS[57],lowerGraph);
         lowerGraph.graph.getCanvas().initialize();
         
         curveSet=new CurveList(4);
         tabbedPane.addTab(STRINGS[36],curveSet);
        
         return tabbedPane;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }            
   }
   
   //-----------------------------------------------------------------------------------

   protected JComponent buildOffsetPanel()
   {
      try
      {
         LinearLayoutWidget linearWidget=LinearLayoutWidget.vert(0,null);
                  
                                                                                        // Selection Type (Panel)

         offsetGroup.add(fixedTimeRadio);
         offsetGroup.add(tieTimeRadio);
         offsetGroup.add(userTimeRadio);
         
         fixedTimeRadio.setSelected(true);
         
         fixedTimeRadio.addActionListener(this);
         tieTimeRadio.addActionListener(this);
         userTimeRadio.addActionListener(this);
         
         GridLayoutWidget gridWidget=linearWidget.createGridLayoutWidget(3,STRINGS[11],0);
         
         int col=0;
         gridWidget.addSimple(col++,fixedTimeRadio,fixedValueField);
         gridWidget.addSimple(col++,tieTimeRadio,tieValueField);
         gridWidget.addSimple(col++,userTimeRadio,userValueField);
         
         fixedValueField.setEnabled(fixedTimeRadio.isSelected());
         tieValueField.setEnabled(tieTimeRadio.isSelected());
         userValueField.setEnabled(userTimeRadio.isSelected());

                                                                                        // Chart range (Panel)
         
         
         gridWidget=linearWidget.createGridLayoutWidget(0,STRINGS[15],0);
         
         col=0;
         gridWidget.addSimple(col++,new JLabel(STRINGS[39]),minField);
         gridWidget.addSimple(col++,new JLabel(STRINGS[60]),maxField);
         
                                                                                        // Zero mean (Panel)
         String zeroMeanText=STRINGS[30];
         
         LinearLayoutWidget linearWidget1=linearWidget.createVertical(0,STRINGS[25],0);           
          linearWidget1.addComponent(new JLabel(zeroMeanText,JLabel.CENTER),0);
          linearWidget1.addComponent(zeroMeanCheck,0);
          zeroMeanCheck.setSelected(true);
          linearWidget1.addHorzPair(new JLabel(STRINGS[52]),0,shiftField,10);
                                                
         
                                                                                        // Time Lock (Panel)
         String tieText=STRINGS[38];         

         linearWidget1=linearWidget.createVertical(0,STRINGS[4],0);
         linearWidget1.addComponent(new JLabel(tieText,JLabel.CENTER),0);
         linearWidget1.addComponent(tieCheck,0);
         tieCheck.setSelected(false);
         linearWidget1.addHorzPair(new JLabel(STRINGS[9]),0,tieTargetField,10);
         
                                                                                        // Controls
         linearWidget.addHorzPair(new JLabel(STRINGS[31]),0,timeField,10);
         linearWidget.addComponent(autoFitCheck,0);
         applyButton=linearWidget.createButton(STRINGS[61],this,0);
         linearWidget.addComponent(statusLabel,0);
         
         
         linearWidget.addStretch(10);    
         
         return linearWidget;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }
   }
   
 //-----------------------------------------------------------------------------------

   protected JComponent buildCurvePanel()
   {
      try
      {
         JPanel parentWidget = new JPanel();
         parentWidget.setLayout(new BorderLayout());
         LinearLayoutWidget linearWidget=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,3,null);
            for(int i=1; i<=maxCurves;i++)
            	curveCombo.addItem(Integer.toString(i)+STRINGS[32]);
            curveCombo.setSelectedIndex(2);
            curveCombo.addItemListener(this);
            linearWidget.addComponent(curveCombo,0);
            linearWidget.addComponent(multiCurveCheck,0);
            multiCurveCheck.setSelected(true);
            multiCurveCheck.addActionListener(this);    
         
                                                                                        // Scale type
        
         GridLayoutWidget gridWidget=linearWidget.createGridLayoutWidget(3,STRINGS[29],0);
         
         int col=0;
         gridWidget.addSimple(col++,absoluteRadio,relativeRadio);
         gridWidget.addSimple(col++,new JLabel(STRINGS[56]),scaleField);                   
         scaleGroup.add(absoluteRadio);
         scaleGroup.add(relativeRadio);
         relativeRadio.setSelected(true);
        
                                                                                                 // Adjust the font size
         Tools_FontChanger.changeSizeOfFont(linearWidget, -2, null, true);
         parentWidget.add(linearWidget,STRINGS[50]);
         
         return parentWidget;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }            
   }

   //-----------------------------------------------------------------------------------

   protected JComponent buildTreePanel()
   {
      try
      {
         JSplitPane splitPane=new JSplitPane(JSplitPane.VERTICAL_SPLIT);
         
         LinearLayoutWidget linearWidget=LinearLayoutWidget.vert(0,null);
         
         LinearLayoutWidget titleWidget=linearWidget.createHorizontal(0,STRINGS[35],0);
         titleWidget.addComponent(modelList,10);
         modelList.listener().addListener(this);
         
         importButton=titleWidget.createButton(STRINGS[59],this,0);
         
         LinearLayoutWidget buttonWidget=LinearLayoutWidget.horz(0,null);
         
         viewButton=buttonWidget.createButton(STRINGS[55],this,1);
         wizardButton=buttonWidget.createButton(STRINGS[6],this,1);
         renameButton=buttonWidget.createButton(STRINGS[22],this,1);
         clearButton=buttonWidget.createButton(STRINGS[58], this, 0);
         
         linearWidget.addComponent(buttonWidget,0);
         
         
         JLabel header=new JLabel(STRINGS[12],JLabel.LEFT);
         header.setForeground(Color.blue);
         header.setBorder(BorderFactory.createRaisedBevelBorder());
         linearWidget.addComponent(header,0);
         
          header=new JLabel(STRINGS[14],JLabel.LEFT);
         header.setForeground(Color.blue);
         header.setBorder(BorderFactory.createRaisedBevelBorder());
         linearWidget.addComponent(header,0);
         
         DelayModel flatDelayModel=new DelayModel();
         DelayTreeModel flatTreeModel=new DelayTreeModel(flatDelayModel);
         tree=new JTree();
         tree.setModel(flatTreeModel);
         tree.addMouseListener(this);
         
         treeScroll=new JScrollPane(tree);
       
         linearWidget.addComponent(treeScroll,10);
         
         splitPane.setTopComponent(linearWidget);
         splitPane.setBottomComponent(upperGraph);
         splitPane.setOneTouchExpandable(true); 
         splitPane.setDividerLocation(0.5);

         
         upperGraph.graph.getCanvas().initialize();
         
         upperGraph.graph.getCanvas().setEventHandler(eventHandler);
         
         eventHandler.addListener(this);
         
         return splitPane;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
         return null;
      }            
   }
   
   //-----------------------------------------------------------------------------------

   protected void loadModelNames()
   {
      try
      {
         suppressEvents=true;
         
         ArrayList<String> modelNameList=DelayModel.getModelNames();
         modelList.setStringArray(modelNameList);
         suppressEvents=false;
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
   }
   
   //-----------------------------------------------------------------------------------

   protected void runWizard()
   {
      try
      {
         if (wizardDialog==null)
         {                     
            wizardState=new WizardState(delayModel);                                              // Initialize the wizard state variable            
            
            ArrayList<WizardPage> pageList = new ArrayList<WizardPage>();            
            ModelPage modelPage = new ModelPage(wizardState);
            LayerDelayPage layerPage = new LayerDelayPage(wizardState);
            SurfaceDelayPage surfacePage = new SurfaceDelayPage(wizardState);
            VelocityPage velPage = new VelocityPage(wizardState);
            
            pageList.add(new WizardPage(modelPage,STRINGS[3],STRINGS[40]));
            pageList.add(new WizardPage(layerPage,STRINGS[10],STRINGS[53]));
            pageList.add(new WizardPage(surfacePage,STRINGS[42],STRINGS[54]));
            pageList.add(new WizardPage(velPage,STRINGS[23],STRINGS[43]));
            
            wizardDialog=new com.BrasaLin.Windows.Wizard.WizardDialog(pageList,STRINGS[1],600,550);     // Create the wizard dialog
         }
         else
         {
            wizardState.reset();                                                                // Reset any page-to-page variables
            wizardState.resetPages();
         }
         
                                                                                                 // Run the wizard
         
         wizardDialog.run();
         if (wizardDialog.accepted==false) return;                                                  // check for a cancel
         
         try
         {
            wizardState.apply();                                                                // Set new state
            lowerGraph.setModel(delayModel);
            upperGraph.setModel(delayModel);
            delayModel.rename(wizardState.modelName,wizardState.modelName);
            History localHistory=RefractionContext.singleton().getProject().getHistory();
            localHistory.addWithTime(STRINGS[34]+wizardState.modelName);
            RefractionContext.singleton().getProject().getHistory().add(wizardState.getSummary());
            RefractionContext.singleton().getProject().getHistory().add(wizardState.getDetails());

            RefractionContext.singleton().getProject().getHistory().add(wizardState.getSettings());
            if (wizardState.mode==DelayMode.DelayModeType.ZeroMean)
            {
            	History h = RefractionContext.singleton().getProject().getHistory();
            	h.add(STRINGS[62]);
            }
            if (wizardState.mode==DelayMode.DelayModeType.TieToAnother)
            {
               History localHistory2=RefractionContext.singleton().getProject().getHistory();
               localHistory2.add(STRINGS[51]+wizardState.tieTarget);
            }
            
            RefractionContext.singleton().getProject().getHistory().save();                                      // Save history
         }
         
         catch (Exception ex)
         {
            ExceptionMonitor.add(ex);
         }
         
      }
      catch (Exception ex)
      {
         ExceptionMonitor.add(ex);
      }
      
   }

   //-----------------------------------------------------------------------------------

	@Override
	public void mouseClicked(MouseEvent e) 
	{
		try
		{
			Point pt = e.getLocationOnScreen();
			pt = e.getPoint();
			TreePath tp = tree.getClosestPathForLocation(pt.x,pt.y);
			DelayNode node = null;
			Object ob = (Object)tp.getLastPathComponent();
			if(ob==null)
				return;
			if (ob instanceof DelayNode)
				node = (DelayNode)tp.getLastPathComponent();
			if (ob instanceof DelayGroupNode)
			{
				DelayGroupNode groupNode = (DelayGroupNode)tp.getLastPathComponent();
				node = groupNode.getNode();
			}
			if(node==null)
				return;
			if(node.getKind() != DelayKind.Elevation && node.getKind() != DelayKind.Velocity)
				return;
			DelayEditDialog dlg = new DelayEditDialog(node, delayModel);
			dlg.display();
			if(dlg.isAccepted())
			{
				double xRef = dlg.getValue();
				DelayCurve curve = node.getCurve();
				delayModel.applyDelay(dlg.getDelay(), curve, node, xRef);
				lowerGraph.graph.repaint();
				upperGraph.graph.repaint();
				applyDelayToCurves();
				delayModel.save(delayModel.getName(), true);
			}
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	
	@Override
	public void expandAllRows(Object obj, String eventName)
	{
		try
		{
			tree.setModel(treeModel);
			int rowCount = tree.getRowCount();
			for(int i=0; i<rowCount; i++)
				tree.expandRow(i);
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
}
