/*
 * Keeps one process-wide application mode in a shared instance that is created on first use and
 * starts as Refraction until setType changes it; the static is-checks always read that shared
 * instance.
 */
package com.SoldeBex.Shared;

public class AppType
{
	public enum Type
	{
		Refraction,
		Residual,
		Velocity,
		Geometry,
		TestFWi2D,
	}
	
	protected Type m_appType;
	public  Type appType() { return m_appType; }

	public AppType()
	{
		try
		{
			m_appType = Type.Refraction;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public void setType(Type at)
	{
		try
		{
			m_appType = at;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	/**
	 * Reads the shared instance, so setType on an instance built with new does not affect this
	 * result.
	 */
	public static boolean isResidual()
	{
		try
		{
			AppType at = AppType.singleton();
			return (at.appType() == Type.Residual);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	public static boolean isVelocity()
	{
		try
		{
			AppType at = AppType.singleton();
			return (at.appType() == Type.Velocity);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	public static boolean isRefraction()
	{
		try
		{
			AppType at = AppType.singleton();
			return (at.appType() == Type.Refraction);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Created by the first call to singleton() and returned again on every later call.
	 */
	protected static AppType m_singleton = null;

	public static AppType singleton()
	{
		try
		{
			if(m_singleton == null)
			{
				m_singleton = new AppType();
			}
			return m_singleton;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
