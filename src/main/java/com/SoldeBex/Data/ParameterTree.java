/*
 * Keeps a tree of named settings in memory and saves it to XML or loads it from XML. Ints, longs,
 * doubles, booleans and dates are all stored as text in one string map, so the typed put and get
 * methods convert values on the way in and out. Colors, string lists, int arrays, float arrays and
 * nested trees each have their own map keyed by name. The keyed accessors check the key, log any
 * exception to ExceptionMonitor and rethrow it, and getters with a default write that default back
 * so a later save includes it. save builds a document through writeToNode and falls back to a text
 * dump on failure, while read clears the tree and refills it through readFromNode.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;
import com.SoldeBex.Tools.Tools_FileSystem;
import com.SoldeBex.Tools.Tools_XML;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A node whose child trees, held in m_hashParameterTree, are themselves ParameterTree instances,
 * so print, createExactCopy, writeToNode and readFromNode all recurse through them.
 */
public class ParameterTree implements Serializable {


    /**
     * Writes the strings, string lists and child trees to standard output, indenting four spaces
     * per recursion level, so a call with recursion 2 uses an eight-space prefix and its children
     * use twelve. Colors and the int and float arrays are not printed, and errors are logged, not
     * thrown.
     */
    public void print(int recursion) {
        try {
            String prefix = "";
            for (int n = 0; n < recursion; ++n) {
                prefix += "    ";
            }
            System.out.println("    ");
            System.out.println(prefix + "Tree output:");
            for (String key : m_hashString.keySet()) {
                System.out.println(prefix + "(key, val) = " + key + "," + m_hashString.get(key));
            }
            for (String key : m_hashStringList.keySet()) {
                ArrayList<String> list = m_hashStringList.get(key);
                System.out.println(prefix + "StringList: " + key);
                for (String v : list) {
                    System.out.println(prefix + "    " + v);
                }
            }
            for (String key : m_hashParameterTree.keySet()) {
                System.out.println(prefix + "Begin tree.print() for key = " + key);
                ParameterTree hasher = m_hashParameterTree.get(key);
                hasher.print(recursion + 1);
            }

        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Builds an independent copy: string lists get new ArrayList instances and child trees are
     * copied by recursion, so changing the copy's lists or children leaves this tree unchanged.
     * Colors are the same instances, and java.awt.Color cannot be changed after construction. The
     * int and float arrays are not copied. Of the valid-key sets only the color one is filled,
     * because color_put records its key and string_put does not. On any exception the error is
     * logged and an empty tree is returned.
     */
    public ParameterTree createExactCopy(){
        try{
            ParameterTree hash = new ParameterTree();
            for (String key : m_hashString.keySet()) {
                String v = m_hashString.get(key);
                hash.string_put(key, v);
            }
            for (String key : m_hashColor.keySet()) {
                Color c = m_hashColor.get(key);
                hash.color_put(key, c);
            }
            for (String key : m_hashStringList.keySet()) {
                ArrayList<String> list = m_hashStringList.get(key);
                ArrayList<String> newList = new ArrayList<>();
                for(String s:list){
                    newList.add(s);
                }
                hash.stringList_put(key, newList);
            }
            for (String key : m_hashParameterTree.keySet()) {
                ParameterTree hasher = m_hashParameterTree.get(key);
                ParameterTree newHasher = hasher.createExactCopy();
                hash.ParameterTree_put(key, newHasher);
            }
            return hash;
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
            return new ParameterTree();
        }
    }

    /**
     * All scalar values live here as text, and int, long, double, bool and date entries share this
     * one map, so a key written by int_put and later by bool_put keeps only the last value.
     */
    protected HashMap<String, String> m_hashString = new HashMap<>();
    /**
     * Holds keys set through setString; string_put and the string getter with a default do not add
     * to this set.
     */
    protected HashSet<String> m_validStringHash = new HashSet<>();

    /**
     * Each set records keys written through the matching typed put (int_put, long_put, double_put,
     * bool_put, date_put, color_put). readFromNode and clear leave these sets untouched, so after
     * a read they hold only keys put earlier in this object's life.
     */
    protected HashSet<String> m_validIntHash = new HashSet<>();
    protected HashSet<String> m_validLongHash = new HashSet<>();
    protected HashSet<String> m_validDoubleHash = new HashSet<>();
    protected HashSet<String> m_validBoolHash = new HashSet<>();
    protected HashSet<String> m_validDateHash = new HashSet<>();
    protected HashSet<String> m_validColorHash = new HashSet<>();

    /**
     * These getters return the live sets or key-set views, not copies, so a caller that removes a
     * key from getValidStringListKeys, getValidIntArrayKeys or getValidFloatArrayKeys also removes
     * that entry from its map.
     */
    public Set<String> getValidIntegerKeys(){
        return m_validIntHash;
    }
    public Set<String> getValidLongKeys(){
        return m_validLongHash;
    }
    public Set<String> getValidDoubleKeys(){
        return m_validDoubleHash;
    }
    public Set<String> getValidStringKeys(){
        return m_validStringHash;
    }
    public Set<String> getValidStringListKeys(){
        return m_hashStringList.keySet();
    }
    public Set<String> getValidBooleanKeys(){
        return  m_validBoolHash;
    }
    public Set<String> getValidDateKeys(){
        return  m_validDateHash;
    }
    public Set<String> getValidColorKeys(){
        return  m_validColorHash;
    }
    public Set<String> getValidIntArrayKeys(){
        return  m_hashIntArray.keySet();
    }
    public Set<String> getValidFloatArrayKeys(){
        return  m_hashFloatArray.keySet();
    }

    /**
     * Returns a new list of the string-map keys in HashMap iteration order, so the caller can
     * change it freely; on failure it logs the error and returns null.
     */
    public ArrayList<String> string_keyList() {
        try {
            ArrayList<String> list = new ArrayList<>();
            for (String key : m_hashString.keySet()) {
                list.add(key);
            }
            return list;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * A null key makes key.length() throw a NullPointerException, which is logged and rethrown
     * like the empty-key case; the same check guards every keyed method below.
     */
    public boolean string_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashString.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Unlike string_put, this also records the key as a valid string key.
     */
    public void setString(String key, String obj) throws Exception {
        string_put(key, obj);
        m_validStringHash.add(key);
    }
    /**
     * Checks obj before key, so a null value with an empty key reports "obj == null". The remove
     * before put has the same effect as a plain put: the old value is replaced.
     */
    public void string_put(String key, String obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashString.containsKey(key)) {
                m_hashString.remove(key);
            }
            m_hashString.put(key, obj);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Throws when the key is absent instead of returning null, so callers that may miss a key
     * should use the default overload or call string_exists first.
     */
    public String string_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashString.containsKey(key) == false) {
                throw new Exception("Key not present");
            }
            return m_hashString.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * A missing key is stored with the default before it is returned, so reading alone changes the
     * tree and a later save writes the entry. An empty default becomes "Not set", so
     * string_get("k", "") on a missing key stores and returns "Not set". A null default throws
     * only when the key is missing.
     */
    public String string_get(String key, String defaultVal) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashString.containsKey(key) == false) {
                if(defaultVal.length()<1) {
                    defaultVal = "Not set";
                }
                m_hashString.put(key, defaultVal);
            }
            return m_hashString.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }
    /**
     * Stores the current time as text in Date.toString form, so it can be read back only as a
     * string.
     */
    public void date_put(String key) throws Exception{
        try {
            Date date = new Date();
            string_put(key, date.toString ());
            m_validDateHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Delegates to string_exists, so it is true for any string key, even one holding non-boolean
     * text; the same holds for int_exists, long_exists and double_exists.
     */
    public boolean bool_exists(String key) throws Exception {
        try {
            return string_exists(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void bool_put(String key, boolean v) throws Exception {
        try {
            string_put(key, Boolean.toString(v));
            m_validBoolHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so a stored "1" or
     * "yes" reads as false rather than throwing.
     */
    public boolean bool_get(String key) throws Exception {
        try {
            String s = string_get(key);
            return Boolean.parseBoolean(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public boolean bool_get(String key, boolean defaultVal) throws Exception {
        try {

            // The default reaches string_get as "true" or "false", which is never empty, so "Not
            // set" is never substituted here.
            String s = string_get(key, Boolean.toString(defaultVal));
            return Boolean.parseBoolean(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public boolean int_exists(String key) throws Exception {
        try {
            return string_exists(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void int_put(String key, int v) throws Exception {
        try {
            string_put(key, Integer.toString(v));
            m_validIntHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Parses through Double and truncates toward zero, so a stored "3.7" returns 3, "-3.7" returns
     * -3 and "1e3" returns 1000. Values beyond the int range saturate to Integer.MAX_VALUE or
     * Integer.MIN_VALUE under the cast rules.
     */
    public int int_get(String key) throws Exception {
        try {
            String s = string_get(key);
            return (int) Double.parseDouble(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Uses Integer.parseInt, unlike int_get(key), so a stored "3.7" throws NumberFormatException
     * here while the one-argument form returns 3.
     */
    public int int_get(String key, int defaultVal) throws Exception {
        try {
            String s = string_get(key, Integer.toString(defaultVal));
            return Integer.parseInt(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Also writes the parsed value back into the text field in normalized form: a stored "007"
     * returns 7 and the field shows "7". A missing key's default is stored in the tree as well.
     */
    public int int_get(JTextField txt, String key, int defaultVal) throws Exception {
        try {
            String s = string_get(key, Integer.toString(defaultVal));
            int v = Integer.parseInt(s);
            txt.setText(Integer.toString(v));
            return v;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    public boolean long_exists(String key) throws Exception {
        try {
            return string_exists(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void long_put(String key, long v) throws Exception {
        try {
            string_put(key, Long.toString(v));
            m_validLongHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Parsing through double loses precision above 2^53: a stored "9007199254740993" parses to
     * 9007199254740992.0 and returns 9007199254740992, although long_put wrote the exact digits.
     */
    public long long_get(String key) throws Exception {
        try {
            String s = string_get(key);
            return (long) Double.parseDouble(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public boolean double_exists(String key) throws Exception {
        try {
            return string_exists(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void double_put(String key, double v) throws Exception {
        try {
            // Double.toString output such as "1.0E10" parses back to the same value with
            // Double.parseDouble.
            string_put(key, Double.toString(v));
            m_validDoubleHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public double double_get(String key) throws Exception {
        try {
            String s = string_get(key);
            return Double.parseDouble(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public double double_get(String key, double defaultVal) throws Exception {
        try {
            String s = string_get(key, Double.toString(defaultVal));
            return Double.parseDouble(s);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Reads the value, storing the default first if the key is missing, then clamps it to min and
     * max and writes any clamped value back, so an out-of-range entry is corrected on the next
     * save. For example, a stored "12.5" with min 0 and max 10 returns 10.0 and stores "10.0". A
     * missing key with default -1 is first stored as "-1.0", then clamped to 0.0 and stored again.
     * A stored "NaN" passes both comparisons and is returned unchanged.
     */
    public double double_get_range(String key, double defaultVal, double min, double max) throws Exception {
        try {
            String s = string_get(key, Double.toString(defaultVal));
            double v = Double.parseDouble(s);
            if(v<min){
                v=min;
                string_put(key, Double.toString(v));
            }
            if(v>max) {
                v = max;
                string_put(key, Double.toString(v));
            }
            return v;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Works like the int text-field overload: a stored "5" returns 5.0 and the field shows "5.0".
     */
    public double double_get(JTextField txt, String key, double defaultVal) throws Exception {
        try {
            String s = string_get(key, Double.toString(defaultVal));
            double v = Double.parseDouble(s);
            txt.setText(Double.toString(v));
            return v;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Lists are stored by reference, so later changes through the list passed to stringList_put,
     * or the one returned by stringList_get, change the tree directly.
     */
    protected HashMap<String, ArrayList<String>> m_hashStringList = new HashMap<>();

    public boolean stringList_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashStringList.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * The list is kept, not copied, so the caller still shares it with the tree.
     */
    public void stringList_put(String key, ArrayList<String> obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashStringList.containsKey(key)) {
                m_hashStringList.remove(key);
            }
            m_hashStringList.put(key, obj);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * A missing key gets a new empty list stored under it, so callers can fill the returned list
     * in place without another put, and a save after this call writes an empty entry.
     */
    public ArrayList<String> stringList_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashStringList.containsKey(key) == false) {
                m_hashStringList.put(key, new ArrayList<>());
            }
            return m_hashStringList.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Int arrays are stored by reference; they are not part of the XML written by writeToNode or
     * read by readFromNode, and clear does not empty them.
     */
    protected HashMap<String, int[]> m_hashIntArray = new HashMap<>();

    public boolean intArray_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashIntArray.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void intArray_put(String key, int[] obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashIntArray.containsKey(key)) {
                m_hashIntArray.remove(key);
            }
            m_hashIntArray.put(key, obj);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * A missing key gets a zero-length array stored under it; since arrays cannot grow, new
     * contents must go through intArray_put.
     */
    public int[] intArray_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashIntArray.containsKey(key) == false) {
                m_hashIntArray.put(key, new int[0]);
            }
            return m_hashIntArray.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Float arrays follow the same rules as int arrays: they are kept by reference, left out of
     * the XML and not emptied by clear.
     */
    protected HashMap<String, float[]> m_hashFloatArray = new HashMap<>();

    public boolean floatArray_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashFloatArray.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    public void floatArray_put(String key, float[] obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashFloatArray.containsKey(key)) {
                m_hashFloatArray.remove(key);
            }
            m_hashFloatArray.put(key, obj);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * As with intArray_get, a missing key stores and returns a zero-length array.
     */
    public float[] floatArray_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashFloatArray.containsKey(key) == false) {
                m_hashFloatArray.put(key, new float[0]);
            }
            return m_hashFloatArray.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Child trees keyed by name; readFromNode and writeToNode recurse into each one.
     */
    protected HashMap<String, ParameterTree> m_hashParameterTree = new HashMap<>();

    public boolean ParameterTree_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashParameterTree.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * The child is kept by reference, so a tree placed under two keys or two parents is shared,
     * and edits through either one appear in both.
     */
    public void ParameterTree_put(String key, ParameterTree obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashParameterTree.containsKey(key)) {
                m_hashParameterTree.remove(key);
            }
            m_hashParameterTree.put(key, obj);

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * A missing key gets a new empty child stored and returned, which readFromNode relies on to
     * fill children in place.
     */
    public ParameterTree ParameterTree_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashParameterTree.containsKey(key) == false) {
                m_hashParameterTree.put(key, new ParameterTree());
            }
            return m_hashParameterTree.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Colors are kept as java.awt.Color objects, separate from the string map.
     */
    protected HashMap<String, Color> m_hashColor = new HashMap<>();

    public boolean color_exists(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            return m_hashColor.containsKey(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Records the key as a valid color key, unlike color_get with a default, which stores directly
     * in the map.
     */
    public void color_put(String key, Color obj) throws Exception {
        try {
            if (obj == null) {
                throw new Exception("obj == null");
            }
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashColor.containsKey(key)) {
                m_hashColor.remove(key);
            }
            m_hashColor.put(key, obj);
            m_validColorHash.add(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * Throws when the key is absent, like string_get.
     */
    public Color color_get(String key) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashColor.containsKey(key) == false) {
                throw new Exception("Key not present");
            }
            return m_hashColor.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }

    /**
     * A missing key is stored with the default and returned. The null-default check runs only in
     * that case, so a null default is accepted when the key is present.
     */
    public Color color_get(String key, Color defaultVal) throws Exception {
        try {
            if (key.length() < 1) {
                throw new Exception("Bad key");
            }
            if (m_hashColor.containsKey(key) == false) {
                if(defaultVal==null) {
                    throw new Exception("defaultVal = null");
                }
                m_hashColor.put(key,defaultVal);
            }
            return m_hashColor.get(key);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Replaces the strings, string lists, child trees and colors with the contents of the XML
     * element, in the order Strings, StringLists, ParameterTrees, Colors. Each section is cleared
     * just before it is read, so a failure midway leaves earlier sections loaded and later ones as
     * they were. The valid-key sets and the arrays are not changed. Any error is logged and
     * rethrown.
     */
    public void readFromNode(Element node) throws Exception {
        try {
            m_hashString.clear();
            Element subNode = Tools_XML.getChildWithTagName(node, "Strings", true);
            ArrayList<Element> nodes = Tools_XML.getChildListWithTagName(subNode, "Entry");
            // An entry with an empty or absent Key attribute makes string_put throw, which ends
            // the whole read; for duplicate keys the last entry wins.
            for (Element element : nodes) {
                String key = element.getAttribute("Key");
                String val = element.getAttribute("Value");
                string_put(key, val);
            }

            m_hashStringList.clear();
            subNode = Tools_XML.getChildWithTagName(node, "StringLists", true);
            nodes = Tools_XML.getChildListWithTagName(subNode, "Entry");
            for (Element element : nodes) {
                String key = element.getAttribute("Key");
                if(key.equalsIgnoreCase("Attributes")){
                    int i = 0;
                }
                // stringList_get returns any list already read under this key, so duplicate Entry
                // elements with the same key append their values to one list; the put that follows
                // stores that same list again.
                ArrayList<String> list = stringList_get(key);
                ArrayList<Element> entryList = Tools_XML.getChildListWithTagName(element, "ListEntry");
                for (Element listEntryElement : entryList) {
                    String val = listEntryElement.getAttribute("Value");
                    list.add(val);
                }
                stringList_put(key, list);
            }


            m_hashParameterTree.clear();
            subNode = Tools_XML.getChildWithTagName(node, "ParameterTrees", true);
            nodes = Tools_XML.getChildListWithTagName(subNode, "Entry");
            for (Element element : nodes) {
                String key = element.getAttribute("Key");
                // ParameterTree_get creates the child if needed, and the child's own readFromNode
                // clears its sections, so a repeated key keeps only the last Entry's content.
                ParameterTree hash = ParameterTree_get(key);
                hash.readFromNode(element);
            }


            m_hashColor.clear();
            subNode = Tools_XML.getChildWithTagName(node, "Colors", true);
            nodes = Tools_XML.getChildListWithTagName(subNode, "Entry");
            // Each Entry needs Red, Green, Blue and Alpha attributes holding integers from 0 to
            // 255. A missing attribute yields "" and fails in Integer.parseInt, and an
            // out-of-range value makes the Color constructor throw IllegalArgumentException;
            // either one ends the read.
            for (Element element : nodes) {
                String key = element.getAttribute("Key");
                String sr = element.getAttribute("Red");
                int r = Integer.parseInt(sr);
                String sg = element.getAttribute("Green");
                int g = Integer.parseInt(sg);
                String sb = element.getAttribute("Blue");
                int b = Integer.parseInt(sb);
                String sa = element.getAttribute("Alpha");
                int a = Integer.parseInt(sa);
                Color val = new Color(r, g, b, a);
                color_put(key, val);
            }

        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }
    }


    /**
     * Writes with comments and empty sections turned on. Errors are logged here and not passed on,
     * so callers such as save do not see them.
     */
    public void writeToNode(Element node) throws Exception {
        try {
            writeToNode(node, true, true);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Builds a two-column text table, Key and Value, with one row per string entry in HashMap
     * order, using the column indexes returned by column_append and the row index returned by
     * row_increment. Only the string map is included; on failure null is returned.
     */
    public Table_Abstract getStringTable(){
        try{
            Table_Abstract   table = new Table_Memory();
            int colKey = table.column_append("Key", DataType.Text);
            int colVal = table.column_append("Value", DataType.Text);
            for (String key : m_hashString.keySet()) {
                String v = m_hashString.get(key);
                int row = table.row_increment();
                table.putString(row, colKey, key);
                table.putString(row, colVal, v);
            }
            return table;
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
            return null;
        }
    }

    /**
     * Appends Strings, Colors, StringLists and ParameterTrees sections under node, each preceded
     * by a block comment when comments is true. With outputEmptyNodes false, a section is skipped
     * when its map is empty. Int and float arrays are not written, and the sections come in a
     * different order from the one readFromNode reads them in.
     */
    public void writeToNode(Element node, boolean comments, boolean outputEmptyNodes) throws Exception {
        try {
            if (outputEmptyNodes || m_hashString.size() > 0) {
                if (comments) {
                    Tools_XML.addBlockComment(node, "Strings (int, double, bool)");
                }
                Element subNode = node.getOwnerDocument().createElement("Strings");
                node.appendChild(subNode);
                for (String key : m_hashString.keySet()) {
                    String v = m_hashString.get(key);
                    Element valueNode = node.getOwnerDocument().createElement("Entry");
                    valueNode.setAttribute("Key", key);
                    valueNode.setAttribute("Value", v);
                    subNode.appendChild(valueNode);
                }
            }
            if (outputEmptyNodes || m_hashColor.size() > 0) {
                if (comments) {
                    Tools_XML.addBlockComment(node, "Colors (RGBA)");
                }
                Element subNode = node.getOwnerDocument().createElement("Colors");
                node.appendChild(subNode);
                for (String key : m_hashColor.keySet()) {
                    Color c = m_hashColor.get(key);
                    Element valueNode = node.getOwnerDocument().createElement("Entry");
                    valueNode.setAttribute("Key", key);
                    valueNode.setAttribute("Red", Integer.toString(c.getRed()));
                    valueNode.setAttribute("Green", Integer.toString(c.getGreen()));
                    valueNode.setAttribute("Blue", Integer.toString(c.getBlue()));
                    valueNode.setAttribute("Alpha", Integer.toString(c.getAlpha()));
                    subNode.appendChild(valueNode);
                }
            }
            if (outputEmptyNodes || m_hashStringList.size() > 0) {
                if (comments) {
                    Tools_XML.addBlockComment(node, "String lists");
                }
                Element subNode = node.getOwnerDocument().createElement("StringLists");
                node.appendChild(subNode);
                for (String key : m_hashStringList.keySet()) {
                    ArrayList<String> list = m_hashStringList.get(key);

                    Element valueNode = node.getOwnerDocument().createElement("Entry");
                    valueNode.setAttribute("Key", key);
                    // Each list value becomes its own ListEntry child, so the order is kept and
                    // empty strings are written as Value="".
                    for (String s : list) {
                        Element leNode = node.getOwnerDocument().createElement("ListEntry");
                        leNode.setAttribute("Value", s);
                        valueNode.appendChild(leNode);
                    }
                    subNode.appendChild(valueNode);
                }

            }
            if (outputEmptyNodes || m_hashParameterTree.size() > 0) {
                if (comments) {
                    Tools_XML.addBlockComment(node, "ParameterTree (allows recursion!)");
                }
                Element subNode = node.getOwnerDocument().createElement("ParameterTrees");
                node.appendChild(subNode);
                for (String key : m_hashParameterTree.keySet()) {
                    ParameterTree hasher = m_hashParameterTree.get(key);
                    Element valueNode = node.getOwnerDocument().createElement("Entry");
                    valueNode.setAttribute("Key", key);
                    // Children always go through the one-argument writeToNode, so they get
                    // comments and empty sections whatever flags this call received, and their
                    // errors are logged inside the child rather than thrown here.
                    hasher.writeToNode(valueNode);
                    subNode.appendChild(valueNode);
                }
            }
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }

    /**
     * Writes the tree as an XML document with a ParameterTree root to fileName. A null file name
     * shows an error dialog and does not count as a failure. Because writeToNode(root) logs its
     * own errors, the fallback below runs only when creating the document or writing the file
     * throws. The fallback dumps the strings to fileName plus "_csv" and shows an error dialog
     * asking the user to send a file to support.
     */
    public void save(String fileName) {
        boolean failed = true;
        try {
            Document document = Tools_XML.createDocument();
            Element root = document.createElement("ParameterTree");
            document.appendChild(root);
            writeToNode(root);
            if(document!=null && fileName!=null) {
                Tools_XML.writeDocumentToFile(document, fileName);
            }else if(document!=null){
                JOptionPane.showMessageDialog(null, "File name null.", "Severe error", JOptionPane.ERROR_MESSAGE);
            }else if(fileName!=null){
                JOptionPane.showMessageDialog(null, "Document null.", "Severe error", JOptionPane.ERROR_MESSAGE);
            }else{
                JOptionPane.showMessageDialog(null, "Document and file name null.", "Severe error", JOptionPane.ERROR_MESSAGE);
            }
            failed = false;
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
        // If the XML save failed, dump the plain strings as CSV instead
        try {
            if (failed) {
                saveCoreToText(fileName);
                JOptionPane.showMessageDialog(null, "Please send the file ProjectDescription.xml_csv to Contoso support", "Severe error", JOptionPane.ERROR_MESSAGE);
            }
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Writes one "key,value" line per string entry to fileName with "_csv" appended, so
     * "settings.xml" becomes "settings.xml_csv". Only the string map is written; colors, lists,
     * arrays and child trees are left out. Errors are logged, not thrown.
     */
    protected void saveCoreToText(String fileName){
        try{
            fileName += "_csv";
            BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
            for (String key : m_hashString.keySet()) {
                String v = m_hashString.get(key);
                if(v.length()<1){
                    v = "";
                }
                String s = String.format("%s,%s", key, v);
                writer.write(s);
                writer.newLine();
            }
            writer.close();
        }catch(Exception ex){
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Clears the tree first, so a missing file leaves it empty rather than keeping old values. The
     * document's first child must be the root element, because it is cast to Element and passed to
     * readFromNode. Errors are logged, not thrown, so the caller cannot tell a failed read from a
     * missing file.
     */
    public void read(String fileName) {

        try {
            clear();
            if (!Tools_FileSystem.exists_file(fileName)) {
                return;
            }
            Document doc = Tools_XML.readDocument(fileName);
            Element root = (Element) doc.getFirstChild();
            readFromNode(root);
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
        }
    }

    /**
     * Empties the colors, child trees, strings and string lists; the int and float arrays and the
     * valid-key sets are kept.
     */
    public void clear() throws Exception {
        try {
            m_hashColor.clear();
            m_hashParameterTree.clear();
            m_hashString.clear();
            m_hashStringList.clear();
        } catch (Exception ex) {
            ExceptionMonitor.add(ex);
            throw ex;
        }

    }


}
