/*
 * Builds a vertical panel with two mutually exclusive radio buttons and three key selectors, and
 * uses the source and group selectors to sort an ensemble. A FrameHelper binds every control to
 * named parameters, so loadParameters and reset restore the panel's state. A radio click or any
 * selector event is passed on through the widget's own listener as a broadcast with a null packet.
 * Callers should set the header dictionary and pick plane so that the selectors have keys and
 * presets to offer.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleGroupManager;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Ensemble.EnsembleKeySelector;
import com.BrasaLin.Windows.Shared.FrameHelper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SortPickingWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener {

  /**
   * Holds the bindings set up in the constructor; loadParameters gives it a parameter subtree to
   * read from and reset restores the bound defaults.
   */
  protected FrameHelper binder;

  protected PickPlaneEnum pickPlane;
  protected JRadioButton noneRadio;
  protected JRadioButton customRadio;
  /**
   * Grouping the two buttons keeps exactly one selected, so selecting customRadio in
   * setCustomValues clears noneRadio.
   */
  protected ButtonGroup radioGroup;
  protected EnsembleKeySelector sourceSelector;
  protected EnsembleKeySelector groupSelector;
  protected EnsembleKeySelector headerSelector;

  protected EnsembleGroupManager groupManager;
  protected GenericObjectListener listener;

  public EnsembleGroupManager getGroupManager() {
    return this.groupManager;
  }

  public GenericObjectListener getListener() {
    return this.listener;
  }

  /**
   * The manager, listener and group are created before the try, so the getters return non-null
   * objects even if building the components throws; such an exception is only logged, leaving a
   * partly built panel.
   */
  public SortPickingWidget() {
    super(LinearLayoutWidget.Direction.Vertical, 4, null);
    this.binder = new FrameHelper();
    this.pickPlane = PickPlaneEnum.Shot;
    this.groupManager = new EnsembleGroupManager();
    this.listener = new GenericObjectListener();
    this.radioGroup = new ButtonGroup();
    try {
      this.noneRadio = new JRadioButton(strings[14]);
      this.customRadio = new JRadioButton(strings[3]);
      this.noneRadio.addActionListener(this);
      this.customRadio.addActionListener(this);
      this.radioGroup.add(this.noneRadio);
      this.radioGroup.add(this.customRadio);
      this.noneRadio.setSelected(true);
      // Only the source and group selectors get presets, and only for Shot and Receiver; the
      // header selector has none.
      this.headerSelector = new EnsembleKeySelector(3, strings[18]);
      this.sourceSelector = new EnsembleKeySelector(3, strings[0]);
      this.sourceSelector.setPreset(PickPlaneEnum.Shot, strings[21], strings[9]);
      this.sourceSelector.setPreset(PickPlaneEnum.Receiver, strings[5], strings[9]);
      this.groupSelector = new EnsembleKeySelector(3, strings[20]);
      this.groupSelector.setPreset(PickPlaneEnum.Shot, strings[19], strings[15]);
      this.groupSelector.setPreset(PickPlaneEnum.Receiver, strings[1], strings[15]);
      // With all three selectors subscribed, any change in them reaches
      // handleGenericObjectListener.
      this.sourceSelector.getListener().addListener(this);
      this.groupSelector.getListener().addListener(this);
      this.headerSelector.getListener().addListener(this);
      addComponent(this.noneRadio, 0);
      addComponent(this.sourceSelector, 0);
      addComponent(this.groupSelector, 0);
      createGapLabel(15);
      addComponent(this.customRadio, 0);
      addComponent(this.headerSelector, 0);
      createGapLabel(15);
      addStretch(12);
      // Runs after every child has been added, so the size change can reach them.
      Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
      this.binder.bindInteger(strings[12], 0);
      // Both radio buttons share one binding name, so the binder treats them as one setting.
      this.binder.bindButton(strings[2], this.noneRadio);
      this.binder.bindButton(strings[2], this.customRadio);
      this.binder.bindSelector(strings[16], this.headerSelector, strings[6], strings[4]);
      this.binder.bindSelector(strings[8], this.sourceSelector, strings[19], strings[9]);
      this.binder.bindSelector(strings[7], this.groupSelector, strings[19], strings[15]);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * The selection is set before the radio button. A programmatic setSelected on a JRadioButton
   * fires no ActionEvent, so actionPerformed does not run for this change.
   */
  public void setCustomValues(String key, String order) {
    try {
      this.headerSelector.setSelection(key, order);
      this.customRadio.setSelected(true);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Reads the header selector whichever radio button is selected; getEndValue returns the same
   * selector's second value.
   */
  public String getStartValue() {
    return this.headerSelector.getFirstValue();
  }

  public String getEndValue() {
    return this.headerSelector.getSecondValue();
  }

  public boolean isNoneSelected() {
    return this.noneRadio.isSelected();
  }

  /**
   * A null ensemble is ignored. The integer sort is chosen when the source selector's second value
   * matches one of three fixed names, ignoring case; it passes the key and order of both
   * selectors, while the double sort uses only the source selector.
   */
  public void sortEnsemble(Ensemble ensemble) {
    String[] flags = PickControl.getFlags();
    try {
      if (ensemble == null) {
        return;
      }
      String what = this.sourceSelector.getSecondValue();
      boolean useInteger =
          what.equalsIgnoreCase(strings[11])
              || what.equalsIgnoreCase(strings[13])
              || what.equalsIgnoreCase(strings[10]);
      if (useInteger) {
        ensemble.sortInt(0, this.sourceSelector.getFirstValue(), this.sourceSelector.getSecondValue(), this.groupSelector.getFirstValue(), this.groupSelector.getSecondValue());
        if (flags == null) return;
      }
      ensemble.sortDouble(0, this.sourceSelector.getFirstValue(), this.sourceSelector.getSecondValue());
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * One dictionary feeds all three selectors, so their key lists stay the same.
   */
  public void setHeaderDictionary(EnsembleHeaderDictionary dictionary) {
    try {
      this.sourceSelector.setDictionary(dictionary);
      this.groupSelector.setDictionary(dictionary);
      this.headerSelector.setDictionary(dictionary);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * If parent is null, the exception is caught and logged, and the binder keeps its previous tree.
   */
  public void loadParameters(ParameterTree parent) {
    try {
      this.binder.setParameterTree(parent.ParameterTree_get(strings[17]));
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  public void reset() {
    try {
      this.binder.reset();
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * The value is stored here and passed to each selector, so presets registered for that plane can
   * apply.
   */
  public void setPickPlane(PickPlaneEnum newValue) {
    try {
      this.pickPlane = newValue;
      this.sourceSelector.setPickPlane(newValue);
      this.groupSelector.setPickPlane(newValue);
      this.headerSelector.setPickPlane(newValue);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Both radio buttons lead here, and the event is forwarded without checking which one is
   * selected.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    try {
      this.listener.broadcast(this, null);
    } catch (Exception ex) {
      ExceptionMonitor.add(ex);
    }
  }

  /**
   * Every selector event is forwarded, whatever its source.
   */
  @Override
  public void handleGenericObjectListener(Object eventSource, Object packet) {
    try {
      this.listener.broadcast(this, null);
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  /**
   * Filled once by the static initializer below; the constructor and methods read entries by fixed
   * index.
   */
  private static final String[] strings;

  static {
    // Each character is XORed with key ^ mask, and the mask cycles through seven values by
    // character index. After each chunk, the next character gives the length of the following
    // chunk.
    String[] decoded = new String[22];
    int count = 0;
    String packed = "";
    int packedLength = packed.length();
    char chunkLength = '\u0013';
    int position = -1;
    int key = 72;
    boolean secondPart = false;
    while (true) {
      position++;
      char[] chars = packed.substring(position, position + chunkLength).toCharArray();
      for (int index = 0; index < chars.length; index++) {
        int mask;
        switch (index % 7) {
          case 0: mask = 3; break;
          case 1: mask = 80; break;
          case 2: mask = 76; break;
          case 3: mask = 114; break;
          case 4: mask = 77; break;
          case 5: mask = 44; break;
          default: mask = 85; break;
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
      // The second pass reads another packed text with its own key and first chunk length,
      // appending after the first pass's entries; the loop ends when that text runs out.
      packed = "";
      packedLength = packed.length();
      chunkLength = '\u0015';
      position = -1;
      key = 124;
      secondPart = true;
    }
    strings = decoded;
  }
}
