/*
 * Contract for an application launcher: it adjusts the refraction statics frame, picks a wizard
 * from a config file and arguments, and builds shared application data from an override. It also
 * supplies the project name and holds a limits flag with its dialog.
 */
package com.BrasaLin.Application;

import com.SoldeBex.Shared.IAppDataOverride;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Windows.Refraction.AppFrame_RefractionStatics;

public interface AppLauncher_Base {

  public abstract void modifyQualavoAppFrame(AppFrame_RefractionStatics AppFrame);

  public abstract void whichWizard(String ConfigFile, String[] args);

  public abstract SharedApplicationData initSharedApplicationData(IAppDataOverride appDataOverride);

  public abstract IAppDataOverride getAppDataOverride();

  public abstract String setProjectName();

  public void setLimits(boolean Limit);

  public boolean getLimits();

  public void showLimitDialog();
}
