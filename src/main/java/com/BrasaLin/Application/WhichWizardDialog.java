/*
 * Shows a modal launcher that lets the user pick how to start work and records the pick in
 * WhichFunction for the caller to read. The constructor builds the buttons, including one per
 * plugin that has an import label, and then blocks in setVisible until the dialog is disposed or
 * hidden. actionPerformed matches the event source against each button. It either sets
 * WhichFunction and disposes the dialog, which ends the modal wait, or opens a side tool and
 * leaves the dialog up. Plugin buttons are tied to plugin names through two maps that share
 * integer keys.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Plugins.PluginManager;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Echos.EchosUserDialog;
import com.BrasaLin.Windows.Segy.AppFrame_Segy;
import com.BrasaLin.Windows.Shear.AppFrame_PecosShear;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class WhichWizardDialog extends JDialog implements ActionListener {

    /**
     * Each constant is one outcome the caller can act on; Cancel is also the default when the user
     * closes the window without choosing.
     */
    public static enum Function {

        Cancel, ImportSegy, ImportSegyExp, ImportGLI, ImportBinaryPickFiles, ImportSei2D, ImportMarine2D, OpenProject, Merge, SegyViewer, Synthetic2D, ImportMultiple, ImportECHOS, ImportPlugin
    };
    /**
     * Starts as Cancel, so hiding the dialog through the window frame still leaves a defined
     * result.
     */
    public Function WhichFunction = Function.Cancel;

    protected JButton m_btnCancel;
    protected JButton m_btnImportGLI;
    protected JButton m_btnImportBinaryPickFiles;
    protected JButton m_btnImportSegyExp;
    protected JButton m_btnImportMarine2D;
    protected JButton m_btnOpenProject;
    protected JButton m_btnImportMultiple;
    protected JButton m_btnImportEchos;
    protected JButton m_btnMerge;
    protected JButton m_btnSegyViewer;
    protected JButton m_btnSetEchosUser;
    protected JButton m_btnSyn2D;
    protected JButton m_btnShearRotate;
    protected JButton m_btnSelectHome;
    protected JLabel m_lblHome = new JLabel();
    /**
     * Keys run 0..n-1 over only the plugins that received a button; m_pluginNameMap uses the same
     * keys to find the plugin name for a clicked button.
     */
    protected HashMap<Integer, JButton> m_pluginBtnMap = new HashMap<Integer, JButton>();
    protected HashMap<Integer, String> m_pluginNameMap = new HashMap<Integer, String>();

    public WhichWizardDialog(String title) {

        try {

            if (title != null) {
                setTitle(title);
            }

            getContentPane().setLayout(new BorderLayout());
            LinearLayoutWidget main = LinearLayoutWidget.vert(3, null);

            LinearLayoutWidget home = main.createHorizontal(3, "Contoso working directory (CanonHome)", 0);
            home.addComponent(m_lblHome, 10);
            m_lblHome.setBorder(BorderFactory.createRaisedBevelBorder());
            m_lblHome.setText(SharedApplicationData.singleton().homeDirectory());
            m_btnSelectHome = home.createButton("Select...", this, 0);

            SharedApplicationData gd = SharedApplicationData.singleton();
            String canonHome = gd.homeDirectory();
            // Shows the extra rotation button only when the lower-cased home path contains both of
            // two fixed substrings; the test runs once, so changing the home directory later does
            // not add or remove the button.
            boolean shear = (canonHome.toLowerCase().contains("jsmith") && canonHome.toLowerCase().contains("users"));

            LinearLayoutWidget sub = main.createVertical(0, "Select operation", 0);
            m_btnOpenProject = sub.createButton("Open existing project", this, 0);

            sub = main.createVertical(0, "New project options", 0);

            m_btnImportSegyExp = sub.createButton("Create a new project based on SEG-Y files", this, 0);
            m_btnImportEchos = sub.createButton("Create a new project based on Echos", this, 0);
            m_btnImportMarine2D = sub.createButton("Create a new project based on SEG-Y files - (Marine 2D test code)", this, 0);

            m_btnImportBinaryPickFiles = sub.createButton("Create a new project based on binary pick files", this, 0);
            m_btnImportGLI = sub.createButton("Create a new project based on GLI files", this, 0);
            m_btnMerge = sub.createButton("Create a new project by merging existing projects", this, 0);
            m_btnImportMultiple = sub.createButton("Multiple project creation using SEGY files", this, 0);

            // Do the plugins!
            ArrayList<String> pluginList = PluginManager.singleton().getPluginList();
            // Advanced only when a button is made, so plugins without a label leave no gaps in the
            // keys shared by the two maps.
            int index = 0;
            for (String plugin : pluginList) {
                String label = getPluginImportLabel(plugin);
                // getPluginImportLabel returns null for plugins it does not know, and those
                // plugins get no button.
                if (label != null && label.length() > 0) {
                    JButton button = sub.createButton(label, this, 0);
                    m_pluginBtnMap.put(index, button);
                    m_pluginNameMap.put(index, plugin);
                    ++index;
                }
            }

            sub = main.createVertical(0, "Additional options", 0);
            m_btnSegyViewer = sub.createButton("Open the SEG-Y viewer and dictionary editor", this, 0);

            m_btnSetEchosUser = sub.createButton("Set Echos User", this, 0);

            if (shear) {
                m_btnShearRotate = sub.createButton("Shear data rotation", this, 0);
            }

            m_btnCancel = main.createButton("Cancel", this, 0);

            String txtCopyright = "© 2010-2025 Contoso LLC.  All rights reserved.";
            main.createLabel(txtCopyright, 0, 2);

            getContentPane().add(main, BorderLayout.CENTER);

            // Application-modal, so setVisible(true) below does not return until dispose() or a
            // hide; the caller can read WhichFunction as soon as the constructor returns.
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

            setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            pack();

            // Widens the packed size by 150 pixels while keeping the packed height.
            setSize(getWidth() + 150, getHeight());

            setLocationRelativeTo(null);
            setVisible(true);
            requestFocus();

            setTitle("Qualavo Application Launcher");

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {

            // Changing the home directory keeps the dialog open; the early return skips every
            // other source check.
            if (e.getSource() == m_btnSelectHome) {
                String home = Tools_Chooser.getDirectory("Select Contoso home directory");
                // The label is refreshed only when the chosen path exists, so cancelling the
                // chooser or picking a missing path leaves the home setting unchanged.
                if (Tools_FileSystem.exists_path(home)) {
                    SharedApplicationData.singleton().setHomePath(home);
                    m_lblHome.setText(SharedApplicationData.singleton().homeDirectory());
                }
                return;
            }

            if (e.getSource() == m_btnImportMarine2D) {
                this.WhichFunction = Function.ImportMarine2D;
                dispose();
            }

            if (e.getSource() == m_btnSyn2D) {
                this.WhichFunction = Function.Synthetic2D;
                dispose();
            }

            // The viewer, rotation and user-name actions open their tools without dispose(), so
            // the launcher stays up and WhichFunction keeps its value.
            if (e.getSource() == m_btnShearRotate) {
                AppFrame_PecosShear appShear = new AppFrame_PecosShear();
            }

            if (e.getSource() == m_btnSegyViewer) {
                AppFrame_Segy app = new AppFrame_Segy(true);
            }

            if (e.getSource() == m_btnSetEchosUser) {
                EchosUserDialog.setEchosUserName();
            }

            // Each selecting branch pairs the assignment with dispose(), which releases the modal
            // wait in the constructor; dropping dispose() would leave the caller blocked.
            if (e.getSource() == m_btnOpenProject) {
                this.WhichFunction = Function.OpenProject;
                dispose();
            }

            if (e.getSource() == m_btnImportBinaryPickFiles) {
                this.WhichFunction = Function.ImportBinaryPickFiles;
                dispose();
            }

            if (e.getSource() == m_btnImportGLI) {
                this.WhichFunction = Function.ImportGLI;
                dispose();
            }

            if (e.getSource() == m_btnImportMultiple) {
                this.WhichFunction = Function.ImportMultiple;
                dispose();
            }

            if (e.getSource() == m_btnImportEchos) {
                this.WhichFunction = Function.ImportECHOS;
                dispose();
            }

            if (e.getSource() == m_btnImportSegyExp) {
                this.WhichFunction = Function.ImportSegyExp;
                dispose();
            }

            if (e.getSource() == m_btnMerge) {
                this.WhichFunction = Function.Merge;
                dispose();
            }

            if (e.getSource() == m_btnCancel) {
                this.WhichFunction = Function.Cancel;
                dispose();
            }

            // PLUGINS
            if (m_pluginBtnMap.keySet() != null) {
                // Looks up the clicked button in the plugin map; the current plugin is set before
                // dispose(), so the caller sees it when it handles ImportPlugin.
                for (Integer key : m_pluginBtnMap.keySet()) {
                    JButton button = m_pluginBtnMap.get(key);
                    if (e.getSource() == button) {
                        String name = m_pluginNameMap.get(key);
                        PluginManager.singleton().setCurrentPlugin(name);

                        this.WhichFunction = Function.ImportPlugin;
                        dispose();
                    }
                }
            }

        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }

    }

    /**
     * getPluginImportLabel - get new project import wizard label from plugin name
     *
     * @param pluginName to get label for
     * @return import wizard label for the specified plugin
     */
    protected String getPluginImportLabel(String pluginName) {
        try {
            // Matching ignores case, so any casing of the two known plugin names returns its
            // label.
            if (pluginName.equalsIgnoreCase("Qualavo_Omega")) {
                return "Create a new project based on DIO files (SLB/Omega)";
            } else if (pluginName.equalsIgnoreCase("Qualavo_Seisspace")) {
                return "Create a new project based on ProMAX/SeisSpace files";
            }

            // Null means "no import wizard" to the constructor; a null pluginName throws inside
            // the try, the exception is logged, and the method also ends by returning null.
            return null;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        return null;
    }
}
