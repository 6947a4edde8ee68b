package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Math.Geometry;
import com.BrasaLin.Refraction.DebugFlags;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Java2D.DisplayMode;
import com.BrasaLin.Windows.Java2D.PlotPanel;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class TimeSeriesMapPanel extends LinearLayoutWidget implements ActionListener {

	protected PlotPanel mapView;

	protected JTextField timeField;
	protected JButton computeButton;

	private static final String[] STRINGS;

	// decodes the packed string table: each chunk is prefixed by its length and XOR-masked
	static {
		String[] decoded = new String[5];
		int count = 0;
		String[] packed = { "", "" };
		char[] firstLengths = { '\u0003', '\f' };
		int[] keys = { 86, 60 };
		int[] mask = { 44, 24, 76, 54, 16, 88, 36 };
		for (int part = 0; part < packed.length; part++) {
			String source = packed[part];
			char chunkLength = firstLengths[part];
			int pos = -1;
			while (true) {
				pos++;
				char[] chars = source.substring(pos, pos + chunkLength).toCharArray();
				for (int idx = 0; idx < chars.length; idx++) {
					chars[idx] = (char) (chars[idx] ^ (keys[part] ^ mask[idx % 7]));
				}
				decoded[count++] = new String(chars).intern();
				pos += chunkLength;
				if (pos >= source.length()) {
					break;
				}
				chunkLength = source.charAt(pos);
			}
		}
		STRINGS = decoded;
	}

	/**
	 * Constructor.
	 */
	public TimeSeriesMapPanel() {
		super(LinearLayoutWidget.Direction.Vertical, 0, null);
		mapView = new PlotPanel(false);
		timeField = new JTextField(STRINGS[0]);
		try {
			LinearLayoutWidget horizontal = createLinearLayoutWidget(LinearLayoutWidget.Direction.Horizontal, 3, null, 0);
			horizontal.addComponent(new JLabel(STRINGS[3]), 0);
			timeField.setMinimumSize(new Dimension(200,20));
			timeField.setPreferredSize(new Dimension(200,20));
			horizontal.addComponent(timeField, 0);
			computeButton = horizontal.createButton(STRINGS[1], this, 0);
			horizontal.addStretch(10);
			addComponent(mapView,10);
			mapView.getCanvas().initialize();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	protected DatabaseConnection getDatabase() {
		DatabaseConnection retVal=null;
		try {
			retVal=RefractionContext.getInstance().getDatabase();
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
		return retVal;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String[] flags = RuntimeFlags.State.current();
		try {
			double time = Tools_Widget.extractDouble(timeField, 1000, 1, 30000);
			RefractionContext context = RefractionContext.getInstance();
			Geometry geo = context.getGeometry();

			float[][] valu = geo.getValues();
			for (int indx=0; indx<geo.numInline(); indx++) {
				// leaves without updating the map when runtime flags are set
				if (flags != null) return;
				for (int indy=0; indy<geo.numCrossline() && flags==null; indy++) {
					double easting = geo.getEasting(indx, indy);
					double northing = geo.getNorthing(indx, indy);
					try {
						valu[indx][indy] = context.getTimeModel().getTime(easting, northing, (float) time, true);
					} catch (Exception err) {throw err;}
				}
			}

			mapView.getCanvas().clear();
			mapView.getCanvas().addLayer(geo,-9999);
			String str1 = STRINGS[2];
			mapView.getCanvas().addLayer(DebugFlags.lookup(str1),-9999);
			str1 = STRINGS[4];
			mapView.getCanvas().addLayer(DebugFlags.lookup(str1),-9999);
			mapView.getCanvas().getDisplayMode().setDrawMode(DisplayMode.DrawMode.Basemap);
			mapView.getCanvas().refresh();
		} catch (Exception err) {
			ExceptionMonitor.add(err);
		}
	}


	


}//TimeSeriesMapPanel.java
