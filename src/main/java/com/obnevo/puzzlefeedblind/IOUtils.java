/*
 * Static stream helper: copy moves all bytes from an input stream to an output stream through
 * 2048-byte buffers and returns the byte count.
 */
package com.obnevo.puzzlefeedblind;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils{
	private static final int BUFFER_SIZE = 2048;
	  private IOUtils() {
	  }

	  /**
	   * Both streams are closed whether or not the copy fails, and close errors go to
	   * DBUtil.postError instead of being thrown; flush runs only if the loop finishes.
	   */
	  public static int copy(InputStream in, OutputStream out) throws java.lang.Exception, IOException {
	      byte[] buffer = new byte[BUFFER_SIZE];
	      BufferedInputStream bin = new BufferedInputStream(in, BUFFER_SIZE);
	      BufferedOutputStream bout = new BufferedOutputStream(out, BUFFER_SIZE);
	      int count = 0, n = 0;
	    try {
	      while ((n = bin.read(buffer, 0, BUFFER_SIZE)) != -1) {
	        bout.write(buffer, 0, n);
	        count += n;
	      }
	      bout.flush();
	    }finally
	    {
	    	try{ bout.close(); }catch(IOException e){ DBUtil.postError(e); }
	    	try {bin.close();}catch(IOException e){ DBUtil.postError(e); }
	    }
	      return count;
	  }
	}
