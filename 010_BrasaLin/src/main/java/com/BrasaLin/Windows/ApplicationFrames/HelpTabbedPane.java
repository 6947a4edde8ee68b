/*
 * Builds a tabbed help pane and reports its tab title, tooltip and name to the hosting frame
 * through the ApplicationFrame methods. Every visible string comes from the static labels array.
 * The static initializer fills that array once, when the class loads, before any constructor or
 * getter can read it. The change-log tab shows the list model that the ChangeLog_Qualavo singleton
 * returns.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimePanel;
import com.BrasaLin.Windows.Shared.LicensePanel;
import com.BrasaLin.Windows.Shared.ShortcutsPanel;
import com.BrasaLin.Windows.Shared.ProductInfoPanel;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

public class HelpTabbedPane extends JTabbedPane implements ApplicationFrame {
    @Override
    public String getTabTitle() {
        return labels[4];
    }

    @Override
    public String getTabTooltip() {
        return labels[2];
    }

    @Override
    public String getTabName() {
        return labels[1];
    }

    @Override
    public boolean isVisibleByDefault() {
        return true;
    }

    /**
     * Tabs are added in call order, so a tab's index matches its position among these calls. An
     * exception stops the remaining additions, keeps the tabs added so far, and is only printed.
     */
    public HelpTabbedPane() {
        try {
            this.addTab(labels[7], new ProductInfoPanel());
            this.addTab(labels[5], new ShortcutsPanel());
            this.addTab(labels[0], new LicensePanel());

            final ChangeLog_Qualavo changeLog = ChangeLog_Qualavo.singleton();

            // The JList is bound to the model object the singleton hands back; no items are copied
            // here.
            final DefaultListModel<String> listModel = changeLog.getListModel();

            final JList<String> cogList = new JList<String>();

            cogList.setModel(listModel);

            final JScrollPane scrollPane = new JScrollPane();
            // Setting the list as the viewport's view lets a long change log scroll inside its
            // tab.
            scrollPane.getViewport().setView(cogList);

            this.addTab(labels[6], scrollPane);

            this.addTab(labels[3], new DelayTimePanel());
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Eight strings read by fixed index in the getters and the constructor, so the table order
     * must match those indices.
     */
    private static final String[] labels;
    // decodes the label table, stored as two encoded parts with different keys
    static {
        final String[] decoded = new String[8];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // Length of the first segment; each later length is the char that directly follows the
        // previous segment.
        int segmentLength = '\u0015';
        int position = -1;
        int key = 48;
        boolean lastPart = false;
        while (true) {
            position++;
            final char[] material = encoded.substring(position, position + segmentLength).toCharArray();
            for (int index = 0; index < material.length; index++) {
                final int mask;
                switch (index % 7) {
                    case 0:
                        mask = 56;
                        break;
                    case 1:
                        mask = 37;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 39;
                        break;
                    case 4:
                        mask = 96;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 118;
                        break;
                }
                // The mask cycles by index modulo 7. For example, index 9 gives 9 % 7 = 2, so mask
                // 49, and with key 48 the char is XORed with 48 ^ 49 = 1.
                material[index] = (char) (material[index] ^ (key ^ mask));
            }
            decoded[count++] = new String(material).intern();
            position += segmentLength;
            // While chars remain, the char at position gives the next segment length. When the
            // first part runs out, the loop switches to the second part with key 37, and running
            // out a second time ends it.
            if (position < encodedLength) {
                segmentLength = encoded.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            encoded = "";
            encodedLength = encoded.length();
            segmentLength = '\n';
            position = -1;
            key = 37;
        }
        labels = decoded;
    }
}
