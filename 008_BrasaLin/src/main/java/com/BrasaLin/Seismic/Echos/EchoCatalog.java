/*
 * Holds a fixed catalog of four-string records and answers key lookups over it, with all state
 * static and shared by every caller in the JVM. When the class loads, a static initializer
 * rebuilds a 541-slot string table, binds 24 public constants to single slots of it and creates an
 * empty entry list. getEntries fills that list from table slots the first time it finds it empty,
 * and lookup scans the filled list in insertion order. getDefaultKeys builds a fresh list of 13
 * table strings each time. Both lookup and getDefaultKeys call Reporter.label(), and lookup's
 * result depends on whether that call returns null.
 */
package com.BrasaLin.Seismic.Echos;

import com.BrasaLin.Refraction.RefractionProject;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no instance state and every member is static, so the class works as a process-wide registry
 * that is set up once, when the class is first initialised.
 */
public class EchoCatalog {
    /**
     * stringA through stringX are blank finals assigned exactly once in the static block, each to
     * one slot of decodedStrings. Several of them use the same slot as the first argument of an
     * addEntry call in getEntries, so the constant and that argument are the same String object.
     */
    public static final String stringA;
    public static final String stringB;
    public static final String stringC;
    public static final String stringD;
    public static final String stringE;
    public static final String stringF;
    public static final String stringG;
    public static final String stringH;
    public static final String stringI;
    public static final String stringJ;
    public static final String stringK;
    public static final String stringL;
    public static final String stringM;
    public static final String stringN;
    public static final String stringO;
    public static final String stringP;
    public static final String stringQ;
    public static final String stringR;
    public static final String stringS;
    public static final String stringT;
    public static final String stringU;
    public static final String stringV;
    public static final String stringW;
    public static final String stringX;

    /**
     * Created empty at the end of the static block and filled lazily by getEntries. It is
     * package-private and not final, so other code in the package can append to it or replace it,
     * and lookup sees any such change.
     */
    static List<EchoEntry> entries;

    /**
     * Wraps the four strings in an EchoEntry and appends it, so the list keeps call order. Nothing
     * checks for duplicates, so when two entries share a key, lookup returns the one added first.
     */
    static void addEntry(String process, String keyword, String children, String input) {
        EchoEntry newEntry = new EchoEntry(process, keyword, children, input);
        entries.add(newEntry);}

    /**
     * Returns the value of the first entry whose key equals searchKey, or an empty string when
     * nothing matches or the list has no entries. Reporter.label() is read once before the loop,
     * and its result decides whether any comparison happens at all.
     */
    public static String lookup(String searchKey) {
        String choleric = Reporter.label();
        // Goes through getEntries rather than the field so the catalog is filled before the first
        // scan; this local name hides the static field of the same name.
        List<EchoEntry> entries = getEntries();
        for (int index = 0; index < entries.size(); index++) {
            EchoEntry entry = entries.get(index);
            String key = entry.key;
            // With a non-null label, the first pass returns that entry's key without comparing it,
            // whatever searchKey is. With a filled catalog, that is the key of the entry built
            // from slots 212, 337, 477 and 525, the first one added in getEntries.
            if (choleric != null) {
                return key;}

            // equals is called on the stored key, so a null searchKey never matches and the scan
            // runs to the end.
            if (key.equals(searchKey)) {
                return entry.value;}

            if (choleric != null) {
                break;}
        }
        // Reached when no key matched or the list is empty. The caller gets an empty string, not
        // null, so it cannot tell a missing key from a key whose value is empty.
        return "";}

