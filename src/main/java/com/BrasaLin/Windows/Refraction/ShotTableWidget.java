/*
 * Shows the "Shot" table of the project's geometry database as a tab, with TableWrapperWidget
 * doing the display. The TAB_ methods give the tab its name, label and description, and report
 * TAB_UNIQUE as true.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;

public class ShotTableWidget extends TableWrapperWidget implements ISaveableFrame {

	public String TAB_NAME() {return "com.BrasaLin.Windows.Refraction.ShotTableWidget";}
	
	public String TAB_LABEL() {return "Shot";}
	public String TAB_DESCRIPTION() {return "Shot table";}
	public boolean TAB_UNIQUE() {return true;}
	
	public ShotTableWidget() {
		
		// The database comes from the project singleton at construction time.
		super(RefractionStaticsProject.singleton().geometryDatabase(),"Shot",DatabaseEnum.Geometry);
	}
}
