package topology;

import java.util.LinkedList;
import java.util.List;

/**
 * this class contains the interface to the list of raw reported data to be processed
 */
class ReportedRawQueue {

	/**
	 * First in, first out: put appends and get takes from the front.
	 */
	List<ReportedRawQueueRec> list;
	
	ReportedRawQueue() {
		list = new LinkedList<ReportedRawQueueRec>();
	}
	
	public void put(ReportedRawQueueRec rec) {
		list.add(rec);
	}
	
	/**
	 * Throws IndexOutOfBoundsException when the queue is empty, so check isEmpty first.
	 */
	public ReportedRawQueueRec get() {
		return list.remove(0);
	}
	
	public boolean isEmpty() {
		return list.isEmpty();
	}
}
