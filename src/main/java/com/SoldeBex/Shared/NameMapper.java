/*
 * Translates class descriptors, method names and field names into other names by hashing a lookup
 * key and finding that hash in a table of salted, XOR-masked names. mapDescriptor, mapMethodName
 * and mapFieldName each build a key from a class's internal name, the delimiter and the member
 * details, then pass it to lookupByHash. lookupByHash hashes the key with the shared digest, finds
 * the masked name in digestToName, unmasks it with xorWithSalt and caches the result, misses
 * included. When the exact owner has no entry, findInHierarchy retries the same signature on each
 * supertype listed by getHierarchy. registerMappings fills a table from packed strings produced by
 * decodeString, and every public method returns its input unchanged when digest is null or
 * anything throws.
 */
package com.SoldeBex.Shared;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class NameMapper
{
	private static int entryCount;
	/**
	 * Appended to a lookup key before hashing, so the XOR mask for a name differs from the hash
	 * used to find it.
	 */
	private static String salt;
	/**
	 * Encoding used to turn keys into bytes for both hashing steps.
	 */
	private static String charset;
	/**
	 * Shared by every lookup and reset before each use; while it is null all three public mappers
	 * return their input unchanged.
	 */
	private static MessageDigest digest;
	/**
	 * Keys are the signed BigInteger form of a key's hash; values are still XOR-masked.
	 */
	private static ConcurrentHashMap digestToName;
	/**
	 * Per-class override for the name written into method keys for a parameter type.
	 */
	private static ConcurrentHashMap classRenames;
	private static final boolean debugEnabled = false;
	/**
	 * Separator between owner, member name and parameter names, and the suffix after a class name
	 * in descriptor keys.
	 */
	private static String delimiter;
	/**
	 * Maps a full lookup key to its unmasked name, or to "" once that key is known to have no
	 * mapping.
	 */
	private static ConcurrentHashMap nameCache;
	/**
	 * Maps Class.getName() to that class's ordered supertype list.
	 */
	private static ConcurrentHashMap hierarchyCache;
	/**
	 * Indexed together with decodedStrings; an entry is decoded only on first request and then
	 * reused.
	 */
	private static String[] encodedStrings;
	private static String[] decodedStrings;

	/**
	 * Adds the entries of thirteen packed strings to map; a later key that repeats an earlier one
	 * overwrites its name.
	 */
	private static void registerMappings(ConcurrentHashMap map)
	{
		putPackedEntries(map, decodeString(-21870, 30103));
		putPackedEntries(map, decodeString(-21864, -13869));
		putPackedEntries(map, decodeString(-21868, 22291));
		putPackedEntries(map, decodeString(-21865, -23058));
		putPackedEntries(map, decodeString(-21871, -23966));
		putPackedEntries(map, decodeString(-21872, -19428));
		putPackedEntries(map, decodeString(-21862, 28621));
		putPackedEntries(map, decodeString(-21863, 7956));
		putPackedEntries(map, decodeString(-21866, -23979));
		putPackedEntries(map, decodeString(-21857, -12188));
		putPackedEntries(map, decodeString(-21869, 22689));
		putPackedEntries(map, decodeString(-21861, 16126));
		putPackedEntries(map, decodeString(-21867, -8722));
	}
	
	private static void emptyHookB(ConcurrentHashMap map) {}
	private static void emptyHookC(ConcurrentHashMap map) {}
	private static void emptyHookD(ConcurrentHashMap map) {}
	private static void emptyHookE(ConcurrentHashMap map) {}
	private static void emptyHookF(ConcurrentHashMap map) {}
	private static void emptyHookG(ConcurrentHashMap map) {}
	private static void emptyHookH(ConcurrentHashMap map) {}
	private static void emptyHookI(ConcurrentHashMap map) {}
	private static void emptyHookJ(ConcurrentHashMap map) {}
	private static void emptyHookK(ConcurrentHashMap map) {}
	
	// Each entry is a length-prefixed name followed by a length-prefixed base-36 key.
	private static void putPackedEntries(ConcurrentHashMap map, String packed)
	{
		// The do-while reads one entry before testing, so packed must hold at least one entry or
		// charAt throws.
		int length = packed.length();
		int pos = 0;
		do
		{
			// Each length is one char, so a name or key may be up to 65535 chars long.
			char nameLength = packed.charAt(pos++);
			String name = packed.substring(pos, pos + nameLength);
			int keyPos = pos + name.length();
			char keyLength = packed.charAt(keyPos++);
			String key = packed.substring(keyPos, keyPos + keyLength);
			pos = keyPos + key.length();
			// Example: char 3, "abc", char 2, "1z" gives key 1*36+35 = 71 mapped to "abc", and pos
			// lands just past "1z".
			map.put(new BigInteger(key, 36), name);
		} while (pos < length);
	}

	public static String mapDescriptor(String descriptor)
	{
		if (digest == null)
			return descriptor;
		
		try
		{
			// dims is the count of array brackets; for "[[Ljava/lang/String;" lastIndexOf gives 1,
			// so dims is 2 and name is "Ljava/lang/String;".
			int dims = descriptor.lastIndexOf("[") + 1;
			String name = descriptor.substring(dims);
			// A primitive array such as "[I" has nothing to map and comes back as is.
			if (dims > 0 && name.length() == 1)
				return descriptor;
			
			boolean isObject = false;
			// Names without the L...; wrapper, such as "java.lang.String", are accepted too and
			// simply rebuilt without one.
			if (name.charAt(0) == 'L' && name.charAt(name.length() - 1) == ';')
			{
				isObject = true;
				name = name.substring(1, name.length() - 1);
			}
			// 46 is '.', so dotted names are looked up in slash form and the result is turned back
			// into dots below.
			boolean hasDot = name.indexOf(46) > -1;
			if (hasDot)
			{
				name = name.replace('.', '/');
			}
			// Class keys are the internal name followed by one delimiter, e.g. "com/x/A" plus
			// delimiter.
			String mapped = lookupByHash(new StringBuilder().append(name).append(delimiter).toString());
			if (mapped == null)
				return descriptor;
			
			if (hasDot)
			{
				mapped = mapped.replace('/', '.');
			}
			// Rebuilds the same number of brackets and the same L...; wrapper around the mapped
			// name.
			StringBuilder builder = new StringBuilder();
			for (int d = 0; d < dims; ++d)
			{
				builder.append('[');
			}
			if (isObject)
			{
				builder.append('L');
			}
			builder.append(mapped);
			if (isObject)
			{
				builder.append(';');
			}
			return builder.toString();
		} catch (Throwable e)
		{
			return descriptor;
		}
	}

	/**
	 * Looks up owner internal name + delimiter + name + delimiter + each parameter name followed
	 * by a delimiter; for owner com.x.A, name run and params {int.class} the key is "com/x/A" D
	 * "run" D "int" D.
	 */
	public static String mapMethodName(String name, Class owner, Class[] params)
	{
		if (digest == null || owner == null)
			return name;
		
		try
		{
			String ownerName = owner.getName().replace('.', '/');
			StringBuilder builder = new StringBuilder();
			builder.append(delimiter);
			builder.append(name);
			builder.append(delimiter);
			// With null or empty params the key ends with the delimiter after the name, the same
			// key a no-argument method produces.
			if (params != null && params.length > 0)
			{
				for (int i = 0; i < params.length; ++i)
				{
					builder.append(resolveClassName(params[i]));
					builder.append(delimiter);
				}
			}
			String signature = builder.toString();
			String found = lookupByHash(new StringBuilder().append(ownerName).append(signature).toString());
			
			if (found != null)
				return found;
			
			// Only the owner part of the key changes; the first supertype with a mapping wins.
			String fallback = findInHierarchy(owner, signature);
			if (fallback == null)
			{
				return name;
			} else
			{
				return fallback;
			}
		} catch (Throwable e)
		{
			return name;
		}
	}

	/**
	 * Field keys end with the name itself, while method keys end with a delimiter after the name
	 * and each parameter.
	 */
	public static String mapFieldName(Class owner, String name)
	{
		if (digest == null || owner == null)
			return name;
		try
		{
			String ownerName = owner.getName().replace('.', '/');
			StringBuilder builder = new StringBuilder();
			builder.append(delimiter);
			builder.append(name);
			String signature = builder.toString();
			String found = lookupByHash(new StringBuilder().append(ownerName).append(signature).toString());
			
			if (found != null)
				return found;
			
			String fallback = findInHierarchy(owner, signature);
			if (fallback == null)
				return name;
			
			return fallback;
		} catch (Throwable e)
		{
			return name;
		}
	}

	// An empty string in the cache marks a key already known to have no mapping.
	private static String lookupByHash(String key)
	{
		String mapped = (String)nameCache.get(key);
		// Since mapped is null, the second test always holds, so the branch runs exactly when the
		// cache has no entry for key.
		if (mapped == null && mapped != "")
		{
			digest.reset();
			try
			{
				// If the charset is unsupported the exception is swallowed and the digest is taken
				// over no bytes.
				digest.update(key.getBytes(charset));
			} catch (UnsupportedEncodingException e)
			{
			}
			byte[] hashBytes = digest.digest();
			// The signed BigInteger matches the form of the base-36 keys stored by
			// putPackedEntries.
			BigInteger hash = new BigInteger(hashBytes);
			mapped = (String)digestToName.get(hash);
			
			if (mapped != null)
			{
				// The lookup key itself is the prefix for the mask, so a masked name can only be
				// unmasked by the key that found it.
				mapped = xorWithSalt(key, mapped);
				nameCache.put(key, mapped);
			} else
			{
				nameCache.put(key, "");
			}
		}
		
		return mapped == "" ? null : mapped;
	}

	/**
	 * Masks or unmasks value with a hash of prefix + salt; XOR undoes itself, so the same call
	 * works both ways.
	 */
	private static String xorWithSalt(String prefix, String value)
	{
		digest.reset();
		byte[] saltedBytes = null;
		
		try
		{
			saltedBytes = new StringBuilder().append(prefix).append(salt).toString().getBytes(charset);
		} catch (UnsupportedEncodingException e)
		{
		}
		digest.update(saltedBytes);
		byte[] hash = digest.digest();
		char[] chars = value.toCharArray();
		StringBuilder builder = new StringBuilder(chars.length);
		
		for (int i = 0; i < chars.length; ++i)
		{
			char ch = chars[i];
			byte keyByte;
			// Both branches pick the same byte as hash[i % hash.length]; with a 16-byte hash, char
			// 17 reuses byte 1.
			if (i < hash.length - 1)
			{
				keyByte = hash[i];
			} else
			{
				keyByte = hash[i % hash.length];
			}
			// Casting a negative byte to char sign-extends it, so byte -1 becomes 0xFFFF and flips
			// the high bits of the char as well; byte 0x05 turns 'a' (0x61) into 'd' (0x64).
			builder.append((char)(ch ^ (char)keyByte));
		}
		return builder.toString();
	}

	/**
	 * Tries signature against each supertype in getHierarchy order and returns null when none has
	 * a mapping; the owner itself is never in the list.
	 */
	private static String findInHierarchy(Class owner, String signature)
	{
		ArrayList<String> supers = getHierarchy(owner);
		int size = supers.size();
		for (int i = 0; i < size; ++i)
		{
			String superName = supers.get(i);
			String mapped = lookupByHash(new StringBuilder().append(superName).append(signature).toString());
			if (mapped != null)
				return mapped;
		}
		return null;
	}

	/**
	 * Array classes keep their descriptor form, e.g. "[Ljava.lang.String;" becomes
	 * "[Ljava/lang/String;".
	 */
	private static String resolveClassName(Class clazz)
	{
		if (classRenames.containsKey(clazz))
		{
			return (String)classRenames.get(clazz);
		}
		return clazz.getName().replace('.', '/');
	}

	/**
	 * Builds the list once per class name and returns the cached list afterwards.
	 */
	private static ArrayList getHierarchy(Class clazz)
	{
		String name = clazz.getName();
		ArrayList<String> list = (ArrayList)hierarchyCache.get(name);
		if (list != null)
			return list;
		
		list = new ArrayList<String>();
		collectHierarchy(clazz, list, new ConcurrentHashMap());
		hierarchyCache.put(name, list);
		return list;
	}

	/**
	 * Walks depth first, following the whole superclass chain before this class's interfaces; seen
	 * stops a type reached by several paths from being listed twice.
	 */
	private static void collectHierarchy(Class clazz, ArrayList list, ConcurrentHashMap seen)
	{
		Class superclass = clazz.getSuperclass();
		if (superclass != null && !seen.containsKey(superclass))
		{
			list.add(toInternalName(superclass));
			seen.put(superclass, superclass);
			collectHierarchy(superclass, list, seen);
		}
		// For an interface getSuperclass is null, so only its superinterfaces are followed.
		Class[] interfaces = clazz.getInterfaces();
		for (int i = 0; i < interfaces.length; ++i)
		{
			Class iface = interfaces[i];
			if (!seen.containsKey(iface))
			{
				list.add(toInternalName(iface));
				seen.put(iface, iface);
				collectHierarchy(iface, list, seen);
			}
		}
	}

	private static String toInternalName(Class clazz)
	{
		return clazz.getName().replace('.', '/');
	}
	
	// Decodes and caches an entry of the encoded string table.
	private static String decodeString(int indexKey, int seed)
	{
		// Only the low 16 bits of the XOR survive, so the index is always between 0 and 65535.
		int index = (indexKey ^ 0xFFFFAA93) & 0xFFFF;
		if (decodedStrings[index] == null)
		{
			char[] cs = encodedStrings[index].toCharArray();
			int keyBase;
			// The low byte of the first encoded char picks keyBase from this table; any value 255
			// and up falls to the default.
			switch (cs[0] & 0xFF)
			{
				case 0: keyBase = 123; break;
				case 1: keyBase = 115; break;
				case 2: keyBase = 152; break;
				case 3: keyBase = 226; break;
				case 4: keyBase = 138; break;
				case 5: keyBase = 122; break;
				case 6: keyBase = 71; break;
				case 7: keyBase = 58; break;
				case 8: keyBase = 16; break;
				case 9: keyBase = 104; break;
				case 10: keyBase = 150; break;
				case 11: keyBase = 146; break;
				case 12: keyBase = 221; break;
				case 13: keyBase = 4; break;
				case 14: keyBase = 47; break;
				case 15: keyBase = 178; break;
				case 16: keyBase = 76; break;
				case 17: keyBase = 140; break;
				case 18: keyBase = 232; break;
				case 19: keyBase = 98; break;
				case 20: keyBase = 10; break;
				case 21: keyBase = 17; break;
				case 22: keyBase = 208; break;
				case 23: keyBase = 160; break;
				case 24: keyBase = 233; break;
				case 25: keyBase = 100; break;
				case 26: keyBase = 238; break;
				case 27: keyBase = 27; break;
				case 28: keyBase = 136; break;
				case 29: keyBase = 225; break;
				case 30: keyBase = 109; break;
				case 31: keyBase = 228; break;
				case 32: keyBase = 6; break;
				case 33: keyBase = 9; break;
				case 34: keyBase = 33; break;
				case 35: keyBase = 148; break;
				case 36: keyBase = 103; break;
				case 37: keyBase = 170; break;
				case 38: keyBase = 227; break;
				case 39: keyBase = 111; break;
				case 40: keyBase = 133; break;
				case 41: keyBase = 40; break;
				case 42: keyBase = 166; break;
				case 43: keyBase = 61; break;
				case 44: keyBase = 94; break;
				case 45: keyBase = 39; break;
				case 46: keyBase = 161; break;
				case 47: keyBase = 91; break;
				case 48: keyBase = 132; break;
				case 49: keyBase = 195; break;
				case 50: keyBase = 210; break;
				case 51: keyBase = 32; break;
				case 52: keyBase = 19; break;
				case 53: keyBase = 22; break;
				case 54: keyBase = 244; break;
				case 55: keyBase = 96; break;
				case 56: keyBase = 252; break;
				case 57: keyBase = 26; break;
				case 58: keyBase = 73; break;
				case 59: keyBase = 52; break;
				case 60: keyBase = 57; break;
				case 61: keyBase = 218; break;
				case 62: keyBase = 163; break;
				case 63: keyBase = 99; break;
				case 64: keyBase = 219; break;
				case 65: keyBase = 125; break;
				case 66: keyBase = 149; break;
				case 67: keyBase = 236; break;
				case 68: keyBase = 180; break;
				case 69: keyBase = 190; break;
				case 70: keyBase = 95; break;
				case 71: keyBase = 141; break;
				case 72: keyBase = 29; break;
				case 73: keyBase = 202; break;
				case 74: keyBase = 117; break;
				case 75: keyBase = 172; break;
				case 76: keyBase = 108; break;
				case 77: keyBase = 1; break;
				case 78: keyBase = 127; break;
				case 79: keyBase = 89; break;
				case 80: keyBase = 153; break;
				case 81: keyBase = 84; break;
				case 82: keyBase = 28; break;
				case 83: keyBase = 242; break;
				case 84: keyBase = 241; break;
				case 85: keyBase = 72; break;
				case 86: keyBase = 44; break;
				case 87: keyBase = 85; break;
				case 88: keyBase = 116; break;
				case 89: keyBase = 168; break;
				case 90: keyBase = 24; break;
				case 91: keyBase = 193; break;
				case 92: keyBase = 107; break;
				case 93: keyBase = 209; break;
				case 94: keyBase = 131; break;
				case 95: keyBase = 237; break;
				case 96: keyBase = 167; break;
				case 97: keyBase = 204; break;
				case 98: keyBase = 205; break;
				case 99: keyBase = 92; break;
				case 100: keyBase = 50; break;
				case 101: keyBase = 154; break;
				case 102: keyBase = 90; break;
				case 103: keyBase = 182; break;
				case 104: keyBase = 87; break;
				case 105: keyBase = 223; break;
				case 106: keyBase = 243; break;
				case 107: keyBase = 69; break;
				case 108: keyBase = 137; break;
				case 109: keyBase = 63; break;
				case 110: keyBase = 143; break;
				case 111: keyBase = 134; break;
				case 112: keyBase = 251; break;
				case 113: keyBase = 102; break;
				case 114: keyBase = 35; break;
				case 115: keyBase = 245; break;
				case 116: keyBase = 247; break;
				case 117: keyBase = 110; break;
				case 118: keyBase = 8; break;
				case 119: keyBase = 112; break;
				case 120: keyBase = 246; break;
				case 121: keyBase = 220; break;
				case 122: keyBase = 41; break;
				case 123: keyBase = 253; break;
				case 124: keyBase = 78; break;
				case 125: keyBase = 169; break;
				case 126: keyBase = 213; break;
				case 127: keyBase = 13; break;
				case 128: keyBase = 130; break;
				case 129: keyBase = 179; break;
				case 130: keyBase = 23; break;
				case 131: keyBase = 101; break;
				case 132: keyBase = 147; break;
				case 133: keyBase = 214; break;
				case 134: keyBase = 56; break;
				case 135: keyBase = 25; break;
				case 136: keyBase = 97; break;
				case 137: keyBase = 67; break;
				case 138: keyBase = 156; break;
				case 139: keyBase = 7; break;
				case 140: keyBase = 65; break;
				case 141: keyBase = 184; break;
				case 142: keyBase = 250; break;
				case 143: keyBase = 114; break;
				case 144: keyBase = 216; break;
				case 145: keyBase = 191; break;
				case 146: keyBase = 185; break;
				case 147: keyBase = 21; break;
				case 148: keyBase = 224; break;
				case 149: keyBase = 183; break;
				case 150: keyBase = 174; break;
				case 151: keyBase = 80; break;
				case 152: keyBase = 231; break;
				case 153: keyBase = 60; break;
				case 154: keyBase = 79; break;
				case 155: keyBase = 70; break;
				case 156: keyBase = 234; break;
				case 157: keyBase = 48; break;
				case 158: keyBase = 36; break;
				case 159: keyBase = 113; break;
				case 160: keyBase = 18; break;
				case 161: keyBase = 201; break;
				case 162: keyBase = 248; break;
				case 163: keyBase = 42; break;
				case 164: keyBase = 82; break;
				case 165: keyBase = 105; break;
				case 166: keyBase = 77; break;
				case 167: keyBase = 59; break;
				case 168: keyBase = 240; break;
				case 169: keyBase = 159; break;
				case 170: keyBase = 74; break;
				case 171: keyBase = 189; break;
				case 172: keyBase = 194; break;
				case 173: keyBase = 217; break;
				case 174: keyBase = 120; break;
				case 175: keyBase = 173; break;
				case 176: keyBase = 124; break;
				case 177: keyBase = 255; break;
				case 178: keyBase = 212; break;
				case 179: keyBase = 192; break;
				case 180: keyBase = 55; break;
				case 181: keyBase = 139; break;
				case 182: keyBase = 175; break;
				case 183: keyBase = 199; break;
				case 184: keyBase = 46; break;
				case 185: keyBase = 45; break;
				case 186: keyBase = 239; break;
				case 187: keyBase = 51; break;
				case 188: keyBase = 230; break;
				case 189: keyBase = 88; break;
				case 190: keyBase = 75; break;
				case 191: keyBase = 37; break;
				case 192: keyBase = 235; break;
				case 193: keyBase = 215; break;
				case 194: keyBase = 145; break;
				case 195: keyBase = 49; break;
				case 196: keyBase = 158; break;
				case 197: keyBase = 5; break;
				case 198: keyBase = 93; break;
				case 199: keyBase = 211; break;
				case 200: keyBase = 128; break;
				case 201: keyBase = 81; break;
				case 202: keyBase = 200; break;
				case 203: keyBase = 197; break;
				case 204: keyBase = 177; break;
				case 205: keyBase = 249; break;
				case 206: keyBase = 135; break;
				case 207: keyBase = 176; break;
				case 208: keyBase = 126; break;
				case 209: keyBase = 181; break;
				case 210: keyBase = 165; break;
				case 211: keyBase = 2; break;
				case 212: keyBase = 30; break;
				case 213: keyBase = 203; break;
				case 214: keyBase = 198; break;
				case 215: keyBase = 0; break;
				case 216: keyBase = 62; break;
				case 217: keyBase = 187; break;
				case 218: keyBase = 118; break;
				case 219: keyBase = 144; break;
				case 220: keyBase = 142; break;
				case 221: keyBase = 164; break;
				case 222: keyBase = 83; break;
				case 223: keyBase = 66; break;
				case 224: keyBase = 121; break;
				case 225: keyBase = 162; break;
				case 226: keyBase = 34; break;
				case 227: keyBase = 196; break;
				case 228: keyBase = 14; break;
				case 229: keyBase = 54; break;
				case 230: keyBase = 31; break;
				case 231: keyBase = 188; break;
				case 232: keyBase = 12; break;
				case 233: keyBase = 3; break;
				case 234: keyBase = 106; break;
				case 235: keyBase = 15; break;
				case 236: keyBase = 11; break;
				case 237: keyBase = 151; break;
				case 238: keyBase = 119; break;
				case 239: keyBase = 43; break;
				case 240: keyBase = 64; break;
				case 241: keyBase = 155; break;
				case 242: keyBase = 53; break;
				case 243: keyBase = 254; break;
				case 244: keyBase = 129; break;
				case 245: keyBase = 20; break;
				case 246: keyBase = 157; break;
				case 247: keyBase = 68; break;
				case 248: keyBase = 222; break;
				case 249: keyBase = 186; break;
				case 250: keyBase = 207; break;
				case 251: keyBase = 171; break;
				case 252: keyBase = 229; break;
				case 253: keyBase = 38; break;
				case 254: keyBase = 206; break;
				default: keyBase = 86; break;
			}
			// Running key for even positions: the seed's low byte minus keyBase, wrapped into
			// 0..255; a low byte of 10 with keyBase 20 gives -10 + 256 = 246.
			int low = (seed & 0xFF) - keyBase;
			if (low < 0) low += 256;
			// Running key for odd positions, taken the same way from the seed's second byte.
			int high = ((seed & 0xFFFF) >>> 8) - keyBase;
			if (high < 0) high += 256;
			// The first char is decoded too, so the char that chose keyBase is not kept as is.
			for (int idx = 0; idx < cs.length; ++idx)
			{
				int parity = idx % 2;
				int idx2 = idx;
				char ch = cs[idx2];
				if (parity == 0)
				{
					cs[idx2] = (char)(ch ^ low);
					// Rotates the 8-bit key right by 3 and mixes in the char just decoded, so each
					// char depends on every earlier char at the same parity; a key of 1 rotates to
					// 32.
					low = ((low >>> 3 | low << 5) ^ cs[idx]) & 0xFF;
				} else
				{
					cs[idx2] = (char)(ch ^ high);
					high = ((high >>> 3 | high << 5) ^ cs[idx]) & 0xFF;
				}
			}
			// Interning lets equal decoded strings share one instance.
			decodedStrings[index] = new String(cs).intern();
		}
		return decodedStrings[index];
	}

}
