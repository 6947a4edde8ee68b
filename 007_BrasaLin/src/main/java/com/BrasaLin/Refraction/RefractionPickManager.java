package com.BrasaLin.Refraction;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Shared.Messenger;
import com.SoldeBex.Shared.SharedApplicationData;
import com.BrasaLin.Refraction.DelayTime.DelayTimeFile;
import com.BrasaLin.Refraction.DelayTime.DelayTimeManager;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeSettings;
import com.BrasaLin.Windows.Refraction.DelayTime.DelayTimeWindow;
import com.BrasaLin.Windows.Refraction.Picking.PickDialog;
import com.BrasaLin.Windows.Shared.PickMessage;
import com.BrasaLin.Windows.Shared.PickMessage.PickMessageBuilder;

public class RefractionPickManager { 
	
	protected static RefractionPickManager instance;
	public static boolean enabled = true;
	protected LabelBuilder builder = new LabelBuilder();
	
	protected RefractionPickManager() {
		try {
			enabled = SharedApplicationData.singleton().getParameterTree().bool_get(strings[10], true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void initialize() {
		
	}
	protected static class LabelBuilder {
		protected String text = labels[1];
		protected boolean dirty = true;
		private final static String[] labels = labels_data();

		private static String[] labels_data() {
			String[] values = new String[6];
			int count = unpackLabels("", '\u0005', 38, values, 0);
			unpackLabels("", '\n', 4, values, count);
			return values;
		}

		// Decodes a packed string of length-prefixed chunks into values, starting at count
		private static int unpackLabels(String packed, char firstLength, int key, String[] values, int count) {
			int length = packed.length();
			char chunkLength = firstLength;
			int position = -1;
			while (true) {
				position++;
				char[] chars = packed.substring(position, position + chunkLength).toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
						case 0: mask = 25; break;
						case 1: mask = 117; break;
						case 2: mask = 86; break;
						case 3: mask = 9; break;
						case 4: mask = 71; break;
						case 5: mask = 12; break;
						default: mask = 106; break;
					}
					chars[i] = (char) (chars[i] ^ (key ^ mask));
				}
				values[count++] = new String(chars).intern();
				position += chunkLength;
				if (position >= length) {
					return count;
				}
				chunkLength = packed.charAt(position);
			}
		}
		
		public void reset() {
			text = labels[5];
			dirty = false;
		}
		public String build() {
			if (dirty) {
				reset();
			}
			text += labels[3];
			dirty = true;
			return text;
		}
		public String append(String value, boolean readyToBuild) {
			try {
				if (dirty) {
					reset();
				}
				text += value + labels[2];
				if (readyToBuild) {
					return build();
				} else {
					return labels[4];
				}
			} catch (Exception e) {
				e.printStackTrace();
				return labels[0];
			}
		}
	}
		

	public static RefractionPickManager getInstance() {
		try {
			if (instance == null)
				instance = new RefractionPickManager();
			return instance;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	
	public void sendDelayTimePicks() {
		try {
			if (!enabled) {
				return;
			}
			RefractionProject reference = RefractionProject.getInstance();
			DelayTimeFile delayTimeFile = reference.delayTimeController().delayTimeFile();
			int count = delayTimeFile.count();
			if (count < 1) {
				return;
			}
			PickMessageBuilder pickMessageBuilder = new PickMessageBuilder();
			pickMessageBuilder.addOption(strings[14], strings[3], strings[9]);
			pickMessageBuilder.addOption("", null, strings[5]);
			PickMessage pickMessage = new PickMessage(null,null,strings[17],pickMessageBuilder);
			if (pickMessage.result.equalsIgnoreCase(strings[9])) {
				DelayTimeManager.getInstance().update();
			} 
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	
	 
	public void sendPicks() {
		try {
			if (!enabled) {
				return;
			}
			RefractionProject reference = RefractionProject.getInstance();
			DelayTimeFile delayTimeFile = reference.delayTimeController().delayTimeFile();
			int count = delayTimeFile.count();
			PickMessageBuilder pickMessageBuilder = new PickMessageBuilder();
			String text = strings[0];
			String value = strings[12];
			if (count >= 1) {
				text = strings[7];
				value = strings[16];
			}
			pickMessageBuilder.addOption(strings[13], value,strings[1]);
			if (count >= 1) {
				pickMessageBuilder.addOption(strings[17],text,strings[0]);
			}
			pickMessageBuilder.addOption("", null, strings[15]);
			PickMessage pickMessage = new PickMessage(strings[2],null,strings[17],pickMessageBuilder);
			if (pickMessage.result.equalsIgnoreCase(strings[1])) {
				new DelayTimeWindow(DelayTimeSettings.Display.Picks, false);
			}
			if (pickMessage.result.equalsIgnoreCase(strings[0])) {
				DelayTimeManager.getInstance().update();
			}
		
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}

	public void setPickByName(String referencename) {
		try {
			if (!enabled) {
				return;
			}
			PickMessageBuilder pickMessageBuilder = new PickMessageBuilder();
			pickMessageBuilder.addOption(strings[11], String.format(strings[6], referencename), strings[8]);
			pickMessageBuilder.addOption("", null, strings[15]);
			PickMessage pickMessage = new PickMessage(null,null,strings[4],pickMessageBuilder);
			if (pickMessage.result.equalsIgnoreCase(strings[8])) {
				PickDialog pickDialog = PickDialog.getInstance();
				pickDialog.showWithSelection(referencename);
				if (pickDialog.completed)
					Messenger.broadcast(Messenger.Message.PicksChanged, null, null);
			}
		} catch (Exception ex) {
			ExceptionMonitor.add(ex);
		}
	}
	private final static String[] strings = strings_data();

	private static String[] strings_data() {
		String[] values = new String[18];
		int count = unpack("", '-', 26, values, 0);
		unpack("", '\u0085', 121, values, count);
		return values;
	}

	// Decodes a packed string of length-prefixed chunks into values, starting at count
	private static int unpack(String packed, char firstLength, int key, String[] values, int count) {
		int length = packed.length();
		char chunkLength = firstLength;
		int position = -1;
		while (true) {
			position++;
			char[] chars = packed.substring(position, position + chunkLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
					case 0: mask = 93; break;
					case 1: mask = 7; break;
					case 2: mask = 33; break;
					case 3: mask = 127; break;
					case 4: mask = 10; break;
					case 5: mask = 14; break;
					default: mask = 14; break;
				}
				chars[i] = (char) (chars[i] ^ (key ^ mask));
			}
			values[count++] = new String(chars).intern();
			position += chunkLength;
			if (position >= length) {
				return count;
			}
			chunkLength = packed.charAt(position);
		}
	}
}
