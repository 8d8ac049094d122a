/*
 * Repairs the descriptor tree in the local database: it loads parent-child links from desclink,
 * marks every node reachable from descriptor 1, and re-parents unreachable device descriptors
 * under the Unresolved interface of their network. The constructor runs the whole job in order
 * (open, getLinks, walkTree, moveNodes) and closes the connection in finally, while main just runs
 * it. parentVec, childrenVec and foundSet are filled by earlier steps and read by later ones, so
 * the steps depend on that order.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class DbFix{
	Connection con=null;

	void openDatabase()throws Exception{
		con=DatabaseConnection.openLocalConnection();
	}
	void closeDatabase()throws SQLException{
		con.close();
	}
	HashMap<Integer,Integer> parentVec = new HashMap<Integer,Integer>();
	HashMap<Integer,Vector<Integer>> childrenVec = new HashMap<Integer,Vector<Integer>>();

	void getLinks()throws SQLException{
		Statement s = con.createStatement();
		String sql = "select parent,child from desclink";
		ResultSet rs = s.executeQuery(sql);
		while(rs.next()){
			Integer p = new Integer(rs.getInt(1));
			Integer c = new Integer(rs.getInt(2));
			// Only the first parent seen for a child is kept in parentVec; later links are logged
			// but still added to childrenVec, so the walk follows all of them.
			if(!parentVec.containsKey(c)){
				parentVec.put(c,p);
			}
			else{
				Log.log("problem - child "+c.intValue()+" is multiply linked");
			}
			Vector<Integer> v = childrenVec.get(p);
			if(v==null){
				v = new Vector<Integer>();
				childrenVec.put(p,v);
			}

			v.add(c);
		}
	}
	HashSet<Integer> foundSet = new HashSet<Integer>();

	/**
	 * Depth-first walk that collects every descendant of root. The root itself is not added to
	 * foundSet (unless a link leads back to it), and a node already found is not walked again, so
	 * a cycle of links ends the walk.
	 */
	void walkTree(Integer root){
		Vector v = childrenVec.get(root);
		if(v==null)return;
		for(int i=0;i<v.size();i++){
			Integer c = (Integer) v.elementAt(i);
			if(foundSet.add(c))walkTree(c);
		}
	}
	void moveNodes()throws SQLException{
		// These are the nodes that have a parent but were not reached from root 1.
		HashSet<Integer> all = new HashSet<Integer>(parentVec.keySet());
		all.removeAll(foundSet);

		if(all.isEmpty())return;

		HashMap<Integer,Integer> unresolved = new HashMap<Integer,Integer>();

		Statement s = con.createStatement();
		// Maps each network id to the descid of an interface marked Unresolved whose parent
		// descriptor is in that network; if a network has several, the last row read wins.
		String sqla = "select d.networkid,i.descid from ifdesc as i, desclink, descriptor as d"+
			" where ipaddress='Unresolved' and child=i.descid and d.descid=parent;";
		ResultSet rs = s.executeQuery(sqla);
		while(rs.next()){
			Integer n = new Integer(rs.getInt(1));
			Integer d = new Integer(rs.getInt(2));
			unresolved.put(n,d);
		}

		HashMap<Integer,Vector<Integer>> moves = new HashMap<Integer,Vector<Integer>>();

		// Groups the unreachable descriptors of type D by their network id.
		String sqlb = "select descid, networkid from descriptor where desctype='D'";
		rs = s.executeQuery(sqlb);
		while(rs.next()){
			Integer d = new Integer(rs.getInt(1));
			if(all.contains(d)){
				Integer n = new Integer(rs.getInt(2));
				Vector<Integer> v =	moves.get(n);
				if(v==null){
					v = new Vector<Integer>();
					moves.put(n,v);
				}
				v.add(d);
			}
		}

		Iterator it=moves.keySet().iterator();
		while(it.hasNext()){
			Integer n =(Integer) it.next();
			Integer newP=unresolved.get(n);
			// Networks with no Unresolved interface are logged and their devices are left where
			// they are.
			if(newP==null){
				Log.log("error - no unresolved found for network "+n.intValue());
				continue;
			}
			Vector v=moves.get(n);
			String inlist = "";
			// Builds a comma-separated id list for the IN clause, for example 12,15,20.
			for(int i=0;i<v.size();i++){
				if(i>0)inlist+=",";
				inlist+=((Integer)v.elementAt(i)).intValue();
			}
			// The device's parent port and its desclink row are both pointed at the Unresolved
			// interface, keeping the two tables in step.
			String sqlc = "update devicedesc set parentifport="+newP.intValue()+",newparentifport=0 where descid in ("+inlist+");";
			Log.log('3',sqlc);
			boolean b = s.execute(sqlc);
			int upcount = s.getUpdateCount();
			String sqld = "update desclink set parent="+newP.intValue()+" where child in ("+inlist+");";
			Log.log('3',sqld);
			b = s.execute(sqld);
			upcount = s.getUpdateCount();

		}

	}
	public DbFix(){
		try{
			openDatabase(); 	//open connection
			getLinks();
			// Descriptor 1 is taken as the root of the tree.
			walkTree(new Integer(1));

			moveNodes();
		}catch(Exception e){Log.logTrace(e);}
		finally{
			try{
				if(con!=null)closeDatabase(); 	//close connection
			}catch(SQLException e){Log.logTrace(e);}
		}
	}
	public static void main(String args[]){
		new DbFix();
		System.out.println("done");
	}
}
