/*
 * Merges two XML files: the iprange and target elements of the original file are carried into a
 * copy of the reference file, and the result is written to a third file. main takes the three
 * paths in order (original, reference, result) and calls processFiles, which parses both files
 * with XmlUtil, merges them with processDocs and writes the result with writeDoc2File. In the
 * result, the iprange elements from the original replace those of the reference, while the target
 * elements from the original are added after whatever the reference already holds. Any exception
 * prints the usage line and is rethrown.
 */
package SetupUtil;

import Util.XmlUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AbootpdSetup
{

   // Usage
   //
   static void usage()
   {
      System.out.println ("usage: AbootpdSetup origFile refFile resultFile");
   }


   /**
    * Edits go into the Document that stringToDom builds from the reference text, not into refDoc;
    * origDoc is only read.
    */
   static Document processDocs(Document origDoc, Document refDoc)
   {
      String       refTxt    = XmlUtil.domToString(refDoc);
      Document     resultDoc = XmlUtil.stringToDom(refTxt);
      NodeList     nl;
      NodeList     existingList;
      List<Node>   nodesToDelete;
      int          index;

      /*---------------------------------------------------------------------+
      | cycle through nodes in original file to move to reference file       |
      | possibly multiple occurrences of iprange, target, etc.               |
      +---------------------------------------------------------------------*/
      nl = origDoc.getElementsByTagName("iprange");

      int nlSize = nl.getLength();
      if (0 != nlSize) {

         // getElementsByTagName returns a live NodeList, so it would grow as new iprange nodes are
         // inserted; the old nodes are copied into nodesToDelete first so that only they are
         // removed. Example: the reference has 2 iprange elements and the original has 3, so the 3
         // are inserted before the first old one, the 2 old ones are deleted, and 3 remain.
         existingList = resultDoc.getElementsByTagName("iprange");

         int existingSize = existingList.getLength();
         if (0 != existingSize) {
             /*----------------------------------------------------------*
             | create a list of node(s) to delete; new nodes are          |
             | inserted before the first of them                          |
             *----------------------------------------------------------*/
             nodesToDelete = new ArrayList<Node>();

             for (index = 0; index < existingSize; index++) {
                nodesToDelete.add(existingList.item(index));
             }

             Node existingNode = nodesToDelete.get(0);
             Node parent = existingNode.getParentNode();

             for (index = 0; index < nlSize; index++) {
                // importNode makes a deep copy owned by resultDoc, since a node from origDoc
                // cannot be inserted into another document directly.
                Node newNode = resultDoc.importNode(nl.item(index), true);
                parent.insertBefore(newNode, existingNode);
                // The "\n " text node after each inserted element puts it on its own line,
                // indented by one space.
                parent.insertBefore(resultDoc.createTextNode("\n "), existingNode);
             }

             // now delete together with whitespace
             for (Node nodeToDelete : nodesToDelete) {
                // The following sibling is removed if it is any text node, whatever its content,
                // so the new layout whitespace is not left doubled.
                Node whitespaceNode = nodeToDelete.getNextSibling();
                if (whitespaceNode != null && whitespaceNode.getNodeName().equals("#text")) {
                   nodeToDelete.getParentNode().removeChild(whitespaceNode);
                }
                nodeToDelete.getParentNode().removeChild(nodeToDelete);
             }
         } else {
             // With no iprange in the reference, the original ones are appended at the end of the
             // root element.
             for (index = 0; index < nlSize; index++) {
                Node newNode = resultDoc.importNode(nl.item(index), true);
                resultDoc.getDocumentElement().appendChild(newNode);
                resultDoc.getDocumentElement().appendChild(resultDoc.createTextNode("\n "));
             }
         }
      }

      // cycle through nodes in original file to move to reference file
      // possibly multiple occurrences of iprange, target, etc.
      nl = origDoc.getElementsByTagName("target");
      
      nlSize = nl.getLength();      
      // Target elements are only added; any target elements already in the reference stay, so a
      // target present in both files appears twice.
      for (index = 0; index < nlSize; index++) {
         // append new node first
         Node newNode = resultDoc.importNode (nl.item(index), true);
         resultDoc.getDocumentElement().appendChild(newNode);
         resultDoc.getDocumentElement().appendChild(resultDoc.createTextNode("\n "));
         
         // check whether a space is written before new node
         Node wsNode = newNode.getPreviousSibling();
         // After appending, the previous sibling is the last existing child. If it is a text node,
         // it is padded to end in a space, e.g. "\n" becomes "\n ", matching the one-space indent
         // used elsewhere.
         if (wsNode.getNodeName().equals ("#text")) {
            String existingWs = wsNode.getNodeValue();
            if (! existingWs.endsWith (" ")) {
               existingWs = existingWs + " ";
               wsNode.setNodeValue(existingWs);
            }
         }
      }

      return (resultDoc);
   }


   // Write DOM to file
   //
   static void writeDoc2File(Document doc, File file) throws Exception
   {
      String result = XmlUtil.domToString(doc);

      // FileWriter overwrites the result file and writes it in the platform default charset.
      BufferedWriter writer = 
         new BufferedWriter (new FileWriter (file));
      writer.append (result);
      writer.close();
   }


   // Do the work for one file
   //
   static void processFiles(File origFile, File refFile, File resultFile) 
      throws Exception
   {
      Document     origDoc;
      Document     refDoc;
      Document     resultDoc;

      // Get document from files
      origDoc   = XmlUtil.fileToDom (origFile);
      refDoc    = XmlUtil.fileToDom (refFile);

      resultDoc = processDocs(origDoc, refDoc);

      writeDoc2File (resultDoc, resultFile);
   }


   // Main driver routine.
   //
   public static void main (String[] args) throws Exception
   {
      File         origFile, refFile, resultFile;

      // Fewer than three arguments makes args[n] throw, which is caught below, prints usage and is
      // rethrown.
      try {
         // Compile name of source/dest files
         origFile   = new File (args[0]);
         refFile    = new File (args[1]);
         resultFile = new File (args[2]);

         processFiles(origFile, refFile, resultFile);
      } catch (Exception e) { usage(); throw e; }
   }

}
