package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseAccess;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.Chart;
import com.BrasaLin.Windows.Java2D.ChartLayout;
import com.BrasaLin.Windows.Java2D.LineWidthSelector;
import com.BrasaLin.Windows.Java2D.MultiPlotPanel;
import com.BrasaLin.Windows.Java2D.Paintables.OverlayLayer;
import com.BrasaLin.Windows.Java2D.Paintables.PointLayer;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

/**
 * 
 * ChartQueryPanel provides buttons and controls on the left side
 * to allow graphing of one or more database columns vs. a specified variable.
 * 
 */
public class ChartQueryPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ItemListener, FrameContent {
  
  protected ArrayList<SeriesRow> rows = new ArrayList<SeriesRow>();
  protected LineWidthSelector redWidthWidget = new LineWidthSelector();
  protected LineWidthSelector blueWidthWidget = new LineWidthSelector();
  protected JTextField sizeField = new JTextField("");
  protected JComboBox<String> countCombo = new JComboBox<String>();
  protected ComboStringListWrapper columnCombo = new ComboStringListWrapper();
  protected JButton refreshButton, drawButton;
  protected int rowCount = 5;
  protected MultiPlotPanel chart;
  private static final String[] STRINGS;

  // decodes the packed string table used by this panel
  static
  {
    String[] decoded = new String[21];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\r';
    int offset = -1;
    outer:
    while(true)
    {
      int key = 14;
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      int pass = -1;
      while(true)
      {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while(true)
        {
          if(charCount <= index)
          {
            String value = new String(chars).intern();
            switch(pass)
            {
              case 0:
                decoded[count++] = value;
                if((offset += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(offset);
                  break;
                }
                STRINGS = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if((offset += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(offset);
                  continue outer;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\n';
                offset = -1;
                break;
            }
            key = 8;
            offset++;
            chunk = packed.substring(offset, offset + chunkLength);
            pass = 0;
            break;
          }
          char current = chars[index];
          int mask;
          switch(index % 7)
          {
            case 0:
              mask = 92;
              break;
            case 1:
              mask = 90;
              break;
            case 2:
              mask = 68;
              break;
            case 3:
              mask = 46;
              break;
            case 4:
              mask = 123;
              break;
            case 5:
              mask = 74;
              break;
            default:
              mask = 92;
              break;
          }
          chars[index] = (char)(current ^ (key ^ mask));
          index++;
        }
      }
    }
  }
  
  @Override public String getTitle(){return STRINGS[14];}
  @Override public String getDescription(){return STRINGS[5];}
  @Override public String getCategory(){return STRINGS[11];}
  @Override public boolean isRemovable(){return false;}
  
  public ChartQueryPanel()
  {
    super(JSplitPane.HORIZONTAL_SPLIT);
    try
    {
      chart = new MultiPlotPanel(this.rowCount);
      chart.setPlotCount(3);
      chart.setInteractive(false);
      setLeftComponent(createControlPanel());
      setRightComponent(chart);
      loadColumns();
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected JComponent createControlPanel()
  {
    boolean layoutAllRows = ControlFlags.isEnabled();
    try
    {
      LinearLayoutWidget linear = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);
      refreshButton = linear.createButton(STRINGS[9],this,0);
      drawButton = linear.createButton(STRINGS[2],this,0);

      {//Limit scope
        GridLayoutWidget grid = linear.createGridLayoutWidget(0,STRINGS[4],0);
        int row = 0;
        grid.addSimple(row++,new JLabel(STRINGS[15]),this.countCombo);
        grid.addSimple(row++,new JLabel(STRINGS[1]),this.columnCombo);
        grid.addSimple(row++,new JLabel(STRINGS[8]),this.sizeField);
        grid.addSimple(row++,new JLabel(STRINGS[10]),this.redWidthWidget);
        grid.addSimple(row++,new JLabel(STRINGS[13]),this.blueWidthWidget);
        this.columnCombo.setPreferredSelected(STRINGS[17]);
        this.columnCombo.listener().addListener(this);
        this.countCombo.addItemListener(this);
      }

      {//Limit scope
        GridLayoutWidget grid = linear.createGridLayoutWidget(0,STRINGS[0],0);
        for(int row=0; row<this.rowCount; ++row)
        {
          this.countCombo.addItem(Integer.toString(row + 1));
          SeriesRow seriesRow = new SeriesRow(this,this);
          grid.addSimple(row,seriesRow.seriesCombo,seriesRow.redCheck,seriesRow.blueCheck,10,0,0);
          seriesRow.blueCheck.setSelected(true);
          seriesRow.redCheck.setSelected(true);
          this.rows.add(seriesRow);
          // without the flag the panel is returned after the first row
          if(!layoutAllRows)
            return linear;
        }
      }
      this.countCombo.setSelectedIndex(2);
      linear.addStretch(10);
      Tools_FontChanger.changeSizeOfFont(linear,-2,null,true);
      return linear;
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
      return null;
    }
  }

  protected void drawCharts()
  {
    boolean debug = ControlFlags.isDebug();
    try
    {
      for(int plotIndex=0; plotIndex<=this.countCombo.getSelectedIndex(); ++plotIndex)
      {
        this.drawSeries(plotIndex);
        if(debug)
          return;
      }

      this.chart.refresh();
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected void drawSeries(int seriesIndex)
  {
    try
    {
      RefractionSession session = RefractionSession.getInstance();
      SeriesRow row = this.rows.get(seriesIndex);
      Chart plot = this.chart.getPlot(seriesIndex);
      plot.getChartLayout().setRenderMode(ChartLayout.RenderMode.Normal);
      plot.clearPaintables();
      //load red series
      String xColumn = this.columnCombo.getSelectedString();
      String yColumn = row.seriesCombo.getSelectedString();
      if(row.redCheck.isSelected())
      {
        plot.addPaintable(new OverlayLayer(),-9999);
        String sql = String.format(
          STRINGS[16],xColumn,yColumn,STRINGS[7],STRINGS[6]);
        Table_Abstract table = session.getDatabase().queryTable(STRINGS[6],sql,Pecos.B);
        row.redSeries = new PointLayer();
        row.redSeries.visible = true;
        row.redSeries.setTable(table);
        row.redSeries.setXColumn(xColumn);
        row.redSeries.setYColumn(yColumn);
        row.redSeries.pointSize = Tools_Widget.extractInteger(this.sizeField,3,1,500);
        row.redSeries.lineWidth = this.blueWidthWidget.getSelectedWidth();
        row.redSeries.color = Color.RED;
        plot.addPaintable(row.redSeries,-9999);
      }
      //load blue series
      if(row.blueCheck.isSelected())
      {
        String sql = String.format(
          STRINGS[3],xColumn,yColumn,STRINGS[19],STRINGS[12]);
        Table_Abstract table = session.getDatabase().queryTable(STRINGS[12],sql,Pecos.B);
        row.blueSeries = new PointLayer();
        row.blueSeries.visible = true;
        row.blueSeries.setTable(table);
        row.blueSeries.setXColumn(xColumn);
        row.blueSeries.setYColumn(yColumn);
        row.blueSeries.pointSize = Tools_Widget.extractInteger(this.sizeField,3,3,21);
        row.blueSeries.lineWidth = this.redWidthWidget.getSelectedWidth();
        row.blueSeries.color = Color.BLUE;
        plot.addPaintable(row.blueSeries,-9999);
      }
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected void loadColumns()
  {
    boolean debug = ControlFlags.isDebug();
    try
    {
      RefractionSession session = RefractionSession.getInstance();
      DatabaseAccess database = session.getDatabase();
      ArrayList<String> columns = database.queryStrings(STRINGS[18],STRINGS[20]);
      for(SeriesRow row : this.rows)
      {
        row.seriesCombo.setStringArray(columns);
        if(debug)
          return;
      }
      this.columnCombo.setStringArray(columns);
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  protected class SeriesRow
  {
    public JCheckBox redCheck, blueCheck;
    public ComboStringListWrapper seriesCombo;
    protected PointLayer redSeries, blueSeries;
    private static final String[] LABELS;

    // decodes the packed check box labels
    static
    {
      String[] decoded = new String[2];
      int count = 0;
      String packed = "";
      int packedLength = "".length();
      char chunkLength = '\u0003';
      int offset = -1;
      outer:
      while(true)
      {
        offset++;
        char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
        int charCount = chars.length;
        int key = 39;
        int index = 0;
        while(true)
        {
          if(charCount <= index)
          {
            decoded[count++] = new String(chars).intern();
            if((offset += chunkLength) < packedLength)
            {
              chunkLength = packed.charAt(offset);
              break;
            }
            LABELS = decoded;
            break outer;
          }
          char current = chars[index];
          int mask;
          switch(index % 7)
          {
            case 0:
              mask = 4;
              break;
            case 1:
              mask = 25;
              break;
            case 2:
              mask = 51;
              break;
            case 3:
              mask = 68;
              break;
            case 4:
              mask = 82;
              break;
            case 5:
              mask = 122;
              break;
            default:
              mask = 73;
              break;
          }
          chars[index] = (char)(current ^ (key ^ mask));
          index++;
        }
      }
    }

    public SeriesRow(ActionListener actionListener, GenericObjectListener.Listener listener)
    {
      boolean debug = ControlFlags.isDebug();
      this.redCheck = new JCheckBox(LABELS[0]);
      this.blueCheck = new JCheckBox(LABELS[1]);
      this.seriesCombo = new ComboStringListWrapper();
      this.redCheck.addActionListener(actionListener);
      this.blueCheck.addActionListener(actionListener);
      this.seriesCombo.listener().addListener(listener);
      if(debug)
      {
        int counter = RefractionSession.getDebugCounter();
        counter++;
        RefractionSession.setDebugCounter(counter);
      }
    }
  }

  @Override public void handleGenericObjectListener(Object objectLink, Object data)
  {
  }
  
  @Override public void itemStateChanged(ItemEvent event)
  {
    try
    {
      if(event.getSource() == this.countCombo)
        this.chart.setPlotCount(this.countCombo.getSelectedIndex() + 1);
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  @Override public void actionPerformed(ActionEvent event)
  {
    try
    {
      RefractionSession.getInstance();
      if(event.getSource() == this.refreshButton)
        this.loadColumns();
      else if(event.getSource() == this.drawButton)
        this.drawCharts();
    }
    catch(Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

}
