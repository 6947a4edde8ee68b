/*
 * Modal dialog that collects a project name, three values and a radio choice, then creates and
 * saves a new geometry index. updateState runs when the dialog is shown, on every button press,
 * and on each listener or item event. It enables OK only when every input is valid; otherwise it
 * shows the message for the first input that fails. On OK, createProject builds a GeometryIndex,
 * stamps it with a source marker and the creation time, sets the three axis values, applies the
 * conversion picked by the radio group, and creates and saves the index. The dialog then disposes
 * itself, and the caller reads accepted and enteredFileName afterwards.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.ExecutionFlags;
import com.BrasaLin.Windows.Shared.LabeledFieldWidget;
import com.BrasaLin.Windows.Shared.RadioGroupWidget;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class NewGeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
  /**
   * Name input for a geometry-kind project; this dialog registers on its listeners so that edits
   * to it rerun updateState.
   */
  protected ExecutionFlags projectName = new ExecutionFlags(3, ExecutionFlags.ProjectKind.Geometry);
  
  protected JButton okButton;
  
  protected JButton cancelButton;
  
  protected LabeledFieldWidget firstInput;
  
  protected LabeledFieldWidget secondInput;
  
  protected LabeledFieldWidget thirdInput;
  
  /**
   * Alignment 0 is SwingConstants.CENTER; updateState replaces the initial text on the first show.
   */
  protected JLabel statusLabel = new JLabel(strings[18], 0);
  
  protected RadioGroupWidget choiceWidget;
  
  /**
   * Set true only on OK and false on Cancel; the caller checks it after the modal dialog returns.
   */
  public boolean accepted = false;
  
  /**
   * Assigned inside createProject from the name widget; the list widget reads it after an accepted
   * dialog.
   */
  public String enteredFileName;
  
  private static final String[] strings;
  
  // Decodes the string table used by this dialog.
  static
  {
    String[] result = new String[22];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    int chunkLength = 28;
    int position = -1;
    outer:
    while (true)
    {
      // Same scheme as in the list widget, but with its own keys, masks and chunk lengths.
      int key = 64;
      position++;
      String chunk = data.substring(position, position + chunkLength);
      int stage = -1;
      while (true)
      {
        char[] chars = chunk.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
          int mask;
          switch (index % 7)
          {
            case 0:
              mask = 17;
              break;
            case 1:
              mask = 39;
              break;
            case 2:
              mask = 2;
              break;
            case 3:
              mask = 62;
              break;
            case 4:
              mask = 90;
              break;
            case 5:
              mask = 14;
              break;
            default:
              mask = 123;
              break;
          }
          chars[index] = (char) (chars[index] ^ (key ^ mask));
        }
        String decoded = new String(chars).intern();
        result[count++] = decoded;
        position += chunkLength;
        if (stage == 0)
        {
          if (position >= dataLength) {
            break outer;
          }
          chunkLength = data.charAt(position);
        }
        else
        {
          if (position < dataLength)
          {
            chunkLength = data.charAt(position);
            continue outer;
          }
          data = "";
          dataLength = "".length();
          chunkLength = 11;
          position = -1;
        }
        key = 23;
        position++;
        chunk = data.substring(position, position + chunkLength);
        stage = 0;
      }
    }
    strings = result;
  }
  
  public NewGeometryDialog(Frame frame)
  {
    // The true flag makes the dialog modal, so setVisible in showDialog blocks the caller until
    // dispose.
    super(frame, strings[2], true);
    try
    {
      LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(0, null);
      
      mainLayout.addComponent(projectName, 0);
      projectName.kind = ExecutionFlags.ProjectKind.Geometry;
      projectName.getListeners().addListener(this);
      
      GridLayoutWidget valuesGrid = mainLayout.createGridLayoutWidget(3, strings[9], 0);
      
      // The three value inputs sit in rows 0, 1 and 2 of the grid, and each reports back to this
      // dialog.
      firstInput = new LabeledFieldWidget(valuesGrid, 0, strings[3], this);
      secondInput = new LabeledFieldWidget(valuesGrid, 1, strings[4], this);
      thirdInput = new LabeledFieldWidget(valuesGrid, 2, strings[12], this);
      
      choiceWidget = new RadioGroupWidget(LinearLayoutWidget.Direction.Horizontal, strings[17], strings[19], strings[5]);
      
      mainLayout.addComponent(choiceWidget, 0);
      
      LinearLayoutWidget buttonRow = mainLayout.createHorizontal(0, null, 0);
      
      okButton = buttonRow.createButton(strings[13], this, 0);
      cancelButton = buttonRow.createButton(strings[6], this, 0);
      buttonRow.addComponent(statusLabel, 10);
      
      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(mainLayout, strings[11]);
      // 1 is WindowConstants.HIDE_ON_CLOSE, so closing the window only hides it and leaves
      // accepted as it was.
      setDefaultCloseOperation(1);
      pack();
      // Widened by 200 pixels after pack so the value fields and status text have room.
      setSize(getSize().width + 200, getSize().height);
      setLocationRelativeTo(null);
      
      // The inputs are prefilled with default values after layout.
      firstInput.textField.setText(strings[15]);
      secondInput.textField.setText(strings[16]);
      thirdInput.textField.setText(strings[10]);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void updateState()
  {
    try
    {
      // The method starts from the failing state, so every early return leaves OK disabled and the
      // message in red.
      statusLabel.setForeground(Color.red);
      okButton.setEnabled(false);
      
      // Checks run in order (name, then first, second and third value), and only the first failure
      // is shown.
      if (!projectName.isNameValid())
      {
        statusLabel.setText(strings[21]);
        return;
      }
      if (!firstInput.isValueValid())
      {
        statusLabel.setText(strings[8]);
        return;
      }
      if (!secondInput.isValueValid())
      {
        statusLabel.setText(strings[0]);
        return;
      }
      if (!thirdInput.isValueValid())
      {
        statusLabel.setText(strings[1]);
        return;
      }
      
      // Reached only when all four checks pass: the message turns blue and OK is enabled.
      statusLabel.setText(strings[14]);
      statusLabel.setForeground(Color.blue);
      okButton.setEnabled(true);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void showDialog()
  {
    try
    {
      // Validating before showing makes the OK button match the prefilled values.
      updateState();
      
      setVisible(true);
      
      requestFocus();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  /**
   * Any notification from the name widget or a value field triggers revalidation.
   */
  public void handleGenericObjectListener(Object source, Object data)
  {
    try
    {
      updateState();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  public void onItemChanged(ItemEvent event)
  {
    try
    {
      updateState();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  protected void createProject()
  {
    RefractionProject[] handles = FieldEditorPanel.getHandles();
    try
    {
      enteredFileName = projectName.getProjectName();
      
      GeometryIndex geometryIndex = new GeometryIndex(enteredFileName);
      try
      {
        // Pecos.F is the same marker the list widget uses as the source for created projects.
        geometryIndex.getParameters().string_put(strings[7], Pecos.F);
        // The creation time is stored as the text from Date.toString.
        geometryIndex.getParameters().string_put(strings[20], new Date().toString());
        
        geometryIndex.setValues(GeometryIndex.primaryKey, firstInput.textField.getText());
        geometryIndex.setValues(GeometryIndex.secondaryKey, secondInput.textField.getText());
        geometryIndex.setValues(GeometryIndex.rangeKey, thirdInput.textField.getText());
        boolean applySecondChoice = true;
        // Index 0 applies the first-choice conversions to all three axes, with the range variant
        // for the range axis; other selections apply the second-choice conversions.
        if (choiceWidget.getSelectedIndex() == 0)
        {
          geometryIndex.getAxis(GeometryIndex.primaryKey).applyFirstChoice();
          geometryIndex.getAxis(GeometryIndex.secondaryKey).applyFirstChoice();
          geometryIndex.getAxis(GeometryIndex.rangeKey).applyFirstChoiceToRange();
          applySecondChoice = handles != null;
        }
        if (applySecondChoice)
        {
          geometryIndex.getAxis(GeometryIndex.primaryKey).applySecondChoice();
          geometryIndex.getAxis(GeometryIndex.secondaryKey).applySecondChoice();
          geometryIndex.getAxis(GeometryIndex.rangeKey).applySecondChoiceToRange();
        }
      }
      catch (Exception e)
      {
        throw unwrap(e);
      }
      // create runs before save, so the index is set up before it is written.
      geometryIndex.create();
      geometryIndex.save();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    try
    {
      // Revalidation runs first, before the click is acted on.
      updateState();
      if (event.getSource() == okButton)
      {
        // createProject logs its own exceptions, so this line and dispose run whether or not
        // creation succeeded.
        createProject();
        accepted = true;
        dispose();
        return;
      }
      // Events from any other source leave the dialog open.
      if (event.getSource() != cancelButton) {
        return;
      }
      accepted = false;
      dispose();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }
  
  // Returns the given exception unchanged.
  private static Exception unwrap(Exception e)
  {
    return e;
  }
}
