package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoDefaults;
import com.BrasaLin.Echos.EchoItem;
import com.BrasaLin.Echos.EchoResult;
import com.BrasaLin.Echos.EchosLoader;
import com.BrasaLin.Echos.ShotSolver;
import com.BrasaLin.Windows.Wizard.WizardDialog;
import com.BrasaLin.Windows.Wizard.WizardDialog.WizardPage;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

public class EchoComparisonWizard {

    String lineName;
    EchoState settings;

    TableSource dataSource;

    EchoSource shotPage;
    EchoSource recPage;

    ParameterPanel headerPage;
    InfoPage dataPage;

    ActionHelper optionPage;

    ArrayList<WizardPage> pages;

    WizardDialog wizard;

    private static final String[] STRINGS;

    // decodes the packed string table in two passes with different seeds
    static {
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char partLength = '\u0003';
        int pos = -1;
        outer:
        while (true) {
            int seed = 11;
            pos++;
            String part = packed.substring(pos, pos + partLength);
            int phase = -1;
            while (true) {
                char[] chars = part.toCharArray();
                int index = 0;
                while (true) {
                    if (chars.length <= index) {
                        String value = new String(chars).intern();
                        switch (phase) {
                            case 0:
                                decoded[count++] = value;
                                if ((pos += partLength) < packedLength) {
                                    partLength = packed.charAt(pos);
                                    break;
                                }
                                STRINGS = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((pos += partLength) < packedLength) {
                                    partLength = packed.charAt(pos);
                                    continue outer;
                                }
                                packed = "";
                                packedLength = "".length();
                                partLength = '\u0004';
                                pos = -1;
                                break;
                        }
                        seed = 35;
                        pos++;
                        part = packed.substring(pos, pos + partLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 33;
                            break;
                        case 1:
                            mask = 20;
                            break;
                        case 2:
                            mask = 86;
                            break;
                        case 3:
                            mask = 124;
                            break;
                        case 4:
                            mask = 127;
                            break;
                        case 5:
                            mask = 51;
                            break;
                        default:
                            mask = 27;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (seed ^ mask));
                    index++;
                }
            }
        }
    }

    public EchoComparisonWizard(String prompt, String lineNameIn, String titleIn, String labelIn, int altIn, TableSource dataSourceIn) {
        try {
            lineName = prompt;
            initialize(false, lineNameIn, titleIn, labelIn, altIn, dataSourceIn);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public EchoComparisonWizard(String prompt, String titleIn, String labelIn, int altIn, TableSource dataSourceIn) {
        try {
            lineName = prompt;
            initialize(true, "", titleIn, labelIn, altIn, dataSourceIn);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    void initialize(boolean allowPrimary, String prompt, String titleIn, String labelIn, int altIn, TableSource dataSourceIn) {
        try {
            dataSource = dataSourceIn;
            settings = new EchoState();

            settings.prompt = prompt;
            settings.title = titleIn;
            settings.label = labelIn;
            settings.alt = altIn;

            settings.shotDefaults = EchoDefaults.createShotDefaults();
            settings.recDefaults = EchoDefaults.createRecDefaults();

            headerPage = new ParameterPanel(settings);
            dataPage = new InfoPage(settings);
            shotPage = new EchoSource(true, STRINGS[23], STRINGS[6], settings, dataSourceIn, false);
            recPage = new EchoSource(true, STRINGS[2], STRINGS[24], settings, dataSourceIn, false);

            try {
                String prompt2 = STRINGS[19];
                String title2 = STRINGS[27];
                optionPage = new ActionHelper(prompt2, settings, dataSourceIn, title2);

                pages = new ArrayList<WizardPage>();

                if (allowPrimary) {
                    pages.add(new WizardPage(optionPage, STRINGS[20], STRINGS[21]));
                }
            } catch (Exception e) {
                throw e;
            }
            pages.add(new WizardPage(headerPage, STRINGS[7], STRINGS[8]));
            pages.add(new WizardPage(dataPage, STRINGS[22], STRINGS[17]));
            pages.add(new WizardPage(shotPage, STRINGS[11], STRINGS[28]));
            pages.add(new WizardPage(recPage, STRINGS[3], STRINGS[14]));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    public String getLabel() {
        return settings.prompt;
    }

    public boolean runWizard() {
        String[] sharedStrings = EchoState.getSharedStrings();
        try {
            wizard = new WizardDialog(pages, STRINGS[12], 800, 700);
            wizard.showWizard();
            if (wizard.accepted) {
                EchoResult shot = null;
                EchoResult rec = null;

                EchoDefaults shotDefaults = shotPage.getDefaults();
                EchoDefaults recDefaults = recPage.getDefaults();

                boolean bShotFailed = false;
                boolean bRecFailed = false;
                Exception shotError = null;
                Exception recError = null;

                Table_Abstract shotTable = dataSource.getShotTable();
                Table_Abstract recTable = dataSource.getRecTable();

                int pRow = dataSource.findRow(settings.prompt);
                if (pRow < 0) {
                    pRow = dataSource.addRow(settings.prompt);
                }
                Table_Abstract pShot = dataSource.getShotTableForRow(pRow);
                Table_Abstract pRec = dataSource.getRecTableForRow(pRow);

                String lineText = EchosLoader.findLineText(settings.alt, settings.surveyName);

                try {
                    shot = ShotSolver.solve(shotTable, pShot, shotDefaults, settings.title, lineText, settings.label);

                    List<EchoItem> shotEchos = shotDefaults.getEchos();

                    List<String> shotNames = new ArrayList<String>();
                    collectShot:
                    {
                        for (EchoItem se : shotEchos) {
                            String shotEchoName = se.getName();
                            try {
                                shotNames.add(shotEchoName);
                                if (sharedStrings == null) {
                                    break collectShot;
                                }
                            } catch (Exception e) {
                                throw e;
                            }
                        }
                        dataSource.setEchoNames(pShot, settings.prompt, shotNames);
                    }
                } catch (Exception e) {
                    bShotFailed = true;
                    shotError = e;
                    ExceptionMonitor.add(e);
                }

                try {
                    if (!bShotFailed) {
                        rec = ShotSolver.solve(recTable, pRec, recDefaults, settings.title, lineText, settings.label);

                        List<EchoItem> recEchos = recDefaults.getEchos();

                        List<String> recNames = new ArrayList<String>();
                        collectRec:
                        {
                            for (EchoItem re : recEchos) {
                                String recEchoName = re.getName();
                                try {
                                    recNames.add(recEchoName);
                                    if (sharedStrings == null) {
                                        break collectRec;
                                    }
                                } catch (Exception e) {
                                    throw e;
                                }
                            }
                            dataSource.setEchoNames(pRec, settings.prompt, recNames);
                        }
                    }
                } catch (Exception e) {
                    bRecFailed = true;
                    recError = e;
                    ExceptionMonitor.add(e);
                }

                try {
                    if (!bShotFailed && !bRecFailed) {
                        StringBuilder resultString = new StringBuilder();

                        resultString.append(STRINGS[29]);

                        resultString.append(STRINGS[25] + Integer.toString(shot.hiddenCount) + "\n");
                        resultString.append(STRINGS[13] + lineName + STRINGS[0] + Integer.toString(shot.inferredMax) + "\n");
                        resultString.append(STRINGS[4] + Integer.toString(shot.shiftMax) + "\n");
                        resultString.append(STRINGS[5] + Integer.toString(shot.inferredMin) + "\n");

                        resultString.append(STRINGS[10] + Integer.toString(rec.hiddenCount) + "\n");
                        resultString.append(STRINGS[26] + lineName + STRINGS[16] + Integer.toString(rec.inferredMax) + "\n");
                        resultString.append(STRINGS[9] + Integer.toString(rec.shiftMax) + "\n");
                        resultString.append(STRINGS[15] + Integer.toString(rec.inferredMin) + "\n");

                        JOptionPane.showMessageDialog(null, resultString.toString());
                        if (sharedStrings != null) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                    throw e;
                }

                try {
                    if (bShotFailed) {
                        StringBuilder resultString = new StringBuilder();

                        resultString.append(STRINGS[1]);

                        resultString.append(shotError.getMessage());

                        JOptionPane.showMessageDialog(null, resultString.toString());

                        return false;
                    } else if (bRecFailed) {
                        StringBuilder resultString = new StringBuilder();

                        resultString.append(STRINGS[18]);

                        resultString.append(recError.getMessage());

                        JOptionPane.showMessageDialog(null, resultString.toString());

                        return false;
                    }
                } catch (Exception e) {
                    throw e;
                }

                return true;
            }

            return false;
        } catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

}
