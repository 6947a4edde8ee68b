package com.BrasaLin.Windows.JDBC;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.GenericObjectListener;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FontChanger;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.ComboStringListWrapper;
import com.SoldeBex.Windows.Shared.GridLayoutWidget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.Database;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.ApplicationFrames.FrameContent;
import com.BrasaLin.Windows.Java2D.BlendSettings;
import com.BrasaLin.Windows.Java2D.ColorSpinner;
import com.BrasaLin.Windows.Java2D.LayerStack;
import com.BrasaLin.Windows.Java2D.PlotCanvas;
import com.BrasaLin.Windows.Java2D.Paintables.ClearLayer;
import com.BrasaLin.Windows.Java2D.Paintables.Paintable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;

public class JdbcOverlayPane extends JSplitPane implements ActionListener,
		GenericObjectListener.Listener, ItemListener, FrameContent {

	protected LayerStack overlayPane;

	protected ArrayList<OverlayRow> rows = new ArrayList<>();

	protected ColorSpinner redSpinner = new ColorSpinner(), blueSpinner = new ColorSpinner();

	protected JTextField sizeField = new JTextField("");

	protected JComboBox<String> countCombo = new JComboBox<>();

	protected ComboStringListWrapper sourceCombo = new ComboStringListWrapper();

	protected JButton refreshButton, renderButton;

	protected int rowCount = 5;

	@Override
	public String getTitle() {
		return labels[16];
	}

	@Override
	public String getSubtitle() {
		return labels[4];
	}

	@Override
	public String getIconName() {
		return labels[17];
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	public JdbcOverlayPane() {
		super(JSplitPane.HORIZONTAL_SPLIT);
		try {
			this.overlayPane = new LayerStack(this.rowCount);
			this.overlayPane.setColumns(3);
			this.overlayPane.setOpaque(false);
			this.setLeftComponent(this.buildControls());
			this.setRightComponent(this.overlayPane);
			this.reloadSources();
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JComponent buildControls() {
		try {
			final LinearLayoutWidget panel = new LinearLayoutWidget(
				com.SoldeBex.Windows.Shared.LinearLayoutWidget.Direction.Vertical, 0, null);

			this.refreshButton = panel.createButton(labels[2], this, 0);
			this.renderButton = panel.createButton(labels[15], this, 0);

			GridLayoutWidget grid = panel.createGridLayoutWidget(0,
				labels[11], 0);
			int y = 0;
			grid.addSimple(y++, new JLabel(labels[9]), this.countCombo);
			grid.addSimple(y++, new JLabel(labels[3]), this.sourceCombo);
			grid.addSimple(y++, new JLabel(labels[14]), this.sizeField);
			grid.addSimple(y++, new JLabel(labels[10]), this.blueSpinner);
			grid.addSimple(y++, new JLabel(labels[1]), this.redSpinner);
			this.sourceCombo.setPreferredSelected(labels[7]);
			this.sourceCombo.listener().addListener(this);
			this.countCombo.addItemListener(this);

			grid = panel.createGridLayoutWidget(0, labels[12], 0);
			for (y = 0; y < this.rowCount; y++)
			{
				this.countCombo.addItem(Integer.toString(y + 1));
				final OverlayRow row = new OverlayRow(this, this);
				grid.addSimple(y, row.sourceCombo, row.redCheck, row.blueCheck, 10, 0, 0);
				row.blueCheck.setSelected(true);
				row.redCheck.setSelected(true);
				this.rows.add(row);
			}
			this.countCombo.setSelectedIndex(2);
			panel.addStretch(10);

			Tools_FontChanger.changeSizeOfFont(panel, -2, null, true);
			return panel;
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
			return null;
		}
	}

	protected void renderAll() {
		try {
			for (int y = 0; y <= this.countCombo.getSelectedIndex(); y++)
				this.paintRow(y);
			this.overlayPane.flush();
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void paintRow(final int y) {
		try {
			final RefractionContext context = RefractionContext.getInstance();
			final OverlayRow row = this.rows.get(y);

			final PlotCanvas canvas = this.overlayPane.get(y);
			canvas.getBlend().setDirection(BlendSettings.AxisDirection.Normal);
			canvas.reset();

			Table_Abstract table;
			String tableName, sourceName;

			sourceName = this.sourceCombo.getSelectedString();
			tableName = row.sourceCombo.getSelectedString();


			if (row.redCheck.isSelected()) {


				canvas.add(new ClearLayer(), -9999);

				table = context
					.getDatabase()
					.loadTable(
						labels[0],
						String.format(labels[13], sourceName, tableName,
							labels[5], labels[0]), Pecos.B);

				row.redLayer = new Paintable();
				row.redLayer.visible = true;

				row.redLayer.setData(table);
				row.redLayer.setTitle(sourceName);
				row.redLayer.setSubtitle(tableName);
				row.redLayer.size = Tools_Widget.extractInteger(this.sizeField, 3, 1, 500);
				row.redLayer.tint = this.redSpinner.getTint();
				row.redLayer.color = Color.RED;
				canvas.add(row.redLayer, -9999);
			}

			if (row.blueCheck.isSelected()) {

				table = context.getDatabase().loadTable(
					labels[18],
					String.format(labels[19], sourceName, tableName,
						labels[6], labels[18]), Pecos.B);

				row.blueLayer = new Paintable();
				row.blueLayer.visible = true;

				row.blueLayer.setData(table);
				row.blueLayer.setTitle(sourceName);
				row.blueLayer.setSubtitle(tableName);
				row.blueLayer.size = Tools_Widget.extractInteger(this.sizeField, 3, 3, 21);
				row.blueLayer.tint = this.blueSpinner.getTint();
				row.blueLayer.color = Color.BLUE;
				canvas.add(row.blueLayer, -9999);
			}

		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected void reloadSources() {
		try {
			final RefractionContext context = RefractionContext.getInstance();
			final Database database = context.getDatabase();
			final ArrayList<String> sources = database.loadStrings(labels[8],
				labels[20]);
			for (final OverlayRow row : this.rows)
				row.sourceCombo.setStringArray(sources);
			this.sourceCombo.setStringArray(sources);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void handleGenericObjectListener(final Object source, final Object param) {
	}

	@Override
	public void itemStateChanged(final ItemEvent e) {
		try {
			if (e.getSource() == this.countCombo)
				this.overlayPane.setColumns(this.countCombo.getSelectedIndex() + 1);
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	@Override
	public void actionPerformed(final ActionEvent e) {
		try {
			RefractionContext.getInstance();

			if (e.getSource() == this.refreshButton)
				this.reloadSources();
			else if (e.getSource() == this.renderButton)
				this.renderAll();
		} catch (final Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected class OverlayRow {

		public JCheckBox redCheck, blueCheck;

		public ComboStringListWrapper sourceCombo;

		protected Paintable redLayer, blueLayer;
		public OverlayRow(final ActionListener actionListener, final GenericObjectListener.Listener changeListener) {
			this.redCheck = new JCheckBox(rowLabels[1]);
			this.blueCheck = new JCheckBox(rowLabels[0]);
			this.sourceCombo = new ComboStringListWrapper();
			this.redCheck.addActionListener(actionListener);
			this.blueCheck.addActionListener(actionListener);
			this.sourceCombo.listener().addListener(changeListener);
		}
	}

	// Labels are stored scrambled and decoded once when the class loads.
	private final static String[] labels;

	static {
		final String[] decoded = new String[21];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0004';
		int position = -1;
		int key = 82;
		boolean lastBlock = false;
		while (true) {
			position++;
			decoded[count++] = decodeLabel(data.substring(position, position + chunkLength), key);
			if ((position += chunkLength) < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			if (lastBlock)
				break;
			// the second block starts with its own chunk length and key
			data = "";
			dataLength = "".length();
			chunkLength = '\u0019';
			position = -1;
			key = 66;
			lastBlock = true;
		}
		labels = decoded;
	}

	private final static String[] rowLabels;

	static {
		final String[] decoded = new String[2];
		int count = 0;
		final String data = "";
		final int dataLength = "".length();
		char chunkLength = '\u0003';
		int position = -1;
		while (true) {
			position++;
			decoded[count++] = decodeRowLabel(data.substring(position, position + chunkLength));
			if ((position += chunkLength) >= dataLength)
				break;
			chunkLength = data.charAt(position);
		}
		rowLabels = decoded;
	}

	private static String decodeLabel(final String chunk, final int key) {
		final char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 7) {
			case 0:
				mask = 50;
				break;
			case 1:
				mask = 43;
				break;
			case 2:
				mask = 99;
				break;
			case 3:
				mask = 64;
				break;
			case 4:
				mask = 74;
				break;
			case 5:
				mask = 1;
				break;
			default:
				mask = 3;
				break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		return new String(chars).intern();
	}

	private static String decodeRowLabel(final String chunk) {
		final char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 7) {
			case 0:
				mask = 107;
				break;
			case 1:
				mask = 3;
				break;
			case 2:
				mask = 98;
				break;
			case 3:
				mask = 33;
				break;
			case 4:
				mask = 79;
				break;
			case 5:
				mask = 99;
				break;
			default:
				mask = 6;
				break;
			}
			chars[i] = (char) (chars[i] ^ (33 ^ mask));
		}
		return new String(chars).intern();
	}

}
