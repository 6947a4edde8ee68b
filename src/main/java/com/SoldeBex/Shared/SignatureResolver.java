/*
 * Maps type, method and field names to replacement names held in a table keyed by message digests
 * of their signatures, and returns the input unchanged whenever no entry matches. The three public
 * map methods build a signature string joined with the shared separator and pass it to
 * resolveName, which hashes it with the shared digest, looks the result up in digestToName and
 * unmasks a hit through xorWithDigest. Methods and fields not found on their owner are retried
 * against the supertypes listed by getHierarchy. Hits and misses are memoized in resolvedCache and
 * supertype lists in hierarchyCache, and while digest is null each public method returns its input
 * at once.
 */
package com.SoldeBex.Shared;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class SignatureResolver {
  private static int index;
	/**
	 * Appended to a signature before it is hashed again to build the mask for a stored name.
	 */
	private static String salt;
	/**
	 * Encoding used for every getBytes call; an unsupported encoding is caught and ignored.
	 */
	private static String charsetName;
	/**
	 * Shared hasher for both lookups and masks; while it is null, mapping is switched off.
	 */
	private static MessageDigest digest;
	/**
	 * Keys are BigInteger values of signature digests; values are masked names.
	 */
	private static ConcurrentHashMap digestToName;
	/**
	 * Keyed by Class; consulted only when parameter types are written into method signatures.
	 */
	private static ConcurrentHashMap classNameOverrides;
	private static final boolean verbose = false;
	/**
	 * Joins the parts of every signature, and also ends type and method signatures.
	 */
	private static String separator;
	/**
	 * Signature to resolved name, or to the literal "" for a known miss.
	 */
	private static ConcurrentHashMap resolvedCache;
	/**
	 * Class name to the ordered list of internal supertype names built by collectSupertypes.
	 */
	private static ConcurrentHashMap hierarchyCache;
	/**
	 * Read by decodeString at the index it derives; decodedStrings holds each decoded result at
	 * that same index.
	 */
	private static String[] stringTable;
	private static String[] decodedStrings;

  /**
   * Fills the given map with the entries of thirteen decoded strings, so a key that appears in
   * several strings keeps the value from the last one read.
   */
  private static void populateTable(ConcurrentHashMap table) {
    parseEntries(table, decodeString(-16838, 10814));
    parseEntries(table, decodeString(-16833, 4201));
    parseEntries(table, decodeString(-16841, -23167));
    parseEntries(table, decodeString(-16846, 7551));
    parseEntries(table, decodeString(-16847, -740));
    parseEntries(table, decodeString(-16840, 24914));
    parseEntries(table, decodeString(-16837, 13337));
    parseEntries(table, decodeString(-16848, 11584));
    parseEntries(table, decodeString(-16845, -20138));
    parseEntries(table, decodeString(-16843, 861));
    parseEntries(table, decodeString(-16839, -23197));
    parseEntries(table, decodeString(-16844, 21480));
    parseEntries(table, decodeString(-16842, 5963));
  }

  /**
   * Leaves the table unchanged, as do populateReserved2 through populateReserved10.
   */
  private static void populateReserved1(ConcurrentHashMap table) {
    
  }

  private static void populateReserved2(ConcurrentHashMap table) {
    
  }

  private static void populateReserved3(ConcurrentHashMap table) {
    
  }

  private static void populateReserved4(ConcurrentHashMap table) {
    
  }

  private static void populateReserved5(ConcurrentHashMap table) {
    
  }

  private static void populateReserved6(ConcurrentHashMap table) {
    
  }

  private static void populateReserved7(ConcurrentHashMap table) {
    
  }

  private static void populateReserved8(ConcurrentHashMap table) {
    
  }

  private static void populateReserved9(ConcurrentHashMap table) {
    
  }

  private static void populateReserved10(ConcurrentHashMap table) {
    
  }

	// Entries are length-prefixed pairs: the value, then its base-36 key.
	private static void parseEntries(ConcurrentHashMap table, String data) {
		int i = 0;
		int len = data.length();
		// The body runs before the length test, so an empty string throws at charAt(0) instead of
		// adding nothing.
		do {
			int l = data.charAt(i++);
			String value = data.substring(i, i + l);
			i += l;
			int l2 = data.charAt(i++);
			String k = data.substring(i, i + l2);
			i += l2;
			// Base-36 "z" parses to 35; a leading '-' gives a negative key, which lets these keys
			// equal the signed BigInteger that resolveName builds from digest bytes.
			BigInteger key = new BigInteger(k, 36);
			// A key already present is overwritten by the later value.
			table.put(key, value);
		} while (i < len);
	}

	/**
	 * Accepts descriptor or plain forms, such as "[Lcom/x/Foo;" or "com.x.Foo", and keeps the
	 * array depth, the L...; wrapper and the dot or slash style of the input.
	 */
	public static String mapTypeName(String type) {
		if (digest == null) {
			return type;
		}
		try {
			// Counts the leading brackets; for "[[I" lastIndexOf gives 1, so arr is 2 and t is
			// "I".
			int arr = type.lastIndexOf("[") + 1;
			String t = type.substring(arr);
			// A one-char element after brackets is a primitive array and needs no lookup; without
			// brackets, a one-letter class name is still looked up.
			if ((arr > 0) && (t.length() == 1)) {
				return type;
			}
			boolean class_ = false;
			if ((t.charAt(0) == 'L') && (t.charAt(t.length() - 1) == ';')) {
				class_ = true;
				t = t.substring(1, t.length() - 1);
			}
			// Lookups use slash names, so a dotted name is converted here and converted back after
			// the lookup.
			boolean dot = t.indexOf('.') > -1;
			if (dot) {
				t = t.replace('.', '/');
			}
			// Type signatures end with the separator; method signatures end with it too, while
			// field signatures do not.
			String name = resolveName(t + separator);
			if (name == null) {
				return type;
			}
			if (dot) {
				name = name.replace('/', '.');
			}
			// For "[Lcom.x.Foo;" the key is "com/x/Foo" plus separator, and a stored "a/b" comes
			// back as "[La.b;".
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < arr; i++) {
				sb.append('[');
			}
			if (class_) {
				sb.append('L');
			}
			sb.append(name);
			if (class_) {
				sb.append(';');
			}
			return sb.toString();
		} catch (Throwable t) {
			return type;
		}
	}

	/**
	 * The key is owner, separator, name, separator, then each parameter type followed by a
	 * separator; the return type takes no part in it.
	 */
	public static String mapMethodName(String name, Class owner, Class[] paramTypes) {
		if ((digest == null) || (owner == null)) {
			return name;
		}
		try {
			// Owner names are turned into slash form so they match the keys used for types.
			String o = owner.getName().replace('.', '/');
			StringBuilder sb = new StringBuilder();
			sb.append(separator).append(name).append(separator);
			// With null or empty parameters the key ends right after the name and its separator.
			if ((paramTypes != null) && (paramTypes.length > 0)) {
				for (int i = 0; i < paramTypes.length; i++) {
					// An override from classNameOverrides replaces the type's own internal name in
					// the key.
					sb.append(resolveClassName(paramTypes[i]));
					sb.append(separator);
				}
			}
			String mid = sb.toString();
			String q = resolveName(o + mid);
			if (q != null) {
				return q;
			}
			// An inherited method is looked up under each supertype in turn, with the same name
			// and parameter part.
			q = resolveInHierarchy(owner, mid);
			if (q == null) {
				return name;
			}
			return q;
		} catch (Throwable t) {
			return name;
		}
	}

	/**
	 * For owner com.x.Foo and field count the key is "com/x/Foo", separator, "count", with no
	 * trailing separator.
	 */
	public static String mapFieldName(Class owner, String name) {
		if ((digest == null) || (owner == null)) {
			return name;
		}
		try {
			String o = owner.getName().replace('.', '/');
			StringBuilder sb = new StringBuilder();
			sb.append(separator).append(name);
			String mid = sb.toString();
			String q = resolveName(o + mid);
			if (q != null) {
				return q;
			}
			// Fields declared in a superclass or interface are found by retrying the same suffix
			// under each supertype.
			q = resolveInHierarchy(owner, mid);
			if (q == null) {
				return name;
			}
			return q;
		} catch (Throwable t) {
			return name;
		}
	}

	// Looks up a name by the digest of its signature; misses are cached as "".
	private static String resolveName(String s) {
		String n = (String)resolvedCache.get(s);
		// A cached miss is the non-null "", so a remembered miss skips hashing entirely.
		if ((n == null) && (n != "")) {
			// The digest is shared with xorWithDigest, so leftover input has to be cleared before
			// each use.
			digest.reset();
			try {
				digest.update(s.getBytes(charsetName));
			} catch (UnsupportedEncodingException uee) {}
			byte[] d = digest.digest();
			// The bytes are read as a signed two's-complement number, the same form the base-36
			// table keys take.
			BigInteger key = new BigInteger(d);
			n = (String)digestToName.get(key);
			if (n == null) {
				resolvedCache.put(s, "");
			} else {
				// The stored name is masked; the mask comes from hashing the signature plus salt,
				// not from the lookup digest.
				n = xorWithDigest(s, n);
				resolvedCache.put(s, n);
			}
		}
		// The test is by identity: the miss marker is the literal "", so a decoded name that is
		// empty is a different object and is returned as it is.
		return n == "" ? null : n;
	}

	/**
	 * XORs each char of name with bytes of the digest of s plus salt; XOR undoes itself, so the
	 * same routine both masks and unmasks.
	 */
	private static String xorWithDigest(String s, String name) {
		digest.reset();
		byte[] b = null;
		try {
			b = (s + salt).getBytes(charsetName);
		} catch (UnsupportedEncodingException e) {}
		digest.update(b);
		byte[] d = digest.digest();
		char[] c = name.toCharArray();
		StringBuilder sb = new StringBuilder(c.length);
		for (int i = 0; i < c.length; i++) {
			// With a digest of length L, positions up to L-2 use d[i] and later ones use d[i % L],
			// so position L-1 uses d[L-1] and position L wraps to d[0]; a negative byte widens to
			// a char with its high bits set, so those bits flip too.
			char b2 = (i < d.length - 1) ? (char)d[i] : (char)d[(i % d.length)];
			sb.append((char)(c[i] ^ b2));
		}
		return sb.toString();
	}

	/**
	 * The first supertype whose signature resolves wins, in the order getHierarchy lists them.
	 */
	private static String resolveInHierarchy(Class type, String suffix) {
		ArrayList supertypes = getHierarchy(type);
		int size = supertypes.size();
		for (int i = 0; i < size; i++) {
			String name = (String)supertypes.get(i);
			String q = resolveName(name + suffix);
			if (q != null) {
				return q;
			}
		}
		return null;
	}

	/**
	 * Used only for parameter types, so overrides affect method keys and nothing else.
	 */
	private static String resolveClassName(Class type) {
		if (classNameOverrides.containsKey(type)) {
			return (String)classNameOverrides.get(type);
		}
		return type.getName().replace('.', '/');
	}

	/**
	 * The list is cached by class name and the same instance is handed to every later caller.
	 */
	private static ArrayList getHierarchy(Class type) {
		String name = type.getName();
		ArrayList s = (ArrayList)hierarchyCache.get(name);
		if (s != null) {
			return s;
		}
		s = new ArrayList();
		// A fresh seen map per build keeps each supertype from appearing twice in one list.
		collectSupertypes(type, s, new ConcurrentHashMap());
		hierarchyCache.put(name, s);
		return s;
	}

	/**
	 * Walks depth-first, superclass chain before interfaces; for C extends B implements I, the
	 * list is B, java/lang/Object, I, then I's superinterfaces.
	 */
	private static void collectSupertypes(Class type, ArrayList out, ConcurrentHashMap seen) {
		// Interfaces and Object have no superclass, so for them only their own interfaces are
		// walked and Object is not added.
		Class superclass = type.getSuperclass();
		if ((superclass != null) && (!seen.containsKey(superclass))) {
			out.add(internalName(superclass));
			seen.put(superclass, superclass);
			collectSupertypes(superclass, out, seen);
		}
		Class[] interfaces = type.getInterfaces();
		for (int i = 0; i < interfaces.length; i++) {
			Class iface = interfaces[i];
			// An interface reached by several paths is listed only at its first visit.
			if (!seen.containsKey(iface)) {
				out.add(internalName(iface));
				seen.put(iface, iface);
				collectSupertypes(iface, out, seen);
			}
		}
	}

	private static String internalName(Class type) {
		return type.getName().replace('.', '/');
	}

	// Decodes an entry of the string table once and caches it.
	private static String decodeString(int key, int seed) {
		// The low 16 bits of key XOR the constant select the slot shared by stringTable and
		// decodedStrings.
		int hash = (key ^ 0xFFFFBE33) & 0xFFFF;
		if (decodedStrings[hash] == null) {
			char[] chars = stringTable[hash].toCharArray();
			// The low byte of the first char picks the starting key from the switch; 255 falls to
			// the default.
			int xorKey = chars[0] & 0xFF;
			int feedbackKey;
			switch (xorKey) {
				case 0: feedbackKey = 0x4E; break;
				case 1: feedbackKey = 0x2F; break;
				case 2: feedbackKey = 0xDF; break;
				case 3: feedbackKey = 0x8B; break;
				case 4: feedbackKey = 0x3D; break;
				case 5: feedbackKey = 0x30; break;
				case 6: feedbackKey = 0x47; break;
				case 7: feedbackKey = 0x53; break;
				case 8: feedbackKey = 0x64; break;
				case 9: feedbackKey = 0x86; break;
				case 10: feedbackKey = 0xF3; break;
				case 11: feedbackKey = 0xBE; break;
				case 12: feedbackKey = 0xED; break;
				case 13: feedbackKey = 0x17; break;
				case 14: feedbackKey = 0x9C; break;
				case 15: feedbackKey = 0xB9; break;
				case 16: feedbackKey = 0xE9; break;
				case 17: feedbackKey = 0xFA; break;
				case 18: feedbackKey = 0x2C; break;
				case 19: feedbackKey = 0xE7; break;
				case 20: feedbackKey = 0x41; break;
				case 21: feedbackKey = 0x8; break;
				case 22: feedbackKey = 0x85; break;
				case 23: feedbackKey = 0x37; break;
				case 24: feedbackKey = 0x16; break;
				case 25: feedbackKey = 0xA3; break;
				case 26: feedbackKey = 0x35; break;
				case 27: feedbackKey = 0x48; break;
				case 28: feedbackKey = 0x82; break;
				case 29: feedbackKey = 0x10; break;
				case 30: feedbackKey = 0xB; break;
				case 31: feedbackKey = 0x3C; break;
				case 32: feedbackKey = 0x1B; break;
				case 33: feedbackKey = 0x26; break;
				case 34: feedbackKey = 0xA8; break;
				case 35: feedbackKey = 0x20; break;
				case 36: feedbackKey = 0x13; break;
				case 37: feedbackKey = 0xB1; break;
				case 38: feedbackKey = 0xBC; break;
				case 39: feedbackKey = 0x97; break;
				case 40: feedbackKey = 0x9E; break;
				case 41: feedbackKey = 0xF4; break;
				case 42: feedbackKey = 0x58; break;
				case 43: feedbackKey = 0x69; break;
				case 44: feedbackKey = 0x27; break;
				case 45: feedbackKey = 0x12; break;
				case 46: feedbackKey = 0x6C; break;
				case 47: feedbackKey = 0x36; break;
				case 48: feedbackKey = 0xD1; break;
				case 49: feedbackKey = 0x7C; break;
				case 50: feedbackKey = 0x29; break;
				case 51: feedbackKey = 0x6D; break;
				case 52: feedbackKey = 0xD5; break;
				case 53: feedbackKey = 0x8D; break;
				case 54: feedbackKey = 0xBD; break;
				case 55: feedbackKey = 0x23; break;
				case 56: feedbackKey = 0x7D; break;
				case 57: feedbackKey = 0x80; break;
				case 58: feedbackKey = 0xF; break;
				case 59: feedbackKey = 0x5C; break;
				case 60: feedbackKey = 0xA; break;
				case 61: feedbackKey = 0x7B; break;
				case 62: feedbackKey = 0xCF; break;
				case 63: feedbackKey = 0xF7; break;
				case 64: feedbackKey = 0xEB; break;
				case 65: feedbackKey = 0xCC; break;
				case 66: feedbackKey = 0x2E; break;
				case 67: feedbackKey = 0xBB; break;
				case 68: feedbackKey = 0x3F; break;
				case 69: feedbackKey = 0x21; break;
				case 70: feedbackKey = 0xB8; break;
				case 71: feedbackKey = 0x2B; break;
				case 72: feedbackKey = 0xB0; break;
				case 73: feedbackKey = 0xD0; break;
				case 74: feedbackKey = 0xD2; break;
				case 75: feedbackKey = 0xAD; break;
				case 76: feedbackKey = 0x81; break;
				case 77: feedbackKey = 0xF2; break;
				case 78: feedbackKey = 0xD9; break;
				case 79: feedbackKey = 0x96; break;
				case 80: feedbackKey = 0x60; break;
				case 81: feedbackKey = 0xA4; break;
				case 82: feedbackKey = 0xD; break;
				case 83: feedbackKey = 0x74; break;
				case 84: feedbackKey = 0x90; break;
				case 85: feedbackKey = 0x87; break;
				case 86: feedbackKey = 0x4C; break;
				case 87: feedbackKey = 0x54; break;
				case 88: feedbackKey = 0xEF; break;
				case 89: feedbackKey = 0xDC; break;
				case 90: feedbackKey = 0xFB; break;
				case 91: feedbackKey = 0x70; break;
				case 92: feedbackKey = 0xFD; break;
				case 93: feedbackKey = 0x7F; break;
				case 94: feedbackKey = 0x24; break;
				case 95: feedbackKey = 0xFF; break;
				case 96: feedbackKey = 0x79; break;
				case 97: feedbackKey = 0x1E; break;
				case 98: feedbackKey = 0x46; break;
				case 99: feedbackKey = 0x4F; break;
				case 100: feedbackKey = 0xD3; break;
				case 101: feedbackKey = 0x50; break;
				case 102: feedbackKey = 0xE3; break;
				case 103: feedbackKey = 0xBF; break;
				case 104: feedbackKey = 0x1A; break;
				case 105: feedbackKey = 0xC4; break;
				case 106: feedbackKey = 0xA5; break;
				case 107: feedbackKey = 0xBA; break;
				case 108: feedbackKey = 0x19; break;
				case 109: feedbackKey = 0xC; break;
				case 110: feedbackKey = 0x3; break;
				case 111: feedbackKey = 0x73; break;
				case 112: feedbackKey = 0xEC; break;
				case 113: feedbackKey = 0xF8; break;
				case 114: feedbackKey = 0x89; break;
				case 115: feedbackKey = 0xC6; break;
				case 116: feedbackKey = 0xDE; break;
				case 117: feedbackKey = 0x9F; break;
				case 118: feedbackKey = 0x57; break;
				case 119: feedbackKey = 0xA2; break;
				case 120: feedbackKey = 0x15; break;
				case 121: feedbackKey = 0x83; break;
				case 122: feedbackKey = 0x88; break;
				case 123: feedbackKey = 0x28; break;
				case 124: feedbackKey = 0xE5; break;
				case 125: feedbackKey = 0x7; break;
				case 126: feedbackKey = 0x38; break;
				case 127: feedbackKey = 0x5; break;
				case 128: feedbackKey = 0x9D; break;
				case 129: feedbackKey = 0xA9; break;
				case 130: feedbackKey = 0xDB; break;
				case 131: feedbackKey = 0x51; break;
				case 132: feedbackKey = 0x33; break;
				case 133: feedbackKey = 0xCA; break;
				case 134: feedbackKey = 0x8F; break;
				case 135: feedbackKey = 0x5F; break;
				case 136: feedbackKey = 0x6A; break;
				case 137: feedbackKey = 0xC8; break;
				case 138: feedbackKey = 0x11; break;
				case 139: feedbackKey = 0xB2; break;
				case 140: feedbackKey = 0x72; break;
				case 141: feedbackKey = 0xA6; break;
				case 142: feedbackKey = 0xD4; break;
				case 143: feedbackKey = 0x9B; break;
				case 144: feedbackKey = 0xF6; break;
				case 145: feedbackKey = 0x56; break;
				case 146: feedbackKey = 0xFC; break;
				case 147: feedbackKey = 0xCD; break;
				case 148: feedbackKey = 0x98; break;
				case 149: feedbackKey = 0x75; break;
				case 150: feedbackKey = 0x45; break;
				case 151: feedbackKey = 0xE6; break;
				case 152: feedbackKey = 0x3B; break;
				case 153: feedbackKey = 0x68; break;
				case 154: feedbackKey = 0xAA; break;
				case 155: feedbackKey = 0x18; break;
				case 156: feedbackKey = 0x43; break;
				case 157: feedbackKey = 0x0; break;
				case 158: feedbackKey = 0x1D; break;
				case 159: feedbackKey = 0x7A; break;
				case 160: feedbackKey = 0x65; break;
				case 161: feedbackKey = 0x6F; break;
				case 162: feedbackKey = 0x52; break;
				case 163: feedbackKey = 0xEA; break;
				case 164: feedbackKey = 0xC3; break;
				case 165: feedbackKey = 0xD6; break;
				case 166: feedbackKey = 0xAC; break;
				case 167: feedbackKey = 0xE1; break;
				case 168: feedbackKey = 0xE2; break;
				case 169: feedbackKey = 0x2A; break;
				case 170: feedbackKey = 0xA0; break;
				case 171: feedbackKey = 0xD8; break;
				case 172: feedbackKey = 0x78; break;
				case 173: feedbackKey = 0x6; break;
				case 174: feedbackKey = 0x1; break;
				case 175: feedbackKey = 0x77; break;
				case 176: feedbackKey = 0x44; break;
				case 177: feedbackKey = 0x5B; break;
				case 178: feedbackKey = 0x4A; break;
				case 179: feedbackKey = 0xF1; break;
				case 180: feedbackKey = 0x6B; break;
				case 181: feedbackKey = 0xB3; break;
				case 182: feedbackKey = 0xD7; break;
				case 183: feedbackKey = 0xE0; break;
				case 184: feedbackKey = 0x4; break;
				case 185: feedbackKey = 0x5E; break;
				case 186: feedbackKey = 0xB5; break;
				case 187: feedbackKey = 0x8C; break;
				case 188: feedbackKey = 0x42; break;
				case 189: feedbackKey = 0xF0; break;
				case 190: feedbackKey = 0xF5; break;
				case 191: feedbackKey = 0x71; break;
				case 192: feedbackKey = 0xE4; break;
				case 193: feedbackKey = 0x34; break;
				case 194: feedbackKey = 0x8E; break;
				case 195: feedbackKey = 0xA7; break;
				case 196: feedbackKey = 0x40; break;
				case 197: feedbackKey = 0x3A; break;
				case 198: feedbackKey = 0x62; break;
				case 199: feedbackKey = 0xAE; break;
				case 200: feedbackKey = 0x61; break;
				case 201: feedbackKey = 0xC1; break;
				case 202: feedbackKey = 0xB6; break;
				case 203: feedbackKey = 0x2; break;
				case 204: feedbackKey = 0xC9; break;
				case 205: feedbackKey = 0x1C; break;
				case 206: feedbackKey = 0x55; break;
				case 207: feedbackKey = 0x32; break;
				case 208: feedbackKey = 0xA1; break;
				case 209: feedbackKey = 0xCE; break;
				case 210: feedbackKey = 0x22; break;
				case 211: feedbackKey = 0xF9; break;
				case 212: feedbackKey = 0x6E; break;
				case 213: feedbackKey = 0xC7; break;
				case 214: feedbackKey = 0x94; break;
				case 215: feedbackKey = 0xDA; break;
				case 216: feedbackKey = 0xEE; break;
				case 217: feedbackKey = 0x5A; break;
				case 218: feedbackKey = 0x9A; break;
				case 219: feedbackKey = 0x99; break;
				case 220: feedbackKey = 0x14; break;
				case 221: feedbackKey = 0xC2; break;
				case 222: feedbackKey = 0x84; break;
				case 223: feedbackKey = 0x76; break;
				case 224: feedbackKey = 0x31; break;
				case 225: feedbackKey = 0xE8; break;
				case 226: feedbackKey = 0x91; break;
				case 227: feedbackKey = 0x93; break;
				case 228: feedbackKey = 0x25; break;
				case 229: feedbackKey = 0x95; break;
				case 230: feedbackKey = 0x49; break;
				case 231: feedbackKey = 0x67; break;
				case 232: feedbackKey = 0xAB; break;
				case 233: feedbackKey = 0xDD; break;
				case 234: feedbackKey = 0x92; break;
				case 235: feedbackKey = 0x63; break;
				case 236: feedbackKey = 0x4B; break;
				case 237: feedbackKey = 0x59; break;
				case 238: feedbackKey = 0x4D; break;
				case 239: feedbackKey = 0xFE; break;
				case 240: feedbackKey = 0x66; break;
				case 241: feedbackKey = 0xB4; break;
				case 242: feedbackKey = 0xB7; break;
				case 243: feedbackKey = 0x39; break;
				case 244: feedbackKey = 0x2D; break;
				case 245: feedbackKey = 0x8A; break;
				case 246: feedbackKey = 0x9; break;
				case 247: feedbackKey = 0x3E; break;
				case 248: feedbackKey = 0x7E; break;
				case 249: feedbackKey = 0xE; break;
				case 250: feedbackKey = 0x1F; break;
				case 251: feedbackKey = 0x5D; break;
				case 252: feedbackKey = 0xC5; break;
				case 253: feedbackKey = 0xC0; break;
				case 254: feedbackKey = 0xAF; break;
				default: feedbackKey = 0xCB; break;
			}
			int prev1 = feedbackKey;
			// The low byte of seed minus the starting key, wrapped into 0..255, starts the chain
			// for even positions.
			int prev2 = (seed & 0xFF) - prev1;
			if (prev2 < 0) { prev2 += 256; }
			// The second byte of seed, handled the same way, starts the chain for odd positions.
			int prev3 = ((seed & 0xFFFF) >>> 8) - prev1;
			if (prev3 < 0) { prev3 += 256; }
			// The first char is decoded as well, after its raw value has picked the key.
			for (int i = 0; i < chars.length; i++) {
				if (i % 2 == 0) {
					chars[i] = (char)((int)chars[i] ^ prev2);
					// Each key rotates right by three within a byte and mixes in the char just
					// decoded, so every output depends on all earlier chars at the same parity.
					prev2 = (((prev2 >>> 3) | (prev2 << 5)) ^ (int)chars[i]) & 0xFF;
					continue;
				}
				chars[i] = (char)((int)chars[i] ^ prev3);
				prev3 = (((prev3 >>> 3) | (prev3 << 5)) ^ (int)chars[i]) & 0xFF;
			}
			// Interning means repeated calls for the same slot return the very same String
			// instance.
			decodedStrings[hash] = new String(chars).intern();
		}
		return decodedStrings[hash];
	}

}
