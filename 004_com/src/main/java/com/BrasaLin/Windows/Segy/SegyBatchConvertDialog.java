/*
 * Modal Swing dialog that runs batch jobs on SEG-Y files, with its labels taken from a string
 * table decoded once when the class loads. The constructor builds the pickers, window-size field,
 * buttons and status line, then shows the dialog. Run calls convertAll, which checks both folders
 * and passes each file name to convertFile; that method filters by suffix, opens the file as a
 * Segy and writes a windowed or plain compressed copy into the output folder. Verify calls
 * verifyFiles, which opens every input file and rewrites the sample interval of readable ones.
 * Exceptions are caught and passed to ExceptionMonitor.
 */
package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

/************************************************************
    batch convert SEG-Y Files
 ************************************************************/
public class SegyBatchConvertDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
 /**
  * Both pickers' selected paths are read again on every conversion, so a change between runs takes
  * effect at once.
  */
 protected FileChooserWidget inputPicker;
 protected FileChooserWidget outputPicker;
 /**
  * Read again for every file in convertFile and turned into the window argument for both output
  * methods.
  */
 protected JTextField        windowSizeField;
 protected JLabel            statusLabel;
 protected JButton           runButton;
 protected JButton           cancelButton;
 protected JButton           verifyButton;
 /**
  * Chooses between the two Segy output methods and the output name suffix in convertFile.
  */
 protected JCheckBox         windowedCompressionBox;
 protected boolean           useImperialUnits;

 /**
  * Filled once by the static block; every label, suffix and message in the class is an index into
  * it.
  */
 private static final String[] STRINGS;

 /************************************************************
       encoded text table, stored in two blocks
 ************************************************************/
 static
    {
     // Sized for exactly 23 entries; more parts across the two blocks would overflow it.
     String[] table = new String[23];
     int count = 0;
     String packed = "";
     int packedLength = packed.length();
     // Length of the first part; each later part's length is the char stored just before it.
     char partLength = '\u001e';
     // Starts at -1 because the loop steps forward first, so the first part starts at index 0.
     int pos = -1;
     int key = 80;
     boolean secondBlock = false;

     while (true)
        {
         pos++;
         // A part is the partLength characters after the current length char.
         String part = packed.substring( pos, pos + partLength );
         table[count++] = decode( part, key );

         // Moves pos onto the next length char, or past the end when the block is finished.
         pos += partLength;
         if (pos < packedLength)
            {
             partLength = packed.charAt( pos );
             continue;
            }

         // The first time a block runs out, the second block is loaded and parsing starts over;
         // the second time, the loop ends.
         if (secondBlock)
            break;

         packed = "";
         packedLength = packed.length();
         partLength = '\u001f';
         pos = -1;
         // The second block uses its own key, so the same packed text decodes differently in each
         // block.
         key = 10;
         secondBlock = true;
        }

     STRINGS = table;
    }

 /************************************************************
 ************************************************************/
 private static String decode( String part, int key )
    {
     char[] chars = part.toCharArray();

     for (int i = 0; i < chars.length; i++)
        {
         int mask;
         // The mask depends on the position modulo 7, so the pattern repeats: index 8 uses the
         // same mask as index 1.
         switch (i % 7)
            {
             case 0:  mask = 112; break;
             case 1:  mask = 23;  break;
             case 2:  mask = 2;   break;
             case 3:  mask = 56;  break;
             case 4:  mask = 18;  break;
             case 5:  mask = 121; break;
             default: mask = 83;  break;
            }
         // XOR with key ^ mask is its own inverse, so applying the same key and mask to a decoded
         // char gives back the stored char.
         chars[i] = (char) (chars[i] ^ (key ^ mask));
        }

     // Interned so that equal decoded texts share one instance.
     return new String( chars ).intern();
    }

 /************************************************************
 ************************************************************/
 public SegyBatchConvertDialog()
    {
     windowSizeField = new JTextField(STRINGS[15]);
     statusLabel= new JLabel("");
     windowedCompressionBox = new JCheckBox(STRINGS[10]);

     try
        {
         // file selectors
         inputPicker = new FileChooserWidget( true, 3, STRINGS[6], this );
         outputPicker = new FileChooserWidget( true, 3, STRINGS[16], this );
         LinearLayoutWidget L1 = LinearLayoutWidget.vert( 0, null );

         L1.addComponent( inputPicker, 0 );
         L1.addComponent( outputPicker, 0 );

         // window size parameter
         GridLayoutWidget G0 = L1.createGridLayoutWidget( 3, STRINGS[2], 0 );
         G0.addSimple( 0, new JLabel( STRINGS[12] ), windowSizeField );

         useImperialUnits = RefractionContext.getInstance().usesImperialUnits();

         // buttons
         LinearLayoutWidget L2 = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );

         runButton     = L2.createButton( STRINGS[19], this, 0 );
         cancelButton  = L2.createButton( STRINGS[17], this, 0 );
         verifyButton  = L2.createButton( STRINGS[22], this, 0 );

         L2.addComponent( statusLabel, 10 );
         L2.addComponent( windowedCompressionBox, 0 );

         // add everything then show
         getContentPane().add( L1, STRINGS[7] );
         getContentPane().add( L2, STRINGS[14] );
         setModalityType( ModalityType.APPLICATION_MODAL );
         setDefaultCloseOperation( JDialog.DISPOSE_ON_CLOSE );
         pack();

         // Keeps the height that pack() computed and widens the dialog to a fixed 850 pixels.
         setSize(850,getSize().height);
         setTitle( STRINGS[9] );
         setLocationRelativeTo(null);
         // The dialog is application-modal, so this call blocks until the dialog is disposed; the
         // constructor returns only after that.
         setVisible(true);
         requestFocus();
        }

     catch (Exception e)
        { ExceptionMonitor.add(e); }
    }

 /************************************************************
 ************************************************************/
 public void handleGenericObjectListener( Object P, Object C )
    {
    }

 /************************************************************
       convert one file of the input folder into the output folder
 ************************************************************/
 protected void convertFile( String filename_)
    {
     try
        {
         // weed out non SEG-Y files
         if (!filename_.endsWith(STRINGS[1]) && !filename_.endsWith(STRINGS[13]) && !filename_.endsWith(STRINGS[4]) && !filename_.endsWith(STRINGS[11]))
            return;

         // get the parameters
         int window = Tools_Widget.extractInteger( windowSizeField, 100, 10, 100000 );
         String inputPath  = inputPicker.getSelectedPath();
         String outputPath = outputPicker.getSelectedPath();

         // The folder path and file name are joined with no separator added, so the selected
         // folder path must already end with one.
         inputPath  += "" + filename_;
         outputPath += "" + filename_;

         // create the segy object
         Segy S = new Segy();
         S.setFileName( inputPath );

         // Unreadable files are skipped silently; convertAll still reports success.
         if (!S.isFileOK())
            return;

         // change the file name
         if (windowedCompressionBox.isSelected())
            {
             String left_over = "";

             if (outputPath.endsWith(STRINGS[3]))
                {
                 left_over  = outputPath.substring( 0, outputPath.length() - STRINGS[20].length() );
                }

             // The suffix is appended after the full name, extension included, so the windowed
             // copy keeps the input name as a prefix.
             outputPath += STRINGS[18];
             S.outputWindowedCompression( outputPath, window );
            }

         else
            S.outputCompressedVersion( outputPath, window);
        }

     catch (Exception e)
        { ExceptionMonitor.add(e); }
    }

 /************************************************************
       return false on invalid folders or on error
 ************************************************************/
 public boolean convertAll()
    {
     try
        {
         // get the input directory and check for existence
         String inputDir  = inputPicker.getSelectedPath();
         String outputDir = outputPicker.getSelectedPath();

         // Red is set first so every early-exit message shows as an error; it switches to blue
         // only once all checks pass.
         statusLabel.setForeground( Color.RED );

         if (!Tools_FileSystem.exists_path( inputDir ))
            {
             statusLabel.setText( STRINGS[0] );
             return false;
            }

         if (!Tools_FileSystem.exists_path( outputDir ))
            {
             statusLabel.setText( STRINGS[21] );
             return false;
            }

         // Case-insensitive, so two paths that differ only in letter case count as the same folder
         // and are rejected.
         if (outputDir.equalsIgnoreCase(inputDir))
            {
             statusLabel.setText( STRINGS[5] );
             return false;
            }

         // okay to process everything ....
         statusLabel.setForeground( Color.BLUE );
         statusLabel.setText("");
         // The loop runs on the event thread from actionPerformed, so an immediate paint is needed
         // for the file name to show before the work ends.
         statusLabel.paintImmediately( 0, 0, 1000, 30 );

         // Yields bare names; convertFile adds the folder paths itself.
         ArrayList<String> files = Tools_FileSystem.files( inputDir, false, false );
         for ( String f: files )
            {
             statusLabel.setText( f );
             statusLabel.paintImmediately( 0, 0, 1000, 30 );

             convertFile(f);
            }

         // True even if some files failed, because convertFile catches and logs its own
         // exceptions.
         return(true);
        }

     catch (Exception e)
        { ExceptionMonitor.add(e); }

     return(false);
    }

 /************************************************************
       return false on a missing folder or on error
 ************************************************************/
 public boolean verifyFiles()
    {
     try
        {
         // get the input directory and check for existence
         String inputDir  = inputPicker.getSelectedPath();

         statusLabel.setForeground( Color.RED );

         if (!Tools_FileSystem.exists_path( inputDir ))
            {
             statusLabel.setText( STRINGS[8] );
             return false;
            }

         // okay to process everything ....
         statusLabel.setForeground( Color.BLUE );
         statusLabel.setText("");
         statusLabel.paintImmediately( 0, 0, 1000, 30 );

         ArrayList<String> fList = Tools_FileSystem.files( inputDir, false, false );

         for ( String f: fList )
            {
             // Unlike convertAll, the full path is built here, because Segy needs it directly.
             f = inputDir + "" + f;
             statusLabel.setText( f );
             statusLabel.paintImmediately( 0, 0, 1000, 30 );

             // open the file to see if it's bad
             Segy S = new Segy();
             S.setFileName( f );
             // Only files that open as valid SEG-Y get the sample interval rewrite; the rest are
             // left untouched and not reported.
             boolean ok = S.isFileOK();

             if (ok)
                {
                 // rewrite the sample interval of readable files
                 S.changeSampleInterval( 4000 );
                }
            }

         // Leaves the status label showing the last processed path.
         return(true);
        }

     catch (Exception e)
        { ExceptionMonitor.add(e); }

     return(false);
    }

 /************************************************************
 ************************************************************/
 @Override
 public void actionPerformed( ActionEvent e )
    {
     try
        {
         if (e.getSource() == verifyButton)
            {
             // The dialog stays open after verifying, so the status line can still be read and Run
             // can follow.
             verifyFiles();
             return;
            }

         if (e.getSource() == runButton)
            {
             // On a failed check the dialog stays open with the red message, and the user can fix
             // a folder and retry.
             if (!convertAll())
                return;

             dispose();
            }

         if (e.getSource() == cancelButton)
            { dispose(); }
        }

     catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }
}
