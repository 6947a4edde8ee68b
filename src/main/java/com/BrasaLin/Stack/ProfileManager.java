/*
 * Keeps one SeismicProfile for each subdirectory of a root folder. Profiles can be looked up by
 * index, by nearest point or by path, and the class also proposes unused folder names and checks
 * new names, showing an error dialog for each rule a name fails. As a Java2D paintable it draws
 * each profile as a line from its start to its end point. m_plotDirty is set when the list is
 * reloaded or a path is looked up, is cleared after painting, and is what
 * Java2D_ImageContentsDirty reports.
 */
package com.BrasaLin.Stack;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Range_Double;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_Strings;
import com.BrasaLin.Seismic.SeismicProfile;
import com.BrasaLin.Tools.Tools_GraphicalObjectLibrary;
import com.BrasaLin.Windows.Java2D.Java2D_PaintParameter;
import com.BrasaLin.Windows.Java2D.Java2D_PaintableInterface;
import com.BrasaLin.Windows.Java2D.Java2D_Transform;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public class ProfileManager implements Java2D_PaintableInterface {

protected String m_path;

protected ArrayList<SeismicProfile> m_list = new ArrayList<SeismicProfile>();

protected boolean m_plotDirty = true;

public ProfileManager(String path) {
	try {
		m_path = path;
		reloadProfileList();
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
	}
}

public int profileCount() {return m_list.size();}

public SeismicProfile getSeismicProfile(int index) {
	try {
		return m_list.get(index);
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}

public ArrayList<String> getProfileNameList() {
	try {
		ArrayList<String> list = new ArrayList<String>();

		for(SeismicProfile sp : m_list) list.add(sp.name());

		return list;
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}

public ArrayList<String> getProfilePathList() {
	try {
		ArrayList<String> list = new ArrayList<String>();

		for(SeismicProfile sp : m_list) list.add(sp.path());

		return list;
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}

/**
 * Tries Profile10000, Profile20000 and so on, stepping by 10000 until no folder of that name
 * exists. On an exception it returns 10000 without checking.
 */
public int getNextMultipleLineID() {
	try {

		int id = 10000;

		String name = "Profile" + Integer.toString(id);
		String path = m_path + "/" + name;

		while (Tools_FileSystem.exists_path(path)) {
			id += 10000;

			name = "Profile" + Integer.toString(id);
			path = m_path + "/" + name;
		}

		return id;
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return 10000;
	}
}

/**
 * Counts up by one from Profile1000 and returns the first name with no existing folder.
 */
public String getNextName() {
	try {

		int id = 1000;

		String name = "Profile" + Integer.toString(id);
		String path = m_path + "/" + name;

		while (Tools_FileSystem.exists_path(path)) {
			id ++;

			name = "Profile" + Integer.toString(id);
			path = m_path + "/" + name;
		}

		return name;
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}

/**
 * Checks run in order, and each failure shows one error dialog and returns false: null or fewer
 * than three characters, then characters other than letters and digits, then a leading digit, then
 * an existing folder. A null name gets the same message as a short one.
 */
public boolean isNewProfileNameOkay(String profileName) {

	try {
		if (profileName == null) {
			JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (profileName.length() < 3) {
			JOptionPane.showMessageDialog(null, "Profile name must have at least three characters", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (Tools_Strings.isAlphaNumeric(profileName, true, false) == false) {
			JOptionPane.showMessageDialog(null, "Spaces and special characters not allowed", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		if (Tools_Strings.startsWithNumber(profileName)) {
			JOptionPane.showMessageDialog(null, "Name cannot start with a number", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		String path = m_path + "/" + profileName;

		if (Tools_FileSystem.exists_path(path)) {
			JOptionPane.showMessageDialog(null, "Profile already exists", "", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;

	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return false;
	}
}


public String path() {return m_path;}

/**
 * Returns the profile whose pointDistance is smallest, or null if the list is empty. Because the
 * comparison is strict, the earlier profile wins a tie.
 */
public SeismicProfile selectProfile(double x, double y) {

	try {

		double minDist = 1.0e+50;
		SeismicProfile sel = null;

		for(SeismicProfile sp : m_list) {

			double dist = sp.pointDistance(x, y);

			if (dist < minDist) {
				sel = sp;
				minDist = dist;
			}
		}

		return sel;
	}
	catch(Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}

/**
 * Joins the name to the root with "/" and looks it up by path.
 */
public SeismicProfile selectProfile_Name(String name) {

	try {
		String path = m_path + "/" + name;

		return selectProfile(path);

	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}
}


/**
 * Paths are compared ignoring case. The dirty flag is set even when no profile matches.
 */
public SeismicProfile selectProfile(String path) {

	try {

		m_plotDirty = true;

		for(SeismicProfile sp : m_list) {

			if (sp.path().equalsIgnoreCase(path)) return sp;
		}

		return null;

	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
		return null;
	}

}

public void reloadProfileList() {

	try {

		m_plotDirty = true;
		m_list.clear();

		// A subdirectory whose SeismicProfile constructor throws is skipped without being
		// recorded, so the list can hold fewer entries than there are folders.
		ArrayList<String> paths = Tools_FileSystem.subdirectories(m_path, true);

		for(String path : paths) {

			try {
				m_list.add(new SeismicProfile(path));
			}
			catch (Exception e) { }			
		}
	}
	catch (Exception error) {
		ExceptionMonitor.add(error);
	}
}





public boolean Java2D_ImageContentsDirty(int supplementalData) {
	return m_plotDirty;
}

/**
 * Reports only level 0, which is the only level Java2D_Paint draws.
 */
public int Java2D_MaximumPaintLevel(int supplementalData) {
	return 0;
}

public void Java2D_RangeWorld(Range_Double rangeX, Range_Double rangeY, int supplementalData) {

}

public void Java2D_RangeColor(Range_Double rangeC, int supplementalData) {

}

public void Java2D_PaintDatum(Java2D_PaintParameter paintParameter) {
	try {

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}

public void Java2D_Paint(Java2D_PaintParameter paintParameter, int supplementalData) {
	try {
		if (paintParameter.PaintLevel != 0) return;

		Java2D_Transform transform = paintParameter.Transform;
		Graphics2D g2d = paintParameter.G2D;

		double scaleX = transform.scaleX();
		double shiftX = transform.shiftX();
		double scaleY = transform.scaleY();
		double shiftY = transform.shiftY();

		for(SeismicProfile sp : m_list) {
			Color color = Color.BLACK;
			g2d.setColor(color);
			g2d.setStroke(Tools_GraphicalObjectLibrary.Stroke_2);

			// World coordinates map to pixels as scale * value + shift, and the int cast truncates
			// them.
			int ix1 = (int) (scaleX * sp.startX() + shiftX);
			int iy1 = (int) (scaleY * sp.startY() + shiftY);
			int ix2 = (int) (scaleX * sp.endX() + shiftX);
			int iy2 = (int) (scaleY * sp.endY() + shiftY);

			g2d.drawLine(ix1, iy1, ix2, iy2);

		}

		m_plotDirty=false;

	}
	catch (Exception ex) {
		ExceptionMonitor.add(ex);
	}
}






}
