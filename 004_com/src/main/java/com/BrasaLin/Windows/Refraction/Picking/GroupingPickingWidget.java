package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleKeySelector;
import com.BrasaLin.Windows.Shared.FrameHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class GroupingPickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

  protected FrameHelper binder;

  protected PickPlaneEnum pickPlane;
  protected String startText;
  protected String endText;

  protected EnsembleHeaderDictionary headerDictionary;
  protected Ensemble ensemble;
  protected EnsembleGroupManager groupManager;
  protected boolean active;

  protected boolean suppressEvents;

  protected GenericObjectListener listener;

  protected JRadioButton noGroupingRadio;
  protected JRadioButton ensembleRadio;
  protected JRadioButton countRadio;
  protected ButtonGroup radioGroup;
  protected EnsembleKeySelector integerSelector;
  protected JTextField countField;

  public EnsembleGroupManager getGroupManager() {
    return this.groupManager;
  }

  public GenericObjectListener getListener() {
    return this.listener;
  }

  public GroupingPickingWidget() {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
    this.binder = new FrameHelper();
    this.pickPlane = PickPlaneEnum.Shot;
    this.headerDictionary = new EnsembleHeaderDictionary();
    this.ensemble = null;
    this.groupManager = new EnsembleGroupManager();
    this.active = true;
    this.listener = new GenericObjectListener();
    this.radioGroup = new ButtonGroup();
    this.noGroupingRadio = new JRadioButton(strings[6]);
    this.ensembleRadio = new JRadioButton(strings[11]);
    this.countRadio = new JRadioButton(strings[12]);
    this.countField = new JTextField(strings[15]);
    suppressEvents = false;
    try {
      this.noGroupingRadio.addActionListener(this);
      this.ensembleRadio.addActionListener(this);
      this.countRadio.addActionListener(this);
      this.countField.addActionListener(this);
      this.integerSelector = new EnsembleKeySelector(0, strings[8]);
      this.integerSelector.getListener().addListener(this);
      this.integerSelector.setPreset(PickPlaneEnum.Shot, strings[0], strings[10]);
      this.integerSelector.setPreset(PickPlaneEnum.Receiver, strings[7], strings[16]);
      this.integerSelector.setPreset(PickPlaneEnum.Bin, strings[3], strings[16]);
      this.radioGroup.add(this.noGroupingRadio);
      this.radioGroup.add(this.ensembleRadio);
      this.radioGroup.add(this.countRadio);
      addComponent(this.noGroupingRadio, 0);
      createGapLabel(12);
      addComponent(this.ensembleRadio, 0);
      addComponent(this.integerSelector, 0);
      createGapLabel(12);
      addComponent(this.countRadio, 0);
      GridLayoutWidget grid = createGridLayoutWidget(3, 0);
      grid.addSimple(0, new JLabel(strings[2]), this.countField);
      createGapLabel(12);
      addStretch(10);
      this.ensembleRadio.setSelected(true);
      this.integerSelector.setEnabled(true);
      this.countField.setEnabled(false);
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      this.binder.bindTextField(strings[14], this.countField, strings[13]);
      this.binder.bindInteger(strings[4], 1);
      this.binder.bindButton(strings[9], this.noGroupingRadio);
      this.binder.bindButton(strings[9], this.ensembleRadio);
      this.binder.bindButton(strings[9], this.countRadio);
      this.binder.bindSelector(strings[1], this.integerSelector, strings[3], strings[16]);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void selectNoGrouping() {
    try {
      this.noGroupingRadio.setSelected(true);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public boolean isNoGroupingSelected() {
    return this.noGroupingRadio.isSelected();
  }

  public void setEnsemble(Ensemble newEnsemble) {
    try {
      if (newEnsemble == null) {
        return;
      }
      this.ensemble = newEnsemble;
      this.integerSelector.setDictionary(newEnsemble.dictionary());
      this.prepareGroups();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void loadParameters(ParameterTree parent) {
    try {
      ParameterTree leaf = parent.ParameterTree_get(strings[5]);
      this.binder.setParameterTree(leaf);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void reset() {
    try {
      this.binder.reset();
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void setPickPlane(PickPlaneEnum newValue) {
    try {
      this.pickPlane = newValue;
      this.integerSelector.setPickPlane(newValue);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void prepareGroups() {
    try {
      groupManager.setParentEnsemble(this.ensemble);
      if (this.noGroupingRadio.isSelected()) {
        this.groupManager.prepareNoGrouping();
        return;
      }
      if (this.countRadio.isSelected()) {
        int countNum = Tools_Widget.extractInteger(this.countField, 100, 10, 1000);
        this.groupManager.prepareGroupsBasedOnCount(countNum);
        return;
      }
      String key = this.integerSelector.getFirstValue();
      String orderType = this.integerSelector.getSecondValue();
      this.groupManager.prepareGroupsBasedOnInteger(key, orderType);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  public void selectNoneQuietly() {
    try {
      this.suppressEvents = true;
      this.noGroupingRadio.setSelected(true);
      this.suppressEvents = false;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    this.suppressEvents = false;
  }

  public void selectRangeQuietly() {
    try {
      this.suppressEvents = true;
      this.ensembleRadio.setSelected(true);
      this.suppressEvents = false;
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
    this.suppressEvents = false;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      this.integerSelector.setEnabled(this.ensembleRadio.isSelected());
      this.countField.setEnabled(this.countRadio.isSelected());
      this.prepareGroups();
      this.listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void handleGenericObjectListener(Object eventSource, Object packet) {
    try {
      if (eventSource == this.integerSelector) {
        this.listener.broadcast(this, null);
      }
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  private static final String[] strings;

  static {
    String[] decoded = new String[17];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\b';
    int position = -1;
    int key = 122;
    boolean secondPart = false;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
          case 0: mask = 110; break;
          case 1: mask = 68; break;
          case 2: mask = 94; break;
          case 3: mask = 124; break;
          case 4: mask = 91; break;
          case 5: mask = 8; break;
          default: mask = 93; break;
        }
        chars[index] = (char) (chars[index] ^ (key ^ mask));
      }
      decoded[count++] = new String(chars).intern();
      // each chunk is followed by the length of the next one
      if ((position += chunkLength) < packedLength) {
        chunkLength = packed.charAt(position);
        continue;
      }
      if (secondPart) {
        break;
      }
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0003';
      position = -1;
      key = 123;
      secondPart = true;
    }
    strings = decoded;
  }
}
