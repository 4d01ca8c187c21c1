/*
 * Prints to standard output the MIME type that MimeTyper reports for each file named on the
 * command line, one line per argument, then exits 0. With no arguments it logs a usage line and
 * exits 1.
 */
package fc.dessy.test;

import fc.dessy.indexing.util.MimeTyper;
import fc.util.SystemProperties;
import fc.util.log.Log;
import fc.util.log.SysoutLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Just a scratch file to see how well MimeTyper is working
 * 
 * @see fc.dessy.indexing.util.MimeTyper
 */
public class MimeTyperTest {

	public static void main(String[] args) throws IOException {
		
		if(args.length > 0) {
			SystemProperties.setProperty("fc.log.level", "DEBUG");
			Log.setLogger(new SysoutLogger());
			for (int i = 0; i < args.length; i++) {
				System.out.println(mimeCheck(args[i]));
			}
			System.exit(0);
		}
		
		Log.log("Usage: MimeTyperTest filename1 [filename2 [...]]", Log.ERROR);
		System.exit(1);		
	}
	
    private static String mimeCheck(String fname) {
        File f = new File(fname);
        MimeTyper mt = null;
        String mime = null;
        // A missing path or a directory prints as null instead of stopping the loop over the
        // remaining arguments.
        if (!f.exists() || !f.isFile()) {
            Log.log("Sorry, " + fname + " does not exist or is not a regular file.", Log.ERROR);
            return null;
        }
        try {
            mt = new MimeTyper(new FileInputStream(f));
            mime = mt.getMimeType();
        } catch (FileNotFoundException e) {
            Log.log("Sorry, could not open FIS to "+fname+".", Log.ERROR, e);
            return null;
        }
        catch(IOException ioe) {
            // The failure is printed to standard output rather than logged, and mime is returned
            // still null.
            System.out.println("Unable to get mime type!!!");
        }

        return mime;
    }
}
