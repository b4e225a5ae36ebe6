/*
 * Holds a string with its processing type, output name, value name and type_a.
 */
package TorteVo;

class wordsTable{
	String strings;
	int procType;
	String nodeNameOut;
	String valueName;
	String type_a;
}
