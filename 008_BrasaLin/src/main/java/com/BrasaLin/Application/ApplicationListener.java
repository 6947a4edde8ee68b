package com.BrasaLin.Application;

import com.SoldeBex.Shared.IAppDataOverride;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Windows.Refraction.RefractionWindowContext;

public abstract interface ApplicationListener
{
  public abstract void attachContext(RefractionWindowContext paramRefractionWindowContext);
  
  public abstract void setOptions(String paramString, String[] paramArrayOfString);
  
  public abstract SharedApplicationData buildAppData(IAppDataOverride paramIAppDataOverride);
  
  public abstract IAppDataOverride getAppDataOverride();
  
  public abstract String getAppName();
  
  public abstract void setVerbose(boolean paramBoolean);
  
  public abstract boolean isReady();
  
  public abstract void refresh();
}
