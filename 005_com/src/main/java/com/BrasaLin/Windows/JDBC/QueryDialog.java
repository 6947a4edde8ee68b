package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Shared.AppType;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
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
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QueryDialog extends JDialog implements ActionListener, ListSelectionListener, ItemListener, DocumentListener, JdbcDatabase.QueryTextListener
{
    protected LinearLayoutWidget buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
    protected JButton closeButton = new JButton(STRINGS[28]);

    protected JList presetList = new JList();
    protected ArrayList<String> presetQueries = new ArrayList<String>();
    protected JList queryList = new JList();
    protected ArrayList<String> queryNames = new ArrayList<String>();
    protected JTextField queryField = new JTextField("");
    protected JTextField primaryField = new JTextField("");
    protected JTextField secondaryField = new JTextField("");
    protected JTextField singleField = new JTextField("");
    protected JButton primaryRunButton = new JButton(STRINGS[17]);
    protected JButton secondaryRunButton = new JButton(STRINGS[9]);
    protected JCheckBox confirmCheckBox = new JCheckBox(STRINGS[15]);
    protected JButton runButton = new JButton(STRINGS[19]);
    protected JLabel statusLabel = new JLabel(" ", javax.swing.SwingConstants.CENTER);
    protected GridLayoutWidget gridPanel = new GridLayoutWidget(3, null);

    protected LinearLayoutWidget mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

    protected Database sqlExecutor;

    protected String sourceName;

    protected boolean refractionMode = false;

    protected JButton fetchButton;

    protected boolean firstSourceMatch = false;
    protected boolean secondSourceMatch = false;

    protected boolean updating = false;

    public boolean confirmed = false;
    public String queryText = "";


    public QueryDialog(String s, Frame owner, String title, Database sqlExecutor)
    {
        super(owner, title, true);

        try
        {

            if (AppType.isRefraction())
            {
                RefractionContext rc = RefractionContext.current();
                if (sqlExecutor == rc.getDatabase())
                {
                    firstSourceMatch = s.equalsIgnoreCase(STRINGS[2]);
                    secondSourceMatch = s.equalsIgnoreCase(STRINGS[18]);
                    refractionMode = firstSourceMatch || secondSourceMatch;
                }
            }

            if (AppType.isVelocity())
            {
                firstSourceMatch = s.equalsIgnoreCase(STRINGS[33]);
                secondSourceMatch = s.equalsIgnoreCase(STRINGS[0]);
                refractionMode = firstSourceMatch || secondSourceMatch;
            }

            this.sqlExecutor = sqlExecutor;
            sourceName = s;

            getContentPane().setLayout(new BorderLayout());

            getContentPane().add(mainPanel, STRINGS[37]);

            presetQueries.add(STRINGS[14]);
            presetQueries.add(STRINGS[1]);
            presetQueries.add(STRINGS[25]);
            presetQueries.add(STRINGS[29]);

            //---- Presets
            mainPanel.createLabel(STRINGS[6], SwingConstants.LEFT, 0);
            mainPanel.addComponent(new JScrollPane(presetList), 10);

            presetList.setListData(presetQueries.toArray());
            presetList.addListSelectionListener(this);
            presetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);


            //---- Queries
            mainPanel.createLabel(STRINGS[11], SwingConstants.LEFT, 0);
            mainPanel.addComponent(new JScrollPane(queryList), 20);

            queryList.setListData(queryNames.toArray());
            queryList.addListSelectionListener(this);
            queryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            //---- Query text
            mainPanel.createLabel(STRINGS[21], SwingConstants.LEFT, 0);
            mainPanel.addComponent(queryField, 0);
            queryField.getDocument().addDocumentListener(this);

            //---- Main Run button
            mainPanel.addComponent(gridPanel, 0);
            if (refractionMode)
            {
            	gridPanel.addComponent(primaryField, 0, 0, 1.0, 10.0);
                gridPanel.addComponent(primaryRunButton, 0, 1, 1.0, 0.0);
                
                gridPanel.addComponent(secondaryField, 1, 0, 1.0, 10.0);
                gridPanel.addComponent(secondaryRunButton, 1, 1, 1.0, 0.0);
                
                gridPanel.addComponent(confirmCheckBox, 2, 1, 1.0, 0.0);
                confirmCheckBox.setSelected(true);
                
                gridPanel.addComponent(statusLabel, 2, 0, 1.0, 10.0);
                
                primaryRunButton.addActionListener(this);
                secondaryRunButton.addActionListener(this);
                primaryField.setEditable(false);
                secondaryField.setEditable(false);
            }
            else
            {
            	gridPanel.addComponent(singleField, 0, 0, 1.0, 10.0);
                gridPanel.addComponent(runButton, 0, 1, 1.0, 0.0);
                
                gridPanel.addComponent(statusLabel, 1, 0, 1.0, 10.0);
                
                runButton.addActionListener(this);
                singleField.setEditable(false);
            }

            buttonPanel.addComponent(closeButton, 0);
            buttonPanel.addStretch(12);

            fetchButton = buttonPanel.createButton(STRINGS[22], this, 0);

            closeButton.addActionListener(this);

            refreshQueryList();

            getContentPane().add(buttonPanel, STRINGS[12]);

            setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            setSize(950, 780);
            setLocationRelativeTo(null);
            setVisible(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    //----------------------------------------------------------------------------------------------------------------//

    public void refreshQueryList()
    {
        try
        {
            queryNames = SharedApplicationData.singleton().getListSQL(STRINGS[4]);
            queryList.setListData(queryNames.toArray());
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void itemStateChanged(ItemEvent e)
    {

    }


    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void valueChanged(ListSelectionEvent e)
    {
        try
        {
            if (updating) return;
            updating = true;

            if (e.getSource() == presetList)
            {
                int selected = presetList.getSelectedIndex();
                if (selected >= 0)
                {
                    queryField.setText(presetQueries.get(selected));
                }
                queryList.clearSelection();
            }

            if (e.getSource() == queryList)
            {
                int selected = queryList.getSelectedIndex();
                if (selected >= 0)
                {
                    queryField.setText(queryNames.get(selected));
                }
                presetList.clearSelection();
            }

        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }

        updating = false;

    }

    //----------------------------------------------------------------------------------------------------------------//

    protected void executePrimary()
    {
        try
        {
            if (confirmCheckBox.isSelected())
            {
                int n = javax.swing.JOptionPane.showConfirmDialog(this, STRINGS[36], STRINGS[3], 2, 2, null);
                if (n != javax.swing.JOptionPane.YES_OPTION) return;
            }

            String text = primaryField.getText();
            sqlExecutor.execute(text);

            if (AppType.isRefraction()) RefractionContext.current().refreshPrimary();

        }
        catch(Exception e)
        {
            String message = e.getMessage();
            ExceptionMonitor.add(e);

            try
            {
                JOptionPane.showMessageDialog(null, STRINGS[31], STRINGS[26], JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception e2)
            {
                ExceptionMonitor.add(e2);
            }

        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    protected void executeSecondary()
    {
        try
        {
            if (confirmCheckBox.isSelected())
            {
                int n = javax.swing.JOptionPane.showConfirmDialog(this, STRINGS[13], STRINGS[5], 2, 2, null);
                if (n != javax.swing.JOptionPane.YES_OPTION) return;
            }

            String text = secondaryField.getText();
            sqlExecutor.execute(text);

            if (AppType.isRefraction()) RefractionContext.current().refreshSecondary();

        }
        catch(Exception e)
        {
            String message = e.getMessage();
            ExceptionMonitor.add(e);

            try
            {
                JOptionPane.showMessageDialog(null, STRINGS[31], STRINGS[27], JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception e2)
            {
                ExceptionMonitor.add(e2);
            }

        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    protected void executeSingle()
    {
        try
        {
            String text = singleField.getText();
            sqlExecutor.execute(text);
        }
        catch(Exception e)
        {
            String message = e.getMessage();
            ExceptionMonitor.add(e);

            try
            {
                JOptionPane.showMessageDialog(null, STRINGS[30], STRINGS[16], JOptionPane.ERROR_MESSAGE);
            }
            catch(Exception e2)
            {
                ExceptionMonitor.add(e2);
            }

        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void setText(JdbcDatabase database, String text)
    {
        try
        {
            queryField.setText(text);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    public void accept()
    {
        try
        {
            confirmed = true;
            queryText = queryField.getText();
            dispose();
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void actionPerformed(ActionEvent e)
    {

        try
        {
            if (e.getSource() == primaryRunButton)
            {
                executePrimary();
                return;
            }

            if (e.getSource() == secondaryRunButton)
            {
                executeSecondary();
                return;
            }

            if (e.getSource() == runButton)
            {
                if (sourceName.equalsIgnoreCase(STRINGS[7]))
                {
                    accept();
                    return;
                }
                executeSingle();
                return;
            }

            //---- Save current query text to the SQL list
            if (e.getSource() == fetchButton)
            {
                String query = queryField.getText();
                if (query == null) return;
                if (query.length() < 1) return;

                SharedApplicationData.singleton().appendSQL(STRINGS[10], query);
                refreshQueryList();
            }

            //---- Close button
            if (e.getSource() == closeButton)
            {
                dispose();
                return;
            }

        }
        catch(Exception exception)
        {
            ExceptionMonitor.add(exception);
        }

    }

    //----------------------------------------------------------------------------------------------------------------//

    protected void updateButtons()
    {
        try
        {
            String text = queryField.getText();
            primaryField.setText(STRINGS[8] + text);
            secondaryField.setText(STRINGS[24] + text);
            boolean disable = Tools_Strings.startsWithIgnoreCase(text, STRINGS[34]) || Tools_Strings.startsWithIgnoreCase(text, STRINGS[23]);
            secondaryRunButton.setEnabled(!disable);
            primaryRunButton.setEnabled(!disable);
            if (disable)
            {
            	statusLabel.setText(STRINGS[38]);
            	statusLabel.setForeground(Color.red);
            }
            else
            {
            	statusLabel.setText(STRINGS[32]);
            	statusLabel.setForeground(Color.blue);
            }
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }

    //----------------------------------------------------------------------------------------------------------------//

    protected void updatePreview()
    {

        try
        {
            String text = queryField.getText();
            singleField.setText(STRINGS[20] + sourceName + STRINGS[35] + text);
            runButton.setEnabled(true);
        }
        catch(Exception e)
        {
            ExceptionMonitor.add(e);
        }

    }


    //----------------------------------------------------------------------------------------------------------------//
    // DocumentListener

    @Override
    public void insertUpdate(DocumentEvent e)
    {
        try
        {
            if (refractionMode) updateButtons();
            else updatePreview();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void removeUpdate(DocumentEvent e)
    {
        try
        {
            if (refractionMode) updateButtons();
            else updatePreview();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    //----------------------------------------------------------------------------------------------------------------//

    @Override
    public void changedUpdate(DocumentEvent e)
    {
        try
        {
            if (refractionMode) updateButtons();
            else updatePreview();
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    private static final String[] STRINGS;

    // Decodes the string table used by this dialog
    static
    {
        String[] strings = new String[39];
        int count = 0;
        String data = "";
        int dataLength = "".length();
        char chunkLength = '\b';
        int position = -1;
        decode: while (true)
        {
            int key = 74;
            position++;
            String chunk = data.substring(position, position + chunkLength);
            int stage = -1;
            while (true)
            {
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true)
                {
                    if (charCount <= index)
                    {
                        String decoded = new String(chars).intern();
                        switch (stage)
                        {
                            case 0:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    break;
                                }
                                STRINGS = strings;
                                break decode;
                            default:
                                strings[count++] = decoded;
                                if ((position += chunkLength) < dataLength)
                                {
                                    chunkLength = data.charAt(position);
                                    continue decode;
                                }
                                data = "";
                                dataLength = "".length();
                                chunkLength = '\u0006';
                                position = -1;
                                break;
                        }
                        key = 60;
                        position++;
                        chunk = data.substring(position, position + chunkLength);
                        stage = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7)
                    {
                        case 0:
                            mask = 7;
                            break;
                        case 1:
                            mask = 59;
                            break;
                        case 2:
                            mask = 47;
                            break;
                        case 3:
                            mask = 14;
                            break;
                        case 4:
                            mask = 116;
                            break;
                        case 5:
                            mask = 2;
                            break;
                        default:
                            mask = 3;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
