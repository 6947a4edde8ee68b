package com.BrasaLin.Windows.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Widget;
import com.SoldeBex.Windows.Shared.LinearLayoutWidget;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.Math.InterpolationGrid;
import com.BrasaLin.Refraction.ContextRegistry;
import com.BrasaLin.Refraction.RefractionModel;
import com.BrasaLin.Windows.Java2D.Canvas2D;
import com.BrasaLin.Windows.Java2D.RenderMode;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Computes times over the refraction model grid for the value entered in the text field and plots them
 */
public class RefractionMapPanel extends LinearLayoutWidget implements ActionListener {

	protected Canvas2D mapView = new Canvas2D(false);
	protected JTextField inputField;
	protected JButton runButton;

	public RefractionMapPanel() {
		super(Direction.Vertical, 0, null);

		inputField = new JTextField(resourceStrings[1]);
		LinearLayoutWidget row1;
		try {
			row1 = createLinearLayoutWidget( LinearLayoutWidget.Direction.Horizontal, 3, null, 0 );

			row1.addComponent( new JLabel( resourceStrings[4] ), 0 );
			inputField.setMinimumSize(new Dimension(200,20));
			inputField.setPreferredSize(new Dimension(200,20));
			row1.addComponent( inputField, 0 );
			runButton = row1.createButton( resourceStrings[2], this, 0 );
			row1.addStretch( 10 );
			this.addComponent( mapView, 10 );
			mapView.getPlot().initialize();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	protected JdbcSession getDataSource() {
		try {
			return RefractionModel.getInstance().getSession();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			double inputVelocity = Tools_Widget.extractDouble(inputField, 1000.0, 1.0, 30000.0);

			RefractionModel rmodel = RefractionModel.getInstance();
			InterpolationGrid grid = rmodel.getGrid();

			float[][] gv = grid.getValues();
			for (int il=0; il < grid.numInline(); ++il) {
				for (int xl=0; xl < grid.numCrossline(); ++xl) {

						double xcoord = grid.getX(il,xl);
						double ycoord = grid.getY(il,xl);
						float time = rmodel.getTimeCalculator().getTime(xcoord,ycoord,(float)inputVelocity,true);
						gv[il][xl] = time;

				}
			}

			mapView.getPlot().clearLayers();
			mapView.getPlot().addLayer(grid,-9999);

			mapView.getPlot().addLayer(ContextRegistry.lookup(resourceStrings[0]),-9999);
			mapView.getPlot().addLayer(ContextRegistry.lookup(resourceStrings[3]),-9999);

			mapView.getPlot().getLayerManager().setLayerType(RenderMode.PlotLayerType.Basemap);
			mapView.getPlot().refresh();
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	private static final String[] resourceStrings;
	static {
		// decodes the encoded string table: length-prefixed parts, xor-masked per character
		String[] decoded = new String[5];
		int count = 0;
		String source = "";
		int sourceLength = source.length();
		char partLength = '\u0004';
		int pos = -1;
		int key = 57;
		boolean lastSource = false;
		while (true) {
			pos++;
			char[] chars = source.substring(pos, pos + partLength).toCharArray();
			for (int idx = 0; idx < chars.length; idx++) {
				int mask;
				switch (idx % 7) {
					case 0:
						mask = 123;
						break;
					case 1:
						mask = 43;
						break;
					case 2:
						mask = 5;
						break;
					case 3:
						mask = 65;
						break;
					case 4:
						mask = 98;
						break;
					case 5:
						mask = 13;
						break;
					default:
						mask = 3;
						break;
				}
				chars[idx] = (char) (chars[idx] ^ (key ^ mask));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += partLength) < sourceLength) {
				partLength = source.charAt(pos);
				continue;
			}
			if (lastSource) {
				break;
			}
			source = "";
			sourceLength = source.length();
			partLength = '\b';
			pos = -1;
			key = 124;
			lastSource = true;
		}
		resourceStrings = decoded;
	}

}
