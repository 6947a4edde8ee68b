package com.BrasaLin.Windows.Refraction.Database;

import com.SoldeBex.Data.History;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.JDBC.JdbcExportHelper;
import com.BrasaLin.Refraction.RefractionModel2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class SubdirectoryChooserDialog extends JDialog implements ActionListener, GenericObjectListener.Listener {

   private static final String[] strings;

   static {
      String[] table = new String[18];
      int index = 0;
      String encoded = "";
      int encodedLength = encoded.length();
      char chunkLength = '\u0006';
      int position = -1;
      int salt = 12;
      boolean secondPart = false;
      // the table is stored as two encoded strings of length-prefixed chunks
      while (true) {
         position++;
         char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
         for (int charPtr = 0; charPtr < chars.length; charPtr++) {
            int key;
            switch (charPtr % 7) {
               case 0:
                  key = 5;
                  break;
               case 1:
                  key = 54;
                  break;
               case 2:
                  key = 85;
                  break;
               case 3:
                  key = 105;
                  break;
               case 4:
                  key = 6;
                  break;
               case 5:
                  key = 50;
                  break;
               default:
                  key = 44;
                  break;
            }
            chars[charPtr] = (char) (chars[charPtr] ^ (salt ^ key));
         }
         table[index++] = new String(chars).intern();
         if ((position += chunkLength) < encodedLength) {
            chunkLength = encoded.charAt(position);
            continue;
         }
         if (secondPart) break;
         secondPart = true;
         encoded = "";
         encodedLength = encoded.length();
         chunkLength = 'H';
         position = -1;
         salt = 126;
      }
      strings = table;
   }//static

   protected RefractionModel2 project;
   protected JButton cancelButton = new JButton(strings[0]);
   protected JList subdirectoryList = new JList();
   protected JLabel currentLabel = new JLabel();
   protected JButton createButton;
   protected JButton selectButton;
   protected ArrayList<String> subdirectories;


   //___________________________________________________________________________CONSTRUCTOR__

   public SubdirectoryChooserDialog() {
      super();
      try {

         project = RefractionModel2.getInstance();

         // create the top-level container and add the main panel
         getContentPane().setLayout(new BorderLayout());
         LinearLayoutWidget layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
         {
            String msg = strings[4];
            layout.addComponent(new JLabel(msg), 0);

            project = RefractionModel2.getInstance();
            currentLabel.setText(strings[1] + project.getCurrentSubdirectory());
            currentLabel.setForeground(Color.BLUE);
            Tools_FontChanger.changeSizeOfFont(currentLabel, 1);
            currentLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            layout.addComponent(currentLabel, 0);
            layout.addComponent(new JScrollPane(subdirectoryList), 10);

            createButton = layout.createButton(strings[11], this, 0);
            selectButton = layout.createButton(strings[14], this, 0);
            refreshList();
         }

         LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
         buttonPanel.addStretch(10);
         buttonPanel.addComponent(cancelButton, 0);
         buttonPanel.addStretch(10);
         cancelButton.addActionListener(this);
         getContentPane().add(layout, strings[15]);
         getContentPane().add(buttonPanel, strings[9]);

         // set up the dialog
         setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
         setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
         pack();
         setTitle(strings[6]);
         setLocationRelativeTo(null);
         setVisible(true);
         requestFocus();

      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   //___________________________________________________________________________refreshList()

   protected void refreshList() {
      try {
         String projectPath = project.getProjectPath();

         subdirectories = Tools_FileSystem.subdirectories(projectPath,false);

         subdirectoryList.setListData(subdirectories.toArray());
      }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
   }

   //_______________________________________________________________genericObjectListenerMethod

   @Override public void handleGenericObjectListener(Object source, Object o) {
      // nothing to handle
   }

   //__________________________________________________________________copyToNewSubdirectory()

   protected void copyToNewSubdirectory() {
      try {
         JOptionPane.showMessageDialog(null, strings[16],"",JOptionPane.INFORMATION_MESSAGE);

         String newSubdirectoryName = JOptionPane.showInputDialog(null, strings[7], strings[3], JOptionPane.PLAIN_MESSAGE);
         if (newSubdirectoryName == null) return;
         if (newSubdirectoryName.length() <1) return;
         String projectPath = project.getProjectPath();
         String newSubdirectoryPath = Tools_FileSystem.confirmSubDirectoryExists(projectPath, newSubdirectoryName);
         if (newSubdirectoryPath ==null) {
            JOptionPane.showMessageDialog(null, strings[5],strings[2],JOptionPane.ERROR_MESSAGE);
            return;
         }

         String oldSubdirectoryPath = project.getCurrentSubdirectoryPath();
         String oldSubdirectory = project.getCurrentSubdirectory();

         project.closeDatabase();

         String newDataFile = newSubdirectoryPath + strings[13];

         DatabaseConnection newDatabaseConnection = JdbcExportHelper.createSource(
                 project.getDatabaseType(), false, newDataFile);

         newDatabaseConnection.createTable(project.shotTable());
         newDatabaseConnection.writeTable(project.shotTable(),0);
         newDatabaseConnection.createTable(project.receiverTable());
         newDatabaseConnection.writeTable(project.receiverTable(),0);
         newDatabaseConnection = null; System.gc();

         Tools_FileSystem.copySubdirectory(oldSubdirectoryPath, newSubdirectoryPath, strings[17]);

         project.setCurrentSubdirectory(newSubdirectoryName);

         History history = RefractionModel2.getCurrent().getHistory();
         history.addWithTime(strings[10]);
         history.add(strings[8] + oldSubdirectory);
         history.add(strings[12] + newSubdirectoryName);
         history.save();
         dispose();
      }
      catch (Exception ex) {
         ExceptionMonitor.add(ex);
      }
   }

   //________________________________________________________________________actionPerformed()

   @Override public void actionPerformed(ActionEvent e) {
      try {
         if (e.getSource() == selectButton) {
            int index = subdirectoryList.getSelectedIndex();
            String subdirectory = subdirectories.get(index);

            if (subdirectory.equalsIgnoreCase(project.getCurrentSubdirectory())) return;
            project.setCurrentSubdirectory(subdirectory);

            dispose();
            return;
         }

         if (e.getSource() == createButton) {
            copyToNewSubdirectory();
            return;
         }

         if (e.getSource() != cancelButton) return;

         dispose();
      }
      catch (Exception ee) { ExceptionMonitor.add(ee); }
   }

}
