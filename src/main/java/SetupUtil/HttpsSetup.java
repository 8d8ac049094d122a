/*
 * Switches HTTPS on or off by rewriting marker comment lines in tomcat8/conf/web.xml and
 * tomcat8/conf/server.xml, and sets server.xml's keystore line. main stores the mode, platform and
 * password in static fields and calls processFiles. processFiles may read the password from
 * https/https.config and check the keystore, then handles each file in turn: it backs the file up
 * to .bkh, calls file2List to read it and record marker positions in the static index fields,
 * calls processWeb or processServer to rewrite those lines, and writes the file back. The index
 * fields are shared state, so file2List must run on a file before it is processed. Failures set
 * error, which becomes the process exit status.
 */
package SetupUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

public class HttpsSetup
{
   
   // Usage
   //
   static void usage()
   {
      System.out.println ("usage: HttpsSetup enable  or  HttpsSetup disable ");
   }

   ////website section
   static int web_start_index = 0;
   static int web_end_index = 0;
 
   ////server section
   static int server_start_index = 0;
   /**
    * Position of the last line containing keystoreFile= in server.xml.
    */
   static int server_keystore_index = 0;
   static int server_end_index = 0;

   //process parameters
   static boolean enable = true;
   static boolean linux = false;
   static String password = null;
   static String selfsigned = null;
   
   /**
    * Exit status passed to System.exit: 0 on success, 1 after any reported problem.
    */
   static int error = 0;
   
   final static String VERSION = "Do not modify this line 31020171219 https ad";
   
   
   final static String WEB_START_STRING = "remove this line to enable automatic forwarding and then restart Tomcat";
   /**
    * This text is a substring of WEB_START_STRING, so a start line matches both; file2List
    * therefore tests for the start string first.
    */
   final static String WEB_END_STRING = "remove this line to enable automatic forwarding";
   /**
    * When enabling, both marker lines are replaced by this self-contained comment, so the block
    * between them, which the markers had enclosed in an XML comment, becomes live; disabling
    * writes back the opening "<!--" and closing "-->" lines.
    */
   final static String WEB_REPLACE_STRING = "  <!--                     enable automatic forwarding                     -->";
    
   
   final static String SERVER_START_STRING = "- remove this line to enable HTTPS";
   final static String SERVER_END_STRING = "  remove this line to enable HTTPS";
   final static String SERVER_SELF_SIGNED_KEYSTORE_STRING_LINUX = "           keystoreFile=\"/opt/intravue/autoip/https/intravue.keystore\" keystorePass=\"intravue\"";
   final static String SERVER_KEYSTORE_STRING_LINUX = "           keystoreFile=\"/opt/intravue/autoip/https/https.keystore\" keystorePass=\"";
   final static String SERVER_SELF_SIGNED_KEYSTORE_STRING = "           keystoreFile=\"../https/intravue.keystore\" keystorePass=\"intravue\"";
   final static String SERVER_KEYSTORE_STRING = "           keystoreFile=\"../https/https.keystore\" keystorePass=\"";
   final static String SERVER_REPLACE_STRING = "  <!--                     enable HTTPS                                   -->";
   
   
    /**
     * Changes origDoc in place and returns the same list. Nothing changes unless both markers were
     * found with start before end.
     */
    static List<String> processWeb(List<String> origDoc)
   {
      List<String> resultDoc = origDoc;
           
      if ((web_start_index!=0) && (web_end_index!=0) && (web_start_index<web_end_index) )
      {
         if (enable)
         {
            resultDoc.set(web_start_index, WEB_REPLACE_STRING);
            resultDoc.set(web_end_index, WEB_REPLACE_STRING);
         }

          else
            {
            resultDoc.set(web_start_index, "  <!-- " + WEB_START_STRING);
            resultDoc.set(web_end_index, "       " + WEB_END_STRING+"  -->");
            }

      }
      return (resultDoc);
   }

   
   /**
    * Like processWeb, the marker lines change only when both were found in order. The keystore
    * line is rewritten only when enabling and is left as it is when disabling.
    */
   static List<String> processServer (List<String> origDoc)
   {
      List<String> resultDoc = origDoc;
      
      if ((server_start_index!=0) && (server_end_index!=0) 
         && (server_start_index<server_end_index))
      {
         if (enable)
         {
           resultDoc.set(server_start_index, SERVER_REPLACE_STRING);
           resultDoc.set(server_end_index, SERVER_REPLACE_STRING);
         }

          else
            {
                resultDoc.set(server_start_index, "  <!-- remove this line to enable HTTPS");
               resultDoc.set(server_end_index, "       " + SERVER_END_STRING+"     -->");
            
            }
      }
      
      // With no password, the self-signed keystore and its fixed password are used. Otherwise
      // https.keystore is used, with the password escaped for the attribute and closed by a
      // quote: abc gives keystorePass="abc", a&b gives keystorePass="a&amp;b".
      if (server_keystore_index > 0)
      {
          
          if (enable)
          {
              // & is escaped first so that the & introduced by &lt; and &quot; is not escaped
              // again; for example, a<b becomes a&lt;b.
              String xmlPassword = (password==null) ? null
                  : password.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
              if (linux)
              {
                  if (password==null)
                  {
                      resultDoc.set(server_keystore_index, SERVER_SELF_SIGNED_KEYSTORE_STRING_LINUX);
                  }
                  else
                  {
                        resultDoc.set(server_keystore_index, SERVER_KEYSTORE_STRING_LINUX + xmlPassword+"\"");
                  }
              }
              else
              {
                   if (password==null)
                  {
                      resultDoc.set(server_keystore_index, SERVER_SELF_SIGNED_KEYSTORE_STRING);
                  }
                  else
                  {
                        resultDoc.set(server_keystore_index, SERVER_KEYSTORE_STRING + xmlPassword+"\"");
                  }
                
              }
          }
                
      }
    
  
      return (resultDoc);
   }

  

