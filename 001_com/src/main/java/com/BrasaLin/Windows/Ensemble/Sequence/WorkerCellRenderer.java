/*
 * Renders cells of a Swing list of ensemble workers. A value that is not an EnsembleWorker_Base,
 * including null, gets a label built from the static string table. An exception during rendering
 * is printed and answered with a label from the other table entry. The table is filled once at
 * class load by the static block and decode.
 */
package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerCellRenderer implements ListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        try {
            if (!(value instanceof EnsembleWorker_Base))
                return new JLabel(strings[1]);

            EnsembleWorker_Base worker = (EnsembleWorker_Base)value;

            return null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return new JLabel(strings[0]);
        }
    }

    /**
     * Holds two decoded labels: index 1 is used for values that are not workers and index 0 after
     * an exception.
     */
    private static final String[] strings;
    static {
        String[] parts = new String[2];
        int partIndex = 0;
        String joined = "";
        int len = joined.length();
        char partLen = 5;
        int splitIndex = -1;
        // Each pass decodes the partLen characters after splitIndex, then reads the character at
        // the new position as the length of the next piece. The loop stops once that position
        // reaches the end.
        while (true) {
            splitIndex++;
            parts[partIndex++] = decode(joined.substring(splitIndex, splitIndex + partLen), 14);
            if ((splitIndex += partLen) < len)
                partLen = joined.charAt(splitIndex);
            else
                break;
        }
        strings = parts;
    }

    // Reverses the per-character XOR applied to a packed string part
    private static String decode(String part, int base) {
        char[] chars = part.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            int key;
            switch (i % 7) {
                case 0: key = 64; break;
                case 1: key = 1; break;
                case 2: key = 110; break;
                case 3: key = 56; break;
                case 4: key = 62; break;
                case 5: key = 86; break;
                default: key = 93; break;
            }
            // The mask is base^key, and applying XOR twice restores the input; with base 14 and
            // key 64 at position 0 the mask is 78.
            chars[i] = (char)(chars[i] ^ (base ^ key));
        }
        return new String(chars).intern();
    }
}
