/*
 * Shifts the first-sample coordinate of each trace's data by up to four header-driven amounts,
 * each set up on its own editor tab. Slot i owns four parameter keys (name, string, double, bool)
 * built in the constructor. The editor builds one checkbox and one text field per slot,
 * actionPerformed and getParametersFromWidget copy their state into m_params, and work reads
 * m_params back. In work, each enabled slot whose dictionary entry exists adds its multiplier
 * times the trace's header value. The processed ensemble is kept in a field and returned as output
 * 0.
 */
package com.BrasaLin.Ensemble.Worker.TimeShift;

import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Windows.Shared.ParameterGroupWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

public class TimeShiftFromParameters extends EnsembleWorker_Base implements GenericObjectListener.Listener, ActionListener, Messenger.Listener
{
	protected JTabbedPane tabPane;
	protected ArrayList<ParameterGroupWidget> paramWidgets;
	protected ArrayList<JCheckBox> enableBoxes;
	protected ArrayList<JTextField> valueFields;
	/**
	 * Parallel lists: index i in each holds one shift slot's parameter key, built as a shared
	 * prefix plus the slot number, so slot 2 gets the prefix plus "2".
	 */
	protected ArrayList<String> 
							nameKeys,
							stringKeys,
							doubleKeys,
							boolKeys;
	protected Ensemble ensemble=null;
	/**
	 * Filled once by the static block; fixed indices supply the ids, labels, defaults and key
	 * prefixes used below.
	 */
	private static final String[] strings;

