/*
 * Builds a wizard page whose left-hand list chooses which of six cards a CardLayout panel on the
 * right shows; each card holds text fields, polygon-usage combos or string lists. The page and its
 * caller share one DelayTimeSettings object: the constructor reads page names and the polygon from
 * it, and valueChanged, rebuildPages, updateVisibility and applyValues write back the current
 * page, polygon and parsed field values. rebuildPages swaps the list model with the updating flag
 * set, so the selection events it triggers do not reach valueChanged. A static stage value, set in
 * the class initializer and advanced by rebuildPages, decides the offset that rebuildPages uses.
 * Exceptions inside each method are passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The page is its own list-selection and action listener, so pageList changes arrive in
 * valueChanged and both refresh buttons arrive in actionPerformed.
 */
public class DelayTimeWizardPage extends LinearLayoutWidget implements WizardPage, ListSelectionListener, ActionListener
{
    /**
     * Label and item strings live in TEXTS, which the static block fills; the code below refers to
     * them only by index.
     */
    private static final int[] KEY_TABLE = { 47, 81, 51, 48, 68, 75, 10 };
    private static final String[] TEXTS;
    
    static {
        // The shared stage is set to 0 when the class loads, so getOffset returns 66 until
        // setStage is called with another value.
        setStage(0);
        final String[] texts = new String[22];
        // The second call starts at the index the first call returned, so both batches land in one
        // 22-slot array without overlapping.
        final int count = unpack(texts, 0, "", 20, 100, KEY_TABLE);
        unpack(texts, count, "", 26, 26, KEY_TABLE);
        TEXTS = texts;
    }
    
    /**
     * The combo lists TEXTS[0], TEXTS[2] and TEXTS[1] in that order, and getUsage maps the
     * selected index straight onto the PolygonUsage ordinal, so item order and enum order must
     * stay aligned.
     */
    protected class PolygonUsageComboBox extends JComboBox<String>
    {
        private static final int[] KEY_TABLE = { 6, 46, 81, 20, 34, 73, 75 };
        private static final String[] TEXTS;
        
        static {
            final String[] texts = new String[3];
            unpack(texts, 0, "", 18, 22, KEY_TABLE);
            TEXTS = texts;
        }
        
        public PolygonUsageComboBox() {
            final int stage = getStage();
            this.addItem(TEXTS[0]);
            this.addItem(TEXTS[2]);
            this.addItem(TEXTS[1]);
            if (stage != 0) {
                RefractionContext.report("");
            }
        }
        
        public PolygonUsage getUsage() {
            return PolygonUsage.values()[this.getSelectedIndex()];
        }
    }
    
    /**
     * Shared with the caller; page names and polygon are read from it at construction, and the
     * other methods write their results into it.
     */
    protected DelayTimeSettings settings;
    protected JList<String> pageList;
    protected JPanel cardPanel;
    protected CardLayout cardLayout;
    protected LinearLayoutWidget firstPage;
    protected JTextField firstField;
    protected JComboBox<String> firstCombo;
    protected LinearLayoutWidget secondPage;
    protected JTextField secondFieldA;
    protected JTextField secondFieldB;
    protected JComboBox<String> secondCombo;
    protected LinearLayoutWidget sixthPage;
    protected JTextField sixthFieldA;
    protected JTextField sixthFieldB;
    protected LinearLayoutWidget thirdPage;
    protected JTextField thirdField;
    protected JComboBox<String> thirdCombo;
    protected ComboStringListWrapper thirdList;
    protected JButton thirdButton;
    protected ComboStringListWrapper fifthList;
    protected LinearLayoutWidget fifthPage;
    protected JButton fifthButton;
    protected LinearLayoutWidget fourthPage;
    protected JComboBox<String> fourthCombo;
    /**
     * True only while rebuildPages replaces the list model; valueChanged returns early while it is
     * set.
     */
    protected boolean updating;
    /**
     * Static, so every instance and the nested combo see the same value.
     */
    private static int stage;
    
