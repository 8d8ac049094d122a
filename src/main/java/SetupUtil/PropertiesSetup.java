package SetupUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PropertiesSetup
{
    static void usage()
    {
	System.out.println ("usage: PropertiesSetup origFile refFile resultFile");
    }

    static List<String> processLists(List<String> origDoc, List<String> refDoc)
    {
	List<String> resultDoc = new ArrayList<String>();

	// when upgrading site license, carry over site.license keys
	// regardless of their order or whether they exist in new file.
	// Save site.licence.* lines.
	List<String> siteLicenseLines = new ArrayList<String>();
	for (String line : origDoc)
	{
	    if (line.matches("\\s*site\\.license\\..*"))
	    {
		siteLicenseLines.add(line);
	    }
	}
        // write site.license entries
	if (!siteLicenseLines.isEmpty())
	{
	    resultDoc.add("#################################################################################");
	    resultDoc.add("# site license data - do not edit");
	    for (String line : siteLicenseLines)
	    {
		resultDoc.add(line);
	    }
	    resultDoc.add("# end of site license data");
	    resultDoc.add("#################################################################################");
	}

	// preserve new properties .. put original values in a map and track which ones get copied down.
	Map<String, String> valueMap = new HashMap<String, String>();
        List<String> propList        = new ArrayList<String>();

        // put name/value pairs from original file into a map keyed by property name
	// include site.license
	for (String line : origDoc)
	{
	    if (line.matches("\\s*[^#].*=.*"))
	    {
                // property value line
		String[] lp = line.trim().split("=", 2);
		valueMap.put(lp[0],line);
		propList.add(lp[0]);
	    }
	}

	// Compare values with reference properties and copy down
	//
        Set<String> propsDone = new HashSet<String>();  // keep track of properties we've copied down
	for (String line : refDoc)
	{
	    if (line.matches("\\s*[^#].*=.*"))
	    {
	        String[] lp = line.trim().split("=", 2);
		if (valueMap.containsKey(lp[0]))
		{
		    // get value line from original file instead of current line
		    line = valueMap.get(lp[0]);
                    // record that we have copied down this property
		    propsDone.add(lp[0]);
		}
	    }
            
	    resultDoc.add(line);
	}

	// now add any property found in valueMap which was not found in refDoc
	// ignore site.license lines
        //
        List<String> linesToAdd = new ArrayList<String>();
	for (String key : propList)
	{
	    if (!key.startsWith("site.license.") && !propsDone.contains(key))
	    {
		linesToAdd.add(valueMap.get(key));
	    }
	}
        // add lines from original file which were not already copied down
	if (!linesToAdd.isEmpty())
	{
		resultDoc.add("");
		resultDoc.add("### values carried from original elrovex.properties");
		resultDoc.add("");
		for (String line : linesToAdd)
		{
			resultDoc.add(line);
		}
	}
        
	return (resultDoc);
    }


    // Read lines from one file into a list
    //
    static List<String> file2List(File file) throws Exception
    {
	BufferedReader origReader = new BufferedReader(new FileReader(file));
	String         line;
	ArrayList<String> origDoc  = new ArrayList<String>();

	// build list from lines in file
	while (null != (line = origReader.readLine()))
	{
	    origDoc.add(line);
	}
	origReader.close();

	return (origDoc);
    }
    

    // Write List to file
    //
    static void writeList2File (List<String> doc, File outFile) throws Exception
    {
	BufferedWriter resultWriter = 
	    new BufferedWriter(new FileWriter (outFile));
	for (String resultLine : doc)
	{
	    resultWriter.write (resultLine);
	    resultWriter.newLine();
	}
	resultWriter.close();
    }


    // Do the work for one file
    //
    static void processFiles(File origFile, File refFile, File resultFile) 
	throws Exception
    {
	List<String>   origDoc;
	List<String>   refDoc;
	List<String>   resultDoc;

	// Get lists from files
	origDoc   = file2List (origFile);
	refDoc    = file2List (refFile);

	resultDoc = processLists (origDoc, refDoc);

	writeList2File (resultDoc, resultFile);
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
        
	    processFiles(origFile, refFile, resultFile);
	} catch (Exception e) { usage(); throw e; }
    }

}
