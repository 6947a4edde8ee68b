package com.BrasaLin.Ensemble.Worker.Selectors;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Parameter.IParameterWidgetListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TraceHeaderFilterWorker extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, IParameterWidgetListener, ItemListener
{
	private static final String[] strings;
	
	static
	{
		// decodes the string table
		String[] array = new String[20];
		int n = 0;
		String string = "";
		int length = "".length();
		char c = '\u0006';
		int i = -1;
		label_fallthrough:while (true) {
			int key = 125;
			i++;
			String chunk = string.substring(i, i + c);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				for (int j = 0; j < chars.length; j++) {
					int mask;
					switch (j % 7) {
						case 0: {
							mask = 108;
							break;
						}
						case 1: {
							mask = 27;
							break;
						}
						case 2: {
							mask = 36;
							break;
						}
						case 3: {
							mask = 80;
							break;
						}
						case 4: {
							mask = 86;
							break;
						}
						case 5: {
							mask = 96;
							break;
						}
						default: {
							mask = 8;
							break;
						}
					}
					chars[j] = (char)(chars[j] ^ (key ^ mask));
				}
				final String intern = new String(chars).intern();
				switch (pass) {
					case 0: {
						array[n++] = intern;
						if ((i += c) < length) {
							c = string.charAt(i);
							break;
						}
						break label_fallthrough;
					}
					default: {
						array[n++] = intern;
						if ((i += c) < length) {
							c = string.charAt(i);
							continue label_fallthrough;
						}
						string = "";
						length = "".length();
						c = '(';
						i = -1;
						break;
					}
				}
				key = 36;
				i++;
				chunk = string.substring(i, i + c);
				pass = 0;
			}
		}
		strings = array;
	}
	
	
	protected Ensemble ensemble=null;
	protected LinearLayoutWidget layout;
	protected JTextField keyField;
	protected JTextField valueField;
	protected JComboBox<String> matchModeCombo;
	
	{
		try {
			workerName = TraceHeaderFilterWorker.strings[7];
			workerCategory = TraceHeaderFilterWorker.strings[4];
			workerDescription = TraceHeaderFilterWorker.strings[8];
			stable = (false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
		
	@Override
	public String uniqueID(){return TraceHeaderFilterWorker.strings[12];}	
	
	
	@Override
	public void handleParameterWidgetChanged(Object widget){
		try	{
			writeParameters(true);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	protected void writeParameters(boolean bBroadcast)
	{
		try
		{
			parameters.string_put(TraceHeaderFilterWorker.strings[1], this.keyField.getText());
			parameters.string_put(TraceHeaderFilterWorker.strings[13], this.valueField.getText());
			parameters.bool_put(TraceHeaderFilterWorker.strings[3], this.matchModeCombo.getSelectedIndex()==0);
			
			if(bBroadcast)
				broadcast(this,TraceHeaderFilterWorker.strings[10]);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	
	@Override public void handleGenericObjectListener(Object sender, Object args){}
	@Override
	public void itemStateChanged(ItemEvent i)
	{
		try { writeParameters(true);}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try { writeParameters(true);}
		catch(Exception e2) { ExceptionMonitor.add(e2); }
	}
	@Override
	public void getParametersFromWidget()
	{
		try
		{
			if(this.layout==null) return;
			writeParameters(false);
		}
		catch(Exception e) { ExceptionMonitor.add(e); }
	}
	
	
		
	@Override public boolean hasEditorWidget(){return true;}

	@Override
	public JComponent editorWidget() throws Exception
	{
		try
		{
			if(this.layout==null)
			{
				this.layout=new LinearLayoutWidget(LinearLayoutWidget.Direction.Vertical,0, null);
				JLabel l=new JLabel(TraceHeaderFilterWorker.strings[18]);
				l.setForeground(Color.red);
				l.setBorder(BorderFactory.createRaisedBevelBorder());
				this.layout.addComponent(l,0);
				
				String key = parameters.string_get(TraceHeaderFilterWorker.strings[17], "");
				String value = parameters.string_get(TraceHeaderFilterWorker.strings[11], "");
				boolean bk=parameters.bool_get(TraceHeaderFilterWorker.strings[15], true);
				
				this.keyField=new JTextField(key);
				this.valueField=new JTextField(value);
				this.keyField.addActionListener(this);
				this.valueField.addActionListener(this);
				
				GridLayoutWidget g=this.layout.createGridLayoutWidget(3, 0);
				g.addSimple(0, new JLabel(TraceHeaderFilterWorker.strings[0]), this.keyField);
				g.addSimple(1, new JLabel(TraceHeaderFilterWorker.strings[2]), this.valueField);
				
				this.matchModeCombo=new JComboBox<String>();
				this.matchModeCombo.addItem(TraceHeaderFilterWorker.strings[16]);
				this.matchModeCombo.addItem(TraceHeaderFilterWorker.strings[19]);
				
				if(bk){this.matchModeCombo.setSelectedIndex(0);}
				else {this.matchModeCombo.setSelectedIndex(1);}
				this.matchModeCombo.addItemListener(this);
				
				this.layout.addHorzPair(new JLabel(TraceHeaderFilterWorker.strings[5]),0,this.matchModeCombo,10);
				this.layout.addStretch(10);
				
				Tools_FontChanger.changeSizeOfFont(this.layout,-2,null,true);
			}
			return this.layout;	
		}
		catch(Exception e) { ExceptionMonitor.add(e); throw e; }
	}
	
	
	@Override
	protected void work(Ensemble ens) throws Exception
	{
		try
		{
			ensemble = ens;
			String key = parameters.string_get(TraceHeaderFilterWorker.strings[17], "");
			String value = parameters.string_get(TraceHeaderFilterWorker.strings[11], "");
			boolean bk=parameters.bool_get(TraceHeaderFilterWorker.strings[15],true);
			
			if(!ensemble.dictionary().containsEntry(key, value)){success = false; errorMessage = TraceHeaderFilterWorker.strings[9]; return;} 
			
			int index=ensemble.dictionary().getEntryIndex(key, value);
			
			for(int i=ensemble.traceCount()-1; i>=0; i--)
			{
				boolean b=ensemble.trace(i).header().getBool(index);
				if(b==bk) ensemble.removeTrace(i);
			}
		} 
		catch(Exception e) { ExceptionMonitor.add(e); success = false; errorMessage = e.getMessage(); }
	}
	
	
	//--generic outputs API---------------------------------------------------
	//for getting the outputs from the item
	
	@Override public int outputCount() {return 1;}
	@Override
	public boolean outputValid(int i) throws Exception {
		try	{
			switch(i) {
				case 0:	return ensemble!=null;
				default:return false;
			}	
		}
		catch(Exception e) { throw e; }
	}
		
	@Override
	public String outputName(int i) throws Exception
	{
		try
		{
			switch(i)
			{
				case 0: 	return TraceHeaderFilterWorker.strings[6];
				default:	return TraceHeaderFilterWorker.strings[14];
			}	
		}
		catch(Exception e) { throw e; }
	}
	
	@Override
	public Ensemble output(int i) throws Exception
	{
		try
		{
			switch(i) {
				case 0:		return this.ensemble;
				default:	return null;
			}	
		}
		catch(Exception e) { throw e; }
	}
	
	@Override	public void reloadEditorWidgetFromParams() {}

}
