/*
 * One rule row steering how measureProc converts, places and times an element.
 */
package TorteVo;

class tableContents{
	String nodeName;
	int procType;
	int outputProcType;
	String nodeNameOut;
	int valueType;
	String valueName;
	int attributeType;
	String attributeValue;
	int type_r;
	String valueType_r;
	int d_position;
}
