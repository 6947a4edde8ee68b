/*
 * Runs a multi-page wizard and then loads shot and receiver data through EchoTableReader. init
 * creates one EchoFlags settings object, hands it to every page, and builds the ordered page list.
 * runWizard shows those pages and, once the user accepts, loads the shot tables first and the
 * receiver tables only if the shot load succeeded. The item names from each session are written
 * back with storeNames. Either the counts of both loads or the first error message are shown in a
 * dialog. Exceptions are recorded with ExceptionMonitor and never reach the caller.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Echos.EchoCounts;
import com.BrasaLin.Echos.EchoItem;
import com.BrasaLin.Echos.EchoSession;
import com.BrasaLin.Echos.EchoTableReader;
import com.BrasaLin.Echos.EchosLibrary;
import com.BrasaLin.Windows.Wizard.Wizard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class AttributeWizard {
    Wizard wizard;
    EchoSource shotPage;
    EchoSource receiverPage;
    ShotPage headerPage;
    ResultPage summaryPage;
    AttributePage attributePage;
    ArrayList<Wizard.Page> pages;
    /**
     * Passed to every page and later read by runWizard for notes, path, name, lastIndex and
     * survey.
     */
    EchoFlags settings;
    EchoDataSource table;
    String lineName;

    /**
     * Returns its argument unchanged; callers throw the result so that the enclosing catch records
     * it.
     */
    private static Exception wrapException(Exception exception) {
        return exception;
    }

    /**
     * Thirty entries filled by the static initializer. They supply the strings passed to the
     * pages, the Wizard and the dialogs below.
     */
    private static final String[] labels;

    /**
     * Passes isSingle false, so the list has no leading attribute page, and keeps the given notes
     * for locating the line in runWizard.
     */
    public AttributeWizard(String lineName, String notes, String path, String name, int last_index, EchoDataSource table) {
        try {
            this.lineName = lineName;
            this.init(false, notes, path, name, last_index, table);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Passes isSingle true, so the attribute page comes first, and passes empty notes.
     */
    public AttributeWizard(String lineName, String path, String name, int last_index, EchoDataSource table) {
        try {
            this.lineName = lineName;
            this.init(true, "", path, name, last_index, table);
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * The resulting page order is: attribute page (only when isSingle), header, summary, shot
     * source, receiver source.
     */
    void init(boolean isSingle, String notes, String path, String name, int index, EchoDataSource table) {
        try {
            this.table = table;
            this.settings = new EchoFlags();
            this.settings.notes = notes;
            this.settings.path = path;
            this.settings.name = name;
            this.settings.lastIndex = index;
            this.settings.primary = EchoSession.getPrimary();
            this.settings.secondary = EchoSession.getSecondary();
            this.headerPage = new ShotPage(this.settings);
            this.summaryPage = new ResultPage(this.settings);
            this.shotPage = new EchoSource(true, labels[20], labels[18], this.settings, table, false);
            this.receiverPage = new EchoSource(true, labels[28], labels[1], this.settings, table, false);
            String colName = labels[13];
            // If AttributePage construction fails, the exception reaches the outer catch before
            // the list is created, so no pages are added.
            try {
                this.attributePage = new AttributePage(labels[12], this.settings, table, colName);
                this.pages = new ArrayList<>();
                if (isSingle) {
                    this.pages.add(new Wizard.Page(this.attributePage, labels[6], labels[23]));
                }
            } catch (Exception e) {
                throw AttributeWizard.wrapException(e);
            }
            this.pages.add(new Wizard.Page(this.headerPage, labels[17], labels[25]));
            this.pages.add(new Wizard.Page(this.summaryPage, labels[26], labels[2]));
            this.pages.add(new Wizard.Page(this.shotPage, labels[27], labels[11]));
            this.pages.add(new Wizard.Page(this.receiverPage, labels[19], labels[14]));
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }
    /**
     * Returns settings.notes, the value runWizard uses to find the line index; it does not return
     * the lineName field set by the constructors.
     */
    public String getLineName() {
        return this.settings.notes;
    }
    /**
     * Returns true only after both loads succeed. It returns false when the wizard is not
     * accepted, when either load fails, or when an exception reaches the outer catch.
     */
    public boolean runWizard() {
        boolean bl = EchoFlags.isEnabled();
        try {
            this.wizard = new Wizard(this.pages, labels[16], 800, 700);
            this.wizard.show();
            if (this.wizard.accepted) {
                EchoCounts shot_counts = null;
                EchoCounts rec_counts = null;
                EchoSession source_session = this.shotPage.getSession();
                EchoSession rec_session = this.receiverPage.getSession();
                boolean shot_error = false;
                boolean rec_error = false;
                Exception line_error = null;
                Exception rec_line_error = null;
                Table_Abstract tableLine = this.table.getShotTable();
                Table_Abstract recTable = this.table.getRecTable();
                // Looks the notes up as a shot line first and falls back to the receiver lookup on
                // a negative index. The same index then selects both the shot line table and the
                // receiver line table.
                int i = this.table.findLineIndex(this.settings.notes);
                if (i < 0) {
                    i = this.table.findRecIndex(this.settings.notes);
                }
                Table_Abstract tableReceiver = this.table.getShotLineTable(i);
                Table_Abstract rec_line_table = this.table.getRecLineTable(i);
                // The file text is resolved once and used for both loads.
                String file = EchosLibrary.findLineText(this.settings.lastIndex, this.settings.survey);
                try {
                    // shot_counts stays null if load throws; shot_error marks that case, so the
                    // count dialog never reads it.
                    shot_counts = EchoTableReader.load(tableLine, tableReceiver, source_session, this.settings.path, file, this.settings.name);
                    List<EchoItem> names = source_session.getItems();
                    List<String> item_names = new ArrayList<String>();
                    Iterator<EchoItem> iterator = names.iterator();
                    // Gathers item names from the source session and stores them against the shot
                    // line table under the notes value.
                    while (true) {
                        if (iterator.hasNext()) {
                            EchoItem item = iterator.next();
                            String name = item.getName();
                            try {
                                item_names.add(name);
                            } catch (Exception e) {
                                throw AttributeWizard.wrapException(e);
                            }
                            if (!bl) break;
                            if (bl) continue;
                        }
                        this.table.storeNames(tableReceiver, this.settings.notes, item_names);
                        break;
                    }
                }
                catch (Exception e) {
                    // The error is kept rather than returned at once, so the error dialog below
                    // can show its message.
                    shot_error = true;
                    line_error = e;
                    ExceptionMonitor.add(e);
                }
                try {
                    // Skipped after a shot failure, so rec_error can be true only when the shot
                    // load succeeded.
                    if (!shot_error) {
                        rec_counts = EchoTableReader.load(recTable, rec_line_table, rec_session, this.settings.path, file, this.settings.name);
                        List<EchoItem> rec_names = rec_session.getItems();
                        List<String> rec_item_names = new ArrayList<String>();
                        Iterator<EchoItem> iterator = rec_names.iterator();
                        while (true) {
                            if (iterator.hasNext()) {
                                EchoItem rec_item = iterator.next();
                                String name = rec_item.getName();
                                try {
                                    rec_item_names.add(name);
                                } catch (Exception e) {
                                    throw AttributeWizard.wrapException(e);
                                }
                                if (!bl) break;
                                if (bl) continue;
                            }
                            // Stores the receiver item names against the receiver line table under
                            // the same notes value as the shot names.
                            this.table.storeNames(rec_line_table, this.settings.notes, rec_item_names);
                            break;
                        }
                    }
                }
                catch (Exception e) {
                    rec_error = true;
                    rec_line_error = e;
                    ExceptionMonitor.add(e);
                }
                // Builds eight lines: the total, per-line, loaded and skipped counts for shots,
                // then the same four for receivers. The two per-line entries embed lineName.
                if (!shot_error && !rec_error) {
                    StringBuilder count_info = new StringBuilder();
                    count_info.append(labels[10]);
                    count_info.append(labels[9] + Integer.toString(shot_counts.totalCount) + "\n");
                    count_info.append(labels[21] + this.lineName + labels[22] + Integer.toString(shot_counts.lineCount) + "\n");
                    count_info.append(labels[5] + Integer.toString(shot_counts.loadedCount) + "\n");
                    count_info.append(labels[3] + Integer.toString(shot_counts.skippedCount) + "\n");
                    count_info.append(labels[24] + Integer.toString(rec_counts.totalCount) + "\n");
                    count_info.append(labels[4] + this.lineName + labels[29] + Integer.toString(rec_counts.lineCount) + "\n");
                    count_info.append(labels[7] + Integer.toString(rec_counts.loadedCount) + "\n");
                    count_info.append(labels[8] + Integer.toString(rec_counts.skippedCount) + "\n");
                    JOptionPane.showMessageDialog(null, count_info.toString());
                    if (bl) return true;
                }
                // At most one error dialog appears, because a receiver error can only follow a
                // successful shot load.
                if (shot_error) {
                    StringBuilder shot_error_info = new StringBuilder();
                    shot_error_info.append(labels[15]);
                    shot_error_info.append(line_error.getMessage());
                    JOptionPane.showMessageDialog(null, shot_error_info.toString());
                    return false;
                }
                if (rec_error) {
                    StringBuilder rec_error_info = new StringBuilder();
                    rec_error_info.append(labels[0]);
                    rec_error_info.append(rec_line_error.getMessage());
                    JOptionPane.showMessageDialog(null, rec_error_info.toString());
                    return false;
                }
                // Reached when both loads succeeded and bl was false.
                return true;
            }
        } catch (Exception e) {
            ExceptionMonitor.add(e);
        }
        return false;
    }
    // Decodes the label table from its packed form, in two parts with different keys.
    static {
        // Uses the same chunk scheme as a single packed string but runs it twice, writing both
        // passes into consecutive slots of decoded.
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // This is the length of the first chunk of the first packed string; each later chunk's
        // length is read from the char that follows the previous chunk.
        char chunkLength = '%';
        int offset = -1;
        int key = 88;
        boolean secondPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // The mask cycles through seven values by position within the chunk, and each char
                // is XORed with key ^ mask.
                switch (pos % 7) {
                    case 0:
                        mask = 61;
                        break;
                    case 1:
                        mask = 69;
                        break;
                    case 2:
                        mask = 114;
                        break;
                    case 3:
                        mask = 112;
                        break;
                    case 4:
                        mask = 19;
                        break;
                    case 5:
                        mask = 36;
                        break;
                    default:
                        mask = 40;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ (key ^ mask));
            }
            // count must stay below 30 across both passes, because decoded has exactly thirty
            // slots.
            decoded[count++] = new String(chars).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            // Exhausting the second packed string ends the loop; exhausting the first one instead
            // falls through to the reset below.
            if (secondPart) {
                break;
            }
            // Resets packed, its length, the first chunk length, offset and key, so the next pass
            // decodes the second string into the slots that follow.
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0012';
            offset = -1;
            key = 63;
            secondPart = true;
        }
        labels = decoded;
    }
}
