package com.BrasaLin.Windows.Spreadsheet;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationFrameHooks;
import com.BrasaLin.Windows.Shared.FileChooserWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;

public class SpreadsheetPane extends JSplitPane implements ActionListener, GenericObjectListener.Listener, ApplicationFrameHooks {

private static final String[] strings;
private static boolean ready;

protected FileChooserWidget panel;
protected JButton button;
public SpreadsheetPane( ) {
	super(JSplitPane.HORIZONTAL_SPLIT);
	try {
		setLeftComponent(createLeftPane());
		setRightComponent(createRightPane());
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
static {
	setReady(true);
	String[] decoded = new String[7];
	int count = decodeStrings("", '\u000b', 80, decoded, 0);
	decodeStrings("", '\u0014', 55, decoded, count);
	strings = decoded;
}
// Decodes the length-prefixed segments of an encoded string table into target, starting at count.
private static int decodeStrings( String packed, int length, int key, String[] target, int count ) {
	int position = 0;
	while (true) {
		char[] chars = packed.substring(position, position + length).toCharArray();
		for (int index = 0; index < chars.length; ++index) {
			chars[index] = (char) (chars[index] ^ (key ^ mask(index)));
		}
		target[count++] = new String(chars).intern();
		position += length;
		if (position >= packed.length()) {
			return (count);
		}
		length = packed.charAt(position);
		++position;
	}
}
private static int mask( int index ) {
	switch (index % 7) {
		case 0:
			return (109);
		case 1:
			return (104);
		case 2:
			return (10);
		case 3:
			return (34);
		case 4:
			return (59);
		case 5:
			return (51);
		default:
			return (8);
	}
}
protected JComponent createLeftPane( ) {
	try {
		LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
		panel = new FileChooserWidget(false, false, 0, strings[1], this);
		layout.addComponent(panel, 0);
		button = layout.createButton(strings[5], this, 0);
		layout.addStretch(10);
		Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
		return (layout);
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
	return(null);
}
protected JComponent createRightPane( ) {
	try {
		LinearLayoutWidget layout = LinearLayoutWidget.vert(0, null);
		Tools_FontChanger.changeSizeOfFont(layout, -2, null, true);
		return (layout);
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
	return (null);
}
@Override
public String getDisplayName( ) {
	return (strings[2]);
}
@Override
public String getIconName( ) {
	return (strings[4]);
}
@Override
public boolean isClosable( ) {
	return (false);
}
@Override
public String getTypeName( ) {
	return (strings[0]);
}
public boolean shouldRefresh( ) {
	return (true);
}
public boolean shouldRun( ) {
	return (true);
}
public void handleCommand( ) {
	try {
		String filename = panel.getFileName();
		boolean handled = false;
		if (filename.endsWith(strings[3])) {
			handled = shouldRefresh();
		}
		if (filename.endsWith(strings[6])) {
			handled = shouldRun();
		}
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
public void handleGenericObjectListener( Object sender, Object parameter ) {
	try {
		if (sender != panel) {
			return;
		}
		handleCommand();
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
@Override
public void actionPerformed( ActionEvent event ) {
	try {
		if (event.getSource() != button) {
			return;
		}
		handleCommand();
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
public static void setReady( boolean input ) {
	ready = input;
}
public static boolean isReady( ) {
	return (ready);
}
public static boolean isNotReady( ) {
	return (!isReady());
}
}