    /**
     * Builds a new list from 13 fixed table slots on each call, so a caller may change the
     * returned list without affecting later calls or the catalog.
     */
    public static List<String> getDefaultKeys() {
        List<String> entries = new ArrayList<String>();
        // The order of these adds is the order of the returned list.
        entries.add(decodedStrings[366]);
        String value = Reporter.label();

        entries.add(decodedStrings[281]);
        entries.add(decodedStrings[532]);
        entries.add(decodedStrings[220]);
        entries.add(decodedStrings[517]);
        entries.add(decodedStrings[107]);
        entries.add(decodedStrings[390]);
        entries.add(decodedStrings[233]);
        entries.add(decodedStrings[57]);
        entries.add(decodedStrings[521]);
        entries.add(decodedStrings[444]);
        entries.add(decodedStrings[58]);
        entries.add(decodedStrings[208]);
        // Only a side effect: when RefractionProject.current() returns null, Reporter.report is
        // called before returning, and the same list is returned either way.
        if (RefractionProject.current() == null) {
            Reporter.report("");

        }
        return entries;}

    /**
     * Filled once by the static block. Entries, constants and default keys all refer to it by
     * index, so those indices must stay below 541 and the slot order must not change.
     */
    private static final String decodedStrings[];

    // Decodes the string table; it is stored in two parts with their own key and first block length.
    static {
        // Sized at 541 slots. The two parts together must produce no more blocks than that, or the
        // store into temp throws ArrayIndexOutOfBoundsException during class initialisation, and
        // the class then cannot be used.
        String temp[] = new String[541];
        int tempc = 0;
        String s = "";
        int len = s.length();
        // Length of the first block of the first part only; every later block length is read from
        // the string itself, from the char just before that block.
        char blockLength = 8;
        // Starts at -1 because the loop increments i before reading, so the first block begins at
        // index 0; on later passes the same increment steps over the length char.
        int i = -1;
        // Per-part key, combined with a per-position mask for each char; the second part sets its
        // own value further down.
        int k1 = 94;
        // Tells the two passes apart; the loop can end normally only after the second part is used
        // up.
        boolean secondPart = false;
        // No counter bounds this loop: it ends through the break once both parts are exhausted, or
        // through an exception from substring if a length char points past the end of s.
        while (true) {
            i++;
            // Trace: the first block covers indices 0 to 7 and i then becomes 8. If the char at
            // index 8 holds length L, the next pass increments i to 9 and reads indices 9 to 8 +
            // L.
            String block = s.substring(i, i + blockLength);
            char[] b = block.toCharArray();
            int blen = b.length;
            for (int m = 0; m < blen; m++) {
                int mask;
                // The mask repeats every 7 positions within the block, not within the whole
                // string. For example, position 9 gives 9 % 7 = 2 and mask 112, and each new block
                // starts again at position 0 with mask 23.
                switch (m % 7) {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 46;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 41;
                        break;
                    case 4:
                        mask = 94;
                        break;
                    case 5:
                        mask = 6;
                        break;
                    default:
                        mask = 109;
                        break;
                }
                // Each char is XORed with k1 ^ mask. Applying the same XOR twice restores the
                // input, so this routine with the same keys is also how the stored form is
                // produced.
                b[m] = (char) (b[m] ^ (k1 ^ mask));
            }
            // intern() makes equal decoded strings share one instance with any equal literal or
            // interned string elsewhere, so comparing them by identity also holds.
            String k2 = new String(b).intern();

            // tempc is never reset, so the second part's strings are stored after the first part's
            // and table indices run continuously across both parts.
            temp[tempc++] = k2;
            // Moves i to the char after the block. If that char exists, it is the next block's
            // length; it is read as a char, so a block can be up to 65535 chars long.
            if ((i += blockLength) < len) {
                blockLength = s.charAt(i);
                continue;
            }
            // Reached when the current part is used up. After the second part the loop ends;
            // otherwise the state below is reset for the second part.
            if (secondPart) {
                break;
            }
            // The second part restarts at i = -1 with a first block length of 7 and key 41, while
            // tempc keeps counting from where the first part stopped.
            secondPart = true;
            s = "";
            len = s.length();
            blockLength = 7;
            i = -1;
            k1 = 41;
        }
        // The table is assigned only after both parts are decoded; the constants and the entry
        // list come after it because they read from it or depend on it.
        decodedStrings = temp;

        // Each constant is bound to one slot, and only the index matters; the order of these
        // assignments has no effect.
        stringT = decodedStrings[44];
        stringW = decodedStrings[185];
        stringS = decodedStrings[219];
        stringH = decodedStrings[333];
        stringG = decodedStrings[321];
        stringD = decodedStrings[246];
        stringX = decodedStrings[455];
        stringJ = decodedStrings[211];
        stringO = decodedStrings[341];
        stringP = decodedStrings[16];
        stringE = decodedStrings[105];
        stringI = decodedStrings[242];
        stringN = decodedStrings[113];
        stringU = decodedStrings[167];
        stringQ = decodedStrings[236];
        stringR = decodedStrings[400];
        stringB = decodedStrings[272];
        stringK = decodedStrings[50];
        stringV = decodedStrings[35];
        stringM = decodedStrings[43];
        stringF = decodedStrings[55];
        stringL = decodedStrings[37];
        stringC = decodedStrings[135];
        stringA = decodedStrings[312];
        // Created last and left empty, so EchoEntry objects are built only when getEntries is
        // first called, not at class load.
        entries = new ArrayList<EchoEntry>();
    }

