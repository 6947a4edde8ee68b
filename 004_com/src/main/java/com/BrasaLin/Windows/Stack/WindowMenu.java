package com.BrasaLin.Windows.Stack;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.SharedApplicationData;
import com.SoldeBex.Tools.Tools_Chooser;
import com.SoldeBex.Windows.Shared.IComponentManager;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Seismic.XtGeo.EnsembleCache;
import com.BrasaLin.Windows.Java2D.Ensemble.EnsembleViewer;
import com.BrasaLin.Windows.LWRS.SemblancePanel;
import com.BrasaLin.Windows.Synthetic.SyntheticSeismogramPanel;
import com.BrasaLin.Windows.Volume.VolumeInterpolationWidget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

public class WindowMenu implements ActionListener {

private static final String[] strings;

static {
	String[] decoded = new String[21];
	int count = decodeStrings("", '\t', 101, decoded, 0);
	decodeStrings("", '\u0006', 64, decoded, count);
	strings = decoded;
}

protected JMenu menu;
protected JMenuItem refractionItem;
protected JMenuItem shotItem;
protected JMenuItem helpItem;
protected JMenuItem syntheticItem;
protected JMenuItem lwrsItem;
protected JMenuItem volumeItem;
protected JMenuItem ensembleItem;
protected JMenuItem exportItem;
protected JMenuItem runItem;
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
			return (52);
		case 1:
			return (33);
		case 2:
			return (97);
		case 3:
			return (79);
		case 4:
			return (77);
		case 5:
			return (62);
		default:
			return (13);
	}
}
public WindowMenu( JMenuBar menubar ) {
	menu = new JMenu(strings[3]);
	try {
		menubar.add(menu);
		refractionItem = addMenuItem(menu, strings[5]);
		shotItem = addMenuItem(menu, strings[9]);
		menu.addSeparator();
		ensembleItem = addMenuItem(menu, strings[2]);
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
protected JMenuItem addMenuItem( JMenu menu, String text ) {
	try {
		JMenuItem mItem = new JMenuItem(text);
		menu.add(mItem);
		mItem.addActionListener(this);
		return (mItem);
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
	return(null);
}
protected void throwError( ) throws Exception {
	try {
		throw (new Exception(strings[4]));
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
protected void onRun( ) {
}
protected void exportXtGeo( ) {
	String dn = ProcessState.getCurrentName();
	try {
		String filename = Tools_Chooser.getFileName();
		Table_Abstract stractable = RefractionContext.getInstance().shotTable();
		int column = stractable.column_indexOfColumn(strings[6]);
		int row = 0;
		int shot = stractable.getInt(row, column);
		Ensemble ensemble = new Ensemble();
		RefractionContext.getInstance().ensemble_Shot(ensemble, shot, true);
		EnsembleTrace strace = ensemble.trace(row);
		int data_ = strace.data().length();
		int statree = 100;
		int nRows = stractable.row_count();
		statree = Math.min(statree, nRows);
		EnsembleCache ensemblecache = new EnsembleCache(filename, data_);
		ensemblecache.open(strings[16], strings[19], statree);
		for (row = 0; row < statree; ++row) {
			shot = stractable.getInt(row, column);
			int sx = -9999;
			int sy = -9999;
			RefractionContext.getInstance().ensemble_Shot(ensemble, shot, true);
			ensemblecache.addEnsemble(ensemble, shot, sx, sy);
			System.out.println(String.format(strings[7], row, stractable.row_count()));
			if (dn == null) return;
		}
		ensemblecache.writeFileHeader();
	}
	catch (Exception e) {
		ExceptionMonitor.add(e);
	}
}
@Override
public void actionPerformed( ActionEvent e ) {
	try {
		IComponentManager client = SharedApplicationData.singleton().getComponentManager();
		if (runItem == e.getSource()) {
			onRun();
			return;
		}
		else if (exportItem == e.getSource()) {
			exportXtGeo();
			return;
		}
		else if (e.getSource() == volumeItem) {
			client.showComponent(VolumeInterpolationWidget.class.getName(), strings[17], strings[0], true);
			return;
		}
		else if (e.getSource() == lwrsItem) {
			client.showComponent(SemblancePanel.class.getName(), strings[1], strings[12], true);
			return;
		}
		else if (e.getSource() == ensembleItem) {
			client.showComponent(EnsembleViewer.class.getName(), strings[8], strings[10], true);
			return;
		}
		else if (e.getSource() == shotItem) {
			client.showComponent(ShotViewer.class.getName(), strings[18], strings[14], true);
			return;
		}
		else if (e.getSource() == refractionItem) {
			client.showComponent(RefractionPanel.class.getName(), strings[13], strings[15], true);
			return;
		}
		else if (e.getSource() != syntheticItem) {
			return;
		}
		client.showComponent(SyntheticSeismogramPanel.class.getName(), strings[11], strings[20], true);
	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}
}
