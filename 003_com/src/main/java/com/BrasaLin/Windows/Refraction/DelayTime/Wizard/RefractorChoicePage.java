package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings3;
import com.BrasaLin.Windows.Shared.TextBlockBuilder;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class RefractorChoicePage extends LinearLayoutWidget
  implements ItemListener, ActionListener, WizardPage
{
  protected DelayTimeSettings3 settings;
  protected ButtonGroup radioGroup = new ButtonGroup();
  protected JRadioButton deepestRefractorButton;
  private static final String[] labelStrings;
  
  protected JRadioButton intermediateDatumButton;
  
  public RefractorChoicePage(DelayTimeSettings3 settings)
  {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    try {
      TextBlockBuilder messageBuilder = new TextBlockBuilder();
      messageBuilder.addLine(labelStrings[8]);
      messageBuilder.addLine(labelStrings[9]);
      messageBuilder.addLine(labelStrings[6]);
      
      addComponent(new JLabel(messageBuilder.toHtml()), 0);
      
      createGapLabel(10);
      
      messageBuilder = new TextBlockBuilder();
      messageBuilder.addLine(labelStrings[4]);
      
      addComponent(new JLabel(messageBuilder.toHtml()), 0);
      createGapLabel(20);
      
      deepestRefractorButton = new JRadioButton(labelStrings[13]);
      intermediateDatumButton = new JRadioButton(labelStrings[12]);
      radioGroup.add(deepestRefractorButton);
      radioGroup.add(intermediateDatumButton);
      deepestRefractorButton.setSelected(true);
      
      addComponent(deepestRefractorButton, 0);
      
      messageBuilder = new TextBlockBuilder();
      messageBuilder.addPair(labelStrings[3], labelStrings[0]);
      messageBuilder.addPair(labelStrings[14], labelStrings[2]);
      messageBuilder.addPair(labelStrings[11], labelStrings[5]);
      
      addComponent(new JLabel(messageBuilder.toHtml()), 0);
      createGapLabel(20);
      
      addComponent(intermediateDatumButton, 0);
      
      messageBuilder = new TextBlockBuilder();
      messageBuilder.addPair(labelStrings[7], labelStrings[1]);
      messageBuilder.addPair(labelStrings[10], labelStrings[5]);
      
      addComponent(new JLabel(messageBuilder.toHtml()), 0);
      addStretch(10);
      
      this.settings = settings;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  
  @Override
  public void reset() {}
  
  @Override
  public GenericObjectListener getListener()
  {
    return null;
  }
  
  @Override
  public boolean isComplete()
  {
    return true;
  }
  
  @Override
  public void applySelection()
  {
    try
    {
      try {
        if (deepestRefractorButton.isSelected()) {
          settings.refractorMode = DelayTimeSettings3.RefractorMode.AlwaysUseDeepestRefractor;
        }
      } catch (Exception localException1) {
        throw passThrough(localException1);
      }
      
      try
      {
        if (intermediateDatumButton.isSelected()) {
          settings.refractorMode = DelayTimeSettings3.RefractorMode.JustUseIntermediateDatum;
        }
      } catch (Exception localException2) {
        throw passThrough(localException2); } } catch (Exception ex) { ExceptionMonitor.add(ex);
    }
  }
  
  @Override
  public void itemStateChanged(ItemEvent event) {}
  
  @Override
  public void actionPerformed(ActionEvent event) {}
  
  @Override
  public void onShow()
  {
    try
    {
      try
      {
        if (settings.refractorMode == DelayTimeSettings3.RefractorMode.AlwaysUseDeepestRefractor) {
          deepestRefractorButton.setSelected(true);
        }
      } catch (Exception localException1) {
        throw passThrough(localException1);
      }
      
      try
      {
        if (settings.refractorMode == DelayTimeSettings3.RefractorMode.JustUseIntermediateDatum) {
          intermediateDatumButton.setSelected(true);
        }
      } catch (Exception localException2) {
        throw passThrough(localException2); } } catch (Exception ex) { ExceptionMonitor.add(ex);
    }
  }
  
  // Decodes the label strings from length-prefixed, XOR-masked chunks.
  static {
    String[] decoded = new String[15];
    int count = 0;
    String encoded = "";
    int encodedLength = ""
        .length();
    char chunkLength = '\u0004';
    int position = -1;
    outer: while (true) {
      int seed = 6;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      int phase = -1;
      while (true) {
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int index = 0;
        while (true) {
          if (charCount <= index) {
            String value = new String(chars).intern();
            switch (phase) {
              case 0:
                decoded[count++] = value;
                if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  break;
                }
                labelStrings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((position += chunkLength) < encodedLength) {
                  chunkLength = encoded.charAt(position);
                  continue outer;
                }
                encoded = "";
                encodedLength = ""
                    .length();
                chunkLength = '\b';
                position = -1;
                break;
            }
            seed = 18;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            phase = 0;
            break;
          }
          char current = chars[index];
          int mask;
          switch (index % 7) {
            case 0:
              mask = 74;
              break;
            case 1:
              mask = 126;
              break;
            case 2:
              mask = 124;
              break;
            case 3:
              mask = 8;
              break;
            case 4:
              mask = 121;
              break;
            case 5:
              mask = 83;
              break;
            default:
              mask = 117;
              break;
          }
          chars[index] = (char) (current ^ (seed ^ mask));
          index++;
        }
      }
    }
  }
  
  private static Exception passThrough(Exception e)
  {
    return e;
  }
}
