package com.BrasaLin.Windows.Refraction.Import.WizardSegy;

import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Windows.Shared.FileListPanel;
import com.BrasaLin.Windows.Wizard.WizardPage;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class SegyFileImportWidget extends LinearLayoutWidget implements WizardPage, GenericObjectListener.Listener
{
	protected WizardSegySettings settings;
	protected FileListPanel fileList;

	protected JLabel statusLabel;

	// Total byte count of the accepted files.
	protected double totalBytes;

	private static final String[] texts;

	// Decodes the text table.
	static
	{
		String[] decoded = new String[4];
		int count = 0;
		String source = "";
		int sourceLength = ""
				.length();
		char chunkLength = '\u0002';
		int position = -1;
		outer: while(true)
		{
			int key = 85;
			position++;
			String chunk = source.substring(position, position + chunkLength);
			int mode = -1;
			while(true)
			{
				int currentMode = mode;
				int modeCopy = mode;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				char[] buffer = chars;
				int chunkKey = key;
				int index = 0;
				while(true)
				{
					int remaining = charCount;
					char[] bufferCopy = buffer;
					int keyCopy = chunkKey;
					charCount = remaining;
					if(remaining <= index)
					{
						String text = new String(buffer).intern();
						int countCopy = charCount;
						switch(currentMode)
						{
							case 0:
								decoded[count++] = text;
								if((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									break;
								}
								texts = decoded;
								break outer;
							default:
								decoded[count++] = text;
								if((position += chunkLength) < sourceLength)
								{
									chunkLength = source.charAt(position);
									continue outer;
								}
								source = "";
								sourceLength = "".length();
								chunkLength = '\u0014';
								position = -1;
								break;
						}
						key = 112;
						position++;
						chunk = source.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					char[] target = buffer;
					int xorKey = chunkKey;
					int charIndex = index;
					char original = target[charIndex];
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 100;
							break;
						case 1:
							mask = 43;
							break;
						case 2:
							mask = 116;
							break;
						case 3:
							mask = 102;
							break;
						case 4:
							mask = 73;
							break;
						case 5:
							mask = 45;
							break;
						default:
							mask = 126;
							break;
					}
					target[charIndex] = (char)(original ^ (xorKey ^ mask));
					index++;
				}
			}
		}
	}

	public SegyFileImportWidget(WizardSegySettings settings)
	{
		super(LinearLayoutWidget.Direction.Vertical, 3, null);
		fileList = new FileListPanel(texts[2]);
		statusLabel = new JLabel(" ");
		totalBytes = 0;

		try
		{
			this.settings = settings;

			addComponent(fileList, 10);
			addComponent(statusLabel, 0);

			fileList.getFileListener().addListener(this);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	/** Not used. */
	@Override
	public void onEnter() { }

	/** Any component has changed, so redo validation. */
	public void handleGenericObjectListener(Object source, Object data)
	{
		try
		{
			validatePage();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	@Override
	public GenericObjectListener getPageListener()
	{
		return null;
	}

	protected void collectValidFiles()
	{
		boolean isHeadless = WizardSegySettings.isHeadless();

		try
		{
			ArrayList<String> validNames;
			Segy segyData;

			totalBytes = 0;
			validNames = new ArrayList<String>();

			// Add names if they are valid...
			for(String shotName : fileList.getFileNames())
			{
				segyData = new Segy();

				segyData.setFileName(shotName);

				if(!isHeadless)
					return;

				if(!segyData.isFileOK())
					JOptionPane.showMessageDialog(null, shotName + texts[3], " ", JOptionPane.ERROR_MESSAGE);
				else
				{
					validNames.add(shotName);
					totalBytes += (double)segyData.fileByteCount();
				}
			}

			// Reset the shot list...
			fileList.setFileNames(validNames, false);
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	@Override
	public boolean validatePage()
	{
		try
		{
			collectValidFiles();

			if(fileList.getFileNames().size() < 1)
			{
				statusLabel.setForeground(Color.red);
				statusLabel.setText(texts[1]);
				return false;
			}

			statusLabel.setForeground(Color.blue);
			statusLabel.setText(texts[0]);
			return true;
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
			return false;
		}
	}

	@Override
	public void onHide()
	{
		try
		{
			settings.extraNames = fileList.getFileNames();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}

	@Override
	public void onNextCheck()
	{
		try
		{
			validatePage();
		}
		catch(Exception ec)
		{
			ExceptionMonitor.add(ec);
		}
	}
}
