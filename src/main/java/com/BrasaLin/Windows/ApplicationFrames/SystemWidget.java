/*
 * Builds a tabbed panel with five tabs: application exceptions, Java system properties,
 * environment variables, a scrolling change-log list and a cartoon widget. It also returns the
 * name, label, description and uniqueness flag that ISaveableFrame asks for. All tabs are added in
 * the constructor in a fixed order. If any step throws, the stack trace is printed and the tabs
 * added before the failure remain.
 */
package com.BrasaLin.Windows.ApplicationFrames;

import com.SoldeBex.Shared.ChangeLog_Qualavo;
import com.BrasaLin.Windows.Refraction.DelayTime.CartoonWidget;
import com.BrasaLin.Windows.Shared.EnvironmentVariablesWidget;
import com.BrasaLin.Windows.Shared.ExceptionMonitorPanel;
import com.BrasaLin.Windows.Shared.JavaSystemPropertiesWidget;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

//*****************************************************************************
//
// Display dialog for application system info.
//
// Tabs:
//
// 1. Application exceptions
// 2. Java system properties
// 3. Environment variables
// 4. Pecos change log
// 5. Refractor cartoon
//
//*****************************************************************************
public
class  SystemWidget
extends JTabbedPane
implements ISaveableFrame
{
public
String TAB_NAME()
{
	// The tab name is the class's own fully qualified name.
	return "com.BrasaLin.Windows.ApplicationFrames.SystemWidget";
}
public
String TAB_LABEL()
{
	return "System";
}
public
String TAB_DESCRIPTION()
{
	return "System";
}
public
boolean TAB_UNIQUE()
{
	return true;
}
//****************************************************************
// Constructor
// Display dialog for system properties.
//****************************************************************
public SystemWidget()
{
	try
	{
		addTab("Application exceptions", new ExceptionMonitorPanel());
		addTab("Java system properties", new JavaSystemPropertiesWidget());
		addTab("Environment variables", new EnvironmentVariablesWidget());
		ChangeLog_Qualavo cl = ChangeLog_Qualavo.singleton();
		// The list model comes from the change-log singleton, so every SystemWidget shows whatever
		// that model holds.
		DefaultListModel<String> model = cl.getListModel();
		JList<String> list = new JList<String>();
		list.setModel(model);
		JScrollPane scrollPane = new JScrollPane();
		// The list is set as the viewport view, so a log longer than the tab scrolls.
		scrollPane.getViewport().setView(list);
		addTab("Change log", scrollPane);
		addTab("Refractor cartoon", new CartoonWidget());
	}
	catch (Exception ex)
	{
		ex.printStackTrace();
	}
}
}
