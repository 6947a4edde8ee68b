package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.ListEditorPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyFilePage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
//
// Lists the SEG-Y files to read
//
{
//
//============================================================================
//
// Constants
//
  private static final String[] strings;

  static
  {
  // Decode the string table

    String[] table = new String[4];
    int count = 0;
    String packed = "";
    int packedLength = "".length();
    char chunkLength = '\u001a';
    int position = -1;
    decode: while (true)
       {
       int seed = 94;
       position++;
       String chunk = packed.substring(position, position + chunkLength);
       int pass = -1;
       while (true)
          {
          int currentPass = pass;
          char[] chars = chunk.toCharArray();
          int charCount = chars.length;
          int currentSeed = seed;
          int index = 0;
          while (true)
             {
             if (charCount <= index)
                {
                String decoded = new String(chars).intern();
                switch (currentPass)
                   {
                   case 0:
                      table[count++] = decoded;
                      if ((position += chunkLength) < packedLength)
                         {
                         chunkLength = packed.charAt(position);
                         break;
                         }
                      break decode;
                   default:
                      table[count++] = decoded;
                      if ((position += chunkLength) < packedLength)
                         {
                         chunkLength = packed.charAt(position);
                         continue decode;
                         }
                      packed = "";
                      packedLength = "".length();
                      chunkLength = '%';
                      position = -1;
                      break;
                   }
                seed = 92;
                position++;
                chunk = packed.substring(position, position + chunkLength);
                pass = 0;
                break;
                }
             int mask;
             switch (index % 7)
                {
                case 0:
                   mask = 47;
                   break;
                case 1:
                   mask = 2;
                   break;
                case 2:
                   mask = 65;
                   break;
                case 3:
                   mask = 90;
                   break;
                case 4:
                   mask = 59;
                   break;
                case 5:
                   mask = 105;
                   break;
                default:
                   mask = 53;
                   break;
                }
             chars[index] = (char) (chars[index] ^ (currentSeed ^ mask));
             index++;
             }
          }
       }
    strings = table;
  }
//
//----------------------------------------------------------------------------
//
// Member variables
//
  protected double totalBytes = 0; // Total size of all files on the list
//
// Component references
//
  protected JLabel statusLabel = new JLabel(" ");
  protected ListEditorPanel fileSelector = new ListEditorPanel(strings[3]);
//
  protected SegyImportSettings settings;
//
//============================================================================
//                                PUBLIC METHODS
//============================================================================
//
// Constructor
//
    public SegyFilePage(SegyImportSettings settings)
  {
  // Set components for later reference, and initialize overall layout

    super(Direction.Vertical, 3, null);

    try
    {
    // Set up the widgets for loading the file list

      this.settings = settings;

      addComponent(fileSelector, 10);
      addComponent(statusLabel, 0);

    // Revalidate the page whenever the file list changes

      fileSelector.getListener().addListener(this);
      }

    catch (Exception error) {ExceptionMonitor.add (error);}
    }
//
@Override
public void onShown () // Nothing to do
  {} // public void onShown ()
//
public void handleGenericObjectListener (Object origin, Object data)
  //
  // Revalidates the page when the file list changes.
  //
  {
   try {validatePage ();}
         catch (Exception error) {ExceptionMonitor.add (error);}
      } // public void handleGenericObjectListener (Object origin, Object data)
//
@Override
public GenericObjectListener getChangeListener ()
  {return null;} // public GenericObjectListener getChangeListener ()
//
//----------------------------------------------------------------------------
//
// Scan the files
//
protected void scanSegyFiles ()
    {
try
  {
  // Build a list of the valid files, and accumulate
  // their total size

    ArrayList<String>
       tempFiles = new ArrayList<String> ();

    totalBytes = 0;

    for (String fileName: fileSelector.getItems ())
       {
       Segy file = new Segy ();

       file.setFileName (fileName);

       if (file.isFileOK ())
          {
          tempFiles.add (fileName);

          totalBytes += file.fileByteCount ();
          }

       else JOptionPane.showMessageDialog (null, fileName + strings[0], " ", JOptionPane.ERROR_MESSAGE);
       }

 // Put the final list of files back into the selector

 	fileSelector.setItems (tempFiles, false);
  }

catch (Exception error) {ExceptionMonitor.add (error);}
    } // protected void scanSegyFiles ()
//
//----------------------------------------------------------------------------
//
// Update the status data on the page, return TRUE if this page is
// configured properly
//
@Override
public boolean validatePage ()
{
try
  {
  scanSegyFiles ();

  if (fileSelector.getItems ().size () < 1)
     {
     statusLabel.setForeground (Color.red);
     statusLabel.setText (strings[2]);

     return (false);
     }

  else
     {
     statusLabel.setForeground (Color.blue);
     statusLabel.setText (strings[1]);

     return (true);
     }
  }

catch (Exception error) {ExceptionMonitor.add (error); return (false);}
}
//
//----------------------------------------------------------------------------
//
// Extract settings from the page
//
@Override
public void applyToSettings ()
  {
  // Hand the file names to the settings

  try {settings.extraKeys = fileSelector.getItems ();}

  catch (Exception error) {ExceptionMonitor.add (error);}
  } // public void applyToSettings ()
//
//----------------------------------------------------------------------------
//
// Refresh the status
//
@Override
public void refreshStatus ()
  {
try {validatePage ();}

catch (Exception error) {ExceptionMonitor.add (error);}
} //  public void refreshStatus ()
//
} // public class SegyFilePage extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
