/*
 * A modal dialog collects a path, a name and a choice, and a file list, and on OK packs them into
 * a TraceImportAction left in the public result field for the caller to read once the dialog has
 * closed. The constructor builds the layout and shows the dialog at once. Because the dialog is
 * application-modal, setVisible blocks until OK or Cancel disposes it. OK does nothing unless a
 * path is selected and the list holds at least one item, and Cancel sets result to null. Labels
 * and parameter keys come from a string table built in the static initializer.
 */
package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.Import.TraceImportAction;
import com.BrasaLin.Windows.Refraction.NameInputWidget;
import com.BrasaLin.Windows.Shared.EchosSurveyCatalog;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Shared.ToggleChoicePanel;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

public class ImportDialog2 extends JDialog implements ActionListener, GenericObjectListener.Listener
{
/*************************************************************************************************************************************/

protected JButton okButton     = new JButton(strings[5]);
protected JButton cancelButton = new JButton(strings[8]);

protected NameInputWidget pathChooser = new NameInputWidget(3, NameInputWidget.Mode.Statics);
protected ListEditorPanel                 fileList     = new ListEditorPanel                 (strings[6]);

protected EchosSurveyCatalog       nameField  = new EchosSurveyCatalog       (3, strings[0]);
protected ToggleChoicePanel        valueField = new ToggleChoicePanel        (3);

/**
 * This stays null until OK passes validation, and Cancel resets it to null; callers check it after
 * the modal call returns.
 */
public TraceImportAction result = null;

/*************************************************************************************************************************************/

public ImportDialog2()
{
super();

try
  {
  getContentPane().setLayout(new BorderLayout());

  LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

  // path choice
  mainPanel.addComponent(pathChooser, 0);

  // name and value row
  LinearLayoutWidget componentPicker = mainPanel.createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
  componentPicker.addComponent(nameField, 10);
  componentPicker.addComponent(valueField, 10);

  // File List
  mainPanel.addComponent(fileList, 10);
  
  LinearLayoutWidget buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
  buttonRow.addComponent(okButton    , 0);
  buttonRow.addComponent(cancelButton, 0);
  okButton    .addActionListener(this);
  cancelButton.addActionListener(this);
  buttonRow.addStretch(10);

  // The BorderLayout constraints for both panels are taken from the string table rather than the
  // BorderLayout constants.
  getContentPane().add(mainPanel, strings[7]);
  getContentPane().add(buttonRow, strings[2]);

  // With application modality, setVisible(true) below blocks until dispose(), so the two calls
  // after it run only once the dialog has closed.
  setModalityType(ModalityType.APPLICATION_MODAL);
  setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
  setSize(650, 700);
  setTitle(strings[11]);
  setLocationRelativeTo(null);
  setVisible(true);
  requestFocus();
  hasValidInput();
  }
catch(Exception e)
  {
  ExceptionMonitor.add(e);
  }
}

/*************************************************************************************************************************************/

public void showDialog()
{
try
  {
  // This shows the same dialog again and blocks in the same way, so result reflects the latest OK
  // or Cancel.
  setVisible(true);

  requestFocus();
  hasValidInput();
}
catch(Exception e)
  {
  ExceptionMonitor.add(e);
  }
}

/*************************************************************************************************************************************/

protected boolean hasValidInput()
{
// The input is invalid when no path is selected or the file list is empty; an exception is logged
// and also counts as invalid.
try
  {
  if (pathChooser.hasSelectedPath() == false)
    return(false);

  if (fileList.getItems().size() < 1)
    return(false);

  return(true);
  }
catch(Exception e)
  {
  ExceptionMonitor.add(e);
  }
return(false);
}

/*************************************************************************************************************************************/

public void handleGenericObjectListener(Object sender, Object argument)
{
}

/*************************************************************************************************************************************/

public String getProjectPath()
{
return(pathChooser.getSelectedPath());
}


/*************************************************************************************************************************************/

public void actionPerformed(ActionEvent ae)
{
try
  {
  if (ae.getSource() == okButton)
    {
    // On invalid input the method returns without disposing, so the dialog stays open and result
    // keeps its previous value.
    if (hasValidInput() == false)
      return;

    result = new TraceImportAction();

    String staticsProjectPath = SharedApplicationData.staticsProjectPath();

    // The action gets five parameters: the application-wide statics project path, the chosen path,
    // the name selection, the choice and the file list.
    result.parameters.string_put(strings[10], staticsProjectPath                 );
    result.parameters.string_put(strings[3] , pathChooser.getSelectedPath()      );
    result.parameters.string_put(strings[9] , nameField.getSelection()           );
    result.parameters.string_put(strings[4] , valueField.getSelectedChoice()     );
    result.parameters.stringList_put(strings[1] , fileList.getItems()            );

    // The dialog is disposed only after every parameter is set, so the blocked caller always sees
    // a complete result.
    dispose();
    }

  if (ae.getSource() == cancelButton)
    {
    result = null;
    dispose();
    }
  }
catch(Exception e)
  {
  ExceptionMonitor.add(e);
  }
}

/*************************************************************************************************************************************/

private static final String[] strings;

// decodes the two encoded string blocks into the string table
static
{
String[] decoded = new String[12];
int count = 0;
String data = "";
int dataLength = "".length();
// Only the first chunk length is fixed here; each later length is read from the character that
// follows the previous chunk.
char chunkLength = '\u0011';
int key = 69;
int position = -1;
boolean secondBlock = false;

while (true)
  {
  // Position starts at -1, so the first increment reads from 0; later increments step past the
  // length character.
  position++;
  char[] chars = data.substring(position, position + chunkLength).toCharArray();

  for (int index = 0; index < chars.length; index++)
    {
    int mask;
    // The mask cycles with the index in the chunk: at index 8, 8 % 7 = 1 picks 74, and with key 69
    // the character is XORed with 69 ^ 74 = 15.
    switch (index % 7)
      {
      case 0:
        mask = 60;
        break;
      case 1:
        mask = 74;
        break;
      case 2:
        mask = 100;
        break;
      case 3:
        mask = 83;
        break;
      case 4:
        mask = 42;
        break;
      case 5:
        mask = 91;
        break;
      default:
        mask = 54;
        break;
      }
    chars[index] = (char) (chars[index] ^ (key ^ mask));
    }

  decoded[count++] = new String(chars).intern();

  position += chunkLength;
  // While data remains, the next chunk length is read at position; otherwise the loop moves on to
  // the second block or stops.
  if (position < dataLength)
    {
    chunkLength = data.charAt(position);
    continue;
    }

  if (secondBlock)
    break;

  // The second block restarts with key 121 and a first chunk length of 10, and secondBlock makes
  // the loop end once that block runs out.
  data = "";
  dataLength = "".length();
  chunkLength = '\n';
  key = 121;
  position = -1;
  secondBlock = true;
  }

strings = decoded;
}

/*************************************************************************************************************************************/
}
