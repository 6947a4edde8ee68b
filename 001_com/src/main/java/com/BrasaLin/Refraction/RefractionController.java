/*
 * A single shared instance asks the user through message boxes whether to process delay times,
 * open a picks trace list window or open the pick dialog. It acts only while a boolean read from
 * the shared parameter tree stays true. checkShotStatus and checkPicksStatus each prepare the
 * current RefractionModel2 and use its delay time calculator's count to decide which choices to
 * offer. updatePicks offers the pick dialog for a folder and broadcasts PicksChanged when the
 * dialog reports it finished. Each action hands exceptions to ExceptionMonitor instead of
 * throwing.
 */
package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeCalculator;
import com.BrasaLin.Refraction.DelayTime.DelayTimeProcessor;
import com.BrasaLin.Windows.Refraction.DelayTime.TraceListWindow;
import com.BrasaLin.Windows.Refraction.DelayTime.ViewKinds;
import com.BrasaLin.Windows.Refraction.Picking.RefractionPickDialog;
import com.BrasaLin.Windows.Shared.MessageBox;

public class RefractionController
{
	// =========================================================================
	// >>>>> Class-Wide Methods and Data
	// =========================================================================
	protected static RefractionController instance;

	/**
	 * Static, so it is shared; the constructor overwrites it from the parameter tree with a
	 * default of true, and each action method returns at once while it is false.
	 */
	public static boolean enabled = true;

