/*
 * Tab that shows the "Receiver" table of the current project's geometry database through
 * TableWrapperWidget and declares its tab name, label, description and uniqueness.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.DatabaseEnum;
import com.BrasaLin.Refraction.RefractionStaticsProject;
import com.BrasaLin.Windows.ApplicationFrames.ISaveableFrame;
import com.BrasaLin.Windows.JDBC.TableWrapperWidget;

@SuppressWarnings("serial")
public class ReceiverTableWidget extends TableWrapperWidget implements ISaveableFrame
{
	@Override
	public String TAB_NAME() { return "com.BrasaLin.Windows.Refraction.ReceiverTableWidget"; }

	@Override
	public String TAB_LABEL() { return "Receiver"; }

	@Override
	public String TAB_DESCRIPTION() { return "Receiver table"; }

	@Override
	public boolean TAB_UNIQUE() { return true; }
	
	public ReceiverTableWidget()
	{
		// The geometry database is fetched when the tab is built, so the project singleton must
		// already hold one.
		super(RefractionStaticsProject.singleton().geometryDatabase(), "Receiver", DatabaseEnum.Geometry);
	}
}
