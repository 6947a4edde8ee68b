/*
 * Shows a modal dialog that collects a statics choice, a file path, a project value and options.
 * On OK it builds a TraceImportAction from them, adds the action to a newly created ActionQueue
 * and closes. No field hands a result back to the caller, so the queue is the action's only route
 * out. isInputValid gates OK on a valid statics selection and an existing file, and a failed check
 * leaves the dialog open without a message. The constructor lays out the widgets, sizes the window
 * and shows it.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionQueue;
import com.BrasaLin.Action.Import.TraceImportAction;
import com.BrasaLin.Windows.Refraction.LocalizedStrings;
import com.BrasaLin.Windows.Shared.OptionWidget;
import com.BrasaLin.Windows.Shared.StringParameterWidget;
import com.BrasaLin.Windows.Shared.TextInputWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class StaticsImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
    protected JButton                         okButton               = new JButton(strings[1]);
    protected JButton                         cancelButton           = new JButton(strings[2]);
    /**
     * Unlike the other fields, this one is created inside the constructor with this dialog as
     * listener, so it is null until the constructor reaches that point.
     */
    protected StringParameterWidget           pathWidget;
    protected LocalizedStrings                staticsWidget          = new LocalizedStrings(3, LocalizedStrings.Mode.Statics);
    protected TextInputWidget                 projectWidget          = new TextInputWidget(3, strings[0]);
    protected OptionWidget                    optionsWidget          = new OptionWidget(3);


    
    //--------------------------------------------------------------------------

public StaticsImportDialog()
{
    try
    {
        getContentPane().setLayout(new BorderLayout());

        LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        mainPanel.addComponent(staticsWidget, 0);

        // Its listener callbacks go to handleGenericObjectListener, which does nothing, so the
        // path is checked only when OK is pressed.
        pathWidget = new StringParameterWidget(false, 3, strings[6], this);
        mainPanel.addComponent(pathWidget, 0);

        LinearLayoutWidget widgetsPanel = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
        widgetsPanel.addComponent(projectWidget, 10);
        widgetsPanel.addComponent(optionsWidget, 10);

        //-------------------

        LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        buttonsPanel.addComponent(okButton, 0);
        buttonsPanel.addComponent(cancelButton, 0);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonsPanel.addStretch(10);

        //-------------------

        getContentPane().add(mainPanel, strings[10]);
        getContentPane().add(buttonsPanel, strings[5]);
        setModalityType(ModalityType.APPLICATION_MODAL);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // pack computes the preferred height from the widgets. The next step then fixes the width
        // at 650 and keeps that packed height.
        pack();

        //-------------------

        setSize(650, getSize().height);
        setTitle(strings[4]);
        setLocationRelativeTo(null);
        // Being application modal, this call blocks until the dialog is disposed by OK, Cancel or
        // the close button.
        setVisible(true);
        requestFocus();
    }

    catch(Exception e)
    {
        ExceptionMonitor.add(e);
    }
}
    //--------------------------------------------------------------------------

protected boolean isInputValid()
{
    try
    {
        if (staticsWidget.hasValidInput() == false)
            return false;

        // Uses exists_file, so a directory path fails here, whereas the project import dialog
        // accepts any existing path.
        if (Tools_FileSystem.exists_file(pathWidget.getValue()) == false)
            return false;

        return true;
    }

    catch(Exception e)
    {
        ExceptionMonitor.add(e);
        return false;
    }
}

    //--------------------------------------------------------------------------

public void handleGenericObjectListener(Object sender, Object message)
{
}


    //--------------------------------------------------------------------------

public void actionPerformed(ActionEvent actionEvent)
{
    try
    {
        if (actionEvent.getSource() == okButton)
        {
            if(isInputValid() == false)
                return;

            // A new queue is created on each accepted OK, and only this one action is added to it.
            ActionQueue queue = new ActionQueue();
            TraceImportAction action = new TraceImportAction();
            // The project path is read from shared application data at the moment OK is pressed,
            // not from a widget.
            String projectPath = SharedApplicationData.staticsProjectPath();

            action.parameters.string_put(strings[8], projectPath);
            action.parameters.string_put(strings[9], staticsWidget.getValue());
            action.parameters.string_put(strings[7], projectWidget.getValue());
            action.parameters.string_put(strings[3], optionsWidget.getValue());
            action.parameters.string_put(strings[11], pathWidget.getValue());

            // The action is queued only after all five parameters are set, so it never enters the
            // queue partly filled.
            queue.add(action);

            dispose();
        }

        // Cancel only disposes; the OK branch has no state that it would need to reset.
        if (actionEvent.getSource() == cancelButton)
        {
            dispose();
        }
    }

    catch(Exception e)
    {
        ExceptionMonitor.add(e);
    }
}

private static final String strings[];

// Decodes the obfuscated string table
static 
{
    // Holds every part of both passes, because count keeps increasing across them.
    String decoded[] = new String[12];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    // This is the length of the first part; each later length is read from the packed text itself.
    char partLength = '\021';
    int index = -1;
    int key = 39;
    boolean lastPart = false;

    while (true)
    {
        index++;
        // Cuts out the current part of partLength chars, which starts just after the char that
        // gave its length.
        char chars[] = packed.substring(index, index + partLength).toCharArray();

        for (int position = 0; position < chars.length; position++)
        {
            int mask;
            switch (position % 7)
            {
            case 0:
                mask = 60;
                break;

            case 1:
                mask = 10;
                break;

            case 2:
                mask = 121;
                break;

            case 3:
                mask = 68;
                break;

            case 4:
                mask = 101;
                break;

            case 5:
                mask = 67;
                break;

            default:
                mask = 87;
                break;
            }
            // With key 39, position 0 flips bits by 39^60 = 27, and position 7 wraps back to the
            // same mask.
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }

        decoded[count++] = new String(chars).intern();

        // Advances past the part; if more text remains, the char at the new index is the next
        // part's length.
        if ((index += partLength) < packedLength)
        {
            partLength = packed.charAt(index);
            continue;
        }

        // The loop ends only after the second segment is used up, so both passes together must
        // fill the table.
        if (lastPart)
            break;

        // Switches to the second packed segment, with its own first length and key 36, and marks
        // it as the last one.
        packed = "";
        packedLength = "".length();
        partLength = '\006';
        index = -1;
        key = 36;
        lastPart = true;
    }

    strings = decoded;
}
}
