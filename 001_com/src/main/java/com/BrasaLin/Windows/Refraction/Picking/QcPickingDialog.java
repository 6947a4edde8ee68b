package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.QC.QcSettings;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class QcPickingDialog extends JDialog implements ActionListener
{
  protected JButton okButton;
  protected JButton cancelButton;
  protected JTextField widthField, valueField;
  protected JCheckBox enableCheckBox;
  protected JCheckBox optionCheckBox;
  protected JTextField optionField;
  public boolean confirmed;
  private static final String[] labels;

  // decodes the encoded label strings
  static {
    String[] decoded = new String[22];
    int index = 0;
    String source = "";
    int sourceLength = ""
        .length();
    char chunkLength = '\u000f';
    int position = -1;
    outer: while (true) {
      int key = 104;
      position++;
      String chunk = source.substring(position, position + chunkLength);
      int mode = -1;
      while (true) {
        int currentMode = mode;
        int modeCopy = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        char[] buffer = chars;
        int currentKey = key;
        int charIndex = 0;
        while (true) {
          int remaining = charCount;
          char[] bufferCopy = buffer;
          int keyCopy = currentKey;
          charCount = remaining;
          if (remaining <= charIndex) {
            String value = new String(buffer).intern();
            int countCopy = charCount;
            switch (currentMode) {
              case 0:
                decoded[index++] = value;
                if ((position += chunkLength) < sourceLength) {
                  chunkLength = source.charAt(position);
                  break;
                }
                labels = decoded;
                break outer;
              default:
                decoded[index++] = value;
                if ((position += chunkLength) < sourceLength) {
                  chunkLength = source.charAt(position);
                  continue outer;
                }
                source = "";
                sourceLength = "".length();
                chunkLength = '\u0016';
                position = -1;
                break;
            }
            key = 112;
            position++;
            chunk = source.substring(position, position + chunkLength);
            mode = 0;
            break;
          }
          char[] target = buffer;
          int mixKey = currentKey;
          int targetIndex = charIndex;
          char original = target[targetIndex];
          int salt;
          switch (charIndex % 7) {
            case 0:
              salt = 4;
              break;
            case 1:
              salt = 15;
              break;
            case 2:
              salt = 57;
              break;
            case 3:
              salt = 95;
              break;
            case 4:
              salt = 78;
              break;
            case 5:
              salt = 46;
              break;
            default:
              salt = 113;
              break;
          }
          target[targetIndex] = (char) (original ^ (mixKey ^ salt));
          charIndex++;
        }
      }
    }
  }

  public QcPickingDialog()
  {
    okButton = new JButton(labels[9]);
    cancelButton = new JButton(labels[11]);
    widthField = new JTextField(labels[17]);
    valueField = new JTextField("");
    enableCheckBox = new JCheckBox(labels[18]);
    optionCheckBox = new JCheckBox(labels[2]);
    optionField = new JTextField(labels[21]);
    confirmed = false;

    try {
      getContentPane().setLayout(new BorderLayout());
      LinearLayoutWidget mainWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,
          3, null);

      mainWidget.createLabel(labels[1], 0, 0);

      GridLayoutWidget lw2 = mainWidget.createGridLayoutWidget(3, labels[6], 0);
      int row = 0;
      lw2.addSimple(row++, new JLabel(labels[12]), widthField);
      lw2.addSimple(row++, new JLabel(""), enableCheckBox);
      lw2.addSimple(row++, new JLabel(labels[3]), valueField);
      enableCheckBox.setSelected(false);
      enableCheckBox.addActionListener(this);
      valueField.setEnabled(enableCheckBox.isSelected());

      GridLayoutWidget appWidget = mainWidget.createGridLayoutWidget(3,
          labels[0], 0);
      appWidget.addSimple(0, new JLabel(""), optionCheckBox);
      appWidget.addSimple(1, new JLabel(labels[20]), optionField);
      optionCheckBox.addActionListener(this);
      optionField.setEnabled(optionCheckBox.isSelected());

      mainWidget.addStretch(10);

      LinearLayoutWidget buttonWidget = new LinearLayoutWidget(
          LinearLayoutWidget.Direction.Horizontal, 3, null);
      this.cancelButton = buttonWidget.createButton(labels[14], this, 0);
      this.okButton = buttonWidget.createButton(labels[16], this, 0);
      buttonWidget.addStretch(10);

      // add to main frame
      getContentPane().add(mainWidget, labels[15]);
      getContentPane().add(buttonWidget, labels[4]);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
      pack();
      setSize(getSize().width + 100, getSize().height);
      setTitle(labels[19]);
      setLocationRelativeTo(null);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }

  }

  public void showDialog()
  {
    try {
      confirmed = false;
      setVisible(true);
      this.requestFocus();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  protected boolean canConfirm()
  {
    return true;
  }

  public void submit()
  {
    try {
      double maxErrorVal = Tools_Widget.extractDouble(widthField, 100, 20, 1000);
      double pickThresholdVal = Tools_Widget.extractDouble(valueField, 5, 1, 50);
      
      QcSettings settings = new QcSettings();
      settings.optionEnabled = optionCheckBox.isSelected();
      settings.optionValue = Tools_Widget.extractDouble(optionField, 150, 50, 2000);
      settings.parameters.double_put(labels[10], maxErrorVal);
      settings.parameters.double_put(labels[8], pickThresholdVal);
      settings.parameters.bool_put(labels[5], enableCheckBox.isSelected());
      
      RefractionModel2.getInstance().apply(settings);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent e)
  {
  	RefractionModel2[] all = PickingRegistry.getModels();
    try {
      valueField.setEnabled(enableCheckBox.isSelected());
      optionField.setEnabled(optionCheckBox.isSelected());
      if(e.getSource() == enableCheckBox) {
      	if (enableCheckBox.isSelected()) {
          okButton.setText(labels[13]);
          if (all == null) {
            okButton.setText(labels[7]);
          }
      	} else {
          okButton.setText(labels[7]);
      	}
      }
      if (e.getSource() == okButton) {
        confirmed = true;
        dispose();
      } else if (e.getSource() == cancelButton) {
        dispose();
      }
    } catch (Exception f) {
      ExceptionMonitor.add(f);
    }
  }
}
