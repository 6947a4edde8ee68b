package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionSettings;
import com.BrasaLin.Windows.Java2D.CanvasHolder;
import com.BrasaLin.Windows.Java2D.PlotAxes;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.PaintableLayer;
import com.BrasaLin.Windows.Java2D.UserEventHandler.MouseTracker;
import com.BrasaLin.Windows.Shared.TabbedPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

@SuppressWarnings("serial")
public class MapFilterPanel extends JSplitPane implements ActionListener, GenericObjectListener.Listener
{
  //members
  protected RefractionSettings context;
  protected com.BrasaLin.JDBC.Database connection;

  protected ArrayList<String> columnNames = null;
  protected Table_Abstract table = null;
  
  protected PaintableLayer paintable;
  protected CanvasHolder mapView = new CanvasHolder(false);
  protected MouseTracker eventHandler = new MouseTracker(1);

  protected TabbedPanel optionsPanel = new TabbedPanel();

  protected ComboStringListWrapper firstCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper secondCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper thirdCombo = new ComboStringListWrapper();

  protected JButton loadButton = new JButton(resourceStrings[8]);
  
  
  protected JButton drawButton = new JButton(resourceStrings[11]);
  
  protected JCheckBox basemapCheckBox = new JCheckBox(resourceStrings[7]);
  
  
  protected boolean useSelection = false;
  public String typeName;

  //controls for filtering
  protected JCheckBox filterCheckBox = new JCheckBox(resourceStrings[3]);
  protected ComboStringListWrapper filterCombo = new ComboStringListWrapper();
  protected JTextField minValueField = new JTextField(resourceStrings[10]);
  protected JTextField maxValueField = new JTextField(resourceStrings[16]);

  //constructor
  public MapFilterPanel(Database database, String typeName, RefractionSettings context)
  {
    super(JSplitPane.HORIZONTAL_SPLIT);

    try
    {
      connection = database;
      this.context = context;
      this.typeName = typeName;
      useSelection = typeName.equalsIgnoreCase(resourceStrings[20]) || typeName.equalsIgnoreCase(resourceStrings[14]);

      //add the map components
      this.setRightComponent(mapView);

      //add the widgets
      this.setLeftComponent(optionsPanel);
      optionsPanel.addTab(resourceStrings[6], createMainPanel());

      //perform additional initialization
      loadData();
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }    
  }
  
  protected JComponent createFilterPanel()
  {
    try
    {
      LinearLayoutWidget mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, resourceStrings[2]);
      mainWidget.addComponent(filterCheckBox, 0);
      filterCheckBox.setSelected(false);

      LinearLayoutWidget layoutWidget;
      layoutWidget = mainWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      layoutWidget.createLabel(resourceStrings[18], 2, 0);
      layoutWidget.addComponent(filterCombo, 10);
      mainWidget.createLabel(resourceStrings[15], 2, 0);
      layoutWidget = mainWidget.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
      layoutWidget.addComponent(minValueField, 10);
      layoutWidget.createLabel(resourceStrings[0], 2, 0);
      layoutWidget.addComponent(maxValueField, 10);

      Tools_FontChanger.changeSizeOfFont(mainWidget, -2, null, true);

      return mainWidget;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    return null;
  }
  
  protected JComponent createMainPanel()
  {
    try
    {
      //dropdowns
      firstCombo.listener().addListener(this);
      secondCombo.listener().addListener(this);
      thirdCombo.listener().addListener(this);

      //widget
      LinearLayoutWidget outerLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
      outerLayout.addComponent(loadButton, 0);
      loadButton.addActionListener(this);

      GridLayoutWidget layout = outerLayout.createGridLayoutWidget(0, resourceStrings[12], 0);
      int row = 0;
      layout.addComponent(new JLabel(resourceStrings[19]), row, 0, 1.0, 0.0);
      layout.addComponent(firstCombo, row, 1, 1.0, 10.0);
      row++;
      layout.addComponent(new JLabel(resourceStrings[21]), row, 0, 1.0, 0.0);
      layout.addComponent(secondCombo, row, 1, 1.0, 10.0);
      row++;
      layout.addComponent(new JLabel(resourceStrings[4]), row, 0, 1.0, 0.0);
      layout.addComponent(thirdCombo, row, 1, 1.0, 10.0);      
      Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);

      //build filtering controls
      JComponent filterPanel = createFilterPanel();
      outerLayout.addComponent(filterPanel, 0);

      outerLayout.addComponent(basemapCheckBox, 0);

      outerLayout.addComponent(drawButton, 0);
      drawButton.addActionListener(this);
      
      outerLayout.addStretch(10);
      return outerLayout;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    return null;
  }
  
