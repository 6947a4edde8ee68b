package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Windows.Refraction.ProjectSelector;
import com.BrasaLin.Windows.Shared.ChoiceWidget2;
import com.BrasaLin.Windows.Shared.GridTextField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NewProjectDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {
  protected ProjectSelector projectSelector = new ProjectSelector(3,ProjectSelector.ArgumentSource.Geometry);
  protected JButton okButton;
  protected JButton cancelButton;
  protected GridTextField firstField;
  protected GridTextField secondField;
  protected GridTextField thirdField;
  protected JLabel statusLabel = new JLabel(STRINGS[13],SwingConstants.CENTER);
  protected ChoiceWidget2 unitSelector;

  public boolean confirmed;
  public String projectPath;

  private static final String[] STRINGS;

  // Decodes the packed string table used by this dialog.
  static {
    String[] decoded = new String[22];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u001e';
    int offset = -1;
    outer: while (true) {
      int key = 42;
      offset++;
      String chunk = packed.substring(offset,offset + chunkLength);
      int stage = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++) {
          int mask;
          switch (index % 7) {
            case 0:
              mask = 92;
              break;
            case 1:
              mask = 70;
              break;
            case 2:
              mask = 80;
              break;
            case 3:
              mask = 79;
              break;
            case 4:
              mask = 35;
              break;
            case 5:
              mask = 68;
              break;
            default:
              mask = 90;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        switch (stage) {
          case 0:
            decoded[count++] = value;
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              break;
            }
            STRINGS = decoded;
            break outer;
          default:
            decoded[count++] = value;
            if ((offset += chunkLength) < packedLength) {
              chunkLength = packed.charAt(offset);
              continue outer;
            }
            packed = "";
            packedLength = "".length();
            chunkLength = '\u000f';
            offset = -1;
            break;
        }
        key = 20;
        offset++;
        chunk = packed.substring(offset,offset + chunkLength);
        stage = 0;
      }
    }
  }

  public NewProjectDialog(Frame parent) {
    super(parent,STRINGS[1],true);
    this.confirmed = false;
    try {
      LinearLayoutWidget panel = LinearLayoutWidget.vert(0,null);
      {
        panel.addComponent(projectSelector,0);
        projectSelector.argumentSource = ProjectSelector.ArgumentSource.Geometry;
        this.projectSelector.getCombo().addListener(this);
      }
      {
        GridLayoutWidget grid = panel.createGridLayoutWidget(3,STRINGS[5],0);
        {
          firstField = new GridTextField(grid,0,STRINGS[14],this);
          secondField = new GridTextField(grid,1,STRINGS[2],this);
          thirdField = new GridTextField(grid,2,STRINGS[20],this);
        }
        unitSelector = new ChoiceWidget2(LinearLayoutWidget.Direction.Horizontal,STRINGS[8],STRINGS[17],STRINGS[6]);
        {
          panel.addComponent(unitSelector,0);
        }
      }
      {
        LinearLayoutWidget horiz = panel.createHorizontal(0,null,0);
        {
          okButton = horiz.createButton(STRINGS[7],this,0);
          cancelButton = horiz.createButton(STRINGS[3],this,0);
          horiz.addComponent(statusLabel,10);
        }
      }
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(panel,STRINGS[10]);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      setSize(this.getSize().width + 200,this.getSize().height);
      setLocationRelativeTo(null);
      {
        firstField.textField.setText(STRINGS[15]);
        secondField.textField.setText(STRINGS[21]);
        thirdField.textField.setText(STRINGS[9]);
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  protected void updateStatus() {
    try {
      statusLabel.setForeground(Color.red);
      okButton.setEnabled(false);
      if (!this.projectSelector.isSelectionValid()) {
        statusLabel.setText(STRINGS[11]);
        return;
      }
      if (!this.firstField.isValid()) {
        statusLabel.setText(STRINGS[4]);
        return;
      }
      if (!this.secondField.isValid()) {
        statusLabel.setText(STRINGS[12]);
        return;
      }
      if (!this.thirdField.isValid()) {
        statusLabel.setText(STRINGS[0]);
        return;
      }
      statusLabel.setText(STRINGS[19]);
      statusLabel.setForeground(Color.blue);
      this.okButton.setEnabled(true);
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }


  public void showDialog() {
    try {
      this.updateStatus();
      this.setVisible(true);
      this.requestFocus();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  public void handleGenericObjectListener(Object source,Object object) {
    try {
      this.updateStatus();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  public void onItemChanged(ItemEvent event) {
    try {
      this.updateStatus();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  protected void saveProject() {
    try {
      this.projectPath = this.projectSelector.selectedPath();
      GeometryIndex index = new GeometryIndex(this.projectPath);
      {
        index.getParameters().string_put(STRINGS[18],Pecos.F);
        index.getParameters().string_put(STRINGS[16],(new java.util.Date()).toString());
        index.setColumnValue(GeometryIndex.primaryColumn,firstField.textField.getText());
        index.setColumnValue(GeometryIndex.secondaryColumn,secondField.textField.getText());
        index.setColumnValue(GeometryIndex.thirdColumn,thirdField.textField.getText());
        if (this.unitSelector.selectedIndex() == 0) {
          index.columnFor(GeometryIndex.primaryColumn).useDefaultUnit();
          index.columnFor(GeometryIndex.secondaryColumn).useDefaultUnit();
          index.columnFor(GeometryIndex.thirdColumn).useDefaultThirdUnit();
        } else {
          index.columnFor(GeometryIndex.primaryColumn).useAlternateUnit();
          index.columnFor(GeometryIndex.secondaryColumn).useAlternateUnit();
          index.columnFor(GeometryIndex.thirdColumn).useAlternateThirdUnit();
        }
      }
      index.save();
      index.close();
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    try {
      this.updateStatus();
      if (event.getSource() == okButton) {
        this.saveProject();
        this.confirmed = true;
        this.dispose();
      } else if (event.getSource() == cancelButton) {
        this.confirmed = false;
        this.dispose();
      } else {
        return;
      }
    } catch (Exception e) { ExceptionMonitor.add(e); }
  }



}
