package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleEvents;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionModePanel;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.Picking.RefractionModeCombo;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TableProvider extends EnsembleWorker_Base implements IParameterWidgetListener,ActionListener,ItemListener,GenericObjectListener.Listener
{
 protected Ensemble ensemble = null;
 protected float[] pickValues = null;

protected LinearLayoutWidget layout;

protected JComboBox columnCombo;
protected ArrayList<String> columnNames;

protected JTextField thresholdField;

protected RefractionModeCombo modeCombo;

protected JButton refreshButton;

protected JCheckBox limitCheck;
protected JComboBox<String> limitCombo;
protected JCheckBox rangeCheck;
protected JTextField rangeField;

protected JButton actionButton;
protected JCheckBox enabledCheck;
protected JCheckBox optionCheck;
protected JTextField minField;
protected JTextField maxField;

protected boolean updating = false;

protected String title;

private static final String[] stringList;

    // Decodes the encoded string table at class load time
    static
    {
     String[] strings = new String[55];
     int count = 0;
     String source = "";
     int sourceLength = ""
             .length();
     char chunkLength = '\u0005';
     int pos = -1;
     outer: while (true)
      {
       int key = 73;
       pos++;
       String chunk = source.substring(pos, pos + chunkLength);
       int mode = -1;
       while (true)
        {
         int currentMode = mode;
         char[] chars = chunk.toCharArray();
         int charCount = chars.length;
         int index = 0;
         while (true)
          {
           if (charCount <= index)
            {
             String decoded = new String(chars).intern();
             switch (currentMode)
              {
               case 0:
                strings[count++] = decoded;
                if ((pos += chunkLength) < sourceLength)
                 {
                  chunkLength = source.charAt(pos);
                  break;
                 }
                stringList = strings;
                break outer;
               default:
                strings[count++] = decoded;
                if ((pos += chunkLength) < sourceLength)
                 {
                  chunkLength = source.charAt(pos);
                  continue outer;
                 }
                source = "";
                sourceLength = ""
                        .length();
                chunkLength = 'm';
                pos = -1;
                break;
              }
             key = 47;
             pos++;
             chunk = source.substring(pos, pos + chunkLength);
             mode = 0;
             break;
            }
           int mask;
           switch (index % 7)
            {
             case 0:
              mask = 52;
              break;
             case 1:
              mask = 96;
              break;
             case 2:
              mask = 51;
              break;
             case 3:
              mask = 71;
              break;
             case 4:
              mask = 35;
              break;
             case 5:
              mask = 44;
              break;
             default:
              mask = 92;
              break;
            }
           chars[index] = (char) (chars[index] ^ (key ^ mask));
           index++;
          }
        }
      }
    }


   /**
    * Constructor
    */
    public TableProvider()
    {
     title = stringList[49];
     try
      {
       provides = true;

       name = stringList[36];
       projectColor = stringList[51];
       itemColor = stringList[26];
       autohide = true;
      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }
    }


   /**
    * Return a unique worker ID
    */
   @Override
   public String uniqueID()
    {
     return stringList[33];
    }


   /**
    * Called when a widget changes parameters
    */
    public void handleParameterWidgetChanged(Object source)
    {
     try
      {
       storeParameters(true);

      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }
    }


   /**
    * Called when the parameters should be read back from the UI widgets
    */
    @Override
    public void getParametersFromWidget()
    {
     try
      {
       if (layout==null)
        return;

       storeParameters(false);

      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }

    }


   /**
    * Indicate that this worker DOES have
    * a configuration screen.
    */
   @Override
   public boolean hasEditorWidget()
    {
     return true;
    }



   /**
    * Return the editor widget for display
    */
   @Override
   public JComponent editorWidget() throws Exception
  {
     String[] stringsCache = PeakPickerWorker.getStringsCache();

   try
    {
     if (layout==null)
      {
       RefractionProject prj = RefractionProject.getInstance();
       boolean dual = prj.isDual();

       layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

          // Add all

       String lbl = stringList[53];
       JLabel label = new JLabel(lbl);

       label.setBorder(BorderFactory.createRaisedBevelBorder());


          // Set up the column list

       columnCombo = new JComboBox();                       // for listing the columns in the tracetable
       columnCombo.addItemListener(this);

       double threshold = topStatusPanel.double_get(stringList[12],0.0);
       thresholdField = new JTextField(Double.toString(threshold));

       thresholdField.addActionListener(this);


       modeCombo = new RefractionModeCombo();
       modeCombo.getListener().addListener(this);      //  track the mode combo selection



       limitCheck = new JCheckBox(stringList[37]);
       limitCheck.addActionListener(this);                    // listen to check box



       limitCombo = new JComboBox<String>();
       limitCombo.addItem(stringList[10]);
       for(int i=1;i<10;i++)
        {
         try
          {
           limitCombo.addItem(String.format(stringList[9],i));
          }
         catch (Exception e)
          {
           throw wrapException(e);
          }
         if (stringsCache == null)
          break;
        }

       if (stringsCache != null)
        {
         int index = topStatusPanel.int_get(stringList[13],0);
         index = Math.max(index,0);
         index = Math.min(index,6);
         limitCombo.setSelectedIndex(index);                  // set the index for combo box

         limitCombo.addItemListener(this);
        }


       boolean activated = topStatusPanel.bool_get(stringList[47],false);
       limitCheck.setSelected(activated);                     // restore the check box state





       lbl = stringList[34];
       rangeCheck = new JCheckBox(lbl);
       rangeCheck.addActionListener(this);                    // this listen to the check box

       activated = topStatusPanel.bool_get(stringList[2],false);
       rangeCheck.setSelected(activated);                     // restore the check box state



       rangeField = new JTextField();
       rangeField.addActionListener(this);                   //  listen to the field text

       String defVal = stringList[30];
       rangeField.setText(defVal);

       if (topStatusPanel.double_exists(stringList[5]))
        {
         double value  = topStatusPanel.double_get(stringList[5],100.0);
         rangeField.setText(Double.toString(value));
        }





          // Add all

       GridLayoutWidget grid = layout.createGridLayoutWidget(3,0);


       int row = 0;

       grid.addSimple(row,new JLabel(stringList[11]),columnCombo);
       refreshButton = grid.createButton(stringList[25],this,row++,2);
       grid.addSimple(row++,new JLabel(stringList[0]),modeCombo);
       grid.addSimple(row++,new JLabel(stringList[4]),thresholdField);

       boolean enab = topStatusPanel.bool_get(stringList[17],true);
       enabledCheck = new JCheckBox(stringList[1]);
       layout.addComponent(enabledCheck,0);

       enabledCheck.setSelected(enab);
       enabledCheck.addActionListener(this);

       layout.addHorzPair(limitCheck,0,limitCombo,10);
       limitCombo.setEnabled(limitCheck.isSelected());
       layout.addHorzPair(rangeCheck,0,rangeField,10);
       rangeField.setEditable(rangeCheck.isSelected());
       rangeField.setEnabled(rangeCheck.isSelected());

       layout.createGapLabel(20);
       grid = layout.createGridLayoutWidget(0,stringList[45],0);

       row = 0;
       optionCheck = new JCheckBox(stringList[50]);
       optionCheck.setSelected(topStatusPanel.bool_get(stringList[43],false));

       grid.addComponent(optionCheck,row,1,1.0,10.0);

       ++row;
       minField = new JTextField(topStatusPanel.string_get(stringList[22],""));
       maxField = new JTextField(topStatusPanel.string_get(stringList[39],stringList[18]));
       grid.addSimple(row++,new JLabel(stringList[3]),minField);
       grid.addSimple(row++,new JLabel(stringList[28]),maxField);

       String lab = "";
       if (dual)
         {
         if (stringsCache == null)
          lab = stringList[42];
          else
           lab = stringList[7];

          }
      else
       lab = stringList[42];

       actionButton = layout.createButton(lab,this,0);


   layout.addStretch(10);
   Tools_FontChanger.changeSizeOfFont(layout,-2,null,true);


   loadColumns();
       }

      return layout;
     }
    catch(Exception e)
    {
      ExceptionMonitor.add(e);
    throw e;
   }
  }


   /**
    * Internal method
    *
    * Load the column names into the gui
    */
   protected void loadColumns()
    {
     String[] stringsCache = PeakPickerWorker.getStringsCache();

     try
      {
     updating = true;

       String colName = topStatusPanel.string_get(stringList[24],stringList[38]);
       RefractionProject prj = RefractionProject.getInstance();
       columnNames = prj.currentDataSet().traceTable().columns(stringList[23]);
       columnCombo.removeAllItems();

       int index = 0;
       int matchIndex = 0;

        for(String name : columnNames)
         {
           try
          {
          columnCombo.addItem(name);
          if (stringsCache == null)
           break;

          if (name.equalsIgnoreCase(colName))
           matchIndex = index;

          index++;
        }
           catch (Exception e)
           { throw wrapException(e);}
      }

       if (stringsCache != null)
        columnCombo.setSelectedIndex(matchIndex);
      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }

      updating = false;
    }


   public void handleGenericObjectListener(Object source, Object parameter)
    {
     try
      {
       if (source == modeCombo)
        {
         RefractionModePanel pnl = RefractionModePanel.getInstance();

         if (pnl.pickingEnabled)
          {
           broadcast(this,stringList[32]);
          }
        }

      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }
    }


   /**
    * Sets a flag in the worker parameters
    */
   public void markDirty()
    {
     try
      {
      topStatusPanel.bool_put(stringList[6],true);
      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }
    }


   /**
    * Internal method
    *
    * Store parameters. If the changed parameter should cause an update to the screen, such
    * as a flipped picking mode, then paramsChanged should be true.
    */
   protected void storeParameters(boolean paramsChanged)
    {
     try
      {
       if (layout==null)
        return;


       String coltitle = columnCombo.getSelectedItem().toString();
      topStatusPanel.string_put(stringList[24],coltitle);

       double value = Tools_Widget.extractDouble(thresholdField,0.0,-200000.0,200000.0);
      topStatusPanel.double_put(stringList[12],value);


       boolean enab = enabledCheck.isSelected();
     topStatusPanel.bool_put(stringList[17],enab);


       boolean enab_limit = limitCheck.isSelected();
     topStatusPanel.bool_put(stringList[47],enab_limit);

       int limit = limitCombo.getSelectedIndex();
      topStatusPanel.int_put(stringList[13],limit);
       limitCombo.setEnabled(limitCheck.isSelected());
       value = Tools_Widget.extractDouble(rangeField,100.0,0.0,200000.0);

       try
       {
        topStatusPanel.bool_put(stringList[2],rangeCheck.isSelected());
        topStatusPanel.double_put(stringList[5],value);
        rangeField.setEditable(rangeCheck.isSelected());
        rangeField.setEnabled(rangeCheck.isSelected());

        topStatusPanel.bool_put(stringList[43],optionCheck.isSelected());
        topStatusPanel.double_put(stringList[22],Tools_Widget.extractDouble(minField,0.0,0.0,1000000.0));
        topStatusPanel.double_put(stringList[39],Tools_Widget.extractDouble(maxField,0.0,0.0,1000000.0));

        if (paramsChanged)
         broadcast(this,stringList[35]);
        }
        catch (Exception e)
         {
        throw wrapException(e);}
      }
         catch(Exception e)                                   { ExceptionMonitor.add(e);}
    }





   /**
    * Return the name of the column that this worker tracks
    */
   @Override
   public String getColumnName()
    {
     try
      {
       return topStatusPanel.string_get(stringList[24],stringList[38]);
      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);
      }

     return "";
    }



   /**
    * (ItemListener Interface Method) framework component has changed
    */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
     try
      {
       if (updating)
        return;

       storeParameters(true);

      }
     catch(Exception e2)
      {
       ExceptionMonitor.add(e2);
      }
    }


   /**
    * (ActionListener Interface Method) Each framework component that has such a listener is checked
    */
    @Override
    public void actionPerformed(ActionEvent e)
    {
     try
      {
       if (updating)
        return;

       if (e.getSource() == refreshButton)
        {
         loadColumns();
        }
       else if (actionButton==e.getSource())
        {
         broadcast(this,stringList[27]);
        }
       else
        {
         storeParameters(true);
        }

      }
     catch(Exception e2)
      {
       ExceptionMonitor.add(e2);
      }
    }