    /**
     * Returns the live shared list, not a copy, so changes a caller makes are seen by lookup. The
     * list is filled only while it is empty: a list a caller has cleared is refilled on the next
     * call, while a list holding any element at all is returned as it is.
     */
    public static List<EchoEntry> getEntries() {
        // Each call passes four table slots in EchoEntry constructor order. Most entries take
        // their second argument from slot 82 or slot 89, and slot 488 recurs as the third argument
        // across many entries, so many entries share those String objects.
        if (entries.isEmpty()) {addEntry(decodedStrings[212], decodedStrings[337], decodedStrings[477], decodedStrings[525]);
            addEntry(decodedStrings[278], decodedStrings[82], decodedStrings[165], decodedStrings[96]);

            addEntry(decodedStrings[241], decodedStrings[82], decodedStrings[165], decodedStrings[320]);

            addEntry(decodedStrings[51], decodedStrings[94], decodedStrings[498], decodedStrings[338]);

            addEntry(decodedStrings[303], decodedStrings[89], decodedStrings[434], decodedStrings[450]);

            addEntry(decodedStrings[230], decodedStrings[82], decodedStrings[378], decodedStrings[75]);

            addEntry(decodedStrings[430], decodedStrings[89], decodedStrings[475], decodedStrings[403]);

            addEntry(decodedStrings[4], decodedStrings[82], decodedStrings[123], decodedStrings[65]);

            addEntry(decodedStrings[332], decodedStrings[89], decodedStrings[311], decodedStrings[510]);

            addEntry(decodedStrings[354], decodedStrings[89], decodedStrings[181], decodedStrings[132]);

            addEntry(decodedStrings[104], decodedStrings[484], decodedStrings[488], decodedStrings[401]);

            addEntry(decodedStrings[328], decodedStrings[89], decodedStrings[488], decodedStrings[260]);

            addEntry(decodedStrings[421], decodedStrings[537], decodedStrings[488], decodedStrings[20]);

            addEntry(decodedStrings[288], decodedStrings[82], decodedStrings[488], decodedStrings[457]);

            addEntry(decodedStrings[431], decodedStrings[82], decodedStrings[213], decodedStrings[282]);

            addEntry(decodedStrings[81], decodedStrings[82], decodedStrings[270], decodedStrings[235]);

            addEntry(decodedStrings[368], decodedStrings[89], decodedStrings[34], decodedStrings[106]);

            addEntry(decodedStrings[301], decodedStrings[89], decodedStrings[0], decodedStrings[526]);

            addEntry(decodedStrings[141], decodedStrings[82], decodedStrings[353], decodedStrings[97]);

            addEntry(decodedStrings[446], decodedStrings[82], decodedStrings[353], decodedStrings[291]);

            addEntry(decodedStrings[487], decodedStrings[82], decodedStrings[353], decodedStrings[83]);

            addEntry(decodedStrings[503], decodedStrings[82], decodedStrings[91], decodedStrings[116]);

            addEntry(decodedStrings[342], decodedStrings[89], decodedStrings[151], decodedStrings[25]);

            addEntry(decodedStrings[1], decodedStrings[82], decodedStrings[488], decodedStrings[215]);

            addEntry(decodedStrings[203], decodedStrings[89], decodedStrings[439], decodedStrings[314]);

            // Slot 35 here is also stringV, so this argument and that constant are the same
            // object; stringW matches the entry two calls below in the same way.
            addEntry(decodedStrings[35], decodedStrings[537], decodedStrings[166], decodedStrings[52]);

            addEntry(decodedStrings[198], decodedStrings[89], decodedStrings[166], decodedStrings[290]);

            addEntry(decodedStrings[185], decodedStrings[537], decodedStrings[166], decodedStrings[535]);

            addEntry(decodedStrings[267], decodedStrings[82], decodedStrings[488], decodedStrings[142]);

            addEntry(decodedStrings[119], decodedStrings[82], decodedStrings[62], decodedStrings[350]);

            addEntry(decodedStrings[452], decodedStrings[82], decodedStrings[427], decodedStrings[221]);

            addEntry(decodedStrings[171], decodedStrings[82], decodedStrings[363], decodedStrings[471]);

            addEntry(decodedStrings[159], decodedStrings[89], decodedStrings[305], decodedStrings[469]);

            addEntry(decodedStrings[387], decodedStrings[82], decodedStrings[45], decodedStrings[520]);

            addEntry(decodedStrings[405], decodedStrings[89], decodedStrings[361], decodedStrings[362]);

            addEntry(decodedStrings[59], decodedStrings[82], decodedStrings[31], decodedStrings[68]);

            addEntry(decodedStrings[418], decodedStrings[89], decodedStrings[133], decodedStrings[77]);

            addEntry(decodedStrings[3], decodedStrings[89], decodedStrings[108], decodedStrings[483]);

            addEntry(decodedStrings[324], decodedStrings[89], decodedStrings[488], decodedStrings[440]);

            addEntry(decodedStrings[436], decodedStrings[89], decodedStrings[488], decodedStrings[468]);

            addEntry(decodedStrings[156], decodedStrings[82], decodedStrings[61], decodedStrings[224]);

            addEntry(decodedStrings[310], decodedStrings[82], decodedStrings[343], decodedStrings[244]);

            addEntry(decodedStrings[412], decodedStrings[82], decodedStrings[202], decodedStrings[344]);

            addEntry(decodedStrings[146], decodedStrings[89], decodedStrings[322], decodedStrings[476]);

            addEntry(decodedStrings[384], decodedStrings[82], decodedStrings[237], decodedStrings[265]);

            addEntry(decodedStrings[41], decodedStrings[89], decodedStrings[136], decodedStrings[225]);

            addEntry(decodedStrings[124], decodedStrings[82], decodedStrings[239], decodedStrings[186]);

            addEntry(decodedStrings[496], decodedStrings[89], decodedStrings[488], decodedStrings[397]);

            addEntry(decodedStrings[109], decodedStrings[82], decodedStrings[128], decodedStrings[280]);

            addEntry(decodedStrings[157], decodedStrings[89], decodedStrings[170], decodedStrings[372]);

            addEntry(decodedStrings[296], decodedStrings[82], decodedStrings[99], decodedStrings[411]);

            addEntry(decodedStrings[319], decodedStrings[89], decodedStrings[470], decodedStrings[292]);

            addEntry(decodedStrings[358], decodedStrings[89], decodedStrings[70], decodedStrings[209]);

            addEntry(decodedStrings[293], decodedStrings[82], decodedStrings[202], decodedStrings[395]);

            addEntry(decodedStrings[373], decodedStrings[82], decodedStrings[78], decodedStrings[318]);

            addEntry(decodedStrings[129], decodedStrings[82], decodedStrings[463], decodedStrings[360]);

            addEntry(decodedStrings[158], decodedStrings[82], decodedStrings[367], decodedStrings[394]);

            addEntry(decodedStrings[10], decodedStrings[82], decodedStrings[155], decodedStrings[39]);

            addEntry(decodedStrings[508], decodedStrings[82], decodedStrings[256], decodedStrings[438]);

            addEntry(decodedStrings[375], decodedStrings[82], decodedStrings[415], decodedStrings[92]);

            addEntry(decodedStrings[147], decodedStrings[89], decodedStrings[202], decodedStrings[339]);

            addEntry(decodedStrings[504], decodedStrings[82], decodedStrings[273], decodedStrings[482]);

            addEntry(decodedStrings[111], decodedStrings[82], decodedStrings[488], decodedStrings[2]);

            addEntry(decodedStrings[494], decodedStrings[82], decodedStrings[485], decodedStrings[392]);

            // Slot 219 here is the same slot as stringS.
            addEntry(decodedStrings[219], decodedStrings[82], decodedStrings[488], decodedStrings[382]);

            addEntry(decodedStrings[286], decodedStrings[82], decodedStrings[243], decodedStrings[499]);

            addEntry(decodedStrings[393], decodedStrings[82], decodedStrings[506], decodedStrings[530]);

            addEntry(decodedStrings[33], decodedStrings[82], decodedStrings[168], decodedStrings[93]);

            addEntry(decodedStrings[479], decodedStrings[82], decodedStrings[143], decodedStrings[447]);

            addEntry(decodedStrings[169], decodedStrings[82], decodedStrings[307], decodedStrings[335]);

            addEntry(decodedStrings[491], decodedStrings[82], decodedStrings[307], decodedStrings[153]);

            addEntry(decodedStrings[73], decodedStrings[82], decodedStrings[13], decodedStrings[174]);

            addEntry(decodedStrings[348], decodedStrings[82], decodedStrings[238], decodedStrings[194]);

            addEntry(decodedStrings[90], decodedStrings[82], decodedStrings[480], decodedStrings[364]);

            addEntry(decodedStrings[22], decodedStrings[89], decodedStrings[197], decodedStrings[516]);

            addEntry(decodedStrings[24], decodedStrings[82], decodedStrings[423], decodedStrings[317]);

            addEntry(decodedStrings[46], decodedStrings[89], decodedStrings[226], decodedStrings[357]);

            addEntry(decodedStrings[223], decodedStrings[82], decodedStrings[500], decodedStrings[466]);

            addEntry(decodedStrings[419], decodedStrings[89], decodedStrings[376], decodedStrings[514]);

            addEntry(decodedStrings[253], decodedStrings[89], decodedStrings[180], decodedStrings[175]);

            addEntry(decodedStrings[391], decodedStrings[89], decodedStrings[355], decodedStrings[527]);

            addEntry(decodedStrings[8], decodedStrings[82], decodedStrings[488], decodedStrings[263]);

            addEntry(decodedStrings[182], decodedStrings[89], decodedStrings[488], decodedStrings[14]);

            addEntry(decodedStrings[533], decodedStrings[89], decodedStrings[195], decodedStrings[388]);

            addEntry(decodedStrings[454], decodedStrings[82], decodedStrings[505], decodedStrings[274]);

            addEntry(decodedStrings[222], decodedStrings[89], decodedStrings[71], decodedStrings[247]);

            addEntry(decodedStrings[398], decodedStrings[82], decodedStrings[184], decodedStrings[289]);

            addEntry(decodedStrings[509], decodedStrings[82], decodedStrings[79], decodedStrings[345]);

            addEntry(decodedStrings[149], decodedStrings[82], decodedStrings[453], decodedStrings[285]);

            addEntry(decodedStrings[352], decodedStrings[82], decodedStrings[376], decodedStrings[295]);

            addEntry(decodedStrings[258], decodedStrings[82], decodedStrings[136], decodedStrings[383]);

            addEntry(decodedStrings[251], decodedStrings[82], decodedStrings[376], decodedStrings[420]);

            addEntry(decodedStrings[528], decodedStrings[82], decodedStrings[229], decodedStrings[205]);

            addEntry(decodedStrings[7], decodedStrings[82], decodedStrings[204], decodedStrings[351]);

            addEntry(decodedStrings[474], decodedStrings[82], decodedStrings[199], decodedStrings[374]);

            addEntry(decodedStrings[88], decodedStrings[82], decodedStrings[500], decodedStrings[279]);

            addEntry(decodedStrings[459], decodedStrings[82], decodedStrings[425], decodedStrings[428]);

            addEntry(decodedStrings[130], decodedStrings[82], decodedStrings[500], decodedStrings[262]);

            addEntry(decodedStrings[467], decodedStrings[82], decodedStrings[376], decodedStrings[60]);

            addEntry(decodedStrings[254], decodedStrings[82], decodedStrings[48], decodedStrings[501]);

            addEntry(decodedStrings[121], decodedStrings[82], decodedStrings[531], decodedStrings[481]);

            addEntry(decodedStrings[399], decodedStrings[82], decodedStrings[453], decodedStrings[329]);

            addEntry(decodedStrings[429], decodedStrings[82], decodedStrings[453], decodedStrings[473]);

            addEntry(decodedStrings[228], decodedStrings[82], decodedStrings[386], decodedStrings[95]);

            addEntry(decodedStrings[126], decodedStrings[82], decodedStrings[298], decodedStrings[127]);

            addEntry(decodedStrings[67], decodedStrings[82], decodedStrings[188], decodedStrings[163]);

            addEntry(decodedStrings[172], decodedStrings[82], decodedStrings[464], decodedStrings[522]);

            addEntry(decodedStrings[518], decodedStrings[82], decodedStrings[47], decodedStrings[313]);

            addEntry(decodedStrings[369], decodedStrings[82], decodedStrings[502], decodedStrings[370]);

            addEntry(decodedStrings[138], decodedStrings[82], decodedStrings[98], decodedStrings[144]);

            addEntry(decodedStrings[125], decodedStrings[89], decodedStrings[513], decodedStrings[380]);

            addEntry(decodedStrings[11], decodedStrings[89], decodedStrings[316], decodedStrings[179]);

            addEntry(decodedStrings[145], decodedStrings[82], decodedStrings[250], decodedStrings[408]);

            addEntry(decodedStrings[413], decodedStrings[82], decodedStrings[453], decodedStrings[200]);

            addEntry(decodedStrings[377], decodedStrings[82], decodedStrings[453], decodedStrings[115]);

            addEntry(decodedStrings[492], decodedStrings[89], decodedStrings[87], decodedStrings[261]);

            addEntry(decodedStrings[56], decodedStrings[82], decodedStrings[234], decodedStrings[42]);

            addEntry(decodedStrings[330], decodedStrings[82], decodedStrings[353], decodedStrings[110]);

            addEntry(decodedStrings[206], decodedStrings[89], decodedStrings[6], decodedStrings[523]);

            addEntry(decodedStrings[112], decodedStrings[89], decodedStrings[488], decodedStrings[432]);

            addEntry(decodedStrings[539], decodedStrings[82], decodedStrings[488], decodedStrings[210]);

            addEntry(decodedStrings[183], decodedStrings[82], decodedStrings[488], decodedStrings[326]);

            addEntry(decodedStrings[341], decodedStrings[82], decodedStrings[488], decodedStrings[325]);

            addEntry(decodedStrings[315], decodedStrings[89], decodedStrings[458], decodedStrings[299]);

            addEntry(decodedStrings[309], decodedStrings[82], decodedStrings[255], decodedStrings[201]);

            addEntry(decodedStrings[113], decodedStrings[82], decodedStrings[488], decodedStrings[15]);

            addEntry(decodedStrings[540], decodedStrings[82], decodedStrings[202], decodedStrings[252]);

            addEntry(decodedStrings[327], decodedStrings[82], decodedStrings[488], decodedStrings[249]);

            addEntry(decodedStrings[137], decodedStrings[89], decodedStrings[488], decodedStrings[216]);

            // Slot 16 is also stringP, and slot 236 two calls below is stringQ; both entries take
            // slot 537 as their second argument.
            addEntry(decodedStrings[16], decodedStrings[537], decodedStrings[488], decodedStrings[359]);

            addEntry(decodedStrings[161], decodedStrings[89], decodedStrings[488], decodedStrings[336]);

            addEntry(decodedStrings[236], decodedStrings[537], decodedStrings[488], decodedStrings[495]);

            addEntry(decodedStrings[519], decodedStrings[89], decodedStrings[346], decodedStrings[460]);

            addEntry(decodedStrings[442], decodedStrings[82], decodedStrings[379], decodedStrings[17]);

            addEntry(decodedStrings[162], decodedStrings[82], decodedStrings[488], decodedStrings[248]);

            addEntry(decodedStrings[154], decodedStrings[82], decodedStrings[488], decodedStrings[276]);

            addEntry(decodedStrings[27], decodedStrings[89], decodedStrings[453], decodedStrings[245]);

            addEntry(decodedStrings[63], decodedStrings[89], decodedStrings[488], decodedStrings[422]);

            addEntry(decodedStrings[218], decodedStrings[89], decodedStrings[488], decodedStrings[189]);

            addEntry(decodedStrings[407], decodedStrings[89], decodedStrings[259], decodedStrings[396]);

            addEntry(decodedStrings[356], decodedStrings[89], decodedStrings[87], decodedStrings[445]);

            addEntry(decodedStrings[86], decodedStrings[89], decodedStrings[448], decodedStrings[214]);

            addEntry(decodedStrings[21], decodedStrings[89], decodedStrings[102], decodedStrings[478]);

            addEntry(decodedStrings[294], decodedStrings[82], decodedStrings[202], decodedStrings[486]);

            addEntry(decodedStrings[497], decodedStrings[82], decodedStrings[275], decodedStrings[451]);

            addEntry(decodedStrings[150], decodedStrings[89], decodedStrings[488], decodedStrings[217]);

            addEntry(decodedStrings[511], decodedStrings[82], decodedStrings[231], decodedStrings[173]);

            // Slots 105, 333 and 321 in this and the next two entries are also stringE, stringH
            // and stringG.
            addEntry(decodedStrings[105], decodedStrings[82], decodedStrings[536], decodedStrings[12]);

            addEntry(decodedStrings[333], decodedStrings[82], decodedStrings[488], decodedStrings[131]);

            addEntry(decodedStrings[321], decodedStrings[82], decodedStrings[488], decodedStrings[80]);

            addEntry(decodedStrings[207], decodedStrings[89], decodedStrings[513], decodedStrings[435]);

            addEntry(decodedStrings[424], decodedStrings[82], decodedStrings[488], decodedStrings[114]);

            addEntry(decodedStrings[19], decodedStrings[89], decodedStrings[40], decodedStrings[191]);

            // Slots 242 and 211 here and two calls below are also stringI and stringJ, and both of
            // those entries use slot 537 as their second argument.
            addEntry(decodedStrings[242], decodedStrings[537], decodedStrings[371], decodedStrings[49]);

            addEntry(decodedStrings[23], decodedStrings[89], decodedStrings[371], decodedStrings[406]);

            addEntry(decodedStrings[211], decodedStrings[537], decodedStrings[271], decodedStrings[489]);

            addEntry(decodedStrings[302], decodedStrings[89], decodedStrings[488], decodedStrings[64]);

            addEntry(decodedStrings[134], decodedStrings[82], decodedStrings[488], decodedStrings[538]);

            addEntry(decodedStrings[164], decodedStrings[82], decodedStrings[488], decodedStrings[300]);

            addEntry(decodedStrings[331], decodedStrings[82], decodedStrings[66], decodedStrings[176]);

            addEntry(decodedStrings[304], decodedStrings[89], decodedStrings[202], decodedStrings[36]);

            addEntry(decodedStrings[441], decodedStrings[82], decodedStrings[488], decodedStrings[349]);

            addEntry(decodedStrings[306], decodedStrings[82], decodedStrings[534], decodedStrings[417]);

            addEntry(decodedStrings[297], decodedStrings[82], decodedStrings[456], decodedStrings[148]);

            addEntry(decodedStrings[269], decodedStrings[89], decodedStrings[193], decodedStrings[30]);

            addEntry(decodedStrings[437], decodedStrings[82], decodedStrings[512], decodedStrings[443]);

            addEntry(decodedStrings[122], decodedStrings[82], decodedStrings[453], decodedStrings[334]);

            addEntry(decodedStrings[524], decodedStrings[82], decodedStrings[308], decodedStrings[410]);

            addEntry(decodedStrings[340], decodedStrings[89], decodedStrings[488], decodedStrings[385]);

            addEntry(decodedStrings[140], decodedStrings[89], decodedStrings[488], decodedStrings[472]);

            addEntry(decodedStrings[28], decodedStrings[82], decodedStrings[192], decodedStrings[76]);

            addEntry(decodedStrings[101], decodedStrings[82], decodedStrings[490], decodedStrings[69]);

            addEntry(decodedStrings[257], decodedStrings[82], decodedStrings[202], decodedStrings[196]);

            addEntry(decodedStrings[416], decodedStrings[82], decodedStrings[426], decodedStrings[404]);

            addEntry(decodedStrings[84], decodedStrings[82], decodedStrings[353], decodedStrings[381]);

            addEntry(decodedStrings[120], decodedStrings[82], decodedStrings[365], decodedStrings[402]);

            addEntry(decodedStrings[347], decodedStrings[89], decodedStrings[515], decodedStrings[284]);

            addEntry(decodedStrings[32], decodedStrings[82], decodedStrings[26], decodedStrings[103]);

            addEntry(decodedStrings[139], decodedStrings[82], decodedStrings[72], decodedStrings[449]);

            addEntry(decodedStrings[85], decodedStrings[89], decodedStrings[507], decodedStrings[190]);

            addEntry(decodedStrings[117], decodedStrings[82], decodedStrings[365], decodedStrings[493]);

            addEntry(decodedStrings[160], decodedStrings[82], decodedStrings[461], decodedStrings[414]);

            addEntry(decodedStrings[38], decodedStrings[82], decodedStrings[266], decodedStrings[264]);

            addEntry(decodedStrings[18], decodedStrings[82], decodedStrings[152], decodedStrings[323]);

            addEntry(decodedStrings[389], decodedStrings[82], decodedStrings[152], decodedStrings[240]);

            addEntry(decodedStrings[54], decodedStrings[82], decodedStrings[136], decodedStrings[277]);

            addEntry(decodedStrings[9], decodedStrings[82], decodedStrings[507], decodedStrings[74]);

            addEntry(decodedStrings[465], decodedStrings[82], decodedStrings[287], decodedStrings[53]);

            addEntry(decodedStrings[433], decodedStrings[82], decodedStrings[268], decodedStrings[409]);

            addEntry(decodedStrings[529], decodedStrings[82], decodedStrings[177], decodedStrings[118]);

            // Slot 44 is also stringT.
            addEntry(decodedStrings[44], decodedStrings[82], decodedStrings[507], decodedStrings[29]);

            addEntry(decodedStrings[227], decodedStrings[82], decodedStrings[5], decodedStrings[232]);

            addEntry(decodedStrings[100], decodedStrings[82], decodedStrings[202], decodedStrings[283]);

            // Last entry added. Insertion order is the order lookup scans, so moving an entry
            // earlier lets it win over a later entry with the same key.
            addEntry(decodedStrings[462], decodedStrings[82], decodedStrings[178], decodedStrings[187]);
        }return entries;}}
