package com.BrasaLin.Windows.Wizard;

import com.SoldeBex.Shared.GenericObjectListener;

/**
 * A page of a SimpleWizardDialog. The dialog calls these as the user opens the wizard and moves
 * between pages.
 */
public interface ISimpleWizardPage
{
	/** Called for every page each time the dialog is shown. */
	public abstract void dialogJustOpened();

	/** The dialog listens to it for a "finish" signal; null when the page sends none. */
	public abstract GenericObjectListener listener();

	/** Asked when Next (or Finish) is pressed; false keeps the wizard on this page. */
	public abstract boolean okayToGoToNextPage();

	/** Called when the page is left with Next or Back. */
	public abstract void leavingPage();

	/** Called each time the page is shown. */
	public abstract void activatePage();
}
