/*
 * Detects that the addresses stored as scan-range top parents in the local database no longer
 * belong to this host, and if so resets the setup. backupIfTopParentChanges compares
 * getDatabaseInfo's stored top parents with getIfInfo's interface addresses, which are read from
 * the local config service on port 8765. When none of them match, it deletes the aamarker rows and
 * asks the service to save a backup and then restore clean_db. It then rebuilds the network and
 * its scan ranges with setScanRange. The service requests post an XML FileAction and poll the
 * task's status until it reports complete, and failures are logged and become null results or
 * early returns.
 */
package elrovex;

import IvUtil.DatabaseConnection;
import IvUtil.Ip;
import IvUtil.Log;

import Util.XmlUtil;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public class AutoConfigure {
    /**
     * lastOnly limits the rebuilt scan ranges to the last interface address. A null info map or a
     * zero marker count ends the method before anything is changed.
     */
    public static void backupIfTopParentChanges(boolean lastOnly){
        Map dbInfo = getDatabaseInfo();
        Map ifInfo = getIfInfo();

        if(ifInfo == null){
            Log.log("ignoring possible top parent change since current config not available");
            return;	            
        }

        // Without the database's markers and top parents there is nothing to compare either.
        if(dbInfo == null){
            return;
        }
        // marker counts are stored as Integer values
        if(Integer.valueOf(0).equals(dbInfo.get("zz"))){
            return;
        }
        if(Integer.valueOf(0).equals(dbInfo.get("aa"))){
            return;
        }
        Log.log("autoconfigure: database is valid and online ");

        List ifList, tpList;
        // Both lists are fresh copies of the maps' lists, so the retainAll below leaves the maps
        // unchanged.
        ifList = object2ListOfString(ifInfo.get("if"));
        tpList = object2ListOfString(dbInfo.get("tp"));

        // The first stored top parent names the backup file, so it has to be read before retainAll
        // shrinks tpList.
        String primaryIp = null;
        if(!tpList.isEmpty()){
            primaryIp = (String)tpList.get(0);
        }
        // If any stored top parent is still an interface address, nothing has changed. With no
        // stored top parents the list stays empty, so the reset goes ahead.
        tpList.retainAll(ifList);
        if(!tpList.isEmpty()){
            return;
        }
        Log.log("autoconfigure: performing backup");

        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern("_yyyy_MMdd_HHmm");
        // The pattern gives an underscore, a four-digit year, month and day, then hours and
        // minutes, and the result is appended to the backup name.
        String ts =  sdf.format(Long.valueOf(System.currentTimeMillis()));

        // The aamarker rows are removed before the backup and restore; once they are gone, a later
        // call stops at the aa check.
        forceOffline();

        // With no stored top parent, no backup is requested, but the clean restore and the rescan
        // still happen.
        if(primaryIp != null){
            try {
                String userDirTxt = System.getProperty("user.dir");
                File userDir = new File(userDirTxt);
                // Backups go to a dbbackup directory beside the working directory, named iv_ plus
                // the primary address, the timestamp and .dmp.
                File dbBackupDir = new File(userDir.getParentFile(),"dbbackup");
                String filename = new File(dbBackupDir,"iv_"+primaryIp+ts+".dmp").toString();
                Log.log("autoconfigure: performing backup to " + filename);

                requestBackup(filename);

            } catch (Exception e) {
                Log.logTrace(e);
            }
        }

        // Its result is not checked, so scan ranges are set up even if the restore timed out or
        // failed.
        requestCleanDb();
        Log.log("autoconfigure: adjust scan ranges");
        // Without lastOnly the ranges are always rebuilt. With lastOnly they are rebuilt only when
        // there are at least two interface addresses and the last one is neither of the two
        // addresses listed.
        if(!lastOnly || 
        (ifList.size() > 1 && 
        !"0.0.0.0".equals((ifList.get(ifList.size()-1))) &&
        !"192.168.255.127".equals((ifList.get(ifList.size()-1)))
        )) {
            setScanRange(ifList, lastOnly);
        }
    }

    /**
     * Deletes every aamarker row, after which getDatabaseInfo reports aa as 0; any error is only
     * logged.
     */
    public static void forceOffline(){
        try (Connection con = DatabaseConnection.openLocalConnection()) {
            Statement stmt = con.createStatement();
            String sql = "delete from aamarker";
            stmt.executeUpdate(sql);
        } catch (Exception e) {
            Log.logTrace(e);
        }
    }

    /**
     * Every step runs inside one try, so an exception at any point, including the fixed network
     * insert, skips the remaining steps and is only logged.
     */
    public static void setScanRange(List<String> ifList, boolean lastOnly){
        try (Connection con = DatabaseConnection.openLocalConnection()) {
            Statement stmt = con.createStatement();
            String sql = "insert into network(networkid,name,agent) values (1,'Network 1','')";
            stmt.executeUpdate(sql);

            Set doneAlready = new HashSet();
            List ipList = new ArrayList(ifList);

            // With lastOnly only the last interface address gets a range, though the top parent is
            // still taken from the whole list.
            if(lastOnly){
                ipList.clear(); 
                String ipTxt = (String)ifList.get(ifList.size()-1);
                ipList.add(ipTxt);
            }

            String topParentTxt = null;
            for(Iterator it = ifList.iterator(); it.hasNext();){
                String ipTxt = (String) it.next();
                if("0.0.0.0".equals(ipTxt)){
                    continue;
                }
                topParentTxt = ipTxt;
                break;
            }

            for(Iterator it = ipList.iterator(); it.hasNext();){
                String ipTxt = (String) it.next();
                if("0.0.0.0".equals(ipTxt)){
                    continue;
                }

                if(topParentTxt == null){
                    topParentTxt = ipTxt;
                }

                Ip ip = Ip.createIp(ipTxt);

                // Each address expands to its .1 to .254 range, so a.b.c.37 gives a.b.c.1 to
                // a.b.c.254. A later address with the same start address is skipped through
                // doneAlready, which compares Ip objects by their equals.
                Ip fromIp = new Ip(ip);
                fromIp.ipPart[3] = 1;
                if(doneAlready.contains(fromIp)){
                    continue;                    
                }
                doneAlready.add(fromIp);
                Ip toIp = new Ip(ip);
                toIp.ipPart[3] = 254;

                // Each range belongs to network 1 and is marked as new.
                PreparedStatement pstmt = con.prepareStatement("insert into scanrange(networkid,ipaddressfrom,ipaddressto,topparent,isnew) values(1,?,?,?,1)");
                pstmt.setString(1, fromIp.toString());
                pstmt.setString(2, toIp.toString());
                pstmt.setString(3, topParentTxt);

                pstmt.executeUpdate();
            }

            // Queues a start scanning command once all ranges are inserted.
            sql = "insert into modification (command) values ('start scanning')";
            stmt.executeUpdate(sql);

            // The logged count covers every scanrange row, not only the rows just inserted.
            sql = "select count(*) from scanrange";
            ResultSet rs = stmt.executeQuery(sql);
            rs.next();
            int numRanges = rs.getInt(1);
            Log.log("autoconfigure: number of scanranges = " + numRanges);
        } catch (Exception e) {
            Log.logTrace(e);
        }
    }

    /**
     * Copies the list, casting each element to String, so a non-String element throws
     * ClassCastException.
     */
    static List<String> makeListOfString(List<Object> list) {
        List<String> res = new ArrayList();
        for (Iterator<Object> it = list.iterator(); it.hasNext();) {
            String s = (String)it.next();
            res.add(s);
        }
        return res;
    }

    static List<String> object2ListOfString(Object listObj) {
        List<Object> list = (List)listObj;
        return makeListOfString(list);
    }
    
    /**
     * Counts the zzmarker and aamarker rows with dummy=1 and lists every scan range's top parent.
     * Each top parent passes through Ip.createIp and back to text so it matches the form of
     * getIfInfo's entries. Any database error yields null.
     */
    public static Map<String, Object> getDatabaseInfo(){
        try (Connection con = DatabaseConnection.openLocalConnection()) {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select count(*) from zzmarker where dummy=1");
            rs.next();
            int zz = rs.getInt(1);
            rs = stmt.executeQuery("select count(*) from aamarker where dummy=1");
            rs.next();
            int aa = rs.getInt(1);
            rs = stmt.executeQuery("select topparent from scanrange");
            List topParentList = new ArrayList();
            while(rs.next()){
                Ip ip = Ip.createIp(rs.getString(1));
                topParentList.add(ip);
            }

            Map<String, Object> res = new HashMap();
            res.put("aa", new Integer(aa));
            res.put("zz", new Integer(zz));
            List<String> tp = new ArrayList();
            for(Iterator it = topParentList.iterator(); it.hasNext();){
                Ip ip = (Ip) it.next();
                tp.add(ip.toString());
            }
            res.put("tp", tp);
            return res;
        } catch (Exception e) {
            Log.logTrace(e);
        }
        return null;
    }    

    public static Map<String, Object> getIfInfo(){
        try {
            List<String> ifList = new ArrayList();
            long now = System.currentTimeMillis();
            long abortTime = now + 40000;
            Document doc = null;
            while(doc == null && System.currentTimeMillis() < abortTime){
                Thread.sleep(2000);
                doc = Util.XmlUtil.readRemoteXml("http://127.0.0.1:8765/ivConfig/ivConfig?getData=systemInfo");
            }
            if(doc == null){
                Log.log("failed to read config data from etomcat");
                return null;
            }
            NodeList nl = doc.getElementsByTagName("hostIp");

            Map<String, Object> res = new HashMap();
            for(int ix = 0; ix < nl.getLength(); ix++)
            {
                Element el = (Element)nl.item(ix);
                Ip ip = Ip.createIp(el.getAttribute("value"));
                if(ip.toString().equals("0.0.0.0")){
                    continue;
                }
                ifList.add(ip.toString());
            }
            res.put("if", ifList);
            return res;
        } catch (Exception e) {
            Log.logTrace(e);
        } 
        return null;
    }

    /**
     * Posts a saveDb FileAction for filename, takes the service's file name and task number from
     * the results element, and polls checkFileTask until the task reports complete. Returns
     * message, result, file and taskno, or null when the post gets no answer, the poll times out
     * or anything throws.
     */
    public static Map<String, Object> requestBackup(String filename) {
        try {
            // request backup
            Document reqDoc = Util.XmlUtil.stringToDom("<FileAction mode=\"saveDb\" file=\""+filename+"\"/>");
            String urlTxt = "http://127.0.0.1:8765/ivConfig/ivConfig";
            URL url = new URL(urlTxt);

            Document doc = Util.XmlUtil.submitPostXml(url, reqDoc);

            if(doc == null){
                return null;
            }

            Util.XmlUtil.domToString(doc);

            Element resultsEl = (Element)doc.getDocumentElement().getElementsByTagName("results").item(0);
            String fileName = resultsEl.getAttribute("file");
            try {
                // A name that cannot be made canonical is logged and kept as the service returned
                // it.
                fileName = new File(fileName).getCanonicalPath();
            } catch (Exception e) {
                Log.logTrace(e);
            }
            String taskno = resultsEl.getAttribute("taskno");

            long startTime = System.currentTimeMillis();

            String result = null;
            String message = null;
            do{
                // Polls every 2 seconds for up to 180000 ms (three minutes) and returns null on
                // timeout. Only "complete" ends the loop; any other result, or no answer, keeps
                // polling.
                if(System.currentTimeMillis() >= startTime+180000){
                    return null;
                }
                try{ Thread.sleep(2000);} catch(Exception e){};
                urlTxt = "http://127.0.0.1:8765/ivConfig/ivConfig?action=checkFileTask&taskno="+taskno;
                doc = Util.XmlUtil.readRemoteXml(urlTxt);
                if(doc == null){
                    continue;
                }
                resultsEl = (Element)doc.getDocumentElement().getElementsByTagName("status").item(0);
                result = resultsEl.getAttribute("result");
                message = resultsEl.getAttribute("message");
                // A busy status is only reported on standard output, and polling continues.
                if(result.equals("busy")){
                    System.out.println("warning: reported busy");
                }
            } while(!"complete".equals(result));

            Map<String, Object> map = new HashMap();
            map.put("message", message);
            map.put("result", result);
            map.put("file", fileName);
            map.put("taskno", taskno);
            return map;
        } catch (Exception e) {
            Log.logTrace(e);
        }
        return null;
    }    

    /**
     * Follows the same post-and-poll flow as requestBackup, with the same 180 s limit, but asks
     * the service to restore clean_db.
     */
    public static Map<String, Object> requestCleanDb(){
        try {
            Document reqDoc = Util.XmlUtil.stringToDom("<FileAction mode=\"restore\" file=\"clean_db\"/>");
            String urlTxt = "http://127.0.0.1:8765/ivConfig/ivConfig";
            URL url = new URL(urlTxt);

            Document doc = Util.XmlUtil.submitPostXml(url, reqDoc);

            if(doc == null){
                return null;
            }

            Util.XmlUtil.domToString(doc);

            // If the reply has no results element, item(0) is null and getAttribute throws; the
            // outer catch logs the exception and the method returns null.
            Element resultsEl = (Element)doc.getDocumentElement().getElementsByTagName("results").item(0);
            String fileName = resultsEl.getAttribute("file");
            try {
                fileName = new File(fileName).getCanonicalPath();
            } catch (Exception e) {
                Log.logTrace(e);
            }
            String taskno = resultsEl.getAttribute("taskno");

            long startTime = System.currentTimeMillis();

            String result = null;
            String message = null;
            do{
                if(System.currentTimeMillis() >= startTime+180000){
                    return null;
                }
                try{ Thread.sleep(2000);} catch(Exception e){};
                urlTxt = "http://127.0.0.1:8765/ivConfig/ivConfig?action=checkFileTask&taskno="+taskno;
                doc = Util.XmlUtil.readRemoteXml(urlTxt);
                if(doc == null){
                    continue;
                }
                resultsEl = (Element)doc.getDocumentElement().getElementsByTagName("status").item(0);
                result = resultsEl.getAttribute("result");
                message = resultsEl.getAttribute("message");
                if(result.equals("busy")){
                    System.out.println("warning: reported busy");
                }
            } while(!"complete".equals(result));

            Map<String, Object> map = new HashMap();
            map.put("message", message);
            map.put("result", result);
            map.put("file", fileName);
            map.put("taskno", taskno);
            return map;
        } catch (Exception e) {
            Log.logTrace(e);
        }
        return null;
    }    

}
