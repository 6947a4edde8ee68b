/*
 * Runs a multi-page wizard that gathers settings for comparing shot and receiver tables against
 * base tables, then reports the comparison counts in message dialogs. A constructor fills one
 * shared IntArrayUtil params object, and every page is built with that object, so values edited on
 * the pages are what run later reads. run must follow construction: it shows the dialog and, only
 * if it was accepted, fetches the tables, compares shot then receiver, and shows a summary or
 * error text. Titles and messages come from the static texts array, which is filled when the class
 * loads.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.ComparisonResult;
import com.BrasaLin.Echos.EchoSource;
import com.BrasaLin.Echos.EchosSurveyGateway;
import com.BrasaLin.Echos.TableAnalyzer;
import com.BrasaLin.Windows.Wizard.WizardDialog;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ShotRecordWizard
{
    WizardDialog wizard;
    ResultPage shotPage;
    ResultPage recPage;
    SettingsPage settingsPage;
    ConfigPage configPage;
    PreviewPage previewPage;
    ArrayList<WizardDialog.WizardPage> pages;

    IntArrayUtil params;
    TableSource tables;
    String label;

    /**
     * Passes its function, location and magRange arguments into initialize's line, function and
     * location slots, and builds no preview page; a failure is logged to ExceptionMonitor, not
     * thrown.
     */
    public ShotRecordWizard(String label, String function, String location, String magRange, int magFilter, TableSource tableSource)
    {
        try
        {
            this.label = label;
            initialize(false, function, location, magRange, magFilter, tableSource);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public ShotRecordWizard(String label, String function, String location, int magFilter, TableSource tableSource)
    {
        try
        {
            this.label = label;
            initialize(true, "", function, location, magFilter, tableSource);
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Fills params before building the pages, because each page is given that same object; the
     * shot and receiver sources start from their defaults.
     */
    void initialize(boolean isPage, String line, String function, String location, int magFilter, TableSource tableSource)
    {
        try
        {
            tables = tableSource;

            params = new IntArrayUtil();
            params.line = line;
            params.function = function;
            params.location = location;
            params.magFilter = magFilter;
            params.shotSource = EchoSource.createShotDefault();
            params.recSource = EchoSource.createRecDefault();

            settingsPage = new SettingsPage(params);
            configPage = new ConfigPage(params);
            shotPage = new ResultPage(false, texts[25], texts[5], params, tableSource, true);
            recPage = new ResultPage(false, texts[6], texts[2], params, tableSource, true);
            previewPage = new PreviewPage(params, tableSource);

            pages = new ArrayList<>();
            // Only the second constructor passes true, so only that variant starts on the preview
            // page; the remaining pages keep the same order either way.
            if (isPage)
                pages.add(new WizardDialog.WizardPage(previewPage, texts[4], texts[15]));
            pages.add(new WizardDialog.WizardPage(settingsPage, texts[19], texts[14]));
            pages.add(new WizardDialog.WizardPage(configPage, texts[17], texts[11]));
            pages.add(new WizardDialog.WizardPage(shotPage, texts[1], texts[28]));
            pages.add(new WizardDialog.WizardPage(recPage, texts[7], texts[26]));
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Returns true when the dialog was accepted, even if a comparison failed and only an error
     * dialog appeared. Returns false when the dialog was cancelled or when a step outside the two
     * compare calls throws.
     */
    public boolean run()
    {
        try
        {
            wizard = new WizardDialog(pages, texts[8], 800, 700);
            wizard.display();

            if (wizard.accepted)
            {
                ComparisonResult shotResult = null;
                ComparisonResult recResult = null;
                EchoSource shotSource = shotPage.getSource();
                EchoSource recSource = recPage.getSource();
                boolean shotError = false;
                boolean recError = false;
                Exception shotException = null;
                Exception recException = null;

                Table_Abstract shot = tables.getShotTable();
                Table_Abstract rec = tables.getRecTable();
                // The index of params.line in the table source chooses which base tables are
                // compared against.
                int charCount = tables.indexOf(params.line);
                Table_Abstract shotBase = tables.getShotBaseTable(charCount);
                Table_Abstract recBase = tables.getRecBaseTable(charCount);

                // A null selection throws here; the outer catch logs it, and run returns false
                // without showing any dialog.
                if (params.selection == null)
                    throw new Exception(texts[22]);
                String lineValue = EchosSurveyGateway.findLineValue(params.magFilter, params.selection);

                try { shotResult = TableAnalyzer.compare(shot, shotBase, shotSource, params.function, lineValue, params.location); }
                catch (Exception ex)
                {
                    shotError = true;
                    shotException = ex;
                    ExceptionMonitor.add(ex);
                }

                // The receiver comparison is skipped after a shot failure, so recError stays false
                // and only the shot error dialog appears.
                try { if (!shotError) recResult = TableAnalyzer.compare(rec, recBase, recSource, params.function, lineValue, params.location); }
                catch (Exception ex)
                {
                    recError = true;
                    recException = ex;
                    ExceptionMonitor.add(ex);
                }

                // The summary reads fields of both results, so it is built only when neither
                // comparison failed.
                if (!shotError && !recError)
                {
                    StringBuilder msg = new StringBuilder();
                    msg.append(texts[21]);
                    msg.append(texts[9] + Integer.toString(shotResult.totalCount) + "\n");
                    msg.append(texts[10] + label + texts[18] + Integer.toString(shotResult.matchedCount) + "\n");
                    msg.append(texts[16] + Integer.toString(shotResult.addedCount) + "\n");
                    msg.append(texts[20] + Integer.toString(shotResult.removedCount) + "\n");
                    msg.append(texts[3] + Integer.toString(recResult.totalCount) + "\n");
                    msg.append(texts[12] + label + texts[24] + Integer.toString(recResult.matchedCount) + "\n");
                    msg.append(texts[23] + Integer.toString(recResult.addedCount) + "\n");
                    msg.append(texts[0] + Integer.toString(recResult.removedCount) + "\n");
                    JOptionPane.showMessageDialog(null, msg.toString());
                }

                if (shotError)
                {
                    StringBuilder msg = new StringBuilder();
                    msg.append(texts[27]);
                    msg.append(shotException.getMessage());
                    JOptionPane.showMessageDialog(null, msg.toString());
                }

                if (recError)
                {
                    StringBuilder msg = new StringBuilder();
                    msg.append(texts[13]);
                    msg.append(recException.getMessage());
                    JOptionPane.showMessageDialog(null, msg.toString());
                }
                return true;
            }
            return false;
        }
        catch (Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
        return false;
    }

    private static final String[] texts;
    // Decodes the string table used for page titles and messages.
    static {
        // Has room for 29 entries; count moves forward by one for each segment that is decoded.
        String[] decrypted = new String[29];
        int count = 0;

        String data = "";
        int dataLength = data.length();

        // The first segment of each block has a fixed length: 24 here, and the char value of a
        // space for the second block. Each later segment's length is read from the char just
        // before it.
        char segmentLength = 24;
        char[] chars;

        // mode -1 marks the first block, where key is reset to 65 before each segment; once the
        // second block starts, mode is 0 and key stays 27.
        int key = 65, mode = -1, pos = -1;

        pos++;
        String segment = data.substring(pos, pos + segmentLength);

        while (true) {
            chars = segment.toCharArray();

            for (int i = 0, len = chars.length; len > i; i++) {
                // The mask cycles with the char index modulo 7; for example, index 9 gives 9 % 7 =
                // 2, so that char is XORed with key ^ 18.
                chars[i] ^= key ^ (i % 7 == 0 ? 17 : (i % 7 == 1 ? 70 : (i % 7 == 2 ? 18 : (i % 7 == 3 ? 122 : (i % 7 == 4 ? 40 : (i % 7 == 5 ? 118 : 120))))));
            }

            String finalStr = new String(chars).intern();
            decrypted[count++] = finalStr;

            // In the second block the loop ends once pos reaches the data length; otherwise it
            // reads the next length char and falls through to load that segment.
            if (mode == 0) {
                if ((pos += segmentLength) >= dataLength)
                    break;
                segmentLength = data.charAt(pos);
            } else {
                if ((pos += segmentLength) < dataLength) {
                    segmentLength = data.charAt(pos);
                    key = 65;
                    pos++;
                    segment = data.substring(pos, pos + segmentLength);
                    continue;
                }
                // second block of encoded data
                data = "";
                dataLength = data.length();
                segmentLength = ' ';
                // Setting pos to -1 makes the shared pos++ below land on index 0, since this
                // block's first segment has no length char in front of it.
                pos = -1;
            }

            key = 27;
            pos++;
            segment = data.substring(pos, pos + segmentLength);
            mode = 0;
        }

        texts = decrypted;
    }
}
