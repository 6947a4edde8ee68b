/*
 * Resolves replacement names for classes, methods and fields at run time. Each query becomes a key
 * string made of the internal class name and, for members, separator-joined member name and
 * argument types. That key is hashed with the shared MessageDigest and the hash looked up in
 * digestToName, and a hit becomes the result by XOR with a second hash of key plus salt. Results
 * and misses are kept in resultCache, and method and field queries that miss on the declaring
 * class are retried for each superclass and interface in the order collectSupertypes yields. Every
 * public method returns its input unchanged when digest is null, when no mapping is found, or when
 * any Throwable is raised.
 */
package com.SoldeBex.Shared;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * All members are static, so the digest, both caches and the lookup tables are shared by every
 * caller; the three remap methods are the only public entry points.
 */
public class MappingLookup {
    /**
     * Used both to hash lookup keys and to build the XOR stream; each use calls reset first, and
     * lookupMappedName finishes one digest before xorWithDigest starts another.
     */
    private static MessageDigest digest;
    /**
     * Maps a full lookup key to its resolved name, or to the literal "" once the key has been
     * looked up without a match, so repeated misses skip hashing.
     */
    private static ConcurrentHashMap resultCache;
    /**
     * Appended to the key before hashing in xorWithDigest, so the XOR stream comes from a
     * different hash than the one used to find the entry.
     */
    private static String salt;
    /**
     * Maps Class.getName() to the list of internal supertype names built by collectSupertypes.
     */
    private static ConcurrentHashMap supertypeCache;
    /**
     * Charset name passed to getBytes for every string that is hashed.
     */
    private static String charsetName;
    /**
     * Keyed by the BigInteger of a key's digest; the values are still XOR-encoded and become names
     * only after xorWithDigest.
     */
    private static ConcurrentHashMap digestToName;
    /**
     * Per-Class replacements for the argument type names that go into method keys.
     */
    private static ConcurrentHashMap classNameOverrides;
    private static final boolean enabled = false;
    private static int seed;
    /**
     * Joins the parts of every key: owner, member name and each argument type; type keys also end
     * with it.
     */
    private static String separator;
    /**
     * Encoded string table read by decodeString; decodedCache holds the decoded results at the
     * same indexes.
     */
    private static String[] encodedStrings;
    private static String[] decodedCache;

    /**
     * Fills the given table with the pairs from thirteen decoded strings, each passed through
     * putDecodedEntries; the second argument of each decodeString call seeds its two starting key
     * bytes.
     */
    private static void registerEntries(ConcurrentHashMap table) {
        putDecodedEntries(table, decodeString(-20413, 4462));
        putDecodedEntries(table, decodeString(-20403, 25285));
        putDecodedEntries(table, decodeString(-20406, -21549));
        putDecodedEntries(table, decodeString(-20414, 26548));
        putDecodedEntries(table, decodeString(-20410, 29292));
        putDecodedEntries(table, decodeString(-20415, -29876));
        putDecodedEntries(table, decodeString(-20401, -6592));
        putDecodedEntries(table, decodeString(-20405, -1351));
        putDecodedEntries(table, decodeString(-20408, -10583));
        putDecodedEntries(table, decodeString(-20404, 19760));
        putDecodedEntries(table, decodeString(-20407, -8655));
        putDecodedEntries(table, decodeString(-20402, 8681));
        putDecodedEntries(table, decodeString(-20416, -1183));
    }

    private static void populateStageB(ConcurrentHashMap table) {
    }

    private static void populateStageC(ConcurrentHashMap table) {
    }

    private static void populateStageD(ConcurrentHashMap table) {
    }

    private static void populateStageE(ConcurrentHashMap table) {
    }

    private static void populateStageF(ConcurrentHashMap table) {
    }

    private static void populateStageG(ConcurrentHashMap table) {
    }

    private static void populateStageH(ConcurrentHashMap table) {
    }

    private static void populateStageI(ConcurrentHashMap table) {
    }

    private static void populateStageJ(ConcurrentHashMap table) {
    }

    private static void populateStageK(ConcurrentHashMap table) {
    }

