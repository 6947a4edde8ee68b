/*
 * Collects a new geometry set's name, three parameter texts and a type choice in a modal dialog,
 * and writes them out as a GeometryIndex when OK is pressed. A caller runs showDialog, which
 * validates the inputs and then blocks in setVisible until actionPerformed disposes the dialog.
 * The caller then reads confirmed and projectName. Each change reported by the name widget calls
 * validateInput, which keeps the status text and the OK button's enabled state in step with the
 * inputs.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryIndex;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Refraction.NameInputWidget;
import com.BrasaLin.Windows.Shared.LabeledTextField;
import com.BrasaLin.Windows.Shared.RadioButtonWidget;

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

//------------------------------------------------------------------------------------------------------

public class NewGeometryDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
  {
  /**
   * Set to false in the constructor and on Cancel, and to true on OK. Closing the window only
   * hides the dialog, so a reused dialog keeps the value from its previous use.
   */
  public  boolean confirmed;
  public  String  projectName;     // name of the most recently created geometry set

  /**
   * Label, title and key texts are fetched from this array by fixed index, so each call site's
   * index must stay matched to its slot.
   */
  private static final String[] strings;

  // strings are stored encoded and decoded once when the class loads
  static
    {
    String[] decoded = new String[22];
    int count = 0;
    String packed = "";
    int packedLength = ""
            .length();
    char chunkLength = '\u0012';
    int offset = -1;
    outer:
    while (true)
      {
      int key = 82;
      offset++;
      String chunk = packed.substring(offset, offset + chunkLength);
      int stage = -1;
      while (true)
        {
        int currentStage = stage;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int keyValue = key;
        int index = 0;
        while (true)
          {
          if (charCount <= index)
            {
            String value = new String(chars).intern();
            switch (currentStage)
              {
              case 0:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(offset);
                  break;
                  }
                strings = decoded;
                break outer;
              default:
                decoded[count++] = value;
                if ((offset += chunkLength) < packedLength)
                  {
                  chunkLength = packed.charAt(offset);
                  continue outer;
                  }
                packed = "";
                packedLength = ""
                        .length();
                chunkLength = '\u001b';
                offset = -1;
                break;
              }
            key = 12;
            offset++;
            chunk = packed.substring(offset, offset + chunkLength);
            stage = 0;
            break;
            }
          int mask;
          switch (index % 7)
            {
            case 0:
              mask = 14;
              break;
            case 1:
              mask = 109;
              break;
            case 2:
              mask = 104;
              break;
            case 3:
              mask = 48;
              break;
            case 4:
              mask = 87;
              break;
            case 5:
              mask = 21;
              break;
            default:
              mask = 67;
              break;
            }
          chars[index] = (char) (chars[index] ^ (keyValue ^ mask));
          index++;
          }
        }
      }
    }

  protected LabeledTextField firstField, secondField, thirdField;
  protected JButton okButton, cancelButton;

  protected RadioButtonWidget typeSelector;

  protected NameInputWidget nameInput = new NameInputWidget(3, NameInputWidget.Category.Geometry);
  /**
   * The initial text is replaced by validateInput each time showDialog runs.
   */
  protected JLabel           statusLabel = new JLabel(strings[13],JLabel.CENTER);

  //------------------------------------------------------------------------------------------------------

  public NewGeometryDialog(Frame owner)
    {
    // The third argument makes the dialog modal, so setVisible(true) in showDialog does not return
    // until the dialog is disposed or hidden.
    super(owner,strings[20],true);

    confirmed = false;

    try
      {
      LinearLayoutWidget vidget = LinearLayoutWidget.vert(0,null);

      vidget.addComponent(nameInput,0);
      nameInput.category = NameInputWidget.Category.Geometry;
      // Registering here means every broadcast from the name widget reaches
      // handleGenericObjectListener, which revalidates.
      nameInput.getBroadcaster().addListener(this);

      GridLayoutWidget grid = vidget.createGridLayoutWidget(3,strings[11],0);

      // The three fields occupy grid rows 0, 1 and 2 of the three-row grid created just above.
      firstField  = new LabeledTextField(grid,0,strings[9],this);
      secondField = new LabeledTextField(grid,1,strings[6],this);
      thirdField  = new LabeledTextField(grid,2,strings[16],this);

      // Option order matters: saveGeometry treats selected index 0 as the indexed layout and any
      // other index as the plain layout.
      typeSelector = new RadioButtonWidget(
        LinearLayoutWidget.Direction.Horizontal,
        strings[0],
        strings[5],
        strings[1]);

      vidget.addComponent(typeSelector,0);

      LinearLayoutWidget hidget = vidget.createHorizontal(0,null,0);

      okButton     = hidget.createButton(strings[21],this,0);
      cancelButton = hidget.createButton(strings[7],this,0);

      hidget.addComponent(statusLabel,10);

      getContentPane().setLayout(new BorderLayout());
      getContentPane().add(vidget,strings[12]);

      // Hiding rather than disposing on close leaves confirmed and projectName unchanged.
      setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

      pack();
      // Keeps the packed height but widens the dialog past its preferred width by 200 pixels, for
      // example from 300 to 500.
      setSize(getSize().width+200,getSize().height);
      setLocationRelativeTo(null);

      firstField.textField.setText(strings[10]);
      secondField.textField.setText(strings[17]);
      thirdField.textField.setText(strings[14]);
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }


//------------------------------------------------------------------------------------------------------

  protected void validateInput()
    {
    try
      {
      // Starts in the failing state (red text, OK disabled). Only passing every check below turns
      // the text blue and enables OK.
      statusLabel.setForeground(Color.red);
      okButton.setEnabled(false);

      // Checks run in a fixed order and the first failure sets the message and returns, so only
      // one problem is shown at a time. An invalid name hides any field errors.
      if (!nameInput.hasValidName())
        { statusLabel.setText(strings[18]);  return; }

      if (!firstField.hasValidText())
        { statusLabel.setText(strings[3]);  return; }

      if (!secondField.hasValidText())
        { statusLabel.setText(strings[8]);  return; }

      if (!thirdField.hasValidText())
        { statusLabel.setText(strings[4]);  return; }

      statusLabel.setText(strings[2]);  statusLabel.setForeground(Color.blue);

      okButton.setEnabled(true);
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

//------------------------------------------------------------------------------------------------

  public void showDialog()
    {
    try
      {
      // Validating before setVisible keeps the OK state correct on reuse, because the fields may
      // still hold text from an earlier showing.
      validateInput();

      setVisible(true);
      requestFocus();
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

//------------------------------------------------------------------------------------------------------
// GenericObjectListener.Listener

  public void handleGenericObjectListener( Object source, Object data ) { try { validateInput(); } catch (Exception e) { ExceptionMonitor.add(e); } }

  //------------------------------------------------------------------------------------------------------
  // ItemEvent handling

  public void onItemChanged( ItemEvent e ) { try { validateInput(); } catch (Exception ex) { ExceptionMonitor.add(ex); } }

  //------------------------------------------------------------------------------------------------------

  protected void saveGeometry()
    {
    // Fetched outside the try. A null result does not stop the save; it only forces the plain
    // parameter roles below.
    RefractionProject[] projects = GeometryEditor.getContext();
        
    try
      {
      // projectName is assigned before anything is written, so it holds the entered name even if
      // the save later fails.
      projectName = nameInput.getEnteredName();

      GeometryIndex gindex = new GeometryIndex(projectName);

      gindex.getInfo().string_put(strings[19],Pecos.F);
      // The creation time is stored as Date.toString text in the local default format.
      gindex.getInfo().string_put(strings[15],new Date().toString());

      gindex.setParameter(GeometryIndex.FIRST_PARAMETER,firstField.textField.getText());
      gindex.setParameter(GeometryIndex.SECOND_PARAMETER,secondField.textField.getText());
      gindex.setParameter(GeometryIndex.THIRD_PARAMETER,thirdField.textField.getText());

      // Three cases follow. Index 0 with a non-null context gives input, input, output as indexed
      // roles. Index 0 with a null context sets the indexed roles and then overwrites them with
      // plain ones. Any other index gives plain roles directly.
      boolean typeApplied = false;

      if (typeSelector.getSelectedIndex() == 0)
        {
        gindex.getParameter(GeometryIndex.FIRST_PARAMETER).setIndexedInput();
        gindex.getParameter(GeometryIndex.SECOND_PARAMETER).setIndexedInput();
        gindex.getParameter(GeometryIndex.THIRD_PARAMETER).setIndexedOutput();

        typeApplied = projects != null;
        }

      if (!typeApplied)
        {
        gindex.getParameter(GeometryIndex.FIRST_PARAMETER).setPlainInput();
        gindex.getParameter(GeometryIndex.SECOND_PARAMETER).setPlainInput();
        gindex.getParameter(GeometryIndex.THIRD_PARAMETER).setPlainOutput();
        }

      // The index is closed after saving, so gindex must not be used past this point.
      gindex.save();
      gindex.close();
      }
    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }

  //------------------------------------------------------------------------------------------------------

  @Override
  public void actionPerformed( ActionEvent e )
    {
    try
      {
      // Every action routed here, not only OK or Cancel, first refreshes the status text and the
      // OK button.
      validateInput();

      if (e.getSource() == okButton)
        {
        saveGeometry();

        confirmed = true;
        // Disposing ends the modal wait in showDialog, which returns control to the caller that
        // then reads confirmed.
        dispose();
        return;
        }
      if (e.getSource() == cancelButton)
        {
        confirmed = false;
        dispose();
        return;
        }
      }
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    }
  }
