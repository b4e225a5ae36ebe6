/*
 * Holds two int fields, first and last.
 */
package TorteVo;

class tableIndex{
	int first;
	int last;
}
