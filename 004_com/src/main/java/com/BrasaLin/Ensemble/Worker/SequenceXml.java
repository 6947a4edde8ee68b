/*
 * Reads and writes an ensemble worker sequence as XML, and loads or saves it as a file.
 * loadSequence calls loadSequenceFile, which clears the sequence, parses the file and passes its
 * root element to readSequenceNode. saveSequenceFile builds a new document and fills its root
 * through writeSequenceNode. Reading rebuilds each worker by cloning a registered worker from
 * WorkerRegistry by ID; writing stores each worker's class name, unique ID and its own parameters.
 * Element and attribute names come from the xmlNames table, filled once when the class loads, and
 * errors are passed to ExceptionMonitor rather than thrown out of these methods.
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
     * Twelve element and attribute names used by the read and write methods, filled by the two
     * decode calls in the static block, each call writing consecutive slots.
     */
    private static final String[] xmlNames;

    static {
        // Decode the XML names from two encoded blocks
        xmlNames = new String[12];
        // Decoding returns the next free index, so the second block starts where the first stopped
        // instead of overwriting its slots.
        int next = decode("", 9, 14, 0);
        decode("", 6, 76, next);
    }


    public static void readSequenceNode(EnsembleWorker_Sequence ws, Element node) throws Exception {

        String temp_key = WorkerRegistry.getKey();
        String key = temp_key;
        try {

            WorkerRegistry registry = WorkerRegistry.getInstance();

            // When the node has no version attribute, the default version string from slot 10 is
            // kept.
            String versionID = xmlNames[10];
            if (node.hasAttribute(xmlNames[4]))
                versionID = node.getAttribute(xmlNames[4]);

            // Workers are rebuilt only when the version matches, ignoring case; on a mismatch
            // every child node is skipped and the sequence ends up empty.
            boolean versionMatch = versionID.equalsIgnoreCase(xmlNames[6]);

            // Clearing first means a mismatched read leaves an empty sequence rather than a mix of
            // old and new workers.
            ws.clear();

            ArrayList<Element> workerNodes = Tools_XML.getChildListWithTagName(node, xmlNames[11]);

            for (Element workerNode : workerNodes) {

                if (key == null) return;

                EnsembleWorker_Base worker = null;
                if (versionMatch) {

                    String id = "";
                    if (workerNode.hasAttribute(xmlNames[8]))
                        id = workerNode.getAttribute(xmlNames[8]);

                    // A missing ID attribute leaves the empty string; cloneWorkerByID returns null
                    // for an ID no registered worker has, so such nodes add nothing.
                    worker = registry.cloneWorkerByID(id);
                }

                if (worker != null) {

                    // The clone's parameters are overwritten from the XML before the sequence
                    // registers as its listener and adds it.
                    worker.readParametersFromXmlNode(workerNode);
                    worker.addListener(ws);
                    ws.add(worker);

                }

                if (key == null) break;
            }

            // Selects the first worker after loading; this also runs when no worker was added.
            ws.setSelectedIndex(0);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public static void writeSequenceNode(EnsembleWorker_Sequence ws, Element parent, String aVersionID) throws Exception {

        String temp_key = WorkerRegistry.getKey();
        String key = temp_key;
        try {

            // The version is stored on the parent so the next read can compare it.
            parent.setAttribute(xmlNames[7], aVersionID);
            for (int index = 0; index< ws.size(); index++) {
                EnsembleWorker_Base worker = ws.worker(index);

                // A block comment built from the pattern in slot 5 with the worker's title and
                // description goes before each worker element.
                Tools_XML.addBlockComment(parent, String.format(xmlNames[5], worker.title, worker.description));
                Element node = parent.getOwnerDocument().createElement(xmlNames[9]);

                // The class name and the unique ID are stored as separate attributes.
                node.setAttribute(xmlNames[0], worker.getClass().getName());
                node.setAttribute(xmlNames[2], worker.uniqueID());

                worker.saveParametersInXmlNode(node);
                parent.appendChild(node);
                if (key == null) break;

            }
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public static void saveSequenceFile(EnsembleWorker_Sequence ws, String filePath) {
        try {

            Document doc = Tools_XML.createDocument();

            Element root = doc.createElement(xmlNames[1]);
            // The version string from slot 3 is handed to writeSequenceNode, which stores it on
            // the root.
            String version = xmlNames[3];

            doc.appendChild(root);

            writeSequenceNode(ws, root, version);
            Tools_XML.writeDocumentToFile(doc, filePath);
            // If writing the file throws, this line is skipped and the sequence keeps its dirty
            // flag.
            ws.setDirty(false);

        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    public static void loadSequenceFile(EnsembleWorker_Sequence ws, String filePath, boolean sendMessages) {
        try {

            ws.clear();

            if (Tools_FileSystem.exists_file(filePath)) {
                // The loading flag is raised only around readSequenceNode and lowered before any
                // message is sent.
                ws.loading = true;
                Document doc = Tools_XML.readDocument(filePath);
                // The document's first child is taken as the root and cast to an element.
                Element root = (Element) doc.getFirstChild();

                readSequenceNode(ws, root);

                ws.loading = false;

                if (sendMessages)
                    ws.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
            }
            else {
                // A missing file still emits SequenceModified, since the sequence was just
                // cleared, but returns before the dirty flag is reset.
                if (sendMessages)
                    ws.emit(EnsembleWorker_Sequence.MessageType.SequenceModified, null);
                return;
            }

            ws.setDirty(false);
        }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    /**
     * Entry point that always sends the modification message.
     */
    public static void loadSequence(EnsembleWorker_Sequence ws, String filePath) {
        try { loadSequenceFile(ws, filePath, true); }
        catch (Exception ex) { ExceptionMonitor.add(ex); }
    }

    // The data holds the encoded names one after another; each name after the first
    // is preceded by a char giving its length. Returns the next free index.
    private static int decode(String data, int firstLength, int seed, int index) {
        int length = data.length();
        int chunkLength = firstLength;
        int pos = 0;
        while (true) {
            // Each chunk starts at the current position; the first length comes from the caller,
            // later ones from the prefix char.
            char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
            for (int v = 0; v < chars.length; v++) {
                // Each char is XORed with the seed combined with a position mask that repeats
                // every seven chars; with seed 14 at position 9, mask(9) gives 89 and 14 ^ 89 is
                // 87.
                chars[v] = (char) (chars[v] ^ (seed ^ mask(v)));
            }
            xmlNames[index++] = new String(chars).intern();
            pos += chunkLength;
            if (pos >= length) return index;
            // The char after a chunk is read as the next chunk's length and then skipped.
            chunkLength = data.charAt(pos);
            pos++;
        }
    }

    /**
     * Position 7 gives the same 54 as position 0, since only the remainder modulo 7 is used.
     */
    private static int mask(int position) {
        switch (position % 7) {
            case 0: return 54;
            case 1: return 31;
            case 2: return 89;
            case 3: return 120;
            case 4: return 123;
            case 5: return 95;
            default: return 92;
        }
    }
}
