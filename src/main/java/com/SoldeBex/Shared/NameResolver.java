/*
 * Translates class names, type descriptors, method names and field names into replacement names
 * held in an encoded table, and returns the input unchanged when no replacement is found. The
 * public methods build a lookup key from the owner's slash-separated class name, the `separator`
 * string and member or parameter names. `lookupDigest` hashes that key with the shared `digest`,
 * looks the signed hash value up in `hashedNames`, and unmasks the stored value with `xorDecode`.
 * Misses on the owner itself are retried against each supertype, whose list is cached per class.
 * Any thrown error, a null owner or a null `digest` makes the public methods return their input.
 */
package com.SoldeBex.Shared;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class NameResolver {
    private static int counter;
    /**
     * Appended to the lookup key before hashing in `xorDecode`, so the unmasking bytes depend on
     * both the key and this value.
     */
    private static String salt;
    /**
     * Character set name passed to every `getBytes` call that feeds `digest`, so keys hash the
     * same way they were hashed when the table was built.
     */
    private static String charset;
    /**
     * One digest instance shared by `lookupDigest` and `xorDecode`; each use begins with `reset()`
     * because a leftover partial update would change the hash. When null, every public method
     * returns its input untouched.
     */
    private static MessageDigest digest;
    /**
     * Maps the signed `BigInteger` form of a key's digest to the masked replacement name that
     * `xorDecode` turns back into text.
     */
    private static ConcurrentHashMap hashedNames;
    /**
     * Per-class replacement names used when a parameter type is written into a method key, in
     * place of that class's own slash-separated name.
     */
    private static ConcurrentHashMap classNameOverrides;
    private static final boolean flag = false;
    /**
     * Joins the parts of every lookup key: class name, member name and each parameter type.
     */
    private static String separator;
    /**
     * Plain key string to decoded name, or to the literal "" to record a miss so the digest is not
     * computed again for that key.
     */
    private static ConcurrentHashMap lookupCache;
    /**
     * Dotted class name to the list of slash-separated supertype names built by
     * `collectHierarchy`, so each class's hierarchy is walked once.
     */
    private static ConcurrentHashMap hierarchyCache;
    /**
     * Encoded source strings, read by `decodeEntry` at the slot given by its first argument.
     */
    private static String[] encodedStrings;
    /**
     * Decoded, interned copies of `encodedStrings`, at the same index; a null slot means that
     * entry has not been decoded yet.
     */
    private static String[] decodedStrings;

    /**
     * Fills `mappings` by decoding thirteen table strings and splitting each one into hash-key and
     * name pairs with `parseEntries`.
     */
    private static void initMappings(ConcurrentHashMap mappings) {
        // The first argument XOR 0x3134 gives the table slot: 12607 is 0x313F, so this reads slot
        // 11. Across the thirteen calls the offsets map to slots 0 through 12, each once.
        parseEntries(mappings, decodeEntry(12607, 12468));
        parseEntries(mappings, decodeEntry(12604, -22251));
        parseEntries(mappings, decodeEntry(12592, -29644));
        parseEntries(mappings, decodeEntry(12605, 29789));
        parseEntries(mappings, decodeEntry(12598, -2131));
        parseEntries(mappings, decodeEntry(12597, -4910));
        parseEntries(mappings, decodeEntry(12593, -6112));
        parseEntries(mappings, decodeEntry(12599, -27623));
        parseEntries(mappings, decodeEntry(12595, -25955));
        parseEntries(mappings, decodeEntry(12606, -5349));
        parseEntries(mappings, decodeEntry(12600, -7003));
        parseEntries(mappings, decodeEntry(12596, 30218));
        parseEntries(mappings, decodeEntry(12594, 12193));
    }

    private static void initMappingsPart2(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart3(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart4(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart5(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart6(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart7(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart8(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart9(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart10(ConcurrentHashMap mappings) {
    }

    private static void initMappingsPart11(ConcurrentHashMap mappings) {
    }

    // Each entry is: length char, name, length char, base-36 hash key.
    private static void parseEntries(ConcurrentHashMap mappings, String data) {
        // The loop is a do-while, so at least one entry is read; an empty `data` fails on the
        // first `charAt` with an index exception. A length is the numeric value of one char, so a
        // single field can be up to 65535 chars long.
        int limit = data.length();
        int cursor = 0;

        do {
            // Example: a char of value 3 followed by "foo" gives the name "foo", and the cursor
            // then moves past those three chars to the length of the key.
            char nameLen = data.charAt(cursor++);
            String name = data.substring(cursor, cursor + nameLen);
            cursor += name.length();
            char hashLen = data.charAt(cursor++);
            String hash = data.substring(cursor, cursor + hashLen);
            cursor += hash.length();
            // Parses the key in base 36, so "1z" becomes 1*36+35 = 71. A leading minus sign is
            // allowed, which lets keys match the signed values that `lookupDigest` builds from
            // digest bytes.
            BigInteger key = new BigInteger(hash, 36);
            // If two entries share a key, the later entry overwrites the earlier one.
            mappings.put(key, name);
        } while (cursor < limit);

    }

    /**
     * Rewrites a type descriptor or class name by replacing its class part and keeping the array
     * prefix, the L...; wrapper and the dot or slash style. For example, "[[Lcom.x.Y;" becomes
     * "com/x/Y", which is looked up; a result "a/b" is rebuilt as "[[La.b;".
     */
    public static String remapDescriptor(String desc) {
        if (digest == null) {
            return desc;
        } else {
            try {
                // The position after the last '[' equals the number of array dimensions, since '['
                // chars occur only as a prefix: "[[LX;" gives 2, and a string with no '[' gives 0.
                int arrayDepth = desc.lastIndexOf("[") + 1;
                String classPart = desc.substring(arrayDepth);
                // A one-char class part after a '[' is a primitive element type such as "[I",
                // which has no class name to replace. A plain one-char string with no '[' is still
                // looked up.
                if (arrayDepth > 0 && classPart.length() == 1) {
                    return desc;
                } else {
                    boolean wrapped = false;
                    // Chars 76 and 59 are 'L' and ';'. Only the form wrapped in both is unwrapped;
                    // an empty class part throws here, and the catch below returns `desc`.
                    if (classPart.charAt(0) == 76 && classPart.charAt(classPart.length() - 1) == 59) {
                        wrapped = true;
                        classPart = classPart.substring(1, classPart.length() - 1);
                    }

                    // Char 46 is '.'. The table is keyed by slash-separated names, so a dotted
                    // name is converted for the lookup and converted back afterwards.
                    boolean dotted = classPart.indexOf(46) > -1;
                    if (dotted) {
                        classPart = classPart.replace('.', '/');
                    }

                    // A class key is the name followed by one `separator`, which keeps it apart
                    // from the member keys that put `separator` between the class name and the
                    // member name.
                    String resolved = lookupDigest(classPart + separator);
                    if (resolved == null) {
                        return desc;
                    } else {
                        // Converts the result back to dots so the caller gets the same style it
                        // passed in.
                        if (dotted) {
                            resolved = resolved.replace('/', '.');
                        }

                        StringBuilder result = new StringBuilder();

                        for (int i = 0; i < arrayDepth; ++i) {
                            result.append('[');
                        }

                        if (wrapped) {
                            result.append('L');
                        }

                        result.append(resolved);
                        if (wrapped) {
                            result.append(';');
                        }

                        return result.toString();
                    }
                }
            } catch (Throwable ignored) {
                // Any failure, for example an index error on a malformed descriptor, falls back to
                // the unchanged input.
                return desc;
            }
        }
    }

    /**
     * Builds the key class + sep + name + sep + (paramType + sep) for each parameter, tries it on
     * `owner`, then on each supertype from `getHierarchy`. For `run(String)` on com.x.Y the key is
     * "com/x/Y" sep "run" sep "java/lang/String" sep, unless `classNameOverrides` holds String.
     */
    public static String resolveMethod(String methodName, Class owner, Class[] params) {
        if (digest != null && owner != null) {
            try {
                String className = owner.getName().replace('.', '/');
                StringBuilder builder = new StringBuilder();
                builder.append(separator);
                builder.append(methodName);
                builder.append(separator);
                // A null or empty parameter array gives the same key, which ends in a single
                // `separator` after the method name.
                if (params != null && params.length > 0) {
                    for (int i = 0; i < params.length; ++i) {
                        // Parameter types go through `mappedClassName`, so a type listed in
                        // `classNameOverrides` is keyed by its replacement name rather than its
                        // own.
                        builder.append(mappedClassName(params[i]));
                        builder.append(separator);
                    }
                }

                String suffix = builder.toString();
                // The same suffix is reused for the supertype search, so only the class-name
                // prefix changes between attempts.
                String resolved = lookupDigest(className + suffix);
                if (resolved != null) {
                    return resolved;
                }

                // Supertypes are tried in the order built by `collectHierarchy`, and the first one
                // with an entry wins; if none has one, the original method name is returned.
                resolved = resolveInHierarchy(owner, suffix);
                return resolved == null ? methodName : resolved;
            } catch (Throwable ignored) {
                // Errors during lookup, such as a failed `getName` or hierarchy walk, fall back to
                // the original name.
                return methodName;
            }
        } else {
            return methodName;
        }
    }

    /**
     * A field key is class + sep + field name with no trailing separator. That keeps it distinct
     * from a no-argument method of the same name, whose key ends in `separator`.
     */
    public static String resolveField(Class owner, String fieldName) {
        if (digest != null && owner != null) {
            try {
                String className = owner.getName().replace('.', '/');
                StringBuilder builder = new StringBuilder();
                builder.append(separator);
                builder.append(fieldName);
                String suffix = builder.toString();
                String resolved = lookupDigest(className + suffix);
                if (resolved != null) {
                    return resolved;
                }

                // A field inherited from a superclass or interface is found by retrying the same
                // suffix on each supertype name.
                resolved = resolveInHierarchy(owner, suffix);
                return resolved == null ? fieldName : resolved;
            } catch (Throwable ignored) {
                return fieldName;
            }
        } else {
            return fieldName;
        }
    }

    // Looks up the hashed key; misses are cached as an empty string.
    private static String lookupDigest(String target) {
        // A cached hit returns the decoded name with no hashing. A cached miss is the "" literal
        // stored below; being the same interned literal, it passes the != test and so skips the
        // hashing.
        String entry = (String) lookupCache.get(target);
        if (entry == null && entry != "") {
            digest.reset();

            try {
                // An unsupported `charset` is ignored, so the digest then covers no bytes and
                // yields the hash of empty input.
                digest.update(target.getBytes(charset));
            } catch (UnsupportedEncodingException ignored) {

            }

            byte[] hashBytes = digest.digest();
            // The byte-array constructor reads the digest as signed two's complement, so a hash
            // whose first byte has its top bit set gives a negative key. `parseEntries` can store
            // such keys through a leading minus sign.
            BigInteger hashKey = new BigInteger(hashBytes);
            entry = (String) hashedNames.get(hashKey);
            if (entry != null) {
                // The key string seeds the mask, so a stored value can be decoded only with the
                // exact key that was hashed to find it.
                entry = xorDecode(target, entry);
                lookupCache.put(target, entry);
            } else {
                // Records the miss so repeated lookups of an unknown name cost only a map read.
                lookupCache.put(target, "");
            }
        }

        // Callers see null for a miss, never the empty marker.
        return entry == "" ? null : entry;
    }

    /**
     * Unmasks `encoded` by XOR with the digest of `seed` + `salt`, one digest byte per char and
     * repeating from the start when the digest is shorter than the text.
     */
    private static String xorDecode(String seed, String encoded) {
        digest.reset();

        byte[] seedBytes = null;

        try {
            // If the charset is unsupported, `seedBytes` stays null and the `update` call below
            // throws, which the public callers catch and answer with their input.
            seedBytes = (seed + salt).getBytes(charset);
        } catch (UnsupportedEncodingException ignored) {

        }

        digest.update(seedBytes);
        byte[] hash = digest.digest();
        char[] chars = encoded.toCharArray();
        StringBuilder result = new StringBuilder(chars.length);

        for (int i = 0; i < chars.length; ++i) {
            char c = chars[i];
            byte mask;
            // Both branches give `hash[i % hash.length]`, because for any i below `hash.length -
            // 1` the remainder equals i.
            if (i < hash.length - 1) {
                mask = hash[i];
            } else {
                mask = hash[i % hash.length];
            }

            // The byte is sign-extended when cast to char, so a byte of 0xFE becomes 0xFFFE and
            // flips the high bits of the char as well as the low ones.
            result.append((char) (c ^ (char) mask));
        }

        return result.toString();
    }

    /**
     * Returns the first decoded name found for any supertype with the given suffix, or null if
     * none matches. The owner class itself is not in the list; callers try it first.
     */
    private static String resolveInHierarchy(Class owner, String suffix) {
        ArrayList hierarchy = getHierarchy(owner);
        int count = hierarchy.size();

        for (int idx = 0; idx < count; ++idx) {
            String candidate = (String) hierarchy.get(idx);
            String resolved = lookupDigest(candidate + suffix);
            if (resolved != null) {
                return resolved;
            }
        }

        return null;
    }

    /**
     * Returns the replacement from `classNameOverrides` if one is registered for this class,
     * otherwise its slash-separated name, such as "java/lang/String".
     */
    private static String mappedClassName(Class clazz) {
        return classNameOverrides.containsKey(clazz) ? (String) classNameOverrides.get(clazz) : clazz.getName().replace('.', '/');
    }

    /**
     * The cache is keyed by the dotted class name, so later calls for the same name return the
     * same list object without walking the hierarchy again.
     */
    private static ArrayList getHierarchy(Class clazz) {
        String className = clazz.getName();
        ArrayList cached = (ArrayList) hierarchyCache.get(className);
        if (cached != null) {
            return cached;
        } else {
            ArrayList result = new ArrayList();
            ConcurrentHashMap seen = new ConcurrentHashMap();
            collectHierarchy(clazz, result, seen);
            // The list is stored after it has been fully built, so a later reader never sees a
            // partly filled cache entry.
            hierarchyCache.put(className, result);
            return result;
        }
    }

    /**
     * Walks depth first: the superclass and its whole ancestry come first, then each directly
     * declared interface with its superinterfaces. For C extends B implements I, the list is B,
     * Object, B's interfaces, then I.
     */
    private static void collectHierarchy(Class clazz, ArrayList result, ConcurrentHashMap seen) {
        Class superClass;
        // `seen` holds every type already added, so a type reached by two paths appears only once,
        // at its first position. Interfaces and Object have no superclass, so this branch is
        // skipped for them.
        if ((superClass = clazz.getSuperclass()) != null && !seen.containsKey(superClass)) {
            String superPath = internalName(superClass);
            result.add(superPath);
            seen.put(superClass, superClass);
            collectHierarchy(superClass, result, seen);
        }

        // Interfaces are listed in declaration order, and each is fully expanded before the next
        // one.
        Class[] interfaces = clazz.getInterfaces();

        for (int i = 0; i < interfaces.length; ++i) {
            Class iface = interfaces[i];
            if (!seen.containsKey(iface)) {
                String ifacePath = internalName(iface);
                result.add(ifacePath);
                seen.put(iface, iface);
                collectHierarchy(iface, result, seen);
            }
        }

    }

    /**
     * Converts a binary class name to the slash form used in keys, for example "java.lang.String"
     * to "java/lang/String".
     */
    private static String internalName(Class clazz) {
        return clazz.getName().replace('.', '/');
    }

    // Decodes and caches an entry of the encoded string table.
    private static String decodeEntry(int offset, int mask) {
        // Slot arithmetic: 12468's call uses 12607 ^ 0x3134 = 11. Decoding runs only on the first
        // request for a slot; later calls return the stored string.
        int tableIndex = (offset ^ 0x3134) & 0xffff;
        if (decodedStrings[tableIndex] == null) {
            char[] stream = encodedStrings[tableIndex].toCharArray();
            // The low byte of the first char selects a seed through the fixed 256-way substitution
            // below, and value 255 falls to the default. The seed is taken before that char is
            // itself decoded.
            int probe = stream[0] & 255;
            int seed;
            switch(probe) {
                case 0:
                    seed = 82;
                    break;
                case 1:
                    seed = 247;
                    break;
                case 2:
                    seed = 23;
                    break;
                case 3:
                    seed = 155;
                    break;
                case 4:
                    seed = 252;
                    break;
                case 5:
                    seed = 31;
                    break;
                case 6:
                    seed = 103;
                    break;
                case 7:
                    seed = 5;
                    break;
                case 8:
                    seed = 37;
                    break;
                case 9:
                    seed = 206;
                    break;
                case 10:
                    seed = 60;
                    break;
                case 11:
                    seed = 241;
                    break;
                case 12:
                    seed = 250;
                    break;
                case 13:
                    seed = 92;
                    break;
                case 14:
                    seed = 122;
                    break;
                case 15:
                    seed = 166;
                    break;
                case 16:
                    seed = 181;
                    break;
                case 17:
                    seed = 231;
                    break;
                case 18:
                    seed = 232;
                    break;
                case 19:
                    seed = 176;
                    break;
                case 20:
                    seed = 33;
                    break;
                case 21:
                    seed = 104;
                    break;
                case 22:
                    seed = 39;
                    break;
                case 23:
                    seed = 79;
                    break;
                case 24:
                    seed = 236;
                    break;
                case 25:
                    seed = 81;
                    break;
                case 26:
                    seed = 196;
                    break;
                case 27:
                    seed = 90;
                    break;
                case 28:
                    seed = 233;
                    break;
                case 29:
                    seed = 69;
                    break;
                case 30:
                    seed = 46;
                    break;
                case 31:
                    seed = 152;
                    break;
                case 32:
                    seed = 24;
                    break;
                case 33:
                    seed = 226;
                    break;
                case 34:
                    seed = 126;
                    break;
                case 35:
                    seed = 55;
                    break;
                case 36:
                    seed = 151;
                    break;
                case 37:
                    seed = 84;
                    break;
                case 38:
                    seed = 63;
                    break;
                case 39:
                    seed = 216;
                    break;
                case 40:
                    seed = 38;
                    break;
                case 41:
                    seed = 124;
                    break;
                case 42:
                    seed = 141;
                    break;
                case 43:
                    seed = 107;
                    break;
                case 44:
                    seed = 156;
                    break;
                case 45:
                    seed = 110;
                    break;
                case 46:
                    seed = 66;
                    break;
                case 47:
                    seed = 175;
                    break;
                case 48:
                    seed = 34;
                    break;
                case 49:
                    seed = 114;
                    break;
                case 50:
                    seed = 185;
                    break;
                case 51:
                    seed = 44;
                    break;
                case 52:
                    seed = 160;
                    break;
                case 53:
                    seed = 117;
                    break;
                case 54:
                    seed = 146;
                    break;
                case 55:
                    seed = 83;
                    break;
                case 56:
                    seed = 13;
                    break;
                case 57:
                    seed = 150;
                    break;
                case 58:
                    seed = 87;
                    break;
                case 59:
                    seed = 229;
                    break;
                case 60:
                    seed = 64;
                    break;
                case 61:
                    seed = 89;
                    break;
                case 62:
                    seed = 109;
                    break;
                case 63:
                    seed = 242;
                    break;
                case 64:
                    seed = 94;
                    break;
                case 65:
                    seed = 186;
                    break;
                case 66:
                    seed = 165;
                    break;
                case 67:
                    seed = 43;
                    break;
                case 68:
                    seed = 70;
                    break;
                case 69:
                    seed = 11;
                    break;
                case 70:
                    seed = 22;
                    break;
                case 71:
                    seed = 125;
                    break;
                case 72:
                    seed = 163;
                    break;
                case 73:
                    seed = 7;
                    break;
                case 74:
                    seed = 29;
                    break;
                case 75:
                    seed = 26;
                    break;
                case 76:
                    seed = 25;
                    break;
                case 77:
                    seed = 53;
                    break;
                case 78:
                    seed = 99;
                    break;
                case 79:
                    seed = 16;
                    break;
                case 80:
                    seed = 194;
                    break;
                case 81:
                    seed = 56;
                    break;
                case 82:
                    seed = 220;
                    break;
                case 83:
                    seed = 62;
                    break;
                case 84:
                    seed = 95;
                    break;
                case 85:
                    seed = 238;
                    break;
                case 86:
                    seed = 222;
                    break;
                case 87:
                    seed = 50;
                    break;
                case 88:
                    seed = 200;
                    break;
                case 89:
                    seed = 140;
                    break;
                case 90:
                    seed = 184;
                    break;
                case 91:
                    seed = 88;
                    break;
                case 92:
                    seed = 159;
                    break;
                case 93:
                    seed = 80;
                    break;
                case 94:
                    seed = 189;
                    break;
                case 95:
                    seed = 164;
                    break;
                case 96:
                    seed = 20;
                    break;
                case 97:
                    seed = 123;
                    break;
                case 98:
                    seed = 251;
                    break;
                case 99:
                    seed = 240;
                    break;
                case 100:
                    seed = 190;
                    break;
                case 101:
                    seed = 42;
                    break;
                case 102:
                    seed = 48;
                    break;
                case 103:
                    seed = 235;
                    break;
                case 104:
                    seed = 2;
                    break;
                case 105:
                    seed = 249;
                    break;
                case 106:
                    seed = 102;
                    break;
                case 107:
                    seed = 59;
                    break;
                case 108:
                    seed = 9;
                    break;
                case 109:
                    seed = 93;
                    break;
                case 110:
                    seed = 208;
                    break;
                case 111:
                    seed = 17;
                    break;
                case 112:
                    seed = 234;
                    break;
                case 113:
                    seed = 177;
                    break;
                case 114:
                    seed = 219;
                    break;
                case 115:
                    seed = 144;
                    break;
                case 116:
                    seed = 142;
                    break;
                case 117:
                    seed = 78;
                    break;
                case 118:
                    seed = 32;
                    break;
                case 119:
                    seed = 218;
                    break;
                case 120:
                    seed = 174;
                    break;
                case 121:
                    seed = 91;
                    break;
                case 122:
                    seed = 224;
                    break;
                case 123:
                    seed = 168;
                    break;
                case 124:
                    seed = 192;
                    break;
                case 125:
                    seed = 201;
                    break;
                case 126:
                    seed = 18;
                    break;
                case 127:
                    seed = 193;
                    break;
                case 128:
                    seed = 162;
                    break;
                case 129:
                    seed = 136;
                    break;
                case 130:
                    seed = 100;
                    break;
                case 131:
                    seed = 158;
                    break;
                case 132:
                    seed = 35;
                    break;
                case 133:
                    seed = 36;
                    break;
                case 134:
                    seed = 145;
                    break;
                case 135:
                    seed = 130;
                    break;
                case 136:
                    seed = 121;
                    break;
                case 137:
                    seed = 119;
                    break;
                case 138:
                    seed = 127;
                    break;
                case 139:
                    seed = 134;
                    break;
                case 140:
                    seed = 207;
                    break;
                case 141:
                    seed = 246;
                    break;
                case 142:
                    seed = 8;
                    break;
                case 143:
                    seed = 51;
                    break;
                case 144:
                    seed = 211;
                    break;
                case 145:
                    seed = 54;
                    break;
                case 146:
                    seed = 199;
                    break;
                case 147:
                    seed = 203;
                    break;
                case 148:
                    seed = 112;
                    break;
                case 149:
                    seed = 111;
                    break;
                case 150:
                    seed = 210;
                    break;
                case 151:
                    seed = 3;
                    break;
                case 152:
                    seed = 74;
                    break;
                case 153:
                    seed = 27;
                    break;
                case 154:
                    seed = 248;
                    break;
                case 155:
                    seed = 128;
                    break;
                case 156:
                    seed = 108;
                    break;
                case 157:
                    seed = 118;
                    break;
                case 158:
                    seed = 85;
                    break;
                case 159:
                    seed = 101;
                    break;
                case 160:
                    seed = 10;
                    break;
                case 161:
                    seed = 106;
                    break;
                case 162:
                    seed = 169;
                    break;
                case 163:
                    seed = 14;
                    break;
                case 164:
                    seed = 173;
                    break;
                case 165:
                    seed = 135;
                    break;
                case 166:
                    seed = 153;
                    break;
                case 167:
                    seed = 191;
                    break;
                case 168:
                    seed = 98;
                    break;
                case 169:
                    seed = 255;
                    break;
                case 170:
                    seed = 183;
                    break;
                case 171:
                    seed = 195;
                    break;
                case 172:
                    seed = 76;
                    break;
                case 173:
                    seed = 115;
                    break;
                case 174:
                    seed = 244;
                    break;
                case 175:
                    seed = 171;
                    break;
                case 176:
                    seed = 86;
                    break;
                case 177:
                    seed = 187;
                    break;
                case 178:
                    seed = 228;
                    break;
                case 179:
                    seed = 205;
                    break;
                case 180:
                    seed = 167;
                    break;
                case 181:
                    seed = 45;
                    break;
                case 182:
                    seed = 227;
                    break;
                case 183:
                    seed = 73;
                    break;
                case 184:
                    seed = 6;
                    break;
                case 185:
                    seed = 225;
                    break;
                case 186:
                    seed = 221;
                    break;
                case 187:
                    seed = 154;
                    break;
                case 188:
                    seed = 15;
                    break;
                case 189:
                    seed = 77;
                    break;
                case 190:
                    seed = 161;
                    break;
                case 191:
                    seed = 139;
                    break;
                case 192:
                    seed = 116;
                    break;
                case 193:
                    seed = 138;
                    break;
                case 194:
                    seed = 217;
                    break;
                case 195:
                    seed = 1;
                    break;
                case 196:
                    seed = 19;
                    break;
                case 197:
                    seed = 67;
                    break;
                case 198:
                    seed = 147;
                    break;
                case 199:
                    seed = 133;
                    break;
                case 200:
                    seed = 178;
                    break;
                case 201:
                    seed = 230;
                    break;
                case 202:
                    seed = 4;
                    break;
                case 203:
                    seed = 75;
                    break;
                case 204:
                    seed = 149;
                    break;
                case 205:
                    seed = 157;
                    break;
                case 206:
                    seed = 30;
                    break;
                case 207:
                    seed = 97;
                    break;
                case 208:
                    seed = 243;
                    break;
                case 209:
                    seed = 21;
                    break;
                case 210:
                    seed = 209;
                    break;
                case 211:
                    seed = 96;
                    break;
                case 212:
                    seed = 40;
                    break;
                case 213:
                    seed = 148;
                    break;
                case 214:
                    seed = 137;
                    break;
                case 215:
                    seed = 120;
                    break;
                case 216:
                    seed = 237;
                    break;
                case 217:
                    seed = 202;
                    break;
                case 218:
                    seed = 47;
                    break;
                case 219:
                    seed = 132;
                    break;
                case 220:
                    seed = 28;
                    break;
                case 221:
                    seed = 180;
                    break;
                case 222:
                    seed = 179;
                    break;
                case 223:
                    seed = 253;
                    break;
                case 224:
                    seed = 214;
                    break;
                case 225:
                    seed = 239;
                    break;
                case 226:
                    seed = 213;
                    break;
                case 227:
                    seed = 58;
                    break;
                case 228:
                    seed = 212;
                    break;
                case 229:
                    seed = 68;
                    break;
                case 230:
                    seed = 65;
                    break;
                case 231:
                    seed = 182;
                    break;
                case 232:
                    seed = 0;
                    break;
                case 233:
                    seed = 223;
                    break;
                case 234:
                    seed = 72;
                    break;
                case 235:
                    seed = 204;
                    break;
                case 236:
                    seed = 143;
                    break;
                case 237:
                    seed = 245;
                    break;
                case 238:
                    seed = 170;
                    break;
                case 239:
                    seed = 113;
                    break;
                case 240:
                    seed = 41;
                    break;
                case 241:
                    seed = 105;
                    break;
                case 242:
                    seed = 71;
                    break;
                case 243:
                    seed = 215;
                    break;
                case 244:
                    seed = 172;
                    break;
                case 245:
                    seed = 131;
                    break;
                case 246:
                    seed = 197;
                    break;
                case 247:
                    seed = 49;
                    break;
                case 248:
                    seed = 12;
                    break;
                case 249:
                    seed = 188;
                    break;
                case 250:
                    seed = 129;
                    break;
                case 251:
                    seed = 52;
                    break;
                case 252:
                    seed = 61;
                    break;
                case 253:
                    seed = 198;
                    break;
                case 254:
                    seed = 57;
                    break;
                default:
                    seed = 254;
            }

            // The key for even positions is the mask's low byte minus the seed, wrapped into
            // 0..255. For mask 12468 (0x30B4) the low byte is 180, so a seed of 200 gives
            // 180-200+256 = 236.
            int evenKey = (mask & 255) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            // The key for odd positions is bits 8 to 15 of the mask minus the seed, wrapped. A
            // negative mask is cut to 16 bits first: -22251 becomes 0xA915, whose high byte is
            // 169.
            int oddKey = ((mask & '\uffff') >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions use separate running keys. After each char, its key becomes
            // the 8-bit value rotated right by three, XOR the newly decoded char, masked to 8
            // bits. Each output therefore depends on every earlier decoded char in the same
            // parity.
            for (int i = 0; i < stream.length; ++i) {
                int slot = i % 2;
                int index = i;
                char c = stream[index];
                if (slot == 0) {
                    stream[index] = (char) (c ^ evenKey);
                    // `stream[i]` has already been overwritten, so the key update uses the decoded
                    // char rather than the encoded one.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ stream[i]) & 255;
                } else {
                    stream[index] = (char) (c ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ stream[i]) & 255;
                }
            }

            // Interning makes repeated results share one instance, and the slot filled here makes
            // every later call for this index skip the decoding.
            decodedStrings[tableIndex] = (new String(stream)).intern();
        }

        return decodedStrings[tableIndex];
    }

}
