/*
 * Keeps the desclink parent/child links in memory and tracks edits for writing back. importFromSQL
 * rebuilds three indexes over the same row objects (by linkid, by child and by parent) and empties
 * the pending sets. setLink and clearLink edit all three indexes together and record linkids in
 * replaceSet or deleteSet. exportToSQL then sends the deletes before one batched replace. Each
 * child is meant to have one link, so childIdx gives its parent, while parentIdx lists every link
 * under a parent.
 */
package database;

import IvUtil.Log;
import IvUtil.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class DesclinkTable {
	
	/**
	 * Next linkid to hand out, kept one past the highest linkid seen.
	 */
	int autoInc;
	Hashtable<Integer, DesclinkRow> linkidIdx;
	Hashtable<Integer, DesclinkRow> childIdx;
	Hashtable<Integer,List<DesclinkRow>> parentIdx;
	
	/**
	 * updateCount counts edits since the last import; deleteSet and replaceSet hold linkids
	 * waiting for exportToSQL.
	 */
	public int updateCount=0;
	public Set<Integer> deleteSet = new HashSet<Integer>();
	public Set<Integer> replaceSet = new HashSet<Integer>();
	
	DesclinkTable() {
		init();
	}

	void init() {
		autoInc=1;
		linkidIdx = new Hashtable<Integer,DesclinkRow>();
		childIdx = new Hashtable<Integer,DesclinkRow>();
		parentIdx = new Hashtable<Integer,List<DesclinkRow>>();		
	}

	public void importFromSQL(Statement stmt) throws SQLException {
		
		// Starts from empty indexes and autoInc 1, so a re-import drops any unsaved in-memory
		// links.
		init();
		
		String sql = "select linkid,parent,child from desclink order by linkid";
		ResultSet rs = stmt.executeQuery(sql);
		while (rs.next()) {
			int linkid = rs.getInt(1);
			int parent = rs.getInt(2);
			int child = rs.getInt(3);
			
			Integer linkidInt = new Integer(linkid);
			Integer parentInt = new Integer(parent);
			Integer childInt = new Integer(child);
			
			DesclinkRow row = new DesclinkRow(linkid, parent, child);

			// A duplicate is only logged: the later row replaces the earlier one in linkidIdx and
			// childIdx, but both rows stay in the parent's list.
			if (linkidIdx.containsKey(linkidInt)) {
				Log.log('3',"warning: duplicate linkid at "+linkid );
			}
			if (childIdx.containsKey(childInt)) {
				Log.log('3',"warning: duplicate child at "+child );
			}
			linkidIdx.put(linkidInt, row);
			childIdx.put(childInt, row);
			List<DesclinkRow> parentList = parentIdx.get(parentInt);
			if (parentList==null) {
				parentList = new LinkedList<DesclinkRow>();
				parentIdx.put(parentInt, parentList);
			}
			parentList.add(row);
			
			// Keeps autoInc past the highest linkid; e.g. linkids 1 and 4 leave it at 5.
			if( autoInc <= linkid ) {
				autoInc = linkid+1;
			}
		}
		
		// The loaded state matches the table, so nothing is pending.
		updateCount = 0;
		deleteSet.clear();
		replaceSet.clear();
		
	}
	

	public void exportToSQL(Statement stmt) throws SQLException {
		// Deletes run first, so a removed linkid is gone before the replace.
		if( !deleteSet.isEmpty() ) {
			String sql1 = "delete from desclink where linkid in ("+ Utils.commaList(deleteSet)+ ")";
			stmt.executeUpdate(sql1);
		}
		
		StringBuffer sb = new StringBuffer();
		List<Integer> linkidList = new ArrayList<Integer>(replaceSet);
		// A linkid in both sets is only deleted; e.g. replaceSet {3,7} with deleteSet {3} writes
		// only 7.
		linkidList.removeAll(deleteSet);
		if( linkidList.size()==0 ) {
			return;
		}
		Collections.sort(linkidList);
		
		for( int i=0; i<linkidList.size(); i++ ) {
			Integer linkidInt = linkidList.get(i);
			DesclinkRow row = linkidIdx.get(linkidInt);			
			sb.append("("+row.linkid);
			sb.append ( "," + row.parent );
			sb.append ( "," + row.child );
			sb.append("),");
		}
		// Drops the trailing comma after the last tuple.
		sb.setLength(sb.length()-1);

		String sql = "replace into desclink (linkid, parent, child) values "+sb;
		stmt.executeUpdate(sql);		
	}

	/**
	 * Returns null when the child has no link.
	 */
	public Integer findParent(Integer descidInt) {
		DesclinkRow row = childIdx.get(descidInt);
		if( row == null ) {
			return null;
		}
		return new Integer( row.parent );		
	}
	
	/**
	 * Returns the index's own list, so changes to it change the index; null when descidInt has no
	 * children.
	 */
	public List<DesclinkRow> findChildLinks(Integer descidInt) {
		return parentIdx.get(descidInt);
	}
	
	/**
	 * Copies child ids into a new list, empty rather than null when there are none.
	 */
	public List<Integer> findChildNodes(Integer descidInt) {
		ArrayList<Integer> r = new ArrayList<Integer>();
		List<DesclinkRow> childLinks = parentIdx.get(descidInt);
		if( childLinks==null ) return r;
		for( DesclinkRow row: childLinks ) {
			r.add(  new Integer(row.child)  );
		}
		return r;
	}
	
	
	/**
	 * Makes parent the only parent of childInt. A link to another parent is removed and queued for
	 * deletion, and a new link with a new linkid replaces it. A link that would close a cycle is
	 * logged and not made.
	 */
	void setLink(int parent, Integer childInt) {
		// check for loops
		Set<Integer> ancestors = new HashSet<Integer>();
		// The ancestor set starts with parent and child, so reaching child on the way up stops the
		// link; e.g. with 3 under 2, setLink(3, 2) finds 2 above 3 and returns.
		Integer p = new Integer( parent );
		ancestors.add(p);
		ancestors.add(childInt);
		
		// Walks up from parent. Meeting a node already seen means a cycle, so no link is made.
		while( true ) {
			p = findParent( p );
			if( p==null ) break;
			if( ancestors.contains( p ) ) {
				Log.log('3',"detected circular structure at "+childInt+" <= "+parent);
				return;
			}
			ancestors.add(p);
		}
		
		Integer parentInt = new Integer(parent);
		DesclinkRow row = childIdx.get(childInt);
		if( row != null ) {
			// Already linked to this parent: nothing changes and nothing is counted.
			if( row.parent == parent ) {
				return;
			}
			// The old link leaves all three indexes and its linkid is queued for deletion rather
			// than rewritten.
			linkidIdx.remove(new Integer(row.linkid));
			childIdx.remove(childInt);
			List parentList = parentIdx.get(new Integer(row.parent));
			parentList.remove(row);
			deleteSet.add(row.linkid);
		}
		
		// A fresh linkid is used even when an existing child only moves to a new parent.
		row = new DesclinkRow( autoInc++, parent, childInt );
		linkidIdx.put(new Integer(row.linkid), row);
		childIdx.put(childInt,row);
		List<DesclinkRow> parentList = parentIdx.get(parentInt);
		if( parentList==null ) {
			parentList = new LinkedList<DesclinkRow>();
			parentIdx.put(parentInt,parentList);
		}
		parentList.add(row);
		updateCount++;
		replaceSet.add(row.linkid);
	}
	
	
	/**
	 * Removes whatever link childInt has, under any parent; with no link there is no change and no
	 * count.
	 */
	public void clearLink( Integer parentInt, Integer childInt ) {
		DesclinkRow row = childIdx.get(childInt);
		if( row==null ) {
			return;
		}
		linkidIdx.remove(new Integer(row.linkid));
		childIdx.remove(childInt);
		List parentList = parentIdx.get(new Integer(row.parent));
		parentList.remove(row);
		updateCount++;
		deleteSet.add(row.linkid);
	}

	/**
	 * Walks up from parentInt and returns true if childInt is parentInt or one of its ancestors;
	 * e.g. with 3 under 2, (3, 2) is true. Nothing is changed.
	 */
	public boolean wouldCreateCircularStructure(Integer parentInt, Integer childInt) {
		Integer p = parentInt;
		while( true ) {
			if( p.equals( childInt ) ) return true;
			p = findParent( p );
			if( p==null ) break;
		}
		return false;
	}
	
}
