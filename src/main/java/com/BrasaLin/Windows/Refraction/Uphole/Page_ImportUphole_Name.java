/*
 * Wizard page where the user names a new uphole model and picks a table from the project's import
 * database, with live validation shown in a status label. The table combo is filled once from the
 * import database. Picking a table reads it and lists its column names, and a table with fewer
 * than two columns is flagged. Edits to the name, combo actions, item events and generic listener
 * events all rerun check, which sets the status text and the m_ok flag that okayToGoToNextPage
 * returns. leavingPage copies the table name, model name and separator choice into the shared
 * UpholeImportData for later pages.
 */
package com.BrasaLin.Windows.Refraction.Uphole;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Refraction.Uphole.UpholeImportData;
import com.BrasaLin.Windows.Wizard.ISimpleWizardPage;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class Page_ImportUphole_Name extends LinearLayoutWidget implements ISimpleWizardPage, ActionListener,
        GenericObjectListener.Listener, DocumentListener, ItemListener {

    protected UpholeImportData m_data;
    /**
     * Set to true only at the end of check, after every test passes; any failure leaves it false.
     */
    protected boolean m_ok = false;
    /**
     * Starts true so that check does not report a column error before any table has been scanned.
     */
    protected boolean m_columnsOk = true;

    protected LinearLayoutWidget m_mainPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);
    protected LinearLayoutWidget m_buttonPanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);

    protected LinearLayoutWidget m_namePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Model name");
    protected JTextField m_nameText = new JTextField("");

    protected LinearLayoutWidget m_tablePanel = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, "Select imported table");

    protected ComboStringListWrapper m_tableCombo = new ComboStringListWrapper();
    protected JComboBox<String> m_sepCombo = new JComboBox<String>();
    protected JLabel m_statusLabel = new JLabel(" ", JLabel.CENTER);
    protected JLabel m_infoLabel = new JLabel("In order to create a uphole model, you must first import an ASCII table containing your uphole data.");

    protected GridLayoutWidget m_listWidget = new GridLayoutWidget(3, "List of columns");

    protected int m_indexColumn;

    public Page_ImportUphole_Name(UpholeImportData data) {
        super(LinearLayoutWidget.Direction.Vertical, 3, null);
        try {
            this.m_data = data;

            // Main
            addComponent(m_mainPanel, 0);
            m_mainPanel.addComponent(m_infoLabel, 0);
            m_infoLabel.setForeground(Color.blue);

            m_mainPanel.addComponent(new JLabel(" ", JLabel.CENTER), 10);

            // name panel
            m_mainPanel.addComponent(m_namePanel, 0);
            m_namePanel.addComponent(m_nameText, 0);
            m_nameText.getDocument().addDocumentListener(this);

            // table panel
            m_mainPanel.addComponent(m_tablePanel, 0);
            m_tablePanel.addComponent(m_tableCombo, 0);
            m_tableCombo.setStringArray(RefractionStaticsProject.singleton().importDatabase().getTableNames());
            m_tableCombo.addActionListener(this);

            // status label
            m_mainPanel.addComponent(m_statusLabel, 0);
            m_statusLabel.setForeground(Color.red);

            // list panel
            m_mainPanel.addComponent(m_listWidget, 0);

            // Ten blank rows hold space in the column list until a table is scanned; scanColumns
            // clears them with removeAll.
            for (int n = 0; n < 10; n++) {
                JLabel label = new JLabel(" ");
                m_listWidget.addComponent(label, n, 1);
            }

            // Populate the column list for the selected table
            scanColumns();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Does nothing when no table is selected or the name is not in the import database, leaving
     * the previous list in place. Otherwise it reads the table and rebuilds the column list.
     */
    protected void scanColumns() {
        try {
            String tableName = m_tableCombo.getSelectedString();

            if (tableName.length() > 0 && RefractionStaticsProject.singleton().importDatabase().tableExists(tableName)) {
                String sql = "SELECT * FROM " + tableName;

                Table_Abstract table = RefractionStaticsProject.singleton().importDatabase()
                        .extractTableDataUsingQuery(m_tableCombo.getSelectedString(), sql, 1);

                ArrayList<String> columnList = table.column_listOfNames();
                int tracker = 0;

                // Clears the placeholder rows or the columns of the previously selected table
                // before new labels are added.
                m_listWidget.removeAll();

                // Check
                if (columnList.size() < 2) {
                    m_statusLabel.setText("Error. Only one column found.");
                    m_statusLabel.setForeground(Color.red);
                    m_columnsOk = false;
                } else {
                    m_columnsOk = true;
                }
                // check runs after m_columnsOk is updated, but its name tests come first. With an
                // empty name and a one-column table, the label ends up showing "Enter a name for
                // the model" rather than the column error.
                check();

                // Create GUI
                for (String column : columnList) {
                    JLabel lbl = new JLabel(column);
                    m_listWidget.addComponent(lbl, tracker, 1);

                    // Every label shares one colour: blue when the table has at least two columns,
                    // red otherwise.
                    if (m_columnsOk)
                        lbl.setForeground(Color.blue);
                    else
                        lbl.setForeground(Color.red);

                    tracker++;
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Runs the tests in a fixed order: name present, name characters, no leading digit, table
     * selected, enough columns. The first failure sets a red message and returns. m_ok is cleared
     * first, so an edit that breaks a page which passed before blocks the wizard again.
     */
    protected void check() {
        try {
            m_ok = false;

            // Check name
            String name = m_nameText.getText();

            if (name.length() < 1) {
                m_statusLabel.setText("Enter a name for the model");
                m_statusLabel.setForeground(Color.red);
                return;
            }

            if (!Tools_Strings.isAlphaNumeric(name, true, false)) {
                m_statusLabel.setText("Name cannot contain spaces or special characters");
                m_statusLabel.setForeground(Color.red);
                return;
            }

            if (Tools_Strings.startsWithNumber(name)) {
                m_statusLabel.setText("Name cannot start with a number");
                m_statusLabel.setForeground(Color.red);
                return;
            }

            // check table
            String table = m_tableCombo.getSelectedString();

            if (table.length() < 1) {
                m_statusLabel.setText("Please select an uphole survey to import");
                m_statusLabel.setForeground(Color.red);
                return;
            }

            // Repeats the message set by scanColumns, because the name and table tests above may
            // have overwritten the label.
            if (!m_columnsOk) {
                m_statusLabel.setText("Error. Only one column found.");
                m_statusLabel.setForeground(Color.red);
                return;
            }

            m_statusLabel.setText("Parameters OK");
            m_statusLabel.setForeground(Color.blue);

            m_ok = true;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Hands the page's choices to later pages through m_data. UseComma is true only when the
     * separator combo's first entry is selected.
     */
    public void leavingPage() {
        try {
            m_data.ImportFileName = m_tableCombo.getSelectedString();
            m_data.ImportSurveyName = m_nameText.getText();
            m_data.UseComma = m_sepCombo.getSelectedIndex() == 0;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * check runs before scanColumns, so on a table change it first sees the old m_columnsOk.
     * scanColumns then calls check again with the new value.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            check();

            if (e.getSource() == m_tableCombo)
                scanColumns();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Reflects only the result of the most recent check.
     */
    public boolean okayToGoToNextPage() {
        return m_ok;
    }

    public void handleGenericObjectListener(Object sender, Object data) {
        try {
            check();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Each of the three document callbacks reruns check, so the status label follows the name
     * field on every keystroke.
     */
    public void insertUpdate(DocumentEvent e) {
        try {
            check();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void removeUpdate(DocumentEvent e) {
        try {
            check();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void changedUpdate(DocumentEvent e) {
        try {
            check();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    public void activatePage() {
    }

    public void dialogJustOpened() {
    }

    public GenericObjectListener listener() {
        return null;
    }

    /**
     * Item events also rerun check, keeping m_ok in step with the inputs.
     */
    public void itemStateChanged(ItemEvent e) {
        try {
            check();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

}
