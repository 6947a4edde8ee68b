package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoCalculator;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchoStats;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;

import javax.swing.JOptionPane;

public class EchoTestWizard
{
    WizardDialog wizard;

    DataPage shotRunner, recRunner;
    ConfigPage configPage;
    OptionsPage summaryPage;
    ResultPage resultPage;

    ArrayList<WizardPage> pages;

    EchoSettings settings;
    TableSource tables;
    String testName;

    private static final String[] TEXT;

    // Decodes the packed text table: two blocks of length-prefixed chunks, each XOR-masked with its own seed.
    static
    {
        String[] decoded = new String[29];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u000f';
        int position = -1;
        int seed = 61;
        boolean secondBlock = false;

        while(true)
        {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();

            for(int n = 0; n < chars.length; n++)
            {
                int mask;
                switch(n % 7)
                {
                    case 0:
                        mask = 76;
                        break;
                    case 1:
                        mask = 107;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 52;
                        break;
                    case 4:
                        mask = 79;
                        break;
                    case 5:
                        mask = 52;
                        break;
                    default:
                        mask = 116;
                        break;
                }
                chars[n] = (char)(chars[n] ^ (seed ^ mask));
            }

            decoded[count++] = new String(chars).intern();

            if((position += chunkLength) < packedLength)
            {
                chunkLength = packed.charAt(position);
                continue;
            }

            if(secondBlock)
                break;

            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0018';
            position = -1;
            seed = 106;
            secondBlock = true;
        }

        TEXT = decoded;
    }

    public EchoTestWizard(String _testName, String _note, String _description, String _title, int _columnIndex, TableSource _excelSheet)
    {
        try
        {
            testName = _testName;
            init(false, _note, _description, _title, _columnIndex, _excelSheet);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public EchoTestWizard(String _testName, String _description, String _title, int _columnIndex, TableSource _excelSheet)
    {
        try
        {
            testName = _testName;
            init(true, "", _description, _title, _columnIndex, _excelSheet);
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    void init(boolean I_HATE_RECEIVERS, String _note, String _description, String _title, int _columnIndex, TableSource _excelSheet)
    {
        try
        {
            tables = _excelSheet;

            settings = new EchoSettings();

            settings.note = _note;
            settings.description = _description;
            settings.title = _title;
            settings.columnIndex = _columnIndex;
            settings.primarySheet = (EchoStats.getPrimary());
            settings.secondarySheet = (EchoStats.getSecondary());

            configPage = new ConfigPage(settings);
            summaryPage = new OptionsPage(settings);
            shotRunner = new DataPage(false, TEXT[21], TEXT[1], settings, _excelSheet, true);
            recRunner = new DataPage(false, TEXT[14], TEXT[19], settings, _excelSheet, true);
            resultPage = new ResultPage(settings, _excelSheet);

            pages = new ArrayList<>();

            if(I_HATE_RECEIVERS == true)
                pages.add(new WizardPage(resultPage, TEXT[0], TEXT[11]));

            pages.add(new WizardPage(configPage, TEXT[22], TEXT[6]));
            pages.add(new WizardPage(summaryPage, TEXT[9], TEXT[4]));
            pages.add(new WizardPage(shotRunner, TEXT[17], TEXT[15]));
            pages.add(new WizardPage(recRunner, TEXT[10], TEXT[5]));
        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);
        }
    }

    public boolean run()
    {
        String prompt[] = EchoSettings.getStrings();
        String tmpNote = null;

        try
        {
            wizard = new WizardDialog(pages, TEXT[8], 800, 700);
            wizard.display();

            if(wizard.finished)
            {
                EchoResult shotResult = null;
                EchoResult recResult = null;

                EchoStats shotConfig2 = shotRunner.getStats();
                EchoStats recConfig2 = recRunner.getStats();
                boolean shotFailed = false;
                boolean recFailed = false;
                Exception shotException = null;
                Exception recException = null;
                Table_Abstract shots2 = tables.getShotTable();
                Table_Abstract receivers2 = tables.getRecTable();
                int index = tables.indexOf(settings.note);
                Table_Abstract pg = tables.getShotLookupTable(index);
                Table_Abstract proSeis = tables.getRecLookupTable(index);

                if(settings.survey == null)
                    throw new Exception(TEXT[3]);

                String key = EchosLoader.openSurvey(settings.columnIndex, settings.survey);

                try
                {
                    shotResult = EchoCalculator.calculate(shots2, pg, shotConfig2, settings.description, key, settings.title);
                }
                catch(Exception ex)
                {
                    shotFailed = true;
                    shotException = ex;

                    ExceptionMonitor.add(ex);
                }

                try
                {
                    if(!shotFailed)
                        recResult = EchoCalculator.calculate(receivers2, proSeis, recConfig2, settings.description, key, settings.title);
                }
                catch(Exception ex)
                {
                    recFailed = true;
                    recException = ex;

                    ExceptionMonitor.add(ex);
                }

                if(!shotFailed && !recFailed)
                {
                    tmpNote = TEXT[26]
                            + TEXT[20] + Integer.toString(shotResult.total) + "\n"
                            + TEXT[18] + testName + TEXT[7] + Integer.toString(shotResult.matched) + "\n"
                            + TEXT[25] + Integer.toString(shotResult.unmatched) + "\n"
                            + TEXT[16] + Integer.toString(shotResult.missing) + "\n"
                            + TEXT[24] + Integer.toString(recResult.total) + "\n"
                            + TEXT[2] + testName + TEXT[23] + Integer.toString(recResult.matched) + "\n"
                            + TEXT[13] + Integer.toString(recResult.unmatched) + "\n"
                            + TEXT[27] + Integer.toString(recResult.missing) + "\n";
                    JOptionPane.showMessageDialog(null, tmpNote);

                    if(prompt != null) return true;
                }
                else if(shotFailed)
                {
                    tmpNote = TEXT[12] + shotException.getMessage();
                    JOptionPane.showMessageDialog(null, tmpNote);

                    if(prompt != null) return true;
                }

                if(recFailed)
                {
                    tmpNote = TEXT[28] + recException.getMessage();
                    JOptionPane.showMessageDialog(null, tmpNote);
                }
            }
            else
                return false;

        }
        catch(Exception ex)
        {
            ExceptionMonitor.add(ex);

            return false;
        }

        return true;
    }
}
