/*
 * Builds a resizable panel over the Refraction context's table, tagged StackTraceTable.Geometry,
 * with all of its text drawn from a four-entry static string array. The title comes from slot 0,
 * the help text from slot 3 and the subtitle from slot 2. The label passed to the superclass comes
 * from slot 1. Class initialization fills the array before the constructor or any getter can read
 * it.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.StackTraceTable;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.JDBC.DataTableWidget;

public class GeometryWidget extends DataTableWidget implements ApplicationPanel {

	@Override
	public String getTitle() {
		return strings[0];
	}

	@Override
	public String getHelpText() {
		return strings[3];
	}

	@Override
	public String getSubtitle() {
		return strings[2];
	}

	@Override
	public boolean isResizable() {
		return true;
	}
	
	public GeometryWidget() {
		super(RefractionContext.getInstance().getTable(), strings[1], StackTraceTable.Geometry);
	}

	private static final String[] strings;
	static {
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		// The first chunk is 37 chars long ('%'), and every later length is the char that follows
		// the previous chunk.
		char chunkLength = '%';
		int position = -1;
		chunks: while (true) {
			int key = 77;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int mode = -1;
			while (true) {
				char[] chars = chunk.toCharArray();
				int charCount = chars.length;
				int index = 0;
				while (true) {
					if (charCount <= index) {
						String value = new String(chars).intern();
						// In the first segment (mode -1, key 77), more chunks restart the outer
						// loop. When that segment is exhausted, a second segment starts with
						// length 8 ('\b'), key 107 and mode 0. Mode 0 repeats inside the middle
						// loop and assigns strings only after its last chunk.
						switch (mode) {
						case 0:
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								break;
							}
							strings = decoded;
							break chunks;
						default:
							decoded[count++] = value;
							if ((position += chunkLength) < encodedLength) {
								chunkLength = encoded.charAt(position);
								continue chunks;
							}
							encoded = "";
							encodedLength = "".length();
							chunkLength = '\b';
							position = -1;
							break;
						}
						key = 107;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 14;
						break;
					case 1:
						mask = 65;
						break;
					case 2:
						mask = 102;
						break;
					case 3:
						mask = 21;
						break;
					case 4:
						mask = 65;
						break;
					case 5:
						mask = 32;
						break;
					default:
						mask = 37;
						break;
					}
					// For key 77 at index 0 the XOR value is 77 ^ 14 = 67. Indices 7, 14 and so on
					// reuse the same mask.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
