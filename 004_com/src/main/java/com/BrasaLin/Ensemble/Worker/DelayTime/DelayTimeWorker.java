package com.BrasaLin.Ensemble.Worker.DelayTime;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeModel;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class DelayTimeWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener {
  protected Ensemble ensemble = null;
  protected float[] values = null;
  protected LinearLayoutWidget widget;
  protected JCheckBox gateCheckBox;
  protected JCheckBox dropCheckBox;
  protected JCheckBox rangeCheckBox;
  protected JCheckBox holdCheckBox;
  protected JCheckBox reverseCheckBox;

  public DelayTimeWorker() {
    super();

    try {
      title = strings[5];
      category = strings[6];
      description = strings[22];

      this.hasEditor = true;
      this.supported = true;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public String uniqueID() {
    return strings[12];
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      this.getParametersFromWidget();

      this.broadcast(this, strings[16]);
    } catch (Exception exception) {
      ExceptionMonitor.add(exception);
    }
  }

  @Override
  public void handleParameterWidgetChanged(Object sender) {

  }

  @Override
  public void getParametersFromWidget() {
    try {
      if (this.widget == null) {
        return;
      }

      this.parameters.bool_put(strings[8], this.gateCheckBox.isSelected());
      this.parameters.bool_put(strings[13], this.rangeCheckBox.isSelected());
      this.parameters.bool_put(strings[9], this.dropCheckBox.isSelected());
      this.parameters.bool_put(strings[10], this.holdCheckBox.isSelected());
      this.parameters.bool_put(strings[1], this.reverseCheckBox.isSelected());
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  @Override
  public JComponent editorWidget() throws Exception {
    int offset = getOffset();
    LinearLayoutWidget result;
    try {
      if (this.widget == null) {
        this.widget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);

        String label = strings[15];
        JLabel labelWidget = new JLabel(label);
        this.widget.addComponent(labelWidget, 0);
        this.widget.createGapLabel(15);

        label = strings[0];
        labelWidget = new JLabel(label);
        this.widget.addComponent(labelWidget, 0);
        this.widget.createGapLabel(15);

        boolean drop = this.parameters.bool_get(strings[23], true);
        boolean gate = this.parameters.bool_get(strings[11], true);
        boolean reverse = this.parameters.bool_get(strings[24], true);
        boolean hold = this.parameters.bool_get(strings[19], true);
        boolean range = this.parameters.bool_get(strings[7], true);

        this.gateCheckBox = new JCheckBox(strings[20]);
        this.dropCheckBox = new JCheckBox(strings[21]);
        this.rangeCheckBox = new JCheckBox(strings[17]);
        this.holdCheckBox = new JCheckBox(strings[4]);
        this.reverseCheckBox = new JCheckBox(strings[14]);
        this.gateCheckBox.setSelected(reverse);
        this.dropCheckBox.setSelected(drop);
        this.holdCheckBox.setSelected(hold);
        this.rangeCheckBox.setSelected(gate);
        this.reverseCheckBox.setSelected(range);

        this.widget.addComponent(this.gateCheckBox, 0);
        this.widget.addComponent(this.dropCheckBox, 0);
        this.widget.addComponent(this.rangeCheckBox, 0);
        this.widget.addComponent(this.holdCheckBox, 0);
        this.widget.addComponent(this.reverseCheckBox, 0);

        this.gateCheckBox.addActionListener(this);
        this.dropCheckBox.addActionListener(this);
        this.holdCheckBox.addActionListener(this);
        this.rangeCheckBox.addActionListener(this);
        this.reverseCheckBox.addActionListener(this);

        this.widget.addStretch(10);
      }

      result = this.widget;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      throw e;
    }

    if (RefractionContext.isTracking()) {
      offset++;
      setState(offset);
    }

    return result;
  }

  @Override
  protected void work(Ensemble ensemble) throws Exception {
    int offset = getOffset();
    try {
      this.ensemble = ensemble;

      if (RefractionContext.getSession().isActive() == false) {
        return;
      }

      DelayTimeModel delayTimeModel = RefractionContext.getDelayTimeModel();

      if (delayTimeModel.getData().getCount() < 1) {
        valid = false;
        errorMessage = strings[2];
        return;
      }

      boolean drop = this.parameters.bool_get(strings[9], true);
      boolean gate = this.parameters.bool_get(strings[8], true);
      boolean hold = this.parameters.bool_get(strings[10], true);
      boolean range = this.parameters.bool_get(strings[13], true);
      boolean reverse = this.parameters.bool_get(strings[1], true);

      delayTimeModel.apply(ensemble, drop, gate, hold, range, reverse);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
      valid = false;
      errorMessage = e.getMessage();
    }

    if (offset == 0) {
      RefractionContext.setFlag(!RefractionContext.getFlag());
    }
  }

  @Override
  public int outputCount() {
    return 1;
  }

  @Override
  public boolean outputValid(int index) throws Exception {
    try {
      if (index != 0) {
        return false;
      } else {
        return ensemble != null;
      }
    } catch (Exception e) {
      Exception ex = e;
      throw ex;
    }
  }

  @Override
  public String outputName(int index) throws Exception {
    try {
      if (index == 0) {
        return strings[3];
      } else {
        return strings[18];
      }
    } catch (Exception e) {
      Exception ex = e;
      throw ex;
    }
  }

  @Override
  public Ensemble output(int index) throws Exception {
    try {
      if (index == 0) {
        return ensemble;
      } else {
        return null;
      }
    } catch (Exception e) {
      Exception ex = e;
      throw ex;
    }
  }

  @Override
  public void reloadEditorWidgetFromParams() {
  }

  private static int state;
  private static final String[] strings;

  public static void setState(int value) {
    state = value;
  }

  public static int getState() {
    return state;
  }

  public static int getOffset() {
    return (getState() == 0) ? 0x2C : 0;
  }

  // Decodes the string table: length-prefixed chunks, each XORed with a key and a 7-entry mask.
  static {
    String[] table = new String[25];
    int count = 0;
    setState(0);
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u0082';
    int position = -1;
    int key = 23;
    boolean secondPart = false;

    while (true) {
      position++;
      char[] chars = data.substring(position, position + chunkLength).toCharArray();

      for (int j = 0; j < chars.length; j++) {
        int mask;
        switch (j % 7) {
          case 0:
            mask = 34;
            break;
          case 1:
            mask = 23;
            break;
          case 2:
            mask = 31;
            break;
          case 3:
            mask = 101;
            break;
          case 4:
            mask = 52;
            break;
          case 5:
            mask = 20;
            break;
          default:
            mask = 74;
            break;
        }
        chars[j] = (char) (chars[j] ^ (key ^ mask));
      }

      table[count++] = new String(chars).intern();

      if ((position += chunkLength) < dataLength) {
        chunkLength = data.charAt(position);
        continue;
      }

      if (secondPart) {
        break;
      }

      secondPart = true;
      data = "";
      dataLength = "".length();
      chunkLength = '\u000f';
      position = -1;
      key = 92;
    }

    strings = table;
  }
}
