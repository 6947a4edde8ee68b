package com.BrasaLin.Ensemble.Worker.Picker;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Parameter.SliderWidget;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Ensemble.EventMarker;
import com.BrasaLin.Refraction.EventType;
import com.BrasaLin.Refraction.RefractionState;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;

public class EventPicker2 extends EnsembleWorker_Base implements IParameterWidgetListener, ActionListener, ItemListener
{
	public	EventPicker2()
	{
		title = strings[14];
		try
		{
			active = true;
			category = strings[4];
			name = strings[2];
			description = strings[19];
			visible = true;
		}
		catch (Exception e) {ExceptionMonitor.add(e);}							
	}

	public	String	uniqueID()
	{
		return strings[7];
	}
	
	public	void	handleParameterWidgetChanged(Object p)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	public	void	getParametersFromWidget()
	{
		try
		{
			if (layout == null) return;
			pushParameters(false);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	public	boolean	hasEditorWidget()
	{
		return true;
	}

	public	JComponent	editorWidget() throws Exception
	{
		final int far = PickingEnsembleWorker.variantCode();
		try
		{
			if (layout == null)
				{
				RefractionState IC = RefractionState.instance();
				boolean	editable = IC.isEditable(); // determines the label of the action button

				layout = new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0,null);

				JLabel	L = new JLabel(strings[21]);
				L.setBorder(BorderFactory.createRaisedBevelBorder());
				layout.addComponent(L,0);

				String s = parameters.string_get(strings[3],EventType.Peak.name());
				
				double d = parameters.double_get(strings[6],0.0);

				try {

					slider = new SliderWidget(this,null,strings[0],0,d,-200.0,200.0);
					slider.setRangeLocked(false);
					Tools_FontChanger.changeSizeOfFont(slider,-1,null, true);
					layout.addComponent(slider,0);
				
					eventSelector = new JComboBox<String>();
					eventSelector.addItem(EventType.Peak.name());
					eventSelector.addItem(EventType.Trough.name());
					eventSelector.addItem(EventType.NoEvent.name());

					selectEvent:
					{
						if (s.equalsIgnoreCase(EventType.Peak.name()))
							{
							eventSelector.setSelectedIndex(0);
							if (far == 0) break selectEvent;
							}

						if (s.equalsIgnoreCase(EventType.Trough.name()))
							{
							eventSelector.setSelectedIndex(1);
							if (far == 0) break selectEvent;
							}

						eventSelector.setSelectedIndex(2);
					}

					eventSelector.addItemListener(this);
						
					GridLayoutWidget	gw	=	layout.createGridLayoutWidget(3,0);
					gw.addSimple(0,new JLabel(strings[18]),eventSelector);
		
					layout.createGapLabel(20);
					
					///////////////
					//	Button	  //
					///////////////
					
					String buttonLabel = "";
					if (editable)
						{
						buttonLabel = strings[12];
						
						if (far != 0) buttonLabel = strings[17];
						}
					else
						buttonLabel = strings[17];
					
					actionButton = layout.createButton(buttonLabel,this,0);
					
					layout.addStretch(10);

					Tools_FontChanger.changeSizeOfFont(layout,-2,null, true);
				}
				catch (Exception e)
				{
					throw e;
				}
			}

			return layout;
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
			throw e;
		}
	}

	public	void	reset()
	{
	}

	protected void pushParameters(boolean sync)
	{
		try
		{
			parameters.double_put(strings[20], slider.getDoubleValue());
			parameters.string_put(strings[18],(String) eventSelector.getSelectedItem());
			
			if (sync)
				broadcast(this,strings[13]);
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
	}

	protected Ensemble	ensemble = null;
	protected float		values[] = null;

	public String getColumnName()
	{
		try
		{
			return strings[5] + parameters.string_get(strings[11],"");
		}
		catch (Exception e) {ExceptionMonitor.add(e);}
		
		return "";
	}

	public void itemStateChanged(ItemEvent e)
	{
		try
		{
			pushParameters(true);
		}
		catch (Exception e1) {ExceptionMonitor.add(e1);}
	}

	public void actionPerformed(ActionEvent e)
	{
		try
		{
			if (actionButton == e.getSource())
				broadcast(this,strings[8]);
			else
				pushParameters(true);
		}
		catch (Exception x) {ExceptionMonitor.add(x);}
	}

	protected LinearLayoutWidget layout;
	protected SliderWidget slider;
	protected JComboBox<String> eventSelector;
	protected JButton actionButton;

	protected void work(Ensemble ens) throws Exception
	{
		int far = PickingEnsembleWorker.getVariant();
		try
		{
			RefractionState IC = RefractionState.instance();
			IC.isEditable();
		
			this.ensemble = ens;

			double value = parameters.double_get(strings[20], 0.0);
			String event = parameters.string_get(strings[18],EventType.Peak.name());

			if (!ensemble.dictionary().containsEntry(strings[9],strings[10]))
				{
				this.succeeded = false;
				this.errorMessage = strings[16];
				return;
				}

			EventType target = EventType.Peak;
			checkEvent:
			{
				if (event.equalsIgnoreCase(EventType.Trough.name()))
					{
					target = EventType.Trough;
					if (far != 0) break checkEvent;
					}
				if (event.equalsIgnoreCase(EventType.NoEvent.name()))
					target = EventType.NoEvent;
			}
				
			EventMarker.markEvents(ens,target,(float) value);
		}
		catch (Exception e) {ExceptionMonitor.add(e);this.succeeded = false;this.errorMessage = e.getMessage();}
	}

	public int outputCount()
	{
		return 1;
	}

	public boolean outputValid(int row) throws Exception
	{
		if (row != 0)
			return false;
			
		return ensemble != null;
	}

	public String outputName(int row) throws Exception
	{
		if (row == 0)
			return strings[15];
			
		return strings[1];
	}


	public Ensemble output(int row) throws Exception
	{
		if (row == 0)
			return ensemble;
			
		return null;
	}
	
	
	@Override
	public void reloadEditorWidgetFromParams() {
	}

	protected String title;
    
    ////////////////////
	//    strings     //
	////////////////////

	private static final String[] strings;

	// decodes the string table from two encoded blocks, each entry prefixed by its length
	static
	{
		String[] decoded = new String[22];
		int count = 0;

		for (int pass = 0; pass < 2; pass++)
			{
			String s = pass == 0 ? "" : "";
			int salt = pass == 0 ? 101 : 122;
			char c = pass == 0 ? '\u0018' : '\u0004';
			int length = s.length();
			int z = -1;

			while (true)
				{
				z++;
				char[] A = s.substring(z, z + c).toCharArray();

				for (int i = 0; i < A.length; i++)
					{
					int key;
					switch (i % 7)
						{
						case 0: key = 116; break;
						case 1: key = 125; break;
						case 2: key = 74; break;
						case 3: key = 51; break;
						case 4: key = 6; break;
						case 5: key = 47; break;
						default: key = 47; break;
						}
					A[i] = (char) (A[i] ^ (salt ^ key));
					}

				decoded[count++] = new String(A).intern();

				if ((z += c) >= length)
					break;

				c = s.charAt(z);
				}
			}

		strings = decoded;
	}
}
