package com.BrasaLin.Windows.Volume.Stack;

import com.SoldeBex.Data.Column_Abstract;
import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleFirstBreakPickPlotData;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Math.IdwInterpolator;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Stack.RunState;
import com.BrasaLin.Volume.VolumeProject;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;
import com.BrasaLin.Well.WellTableFactory;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FirstBreakPickWidget extends LinearLayoutWidget implements ListSelectionListener,ActionListener,GenericObjectListener.Listener,IParameterWidgetListener
{
  protected    GenericObjectListener      listener = new GenericObjectListener();
  protected    JCheckBox               enabledBox = new JCheckBox(labels[1]);

  protected    ComboStringListWrapper       groupCombo = new ComboStringListWrapper();
  protected    JButton                 refreshButton = new JButton(labels[12]);
  protected    ComboStringListWrapper   attributeCombo = new ComboStringListWrapper();
  protected    ComboStringListWrapper       rangeCombo = new ComboStringListWrapper();
  protected    ComboStringListWrapper      offsetCombo = new ComboStringListWrapper();
  protected    SliderWidget            velocitySlider;
  protected    SliderWidget               scaleSlider;
  protected    RadioButtonWidget         thresholdWidget;
  protected    JButton                    applyButton;

  protected    Table_Abstract                       table;
  protected    String                     timeColumn;
  protected    IdwInterpolator            interpolator;
public GenericObjectListener getListener() {return this.listener;}

  public FirstBreakPickWidget()
  {
    super(LinearLayoutWidget.Direction.Vertical,3,null);

    try
    {
      String labelText = labels[15];
      JLabel titleText =new JLabel(labelText);

      titleText.setBorder(BorderFactory.createRaisedBevelBorder());

      this.addComponent(titleText,0);

      this.createGapLabel(12);

      this.addComponent(this.enabledBox,0);

      this.enabledBox.addActionListener(this);

      String  title = labels[6];
      GridLayoutWidget gridLayout = createGridLayoutWidget(0,title,0);

      int  gridIndex = 0;
      gridLayout.addSimple(gridIndex++,new JLabel(labels[18]),this.groupCombo);
      gridLayout.addSimple(gridIndex++,new JLabel(" "),this.refreshButton);

      this.refreshButton.addActionListener(this);

      gridLayout.addSimple(gridIndex++,new JLabel(labels[21]),this.attributeCombo);
      gridLayout.addSimple(gridIndex++,new JLabel(labels[16]),this.rangeCombo);
      gridLayout.addSimple(gridIndex++,new JLabel(labels[10]),this.offsetCombo);

      this.groupCombo.listener().addListener(this);
      this.attributeCombo.listener().addListener(this);
      this.rangeCombo.listener().addListener(this);
      this.offsetCombo.listener().addListener(this);

      this.attributeCombo.setPreferredSelected(labels[19]);
      this.rangeCombo.setPreferredSelected(labels[7]);
      this.offsetCombo.setPreferredSelected(labels[3]);

      this.velocitySlider = new SliderWidget(this,null,labels[2],0,500.0,0.0,4000.0);
      this.addComponent(this.velocitySlider,0);

      this.thresholdWidget = new RadioButtonWidget(LinearLayoutWidget.Direction.Vertical,labels[17],labels[8],labels[4],labels[5]);
      this.thresholdWidget.selectIndex(1);
      this.addComponent(this.thresholdWidget,0);
      this.thresholdWidget.getListeners().addListener(this);

      this.scaleSlider = new SliderWidget(this,null,labels[23],0,10000.0,100.0,15000.0);
      this.addComponent(this.scaleSlider,0);

      this.applyButton = this.createButton(labels[13],this,0);
      this.addStretch(10);

      Tools_FontChanger.changeSizeOfFont(this,-2,null,true);

      this.populateGroupCombo();
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
  protected Database getDataSource()
  {
    VolumeProject project = VolumeProject.getInstance();
    Database  db = project.getDatabase();

    return (db);
  }
  public void updatePickHeaders(Ensemble ensemble,String pickHeader )
  {
    boolean interactiveFlag = false;

    interactiveFlag = VolumeStackPanel.isInteractive();

    try
    {
      if (!this.enabledBox.isSelected()) return;
      if (ensemble == null)              return;

      if (this.interpolator == null) this.buildInterpolator();
      if (this.interpolator == null) return;

      // the run stack supplies a per-location scale when option 1 is selected
      boolean  hasRunStack = false;

      RefractionProject refractionProject = RefractionProject.getInstance();
      RunState stack = refractionProject.db_refraction().db_stack();

      if ((this.thresholdWidget.getSelectedIndex() == 1) && (stack != null))
        if (stack.traceCount() > 0) hasRunStack = true;

      boolean  residual = false;

      if (this.thresholdWidget.getSelectedIndex() == 2) residual = true;

      EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
          pickPlotData.clear();
          pickPlotData.add(pickHeader,Color.black,3, Java2D_PointSymbol.FilledSquare);

      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int  index_pickHeader = dictionary.addEntry(labels[24],pickHeader,DataType.Float);
      int  index_residual   = ensemble.dictionary().addEntry(labels[24],labels[9],DataType.Float);

      for (int traceIndex=0;traceIndex<ensemble.traceCount(); ++traceIndex)
      {
        ensemble.trace(traceIndex).header().putFloat(index_pickHeader,  -9999.0f);
        ensemble.trace(traceIndex).header().putFloat(index_residual,    -9999.0f);
        if (!interactiveFlag) break;
      }

      int tableIndex_x          = this.table.column_indexOfColumn("");
      int tableIndex_y          = this.table.column_indexOfColumn("");
      int tableIndex_residual   = this.table.column_indexOfColumn("");

          dictionary = ensemble.dictionary();

      if (!dictionary.containsEntry(labels[24],labels[0])) return;
      if (!dictionary.containsEntry(labels[24],labels[25]))  return;

      int index_x           = dictionary.getEntryIndex(labels[24],labels[0]);
      int index_y           = dictionary.getEntryIndex(labels[24],labels[25]);

      double velocity = this.velocitySlider.getDoubleValue();
      double scale    = this.scaleSlider.getDoubleValue();

      for (int traceIndex=0;traceIndex<ensemble.traceCount(); ++traceIndex)
      {
        Column_Abstract hd = ensemble.trace(traceIndex).header();

        double  rx = hd.getDouble(index_x);
        double  ry = hd.getDouble(index_y);

        if (!interactiveFlag) return;
        if (hasRunStack) scale = stack.scaleAt(rx,ry,velocity);

        float   residualValue = this.interpolator.interpolate(rx,ry);
        double  newValue      = (velocity - ((2000.0 * residualValue)/scale));

        if (residual) newValue = velocity + residualValue;

        hd.putDouble(index_residual,  residualValue);
        hd.putDouble(index_pickHeader,newValue);
      }
    }
    catch (Exception exc) { ExceptionMonitor.add(exc); }
  }
  public void interpolateHeaders(Ensemble ensemble,String pickHeader)
  {
    boolean interactiveFlag = false;

    interactiveFlag = VolumeStackPanel.isInteractive();

    try
    {
      if (ensemble == null) return;

      EnsembleFirstBreakPickPlotData pickPlotData = ensemble.pickPlotData();
          pickPlotData.clear();
          pickPlotData.add(pickHeader,Color.black,3, Java2D_PointSymbol.FilledSquare);

      EnsembleHeaderDictionary dictionary = ensemble.dictionary();
      int  index_depth  = dictionary.addEntry(labels[14],pickHeader,DataType.Float);
      int  index_value  = ensemble.dictionary().addEntry(labels[24],labels[11],DataType.Float);
      int  index_time   = ensemble.dictionary().addEntry(labels[24],this.timeColumn,DataType.Float);

      for (int traceIndex=0;traceIndex<ensemble.traceCount(); ++traceIndex)
      {
        ensemble.trace(traceIndex).header().putFloat(index_depth,-9999.0f);
        ensemble.trace(traceIndex).header().putFloat(index_value,-9999.0f);
        ensemble.trace(traceIndex).header().putFloat(index_time,-9999.0f);
        if (!interactiveFlag) break;
      }

      if (!this.enabledBox.isSelected()) return;

      if (this.table == null)          return;
      if (this.table.row_count()<1)    return;

      int tableIndex_x          = this.table.column_indexOfColumn("");
      int tableIndex_y          = this.table.column_indexOfColumn("");
      int tableIndex_value      = this.table.column_indexOfColumn("");
      int tableIndex_time       = this.table.column_indexOfColumn(this.timeColumn);

          dictionary = ensemble.dictionary();

      if (!dictionary.containsEntry(labels[24],labels[20])) return;
      if (!dictionary.containsEntry(labels[24],labels[22]))  return;

      int index_x           = dictionary.getEntryIndex(labels[24],labels[0]);
      int index_y           = dictionary.getEntryIndex(labels[24],labels[25]);

      double velocity = this.velocitySlider.getDoubleValue();
      double scale    = this.scaleSlider.getDoubleValue();

      for (int traceIndex=0;traceIndex<ensemble.traceCount(); ++traceIndex)
      {
        Column_Abstract hd = ensemble.trace(traceIndex).header();

        double  rx = hd.getDouble(index_x);
        double  ry = hd.getDouble(index_y);

        double  total_time    = 0.0;
        double  total_value = 0.0;
        double  total_wgt   = 1e-60;

        if (!interactiveFlag) return;

        // inverse-distance weighting over all table rows
        for (int irow=0;irow<this.table.row_count();++irow)
        {
         double  dx = rx - this.table.getDouble(irow,tableIndex_x);
         double  dy = ry - this.table.getDouble(irow,tableIndex_y);


         double  netValue    = this.table.getDouble(irow,tableIndex_value);
         double  time        = this.table.getDouble(irow,tableIndex_time);

         double  dist = 1.0 / (1.0+(dx*dx)+(dy*dy));
                 dist = dist * dist;

         total_time += (time * dist);
         total_value += (netValue * dist);
         total_wgt += dist;
        }

        double  avg_time  = total_time / total_wgt;
        double  avg_value = total_value / total_wgt;

        double  newValue = (velocity - ((2000.0 * avg_value)/scale));

        hd.putDouble(index_time,  avg_time);
        hd.putDouble(index_value, avg_value);
        hd.putDouble(index_depth,newValue);

        if (!interactiveFlag) return;
      }
    }
    catch (Exception exc) { ExceptionMonitor.add(exc); }
  }
  protected void buildInterpolator()
  {
    boolean doPreview = VolumeStackPanel.isPreviewMode();

    try
    {
      this.interpolator  = null;
      this.table         = null;

      String  groupName  = this.groupCombo.getSelectedString();
      String  attribute  = this.attributeCombo.getSelectedString();
      String  range      = this.rangeCombo.getSelectedString();
         this.timeColumn = this.offsetCombo.getSelectedString();

          this.table = WellTableFactory.createTable(groupName,attribute,range,this.timeColumn);
      if (this.table == null) return;

      int  row_count = this.table.row_count();

      if (row_count<1) return;

      int tableIndex_x          = this.table.column_indexOfColumn("");
      int tableIndex_y          = this.table.column_indexOfColumn("");
      int tableIndex_value      = this.table.column_indexOfColumn("");

      double[ ]  x = new double[ row_count ];
      double[ ]  y = new double[ row_count ];
      double[ ]  v = new double[ row_count ];

      for (int irow=0;irow<row_count;++irow)
      {
        x[irow]  = this.table.getDouble(irow,tableIndex_x);
        y[irow]  = this.table.getDouble(irow,tableIndex_y);
        v[irow]  = this.table.getDouble(irow,tableIndex_value);
        if (doPreview) break;
      }

      if (!doPreview)
      {
        this.interpolator = new IdwInterpolator();
        this.interpolator.setPoints(x,y,v);
      }


      double  radius = 200.0;
      if (RefractionProject.getInstance().units_feet()) radius = 500.0;

      this.interpolator.limitRadius = true;
      this.interpolator.setSearchParameters(2000.0,radius,true);
    }
    catch (Exception exc) { ExceptionMonitor.add(exc); }
  }
  public void populateGroupCombo()
  {
    try
    {
       this.interpolator = null;

       Database     db = this.getDataSource();

       ArrayList<String> strings = db.groupNames();


       this.groupCombo.setStringArray(strings);

       this.populateSubCombos();
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
  public void populateSubCombos()
  {
    try
    {
      String  groupName = this.groupCombo.getSelectedString();

      if (groupName==null)       return;
      if (groupName.length()<1)  return;

       Database     db = this.getDataSource();

       ArrayList<String>  strings = db.columnNames(groupName);

       this.attributeCombo.setStringArray(strings);
       this.rangeCombo.setStringArray(strings);
       this.offsetCombo.setStringArray(strings);

       this.interpolator = null;
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
  @Override
  public void handleParameterWidgetChanged(Object source)
  {
    try
    {
      this.listener.broadcast(this,null);
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }

  @Override
    public void valueChanged(ListSelectionEvent e) { }
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource() == this.refreshButton)
      {
        this.populateGroupCombo();
        return;
      }
      if (e.getSource() == this.enabledBox)
      {
        this.listener.broadcast(this,null);
        return;
      }
      if (e.getSource() != this.applyButton) return;

      this.listener.broadcast(this,null);
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
  @Override
  public void handleGenericObjectListener(Object sender,Object data)
  {
    try
    {
      if (sender == this.groupCombo)
      {
        this.populateSubCombos();
        this.interpolator = null;

        return;
      }
      if ((sender == this.attributeCombo) || (sender == this.rangeCombo) || (sender == this.offsetCombo))
      {
        this.interpolator = null;

        return;
      }
    }
    catch (Exception exc) {ExceptionMonitor.add(exc);}
  }
private static final String[] labels;

  // two packed blocks, each a run of length-prefixed chunks XORed with a rotating key
  static
  {
    String[] decoded = new String[26];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u0004';
    int offset = -1;
    int seed = 48;
    boolean lastPart = false;

    while (true)
    {
      ++offset;
      char[] chars = packed.substring(offset,offset + chunkLength).toCharArray();

      for (int charIndex=0;charIndex<chars.length;++charIndex)
      {
        int key;
        switch (charIndex % 7)
        {
          case 0:  key = 21;  break;
          case 1:  key = 33;  break;
          case 2:  key = 35;  break;
          case 3:  key = 122; break;
          case 4:  key = 121; break;
          case 5:  key = 16;  break;
          default: key = 113; break;
        }
        chars[charIndex] = (char)(chars[charIndex] ^ (seed ^ key));
      }

      decoded[count++] = new String(chars).intern();

      if ((offset += chunkLength) < packedLength)
      {
        chunkLength = packed.charAt(offset);
        continue;
      }
      if (lastPart)
      {
        labels = decoded;
        break;
      }
      packed = "";
      packedLength = "".length();
      chunkLength = '\u0005';
      offset = -1;
      seed = 50;
      lastPart = true;
    }
  }

}
