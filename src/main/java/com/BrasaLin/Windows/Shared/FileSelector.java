/*
 * Places a label, text field and "Select..." button in one row of a caller's grid and tracks the
 * file name typed or chosen there. Each change to the field's text re-colours the field pink when
 * a valid name is required and no such file exists. It then broadcasts to the registered listener
 * with this selector as sender and null data.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FileSelector implements DocumentListener, ActionListener {
    protected GenericObjectListener m_listenerManager;

    public JTextField m_txt;
    public JLabel m_lbl;
    public JButton m_btn;
    public boolean RequireValidFileName;

    protected Color m_badColor;

    public FileSelector(GridLayoutWidget grid, int row, String label, GenericObjectListener.Listener listener) {
        m_txt = new JTextField();
        m_lbl = new JLabel();
        m_btn = new JButton("Select...");
        // When false, checkName leaves the field white; a change to this flag only shows at the
        // next text edit, since the check runs from the document events.
        RequireValidFileName = true;
        m_listenerManager = new GenericObjectListener();
        // Pale red background for a name that does not point to an existing file.
        m_badColor = new Color(255, 200, 200);
        try {
            m_lbl.setText(label);
            grid.addSimple(row, m_lbl, m_txt, m_btn, 0, 10, 0);
            m_txt.getDocument().addDocumentListener(this);
            m_btn.addActionListener(this);
            m_listenerManager.addListener(listener);
            // Runs once so the field's colour matches its starting text before any edit.
            checkName();
        } catch (Exception error) {ExceptionMonitor.add(error);}
    }
    public GenericObjectListener getListenerController() { return m_listenerManager; }
    public boolean fileExists() {
        // An exception from the file-system check is reported to the exception monitor and counts
        // as a missing file.
        try { return Tools_FileSystem.exists_file(m_txt.getText()); }
        catch (Exception error) { ExceptionMonitor.add(error); }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_btn) {
                String s = Tools_Chooser.getFileName();
                // setText fires the document events below, so a chosen file is checked and
                // broadcast like a typed one; a cancelled chooser (null) leaves the field
                // unchanged.
                if (s != null) m_txt.setText(s);
            }
        } catch (Exception error) {ExceptionMonitor.add(error);}
    }


    protected void checkName() {
        try {
            if (RequireValidFileName == false) m_txt.setBackground(Color.white);
            else if (!fileExists()) m_txt.setBackground(m_badColor);
            else m_txt.setBackground(Color.white);
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        try {
            // All three document callbacks do the same work, so inserts, removals and attribute
            // changes all re-check and notify.
            checkName();
            m_listenerManager.broadcast(this, null);
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        try {
            checkName();
            m_listenerManager.broadcast(this, null);
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        try {
            checkName();
            m_listenerManager.broadcast(this, null);
        } catch (Exception error) { ExceptionMonitor.add(error); }
    }

}
