package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchosEnvironment;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Echos.EchosResult;
import com.BrasaLin.Echos.EchosRunner;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * The wizard that collects the shot and rec settings, runs the echos on the
 * shot and rec tables and displays the results.
 * <P>
 * The overall flow is defined here, but each individual page is its own panel,
 * defined elsewhere and used here.
 * </P>
 */
public class ShotRecWizard
{
    /**
     * The wizard object that is doing the heavy lifting of presenting the tabs.
     */
    WizardDialog wizard;

    /**
     * The page whose environment is used for the shot run.
     */
    ResultTablePanel shotPage;
    
    /**
     * The page whose environment is used for the rec run.
     */
    ResultTablePanel recPage;
    
    /**
     * Settings page built on the shared settings.
     */
    ShotSettingsPanel summaryPage;

    /**
     * Settings page built on the shared settings.
     */
    RecSettingsPanel infoPage;
    
    /**
     * Optional first page, only shown when the setup page is requested.
     */
    SummaryPanel optionsPage;
    
    /**
     * The pages to show the user.
     */
    ArrayList<WizardPage> pages;
    
    /**
     * Settings shared by all pages.
     */
    EchoSettings settings;
    
    /**
     * Source of the shot and rec tables.
     */
    TableSource tables;
    
    /**
     * shots label, included in the result summary
     */
    String label;
    
