package com.brarobex.android.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	// Move
   	public static void moveFile(File src, File dstFolder) throws IOException {
   		// The destination keeps the source file name inside dstFolder; an existing file of that
   		// name is overwritten.
   		File dst = new File(dstFolder,src.getName());
   		InputStream in = new FileInputStream(src);
   		OutputStream out;
   		try {
   			out = new FileOutputStream(dst);
   		} catch (FileNotFoundException e) {
   			in.close();
   			throw e;
   		}

   	    // Transfer bytes from in to out
   	    boolean success = copyStream( in, out);

   	    // The source is deleted only after both streams closed without an exception; else the
   	    // failure is thrown, as the destination may be partial.
   	    if(success){
   	    	src.delete();
   	    } else {
   	    	throw new IOException("Failed to move " + src + " to " + dst);
   	    }

   	}
	
   	public static boolean copyStream(InputStream input, OutputStream output) {
   		boolean result = false;
		try {
			byte[] buffer = new byte[1024];
		    int lenght;
		    
		    while ((lenght = input.read(buffer, 0, buffer.length)) != -1) {
		      output.write(buffer, 0, lenght);
		    }
		    
		    //close streams
		    input.close();
		    // Both streams are closed here on success, and in the catch after an exception.
		    output.close();
		    
		    result=true;
		} catch (Exception e) {
			e.printStackTrace();
			try { input.close(); } catch (IOException ignored) {}
			try { output.close(); } catch (IOException ignored) {}
		}
		
		return result;
	}
}
