package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.Shared.ButtonTabComponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;

/**
 * SPSTopLevelWidget is a JSplitPane that contains a JTabbedPane (on the right) and a geometry project manager (on the left) that can be used to add/open geometry projects.
 *
 */
public class SPSTopLevelWidget extends JSplitPane implements ActionListener, GenericObjectListener.Listener, Messenger.Listener, ItemListener, ISaveableFrame
{
	@Override public String TAB_NAME() { return "com.BrasaLin.Windows.Geometry.SPSTopLevelWidget"; }
	@Override public String TAB_LABEL() { return "Geom/SPS"; };
	@Override public String TAB_DESCRIPTION() { return "Geom/SPS"; }
	@Override public boolean TAB_UNIQUE() { return true; };

	protected JTabbedPane m_mainTabs = new JTabbedPane();
	protected GeometryProjectManagerWidget m_projectWidget;

	/**
	 * Constructor for SPSTopLevelWidget
	 */
	public SPSTopLevelWidget()
	{
		super(JSplitPane.HORIZONTAL_SPLIT);
		try
		{
			// createLeftComponent creates m_projectWidget, which handleGenericObjectListener
			// reads. If that creation fails, the field stays null.
			setRightComponent(m_mainTabs);
			setLeftComponent(createLeftComponent());
			setOneTouchExpandable(true);
			Messenger.singleton().addListener(this);
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
	}

	/**
	 * Create the project manager for the left side of pane
	 * @return Container for the project manager
	 */
	protected JComponent createLeftComponent()
	{
		try
		{
			LinearLayoutWidget main = LinearLayoutWidget.vert(0, null);

			m_projectWidget = new GeometryProjectManagerWidget(this);
			main.addComponent(m_projectWidget, 10);

			return main;
		}
		catch(Exception ex) { ExceptionMonitor.add(ex); }
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
	}

	@Override
	public void handleMessenger(Messenger.Message message, Object sender, Object data)
	{
	}

	@Override
	public void handleGenericObjectListener(Object sender, Object data)
	{
		try
		{
			String name = m_projectWidget.ProjectName;
			String origin = m_projectWidget.ProjectOrigin;
			// The tab title combines the project name and origin, for example name "A" with origin
			// "B" gives "A(B)". This title is the only key used to find an already open project.
			String tab = String.format("%s(%s)", name, origin);

			//Check to see if there is already a tab with that name
			for(int n = 0; n < m_mainTabs.getTabCount(); n++)
			{
				String s = m_mainTabs.getTitleAt(n);
				// The title comparison ignores case, so reopening a project whose title differs
				// only in case selects the existing tab instead of building a second widget for
				// it.
				if(s.equalsIgnoreCase(tab))
				{
					m_mainTabs.setSelectedIndex(n);
					return;
				}
			}

			//if we got here we need to add the tab
			if(origin.equalsIgnoreCase(Pecos.Pattern))
			{
				m_mainTabs.addTab(tab, new PatternProjectWidget(name));
				// getTabCount() - 1 is the index of the tab just added, so its header is replaced
				// with a ButtonTabComponent.
				m_mainTabs.setTabComponentAt(m_mainTabs.getTabCount() - 1, new ButtonTabComponent(m_mainTabs));
			}
			if(origin.equalsIgnoreCase(Pecos.SPS))
			{
				m_mainTabs.addTab(tab, new SPSProjectWidget(name));
				m_mainTabs.setTabComponentAt(m_mainTabs.getTabCount() - 1, new ButtonTabComponent(m_mainTabs));
			}
		}
		catch (Exception ex) { ExceptionMonitor.add(ex); }
	}
}
