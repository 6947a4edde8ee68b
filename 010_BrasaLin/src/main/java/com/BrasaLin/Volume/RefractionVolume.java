package com.BrasaLin.Volume;

import com.SoldeBex.Data.DataType;
import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Seismic.Segy.Segy;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Pecos;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.BrasaLin.Geometry.VolumeGeometry;
import com.BrasaLin.JDBC.JdbcSession;
import com.BrasaLin.JDBC.JdbcSupport;
import com.BrasaLin.Refraction.RefractionModel;

public class RefractionVolume
{
	protected String volumeName;
	protected String volumePath;
	protected String dataDirectory;
	protected ParameterTree parameters=new ParameterTree();	
	protected VolumeGeometry geometry=new VolumeGeometry();
	protected String geometryPath;
	protected String mode;
	public int channelCount;
	protected Table_Abstract table;
	protected Segy segy=new Segy();
	protected JdbcSession database;
	protected String dataFolder;
	protected String databasePath;
	private static final String[] STRINGS;
	
	public RefractionVolume(String name)
	{
		try
		{
		this.volumeName=name;
		this.volumePath=VolumeProject.getInstance().getDataDirectory()+""+this.volumeName;
		String param_path=this.volumePath+STRINGS[16];
		this.parameters.read(param_path);
		
		this.channelCount=this.parameters.int_get(STRINGS[25],0);
		
		this.mode=this.parameters.string_get(STRINGS[28],STRINGS[26]);
		this.geometryPath=this.volumePath+STRINGS[2];
		this.geometry.read(this.geometryPath);
		
		this.loadSegyFile(true);
		
		this.dataDirectory=Tools_FileSystem.confirmSubDirectoryExists(this.volumePath, STRINGS[20]);
		
		this.dataFolder=this.volumePath+STRINGS[1];
		this.databasePath=this.dataFolder+STRINGS[0];
		this.database=JdbcSupport.createDefault(false, this.databasePath);
		
		this.loadTable();
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void loadTable()
	{
		try
		{
		String table_name=STRINGS[4];
		this.table=this.database.readTable(STRINGS[3],table_name,Pecos.B);	
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public boolean isMode(){return this.mode.equalsIgnoreCase(STRINGS[24]);}
	public int getChannelCount(){return this.channelCount;}
	public Table_Abstract getTable(){return this.table;}
	public int getSampleCount(){return this.segy.samplesPerTrace();}
	public float getSampleInterval(){return this.segy.sampleInterval();}
	public String getVolumeName() {return this.volumeName;}
	public String getVolumePath() {return this.volumePath;}
	public String getDataDirectory() {return this.dataDirectory;}
	public JdbcSession getDatabase() {return this.database;}
	public ParameterTree getParameters(){return this.parameters;}
	public VolumeGeometry getGeometry(){return this.geometry;}
	
	
	public int findNearestTrace(double x, double y) throws Exception
	{
		String[] strings = VolumeProject.getStringCache();
		try
		{
			int best=0;
			double d2best=1.0e60;
			int x_index=this.table.column_indexOfColumn(STRINGS[15]);
			int y_index=this.table.column_indexOfColumn(STRINGS[21]);
			int i = 0;
			while(i < this.table.row_count())
			{
				double delx=x-this.table.getDouble(i, x_index);
				double dely=y-this.table.getDouble(i, y_index);
				double d2=delx*delx+dely*dely;
				int comparison = d2<d2best ? -1 : (d2==d2best ? 0 : 1);
				if(strings!=null) return comparison;
				if(comparison<0)
				{
					d2best=d2;
					best=i;
				}
				i++;
				if(strings!=null) break;
			}
			return best;
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	public int getValueAt(double x, double y) throws Exception
	{
		try
		{
			if(this.isMode()) throw new Exception(STRINGS[9]);
			int row=this.findNearestTrace(x, y);
			int value_index=table.column_indexOfColumn(STRINGS[18]);
			int value=this.table.getInt(row,value_index);		
			return value;
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	public void loadSegyFile(boolean zlib) throws Exception
	{
		try
		{
			String file_name=this.parameters.string_get(STRINGS[19],STRINGS[8]);
			this.segy.setFileName(file_name);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	protected void fillEnsemble(Ensemble ensemble, Table_Abstract table, boolean directional_hyperbolic)
	{
		try
		{		
			ensemble.clearTraces(false);
			table.fillEnsemble(ensemble);		
			if(directional_hyperbolic)this.prepareEnsemble(ensemble);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void prepareEnsemble(Ensemble ensemble)
	{
		try
		{
			ensemble.sortLong(0, STRINGS[3], STRINGS[29],
								STRINGS[3], STRINGS[5]);
			ensemble.dictionary().addEntry(STRINGS[3], STRINGS[6], DataType.Int);
			Tools_Ensemble.setHeaderValue(ensemble, STRINGS[3],
									STRINGS[22], 0, 1000, 0);
			this.segy.populateEnsembleWithData(ensemble, 1000);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public Table_Abstract getEnsembleTable(String key)
	{
		try
		{
			String name=STRINGS[13]+key;
			Table_Abstract table=database.readTable(STRINGS[11],name,Pecos.B);
			return table;
		}
		catch(Exception e){ExceptionMonitor.add(e);}	
		return null;
	}
	
	public void loadEnsemble(Ensemble ensemble, String key)
	{
		try
		{
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, true);
		}
		catch(Exception e){ExceptionMonitor.add(e);}
	}
	
	public void loadEnsembleRange(Ensemble ensemble, int low, int high,
											boolean directional_hyperbolic) throws Exception
	{
		String[] strings = VolumeProject.getStringCache();
		try
		{
			if(this.isMode()==false) throw new Exception(STRINGS[7]);
			String key=String.format(STRINGS[23],low,high);
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, directional_hyperbolic);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
		if(strings!=null)RefractionModel.setCounter(RefractionModel.getCounter()+1);
	}
	
	public void loadEnsembleByIndex(Ensemble ensemble, int index,
							boolean directional_hyperbolic) throws Exception
	{
		try
		{
			if(this.isMode()==false) throw new Exception(STRINGS[12]);
			String number=Integer.toString(index);
			String key=STRINGS[17]+number;
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, directional_hyperbolic);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	public void loadEnsembleByNumber(Ensemble ensemble, int index,
			boolean directional_hyperbolic) throws Exception
	{
		try
		{
			if(this.isMode()==false) throw new Exception(STRINGS[12]);
			String number=Integer.toString(index);
			String key=STRINGS[14]+number;
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, directional_hyperbolic);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	public void loadEnsembleAlt(Ensemble ensemble, int index,
													boolean dh) throws Exception
	{
		try
		{
			if(this.isMode()) throw new Exception(STRINGS[27]);
			String number=Integer.toString(index);
			String key=STRINGS[10]+number;
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, dh);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	public void loadAllEnsembles(Ensemble ensemble, boolean dh) throws Exception
	{
		try
		{
			if(this.isMode()) throw new Exception(STRINGS[27]);
			String key=STRINGS[30];
			Table_Abstract table=this.getEnsembleTable(key);
			this.fillEnsemble(ensemble, table, dh);
		}
		catch(Exception e){ExceptionMonitor.add(e);throw e;}
	}
	
	// Decodes the string table used by this class.
	static {
		String[] decoded = new String[31];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u000e';
		int position = -1;
		outer:
		while (true) {
			int key = 7;
			position++;
			String chunk = data.substring(position, position + chunkLength);
			int phase = -1;
			while (true) {
				int currentPhase = phase;
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int chunkKey = key;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						switch (currentPhase) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								break;
							}
							STRINGS = decoded;
							break outer;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < dataLength) {
								chunkLength = data.charAt(position);
								continue outer;
							}
							data = "";
							dataLength = "".length();
							chunkLength = '\u000b';
							position = -1;
							break;
						}
						key = 53;
						position++;
						chunk = data.substring(position, position + chunkLength);
						phase = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 89;
						break;
					case 1:
						mask = 105;
						break;
					case 2:
						mask = 46;
						break;
					case 3:
						mask = 36;
						break;
					case 4:
						mask = 28;
						break;
					case 5:
						mask = 49;
						break;
					default:
						mask = 3;
						break;
					}
					chars[index] = (char) (chars[index] ^ (chunkKey ^ mask));
					index++;
				}
			}
		}
	}
	
}
