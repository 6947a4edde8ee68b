package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryEditorDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, Settings.TextReceiver
   {

   protected LinearLayoutWidget  buttonRow = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
   protected JButton             closeButton = new JButton(strings[17]);
   protected JList               presetList = new JList();
   protected ArrayList<String>   presetQueries = new ArrayList();
   protected JList               queryList = new JList();
   protected ArrayList<String>   savedQueries = new ArrayList();
   protected JTextField          sqlEditor =new JTextField("");
   protected boolean             refractionMode = false;
   protected JTextField          primaryField =new JTextField("");
   protected JTextField          secondaryField =new JTextField("");
   protected JTextField          extraField =new JTextField("");
   protected JButton             primaryButton = new JButton(strings[2]);
   protected JButton             secondaryButton = new JButton(strings[7]);
   protected JCheckBox           confirmCheckBox = new JCheckBox(strings[20]);
   protected JButton             runButton = new JButton(strings[27]);
   protected JLabel              statusLabel = new JLabel(" ", 0);
   protected GridLayoutWidget    buttonGrid = new GridLayoutWidget(3, null);
   protected LinearLayoutWidget  mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
   protected DatabaseConnection  sqlRunner;
   protected String              mode;
   protected JButton             saveButton;
   protected boolean             matchesFirstMode = false;
   protected boolean             matchesSecondMode =false;
   protected boolean             busy =false;

   public boolean          confirmed = false;
   public String           result = "";

   public QueryEditorDialog( String inMode, Frame frame, String title, DatabaseConnection inSqlRunner )
      {
      super(frame, title, true);
      // when set, the non-refraction controls are added as well
      boolean fallThrough = ModeFlags.isFallThrough();
      try
         {
         if( AppType.isRefraction() )
            {
            RefractionContext context = RefractionContext.getInstance();
            if( inSqlRunner == context.getConnection() )
               {
               matchesFirstMode = inMode.equalsIgnoreCase(strings[38]);
               matchesSecondMode = inMode.equalsIgnoreCase(strings[32]);
               refractionMode = matchesFirstMode || matchesSecondMode;
               }
            }
         if( AppType.isVelocity() )
            {
            matchesFirstMode = inMode.equalsIgnoreCase(strings[36]);
            matchesSecondMode = inMode.equalsIgnoreCase(strings[5]);
            refractionMode = matchesFirstMode || matchesSecondMode;
            }

         sqlRunner = inSqlRunner;
         mode = inMode;

         getContentPane().setLayout(new BorderLayout());
         getContentPane().add(mainPanel, strings[26]);

         // preset entries copied into the SQL field when selected
         presetQueries.add(strings[29]);
         presetQueries.add(strings[19]);
         presetQueries.add(strings[12]);
         presetQueries.add(strings[15]);

         // Presets
         mainPanel.createLabel(strings[33], 2, 0);
         mainPanel.addComponent(new JScrollPane( presetList), 10
         );
         presetList.setListData(presetQueries.toArray()); //build the list from the ArrayList
         presetList.addListSelectionListener(this); //listen for changes
         presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

         // Saved Queries
         mainPanel.createLabel(strings[1], 2, 0);
         mainPanel.addComponent(new JScrollPane( queryList), 20
         );
         queryList.setListData(savedQueries.toArray()); //build the list from the ArrayList
         queryList.addListSelectionListener(this); //listen for changes
         queryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

         // Query Text
         mainPanel.createLabel(strings[24], 2, 0);
         mainPanel.addComponent(sqlEditor, 0);
         sqlEditor.getDocument().addDocumentListener(this);

         // action buttons, text fields and status label
         mainPanel.addComponent(buttonGrid, 0);
         if( refractionMode )
            {
            buttonGrid.addComponent(primaryField, 0, 0, 1, 10);
            buttonGrid.addComponent(primaryButton, 0, 1, 1, 0);
            buttonGrid.addComponent(secondaryField, 1, 0, 1, 10);
            buttonGrid.addComponent(secondaryButton, 1, 1, 1, 0);
            buttonGrid.addComponent(confirmCheckBox, 2, 1, 1, 0);
            confirmCheckBox.setSelected(true);
            buttonGrid.addComponent(statusLabel, 2, 0, 1, 10);
            primaryButton.addActionListener(this);
            secondaryButton.addActionListener(this);
            primaryField.setEditable(false);
            secondaryField.setEditable(false);
            }
         if( !refractionMode || fallThrough )
            {
            buttonGrid.addComponent(extraField, 0, 0, 1, 10);
            buttonGrid.addComponent(runButton   , 0, 1, 1, 0);
            buttonGrid.addComponent(statusLabel , 1, 0, 1, 10);
            runButton.addActionListener(this);
            extraField.setEditable(false);
            }
         buttonRow.addComponent(closeButton, 0);
         buttonRow.addStretch( 12);
         saveButton  = buttonRow.createButton(strings[34], this, 0);

         closeButton.addActionListener(this);

         refreshSavedQueries();

         getContentPane().add(buttonRow, strings[6]);
         setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
         setSize(950, 780);
         setLocationRelativeTo(null);
         setVisible(true);
         }
      catch (Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   public void refreshSavedQueries( )
      {
      try
         {
         savedQueries = SharedApplicationData.singleton().getListSQL(strings[16]);
         queryList.setListData(savedQueries.toArray());
         }
      catch (Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      }

   @Override
   public void itemStateChanged( ItemEvent e )
      {
      }

   @Override
   public void valueChanged( ListSelectionEvent evt )
      {
      try
         {
         if (busy) return;
         busy = true;
         if (evt.getSource() == presetList)
            {
            int idx = presetList.getSelectedIndex();
            if (idx >= 0) {sqlEditor.setText(presetQueries.get(idx));}
            queryList.clearSelection();
            }
         if (evt.getSource() == queryList)
            {
            int idx = queryList.getSelectedIndex();
            if (idx >= 0) {sqlEditor.setText(savedQueries.get(idx));}
            presetList.clearSelection();
            }
         }
      catch (Exception ex)
         {
         ExceptionMonitor.add(ex);
         }
      busy = false;
      }


   protected void runPrimaryQuery()
      {
      // run the SQL shown in the primary field
      String failedInfo = "";
      try
         {
         if( confirmCheckBox.isSelected() )
            {
            int result = JOptionPane.showConfirmDialog(QueryEditorDialog.this, strings[30], strings[3], JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null);
            if( result != 0 ) return;   // cancelled
            }
         String qry = primaryField.getText();
         sqlRunner.execute(qry);
         if( AppType.isRefraction() ) RefractionContext.getInstance().afterPrimaryQuery();
         }
      catch (Exception ex)
         {
         failedInfo = ex.getMessage();
         ExceptionMonitor.add(ex);
         try {JOptionPane.showMessageDialog(null, strings[8], strings[10], JOptionPane.ERROR_MESSAGE);}
         catch (Exception inner_ex) {ExceptionMonitor.add(inner_ex);}
         }
      }

   protected void runSecondaryQuery()
      {
      // run the SQL shown in the secondary field
      String failedInfo = "";
      try
         {
         if( confirmCheckBox.isSelected() )
            {
            int result = JOptionPane.showConfirmDialog(QueryEditorDialog.this, strings[31], strings[28], JOptionPane.OK_CANCEL_OPTION,  JOptionPane.WARNING_MESSAGE, null);
            if( result != 0 ) return;   // cancelled
            }
         String qry = secondaryField.getText();
         sqlRunner.execute(qry);
         if( AppType.isRefraction() ) RefractionContext.getInstance().afterSecondaryQuery();
         }
      catch (Exception ex)
         {
         failedInfo = ex.getMessage();
         ExceptionMonitor.add(ex);
         try { JOptionPane.showMessageDialog(null, strings[8], strings[4], JOptionPane.ERROR_MESSAGE);}
         catch (Exception inner_ex) {ExceptionMonitor.add(inner_ex);}
         }
      }


   protected void runExtraQuery()
      {
      // run the SQL shown in the extra field
      String failedInfo = "";
      try
         {
         String qry = extraField.getText();
         sqlRunner.execute(qry);
         }
      catch (Exception ex)
         {
         failedInfo = ex.getMessage();
         ExceptionMonitor.add(ex);
         try { JOptionPane.showMessageDialog(null, strings[11], strings[14], JOptionPane.ERROR_MESSAGE);}
         catch (Exception ex2) {ExceptionMonitor.add(ex2);}
         }
      }


   @Override
   public void setQueryText(Settings inSettings, String value  )
      {
      try {sqlEditor.setText(value);}
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   public void accept()
      {
      try
         {
         confirmed = true;
         result = sqlEditor.getText();
         this.dispose();
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   @Override
   public void actionPerformed(ActionEvent ae)
      {
      // when set, the extra query also runs after accepting
      boolean fallThrough = ModeFlags.isFallThrough();
      try
         {
         if (ae.getSource() == primaryButton)
            {
            runPrimaryQuery();
            return;
            }
         if (ae.getSource() == secondaryButton)
            {
            runSecondaryQuery();
            return;
            }

         if (ae.getSource() == runButton)
            {
            if (mode.equalsIgnoreCase(strings[35]))
               {
               accept();
               if (!fallThrough) return;
               }
            runExtraQuery();
            return;
            }


         // when save button clicked
         if (ae.getSource() == saveButton)
            {
            String qry = sqlEditor.getText();
            if (qry == null) return;   //  qry string is null, return
            if (qry.length() < 1) return; //  qry string is empty, return
            SharedApplicationData.singleton().appendSQL(strings[9], qry);
            // refresh the list
            refreshSavedQueries();
            }

         if (ae.getSource() == closeButton)
            {
            this.dispose();
            return;
            }
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   protected void updateActionButtons()
      {
      // when not set, the second status text replaces the first
      boolean exclusive = ModeFlags.isExclusive();
      try
         {
         String sql = sqlEditor.getText();
         primaryField.setText(strings[25] + sql);
         secondaryField.setText(strings[18] + sql);
         boolean disableActions = false;
         if( Tools_Strings.startsWithIgnoreCase(sql, strings[13]) ) disableActions = true;
         if( Tools_Strings.startsWithIgnoreCase(sql, strings[23]) ) disableActions = true;
         secondaryButton.setEnabled(!disableActions);
         primaryButton.setEnabled(!disableActions);
         if( disableActions )
            {
            statusLabel.setText(strings[37]);
            statusLabel.setForeground(Color.red);
            if( exclusive ) return;
            }
         statusLabel.setText(strings[21]);
         statusLabel.setForeground(Color.blue);
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   protected void updatePreviewSql()
      {
      try
         {
         String sql = sqlEditor.getText();
         extraField.setText(strings[22]+mode+strings[0]+sql);
         runButton.setEnabled(true);
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   @Override
   public void insertUpdate(DocumentEvent documentEvent)
      {
      // when not set, the preview is updated as well
      boolean exclusive = ModeFlags.isExclusive();
      try
         {
         if( refractionMode )
            {
            updateActionButtons();
            if( exclusive ) return;
            }
         updatePreviewSql();
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }
   @Override
   public void removeUpdate(DocumentEvent documentEvent)
      {
      // when not set, the preview is updated as well
      boolean exclusive = ModeFlags.isExclusive();
      try
         {
         if( refractionMode )
            {
            updateActionButtons();
            if( exclusive ) return;
            }
         updatePreviewSql();
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }
   @Override
   public void changedUpdate(DocumentEvent documentEvent)
      {
      // when not set, the preview is updated as well
      boolean exclusive = ModeFlags.isExclusive();
      try
         {
         if( refractionMode )
            {
            updateActionButtons();
            if( exclusive ) return;
            }
         updatePreviewSql();
         }
      catch (Exception ex) { ExceptionMonitor.add(ex); }
      }

   private static final String[] strings;

   static
      {
      // decode the string table
      String[] decoded = new String[39];
      int count = 0;
      String source = "";
      int sourceLength = ""
            .length();
      char chunkLength = '\u0005';
      int pos = -1;
      outer:
      while (true)
         {
         int key = 40;
         pos++;
         String chunk = source.substring(pos, pos + chunkLength);
         int stage = -1;
         while (true)
            {
            char[] chars = chunk.toCharArray();
            for (int i = 0; i < chars.length; i++)
               {
               int mask;
               switch (i % 7)
                  {
                  case 0:
                     mask = 37;
                     break;
                  case 1:
                     mask = 104;
                     break;
                  case 2:
                     mask = 102;
                     break;
                  case 3:
                     mask = 57;
                     break;
                  case 4:
                     mask = 13;
                     break;
                  case 5:
                     mask = 44;
                     break;
                  default:
                     mask = 39;
                     break;
                  }
               chars[i] = (char) (chars[i] ^ (key ^ mask));
               }
            String value = new String(chars).intern();
            if (stage == 0)
               {
               decoded[count++] = value;
               if ((pos += chunkLength) < sourceLength)
                  {
                  chunkLength = source.charAt(pos);
                  }
               else
                  {
                  break outer;
                  }
               }
            else
               {
               decoded[count++] = value;
               if ((pos += chunkLength) < sourceLength)
                  {
                  chunkLength = source.charAt(pos);
                  continue outer;
                  }
               source = "";
               sourceLength = ""
                     .length();
               chunkLength = '\u001d';
               pos = -1;
               }
            key = 19;
            pos++;
            chunk = source.substring(pos, pos + chunkLength);
            stage = 0;
            }
         }
      strings = decoded;
      }
   }