   static List<String> file2List(File file, boolean isWeb) throws Exception
   {
      BufferedReader origReader = 
         new BufferedReader (new FileReader (file));
      String         line;
      ArrayList<String> origDoc = 
         new ArrayList<String>();

      // build list from file lines, recording the positions of the marker lines
      while (null != (line = origReader.readLine())) {
         origDoc.add(line);
         if (isWeb)
         {
             if (enable)
             {
                   if (line.contains(WEB_START_STRING))
                    {
                       web_start_index = origDoc.size()-1;
                    }
                     else if (line.contains(WEB_END_STRING))
                     {
                          web_end_index = origDoc.size()-1;
                    }
             }
             else
             {
                  if (line.contains(WEB_REPLACE_STRING))
                    {
                        // This relies on the start index being 0 before reading, which main sets.
                        if (web_start_index == 0)
                        {
                            web_start_index = origDoc.size()-1;
                        }
                        else
                        {
                            web_end_index = origDoc.size()-1;
                        }

                    }
             }
               
         }
         else
         {
              if (enable)
         {
               // In enable mode a keystoreFile= line that also holds the start marker is recorded
               // only as the start; otherwise the last keystoreFile= line wins.
               if (line.contains(SERVER_START_STRING))
                    {
                       server_start_index = origDoc.size()-1;
                    }
                    else
                        if (line.contains("keystoreFile="))
                        {
                           server_keystore_index = origDoc.size()-1;
                        }
                    else 
                        if (line.contains(SERVER_END_STRING))
                        {
                           server_end_index = origDoc.size()-1;
                        }
         }
         
             else
             {
                   if (line.contains(SERVER_REPLACE_STRING))
                    {
                        if (server_start_index == 0)
                        {
                            server_start_index = origDoc.size()-1;
                        }
                        else
                        {
                            server_end_index = origDoc.size()-1;
                        }

                    }
                    else 
                        if (line.contains("keystoreFile="))
                        {
                           server_keystore_index = origDoc.size()-1;
                        }
            }   
        }
      }
      origReader.close();

      return (origDoc);
   }


   /**
    * The first non-empty line that does not start with "<!--" becomes the password, untrimmed, and
    * only if none was given on the command line; later lines are read but ignored.
    */
   static void extractPassword(File file) throws Exception
   {
        BufferedReader origReader = 
         new BufferedReader (new FileReader (file));
        String         line;
        
      while (null != (line = origReader.readLine())) {
          if (!line.startsWith("<!--"))
          {
              if (password==null)
                  {
                  if (line.length()>0)
                        password = line;
                }

          }
      }
       origReader.close();
   }
   
   static void writeList2File (List<String> doc, File outFile) throws Exception
   {
      BufferedWriter resultWriter = 
      new BufferedWriter (new FileWriter (outFile));
      for (String resultLine : doc) {
         resultWriter.write (resultLine);
         resultWriter.newLine();
      }
      resultWriter.close();
   }
   