    // Entries are pairs of length-prefixed strings: a name, then its digest in base 36.
    private static void putDecodedEntries(ConcurrentHashMap table, String encoded) {
        int length = encoded.length();
        int index = 0;
        while (true) {
            // Each length is a single char read as its numeric value, so one part can be at most
            // 65535 chars; char 3 followed by "abc" yields the name "abc".
            int keyLen = encoded.charAt(index);
            int i = index + 1;
            String name = encoded.substring(i, i + keyLen);
            // Equals i + keyLen, so the cursor now sits on the length char of the digest part.
            i = index + 1 + name.length();
            keyLen = encoded.charAt(i);
            int i2 = i + 1;
            String digest = encoded.substring(i2, i2 + keyLen);
            index = i2 + digest.length();
            // The digest text is parsed in radix 36, so "1a" becomes 1*36+10 = 46; a later pair
            // with the same number replaces the earlier name in the table.
            table.put(new BigInteger(digest, 36), name);
            // The end test comes after a pair is read, so an empty string fails at charAt(0), and
            // a string that stops inside a pair throws StringIndexOutOfBoundsException instead of
            // returning.
            if (index >= length) {
                return;
            }
        }
    }

    /**
     * Maps a class name or type descriptor to its replacement, keeping the array brackets, the
     * L...; wrapping and the dot or slash style of the input.
     */
    public static String remapTypeName(String typeName) {
        // Without a digest no key can be hashed, so every name passes through; the other two remap
        // methods test this the same way.
        if (digest == null) {
            return typeName;
        }
        try {
            // Counts the brackets in front of the element type: "[[I" gives 2 and
            // "java.lang.String" gives 0.
            int rrb = typeName.lastIndexOf("[") + 1;
            String bare = typeName.substring(rrb);
            // A one-char element after brackets is a primitive descriptor such as "[I", which is
            // returned as given.
            if (rrb > 0 && bare.length() == 1) {
                return typeName;
            }
            boolean wrapped = false;
            // Empty bare text makes charAt(0) throw, which the catch below turns into returning
            // typeName unchanged.
            if (bare.charAt(0) == 'L' && bare.charAt(bare.length() - 1) == ';') {
                wrapped = true;
                bare = bare.substring(1, bare.length() - 1);
            }
            // 46 is the char '.'; lookups use slash form, so "java.lang.String" is looked up as
            // "java/lang/String" followed by the separator.
            boolean dotted = bare.indexOf(46) > -1;
            if (dotted) {
                bare = bare.replace('.', '/');
            }
            // On a miss the input is returned as given; both hits and misses are remembered by
            // lookupMappedName.
            String mapped = lookupMappedName(bare + separator);
            if (mapped == null) {
                return typeName;
            }
            // The result goes back into dot form only when the input used dots, so callers get the
            // style they passed in.
            if (dotted) {
                mapped = mapped.replace('/', '.');
            }
            // Rebuilds the descriptor around the mapped name: "[Lcom.a.B;" with com/a/B mapped to
            // com/x/Y yields "[Lcom.x.Y;".
            StringBuilder sb = new StringBuilder();
            for (int dim = 0; dim < rrb; dim++) {
                sb.append('[');
            }
            if (wrapped) {
                sb.append('L');
            }
            sb.append(mapped);
            if (wrapped) {
                sb.append(';');
            }
            return sb.toString();
        } catch (Throwable t) {
            return typeName;
        }
    }

    /**
     * Builds the key owner + separator + name + separator, then each argument type followed by a
     * separator, and tries the declaring class before its supertypes.
     */
    public static String remapMethodName(String originalName, Class owner, Class[] args) {
        if (digest == null) {
            return originalName;
        }
        // A null owner leaves no class to build a key from, so the name passes through.
        if (owner == null) {
            return originalName;
        }
        try {
            String ownerName = owner.getName().replace('.', '/');
            StringBuilder sb = new StringBuilder();
            sb.append(separator);
            sb.append(originalName);
            sb.append(separator);
            // With null or empty args the key ends right after the separator that follows the
            // name, so both cases produce the same key.
            if (args != null) {
                int length = args.length;
                if (length > 0) {
                    for (int i = 0; i < length; i++) {
                        // Argument types go through resolveClassName so that classNameOverrides
                        // can replace them in the key.
                        sb.append(resolveClassName(args[i]));
                        sb.append(separator);
                    }
                }
            }
            String signature = sb.toString();
            String result = lookupMappedName(ownerName + signature);
            if (result != null) {
                return result;
            }
            // Only the signature part is reused; each supertype's internal name is put in front of
            // it, so a member mapped under a superclass or interface is still found.
            result = searchSupertypes(owner, signature);
            if (result == null) {
                return originalName;
            }
            return result;
        } catch (Throwable t) {
            return originalName;
        }
    }

