/*
 * Holds one rowindex and its string; StringsTable edits the string field in place.
 */
package database;

public class StringsRow
{
	int rowindex;
	String string;

	public StringsRow(int rowindex,String string)
	{
		this.rowindex = rowindex;
		this.string = string;
	}

	public String toString()
	{
		return "" + rowindex + ":" + string;
	}
}
