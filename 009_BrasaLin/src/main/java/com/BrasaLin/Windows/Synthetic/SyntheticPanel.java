package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Parameter.ParameterManager;
import com.SoldeBex.Windows.Parameter.Parameter_Grid;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;
import com.BrasaLin.Windows.Java2D.UserEventHandler.ClickCollector;
import com.BrasaLin.Windows.Java2D.AxisDirection;
import com.BrasaLin.Windows.Java2D.GraphPanel;
import com.BrasaLin.Windows.Java2D.PlotCanvas;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

public class SyntheticPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener
  {
  protected ParameterManager firstParams;
  protected String firstKey;
  protected JButton firstRunButton;
  protected ParameterManager secondParams;
  protected String secondKey;
  protected JButton secondRunButton;
  protected ParameterManager thirdParams;
  protected String thirdKey;
  protected JButton thirdRunButton;
  protected JButton scaleButton;
  protected JButton clearButton;
  protected JButton adjustButton;
  protected JButton openButton;
  protected JButton saveButton;
  protected ParameterManager fourthParams;
  protected String fourthKey;
  protected JButton simulateButton;
  protected GraphPanel chartPanel;
  protected DataModel dataModel;
  protected ClickCollector clickCollector;
  protected PolygonShape pointCurve;

  public SyntheticPanel()
    {
    super(JSplitPane.HORIZONTAL_SPLIT);
    firstKey = stringTable[13];
    secondKey = stringTable[29];
    thirdKey = stringTable[47];
    fourthKey = stringTable[16];
    dataModel = new DataModel();
    try
      {
      JTabbedPane tabbedPane = new JTabbedPane();
      LinearLayoutWidget tabPanel;
      LinearLayoutWidget panel;
      Parameter_Grid grid;
      tabPanel = LinearLayoutWidget.vert(0,null);
      panel = tabPanel.createVertical(0,stringTable[59],0);
      firstParams = new ParameterManager(null);
      grid = firstParams.create_Parameter_Grid(firstKey,stringTable[38]);
      grid.addRow(stringTable[17],stringTable[53],stringTable[14]);
      grid.addRow(stringTable[63],stringTable[51],stringTable[34]);
      grid.addRow(stringTable[42],stringTable[18],stringTable[41]);
      grid.addRow(stringTable[39],stringTable[12],stringTable[56]);
      panel.addComponent(firstParams.editor(),0);
      firstRunButton = panel.createButton(stringTable[66],this,0);
      panel = tabPanel.createVertical(0,stringTable[49],0);
      secondParams = new ParameterManager(null);
      grid = secondParams.create_Parameter_Grid(secondKey,stringTable[1]);
      grid.addRow(stringTable[9],stringTable[9],stringTable[22]);
      grid.addRow(stringTable[64],stringTable[64],stringTable[61]);
      grid.addRow(stringTable[30],stringTable[6],"");
      grid.addRow(stringTable[21],stringTable[55],stringTable[32]);
      grid.addRow(stringTable[26],stringTable[26],stringTable[40]);
      panel.addComponent(secondParams.editor(),0);
      secondRunButton = panel.createButton(stringTable[45],this,0);
      panel = tabPanel.createVertical(0,stringTable[4],0);
      thirdParams = new ParameterManager(null);
      grid = thirdParams.create_Parameter_Grid(thirdKey,stringTable[1]);
      grid.addRow(stringTable[7],stringTable[27],stringTable[10]);
      panel.addComponent(thirdParams.editor(),0);
      thirdRunButton = panel.createButton(stringTable[46],this,0);
      scaleButton = panel.createButton(stringTable[36],this,0);
      adjustButton = tabPanel.createButton(stringTable[5],this,0);
      clearButton = tabPanel.createButton(stringTable[23],this,0);
      tabPanel.addStretch(10);
      openButton = tabPanel.createButton(stringTable[31],this,0);
      saveButton = tabPanel.createButton(stringTable[15],this,0);
      tabPanel.addStretch(10);
      tabbedPane.addTab(stringTable[11],tabPanel);
      tabPanel = LinearLayoutWidget.vert(0,null);
      panel = tabPanel.createVertical(0,stringTable[60],0);
      fourthParams = new ParameterManager(null);
      grid = fourthParams.create_Parameter_Grid(fourthKey,stringTable[1]);
      grid.addRow(stringTable[2],stringTable[44],stringTable[50]);
      grid.addRow(stringTable[57],stringTable[28],stringTable[52]);
      panel.addComponent(fourthParams.editor(),0);
      simulateButton = panel.createButton(stringTable[20],this,0);
      tabPanel.addStretch(10);
      tabbedPane.addTab(stringTable[3],tabPanel);
      setLeftComponent(tabbedPane);
      chartPanel = new GraphPanel(false);
      setRightComponent(chartPanel);
      clickCollector = new ClickCollector();
      clickCollector.addListener(this);
      clickCollector.enabled = true;
      refreshChart();
      configureChart();
      Tools_FontChanger.changeSizeOfFont(this,-2,null,true);
      }
    catch (Exception exception)
      { ExceptionMonitor.add(exception); }
    }

  protected void configureChart()
    {
    try
      {
      PlotCanvas panel = chartPanel.getCanvas();
      panel.clearUserEventHandlers();
      panel.resetView();
      panel.addUserEventHandler(clickCollector);
      }
    catch (Exception exception)
      { ExceptionMonitor.add(exception); }
    }

  protected void refreshChart()
    {
    try
      {
      PlotCanvas panel = chartPanel.getCanvas();
      panel.clearPaintables();
      panel.addPaintable(dataModel,-9999);
      if (pointCurve != null)
        panel.addPaintable(pointCurve,-9999);
      panel.getAxis().setDirection(AxisDirection.PaintLayer.Inverted);
      panel.refresh();
      }
    catch (Exception exception)
      { ExceptionMonitor.add(exception); }
    }

  @Override
  public void actionPerformed(ActionEvent event)
    {
    try
      {
      if (event.getSource() == openButton)
        {
        String fileName = Tools_Chooser.getFileName();
        if (fileName == null)
          return;
        dataModel.load(fileName);
        refreshChart();
        }
      if (event.getSource() == saveButton)
        {
        String fileName = Tools_Chooser.getSaveFileName(stringTable[19]);
        if (fileName == null)
          return;
        dataModel.save(fileName);
        refreshChart();
        }
      if (event.getSource() == scaleButton)
        {
        if (pointCurve == null)
          return;
        double distance = thirdParams.getGridDouble(thirdKey,stringTable[0],0,0,50);
        dataModel.scaleRegion(pointCurve,distance);
        refreshChart();
        }
      if (event.getSource() == thirdRunButton)
        {
        double radius = thirdParams.getGridDouble(thirdKey,stringTable[7],0,0,50);
        dataModel.smooth(radius);
        refreshChart();
        }
      if (event.getSource() == simulateButton)
        {
        double locationX = fourthParams.getGridDouble(fourthKey,stringTable[8],2000,500,5000);
        double locationY = fourthParams.getGridDouble(fourthKey,stringTable[25],2000,500,5000);
        dataModel.simulate(stringTable[24],locationX,0.001*locationY,25.0,50.0,1111);
        refreshChart();
        }
      if (event.getSource() == adjustButton)
        {
        if (pointCurve == null)
          return;
        String result = JOptionPane.showInputDialog(null,stringTable[33],stringTable[58],JOptionPane.PLAIN_MESSAGE);
        if (result == null)
          return;
        double number = Tools_Widget.extractDouble(result,2000,1000,6000);
        dataModel.setRegionValue(pointCurve,number);
        refreshChart();
        return;
        }
      if (event.getSource() == clearButton)
        {
        pointCurve = null;
        refreshChart();
        return;
        }
      if (event.getSource() == secondRunButton)
        {
        double x1 = secondParams.getGridDouble(secondKey,stringTable[35],0,0,20000);
        double x2 = secondParams.getGridDouble(secondKey,stringTable[37],x1+10,x1+5,x1+100000);
        double y1 = secondParams.getGridDouble(secondKey,stringTable[67],0,0,6000);
        double y2 = secondParams.getGridDouble(secondKey,stringTable[43],y1+10,y1+10,226000);
        double gap = secondParams.getGridDouble(secondKey,stringTable[26],2000,1000,6000);
        dataModel.fillRectangle(x1,x2,y1,y2,gap);
        refreshChart();
        }
      if (event.getSource() == firstRunButton)
        {
        double x = firstParams.getGridDouble(firstKey,stringTable[48],5000,1000,20000);
        double y = firstParams.getGridDouble(firstKey,stringTable[62],3000,600,20000);
        double radius = firstParams.getGridDouble(firstKey,stringTable[65],1500,1000,5000);
        double velocity = firstParams.getGridDouble(firstKey,stringTable[54],5000,1000,5000);
        dataModel.addCircle(x,y,radius,velocity);
        refreshChart();
        }
      }
    catch (Exception exception)
      { ExceptionMonitor.add(exception); }
    }

  public void handleGenericObjectListener(Object source,Object args)
    {
    try
      {
      if (source == clickCollector)
        {
        if (clickCollector.busy)
          return;
        if (!clickCollector.complete)
          return;
        int count = clickCollector.getPointCount();
        if (clickCollector.getPointCount() < 3)
          return;
        pointCurve = new PolygonShape();
        pointCurve.xCoords = new double[count];
        pointCurve.yCoords = new double[count];
        pointCurve.fillColor = new Color(100,100,100,100);
        for (int indexA = 0; indexA < count; indexA ++)
          {
          pointCurve.xCoords[indexA] = clickCollector.getX(indexA);
          pointCurve.yCoords[indexA] = clickCollector.getY(indexA);
          }
        refreshChart();
        }
      }
    catch (Exception exception)
      { ExceptionMonitor.add(exception); }
    }

  private static String sharedKey;
  public static void setSharedKey(String value)
    { SyntheticPanel.sharedKey = value; }
  public static String getSharedKey()
    { return SyntheticPanel.sharedKey; }

  private static final String[] stringTable;

  // Decodes the string table: chunks are XOR-ed with a seed and a seven-entry key
  static
    {
    String[] table = new String[68];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    SyntheticPanel.setSharedKey("");
    char chunkLength = '\u0006';
    int position = -1;
    outer:
    while (true)
      {
      int seed = 12;
      position ++;
      String chunk = data.substring(position,position + chunkLength);
      int phase = -1;
      while (true)
        {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index ++)
          {
          int mask;
          switch (index % 7)
            {
            case 0: mask = 84; break;
            case 1: mask = 6; break;
            case 2: mask = 113; break;
            case 3: mask = 107; break;
            case 4: mask = 101; break;
            case 5: mask = 31; break;
            default: mask = 97; break;
            }
          chars[index] = (char) (chars[index] ^ (seed ^ mask));
          }
        String decoded = new String(chars).intern();
        table[count ++] = decoded;
        if (phase == 0)
          {
          if ((position += chunkLength) >= dataLength)
            break outer;
          chunkLength = data.charAt(position);
          }
        else
          {
          if ((position += chunkLength) < dataLength)
            {
            chunkLength = data.charAt(position);
            continue outer;
            }
          data = "";
          dataLength = "".length();
          chunkLength = '\u0014';
          position = -1;
          }
        seed = 10;
        position ++;
        chunk = data.substring(position,position + chunkLength);
        phase = 0;
        }
      }
    stringTable = table;
    }
  }
