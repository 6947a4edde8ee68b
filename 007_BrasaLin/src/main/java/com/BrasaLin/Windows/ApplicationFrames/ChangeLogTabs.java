package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Shared.CreditsPanel;
import com.BrasaLin.Windows.Shared.LicensePanel;
import com.BrasaLin.Windows.Shared.ExceptionPanel;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * A {@link ChangeLogTabs} is a {@link JTabbedPane} that displays various
 * tabs providing application information.
 */
public class ChangeLogTabs extends JTabbedPane implements TabDescriptor {

    /** Decoded string table. */
    private static final String[] tabTitles;

    static {
        final String[] decoded = new String[7];
        int count = 0;
        String encoded = "";
        int encodedLength = ""
                .length();
        int chunkLength = '\u0016';
        int position = -1;
        int key = 73;
        boolean secondPart = false;
        while (true) {
            position++;
            final char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            for (int index = 0; index < chars.length; index++) {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 97;
                        break;
                    case 1:
                        mask = 113;
                        break;
                    case 2:
                        mask = 117;
                        break;
                    case 3:
                        mask = 107;
                        break;
                    case 4:
                        mask = 107;
                        break;
                    case 5:
                        mask = 70;
                        break;
                    default:
                        mask = 21;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                // Each following chunk is prefixed by its length.
                chunkLength = encoded.charAt(position);
            } else if (!secondPart) {
                // The remaining strings are stored in a second block with another key.
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0006';
                position = -1;
                key = 92;
                secondPart = true;
            } else {
                break;
            }
        }
        tabTitles = decoded;
    }

    @Override
    public String getTitle() {
        return (ChangeLogTabs.tabTitles[4]);
    }

    @Override
    public String getSubtitle() {
        return (ChangeLogTabs.tabTitles[1]);
    }

    @Override
    public String getTooltip() {
        return (ChangeLogTabs.tabTitles[5]);
    }

    @Override
    public boolean isCloseable() {
        return (true);
    }

    /**
     * Creates a new {@link ChangeLogTabs}.
     */
    public ChangeLogTabs() {
        try {
            this.addTab(
                    ChangeLogTabs.tabTitles[3],
                    new ExceptionPanel());
            this.addTab(
                    ChangeLogTabs.tabTitles[0],
                    new LicensePanel());
            this.addTab(
                    ChangeLogTabs.tabTitles[6],
                    new CreditsPanel());

            final JList<String> list = new JList<String>();
            list.setModel(
                    ChangeLog_Qualavo.singleton().getListModel());

            final JScrollPane scrollPane = new JScrollPane();
            scrollPane.getViewport().setView(
                    list);

            this.addTab(
                    ChangeLogTabs.tabTitles[2],
                    scrollPane);
        } catch (final Exception exception) {
            exception.printStackTrace();
        }
    }

}
