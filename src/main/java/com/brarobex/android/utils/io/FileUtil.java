package com.brarobex.android.utils.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	// Move
   	public static void moveFile(File src, File dstFolder) throws FileNotFoundException {
   		// The destination keeps the source file name inside dstFolder; an existing file of that
   		// name is overwritten.
   		File dst = new File(dstFolder,src.getName());
   		InputStream in = new FileInputStream(src);
   		OutputStream out = new FileOutputStream(dst);

   	    // Transfer bytes from in to out
   	    boolean success = copyStream( in, out);

   	    // The source is deleted only after both streams closed without an exception.
   	    if(success){
   	    	src.delete();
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
		    // Both streams are closed here only on success; an exception leaves them open.
		    output.close();
		    
		    result=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
