package elrovex;

import IvUtil.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Limits the size of the events table.
 * For each description and class only the most recent events are kept:
 * eventlog.perclass.limit for classes above 99,
 * eventlog.perclass.longterm.limit for the others.
 * The oldest kept event gets a note that previous similar events were discarded.
 */
public class RefineEventLog {

  /**
   * Remove all excess events of each description and class.
   * Prepends its sql operation with a call to the
   * refineEventLog stored procedure.
   * @param con Connection to the IpVision database.
   */
  public static void execute(Connection con) {
    String maxNoEventsPerClassTxt = System.getProperty("eventlog.perclass.limit", "50");
    int maxNoEventsPerClass = 50;
    // Unparseable values fall back to 50 and 250.
    try {
      maxNoEventsPerClass = Integer.parseInt(maxNoEventsPerClassTxt);
    } catch (NumberFormatException nfe) {
      maxNoEventsPerClass = 50;
    }
    String maxNoLongTermEventsPerClassTxt = System.getProperty("eventlog.perclass.longterm.limit", "250");
    int maxNoLongTermEventsPerClass = 50;
    try {
      maxNoLongTermEventsPerClass = Integer.parseInt(maxNoLongTermEventsPerClassTxt);
    } catch (NumberFormatException nfe) {
      maxNoLongTermEventsPerClass = 250;
    }
    Statement stmt =null;
    ResultSet rs = null;
    try {
      // execute the refineEventLog stored procedure
      stmt = con.createStatement();
      String sql = "call refineEventLog();";
      stmt.executeUpdate(sql);

      // Newest first, so each list below starts with the most recent event ids.
      sql = "select eventid,descid,class from event order by eventid desc";
      rs = stmt.executeQuery(sql);

      Map<Integer,Map<Integer,List<Integer>>> descid2Map = new HashMap<Integer,Map<Integer,List<Integer>>>();
      while (rs.next()) {
        int eventid = rs.getInt(1);
        int descid = rs.getInt(2);
        int eventclass = rs.getInt(3);
        Map<Integer,List<Integer>> class2List = descid2Map.get(descid);
        if (class2List == null) {
          class2List = new HashMap<Integer,List<Integer>>();
          descid2Map.put(descid,class2List);
        }
        List<Integer> list = class2List.get(eventclass);
        if (list == null) {
          list = new ArrayList<Integer>();
          class2List.put(eventclass,list);
        }
        list.add(Integer.valueOf(eventid));
      }

      List<Integer> eventidToRevise = new ArrayList<Integer>();
      List<Integer> eventIdToRemove = new ArrayList<Integer>();
      for (Map<Integer,List<Integer>> map : descid2Map.values()) {
        for (Integer classInt : map.keySet()) {
          List<Integer> list = map.get(classInt);
          // classes above 99 are limited by eventlog.perclass.limit
          int maxThisClass = classInt.intValue() > 99 ? maxNoEventsPerClass : maxNoLongTermEventsPerClass;
          // Example: with a limit of 50 and 70 events, index 49, the oldest kept, is revised and
          // the 20 older ones are deleted.
          if (list.size() > maxThisClass) {
            // remember the last event id we are keeping
            eventidToRevise.add(list.get(maxThisClass-1));
            eventIdToRemove.addAll(list.subList(maxThisClass, list.size()));
          }
        }
      }
      // Sorting only sets the order of ids inside the IN lists.
      Collections.sort(eventidToRevise);
      Collections.sort(eventIdToRemove);

      // change the descriptions of the eventToRevise
      if (!eventidToRevise.isEmpty()) {
        // there are older entries which need to be edited
        sql = "update event set description=concat(substring(description from 1 for 219),' (previous similar events discarded)') where eventid in ("+intListToString(eventidToRevise)+");";
        // The description is cut to 219 characters before the 36 character note is added, so the
        // result is at most 255 characters.
        stmt.executeUpdate(sql);
      }

      if (!eventIdToRemove.isEmpty()) {
        // there are entries above the limit that needed to be discarded
        sql = "delete from event where eventid in ("+intListToString(eventIdToRemove)+");";
        stmt.executeUpdate(sql);
      }

    } catch (SQLException sqle) {
      Log.logTrace(sqle);
    } finally {
      // Failures while closing are ignored.
      try {
        if (rs != null) {
          rs.close();
        }
        if (stmt != null) {
          stmt.close();
        }
      } catch (SQLException sqle) {}
    }
  }

  static String intListToString(List<Integer> list) {
    StringBuffer sb = new StringBuffer();
    // An empty list yields an empty string, which callers avoid by checking isEmpty first.
    if (!list.isEmpty()) {
      sb.append(list.get(0).toString());
      int sz = list.size();
      for (int i = 1; i < sz; i++) {
        sb.append(",");
        sb.append(list.get(i).toString());
      }
    }
    return sb.toString();
  }

}