  //interface
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == loadButton)
      {
        loadData();
      }
      else if (e.getSource() == drawButton)
      {
        drawMap();
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  @Override
  public void handleGenericObjectListener(Object source, Object argument)
  {
    try
    {
      if (source == eventHandler)
      {
        if (paintable != null)
        {
          int index = paintable.getIndexAt(eventHandler.clickX, eventHandler.clickY);
  
          if(typeName.equalsIgnoreCase(resourceStrings[9]))
          {
            //update selected point in all listeners
            Messenger.broadcastShotSelected(this, index);
          }
          else
          {
            Messenger.broadcastReceiverSelected(this, index);
          }
        }
      }
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected void drawMap()
  {
    try
    {
      //reset values
      paintable = null;
      table = null;

      PlotCanvas canvas = mapView.getCanvas();
      canvas.removePaintables();
      canvas.removeEventHandlers();

      //don't draw if a table is not selected
      if (firstCombo.getItemCount() < 1) { return; }

      //build table read query
      String columnX = firstCombo.getSelectedString();
      String columnY = secondCombo.getSelectedString();
      String columnZ = thirdCombo.getSelectedString();
      mapView.setXLabel(columnX);
      mapView.setYLabel(columnY);
      mapView.setZLabel(columnZ);
      String query;

      if(filterCheckBox.isSelected()) //if filtering
      {
        String filterColumn = filterCombo.getSelectedString();

        double minFilter = Tools_Widget.extractDouble(minValueField, -9998.0, -1E50, 1E50);
        double maxFilter = Tools_Widget.extractDouble(maxValueField, 100000.0, minFilter, 1E50);

        query = String.format(resourceStrings[1], columnX, columnY, columnZ, typeName + resourceStrings[5], typeName, filterColumn, minFilter, filterColumn, maxFilter);
      }
      else //not filtering
      {
        query = String.format(resourceStrings[17], columnX, columnY, columnZ, typeName + resourceStrings[13], typeName);
      }
      
      table = getConnection().readTable(typeName, query, Pecos.B);
      
      if(basemapCheckBox.isSelected()) { canvas.getAxes().setDirection(PlotAxes.AxisDirection.Basemap); }
      else { canvas.getAxes().setDirection(PlotAxes.AxisDirection.Normal); }

      //build coordinate structure
      paintable = new PaintableLayer();
      paintable.enabled = true;
      paintable.setTable(table);
      paintable.setXColumn(columnX);
      paintable.setYColumn(columnY);
      paintable.setZColumn(columnZ);
      paintable.symbolSize = 5;
      paintable.symbol = Java2D_PointSymbol.FilledOval;
      canvas.addPaintable(paintable, -9999);

      //refresh the view
      canvas.fitToData();
      canvas.refresh();

      canvas.addEventHandler(eventHandler);
      eventHandler.addListener(this);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      table = null;
    }
  }
  
  protected void loadData()
  {
    try
    {
      //get fields
      columnNames = getConnection().getColumnNames(typeName);
      
      firstCombo.setStringArray(columnNames);
      secondCombo.setStringArray(columnNames);
      thirdCombo.setStringArray(columnNames);
      filterCombo.setStringArray(columnNames);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }

  protected Database getConnection()
  {
    try
    {
      return connection;
    }

    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }

    return null;
  }

  private static final String[] resourceStrings;
  static
  {
    String[] decoded = new String[22];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0004';
    int position = -1;
    outer:
    while (true)
    {
      int key = 59;
      position++;
      String chunk = packed.substring(position, position + chunkLength);
      int pass = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        int index = 0;
        while (true)
        {
          if (chars.length <= index)
          {
            String value = new String(chars).intern();
            switch (pass)
            {
              case 0:
                decoded[count++] = value;
                if ((position += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(position);
                  break;
                }
                resourceStrings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((position += chunkLength) < packedLength)
                {
                  chunkLength = packed.charAt(position);
                  continue outer;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0004';
                position = -1;
                break;
            }
            key = 55;
            position++;
            chunk = packed.substring(position, position + chunkLength);
            pass = 0;
            break;
          }
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 93;
              break;
            case 1:
              mask = 117;
              break;
            case 2:
              mask = 46;
              break;
            case 3:
              mask = 18;
              break;
            case 4:
              mask = 24;
              break;
            case 5:
              mask = 43;
              break;
            default:
              mask = 13;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
          index++;
        }
      }
    }
  }
}
