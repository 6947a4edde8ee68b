package com.BrasaLin.Windows.Segy;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;

/************************************************************
    Folder Picker Dialog Box
 ************************************************************/
public class SegyFolderPickerDialog extends JDialog implements ActionListener, GenericObjectListener.Listener
{
 protected JButton          okButton;
 protected JButton          cancelButton;
 protected FileChooserWidget folderPicker;
 public String              selectedFolder;
 public boolean             confirmed;

 private static final String[] STRINGS;

 /************************************************************
       encoded text table, stored in two blocks
 ************************************************************/
 static
    {
     String[] table = new String[6];
     int count = 0;
     String packed = "";
     int packedLength = packed.length();
     char partLength = '\u001d';
     int pos = -1;
     int key = 36;
     boolean secondBlock = false;

     while (true)
        {
         pos++;
         String part = packed.substring( pos, pos + partLength );
         table[count++] = decode( part, key );

         pos += partLength;
         if (pos < packedLength)
            {
             partLength = packed.charAt( pos );
             continue;
            }

         if (secondBlock)
            break;

         packed = "";
         packedLength = packed.length();
         partLength = '\u0004';
         pos = -1;
         key = 59;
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
         switch (i % 7)
            {
             case 0:  mask = 86;  break;
             case 1:  mask = 73;  break;
             case 2:  mask = 39;  break;
             case 3:  mask = 7;   break;
             case 4:  mask = 69;  break;
             case 5:  mask = 120; break;
             default: mask = 103; break;
            }
         chars[i] = (char) (chars[i] ^ (key ^ mask));
        }

     return new String( chars ).intern();
    }

 /************************************************************
 ************************************************************/
 public SegyFolderPickerDialog()
    {
     okButton = new JButton(STRINGS[4]);
     cancelButton = new JButton(STRINGS[3]);
     confirmed = false;

     try
        {
         getContentPane().setLayout(new BorderLayout());

         // 1st panel
         LinearLayoutWidget L1 = LinearLayoutWidget.vert( 3, null );

         folderPicker = new FileChooserWidget( false, 3, STRINGS[0], this );
         folderPicker.selectDirectories = true;
         L1.addComponent( folderPicker, 0 );

         // 2nd panel
         LinearLayoutWidget L2 = new LinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null );
         L2.addComponent( okButton, 0 );
         L2.addComponent( cancelButton, 0 );
         L2.addStretch( 10 );

         // put it all together
         getContentPane().add( L1, STRINGS[1] );
         getContentPane().add( L2, STRINGS[2] );

         okButton.addActionListener(this);
         cancelButton.addActionListener(this);

         setModalityType( ModalityType.APPLICATION_MODAL );
         setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
         pack();

         setSize(new Dimension(300,200));
         setTitle( STRINGS[5] );
         setLocationRelativeTo(null);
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
 ************************************************************/
 public void showDialog()
    {
     try
        {
         confirmed = false;
         setVisible(true);
         requestFocus();
        }

     catch (Exception e)
        { ExceptionMonitor.add(e); }
    }

 /************************************************************
 ************************************************************/
 @Override
 public void actionPerformed( ActionEvent e )
    {
     try
        {
         if (e.getSource() == okButton)
            {
             // min input needed
             if (folderPicker.getSelectedPath() == null)
                 {
                  confirmed = false;
                  return;
                 }

             // perform the requested action
             selectedFolder = folderPicker.getSelectedPath();
             confirmed = true;
             dispose();
             return;
            }

         if (e.getSource() == cancelButton)
            {
             dispose();
             return;
            }
        }

     catch (Exception ex)
        { ExceptionMonitor.add(ex); }
    }
}
