/*
 * Walks the shot table and exports each shot whose boolean flag column is false. For each such
 * shot, loads its traces into a reused Ensemble, sorts them and computes azimuth and offset, then
 * feeds the usable traces to a NumPyExporter one run of equal ensemble key at a time, through
 * prep, add and finish. execute must run first because it creates the exporter that exportShot
 * writes to. writeShotFile builds a whole .npy file by hand in one ByteBuffer, and printFileHeader
 * reads such a file back and prints its preamble and header text. All text comes from the strings
 * table built by the static initializer.
 */
package com.BrasaLin.Action.Export;

import com.SoldeBex.Data.NumPy.NumPyExporter;
import com.SoldeBex.Data.Table_Abstract;
import com.SoldeBex.Ensemble.Ensemble;
import com.SoldeBex.Ensemble.EnsembleHeaderDictionary;
import com.SoldeBex.Ensemble.EnsembleTrace;
import com.SoldeBex.Ensemble.Tools_Ensemble;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Windows.Shared.IProgressMonitor;
import com.BrasaLin.Action.ActionBase;
import com.BrasaLin.Refraction.RefractionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;

// Exports the traces of every used shot through a NumPyExporter.
public class ShotNumPyExport extends ActionBase {

	/**
	 * Path handed to the NumPyExporter; it must be set before execute runs.
	 */
	public String outputPath;

	/**
	 * Taken from the shared RefractionContext when the action is constructed, so later changes to
	 * the context's shot table are not seen.
	 */
	protected Table_Abstract shotTable;
	/**
	 * Reused for every shot: each exportShot call refills it through ensemble_Shot instead of
	 * allocating a new one.
	 */
	protected Ensemble ensemble;

	/**
	 * Created afresh by each execute call and used by exportShot, so calling exportShot first
	 * would leave it null.
	 */
	protected NumPyExporter exporter;


	public ShotNumPyExport() {
		shotTable = RefractionContext.getContext().getShotTable();
		ensemble = new Ensemble();
	}

	@Override
	public boolean execute(IProgressMonitor progressMonitor) {
		RefractionContext[] TEMPLOCKOBJECT =  ShotFileExport.getShots();
		try {
			progressMonitor.setMessage_Level1(strings[23]);


			exporter = new NumPyExporter(outputPath);

			// Column index is looked up once and reused for every row of the loop.
			int iUseColumn = shotTable.column_indexOfColumn(strings[16]);

			for (int iShot = 0; iShot < shotTable.row_count(); iShot++) {

				boolean shouldExclude = shotTable.getBool(iShot, iUseColumn);
				if(TEMPLOCKOBJECT == null)
					return shouldExclude;
				// Only rows whose flag is false are exported; flagged rows are skipped without a
				// progress update.
				if (shouldExclude == false) {
					exportShot(iShot);

					// Progress is based on the row index, not the count of exported rows. For
					// example, after row index 4 of 10 rows it reports 100 * 5 / 10 = 50 percent.
					progressMonitor.setPercentDone(100.0 * (iShot + 1) / shotTable.row_count());
				}
			}
		} catch (Exception exception) {
			// Any failure stops the remaining shots and is recorded rather than rethrown;
			// exportShot catches its own errors, so they do not reach here.
			ExceptionMonitor.add(exception);
			return false;
		}

		return true;
	}


