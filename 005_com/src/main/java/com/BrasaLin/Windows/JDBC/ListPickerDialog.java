package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListPickerDialog extends JDialog implements ActionListener, ListSelectionListener {
    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected JButton closeButton;
    protected JList itemList;
    protected ArrayList<String> items;
    protected Database source;
    private static final String[] labelStrings;

    // Decodes the dialog's label texts.
    static {
        String[] strings = new String[3];
        int count = 0;
        String encoded = "";
        int encodedLength = "".length();
        char chunkLength = '\u0006';
        int position = -1;
        decode: while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int charCount = chars.length;
            int seed = 55;
            int index = 0;
            while (true) {
                if (charCount <= index) {
                    strings[count++] = new String(chars).intern();
                    if ((position += chunkLength) < encodedLength) {
                        chunkLength = encoded.charAt(position);
                        break;
                    }
                    labelStrings = strings;
                    break decode;
                }
                int key;
                switch (index % 7) {
                    case 0:
                        key = 10;
                        break;
                    case 1:
                        key = 65;
                        break;
                    case 2:
                        key = 116;
                        break;
                    case 3:
                        key = 12;
                        break;
                    case 4:
                        key = 88;
                        break;
                    case 5:
                        key = 26;
                        break;
                    default:
                        key = 86;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (seed ^ key));
                index++;
            }
        }
    }

    public ListPickerDialog(Frame drawingWindow, String title, Database source) {
        super(drawingWindow, title, true);
        this.closeButton = new JButton(labelStrings[2]);
        this.itemList = new JList();
        this.items = new ArrayList<String>();
        try {
            this.source = source;
            this.getContentPane().setLayout(new BorderLayout());
            this.getContentPane().add(new JScrollPane(this.itemList), labelStrings[0]);
            this.itemList.addListSelectionListener(this);
            this.itemList.setSelectionMode(0);
            this.items = source.listTables();
            this.itemList.setListData(this.items.toArray());
            this.buttonPanel.addStretch(12);
            this.buttonPanel.addComponent(this.closeButton, 0);
            this.buttonPanel.addStretch(12);
            this.closeButton.addActionListener(this);
            this.getContentPane().add(this.buttonPanel, labelStrings[1]);
            this.setDefaultCloseOperation(2);
            this.setSize(300, 380);
            this.setLocationRelativeTo(null);
            this.setVisible(true);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
        try {
            int selectedIndex = this.itemList.getSelectedIndex();
            if (selectedIndex < 0) return;
            SharedApplicationData.singleton().v = this.items.get(selectedIndex);
            this.dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() != this.closeButton) {
                return;
            }
            SharedApplicationData.singleton().v = null;
            this.dispose();
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
}
