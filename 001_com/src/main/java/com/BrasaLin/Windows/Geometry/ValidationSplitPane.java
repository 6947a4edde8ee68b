package com.BrasaLin.Windows.Geometry;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.Geometry.GeometryDocument;
import com.BrasaLin.Refraction.RefractionModel2;
import com.BrasaLin.Windows.ASCII.AsciiHeaderWriter;
import com.BrasaLin.Windows.Shared.OffsetSelector;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ValidationSplitPane extends JSplitPane implements GenericObjectListener.Listener, ActionListener
{

	protected GeometryDocument geometry;

	protected JButton button;

	protected LinearLayoutWidget leftPanel;
	protected LinearLayoutWidget rightPanel;

	protected OffsetSelector topInput;
	protected OffsetSelector bottomInput;

	protected Color okColor = new Color(200, 255, 200);
	protected Color errorColor = new Color(255, 200, 200);
	protected Color neutralColor = Color.LIGHT_GRAY;

	protected ArrayList<ValidationRow> rows = new ArrayList<ValidationRow>();

	private static final String[] LABELS;

	// Decodes the encoded label table in chunks
	static
	{
		String[] decoded = new String[48];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0007';
		int position = -1;
		outer:
		while(true)
		{
			int key = 14;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int pass = -1;
			while(true)
			{
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while(true)
				{
					if(charCount <= index)
					{
						String text = new String(chars).intern();
						switch(pass)
						{
							case 0:
								decoded[count++] = text;
								if((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									break;
								}
								break outer;
							default:
								decoded[count++] = text;
								if((position += chunkLength) < dataLength)
								{
									chunkLength = data.charAt(position);
									continue outer;
								}
								data = "";
								dataLength = "".length();
								chunkLength = '\u0012';
								position = -1;
								break;
						}
						key = 2;
						position++;
						chunk = data.substring(position, position + chunkLength);
						pass = 0;
						break;
					}
					int mask;
					switch(index % 7)
					{
						case 0:
							mask = 64;
							break;
						case 1:
							mask = 84;
							break;
						case 2:
							mask = 22;
							break;
						case 3:
							mask = 7;
							break;
						case 4:
							mask = 59;
							break;
						case 5:
							mask = 121;
							break;
						default:
							mask = 76;
							break;
					}
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
		LABELS = decoded;
	}

	public ValidationSplitPane(GeometryDocument geometry)
	{
		super(JSplitPane.HORIZONTAL_SPLIT);

		try
		{
			this.geometry = geometry;
			this.leftPanel = LinearLayoutWidget.vert(3, null);
			this.rightPanel = LinearLayoutWidget.vert(3, null);
			buildLayout();
			setLeftComponent(leftPanel);
			setRightComponent(rightPanel);
			isTopValid();
			isBottomValid();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent createSpacer(LinearLayoutWidget toPartner)
	{
		try
		{
			LinearLayoutWidget panel = LinearLayoutWidget.vert(0, null);
			panel.addStretch(10);
			return panel;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected ValidationRow findRow(String section, String key)
	{
		int flag = WindowState.getFlag();
		try
		{
			Iterator<ValidationRow> iterator = rows.iterator();
			do
			{
				if(!iterator.hasNext())
					return null;
				ValidationRow row = iterator.next();
				if(row.section.equalsIgnoreCase(section) && row.key.equalsIgnoreCase(key))
					return row;
			}
			while(flag == 0);
			return null;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	protected void addTopInput()
	{
		try
		{
			topInput = new OffsetSelector(LinearLayoutWidget.Direction.Vertical, LABELS[47], LABELS[31], LABELS[19], LABELS[39]);
			topInput.getListener().addListener(this);
			leftPanel.addComponent(topInput, 0);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void addBottomInput()
	{
		try
		{
			bottomInput = new OffsetSelector(LinearLayoutWidget.Direction.Vertical, LABELS[35], LABELS[8], LABELS[1], LABELS[39]);
			bottomInput.getListener().addListener(this);
			leftPanel.addComponent(bottomInput, 0);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected void addRows()
	{
		try
		{
			final AsciiHeaderWriter Scan = geometry.getHeaderWriter(GeometryDocument.SCAN);
			final AsciiHeaderWriter Setup = geometry.getHeaderWriter(GeometryDocument.SETUP);
			final AsciiHeaderWriter Session = geometry.getHeaderWriter(GeometryDocument.SESSION);

			GridLayoutWidget section;
			section = leftPanel.createGridLayoutWidget(0, LABELS[45], 0);
			int idx = 0;
			section.addSimple(idx++, new JLabel(" "), new JLabel(LABELS[12], 0), new JLabel(LABELS[9], 0));
			ValidationRow first = new ValidationRow(Setup, LABELS[20], LABELS[4], section, idx++, rows);
			ValidationRow second = new ValidationRow(Setup, LABELS[20], LABELS[39], section, idx++, rows);
			ValidationRow third = new ValidationRow(Setup, LABELS[20], LABELS[33], section, idx++, rows);

			section = leftPanel.createGridLayoutWidget(0, LABELS[27], 0);
			idx = 0;
			section.addSimple(idx++, new JLabel(" "), new JLabel(LABELS[41], 0), new JLabel(LABELS[0], 0));
			first = new ValidationRow(Session, LABELS[40], LABELS[4], section, idx++, rows);
			second = new ValidationRow(Session, LABELS[6], LABELS[39], section, idx++, rows);
			third = new ValidationRow(Session, LABELS[6], LABELS[33], section, idx++, rows);

			section = leftPanel.createGridLayoutWidget(0, LABELS[36], 0);
			idx = 0;
			section.addSimple(idx++, new JLabel(" "), new JLabel(LABELS[41], 0), new JLabel(LABELS[0], 0));
			first = new ValidationRow(Scan, LABELS[30], LABELS[26], section, idx++, rows);
			second = new ValidationRow(Scan, LABELS[30], LABELS[37], section, idx++, rows);
			third = new ValidationRow(Scan, LABELS[30], LABELS[13], section, idx++, rows);
			first = new ValidationRow(Scan, LABELS[30], LABELS[34], section, idx++, rows);
			second = new ValidationRow(Scan, LABELS[30], LABELS[2], section, idx++, rows);
			third = new ValidationRow(Scan, LABELS[30], LABELS[5], section, idx++, rows);
			first = new ValidationRow(Scan, LABELS[30], LABELS[44], section, idx++, rows);
			second = new ValidationRow(Scan, LABELS[30], LABELS[46], section, idx++, rows);
			third = new ValidationRow(Scan, LABELS[30], LABELS[22], section, idx++, rows);
			first = new ValidationRow(Scan, LABELS[30], LABELS[25], section, idx++, rows);
			second = new ValidationRow(Scan, LABELS[30], LABELS[11], section, idx++, rows);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected boolean isBottomValid()
	{
		try
		{
			int failures = 0;
			boolean pcs = bottomInput.getSelectedIndex() == 0;
			boolean itemized = bottomInput.getSelectedIndex() == 0 || bottomInput.getSelectedIndex() == 1;
			if(!findRow(LABELS[6], LABELS[39]).update(true)) failures++;
			if(!findRow(LABELS[40], LABELS[4]).update(itemized)) failures++;
			if(!findRow(LABELS[6], LABELS[33]).update(pcs)) failures++;
			if(!findRow(LABELS[30], LABELS[2]).update(itemized)) failures++;
			if(!findRow(LABELS[30], LABELS[46]).update(pcs)) failures++;
			if(!findRow(LABELS[30], LABELS[5]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[44]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[22]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[25]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[11]).update(true)) failures++;
			return failures == 0;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	protected boolean isTopValid()
	{
		try
		{
			int failures = 0;
			boolean pcs = topInput.getSelectedIndex() == 0;
			boolean itemized = topInput.getSelectedIndex() == 0 || topInput.getSelectedIndex() == 1;
			if(!findRow(LABELS[20], LABELS[39]).update(true)) failures++;
			if(!findRow(LABELS[20], LABELS[4]).update(itemized)) failures++;
			if(!findRow(LABELS[20], LABELS[33]).update(pcs)) failures++;
			if(!findRow(LABELS[30], LABELS[13]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[26]).update(true)) failures++;
			if(!findRow(LABELS[30], LABELS[37]).update(itemized)) failures++;
			if(!findRow(LABELS[30], LABELS[34]).update(pcs)) failures++;
			return failures == 0;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return false;
		}
	}

	protected void buildLayout()
	{
		try
		{
			button = leftPanel.createButton(LABELS[28], this, 0);

			addTopInput();
			addBottomInput();
			addRows();
			
			leftPanel.addStretch(11);
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}
	}

	protected JComponent createSplitPane()
	{
		try
		{
			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			return split;
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
			return null;
		}
	}

	public void handleGenericObjectListener(Object source, Object val)
	{
		try
		{
			isTopValid();
			isBottomValid();
		}
		catch(Exception e)
		{
			ExceptionMonitor.add(e);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			isTopValid();
			isBottomValid();
		}
		catch(Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	protected class ValidationRow
	{
		public AsciiHeaderWriter validator;
		public JLabel resultLabel;
		public JLabel statusLabel;
		public String section;
		public String key;

		private static final String[] STATUS_LABELS;

		// Decodes the encoded status text table in chunks
		static
		{
			String[] decoded = new String[4];
			int count = 0;
			String data = "";
			int dataLength = "".length();
			char chunkLength = '\u0002';
			int position = -1;
			outer:
			while(true)
			{
				int key = 117;
				position++;
				String chunk = data.substring(position, position + chunkLength);
				int pass = -1;
				while(true)
				{
					char[] chars = chunk.toCharArray();
					int charCount = chars.length;
					int index = 0;
					while(true)
					{
						if(charCount <= index)
						{
							String text = new String(chars).intern();
							switch(pass)
							{
								case 0:
									decoded[count++] = text;
									if((position += chunkLength) < dataLength)
									{
										chunkLength = data.charAt(position);
										break;
									}
									break outer;
								default:
									decoded[count++] = text;
									if((position += chunkLength) < dataLength)
									{
										chunkLength = data.charAt(position);
										continue outer;
									}
									data = "";
									dataLength = "".length();
									chunkLength = '\u0002';
									position = -1;
									break;
							}
							key = 87;
							position++;
							chunk = data.substring(position, position + chunkLength);
							pass = 0;
							break;
						}
						int mask;
						switch(index % 7)
						{
							case 0:
								mask = 39;
								break;
							case 1:
								mask = 37;
								break;
							case 2:
								mask = 59;
								break;
							case 3:
								mask = 95;
								break;
							case 4:
								mask = 10;
								break;
							case 5:
								mask = 65;
								break;
							default:
								mask = 120;
								break;
						}
						chars[index] = (char) (chars[index] ^ (key ^ mask));
						index++;
					}
				}
			}
			STATUS_LABELS = decoded;
		}

		public ValidationRow(AsciiHeaderWriter validator, String section, String key, GridLayoutWidget panel, int row, ArrayList<ValidationRow> rows)
		{
			int flag = WindowState.getFlag();
			this.validator = validator;
			this.section = section;
			this.key = key;
			resultLabel = new JLabel("", 0);
			statusLabel = new JLabel("", 0);
			statusLabel.setOpaque(true);
			JLabel label = new JLabel(this.key, 4);
			panel.addSimple(row, label, resultLabel, statusLabel);
			rows.add(this);
			if(flag != 0)
				RefractionModel2.apply(new int[2]);
		}

		public boolean update(boolean shouldValidate)
		{
			try
			{
				if(shouldValidate)
				{
					resultLabel.setText(STATUS_LABELS[1]);
					if(validator.validate(key))
					{
						statusLabel.setText(STATUS_LABELS[0]);
						statusLabel.setBackground(okColor);
						return true;
					}
					else
					{
						statusLabel.setText(STATUS_LABELS[3]);
						statusLabel.setBackground(errorColor);
						return false;
					}
				}
				else
				{
					resultLabel.setText(STATUS_LABELS[2]);
					statusLabel.setText("");
					statusLabel.setBackground(neutralColor);
					return true;
				}
			}
			catch(Exception e)
			{
				ExceptionMonitor.add(e);
				return false;
			}
		}
	}
}