    /**
     * The field key is owner + separator + name with no trailing separator, which sets it apart
     * from the key of a method of the same name that takes no arguments.
     */
    public static String remapFieldName(Class owner, String originalName) {
        if (digest == null) {
            return originalName;
        }
        if (owner == null) {
            return originalName;
        }
        try {
            String ownerName = owner.getName().replace('.', '/');
            StringBuilder sb = new StringBuilder();
            sb.append(separator);
            sb.append(originalName);
            String signature = sb.toString();
            String result = lookupMappedName(ownerName + signature);
            if (result != null) {
                return result;
            }
            result = searchSupertypes(owner, signature);
            if (result == null) {
                return originalName;
            }
            return result;
        } catch (Throwable t) {
            return originalName;
        }
    }

    // Looks the key up by its digest; a miss is cached as an empty string.
    private static String lookupMappedName(String key) {
        // A cached value is returned at once; hashing happens only for keys not yet in
        // resultCache.
        String mapped = (String) resultCache.get(key);
        if (mapped == null && mapped != "") {
            digest.reset();
            try {
                digest.update(key.getBytes(charsetName));
            } catch (UnsupportedEncodingException e) {
            }
            // digest() also resets the digest; for a hit, the signed BigInteger of these bytes
            // must equal the number parsed in radix 36 by putDecodedEntries.
            byte[] hash = digest.digest();
            BigInteger hashKey = new BigInteger(hash);
            mapped = (String) digestToName.get(hashKey);
            if (mapped != null) {
                // The stored value is decoded with a byte stream derived from this same key plus
                // salt before it is cached and returned.
                mapped = xorWithDigest(key, mapped);
                resultCache.put(key, mapped);
            } else {
                // Records the miss with the "" literal; the test below compares by reference, and
                // this literal is the same interned instance, while a decoded result built by a
                // StringBuilder is a distinct object.
                resultCache.put(key, "");
            }
        }
        if (mapped == "") {
            return null;
        }
        return mapped;
    }

    /**
     * XORs each char of value with byte i mod n of the digest of key + salt, where n is the digest
     * length; both branches below pick that same byte for every i.
     */
    private static String xorWithDigest(String key, String value) {
        digest.reset();
        byte[] keyBytes = null;
        try {
            keyBytes = (key + salt).getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
        }
        digest.update(keyBytes);
        byte[] hash = digest.digest();
        char[] chars = value.toCharArray();
        StringBuilder sb = new StringBuilder(chars.length);
        for (int i = 0; i < chars.length; i++) {
            byte xor;
            char c = chars[i];
            if (i < hash.length - 1) {
                xor = hash[i];
            } else {
                xor = hash[i % hash.length];
            }
            // A negative byte is sign-extended when cast to char, so -1 becomes 0xFFFF and flips
            // the high byte of c too, while a byte of 5 flips only low bits; applying the same
            // stream twice gives back the original chars.
            sb.append((char) (c ^ (char) xor));
        }
        return sb.toString();
    }

