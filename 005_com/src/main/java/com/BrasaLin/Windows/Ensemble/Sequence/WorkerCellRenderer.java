package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerCellRenderer implements ListCellRenderer {
    @Override
    public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
        try {
            if(!(value instanceof EnsembleWorker_Base)) return new JLabel(labels[1]);
            EnsembleWorker_Base worker = (EnsembleWorker_Base)value;
            return null;
        } catch(Exception _ex) {
            _ex.printStackTrace();
            return new JLabel(labels[0]);
        }
    }

    private static final String[] labels;

    // Decodes the label table from its encoded form.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0005';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 4;
            int k = 0;
            while (charCount > k) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 123;
                        break;
                    case 1:
                        mask = 64;
                        break;
                    case 2:
                        mask = 1;
                        break;
                    case 3:
                        mask = 88;
                        break;
                    case 4:
                        mask = 11;
                        break;
                    case 5:
                        mask = 115;
                        break;
                    default:
                        mask = 4;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (seed ^ mask));
                k++;
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= dataLength) {
                break;
            }
            chunkLength = data.charAt(pos);
        }
        labels = decoded;
    }
}