    /**
     * Create the wizard, including the setup page, and use the table source for data.
     * @param shotLabel A sub-label to apply to shots.
     * @param description The description passed to the echos runs.
     * @param title The title passed to the echos runs.
     * @param pageBase The page index stored in the settings.
     * @param source The table source for tables.
     */
    public ShotRecWizard(String shotLabel, String description, String title, int pageBase, TableSource source)
    {
        try 
        {
            label = shotLabel;
            setup(true, "", description, title, pageBase, source);
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }    
    
    /**
     * Create a stripped down version of a shot/rec wizard, without the setup page.
     * @param shotLabel The shot label to use.
     * @param line The name of the line used to look up the line tables.
     * @param description The description passed to the echos runs.
     * @param title The title passed to the echos runs.
     * @param pageIndex The page index stored in the settings.
     * @param source The table source for tables.
     */
    public ShotRecWizard(String shotLabel, String line, String description, String title, int pageIndex, TableSource source)
    {
        try 
        {
            label = shotLabel;
            setup(false, line, description, title, pageIndex, source);
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }    
    
    /**
     * Do the setup work.
     */
    void setup(boolean show_setup_page, String line, String description, String title, int pageIndex, TableSource source)
    {
        try
        {
            try 
            {
                tables = source;
                
                // set up the settings that will be shared
                settings = new EchoSettings();
                settings.note = line;
                settings.description = description;
                settings.title = title;
                settings.pageIndex = pageIndex;
                settings.previous = EchosEnvironment.getPrevious();
                settings.next = EchosEnvironment.getNext();

                // create the panels to show
                summaryPage = new ShotSettingsPanel(settings);
                infoPage = new RecSettingsPanel(settings);
                shotPage = new ResultTablePanel(false, strings[18], strings[16], settings, source, true);
                recPage = new ResultTablePanel(false, strings[20], strings[25], settings, source, true);
                optionsPage = new SummaryPanel(settings, source);
                
                // create the entire thing
                pages = new ArrayList<WizardPage>();
                if (show_setup_page)
                {
                    pages.add(new WizardPage(optionsPage, strings[6], strings[7]));
                }
            }
            catch (Exception e) 
            {
                throw e;
            }
            pages.add(new WizardPage(summaryPage, strings[1], strings[26]));
            pages.add(new WizardPage(infoPage, strings[22], strings[0]));
            pages.add(new WizardPage(shotPage, strings[11], strings[4]));
            pages.add(new WizardPage(recPage, strings[21], strings[12]));
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
        }
    }
    
    /**
     * Show the dialog, and process the shots and recs as needed.
     * If processed, show a summary or the error.
     * @return Whether the wizard was accepted; false if canceled or on error.
     */
    public boolean showWizard()
    {
        try 
        {
            wizard = new WizardDialog(pages, strings[23], 800, 700);
            wizard.display();
            if (wizard.accepted)
            {
                // run the echos
                EchosResult shot_res = null;
                EchosResult rec_res = null;
                EchosEnvironment shot_env = shotPage.getEnvironment();
                EchosEnvironment rec_env = recPage.getEnvironment();
                boolean shot_failed = false;
                boolean rec_failed = false;
                Exception shot_e = null;
                Exception rec_e = null;
                
                Table_Abstract stable = tables.getShotTable();
                Table_Abstract rtable = tables.getRecTable();
                
                int index = tables.findLineIndex(settings.note);

                Table_Abstract sline = tables.getShotLineTable(index);
                Table_Abstract rline = tables.getRecLineTable(index);

                // get line setup string
                try 
                {
                    if (settings.survey == null)
                    {
                        throw new Exception(strings[2]);
                    }
                }
                catch (Exception e) 
                {
                    throw e;
                }
                String setup = EchosLibrary.findLineText(settings.pageIndex, settings.survey);
                
                try
                {
                    shot_res = EchosRunner.run(stable, sline, shot_env, settings.description, setup, settings.title);
                }
                catch (Exception e)
                {
                    shot_failed = true;
                    shot_e = e;
                    ExceptionMonitor.add(e);
                }
                try 
                {
                    if (!shot_failed)
                    {
                        rec_res = EchosRunner.run(rtable, rline, rec_env, settings.description, setup, settings.title);
                    }
                }
                catch (Exception e)
                {
                    rec_failed = true;
                    rec_e = e;
                    ExceptionMonitor.add(e);
                }
                
                // show stats
                try 
                {
                    if (!shot_failed && !rec_failed)
                    {
                        StringBuilder string = new StringBuilder();
                        try 
                        {
                            string.append(strings[5]);
                            string.append(strings[17] + Integer.toString(shot_res.totalCount) + "\n");
                            string.append(strings[19] +  label + strings[9] + Integer.toString(shot_res.labeledCount) + "\n");
                            string.append(strings[24] + Integer.toString(shot_res.unlabeledCount) + "\n");
                            string.append(strings[10] +  Integer.toString(shot_res.remainingCount) + "\n");

                            string.append(strings[3] + Integer.toString(rec_res.totalCount) + "\n");
                            string.append(strings[13] +  label + strings[28] + Integer.toString(rec_res.labeledCount) + "\n");
                            string.append(strings[27] + Integer.toString(rec_res.unlabeledCount) + "\n");
                            string.append(strings[15] +  Integer.toString(rec_res.remainingCount) + "\n");
                            JOptionPane.showMessageDialog(null, string.toString());
                        }
                        catch (Exception e)
                        {
                            throw e;
                        }
                    }
                    else if (shot_failed)
                    {
                        StringBuilder string = new StringBuilder();
                        try 
                        {
                            string.append(strings[8]);
                            string.append(shot_e.getMessage());
                            JOptionPane.showMessageDialog(null, string.toString());
                        }
                        catch (Exception e) 
                        {
                            throw e;
                        }
                    }
                    else if (rec_failed)
                    {
                        StringBuilder string = new StringBuilder();
                        string.append(strings[14]);
                        string.append(rec_e.getMessage());
                        JOptionPane.showMessageDialog(null, string.toString());
                    }
                    
                    return true;
                }
                catch (Exception e) 
                {
                    throw e;
                }
            }
            else
            {
                return false;
            }
        }
        catch (Exception e) 
        {
            ExceptionMonitor.add(e);
            return false;
        }
    }
    
    /**
     * The encoded texts used by the pages and messages.
     */
    private static final String[] strings;
    static
    {
        // Each part holds length-prefixed segments; the first segment of a part has a fixed length.
        String key = "";
        int to = key.length();
        String[] data = new String[29];
        int col = 4;
        int mask = 64;
        int[] offsets = { 111, 37, 100, 28, 6, 41, 34 };
        boolean lastPart = false;
        int count = 0;
        int from = -1;
        while (true)
        {
            ++from;
            char[] chars = key.substring(from, from + col).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                chars[i] ^= mask ^ offsets[i % offsets.length];
            }
            data[count++] = new String(chars).intern();
            from += col;
            if (from < to)
            {
                col = key.charAt(from);
            }
            else if (!lastPart)
            {
                // switch to the second part
                key = "";
                to = key.length();
                col = 25;
                from = -1;
                mask = 7;
                lastPart = true;
            }
            else
            {
                break;
            }
        }
        strings = data;
    }
}
