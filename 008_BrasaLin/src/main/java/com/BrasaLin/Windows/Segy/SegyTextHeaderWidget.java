package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;

import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultListModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SegyTextHeaderWidget extends LinearLayoutWidget implements ItemListener, GenericObjectListener.Listener
  {

	// Local references to other objects.

  protected Segy segyFile;
  

    
  // Main GUI components
    
  protected JComboBox<String> encodingCombo = new JComboBox<String>();
  protected JList<String> textLineList = new JList<String>();
    

  //--------------------------------------------------------------------------------------------------------------------
  // Construct the object.
  //--------------------------------------------------------------------------------------------------------------------
  
  public SegyTextHeaderWidget(Segy segyFile)
    {
    super(LinearLayoutWidget.Direction.Vertical, 3, null);
    
    try
      {
      this.segyFile = segyFile;
      this.segyFile.getListenerController().addListener(this);

      LinearLayoutWidget horizontalLayout = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
      horizontalLayout.addComponent(new JLabel(encodedStrings[6]), 0);
      horizontalLayout.addComponent(encodingCombo, 10);
        
      encodingCombo.addItem(encodedStrings[7]);
      encodingCombo.addItem(encodedStrings[3]);
      encodingCombo.addItem(encodedStrings[4]);
      encodingCombo.addItem(encodedStrings[2]);
      encodingCombo.setSelectedIndex(3);
      encodingCombo.addItemListener(this);

      textLineList.setFont(new Font(encodedStrings[5], Font.PLAIN, 12));
      addComponent(new JScrollPane(textLineList), 10);
      }

    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }
  
  

  //--------------------------------------------------------------------------------------------------------------------
  // Refresh the text lines.
  //--------------------------------------------------------------------------------------------------------------------

  protected void refreshTextLines()
    {
    RefractionProject[] rps = RefractionProjectSource.getProjects();
    try
      {
      DefaultListModel<String> listModel = new DefaultListModel<String>();

      if (!segyFile.isFileOK())
        {
        textLineList.setModel(listModel);
        return;
        }

      byte[] textHeaderBytes = segyFile.ebcdicBytes();

      if (encodingCombo.getSelectedIndex() == 0)
        {
        for (int textRow = 0; textRow < 40; textRow++)
          {
          listModel.addElement(new String(textHeaderBytes, 80 * textRow, 80));
          if (rps == null) break;
          }
        
        if (rps != null)
        textLineList.setModel(listModel);
        }

      else
        {
        String encoding = "";

        if (encodingCombo.getSelectedIndex() == 1) encoding = encodedStrings[1];
        if (encodingCombo.getSelectedIndex() == 2) encoding = encodedStrings[0];
        if (encodingCombo.getSelectedIndex() == 3) encoding = encodedStrings[8];

        for (int textRow = 0; textRow < 40; textRow++)
          {
          listModel.addElement(new String(textHeaderBytes, 80 * textRow, 80, encoding));
          if (rps == null) break;
          }
  
        if (rps != null)
        textLineList.setModel(listModel);
        }
      }

    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }
  

  //--------------------------------------------------------------------------------------------------------------------
  // Change in watched object.
  //--------------------------------------------------------------------------------------------------------------------

  public void handleGenericObjectListener(Object source, Object parameter)
    {
    try
      {
      if (source != segyFile) return;
      refreshTextLines();
      }

    catch (Exception e)
      {
      ExceptionMonitor.add(e);
      }
    }
  

  //--------------------------------------------------------------------------------------------------------------------
  // Handle text encoding change.
  //--------------------------------------------------------------------------------------------------------------------

  @Override
  public void itemStateChanged(ItemEvent e)
    {
    try
      {
      refreshTextLines();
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
    String[] encodedStringStorage = new String[9];
    int encodedStringIndex = 0;

    String rawEncodedStrings = "";
    int encodedStringsLength = "".length();
    char encodedStringKeySize = '\u0005';
    int encodedStringStart = -1;

    decodeLoop:
    while (true)
      {
      char twistValue = 24;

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
            case 0: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 62)); break;
            case 1: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 89)); break;
            case 2: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 60)); break;
            case 3: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 118)); break;
            case 4: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 86)); break;
            case 5: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 111)); break;
            default: encodedCharacters[i] = (char) (encodedCharacters[i] ^ (twistValue ^ 102)); break;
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
            encodedStringKeySize = '\u0013';
            encodedStringStart = -1;
            break;
          }

        twistValue = 24;

        encodedStringStart++;
        encodedStringRawText = rawEncodedStrings.substring(encodedStringStart, encodedStringStart + encodedStringKeySize);
        currentAction = 0;
        }
      }

    encodedStrings = encodedStringStorage;
    }
  }
