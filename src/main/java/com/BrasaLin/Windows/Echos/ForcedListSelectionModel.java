/*
 * Single-selection model where clearSelection and removeSelectionInterval do nothing, so once a
 * row is selected the list never returns to having no selection.
 */
package com.BrasaLin.Windows.Echos;

import javax.swing.DefaultListSelectionModel;
import javax.swing.ListSelectionModel;

/**
 * Single-selection ListSelectionModel whose selection can't be cleared or removed
 */
public class ForcedListSelectionModel extends DefaultListSelectionModel
{
	public ForcedListSelectionModel()
	{
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	}
	
	@Override
	public void clearSelection() {}
	
	@Override
    public void removeSelectionInterval(int index0, int index1) {}
}
