/*
 * Builds a wizard page with one combo box that writes into a shared DelayParams which layer, and
 * which of velocity, elevation or delay-time column, the model uses, and shows a status line for
 * that choice. refreshPage fills the combo with a default entry, plus three entries per layer when
 * a velocity column for index 0 exists, and preselects the entry whose column name matches the one
 * given through setColumnName. applySettings turns the selected index back into the useVelocity,
 * useElevation, useDelayTime and layerIndex fields. updateStatus calls applySettings before
 * picking its text, so delayParams is rewritten on every user change. setColumnName has to be
 * called before refreshPage to affect the preselection.
 */
package com.BrasaLin.Windows.Refraction.DelayTime.ModelWizard;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.ColumnNames;
import com.BrasaLin.Refraction.DelayTime.DelayParams;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;

public class DelayTimeColumnPage extends LinearLayoutWidget implements ItemListener, WizardPage
{
	protected DelayParams delayParams = null;
	protected JComboBox<String> modelCombo = new JComboBox<String>();
	/**
	 * Starts true so item events fired while the constructor builds the combo are ignored;
	 * refreshPage sets it true again for each rebuild and false once done.
	 */
	protected boolean ignoreEvents = true;
	protected JLabel statusLabel = new JLabel();
	/**
	 * Compared case-insensitively in refreshPage against each layer's velocity, elevation and
	 * delay-time column names; setColumnName keeps it non-null.
	 */
	protected String columnName = "";
	public DelayTimeColumnPage(DelayParams dp)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		try
		{
			delayParams = dp;

			createGapLabel(10);
			LinearLayoutWidget w = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			w.addComponent(new JLabel(strings[9]), 0);
			w.addComponent(modelCombo, 10);
			modelCombo.addItemListener(this);
			createGapLabel(10);
			addComponent(statusLabel, 0);
			// Fills the combo and runs updateStatus, so delayParams already holds the default
			// selection when construction ends.
			refreshPage();
			modelCombo.addItemListener(this);
			this.addStretch(10);
			
			updateStatus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void refreshPage()
	{
		try
		{
			this.ignoreEvents = true;
			modelCombo.removeAllItems();
			modelCombo.addItem(strings[0]);
			modelCombo.setSelectedIndex(0);
			
			// Without this column only the default entry is offered, and applySettings then maps
			// index 0 to velocity with layerIndex 0.
			boolean vel = ColumnNames.hasColumn(Pecos.getColNameVel(0), true, true);
			if ( vel )
			{
				// Items go in groups of three per layer: velocity slot, elevation slot, delay-time
				// slot. With layerCount 2 the combo holds indexes 0 to 6, and layer 2 takes 4 to
				// 6.
				for (int i=1;i<=delayParams.layerCount;i++)
				{
					modelCombo.addItem(String.format(strings[3], i));
					modelCombo.addItem(String.format(strings[2], i));
					modelCombo.addItem(String.format(strings[6], i));
				}
				for (int i=1;i<=delayParams.layerCount;i++)
				{
					// Index 1+3(i-1) is layer i's velocity slot, so a name matching layer 2's
					// velocity column selects 4. If several names match, the last match in loop
					// order wins.
					if ( this.columnName.equalsIgnoreCase(Pecos.getColNameVel(i)) )
					{
						int idx = 1+(3*(i-1));
						modelCombo.setSelectedIndex(idx);
					}
					if ( this.columnName.equalsIgnoreCase(Pecos.getColNameElev(i)) )
					{
						int idx = 2+(3*(i-1));
						modelCombo.setSelectedIndex(idx);
					}
					if ( this.columnName.equalsIgnoreCase(Pecos.getColNameDT(i)) )
					{
						int idx = 3+(3*(i-1));
						modelCombo.setSelectedIndex(idx);
					}
				}
			}
			// Events are enabled only after the selection is set, and the status is then refreshed
			// once by direct call instead.
			this.ignoreEvents = false;
			updateStatus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	protected void updateStatus()
	{
		try
		{
			// Writes the current combo choice into delayParams first, so the flags read below
			// match the selection.
			applySettings();
			String txt = strings[7];
			if ( delayParams.useElevation )
				txt = strings[1];
			if ( delayParams.useDelayTime )
				txt = strings[8];
			// applySettings leaves exactly one flag set, so one branch decides the text;
			// layerIndex 0 marks the default entry, or no selection.
			if ( delayParams.useVelocity )
			{
				if ( delayParams.layerIndex >= 1 )
					txt = strings[5];
				else
					txt = strings[4];
			}
			statusLabel.setText(txt);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	public void setColumnName(String columnName)
	{
		try
		{
			this.columnName = columnName;
			// Null becomes the empty string so the equalsIgnoreCase calls in refreshPage cannot
			// throw; the new name takes effect only at the next refreshPage.
			if ( this.columnName == null )
				this.columnName = "";
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			// Skips events raised while refreshPage rebuilds the combo, so updateStatus does not
			// run on a half-filled item list.
			if ( this.ignoreEvents )
				return;
			updateStatus();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public GenericObjectListener getPageListener()
	{
		return null;
	}
	@Override
	public boolean isPageValid()
	{
		// Any selection, including the default entry, is accepted.
		return true;
	}
	@Override
	public void applySettings()
	{
		try
		{
			// selectedModel keeps the displayed item text, not the index.
			delayParams.selectedModel = (String) modelCombo.getSelectedItem();
			delayParams.useDelayTime = false;
			delayParams.useVelocity = false;
			delayParams.useElevation = false;
			int idx = modelCombo.getSelectedIndex();
			// Worked case: index 5 gives idx 4, and 4%3 = 1 sets useElevation with layerIndex
			// 1+4/3 = 2. Index 0, or -1 when nothing is selected, goes to the else branch.
			if ( idx >= 1 )
			{
				idx = idx-1;
				delayParams.useVelocity = ( (idx%3)==0 );
				delayParams.useElevation = ( (idx%3)==1 );
				delayParams.useDelayTime = ( (idx%3)==2 );
				delayParams.layerIndex = 1 + (idx/3);
			}
			else
			{
				delayParams.useVelocity = true;
				delayParams.layerIndex = 0;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	@Override
	public void discardSettings()
	{
	}
	/**
	 * Texts for labels, combo items and status messages, read by index throughout the class.
	 */
	private static final String[] strings;
	// Decodes the encoded string table
	static
	{
		String[] decoded = new String[10];
		int count = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char partLength = '\u0013';
		int pos = -1;
		int key = 64;
		boolean lastBlock = false;
		while (true)
		{
			pos++;
			char[] chars = encoded.substring(pos, pos + partLength).toCharArray();
			for (int n = 0; n < chars.length; n++)
			{
				int mask;
				switch (n % 7)
				{
				case 0: mask = 49; break;
				case 1: mask = 59; break;
				case 2: mask = 98; break;
				case 3: mask = 94; break;
				case 4: mask = 106; break;
				case 5: mask = 122; break;
				default: mask = 93; break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			pos += partLength;
			if ( pos < encodedLength )
			{
				partLength = encoded.charAt(pos);
				continue;
			}
			if ( lastBlock )
				break;
			encoded = "";
			encodedLength = encoded.length();
			partLength = '\u00b7';
			pos = -1;
			key = 109;
			lastBlock = true;
		}
		strings = decoded;
	}



}
