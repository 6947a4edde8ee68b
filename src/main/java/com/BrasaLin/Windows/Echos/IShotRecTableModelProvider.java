/*
 * Supplies the shared shot and receiver geometry tables and a set of named solution models, each
 * addressed by index, with getModelIndex mapping a name to that index.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Data.Table_Abstract;

import java.util.List;

public interface IShotRecTableModelProvider
{
	int getModelCount();

	String getModelName(int i);

	Table_Abstract getShotModel(int i);

	Table_Abstract getRecModel(int i);

	int getModelIndex(String sModel);

	Table_Abstract getShotTable();

	Table_Abstract getRecTable();

	int createModel(String sModel) throws Exception;

	void saveModelTable(
		Table_Abstract table,
		String sSurveyName,
		List<String> columnNames
		) throws Exception;
}
