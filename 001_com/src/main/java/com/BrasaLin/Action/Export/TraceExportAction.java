/*
 * Exports, per row of a database query, a block of text lines to the file named by fileName. Each
 * block is a header line built from the row's two coordinates, then one line per key in an
 * inclusive parameter range holding columnName's header value or an empty line. writeTraces
 * validates the columns and the range, opens the file through openReportWriter, which writes a
 * fixed preamble, then loads one ensemble per row through the shared trace-table wrapper. Message,
 * format and query text comes from the string table built once in the static initializer.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Data.TraceTable.ITraceTable_Wrapper;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.JDBC.DatabaseConnection;
import com.BrasaLin.Refraction.RefractionModel2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Date;

public class TraceExportAction extends ActionBase
{
	public String columnName = "";
	public String fileName = "";
	protected String headerFormat;
	protected String valueFormat;
	protected String footerFormat;
	protected String emptyValueLine;
	private static final String[] STRINGS;

	// Decodes the string table: two encoded blocks of length-prefixed chunks, each XOR-ed with its own key
	static
	{
		// The table has 33 slots; each decoded chunk fills the next slot in order, and the indices
		// used later refer to that order.
		String[] _strings = new String[33];
		int _count = 0;
		String _data = "";
		int _length = "".length();
		int _chunk = 11;
		int _pos = -1;
		int _key = 99;
		boolean _secondBlock = false;

		while (true)
		{
			_pos++;
			// After the increment, reads _chunk characters from _pos; the first chunk length of
			// each block is fixed, and later lengths come from the character stored just after
			// each chunk.
			char[] _chars = _data.substring(_pos, _pos + _chunk).toCharArray();

			for (int k = 0; k < _chars.length; k++)
			{
				int _mask;

				switch (k % 7)
				{
					case 0:
						_mask = 23;
						break;
					case 1:
						_mask = 43;
						break;
					case 2:
						_mask = 2;
						break;
					case 3:
						_mask = 23;
						break;
					case 4:
						_mask = 124;
						break;
					case 5:
						_mask = 94;
						break;
					default:
						_mask = 45;
						break;
				}

				// The mask cycles with period 7 over the position inside the chunk, e.g. position
				// 8 uses the same mask as position 1, and is combined with the current block's
				// key.
				_chars[k] = (char) (_chars[k] ^ (_key ^ _mask));
			}

			_strings[_count++] = new String(_chars).intern();

			_pos += _chunk;

			if (_pos < _length)
			{
				_chunk = _data.charAt(_pos);
				continue;
			}

			if (_secondBlock)
			{
				break;
			}

			// When the first block is exhausted the loop restarts on the second block with its own
			// first chunk length and key; exhausting the second block ends the loop.
			_secondBlock = true;
			_data = "";
			_length = "".length();
			_chunk = 6;
			_pos = -1;
			_key = 123;
		}

		STRINGS = _strings;
	}

	public TraceExportAction()
	{
		headerFormat = STRINGS[19];
		valueFormat = STRINGS[4];
		footerFormat = STRINGS[3];
		emptyValueLine = "";
		enabled = true;
		title = STRINGS[13];
		interactive = false;
		// emptyValueLine is what gets written for each range key that has no usable value.
		typeFlags = 512;
	}

	protected BufferedWriter openReportWriter()
	{
		try
		{
			Date _wd = new Date();
			String _sd = _wd.toString();

			// The date text follows one preamble entry, and _name, built from columnName, is
			// written near the end of the preamble.
			String _name = String.format(STRINGS[14], columnName);

			// FileWriter creates or overwrites fileName; if opening or writing fails, the
			// exception is recorded and null is returned.
			BufferedWriter _out = new BufferedWriter(new FileWriter(fileName));

			_out.write(STRINGS[32]);
			_out.newLine();
			_out.write(STRINGS[7]);
			_out.newLine();
			_out.write(STRINGS[16] + _sd);
			_out.newLine();
			_out.write("");
			_out.newLine();
			_out.write(STRINGS[25]);
			_out.newLine();
			_out.write(STRINGS[20]);
			_out.newLine();
			_out.write("");
			_out.newLine();
			_out.write("");
			_out.newLine();
			_out.write(STRINGS[27]);
			_out.newLine();
			_out.write(STRINGS[8]);
			_out.newLine();
			_out.write(STRINGS[28]);
			_out.newLine();
			_out.write("");
			_out.newLine();
			_out.write(STRINGS[23]);
			_out.newLine();
			_out.write(_name);
			_out.newLine();
			_out.write("");
			_out.newLine();
			_out.write(STRINGS[9]);
			_out.newLine();

			return _out;
		}
		catch (Exception x)
		{
		    ExceptionMonitor.add(x);

			return null;
		}
	}

	@Override
	public boolean writeTraces(IProgressMonitor monitor)
	{
		int[] _ch = TraceTableTextExport.getSharedFlags();

		String _value;

		try
		{
			String _servername = STRINGS[11];

			RefractionModel2 _model = RefractionModel2.getInstance();

			if (!_model.traceTableWrapper().traceTable().column_exists(STRINGS[6]))
			{
				super.failed = true;
				super.errorMessage = STRINGS[24];
				return false;
			}

			if (!_model.traceTableWrapper().traceTable().column_exists(columnName))
			{
				super.failed = true;
				super.errorMessage = STRINGS[1];
				return false;
			}

			boolean _valueIsIntegral = false;

			try
			{
				int _valueColumn = _model.traceTableWrapper().traceTable().column_indexOfColumn(columnName);
				DataType _type = _model.traceTableWrapper().traceTable().column_type(_valueColumn);

				if ((_type == DataType.Int) || (_type == DataType.Short))
				{
					_valueIsIntegral = true;
				}
			}
			catch (Exception _x)
			{
				throw _x;
			}

			ParameterTree _parms = _model.parameters();
			// Both bounds default to -99999 when absent, so a missing pair gives equal bounds and
			// fails the check below.
			int _minFrom = _parms.int_get(STRINGS[17], -99999);
			int _maxTo = _model.parameters().int_get(STRINGS[12], -99999);

			if (_minFrom >= _maxTo)
			{
				super.failed = true;
				super.errorMessage = STRINGS[29];
				return false;
			}

			DatabaseConnection _conn = _model.database();

			// Rows are capped at 2000000; the four integer columns read per row are located by
			// name once, before the loop.
			Table_Abstract _rawTbl = _conn.query(STRINGS[21], _servername, 2000000);

			int _clmx = _rawTbl.column_indexOfColumn(STRINGS[22]);
			int _clmy = _rawTbl.column_indexOfColumn(STRINGS[2]);
			int _clmtrcl = _rawTbl.column_indexOfColumn(STRINGS[0]);
			int _clmensno = _rawTbl.column_indexOfColumn(STRINGS[10]);

			Ensemble _ensemble = new Ensemble();

			// If this returns null, the first write below throws and the outer catch records the
			// failure.
			BufferedWriter _out = this.openReportWriter();

	    	for (int i = 0; i < _rawTbl.row_count(); i++)
			{
				int _cx = _rawTbl.getInt(i, _clmx);
				int _cy = _rawTbl.getInt(i, _clmy);
				int _ctrcl = _rawTbl.getInt(i, _clmtrcl);
				int _cens = _rawTbl.getInt(i, _clmensno);

				// One Ensemble object is reused for every row, so it is cleared before it is
				// filled with only the traces of ensemble _cens.
				_ensemble.clearTraces(false);

				ITraceTable_Wrapper _wrapper = _model.traceTableWrapper();
				_wrapper.populateEnsemble(_ensemble, STRINGS[5], _cens, _cens);

				HashMap_Integer _smap = new HashMap_Integer();

				// _senso is the header entry used as the range key; _cdpx is columnName's header
				// entry, whose values are written.
				int _senso = _ensemble.dictionary().getEntryIndex(STRINGS[30], STRINGS[26]);
				int _cdpx = _ensemble.dictionary().getEntryIndex(STRINGS[15], columnName);

				// -9999 means the optional flag entry is absent; the flag is read later only when
				// this index is non-negative.
				int _senfok = -9999;

				try
				{
					boolean _onboard = _ensemble.dictionary().containsEntry(STRINGS[15], STRINGS[18]);

					if (_ch == null)
					{
						return _onboard;
					}

					if (_onboard)
					{
						EnsembleHeaderDictionary _dictionary = _ensemble.dictionary();
						_senfok = _dictionary.getEntryIndex(STRINGS[15], STRINGS[31]);
					}
				}
				catch (Exception _x)
				{
					throw _x;
				}

				// The header format receives y before x.
				_out.write(String.format(headerFormat, _cy, _cx));
				_out.newLine();

				for (int z = 0; z < _ensemble.traceCount(); z++)
				{
					int _tosen = _ensemble.trace(z).header().getInt(_senso);

					try
					{
						// A later trace with the same key overwrites an earlier one, so the last
						// such trace wins.
						_smap.put(_tosen, z);

						if (_ch != null)
						{
							if (_ch == null)
							{
								z = _minFrom;
							}
						}
					}
					catch (Exception _x)
					{
						throw _x;
					}
				}

				// Each key from _minFrom to _maxTo yields one line, e.g. range 1..4 gives four
				// lines.
				for (int m = _minFrom; m <= _maxTo; m++)
				{
					boolean _tosenfound = false;

					boolean _haskey = _smap.containsKey(m);

					if (_ch == null)
					{
						continue;
					}

					if (_haskey)
					{
						boolean _blacklisted = false;

						int _index = _smap.get(m);

						EnsembleTrace _ztrcl = _ensemble.trace(_index);

						if (_senfok >= 0)
						{
							_blacklisted = _ztrcl.header().getBool(_senfok);
						}

						if (!_blacklisted)
						{
							int _f = _ensemble.trace(_index).header().getInt(_cdpx);

							// Values of -9998 or below count as missing and fall through to the
							// empty line.
							if (_f > -9998)
							{
								_value = String.format(valueFormat, Integer.toString(_f));

								_out.write(_value);
								_out.newLine();

								_tosenfound = true;
							}
						}
					}

					try
					{
						if (!_tosenfound)
						{
							String _emptyLine = String.format(emptyValueLine);
							_out.write(_emptyLine);
							_out.newLine();
						}
					}
					catch (Exception _x)
					{
						throw _x;
					}

					if (_ch == null)
					{
						break;
					}
				}

				// Progress counts rows finished before this one, e.g. row index 9 of 10 reports
				// 90.
				monitor.setPercentDone((100.0 * i) / _rawTbl.row_count());

				if (_ch == null)
				{
					break;
				}
			}

			// The writer is closed only on the path that reaches here; true means every row was
			// processed.
			_out.close();

			return true;
		}
		catch (Exception x)
		{
		    // Any exception, including write failures, is recorded and its message becomes the
		    // action's error message.
		    ExceptionMonitor.add(x);

		    super.errorMessage = x.getMessage();
			super.failed = true;

			return false;
		}
	}

	@Override
	protected void onReset()
	{
	}
}
