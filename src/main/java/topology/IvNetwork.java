/*
 * Builds the starting topology: a top parent node with one interface for the given ip, plus a
 * second node whose interface is filed in the same table under "Unresolved".
 */
package topology;

import java.util.Hashtable;

public class IvNetwork {
	
	private IvNode topParent;
	private Hashtable<String, IvInterface> ip2IvInterface;
	
	private IvNetwork(String topParentIp) {
		// create the topParent IvNode
		IvNode node = new IvNode();
		IvInterface ivIf = new IvInterface(topParentIp);
		node.addInterface(ivIf);
		topParent = node;
		ip2IvInterface = new Hashtable<String, IvInterface>();
		ip2IvInterface.put(topParentIp, ivIf);
		
		// create the "Unresolved" ip2IvInterface entry
		node = new IvNode();
		// This node is not linked to topParent, so it is reachable only through ip2IvInterface.
		ivIf = new IvInterface("Unresolved");
		node.addInterface(ivIf);
		ip2IvInterface.put("Unresolved", ivIf);
	}
}
