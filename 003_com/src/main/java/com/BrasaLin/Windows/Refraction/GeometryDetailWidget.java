/*
 * Builds a resizable panel over the Refraction context's table, tagged StackTraceTable.Geometry.
 * The static initializer fills a four-entry string array once, before any constructor or getter
 * can run. The title, help text, subtitle and the label passed to the superclass each read a fixed
 * slot of that array.
 */
package com.BrasaLin.Windows.Refraction;

import com.BrasaLin.Refraction.RefractionContext;
import com.BrasaLin.Refraction.StackTraceTable;
import com.BrasaLin.Windows.ApplicationFrames.ApplicationPanel;
import com.BrasaLin.Windows.JDBC.DataTableWidget;

public class GeometryDetailWidget extends DataTableWidget implements ApplicationPanel {

	@Override
	public String getTitle() {
		return strings[0];
	}

	@Override
	public String getHelpText() {
		return strings[2];
	}

	@Override
	public String getSubtitle() {
		return strings[3];
	}

	@Override
	public boolean isResizable() {
		return true;
	}
	
	public GeometryDetailWidget() {
		// The label argument is strings[1], so at least two entries must have been stored by the
		// static initializer.
		super(RefractionContext.getInstance().getTable(), strings[1], StackTraceTable.Geometry);
	}

	private static final String[] strings;
	static {
		// There are four slots, so a fifth chunk would throw ArrayIndexOutOfBoundsException while
		// the class loads.
		String[] decoded = new String[4];
		int count = 0;
		String encoded = "";
		int encodedLength = ""
				.length();
		char chunkLength = '%';
		int position = -1;
		chunks: while (true) {
			int key = 60;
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
						// Mode -1 covers the first segment, which uses key 60 and continues the
						// outer loop while chunks remain. Once that segment runs out, the code
						// moves to a second segment with chunk length 10 ('\n'), key 115 and mode
						// 0. Mode 0 publishes the array when its own segment is exhausted.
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
							chunkLength = '\n';
							position = -1;
							break;
						}
						key = 115;
						position++;
						chunk = encoded.substring(position, position + chunkLength);
						mode = 0;
						break;
					}
					int mask;
					switch (index % 7) {
					case 0:
						mask = 22;
						break;
					case 1:
						mask = 36;
						break;
					case 2:
						mask = 48;
						break;
					case 3:
						mask = 38;
						break;
					case 4:
						mask = 66;
						break;
					case 5:
						mask = 73;
						break;
					default:
						mask = 123;
						break;
					}
					// Each char is XORed with key ^ mask, and the mask repeats every seven chars.
					// For key 60 at index 0 this is 60 ^ 22 = 42, and applying the same XOR again
					// restores the input.
					chars[index] = (char) (chars[index] ^ (key ^ mask));
					index++;
				}
			}
		}
	}
}
