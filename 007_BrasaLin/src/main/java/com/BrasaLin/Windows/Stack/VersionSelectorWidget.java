/*
 * Shows a horizontal strip holding a combo box of the project's version names plus refresh and
 * new-version buttons, and tells one outer listener when the chosen version changes. The
 * constructor subscribes to the shared version stack, builds the controls and fills the combo.
 * After that the combo is refilled when the stack reports an added version or when refresh is
 * pressed. The new button asks for a name, checks it, adds it to the stack and selects it. Each
 * broadcast carries a null payload, so the listener must call getSelectedVersion to learn the
 * choice. Failures are passed to ExceptionMonitor instead of being thrown.
 */
package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Stack.VersionStack;
import com.BrasaLin.Refraction.RefractionProject;
import com.BrasaLin.Tools.ButtonFactory;
import com.BrasaLin.Tools.ButtonIcon;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * The widget is its own listener for its buttons, its combo and the version stack, so every event
 * source ends in a method of this class.
 */
public class VersionSelectorWidget extends LinearLayoutWidget implements ActionListener, ItemListener, GenericObjectListener.Listener, VersionStack.VersionListener{
	
	protected VersionStack			stack;
	protected ComboStringListWrapper	versionCombo		= new ComboStringListWrapper();
	protected JButton				refreshButton;
	protected JButton				newButton;
	/**
	 * Fans changes out to the listener given to the constructor; each broadcast call here passes
	 * this widget as source and null as the object.
	 */
	protected GenericObjectListener	broadcaster			= new GenericObjectListener();
	
	/**
	 * Texts are picked by index: 5 is the widget title, 6 and 4 are the input prompt and its
	 * dialog title, and 2/1 and 0/3 are the message and title pairs of the two validation errors.
	 */
	private static final String[] messages;

	// decodes the packed message strings
	static {
		String[] decoded = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		char chunkLength = '1';
		int pos = -1;
		outer: while (true) {
			int key = 45;
			pos++;
			String chunk = packed.substring(pos, pos + chunkLength);
			int pass = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (pass) {
							case 0:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									break;
								}
								messages = decoded;
								break outer;
							default:
								decoded[count++] = value;
								if ((pos += chunkLength) < packedLength) {
									chunkLength = packed.charAt(pos);
									continue outer;
								}
								packed = "";
								packedLength = ""
										.length();
								chunkLength = '\u001d';
								pos = -1;
								break;
						}
						key = 103;
						pos++;
						chunk = packed.substring(pos, pos + chunkLength);
						pass = 0;
						break;
					}
					char original = chars[index];
					int mask;
					switch (index % 7) {
						case 0:
							mask = 53;
							break;
						case 1:
							mask = 25;
							break;
						case 2:
							mask = 125;
							break;
						case 3:
							mask = 2;
							break;
						case 4:
							mask = 12;
							break;
						case 5:
							mask = 70;
							break;
						default:
							mask = 119;
							break;
					}
					chars[index] = (char) (original ^ (key ^ mask));
					index++;
				}
			}
		}
	}
	
	public VersionSelectorWidget(GenericObjectListener.Listener listener){
		super(Direction.Horizontal,3,messages[5]);
		try{
			broadcaster.addListener(listener);
			//create and keep a handle on the version stack
			stack=RefractionProject.getInstance().getVersionStack();
			// Subscribing lets versions added elsewhere reach this combo without a manual refresh.
			stack.addVersionListener(this);
			//add the version combo
			addComponent(versionCombo,100);
			versionCombo.listener().addListener(this);
			//add refresh button
			refreshButton=ButtonFactory.createButton(this, ButtonIcon.Refresh, this);
			//add new button
			newButton=ButtonFactory.createButton(this, ButtonIcon.FileNew, this);
			//refresh versions
			refreshVersions();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	@Override
	public void onVersionEvent(String versionName, VersionStack.VersionEvent event){
		try{
			// Only additions trigger a refill; any other event is ignored.
			if(event == VersionStack.VersionEvent.VersionAdded){
				refreshVersions();
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	public String getSelectedVersion(){
		try{
			return versionCombo.getSelectedString();
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
		// Null is returned only when reading the combo throws.
		return null;
	}

	@Override
	public void itemStateChanged(ItemEvent event){
		
	}

	@Override
	public void actionPerformed(ActionEvent event){
		try{
			// refresh button
			if(event.getSource() == refreshButton){
				refreshVersions();
				// new version
			}else if(event.getSource() == newButton){
				//ask for the version name
				String vName=JOptionPane.showInputDialog(null,messages[6],messages[4],JOptionPane.PLAIN_MESSAGE);
				//if the selection is canceled, bail
				if(vName==null){
					// A null name means the dialog was cancelled or closed, so nothing is added.
					return;
				}
				//validate name
				if(vName.length() < 1){
					JOptionPane.showMessageDialog(null,messages[2],messages[1],JOptionPane.ERROR_MESSAGE); 
					return;
				}else if(Tools_Strings.isAlphaNumeric(vName,true,true)==false){
					JOptionPane.showMessageDialog(null,messages[0],messages[3],JOptionPane.ERROR_MESSAGE); 
					return;
				}
				//add the version
				vName=stack.addVersion(vName);
				//set preferred
				versionCombo.setPreferredSelected(vName);
				//broadcast
				broadcaster.broadcast(this, null);
			}		
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
	
	public void refreshVersions(){
		try{
			// The whole list is replaced with the stack's current names.
			ArrayList<String> versions = stack.getVersionNames();
			versionCombo.setStringArray(versions);
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(Object source, Object o){
		try{
			// check if it is the version combo
			if(source == versionCombo){
				// broadcast
				broadcaster.broadcast(this, null);
			}
		}catch(Exception ex){
			ExceptionMonitor.add(ex);
		}
	}
}
