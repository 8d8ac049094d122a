/*
 * Command-line entry that runs snmpHive.generateHiveEntries, then prints a success line, or prints
 * "Exception" and rethrows.
 */
package SetupUtil;

import IvUtil.snmpHive;

public class HiveUpdate
{

   // Main driver routine.
   //
   public static void main (String[] args) throws Exception
   {
       
      try {
          snmpHive.generateHiveEntries();
          
          System.out.println("Hive Updated");
         
      } catch (Exception ex) { 
          System.out.println("Exception");
          throw ex; }
   }

}
