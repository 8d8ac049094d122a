/*
 * A fixed table of 10000 ints, all starting at zero.
 */
package elrovex;

public class StateTab
{
	int[] reg = new int[10000];
}
