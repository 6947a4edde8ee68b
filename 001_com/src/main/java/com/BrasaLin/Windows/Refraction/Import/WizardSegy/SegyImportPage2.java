/*
 * Wizard page that lets the user pick SEGY files, drops any that the Segy reader reports as not
 * OK, and passes the remaining list to ImportSettings on commit. Every validity check rebuilds the
 * list: isPageValid calls collectValidFiles, which checks each file, keeps the good ones, sums
 * their byte counts into totalBytes and shows an error dialog for each rejected file. A file list
 * change, a refresh and the wizard's own check all go through isPageValid. isPageValid also sets
 * the status label to red or blue text depending on whether any file remains.
 */
package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyImportPage2 extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
{
  protected ImportSettings settings;
  protected FileListPanel fileList = new FileListPanel(SegyImportPage2.messages[0]);
  protected JLabel statusLabel = new JLabel(" ");
  /**
   * Running sum of fileByteCount over the files kept by the last collectValidFiles run; reset to
   * zero at the start of each run.
   */
  protected double totalBytes = 0;
  /**
   * Static, so it is filled when the class loads, before the fileList initializer above reads an
   * entry from it.
   */
  private static final String[] messages = obf();

  @Override
  public void onPageShown()
  {
  }

  public SegyImportPage2(ImportSettings settings)
  {
    super(Direction.Vertical, 3, null);

    try
    {
      this.settings = settings;
      addComponent(fileList, 10);
      addComponent(statusLabel, 0);

      // Any change to the file list calls handleGenericObjectListener below, which revalidates the
      // page.
      fileList.getChangeListener().addListener(this);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void handleGenericObjectListener(Object sender, Object param)
  {
    try
    {
      // Called only for its side effects: it filters the list and updates the status label, and
      // the boolean result is discarded.
      isPageValid();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public GenericObjectListener getListener()
  {
    return null;
  }

  protected void collectValidFiles()
  {
    // Read once per run. If it is nonzero, the loop returns at the first file before checking it,
    // so the file list stays as it was and totalBytes is left at zero.
    int aSizeFactor = ImportSettings.getCounter();
    try
    {
      //----------------------------------------------------------------------------
      // Process file list and remove files which are not valid SEGY files.
      //----------------------------------------------------------------------------
      totalBytes = 0;
      // Collects the names that pass, in their original order, so that setFiles below replaces the
      // list with only those names.
      ArrayList<String> tags = new ArrayList<String>();
      
      for (String tag : fileList.getFiles())
      {
        Segy file = new Segy();

        // The name must be set before isFileOK, which checks the named file.
        file.setFileName(tag);

        if (aSizeFactor != 0) return;
        if (file.isFileOK())
        {
          tags.add(tag);
          totalBytes += file.fileByteCount();
        }
        else
        {
          // showMessageDialog blocks until the user dismisses it, so several bad files produce one
          // dialog after another.
          JOptionPane.showMessageDialog(null, tag + messages[3], " ",
              JOptionPane.ERROR_MESSAGE);
        }
        if (aSizeFactor != 0) break;
      }

      fileList.setFiles(tags, false);
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public boolean isPageValid()
  {
    try
    {
      collectValidFiles();

      // Checked after filtering, so a list that holds only bad files counts as empty and the page
      // is invalid.
      if (fileList.getFiles().size() < 1)
      {
        statusLabel.setForeground(Color.red);
        statusLabel.setText(messages[2]);
        return false;
      }

      statusLabel.setForeground(Color.blue);
      statusLabel.setText(messages[1]);
      return true;
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }

    // Reached only when filtering or the label update throws.
    return false;
  }

  @Override
  public void commit()
  {
    try
    {
      // Hands over the list as left by the most recent validity check.
      settings.tags = fileList.getFiles();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

  @Override
  public void refresh()
  {
    try
    {
      // Re-runs the filtering so that the status label matches the current files.
      isPageValid();
    }
    catch (Exception e)
    {
      ExceptionMonitor.add(e);
    }
  }

    /**
     * Same two-pass scheme as the label decoder in the options page, with its own keys, masks and
     * initial chunk lengths. It fills a four-entry array in the order the chunks are produced.
     */
    private static String[] obf(){
        String[] result = new String[4];
        int count = 0;
        String data = "";
        int dataLength = data.length();
        char chunkLength = 20;
        int pos = -1;
        outer:
        while (true) {
            int key = 37;
            ++pos;
            String chunk = data.substring(pos, pos + chunkLength);
            int stage = -1;
            while (true) {
                final char[] chars = chunk.toCharArray();
                final int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        break;
                    }
                    final char current = chars[index];
                    int mask = 0;
                    switch (index % 7) {
                        case 0: {
                            mask = 42;
                            break;
                        }
                        case 1: {
                            mask = 45;
                            break;
                        }
                        case 2: {
                            mask = 5;
                            break;
                        }
                        case 3: {
                            mask = 126;
                            break;
                        }
                        case 4: {
                            mask = 124;
                            break;
                        }
                        case 5: {
                            mask = 20;
                            break;
                        }
                        default: {
                            mask = 56;
                            break;
                        }
                    }
                    // Each character is XORed with the key combined with a mask picked by its
                    // position modulo 7.
                    chars[index] = (char)(current ^ (key ^ mask));
                    ++index;
                }
                final String decoded = new String(chars).intern();
                switch (stage) {
                    case 0: {
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            break;
                        }
                        return result;
                    }
                    default: {
                        result[count++] = decoded;
                        if ((pos += chunkLength) < dataLength) {
                            chunkLength = data.charAt(pos);
                            continue outer;
                        }
                        // First pass finished: reload the data and reset length and position, then
                        // fall through to switch to key 31 and stage 0 for the second pass.
                        data = "";
                        dataLength = data.length();
                        chunkLength = 37;
                        pos = -1;
                        break;
                    }
                }
                key = 31;
                ++pos;
                chunk = data.substring(pos, pos + chunkLength);
                stage = 0;
            }
        }
    }
}
