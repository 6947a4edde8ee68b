package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Windows.Shared.LabelTextBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class DelayTimeWizardPanel extends LinearLayoutWidget implements ItemListener, ActionListener, WizardPage {
  protected DelayTimeSettings2 settings;
  protected ButtonGroup group = new ButtonGroup();

  protected JRadioButton deepestRadio;
  protected JRadioButton intermediateRadio;

  public DelayTimeWizardPanel(DelayTimeSettings2 settings) {
    super(Direction.Vertical, 3, null);
    try {
      LabelTextBuilder builder = new LabelTextBuilder();
      builder.addLine(strings[14]);
      builder.addLine(strings[7]);
      builder.addLine(strings[6]);
      this.addComponent(new JLabel(builder.build()), 0);
      this.createGapLabel(10);

      builder = new LabelTextBuilder();
      builder.addLine(strings[0]);
      this.addComponent(new JLabel(builder.build()), 0);
      this.createGapLabel(20);

      deepestRadio = new JRadioButton(strings[3]);
      intermediateRadio = new JRadioButton(strings[10]);
      group.add(deepestRadio);
      group.add(intermediateRadio);
      deepestRadio.setSelected(true);
      this.addComponent(deepestRadio, 0);

      builder = new LabelTextBuilder();
      builder.addRow(strings[11], strings[1]);
      builder.addRow(strings[13], strings[2]);
      builder.addRow(strings[9], strings[5]);

      this.addComponent(new JLabel(builder.build()), 0);
      this.createGapLabel(20);

      this.addComponent(intermediateRadio, 0);

      builder = new LabelTextBuilder();
      builder.addRow(strings[12], strings[8]);
      builder.addRow(strings[4], strings[5]);
      this.addComponent(new JLabel(builder.build()), 0);

      addStretch(10);
      this.settings = settings;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void itemStateChanged(ItemEvent e) {

  }

  @Override
  public void actionPerformed(ActionEvent e) {

  }

  @Override
  public void onShow() {

  }

  @Override
  public GenericObjectListener getListener() {
    return null;
  }

  @Override
  public boolean isPageValid() {
    return true;
  }

  @Override
  public void applyToSettings() {
    try {
      if (deepestRadio.isSelected()) {
        settings.refractorMode = DelayTimeSettings2.RefractorMode.AlwaysUseDeepestRefractor;
      }
      if (intermediateRadio.isSelected()) {
        settings.refractorMode = DelayTimeSettings2.RefractorMode.JustUseIntermediateDatum;
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void loadFromSettings() {
    try {
      if (settings.refractorMode == DelayTimeSettings2.RefractorMode.AlwaysUseDeepestRefractor) {
        deepestRadio.setSelected(true);
      }
      if (settings.refractorMode == DelayTimeSettings2.RefractorMode.JustUseIntermediateDatum) {
        intermediateRadio.setSelected(true);
      }
    } catch (Exception e) {
      ExceptionMonitor.add(e);
    }
  }

  private static final String[] strings;
  // decodes the string table, stored in two parts with a key each
  static {
    String[] strs = new String[15];
    int strsIndex = 0;
    String strs2 = "";
    int strs2Length = strs2.length();
    char c = '1';
    char c2 = '\u0005';
    boolean secondPart = false;
    for (int i = 0;;) {
      char[] cs = strs2.substring(i, i + c).toCharArray();
      for (int j = 0; j < cs.length; j++) {
        cs[j] ^= c2;
        switch (j % 7) {
        case 0:
          cs[j] ^= 43;
          break;
        case 1:
          cs[j] ^= 59;
          break;
        case 2:
          cs[j] ^= 59;
          break;
        case 3:
          cs[j] ^= 70;
          break;
        case 4:
          cs[j] ^= 97;
          break;
        case 5:
          cs[j] ^= 62;
          break;
        default:
          cs[j] ^= 95;
        }
      }
      strs[strsIndex++] = new String(cs).intern();
      i += c;
      if (i < strs2Length) {
        c = strs2.charAt(i);
        i++;
      } else if (!secondPart) {
        strs2 = "";
        strs2Length = strs2.length();
        c = 'F';
        i = 0;
        c2 = ':';
        secondPart = true;
      } else {
        strings = strs;
        break;
      }
    }
  }
}
