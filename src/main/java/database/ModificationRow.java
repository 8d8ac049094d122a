/*
 * Holds one modification record: an id, a command string, parent and child ints and a long time.
 * toString shows command, parent and child.
 */
package database;

public class ModificationRow {
    int mod_id;
    String command;
    int parent;
    int child;
    long mod_time;
    
    public ModificationRow(int mod_id,String command,int parent,int child,long mod_time) {
	this.mod_id = mod_id;
	this.command = command;
	this.parent = parent;
	this.child = child;
	this.mod_time = mod_time;
    }

    @Override
    public String toString() {
	return ""+command+":"+parent+":"+child+":....";
    }
}
