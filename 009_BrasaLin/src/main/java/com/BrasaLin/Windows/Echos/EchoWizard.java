/*
 * Runs a multi-page Swing wizard that gathers settings for two echo analyses, one on a shot table
 * and one on a rec table, then reports counts or errors in message dialogs. The constructors fill
 * one EchoSettings object and hand that same instance to every page, so values edited on one page
 * are what run later reads. Call run only after construction: it shows the dialog, reads each
 * EchoPanel's parameters once the dialog closes, and analyses shot first, then rec only if shot
 * succeeded. All visible text comes by index from a static table built when the class loads.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoAnalyzer;
import com.BrasaLin.Echos.EchoParams;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoWizard {
  WizardDialog wizard;
  EchoPanel shotPage;
  EchoPanel recPage;
  InfoPage infoPage;
  DataPanel summaryPage;
  ModePanel optionsPage;
  ArrayList<WizardDialog.WizardPage> pages;
  EchoSettings settings;
  TableProvider tableProvider;
  String label;
  
  /**
   * Builds the wizard without the options page and keeps extraText, which run later uses to find
   * the target tables; any construction error is recorded by ExceptionMonitor and not rethrown, so
   * the object can be left partly set up.
   */
  public EchoWizard(String label, String extraText, String secondaryText, String primaryText, int secondaryIndex, TableProvider tableProvider) {
    try {
      this.label = label;
      setup(false, extraText, secondaryText, primaryText, secondaryIndex, tableProvider);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Builds the wizard with the options page first and passes an empty extraText; errors are
   * recorded and swallowed as in the other constructor.
   */
  public EchoWizard(String label, String secondaryText, String primaryText, int secondaryIndex, TableProvider tableProvider)
  {
    try
    {
      this.label = label;
      setup(true, "", secondaryText, primaryText, secondaryIndex, tableProvider);
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Fills the shared settings, builds every page and the ordered page list; withOptions only
   * decides whether the ModePanel page goes first in that list.
   */
  void setup(boolean withOptions, String extraText, String secondaryText, String primaryText, int secondaryIndex, TableProvider tableProvider)
  {
    try
    {
      this.tableProvider = tableProvider;
      
      // setup never sets survey; run stops with an error if it is still null after the dialog is
      // accepted.
      this.settings = new EchoSettings();
      this.settings.extraText = extraText;
      this.settings.secondaryText = secondaryText;
      this.settings.primaryText = primaryText;
      this.settings.secondaryIndex = secondaryIndex;
      this.settings.firstQuestion = EchoParams.getFirstQuestion();
      this.settings.secondQuestion = EchoParams.getSecondQuestion();
      
      this.infoPage = new InfoPage(this.settings);
      this.summaryPage = new DataPanel(this.settings);
      
      // Both analysis pages are the same EchoPanel type and differ only in their text and in which
      // getParams result run passes to which table.
      this.shotPage = new EchoPanel(false, strings[11], strings[13], this.settings, tableProvider, false);
      this.recPage = new EchoPanel(false, strings[15], strings[26], this.settings, tableProvider, false);
      
      this.optionsPage = new ModePanel(this.settings, tableProvider);
      
      // Page order here is the order the wizard shows: optional options, info, summary, shot, rec.
      this.pages = new ArrayList<>();
      if (withOptions) {
        this.pages.add(new WizardDialog.WizardPage(this.optionsPage, strings[14], strings[7]));
      }
      this.pages.add(new WizardDialog.WizardPage(this.infoPage, strings[0], strings[10]));
      this.pages.add(new WizardDialog.WizardPage(this.summaryPage, strings[17], strings[1]));
      this.pages.add(new WizardDialog.WizardPage(this.shotPage, strings[20], strings[23]));
      this.pages.add(new WizardDialog.WizardPage(this.recPage, strings[6], strings[24]));
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
    }
  }
  
  /**
   * Returns true on every accepted path that reaches a result or error dialog, and false when the
   * dialog is cancelled or an exception escapes, such as the missing-survey error thrown below.
   */
  public boolean run()
  {
    String[] settingStrings = EchoSettings.getStrings();
    try
    {
      this.wizard = new WizardDialog(this.pages, strings[18], 800, 700);
      this.wizard.show();
      
      if (this.wizard.accepted)
      {
        EchoResult shotResult = null;
        EchoResult recResult = null;
        // Parameters are read only after show returns, so they reflect the final state of each
        // page.
        EchoParams shotParams = this.shotPage.getParams();
        EchoParams recParams = this.recPage.getParams();
        boolean shotFailed = false;
        boolean recFailed = false;
        Exception shotError = null;
        Exception recError = null;
        Table_Abstract shotTable = this.tableProvider.getShotTable();
        Table_Abstract recTable = this.tableProvider.getRecTable();
        
        // One index picks both targets: getTable gives the shot target and getPairedTable gives
        // the rec target for the same index.
        int tableIndex = this.tableProvider.findTableIndex(this.settings.extraText);
        Table_Abstract shotTargetTable = this.tableProvider.getTable(tableIndex);
        Table_Abstract recTargetTable = this.tableProvider.getPairedTable(tableIndex);
        try
        {
          // A null survey throws here, which skips both analyses and ends in the outer catch with
          // false.
          if (this.settings.survey == null)
          {
            throw new Exception(strings[3]);
          }
        }
        catch (Exception ex)
        {
          throw ex;
        }
        // The same line text and settings texts feed both analyses, so the two runs differ only in
        // tables and parameters.
        String lineText = EchosLibrary.findLineText(this.settings.secondaryIndex, this.settings.survey);
        
        try
        {
          shotResult = EchoAnalyzer.analyze(shotTable, shotTargetTable, shotParams, this.settings.secondaryText, lineText, this.settings.primaryText);
        }
        catch (Exception ex)
        {
          shotFailed = true;
          shotError = ex;
          ExceptionMonitor.add(ex);
        }
        try
        {
          // Rec is analysed only after shot succeeds; when shot fails, recFailed stays false and
          // recResult stays null.
          if (!shotFailed) {
            recResult = EchoAnalyzer.analyze(recTable, recTargetTable, recParams, this.settings.secondaryText, lineText, this.settings.primaryText);
          }
        }
        catch (Exception ex)
        {
          recFailed = true;
          recError = ex;
          ExceptionMonitor.add(ex);
        }
        try
        {
          // The summary shows four counts per analysis: total, per label, matched and updated,
          // with this.label inserted into the label lines.
          if ((!shotFailed) && (!recFailed))
          {
            StringBuilder message = new StringBuilder();
            message.append(strings[27]);
            message.append(strings[21] + Integer.toString(shotResult.totalCount) + "\n");
            message.append(strings[5] + this.label + strings[16] + Integer.toString(shotResult.labelCount) + "\n");
            message.append(strings[2] + Integer.toString(shotResult.matchedCount) + "\n");
            message.append(strings[28] + Integer.toString(shotResult.updatedCount) + "\n");
            message.append(strings[25] + Integer.toString(recResult.totalCount) + "\n");
            message.append(strings[8] + this.label + strings[9] + Integer.toString(recResult.labelCount) + "\n");
            message.append(strings[12] + Integer.toString(recResult.matchedCount) + "\n");
            message.append(strings[4] + Integer.toString(recResult.updatedCount) + "\n");
            JOptionPane.showMessageDialog(null, message.toString());
            if (settingStrings != null) {
              return true;
            }
          }
        }
        catch (Exception ex)
        {
          throw ex;
        }
        try
        {
          // A shot failure shows only the shot error's message, since rec never ran.
          if (shotFailed)
          {
            StringBuilder message = new StringBuilder();
            message.append(strings[22]);
            message.append(shotError.getMessage());
            JOptionPane.showMessageDialog(null, message.toString());
            if (settingStrings != null) {
              return true;
            }
          }
        }
        catch (Exception ex)
        {
          throw ex;
        }
        // Reached without a rec failure, for example after the shot error dialog, and returns true
        // without another dialog.
        if (!recFailed) {
          return true;
        }
        // Only a rec failure after a successful shot reaches here; its message is shown, and the
        // call still returns true.
        StringBuilder message = new StringBuilder();
        message.append(strings[19]);
        message.append(recError.getMessage());
        JOptionPane.showMessageDialog(null, message.toString());
        return true;
      }
      return false;
    }
    catch (Exception ex)
    {
      ExceptionMonitor.add(ex);
      return false;
    }
  }
  
  /**
   * Fixed table of 29 entries filled once in the static block below; entries are looked up only by
   * index, so changing the order or count breaks every caller.
   */
  private static final String[] strings;

  // Decodes the obfuscated string table.
  static {
    // Each part is preceded by a char that gives its length; parts are stored in the order they
    // are read, and count tracks the next free slot.
    String[] decoded = new String[29];
    int count = 0;
    String data = "";
    int dataLength = "".length();
    char partLength = '\f';
    int pos = -1;
    decode:
    while (true) {
      int key = 123;
      pos++;
      String part = data.substring(pos, pos + partLength);
      int stage = -1;
      while (true) {
        char[] chars = part.toCharArray();
        for (int n = 0; n < chars.length; n++) {
          int mask;
          // The per-character mask cycles through seven values by position, combined with the
          // current key by XOR.
          switch (n % 7) {
            case 0:
              mask = 87;
              break;
            case 1:
              mask = 9;
              break;
            case 2:
              mask = 85;
              break;
            case 3:
              mask = 47;
              break;
            case 4:
              mask = 82;
              break;
            case 5:
              mask = 49;
              break;
            default:
              mask = 64;
              break;
          }
          chars[n] = (char) (chars[n] ^ (key ^ mask));
        }
        String value = new String(chars).intern();
        // The first pass ends its input by switching to a second input with key 111 and a new
        // starting length; the second pass (stage 0) ends the loop when its input runs out.
        switch (stage) {
          case 0:
            decoded[count++] = value;
            if ((pos += partLength) < dataLength) {
              partLength = data.charAt(pos);
              break;
            }
            break decode;
          default:
            decoded[count++] = value;
            if ((pos += partLength) < dataLength) {
              partLength = data.charAt(pos);
              continue decode;
            }
            data = "";
            dataLength = "".length();
            partLength = '\u0018';
            pos = -1;
            break;
        }
        key = 111;
        pos++;
        part = data.substring(pos, pos + partLength);
        stage = 0;
      }
    }
    // Assigned once, after all parts are read, so the field is never seen half-filled.
    strings = decoded;
  }

}