	// Decodes the string table used by this worker
	static
	{
		String[] decoded = new String[21];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '\b';
		int position = -1;
		outer: while (true)
		{
			// The first pass uses this key; when its text is used up, the default branch resets
			// position and the loop goes on in mode 0 with the key set below, and in that mode the
			// end of text stores the table and exits.
			int key = 116;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int currentKey = key;
				int charIndex = 0;
				while (true)
				{
					int countCopy = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = currentKey;
					charCount = countCopy;
					if (countCopy <= charIndex)
					{
						String value = new String(buffer).intern();
						int finalCount = charCount;
						switch (currentMode)
						{
							case 0:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									// Each chunk's length is stored as a single char just before
									// the chunk.
									chunkLength = encoded.charAt(position);
									break;
								}
								strings = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((position += chunkLength) < encodedLength)
								{
									chunkLength = encoded.charAt(position);
									continue outer;
								}
								encoded = "";
								encodedLength = ""
										.length();
								chunkLength = '\b';
								position = -1;
								break;
						}
						key = 48;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = currentKey;
					int targetIndex = charIndex;
					char original = target[targetIndex];
					int salt;
					switch (charIndex % 7)
					{
						case 0:
							salt = 16;
							break;
						case 1:
							salt = 37;
							break;
						case 2:
							salt = 4;
							break;
						case 3:
							salt = 75;
							break;
						case 4:
							salt = 84;
							break;
						case 5:
							salt = 18;
							break;
						default:
							salt = 22;
							break;
					}
					// Each char is XORed with the chunk key combined with a salt chosen by
					// position modulo 7, so the salt pattern repeats every seven characters.
					target[targetIndex] = (char) (original ^ (xorKey ^ salt));
					charIndex++;
				}
			}
		}
	}

	public TimeShiftFromParameters()
	{
		super();

		stringKeys=new ArrayList<String>();
		doubleKeys=new ArrayList<String>();
		boolKeys=new ArrayList<String>();
		nameKeys=new ArrayList<String>();

		try
		{
			m_s_id=strings[12];
			m_s_name=strings[20];
			m_s_description=strings[5];

			m_b_hasEditorWidget=true;

			// Four slots; editorWidget builds one tab per entry in nameKeys, so this count sets
			// the number of tabs.
			for(int i=0;i<4;i++)
			{
				nameKeys.add(strings[7]+Integer.toString(i));
				stringKeys.add(strings[10]+Integer.toString(i));
				doubleKeys.add(strings[16]+Integer.toString(i));
				boolKeys.add(strings[17]+Integer.toString(i));
			}
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	// ###### Parameter functions

	@Override public String uniqueID() {return strings[9];}

	public void handleMessenger(Messenger.Message m,Object src,Object data)
	{
		try
		{
			if(m==Messenger.Message.ColumnsModified || m==Messenger.Message.ProjectVersionChanged)
			{
				refreshWidgets();
			}

		}catch(Exception e){ExceptionMonitor.add(e);}
	}

	public void handleGenericObjectListener(Object src,Object data)
	{
		try
		{
			RefractionProject.refresh();

			broadcast(this,strings[19]);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			int i=0;
			// Relies on editorWidget having run, since paramWidgets, enableBoxes and valueFields
			// share indices. A checkbox event updates only that slot's bool. Enter in a field
			// parses its text, and non-numeric text throws NumberFormatException, which skips the
			// broadcast.
			while(i<paramWidgets.size())
			{
				if(e.getSource()==enableBoxes.get(i)) m_params.bool_put(boolKeys.get(i), enableBoxes.get(i).isSelected());

				if(e.getSource()==valueFields.get(i))
				{
					m_params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
				}
				i++;
			}

			broadcast(this,strings[0]);
		}
		catch(Exception e2){ExceptionMonitor.add(e2);}
	}

	@Override
	public void getParametersFromWidget()
	{
		try
		{
			// With no pane built there are no widgets to read, so stored parameters stay as they
			// are.
			if(tabPane==null)return;

			RefractionProject.refresh();

			int i=0;
			while(i<paramWidgets.size())
			{
				m_params.bool_put(boolKeys.get(i), enableBoxes.get(i).isSelected());
				// A parse failure in one slot ends the loop, so later slots keep their old values.
				m_params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
				i++;
			}
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	// ########### Widget functions

	@Override
	public boolean hasEditorWidget(){ return true;}
	
	@Override
	public javax.swing.JComponent editorWidget() throws Exception
	{
		try
		{
			// Built lazily once; later calls return the same pane, so listeners are added and the
			// messenger registration happens only once.
			if(tabPane==null)
			{
				tabPane=new JTabbedPane();
				enableBoxes=new ArrayList<JCheckBox>();
				valueFields=new ArrayList<JTextField>();
				paramWidgets=new ArrayList<ParameterGroupWidget>();

				int i=0;

				while(i<nameKeys.size())
				{
					LinearLayoutWidget w=LinearLayoutWidget.vert(0,null);
					// Tab titles use one-based numbering, so slot 0 is shown as 1.
					tabPane.addTab(String.format(strings[2] , i+1),w);

					ParameterGroupWidget pw=new ParameterGroupWidget(null,0,m_params,this,nameKeys.get(i),stringKeys.get(i),strings[15],strings[11]);

					JCheckBox cb=new JCheckBox(strings[8]);
					cb.addActionListener(this);
					enableBoxes.add(cb);

					JTextField f=new JTextField(strings[4]);
					f.addActionListener(this);
					valueFields.add(f);

					paramWidgets.add(pw);

					pw.addSimple(2,new JLabel(strings[3]),f);
					pw.addSimple(3,new JLabel(" "),cb);

					w.addComponent(pw,0);
					// Unset slots show a multiplier of 1.0 and start disabled.
					double v=m_params.double_get(doubleKeys.get(i), 1.0);
					f.setText(Double.toString(v));
					boolean b=m_params.bool_get(boolKeys.get(i), false);
					cb.setSelected(b);

					w.addStretch(10);

					i++;
				}
				refreshWidgets();

				Tools_FontChanger.changeSizeOfFont(tabPane, -2, null, true);

				// Registered after the widgets exist so handleMessenger's refresh has widgets to
				// act on.
				Messenger.singleton().addListener(this);
			}

			return tabPane;
		}catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}

	protected void refreshWidgets()
	{
	}

	// ########### Set up and return trace table column parameters

	public boolean requiresTraceTableColumns()
	{
		try
		{
			int i=0;
			while(i<nameKeys.size())
			{
				String s=m_params.string_get(nameKeys.get(i), strings[14]);
				boolean on=m_params.bool_get(boolKeys.get(i), false);
				// Returns true at the first enabled slot whose name matches ignoring case;
				// disabled slots never count.
				if(on==true && s.equalsIgnoreCase(strings[1]))
					return true;
				i++;
			}
			return false;
		}catch(Exception e){ExceptionMonitor.add(e);}
		return false;
	}

	// ############ Worker function

	protected void work(Ensemble input) throws Exception
	{
		try
		{
			ensemble=input;

			// Current field text overrides stored multipliers, so edits not yet confirmed with
			// Enter are still used.
			if(tabPane!=null)
			{
				int i=0;
				while(i<doubleKeys.size())
				{
					m_params.double_put(doubleKeys.get(i), Double.parseDouble(valueFields.get(i).getText()));
					i++;
				}
			}

			int i=0;
			while(i<nameKeys.size())
			{
				String sName=m_params.string_get(nameKeys.get(i), strings[13]);
				String sValue=m_params.string_get(stringKeys.get(i), strings[14]);
				double dist=m_params.double_get(doubleKeys.get(i), 1.0);
				boolean on=m_params.bool_get(boolKeys.get(i), false);

				// Slots are applied in order and their shifts add up, e.g. two enabled slots on
				// different headers both move the same trace.
				if(on && ensemble.dictionary().containsEntry(sName, sValue))
				{
					int key_fc=ensemble.dictionary().getEntryIndex(sName, sValue);
					int i2=0;
					while(i2<ensemble.traceCount())
					{
						EnsembleTrace t=ensemble.trace(i2);

						// Example: multiplier 2.0 and header value 0.015 give a shift of 0.03,
						// narrowed to float before being added.
						float fc=(float)(dist*t.header().getDouble(key_fc));

						t.data().addShiftToFirstSampleCoord(fc);

						i2++;
					}// end of trace loop
				}
				i++;
			}// end of parameter loop
		}
		catch(Exception e)
		{
			// Shifts already applied by earlier slots or traces stay in place; the worker is only
			// marked invalid with the exception's message.
			ExceptionMonitor.add(e);
			m_z_valid=false;
			m_s_invalidMessage=e.getMessage();
		}
	}

	public int outputCount(){ return 1;}

	public boolean outputValid(int index) throws Exception
	{
		try
		{
			if(index!=0)return false;
			// Output 0 becomes valid once work has stored an ensemble, even if work later failed
			// partway.
			return ensemble!=null;
		}catch(Exception e){throw e;}
	}

	public String outputName(int index) throws Exception
	{
		try
		{
			if(index==0)return strings[18];
			return strings[6];
		}catch(Exception e){throw e;}
	}

	@Override
	public Ensemble output(int index) throws Exception
	{
		try
		{
			if(index==0)return ensemble;
				
			return null;
		}catch(Exception e){throw e;}
	}
	
}
