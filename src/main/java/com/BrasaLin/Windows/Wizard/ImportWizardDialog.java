/*
 * Adds nothing to SimpleWizardDialog. The constructor hands pages, title and size to the
 * four-argument form, so closing the window hides the dialog instead of disposing it.
 */
package com.BrasaLin.Windows.Wizard;

import java.util.ArrayList;

/**
 * The wizard the launcher shows for a new-project import (SEG-Y, Echos, plugin files). It runs
 * like any SimpleWizardDialog: showDialog() blocks, and Finish tells whether the user got to the
 * end (or a page sent "finish").
 */
public class ImportWizardDialog extends SimpleWizardDialog
{
	public ImportWizardDialog(ArrayList<Page> pages, String title, int width, int height)
	{
		super(pages, title, width, height);
	}
}
