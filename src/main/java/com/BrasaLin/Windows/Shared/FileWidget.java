/*
 * Horizontal widget with a read-only path field and a button that opens a directory, open-file or
 * save-file chooser. The chosen path is written into the field and broadcast to the registered
 * listener. The SEG-Y constructor adds two snapshot buttons that broadcast only the marker strings
 * SegyChunks or SegyChunksNE, leaving the work to the listener. Both constructors register the
 * listener only when it is non-null.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.BitmapEnum;
import com.BrasaLin.Tools.Tools_Bitmap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

public class FileWidget extends LinearLayoutWidget implements ActionListener{
    protected GenericObjectListener m_listenerManager;
    public GenericObjectListener getListenerController() { return m_listenerManager; }

    protected JTextField m_textField;
    protected JButton m_button;
    /**
     * Created only by the SEG-Y constructor; otherwise they stay null and never match an event
     * source.
     */
    protected JButton m_buttonChunk;
    protected JButton m_buttonChunkNE;

    protected boolean m_directories;
    public boolean OpenFile;
    /**
     * Passed to the save chooser and to confirmSuffix; used only when both m_directories and
     * OpenFile are false.
     */
    public String SaveSuffix;

    /**
     * Sent as broadcast data by the snapshot buttons, so listeners can tell these requests apart
     * from a chosen path.
     */
    public static String SegyChunks = "SegyChunks";
    public static String SegyChunksNE = "SegyChunksNE";


    public FileWidget(boolean directories, boolean segy, int insets, String title, GenericObjectListener.Listener listener){
        super(Direction.Horizontal, insets, title);
        m_listenerManager = new GenericObjectListener();
        m_directories = false;
        OpenFile = true;
        SaveSuffix = "";
        try {
            if (listener != null) m_listenerManager.addListener(listener);
            m_directories = directories;
            m_textField = createTextField("", null, 10);
            // The field only shows chooser results until setEditable is called.
            m_textField.setEditable(false);
            m_button = Tools_Bitmap.makeButton(this, BitmapEnum.FileOpen, "", this);
            m_button.setToolTipText("Open a file");
            if (segy) {
                m_buttonChunk = Tools_Bitmap.makeButton(this, BitmapEnum.Snapshot, "", this);
                m_buttonChunk.setToolTipText("Create a file containing the first 1,000 traces - include EBCDIC");
                m_buttonChunkNE = Tools_Bitmap.makeButton(this, BitmapEnum.Snapshot, "", this);
                m_buttonChunkNE.setToolTipText("Create a file containing the first 1,000 traces - clear EBCDIC");
                m_button.setToolTipText("Open a SEG-Y file");
            }
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public FileWidget(boolean directories, int insets, String title, GenericObjectListener.Listener listener) {
        super(Direction.Horizontal, insets, title);
        m_listenerManager = new GenericObjectListener();
        m_directories = false;
        OpenFile = true;
        SaveSuffix = "";
        try {
            if (listener != null) m_listenerManager.addListener(listener);
            m_directories = directories;
            m_textField = createTextField("", null, 10);
            m_textField.setEditable(false);
            m_button = Tools_Bitmap.makeButton(this, BitmapEnum.FileOpen, "", this);
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public void setEditable() {
        m_textField.setEditable(true);
    }

    public void setText(String s) {
        try {
            if (s != null) {
                // Paths are shown in the form convertToUnixFileName returns; null clears the
                // field.
                String fixed = Tools_FileSystem.convertToUnixFileName(s);
                m_textField.setText(fixed);
            }
            else m_textField.setText("");
        } catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
    public String getText() {
        return m_textField.getText();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == m_buttonChunk) {
                m_listenerManager.broadcast(this, SegyChunks);
                return;
            }

            if (e.getSource() == m_buttonChunkNE) {
                m_listenerManager.broadcast(this, SegyChunksNE);
                return;
            }

            if (e.getSource() == m_button) {
                // Checks run in a fixed order: directory mode wins over OpenFile, and save mode is
                // the fallback when both are false.
                if (m_directories) {
                    String path = Tools_Chooser.getDirectory("");
                    if (path != null) {
                        setText(path);
                        // Listeners receive the path as the chooser returned it, while the field
                        // shows the converted form set just above.
                        m_listenerManager.broadcast(this, path);
                    }

                    return;
                }

                if (OpenFile) {
                    String file = Tools_Chooser.getFileName();
                    if (file != null) {
                        setText(file);
                        m_listenerManager.broadcast(this, file);
                    }
                    return;
                }

                String file = Tools_Chooser.getSaveFileName(SaveSuffix);
                if (file != null) {
                    // The name returned by the save chooser goes through confirmSuffix with
                    // SaveSuffix before it is shown and broadcast; a cancelled chooser (null) does
                    // nothing.
                    file = Tools_Strings.confirmSuffix(file, SaveSuffix);
                    setText(file);
                    m_listenerManager.broadcast(this, file);
                }
            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }
}
