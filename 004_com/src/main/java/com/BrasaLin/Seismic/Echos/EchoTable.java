package com.BrasaLin.Seismic.Echos;

import com.BrasaLin.Refraction.RefractionContext;

import java.util.ArrayList;
import java.util.List;

public class EchoTable {
    private static final String[] strings;

    static {
        // Strings are stored XOR-encoded in two packed blocks; each chunk after the first is prefixed by its length.
        String[] decoded = new String[541];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0007';
        int pos = -1;
        int salt = 4;
        boolean lastBlock = false;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 69;
                        break;
                    case 1:
                        key = 34;
                        break;
                    case 2:
                        key = 97;
                        break;
                    case 3:
                        key = 23;
                        break;
                    case 4:
                        key = 13;
                        break;
                    case 5:
                        key = 68;
                        break;
                    default:
                        key = 96;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (salt ^ key));
            }
            decoded[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            lastBlock = true;
            packed = "";
            packedLength = packed.length();
            chunkLength = '\u0007';
            pos = -1;
            salt = 11;
        }
        strings = decoded;
    }

    public static final String keyL = strings[330];
    public static final String keyS = strings[453];
    public static final String keyD = strings[487];
    public static final String keyO = strings[248];
    public static final String keyQ = strings[61];
    public static final String keyA = strings[466];
    public static final String keyR = strings[216];
    public static final String valueB = strings[151];
    public static final String keyV = strings[200];
    public static final String keyP = strings[336];
    public static final String keyE = strings[300];
    public static final String keyI = strings[394];
    public static final String keyJ = strings[372];
    public static final String keyW = strings[318];
    public static final String keyU = strings[497];
    public static final String keyN = strings[253];
    public static final String valueC = strings[71];
    public static final String keyT = strings[477];
    public static final String keyF = strings[68];
    public static final String keyK = strings[425];
    public static final String keyH = strings[313];
    public static final String keyM = strings[140];
    public static final String keyG = strings[179];
    public static final String keyX = strings[374];

    static List<HeaderField> entries = new ArrayList<>();

    static void addEntry(String key, String type, String description, String units) {
        entries.add(new HeaderField(key, type, description, units));
    }

    public static String findValue(String name) {
        int[] flags = EchoState.getFlags();
        for (HeaderField h : getEntries()) {
            String colName = h.name;
            if (flags != null) return colName;
            if (colName.equals(name)) return h.description;
        }
        return "";
    }

    public static List<String> listNames() {
        List<String> headNames = new ArrayList<>();
        headNames.add(keyS); headNames.add(strings[477]); headNames.add(strings[200]);
        headNames.add(strings[318]); headNames.add(strings[300]);
        EchoState.getFlags();
        headNames.add(strings[179]);
        headNames.add(strings[313]); headNames.add(strings[394]);
        headNames.add(strings[372]);
        headNames.add(strings[253]);
        headNames.add(keyO); headNames.add(strings[336]); headNames.add(strings[61]);
        if (RefractionContext.isReady()) EchoState.setFlags(new int[3]);
        return headNames;
    }

    public static List<HeaderField> getEntries() {
        if (entries.isEmpty()) {
            addEntry(strings[421], strings[0], strings[14], strings[527]);
            addEntry(strings[507], strings[461], strings[494], strings[361]);
            addEntry(strings[312], strings[461], strings[494], strings[208]);
            addEntry(strings[272], strings[442], strings[173], strings[467]);
            addEntry(strings[324], strings[476], strings[83], strings[199]);
            addEntry(strings[108], strings[461], strings[126], strings[392]);
            addEntry(strings[158], strings[476], strings[42], strings[62]);
            addEntry(strings[430], strings[461], strings[205], strings[51]);
            addEntry(strings[397], strings[476], strings[139], strings[132]);
            addEntry(strings[1], strings[476], strings[249], strings[427]);
            addEntry(strings[184], strings[191], strings[493], strings[346]);
            addEntry(strings[390], strings[476], strings[493], strings[416]);
            addEntry(strings[138], strings[89], strings[493], strings[326]);
            addEntry(strings[9], strings[461], strings[493], strings[192]);
            addEntry(strings[189], strings[461], strings[432], strings[491]);
            addEntry(strings[246], strings[461], strings[286], strings[469]);
            addEntry(strings[233], strings[476], strings[76], strings[169]);
            addEntry(strings[167], strings[476], strings[121], strings[444]);
            addEntry(strings[245], strings[461], strings[501], strings[536]);
            addEntry(strings[94], strings[461], strings[501], strings[22]);
            addEntry(strings[381], strings[461], strings[501], strings[512]);
            addEntry(strings[43], strings[461], strings[75], strings[535]);
            addEntry(strings[53], strings[476], strings[350], strings[32]);
            addEntry(strings[104], strings[461], strings[493], strings[223]);
            addEntry(strings[495], strings[476], strings[323], strings[240]);
            addEntry(strings[203], strings[89], strings[133], strings[280]);
            addEntry(strings[111], strings[476], strings[133], strings[102]);
            addEntry(strings[465], strings[89], strings[133], strings[395]);
            addEntry(strings[152], strings[461], strings[493], strings[540]);
            addEntry(strings[237], strings[461], strings[69], strings[431]);
            addEntry(strings[377], strings[461], strings[283], strings[235]);
            addEntry(strings[13], strings[461], strings[450], strings[165]);
            addEntry(strings[212], strings[476], strings[334], strings[379]);
            addEntry(strings[483], strings[461], strings[278], strings[502]);
            addEntry(strings[135], strings[476], strings[481], strings[220]);
            addEntry(strings[382], strings[461], strings[378], strings[159]);
            addEntry(strings[124], strings[476], strings[337], strings[217]);
            addEntry(strings[207], strings[476], strings[130], strings[376]);
            addEntry(strings[514], strings[476], strings[493], strings[319]);
            addEntry(strings[186], strings[476], strings[493], strings[101]);
            addEntry(strings[482], strings[461], strings[500], strings[149]);
            addEntry(strings[238], strings[461], strings[48], strings[155]);
            addEntry(strings[291], strings[461], strings[195], strings[422]);
            addEntry(strings[103], strings[476], strings[15], strings[59]);
            addEntry(strings[524], strings[461], strings[270], strings[2]);
            addEntry(strings[4], strings[476], strings[417], strings[335]);
            addEntry(strings[344], strings[461], strings[255], strings[338]);
            addEntry(strings[384], strings[476], strings[493], strings[499]);
            addEntry(strings[290], strings[461], strings[360], strings[435]);
            addEntry(strings[523], strings[476], strings[257], strings[218]);
            addEntry(strings[17], strings[461], strings[418], strings[177]);
            addEntry(strings[92], strings[476], strings[156], strings[107]);
            addEntry(strings[345], strings[476], strings[441], strings[287]);
            addEntry(strings[39], strings[461], strings[195], strings[30]);
            addEntry(strings[277], strings[461], strings[242], strings[271]);
            addEntry(strings[343], strings[461], strings[226], strings[518]);
            addEntry(strings[23], strings[461], strings[161], strings[530]);
            addEntry(strings[486], strings[461], strings[204], strings[262]);
            addEntry(strings[54], strings[461], strings[202], strings[294]);
            addEntry(strings[332], strings[461], strings[436], strings[274]);
            addEntry(strings[470], strings[476], strings[195], strings[256]);
            addEntry(strings[410], strings[461], strings[114], strings[117]);
            addEntry(strings[5], strings[461], strings[493], strings[404]);
            addEntry(strings[63], strings[461], strings[443], strings[357]);
            addEntry(strings[259], strings[461], strings[493], strings[504]);
            addEntry(strings[519], strings[461], strings[127], strings[254]);
            addEntry(strings[24], strings[461], strings[492], strings[120]);
            addEntry(strings[276], strings[461], strings[479], strings[454]);
            addEntry(strings[520], strings[461], strings[82], strings[327]);
            addEntry(strings[258], strings[461], strings[446], strings[534]);
            addEntry(strings[170], strings[461], strings[446], strings[428]);
            addEntry(strings[122], strings[461], strings[175], strings[310]);
            addEntry(strings[20], strings[461], strings[328], strings[180]);
            addEntry(strings[55], strings[461], strings[528], strings[136]);
            addEntry(strings[45], strings[476], strings[243], strings[301]);
            addEntry(strings[415], strings[461], strings[398], strings[268]);
            addEntry(strings[163], strings[476], strings[308], strings[275]);
            addEntry(strings[34], strings[461], strings[480], strings[472]);
            addEntry(strings[264], strings[476], strings[40], strings[293]);
            addEntry(strings[27], strings[476], strings[84], strings[239]);
            addEntry(strings[99], strings[476], strings[12], strings[168]);
            addEntry(strings[496], strings[461], strings[493], strings[321]);
            addEntry(strings[391], strings[476], strings[493], strings[273]);
            addEntry(strings[389], strings[476], strings[260], strings[322]);
            addEntry(strings[64], strings[461], strings[368], strings[311]);
            addEntry(strings[193], strings[476], strings[351], strings[41]);
            addEntry(strings[171], strings[461], strings[35], strings[174]);
            addEntry(strings[252], strings[461], strings[187], strings[356]);
            addEntry(strings[303], strings[461], strings[118], strings[529]);
            addEntry(strings[537], strings[461], strings[40], strings[426]);
            addEntry(strings[400], strings[461], strings[417], strings[380]);
            addEntry(strings[73], strings[461], strings[40], strings[438]);
            addEntry(strings[408], strings[461], strings[267], strings[358]);
            addEntry(strings[146], strings[461], strings[373], strings[33]);
            addEntry(strings[424], strings[461], strings[406], strings[209]);
            addEntry(strings[411], strings[461], strings[480], strings[18]);
            addEntry(strings[236], strings[461], strings[515], strings[60]);
            addEntry(strings[98], strings[461], strings[480], strings[181]);
            addEntry(strings[447], strings[461], strings[40], strings[505]);
            addEntry(strings[456], strings[461], strings[125], strings[510]);
            addEntry(strings[81], strings[461], strings[437], strings[314]);
            addEntry(strings[196], strings[461], strings[118], strings[143]);
            addEntry(strings[93], strings[461], strings[118], strings[265]);
            addEntry(strings[10], strings[461], strings[399], strings[513]);
            addEntry(strings[420], strings[461], strings[532], strings[52]);
            addEntry(strings[306], strings[461], strings[244], strings[403]);
            addEntry(strings[72], strings[461], strings[150], strings[364]);
            addEntry(strings[142], strings[461], strings[131], strings[359]);
            addEntry(strings[305], strings[461], strings[340], strings[354]);
            addEntry(strings[25], strings[461], strings[116], strings[463]);
            addEntry(strings[229], strings[476], strings[263], strings[452]);
            addEntry(strings[232], strings[476], strings[172], strings[222]);
            addEntry(strings[231], strings[461], strings[269], strings[56]);
            addEntry(strings[387], strings[461], strings[118], strings[137]);
            addEntry(strings[109], strings[461], strings[118], strings[197]);
            addEntry(strings[87], strings[476], strings[388], strings[215]);
            addEntry(strings[16], strings[461], strings[366], strings[210]);
            addEntry(strings[485], strings[461], strings[501], strings[95]);
            addEntry(strings[50], strings[476], strings[517], strings[339]);
            addEntry(strings[266], strings[476], strings[493], strings[365]);
            addEntry(strings[224], strings[461], strings[493], strings[405]);
            addEntry(strings[166], strings[461], strings[493], strings[219]);
            addEntry(strings[473], strings[461], strings[493], strings[230]);
            addEntry(strings[234], strings[476], strings[538], strings[44]);
            addEntry(strings[386], strings[461], strings[448], strings[85]);
            addEntry(strings[148], strings[461], strings[493], strings[31]);
            addEntry(strings[412], strings[461], strings[195], strings[119]);
            addEntry(strings[251], strings[461], strings[493], strings[304]);
            addEntry(strings[393], strings[476], strings[493], strings[396]);
            addEntry(strings[511], strings[89], strings[493], strings[367]);
            addEntry(strings[460], strings[476], strings[493], strings[11]);
            addEntry(strings[383], strings[89], strings[493], strings[190]);
            addEntry(strings[468], strings[476], strings[90], strings[28]);
            addEntry(strings[285], strings[461], strings[370], strings[145]);
            addEntry(strings[498], strings[461], strings[493], strings[439]);
            addEntry(strings[521], strings[461], strings[493], strings[7]);
            addEntry(strings[401], strings[476], strings[118], strings[162]);
            addEntry(strings[115], strings[476], strings[493], strings[65]);
            addEntry(strings[478], strings[476], strings[493], strings[178]);
            addEntry(strings[320], strings[476], strings[247], strings[250]);
            addEntry(strings[316], strings[476], strings[388], strings[134]);
            addEntry(strings[147], strings[476], strings[164], strings[36]);
            addEntry(strings[128], strings[476], strings[296], strings[185]);
            addEntry(strings[214], strings[461], strings[195], strings[341]);
            addEntry(strings[302], strings[461], strings[201], strings[86]);
            addEntry(strings[91], strings[476], strings[493], strings[160]);
            addEntry(strings[307], strings[461], strings[474], strings[451]);
            addEntry(strings[462], strings[461], strings[106], strings[440]);
            addEntry(strings[355], strings[461], strings[493], strings[144]);
            addEntry(strings[288], strings[461], strings[493], strings[299]);
            addEntry(strings[66], strings[476], strings[263], strings[385]);
            addEntry(strings[77], strings[461], strings[493], strings[531]);
            addEntry(strings[325], strings[476], strings[331], strings[458]);
            addEntry(strings[227], strings[89], strings[157], strings[522]);
            addEntry(strings[113], strings[476], strings[157], strings[369]);
            addEntry(strings[198], strings[89], strings[105], strings[221]);
            addEntry(strings[414], strings[476], strings[493], strings[37]);
            addEntry(strings[297], strings[461], strings[493], strings[488]);
            addEntry(strings[539], strings[461], strings[493], strings[533]);
            addEntry(strings[284], strings[461], strings[526], strings[317]);
            addEntry(strings[429], strings[476], strings[195], strings[57]);
            addEntry(strings[282], strings[461], strings[493], strings[449]);
            addEntry(strings[508], strings[461], strings[419], strings[471]);
            addEntry(strings[445], strings[461], strings[6], strings[194]);
            addEntry(strings[506], strings[476], strings[228], strings[363]);
            addEntry(strings[100], strings[461], strings[348], strings[407]);
            addEntry(strings[19], strings[461], strings[118], strings[88]);
            addEntry(strings[329], strings[461], strings[349], strings[213]);
            addEntry(strings[503], strings[476], strings[493], strings[182]);
            addEntry(strings[457], strings[476], strings[493], strings[261]);
            addEntry(strings[489], strings[461], strings[78], strings[475]);
            addEntry(strings[38], strings[461], strings[309], strings[153]);
            addEntry(strings[129], strings[461], strings[195], strings[333]);
            addEntry(strings[375], strings[461], strings[455], strings[289]);
            addEntry(strings[141], strings[461], strings[501], strings[70]);
            addEntry(strings[225], strings[461], strings[49], strings[342]);
            addEntry(strings[123], strings[476], strings[433], strings[80]);
            addEntry(strings[295], strings[461], strings[176], strings[371]);
            addEntry(strings[241], strings[461], strings[292], strings[413]);
            addEntry(strings[26], strings[476], strings[281], strings[484]);
            addEntry(strings[79], strings[461], strings[49], strings[112]);
            addEntry(strings[347], strings[461], strings[298], strings[206]);
            addEntry(strings[423], strings[461], strings[315], strings[58]);
            addEntry(strings[490], strings[461], strings[97], strings[74]);
            addEntry(strings[409], strings[461], strings[97], strings[8]);
            addEntry(strings[47], strings[461], strings[417], strings[67]);
            addEntry(strings[110], strings[461], strings[281], strings[46]);
            addEntry(strings[516], strings[461], strings[525], strings[362]);
            addEntry(strings[279], strings[461], strings[96], strings[402]);
            addEntry(strings[154], strings[461], strings[188], strings[464]);
            addEntry(strings[434], strings[461], strings[281], strings[211]);
            addEntry(strings[3], strings[461], strings[353], strings[183]);
            addEntry(strings[509], strings[461], strings[195], strings[29]);
            addEntry(strings[21], strings[461], strings[352], strings[459]);
        }
        return entries;
    }
}
