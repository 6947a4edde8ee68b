/*
 * A Swing panel that chooses which traces of an ensemble count for picking, through four radio
 * modes: every trace, traces whose delay-time header matches a combo choice, traces whose
 * hybrid-GLI header matches a second combo, or traces whose chosen header lies in a numeric range.
 * Events from the radios, fields, combos and header selector all end in one broadcast with a null
 * payload, so listeners read the state back through countMatchingTraces and updatePaintFlags.
 * Those two methods follow the same mode logic: the first counts matching traces, the second
 * writes each trace's visible and highlighted flags. setTraceCountMode, setHeaderMode and
 * setHeaderRange change the mode from code and use suppressEvents to stop combo item events from
 * broadcasting while they run.
 */
package com.BrasaLin.Windows.Refraction.Picking;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Refraction.Picking.PickPlaneEnum;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Refraction.HybridGLI.HybridGliProcessor;
import com.BrasaLin.Windows.Ensemble.EnsembleHeaderSelector;
import com.BrasaLin.Windows.Shared.ParameterBinder;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class PickSelectionWidget extends LinearLayoutWidget implements ActionListener, GenericObjectListener.Listener, ItemListener, MouseListener
{
	/**
	 * Builds the vertical layout in this order: trace-count radio, header radio with its value
	 * row, hybrid radio with its value row, then range radio with the header selector and min/max
	 * fields. Field initializers have already run, so the radios and combos exist here;
	 * headerKeySelector is built first because the range panel and the binder both need it.
	 */
	public PickSelectionWidget(String name)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, name);
		
		try
		{
			headerKeySelector = new EnsembleHeaderSelector(3, labels[5]);
			headerKeySelector.getBroadcaster().addListener(this);

			// The ButtonGroup lets only one radio be selected at a time, so the if-else chains in
			// countMatchingTraces and updatePaintFlags see at most one mode.
			radioGroup.add(traceCountRadio);
			radioGroup.add(rangeRadio);
			radioGroup.add(headerRadio);
			radioGroup.add(hybridRadio);
			
			// A JTextField fires its ActionEvent on Enter, so a typed range change broadcasts only
			// when Enter is pressed, not on each keystroke.
			minField.addActionListener(this);
			maxField.addActionListener(this);
			
			// Radios report through ActionEvents, which fire on user clicks but not on
			// setSelected, so the programmatic mode setters broadcast only when asked.
			traceCountRadio.addActionListener(this);
			rangeRadio.addActionListener(this);
			headerRadio.addActionListener(this);
			hybridRadio.addActionListener(this);
			
			addComponent(traceCountRadio, 0);
			traceCountRadio.setSelected(true);
			
			createGapLabel(20);
			addComponent(headerRadio, 0);
			firstRow = createHorizontal(0, null, 0);
			{
				firstRow.addComponent(new JLabel(labels[20]), 0);
				firstRow.addComponent(headerValueCombo, 10);
			}
						
			// Item 0 is a separate first entry and items 1..9 carry their number, so the selected
			// index equals the header value the filters compare against; index 0 is read as "any
			// value of 1 or more".
			headerValueCombo.addItem(labels[17]);
			for (int i=1; i<10; i++)
			{
				headerValueCombo.addItem(String.format(labels[3], i));
			}
			headerValueCombo.setSelectedIndex(0);
			// The listener is attached after the items are added and index 0 is set, so filling
			// the combo fires no broadcast.
			headerValueCombo.addItemListener(this);
			
			createGapLabel(20);
			addComponent(hybridRadio, 0);
			secondRow = createHorizontal(0, null, 0);
			{
				secondRow.addComponent(new JLabel(labels[9]), 0);
				secondRow.addComponent(hybridValueCombo, 10);
			}
						
			hybridValueCombo.addItem(labels[0]);
			for (int i=1; i<10; i++)
			{
				hybridValueCombo.addItem(String.format(labels[13], i));
			}
			hybridValueCombo.setSelectedIndex(0);
			hybridValueCombo.addItemListener(this);

			createGapLabel(20);
			addComponent(rangeRadio, 0);
			rangePanel = createLinearLayoutWidget(Direction.Vertical, 3, null, 0);
			{
				rangePanel.addComponent(headerKeySelector, 0);
				LinearLayoutWidget widget = rangePanel.createLinearLayoutWidget(Direction.Horizontal, 0, null, 0);
				{
					widget.addComponent(new JLabel(labels[1]), 0);
					widget.addComponent(minField, 10);
					widget.addComponent(new JLabel(labels[6]), 0);
					widget.addComponent(maxField, 10);
				}
			}

			// The range controls start disabled unless range mode is selected; actionPerformed
			// keeps them in step afterwards.
			rangePanel.setEnabled(rangeRadio.isSelected());
			
			addStretch(10);
			
			Tools_FontChanger.changeSizeOfFont(this, -2, null, true);
			
			// Registers the controls with the ParameterBinder under label keys; loadSettings and
			// clearSettings act on them all through this binder.
			tooltipBinder.bind(labels[12],  headerValueCombo, 0);
			tooltipBinder.bind(labels[27],  hybridValueCombo, 0);
			tooltipBinder.bind(labels[28],  0);
			tooltipBinder.bind(labels[16],  traceCountRadio);
			tooltipBinder.bind(labels[16],  headerRadio);
			tooltipBinder.bind(labels[16],  hybridRadio);
			tooltipBinder.bind(labels[16],  rangeRadio);
			tooltipBinder.bind(labels[18],  headerKeySelector, labels[15], labels[23]);
			tooltipBinder.bind(labels[14],  minField, "");
			tooltipBinder.bind(labels[11],  maxField, labels[10]);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * These initializers read labels even though it is declared at the bottom; static
	 * initialization runs when the class is initialized, before any instance is built, so the
	 * array is ready.
	 */
	protected JRadioButton			traceCountRadio = new JRadioButton(labels[2]);
	protected JRadioButton			rangeRadio = new JRadioButton(labels[22]);
	protected JRadioButton			headerRadio = new JRadioButton(labels[4]);
	protected JRadioButton			hybridRadio = new JRadioButton(labels[26]);
	protected ButtonGroup			radioGroup = new ButtonGroup();
	
	/**
	 * Starts as Shot; setPickPlane stores it and forwards it to headerKeySelector.
	 */
	protected PickPlaneEnum			pickPlane = PickPlaneEnum.Shot;
	protected LinearLayoutWidget	firstRow;
	protected JComboBox<String>		headerValueCombo = new JComboBox<String>();
	protected LinearLayoutWidget	secondRow;
	protected JComboBox<String>		hybridValueCombo = new JComboBox<String>();
	
	protected LinearLayoutWidget	rangePanel;
	protected EnsembleHeaderSelector		headerKeySelector;
	protected JTextField			minField = new JTextField("");
	protected JTextField			maxField = new JTextField(labels[7]);
	protected ParameterBinder		tooltipBinder = new ParameterBinder();
	
	protected GenericObjectListener	broadcaster = new GenericObjectListener();
	/**
	 * Only itemStateChanged reads this flag; action events and header-selector events broadcast
	 * regardless.
	 */
	protected boolean				suppressEvents = false;
	
	public boolean isHeaderSelected()
	{
		return headerRadio.isSelected();
	}
	
	public void loadSettings(ParameterTree tree)
	{
		try
		{
			this.tooltipBinder.load(tree.ParameterTree_get(labels[24]));
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void clearSettings()
	{
		try
		{
			this.tooltipBinder.clear();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Returns how many traces pass the current mode; a null ensemble, a missing header entry or a
	 * caught exception gives 0. The hybrid and header branches also clear each trace's visible
	 * flag, and the header branch rewrites highlighted, so updatePaintFlags is needed to set the
	 * flags for display.
	 */
	public int countMatchingTraces(Ensemble ens)
	{
		try
		{
			if (ens == null) 
				return 0;
				
			if (traceCountRadio.isSelected()) 
				return ens.traceCount();

			else if (hybridRadio.isSelected())
			{
				HybridGliProcessor hybridGli = RefractionModel2.getCurrent().getHybridGli();
				// With no hybrid delay times there is nothing to match, so 0 is returned before
				// any trace is touched.
				if (hybridGli.getDelayTimeCalculator().getCount() < 1) 
					return 0;
				
				// writeHeader runs before the dictionary check because it supplies the header
				// entry that the lookup below searches for.
				hybridGli.getDelayTimeCalculator().writeHeader(ens, labels[21]);
				
				if (!ens.dictionary().containsEntry(labels[8], labels[21])) 
					return 0;
					
				int headerValue = hybridValueCombo.getSelectedIndex();
				int headerIndex = ens.dictionary().getEntryIndex(labels[8], labels[21]);
				int traceCount = 0;
					
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					int traceValue = trc.header().getInt(headerIndex);
					trc.paintInfo.visible = false;
					// A trace counts when its value is at least 1 and either the combo is at index
					// 0 or the value equals the index. Example: index 0, value 3 counts; index 2,
					// value 3 is skipped; value 0 is skipped for every index.
					if
					(
						   (traceValue < 1) 
						|| (traceValue != headerValue) && (headerValue != 0)
					)
					{
					}
					else
					{
						traceCount += 1;
					}
				}
				
				return traceCount;
			}
			else if (headerRadio.isSelected())
			{
				if (RefractionModel2.getDelayTimeCalculator().getDelayTimes().getCount() < 1) 
					return 0;
					
				if (!ens.dictionary().containsEntry(labels[8], labels[25])) 
					return 0;
					
				int headerValue = headerValueCombo.getSelectedIndex();
				int headerIndex = ens.dictionary().getEntryIndex(labels[8], labels[25]);
				int traceCount = 0;
					
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					int traceValue = trc.header().getInt(headerIndex);
					trc.paintInfo.visible = false;
					// Header mode also clears highlighted and sets it again on each match, so
					// after counting, highlighted marks exactly the matching traces.
					trc.paintInfo.highlighted = false;
					if
					(
						   (traceValue < 1) 
						|| (traceValue != headerValue) && (headerValue != 0)
					)
					{
					}
					else
					{
						traceCount += 1;
						trc.paintInfo.highlighted = true;
					}
				}
				
				return traceCount;
			}
			else if (rangeRadio.isSelected())
			{
				String headerType = headerKeySelector.getHeaderType();
				String headerKey = headerKeySelector.getHeaderKey();
				
				if (!ens.dictionary().containsEntry(headerType, headerKey)) return 0;
				
				int headerIndex = ens.dictionary().getEntryIndex(headerType, headerKey);
				double minValue = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
				double maxValue = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);
				int traceCount = 0;
				
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					double traceValue = trc.header().getDouble(headerIndex);
					// Both bounds are inclusive: with min 10 and max 20, values 10 and 20 count
					// and 20.5 does not; if min exceeds max, no trace counts.
					if (traceValue >= minValue && traceValue <= maxValue)
						traceCount += 1;
				}
				
				return traceCount;
			}
			else
			{
				// Reached when no radio is selected.
				return 0;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			return 0;
		}
	}
	
	/**
	 * Writes each trace's paint flags for the current mode. Every trace is first set visible and
	 * highlighted, so trace-count mode ends with all shown, and modes that never touch highlighted
	 * leave it true.
	 */
	public void updatePaintFlags(Ensemble ens)
	{
		try
		{
			if (ens == null) 
				return;

			for (int trc=0; trc<ens.traceCount(); trc++)
			{
				EnsembleTrace trace = ens.trace(trc);
				trace.paintInfo.visible = true;
				trace.paintInfo.highlighted = true;
			}


			if (hybridRadio.isSelected())
			{
				HybridGliProcessor hybridGli = RefractionModel2.getCurrent().getHybridGli();
				if (hybridGli.getDelayTimeCalculator().getCount() < 1) 
				{
					// Without delay times the widget falls back to trace-count mode; setSelected
					// fires no ActionEvent, so no broadcast follows and all traces stay shown from
					// the reset above.
					traceCountRadio.setSelected(true);
					return;
				}
				
				hybridGli.getDelayTimeCalculator().writeHeader(ens, labels[21]);
				
				if (!ens.dictionary().containsEntry(labels[8], labels[21])) 
					return;
					
				int headerValue = hybridValueCombo.getSelectedIndex();
				int headerIndex = ens.dictionary().getEntryIndex(labels[8], labels[21]);
					
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					int traceValue = trc.header().getInt(headerIndex);
					// Hybrid mode changes only visibility; highlighted keeps the true value from
					// the reset loop.
					trc.paintInfo.visible = false;
					if
					(
						   (traceValue < 1) 
						|| (traceValue != headerValue) && (headerValue != 0)
					)
					{
					}
					else
					{
						trc.paintInfo.visible = true;
					}
				}
			}
			else if (headerRadio.isSelected())
			{
				if (RefractionModel2.getDelayTimeCalculator().getDelayTimes().getCount() < 1) 
				{
					traceCountRadio.setSelected(true);
					return;
				}
					
				if (!ens.dictionary().containsEntry(labels[8], labels[25])) 
					return;
				
				int headerValue = headerValueCombo.getSelectedIndex();
				int headerIndex = ens.dictionary().getEntryIndex(labels[8], labels[25]);
					
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					int traceValue = trc.header().getInt(headerIndex);
					trc.paintInfo.visible = false;
					trc.paintInfo.highlighted = false;
					if
					(
						   (traceValue < 1) 
						|| (traceValue != headerValue) && (headerValue != 0)
					)
					{
					}
					else
					{
						// Header mode shows and highlights matches and hides the rest, using the
						// same test as countMatchingTraces.
						trc.paintInfo.visible = true;
						trc.paintInfo.highlighted = true;
					}
				}
			}
			else if (rangeRadio.isSelected())
			{
				String headerType = headerKeySelector.getHeaderType();
				String headerKey = headerKeySelector.getHeaderKey();
				
				if (!ens.dictionary().containsEntry(headerType, headerKey)) 
					return;
				
				int headerIndex = ens.dictionary().getEntryIndex(headerType, headerKey);
				double minValue = Tools_Widget.extractDouble(minField, 0.0, -1.0e30, 1.0e30);
				double maxValue = Tools_Widget.extractDouble(maxField, 0.0, -1.0e30, 1.0e30);
				
				for (int traceIndex=0; traceIndex<ens.traceCount(); traceIndex++)
				{
					EnsembleTrace trc = ens.trace(traceIndex);
					double traceValue = trc.header().getDouble(headerIndex);
					// Range mode sets visibility by the inclusive bounds test and leaves
					// highlighted true.
					trc.paintInfo.visible = (traceValue >= minValue && traceValue <= maxValue);
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	/**
	 * Empty MouseListener methods the implemented interface requires.
	 */
	public void mouseClicked(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	
	public void setHeaderDictionary(EnsembleHeaderDictionary dict)
	{
		try
		{
			headerKeySelector.setHeaderDictionary(dict);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Every broadcast passes this widget as the source and null as the info, so listeners must
	 * query the widget for the new state.
	 */
	public GenericObjectListener getBroadcaster() 
	{ 
		return broadcaster; 
	}
	
	/**
	 * Sets both combos to the same index; an index outside 0..item count of headerValueCombo is
	 * ignored. Events are not suppressed, so each combo whose selection changes triggers
	 * broadcasts.
	 */
	public void setSelectedIndex(int headerValue)
	{
		try
		{
			if (headerValue < 0) return;
			if (headerValue >= headerValueCombo.getItemCount()) return;
			headerValueCombo.setSelectedIndex(headerValue);
			hybridValueCombo.setSelectedIndex(headerValue);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	public void setPickPlane(PickPlaneEnum pickPlane)
	{
		try
		{
			this.pickPlane = pickPlane;
			this.headerKeySelector.setPickPlane(pickPlane);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
	
	/**
	 * Puts the widget in range mode with the given header and bounds. Double.toString writes 100
	 * as "100.0" and 12.5 as "12.5", which parse back to the same numbers. The finally resets
	 * suppressEvents even when a step throws, and the outer catch resets it again after logging.
	 */
	public void setHeaderRange(String headerType, String headerKey, double minValue, double maxValue, boolean broadcastChange)
	{
		try
		{
			suppressEvents = true;
			try
			{
				headerKeySelector.setHeader(headerType, headerKey);
				minField.setText(Double.toString(minValue));
				maxField.setText(Double.toString(maxValue));
				// Selecting by code fires no ActionEvent, so the optional broadcast below is the
				// only notice listeners get.
				rangeRadio.setSelected(true);
				if (broadcastChange)
					broadcaster.broadcast(this, null);
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			suppressEvents = false;
		}
	}

	public void setTraceCountMode(boolean broadcastChange)
	{
		try
		{
			suppressEvents = true;
			try
			{
				traceCountRadio.setSelected(true);
				if (broadcastChange)
					broadcaster.broadcast(this, null);
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			suppressEvents = false;
		}
	}

	public void setHeaderMode(boolean broadcastChange)
	{
		try
		{
			suppressEvents = true;
			try
			{
				headerRadio.setSelected(true);
				// Resetting the combo to index 0 fires item events when the index changes;
				// suppressEvents keeps itemStateChanged from broadcasting them.
				headerValueCombo.setSelectedIndex(0);
				if (broadcastChange)
					broadcaster.broadcast(this, null);
			}
			finally
			{
				suppressEvents = false;
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
			suppressEvents = false;
		}
	}

	/**
	 * Handles radio clicks and Enter in the min/max fields: enables the range controls only in
	 * range mode, then broadcasts.
	 */
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			rangePanel.setEnabled(rangeRadio.isSelected());
			broadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * A JComboBox fires a DESELECTED and a SELECTED event for one change, so a user change to a
	 * combo broadcasts twice.
	 */
	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			if (suppressEvents) 
				return;
				
			broadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Relays changes from headerKeySelector as this widget's own broadcast.
	 */
	public void handleGenericObjectListener(Object source, Object info)
	{
		try
		{
			broadcaster.broadcast(this, null);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * Every label, format string and header key is read from here by position; the array has 30
	 * slots and the class reads indices up to 28.
	 */
	private static final	String[]	labels;
	// Decodes the label strings: the first data block with key 121, then the second with key 41.
	static
	{
		String[] decoded = new String[30];
		int labelIndex = 0;
		String data = "";
		int dataLength = data.length();
		// Each chunk is preceded by one character holding its length; the first chunk's length is
		// given here instead.
		char chunkLength = (char)17;
		int position = -1;
		int key = 121;
		boolean secondBlock = false;
		while (true)
		{
			position++;
			// position starts at -1 and is advanced by one before each read, which steps over the
			// length character in front of the chunk.
			char[] chars = data.substring(position, position+chunkLength).toCharArray();
			for (int k=0; k<chars.length; k++)
			{
				int mask;
				// The mask cycles through seven values by offset within the chunk, and each
				// character is XORed with the key combined with that mask.
				switch (k % 7)
				{
					case 0:		mask = 83;	break;
					case 1:		mask = 124;	break;
					case 2:		mask = 127;	break;
					case 3:		mask = 85;	break;
					case 4:		mask = 64;	break;
					case 5:		mask = 92;	break;
					default:	mask = 50;	break;
				}
				chars[k] = (char)(chars[k] ^ (key ^ mask));
			}
			
			decoded[labelIndex++] = new String(chars).intern();
			position += chunkLength;
			// After the chunk, position rests on the next length character; reading it and
			// continuing decodes the next chunk of the same block.
			if (position < dataLength)
			{
				chunkLength = data.charAt(position);
				continue;
			}
			
			// Once the second block is done the loop ends; otherwise the state is reset to start
			// the second block with its own first chunk length.
			if (secondBlock)
				break;
			
			data = "";
			dataLength = data.length();
			chunkLength = (char)6;
			position = -1;
			key = 41;
			secondBlock = true;
		}
		labels = decoded;
	}
	
}
