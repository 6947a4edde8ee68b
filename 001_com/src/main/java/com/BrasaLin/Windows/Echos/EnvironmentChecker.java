/*
 * Checks that an environment variable is set and, if it is not, shows a message dialog that names
 * the variable. The variable looked up comes from the string table, and strVarName appears only
 * inside the message text.
 */
package com.BrasaLin.Windows.Echos;

import com.SoldeBex.Shared.ExceptionMonitor;

import javax.swing.JOptionPane;

public class EnvironmentChecker{
/**
 * Returns true unless getenv returns null; if an exception is caught, the result stays true.
 */
public static boolean verifyEnvironmentVariable(String strVarName) {boolean bFound=true;try{
    String strPgg=Strings[5];String strPggDir=System.getenv(strPgg);
    // With a null parent the dialog is centred on screen, and showMessageDialog blocks until the
    // user dismisses it.
    if(strPggDir==null) {bFound=false;StringBuilder sbConcat=new StringBuilder();sbConcat.append(Strings[4]);
    	sbConcat.append(Strings[3]+strVarName+Strings[0]);sbConcat.append(Strings[1]);sbConcat.append(Strings[2]);
    	JOptionPane.showMessageDialog(null,sbConcat.toString());}
	}catch(Exception e) {ExceptionMonitor.add(e);}
    return bFound;}
/**
 * The table is built during class initialization, before any call to verifyEnvironmentVariable can
 * use it.
 */
private static final String Strings[]=decode();
// Decodes the string table: two blobs of length-prefixed, XOR-masked segments.
private static String[] decode(){
    int strcount=6,strIndex=0;
    final String strs[]=new String[strcount];
    String instring="";
    int origstrlen=instring.length();
    int segLen='@';
    int key=111;
    boolean lastBlob=false;
    int numChar;
    for(int index=-1;;){
        index++;
        final char[] ca=instring.substring(index,index+segLen).toCharArray();
        int caLen=ca.length;
        for(int i=0;i<caLen;i++){
            switch(i%7){
            case 0:numChar=61;break;
            case 1:numChar=18;break;
            case 2:numChar=25;break;
            case 3:numChar=36;break;
            case 4:numChar=45;break;
            case 5:numChar=108;break;
            default:numChar=93;break;}
            ca[i]=(char)(ca[i]^(key^numChar));}
        strs[strIndex++]=new String(ca).intern();
        index+=segLen;
        if(index<origstrlen) {segLen=instring.charAt(index);continue;}
        if(lastBlob) break;
        lastBlob=true;
        instring="";
        origstrlen=instring.length();
        segLen='(';
        key=106;
        index=-1;}
    return strs;}
}
