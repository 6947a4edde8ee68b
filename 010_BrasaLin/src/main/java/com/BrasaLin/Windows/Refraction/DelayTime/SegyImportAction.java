package com.BrasaLin.Windows.Refraction.DelayTime;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Refraction.DelayTime.DelayTimeData;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class SegyImportAction extends JDialog implements GenericObjectListener.Listener, ActionListener, ItemListener
{
  // interfaces
  protected JButton cancelButton = new JButton(stringTable[48]);
  protected JButton applyButton = new JButton(stringTable[6]);
  
  protected ComboStringListWrapper folderCombo = new ComboStringListWrapper();
  protected ComboStringListWrapper subfolderCombo = new ComboStringListWrapper();
  protected ButtonGroup modeGroup = new ButtonGroup();
   
  protected JRadioButton radioOne = new JRadioButton(stringTable[29]);
  protected JRadioButton radioTwo = new JRadioButton(stringTable[13]);
  
  protected JRadioButton linearWeightRadio = new JRadioButton(stringTable[31]);
  protected JRadioButton squaredWeightRadio = new JRadioButton(stringTable[21]);
  
  protected JTextField radiusField = new JTextField(stringTable[47]);
  
  protected JLabel statusLabel = new JLabel("", JLabel.CENTER);
  protected JLabel progressLabel = new JLabel(stringTable[16], JLabel.CENTER);
  
  protected boolean advancedMode = false;
  protected JCheckBox mirrorCheck = new JCheckBox(stringTable[23]);
  protected JCheckBox advancedCheck = new JCheckBox(stringTable[20]);  
  
  // constructor
  public SegyImportAction(boolean advanced_)
  {
    try
    {
      advancedMode = advanced_;
      
      if (advancedMode) setTitle(stringTable[41]);
      else setTitle(stringTable[7]);
         

      getContentPane().setLayout(new BorderLayout());

      // layout
      //
      LinearLayoutWidget bigLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
      
      GridLayoutWidget g = bigLayout.createGridLayoutWidget(0, stringTable[28], 0);//create a group box for folder selection         

      int y = 0;
      g.addSimple(y++, new JLabel(stringTable[24]), folderCombo);
      g.addSimple(y++, new JLabel(stringTable[38]), subfolderCombo);
      g.addSimple(y++, new JLabel(stringTable[8]), statusLabel);
      
      folderCombo.listener().addListener(this);
      subfolderCombo.listener().addListener(this);
             
      
      LinearLayoutWidget methodBox = bigLayout.createVertical(y, stringTable[42], 0);//create a group box for the import method
            
      methodBox.addComponent(radioOne, 0);  
      methodBox.addComponent(radioTwo, 0);
      methodBox.addComponent(linearWeightRadio, 0);
      methodBox.addComponent(squaredWeightRadio, 0);
      methodBox.addHorzPair(new JLabel(stringTable[11]), 0, radiusField, 5);
      
      modeGroup.add(radioOne);  
      modeGroup.add(radioTwo);
      modeGroup.add(linearWeightRadio);
      modeGroup.add(squaredWeightRadio);
      
      radioOne.addActionListener(this);
      radioTwo.addActionListener(this);
      linearWeightRadio.addActionListener(this);
      squaredWeightRadio.addActionListener(this);
      
      radioTwo.setSelected(true);
      
      radiusField.setEnabled(!radioTwo.isSelected());
      
      mirrorCheck.setEnabled(radioOne.isSelected());
      
      bigLayout.addComponent(mirrorCheck, 0);
      
      /// add label
      //
      bigLayout.addComponent(progressLabel, 0);
      //
      /// done
      
      if (advancedMode)
      {
        advancedCheck.setSelected(true);
        bigLayout.addComponent(advancedCheck, 0);
      }
      
      LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null);
      
      buttonLayout.addStretch(10);
      buttonLayout.addComponent(applyButton, 0);
      buttonLayout.addComponent(cancelButton, 0);
      buttonLayout.addStretch(10);

      applyButton.addActionListener(this);
      cancelButton.addActionListener(this);
      
      // done
      //      
      getContentPane().add(bigLayout, stringTable[25]);
      getContentPane().add(buttonLayout, stringTable[49]);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            
      pack();

      setSize(getSize().width + 200, getSize().height);
      
      setLocationRelativeTo(null);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
      
  /// interfaces to other project modules
  ///
  protected JdbcSession getDatabase()
  {
    try
    {
      return RefractionModel.getInstance().getSession();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);

      return null;
    }
  }
  
  ///
  /// interfaces to other project modules
  
  /// event handlers
  ///
  public void handleGenericObjectListener(Object source, Object arg)
  {
    try
    {
      if (source == folderCombo)
      {
        refreshSubfolders();
      }
      else if (source == subfolderCombo)
      {
        refreshStatus();
      }
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  @Override
  public void itemStateChanged(ItemEvent e)
  {
  }
  ///
  /// event handlers
  ///
  
  /// UI refurbishers
  ///
  protected void refreshSubfolders()
  {
    try
    {
      // get current folder selection
      String projectUrl = SharedApplicationData.staticsProjectPath();
      
      String folder = folderCombo.getSelectedString();
      String folderUrl = projectUrl + "" + folder;
      
      String subfoldersUrl = folderUrl + stringTable[34];
                               
      ArrayList<String> rstbls = Tools_FileSystem.subdirectories(subfoldersUrl, false);
      
      // update subfolders
      subfolderCombo.setStringArray(rstbls);

      refreshStatus();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  protected void populateFolders()
  {
    try
    {      
      String currentFolder = RefractionModel.getInstance().getFolderName();
      String projectUrl = SharedApplicationData.staticsProjectPath();
      
      ArrayList<String> projects = new ArrayList<>();
      
      ArrayList<String> s = Tools_FileSystem.subdirectories(projectUrl, false);
      
      for (String sx:s)
      {
        boolean isCurrent = sx.equalsIgnoreCase(currentFolder);
        
        String subfolder = projectUrl + "" + sx;
        
        String targetUrl = subfolder + stringTable[18];
        
        if (!isCurrent && Tools_FileSystem.exists_file(targetUrl))
        {
          projects.add(sx);
        }
      }

      // update project list
      folderCombo.setStringArray(projects);

      refreshSubfolders();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void showDialog()
  {
    try
    {
      try
      {
        populateFolders();
      }
      catch(Exception e)
      {
        // ignored
      }
      
      setVisible(true);
      requestFocus();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  protected void refreshStatus()
  {
    try
    {      
      boolean dataAvailable = false;

      // open folder database
      //
      JdbcSession db = openDatabase();
      //
      /// done

      if (db == null)
      {
        statusLabel.setText(stringTable[45]);
      }
      else
      {
        /// try to load the source delay time data
        //
        String folder = getDataPath();

        DelayTimeData data = new DelayTimeData();
        
        String dataUrl = folder + stringTable[1];

        data.load(dataUrl);
        //
        /// done

        if (data.getLayerCount() < 1)
        {
          statusLabel.setText(stringTable[22]);
        }
        else
        {
          statusLabel.setText(Integer.toString(data.getLayerCount()) + stringTable[5]);

          dataAvailable = true;
        }
      }

      // update color coding
      //
      if (dataAvailable)
      {
        statusLabel.setForeground(Color.blue);
      }
      else
      {
        statusLabel.setForeground(Color.red);
      }
      //
      /// done

      applyButton.setEnabled(dataAvailable);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected String getDataPath()
  {
    try
    {
      String selectedPath = getSelectedPath();
      
      String targetUrl = selectedPath + stringTable[26];

      return targetUrl;
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);

      return "";
    }
  }   
  
  protected String getSelectedPath()
  {
      try
      {
        // get current folder selection
        String projectUrl = SharedApplicationData.staticsProjectPath();

        String folder = folderCombo.getSelectedString();
        String folderUrl = projectUrl + "" + folder;

        String subfolderUrl = folderUrl + stringTable[14];

        String subfolder = subfolderCombo.getSelectedString();
        String folderSubUrl = subfolderUrl + "" + subfolder;

        return folderSubUrl;
      }
      catch(Exception e)
      {
        ExceptionMonitor.add(e);
        
        return "";
      }
  }
  
  protected JdbcSession openDatabase()
  {
    try
    {
      String selectedPath = getSelectedPath();
      String dbUrl = selectedPath + stringTable[32];

      // get jdbc session
      //
      JdbcSession rDb = JdbcSupport.createDefault(false,dbUrl);
      
      return rDb;    
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);

      return null;
    }
  }
    ///
  /// UI refurbishers
  
  /// calculators
  ///
  
  protected void interpolateColumn(Table_Abstract targetTable, Table_Abstract sourceTable, String columnName)
  {
    try
    {
      progressLabel.setForeground(Color.blue);
      progressLabel.setText(targetTable.name() + stringTable[35] + columnName);

      progressLabel.paintImmediately(0, 0, getSize().width, 33);

      // operation not begun, not ready
      //
      if (!sourceTable.column_exists(columnName))
      {
        return;
      }
      ///
      // now, ready!
      
      // ensure column in target table
      //
      if (!targetTable.column_exists(columnName))
      {
        getDatabase().addColumn(targetTable.name(), columnName, DataType.Double);

        targetTable.column_append(columnName, DataType.Double);
      }
      ///
      // now, column exists in both tables
      
      // shorthands / columns to extract data from
      //
      int _x = targetTable.column_indexOfColumn(stringTable[4]);
      int _y = targetTable.column_indexOfColumn(stringTable[46]);
      int _val = targetTable.column_indexOfColumn(columnName);
      
      int sourceX = sourceTable.column_indexOfColumn(stringTable[4]);
      int sourceY = sourceTable.column_indexOfColumn(stringTable[46]);
      int sourceVal = sourceTable.column_indexOfColumn(columnName);

      int colPick = sourceTable.column_indexOfColumn(stringTable[9]);
      //
      ///
      
      // calculation facts/options
      //
      boolean closest = radioTwo.isSelected();
      boolean linear = linearWeightRadio.isSelected();
      boolean squared = squaredWeightRadio.isSelected();
      
      double radius = Tools_Widget.extractDouble(radiusField, 1000, 10, 100000);
      double radius2 =  radius * radius;
      double radius4 =  radius2 * radius2;
      //
      ///
      
      /// process all rows in target table
      //      
      for (int r=0;r<targetTable.row_count();r++)
      {              
        // closest record
        double minDist = Double.MAX_VALUE, minVal = 0;
        
        double totalVal = 0, totalDist = 1e-60;
        
        // shorthand to target point
        double x = targetTable.getDouble(r, _x);
        double y = targetTable.getDouble(r, _y);
            
        // find closest/weighted average source point
        //
        for (int r2=0;r2<sourceTable.row_count();r2++)
        {
          boolean pick = sourceTable.getBool(r2, colPick);
          
          // flagged source rows are skipped
          if (pick) continue;
          
          double sx = sourceTable.getDouble(r2, sourceX);
          double sy = sourceTable.getDouble(r2, sourceY);
          
          double dx = x - sx;
          double dy = y - sy;
          
          double dist = dx * dx + dy * dy;
          double val = sourceTable.getDouble(r2, sourceVal);
          
          // update closest?
          if (dist < minDist)
          {
            minDist = dist;
            minVal = val;
          }

          // update weigtings...
          
          double f = 1;
          
          if (linear) f = radius2 / (radius2 + dist);
          
          if (squared) f = radius4 / (radius4 + dist * dist);

          // wrap it up for the current linear/squared/closest selection

          totalVal += f * val;                      
          totalDist += f;
        }
        
        if (linear) minVal = totalVal / totalDist;
        
        if (squared) minVal = totalVal / totalDist;        
        
        // save interpolated value
        targetTable.putDouble(r, _val, minVal);
      }                  
      
      getDatabase().exportTable(targetTable, columnName);
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void copyMatchingColumn(Table_Abstract targetTable, Table_Abstract sourceTable, String columnName)
  {
    try
    {
      progressLabel.setForeground(Color.blue);
      progressLabel.setText(targetTable.name() + stringTable[44] + columnName);

      progressLabel.paintImmediately(0, 0, getSize().width, 33);

      // operation not begun, not ready
      //
      if (!sourceTable.column_exists(columnName))
      {
        return;
      }
      ///
      // now, ready!
      
      // ensure column in target table
      //
      if (!targetTable.column_exists(columnName))
      {
        getDatabase().addColumn(targetTable.name(), columnName, DataType.Double);

        targetTable.column_append(columnName, DataType.Double);
      }
      ///
      // now, column exists in both tables
      
      // shorthands / columns to extract data from
      //
      int _line = targetTable.column_indexOfColumn(stringTable[10]);
      int _shot = targetTable.column_indexOfColumn(stringTable[19]);
      int _seq = targetTable.column_indexOfColumn(stringTable[33]);
      int _val = targetTable.column_indexOfColumn(columnName);
      
      int sourceLine = sourceTable.column_indexOfColumn(stringTable[17]);
      int sourceShot = sourceTable.column_indexOfColumn(stringTable[30]);
      int sourceSeq = sourceTable.column_indexOfColumn(stringTable[40]);
      int sourceVal = sourceTable.column_indexOfColumn(columnName);
      //
      ///
      
      // source map
      HashMap_Integers<Double> map = new HashMap_Integers<>();
                      
      /// process source table, populate hashmap with columns
      //
      for (int r=0;r<sourceTable.row_count();r++)
      {
        // get hash key
        int line = sourceTable.getInt(r, sourceLine);
        int shot = sourceTable.getInt(r, sourceShot);
        int seq = sourceTable.getInt(r, sourceSeq);
        
        // get data value
        double val = sourceTable.getDouble(r, sourceVal);
        
        // add to cache
        map.put(val, line, shot, seq);
      }
      //
      /// done

      // count all undefined values
      //
      int undefined = 0;
      
      /// process all rows in target table
      //      
      for (int r=0;r<targetTable.row_count();r++)
      {
        int line = targetTable.getInt(r, _line);
        int shot = targetTable.getInt(r, _shot);
        int seq = targetTable.getInt(r, _seq);

        targetTable.putDouble(r, _val, -999999.0);

        if (map.containsKey(line, shot, seq))
        {
          double val = map.get(line, shot, seq);
          
          targetTable.putDouble(r, _val, val);
        }
        else undefined++;
      }

      // report any undefined values
      //
      if (undefined > 0)
      {
        System.out.println(stringTable[15] + undefined);
      }
      //
      /// done
      
      // update database table
      getDatabase().exportTable(targetTable, columnName);      
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void runCalculation()
  {
    try
    {      
      // get database of selected folder
      //
      JdbcSession fdb = openDatabase();      
      //
      /// done
      
      // try to load the source delay time data
      //
      String folder = getDataPath();

      DelayTimeData data = new DelayTimeData();

      String dataUrl = folder + stringTable[36];

      data.load(dataUrl);
      //
      /// done
      
      // open target model and delay tables
      //
      RefractionModel model = RefractionModel.getInstance();
      model.getDelayTimes().setData(data);

      Table_Abstract shotTarget = model.shotTable();
      Table_Abstract rcvrTarget = model.receiverTable();
      //
      /// done
      
      // open source tables
      //
      Table_Abstract shotSource = fdb.openTable(stringTable[43], stringTable[12], 999999);
      Table_Abstract rcvrSource = fdb.openTable(stringTable[37], stringTable[0], 999999);
      //
      /// done
                    
      // check if user rquests match option:
      if (radioOne.isSelected())
      {
        if (mirrorCheck.isSelected())
        {
          // user requests mirror columns
          copyMatchingColumn(shotTarget, shotSource, stringTable[2]);
          copyMatchingColumn(rcvrTarget, rcvrSource, stringTable[3]);          
        }

        // process base layer first
        copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameVel(0));
        copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameVel(0));

        // process all layer columns
        //
        for (int layer=1;layer<=data.getLayerCount();layer++)
        {
          // rcvr line grid - matching :: scan rcvr
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameVel(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameDT(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameElev(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameDtAnisAz(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameDtAnisMag(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameError(layer));
          copyMatchingColumn(rcvrTarget, rcvrSource, Pecos.getColNameCount(layer));

          // shot line grid - matching :: scan shot
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameVel(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameDT(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameElev(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameDtAnisAz(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameDtAnisMag(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameError(layer));
          copyMatchingColumn(shotTarget, shotSource, Pecos.getColNameCount(layer));
        }     
      }
      else
      {
        // interpolate base layer first
        interpolateColumn(shotTarget, shotSource, Pecos.getColNameVel(0));
        interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameVel(0));

        int layer = 1;                          
        
        for (;layer<=data.getLayerCount();layer++)
        {
          // interpolate from source to target table

          // rcvr interpolation
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameVel(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameDT(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameElev(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameDtAnisAz(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameDtAnisMag(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameError(layer));
          interpolateColumn(rcvrTarget, rcvrSource, Pecos.getColNameCount(layer));

          // shot interpolation
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameVel(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameDT(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameElev(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameDtAnisAz(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameDtAnisMag(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameError(layer));
          interpolateColumn(shotTarget, shotSource, Pecos.getColNameCount(layer));
        } 
      }      

      // remove model columns of layers beyond the loaded layer count
      for (int layer = data.getLayerCount() + 1;layer<6;layer++)
      {
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameVel(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameDT(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameElev(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameDtAnisAz(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameDtAnisMag(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameError(layer));
        model.getSession().removeColumn(stringTable[39], Pecos.getColNameCount(layer));
        
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameVel(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameDT(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameElev(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameDtAnisAz(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameDtAnisMag(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameError(layer));
        model.getSession().removeColumn(stringTable[27], Pecos.getColNameCount(layer));
      }

      model.save();
      
      Messenger.broadcastReloadAllGathers(this);
      Messenger.broadcast(Messenger.Message.ColumnsModified, fdb, data);
      
      // deed done!!
      
      // check advanced mode
      if (advancedMode)
      {
        boolean doAdvanced = advancedCheck.isSelected();
        
        if (doAdvanced)
        {
        }
      }

      dispose();
    }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  ///
  /// calculators
    
  // button and radio button events are routed here:
  //
  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {     
      refreshStatus();
      
      radiusField.setEnabled(!radioTwo.isSelected());
      
      mirrorCheck.setEnabled(radioOne.isSelected());
      
      if (e.getSource() == applyButton)
      {
        runCalculation();
      }
      else if (e.getSource() == cancelButton)
      {
        dispose();
      }
    }
    catch(Exception exx)
    {
      ExceptionMonitor.add(exx);
    }
  }
  ///
  /// UI interfaces

private static final String[] stringTable;
static {
  String[] table = new String[50];
  int stringTableIndex = 0;
  String input = "";
  int length0 = input.length();
  char mod0 = '\u0016';
  int start0 = -1;
  int key = 53;
  boolean secondInput = false;
  
  // segments of the first input use key 53, those of the second input key 13
  while (true) {
    start0++;
    String segment0 = input.substring(start0, start0 + mod0);
    char[] letters = segment0.toCharArray();
    for (int i = 0; i < letters.length; i++) {
      int mask;
      switch (i % 7) {
      case 0:
        mask = 81; break;
      case 1:
        mask = 26; break;
      case 2:
        mask = 112; break;
      case 3:
        mask = 106; break;
      case 4:
        mask = 126; break;
      case 5:
        mask = 37; break;
      default:
        mask = 76; break;
      }
      letters[i] = (char) (letters[i] ^ (key ^ mask));
    }
    
    table[stringTableIndex++] = new String(letters).intern();
    
    start0 += mod0;
    if (start0 < length0) {
      mod0 = input.charAt(start0);
      continue;
    }
    
    if (secondInput)
      break;
    
    secondInput = true;
    input = "";
    length0 = input.length();
    mod0 = '\u0005';
    start0 = -1;
    key = 13;
  }
  
  stringTable = table;
}}
