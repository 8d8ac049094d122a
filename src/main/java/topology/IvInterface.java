package topology;

import IvUtil.Mac;

import java.util.ArrayList;

/**
 * One ip address on an IvNode, with the nodes that hang below it.
 */
class IvInterface {
	private String ip;						// ip addr for this interface
	private Mac mac;						// mac for this interface
	private ArrayList<IvNode> childNodes;	// nodes which are associated with this interface
	
	IvInterface(String ip) {
		childNodes = new ArrayList<IvNode>();
		this.ip = ip;
	}

	/**
	 * Keeps insertion order and allows the same child twice.
	 */
	void addChildNode(IvNode child) {
		childNodes.add(child);
	}

}
