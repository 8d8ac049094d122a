package topology;

import java.util.ArrayList;

class IvNode {
	private IvInterface uplinkInterface = null;
	private IvPort uplinkPort = null;
	private ArrayList<IvInterface> interfaces;
	private ArrayList ports;

	IvNode() {
		interfaces = new ArrayList<IvInterface>();
		ports = new ArrayList();
	}

	/**
	 * Needs at least one interface, or get(0) throws IndexOutOfBoundsException.
	 */
	private void addChildNode(IvNode child) {
		IvInterface ivIf = interfaces.get(0);	// ***** for now just add the 
		ivIf.addChildNode(child);				// child to the top interface
	}

	/**
	 * The uplink is always the first interface added, however many follow.
	 */
	void addInterface(IvInterface ivIf) {
		interfaces.add(ivIf);
		uplinkInterface = interfaces.get(0);	// ***** for now just set the uplink to
												// the top interface
	}

}
