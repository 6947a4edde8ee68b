package com.BrasaLin.Windows.LWRS;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.EchosValueType;
import com.BrasaLin.Stack.EchosSampleOps;
import com.BrasaLin.Stack.EchosSampleBuffer;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Windows.ApplicationFrames.TabDescriptor;
import com.BrasaLin.Windows.Ensemble.Sequence.SequenceWidget;
import com.BrasaLin.Windows.Java2D.Paintables.GridPaintable;
import com.BrasaLin.Windows.Java2D.AxisOrientation;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Refraction.Picking.CallTracker;
import com.BrasaLin.Windows.Shared.CardPanel;
import com.BrasaLin.Windows.Stack.StackPanel;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class RadonAnalysisPanel extends JSplitPane implements ItemListener, GenericObjectListener.Listener, Messenger.Listener,ActionListener,ChangeListener,TabDescriptor
{
	public static class Config
	{
		public Ensemble ensemble;
	  private static int level;
		public static void setLevel(int a)
		{
			Config.level=a;
		}
		public static int getLevel()
		{
			return Config.level;
		}
		static
		{
			if(Config.getLevel()==0)
				Config.setLevel(77);
		}
		public static int getDefaultOffset()
		{
			if(Config.getLevel()==0)
				return 34;
			else
				return 0;
		}
	}
	
	 protected Config config=new Config();
	
	  private static final String[] TEXTS;

	  // decodes the packed user interface texts
	  static
	  {
		  String[] decoded=new String[38];
		  int count=0;
		  String packed="";
		  int packedLength="".length();
		  char chunkLength='\u0016';
		  int position=-1;
		  int key=42;
		  boolean secondBlock=false;
		  while(true)
		  {
			  position++;
			  char[] chars=packed.substring(position,position+chunkLength).toCharArray();
			  for(int index=0;index<chars.length;index++)
			  {
				  int mask;
				  switch(index%7)
				  {
				  case 0:
					  mask=69;
					  break;
				  case 1:
					  mask=43;
					  break;
				  case 2:
					  mask=26;
					  break;
				  case 3:
					  mask=98;
					  break;
				  case 4:
					  mask=29;
					  break;
				  case 5:
					  mask=11;
					  break;
				  default:
					  mask=51;
					  break;
				  }
				  chars[index]=(char)(chars[index]^(key^mask));
			  }
			  decoded[count++]=new String(chars).intern();
			  if((position+=chunkLength)<packedLength)
			  {
				  chunkLength=packed.charAt(position);
				  continue;
			  }
			  if(secondBlock)
				  break;
			  packed="";
			  packedLength="".length();
			  chunkLength='\u0004';
			  position=-1;
			  key=80;
			  secondBlock=true;
		  }
		  TEXTS=decoded;
	  }

	  // components of the control panel
	  protected StackPanel stackPanel;  
	  protected CardPanel controlPanel=new CardPanel();
	  protected SequenceWidget sequencePanel;
	  protected EnsembleWorker_Sequence worker;
	  @Override
	  public String getTitle()
	  {
	    return TEXTS[31];
	  }
	  @Override
	  public String getSubtitle()
	  {
	    return TEXTS[8];
	  }
	  @Override
	  public String getTooltip()
	  {
	    return TEXTS[8];
	  }
	  @Override
	  public boolean isCloseable()
	  {
	    return true;
	  }
	   
	  
	  // components of the tabbed pane
	  protected JTabbedPane tabbedPane=new JTabbedPane();
	  protected CallTracker pickControl; 

	  // components of the parameter grid
	  protected GridLayoutWidget gridPanel;
	  protected JTextField semblanceMinField=new JTextField(TEXTS[3]);
	  protected JTextField semblanceMaxField=new JTextField(TEXTS[21]);
	  protected JTextField sampleCountField=new JTextField(TEXTS[14]);
	  protected JTextField offsetMinField=new JTextField("");
	  protected JTextField offsetMaxField=new JTextField(TEXTS[32]);
	  protected JTextField stepField=new JTextField("");
	  protected JTextField velocityMinField=new JTextField(TEXTS[36]);
	  protected JTextField velocityMaxField=new JTextField(TEXTS[30]);
	  protected JTextField timeStepField=new JTextField(TEXTS[25]);
	  protected JButton recomputeButton;

	  // components of a velocity panel		
	  protected VelocityPanel velocityPanel;
	  
	  // components of a Radon panel
	  protected RadonPanel radonPanel;
	  
	  // components of a semblance panel
	  protected ArrayList<SemblanceRowPanel> semblancePanels=new ArrayList<SemblanceRowPanel>(); 
	  
	  // components of a seismic data preview panel
	  protected JButton refreshButton;
	  protected CanvasHolder seismicViewer;
	  
	  // general status messages
	  protected JLabel statusLabel=new JLabel("",JLabel.LEFT);
	  
	  protected com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker pickHandler;
	   
	  public com.BrasaLin.Seismic.SeismicLine loadSeismicData() 
	  {
		  try
		  {
		      com.BrasaLin.Seismic.SeismicLine result=stackPanel.getSeismicLine();
		 		
		     return result;
		  }
		  catch(Exception ex)
		  {
			  ex.printStackTrace();
			  return null;
		  }
	  }

	  public RadonAnalysisPanel()
	  {
	    super(JSplitPane.HORIZONTAL_SPLIT);
	    
	    
	    try
	    {
	    // create the control panel
	    setLeftComponent(createControlPanel());
	    
	    // create the tabbed panels
	    setRightComponent(createTabs());
	    }
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	 }

	  
	  /**
	   * Create the control panel.
	   */
	  protected JComponent createControlPanel()
	  {
		  try {
	    // display seismic data
	    stackPanel=new StackPanel(false,this,0);
	    controlPanel.addCard(ButtonIcon.Profile,stackPanel,TEXTS[1]);
	    
	    // sequence 
	    sequencePanel=new SequenceWidget(TEXTS[27],EnsembleWorker_Sequence.SequenceType.Interactive);
	    worker=sequencePanel.getWorker();
	    worker.addListener(this);
	    
	    controlPanel.addCard(ButtonIcon.Diagram,this.createDiagramPanel(),TEXTS[28]);
	    controlPanel.addCard(ButtonIcon.Sequence,sequencePanel,TEXTS[18]);
	    
	    // pick control
	    pickControl=new CallTracker();
	    controlPanel.addCard(ButtonIcon.PickControl,pickControl,TEXTS[6]);
	    return controlPanel;
		  }
		  
		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    	return null;
	    }
	  }
	  
	  

	  /**
	   * Construct the tabs used for display.
	   */
	  protected JComponent createTabs()
	  {
		  int level=Config.getLevel();
		  try {
		  tabbedPane.addChangeListener(this);
		  
		  // velocity panel
		  velocityPanel=new VelocityPanel(null);
		  tabbedPane.addTab(TEXTS[7],velocityPanel);
		  
		  // seismic plot
		  LinearLayoutWidget seismicPanel=LinearLayoutWidget.vert(3,null);
		  LinearLayoutWidget rowPanel=seismicPanel.createHorizontal(3,null,0);
		  refreshButton=rowPanel.createButton(TEXTS[23],this, 0);
		  rowPanel.addComponent(statusLabel,10);
		  seismicViewer=new CanvasHolder(false);
		  seismicPanel.addComponent(seismicViewer,10);
		  tabbedPane.addTab(TEXTS[11],seismicPanel);
		  
		  // Radon panel
		  radonPanel=new RadonPanel(config,null,worker);
		  tabbedPane.addTab(TEXTS[33],radonPanel);
		  
		  // semblance panels
		  semblancePanels=new ArrayList<SemblanceRowPanel>();
		  for(int i=1;i<=3;i++)
		  {
			  SemblanceRowPanel panel=new SemblanceRowPanel(config,null,worker);
			  semblancePanels.add(panel);
			  if (level==0)
				  return tabbedPane;
			  tabbedPane.addTab(TEXTS[35]+Integer.toString(i),panel);
		  }
		  return tabbedPane;
		  }
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    	return null;
	    }
	  }
	  
	  /**
	   * Create the diagram panel.
	   */
	  protected JComponent createDiagramPanel()
	  {
		  try {
	    // panel for parameter tuning
	    LinearLayoutWidget panel=LinearLayoutWidget.vert(4,null);
	  
	    JComponent gridPanel=this.createParameterGrid();
	    panel.addComponent(gridPanel,0);
	    JLabel diagramLabel=new JLabel(TEXTS[34]);
	    
	    diagramLabel.setBorder(BorderFactory.createRaisedBevelBorder());
	    diagramLabel.setBackground(Color.yellow);
	    panel.addComponent(diagramLabel,0);
	    
	    recomputeButton=panel.createButton(TEXTS[15],this,0);
	    panel.addStretch(10);
	    
	    return panel;
		  }
			  
		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    	return null;
	    }
	  }
	  
	  /**
	   * Create the grid of input fields.
	   */
	  protected JComponent createParameterGrid()
	  {
		  try {
	    // create the grid widget
	    int row=0;
	    GridLayoutWidget gridWidget=new GridLayoutWidget(0,TEXTS[13]);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[26]),semblanceMinField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[29]),semblanceMaxField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[37]),sampleCountField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[17]),offsetMinField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[4]),offsetMaxField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[20]),stepField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[5]),timeStepField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[19]),velocityMinField);
	    gridWidget.addSimple(row++,new JLabel(TEXTS[12]),velocityMaxField);
	    
	    return gridWidget;
		  }

		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    	return null;
	    }
	  }
	  
	  protected void applyWidgetValues(EchosValueType valueType)
	  {
		  try {
	    valueType.automatic=false;
	    double velocityMin=Tools_Widget.extractDouble(velocityMinField,0.0,0.0,25000.0);
	    double velocityMax=Tools_Widget.extractDouble(velocityMaxField,0.0,velocityMin+100.0,30000.0);
	    valueType.setVelocityRange(velocityMin,velocityMax);
	    double frequencyMin=Tools_Widget.extractDouble(semblanceMinField,1000.0,10.0,25000.0);
	    double frequencyMax=Tools_Widget.extractDouble(semblanceMaxField,7000.0,frequencyMin+100.0,30000.0);
	    int sampleCount=Tools_Widget.extractInteger(sampleCountField,50,20,200);
	    valueType.setFrequencyRange(frequencyMin,frequencyMax);
	    valueType.setSampleCount(sampleCount);
	    double xStart=Tools_Widget.extractDouble(offsetMinField,100.0,0.0,3000.0);
	    double xEnd=Tools_Widget.extractDouble(offsetMaxField,2000.0,xStart+100.0,100000.0);
	    double xSample=Tools_Widget.extractDouble(stepField,8.0,1,32.0);
	    valueType.setXRange(xStart,xEnd);
	    valueType.setXSample(xSample);
	    double tSample=Tools_Widget.extractDouble(timeStepField,25.0,5.0,200.0);
	    valueType.setTSample(tSample);
		  }

		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	  }
	  
	@Override
	public void stateChanged(ChangeEvent e) {
		  try {
		System.out.println(TEXTS[2]+tabbedPane.getSelectedIndex());
		if(tabbedPane.getSelectedIndex()==1)
		{
			computeSemblance();
		}
	}

		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	}


	  /**
	   * Takes action when the recompute or refresh button is pressed.
	   */
	  public void actionPerformed(ActionEvent e)
	  {
		  try {
		  if(e.getSource()==recomputeButton)
		  {

			  	runQualityControl();
		  }
		  else if(e.getSource()==refreshButton)
			computeSemblance();
			  
		  }
		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	  }

	  /**
	   * Shows the seismic data and its samples in the preview canvas.
	   */
	  public void computeSemblance()
	  {
		  int level=Config.getDefaultOffset();
		  try {
			  statusLabel.setText(" ");
			  statusLabel.setForeground(Color.red); // until we say otherwise
			  
			  com.BrasaLin.Seismic.SeismicLine line=loadSeismicData();
			  
			  seismicViewer.setTitle(TEXTS[16]);
			  PlotCanvas canvas=seismicViewer.getCanvas();
			  
			  canvas.clearPaintables();
			  canvas.clearEventHandlers();
			  canvas.resetView();
			  if(pickHandler==null)
			  {
				  pickHandler=new com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker(MouseEvent.BUTTON1);
				  pickHandler.addListener(this);
			  }
			  
			  checks:
			  {
				  if(line==null)
				  {
					  statusLabel.setText(TEXTS[9]);
					  if (level==0)
						  break checks;
				  }
				  if(!line.getHeaderFile().isValid())
				  {
					  statusLabel.setText(TEXTS[22]);
					  if (level==0)
						  break checks;
				  }
				  if(line.getInterpolator().getValidCount()<1)
				  {
					  statusLabel.setText(TEXTS[24]);
					  if (level==0)
						  break checks;
				  }
				  GridPaintable grid=line.toGrid();
				  
				  canvas.addPaintable(grid,-9999);
				  canvas.addPaintable(line.getInterpolator(),-9999);
				  canvas.addEventHandler(pickHandler);
			  }
			  canvas.getAxis().setDirection(AxisOrientation.Direction.Inverted);
			  	    
			  canvas.redraw();
		  }
		  	    
		  catch(Exception ex)
		  {
			  ex = ex;
			  ExceptionMonitor.add(ex);
		  }
	  }
	  
	  /**
	   * Selects the sample row nearest to the picked position and shows the velocity tab.
	   */
	  protected void selectNearestTab()
	  {
		  int level=Config.getLevel();
		  try {
	    EchosSampleOps interpolator=loadSeismicData().getInterpolator();
	    EchosSampleBuffer buffer;
	    
	    int bestIndex=0;
	    int delta,bestDelta=100000;
	    int pickedCMP=pickHandler.position;
	    for(int i=0;i<interpolator.getCount();i++)
	    {
	      buffer=interpolator.getBuffer(i);
	      delta=Math.abs(buffer.position-pickedCMP);
		  if (level==0)
			  return;
	      if(buffer.getCount()<1)
	    	  delta+=10;
	      if(delta<bestDelta)
	      {
	        bestDelta=delta;
	        bestIndex=i;
	      }
	    }
	    velocityPanel.selectIndex(bestIndex);
	    tabbedPane.setSelectedIndex(0);
		  }
		  
		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	  }
	  
	  @Override
	  public void itemStateChanged(ItemEvent e)
	  {
	  }
	  
	  /**
	   * Runs the quality control task.
	   */
	  public void runQualityControl()
	  {
		  try {
	    com.BrasaLin.Action.QC.QCTask qcTask=new com.BrasaLin.Action.QC.QCTask();
	    
	    qcTask.line=loadSeismicData();

	    if(qcTask.line==null)
	    {
	      JOptionPane.showMessageDialog(null,TEXTS[0],"",JOptionPane.ERROR_MESSAGE);
	      return;
	    }
	    if(qcTask.line.getTraceCount()<1)
	    {
	      JOptionPane.showMessageDialog(null,TEXTS[10],"",JOptionPane.ERROR_MESSAGE);
	      return;
	    }
	    
	    applyWidgetValues(qcTask.parameters);
	    worker.getParametersFromWidgets();
	    
	    qcTask.worker=worker;
	    RefractionProject.getInstance().execute(qcTask);
		  }

		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	  }
	  
	  /**
	   * Update contents of all panels that depend on the stack panel values.
	   */
	  public void refreshPanels()
	  {
		  int offset=Config.getDefaultOffset();
		  try {
		  velocityPanel.setSeismicLine(loadSeismicData());
		  radonPanel.setSeismicLine(loadSeismicData());
		  for(SemblanceRowPanel panel:semblancePanels)
		  {
			  panel.setSeismicLine(loadSeismicData());
			  if (offset!=0)
				  return;
		  }
		  }
		  
	    catch(Exception ex)
	    {
	    	ExceptionMonitor.add(ex);
	    }
	  }
	  
	  public void handleGenericObjectListener(Object source,Object argument)
	  {
		  try {
		  if(source==pickHandler)
			  selectNearestTab();
		  else if(source==stackPanel)
			  refreshPanels();
		  }
			  
		    catch(Exception ex)
		    {
		    	ExceptionMonitor.add(ex);
		    }
	  }
	  
	  public void handleMessenger(Messenger.Message message,Object arg1,Object arg2)
	  {
		  try {
	    if(message==Messenger.Message.ProfileSemblanceRecomputed)
	    {
	      refreshPanels();
	    }
		  }

			    catch(Exception ex)
			    {
			    	ExceptionMonitor.add(ex);
			    }

	  }

}
