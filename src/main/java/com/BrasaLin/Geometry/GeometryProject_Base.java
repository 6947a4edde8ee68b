/*
 * Keeps project-level settings in a ParameterTree, storing file names under keys formed from a
 * table key plus a suffix. Setters save the tree right away. Column definitions are loaded once
 * per key into a cache, from a default path when none is stored, and saveColumnDefinitions writes
 * each cached one back to its file. Errors are recorded with ExceptionMonitor and yield "Error" or
 * null instead of propagating.
 */
package com.BrasaLin.Geometry;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Windows.ASCII.AsciiImportData;

import java.util.HashMap;

public class GeometryProject_Base
{
	public static String Shot = "Shot";
	public static String Receiver = "Receiver";
	public static String Relation = "Relation";

	/**
	 * Suffixes are appended to a table key, so "Shot" is stored under "Shot_ColumnDefinition" and
	 * "Shot_AsciiFile".
	 */
	public static String ColumnDefinitionSuffix = "_ColumnDefinition";
	public static String AsciiFileSuffix = "_AsciiFile";

	protected boolean m_valid = false;

	public boolean valid()
	{
		return m_valid;
	}

	protected String m_projectName;

	public String projectName()
	{
		return m_projectName;
	}

	protected String m_projectPath;

	public String projectPath()
	{
		return m_projectPath;
	}

	protected String m_parameterTreeFileName;
	protected ParameterTree m_parameterTree = new ParameterTree();

	public ParameterTree parameterTree()
	{
		return m_parameterTree;
	}

	public void saveParameters()
	{
		m_parameterTree.save(m_parameterTreeFileName);
	}

	/**
	 * Stores the file name and saves the whole parameter tree straight away.
	 */
	public void setAsciiFileName(String key, String fileName)
	{
		try
		{
			key = key + AsciiFileSuffix;

			m_parameterTree.string_put(key, fileName);
			saveParameters();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	public String asciiFileName(String key)
	{
		try
		{
			key = key + AsciiFileSuffix;

			return m_parameterTree.string_get(key, "Error");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return "Error";
	}

	public void setColumnDefinitionFileName(String key, String fileName)
	{
		try
		{
			key = key + ColumnDefinitionSuffix;

			m_parameterTree.string_put(key, fileName);
			saveParameters();
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}

	/**
	 * If no name is stored, it records projectPath/<key>ColumnDef.xml, so "Shot" gives
	 * ".../ShotColumnDef.xml". This default is not saved to disk until some later saveParameters
	 * call.
	 */
	public String columnDefinitionFileName(String key)
	{
		try
		{
			String key2 = key + ColumnDefinitionSuffix;
			if (!m_parameterTree.string_exists(key2))
			{
				String fileName = m_projectPath + "/" + key + "ColumnDef.xml";
				m_parameterTree.string_put(key2, fileName);
			}

			return m_parameterTree.string_get(key2, "Error");
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return "Error";
	}

	public HashMap<String, Table_Abstract> TableHash = new HashMap<String, Table_Abstract>();
	protected HashMap<String, AsciiImportData> m_dataHash = new HashMap<String, AsciiImportData>();

	/**
	 * Creates and caches one instance per key, reading the definition file only if it exists, so
	 * later calls return the same object.
	 */
	public AsciiImportData asciiImportData(String key)
	{
		try
		{
			if (!m_dataHash.containsKey(key))
			{
				AsciiImportData data = new AsciiImportData();

				String fileName = columnDefinitionFileName(key);

				if (Tools_FileSystem.exists_file(fileName))
				{
					data.read(fileName);
				}

				data.UseDataType = false;
				m_dataHash.put(key, data);
			}

			return m_dataHash.get(key);
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}

		return null;
	}

	/**
	 * Writes only keys already cached by asciiImportData, each to its current column-definition
	 * file name.
	 */
	public void saveColumnDefinitions()
	{
		try
		{
			for (String name : m_dataHash.keySet())
			{
				asciiImportData(name).save(columnDefinitionFileName(name));
			}
		}
		catch (Exception ex)
		{
			ExceptionMonitor.add(ex);
		}
	}
}
