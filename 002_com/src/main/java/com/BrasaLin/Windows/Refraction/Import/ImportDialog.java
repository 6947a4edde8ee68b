package com.BrasaLin.Windows.Refraction.Import;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Action.ActionList;
import com.BrasaLin.Action.Import.ImportAction;
import com.BrasaLin.Refraction.RefractionSession;
import com.BrasaLin.Windows.Refraction.ProjectSelector;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ImportDialog extends JDialog implements ActionListener, GenericObjectListener.Listener, ListSelectionListener {

    // Main interface
    protected OptionRow leftMarginRow;
    protected OptionRow rowSpacingRow;
    protected OptionRow blankRow;
    protected OptionRow topMarginRow;
    protected OptionRow bottomMarginRow;
    protected JButton importButton = new JButton(resourceStrings[20]);
    protected JButton cancelButton = new JButton(resourceStrings[17]);
    protected JCheckBox overwriteCheckBox = new JCheckBox(resourceStrings[12]);
    protected ProjectSelector projectSelector = new ProjectSelector(3, ProjectSelector.Mode.Statics);
    protected JList<String> projectList = new JList<String>();
    protected JTable previewTable = new JTable();

    // Project list and entry table models
    protected DefaultListModel<String> projectListModel = new DefaultListModel<String>();
    protected ArrayList<String> folderNames = new ArrayList<String>();
    protected ArrayList<String> names = new ArrayList<String>();
    protected ImportAction.EntryTableModel entryTableModel = new ImportAction.EntryTableModel();
    protected JButton addButton;
    protected JButton removeButton;

    // Result
    protected ActionList result = null;

    // Options row
    protected class OptionRow extends Object implements ActionListener {
        public JLabel label;
        public JCheckBox checkBox = new JCheckBox(optionStrings[1]);
        public JTextField textField = new JTextField(optionStrings[0]);
        public GenericObjectListener listener = new GenericObjectListener();
        private static final String[] optionStrings;

        static {
            String[] decoded = new String[2];
            int count = 0;
            String source = "";
            int sourceLength = "".length();
            char segmentLength = '\u0005';
            int position = -1;
            outer:
            while (true) {
                position++;
                char[] chars = source.substring(position, position + segmentLength).toCharArray();
                int charCount = chars.length;
                int key = 78;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        decoded[count++] = value;
                        if ((position += segmentLength) < sourceLength) {
                            segmentLength = source.charAt(position);
                            break;
                        }
                        optionStrings = decoded;
                        break outer;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 50;
                            break;
                        case 1:
                            mask = 125;
                            break;
                        case 2:
                            mask = 115;
                            break;
                        case 3:
                            mask = 95;
                            break;
                        case 4:
                            mask = 104;
                            break;
                        case 5:
                            mask = 17;
                            break;
                        default:
                            mask = 25;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }

        public OptionRow(GridLayoutWidget gridLayout, int row, String labelStr, GenericObjectListener.Listener parentListener) {
            try {
                label = new JLabel(labelStr);
                listener.addListener(parentListener);
                checkBox.addActionListener(this);
                textField.addActionListener(this);
                gridLayout.addSimple(row, label, checkBox, textField, 0, 3, 4);
            }
            catch (Exception e) { ExceptionMonitor.add(e); }
        }

        public boolean isChecked() {
            return checkBox.isSelected();
        }

        public int getValue() {
            int result = Tools_Widget.extractInteger(textField, 0, 0, 100000000);
            return result;
        }

        /**
         * Invoked when an action occurs.
         *
         * @param e
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            try { listener.broadcast(this, null); }
            catch (Exception ee) { ExceptionMonitor.add(ee); }
        }
    }

    // Construction
    public ImportDialog() {
        try {
            // Initialize dialog
            getContentPane().setLayout(new BorderLayout());

            // Build main layout
            LinearLayoutWidget mainLayoutWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null);

            // ... add label at top of dialog
            String labelStr = resourceStrings[19];
            JLabel headerLabel = new JLabel(labelStr);
            headerLabel.setBorder(BorderFactory.createRaisedBevelBorder());
            mainLayoutWidget.addComponent(headerLabel, 0);

            // ... direction row
            LinearLayoutWidget directionRowWidget = mainLayoutWidget.createHorizontal(3, null, 0);

            // ... ... add left column
            LinearLayoutWidget leftColumnWidget = directionRowWidget.createVertical(0, null, 10);

            // ... ... ... add project selector
            leftColumnWidget.addComponent(projectSelector, 3);
            projectSelector.getListener().addListener(this);

            // ... ... ... add stretch
            leftColumnWidget.addStretch(10);

            // ... ... add grid layout options
            GridLayoutWidget optionsWidget = directionRowWidget.createGridLayoutWidget(0, resourceStrings[15], 10);

            // ...... add option rows
            int row = 0;
            leftMarginRow = new OptionRow(optionsWidget, row++, resourceStrings[2], this);
            rowSpacingRow = new OptionRow(optionsWidget, row++, resourceStrings[0], this);
            blankRow = new OptionRow(optionsWidget, row++, resourceStrings[13], this);
            topMarginRow = new OptionRow(optionsWidget, row++, resourceStrings[6], this);
            bottomMarginRow = new OptionRow(optionsWidget, row++, resourceStrings[3], this);

            // ... entry row
            LinearLayoutWidget entryRowWidget = mainLayoutWidget.createHorizontal(3, null, 10);

            // ... ... add project left side
            LinearLayoutWidget projectColumnWidget = entryRowWidget.createVertical(0, null, 2);
            projectColumnWidget.addComponent(new JScrollPane(projectList), 10);
            projectList.addListSelectionListener(this);

            // ... ... add buttons middle column
            LinearLayoutWidget buttonColumnWidget = entryRowWidget.createVertical(0, null, 0);
            addButton = buttonColumnWidget.createButton(resourceStrings[7], this, 0);
            removeButton = buttonColumnWidget.createButton(resourceStrings[10], this, 0);
            buttonColumnWidget.addStretch(10);

            // ... ... add table right side
            entryRowWidget.addComponent(new JScrollPane(previewTable), 10);
            previewTable.setModel(entryTableModel);

            // ... add control row at bottom of dialog
            LinearLayoutWidget controlRowWidget = new LinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null);
            controlRowWidget.addComponent(overwriteCheckBox, 0);
            overwriteCheckBox.setSelected(true);

            // ... ... add controls
            controlRowWidget.addComponent(importButton, 0);
            controlRowWidget.addComponent(cancelButton, 0);
            importButton.addActionListener(this);
            cancelButton.addActionListener(this);

            // ... ... add right stretch
            controlRowWidget.addStretch(10);

            // Add layouts to dialog
            getContentPane().add(mainLayoutWidget, resourceStrings[4]);
            getContentPane().add(controlRowWidget, resourceStrings[9]);

            // Finalize dialog
            setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
            this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            this.setSize(1024, 800);
            this.setTitle(resourceStrings[16]);
            this.setLocationRelativeTo(null);
            loadProjects();
            setVisible(true);

            // Focus to dialog
            this.requestFocus();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected void loadProjects() {
        try {
            // Clear internal lists
            projectListModel.clear();
            folderNames.clear();

            // Iterate over available projects
            String projectPath = SharedApplicationData.staticsProjectPath();
            ArrayList<String> subdirectories = Tools_FileSystem.subdirectories(projectPath, false);
            Collections.sort(subdirectories);
            Iterator<String> si = subdirectories.iterator();
            while (si.hasNext()) {
                String folderName = si.next();
                String fullPath = projectPath + "" + folderName;

                // ... extract name from folder name
                String name = "";
                if (folderName.endsWith(resourceStrings[1])) {
                    int length = folderName.length() - resourceStrings[1].length();
                    name = folderName.substring(0, length);
                }
                else
                    name = folderName; // If undefined, use basic name

                // ... if project path exists, add to list
                if (Tools_FileSystem.exists_path(fullPath)) {
                    projectListModel.addElement(name);
                    folderNames.add(folderName);
                }
            }

            // Refresh UI
            projectList.setModel(projectListModel);

            // Validate
            validateImport();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    @Override
    public void valueChanged(ListSelectionEvent e) {
    }

    public void refresh() {
        try {
            // Load available projects
            loadProjects();

            // Refresh UI
            setVisible(true);

            // Focus
            this.requestFocus();

            // Validate
            validateImport();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected boolean validateImport() {
        try {
            // Disable import until state is valid
            importButton.setEnabled(false);

            // Verify project is valid
            if (!projectSelector.isSelectionValid())
                return false;

            // Verify at least one entry is available
            if (entryTableModel.entries.size() < 1)
                return false;

            // Enable import, state is valid
            importButton.setEnabled(true);
            return true;
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return false;
        }
    }

    /**
     * Recalculates offsets and revalidates when an observed object changes.
     *
     * @param source Source object that initiated the broadcast
     * @param data   Optional data passed with the broadcast (null is possible)
     */
    @Override
    public void handleGenericObjectListener(Object source, Object data) {
        try {
            // Recalculate offsets
            boolean refreshTable = true;
            recalculateOffsets(refreshTable);

            // Validate import
            validateImport();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public ActionList getResult() {
        return result;
    }

    // Offset calculations
    protected void recalculateOffsets(boolean refreshTable) {
        try {
            // Start offset at zero
            int offset = 0;
            int inc = 0;

            // Update bottom margins
            offset = 0;
            inc = 0;
            if (bottomMarginRow.isChecked())
                inc = bottomMarginRow.getValue();
            for (ImportAction.ImportEntry entry : entryTableModel.entries) {
                entry.bottomMarginOffset = offset;
                offset += inc;
            }

            // Update top margins
            offset = 0;
            inc = 0;
            if (topMarginRow.isChecked())
                inc = topMarginRow.getValue();
            for (ImportAction.ImportEntry entry : entryTableModel.entries) {
                entry.topMarginOffset = offset;
                offset += inc;
            }

            // Update blanks
            offset = 0;
            inc = 0;
            if (blankRow.isChecked())
                inc = blankRow.getValue();
            for (ImportAction.ImportEntry entry : entryTableModel.entries) {
                entry.blankOffset = offset;
                offset += inc;
            }

            // Update row spacing
            offset = 0;
            inc = 0;
            if (rowSpacingRow.isChecked())
                inc = rowSpacingRow.getValue();
            for (ImportAction.ImportEntry entry : entryTableModel.entries) {
                entry.rowSpacingOffset = offset;
                offset += inc;
            }

            // Update left margins
            offset = 0;
            inc = 0;
            if (leftMarginRow.isChecked())
                inc = leftMarginRow.getValue();
            for (ImportAction.ImportEntry entry : entryTableModel.entries) {
                entry.leftMarginOffset = offset;
                offset += inc;
            }

            // Update table
            if (refreshTable)
                entryTableModel.fireTableDataChanged();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
        }
    }

    // Utility methods
    protected void addSelectedProjects() {
        try {
            // Get selected indices
            int[] indices = projectList.getSelectedIndices();
            if (indices == null)
                return;

            // Add selected indices to table
            if (indices.length < 1)
                return;

            // Iterate over selected names
            for (int index = 0; index < indices.length; index++) {
                // ... convert selected index to folder name
                int listIndex = indices[index];
                String name = folderNames.get(listIndex);

                // ... check against existing names
                boolean alreadyExists = false;
                for (ImportAction.ImportEntry entry : entryTableModel.entries)
                    alreadyExists = alreadyExists || entry.name.equals(name) || (entry.name + resourceStrings[1]).equals(name);
                if (!alreadyExists) {
                    ImportAction.ImportEntry entry = new ImportAction.ImportEntry();

                    // ... ... extract name from folder name, strip ending
                    if (name.endsWith(resourceStrings[1])) {
                        int length = name.length() - resourceStrings[1].length();
                        entry.name = name.substring(0, length);
                    }
                    else
                        entry.name = name; // If undefined, use basic name

                    // ... ... add name to table
                    entryTableModel.entries.add(entry);
                }
            }

            // Recalculate offsets
            recalculateOffsets(true);

            // Clear leftover selection
            projectList.clearSelection();

            // Validate import
            validateImport();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    protected void clearEntries() {
        try {
            // Clear selected indices
            projectList.clearSelection();

            // Clear entries
            entryTableModel.entries.clear();

            // Update table
            entryTableModel.fireTableDataChanged();

            // Validate
            validateImport();
        }
        catch (Exception e) { ExceptionMonitor.add(e); }
    }

    public String getProjectPath() {
        try {
            return projectSelector.getProjectPath();
        }
        catch (Exception e) {
            ExceptionMonitor.add(e);
            return resourceStrings[5];
        }
    }

    /**
     * Invoked when an action occurs.
     *
     * @param e Action event
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Add selected projects
            if (e.getSource() == addButton) {
                addSelectedProjects();
                return;
            }

            // Clear entry list
            if (e.getSource() == removeButton) {
                clearEntries();
                return;
            }

            // Begin import
            if (e.getSource() == importButton) {
                // Validate import, if not valid this is a no-op
                if (!validateImport())
                    return;

                // Generate action list
                result = new ActionList();

                // Generate import action
                ImportAction importAction = new ImportAction();
                importAction.tableModel = entryTableModel;

                // Set parameters
                String destPath = SharedApplicationData.staticsProjectPath();
                importAction.parameters.string_put(resourceStrings[8], destPath);
                importAction.parameters.string_put(resourceStrings[18], projectSelector.getProjectPath());
                importAction.parameters.bool_put(resourceStrings[14], overwriteCheckBox.isSelected());

                // Add action list
                result.add(importAction);

                // Close dialog
                dispose();
            }

            // Cancel import
            if (e.getSource() != cancelButton)
                return;
            dispose();
        }
        catch (Exception ee) { ExceptionMonitor.add(ee); }
    }
    private static RefractionSession[] sessionSlots;

    public static void setScanSlots(RefractionSession[] slots) {
        sessionSlots = slots;
    }

    public static RefractionSession[] getScanSlots() {
        return sessionSlots;
    }

    private static final String[] resourceStrings;

    static {
        String[] decoded = new String[21];
        int count = 0;
        String source = "";
        int sourceLength = "".length();
        char segmentLength = '\u0019';
        int position = -1;
        setScanSlots(null);
        outer:
        while (true) {
            int key = 53;
            position++;
            String segment = source.substring(position, position + segmentLength);
            int phase = -1;
            while (true) {
                int currentPhase = phase;
                char[] chars = segment.toCharArray();
                int charCount = chars.length;
                int index = 0;
                while (true) {
                    if (charCount <= index) {
                        String value = new String(chars).intern();
                        switch (currentPhase) {
                            case 0:
                                decoded[count++] = value;
                                if ((position += segmentLength) < sourceLength) {
                                    segmentLength = source.charAt(position);
                                    break;
                                }
                                resourceStrings = decoded;
                                break outer;
                            default:
                                decoded[count++] = value;
                                if ((position += segmentLength) < sourceLength) {
                                    segmentLength = source.charAt(position);
                                    continue outer;
                                }
                                // Switch to the second encoded block
                                source = "";
                                sourceLength = "".length();
                                segmentLength = '\u00b6';
                                position = -1;
                                break;
                        }
                        key = 21;
                        position++;
                        segment = source.substring(position, position + segmentLength);
                        phase = 0;
                        break;
                    }
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 33;
                            break;
                        case 1:
                            mask = 33;
                            break;
                        case 2:
                            mask = 102;
                            break;
                        case 3:
                            mask = 7;
                            break;
                        case 4:
                            mask = 37;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 6;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                }
            }
        }
    }
}
