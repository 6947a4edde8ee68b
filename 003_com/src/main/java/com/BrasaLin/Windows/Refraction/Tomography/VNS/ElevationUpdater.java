package com.BrasaLin.Windows.Refraction.Tomography.VNS;

import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Map.HashMap_Integer;
import com.SoldeBex.Map.HashMap_Integers;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.BrasaLin.Refraction.Tomography.VNS.TraceTables;
import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeComponent;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;

public class ElevationUpdater extends DelayTimeComponent implements ApplicationPanel
{
	@Override
	public String getCategory() {
		return strings[8];
	}
	
	@Override
	public String getSubtitle() {
		return strings[5];
	}
	
	
	@Override
	public String getUnitsLabel() {
		return strings[9];
	}
	
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	
	public ElevationUpdater() {
		super(4 * 1000);
	}
	
	
	
	
	@Override
	public void updateShotHeaders() {
		RefractionContext[] contexts = ProcessingWindow.getContexts();
		try {
			if (ensemble.traceCount() < 1) return;
			
			
			RefractionContext context = RefractionContext.getInstance();
			TraceTables tables = context.getTraceTables();
			if (tables == null) return;
			
			
			HashMap_Integers<TraceTables.Entry> map = tables.shotEntries;
			
			
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int hIndex = dictionary.getEntryIndex(strings[1], strings[2]);
			
			
			HashMap_Integer mapIndices = context.shotIndices();
			Table_Abstract shotTable = context.shotTable();
			int cIndex = shotTable.column_indexOfColumn(strings[4]);
			
			
			for (int j = 0; j < ensemble.traceCount(); j ++) {
				EnsembleTrace trace = ensemble.trace(j);
				int row = mapIndices.get(trace.B);
				
				
				double elevation = trace.header().getDouble(hIndex);
				if (contexts != null) return;
				
				
				// Only plausible elevations are written back.
				if (elevation > -3000 && elevation < 3000) {
					shotTable.putDouble(row, cIndex, elevation);
					headerEditor().put(strings[7], strings[6], trace.B, elevation);
				}
			}
			
			
			tables.shotsChanged();
		}
		
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	
	
	
	@Override
	public void updateReceiverHeaders() {
		RefractionContext[] contexts = ProcessingWindow.getContexts();
		try {
			if (ensemble.traceCount() < 1) return;
			
			
			RefractionContext context = RefractionContext.getInstance();
			TraceTables tables = context.getTraceTables();
			if (tables == null) return;
			
			
			HashMap_Integers<TraceTables.Entry> map = tables.receiverEntries;
			
			
			EnsembleHeaderDictionary dictionary = ensemble.dictionary();
			int hIndex = dictionary.getEntryIndex(strings[0], strings[10]);
			
			
			HashMap_Integer mapIndices = context.receiverIndices();
			Table_Abstract receiverTable = context.receiverTable();
			int cIndex = receiverTable.column_indexOfColumn(strings[6]);
			
			
			for (int j = 0; j < ensemble.traceCount(); j ++) {
				EnsembleTrace trace = ensemble.trace(j);
				int row = mapIndices.get(trace.B);
				
				
				double elevation = trace.header().getDouble(hIndex);
				if (contexts != null) return;
				
				
				// Only plausible elevations are written back.
				if (elevation > -3000 && elevation < 3000) {
					receiverTable.putDouble(row, cIndex, elevation);
					headerEditor().put(strings[3], strings[6], trace.B, elevation);
				}
			}
			
			
			tables.receiversChanged();
		}
		
		catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}
	
	
	
	
	private static final String[] strings;
	
	// Decodes the string table used for titles, header names and column names.
	static {
		String[] _strings = new String[11];
		int _is = 0;
		String _string = "";
		int _il = "".length();
		char _im = '\u0005';
		int _ij = -1;
		L1:
		while (true) {
			int _ik = 16;
			_ij++;
			String _s = _string.substring(_ij, _ij + _im);
			int _toState = -1;
			while (true) {
				char[] _outChars = _s.toCharArray();
				int _len = _outChars.length;
				for (int _c = 0; _len > _c; _c ++) {
					int _byte;
					switch (_c % 7) {
						case 0:
							_byte = 6;
							break;
						case 1:
							_byte = 126;
							break;
						case 2:
							_byte = 117;
							break;
						case 3:
							_byte = 43;
							break;
						case 4:
							_byte = 53;
							break;
						case 5:
							_byte = 29;
							break;
						default:
							_byte = 54;
					}
					_outChars[_c] = (char)(_outChars[_c] ^ (_ik ^ _byte));
				}
				String  _result = (new String(_outChars)).intern();
				switch (_toState) {
					case 0:
						_strings[_is++] = _result;
						_ij += _im;
						if (_ij < _il) {
							_im = _string.charAt(_ij);
							break;
						}
						strings = _strings;
						break L1;
					default:
						_strings[_is ++] = _result;
						_ij += _im;
						if (_ij < _il) {
							_im = _string.charAt(_ij);
							continue L1;
						}
						_string = "";
						_il = "".length();
						_im = '\u0014';
						_ij = -1;
						break;
				}
				_ik = 15;
				_ij ++;
				_s = _string.substring(_ij, _ij + _im);
				_toState = 0;
			}
		}
	}
}
