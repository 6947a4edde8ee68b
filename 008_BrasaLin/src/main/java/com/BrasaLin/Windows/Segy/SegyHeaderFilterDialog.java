package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

public class SegyHeaderFilterDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
  {
  // Main GUI components
  
  protected FileChooserWidget inputFileChooser;
  protected FileChooserWidget outputFileChooser;

  protected JTextField headerIndexField = new JTextField(encodedStrings[15]);
  protected JTextField firstValueField = new JTextField(encodedStrings[16]);
  protected JTextField lastValueField = new JTextField(encodedStrings[7]);
  protected JLabel statusLabel = new JLabel("");
  
  protected JButton okButton;
  protected JButton cancelButton;


  //--------------------------------------------------------------------------------------------------------------------
  // Construct the dialog.
  //--------------------------------------------------------------------------------------------------------------------
  
  public SegyHeaderFilterDialog()
    {
    try
      {
      // Construct the main GUI objects.

      inputFileChooser = new FileChooserWidget(false, 3, encodedStrings[0], this);
      outputFileChooser = new FileChooserWidget(false, 3, encodedStrings[13], this);
      outputFileChooser.setOutputMode();

      // Lay out the entry screen fields
      LinearLayoutWidget mainLayout = LinearLayoutWidget.vert(0, null);
      mainLayout.addComponent(inputFileChooser, 0);
      mainLayout.addComponent(outputFileChooser, 0);

      GridLayoutWidget titledLayout = mainLayout.createGridLayoutWidget(3, encodedStrings[12], 0);
      titledLayout.addSimple(0, new JLabel(encodedStrings[2]), headerIndexField);
      titledLayout.addSimple(1, new JLabel(encodedStrings[8]), firstValueField);
      titledLayout.addSimple(2, new JLabel(encodedStrings[6]), lastValueField);

      LinearLayoutWidget buttonLayout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
      okButton = buttonLayout.createButton(encodedStrings[10], this, 0);
      cancelButton = buttonLayout.createButton(encodedStrings[11], this, 0);
      buttonLayout.addComponent(statusLabel, 10);

      // Construct the GUI screen
      getContentPane().add(mainLayout, encodedStrings[17]);
      getContentPane().add(buttonLayout, encodedStrings[4]);

      setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

      pack();
      setSize(850, getSize().height);
      setTitle(encodedStrings[9]);
      setLocationRelativeTo(null);
      setVisible(true);
      requestFocus();
      }

    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }


  //--------------------------------------------------------------------------------------------------------------------
  // Check for changes to watched objects.
  //--------------------------------------------------------------------------------------------------------------------

  public void handleGenericObjectListener(Object source, Object parameter)
    {
    // Nothing to do.
    }


  //--------------------------------------------------------------------------------------------------------------------
  // Apply the filter.
  //--------------------------------------------------------------------------------------------------------------------

  public boolean applyFilter()
    {
    try
      {
      String inputFileName = inputFileChooser.getFileName();
      String outputFileName = outputFileChooser.getFileName();

      statusLabel.setForeground(Color.RED);

      if (!Tools_FileSystem.exists_file(inputFileName))
        {
        statusLabel.setText(encodedStrings[14]);
        return false;
        }

      Segy inputFile = new Segy();

      inputFile.setFileName(inputFileName);

      if (!inputFile.isFileOK())
        {
        statusLabel.setText(encodedStrings[1]);
        return false;
        }

      if (Tools_FileSystem.exists_file(outputFileName))
        {
        statusLabel.setText(encodedStrings[5]);
        return false;
        }

      if (inputFileName.equalsIgnoreCase(outputFileName))
        {
        statusLabel.setText(encodedStrings[3]);
        return false;
        }

      statusLabel.setForeground(Color.BLUE);
      statusLabel.setText("");
      statusLabel.paintImmediately(0, 0, 1000, 30);

      // Done testing, now extract the values

      int headerIndex = Tools_Widget.extractInteger(headerIndexField, 1, 1, 237);
      int firstValue = Tools_Widget.extractInteger(firstValueField, 1, -9999999, 999999999);
      int lastValue = Tools_Widget.extractInteger(lastValueField, 1, -9999999, 999999999);

      inputFile.outputHeaderFilteredVersion(outputFileName, headerIndex - 1, firstValue, lastValue);

      return true;
      }

    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      return false;
      }
    }


  //--------------------------------------------------------------------------------------------------------------------
  // React to button clicks
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void actionPerformed(ActionEvent e)
    {
    try
      {
      // OK Button - Apply the filter
      
      if (e.getSource() == okButton)
        {
        if (!applyFilter()) return;
        dispose();
        }
      
      // Cancel Button - Exit without doing anything.
      
      if (e.getSource() == cancelButton)
        {
        dispose();
        }
      
      }
     
    catch (Exception ex)
      {
      ExceptionMonitor.add(ex);
      }
    } 


  // Encoded Strings ---------------------------------------------------------------------------------------------------

  private static final String[] encodedStrings;

  static
    {
    String[] encodedStringStorage = new String[18];
    int encodedStringIndex = 0;

    String rawEncodedStrings = "";
    int encodedStringsLength = "".length();
    char encodedStringKeySize = '\u000f';
    int encodedStringStart = -1;

    decodeLoop:
    while (true)
      {
      char twistValue = 79;

      encodedStringStart++;
      String encodedStringRawText = rawEncodedStrings.substring(encodedStringStart, encodedStringStart + encodedStringKeySize);
      int currentAction = -1;

      while (true)
        {
        int actionType = currentAction;

        char[] encodedCharacters = encodedStringRawText.toCharArray();
        int encodedCharacterCount = encodedCharacters.length;

        for (int i = 0; i < encodedCharacterCount; i++)
          {
          switch (i % 7)
            {
            case 0: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 91)); break;
            case 1: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 98)); break;
            case 2: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 127)); break;
            case 3: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 74)); break;
            case 4: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 70)); break;
            case 5: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 25)); break;
            default: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 103)); break;
            }
          }

        String convertedText = new String(encodedCharacters).intern();

        switch (actionType)
          {
          case 0:
            encodedStringStorage[encodedStringIndex++] = convertedText;

            encodedStringStart += encodedStringKeySize;
            if (encodedStringStart >= encodedStringsLength) break decodeLoop;

            encodedStringKeySize = rawEncodedStrings.charAt(encodedStringStart);
            break;

          default:
            encodedStringStorage[encodedStringIndex++] = convertedText;

            encodedStringStart += encodedStringKeySize;
            if (encodedStringStart < encodedStringsLength)
              {
              encodedStringKeySize = rawEncodedStrings.charAt(encodedStringStart);
              continue decodeLoop;
              }

            // Switch to the second block of encoded text.
            rawEncodedStrings = "";
            encodedStringsLength = "".length();
            encodedStringKeySize = '\u0003';
            encodedStringStart = -1;
            break;
          }

        twistValue = 53;

        encodedStringStart++;
        encodedStringRawText = rawEncodedStrings.substring(encodedStringStart, encodedStringStart + encodedStringKeySize);
        currentAction = 0;
        }
      }

    encodedStrings = encodedStringStorage;
    }
  }
