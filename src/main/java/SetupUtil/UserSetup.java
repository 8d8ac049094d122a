package SetupUtil;

import Util.XmlUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UserSetup
{
   
   // Find digest value in server.xml file
   static boolean findDigest(File serverXml) throws Exception
   {
       boolean foundFlag = false;
       NodeList realms;
       Element  realm;

      // get server.xml file document
      Document sdoc = XmlUtil.fileToDom(serverXml);

      realms = sdoc.getElementsByTagName("Realm");
      
      // Only the first Realm element is checked; a missing Realm or digest attribute reads as
      // empty and counts as not MD5.
      realm = (Element)realms.item(0);
      
      String digest = (realm == null) ? "" : realm.getAttribute("digest");
      if ("MD5".equals(digest))
          foundFlag = true;
      
      
      return (foundFlag);
   }

   // Do the work for one file
   //
   static void processFiles(File origFile, File refFile, File resultFile) 
      throws Exception
   {
      boolean   foundFlag;
  
      
      // check whether the old server.xml uses an MD5 digest
      foundFlag = findDigest (origFile);

      // When MD5 is found, the current tomcat-users.xml is kept as .new, the .bak copy replaces
      // it, and the .bak is then deleted. Otherwise nothing changes.
      if (foundFlag)
      {
          Files.copy(resultFile.toPath(), new File(resultFile.getPath() + ".new").toPath(), StandardCopyOption.REPLACE_EXISTING);
          Files.copy(refFile.toPath(), resultFile.toPath(), StandardCopyOption.REPLACE_EXISTING);   
          refFile.delete();
      }
      
 
   }
   

   // Main driver routine.
   //
   public static void main (String[] args) throws Exception
   {
      File         origFile, refFile, resultFile;

      try {
          // Fixed names, resolved against the working directory.
          origFile   = new File ("server.xml.bak");
          refFile   = new File ("tomcat-users.xml.bak");

          if(origFile.exists())
          {
              if(refFile.exists())
              {   
                  // Compile name of source/dest files
                  resultFile = new File ("tomcat-users.xml");

                  processFiles(origFile, refFile, resultFile);
              }
              else
              {
                  System.out.println("tomcat-users.xml.bak does not exist");
              }

          }
          else
          {
             System.out.println("old configuration is acceptable");

          }

      } catch (Exception e) { System.out.println("Exception"); throw e;}
   }
}
