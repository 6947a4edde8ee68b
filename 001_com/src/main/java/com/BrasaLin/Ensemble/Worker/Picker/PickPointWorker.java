package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Java2D.Java2D_PointSymbol;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EnsembleHelper;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Worker that computes picks on an ensemble and registers them for plotting.
 */
public class PickPointWorker extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener {
  private static final String[] strings;

  protected String title;

  public PickPointWorker() {
    final String[] s = strings;
    this.title = s[23];
    try {
      enabled = true;
      workerName = s[5];
      workerGroup = s[50];
      workerDescription = s[27];
      listed = true;
    } catch (java.lang.Exception ___e) {
      ExceptionMonitor.add(___e);
    }
  }

  /**
   * Returns the unique ID that identifies this particular worker.
   * @return A worker id.
   */
  @Override
  public String uniqueID() {
    return strings[13];
  }


  /**
   * Called when the widget changes.
   * @param obj The object that changed.
   */
  public void handleParameterWidgetChanged(Object obj) {
    try {
      storeParameters(true);
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }

  /**
   * Asks the GUI to retrieve parameter information from the widget.
   */
  @Override
  public void getParametersFromWidget() {
    try {
      if (tabs == null) return;
      storeParameters(false);
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }

  /**
   * @return true, this worker has a user-interface.
   */
  @Override
  public boolean hasEditorWidget() {
    return true;
  }

  protected JTabbedPane tabs;
    protected SliderWidget slider;
  protected JTextField rate;
  protected JButton task;
    protected JCheckBox flagger;


  protected JCheckBox preview, scaling;
  protected JTextField scale;
  protected JTextField preview_butt;
  protected JCheckBox xAxisActive;
  protected JTextField minLevel, maxLevel;

  public boolean xFlag = false;
  public double minY = 0, maxY = 0;

  /**
   * This method returns a component that the user will use to set the
   * parameters for this worker.
   * @return A component (possibly a container) that can be used to edit the worker's parameters.
   */
  @Override
  public JComponent editorWidget() throws Exception {
    final int[] s = PeakPickerWorker.getDecodeBuffer();
    try {
      if (tabs == null) {
        LinearLayoutWidget group;
        LinearLayoutWidget b;
        GridLayoutWidget g;

        RefractionModel2 m = RefractionModel2.getInstance();
        boolean refraction = m.isEnabled();

        tabs = new JTabbedPane();
        LinearLayoutWidget a = LinearLayoutWidget.vert(3, null);
        {
          tabs.addTab(strings[29], a);

          JLabel label = new JLabel(strings[31]);
          label.setBorder(BorderFactory.createRaisedBevelBorder());
          a.addComponent(label, 0);
          double d = params.double_get(strings[47], 20);
          slider = new SliderWidget(this, null, strings[17], 0, d, 0.1, 100.0);
          slider.setRangeLocked(true);
          Tools_FontChanger.changeSizeOfFont(slider, -1, null, true);
          a.addComponent(slider,0);
          rate = new JTextField(strings[44]);
          rate.addActionListener(this);
          rate.setEnabled(false);

          group = a.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[11], 0);
          b = group.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, null, 0);
          {
            b.addComponent(new JLabel(strings[16]), 0);
            b.addComponent(rate, 10);
          }

          String task1 = "";
          if(refraction){
              if(s == null){
                  task1 = strings[20];
              }else{
                  task1 = strings[6];
              }
          }else{
              task1 = strings[20];
          }
          task = a.createButton(task1, this, 0);
          if(refraction){
            a = LinearLayoutWidget.vert(3, null);
            tabs.addTab(strings[25], a);
            preview = new JCheckBox(strings[36]);
            boolean global_flag = params.bool_get(strings[28], false);
            preview.setSelected(global_flag);
            preview.addActionListener(this);
            d = params.double_get(strings[46], 200);
            preview_butt = new JTextField(Double.toString(d));
            preview_butt.addActionListener(this);
            group = a.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[18], 0);
            group.addComponent(new JLabel(strings[52]), 0);
            group.addComponent(preview_butt, 10);
            group.addComponent(preview, 0);

            scaling = new JCheckBox(strings[48]);
            scaling.addActionListener(this);
            boolean sc = params.bool_get(strings[38], false);
            scaling.setSelected(sc);
            scale = new JTextField();
            scale.addActionListener(this);
            scale.setText(strings[49]);
            if (params.double_exists(strings[19])) {
              d = params.double_get(strings[37], 100);
              scale.setText(Double.toString(d));
            }
            group = a.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 0, strings[21], 0);
            group.addComponent(scaling, 0);
            group.addComponent(scale, 10);
            scale.setEditable(scaling.isSelected());
            scale.setEnabled(scaling.isSelected());

            group = a.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, strings[12], 0);
            flagger = new JCheckBox(strings[4]);
            boolean df = params.bool_get(strings[10], false);
            flagger.setSelected(df);
            flagger.addActionListener(this);
            group.addComponent(flagger, 0);
            group.addComponent(new JLabel(strings[14]), 0);
          }
        }
        a = LinearLayoutWidget.vert(3, null);
        {
          tabs.addTab(strings[54], a);
          g = a.createGridLayoutWidget(0, strings[0], 0);
          {
            int k = 0;

              xAxisActive = new JCheckBox(strings[1]);
              boolean sc = params.bool_get(strings[3], false);
              this.xAxisActive.setSelected(sc);
              g.addComponent(xAxisActive, k, 1, 1.0, 10);
              k++;

              minLevel = new JTextField(params.string_get(strings[45], ""));
              maxLevel = new JTextField(params.string_get(strings[42], strings[51]));

              g.addSimple(k++, new JLabel(strings[8]), minLevel);
              g.addSimple(k++, new JLabel(strings[34]), maxLevel);
              a.addStretch(10);
          }
            Tools_FontChanger.changeSizeOfFont(tabs, -2, null, true);
        }
      }
      return tabs;
    } catch (Exception __e) { ExceptionMonitor.add(__e); throw __e; }
  }

  /**
   * Stores a flag in the parameters.
   */
  public void resetParams() {
    try {
      params.bool_put(strings[7], true);
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }

  /**
   * Nothing to reload.
   */
  public void reloadEditorWidgetFromParams() {
  }

  protected void storeParameters(boolean allow_broadcast) {
    try {
      if (tabs == null) return;
      try {
          params.double_put(strings[39],slider.getDoubleValue());
          if(flagger!=null){
              params.bool_put(strings[24],flagger.isSelected());
          }
      } catch (Exception e) { throw unwrap(e); }
      try {
        if (preview != null) {
          params.bool_put(strings[30], preview.isSelected());
        }
      } catch (Exception e) { throw unwrap(e); }
      try {
        if (preview_butt != null) {
          double d = Tools_Widget.extractDouble(preview_butt, 200, 1, 1000);
          params.double_put(strings[40], d);
        }
      } catch (Exception e) { throw unwrap(e); }
      try {
        if (scaling != null) {
          params.bool_put(strings[35], scaling.isSelected());
          double d = Tools_Widget.extractDouble(scale, 100, 0, 200000);
          params.double_put(strings[37], d);
          scale.setEditable(scaling.isSelected());
          scale.setEnabled(scaling.isSelected());
        }
      } catch (Exception e) { throw unwrap(e); }
      try {
        params.bool_put(strings[43], this.xAxisActive.isSelected());
        double d = Tools_Widget.extractDouble(this.minLevel, 0, 0, 1000000);
        params.double_put(strings[2], d);
        d = Tools_Widget.extractDouble(this.maxLevel, 0, 0, 1000000);
        params.double_put(strings[33], d);

        xFlag = params.bool_get(strings[43], false);
        minY = params.double_get(strings[2], 0);
        maxY = params.double_get(strings[33], 1000000);
        if (allow_broadcast) broadcast(this, strings[22]);
      } catch (Exception e) { throw unwrap(e); }
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }

  /**
   * @return the column name.
   */
  @Override
  public String getColumnName() {
    try {
      return strings[53];
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
    return "";
  }

  // ItemListener //////////////////////////////////////

  /**
   * Stores the parameters and broadcasts the change.
   * @param e An item event (not used).
   */
  @Override
  public void itemStateChanged(ItemEvent e) {
    try {
      storeParameters(true);
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }

  // Action Listener /////////////////////////////////

  @Override
  public void actionPerformed(ActionEvent arg0) {
    try {
      if (task == arg0.getSource()) {
        broadcast(this, strings[9]);
      } else {
        storeParameters(true);
      }
    } catch (Exception __e) {
      ExceptionMonitor.add(__e);
    }
  }


  protected Ensemble ensemble = null;
  protected float[] fl = null;

  protected void work(Ensemble e) throws Exception {
    try{
        RefractionModel2 m = RefractionModel2.getInstance();
        boolean pick = m.isEnabled();

        ensemble = e;
        params.bool_get(strings[24], false);

        double d = params.double_get(strings[39], 20);
        d = Math.max(d, 0.1);
        d = Math.min(d, 100);
        String name = strings[53];

        params.bool_get(strings[32], false);
        boolean g = params.bool_get(strings[30], false);
        double previewvalue = params.double_get(strings[40],200);

        double dd = 0.01f * d;


        try{
          EnsembleHelper.createPicks(e, name, (float)dd, g, 0, (float)previewvalue);
          if(g){
            EnsembleHelper.applyPreview(e, name, (float)previewvalue);
          }
        }catch(Exception e1){
          throw unwrap(e1);
        }

        boolean sc = params.bool_get(strings[35], false);
        if(sc){
          double bigscale = params.double_get(strings[37], 100);
          EnsembleHelper.applyScale(e, name, 0, (float)bigscale);
        }

        try {
          ensemble.pickPlotData().addRequiredPick(name);
          if(!pick){
            ensemble.pickPlotData().add(name, Color.red, 9, Java2D_PointSymbol.FilledOval);
          }
        } catch (Exception e1) {
          throw unwrap(e1);
        }
        producesPick = true;
        pickName = name;
    }
    catch(Exception e1){
        ExceptionMonitor.add(e1);
        success = false;
        errorMessage = e1.getMessage();
    }
  }


  public int  outputCount() { return 1; }
  public boolean  outputValid(int i) throws Exception {
    try {
      if (i != 0) return false;
      return ensemble != null;
    } catch (Exception __e) { throw unwrap(__e); }
  }
  public String  outputName(int i) throws Exception {
    try {
      if (i == 0) return  strings[15]; else return strings[26];
    } catch (Exception __e) { throw unwrap(__e); }
  }
  @Override
  public Ensemble  output(int i) throws Exception {
    try {
      if (i == 0) return ensemble;  else return  null;
    } catch (Exception __e) { throw unwrap(__e); }
  }


  // decodes the string table
  static {
    String[] decoded = new String[55];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char chunkLength = '\u001f';
    int pos = -1;
    outer:
    while (true) {
      int seed = 80;
      pos++;
      String chunk = data.substring(pos, pos + chunkLength);
      int pass = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          int key;
          switch (i % 7) {
            case 0: key = 81; break;
            case 1: key = 3; break;
            case 2: key = 58; break;
            case 3: key = 89; break;
            case 4: key = 26; break;
            case 5: key = 118; break;
            default: key = 37; break;
          }
          chars[i] = (char) (chars[i] ^ (seed ^ key));
        }
        String value = new String(chars).intern();
        decoded[count++] = value;
        pos += chunkLength;
        if (pass == 0) {
          if (pos < dataLength) {
            chunkLength = data.charAt(pos);
          } else {
            break outer;
          }
        } else {
          if (pos < dataLength) {
            chunkLength = data.charAt(pos);
            continue outer;
          }
          data = "";
          dataLength = "".length();
          chunkLength = '\u0007';
          pos = -1;
        }
        seed = 79;
        pos++;
        chunk = data.substring(pos, pos + chunkLength);
        pass = 0;
      }
    }
    strings = decoded;
  }


  private static Exception unwrap(Exception e) {
    return e;
  }

  }
