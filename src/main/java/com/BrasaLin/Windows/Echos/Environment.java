/*
 * Checks that the PDGM_PATH environment variable exists before an application works with Echos. If
 * it is missing, a message box tells the user how to restart from a prepared shell, and the check
 * returns false.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class Environment
{
	//******************************************************************************************
	static public boolean getIsEchosEnvironmentSetupOK(String sAppName)
	//******************************************************************************************	
	{
		boolean bOk= true;
		try
		{
			String sPgHome= System.getenv("PDGM_PATH");
			// Only an unset variable fails the check; a variable set to an empty string passes.
			if (sPgHome == null)
			{
				bOk= false;
				StringBuilder sb= new StringBuilder();
				sb.append("Paradigm Echos environment is not setup\n");
				sb.append("Please exit " + sAppName + ", then run the following command in the shell before restarting\n");
				sb.append("pgstart -cmd=\"csh -f\"\n");
				sb.append("'pgstart' is located in the 'Paradigm-15/Applications/bin' directory\n");
				JOptionPane.showMessageDialog(null, sb.toString());
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
		return bOk;
	}

}
