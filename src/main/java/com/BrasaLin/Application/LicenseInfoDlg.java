/*
 * A Swing panel that lets the user repair a failed license checkout through a LicenseWorker. The
 * constructor lays out the error text, three host/port rows, a license-file row and the Retry and
 * Exit buttons, then fills the fields from the worker. actionPerformed handles all three buttons.
 * Retry is the only path that changes the worker: it copies the fields into it, saves them and
 * checks the license again. The caller reads getLicenseOK after the dialog closes.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel shown (inside a modal dialog) when a license checkout fails. It shows why, lets the user
 * edit the license servers and license file, and retries the checkout with them. The dialog
 * closes when the retry succeeds or the user gives up; getLicenseOK then tells which.
 */
public class LicenseInfoDlg extends LinearLayoutWidget implements ActionListener {

    protected LicenseWorker m_worker;
    protected boolean m_licenseOK = false;
    // The Pecos product reads the Pecos* servers, every other product the Host/Port ones (see
    // LicenseWorker.getLicenseServerString), so only that set is offered.
    protected boolean m_pecos;

    protected JLabel m_lblError = new JLabel("");
    protected JTextField m_txtHost = new JTextField(20);
    protected JTextField m_txtPort = new JTextField(8);
    protected JTextField m_txtHost2 = new JTextField(20);
    protected JTextField m_txtPort2 = new JTextField(8);
    protected JTextField m_txtHost3 = new JTextField(20);
    protected JTextField m_txtPort3 = new JTextField(8);
    protected JTextField m_txtLicFile = new JTextField(30);
    protected JButton m_btnBrowse;
    protected JButton m_btnRetry;
    protected JButton m_btnExit;

    public LicenseInfoDlg(LicenseWorker worker) {
        super(Direction.Vertical, 6, null);

        try {
            m_worker = worker;
            // If currentProduct is null, this throws, the constructor's catch logs the error, and
            // the panel is left without its remaining parts.
            m_pecos = worker.currentProduct.equalsIgnoreCase("Pecos");

            createLabel("Could not check out a license for " + worker.currentProduct + " " + worker.currentVersion, JLabel.LEFT, 0);
            m_lblError.setForeground(Color.red);
            m_lblError.setText(worker.getErrorMessage());
            addComponent(m_lblError, 0);
            createGapLabel(8);

            // The grid has three rows, one per server, each with a host field and a port field.
            GridLayoutWidget servers = createGridLayoutWidget(3, "License servers (host and port)", 0);
            servers.addSimple(0, new JLabel("Server 1:  "), m_txtHost, new JLabel("  Port:  "), m_txtPort);
            servers.addSimple(1, new JLabel("Server 2:  "), m_txtHost2, new JLabel("  Port:  "), m_txtPort2);
            servers.addSimple(2, new JLabel("Server 3:  "), m_txtHost3, new JLabel("  Port:  "), m_txtPort3);

            LinearLayoutWidget file = createHorizontal(3, "License file", 0);
            file.addComponent(m_txtLicFile, 10);
            m_btnBrowse = file.createButton("Browse...", this, 0);

            addStretch(10);

            LinearLayoutWidget buttons = createHorizontal(3, null, 0);
            buttons.addStretch(10);
            m_btnRetry = buttons.createButton("Retry", this, 0);
            m_btnExit = buttons.createButton("Exit", this, 0);

            // The fields are filled last, once all of them exist.
            loadFields();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * True once a retry from this panel has checked out the license.
     */
    public boolean getLicenseOK() {
        return m_licenseOK;
    }

    /**
     * Fills the fields from the worker's current settings.
     */
    protected void loadFields() {
        // Only the server set of the current product is loaded, so the other set is neither shown
        // nor changed by storeFields.
        if (m_pecos) {
            m_txtHost.setText(m_worker.getPecosHost());
            m_txtPort.setText(m_worker.getPecosPort());
            m_txtHost2.setText(m_worker.getPecosHost2());
            m_txtPort2.setText(m_worker.getPecosPort2());
            m_txtHost3.setText(m_worker.getPecosHost3());
            m_txtPort3.setText(m_worker.getPecosPort3());
        } else {
            m_txtHost.setText(m_worker.getHost());
            m_txtPort.setText(m_worker.getPort());
            m_txtHost2.setText(m_worker.getHost2());
            m_txtPort2.setText(m_worker.getPort2());
            m_txtHost3.setText(m_worker.getHost3());
            m_txtPort3.setText(m_worker.getPort3());
        }
        m_txtLicFile.setText(m_worker.getLicFilePath());
    }

    /**
     * Hands the fields to the worker and saves them in the user's preferences.
     */
    protected void storeFields() {
        // The text is trimmed before it reaches the worker. Because this runs before every retry,
        // the retry uses exactly what the fields show.
        if (m_pecos) {
            m_worker.setPecosHost(m_txtHost.getText().trim());
            m_worker.setPecosPort(m_txtPort.getText().trim());
            m_worker.setPecosHost2(m_txtHost2.getText().trim());
            m_worker.setPecosPort2(m_txtPort2.getText().trim());
            m_worker.setPecosHost3(m_txtHost3.getText().trim());
            m_worker.setPecosPort3(m_txtPort3.getText().trim());
        } else {
            m_worker.setHost(m_txtHost.getText().trim());
            m_worker.setPort(m_txtPort.getText().trim());
            m_worker.setHost2(m_txtHost2.getText().trim());
            m_worker.setPort2(m_txtPort2.getText().trim());
            m_worker.setHost3(m_txtHost3.getText().trim());
            m_worker.setPort3(m_txtPort3.getText().trim());
        }
        m_worker.setLicFilePath(m_txtLicFile.getText().trim());
        // The settings are saved before the license check runs, so edited values persist even if
        // the retry fails.
        m_worker.saveToPrefs();
    }

    /**
     * Closes the dialog that holds this panel.
     */
    protected void closeWindow() {
        // getWindowAncestor returns null when the panel is not inside a window, and then nothing
        // is closed.
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window != null) {
            window.dispose();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_btnBrowse) {
                String fileName = Tools_Chooser.getFileName();
                // Null means the chooser was cancelled; the field keeps its text.
                if (fileName != null) {
                    m_txtLicFile.setText(fileName);
                }
            }
            if (e.getSource() == m_btnRetry) {
                storeFields();
                // The flag always reflects the latest retry. A failed retry keeps the dialog open
                // and shows the worker's new error message.
                m_licenseOK = m_worker.checkLicense();
                if (m_licenseOK) {
                    closeWindow();
                } else {
                    m_lblError.setText(m_worker.getErrorMessage());
                }
            }
            if (e.getSource() == m_btnExit) {
                // Exit always leaves getLicenseOK false, whatever the earlier retries returned.
                m_licenseOK = false;
                closeWindow();
            }
        } catch (Exception ex) {
            // Errors from the buttons are only logged. Unless the window was already closed, the
            // dialog stays open.
            ExceptionMonitor.add(ex);
        }
    }
}
