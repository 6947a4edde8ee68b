package com.SoldeBex.Tools;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class Tools_Strings {
    // utility functions for strings

    public static String dateString() {
        // Date.toString uses the default time zone.
        try {
            Date date = new Date();
            return date.toString();
        } catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return "Error";
    }
    /**
     * Double.parseDouble also accepts forms such as "NaN", "Infinity", "1e3" and "2f", so these
     * count as numbers.
     */
    public static boolean canConvertToDouble(String s) {
        try {
            if (s == null) { return false; }
            if (s.length() < 1) { return false; }
            try {
                Double.parseDouble(s);
                return true;
            }
            catch (Exception e) {
            }
            return false;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * A null list is logged and false is returned.
     */
    public static boolean listContainsString(ArrayList<String> list, String s, boolean ignoreCase) {
        try {
            for (String str:list) {
                if (ignoreCase) {
                    if (str.equalsIgnoreCase(s)) { return true; }
                }
                else {
                    if (str.equals(s)) { return true; }
                }
            }
            return false;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * Strips the prefix repeatedly: "ababc" with "ab" gives "c", and "abab" gives "". When the
     * prefix is not shorter than str, str comes back unchanged, so "ab" with "ab" stays "ab". A
     * null argument is logged and rethrown.
     */
    public static String removePrefix(String str, String prefix) throws Exception {
        // remove all characters at start of str that match prefix
        try {
            if (prefix.length()  < 1) { return str; }
            if (prefix.length() >= str.length()) { return str; }
            while (str.startsWith(prefix)) {
                int last = str.length();
                int start = prefix.length();
                str = str.substring(start, last);
            }
            return str;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Works like removePrefix at the end: "x..." with "." gives "x". A suffix not shorter than str
     * leaves it unchanged.
     */
    public static String removeSuffix(String str, String suffix) throws Exception {
        // remove all characters at end of str that match suffix
        try {
            if (suffix.length()  < 1) { return str; }
            if (suffix.length() >= str.length()) { return str; }
            while (str.endsWith(suffix)) {
                int index = str.length() - suffix.length();
                str = str.substring(0, index);
            }
            return str;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * Cuts at the first period, so "data.tar.gz" gives "data" and ".hidden" gives "".
     */
    public static String removeFileSuffix(String str) throws Exception {
        // remove file suffix, i.e. everything from period "."
        // to end of filename
        try {
            if (!str.contains(".")) { return str; }
            int index = str.indexOf(".");
            str = str.substring(0, index);
            return str;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
            throw error;
        }
    }
    /**
     * A null argument is logged and false is returned.
     */
    public static boolean startsWithIgnoreCase(String s1, String prefix) {
        // return true if s1 contains prefix at start
        // that is, are first characters equal to prefix, ignoring case
        try {
            if (s1.length() < prefix.length()) { return false; }
            String start = s1.substring(0, prefix.length());
            return start.equalsIgnoreCase(prefix);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * Keeps the first occurrence in input order and drops empty strings. With ignoreCase, the
     * first spelling wins, so ["Ab", "ab"] gives ["Ab"]. Each string is checked against all kept
     * ones, so cost grows with the square of the size.
     */
    public static ArrayList<String> getUniqueStrings(ArrayList<String> input, boolean ignoreCase) {
        // create a list of strings from the input list of strings
        /// where the strings in the output list have no duplicates
        try {
            ArrayList<String> unique = new ArrayList<>();
            if (input == null) { return unique; }
            for (String s:input) {
                if (s.length() > 0) {
                    boolean ok = true;
                    for (String u:unique) {
                        if (ignoreCase) {
                            if (s.equalsIgnoreCase(u)) { ok = false; }
                        }
                        else {
                            if (s.equals(u)) { ok = false; }
                        }
                    }
                    if (ok) { unique.add(s); }
                }
            }
            return unique;
        }
        catch (Exception err) {
            ExceptionMonitor.add(err);
        }
        return new ArrayList<>();
    }
    /**
     * With bCheckIfInt, a value within 1.0E-5 of a whole number prints without decimals, e.g.
     * 3.000004 gives "3".
     */
    public static String doubleToString(double val, double range, boolean bCheckIfInt) {
        // convert a double to a string
        // if bCheckIfInt and the double is an integer value, a long is used
        // most effective when the range is a wide interval of interest
        // if range == 0, we just do standard toString
        try {
            // check to see if val represents an integer:
            if (bCheckIfInt) {
                long v = Math.round(val);
                double diff = Math.abs(val - v);
                if (diff < 1.0E-5) { return (Long.toString(v)); }
            }
            return doubleToString(val, range);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return Double.toString(val);
    }
    /**
     * Keeps more decimal places for smaller ranges. With range 250, log10 is 2.4, so pow is 2 and
     * num is 1. With range 0.01, pow is -2 and num is 5. With range 1, pow is 0 and num is 3.
     */
    public static String doubleToString(double val, double range) {
        // convert a double to a string
        // most effective when the range is a wide interval of interest
        // if range == 0, we just do standard toString
        try {
            range = Math.abs(range);
            if (range < 1.0E-6) { return (Double.toString(val)); }
            // Values tiny relative to the range print as "0.0", e.g. 0.0004 with range 100.
            if (Math.abs(val) < 1.0E-5*range) { return "0.0"; }     // special case
            int pow = (int) Math.round(Math.log10(range));          // 10^pow = approx range
            int num = 3 - pow;                                      // number of decimal places to keep
            num = Math.max(1,num);                                   // keep at least 1 place
            num = Math.min(5,num);                                   // keep at most 5 place
            String string = getString(val, num);
            return string;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return Double.toString(val);
    }
    /**
     * Truncates rather than rounds, so 5.129 with num 2 gives "5.12". Values below 1.0E-7 in size
     * give "0", not "0.0".
     */
    public static String getString(double val, int num) {
        // called by doubleToString
        // convert a double to a string, with num digits after decimal place
        try {
            if (Math.abs(val) < 1.0E-7) { return "0"; }
            // "%f" uses six decimal places and the default locale. Where that locale uses a comma,
            // there is no period, and the full six-place string is returned.
            String string = String.format("%f",val);            // returns, for example, 5.123456
            if (!string.contains(".")) { return string; }
            int indexOfDot = string.indexOf(".");
            int len = indexOfDot + num + 1;
            // Guards against num being larger than the places present.
            len = Math.min(len, string.length());
            string = string.substring(0,len);
            return string;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return Double.toString(val);
    }
    /**
     * Integer division gives each unit: 3725 gives "1 h, 2 m, 5 s" and 90061 gives "1 d, 1 h, 1 m,
     * 1 s". Negative input takes the first branch, e.g. "-5 seconds". The unit labels differ by
     * branch.
     */
    public static String runTimeMessage(int seconds) {
        // converts a number of seconds to a string of the time
        try {
            if (seconds < 60) {
                String s = Integer.toString(seconds) + " seconds";
                return s;
            }
            int minutes = seconds / 60;
            seconds = seconds % 60;
            if (minutes < 60) {
                String s = Integer.toString(minutes) + " min, " + Integer.toString(seconds) + " sec";
                return s;
            }
            int hours = minutes / 60;
            minutes = minutes % 60;
            if (hours < 24) {
                String s = Integer.toString(hours) + " h, " + Integer.toString(minutes) + " m, " + Integer.toString(seconds) + " s";
                return s;
            }
            int days = hours / 24;
            hours = hours % 24;
            String s = Integer.toString(days) + " d, " + Integer.toString(hours) + " h, " + Integer.toString(minutes) + " m, " + Integer.toString(seconds) + " s";
            return s;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return "0 sec";
    }
    /**
     * Only ASCII digits count.
     */
    public static boolean startsWithNumber(String s) {
        // returns true if first char of s is "0" up to "9"
        try {
            if (s == null) { return false; }
            if (s.length() < 1) { return false; }
            char[] chars = s.toCharArray();
            char c = chars[0];
            return (c >= '0' && c <= '9'); // char comparisons work
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * For example, "a--b" with '-' gives true. Strings shorter than two chars give false.
     */
    public static boolean containsDoubleChar(String s, char c) {
        // returns true if char c appears twice in a row in s
        try {
            char[] chars = s.toCharArray();
            for (int x=0; x<chars.length-1; x++) {
                char c1 = chars[x];
                char c2 = chars[x+1];
                if ((c == c1) && (c == c2)) { return true; }
            }
            return false;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    public static String removeMostSpecialChars(String s) {
        // remove special chars from string s
        // alpha numerics, plus sign, minus sign, period and comma are allowed
        try {
            if (s == null) { return ""; }
            if (s.isEmpty()) { return ""; }
            char[] chars = s.toCharArray();
            int numOkay = 0;
            char[] str = null;
            // Pass 1 only counts the allowed chars to size the output array, and pass 2 fills it.
            // Pass 2 always returns, since pass 1 has allocated str.
            for (int iter=1; iter<=2; iter++) {
                numOkay = 0;
                for (int x=0; x<chars.length; x++) {
                    char c = chars[x];
                    boolean lower = (c >= 'a' && c <= 'z');
                    boolean upper = (c >= 'A' && c <= 'Z');
                    boolean numeric = (c >= '0' && c <= '9');
                    // chars allowed: + - . ,
                    boolean other = (c == '+') || (c == '-') || (c == '.') || (c == ',');
                    if (lower || upper || numeric || other) {
                        if (iter==2) { str[numOkay] = c; }
                        numOkay += 1;
                    }
                }
                // If nothing is allowed, e.g. "#@!", the result is "".
                if (numOkay < 1) { return ""; }
                if (iter == 1) {
                    str = new char[numOkay];
                }
                else {
                    return new String(str);
                }
            }
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return "";
    }
    public static String removeCrap(String s) {
        // remove special characters in string s
        // do not allow underscores
        try {
            return removeCrap(s, false);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return "";
    }
    /**
     * Keeps ASCII letters and digits, plus underscores when underscoreOkay. Every other char,
     * including space and non-ASCII letters, is dropped. The first loop sizes the array and the
     * second copies, so both loops must test the same rule.
     */
    public static String removeCrap(String s, boolean underscoreOkay) {
        // remove special characters in string s
        // loops twice through string
        // underscoreOkay means that underscores are allowed to remain
        try {
            if (s == null) { return ""; }
            char[] chars = s.toCharArray();
            int numOkay = 0;
            for (int x=0; x<chars.length; x++) {
                char c = chars[x];
                boolean lower = (c >= 'a' && c <= 'z');
                boolean upper = (c >= 'A' && c <= 'Z');
                boolean numeric = (c >= '0' && c <= '9');
                boolean underscore = (c == '_') && underscoreOkay;
                if (lower || upper || numeric || underscore) { numOkay += 1; }
            }
            if (numOkay < 1) { return ""; }
            char[] str = new char[numOkay];
            numOkay = 0;
            for (int x=0; x<chars.length; x++) {
                char c = chars[x];
                boolean lower = (c >= 'a' && c <= 'z');
                boolean upper = (c >= 'A' && c <= 'Z');
                boolean numeric = (c >= '0' && c <= '9');
                boolean underscore = (c == '_') && underscoreOkay;
                if (lower || upper || numeric || underscore) {
                    str[numOkay] = c;
                    numOkay += 1;
                }
            }
            return new String(str);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return "";
    }
    public static boolean underscoreStart(String s) {
        // returns true if s starts with an underscore
        try {
            char[] chars = s.toCharArray();
            if (chars.length < 1) { return false; }
            return (chars[0] == '_');
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    public static boolean underscoreEnd(String s) {
        // returns true if s ends with an underscore
        try {
            char[] chars = s.toCharArray();
            if (chars.length < 1) { return false; }
            return (chars[chars.length - 1]) == '_';
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }

    /**
     * Checks run in the order null, empty, characters, leading digit. The first failing check
     * shows an error dialog and returns false. Digits pass the character check, so a leading digit
     * is caught only by the last check.
     */
    public static boolean okForColumnName(String s) {
        // make sure name is okay for a column in a table
        // cannot contain special characters (alphanumeric and underscore allowed)
        // cannot start with number
        try {
            if (s == null) {
                JOptionPane.showMessageDialog(null, "Name cannot be null", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (s.length() < 1) {
                JOptionPane.showMessageDialog(null, "Name cannot be zero length","Column name not valid", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!isAlphaNumeric(s, true, true)) {
                JOptionPane.showMessageDialog(null, "Name must be alphanumeric", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (startsWithNumber(s)) {
                JOptionPane.showMessageDialog(null,"Name cannot start with a number", "Column name not valid", JOptionPane.ERROR_MESSAGE);
                return false;
            }
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * Only ' ' counts as blank, so a tab makes the line non-blank. null and "" count as blank.
     * Errors are not logged.
     */
    public static boolean isBlankLine(String s) {
        // returns true if s contains only space chars
        try {
            if (s == null) { return true; }
            if (s.length() < 1) { return true; }
            char[] chars = s.toCharArray();
            for (int n = 0; n < chars.length; n++) {
                if (' ' != chars[n]) { return false; }
            }
            return true;
        }
        catch (Exception err) {
        }
        return true;
    }
    /**
     * Tabs and other whitespace stay, and null gives "".
     */
    public static String removeLeadingAndTrailingSpaces(String s) {
        // remove spaces at the start and end of string s
        try {
            s = removeTrailingSpaces(s); // first do the tail end
            s = removeLeadingSpaces(s); // then fix the start
            return s;
        }
        catch (Exception error) {
        }
        return "";
    }
    public static String removeTrailingSpaces(String s) {
        // remove all space chars at end of string s
        try {
            // This also covers null and "", so chars[len-1] below always has a character.
            if (isBlankLine(s)) { return ""; }
            char[] chars = s.toCharArray();
            int len = chars.length;
            if (chars[len-1] != ' ') { return s; }
            for (int n = len-2; n >= 0; n--) {
                if (' ' != chars[n]) {
                    return s.substring(0, n+1);
                }
            }
            return "";
        }
        catch (Exception error) {
        }
        return "";
    }
    public static String removeLeadingSpaces(String s) {
        // remove all space chars at start of string s
        try {
            // This also covers null and "", so chars[0] below exists.
            if (isBlankLine(s)) { return ""; }
            char[] chars = s.toCharArray();
            if (chars[0] != ' ') { return s; }
            for (int n=1; n < chars.length; n++) {
                if (' ' != chars[n]) {
                    return s.substring(n, chars.length);
                }
            }
            return "";
        }
        catch (Exception error) {
        }
        return "";
    }
    /**
     * Double.parseDouble ignores surrounding whitespace itself, so no trim is done here.
     */
    public static double toDouble(String s, double defVal) {
        // try to convert s to double
        // return defVal if conversion not successful
        try {
            double v = Double.parseDouble(s);
            return v;
        }
        catch (Exception error) {
        }
        return defVal;
    }
    public static int toInt(String s, int defVal) {
        // try to convert s to int
        // return defVal if conversion not successful
        try {
            // Integer.parseInt rejects spaces, so they are stripped first. A tab still makes
            // parsing fail, and defVal is returned.
            s = removeLeadingAndTrailingSpaces(s);
            int v = Integer.parseInt(s);
            return v;
        }
        catch (Exception error) {
        }
        return defVal;
    }
    public static long toLong(String s, long defVal) {
        // try to convert s to long
        // return defVal if conversion not successful
        try {
            s = removeLeadingAndTrailingSpaces(s);
            long v = Long.parseLong(s);
            return v;
        }
        catch (Exception error) {
        }
        return defVal;
    }
    public static boolean isAlphaNumeric(String s, boolean bAllowNumeric, boolean bAllowUnderscore) {
        // return true if string s is alphanumeric and underscore if allowed
        // does not imply that the string starts with a letter
        try {
            return isAlphaNumeric(s, bAllowNumeric, bAllowUnderscore, false);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    public static boolean startsWithLetterOrNumber(String s) {
        // make sure first char of string s is letter or number
        try {
            if (s == null) { return false; }
            char[] chars = s.toCharArray();
            if (chars.length < 1) { return false; }
            char c = chars[0];
            boolean lower = (c >= 'a' && c <= 'z');
            boolean upper = (c >= 'A' && c <= 'Z');
            boolean numeric = (c >= '0' && c <= '9');
            return (lower || upper || numeric);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * An empty string returns true. A digit passes only if bAllowNumeric, and the ranges are ASCII
     * only.
     */
    public static boolean isAlphaNumeric(String s, boolean bAllowNumeric, boolean bAllowUnderscore, boolean allowDash) {
        // return true if string s is alphanumeric and underscore if allowed
        try {
            if (s == null) { return false; }
            char[] chars = s.toCharArray();
            for (int x=0; x<chars.length; x++) {
                char c = chars[x];
                boolean lower = (c >= 'a' && c <= 'z');
                boolean upper = (c >= 'A' && c <= 'Z');
                boolean numeric = (c >= '0' && c <= '9');
                boolean underscore = (c == '_');
                boolean dash = (c == '-');
                boolean underscoreOK = underscore && bAllowUnderscore;
                boolean dashOK = dash && allowDash;
                boolean ok = (lower || upper || underscoreOK || dashOK);
                if (!ok) {
                    if (!numeric) { return false; }
                    if (!bAllowNumeric) { return false; }
                }
            }
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    public static String removeSpace(String s) {
        // remove all space chars from string s
        try {
            if (s == null) { return ""; }
            if (s.length() < 1) { return ""; }
            // Joining the split pieces drops every space, while other whitespace such as tabs
            // stays.
            String[] tokens = s.split(" ");
            String result = "";
            for (String token:tokens) {
                result += token;
            }
            return result;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return s;
    }
    /**
     * An empty string returns true. A null string is logged and returns false, unlike isBlankLine.
     */
    public static boolean isAllSpace(String s) {
        // return true iff string s is composed of space characters
        try {
            char[] chars = s.toCharArray();
            for (char c:chars) {
                if (c != ' ') { return false; }
            }
            return true;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return false;
    }
    /**
     * Splits on a single char and keeps empty fields as the literal token "NULL", e.g. ",a,,b"
     * with ',' gives [NULL, a, NULL, b]. A string with no delimiter, even "", comes back as one
     * token. A real field reading "NULL" cannot be told apart from an empty one.
     */
    public static ArrayList<String> tokenizer_improved(String s, char delim) {
        try {
            // delim is the character used to separate tokens
            // this tokenizer is better than standard Java tokenizers
            // because this tokenizer will return "NULL" tokens if two delimiters are next to each other
            // or if the string starts or ends with a delimiter
            char[] chars = s.toCharArray();
            // Each delimiter position is stored, and there can be no more than s.length() of them,
            // so this array never overflows.
            int[] index = new int[10+s.length()];
            int numDelim = 0;
            for (int x=0; x<chars.length; x++) {
                if (delim == chars[x]) {
                    index[numDelim] = x;
                    numDelim += 1;
                }
            }
            ArrayList<String> list = new ArrayList<>();
            if (numDelim < 1) {
                list.add(s);
                return list;
            }
            // A leading delimiter means the first field is empty.
            if (chars[0] == delim) {
                list.add("NULL");
            }
            else {
                list.add(s.substring(0, index[0]));
            }
            // Adjacent delimiter positions mean an empty field between them.
            for (int d=0; d<numDelim-1; d++) {
                if (index[d] == index[d+1]-1) {
                    list.add("NULL");
                }
                else {
                    list.add(s.substring(index[d]+1, index[d+1]));
                }
            }
            // A trailing delimiter means the last field is empty.
            if (chars[chars.length-1] == delim) {
                list.add("NULL");
            }
            else {
                list.add(s.substring(index[numDelim-1]+1, chars.length));
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    /**
     * Tabs are turned into spaces first. String.split drops trailing empty strings even when
     * includeEmpty is true, but keeps leading ones: " a  b " gives ["", "a", "", "b"].
     */
    public static ArrayList<String> tokenizer_space(String s, boolean includeEmpty) {
        try {
            ArrayList<String> list = new ArrayList<>();
            String str = s.replace('\t', ' ');
            String[] tokens = str.split(" ");
            for (String token:tokens) {
                if (includeEmpty || (token.length() > 0)) { list.add(token); }
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    public static ArrayList<String> tokenizer_period(String s, boolean includeEmpty) {
        // includeEmpty is true to include empty tokens between one or more delimiters
        try {
            ArrayList<String> list = new ArrayList<>();
            // The period is escaped because split takes a regular expression. As with split
            // elsewhere, trailing empty tokens are never returned.
            String[] tokens = s.split("\\."); // period
            for (String token:tokens) {
                if (includeEmpty || (token.length() > 0)) { list.add(token); }
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    public static ArrayList<String> tokenizer_comma(String s, boolean includeEmpty) {
        // includeEmpty is true to include empty tokens between one or more delimiters
        try {
            ArrayList<String> list = new ArrayList<>();
            String[] tokens = s.split(","); // comma
            for (String token:tokens) {
                if (includeEmpty || (token.length() > 0)) { list.add(token); }
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    /**
     * separator is a regular expression, so characters such as "." or "|" must be escaped to be
     * taken literally.
     */
    public static ArrayList<String> tokenizer(String s, String separator, boolean includeEmpty) {
        // s is string to be tokenized
        // separator is the string used as a delimiter
        // includeEmpty is true to include empty tokens between one or more delimiters
        try {
            ArrayList<String> list = new ArrayList<>();
            String[] tokens = s.split(separator);
            for (String token:tokens) {
                if (includeEmpty || (token.length() > 0)) { list.add(token); }
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    public static ArrayList<String> tokenizer(String s) {
        // return all non-empty tokens in string where space is used as delimiter
        try {
            ArrayList<String> list = new ArrayList<>();
            String[] tokens = s.split(" ");
            for (String token:tokens) {
                if (token.length() > 0) { list.add(token); }
            }
            return list;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return new ArrayList<>();
    }
    /**
     * Replaces or adds the extension so the name ends with "." plus suffix. A suffix that is null,
     * empty or holds a period leaves str unchanged.
     */
    public static String confirmSuffixNew(String str, String suffix) {
        // confirm that str ends with '.' plus suffix
        try {
            // suffix should not contain '.'
            if (suffix == null) { return str; }
            if (suffix.length() < 1) { return str; }
            if (suffix.contains(".")) { return str; } // no period allowed in suffix
            // check to see if str already contains a period
            // if not (or if str starts with it), append period + suffix
            int index = str.indexOf(".");
            // There is no period, or only one at index 0, so there is no extension to replace.
            if (index <= 0) { return str + "." + suffix; }
            // confirm that period comes after all slash chars in str:
            new StringTokenizer(str, File.pathSeparator, false); // constructor requires a String
            // The separators counted are the path-list separator, the platform name separator, and
            // the backslash on every platform.
            char c1 = File.pathSeparatorChar;
            char c2 = File.separatorChar;
            char c3 = '\\';
            char[] chars = str.toCharArray();
            int lastSep = 0;
            for (int n=0; n<chars.length; n++) {
                if ((chars[n] == c1) || (chars[n] == c2) || (chars[n] == c3)) { lastSep = n; }
            }
            int lastPeriod = str.lastIndexOf(".");
            // The last period lies in the file name, so the old extension is dropped.
            // "/home/user/junk.old" becomes "/home/user/junk.sgy", and a name already ending in
            // ".sgy" comes back with the same text.
            if (lastPeriod >= lastSep) {
                String s = str.substring(0, lastPeriod);
                return s + "." + suffix;
            }
            // The period belongs to a folder name. "/home/user.windows/junk" (period at 10, last
            // slash at 18) becomes "/home/user.windows/junk.sgy".
            return str + "." + suffix;
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return str;
    }
    /**
     * Prints four sample conversions to standard output for checking by eye.
     */
    public static void testConfirmSuffix() {
        try {
            testConfirmSuffix("/home/user/junk", "sgy");
            testConfirmSuffix("/home/user/junk.old", "sgy");
            testConfirmSuffix("/home/user.windows/junk", "sgy");
            testConfirmSuffix("/home/user.windows/junk.old", "sgy");
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public static void testConfirmSuffix(String str, String suffix) {
        try {
            String s = confirmSuffixNew(str, suffix);
            System.out.println("str = " + str + ", suffix = " + suffix + ", output ===> " + s);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
    }
    public static String confirmSuffix(String str, String suffix) {
        // confirm that str ends with '.' plus suffix
        try {
            return confirmSuffixNew(str,suffix);
        }
        catch (Exception error) {
            ExceptionMonitor.add(error);
        }
        return str;
    }
}
