/*
 * Shows a modal dialog that collects a project path, a file path, a text value and a spinner
 * value, and on OK turns them into a queued trace-import action. The constructor builds the layout
 * and blocks while the dialog is shown. Button clicks come back through actionPerformed, which
 * checks canImport before building the action. canImport needs both a valid project path and an
 * existing file. Cancel and the window's close button only dispose the dialog, so nothing is
 * queued.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.TraceImporter;
import com.BrasaLin.Windows.Refraction.RuntimeFlags;
import com.BrasaLin.Windows.Shared.LabeledTextWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;
import com.BrasaLin.Windows.Shared.SpinnerWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ProjectImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    /**
     * Filled once by the static initializer. Its entries serve as button captions, the title, a
     * label, the chooser text, layout constraints and parameter keys, so every index used below
     * must exist in the table.
     */
    private static final String[] STRINGS;

    // Decodes the class's obfuscated string table
    static
    {
        String[] decoded = new String[12];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\u0011';
        int offset = -1;
        outer:
        while (true)
        {
            int key = 118;
            offset++;
            String chunk = data.substring(offset, offset + chunkLength);
            int pass = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                for (int index = 0; index < chars.length; index++)
                {
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 55;
                            break;
                        case 1:
                            mask = 5;
                            break;
                        case 2:
                            mask = 126;
                            break;
                        case 3:
                            mask = 87;
                            break;
                        case 4:
                            mask = 101;
                            break;
                        case 5:
                            mask = 101;
                            break;
                        default:
                            mask = 22;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                }
                String value = new String(chars).intern();
                switch (pass)
                {
                    case 0:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(offset);
                            break;
                        }
                        STRINGS = decoded;
                        break outer;
                    default:
                        decoded[count++] = value;
                        if ((offset += chunkLength) < dataLength)
                        {
                            chunkLength = data.charAt(offset);
                            continue outer;
                        }
                        data = "";
                        dataLength = "".length();
                        chunkLength = '\t';
                        offset = -1;
                        break;
                }
                key = 107;
                offset++;
                chunk = data.substring(offset, offset + chunkLength);
                pass = 0;
            }
        }
    }

    protected JButton okButton = new JButton(STRINGS[1]);
    protected JButton cancelButton = new JButton(STRINGS[3]);

    /**
     * Left unset here and created in the constructor, because its construction passes this dialog
     * as the listener.
     */
    protected FileChooserWidget fileChooser;
    protected RuntimeFlags projectPathChooser = new RuntimeFlags(3, RuntimeFlags.FlagSet.Statics);
    protected LabeledTextWidget labeledField = new LabeledTextWidget(3, STRINGS[0]);
    protected SpinnerWidget spinner = new SpinnerWidget(3);


    public ProjectImportDialog()
    {
        try
        {
            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget vert = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
            {
                vert.addComponent(projectPathChooser, 0);
                // Passes this dialog as the listener, but handleGenericObjectListener is empty, so
                // chooser events change nothing here.
                fileChooser = new FileChooserWidget(false, 3, STRINGS[5], this);
                vert.addComponent(fileChooser, 0);
                LinearLayoutWidget pairs = vert.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
                {
                    pairs.addComponent(labeledField, 10);
                    pairs.addComponent(spinner, 10);
                }
                LinearLayoutWidget buttons = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
                {
                    buttons.addComponent(okButton, 0);
                    {
                        buttons.addComponent(cancelButton, 0);
                        {
                            okButton.addActionListener(this);
                            cancelButton.addActionListener(this);
                        }
                    }
                    buttons.addStretch(10);
                }
                // The vertical form and the button row go into the BorderLayout under two
                // constraint strings from the table. Both must be valid BorderLayout constraints,
                // or add throws and the catch below logs it.
                getContentPane().add(vert, STRINGS[8]);
                getContentPane().add(buttons, STRINGS[4]);
            }
            // Being application-modal, setVisible(true) below blocks until the dialog is hidden or
            // disposed. So the constructor returns only after OK with valid input, Cancel, or the
            // window is closed.
            setModalityType(ModalityType.APPLICATION_MODAL);
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);

            // pack computes the preferred size first, so only the width is fixed. For example, a
            // packed 480x210 becomes 650x210, and the height still fits the content.
            pack();
            setSize(650, getSize().height);
            setTitle(STRINGS[9]);
            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();
        }
        catch (Exception ex)
        {
            // Any failure while building is logged rather than thrown. The caller still gets an
            // object, possibly with a partly built or unshown dialog.
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns true only when the project-path widget reports valid and the chosen path names an
     * existing file. A plain existence check of the path is not enough here. Exceptions are logged
     * and count as false.
     */
    protected boolean canImport()
    {
        try
        {
            if (projectPathChooser.isValid() == false)
            {
                return false;
            }
            // exists_file is used, so a directory path fails the check and OK does nothing.
            if (Tools_FileSystem.exists_file(fileChooser.getPath()) == true)
            {
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    public void handleGenericObjectListener(Object o, Object id)
    {

    }

    @Override
    public void actionPerformed(ActionEvent event)
    {
        try
        {
            if (event.getSource() == okButton)
            {
                // On invalid input the handler returns before dispose, so the dialog stays open
                // for correction, with no message shown.
                if (canImport() == false)
                {
                    return;
                }
                // A new queue and action are made on each valid OK. The action gets five string
                // parameters; the project path from shared application data and the one from the
                // chooser are stored under separate keys.
                ActionQueue queue = new ActionQueue();
                TraceImporter action = new TraceImporter();
                {
                    String projectPath = SharedApplicationData.staticsProjectPath();
                    action.parameters.string_put(STRINGS[6], projectPath);
                    action.parameters.string_put(STRINGS[7], projectPathChooser.getProjectPath());
                    action.parameters.string_put(STRINGS[10], labeledField.getText());
                    action.parameters.string_put(STRINGS[11], spinner.getValueText());
                    action.parameters.string_put(STRINGS[2], fileChooser.getPath());
                    // The action is added only after all parameters are set, so it is queued
                    // complete.
                    queue.add(action);
                }
                dispose();
            }

            // Cancel only disposes, and no action is created. The separate if is harmless, since
            // the event source is only ever one of the two buttons.
            if (event.getSource() == cancelButton)
            {
                dispose();
            }
        }
        catch (Exception ex)
        {
            // Errors from validation or building the action are logged. If one is thrown before
            // dispose, the dialog stays open.
            ExceptionMonitor.add(ex);
        }
    }
}
