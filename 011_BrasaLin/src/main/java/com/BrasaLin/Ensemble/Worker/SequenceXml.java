/*
 * Saves and loads a worker sequence as XML, with a root element that carries a version attribute
 * and one child element per worker holding identifying attributes and the worker's parameters.
 * Loading clears the sequence, recreates each worker through WorkerRegistry from an ID attribute,
 * restores its parameters, subscribes the sequence to it and then selects the first entry. A
 * static guard flag, cleared by the static initializer, cuts reading and writing short when set.
 * Exceptions are recorded in ExceptionMonitor and not rethrown by these methods.
 */
package com.BrasaLin.Ensemble.Worker;

import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Base;
import com.SoldeBex.Ensemble.Worker.EnsembleWorker_Sequence;
import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SequenceXml {

	/**
	 * Shared by every caller: when true, reading returns before adding any worker and writing
	 * stops after the first worker.
	 */
	private static boolean guardActive;
	private static final String[] xmlStrings;

	public static void readWorkers(EnsembleWorker_Sequence sequence, Element xmlElement) throws Exception {
		boolean guardActive = isGuardActive();
		try {
			WorkerRegistry reg = WorkerRegistry.instance();
			// Used when the root has no version attribute; workers are created only when the
			// version equals one specific value, otherwise every node is skipped.
			String ver = xmlStrings[2];
			if (xmlElement.hasAttribute(xmlStrings[8])) {
				ver = xmlElement.getAttribute(xmlStrings[8]);
			}
			boolean bVer = ver.equalsIgnoreCase(xmlStrings[5]);
			// Cleared first, so the sequence ends up holding only the workers read from this
			// element.
			sequence.clear();
			ArrayList<Element> nodeList = Tools_XML.getChildListWithTagName(xmlElement, xmlStrings[11]);
			for (Element node : nodeList) {
				EnsembleWorker_Base w = null;
				try {
					if (!guardActive) {
						if (bVer) {
							String id = "";
							if (node.hasAttribute(xmlStrings[1])) {
								id = node.getAttribute(xmlStrings[1]);
							}
							// The ID is empty if the attribute is absent; a null result from the
							// registry is skipped.
							w = reg.createWorker(id);
						}
						if (w != null) {
							w.readParametersFromXmlNode(node);
							// The sequence subscribes to each worker so it hears that worker's
							// changes.
							w.addListener(sequence);
							sequence.add(w);
						}
					} else {
						// Returns with the sequence cleared and no selection made.
						return;
					}
				} catch (Exception e1) {
					throw e1;
				}
			}
			sequence.setSelectedIndex(0);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void writeWorkers(EnsembleWorker_Sequence sequence, Element xmlElement, String version) throws Exception {
		boolean guardActive = isGuardActive();
		try {
			// The version attribute is written before any worker element.
			xmlElement.setAttribute(xmlStrings[7], version);
			for (int i = 0; i < sequence.size(); i++) {
				EnsembleWorker_Base w = sequence.worker(i);
				// A block comment built from the worker's name and description precedes each
				// worker element.
				Tools_XML.addBlockComment(xmlElement, String.format(xmlStrings[3], new Object[] { w.name, w.description }));
				Element node = xmlElement.getOwnerDocument().createElement(xmlStrings[6]);
				try {
					node.setAttribute(xmlStrings[9], w.getClass().getName());
					node.setAttribute(xmlStrings[0], w.uniqueID());
					w.saveParametersInXmlNode(node);
					xmlElement.appendChild(node);
				} catch (Exception e1) {
					throw e1;
				}
				// Checked after appending, so with the guard set exactly one worker, if any, is
				// written.
				if (guardActive) {
					break;
				}
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void saveSequence(EnsembleWorker_Sequence sequence, String filename) {
		try {
			Document doc = Tools_XML.createDocument();
			Element xmlElement = doc.createElement(xmlStrings[10]);
			String version = xmlStrings[4];
			doc.appendChild(xmlElement);
			writeWorkers(sequence, xmlElement, version);
			Tools_XML.writeDocumentToFile(doc, filename);
			// Reached only if writing the file did not throw, so a failed save leaves the sequence
			// marked dirty.
			sequence.setDirty(false);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void loadSequenceFromFile(EnsembleWorker_Sequence sequence, String filename, boolean notify) {
		try {
			// Cleared up front, so a missing file leaves the sequence empty.
			sequence.clear();
			if (Tools_FileSystem.exists_file(filename)) {
				sequence.loading = true;
				Document doc = Tools_XML.readDocument(filename);
				// The document's first child is taken as the sequence root.
				Element xmlElement = (Element) doc.getFirstChild();
				try {
					readWorkers(sequence, xmlElement);
					sequence.loading = false;
					if (notify) {
						sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
					}
				} catch (Exception e0) {
					throw e0;
				}
				sequence.setDirty(false);
			} else if (notify) {
				sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
			}
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void loadSequenceAndNotify(EnsembleWorker_Sequence sequence, String filename) {
		try {
			loadSequenceFromFile(sequence, filename, true);
		} catch (Exception e) {
			ExceptionMonitor.add(e);
		}
	}

	public static void setGuardActive(boolean v) {
		guardActive = v;
	}

	public static boolean isGuardActive() {
		return guardActive;
	}

	public static boolean isGuardInactive() {
		return isGuardActive() == false;
	}

	static {
		// Clears the guard, then fills the 12-entry table using the same block-length and
		// seven-value XOR scheme, with different bases and block lengths.
		String[] temp = new String[12];
		int index = 0;
		setGuardActive(false);
		String buffer = "";
		int size = "".length();
		int bsize = 8;
		int offset = -1;
		int base = 115;
		boolean secondBlock = false;
		while (true) {
			offset++;
			char[] enc = buffer.substring(offset, offset + bsize).toCharArray();
			for (int i = 0; i < enc.length; i++) {
				int ki;
				switch (i % 7) {
					case 0:
						ki = 35;
						break;
					case 1:
						ki = 6;
						break;
					case 2:
						ki = 20;
						break;
					case 3:
						ki = 14;
						break;
					case 4:
						ki = 17;
						break;
					case 5:
						ki = 24;
						break;
					default:
						ki = 103;
						break;
				}
				enc[i] = (char) (enc[i] ^ (base ^ ki));
			}
			temp[index++] = new String(enc).intern();
			if ((offset += bsize) < size) {
				bsize = buffer.charAt(offset);
				continue;
			}
			if (secondBlock) {
				break;
			}
			// switch to the second encoded block
			buffer = "";
			size = "".length();
			bsize = 22;
			offset = -1;
			base = 95;
			secondBlock = true;
		}
		xmlStrings = temp;
	}

}
