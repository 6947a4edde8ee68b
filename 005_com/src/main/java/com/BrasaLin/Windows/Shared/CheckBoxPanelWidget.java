/*
 * Shows three checkboxes in a vertical titled panel and lets callers read each one's state.
 * updateState enables or disables all three together, depending on whether RefractionContext
 * reports its status as ready, and sets a status label's text to match. The constructor calls
 * updateState once, so callers must call it again whenever readiness changes. Every caption comes
 * from the labels table, which the static initializer fills before any instance exists.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CheckBoxPanelWidget extends LinearLayoutWidget {
public CheckBoxPanelWidget()
{
   // The title and captions index into the labels table, and together they use each of its seven
   // entries exactly once, so any new index must stay below seven.
   super(Direction.Vertical, 0, labels[3]);
   this.statusLabel = new JLabel(labels[2]);
   this.firstCheckBox = new JCheckBox(labels[6]);
   this.secondCheckBox = new JCheckBox(labels[1]);
   this.thirdCheckBox = new JCheckBox(labels[5]);

   try {
      this.addComponent(firstCheckBox, 0);
      this.addComponent(secondCheckBox, 0);
      this.addComponent(thirdCheckBox, 0);
      // This call must follow the addComponent calls because updateState touches all three
      // checkboxes. A failure anywhere in this block is logged and leaves the panel partly built.
      updateState();
   } catch(Exception ex) { ExceptionMonitor.add(ex); }
}
public boolean isFirstChecked() { return firstCheckBox.isSelected(); }
public boolean isSecondChecked() { return secondCheckBox.isSelected(); }
public boolean isThirdChecked() { return thirdCheckBox.isSelected(); }
public void updateState()
{
   try {
      // Readiness is read fresh on every call, so the checkboxes follow the context's current
      // state rather than a cached value.
      boolean enable = RefractionContext.getInstance().getStatus().isReady();
      firstCheckBox.setEnabled(enable);
      secondCheckBox.setEnabled(enable);
      thirdCheckBox.setEnabled(enable);
      if (enable == true) { statusLabel.setText(labels[0]); }
      else { statusLabel.setText(labels[4]); }
   } catch(Exception ex) { ExceptionMonitor.add(ex); }
}

protected JLabel statusLabel;
protected JCheckBox firstCheckBox;
protected JCheckBox secondCheckBox;
protected JCheckBox thirdCheckBox;

private static final String[] labels;

static
{
    // Decodes the string table: two encoded sources, each made of length-prefixed segments
    String[] decoded = new String[7];
    int decoded_index = 0;
    String src = "";
    int src_length = src.length();
    char segment_length = 20;
    // The index starts at -1 because each pass increments it first. The first segment therefore
    // begins at 0, with its length given by segment_length, and each later pass steps over the
    // length character read at the end of the previous pass.
    int src_index = -1;
    int xor_pad = 90;
    boolean last_source = false;
    while (true)
    {
        src_index++;
        char ch_xor[] = src.substring(src_index, src_index + segment_length).toCharArray();
        for (int ch_xor_index = 0; ch_xor_index < ch_xor.length; ch_xor_index++)
        {
            // Each character is XORed with xor_pad combined with one of seven constants chosen by
            // its position in the segment modulo 7; for example, position 8 takes the case 1
            // constant because 8 % 7 = 1.
            switch (ch_xor_index % 7)
            {
                case 0:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 120;
                    break;
                case 1:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 126;
                    break;
                case 2:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 74;
                    break;
                case 3:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 48;
                    break;
                case 4:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 22;
                    break;
                case 5:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 126;
                    break;
                default:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 40;
                    break;
            }
        }
        decoded[decoded_index++] = new String(ch_xor).intern();
        src_index += segment_length;
        // Characters remain in this source, so the one at src_index gives the length of the next
        // segment.
        if (src_index < src_length)
        {
            segment_length = src.charAt(src_index);
            continue;
        }
        if (last_source)
            break;
        // The first source is used up, so the loop switches to the second source, which has its
        // own first-segment length and pad, and restarts the index at -1.
        src = "";
        src_length = src.length();
        segment_length = 37;
        src_index = -1;
        xor_pad = 15;
        last_source = true;
    }
    labels = decoded;
}

}