	/**
	 * Exports one shot. Errors are recorded and swallowed, so execute goes on to the next row.
	 */
	protected void exportShot(int iShot) {
		RefractionContext[] TEMPLOCKOBJECT =  ShotFileExport.getShots();
		try {

			int iShotColumn = shotTable.column_indexOfColumn(strings[24]);
			int shot_number = shotTable.getInt(iShot, iShotColumn);


			RefractionContext.getContext().ensemble_Shot(ensemble, shot_number, true);

			// The first header pair passed here is the same pair used below for ensemIndexA, and
			// the grouping loop relies on traces with equal keys lying next to each other.
			ensemble.sortInt(0,
					strings[13],
					strings[12],
					strings[13],
					strings[1]
					);

			Tools_Ensemble.computeAzimuthAndOffset(ensemble);


			// Counts traces that both have data and pass traceOkay; only these are exported below.
			int shotTraceCounts = 0;
			for(int t = 0;t<ensemble.traceCount();t++ ) {
				EnsembleTrace tr = ensemble.trace(t);
				boolean hasData = tr.hasData();
				if(TEMPLOCKOBJECT == null) {
					shotTraceCounts = hasData ? 1 : 0;
					break;
				}
				if(hasData && tr.traceOkay())
					shotTraceCounts++;
			}
			// A shot with no usable traces is reported on standard output and produces no exporter
			// calls.
			if(shotTraceCounts == 0) {
				System.out.println(strings[8] + shot_number + strings[4] + shot_number);
				return;
			}


			EnsembleHeaderDictionary ehd = ensemble.dictionary();

			int traceOffsetIndex = ehd.getEntryIndex(strings[6], strings[22]);
			int unMuntzedOffsetIndex =  ensemble.dictionary().getEntryIndex(strings[6], strings[30]);


			int ensemIndexA =  ensemble.dictionary().getEntryIndex(strings[13], strings[12]);
			int scalarIndexA =  ensemble.dictionary().getEntryIndex(strings[6], strings[15]);


			int currentEnsemble = 0;
			boolean newEnsemble=true;
			boolean endEnsemble = false;
			// Sample interval is read from trace 0 even if that trace is unusable, and is applied
			// to every trace of the shot.
			float sampleRateD = ensemble.trace(0).data().getSampleInterval();

			for(int t = 0;t<ensemble.traceCount();t++ ) {
				EnsembleTrace tr = ensemble.trace(t);
				if(TEMPLOCKOBJECT == null)
					return;
				if(tr.hasData() == false || tr.traceOkay() == false)
					continue;

				int thisEnsembleKey = tr.header().getInt(ensemIndexA);
				// The first usable trace of a run opens a new group in the exporter, sized by that
				// trace's sample count.
				if(newEnsemble == true) {
					exporter.prep(shot_number,thisEnsembleKey, tr.data().length());
					currentEnsemble = thisEnsembleKey;
					endEnsemble = false;
					newEnsemble = false;
				}
				if(thisEnsembleKey == currentEnsemble) {
					int traceOffsetD = tr.header().getInt(unMuntzedOffsetIndex);
					float scalar = tr.header().getFloat(scalarIndexA);

					float timeDelay = tr.header().getFloat(traceOffsetIndex);

					// The header time value is divided by the sample interval, giving it in
					// samples; for example 12 over an interval of 4 gives 3.0.
					exporter.add(traceOffsetD,timeDelay/sampleRateD, scalar, tr.normalize());
				}

				// The ensemble ends at the last trace or where the next trace has another key
				if(t == (ensemble.traceCount()-1)|| ensemble.trace(t+1).header().getInt(ensemIndexA)!=thisEnsembleKey) {
					endEnsemble = true;
				}

				// Closing the group and setting newEnsemble makes the next usable trace call prep
				// again with its own key.
				if(endEnsemble) {
					exporter.finish();

					newEnsemble = true;
				}
			}
		} catch(Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	/**
	 * Unlike exportShot, this uses its own local shot table and ensemble instead of the fields,
	 * and writes the file itself.
	 */
	@Deprecated
	protected void writeShotFile(int iShot, String outputFilePath) {
		RefractionContext[] TEMPLOCKOBJECT =  ShotFileExport.getShots();
		try {
			Table_Abstract shotTable = RefractionContext.getContext().getShotTable();
			int iShotColumn = shotTable.column_indexOfColumn(strings[10]);
			int shotNumber = shotTable.getInt(iShot, iShotColumn);

			Ensemble ensemble= new Ensemble();
			RefractionContext.getContext().ensemble_Shot(ensemble, shotNumber, true);

			ensemble.sortInt(0,
					strings[0],
					strings[31],
					strings[13],
					strings[21]
					);

			Tools_Ensemble.computeAzimuthAndOffset(ensemble);

			// Four header values followed by the trace samples
			int numberOfElementsPerTrace = 4 + ensemble.trace(0).data().length();
			//Number of traces
			int shotTraceCounts = 0;

			int offsetIndex = ensemble.dictionary().getEntryIndex(strings[17], strings[9]);
			int traceOffsetIndex = ensemble.dictionary().getEntryIndex(strings[6], strings[11]);
			int ensemIndexA =  ensemble.dictionary().getEntryIndex(strings[13], strings[12]);
			int scalarIndexA =  ensemble.dictionary().getEntryIndex(strings[6], strings[29]);

			for(int t = 0;t<ensemble.traceCount();t++ ) {
				EnsembleTrace tr = ensemble.trace(t);
				boolean hasData = tr.hasData();
				if(TEMPLOCKOBJECT == null) {
					shotTraceCounts = hasData ? 1 : 0;
					break;
				}
				if(hasData && tr.traceOkay())
					shotTraceCounts++;
			}
			if(shotTraceCounts == 0) {
				System.out.println(strings[3]);
				return;
			}


			File outputFile = new File(outputFilePath);
			// An existing file is deleted first; if deletion fails the method throws and the error
			// is recorded below.
			if(outputFile.exists()==true) {
				if(outputFile.delete() == false)
					throw new Exception(strings[2] + outputFilePath);
			}

			FileOutputStream bfos = new FileOutputStream(outputFile);
			FileChannel outChan = bfos.getChannel();


			// Parts of the file header
			String beforeWellKnownText = strings[28];
			// 0x93 is the first byte of the .npy preamble, followed by the text and the version
			// bytes 1 and 0.
			byte mainFileOptions = (byte)0x93;

			byte[] beforeWellKnownText_asBytes = beforeWellKnownText.getBytes(StandardCharsets.UTF_8);

			byte majorVersion = (byte)1;
			byte minorVersion = (byte)0;

			String digitalSignature1 = strings[5];
			byte[] digitalSignature1_asBytes = digitalSignature1.getBytes(StandardCharsets.UTF_8);

			String digitalSignature2 = strings[18];
			byte[] digitalSignature2_asBytes = digitalSignature2.getBytes(StandardCharsets.UTF_8);


			String metaData = strings[14] + shotTraceCounts + "" + numberOfElementsPerTrace + strings[32];
			byte[] metaData_asBytes = metaData.getBytes(StandardCharsets.UTF_8);

			String endLine = "\n"; //1 byte
			byte[] endLine_asBytes = endLine.getBytes(StandardCharsets.UTF_8);

			int nibblePad= 0;
			// Counts every header byte, including the newline, even though the padding is inserted
			// before that newline.
			int headerLen4Bytes = 1/*main file options*/ + beforeWellKnownText_asBytes.length + 4/*versions and header length*/ + digitalSignature1_asBytes.length +digitalSignature2_asBytes.length +metaData_asBytes.length +endLine_asBytes.length;

			// Pad the header to a multiple of 16 bytes
			if(headerLen4Bytes%16 != 0)
				nibblePad = (16-(headerLen4Bytes%16));

			// Header length, written little-endian
			byte[] headerLen = new byte[2]; //2 bytes
			// The stored length excludes the first ten bytes of the preamble. For example, a raw
			// length of 70 gets 10 bytes of padding to reach 80, and 70 is stored.
			short headerLenValue = (short) (headerLen4Bytes+nibblePad-10);
			headerLen[0] = (byte) headerLenValue;
			headerLen[1] = (byte) (headerLenValue >> 8);

			// Size of the whole file
			int dataElementCount = headerLen4Bytes+nibblePad;

			// Each trace adds its element count times four bytes for floats. For example, 1000
			// samples plus 4 header values gives 4016 bytes per trace, and 50 traces give 200800
			// bytes.
			dataElementCount += numberOfElementsPerTrace*4*shotTraceCounts; //*4 for bytes

			// The buffer is sized to the exact file length, so the trace loop below writes only
			// traces counted as usable, or the puts would overflow it.
			ByteBuffer buf = ByteBuffer.allocate(dataElementCount);
			buf.order(ByteOrder.LITTLE_ENDIAN);
			buf.put(mainFileOptions);

			buf.put(beforeWellKnownText_asBytes);


			buf.put(majorVersion);
			buf.put(minorVersion);


			buf.put(headerLen);
			buf.put(digitalSignature1_asBytes);
			buf.put(digitalSignature2_asBytes);
			buf.put(metaData_asBytes);
			// Spaces (byte 32) fill the header up to the 16-byte boundary, and the newline is
			// written last so the header text ends with it.
			padding:
			{
				if(nibblePad >0) {
					byte b[] = new byte[nibblePad];
					for(int n=0;n<nibblePad;n++) {
						b[n]=32;
						if(TEMPLOCKOBJECT == null)
							break padding;
					}
					buf.put(b);
				}
				buf.put(endLine_asBytes);
			}

			writing:
			{
				for(int t = 0;t<ensemble.traceCount();t++ ) {
					EnsembleTrace tr = ensemble.trace(t);
					boolean hasData = tr.hasData();
					if(TEMPLOCKOBJECT == null)
						break writing;
					if(hasData == false || tr.traceOkay() == false)
						continue;

					// Each row holds four floats, in this order: ensemble key, traceOffset,
					// offset, scalar. The normalized samples follow.
					float thisEnsembleKey = (float)tr.header().getInt(ensemIndexA);
					float traceOffset = (float)tr.header().getInt(traceOffsetIndex);
					float scalar = (float)tr.header().getFloat(scalarIndexA);
					float offset = (float)tr.header().getFloat(offsetIndex);



					buf.putFloat(thisEnsembleKey);
					buf.putFloat(traceOffset);
					buf.putFloat(offset);
					buf.putFloat(scalar);


					float data[] = tr.normalize();
					for(int d = 0;d<tr.data().length();d++) {
						buf.putFloat(data[d]);
						if(TEMPLOCKOBJECT == null)
							break;
					}
				}
				// The whole file is written in one channel call after flipping the buffer so that
				// only the filled bytes are sent.
				buf.flip();
				outChan.write(buf);
			}
			outChan.close();
			bfos.flush();
			bfos.close();


		}
		catch(Exception e) {
			ExceptionMonitor.add(e);
			return;
		}

	}



	/**
	 * Reads the file fully into memory and decodes the .npy preamble fields in the order
	 * writeShotFile writes them.
	 */
	public void printFileHeader(String outputFilePath) {
		RefractionContext[] TEMPLOCKOBJECT =  ShotFileExport.getShots();
		try {

			// Read the contents of the file
			RandomAccessFile file = new RandomAccessFile(outputFilePath,"");
			long length = file.length();
			ByteBuffer buf = ByteBuffer.allocate((int)length);
			file.read(buf.array());
			buf.order(ByteOrder.LITTLE_ENDIAN);

			// First byte (1 byte as unsigned 8-bit integer)
			byte firstByte = buf.get();
			// Masking with 0xFF prints the byte as 0 to 255, so 0x93 shows as 147 rather than a
			// negative number.
			int firstByteValue = firstByte & 0xFF;

			// Next 5 bytes as characters (5 bytes)
			byte[] nextFiveBytes = new byte[5];
			for(int n=0;n<5;n++) {
				nextFiveBytes[n]=buf.get();
				if(TEMPLOCKOBJECT == null)
					return;
			}
			String nextFiveCharacters = new String(nextFiveBytes);

			// Next 2 bytes as unsigned 8-bit integers
			byte firstBurrito = buf.get();
			byte secondBurrito = buf.get();


			// Read little-endian as the buffer order is set above, matching how writeShotFile
			// stores the header length.
			short nextTwoBytes = buf.getShort();

			// Print the extracted values
			System.out.println(strings[7] + firstByteValue);
			System.out.println(strings[20] + nextFiveCharacters);
			System.out.println(strings[26] + (firstBurrito & 0xFF));
			System.out.println(strings[19] + (secondBurrito & 0xFF));
			System.out.println(strings[27] + nextTwoBytes);


			// Header text of the length read above
			byte[] remainingBytes = new byte[nextTwoBytes];
			buf.get(remainingBytes);
			String remainingString = new String(remainingBytes);
			remainingString.toCharArray();

			System.out.println(strings[25]+remainingString);

			file.close();

		} catch (Exception exception) {
			ExceptionMonitor.add(exception);
		}
	}





	/**
	 * Text used by every method, indexed by position; filled once when the class loads.
	 */
	private final static String[] strings;
	static {
		String[] decoded = new String[33];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		// Each segment's length comes from the character that precedes it in the packed text,
		// starting with 8 for the first segment.
		char segmentLength = '\b';
		int position = -1;
		decode:
		while (true) {
			int key = 53;
			position++;
			String segment = packed.substring(position, position + segmentLength);
			int pass = -1;
			while (true) {
				char[] letters = segment.toCharArray();
				for (int j = 0; j < letters.length; j++) {
					int mask;
					// Each character is XORed with the current key combined with one of seven
					// masks, picked by the character's position modulo 7.
					switch (j % 7) {
					case 0:
						mask = 87;
						break;
					case 1:
						mask = 61;
						break;
					case 2:
						mask = 72;
						break;
					case 3:
						mask = 120;
						break;
					case 4:
						mask = 121;
						break;
					case 5:
						mask = 96;
						break;
					default:
						mask = 48;
						break;
					}
					letters[j] = (char) (letters[j] ^ (key ^ mask));
				}
				String value = new String(letters).intern();
				if (pass == 0) {
					decoded[count++] = value;
					if ((position += segmentLength) >= packedLength)
						break decode;
					// The character right after a segment gives the length of the next one.
					segmentLength = packed.charAt(position);
				} else {
					decoded[count++] = value;
					if ((position += segmentLength) < packedLength) {
						segmentLength = packed.charAt(position);
						continue decode;
					}
					// Switch to the second packed block
					packed = "";
					packedLength = "".length();
					segmentLength = '\n';
					position = -1;
				}
				// The second packed block is read with key 102 instead of 53.
				key = 102;
				position++;
				segment = packed.substring(position, position + segmentLength);
				pass = 0;
			}
		}
		strings = decoded;
	}


}