   // Do the work for one file
   //
   static void processFiles() 
      throws Exception
   {
      List<String>   origDoc,resultDoc;
 
      File target;
      try 
      {

          // Relative paths resolve against the working directory.
          target=new File("https/https.config");
          if (password==null)
          {
              try
              {
                  extractPassword(target);
              }
              catch(Exception e)
              {
                  System.out.println("");
                  System.out.println("Problem reading https.config!!");
                  System.out.println("");
                  error = 1;
                  return;
              }
          }

          // Any fourth argument forces the self-signed keystore and also skips the keystore check
          // below.
          if (selfsigned != null)
              password = null;
          
          // The keystore is checked only when enabling with a password: it must exist, open with
          // that password and hold the alias "tomcat". Otherwise the method returns before either
          // file is touched.
          if ((enable) && (password!=null))
          {

             target = new File ("https/https.keystore");
             if (!target.exists())
             {
                 System.out.println("");
                  System.out.println("https.keystore does not exist!!");
                  System.out.println("");
                  error = 1;
                  return;
             }
              
              
              //load and search for tomcat alias
              KeyStore ks;
              try {
                  ks = KeyStore.getInstance(KeyStore.getDefaultType());
                  char[] pwd = password.toCharArray();
                  FileInputStream fis = null;
                  try {
                      fis = new FileInputStream(target);
                      // A wrong password or a damaged file shows up here as an IOException or
                      // CertificateException, handled by the "Issue loading" branch.
                      ks.load(fis, pwd);
                      
                     if (!ks.containsAlias("tomcat"))
                     {
                         System.out.println("");
                         System.out.println("https.keystore does not contain the alias of 'tomcat' !!");
                         System.out.println("");
                         error = 1;
                         return;
                     }

                  } catch (FileNotFoundException e)
                  {
                         System.out.println("");
                         System.out.println("https.keystore does not exist!!");
                         System.out.println("");
                         error = 1;
                         return;
                  } catch (KeyStoreException e)
                    {
                        System.out.println("");
                         System.out.println("KeyStore has not been initialized.");
                         System.out.println("");
                         error = 1;
                         return;
                    } catch(NoSuchAlgorithmException | CertificateException | IOException e) 
                       {
                            System.out.println("");
                            System.out.println("Issue loading https.keystore!!");
                            System.out.println("Check keystore and check keystore password in https.config ");

                            System.out.println("");
                            error = 1;
                            return;
                       }
                  finally {
                      // Closing the stream can itself throw an IOException, which the outer catch
                      // reports as a read problem.
                      if (fis != null) {
                          fis.close();
                      }
                  }
              } catch (KeyStoreException ex) 
                    {
                        System.out.println("");
                        System.out.println("Issue with KeyStore type");
                        System.out.println("");
                        error = 1;
                        return;
                    }
                 catch (IOException ex) 
                    {
                        // The keystore could not be accessed
                        System.out.println("");
                        System.out.println("Issue reading https.keystore!!");
   
                        System.out.println("");
                        error = 1;
                        return;
                    }
          }
          
          
          //back up server.xml and web.xml and rewrite them with https constants
          target = new File ("tomcat8/conf/web.xml");
          // The .bkh backup is taken before reading and is overwritten on every run.
          Files.copy(target.toPath(), new File(target.getPath() + ".bkh").toPath(), StandardCopyOption.REPLACE_EXISTING);
          
          origDoc   = file2List(target, true);
          resultDoc = processWeb(origDoc);
          writeList2File (resultDoc, new File ("tomcat8/conf/web.xml"));

          
          // server.xml is handled after web.xml, so an exception here leaves web.xml already
          // rewritten.
          target = new File ("tomcat8/conf/server.xml");
          Files.copy(target.toPath(), new File(target.getPath() + ".bkh").toPath(), StandardCopyOption.REPLACE_EXISTING);
          
          origDoc   = file2List(target, false);
          resultDoc = processServer(origDoc);
          writeList2File (resultDoc, new File ("tomcat8/conf/server.xml")); 
 

    }
    catch (Exception e) {throw e; }
      

   }


   /**
    * argv is the command line argument list for this program:
    * enable/disable, optional "l" for linux, optional keystore password
    * and optional self-signed flag. Exits with the error status.
    */
   public static void main (String[] argv) throws Exception
   {

      // The static fields are reset so that each run starts from "not found", enabled, non-Linux
      // and no password.
      try{
      web_start_index = 0;
      web_end_index = 0;
      server_start_index = 0;
      server_end_index = 0;
      enable = true;
      linux = false;
      password = null;
        
      // Any first argument other than "disable" enables HTTPS; a missing argument throws, which
      // prints usage and sets error to 1.
      if(argv[0].equals("disable")){
         enable = false;
      }
      if (argv.length > 1 && argv[1].equals("l"))
      {
          linux = true;
      }
      if (argv.length > 2)
      {
          password = argv[2];
      }
      if (argv.length > 3)
      {
          selfsigned = argv[3];
      }
        
        processFiles();


      } catch (Exception e) {usage();error = 1;throw e;}
     finally{
          // Because exit runs in finally, the process always ends with the error status (1 after
          // any caught exception), and the rethrown exception does not propagate past this point.
          System.exit(error);
     }

   }
}
