/*
 * Swing panel that lists the 3200-byte textual header of a Segy file as 40 lines of 80 characters,
 * decoded with the character set picked in a combo box. It subscribes to the Segy object's
 * listener controller. A notification from that object and a combo change both call
 * loadHeaderLines, which rebuilds the list model from ebcdicBytes. The order of the combo entries
 * and the index checks in loadHeaderLines must stay in step. Errors go to ExceptionMonitor rather
 * than being thrown.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyHeaderViewer extends LinearLayoutWidget implements ItemListener, GenericObjectListener.Listener
{
    /**
     * The file whose header is shown; with null, registration in the constructor fails, the
     * exception is recorded and the layout stays unbuilt.
     */
    protected Segy              segyFile;

    /**
     * Item positions 0 to 3 are matched by index in loadHeaderLines, so reordering the addItem
     * calls changes which decoding each entry selects.
     */
    protected JComboBox<String> encodingCombo     = new JComboBox<>();
    protected JList<String>     headerList        = new JList<>();

    /**
     * Resource strings used by index for the label, the four combo entries, the font name and the
     * three charset names.
     */
    private static final String[] lookupStrings;

    static
    {
        // Decodes the viewer's text resources chunk by chunk.
        String[] decoded = new String[9];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char chunkLength = '\u0017';
        int position = -1;
        nextChunk:
        while (true)
        {
            int key = 67;
            position++;
            String chunk = source.substring(position, position + chunkLength);
            int mode = -1;
            while (true)
            {
                final char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 110;
                            break;
                        case 1:
                            mask = 59;
                            break;
                        case 2:
                            mask = 82;
                            break;
                        case 3:
                            mask = 23;
                            break;
                        case 4:
                            mask = 25;
                            break;
                        case 5:
                            mask = 106;
                            break;
                        default:
                            mask = 108;
                            break;
                    }
                    chars[index] = (char)(chars[index] ^ (key ^ mask));
                }
                final String value = new String(chars).intern();
                switch (mode)
                {
                    case 0:
                    {
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                        {
                            chunkLength = source.charAt(position);
                            break;
                        }
                        lookupStrings = decoded;
                        break nextChunk;
                    }
                    default:
                    {
                        decoded[count++] = value;
                        if ((position += chunkLength) < sourceLength)
                        {
                            chunkLength = source.charAt(position);
                            continue nextChunk;
                        }
                        source = "";
                        sourceLength = "".length();
                        chunkLength = '\u001a';
                        position = -1;
                        break;
                    }
                }
                key = 76;
                position++;
                chunk = source.substring(position, position + chunkLength);
                mode = 0;
            }
        }
    }

    public SegyHeaderViewer(final Segy segyFile)
    {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try
        {
            this.segyFile = segyFile;
            // This registration drives reloads: the viewer refreshes whenever the Segy object
            // notifies its listeners.
            this.segyFile.getListenerController().addListener(this);
            final LinearLayoutWidget encodingRow = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
            encodingRow.addComponent(new JLabel(lookupStrings[6]), 0);
            encodingRow.addComponent(encodingCombo, 10);
            encodingCombo.addItem(lookupStrings[3]);
            encodingCombo.addItem(lookupStrings[7]);
            encodingCombo.addItem(lookupStrings[2]);
            encodingCombo.addItem(lookupStrings[0]);
            // Selected before the listener is added, so this choice triggers no reload; the list
            // stays empty until the Segy object notifies or the user changes the selection.
            encodingCombo.setSelectedIndex(3);
            encodingCombo.addItemListener(this);
            // Style 0 is Font.PLAIN, at 12 points; the family name comes from the resource table.
            headerList.setFont(new Font(lookupStrings[5], 0, 12));
            addComponent(new JScrollPane(headerList), 10);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    protected void loadHeaderLines()
    {
        try
        {
            final DefaultListModel<String> headerModel = new DefaultListModel<String>();
            // An unreadable file gets the empty model, which clears lines left from an earlier
            // file.
            if (!this.segyFile.isFileOK())
            {
                headerList.setModel(headerModel);
                return;
            }
            final byte[] headerFile = this.segyFile.ebcdicBytes();
            // the textual header holds 40 lines of 80 characters
            if (encodingCombo.getSelectedIndex() == 0)
            {
                // Entry 0 uses the platform default charset, since this String constructor takes
                // no charset name.
                for (int line = 0; line < 40; line++)
                {
                    headerModel.addElement(new String(headerFile, line * 80, 80));
                }
            }
            else
            {
                // Entries 1 to 3 map to charset names from the resource table; an unsupported name
                // makes new String throw, the catch records it and the previous model stays shown.
                String s = "";
                if (encodingCombo.getSelectedIndex() == 1)
                {
                    s = lookupStrings[4];
                }
                else if (encodingCombo.getSelectedIndex() == 2)
                {
                    s = lookupStrings[8];
                }
                else if (encodingCombo.getSelectedIndex() == 3)
                {
                    s = lookupStrings[1];
                }
                for (int line = 0; line < 40; line++)
                {
                    headerModel.addElement(new String(headerFile, line * 80, 80, s));
                }
            }
            headerList.setModel(headerModel);
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    public void handleGenericObjectListener(final Object o, final Object o2)
    {
        try
        {
            // Only notifications whose source is this viewer's own Segy object, compared by
            // identity, trigger a reload; the second argument is unused.
            if (o != segyFile)
            {
                return;
            }
            loadHeaderLines();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }

    @Override
    public void itemStateChanged(final ItemEvent itemEvent)
    {
        try
        {
            // JComboBox sends one event for the deselected item and one for the newly selected
            // item, so a single change reloads the header twice; each pass rebuilds the whole
            // model, so both passes give the same result.
            loadHeaderLines();
        }
        catch (Exception exception)
        {
            ExceptionMonitor.add(exception);
        }
    }
}
