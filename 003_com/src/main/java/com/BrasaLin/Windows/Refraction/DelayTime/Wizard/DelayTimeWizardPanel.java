/*
 * Swing wizard page for editing delay-time settings, with a page list on the left and a CardLayout
 * panel showing the card whose name matches the selected list entry. The constructor builds six
 * sub-panels, fills their combo boxes and registers itself as list-selection and button listener.
 * valueChanged and updatePages keep settings.currentPage in step with the visible card.
 * updateState pulls the current polygon from RefractionContext, and saveSettings copies every
 * field back into the shared settings object. All labels come from a static table built at class
 * load, so it is ready before any constructor runs.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.Wizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings2;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.DebugFlags;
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
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class DelayTimeWizardPanel extends LinearLayoutWidget implements WizardPage, ListSelectionListener, ActionListener
	{
	/**
	 * Settings object passed in by the caller; the panel reads page names from it and writes user
	 * input back into it, so the caller sees each change directly.
	 */
	protected DelayTimeSettings2 settings;
	
	protected JList<String>		pageList		= new JList<String>();
	protected JPanel			cardPanel		= new JPanel();
	protected CardLayout		cardLayout		= new CardLayout();
	protected LinearLayoutWidget		firstPanel;
	protected JTextField		firstValueField;
	protected JComboBox<String>		firstModeBox;
	protected LinearLayoutWidget		secondPanel;
	protected JTextField		secondMinField;
	protected JTextField		secondMaxField;
	protected JComboBox<String>		secondModeBox;
	protected LinearLayoutWidget		frequencyPanel;
	protected JTextField		lowFrequencyField;
	protected JTextField		highFrequencyField;
	protected LinearLayoutWidget		thirdPanel;
	protected JTextField		thirdValueField;
	protected JComboBox<String>		thirdModeBox;
	protected ComboStringListWrapper	thirdListWrapper;
	protected JButton thirdButton;
	protected ComboStringListWrapper	fourthListWrapper;
	protected LinearLayoutWidget		fourthPanel;
	protected JButton fourthButton;
	protected LinearLayoutWidget		fifthPanel;
	protected JComboBox<String>		fifthModeBox;
	/**
	 * Set while updatePages swaps the list model, so that valueChanged ignores the selection
	 * events this fires.
	 */
	protected boolean			suppressSelection;

	/**
	 * Combo box offering the three polygon usage choices in a fixed order.
	 */
	protected class UsageComboBox extends JComboBox<String>
		{
		/**
		 * Item labels for this combo box, built once when the class loads.
		 */
		private static final String[] usageLabels;
		// decodes the packed item labels
		static
			{
			String[] list = new String[3];
			int idx = 0;
			String key = "";
			// Each pass takes a chunk of ioffset characters, XORs each character with 18 ^ a mask
			// that cycles over seven positions, and stores the result; the character after the
			// chunk gives the next chunk length.
			int keyLength = key.length();
			int ioffset = 18;
			int idx2 = -1;

			while (true)
				{
				idx2++;
				char[] digits = key.substring(idx2, idx2 + ioffset).toCharArray();
				for (int ii = 0; ii < digits.length; ii++)
					{
					int masknum;
					switch (ii % 7)
						{
						case 0: masknum = 98;
							break;
						case 1: masknum = 38;
							break;
						case 2: masknum = 29;
							break;
						case 3: masknum = 118;
							break;
						case 4: masknum = 65;
							break;
						case 5: masknum = 120;
							break;
						default: masknum = 98;
							break;
						}
					digits[ii] = (char) (digits[ii] ^ (18 ^ masknum));
					}
				list[idx++] = new String(digits).intern();
				if ((idx2 += ioffset) >= keyLength) break;
				ioffset = key.charAt(idx2);
				}
			usageLabels = list;
			}
		
		public UsageComboBox()
			{
			// The shared static value is read before the items are added; when it is still null, a
			// four-slot context array is handed to RefractionContext.
			String lockObject2 = DelayTimeWizardPanel.getSharedValue();

			addItem(usageLabels[0]);
			addItem(usageLabels[2]);
			addItem(usageLabels[1]);

			if (lockObject2 == null) {
				RefractionContext.prepareContexts(new RefractionContext[4]);
			}
			
			}

		/**
		 * Maps the selected index straight to the enum constant at that ordinal, so an item must
		 * be selected and the item order must follow the enum order.
		 */
		public PolygonUsage getUsage()
			{
			return PolygonUsage.values()[getSelectedIndex()];
			}

		}
	
	/**
	 * This page provides no listener; callers receive null.
	 */
	@Override
	public GenericObjectListener getListener() 
		{
		
		return null;
		}

	/**
	 * Item order matters: selectedUsage reads index 0 as NotUsed, 1 as Inside and 2 as Outside.
	 * The box is hidden when the settings have no polygon, since the choice means nothing without
	 * one.
	 */
	protected void populateUsageBox(JComboBox<String> inBox)
		{
		try
			{
			inBox.addItem(labels[9]);
			inBox.addItem(labels[17]);
			inBox.addItem(labels[11]);
			inBox.setSelectedIndex(0);
			inBox.setVisible(settings.polygon.hasPolygon());
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	/**
	 * Any index other than 1 or 2 gives NotUsed, including -1 when nothing is selected; an
	 * exception also falls back to NotUsed.
	 */
	protected PolygonUsage selectedUsage(JComboBox<String> inBox)
		{
		try
			{
			if (inBox.getSelectedIndex() == 1) return PolygonUsage.Inside;
			if (inBox.getSelectedIndex() == 2) return PolygonUsage.Outside;
			return PolygonUsage.NotUsed;
			}
		catch (Exception e)
			{
			ExceptionMonitor.add(e);
			return PolygonUsage.NotUsed;
			}
		}

	/**
	 * Called when the page is shown; it refreshes the polygon from the context before setting the
	 * usage boxes' visibility.
	 */
	@Override
	public void updateState()
		{
		try
			{
				settings.polygon = RefractionContext.getInstance().getPolygon();
				firstModeBox.setVisible(settings.polygon.hasPolygon());
				thirdModeBox.setVisible(settings.polygon.hasPolygon());
				secondModeBox.setVisible(settings.polygon.hasPolygon());
				// Without a polygon, each box is reset to index 0 so that a later saveSettings
				// records NotUsed rather than a stale Inside or Outside.
				if (settings.polygon.hasPolygon() == false)
					{
					firstModeBox.setSelectedIndex(0);
					thirdModeBox.setSelectedIndex(0);
					secondModeBox.setSelectedIndex(0);
					}
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}

	/**
	 * This page never blocks the wizard from going on.
	 */
	@Override
	public boolean isReady() { return true; }

	/**
	 * Builds the widgets first, outside the try, so the fields are non-null even if the layout
	 * code below throws and is logged.
	 */
	public DelayTimeWizardPanel(DelayTimeSettings2 inSettings)
		{
		super(Direction.Horizontal,3, null);
		firstValueField = new JTextField(labels[4]);
		firstModeBox = new JComboBox<String>();
		secondMinField = new JTextField(labels[5]);
		secondMaxField = new JTextField(labels[5]);
		secondModeBox = new JComboBox<String>();
		lowFrequencyField = new JTextField(labels[5]);
		highFrequencyField = new JTextField(labels[18]);
		thirdValueField = new JTextField(labels[5]);
		thirdModeBox = new JComboBox<String>();
		thirdListWrapper = new ComboStringListWrapper();
		fourthListWrapper  = new ComboStringListWrapper();
		fifthModeBox = new JComboBox<String>();
		suppressSelection = false;
		
		try
			{
			settings = inSettings;

			firstPanel = new LinearLayoutWidget(Direction.Vertical,0,null);
			
			secondPanel =  new LinearLayoutWidget(Direction.Vertical,0,null);
			
			thirdPanel =  new LinearLayoutWidget(Direction.Vertical,0,null);
			fifthPanel =  new LinearLayoutWidget(Direction.Vertical,0,null);
			
			fourthPanel =  new LinearLayoutWidget(Direction.Vertical, 0, null);
			frequencyPanel =  new LinearLayoutWidget(Direction.Vertical,0,null);
			fourthPanel.addComponent(new JLabel(labels[19]), 0);
			fourthPanel.addComponent(fourthListWrapper, 0);
			 fourthButton = fourthPanel.createButton(labels[8], this, 0);
			fourthPanel.addStretch(100);
			// The fourth list shows the debug flag names with no placeholder, unlike the third
			// list.
			fourthListWrapper.setStringArray(DebugFlags.getNameList());

			fifthModeBox.addItem(labels[21]);
			fifthModeBox.addItem(labels[20]);
			fifthModeBox.setSelectedIndex(0);
			fifthPanel.addComponent(new JLabel(labels[0]), 0);
			fifthPanel.addComponent(fifthModeBox, 0);
			fifthPanel.addStretch(100);
			thirdPanel.addComponent(new JLabel(labels[6]), 0);
			thirdPanel.addComponent(thirdValueField, 0);
			thirdPanel.createGapLabel(10);
			thirdPanel.addComponent(thirdModeBox, 0);
			
			
			thirdPanel.createGapLabel(10);
			thirdPanel.addComponent(new JLabel(labels[13]), 0);
			thirdPanel.addComponent(thirdListWrapper, 0);
			thirdButton = thirdPanel.createButton(labels[14], this, 0);
			thirdPanel.addStretch(100);
			// A placeholder entry is put at index 0 of the third list; saveSettings treats index 0
			// as no filter chosen.
			ArrayList<String> dList2 = DebugFlags.getNameList();
			dList2.add(0, labels[15]);
			thirdListWrapper.setStringArray(dList2);
			populateUsageBox(thirdModeBox);
			
			frequencyPanel.addComponent(new JLabel(labels[3]), 0);
			frequencyPanel.addComponent(lowFrequencyField, 0);
			frequencyPanel.addComponent(new JLabel(labels[1]), 0);
			frequencyPanel.addComponent(highFrequencyField, 0);
			frequencyPanel.addStretch(100);
			
			
			secondPanel.addComponent(new JLabel(labels[16]), 0);
			secondPanel.addComponent(secondMinField, 0);
			secondPanel.addComponent(new JLabel(labels[10]), 0);
			secondPanel.addComponent(secondMaxField, 0);
			secondPanel.createGapLabel(10);
			secondPanel.addComponent(secondModeBox, 0);
			secondPanel.addStretch(100);
			populateUsageBox(secondModeBox);
			
			
			firstPanel.addComponent(new JLabel(labels[7]), 0);
			firstPanel.addComponent(firstValueField, 0);
			firstPanel.createGapLabel(10);
			firstPanel.addComponent(firstModeBox, 0);
			firstPanel.addStretch(100);
			populateUsageBox(firstModeBox);
			
			cardPanel.setLayout(cardLayout);
			// List entries and cards are added in the same order under the same names (fifth
			// before fourth), because valueChanged shows a card by the selected entry's string.
			DefaultListModel<String> listModel = new DefaultListModel<String>();
			listModel.addElement(settings.firstPageName);
			listModel.addElement(settings.secondPageName);
			listModel.addElement(settings.thirdPageName);
			listModel.addElement(settings.fifthPageName);
			listModel.addElement(settings.fourthPageName);
			listModel.addElement(settings.frequencyPageName);
			cardPanel.add(firstPanel, settings.firstPageName);
			cardPanel.add(secondPanel, settings.secondPageName);
			cardPanel.add(thirdPanel, settings.thirdPageName);
			cardPanel.add(fifthPanel,  settings.fifthPageName);
			cardPanel.add(fourthPanel, settings.fourthPageName);
			cardPanel.add(frequencyPanel, settings.frequencyPageName);
			// The listener goes on the selection model, which JList keeps across setModel, so it
			// still fires after updatePages swaps the model.
			pageList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			pageList.getSelectionModel().addListSelectionListener(this);
			pageList.setModel(listModel);
			
			LinearLayoutWidget listWidget = createLinearLayoutWidget(Direction.Vertical,3,null,0);
			listWidget.addComponent(new JLabel(labels[2]), 0);
			listWidget.addComponent(new JScrollPane(pageList), 10);
			
			createGapLabel(30);
			
			addComponent(cardPanel, 10);
			// Selecting index 0 last fires valueChanged once the listener and cards exist, so the
			// first card is shown and recorded as currentPage.
			pageList.setSelectedIndex(0);
			
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
		{
		try
			{
			// Events caused by updatePages are skipped; that method sets currentPage and the card
			// itself.
			if (suppressSelection) return;
			settings.currentPage = pageList.getSelectedValue();
			cardLayout.show(cardPanel, settings.currentPage);
			}
		catch (Exception error) { ExceptionMonitor.add(error); }
		
		}

	/**
	 * Rebuilds the page list because the frequency page appears only in extended mode with mode 0,
	 * while keeping the current selection where possible.
	 */
	@Override
	public void updatePages()
		{
		String lockReason = DelayTimeWizardPanel.getSharedValue();
		try
			{
			boolean hasOpenC = settings.extended;
			boolean includeFifthPage = hasOpenC && settings.mode == 0;
			suppressSelection = true;
			// The old index is read before the model is replaced, since setModel clears the
			// selection.
			int selectedIndex = pageList.getSelectedIndex();
			DefaultListModel<String> listModel = new DefaultListModel<String>();
			listModel.addElement(settings.firstPageName);
			listModel.addElement(settings.secondPageName);
			listModel.addElement(settings.thirdPageName);
			listModel.addElement(settings.fifthPageName);
			listModel.addElement(settings.fourthPageName);
			if (includeFifthPage) {
				listModel.addElement(settings.frequencyPageName);
			}
			// Caps the index at 4, the last of the five always-present entries; for example, with
			// the frequency page selected (index 5) and the page then dropped, selection moves to
			// index 4.
			if (!includeFifthPage || lockReason == null) selectedIndex = Math.min(selectedIndex, 4);
			pageList.setModel(listModel);
			pageList.setSelectedIndex(selectedIndex);
			settings.currentPage = pageList.getSelectedValue();
			cardLayout.show(cardPanel, settings.currentPage);

			suppressSelection = false;
			}
		catch (Exception e) { ExceptionMonitor.add(e); }

		// Cleared again outside the try so an exception above cannot leave selection events
		// suppressed.
		suppressSelection = false;
		if (RefractionContext.getStatus() != null) {
			DelayTimeWizardPanel.setSharedValue("");
		}
		}
	
	/**
	 * Both buttons reload the debug flag names; any other source is ignored.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
		{
		try
			{
			RefractionContext.getInstance();
			if (e.getSource() == thirdButton)
				{
				ArrayList<String> dList = DebugFlags.getNameList();
				// A placeholder is put first again so index 0 keeps meaning no filter for
				// saveSettings.
				dList.add(0, labels[12]);
				thirdListWrapper.setStringArray(dList);
				return;
				}
			if (e.getSource() != fourthButton) return;
				{
				fourthListWrapper.setStringArray(DebugFlags.getNameList());
				return;
				}
			}
		catch (Exception exception)
			{
			ExceptionMonitor.add(exception);
			}		
		}

	/**
	 * Static, so it is shared by every instance and by UsageComboBox; the label table's static
	 * block sets it to an empty string during class load.
	 */
	private static String sharedValue;

	public static void setSharedValue(String value) {
		sharedValue = value;
	}

	public static String getSharedValue() {
		return sharedValue;
	}

	/**
	 * Copies every widget value into the settings; the number fields are parsed by
	 * Tools_Widget.extractDouble with a fallback and range given per field.
	 */
	@Override
	public void saveSettings()
		{
		try
			{
			settings.fourthFilterName = fourthListWrapper.getSelectedString();
			// The first item of the fifth box means default mode; any other choice stores false.
			settings.fifthDefaultMode = (fifthModeBox.getSelectedIndex() == 0);
			settings.thirdValue = Tools_Widget.extractDouble(thirdValueField, 1000.0, 1.0, 10000000.0);
			settings.thirdUsage = selectedUsage(thirdModeBox);

			DelayTimeSettings2 localSettings = settings;
			// Index 0 is the placeholder entry and -1 means no selection, so only index 1 or above
			// counts as a chosen filter.
			int selectedIndex = thirdListWrapper.getSelectedIndex();
			boolean nonNoneFilter = false;
			if (selectedIndex >= 1) {
				nonNoneFilter = true;
			}
			
			localSettings.thirdFilterSelected = nonNoneFilter;

			settings.thirdFilterName = thirdListWrapper.getSelectedString();
			
			settings.secondMin = Tools_Widget.extractDouble(secondMinField, 0.0, -1e20, 1e20);
			settings.secondMax = Tools_Widget.extractDouble(secondMaxField, 0.0, -1e20, 1e20);
			settings.secondUsage = selectedUsage(secondModeBox);
			settings.firstValue = Tools_Widget.extractDouble(firstValueField, 0.0, -1e20, 1e20);
			settings.firstUsage = selectedUsage(firstModeBox);

			settings.lowFrequency = Tools_Widget.extractDouble(lowFrequencyField, 1000.0, 100.0, 20000.0);
			settings.highFrequency = Tools_Widget.extractDouble(highFrequencyField, 1000.0, 100.0, 20000.0);
			}
		catch (Exception e) { ExceptionMonitor.add(e); }
		}
	
	/**
	 * Label table indexed by fixed positions throughout the class; it holds 22 entries.
	 */
	private static final String[] labels;
	// decodes the packed label table; the entries are split over two keys with different seeds
	static{
		String[] list = new String[22];
		int idx = 0;
		String key = "";
		
        // Chunks are cut as in UsageComboBox, each character XORed with seed ^ a mask that cycles
        // over seven positions; the first chunk's length is set below, and the character after
        // each chunk gives the next length.
        int keyLength = key.length();
        int ioffset = 35;
		int seed = 16;
		boolean secondKey = false;

		setSharedValue("");

        int idx2 = -1;
        while (true) {
        	idx2++;
        	String tmpStr = key.substring(idx2, idx2 + ioffset);
            char[] digits = tmpStr.toCharArray();
        	
        	for(int ii = 0; ii < digits.length; ii++){
        		int masknum;
        		switch(ii % 7){
	    		case 0: masknum = 72;		
	    			break;
	    		case 1: masknum = 12;		
	    			break;
	    		case 2: masknum = 1;		
	    			break;
	    		case 3: masknum = 12;		
	    			break;
	    		case 4: masknum = 62;		
	    			break;
	    		case 5: masknum = 9;		
	    			break;
	    		default: masknum = 85; 		
	    			break;
	    		}
        		digits[ii] = (char) (digits[ii] ^ (seed ^ masknum));
        	}
    		list[idx++] = (new String(digits)).intern();
    		
    		// Once the first key is used up, the loop switches to the second key with its own
    		// first chunk length and seed, then stops after that key ends.
    		if ((idx2 += ioffset) < keyLength) {
    			ioffset = key.charAt(idx2);
    			continue;
    		}
    		if (secondKey) {
    			break;
    		}
    		key = "";
    		keyLength = key.length();
    		ioffset = 26;
    		idx2 = -1;
    		seed = 123;
    		secondKey = true;
        }
		
		labels = list;
		}

	}
