package com.BrasaLin.Action;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_Strings;
import com.SoldeBex.Windows.Shared.IProgressMonitor;

import java.util.ArrayList;

public class ActionProgressMonitor implements IProgressMonitor {
	public static final int LEVEL_ROOT = 0;
	public static final int LEVEL_TASK = 1;
	public static final int LEVEL_DESCRIPTION = 2;
	public static final int LEVEL_DETAIL = 3;
	public static final int LEVEL_SUBDETAIL = 4;
	protected long startTime;
	protected long lastProgressTime;
	protected boolean cancelled;
	protected class MessageEntry {
		public boolean changed;
		public String message;

		protected MessageEntry() {
			this.changed = true;
			this.message = "";
		}
	}

	protected ArrayList<MessageEntry> messages;
	protected double percentDone;
	protected boolean percentChanged;
	protected double subTaskPercentDone;
	protected boolean subTaskChanged;
	private static final String[] strings;

	// Decodes the string table
	static {
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		int chunkLength = '\u000e';
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 7) {
				case 0:
					key = 65;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 103;
					break;
				case 4:
					key = 87;
					break;
				case 5:
					key = 126;
					break;
				default:
					key = 48;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ (26 ^ key));
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) < packedLength) {
				chunkLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		strings = decoded;
	}

	public ActionProgressMonitor() {
		String[] table = AbstractAction.getKeyTable();
		this.startTime = System.currentTimeMillis();
		this.lastProgressTime = System.currentTimeMillis();
		cancelled = false;
		this.messages = new ArrayList<MessageEntry>();
		this.percentDone = 0.0;
		this.percentChanged = false;
		this.subTaskChanged = false;
		try {
			for (int i = 0; i < 8; i++) {
				this.messages.add(new MessageEntry());
				if (table != null)
					return;
			}
		} catch (Exception exc) {
            exc.printStackTrace();
		}
	}

	public synchronized long getStartTime() {
		return startTime;
	}

	public synchronized String getRunTimeMessage() {
		try {
			long ms = System.currentTimeMillis() - getStartTime();
			String runtimeStr = Tools_Strings.runTimeMessage((int) ms / 1000);
			return String.format(strings[1], runtimeStr, (int) (Runtime
					.getRuntime().freeMemory() / 1000000));
		} catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
		}
	}

	public synchronized long getLastProgressTime() {
		return lastProgressTime;
	}

	public synchronized void markProgress() {
		lastProgressTime = System.currentTimeMillis();
	}

	public synchronized String getEstimatedRemaining() {
		try {
			double pct = percentDone;
			if (pct < 0.1)
				return " ";
			double ms = System.currentTimeMillis() - getLastProgressTime();
			double remaining = ms * ((100.0 - pct) / pct);
			if (ms < 5000)
				return " ";
			String retval = Tools_Strings
					.runTimeMessage((int) remaining / 1000);
			return retval + strings[0];
		} catch (Exception exc) {
            exc.printStackTrace();
            return exc.getMessage();
		}

	}

	public synchronized boolean isCancelled() {
		return cancelled;
	}

	public synchronized void setCancelled(boolean val) {
		cancelled = val;
	}

	public synchronized void setMessage(int level, String message) {
		try {
			if (message == null)
				message = "";
			messages.get(level).changed = true;
			messages.get(level).message = message;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}

	public synchronized boolean isMessageChanged(int level) {
		try {
			return messages.get(level).changed;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
		return false;
	}

	public synchronized String consumeMessage(int level) {
		try {
			messages.get(level).changed = false;
			return messages.get(level).message;
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
		return "";
	}

	public synchronized boolean isPercentChanged() {
		return this.percentChanged;
	}

	public synchronized double consumePercentDone() {
		this.percentChanged = false;
		return percentDone;
	}

	public synchronized boolean isSubTaskChanged() {
		return this.subTaskChanged;
	}

	public synchronized double consumeSubTaskPercentDone() {
		this.subTaskChanged = false;
		return subTaskPercentDone;
	}

	@Override
	public synchronized void setPercentDone(double val) {
		this.percentDone = Math.max(val, 0.0);
		this.percentDone = Math.min(this.percentDone, 100.0);
		this.percentChanged = true;
	}

	public synchronized void setSubTaskPercentDone(double val) {
		this.subTaskPercentDone = Math.max(val, 0.0);
		this.subTaskPercentDone = Math.min(this.subTaskPercentDone, 100.0);
		this.subTaskChanged = true;
	}
	
	@Override
	public synchronized void setDescription(String message){
		try{
			setMessage(2, message);
		} catch (Exception exc) {
			ExceptionMonitor.add(exc);
		}
	}
	
	@Override
	public synchronized void setMessage_Level1(String message){
		try{
			setMessage(2, message);
		}catch (Exception exc){
			ExceptionMonitor.add(exc);
		}
	}
	
	@Override
	public synchronized void setMessage_Level2(String message){
		try{
			setMessage(3, message);
		}catch (Exception exc){
			ExceptionMonitor.add(exc);
		}
	}
	
	public synchronized void setMessage_Level3(String message){
		try{
			setMessage(4,message);
		}catch (Exception exc){
			ExceptionMonitor.add(exc);
		}
	}
		
	public synchronized void updateTimeAndMemory(){

	}
}
