/*
 * Builds the 1100 by 950 main frame that hosts a SyntheticDataPanel, centred on screen, with its
 * title and the panel's layout position taken from a label table decoded at class load. Closing
 * the frame ends the application.
 */
package com.BrasaLin.Windows.Synthetic;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.awt.BorderLayout;

import javax.swing.JFrame;

public class SyntheticWindow extends JFrame
{
	private static final String[] labels;

	// Decodes the label table at class load
	static
		{
		// Exactly two entries: labels[0] is the frame title and labels[1] the BorderLayout
		// constraint for the panel.
		String[] result = new String[2];
		int index = 0;
		String data = "";
		int dataLength = ""
				.length();
		// Only the first chunk length is fixed here; each later length is read from the character
		// that follows the previous chunk.
		char chunkLength = '%';
		int position = -1;
		while (true)
			{
			position++;
			char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int key = 26;
			// Each char is XORed with key ^ mask, where mask cycles through seven values by index
			// mod 7.
			for (int charIndex = 0; charIndex < chars.length; charIndex++)
				{
				int mask;
				switch (charIndex % 7)
					{
					case 0:
						mask = 42;
						break;
					case 1:
						mask = 93;
						break;
					case 2:
						mask = 12;
						break;
					case 3:
						mask = 51;
						break;
					case 4:
						mask = 47;
						break;
					case 5:
						mask = 102;
						break;
					default:
						mask = 26;
						break;
					}
				chars[charIndex] = (char) (chars[charIndex] ^ (key ^ mask));
				}
			result[index++] = new String(chars).intern();
			// After a chunk, position points at the next length char, which the loop's position++
			// then skips.
			if ((position += chunkLength) < dataLength)
				{
				chunkLength = data.charAt(position);
				continue;
				}
			break;
			}
		labels = result;
		}

	protected SyntheticDataPanel panel;

   public SyntheticWindow()
	{
   try
      {
      // If panel construction throws, the remaining setup is skipped and the exception goes to
      // ExceptionMonitor.
      panel = new SyntheticDataPanel();
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, labels[1]);
      setSize(1100, 950);
      setLocationRelativeTo(null);
      String title = labels[0];
      setTitle(title);
      // EXIT_ON_CLOSE stops the whole JVM, not just this frame.
      setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      }
      catch (Exception exception)
         {
         ExceptionMonitor.add(exception);
         }
   }
}
