/*
 * Shows a modal dialog listing the subdirectories under the context's subdirectory root, and lets
 * the user switch the context to one of them or copy the current one under a new name. The
 * constructor builds the layout, fills the list through loadSubdirectories and shows the dialog.
 * Button clicks reach actionPerformed, which switches subdirectory, runs copyProject or closes the
 * dialog. subdirectoryNames keeps the same order as the list rows, so a selected row index maps
 * directly to a name. Every display text comes from the strings table filled by the static
 * initializer.
 */
package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcUtils;
import com.BrasaLin.Refraction.RefractionContext;

public class SubdirectoryChooserDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

    public void handleGenericObjectListener(Object obj, Object sender) {
    }
    /**
     * The shared context whose subdirectory is read, copied and switched by this dialog.
     */
    protected RefractionContext project;
    protected JButton cancelButton = new JButton(strings[10]);
    protected JList directoryList = new JList();
    protected JLabel currentLabel = new JLabel();
    protected JButton copyButton;
    protected JButton openButton;
    /**
     * Names in the same order as the rows of directoryList; it stays null if loadSubdirectories
     * fails, and the open button's lookup then throws and is logged.
     */
    protected ArrayList<String> subdirectoryNames;

    public SubdirectoryChooserDialog() {
        try {
            this.project = RefractionContext.getInstance();

            this.getContentPane().setLayout(new BorderLayout());

            LinearLayoutWidget w = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            JLabel label = new JLabel(strings[15]);
            w.addComponent(label, 0);

            this.project = RefractionContext.getInstance();
            currentLabel.setText(strings[9] + project.getSubdirectoryName());
            currentLabel.setForeground(Color.BLUE);
            Tools_FontChanger.changeSizeOfFont(currentLabel, 1);
            currentLabel.setBorder(BorderFactory.createRaisedBevelBorder());

            w.addComponent(currentLabel, 0);

            w.addComponent(new JScrollPane(directoryList), 10);

            this.copyButton = w.createButton(strings[14], this, 0);
            this.openButton = w.createButton(strings[1], this, 0);

            // The list is filled before pack, so pack sizes the dialog with the rows already
            // present.
            loadSubdirectories();

            LinearLayoutWidget w2 = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

            w2.addStretch(10);
            w2.addComponent(cancelButton, 0);
            w2.addStretch(10);
            cancelButton.addActionListener(this);

            getContentPane().add(w, strings[17]);
            getContentPane().add(w2, strings[6]);

            this.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            pack();
            setTitle(strings[11]);
            setLocationRelativeTo(null);
            // Because the dialog is application-modal, this call blocks until a button or the
            // window close disposes it.
            setVisible(true);
            requestFocus();
        } catch (Exception e) {
            // Failures while building are recorded by ExceptionMonitor and not rethrown to the
            // caller.
            ExceptionMonitor.add(e);
        }
    }

    protected void loadSubdirectories() {
        try {
            String projectsRoot = project.getSubdirectoryRoot();
            subdirectoryNames = Tools_FileSystem.subdirectories(projectsRoot, false);
            // The list is given the same element order, so row i always shows
            // subdirectoryNames.get(i).
            directoryList.setListData(subdirectoryNames.toArray());
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    /**
     * Copies the current subdirectory into a new one named by the user and switches the context to
     * it. A cancelled prompt (null) or an empty name returns with nothing changed, and an
     * unconfirmed target directory shows an error box and returns.
     */
    protected void copyProject() {
        try {
            JOptionPane.showMessageDialog(null, strings[4], "", JOptionPane.INFORMATION_MESSAGE);
            String name = JOptionPane.showInputDialog(null, strings[16], strings[2], JOptionPane.PLAIN_MESSAGE);
            if (name == null) {
                return;
            }
            if (name.length() < 1) {
                return;
            }
            String projectsRoot = project.getSubdirectoryRoot();
            String newDir = Tools_FileSystem.confirmSubDirectoryExists(projectsRoot, name);
            if (newDir == null) {
                JOptionPane.showMessageDialog(null, strings[13], strings[0], JOptionPane.ERROR_MESSAGE);
                return;
            }
            String oldDir = project.getSubdirectoryPath();
            String oldName = project.getSubdirectoryName();

            // The current database is closed before the new database is filled from it and before
            // the old directory's files are copied.
            project.closeDatabase();

            String newDatabasePath = newDir + strings[7];
            // Builds the database at the new path and recreates the shot and receiver tables,
            // copying their rows into it.
            DatabaseConnection spdb = JdbcUtils.createDatabase(project.getDatabaseSettings(), false, newDatabasePath);
            spdb.createTable(project.shotTable());
            spdb.copyRows(project.shotTable(), 0);
            spdb.createTable(project.receiverTable());
            spdb.copyRows(project.receiverTable(), 0);
            // The local connection reference is dropped and a collection requested before the
            // directory copy starts.
            spdb = null;

            System.gc();

            Tools_FileSystem.copySubdirectory(oldDir, newDir, strings[12]);

            // Reached only when every copy step succeeded; any exception above skips the switch
            // and the history entries.
            project.setSubdirectory(name);

            // Writes a timestamped entry followed by lines with the old and new names, then saves
            // the history.
            History h = RefractionContext.getSession().getHistory();
            h.addWithTime(strings[5]);
            h.add(strings[8] + oldName);
            h.add(strings[3] + name);
            h.save();

            // Disposing ends the blocked setVisible call in the constructor.
            this.dispose();
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
        try {
            if (ev.getSource() == this.openButton) {
                int idx = directoryList.getSelectedIndex();
                String name = subdirectoryNames.get(idx);
                if (name.equalsIgnoreCase(project.getSubdirectoryName())) {
                    return;
                }
                project.setSubdirectory(name);
                dispose();
            } else if (ev.getSource() == this.copyButton) {
                copyProject();
            } else if (ev.getSource() == this.cancelButton) {
                this.dispose();
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    private static final String[] strings;

    // decodes the dialog's texts
    static {
        // Fills the 18 entries of strings. Each pass takes a chunk whose length is the character
        // just before it, with 6 as the first chunk length. It XORs every character with the
        // pass's shift combined with one of seven values chosen by position modulo 7, then interns
        // the result into the next slot.
        String[] inlineStrings = new String[18];
        int inlineStringIndex = 0;
        String inlineStringArray = "";
        int inlineStringArrayLength = "".length();
        char inlineBase = 6;
        int inlineIndex = -1;
        outer:
        while (true) {
            int inlineShift = 72;
            inlineIndex++;
            String inlineEncoded = inlineStringArray.substring(inlineIndex, inlineIndex + inlineBase);
            int inlineHash = -1;
            while (true) {
                char[] inlineKey = inlineEncoded.toCharArray();
                int inlineKeyLength = inlineKey.length;
                int inlineKeyIndex = 0;
                while (inlineKeyIndex < inlineKeyLength) {
                    char inlineCurrent = inlineKey[inlineKeyIndex];
                    // For example, at position 3 with shift 72 the key is 91, so each such
                    // character is XORed with 72 ^ 91 = 19. Position 7 wraps back to 67.
                    inlineKey[inlineKeyIndex] = (char) (inlineCurrent ^ (inlineShift ^ switch (inlineKeyIndex % 7) {
                        case 0:
                            yield 67;
                        case 1:
                            yield 110;
                        case 2:
                            yield 92;
                        case 3:
                            yield 91;
                        case 4:
                            yield 46;
                        case 5:
                            yield 10;
                        default:
                            yield 109;
                    }));
                    inlineKeyIndex++;
                }
                String inlineDecoded = new String(inlineKey).intern();
                switch (inlineHash) {
                    // In this second state, running past the end publishes the table as strings
                    // and leaves both loops.
                    case 0:
                        inlineStrings[inlineStringIndex++] = inlineDecoded;
                        inlineIndex += inlineBase;
                        if (inlineIndex < inlineStringArrayLength) {
                            inlineBase = inlineStringArray.charAt(inlineIndex);
                            break;
                        }
                        strings = inlineStrings;
                        break outer;
                    default:
                        inlineStrings[inlineStringIndex++] = inlineDecoded;
                        inlineIndex += inlineBase;
                        if (inlineIndex < inlineStringArrayLength) {
                            inlineBase = inlineStringArray.charAt(inlineIndex);
                            continue outer;
                        }
                        // When the first source runs out, the loop moves to a second source with
                        // first chunk length 57. It then uses shift 79 and sets inlineHash to 0.
                        inlineStringArray = "";
                        inlineStringArrayLength = "".length();
                        inlineBase = 57;
                        inlineIndex = -1;
                        break;
                }
                inlineShift = 79;
                inlineIndex++;
                inlineEncoded = inlineStringArray.substring(inlineIndex, inlineIndex + inlineBase);
                inlineHash = 0;
            }
        }
    }
}