    /**
     * Tries each supertype in supertypesOf order and returns the first hit, so every superclass is
     * tried before any interface and a nearer superclass before a farther one.
     */
    private static String searchSupertypes(Class owner, String methodSignature) {
        String result;
        ArrayList supers = supertypesOf(owner);
        int n = supers.size();
        for (int i = 0; i < n; i++) {
            result = lookupMappedName(((String) supers.get(i)) + methodSignature);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Returns the override for cls when one is registered, else the internal name; an array class
     * name such as "[Ljava.lang.String;" becomes "[Ljava/lang/String;" and a primitive gives a
     * name like "int".
     */
    private static String resolveClassName(Class cls) {
        if (classNameOverrides.containsKey(cls)) {
            return (String) classNameOverrides.get(cls);
        }
        return cls.getName().replace('.', '/');
    }

    /**
     * Builds the supertype list once per class name and caches it; callers receive the cached list
     * itself, so it must not be modified.
     */
    private static ArrayList supertypesOf(Class cls) {
        String name = cls.getName();
        ArrayList result = (ArrayList) supertypeCache.get(name);
        if (result != null) {
            return result;
        }
        result = new ArrayList();
        // A fresh seen map for each class keeps a type from being added twice when it is reached
        // by two paths, such as an interface implemented both by the class and by its superclass.
        collectSupertypes(cls, result, new ConcurrentHashMap());
        supertypeCache.put(name, result);
        return result;
    }

    /**
     * Depth-first walk: the superclass and its whole chain come first, then each directly
     * implemented interface followed by its superinterfaces; for C extends B implements I, with B
     * extending Object, the list is B, Object, interfaces of B, I, superinterfaces of I.
     */
    private static void collectSupertypes(Class cls, ArrayList out, ConcurrentHashMap seen) {
        // Object and interfaces have no superclass, so null ends the class chain.
        Class superclass = cls.getSuperclass();
        if (superclass != null && !seen.containsKey(superclass)) {
            out.add(internalName(superclass));
            seen.put(superclass, superclass);
            collectSupertypes(superclass, out, seen);
        }
        Class[] interfaces = cls.getInterfaces();
        for (int i = 0; i < interfaces.length; i++) {
            Class iface = interfaces[i];
            if (!seen.containsKey(iface)) {
                out.add(internalName(iface));
                seen.put(iface, iface);
                collectSupertypes(iface, out, seen);
            }
        }
    }

    private static String internalName(Class cls) {
        return cls.getName().replace('.', '/');
    }

    // Decodes an entry of the encoded string table once and caches it.
    private static String decodeString(int key, int length) {
        // The low 16 bits of key XOR -20406 pick the slot: key -20406 gives 0 and key -20413 gives
        // 9.
        int index = (key ^ -20406) & 65535;
        // The cache is keyed by slot alone, so later calls for a slot return the first result
        // whatever their second argument.
        if (decodedCache[index] == null) {
            char[] encoded = encodedStrings[index].toCharArray();
            int shift;
            // The low byte of the first stored char selects the shift; cases cover 0 to 254 and
            // 255 falls to default; the string must not be empty because encoded[0] is read.
            switch (encoded[0] & 255) {
            case 0: // '\0'
                shift = 55;
                break;

            case 1: // '\001'
                shift = 124;
                break;

            case 2: // '\002'
                shift = 154;
                break;

            case 3: // '\003'
                shift = 9;
                break;

            case 4: // '\004'
                shift = 85;
                break;

            case 5: // '\005'
                shift = 3;
                break;

            case 6: // '\006'
                shift = 165;
                break;

            case 7: // '\007'
                shift = 69;
                break;

            case 8: // '\b'
                shift = 78;
                break;

            case 9: // '\t'
                shift = 190;
                break;

            case 10: // '\n'
                shift = 37;
                break;

            case 11: // '\013'
                shift = 60;
                break;

            case 12: // '\f'
                shift = 194;
                break;

            case 13: // '\r'
                shift = 128;
                break;

            case 14: // '\016'
                shift = 47;
                break;

            case 15: // '\017'
                shift = 59;
                break;

            case 16: // '\020'
                shift = 94;
                break;

            case 17: // '\021'
                shift = 71;
                break;

            case 18: // '\022'
                shift = 222;
                break;

            case 19: // '\023'
                shift = 79;
                break;

            case 20: // '\024'
                shift = 127;
                break;

            case 21: // '\025'
                shift = 244;
                break;

            case 22: // '\026'
                shift = 66;
                break;

            case 23: // '\027'
                shift = 170;
                break;

            case 24: // '\030'
                shift = 101;
                break;

            case 25: // '\031'
                shift = 113;
                break;

            case 26: // '\032'
                shift = 180;
                break;

            case 27: // '\033'
                shift = 241;
                break;

            case 28: // '\034'
                shift = 147;
                break;

            case 29: // '\035'
                shift = 53;
                break;

            case 30: // '\036'
                shift = 49;
                break;

            case 31: // '\037'
                shift = 34;
                break;

            case 32: // ' '
                shift = 32;
                break;

            case 33: // '!'
                shift = 92;
                break;

            case 34: // '"'
                shift = 240;
                break;

            case 35: // '#'
                shift = 54;
                break;

            case 36: // '$'
                shift = 177;
                break;

            case 37: // '%'
                shift = 138;
                break;

            case 38: // '&'
                shift = 95;
                break;

            case 39: // '\''
                shift = 198;
                break;

            case 40: // '('
                shift = 80;
                break;

            case 41: // ')'
                shift = 22;
                break;

            case 42: // '*'
                shift = 173;
                break;

            case 43: // '+'
                shift = 4;
                break;

            case 44: // ','
                shift = 159;
                break;

            case 45: // '-'
                shift = 88;
                break;

            case 46: // '.'
                shift = 185;
                break;

            case 47: // '/'
                shift = 11;
                break;

            case 48: // '0'
                shift = 52;
                break;

            case 49: // '1'
                shift = 156;
                break;

            case 50: // '2'
                shift = 6;
                break;

            case 51: // '3'
                shift = 51;
                break;

            case 52: // '4'
                shift = 246;
                break;

            case 53: // '5'
                shift = 14;
                break;

            case 54: // '6'
                shift = 76;
                break;

            case 55: // '7'
                shift = 141;
                break;

            case 56: // '8'
                shift = 105;
                break;

            case 57: // '9'
                shift = 56;
                break;

            case 58: // ':'
                shift = 114;
                break;

            case 59: // ';'
                shift = 120;
                break;

            case 60: // '<'
                shift = 208;
                break;

            case 61: // '='
                shift = 5;
                break;

            case 62: // '>'
                shift = 155;
                break;

            case 63: // '?'
                shift = 195;
                break;

            case 64: // '@'
                shift = 115;
                break;

            case 65: // 'A'
                shift = 172;
                break;

            case 66: // 'B'
                shift = 196;
                break;

            case 67: // 'C'
                shift = 203;
                break;

            case 68: // 'D'
                shift = 152;
                break;

            case 69: // 'E'
                shift = 167;
                break;

            case 70: // 'F'
                shift = 193;
                break;

            case 71: // 'G'
                shift = 166;
                break;

            case 72: // 'H'
                shift = 27;
                break;

            case 73: // 'I'
                shift = 75;
                break;

            case 74: // 'J'
                shift = 61;
                break;

            case 75: // 'K'
                shift = 100;
                break;

            case 76: // 'L'
                shift = 251;
                break;

            case 77: // 'M'
                shift = 13;
                break;

            case 78: // 'N'
                shift = 28;
                break;

            case 79: // 'O'
                shift = 179;
                break;

            case 80: // 'P'
                shift = 191;
                break;

            case 81: // 'Q'
                shift = 130;
                break;

            case 82: // 'R'
                shift = 74;
                break;

            case 83: // 'S'
                shift = 96;
                break;

            case 84: // 'T'
                shift = 126;
                break;

            case 85: // 'U'
                shift = 112;
                break;

            case 86: // 'V'
                shift = 30;
                break;

            case 87: // 'W'
                shift = 42;
                break;

            case 88: // 'X'
                shift = 68;
                break;

            case 89: // 'Y'
                shift = 231;
                break;

            case 90: // 'Z'
                shift = 73;
                break;

            case 91: // '['
                shift = 67;
                break;

            case 92: // '\\'
                shift = 219;
                break;

            case 93: // ']'
                shift = 111;
                break;

            case 94: // '^'
                shift = 65;
                break;

            case 95: // '_'
                shift = 18;
                break;

            case 96: // '`'
                shift = 35;
                break;

            case 97: // 'a'
                shift = 144;
                break;

            case 98: // 'b'
                shift = 192;
                break;

            case 99: // 'c'
                shift = 230;
                break;

            case 100: // 'd'
                shift = 217;
                break;

            case 101: // 'e'
                shift = 234;
                break;

            case 102: // 'f'
                shift = 254;
                break;

            case 103: // 'g'
                shift = 252;
                break;

            case 104: // 'h'
                shift = 233;
                break;

            case 105: // 'i'
                shift = 146;
                break;

            case 106: // 'j'
                shift = 212;
                break;

            case 107: // 'k'
                shift = 1;
                break;

            case 108: // 'l'
                shift = 235;
                break;

            case 109: // 'm'
                shift = 149;
                break;

            case 110: // 'n'
                shift = 148;
                break;

            case 111: // 'o'
                shift = 237;
                break;

            case 112: // 'p'
                shift = 210;
                break;

            case 113: // 'q'
                shift = 226;
                break;

            case 114: // 'r'
                shift = 134;
                break;

            case 115: // 's'
                shift = 110;
                break;

            case 116: // 't'
                shift = 44;
                break;

            case 117: // 'u'
                shift = 98;
                break;

            case 118: // 'v'
                shift = 171;
                break;

            case 119: // 'w'
                shift = 8;
                break;

            case 120: // 'x'
                shift = 243;
                break;

            case 121: // 'y'
                shift = 132;
                break;

            case 122: // 'z'
                shift = 103;
                break;

            case 123: // '{'
                shift = 106;
                break;

            case 124: // '|'
                shift = 77;
                break;

            case 125: // '}'
                shift = 133;
                break;

            case 126: // '~'
                shift = 211;
                break;

            case 127: // '\177'
                shift = 2;
                break;

            case 128: 
                shift = 50;
                break;

            case 129: 
                shift = 64;
                break;

            case 130: 
                shift = 197;
                break;

            case 131: 
                shift = 200;
                break;

            case 132: 
                shift = 38;
                break;

            case 133: 
                shift = 99;
                break;

            case 134: 
                shift = 19;
                break;

            case 135: 
                shift = 184;
                break;

            case 136: 
                shift = 125;
                break;

            case 137: 
                shift = 108;
                break;

            case 138: 
                shift = 143;
                break;

            case 139: 
                shift = 248;
                break;

            case 140: 
                shift = 87;
                break;

            case 141: 
                shift = 0;
                break;

            case 142: 
                shift = 136;
                break;

            case 143: 
                shift = 7;
                break;

            case 144: 
                shift = 160;
                break;

            case 145: 
                shift = 236;
                break;

            case 146: 
                shift = 63;
                break;

            case 147: 
                shift = 20;
                break;

            case 148: 
                shift = 178;
                break;

            case 149: 
                shift = 107;
                break;

            case 150: 
                shift = 129;
                break;

            case 151: 
                shift = 40;
                break;

            case 152: 
                shift = 253;
                break;

            case 153: 
                shift = 199;
                break;

            case 154: 
                shift = 104;
                break;

            case 155: 
                shift = 81;
                break;

            case 156: 
                shift = 183;
                break;

            case 157: 
                shift = 97;
                break;

            case 158: 
                shift = 16;
                break;

            case 159: 
                shift = 213;
                break;

            case 160: 
                shift = 142;
                break;

            case 161: 
                shift = 169;
                break;

            case 162: 
                shift = 205;
                break;

            case 163: 
                shift = 39;
                break;

            case 164: 
                shift = 209;
                break;

            case 165: 
                shift = 26;
                break;

            case 166: 
                shift = 131;
                break;

            case 167: 
                shift = 89;
                break;

            case 168: 
                shift = 23;
                break;

            case 169: 
                shift = 15;
                break;

            case 170: 
                shift = 12;
                break;

            case 171: 
                shift = 122;
                break;

            case 172: 
                shift = 93;
                break;

            case 173: 
                shift = 225;
                break;

            case 174: 
                shift = 164;
                break;

            case 175: 
                shift = 157;
                break;

            case 176: 
                shift = 238;
                break;

            case 177: 
                shift = 140;
                break;

            case 178: 
                shift = 229;
                break;

            case 179: 
                shift = 242;
                break;

            case 180: 
                shift = 204;
                break;

            case 181: 
                shift = 247;
                break;

            case 182: 
                shift = 31;
                break;

            case 183: 
                shift = 21;
                break;

            case 184: 
                shift = 10;
                break;

            case 185: 
                shift = 214;
                break;

            case 186: 
                shift = 117;
                break;

            case 187: 
                shift = 45;
                break;

            case 188: 
                shift = 163;
                break;

            case 189: 
                shift = 223;
                break;

            case 190: 
                shift = 221;
                break;

            case 191: 
                shift = 255;
                break;

            case 192: 
                shift = 224;
                break;

            case 193: 
                shift = 57;
                break;

            case 194: 
                shift = 33;
                break;

            case 195: 
                shift = 91;
                break;

            case 196: 
                shift = 151;
                break;

            case 197: 
                shift = 168;
                break;

            case 198: 
                shift = 90;
                break;

            case 199: 
                shift = 189;
                break;

            case 200: 
                shift = 161;
                break;

            case 201: 
                shift = 29;
                break;

            case 202: 
                shift = 137;
                break;

            case 203: 
                shift = 41;
                break;

            case 204: 
                shift = 123;
                break;

            case 205: 
                shift = 119;
                break;

            case 206: 
                shift = 228;
                break;

            case 207: 
                shift = 201;
                break;

            case 208: 
                shift = 70;
                break;

            case 209: 
                shift = 220;
                break;

            case 210: 
                shift = 102;
                break;

            case 211: 
                shift = 25;
                break;

            case 212: 
                shift = 150;
                break;

            case 213: 
                shift = 48;
                break;

            case 214: 
                shift = 72;
                break;

            case 215: 
                shift = 83;
                break;

            case 216: 
                shift = 109;
                break;

            case 217: 
                shift = 182;
                break;

            case 218: 
                shift = 227;
                break;

            case 219: 
                shift = 145;
                break;

            case 220: 
                shift = 158;
                break;

            case 221: 
                shift = 62;
                break;

            case 222: 
                shift = 82;
                break;

            case 223: 
                shift = 188;
                break;

            case 224: 
                shift = 58;
                break;

            case 225: 
                shift = 24;
                break;

            case 226: 
                shift = 162;
                break;

            case 227: 
                shift = 36;
                break;

            case 228: 
                shift = 216;
                break;

            case 229: 
                shift = 174;
                break;

            case 230: 
                shift = 239;
                break;

            case 231: 
                shift = 232;
                break;

            case 232: 
                shift = 186;
                break;

            case 233: 
                shift = 250;
                break;

            case 234: 
                shift = 135;
                break;

            case 235: 
                shift = 218;
                break;

            case 236: 
                shift = 245;
                break;

            case 237: 
                shift = 215;
                break;

            case 238: 
                shift = 139;
                break;

            case 239: 
                shift = 118;
                break;

            case 240: 
                shift = 153;
                break;

            case 241: 
                shift = 84;
                break;

            case 242: 
                shift = 176;
                break;

            case 243: 
                shift = 175;
                break;

            case 244: 
                shift = 187;
                break;

            case 245: 
                shift = 206;
                break;

            case 246: 
                shift = 207;
                break;

            case 247: 
                shift = 202;
                break;

            case 248: 
                shift = 17;
                break;

            case 249: 
                shift = 181;
                break;

            case 250: 
                shift = 46;
                break;

            case 251: 
                shift = 116;
                break;

            case 252: 
                shift = 86;
                break;

            case 253: 
                shift = 249;
                break;

            case 254: 
                shift = 43;
                break;

            default:
                shift = 121;
                break;

            }
            // The two starting key bytes are the low and high bytes of the 16-bit second argument,
            // each minus shift and wrapped into 0..255; with an argument of 300 and a shift of 50,
            // k1 is 44-50+256 = 250 and k2 is 1-50+256 = 207.
            int k1 = (length & 255) - shift;
            if (k1 < 0) {
                k1 += 256;
            }
            int k2 = ((length & 65535) >>> 8) - shift;
            if (k2 < 0) {
                k2 += 256;
            }
            // Even positions use k1 and odd ones k2, and after each char the key becomes its 8-bit
            // value rotated right by three XOR the char just decoded, so 250 rotates to 95;
            // because each key depends on earlier output, decoding must start at the first char,
            // which is itself decoded too.
            for (int i = 0; i < encoded.length; i++) {
                if (i % 2 == 0) {
                    char c = encoded[i];
                    encoded[i] = (char) (c ^ k1);
                    k1 = ((k1 >>> 3 | k1 << 5) ^ encoded[i]) & 255;
                } else {
                    char c = encoded[i];
                    encoded[i] = (char) (c ^ k2);
                    k2 = ((k2 >>> 3 | k2 << 5) ^ encoded[i]) & 255;
                }
            }
            // Interning makes equal decoded strings share one instance, and the cached copy serves
            // every later call for this slot.
            decodedCache[index] = new String(encoded).intern();
        }
        return decodedCache[index];
    }
}