/////
///
//
//  Runtime Methods
//
///
/////


   /**
    * This virtual method is called when the worker is executed. The entire ensemble is provided.
    * The child worker may process this ensemble and generate new outputs, in which case it can tell
    * the system via the output...() methods.
    */
   protected void work(Ensemble ensemble) throws Exception
    {
     PeakPickerWorker.getStringsCache();
     try
      {
       boolean filtered = false;
       double minOffset = 0.0;
       double maxOffset = 100000.0;

       if (keyHandler.filterEnabled)
        {
         filtered = topStatusPanel.bool_get(stringList[46],false);
         minOffset = topStatusPanel.double_get(stringList[14],0.0);
         maxOffset = topStatusPanel.double_get(stringList[15],0.0);

       try
       {
        if (filtered)
         ensemble.filter(stringList[29],stringList[40],minOffset,maxOffset);
        }
           catch (Exception e)
            {
          throw wrapException(e);
         }
        }



       RefractionProject prj = RefractionProject.getInstance();
       boolean dualDevice = prj.isDual();

    this.ensemble = ensemble;

       double threshold = topStatusPanel.double_get(stringList[31],0.0);
       String colName = topStatusPanel.string_get(stringList[54],stringList[44]);
       topStatusPanel.bool_get(stringList[16],false);
       boolean limitRange = topStatusPanel.bool_get(stringList[52],false);
       int NT = topStatusPanel.int_get(stringList[41],0);

       boolean justify = topStatusPanel.bool_get(stringList[48],true);

       EventType eventType = RefractionModePanel.getInstance().getEventType();

       EnsembleEvents.pickEvents(ensemble,colName,eventType,(float)threshold,limitRange,NT,justify);

       boolean applyRange = topStatusPanel.bool_get(stringList[19],false);

       if (applyRange)
        {
         double minRange = topStatusPanel.double_get(stringList[20],100.0);
EnsembleEvents.pickEventsInRange(ensemble,colName,(float)threshold,(float)minRange);
        }

       try
       {
      ensemble.pickPlotData().addRequiredPick(colName);
      if (!dualDevice)                                       // if this is not dual...
         ensemble.pickPlotData().add(colName,Color.red,9,Java2D_PointSymbol.FilledOval);
        }
           catch (Exception e)
            {
         throw wrapException(e);
       }


       showDataWidget     = true;

   outputPickName = colName;
      }
     catch(Exception e)
      {
       ExceptionMonitor.add(e);

       showStaticWidget = false;
    color_doNotDraw = e.getMessage();
      }
   try
   {
     if (RefractionProject.getActive() != null)
      PeakPickerWorker.setStringsCache(new String[4]);

     }
   catch (Exception e)
      {
     throw wrapException(e);
     }

    }

/////
///
//
//  Stubs
//
///
/////


   /**
    * Return the number of outputs this worker provides.
    */
    public int outputCount()
    {
     return 1;
    }

   /**
    * Indicate whether the given output is available. Should run quickly.
    */
    public boolean outputValid(int outputIndex) throws Exception
    {
     try
      {
    if (outputIndex!=0)
        return false;

            return ensemble!=null;
      }
     catch(Exception e)
      {
       throw wrapException(e);
      }
   }


   /**
    * Virtual method to get the name of output signal.
    */
    public String outputName(int outputIndex) throws Exception
    {
     try
      {
    if (outputIndex==0)
     return stringList[8];
     }
           catch (Exception e)
        {
      throw wrapException(e);
     }
       return stringList[21];
    }

   /**
    * Return the output ensemble for the given index.
    */
    @Override
    public Ensemble output(int outputIndex) throws Exception
    {
     try
      {
    if (outputIndex==0)
       return ensemble;

            return null;
      }
     catch(Exception e)
      {
       throw wrapException(e);
      }
    }


 public void reloadEditorWidgetFromParams()
 {
 }


 private static Exception wrapException(Exception e)
 {
  return e;
 }


}
