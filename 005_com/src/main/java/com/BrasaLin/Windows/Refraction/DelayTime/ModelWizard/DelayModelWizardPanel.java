package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.PolygonUsage;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.CheckState;
import com.BrasaLin.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Refraction.RefractionContext;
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

public class DelayModelWizardPanel extends LinearLayoutWidget implements WizardPage, ListSelectionListener,
		ActionListener {

	protected DelayTimeSettings settings;
	protected JList<String> modeList;
	protected JPanel cardPanel;
	protected CardLayout cardLayout;

	protected LinearLayoutWidget typePanel;
	protected JTextField thresholdField;
	protected class UsageComboBox extends JComboBox<String> {

		private static final String[] labels;

		// Builds the label table from its encoded form.
		static {
			String[] decoded = new String[3];
			int count = 0;
			String encoded = "";
			int length = ""
					.length();
			char segmentLength = '\u000e';
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = encoded.substring(pos, pos + segmentLength).toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 68;
							break;
						case 1:
							mask = 36;
							break;
						case 2:
							mask = 1;
							break;
						case 3:
							mask = 62;
							break;
						case 4:
							mask = 103;
							break;
						case 5:
							mask = 117;
							break;
						default:
							mask = 30;
							break;
					}
					chars[index] = (char) (chars[index] ^ (54 ^ mask));
				}
				decoded[count++] = new String(chars).intern();
				if ((pos += segmentLength) < length) {
					segmentLength = encoded.charAt(pos);
					continue;
				}
				labels = decoded;
				break;
			}
		}

		public UsageComboBox() {
			addItem(labels[2]);
			addItem(labels[0]);
			addItem(labels[1]);
		}

		public PolygonUsage getUsage() {
			return PolygonUsage.values()[getSelectedIndex()];
		}
	}
	protected JComboBox<String> thresholdUsageCombo;

	protected LinearLayoutWidget levelPanel;
	protected JTextField firstValueField;
	protected JTextField secondValueField;
	protected JComboBox<String> levelUsageCombo;

	protected LinearLayoutWidget rangePanel;
	protected JTextField minFrequencyField;
	protected JTextField maxFrequencyField;

	protected LinearLayoutWidget selectionPanel;
	protected JTextField frequencyField;
	protected JComboBox<String> frequencyUsageCombo;
	protected ComboStringListWrapper frequencyWrapper;
	protected JButton frequencyButton;

	protected ComboStringListWrapper listWrapper;
	protected LinearLayoutWidget listPanel;
	protected JButton listButton;
	
	protected LinearLayoutWidget modePanel;
	protected JComboBox<String> modeCombo;
	
	DelayModel dataSource;	
	
	protected boolean updating;

	private static final String[] texts;

	// Builds the text table from its two encoded parts.
	static {
		String[] decoded = new String[22];
		int count = 0;
		String encoded = "";
		int length = ""
				.length();
		char segmentLength = '\'';
		int pos = -1;
		outer: while (true) {
			int key = 65;
			pos++;
			String segment = encoded.substring(pos, pos + segmentLength);
			int part = -1;
			while (true) {
				char[] chars = segment.toCharArray();
				for (int index = 0; index < chars.length; index++) {
					int mask;
					switch (index % 7) {
						case 0:
							mask = 55;
							break;
						case 1:
							mask = 35;
							break;
						case 2:
							mask = 29;
							break;
						case 3:
							mask = 54;
							break;
						case 4:
							mask = 1;
							break;
						case 5:
							mask = 63;
							break;
						default:
							mask = 39;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch (part) {
					case 0:
						decoded[count++] = value;
						if ((pos += segmentLength) < length) {
							segmentLength = encoded.charAt(pos);
							break;
						}
						texts = decoded;
						break outer;
					default:
						decoded[count++] = value;
						if ((pos += segmentLength) < length) {
							segmentLength = encoded.charAt(pos);
							continue outer;
						}
						encoded = "";
						length = ""
								.length();
						segmentLength = '\u001a';
						pos = -1;
						break;
				}
				key = 118;
				pos++;
				segment = encoded.substring(pos, pos + segmentLength);
				part = 0;
			}
		}
	}

	public DelayModelWizardPanel(DelayTimeSettings s, DelayModel p) {
		super(LinearLayoutWidget.Direction.Horizontal, 3, null);
		modeList = new JList<String>();
		cardPanel = new JPanel();
		cardLayout = new CardLayout();
		thresholdField = new JTextField(texts[12]);
		thresholdUsageCombo = new JComboBox<String>();
		firstValueField = new JTextField(texts[4]);
		secondValueField = new JTextField(texts[4]);
		levelUsageCombo = new JComboBox<String>();
		minFrequencyField = new JTextField(texts[4]);
		maxFrequencyField = new JTextField(texts[19]);
		frequencyField = new JTextField(texts[4]);
		frequencyUsageCombo = new JComboBox<String>();
		frequencyWrapper = new ComboStringListWrapper();
		listWrapper = new ComboStringListWrapper();
		modeCombo = new JComboBox<String>();
		updating = false;

		try {
			dataSource = p;
			Table_Abstract a = dataSource.getPrimaryTable();
			Table_Abstract b = dataSource.getSecondaryTable();
			settings = s;
			
			typePanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			levelPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			selectionPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			modePanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			listPanel = new LinearLayoutWidget(Direction.Vertical, 0, null);
			rangePanel = new LinearLayoutWidget(Direction.Vertical, 0, null);

			listPanel.addComponent(new JLabel(texts[10]), 0);
			listPanel.addComponent(listWrapper, 0);
			listButton = listPanel.createButton(texts[15], this, 0);
			listPanel.addStretch(100);

			listWrapper.setStringArray(CheckState.listNames(a, b));

			modeCombo.addItem(texts[8]);
			modeCombo.addItem(texts[20]);
			modeCombo.setSelectedIndex(0);

			modePanel.addComponent(new JLabel(texts[9]), 0);
			modePanel.addComponent(modeCombo, 0);
			modePanel.addStretch(100);

			selectionPanel.addComponent(new JLabel(texts[7]), 0);
			selectionPanel.addComponent(frequencyField, 0);
			selectionPanel.createGapLabel(10);
			selectionPanel.addComponent(frequencyUsageCombo, 0);
			selectionPanel.createGapLabel(10);
			selectionPanel.addComponent(new JLabel(texts[16]), 0);
			selectionPanel.addComponent(frequencyWrapper, 0);
			frequencyButton = selectionPanel.createButton(texts[5], this, 0);
			selectionPanel.addStretch(100);

			ArrayList<String> freqs = CheckState.listDefaultNames();
			freqs.add(0, texts[0]);
			frequencyWrapper.setStringArray(freqs);
			populateUsageCombo(frequencyUsageCombo);

			rangePanel.addComponent(new JLabel(texts[14]), 0);
			rangePanel.addComponent(minFrequencyField, 0);
			rangePanel.addComponent(new JLabel(texts[17]), 0);
			rangePanel.addComponent(maxFrequencyField, 0);
			rangePanel.addStretch(100);

			levelPanel.addComponent(new JLabel(texts[18]), 0);
			levelPanel.addComponent(firstValueField, 0);
			levelPanel.addComponent(new JLabel(texts[6]), 0);
			levelPanel.addComponent(secondValueField, 0);
			levelPanel.createGapLabel(10);
			levelPanel.addComponent(levelUsageCombo, 0);
			levelPanel.addStretch(100);

			populateUsageCombo(levelUsageCombo);

			typePanel.addComponent(new JLabel(texts[2]), 0);
			typePanel.addComponent(thresholdField, 0);
			typePanel.createGapLabel(10);
			typePanel.addComponent(thresholdUsageCombo, 0);
			typePanel.addStretch(100);

			populateUsageCombo(thresholdUsageCombo);

			cardPanel.setLayout(cardLayout);
			DefaultListModel<String> model = new DefaultListModel<String>();

			model.addElement(settings.typePageName);
			model.addElement(settings.levelPageName);
			model.addElement(settings.selectionPageName);
			model.addElement(settings.modePageName);
			model.addElement(settings.listPageName);

			cardPanel.add(typePanel, settings.typePageName);
			cardPanel.add(levelPanel, settings.levelPageName);
			cardPanel.add(selectionPanel, settings.selectionPageName);
			cardPanel.add(modePanel, settings.modePageName);
			cardPanel.add(listPanel, settings.listPageName);
			cardPanel.add(rangePanel, settings.rangePageName);
			modeList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			modeList.getSelectionModel().addListSelectionListener(this);
			modeList.setModel(model);

			LinearLayoutWidget leftPanel = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
			leftPanel.addComponent(new JLabel(texts[3]), 0);
			leftPanel.addComponent(new JScrollPane(modeList), 10);
			createGapLabel(30);

			addComponent(cardPanel, 10);
			modeList.setSelectedIndex(0);

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		try {
			Table_Abstract a = dataSource.getPrimaryTable();
			Table_Abstract b = dataSource.getSecondaryTable();

			if (e.getSource() == frequencyButton) {
				ArrayList<String> freqs = CheckState.listNames(a, b);
				freqs.add(0, texts[13]);
				frequencyWrapper.setStringArray(freqs);
				return;
			}

			if (e.getSource() != listButton) {
				return;
			}

			listWrapper.setStringArray(CheckState.listNames(a, b));

		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void refreshVisibility() {
		try {
			settings.polygonSettings = RefractionContext.getInstance().getPolygonSettings();
			thresholdUsageCombo.setVisible(settings.polygonSettings.isEnabled());
			frequencyUsageCombo.setVisible(settings.polygonSettings.isEnabled());
			levelUsageCombo.setVisible(settings.polygonSettings.isEnabled());

			if (settings.polygonSettings.isEnabled() == false) {
				thresholdUsageCombo.setSelectedIndex(0);
				frequencyUsageCombo.setSelectedIndex(0);
				levelUsageCombo.setSelectedIndex(0);
			}

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public GenericObjectListener getListener() {
		return null;
	}

	protected void populateUsageCombo(JComboBox<String> c) {
		try {
			c.addItem(texts[21]);
			c.addItem(texts[1]);
			c.addItem(texts[11]);
			c.setSelectedIndex(0);
			c.setVisible(settings.polygonSettings.isEnabled());
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {

		try {
			if (updating == true) {
				return;
			}
			settings.currentPageName = modeList.getSelectedValue();
			cardLayout.show(cardPanel, settings.currentPageName);
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected PolygonUsage getUsage(JComboBox<String> c) {

		try {
			if (c.getSelectedIndex() == 1) {
				return PolygonUsage.Inside;
			}
			if (c.getSelectedIndex() == 2) {
				return PolygonUsage.Outside;
			}
			return PolygonUsage.NotUsed;
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return PolygonUsage.NotUsed;
		}
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public void applyValues() {
		try {
			settings.listSelection = listWrapper.getSelectedString();
			settings.firstModeSelected = modeCombo.getSelectedIndex() == 0;
			settings.frequency = Tools_Widget.extractDouble(frequencyField, 1000., 1., 100000.);
			settings.frequencyUsage = getUsage(frequencyUsageCombo);
			settings.frequencyEntryChosen = frequencyWrapper.getSelectedIndex() >= 1;
			settings.frequencyEntry = frequencyWrapper.getSelectedString();
			settings.firstValue = Tools_Widget.extractDouble(firstValueField, 0.0, -1.e20, 1.e20);
			settings.secondValue = Tools_Widget.extractDouble(secondValueField, 0.0, -1.e20, 1.e20);
			settings.levelUsage = getUsage(levelUsageCombo);
			settings.threshold = Tools_Widget.extractDouble(thresholdField, 0.0, -1.e20, 1.e20);
			settings.thresholdUsage = getUsage(thresholdUsageCombo);
			settings.minFrequency = Tools_Widget.extractDouble(minFrequencyField, 1000.0, 100.0, 20000.0);
			settings.maxFrequency = Tools_Widget.extractDouble(maxFrequencyField, 1000.0, 100.0, 20000.0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	@Override
	public void reloadModes() {

		try {
			updating = true;
			int currentIndex = modeList.getSelectedIndex();
			DefaultListModel<String> newModel = new DefaultListModel<String>();
			newModel.addElement(settings.typePageName);
			newModel.addElement(settings.levelPageName);
			newModel.addElement(settings.selectionPageName);
			newModel.addElement(settings.modePageName);
			newModel.addElement(settings.listPageName);
			currentIndex = Math.min(currentIndex, 4);
			modeList.setModel(newModel);
			modeList.setSelectedIndex(currentIndex);
			settings.currentPageName = modeList.getSelectedValue();
			cardLayout.show(cardPanel, settings.currentPageName);
			updating = false;

		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}

		updating = false;
	}
}