    /**
     * The widgets are created before the try block, so these fields are non-null even if building
     * the layout fails later.
     */
    public DelayTimeWizardPage(final DelayTimeSettings delayTimeSettings) {
        super(LinearLayoutWidget.Direction.Horizontal, 3, null);
        this.pageList = new JList<String>();
        this.cardPanel = new JPanel();
        this.cardLayout = new CardLayout();
        this.firstField = new JTextField(TEXTS[8]);
        this.firstCombo = new JComboBox<String>();
        this.secondFieldA = new JTextField(TEXTS[10]);
        this.secondFieldB = new JTextField(TEXTS[10]);
        this.secondCombo = new JComboBox<String>();
        this.sixthFieldA = new JTextField(TEXTS[10]);
        this.sixthFieldB = new JTextField(TEXTS[14]);
        this.thirdField = new JTextField(TEXTS[10]);
        this.thirdCombo = new JComboBox<String>();
        this.thirdList = new ComboStringListWrapper();
        this.fifthList = new ComboStringListWrapper();
        this.fourthCombo = new JComboBox<String>();
        this.updating = false;
        try {
            this.settings = delayTimeSettings;
            this.firstPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.secondPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.thirdPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.fourthPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.fifthPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            this.sixthPage = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
            final LinearLayoutWidget fifthPage = this.fifthPage;
            fifthPage.addComponent(new JLabel(TEXTS[19]), 0);
            this.fifthPage.addComponent(this.fifthList, 0);
            this.fifthButton = this.fifthPage.createButton(TEXTS[9], this, 0);
            this.fifthPage.addStretch(100);
            // The fifth card's list shows the CheckState names exactly as returned, with no
            // leading entry.
            this.fifthList.setStringArray(CheckState.listNames());
            this.fourthCombo.addItem(TEXTS[18]);
            this.fourthCombo.addItem(TEXTS[5]);
            // Index 0 here is what applyValues stores as a true fourthOption.
            this.fourthCombo.setSelectedIndex(0);
            this.fourthPage.addComponent(new JLabel(TEXTS[21]), 0);
            this.fourthPage.addComponent(this.fourthCombo, 0);
            this.fourthPage.addStretch(100);
            this.thirdPage.addComponent(new JLabel(TEXTS[7]), 0);
            this.thirdPage.addComponent(this.thirdField, 0);
            this.thirdPage.createGapLabel(10);
            this.thirdPage.addComponent(this.thirdCombo, 0);
            this.thirdPage.createGapLabel(10);
            this.thirdPage.addComponent(new JLabel(TEXTS[2]), 0);
            this.thirdPage.addComponent(this.thirdList, 0);
            this.thirdButton = this.thirdPage.createButton(TEXTS[16], this, 0);
            this.thirdPage.addStretch(100);
            final ArrayList<String> a = CheckState.listNames();
            // A leading entry is put at index 0, so applyValues counts only index 1 or above as a
            // real choice in thirdList.
            a.add(0, TEXTS[13]);
            this.thirdList.setStringArray(a);
            // setupCombo reads settings.polygon, so settings must already be assigned (done at the
            // top of the try block).
            this.setupCombo(this.thirdCombo);
            this.sixthPage.addComponent(new JLabel(TEXTS[15]), 0);
            this.sixthPage.addComponent(this.sixthFieldA, 0);
            this.sixthPage.addComponent(new JLabel(TEXTS[11]), 0);
            this.sixthPage.addComponent(this.sixthFieldB, 0);
            this.sixthPage.addStretch(100);
            this.secondPage.addComponent(new JLabel(TEXTS[1]), 0);
            this.secondPage.addComponent(this.secondFieldA, 0);
            this.secondPage.addComponent(new JLabel(TEXTS[17]), 0);
            this.secondPage.addComponent(this.secondFieldB, 0);
            this.secondPage.createGapLabel(10);
            this.secondPage.addComponent(this.secondCombo, 0);
            this.secondPage.addStretch(100);
            this.setupCombo(this.secondCombo);
            this.firstPage.addComponent(new JLabel(TEXTS[12]), 0);
            this.firstPage.addComponent(this.firstField, 0);
            this.firstPage.createGapLabel(10);
            this.firstPage.addComponent(this.firstCombo, 0);
            this.firstPage.addStretch(100);
            this.setupCombo(this.firstCombo);
            this.cardPanel.setLayout(this.cardLayout);
            // The first model always holds all six names; rebuildPages may later drop the sixth.
            final DefaultListModel<String> listModel = new DefaultListModel<String>();
            listModel.addElement(this.settings.firstPageName);
            listModel.addElement(this.settings.secondPageName);
            listModel.addElement(this.settings.thirdPageName);
            listModel.addElement(this.settings.fourthPageName);
            listModel.addElement(this.settings.fifthPageName);
            listModel.addElement(this.settings.sixthPageName);
            // Each card is keyed by the same string that appears in the list, so the selected list
            // value can be passed straight to cardLayout.show; the six names must therefore be
            // distinct.
            this.cardPanel.add(this.firstPage, this.settings.firstPageName);
            this.cardPanel.add(this.secondPage, this.settings.secondPageName);
            this.cardPanel.add(this.thirdPage, this.settings.thirdPageName);
            this.cardPanel.add(this.fourthPage, this.settings.fourthPageName);
            this.cardPanel.add(this.fifthPage, this.settings.fifthPageName);
            this.cardPanel.add(this.sixthPage, this.settings.sixthPageName);
            // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so getSelectedValue always refers to
            // exactly one page.
            this.pageList.getSelectionModel().setSelectionMode(0);
            // The listener is attached before the model is set, so setSelectedIndex(0) at the end
            // fires valueChanged, which sets currentPage and shows the first card.
            this.pageList.getSelectionModel().addListSelectionListener(this);
            this.pageList.setModel(listModel);
            // The left column holds a label above the scrollable page list; a 30-unit gap then
            // separates it from the card panel, which gets stretch weight 10.
            final LinearLayoutWidget linearLayoutWidget = this.createLinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 3, null, 0);
            linearLayoutWidget.addComponent(new JLabel(TEXTS[0]), 0);
            linearLayoutWidget.addComponent(new JScrollPane(this.pageList), 10);
            this.createGapLabel(30);
            this.addComponent(this.cardPanel, 10);
            this.pageList.setSelectedIndex(0);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        try {
            RefractionContext.getInstance();
            // The third refresh puts TEXTS[3] at index 0, where the constructor used TEXTS[13];
            // either way index 0 stays the placeholder that applyValues skips.
            if (actionEvent.getSource() == this.thirdButton) {
                final ArrayList<String> a = CheckState.listNames();
                a.add(0, TEXTS[3]);
                this.thirdList.setStringArray(a);
            }
            else {
                // Events from any other source are ignored.
                if (actionEvent.getSource() != this.fifthButton) {
                    return;
                }
                this.fifthList.setStringArray(CheckState.listNames());
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void updateVisibility() {
        try {
            // The polygon is fetched again on each call, so the combos follow the context's
            // current polygon rather than the one seen at construction.
            this.settings.polygon = RefractionContext.getInstance().getPolygon();
            this.firstCombo.setVisible(this.settings.polygon.isDefined());
            this.thirdCombo.setVisible(this.settings.polygon.isDefined());
            this.secondCombo.setVisible(this.settings.polygon.isDefined());
            // Hidden combos are reset to index 0, which usageOf maps to NotUsed, so a choice made
            // earlier cannot survive once the polygon is undefined.
            if (!this.settings.polygon.isDefined()) {
                this.firstCombo.setSelectedIndex(0);
                this.thirdCombo.setSelectedIndex(0);
                this.secondCombo.setSelectedIndex(0);
            }
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public GenericObjectListener getListener() {
        return null;
    }
    
    /**
     * The three items must stay in the order usageOf expects: 0 NotUsed, 1 Inside, 2 Outside.
     */
    protected void setupCombo(final JComboBox<String> comboBox) {
        try {
            comboBox.addItem(TEXTS[4]);
            comboBox.addItem(TEXTS[6]);
            comboBox.addItem(TEXTS[20]);
            comboBox.setSelectedIndex(0);
            comboBox.setVisible(this.settings.polygon.isDefined());
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Works from the index alone, e.g. index 2 gives Outside; any other index, including -1 when
     * nothing is selected, falls through to NotUsed.
     */
    protected PolygonUsage usageOf(final JComboBox<String> comboBox) {
        try {
            if (comboBox.getSelectedIndex() == 1) {
                return PolygonUsage.Inside;
            }
            if (comboBox.getSelectedIndex() == 2) {
                return PolygonUsage.Outside;
            }
            return PolygonUsage.NotUsed;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return PolygonUsage.NotUsed;
        }
    }
    
    @Override
    public boolean isComplete() {
        // Always true, so this page never holds the wizard back.
        return true;
    }
    
    @Override
    public void rebuildPages() {
        // Read once, so the clamp test and the stage update below both use the same stage.
        final int offset = getOffset();
        try {
            // The sixth page is listed only when the mode is enabled and its index is 0.
            final boolean b = this.settings.modeEnabled && this.settings.modeIndex == 0;
            this.updating = true;
            // The selection is saved first because replacing the model clears it.
            int selectedIndex = this.pageList.getSelectedIndex();
            final DefaultListModel<String> listModel = new DefaultListModel<String>();
            listModel.addElement(this.settings.firstPageName);
            listModel.addElement(this.settings.secondPageName);
            listModel.addElement(this.settings.thirdPageName);
            listModel.addElement(this.settings.fourthPageName);
            listModel.addElement(this.settings.fifthPageName);
            if (b) {
                listModel.addElement(this.settings.sixthPageName);
            }
            // Traced: with five entries a saved index of 5 becomes 4, the fifth page. With six
            // entries and stage 0, offset is 66 and index 5 is kept; with a nonzero stage, offset
            // is 0 and index 5 is still clamped to 4.
            if (!b || offset == 0) {
                selectedIndex = Math.min(selectedIndex, 4);
            }
            this.pageList.setModel(listModel);
            // This fires valueChanged, but updating is still true so it returns, which is why
            // currentPage and the visible card are set directly on the next two lines.
            this.pageList.setSelectedIndex(selectedIndex);
            this.settings.currentPage = this.pageList.getSelectedValue();
            this.cardLayout.show(this.cardPanel, this.settings.currentPage);
            this.updating = false;
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // Cleared again outside the try block, so an exception in the rebuild does not leave
        // selection events blocked.
        this.updating = false;
        if (RefractionContext.findCurrent() == null) {
            // Traced: from stage 0 the offset is 66, so the stage becomes 67; from any nonzero
            // stage the offset is 0, so it becomes 1.
            setStage(offset + 1);
        }
    }
    
    @Override
    public void valueChanged(final ListSelectionEvent listSelectionEvent) {
        try {
            if (this.updating) {
                return;
            }
            // The selected string doubles as the card key, so the list entry and the card shown
            // stay in step.
            this.settings.currentPage = this.pageList.getSelectedValue();
            this.cardLayout.show(this.cardPanel, this.settings.currentPage);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    @Override
    public void applyValues() {
        // Fields are read in one pass; if one step throws, the settings written before it keep
        // their new values and the rest keep their old ones.
        try {
            this.settings.fifthSelection = this.fifthList.getSelectedString();
            // True only when the first of the two items is chosen.
            this.settings.fourthOption = (this.fourthCombo.getSelectedIndex() == 0);
            this.settings.thirdValue = Tools_Widget.extractDouble(this.thirdField, 1000.0, 1.0, 1.0E7);
            this.settings.thirdUsage = this.usageOf(this.thirdCombo);
            // Index 0 is the leading placeholder, so only a real name counts as selected;
            // thirdSelection still records the string even when it is the placeholder.
            this.settings.thirdListSelected = (this.thirdList.getSelectedIndex() >= 1);
            this.settings.thirdSelection = this.thirdList.getSelectedString();
            this.settings.secondValueA = Tools_Widget.extractDouble(this.secondFieldA, 0.0, -1.0E20, 1.0E20);
            this.settings.secondValueB = Tools_Widget.extractDouble(this.secondFieldB, 0.0, -1.0E20, 1.0E20);
            this.settings.secondUsage = this.usageOf(this.secondCombo);
            this.settings.firstValue = Tools_Widget.extractDouble(this.firstField, 0.0, -1.0E20, 1.0E20);
            this.settings.firstUsage = this.usageOf(this.firstCombo);
            // Both sixth-page fields are parsed with the same three numeric arguments, 1000.0,
            // 100.0 and 20000.0.
            this.settings.sixthValueA = Tools_Widget.extractDouble(this.sixthFieldA, 1000.0, 100.0, 20000.0);
            this.settings.sixthValueB = Tools_Widget.extractDouble(this.sixthFieldB, 1000.0, 100.0, 20000.0);
        }
        catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    public static void setStage(final int stage) {
        DelayTimeWizardPage.stage = stage;
    }
    
    public static int getStage() {
        return DelayTimeWizardPage.stage;
    }
    
    // 66 while the stage is still 0, otherwise 0
    public static int getOffset() {
        if (getStage() == 0) {
            return 66;
        }
        return 0;
    }
    
    // Splits a packed string into length-prefixed segments, XOR-decodes each one and
    // stores it in target from index start on; returns the next free index.
    private static int unpack(final String[] target, final int start, final String packed, final int firstLength, final int key, final int[] table) {
        // count is the next free slot in target and is returned when the input is used up.
        int count = start;
        int length = firstLength;
        int pos = 0;
        while (true) {
            // The first segment's length comes from firstLength; each later length is read from
            // the character just after the previous segment.
            final char[] chars = packed.substring(pos, pos + length).toCharArray();
            for (int i = 0; i < chars.length; ++i) {
                // Each character is XORed with the key combined with the table entry at its
                // position in the segment, the table repeating as the position passes its length.
                chars[i] = (char)(chars[i] ^ (key ^ table[i % table.length]));
            }
            target[count++] = new String(chars).intern();
            pos += length;
            // Stops once the position reaches or passes the end, so a segment that ends the input
            // returns without reading a further length character.
            if (pos >= packed.length()) {
                return count;
            }
            // The length character's numeric value is the next segment length, and the increment
            // skips it so it is not decoded.
            length = packed.charAt(pos);
            ++pos;
        }
    }
}
