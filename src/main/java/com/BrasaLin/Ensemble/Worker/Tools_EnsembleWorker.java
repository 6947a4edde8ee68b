/*
 * Saves a worker sequence to an XML file and rebuilds one from it. save creates the root element
 * and writeToNode writes the encode method plus one Worker element per worker with its class name,
 * unique ID and parameters. read and readFromNode reverse this by looking each unique ID up in the
 * EnsembleWorker_CompleteList registry. read holds back sequence messages while loading, then
 * emits one SequenceModified when asked and marks the sequence clean.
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

public class Tools_EnsembleWorker {
    
    //----------------------------------------------------------------------- readFromNode
    public static void readFromNode(EnsembleWorker_Sequence sequence,Element node) throws Exception {
        try {
            EnsembleWorker_CompleteList list = EnsembleWorker_CompleteList.singleton();
            // A node with no WorkerEncodeMethod attribute fails the unique-ID test below, so every
            // Worker element is skipped and the sequence comes back empty.
            String encodeMethod = "Error;";
            if (node.hasAttribute("WorkerEncodeMethod")) encodeMethod = node.getAttribute("WorkerEncodeMethod");
            boolean useUniqueID = (encodeMethod.equalsIgnoreCase("EncodeUsingUniqueID"));
                        
            sequence.clear();
                        
            ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(node, "Worker");
            for (Element element:nodes) {
                EnsembleWorker_Base worker = null;
                if (useUniqueID) {
                    String uniqueID = "";
                    if (element.hasAttribute("UniqueID")) uniqueID = element.getAttribute("UniqueID");
                    worker = list.getWorkerFromUniqueID(uniqueID);
                }
                
                // Workers whose ID is unknown, e.g. from a plugin not loaded or a refraction
                // worker outside a refraction application, are dropped without a message.
                if (worker != null) {
                    worker.readParametersFromXmlNode(element);
                    worker.addListener(sequence);
                    sequence.add(worker);
                }                        
            }
            // Index 0 is selected even when nothing was loaded.
            sequence.setSelectedIndex(0); // select the first one
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //---------------------------------------------------------------------- writeToNode
    public static void writeToNode(EnsembleWorker_Sequence sequence,Element node,String encodeMethod) throws Exception {
        try {
            node.setAttribute("WorkerEncodeMethod", encodeMethod);
            for (int n=0;n<sequence.size();n++) {
                EnsembleWorker_Base worker = sequence.worker(n);
                // The comment sits before each Worker element for readers of the file;
                // readFromNode collects only Worker children.
                Tools_XML.addBlockComment(node, String.format("%s:  %s",worker.Abbreviation,worker.ShortDescription));
                Element workerNode = node.getOwnerDocument().createElement("Worker");
                // ClassName is written alongside, but readFromNode restores by UniqueID alone.
                workerNode.setAttribute("ClassName",worker.getClass().getName());
                workerNode.setAttribute("UniqueID",worker.uniqueID());
                worker.saveParametersInXmlNode(workerNode);
                node.appendChild(workerNode);                
            }    
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //----------------------------------------------------------------------- save
    public static void save(EnsembleWorker_Sequence sequence,String fileName) { 
        try {
            Document document = Tools_XML.createDocument();
            Element root = document.createElement("EnsembleWorkerSequence");
            // The one encoding readFromNode accepts.
            String encodeMethod = "EncodeUsingUniqueID";
            document.appendChild(root);
            writeToNode(sequence,root,encodeMethod);
            Tools_XML.writeDocumentToFile(document, fileName);
            // Reached only when no exception was thrown before it, so a failed save leaves the
            // sequence dirty.
            sequence.setDirty(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    //---------------------------------------------------------------------- read
    public static void read(EnsembleWorker_Sequence sequence,String fileName, boolean broadcast) { 
        try {
            sequence.clear();
            // A missing file leaves the sequence empty and, with broadcast, still announces the
            // change.
            if (Tools_FileSystem.exists_file(fileName)==false) {
                if (broadcast) sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified,null);
                return;
            }
            sequence.DoNotEmitMessages=true;    // because we don't want to send a sequence modified while reading it in
            Document doc = Tools_XML.readDocument(fileName);
            Element root = (Element) doc.getFirstChild();
            readFromNode(sequence,root);
            // Re-enabled before the single broadcast so that emit is not held back.
            sequence.DoNotEmitMessages=false;
            if (broadcast) sequence.emit(EnsembleWorker_Sequence.MessageType.SequenceModified,null);
            sequence.setDirty(false);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
    /**
     * Overload that always broadcasts SequenceModified.
     */
    public static void read(EnsembleWorker_Sequence sequence,String fileName) { 
        try {
            read(sequence,fileName,true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }
    
}
