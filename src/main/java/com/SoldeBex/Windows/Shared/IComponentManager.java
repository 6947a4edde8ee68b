/*
 * Operations the main frame offers for the components in its tabs or internal frames: closing the
 * selected component, the one left or right of it, or groups of them; unlocking; and showing a
 * component, given either as a class name or as an instance, with separate tab and internal-frame
 * labels.
 */
package com.SoldeBex.Windows.Shared;

import javax.swing.JComponent;

/**
 * The main frame's handling of the components it shows in its tabs or internal frames.
 */
public interface IComponentManager {

	public void closeSelectedComponent();
	public void closeLeftSelectedComponent();
	public void closeRightSelectedComponent();
	public void closeAllLeftComponents();
	public void closeAllRightComponents();
	public void closeAllComponents();
	public void unlockAllComponents();
	public JComponent showAndLockComponent(String componentClassName, String tabLabel, String mdiLabel);
	public void showComponent(String componentClassName, String tabLabel, String mdiLabel, boolean unique);
	public void showComponent(JComponent c, String tabLabel, String mdiLabel);
}
