package topology;

import java.util.ArrayList;

/**
 * Holds the nodes reached through one port.
 */
class IvPort {
	private ArrayList<IvNode> childNodes;	// nodes which are associated with this port
	
	IvPort() {
		childNodes = new ArrayList<IvNode>();
	}

	/**
	 * Keeps insertion order and allows the same child twice.
	 */
	private void addChildNode(IvNode child) {
		childNodes.add(child);
	}
	
}
