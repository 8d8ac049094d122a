package elrovex;

import IvUtil.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class subst {
    public static void main(String[] args) {
        if (args.length<3) {System.out.println("usage: infile outfile patt=val [patt=val].."); System.exit(1);}
        try {

            File infile = new File(args[0]);
            File outfile = new File(args[1]);
            BufferedReader fr = new BufferedReader(new FileReader(infile));
            BufferedWriter fw = new BufferedWriter(new FileWriter(outfile));

            String line;
            // Patterns apply in argument order, each replaced wherever it is found, the search going
            // on after each inserted value (so a value may hold its own pattern); later patterns also
            // see earlier replacements. Values may contain '='. Arguments without '=' or with an
            // empty pattern are ignored.
            while (null != (line=fr.readLine())) {// every line
                for (int i=2; i<args.length; i++) {
                    String[] r = args[i].split("=",2);
                    int from = 0;
                    if (r.length>=2 && r[0].length()>0) while (true) {
                        int p = line.indexOf(r[0],from);
                        if (p>=0) {
                            line = line.substring(0,p) + r[1] + line.substring(p+r[0].length());
                            from = p+r[1].length();
                        } else break;
                    }
                }
                fw.write(line);
                // Writes the platform line separator, whatever the input used.
                fw.newLine();
            }

            fr.close();
            fw.close();

        }
        catch (Exception e) {Log.logTrace(e); System.exit(1);}
    }
}
