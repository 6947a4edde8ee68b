package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Java2D.Paintables.PolygonShape;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

// Removes traces whose selected points (first, second or middle) lie outside the polygon of the refraction project.
public class TraceRegionFilter extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	protected Ensemble ensemble = null;
	
	protected LinearLayoutWidget layout;

	protected JCheckBox firstCheckBox;
	protected JCheckBox secondCheckBox;
	protected JCheckBox thirdCheckBox;
	
	public TraceRegionFilter()
	{
		try
		{
			Name = strings[8];
			SubMenuPath = strings[19];
			FullMenuPath = strings[9];
			showOutputLabel = false;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	@Override
	public String uniqueID()
	{
		return strings[13];
	}
	
	
	@Override
	public void handleParameterWidgetChanged(Object sender)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	protected void storeParameters(boolean broadcastChange)
	{
		try
		{
			topStatusPanel.bool_put(strings[18], firstCheckBox.isSelected());
			topStatusPanel.bool_put(strings[1], secondCheckBox.isSelected());
			topStatusPanel.bool_put(strings[11], thirdCheckBox.isSelected());
			
			if (broadcastChange) broadcast(this, strings[0]);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void handleGenericObjectListener(Object sender, Object message)
	{
		
	}
	
	
	@Override
	public void itemStateChanged(ItemEvent e)
	{
		
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			storeParameters(true);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			
			storeParameters(false);
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}
	
	
	@Override
	public void reloadEditorWidgetFromParams()
	{
		
	}
	
	
	@Override
	public boolean hasEditorWidget()
	{
		return true;
	}
	
	
	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if (layout == null)
			{
				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical, 0, null);
				
				firstCheckBox = new JCheckBox(strings[3]);
				secondCheckBox = new JCheckBox(strings[10]);
				thirdCheckBox = new JCheckBox(strings[15]);
				firstCheckBox.setSelected(topStatusPanel.bool_get(strings[18], false));
				secondCheckBox.setSelected(topStatusPanel.bool_get(strings[1], false));
				thirdCheckBox.setSelected(topStatusPanel.bool_get(strings[11], false));
				firstCheckBox.addActionListener(this);
				secondCheckBox.addActionListener(this);
				thirdCheckBox.addActionListener(this);
				
				layout.addComponent(firstCheckBox, 0);
				layout.addComponent(secondCheckBox, 0);
				layout.addComponent(thirdCheckBox, 0);
				
				layout.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
			}
	
			return layout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}
	
	
	@Override
	protected void work(Ensemble input) throws Exception
	{
		try
		{
			ensemble = input;
			
			boolean filterFirstPoint 	= topStatusPanel.bool_get(strings[16], false);
			boolean filterSecondPoint 	= topStatusPanel.bool_get(strings[17], false);
			boolean filterMiddlePoint 	= topStatusPanel.bool_get(strings[14], false);
			
			PolygonShape polygon = RefractionProject.getInstance().getPolygon();
			if (polygon == null) return;
			
			int sxIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[4]);
			int syIndex = ensemble.dictionary().getEntryIndex(strings[18], strings[7]);
			int gxIndex = ensemble.dictionary().getEntryIndex(strings[1], strings[2]);
			int gyIndex = ensemble.dictionary().getEntryIndex(strings[1], strings[5]);
			
			for (int i = ensemble.traceCount() - 1; i >= 0; i--)
			{
				double sx = ensemble.trace(i).header().getDouble(sxIndex);
				double sy = ensemble.trace(i).header().getDouble(syIndex);
				double gx = ensemble.trace(i).header().getDouble(gxIndex);
				double gy = ensemble.trace(i).header().getDouble(gyIndex);
				double mx = 0.5 * (sx + gx);
				double my = 0.5 * (sy + gy);
				boolean insideFirst = polygon.contains(sx, sy);
				boolean insideSecond = polygon.contains(gx, gy);
				boolean insideMiddle = polygon.contains(mx, my);
				
				boolean retain = true;
				
				if (filterFirstPoint) retain = retain && insideFirst;
				if (filterSecondPoint) retain = retain && insideSecond;
				if (filterMiddlePoint) retain = retain && insideMiddle;

				if (!retain) ensemble.removeTrace(i);
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			bottomStatusPanel = false;
			sectionPlot = e.getMessage();
		}
	}

	
	public int outputCount()
	{
		return 1;
	}
	
	
	public boolean outputValid(int n) throws Exception
	{
		try
		{
			if (n != 0) return false;
			
			return ensemble != null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	public String outputName(int n) throws Exception
	{
		try
		{
			if (n == 0) return strings[12];
			
			return strings[6];
		}
		catch (Exception e)
		{
			throw e;
		}
	}


	@Override
	public Ensemble output(int n) throws Exception
	{
		try
		{
			if (n == 0) return ensemble;
			
			return null;
		}
		catch (Exception e)
		{
			throw e;
		}
	}
	
	
	static private final String[] strings;
	static
	{
		String[] decodedStrings = new String[20];
		int stringIndex = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\b';
		int position = -1;
		int state = 28;
		boolean lastBlock = false;
		while (true)
		{
			position++;
			String chunk = packed.substring(position, position + chunkLength);
			char[] chars = chunk.toCharArray();
			for (int p = 0; p < chars.length; p++)
			{
				int mask;
				switch (p % 7)
				{
					case 0:
						mask = 55;
						break;
					case 1:
						mask = 112;
						break;
					case 2:
						mask = 18;
						break;
					case 3:
						mask = 74;
						break;
					case 4:
						mask = 107;
						break;
					case 5:
						mask = 85;
						break;
					default:
						mask = 14;
						break;
				}
				chars[p] = (char) (chars[p] ^ (state ^ mask));
			}
			decodedStrings[stringIndex++] = new String(chars).intern();
			if ((position += chunkLength) < packedLength)
			{
				chunkLength = packed.charAt(position);
				continue;
			}
			if (lastBlock) break;
			// switch to the second packed block, which uses its own key
			packed = "";
			packedLength = "".length();
			chunkLength = '\u0004';
			position = -1;
			state = 86;
			lastBlock = true;
		}
		strings = decodedStrings;
	}
}
