/*
 * Lets the user pick a file or directory path through a dialog opened by an icon button, shows the
 * path in a read-only text field, and broadcasts each chosen path through the widget's own
 * GenericObjectListener. The fuller constructor can also add two snapshot buttons; instead of
 * opening a dialog, they broadcast the class-wide snapshotPath or altSnapshotPath. actionPerformed
 * routes every button click, and directoryMode, fileChooserEnabled and defaultSuffix decide which
 * dialog opens. Tooltip text and the two starting snapshot paths come from the tooltips table
 * filled in the static initializer.
 */
package com.BrasaLin.Windows.Shared;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Tools.ButtonIcon;
import com.BrasaLin.Tools.IconLibrary;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

public class FileSelectWidget extends LinearLayoutWidget implements ActionListener {
/**
 * Builds only the path field and the open button, with no tooltip, so snapshotButton and
 * altSnapshotButton stay null.
 */
public FileSelectWidget(boolean directoryMode, int spaceSize, String title, GenericObjectListener.Listener aListener)
{
   super(Direction.Horizontal, spaceSize, title);
   try {
      // The listener is registered before any component is built, so it stays registered even when
      // building fails and the error is logged.
      if (aListener != null) { listener.addListener(aListener); }
      try {
         this.directoryMode = directoryMode;
         pathField = this.createTextField("", null, 10);
         pathField.setEditable(false);
         // The widget itself is passed as the click handler, so every click on this button arrives
         // in actionPerformed.
         openButton = IconLibrary.addButton(this, ButtonIcon.FileOpen, "", this);
      } catch(Exception ex) { throw ex; }
   } catch(Exception ex1) { ExceptionMonitor.add(ex1); }
}
public FileSelectWidget(boolean directoryMode, boolean addSnapshot, int spaceSize, String title, GenericObjectListener.Listener aListener)
{
   super(Direction.Horizontal, spaceSize, title);
   try {
      if (aListener != null) { listener.addListener(aListener); }
      try {
         this.directoryMode = directoryMode;
         pathField = this.createTextField("", null, 10);
         pathField.setEditable(false);
   
         openButton = IconLibrary.addButton(this, ButtonIcon.FileOpen, "", this);
         openButton.setToolTipText(tooltips[5]);
   
         if (addSnapshot == true) {
            snapshotButton = IconLibrary.addButton(this, ButtonIcon.Snapshot, "", this);
            snapshotButton.setToolTipText(tooltips[1]);
   
            altSnapshotButton = IconLibrary.addButton(this, ButtonIcon.Snapshot, "", this);
            altSnapshotButton.setToolTipText(tooltips[3]);
   
            // This replaces the tooltip set just above, so the open button shows a different text
            // whenever snapshot buttons are present.
            openButton.setToolTipText(tooltips[2]);
         }
      } catch(Exception ex) { throw ex; }
   } catch(Exception ex1) { ExceptionMonitor.add(ex1); }
}
public void makePathEditable() { pathField.setEditable(true); }
/**
 * Stores the path in Unix file-name form via Tools_FileSystem; a null path clears the field
 * instead of being converted.
 */
public void setPath(String path)
{
   try {
      if (path != null) {
         String tpath = Tools_FileSystem.convertToUnixFileName(path);
         pathField.setText(tpath);
      }
      else {
         pathField.setText("");
      }
   } catch(Exception ex) { ExceptionMonitor.add(ex); }
}
/**
 * Returns the field text as shown, which after makePathEditable may be whatever the user typed
 * rather than a dialog result.
 */
public String getPath()
{
   return pathField.getText();
}
public GenericObjectListener getListener()
{
   return listener;
}
@Override
public void actionPerformed(ActionEvent ev)
{
   try {

      // When the snapshot buttons were never created, their fields are null and these comparisons
      // fail, so only the open-button branch can match. A snapshot click broadcasts the shared
      // static path without changing this widget's field.
      if (ev.getSource() == snapshotButton) {
         listener.broadcast(this, snapshotPath);
      }
      else if (ev.getSource() == altSnapshotButton) {
         listener.broadcast(this, altSnapshotPath);
      }
      else if (ev.getSource() == openButton) {
         // directoryMode takes precedence. Otherwise fileChooserEnabled chooses an open-file
         // dialog when true and a save dialog when false. In each branch a null result leaves the
         // field and the listeners untouched.
         if (directoryMode == true) {
            String path = Tools_Chooser.getDirectory("");
            if (path != null) {
               setPath(path);
               listener.broadcast(this, path);
            }
         }
         else if (fileChooserEnabled == true) {
            String path = Tools_Chooser.getFileName();
            if (path != null) {
               setPath(path);
               listener.broadcast(this, path);
            }
         }
         else {
            String path = Tools_Chooser.getSaveFileName(defaultSuffix);
            if (path != null) {
               // Only the save branch passes the chosen path through Tools_Strings.confirmSuffix
               // with defaultSuffix before storing and broadcasting it.
               path = Tools_Strings.confirmSuffix(path, defaultSuffix);
               setPath(path);
               listener.broadcast(this, path);
            }
         }
      }
      
   } catch(Exception ex) { ExceptionMonitor.add(ex); }
}
protected GenericObjectListener listener = new GenericObjectListener();
protected JTextField pathField;
protected JButton openButton; 
protected JButton snapshotButton; 
protected JButton altSnapshotButton; 
protected boolean directoryMode = false;
/**
 * Public and read on every open click; setting it to false makes the open button show a save
 * dialog instead of an open-file dialog.
 */
public boolean fileChooserEnabled = true;
public String defaultSuffix = "";
/**
 * Static and public, so a change made through any instance or caller applies to every instance's
 * snapshot button; the static initializer sets the first value.
 */
public static String snapshotPath;
public static String altSnapshotPath;

private static final String[] tooltips;
static
{
    // Decodes the string table: two encoded sources, each made of length-prefixed segments
    String[] decoded = new String[6];
    int decoded_index = 0;
    String src = "";
    int src_length = src.length();
    char segment_length = 12;
    int src_index = -1;
    int xor_pad = 31;
    boolean last_source = false;
    while (true)
    {
        src_index++;
        // Cuts the current segment and XORs each character with xor_pad combined with a constant
        // chosen by position modulo 7. After the segment, the character at src_index gives the
        // next segment's length until the source runs out.
        char ch_xor[] = src.substring(src_index, src_index + segment_length).toCharArray();
        for (int ch_xor_index = 0; ch_xor_index < ch_xor.length; ch_xor_index++)
        {
            switch (ch_xor_index % 7)
            {
                case 0:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 8;
                    break;
                case 1:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 88;
                    break;
                case 2:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 17;
                    break;
                case 3:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 67;
                    break;
                case 4:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 13;
                    break;
                case 5:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 116;
                    break;
                default:
                    ch_xor[ch_xor_index] ^= xor_pad ^ 49;
                    break;
            }
        }
        decoded[decoded_index++] = new String(ch_xor).intern();
        src_index += segment_length;
        if (src_index < src_length)
        {
            segment_length = src.charAt(src_index);
            continue;
        }
        if (last_source)
            break;
        src = "";
        src_length = src.length();
        // The second source starts with its own segment length and pad, and the loop stops once
        // that source is used up.
        segment_length = 10;
        src_index = -1;
        xor_pad = 113;
        last_source = true;
    }
    tooltips = decoded;
    // These two assignments run only after the table is filled, and the two entries they take seed
    // the shared snapshot paths.
    snapshotPath = tooltips[4];
    altSnapshotPath = tooltips[0];
}
}
