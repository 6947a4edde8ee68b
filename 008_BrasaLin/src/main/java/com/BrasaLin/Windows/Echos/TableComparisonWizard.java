/*
 * Drives a wizard that gathers settings for an echo comparison, then runs two echo computations
 * against survey tables and reports their counts. A constructor stores the survey name and calls
 * initialize, which builds one EchoSettings object, the pages that edit it and the ordered page
 * list; runWizard must come after that, because it reads those pages and settings. runWizard shows
 * the wizard and finds or creates the named table slot in the EchoTableSource. It then runs the
 * shot/time computation, and runs the receiver/position computation only if the first succeeded,
 * recording the unique IDs of the echoes each one used. Exceptions go to ExceptionMonitor instead
 * of propagating.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.Echo;
import com.BrasaLin.Echos.EchoData;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoRunner;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.Wizard;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class TableComparisonWizard
{
  Wizard wizard;
  ComparisonPage shotPage;
  ComparisonPage receiverPage;
  GeneralPage parameterPage;
  OptionsPage summaryPage;
  OutputPathPage outputPage;
  /**
   * Pages in display order, handed to Wizard in runWizard.
   */
  ArrayList<Wizard.WizardPage> pages;
  /**
   * One instance is shared by every page, so edits made on any page are what runWizard reads
   * afterwards.
   */
  EchoSettings settings;
  EchoTableSource tableSource;
  String surveyName;
  /**
   * Filled once by the static initializer and read by fixed index for page titles, captions and
   * dialog text.
   */
  private static final String[] strings;
  
  // Decodes the string table in two segments with different seeds.
  static
  {
    // index advances once per decoded chunk across both segments, so the two segments together may
    // produce at most 30 entries.
    String[] decoded = new String[30];
    int index = 0;
    String encoded = "";
    int encodedLength = "".length();
    // Length of the first chunk only; each later length is read from the character just after the
    // previous chunk.
    char chunkLength = '\u0019';
    int position = -1;
    segments: while (true)
    {
      int seed = 54;
      position++;
      String chunk = encoded.substring(position, position + chunkLength);
      // -1 routes finished chunks to the first-segment branch; once the first segment ends, mode
      // becomes 0 and the second-segment branch takes over.
      int mode = -1;
      while (true)
      {
        int currentMode = mode;
        char[] chars = chunk.toCharArray();
        int charCount = chars.length;
        int pos = 0;
        while (true)
        {
          if (charCount <= pos)
          {
            String value = new String(chars).intern();
            switch (currentMode)
            {
              case 0:
                decoded[index++] = value;
                if ((position += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(position);
                  break;
                }
                strings = decoded;
                break segments;
              default:
                decoded[index++] = value;
                if ((position += chunkLength) < encodedLength)
                {
                  chunkLength = encoded.charAt(position);
                  // Restarting the outer loop resets seed to 54, so every chunk of the first
                  // segment uses the same seed.
                  continue segments;
                }
                // Loads the second source and its first chunk length; the lines after the switch
                // then set seed 98 and start reading it.
                encoded = "";
                encodedLength = "".length();
                chunkLength = '\u0015';
                position = -1;
                break;
            }
            // Chunks of the second segment never return to the outer loop, because case 0 breaks
            // only out of the switch, so seed stays 98 for all of them.
            seed = 98;
            position++;
            chunk = encoded.substring(position, position + chunkLength);
            mode = 0;
            break;
          }
          int mask;
          switch (pos % 7)
          {
            case 0:
              mask = 108;
              break;
            case 1:
              mask = 12;
              break;
            case 2:
              mask = 31;
              break;
            case 3:
              mask = 88;
              break;
            case 4:
              mask = 68;
              break;
            case 5:
              mask = 75;
              break;
            default:
              mask = 31;
              break;
          }
          // The key is seed XOR a mask picked by position modulo 7; for example seed 54 at
          // position 0 gives 54 ^ 108 = 90.
          chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
          pos++;
        }
      }
    }
  }
  
  /**
   * Variant without the name page: the given notes are used directly as the table name.
   */
  public TableComparisonWizard(String p_surveyName, String p_notes, String p_subtitle, String p_title, int p_endIndex, EchoTableSource p_tableSource)
  {
    try
    {
      surveyName = p_surveyName;
      initialize(false, p_notes, p_subtitle, p_title, p_endIndex, p_tableSource);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Variant that puts the output page first, with notes starting empty; that page receives the
   * same settings object.
   */
  public TableComparisonWizard(String p_surveyName, String p_subtitle, String p_title, int p_endIndex, EchoTableSource p_tableSource)
  {
    try
    {
      surveyName = p_surveyName;
      initialize(true, "", p_subtitle, p_title, p_endIndex, p_tableSource);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * settings must be built before the pages, because each page constructor receives it.
   */
  void initialize(boolean p_includeNameInput, String p_notes, String p_subtitle, String p_title, int p_endIndex, EchoTableSource p_tableSource)
  {
    try
    {
      tableSource = p_tableSource;
      
      settings = new EchoSettings();
      settings.notes = p_notes;
      settings.subtitle = p_subtitle;
      settings.title = p_title;
      settings.endIndex = p_endIndex;
      
      settings.primaryEcho = EchoData.getPrimary();
      settings.secondaryEcho = EchoData.getSecondary();
      
      parameterPage = new GeneralPage(settings);
      summaryPage = new OptionsPage(settings);
      
      shotPage = new ComparisonPage(true, strings[24], strings[21], settings, p_tableSource, false);
      receiverPage = new ComparisonPage(true, strings[11], strings[16], settings, p_tableSource, false);
      
      String outputDefault = strings[6];
      outputPage = new OutputPathPage(strings[14], settings, p_tableSource, outputDefault);
      
      // Pages are added in a fixed order, which the wizard shows in sequence.
      pages = new ArrayList();
      if (p_includeNameInput) {
        pages.add(new Wizard.WizardPage(outputPage, strings[2], strings[12]));
      }
      pages.add(new Wizard.WizardPage(parameterPage, strings[17], strings[22]));
      pages.add(new Wizard.WizardPage(summaryPage, strings[4], strings[27]));
      pages.add(new Wizard.WizardPage(shotPage, strings[20], strings[25]));
      pages.add(new Wizard.WizardPage(receiverPage, strings[15], strings[23]));
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Returns the notes, which runWizard also uses as the key for finding or creating the table
   * slot.
   */
  public String getName()
  {
    return settings.notes;
  }
  
  /**
   * Returns true once both computations succeed; returns false when the wizard is not completed,
   * when either computation fails, or when anything else throws.
   */
  public boolean runWizard()
  {
    String key = EchoSettings.getKey();
    boolean hasKey = key != null;
    try
    {
      wizard = new Wizard(pages, strings[7], 800, 700);
      wizard.display();
      if (!wizard.completed) {
        return false;
      }
      EchoResult timeSolution = null;
      EchoResult positionSolution = null;
      
      EchoData shotData = shotPage.getEchoData();
      EchoData receiverData = receiverPage.getEchoData();
      
      boolean hadTimeWarning = false;
      boolean hadPositionWarning = false;
      
      Exception timeException = null;
      Exception positionException = null;
      
      Table_Abstract shotTable = tableSource.getShotTable();
      Table_Abstract recTable = tableSource.getRecTable();
      
      // A negative index means no table slot has this name yet, so one is added and its index is
      // used.
      int idx = tableSource.findTableIndex(settings.notes);
      if (idx < 0) {
        idx = tableSource.addTable(settings.notes);
      }
      Table_Abstract timeTable = tableSource.getTimeTable(idx);
      Table_Abstract posTable = tableSource.getPositionTable(idx);
      
      // Formatted once and passed to both computations.
      String numShots = EchosLibrary.format(settings.endIndex, settings.survey);
      try
      {
        // A failure anywhere in this block sets hadTimeWarning, which skips the receiver
        // computation and produces the time error dialog.
        timeSolution = EchoRunner.run(shotTable, timeTable, shotData, settings.subtitle, numShots, settings.title);
        
        List<Echo> usedEchoes = shotData.getEchoes();
        List<String> usedEchoUniqueIDs = new ArrayList();
        // Without a key only the first echo is collected and nothing is recorded.
        recordShotEchoes:
        {
          for (Echo eco : usedEchoes) {
            try
            {
              String uid = eco.getUniqueId();
              usedEchoUniqueIDs.add(uid);
              if (!hasKey) {
                break recordShotEchoes;
              }
            }
            catch (Exception ex)
            {
              throw wrapException(ex);
            }
          }
          tableSource.setUsedEchoes(timeTable, settings.notes, usedEchoUniqueIDs);
        }
      }
      catch (Exception e)
      {
        hadTimeWarning = true;
        timeException = e;
        ExceptionMonitor.add(e);
      }
      try
      {
        // The receiver computation runs only after the time computation succeeded, so at most one
        // error dialog is shown.
        if (!hadTimeWarning)
        {
          positionSolution = EchoRunner.run(recTable, posTable, receiverData, settings.subtitle, numShots, settings.title);
          
          List<Echo> usedEchoes = receiverData.getEchoes();
          List<String> usedEchoUniqueIDs = new ArrayList();
          recordReceiverEchoes:
          {
            for (Echo eco : usedEchoes) {
              try
              {
                String uid = eco.getUniqueId();
                usedEchoUniqueIDs.add(uid);
                if (!hasKey) {
                  break recordReceiverEchoes;
                }
              }
              catch (Exception ex)
              {
                throw wrapException(ex);
              }
            }
            tableSource.setUsedEchoes(posTable, settings.notes, usedEchoUniqueIDs);
          }
        }
      }
      catch (Exception e)
      {
        hadPositionWarning = true;
        positionException = e;
        ExceptionMonitor.add(e);
      }
      try
      {
        // Both solutions are non-null here, because both runs completed without throwing.
        if ((!hadTimeWarning) && (!hadPositionWarning))
        {
          StringBuilder message = new StringBuilder();
          message.append(strings[1]);
          message.append(strings[28] + Integer.toString(timeSolution.count) + "\n");
          message.append(strings[13] + surveyName + strings[3] + Integer.toString(timeSolution.used) + "\n");
          message.append(strings[5] + Integer.toString(timeSolution.total) + "\n");
          message.append(strings[18] + Integer.toString(timeSolution.unused) + "\n");
          
          message.append(strings[9] + Integer.toString(positionSolution.count) + "\n");
          message.append(strings[29] + surveyName + strings[8] + Integer.toString(positionSolution.used) + "\n");
          message.append(strings[0] + Integer.toString(positionSolution.total) + "\n");
          message.append(strings[19] + Integer.toString(positionSolution.unused) + "\n");
          
          JOptionPane.showMessageDialog(null, message.toString());
          // Without a key the method still reaches the final return true, since neither warning
          // flag is set.
          if (hasKey) {
            return true;
          }
        }
      }
      catch (Exception ex)
      {
        // The rethrown exception is caught by the outer handler, which records it and returns
        // false.
        throw wrapException(ex);
      }
      // The time failure takes priority; the position check below can only apply when the time run
      // succeeded.
      if (hadTimeWarning)
      {
        StringBuilder message = new StringBuilder();
        message.append(strings[26]);
        // The dialog shows the caught exception's own message after the fixed prefix.
        message.append(timeException.getMessage());
        JOptionPane.showMessageDialog(null, message.toString());
        return false;
      }
      if (hadPositionWarning)
      {
        StringBuilder message = new StringBuilder();
        message.append(strings[10]);
        message.append(positionException.getMessage());
        JOptionPane.showMessageDialog(null, message.toString());
        return false;
      }
      return true;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
    return false;
  }
  
  /**
   * Returns its argument unchanged, so each throw site rethrows the original exception.
   */
  private static Exception wrapException(Exception paramException)
  {
    return paramException;
  }
}
