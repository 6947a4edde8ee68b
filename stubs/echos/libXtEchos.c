/*
 * Stand-in for the XtEchos native library (libXtEchos_<release>.so) that XtEchos.initialize
 * loads from <program folder>/lib/ after checking PDGM_PATH and PG_RELEASE_BRAND. The real
 * library binds the Paradigm Echos host, which these machines do not have. This one binds
 * nothing: it only gives System.load a library that loads. The Java side of the binding is the
 * plain stand-in stubs/com/BrasaLin/Echos/EchosInterfaceJNI.java.
 *
 * Build: gcc -shared -fPIC -o <program folder>/lib/libXtEchos_18.so stubs/echos/libXtEchos.c
 */
int XtEchos_stand_in(void)
{
	return 0;
}
