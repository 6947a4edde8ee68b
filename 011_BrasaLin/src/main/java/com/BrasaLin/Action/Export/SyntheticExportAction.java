package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.ParameterTree;
import com.SoldeBex.Data.Synthetic.SyntheticCreator;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/*
 * 
 *      Export synthetic geometry tables and picks to binary files.
 *      
 */
public class SyntheticExportAction extends ActionBase {
	
	/**
	 * Base path of the files written by this action.
	 */
	public String outputPath;
	
	/**
	 * Parameters used to create the synthetic geometry and velocity model.
	 */
	public ParameterTree parameters;
	
	/**
	 * Creates the synthetic data tables and picks
	 */
	protected SyntheticCreator creator;

	private static final String[] TEXT;

	static {
		String[] decoded = new String[29];
		int count = unpack("", 9, 53, decoded, 0);
		unpack("", 10, 109, decoded, count);
		TEXT = decoded;
	}

	/**
	 * Decodes the length-prefixed entries of a packed string into target, starting at index.
	 * Returns the index after the last decoded entry.
	 */
	private static int unpack(String packed, int length, int key, String[] target, int index)
	{
		int pos = 0;
		while (true){
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int n = 0; n < chars.length; n++){
				int mask;
				switch (n % 7){
					case 0:
						mask = 78;
						break;
					case 1:
						mask = 123;
						break;
					case 2:
						mask = 42;
						break;
					case 3:
						mask = 51;
						break;
					case 4:
						mask = 57;
						break;
					case 5:
						mask = 6;
						break;
					default:
						mask = 44;
						break;
				}
				chars[n] = (char) (chars[n] ^ (key ^ mask));
			}
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()){
				return index;
			}
			length = packed.charAt(pos);
			pos++;
		}
	}

	public SyntheticExportAction()
	{
		usesProject = false;
		description = TEXT[13];
		interactive = false;
		bufferSize = 1024 / 2;
	}
	
	@Override
	public boolean run(IProgressMonitor monitor) 
	{
		try {
			//Check if file exists already, and if so, delete it first
			String path_sh 	= outputPath+TEXT[18];
			String path_r  = outputPath+TEXT[15];
			String path_pick = outputPath+TEXT[0];
					
			File check = new File(path_pick);
			if (check.exists()){
				boolean deleted = check.delete();
				if (!deleted){
					throw new Exception(TEXT[17]+path_pick);
				}
			}
			
			check = new File(path_sh);
			if (check.exists()){
				boolean deleted = check.delete();
				if (!deleted){
					throw new Exception(TEXT[6]+path_sh);
				}
			}

			check = new File(path_r);
			if (check.exists()){
				boolean deleted = check.delete();
				if (!deleted){
					throw new Exception(TEXT[6]+path_r);
				}
			}
			
			check = new File(outputPath);
			if (check.exists()){
				boolean deleted = check.delete();
				if (!deleted){
					throw new Exception(TEXT[6]+outputPath);
				}
			}
			
			creator = new SyntheticCreator();

			//Pre-generate the necessary geometry
			creator.createGeometry(parameters);
			
			//Set up the velocity model
			creator.setVelocityModel(parameters);
			
			//Retrieve the geometry (shot and receiver tables)
			Table_Abstract shots = creator.getShotTable();
			Table_Abstract rcvrs = creator.getReceiverTable();
			
			int row_count_shots = shots.row_count();
			int row_count_receivers = rcvrs.row_count();
			
			try {
				System.out.println(TEXT[16]+
						Integer.toString(row_count_shots));
				System.out.println(TEXT[23]+
						Integer.toString(row_count_receivers));
				
				//Create the output directory
				File dir = new File(outputPath);
				if (!dir.mkdir()){
					throw new Exception(TEXT[14] + outputPath);
				}
			}
			catch (Exception ex2){
				throw ex2;
			}
			
			System.out.println(TEXT[19]);
			writeTable(shots,new File(path_sh));
			System.out.println(TEXT[8]);
			writeTable(rcvrs,new File(path_r));
			System.out.println(TEXT[7]);
			writePicks(new File(path_pick));
			System.out.println(TEXT[21]);
			
			return true;
			
		} catch (Exception e) {
			ExceptionMonitor.add(e);
			return false;
		}
	}

	private void writeTable(Table_Abstract table, File chk) throws Exception
	{
		int[] ascii = TraceTableTextExport.getFlags();
		try {				
			//confirm location of file
			FileOutputStream out = new FileOutputStream(chk);
			try {
				if (!chk.exists()){
					if (!chk.createNewFile()){
						throw new Exception(TEXT[5]+chk.getAbsolutePath());
					}
				}
			} catch (Exception ex2){
				throw ex2;
			}
			
			FileChannel fc = out.getChannel();
														
			//setup buffer
			int preamble = 1341;
			int rowCount = table.row_count();
			ByteBuffer buffer = ByteBuffer.allocate(rowCount*72);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			//determine trace headers of interest in this table
			int hcol_id_obj = table.column_indexOfColumn(table.name()+TEXT[2]);
			int hcol_id_pick = table.column_indexOfColumn(TEXT[26]);
			int hcol_id_r = table.column_indexOfColumn(TEXT[22]);
			int hcol_xcdp = table.column_indexOfColumn(TEXT[3]);
			int hcol_ycdp = table.column_indexOfColumn(TEXT[12]);
			int hcol_offs = table.column_indexOfColumn(TEXT[10]);
			int hcol_azim = table.column_indexOfColumn(TEXT[1]);
			int hcol_elev = table.column_indexOfColumn(TEXT[4]);
						
			//optional columns; a missing one is written as 0.0
			int hcol_xb = -999;
			if (table.column_exists(TEXT[25])){
				hcol_xb = table.column_indexOfColumn(TEXT[28]);
			}
			
			int hcol_yb = -999;
			if (table.column_exists(TEXT[27])){
				hcol_yb = table.column_indexOfColumn(TEXT[9]);
			}
			
			int hcol_h = -999;
			if (table.column_exists(TEXT[24])){
				hcol_h = table.column_indexOfColumn(TEXT[20]);
			}
			
			//iterate over rows (traces) and output info as stated above
			boolean complete = true;
			for (int i = 0; i < rowCount; i++){

				buffer.putInt(90909);
				buffer.putInt(table.getInt(i, hcol_id_obj));
				buffer.putInt(table.getInt(i, hcol_id_r));
				buffer.putInt(table.getInt(i, hcol_xcdp));
				buffer.putInt(table.getInt(i, hcol_ycdp));
				buffer.putInt(table.getInt(i, hcol_id_pick));
				
				buffer.putDouble(table.getDouble(i, hcol_offs));
				buffer.putDouble(table.getDouble(i, hcol_azim));
				buffer.putDouble(table.getDouble(i,hcol_elev));
				
				//without flags the export stops here and nothing is written
				if (ascii == null){
					complete = false;
					break;
				}
				
				if (hcol_xb >= 0){
					buffer.putDouble(table.getDouble(i,hcol_xb));
				}
				else {
					buffer.putDouble(0.0);
				}
				
				if (hcol_yb >= 0){
					buffer.putDouble(table.getDouble(i,hcol_yb));
				}
				else{
					buffer.putDouble(0.0);
				}
				
				if (hcol_h >= 0){
					buffer.putDouble(table.getDouble(i,hcol_h));
				}
				else{
					buffer.putDouble(0.0);
				}
			}
			
			//write the buffer to the file
			if (complete){
				buffer.flip();
				fc.write(buffer);
			}
					
			//close and flush streams, and exit
			fc.close();
			out.flush();
			out.close();
						
		} catch (Exception ex1) {
			throw ex1;
		} 
	}

	
	private void writePicks(File chk) throws Exception
	{
		try {				
			//confirm location of file
			FileOutputStream out = new FileOutputStream(chk);
			try {
				if (!chk.exists()){
					if (!chk.createNewFile()){
						throw new Exception(TEXT[11]+chk.getAbsolutePath());
					}
				}
			} catch (Exception ex2){
				throw ex2;
			}
			
			FileChannel fc = out.getChannel();
														
			//setup buffer
			ByteBuffer buffer = ByteBuffer.allocate(3*4);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			
			//output the picks in binary format
			creator.createBinaryPicks(buffer,fc);
					
			//close and flush streams, and exit
			fc.close();
			out.flush();
			out.close();
						
		} catch (Exception ex1) {
			throw ex1;
		} 
	}

}
