/*
 * Replaces a configuration file with its reference copy, but only if the reference contains the
 * SEARCH_STRING marker line. main takes the original, reference and result paths, and processFiles
 * calls containsMarker on the reference. If the marker is present, it saves the original as a .new
 * copy, copies the reference over the result file and deletes the reference. For server.xml it
 * also swaps tomcat-users.xml with tomcat-users.xml.bak in the same way.
 */
package SetupUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class WebSetup
{
    
   static final String SEARCH_STRING = "Do not modify this line 31320190304 https ad";
    
   
   // Usage
   //
   static void usage()
   {
      System.out.println ("usage: WebSetup origFile refFile resultFile");
   }

   
   // Check whether the file contains the version marker line
   //
   static boolean containsMarker(File file) throws Exception
   {
      BufferedReader fileReader = 
         new BufferedReader (new FileReader (file));
      String         line;
      boolean        foundFlag = false;
      
      // search lines for the marker
      while (null != (line = fileReader.readLine())) {
         if (line.contains(SEARCH_STRING))
         {
           foundFlag = true;
           break;
         }
      }
      fileReader.close();

      return (foundFlag);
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
   static void processFiles(File origFile, File refFile, File resultFile, boolean isServerXML) 
      throws Exception
   {

      boolean   foundFlag;
  
      
      // check whether the reference file carries the marker
      foundFlag = containsMarker (refFile);

      if (foundFlag)
      {
          Files.copy(origFile.toPath(), new File(origFile.getPath() + ".new").toPath(), StandardCopyOption.REPLACE_EXISTING);
          
          Files.copy(refFile.toPath(), resultFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
          // Because the reference is deleted, a second run finds no reference file and fails in
          // containsMarker.
          refFile.delete();
          
          if (isServerXML)
          {
              File origUserFile = new File("tomcat-users.xml");
              File refUserFile = new File ("tomcat-users.xml.bak");
              
             Files.copy(origUserFile.toPath(), new File(origUserFile.getPath() + ".new").toPath(), StandardCopyOption.REPLACE_EXISTING);          
             // Requires tomcat-users.xml and tomcat-users.xml.bak to exist in the working
             // directory; if either is missing, Files.copy throws after server.xml has already
             // been replaced.
             Files.copy(refUserFile.toPath(), origUserFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
             refUserFile.delete();
          }
      }
   }


   // Main driver routine.
   //
   public static void main (String[] args) throws Exception
   {
      File         origFile, refFile, resultFile;

      try {
          
        
         // Compile name of source/dest files
         origFile   = new File (args[0]);
         refFile    = new File (args[1]);
         resultFile = new File (args[2]);
         
         // Only the exact name server.xml (in any letter case) counts, so a path such as
         // conf/server.xml does not trigger the user-file swap.
         boolean isServerXML = (args[0] != null && args[0].equalsIgnoreCase("server.xml"));
         processFiles(origFile, refFile, resultFile, isServerXML);
         
      } catch (Exception e) { usage(); throw e; }

   }

}
