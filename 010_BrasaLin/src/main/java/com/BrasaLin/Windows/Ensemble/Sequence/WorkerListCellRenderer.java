package com.BrasaLin.Windows.Ensemble.Sequence;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WorkerListCellRenderer implements ListCellRenderer
{
    public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected
    ,boolean cellHasFocus)
    {try{
        if(!(value instanceof EnsembleWorker_Base))
            return new JLabel(lookupStrings[1]);
        EnsembleWorker_Base worker=(EnsembleWorker_Base)value;
        return null;
    }catch(Exception e){e.printStackTrace();return new JLabel(lookupStrings[0]);}}

    private static final String[] lookupStrings;

    // decodes the packed lookup strings
    static
    {
        String[] strings = new String[2];
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0005';
        int index = -1;
        for (;;)
        {
            index++;
            char[] chars = packed.substring(index, index + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 7) {
                    case 0:
                        mask = 45;
                        break;
                    case 1:
                        mask = 75;
                        break;
                    case 2:
                        mask = 29;
                        break;
                    case 3:
                        mask = 99;
                        break;
                    case 4:
                        mask = 8;
                        break;
                    case 5:
                        mask = 73;
                        break;
                    default:
                        mask = 122;
                }
                chars[pos] = (char) (chars[pos] ^ (111 ^ mask));
            }
            strings[count++] = new String(chars).intern();
            if ((index += chunkLength) < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            break;
        }
        lookupStrings = strings;
    }
}
