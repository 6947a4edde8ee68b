package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.EnvironmentTablePane;
import com.BrasaLin.Windows.Shared.InfoPane;
import com.BrasaLin.Windows.Shared.SystemPropertiesTablePane;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class ChangeLogTabs extends JTabbedPane implements ApplicationFrameHooks
{
    private static final String[] LABELS;

    // Decodes the stored tab texts.
    static
    {
        String[] decoded = new String[7];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        int chunkLength = '\u0006';
        int position = -1;
        int key = 32;
        boolean secondBlock = false;

        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();

            for (int index = 0; index < chars.length; index++)
            {
                int mask;
                switch (index % 7)
                {
                    case 0:
                        mask = 111;
                        break;
                    case 1:
                        mask = 83;
                        break;
                    case 2:
                        mask = 52;
                        break;
                    case 3:
                        mask = 45;
                        break;
                    case 4:
                        mask = 15;
                        break;
                    case 5:
                        mask = 91;
                        break;
                    default:
                        mask = 43;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if ((position += chunkLength) < dataLength)
            {
                chunkLength = data.charAt(position);
                continue;
            }

            if (secondBlock)
                break;

            data = "";
            dataLength = "".length();
            chunkLength = '\u0016';
            position = -1;
            key = 24;
            secondBlock = true;
        }

        LABELS = decoded;
    }

    @Override
    public String getTitle()
    {
        return LABELS[1];
    }

    @Override
    public String getKey()
    {
        return LABELS[0];
    }

    @Override
    public String getTooltip()
    {
        return LABELS[4];
    }

    public ChangeLogTabs()
    {
        try
        {
            addTab(LABELS[5], new InfoPane());
            addTab(LABELS[3], new SystemPropertiesTablePane());
            addTab(LABELS[2], new EnvironmentTablePane());

            {
                JList<String> list = new JList<>();
                list.setModel(ChangeLog_Qualavo.singleton().getListModel());

                JScrollPane scrollPane = new JScrollPane();
                scrollPane.getViewport().setView(list);

                addTab(LABELS[6], scrollPane);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isTabEnabled()
    {
        return true;
    }
}
