package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**.
 * Worker list cell renderer for sequence widget
 */
public class WorkerCellRenderer implements ListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int idx, boolean isSelected, boolean cellHasFocus) {
        try {
            if (value instanceof EnsembleWorker_Base){
                EnsembleWorker_Base worker = (EnsembleWorker_Base)value;
                return null;
            }
            return new JLabel(strings[1]);
        }catch(Exception exc){
            exc.printStackTrace();
            return new JLabel(strings[0]);
        }
    }
    private static final String[] strings;

    // Decodes the string table
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        outer: while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int key = 39;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    String text = new String(chars).intern();
                    decoded[count++] = text;
                    if ((pos += chunkLength) < dataLength) {
                        chunkLength = data.charAt(pos);
                        break;
                    }
                    strings = decoded;
                    break outer;
                }
                char current = chars[index];
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 106;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 111;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    case 4:
                        mask = 86;
                        break;
                    case 5:
                        mask = 127;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[index] = (char) (current ^ (key ^ mask));
                index++;
            }
        }
    }
}
