/*
 * Modal dialog that collects a project name and shot and receiver file paths, then builds a
 * pattern-based geometry project from them. Each edit to the name widget or to either file field
 * reaches handleGenericObjectListener, which reruns checkStatus so the create button is enabled
 * only while the name is valid and both files exist. Creating the project records the origin and
 * creation date, attaches both ASCII files, builds shot and receiver patterns and saves parameters
 * and column definitions. Only if every step succeeds is OK set and the dialog disposed; a failure
 * keeps the dialog open with a red message.
 */
package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryProject_Base;
import com.BrasaLin.Geometry.GeometryProject_Pattern;
import com.BrasaLin.Windows.Refraction.ProjectNameSelectionWidget;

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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class NewPatternProjectDialog
    extends JDialog
    implements ActionListener, GenericObjectListener.Listener
{

    /**
     * One labelled row of text field plus "Select..." button in a grid; it colours the field by
     * whether the typed file exists and broadcasts every text change with null data.
     */
    protected class FileSelector
        implements DocumentListener, ActionListener
    {
        //Attributes

        protected GenericObjectListener m_listenerManager = new GenericObjectListener();

        public JTextField m_txt = new JTextField();
        public JLabel m_lbl = new JLabel();
        public JButton m_btn = new JButton("Select...");
        /**
         * Affects only the field's colour; the dialog's checkStatus calls fileExists directly
         * whatever this flag holds.
         */
        public boolean RequireValidFileName = true;
        
        /**
         * Pink background shown while a required file does not exist.
         */
        protected Color m_badColor = new Color(255, 200, 200);

        //Construction

        public FileSelector(
            GridLayoutWidget grid,
            int row,
            String label,
            GenericObjectListener.Listener listener)
        {
            try
            {
                m_lbl.setText(label);
                grid.addSimple(row, m_lbl, m_txt, m_btn, 0, 10, 0);
                m_txt.getDocument().addDocumentListener(this);
                m_btn.addActionListener(this);
                
                m_listenerManager.addListener(listener);

                // Colours the field once at construction; checkName does not broadcast, so the
                // dialog is not notified during construction.
                checkName();
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        //Accessor methods

        public GenericObjectListener getListenerController()
        {
            return m_listenerManager;
        }

        public boolean fileExists()
        {
            try
            {
                // Tests the text exactly as typed, without trimming.
                return Tools_FileSystem.exists_file(m_txt.getText());
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
                return false;
            }
        }

        @Override
        public void actionPerformed(
            ActionEvent e)
        {
            try
            {
                if (e.getSource() == m_btn)
                {
                    String s = Tools_Chooser.getFileName();
                    // A null result leaves the field unchanged; setText otherwise fires the
                    // document listener, so colouring and the dialog's status update without any
                    // further call.
                    if (s != null)
                        m_txt.setText(s);
                    return;
                }
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        protected void checkName()
        {
            try
            {
                if (!RequireValidFileName)
                {
                    m_txt.setBackground(Color.white);
                    return;
                }

                if (!fileExists())
                {
                    m_txt.setBackground(m_badColor);
                    return;
                }
                
                m_txt.setBackground(Color.white);
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        /**
         * All three document callbacks do the same thing: recolour the field, then notify the
         * dialog so that checkStatus runs on every edit.
         */
        @Override
        public void insertUpdate(
            DocumentEvent e)
        {
            try
            {
                checkName();
                m_listenerManager.broadcast(this, null);
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void removeUpdate(
            DocumentEvent e)
        {
            try
            {
                checkName();
                m_listenerManager.broadcast(this, null);
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }

        @Override
        public void changedUpdate(
            DocumentEvent e)
        {
            try
            {
                checkName();
                m_listenerManager.broadcast(this, null);
            }
            catch (Exception error)
            {
                ExceptionMonitor.add(error);
            }
        }
    }

    //Attributes
    
    protected ProjectNameSelectionWidget m_nameWidget = new ProjectNameSelectionWidget(3, ProjectNameSelectionWidget.ProjectType.Geometry);
    protected JButton m_btnOK;
    protected JButton m_btnCancel;
    
    protected FileSelector m_selShot;
    protected FileSelector m_selRec;
    protected JLabel m_label = new JLabel("Status", JLabel.CENTER);

    /**
     * Set while handling the OK and Cancel buttons; the caller clears it before each showing.
     */
    public boolean OK = false;
    public String ProjectName;

    public NewPatternProjectDialog(
        Frame parent)
    {
        super(parent, "New project using pattern files", true);

        try
        {
            LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

            main.addComponent(m_nameWidget, 0);
            m_nameWidget.Type = ProjectNameSelectionWidget.ProjectType.Geometry;
            // Changes to the project name also rerun checkStatus, alongside the two file
            // selectors.
            m_nameWidget.getListenerController().addListener(this);
            
            GridLayoutWidget grid = main.createGridLayoutWidget(3, "File selection", 0);
            // checkStatus reads the name widget, both selectors and m_btnOK, so it may only run
            // once the constructor has created them all; no broadcast happens while they are being
            // built.
            m_selShot = new FileSelector(grid, 0, "Shot file", this);
            m_selRec = new FileSelector(grid, 1, "Receiver file", this);
            
            LinearLayoutWidget bottom = main.createHorizontal(0, null, 0);
            m_btnOK = bottom.createButton("Create project", this, 0);
            m_btnCancel = bottom.createButton("Cancel", this, 0);
            bottom.addComponent(m_label, 10);

            getContentPane().setLayout(new BorderLayout());
            getContentPane().add(main, BorderLayout.CENTER);
            // Closing by the window frame only hides the dialog and does not change OK.
            setDefaultCloseOperation(HIDE_ON_CLOSE);

            pack();

            // Widens the packed dialog by 200 pixels so long file paths fit.
            setSize(getSize().width + 200, getSize().height);
            setLocationRelativeTo(null);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }
    
    /**
     * Starts from the failing state (red label, button disabled) and checks the name, then the
     * shot file, then the receiver file; the first failure sets the message. Example: with a valid
     * name and both files missing, the label reads "Shot file name not valid". Only when all three
     * pass does it turn blue and enable the button.
     */
    protected void checkStatus()
    {
        try
        {
            m_label.setForeground(Color.red);
            m_btnOK.setEnabled(false);

            if (!m_nameWidget.checkName())
            {
                m_label.setText("Project name not valid");
                return;
            }

            if (!m_selShot.fileExists())
            {
                m_label.setText("Shot file name not valid");
                return;
            }
            
            if (!m_selRec.fileExists())
            {
                m_label.setText("Receiver file name not valid");
                return;
            }

            m_label.setText("Options look okay");
            m_label.setForeground(Color.blue);
            m_btnOK.setEnabled(true);
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void showDialog()
    {
        try
        {
            // Rechecked before showing because files may have appeared or gone since the last
            // showing; the dialog is modal, so setVisible blocks until it is hidden or disposed.
            checkStatus();
            setVisible(true);
            requestFocus();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    @Override
    public void handleGenericObjectListener(
        Object sender,
        Object data)
    {
        try
        {
            checkStatus();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    public void itemStateChanged(
        ItemEvent e)
    {
        try
        {
            checkStatus();
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

    protected void createProject()
    {
        try
        {
            // Set before the project is built, so it holds the name even when creation then fails.
            ProjectName = m_nameWidget.name();
            GeometryProject_Pattern project = new GeometryProject_Pattern(ProjectName);
            project.parameterTree().string_put("Origin", Pecos.Pattern);
            // Stored as Date.toString text, which the schema list shows in its Date column.
            project.parameterTree().string_put("DateCreated", new Date().toString());
            project.setAsciiFileName(GeometryProject_Base.Shot, m_selShot.m_txt.getText());
            project.setAsciiFileName(GeometryProject_Base.Receiver, m_selRec.m_txt.getText());

            //Create the shot and receiver patterns
            project.asciiImportData(GeometryProject_Base.Shot).createPattern_Shot();
            // Patterns are created before the parameters are saved, so the saved files reflect
            // them.
            project.asciiImportData(GeometryProject_Base.Receiver).createPattern_Rec();

            project.saveParameters();
            project.saveColumnDefinitions();
            // Reached only when every step above returned without an exception; any exception
            // skips it, leaving OK false.
            OK = true;
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
            m_label.setText("Project creation failed");
            m_label.setForeground(Color.red);
        }
    }

    @Override
    public void actionPerformed(
        ActionEvent e)
    {
        try
        {
            // Runs before the button is handled, so a failure message from createProject
            // afterwards replaces this status text.
            checkStatus();
            
            if (e.getSource() == m_btnOK)
            {
                // Cleared so that only a complete createProject can set it to true.
                OK = false;
                createProject();
                if (!OK)
                    return;
                // Disposing releases the caller blocked in showDialog, which then reads OK and
                // ProjectName.
                this.dispose();
                return;
            }
            
            if (e.getSource() == m_btnCancel)
            {
                OK = false;
                this.dispose();
                return;
            }
        }
        catch (Exception error)
        {
            ExceptionMonitor.add(error);
        }
    }

}
