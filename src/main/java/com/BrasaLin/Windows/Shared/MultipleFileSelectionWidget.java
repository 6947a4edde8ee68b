/*
 * Panel for building a list of file paths, using buttons to add files through a chooser, clear
 * all, or clear the selected entries. m_files is the source of truth. Every change rebuilds the
 * displayed JList model from it through reloadList, which can also broadcast to listeners held by
 * the GenericObjectListener. Added files are skipped if already present, ignoring case, and stored
 * in Unix form. When RequireSegy is set, each added file must also pass the SEG-Y check, with an
 * optional error dialog for each rejection. setFileList replaces the list from outside and lets
 * the caller choose whether to broadcast.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

public class MultipleFileSelectionWidget extends LinearLayoutWidget implements ActionListener
{
    /**
     * Broadcasts pass this widget and null, so listeners must read fileList() to learn the current
     * files.
     */
    protected GenericObjectListener m_listenerManager = new GenericObjectListener();

    protected JButton m_addFilesButton;
    protected JButton m_clearFilesButton;
    protected JButton m_clearSelectedFilesButton;

    protected JList<String> m_list = new JList<String>();
    protected ArrayList<String> m_files = new ArrayList<String>();

    /**
     * When RequireSegy is true, addFiles keeps only files that Segy.isFileOK accepts;
     * ShowSegyWarning adds a message box for each rejected file.
     */
    public boolean RequireSegy = false;
    public boolean ShowSegyWarning = false;

    public MultipleFileSelectionWidget(String label)
    {
        super(Direction.Vertical, 0, label);

        try
        {
            LinearLayoutWidget top = createLinearLayoutWidget(Direction.Horizontal, 3, null, 0);

            m_addFilesButton         = top.createButton("Add file(s)", this, 0);
            top.addStretch(10);
            m_clearFilesButton    = top.createButton("Clear all", this, 0);
            m_clearSelectedFilesButton = top.createButton("Clear selected", this, 0);

            JScrollPane scroller = new JScrollPane(m_list, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
            this.addComponent(scroller, 10);
            // The initial reload broadcasts, so listeners registered later will not see this first
            // notice of the empty list.
            reloadList(true);
        }
       catch (Exception error ) { ExceptionMonitor.add(error); }
    }
    
    
    public GenericObjectListener getListenerController() { return m_listenerManager; }

    /**
     * This returns the live list: edits made through it change m_files without calling reloadList,
     * so the display and listeners stay stale until the next reload.
     */
    public ArrayList<String> fileList() { return m_files; }
  
    
    public void setFileList( ArrayList<String> files, boolean broadcast)
    {
        try
        {
            // Entries are copied one by one, so the caller's list is not kept; a null argument
            // simply empties the list.
            m_files.clear();
            if (files != null)
               for(String s : files)
                m_files.add(s);
            
            reloadList(broadcast);
        }
       catch (Exception error ) { ExceptionMonitor.add(error); }
    }

    
    
    
    protected void reloadList(boolean broadcast)
    {
        try
        {
            // A fresh model replaces the old one each time, which drops the current selection in
            // the JList.
            DefaultListModel<String> model = new DefaultListModel<String>();
            if (m_files.size()>=1)
                for(String s : m_files)
                   model.addElement(s);

            m_list.setModel(model);
            
            if (broadcast)
               m_listenerManager.broadcast( this, null);
        }
       catch (Exception error ) { ExceptionMonitor.add(error); }
    }


    protected void addFiles()
    {
        try
        {
            // A null result adds nothing and also skips the broadcast.
            ArrayList<String> newFiles = Tools_Chooser.getFileNames( null );
            if (newFiles == null)
                return;

            for(String s : newFiles)
            {
                boolean present = false;
                // The raw chosen name is compared, ignoring case, against the stored names, which
                // are already converted. For example, stored "/data/a.sgy" blocks a new pick of
                // "/DATA/A.SGY".
                for(String name : m_files)
                    present = present || name.equalsIgnoreCase(s);

                if (!present)
                {
                    // The converted name is the one validated and stored.
                    String fixed = Tools_FileSystem.convertToUnixFileName(s);

                    boolean ok = true;
                        
                    if (ok && RequireSegy)
                    {
                        Segy segy = new Segy();
                        segy.setFileName(fixed);                                
                        ok = segy.isFileOK();
                        if (! ok)
                            if (ShowSegyWarning)
                                JOptionPane.showMessageDialog(null, fixed + " is not a valid SEG-Y file, reason = : " + segy.reasonObjectNotValid() , "Not a valid SEG-Y file",  JOptionPane.ERROR_MESSAGE );
                    }

                    if (ok)
                        m_files.add(fixed);
                }
            }
            // Broadcasts even when every chosen file was a duplicate or rejected.
            reloadList(true);
        }
       catch (Exception error ) { ExceptionMonitor.add(error); }
    }


    protected void clearSelected()
    {
       try
       {
            int[] sel = m_list.getSelectedIndices();
            if (sel == null)
                return;

            // Indices are sorted and removed from highest to lowest so earlier removals do not
            // shift later ones. Selecting 1 and 3 removes 3 and then 1; in ascending order,
            // removing 1 first would make index 3 hit the original fourth entry.
            java.util.Arrays.sort(sel);
            for(int n = sel.length-1; n >= 0; n--)
            {
                int index = sel[n];
                // The range check skips indices that the displayed model holds but m_files no
                // longer does, for example after a caller shrank fileList() directly.
                if ( (index >= 0) && ( index < m_files.size()))  
                    m_files.remove( index );
            }

            reloadList(true);
        }
       catch (Exception error ) { ExceptionMonitor.add(error); }
    }

    
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            if (e.getSource() == m_clearSelectedFilesButton)
            {
                clearSelected();
                return;
            }

            
            if (e.getSource() == m_addFilesButton)
            {
                addFiles();
                return;
            }

            // Any source other than the three buttons is ignored; only Clear all reaches the lines
            // below.
            if (e.getSource() != m_clearFilesButton)
                return;
            
            m_files.clear();
            reloadList(true);
        }
	catch (Exception error) { ExceptionMonitor.add(error); }
    }
    
}
