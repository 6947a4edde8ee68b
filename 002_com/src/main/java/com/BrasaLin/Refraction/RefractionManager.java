package com.BrasaLin.Refraction;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeConfig;
import com.BrasaLin.Refraction.DelayTime.DelayTimeHandler;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeDialog2;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeOptions.DelayTimeKind;
import com.BrasaLin.Windows.Refraction.Picking.ColumnPickerDialog;
import com.BrasaLin.Windows.Shared.HttpRequest;
import com.BrasaLin.Windows.Shared.HttpRequest.RequestParams;

/**
 * The manager of Refraction. <br>
 * A singleton that asks the user how to handle picks and delay times.
 */
public class RefractionManager
{


/**
 * Whether functionality is enabled.
 */
public static boolean	enabled				= true;


protected static RefractionManager	instance	= null;


protected ReportBuilder				builder		= new ReportBuilder();



// //////////////////////////////////////////////////////////////////
//
// REPORT BUILDER
//
// ///////////////////////////////////

/**
 * An inner class to collect and return report text
 */
protected class ReportBuilder
{



protected String	text	= strings[5];

protected boolean	pending	= true;



public void start()
{
	text = strings[3];
	pending = false;
}



public String takeText()
{
	if (pending) start();
	text += strings[4];
	pending = true;
	return text;
}



/**
 * Append a string to the current text, and optionally take the text.
 */
public String append(String s, boolean doTake)
{
	try
	{
		if (pending) start();
		text += s + strings[2];
		return doTake ? takeText() : strings[0];
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return strings[1];
	}
}

private final static String[] strings;

static
{
	String[] decoded = new String[6];
	int count = 0;
	String data = "";
	int length = data.length();
	char partLength = '\n';
	int pos = -1;
	int key = 56;
	boolean secondPart = false;
	while (true)
	{
		pos++;
		char[] chars = data.substring(pos, pos + partLength).toCharArray();
		for (int o = 0; o < chars.length; o++)
		{
			int mask;
			switch (o % 7)
			{
				case 0:
					mask = 89;
					break;
				case 1:
					mask = 25;
					break;
				case 2:
					mask = 118;
					break;
				case 3:
					mask = 68;
					break;
				case 4:
					mask = 15;
					break;
				case 5:
					mask = 100;
					break;
				default:
					mask = 86;
					break;
			}
			chars[o] = (char) (chars[o] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		if ((pos += partLength) < length)
		{
			partLength = data.charAt(pos);
			continue;
		}
		if (secondPart) break;
		// switch to the second encoded block
		secondPart = true;
		data = "";
		length = data.length();
		partLength = '\u0007';
		pos = -1;
		key = 59;
	}
	strings = decoded;
}
} // ---------------- END INNER CLASS ReportBuilder

	

// ///////////////////////////////////////////////////////////////////////
//
// INFRASTRUCTURE
//
// ///////////////////////////////


/**
 * (Protected singleton constructor as part of instance-only creation) <br>
 * Also gets the "enabled" flag from parameter tree
 */
protected RefractionManager()
{
	try
	{
		ParameterTree pt = SharedApplicationData.singleton().getParameterTree();
		enabled = pt.bool_get(strings[5], true);
	}
	catch (Exception e)
	{
		e.printStackTrace();
	}
}


/**
 * Gets the singleton instance
 */
public static RefractionManager getInstance()
{
	try
	{
		if (instance == null)
			instance = new RefractionManager();
		return instance;
	}
	catch (Exception e)
	{
		e.printStackTrace();
		return null;
	}
}



/**
 * Nothing to reset.
 **/
public void reset()
{
}



/**
 * Asks the user whether to run the delay-time handler, if delay times are in use.
 */
public void checkDelayTimes()
{
	try
	{
		if (!enabled) return;

		RefractionSession.initialize();
		RefractionSession session = RefractionSession.getInstance();
		DelayTimeConfig config = session.getDelayTimeConfig();
		
		int modeVal = config.getMode();
		if (modeVal < 1) return;

		RequestParams params = new RequestParams();
		
		String tempPick = strings[4];

		String mode = strings[6];
		String protoKey = strings[3];
		
		params.add(strings[17], protoKey, tempPick);
		params.add("", null, mode);

		HttpRequest dtMkCheck = new HttpRequest(null, null, strings[17], params);
		if (dtMkCheck.result.equalsIgnoreCase(tempPick))
			DelayTimeHandler.getInstance().toggle();	
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}



/**
 * Asks the user how to go on with the picks; opens the delay-time dialog
 * or runs the delay-time handler according to the choice.
 */
public void refreshPicks()
{
	try
	{
		if (!enabled) return;

		RefractionSession.initialize();
		RefractionSession session = RefractionSession.getInstance();
		DelayTimeConfig config = session.getDelayTimeConfig();
		int modeVal = config.getMode();
		
		RequestParams params = new RequestParams();
		
		String url = strings[9];

		String mode = strings[7];
		String protoKey = strings[6];
		String modeKey = strings[15];

		if (modeVal >= 1) modeKey = strings[13];
		
		params.add(strings[16], modeKey, url);

		if (modeVal >= 1)
			params.add(strings[8], strings[2], mode);
		
		
		params.add("", null, protoKey);

		HttpRequest refreshPicks = new HttpRequest(strings[0], null, strings[17], params);
		if (refreshPicks.result.equalsIgnoreCase(url))
		{
			@SuppressWarnings("unused")
			DelayTimeDialog2 dlg = new DelayTimeDialog2(DelayTimeKind.Picks, false);
		}
			

		if (refreshPicks.result.equalsIgnoreCase(mode))
			DelayTimeHandler.getInstance().toggle();	
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}



/**
 * Asks the user, then launches the picker dialog to alter the picks.
 * @param fpNumStr value passed to the picker dialog and used in the question
 */
public void updatePicks(String fpNumStr)
{
	try
	{
		if (!enabled) return;

		RequestParams params = new RequestParams();
		
		String url = strings[1];

		String mode = strings[14];
		String protoKey = String.format(strings[11], fpNumStr);
		
		params.add(strings[10], protoKey, url);
		params.add("", null, mode);

		
		HttpRequest updatePicks = new HttpRequest(null, null, strings[12], params);
		if (updatePicks.result.equalsIgnoreCase(url))
		{
			//Show the picker dialog, then announce changed picks
			ColumnPickerDialog pickDlg = ColumnPickerDialog.getInstance();
			pickDlg.showDialog(fpNumStr);

			if (pickDlg.done) 
				Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
		}
	}
	catch (Exception e)
	{
		ExceptionMonitor.add(e);
	}
}

private final static String[] strings;

static
{
	String[] decoded = new String[18];
	int count = 0;
	String data = "";
	int length = data.length();
	char partLength = 'K';
	int pos = -1;
	int key = 31;
	boolean secondPart = false;
	while (true)
	{
		pos++;
		char[] chars = data.substring(pos, pos + partLength).toCharArray();
		for (int o = 0; o < chars.length; o++)
		{
			int mask;
			switch (o % 7)
			{
				case 0:
					mask = 43;
					break;
				case 1:
					mask = 122;
					break;
				case 2:
					mask = 35;
					break;
				case 3:
					mask = 63;
					break;
				case 4:
					mask = 89;
					break;
				case 5:
					mask = 86;
					break;
				default:
					mask = 116;
					break;
			}
			chars[o] = (char) (chars[o] ^ (key ^ mask));
		}
		decoded[count++] = new String(chars).intern();
		if ((pos += partLength) < length)
		{
			partLength = data.charAt(pos);
			continue;
		}
		if (secondPart) break;
		// switch to the second encoded block
		secondPart = true;
		data = "";
		length = data.length();
		partLength = '\u0011';
		pos = -1;
		key = 11;
	}
	strings = decoded;
}
}
