package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class ColumnDialog extends JDialog implements ActionListener,GenericObjectListener.Listener
{
  protected GridLayoutWidget gridWidget;
  protected ComboStringListWrapper headerCombo;
  protected JCheckBox checkBox;
  protected JButton addButton;
  protected JButton removeButton;
  protected JLabel spacerLabel;
  protected JButton okButton;
  protected JButton cancelButton;
  protected JLabel statusLabel;

  public boolean accepted;
  public boolean checkedOnAccept;
  public ArrayList<ColumnRow> rows;

  public class ColumnRow
  {
    public JLabel indexLabel;
    public ComboStringListWrapper firstCombo;
    public ComboStringListWrapper secondCombo;
    public ComboStringListWrapper thirdCombo;
    public boolean enabled;

    public ColumnRow()
    {
      indexLabel=new JLabel();
      firstCombo=new ComboStringListWrapper();
      secondCombo=new ComboStringListWrapper();
      thirdCombo=new ComboStringListWrapper();
      enabled=false;
    }
  }

  private static final String[] strings;
  // Decodes the dialog's string table from its encoded chunks.
  static
  {
    String[] decoded=new String[24];
    int count=0;
    String data="";
    int dataLength="".length();
    char chunkLength='\u0006';
    int pos=-1;
    outer:
    while (true)
    {
      int key=84;
      pos++;
      String chunk=data.substring(pos,pos+chunkLength);
      int phase=-1;
      while (true)
      {
        char[] chars=chunk.toCharArray();
        int index=0;
        while (true)
        {
          if (chars.length<=index)
          {
            String value=new String(chars).intern();
            switch (phase)
            {
              case 0:
                decoded[count++]=value;
                if ((pos+=chunkLength)<dataLength)
                {
                  chunkLength=data.charAt(pos);
                  break;
                }
                strings=decoded;
                break outer;
              default:
                decoded[count++]=value;
                if ((pos+=chunkLength)<dataLength)
                {
                  chunkLength=data.charAt(pos);
                  continue outer;
                }
                data="";
                dataLength="".length();
                chunkLength='\u0007';
                pos=-1;
                break;
            }
            key=97;
            pos++;
            chunk=data.substring(pos,pos+chunkLength);
            phase=0;
            break;
          }
          int mask;
          switch (index%7)
          {
            case 0:
              mask=26;
              break;
            case 1:
              mask=16;
              break;
            case 2:
              mask=1;
              break;
            case 3:
              mask=112;
              break;
            case 4:
              mask=38;
              break;
            case 5:
              mask=68;
              break;
            default:
              mask=121;
              break;
          }
          chars[index]=(char)(chars[index]^(key^mask));
          index++;
        }
      }
    }
  }

  public ColumnDialog()
  {
    checkBox=new JCheckBox(strings[16]);
    addButton=new JButton(strings[2]);
    removeButton=new JButton(""/*NONLS*/);
    spacerLabel=new JLabel(" "/*NONLS*/);
    okButton=new JButton(strings[1]);
    cancelButton=new JButton(strings[18]);
    statusLabel=new JLabel(" "/*NONLS*/);
    accepted=false;
    checkedOnAccept=false;
    rows=new ArrayList<ColumnRow>();
    try
    {
      setTitle(strings[4]);
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget w=LinearLayoutWidget.vert(3,null);
      getContentPane().add(w,strings[0]);
      w.createHorizontal(3,strings[5],0);
      GridLayoutWidget gw=w.createGridLayoutWidget(3,0);
      gw.addSimple(0,new JLabel(strings[14]),headerCombo);
      gw=w.createGridLayoutWidget(3,0);
      checkBox.setSelected(false);
      checkBox.addActionListener(this);
      addButton.addActionListener(this);
      gw.addSimple(0,statusLabel,new JLabel(" "/*NONLS*/),new JLabel(" "/*NONLS*/),new JLabel(" "/*NONLS*/),addButton);
      ArrayList<String> columnList=new ArrayList<String>();
      String headerName=RefractionProject.getCurrent().getItemSource().getTable().name()+strings[8];
      for (String name : RefractionProject.getCurrent().getItemSource().getTable().column_listOfNames())
      {
        if (!name.equalsIgnoreCase(headerName) && !name.equalsIgnoreCase(strings[20]) && !name.equalsIgnoreCase(strings[3]) && !name.equalsIgnoreCase(strings[19]))
          columnList.add(name);
      }
      Collections.sort(columnList);
      columnList.add(0," "/*NONLS*/);
      gridWidget=w.createGridLayoutWidget(0,10);
      JLabel label_index=new JLabel(strings[21]);
      JLabel label_z=new JLabel(strings[11]);
      JLabel label_time=new JLabel(strings[15]);
      JLabel label_hole=new JLabel(strings[7]);
      gridWidget.addComponent(label_index,0,0,1.0,10.0);
      gridWidget.addComponent(label_z,0,1,1.0,6.0);
      gridWidget.addComponent(label_time,0,2,1.0,6.0);
      gridWidget.addComponent(label_hole,0,3,1.0,6.0);
      ColumnRow row=new ColumnRow();
      row.indexLabel.setText(""/*NONLS*/);
      row.firstCombo.setStringArray(columnList);
      row.secondCombo.setStringArray(columnList);
      row.thirdCombo.setStringArray(columnList);
      gridWidget.addComponent(row.indexLabel,1,0,0.0,10.0);
      gridWidget.addComponent(row.firstCombo,1,1,0.0,6.0);
      gridWidget.addComponent(row.secondCombo,1,2,0.0,6.0);
      gridWidget.addComponent(row.thirdCombo,1,3,0.0,6.0);
      rows.add(row);
      row.firstCombo.listener().addListener(this);
      row.secondCombo.listener().addListener(this);
      row.thirdCombo.listener().addListener(this);
      row.thirdCombo.setEnabled(checkBox.isSelected());
      spacerLabel=new JLabel(" "/*NONLS*/);
      okButton=new JButton(strings[1]);
      cancelButton=new JButton(strings[18]);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      gridWidget.addComponent(new JLabel(" "/*NONLS*/),2,1,0.0,6.0);
      gridWidget.addComponent(okButton,3,1,0.0,6.0);
      gridWidget.addComponent(cancelButton,3,3,0.0,6.0);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void handleGenericObjectListener(Object originator, Object message)
  {
  }

  public void showDialog()
  {
    try
    {
      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void buildNameList()
  {
    try
    {
      ArrayList<String> columnList=new ArrayList<String>();
      columnList.add(" "/*NONLS*/);
      String headerName=RefractionProject.getCurrent().getItemSource().getTable().name()+strings[10];
      for (String name : RefractionProject.getCurrent().getItemSource().getTable().column_listOfNames())
      {
        if (!name.equalsIgnoreCase(headerName) && !name.equalsIgnoreCase(strings[22]) && !name.equalsIgnoreCase(strings[23]) && !name.equalsIgnoreCase(strings[12]))
          columnList.add(name);
      }
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  public void addRow(int index)
  {
    try
    {
      ArrayList<String> columnList=new ArrayList<String>();
      String headerName=RefractionProject.getCurrent().getItemSource().getTable().name()+strings[8];
      for (String name : RefractionProject.getCurrent().getItemSource().getTable().column_listOfNames())
      {
        if (!name.equalsIgnoreCase(headerName) && !name.equalsIgnoreCase(strings[20]) && !name.equalsIgnoreCase(strings[3]) && !name.equalsIgnoreCase(strings[19]))
          columnList.add(name);
      }
      Collections.sort(columnList);
      columnList.add(0," "/*NONLS*/);
      ColumnRow row=new ColumnRow();
      row.indexLabel.setText(Integer.toString(index));
      row.firstCombo.setStringArray(columnList);
      row.secondCombo.setStringArray(columnList);
      row.thirdCombo.setStringArray(columnList);
      gridWidget.remove(okButton);
      gridWidget.remove(cancelButton);
      gridWidget.remove(spacerLabel);
      gridWidget.remove(removeButton);
      removeButton=new JButton(""/*NONLS*/);
      removeButton.addActionListener(this);
      gridWidget.addComponent(row.indexLabel,index,0,0.0,10.0);
      gridWidget.addComponent(row.firstCombo,index,1,0.0,6.0);
      gridWidget.addComponent(row.secondCombo,index,2,0.0,6.0);
      gridWidget.addComponent(row.thirdCombo,index,3,0.0,6.0);
      gridWidget.addComponent(removeButton,index,4,0.0,6.0);
      rows.add(row);
      row.firstCombo.listener().addListener(this);
      row.secondCombo.listener().addListener(this);
      row.thirdCombo.listener().addListener(this);
      row.thirdCombo.setEnabled(checkBox.isSelected());
      spacerLabel=new JLabel(" "/*NONLS*/);
      okButton=new JButton(strings[1]);
      cancelButton=new JButton(strings[18]);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      gridWidget.addComponent(spacerLabel,index+1,1,0.0,6.0);
      gridWidget.addComponent(okButton,index+2,1,0.0,6.0);
      gridWidget.addComponent(cancelButton,index+2,3,0.0,6.0);
      pack();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  protected void removeLastRow()
  {
    try
    {
      gridWidget.remove(okButton);
      gridWidget.remove(cancelButton);
      gridWidget.remove(spacerLabel);
      gridWidget.remove(removeButton);
      removeButton=new JButton(""/*NONLS*/);
      removeButton.addActionListener(this);
      int index=rows.size();
      ColumnRow row=rows.get(index-1);
      gridWidget.remove(row.indexLabel);
      gridWidget.remove(row.firstCombo);
      gridWidget.remove(row.secondCombo);
      gridWidget.remove(row.thirdCombo);
      rows.remove(index-1);
      if (rows.size()>1)
        gridWidget.addComponent(removeButton,index-1,4,0.0,6.0);
      spacerLabel=new JLabel(" "/*NONLS*/);
      okButton=new JButton(strings[17]);
      cancelButton=new JButton(strings[9]);
      okButton.addActionListener(this);
      cancelButton.addActionListener(this);
      gridWidget.addComponent(spacerLabel,index,1,0.0,6.0);
      gridWidget.addComponent(okButton,index+1,1,0.0,6.0);
      gridWidget.addComponent(cancelButton,index+1,3,0.0,6.0);
      pack();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    try
    {
      if (e.getSource()==checkBox)
      {
        for (ColumnRow row : rows)
          row.thirdCombo.setEnabled(checkBox.isSelected());
      }
      else if (e.getSource()==addButton)
      {
        if (rows.size()>=20)
          return;
        addRow(rows.size()+1);
      }
      else if (e.getSource()==removeButton)
        removeLastRow();
      else if (e.getSource()==okButton)
      {
        for (ColumnRow row : rows)
        {
          if (row.firstCombo.getSelectedIndex()==0)
          {
            showWarning();
            return;
          }
          if (row.secondCombo.getSelectedIndex()==0)
          {
            showWarning();
            return;
          }
          if (checkBox.isSelected() && row.thirdCombo.getSelectedIndex()==0)
          {
            showWarning();
            return;
          }
        }
        checkedOnAccept=checkBox.isSelected();
        accepted=true;
        dispose();
      }
      else if (e.getSource()==cancelButton)
      {
        accepted=false;
        dispose();
      }
    }
    catch (Exception ee)
    {
      ExceptionMonitor.add(ee);
    }
  }

  protected void showWarning()
  {
    JOptionPane.showMessageDialog(null,strings[6],strings[13],JOptionPane.ERROR_MESSAGE);
  }
}