	/**
	 * If reading the setting throws, enabled keeps whatever value it already had.
	 */
	protected RefractionController()
	{
		try
		{
			SharedApplicationData sharedData = SharedApplicationData.singleton();
			enabled = sharedData.getParameterTree().bool_get(

					lookupStrings[10], true);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Creates the instance on first call; returns null only if creating it throws an exception.
	 */
	public static RefractionController getInstance()
	{
		try
			{
				if (instance == null)
				{
					instance = new RefractionController();
				}

				return instance;
			}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public void onReady()
	{
	}

	/**
	 * reset starts a fresh text, append adds a piece plus a separator, and finish adds a closing
	 * piece and returns the text. Because needsReset starts true, the constructor's text is
	 * replaced before any append or finish uses it.
	 */
	protected class MessageBuilder
	{
		protected String text;

		protected boolean needsReset = true;

		public MessageBuilder()
		{
			text = builderStrings[4];
		}

		public void reset()
		{
			text = builderStrings[5];

			needsReset = false;
		}

		public String finish()
		{
			if (needsReset)
			{
				reset();
			}

			text += builderStrings[2];

			needsReset = true;
			return text;
		}

		/**
		 * Returns the finished text when endOfLine is true, otherwise a fixed table entry; if an
		 * exception is caught, a different fixed entry.
		 */
		public String append(String text, boolean endOfLine)
		{
			try
			{
				if (needsReset)
				{
					reset();
				}

				// The parameter shadows the field, so this.text is needed to reach the field.
				this.text += text + builderStrings[0];

				if (endOfLine)
				{
					return finish();
				}
				else
				{
					return builderStrings[1];
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return builderStrings[3];
		}

		/**
		 * Six entries, filled from two packed sequences decoded with different seeds.
		 */
		private static final String[] builderStrings;
		static
		{
			String[] strings = new String[6];
			int index = 0;
			String temp = "";
			int l = temp.length();
			char key = '\004';
			int i = -1;
			while (true)
			{
				strings[(index++)] = decrypt(temp.substring(++i, i + key), 36);
				if ((i += key) >= l)
				{
					break;
				}
				key = temp.charAt(i);
			}
			temp = "";
			l = temp.length();
			key = '\r';
			i = -1;
			while (true)
			{
				strings[(index++)] = decrypt(temp.substring(++i, i + key), 14);
				if ((i += key) >= l)
				{
					break;
				}
				key = temp.charAt(i);
			}
			builderStrings = strings;
		}

		// Decodes one chunk of the packed string table.
		private static String decrypt(String chunk, int seed)
		{
			char[] chars = chunk.toCharArray();
			for (int pos = 0; pos < chars.length; pos++)
			{
				int mask;
				switch (pos % 7)
				{
					case 0:
						mask = 4;
						break;
					case 1:
						mask = 51;
						break;
					case 2:
						mask = 11;
						break;
					case 3:
						mask = 85;
						break;
					case 4:
						mask = 79;
						break;
					case 5:
						mask = 125;
						break;
					default:
						mask = 94;
						break;
				}
				chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
			}
			return new String(chars).intern();
		}
	}

	/**
	 * Each controller owns one builder, so pieces appended by different callers share its text.
	 */
	protected MessageBuilder messages = new MessageBuilder();

	/**
	 * Shows a message box of choices when the delay time calculator has at least one entry. The
	 * first choice starts the delay time processor.
	 */
	public void checkShotStatus()
	{
		try
		{
			if ( ! enabled)
			{
				return;
			}

			RefractionModel2.prepare();

			DelayTimeCalculator calculator =

					RefractionModel2.current().calculator();

			int n = calculator.count();

			// With a count of zero the method returns before any message box is built.
			if (n < 1)
			{
				return;
			}

			MessageBox.Choices choices = new MessageBox.Choices();

			String processChoice = lookupStrings[3];

			String otherChoice = lookupStrings[8];

			String processText = lookupStrings[16];

			choices.add(lookupStrings[17], processText, processChoice);

			choices.add("", null, otherChoice);

			MessageBox messageBox = new MessageBox(null, null, lookupStrings[9], choices);

			try
			{
				// The match ignores case; any other choice, including the one added with an empty
				// key, does nothing.
				if (messageBox.choice.equalsIgnoreCase(processChoice))
				{
					DelayTimeProcessor listWindow = DelayTimeProcessor.getInstance();

					listWindow.run();
				}
			}

			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Shows a message box of choices. The first choice opens a trace list window for picks; when
	 * the delay time calculator has at least one entry, a further choice starts the delay time
	 * processor.
	 */
	public void checkPicksStatus()
	{
		try
		{
			if ( ! enabled)
			{
				return;
			}

			RefractionModel2.prepare();

			DelayTimeCalculator delayModel =

					RefractionModel2.current().calculator();

			int n = delayModel.count();

			MessageBox.Choices choices = new MessageBox.Choices();

			String windowChoice = lookupStrings[1];

			String otherChoice = lookupStrings[15];

			String picksLabel;
			// The label for the window choice depends on the count, and the processing choice is
			// added only when the count is at least 1, so a count of 0 gives two choices and a
			// count of 3 gives three.
			if (n < 1)
			{
				picksLabel = lookupStrings[7];
			}
			else
			{
				picksLabel = lookupStrings[6];
			}

			String processChoice = lookupStrings[13];

			choices.add(lookupStrings[5], picksLabel, windowChoice);

			if (n >= 1)
			{
				String label = lookupStrings[11];

				choices.add(lookupStrings[9], label, processChoice);
			}

			choices.add("", null, otherChoice);

			MessageBox messageBox = new MessageBox(lookupStrings[2], null, lookupStrings[9], choices);

			if (messageBox.choice.equalsIgnoreCase(windowChoice))
			{
				TraceListWindow pickListWindow =

						new TraceListWindow(ViewKinds.ViewKind.Picks, false);
			}

			try
			{
				if (messageBox.choice.equalsIgnoreCase(processChoice))
				{
					DelayTimeProcessor listWindow = DelayTimeProcessor.getInstance();

					listWindow.run();
				}
			}

			catch (Exception e)
			{
				throw e;
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Shows a message box offering to open the pick dialog for the given folder, and broadcasts
	 * a picks change when the dialog finishes.
	 *
	 * @param autoPicksFolder :
	 *            Folder where the autopicks files are located.
	 */
	public void updatePicks(String autoPicksFolder)
	{
		try
		{
			if ( ! enabled)
			{
				return;
			}

			MessageBox.Choices choices = new MessageBox.Choices();

			String dialogChoice = lookupStrings[4];

			String otherChoice = lookupStrings[15];

			// The folder is placed into a format template taken from the table.
			String path = String.format(lookupStrings[14], autoPicksFolder);

			choices.add(lookupStrings[0], path, dialogChoice);

			choices.add("", null, otherChoice);

			MessageBox messageBox = new MessageBox(null, null, lookupStrings[12], choices);

			if (messageBox.choice.equalsIgnoreCase(dialogChoice))
			{
				RefractionPickDialog dialog = RefractionPickDialog.getInstance();

				try
				{
					dialog.showDialog(autoPicksFolder);

					// The broadcast goes out only when the dialog reports finished; otherwise
					// listeners get nothing.
					if (dialog.finished)
					{
						Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
					}
				}
				catch (Exception e)
				{
					throw e;
				}
			}
		}
		catch (Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Eighteen entries from two packed sequences with seeds 124 and 113; the message boxes and the
	 * enabled setting key read from it.
	 */
	private static final String[] lookupStrings;
	static
	{
		String[] strings = new String[18];
		int index = 0;
		String temp = "";
		int l = temp.length();
		char key = 0x1D;
		int i = -1;
		while (true)
		{
			strings[(index++)] = decrypt(temp.substring(++i, i + key), 124);
			if ((i += key) >= l)
			{
				break;
			}
			key = temp.charAt(i);
		}
		temp = "";
		l = temp.length();
		key = 'e';
		i = -1;
		while (true)
		{
			strings[(index++)] = decrypt(temp.substring(++i, i + key), 113);
			if ((i += key) >= l)
			{
				break;
			}
			key = temp.charAt(i);
		}
		lookupStrings = strings;
	}

	// Decodes one chunk of the packed string table.
	private static String decrypt(String chunk, int seed)
	{
		char[] chars = chunk.toCharArray();
		// Same scheme as the builder's table, but with this class's own seven masks.
		for (int pos = 0; pos < chars.length; pos++)
		{
			int mask;
			switch (pos % 7)
			{
				case 0:
					mask = 10;
					break;
				case 1:
					mask = 94;
					break;
				case 2:
					mask = 32;
					break;
				case 3:
					mask = 120;
					break;
				case 4:
					mask = 58;
					break;
				case 5:
					mask = 35;
					break;
				default:
					mask = 21;
					break;
			}
			chars[pos] = (char) (chars[pos] ^ (seed ^ mask));
		}
		return new String(chars).intern();
	}
}
