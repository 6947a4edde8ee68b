/*
 * Shows a modal dialog that gathers a statics choice, a project value, options, a path and a name,
 * and on OK turns them into a ProjectImportAction kept in the public importAction field. The
 * constructor builds the layout and shows the dialog. Because the dialog is application modal, the
 * caller regains control only after it is disposed, and then reads importAction: a non-null value
 * means OK was accepted with valid input. showDialog shows the same instance again.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.ProjectImportAction;
import com.BrasaLin.Windows.Refraction.LocalizedStrings;
import com.BrasaLin.Windows.Shared.OptionWidget;
import com.BrasaLin.Windows.Shared.StringParameterWidget;
import com.BrasaLin.Windows.Shared.TextInputWidget;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class ProjectImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
 protected JButton           okButton=new JButton(strings[8]);
 protected JButton           cancelButton=new JButton(strings[13]);
 /**
  * Shared by isInputValid, which requires its input to be valid, by getStaticsPath, and by the OK
  * branch, which copies its value into the action parameters.
  */
 protected LocalizedStrings  staticsWidget=new LocalizedStrings(3,LocalizedStrings.Mode.Statics);
 /**
  * Passes this dialog as listener, but handleGenericObjectListener ignores every callback, so
  * input is checked only when the dialog is shown and when OK is pressed.
  */
 protected StringParameterWidget pathWidget=new StringParameterWidget(true,false,2,strings[3],this);
 protected JTextField        nameField=new JTextField("");
 protected TextInputWidget   projectWidget=new TextInputWidget(3,strings[1]);
 protected OptionWidget      optionsWidget=new OptionWidget(3);
 /**
  * Stays null until OK is pressed with valid input; Cancel resets it to null, and closing from the
  * title bar leaves it unchanged.
  */
 public ProjectImportAction  importAction=null;

public ProjectImportDialog()
{
    try
    {
        getContentPane().setLayout(new BorderLayout());
        LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
        mainPanel.addComponent(staticsWidget, 0);
        LinearLayoutWidget widgetsPanel = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
        widgetsPanel.addComponent(projectWidget, 10);
        widgetsPanel.addComponent(optionsWidget, 10);
        mainPanel.addComponent(pathWidget, 0);
        // The name field is never validated, so an empty name reaches the action as an empty
        // string.
        mainPanel.addHorzPair(new JLabel(strings[7]), 0, nameField, 10);
        LinearLayoutWidget buttonsPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
        buttonsPanel.addComponent(okButton, 0);
        buttonsPanel.addComponent(cancelButton, 0);
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonsPanel.addStretch(10);
        getContentPane().add(mainPanel, strings[2]);
        getContentPane().add(buttonsPanel, strings[5]);
        setModalityType(ModalityType.APPLICATION_MODAL);
        // 2 is the value of WindowConstants.DISPOSE_ON_CLOSE, so the title-bar close disposes the
        // dialog without going through actionPerformed.
        setDefaultCloseOperation(2);
        setSize(650, 400);
        setTitle(strings[9]);
        setLocationRelativeTo(null);
        // For a modal dialog this call blocks until the dialog is hidden or disposed, so the lines
        // after it run only once the user has closed it.
        setVisible(true);
        requestFocus();
        // The result is discarded here; only the OK branch acts on it.
        isInputValid();
    }
    catch(Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

public void showDialog()
{
    try
    {
        setVisible(true);
        requestFocus();
        isInputValid();
    }
    catch(Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

/**
 * Returns false if the statics widget reports invalid input or the entered path does not exist on
 * disk; an exception is logged and also yields false.
 */
protected boolean isInputValid()
{
    try
    {
        if(staticsWidget.hasValidInput()==false)
            return false;
        String path=pathWidget.getValue();
        // Uses exists_path, so any existing path is accepted, not only a regular file.
        return !Tools_FileSystem.exists_path(path) ? false : true;
    }
    catch(Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
    return false;
}

public void handleGenericObjectListener(Object sender,Object message)
{
}

public String getStaticsPath()
{
    return staticsWidget.getValue();
}

public void actionPerformed(ActionEvent actionEvent)
{
    try
    {
        if(actionEvent.getSource()==okButton)
        {
            if(isInputValid()==false)
                return;
            // Each accepted OK builds a fresh action, replacing any earlier one, before it fills
            // in the parameters.
            importAction=new ProjectImportAction();
            // The project path comes from shared application data, not from a widget in this
            // dialog.
            String projectPath=SharedApplicationData.staticsProjectPath();
            importAction.parameters.string_put(strings[6],nameField.getText());
            importAction.parameters.string_put(strings[10],projectPath);
            importAction.parameters.string_put(strings[11],staticsWidget.getValue());
            importAction.parameters.string_put(strings[4],projectWidget.getValue());
            importAction.parameters.string_put(strings[0],optionsWidget.getValue());
            importAction.parameters.string_put(strings[12],pathWidget.getValue());
            // Disposing only after all parameters are set means the caller, unblocked by the
            // dispose, sees a complete action.
            dispose();
        }
        // A plain if rather than else is harmless, because the source is one button or the other.
        if(actionEvent.getSource()==cancelButton)
        {
            importAction=null;
            dispose();
        }
    }
    catch(Exception exception)
    {
        ExceptionMonitor.add(exception);
    }
}

private static final String strings[];

// Decodes the obfuscated string table
static 
{
    // Sized for every part across both passes; count runs over both passes without being reset.
    String decoded[] = new String[14];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char partLength = '\005';
    int index = -1;
    int key = 126;
    boolean lastPart = false;

    while (true)
    {
        index++;
        char chars[] = packed.substring(index, index + partLength).toCharArray();

        for (int position = 0; position < chars.length; position++)
        {
            int mask;
            // The mask cycles with period 7, so position 7 reuses the mask of position 0.
            switch (position % 7)
            {
            case 0:
                mask = 62;
                break;

            case 1:
                mask = 105;
                break;

            case 2:
                mask = 18;
                break;

            case 3:
                mask = 74;
                break;

            case 4:
                mask = 20;
                break;

            case 5:
                mask = 58;
                break;

            default:
                mask = 28;
                break;
            }
            // With key 126, position 0 flips bits by 126^62 = 64 and position 1 by 126^105 = 23.
            chars[position] = (char) (chars[position] ^ (key ^ mask));
        }

        decoded[count++] = new String(chars).intern();

        // After moving past the current part, the char at the new index gives the length of the
        // next part.
        if ((index += partLength) < packedLength)
        {
            partLength = packed.charAt(index);
            continue;
        }

        if (lastPart)
            break;

        // Resets the state for a second packed segment with its own first length and key; setting
        // lastPart makes the loop stop when that segment is used up.
        packed = "";
        packedLength = "".length();
        partLength = '\t';
        index = -1;
        key = 82;
        lastPart = true;
    }

    strings = decoded;
}
}
