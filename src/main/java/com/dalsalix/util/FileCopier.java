package com.dalsalix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCopier
{
	protected boolean _cancel = false;
	protected int totalFilesCopied = 0;
	protected int maxFiles = 0;

	/**
	 * This method counts the entries of a directory tree.
	 * 
	 * @param sourceLocation
	 * @param knownFiles
	 * @throws IOException
	 */
	public int CountFiles(File sourceLocation, int knownFiles) throws IOException
	{
		// Each directory adds its child count plus one for itself, and subdirectories recurse; a
		// plain file adds nothing.
		int totalFiles = knownFiles;
		if (sourceLocation.isDirectory())
		{
			String[] children = sourceLocation.list();
			for (int index = 0; index < children.length; index++)
			{
				// Names that are blank after trimming are skipped.
				if (children[index].trim().length() > 0)
				{
					File childFile = new File(sourceLocation.getAbsolutePath(), children[index]);
					if (childFile.isDirectory())
					{
						//Get the file count of the child directory
						totalFiles = CountFiles(childFile, totalFiles);
					}
				}
			}		
			// Subdirectories are counted here as children too. E.g. directory A with file f and
			// subdirectory B holding file g: B gives 2, then A adds 2 + 1, so the total is 5.
			totalFiles += children.length + 1;
		}
		
		return totalFiles;
	}
	
	/**
	 * This method copies a single file to the target location.
	 * 
	 * @param sourceLocation
	 * @param targetLocation
	 * @throws IOException
	 */
	public int CopyFile(File sourceLocation, File targetLocation) throws IOException
	{
		// Does nothing for a directory or after Cancel; always returns 0.
		if (!sourceLocation.isDirectory() && !_cancel)	
    	{
			try
			{
	    		// The target is deleted and recreated so the copy starts from an empty file;
	    		// failures here are only logged.
	    		if (targetLocation.exists())
	    			targetLocation.delete();
			} 
			catch (Exception e)
			{
				LogLib.Instance().insertLog("Deleting backup target file error");
			}
    		InputStream in = new FileInputStream(sourceLocation);
    		try 
    		{
	            targetLocation.createNewFile();
    		}
    		catch(Exception e)
    		{
    			LogLib.Instance().insertLog("Creating backup file error");
    		}
    		OutputStream out = null;
    		try
    		{
    			out = new FileOutputStream(targetLocation);

    			// Transfer bytes from in to out
    			byte[] buf = new byte[1024];
    			int len;
    			// Copies in 1 KB chunks until read reports end of stream.
    			while ((len = in.read(buf)) > 0) {
    				out.write(buf, 0, len);
    			}
    		}
    		finally
    		{
    			in.close();
    			if (out != null)
    				out.close();
    		}
    	}
        
        return 0;
	}

	/**
	 * This method copies a directory tree, or a single file, to the target location.
	 * 
	 * @param sourceLocation
	 * @param targetLocation
	 * @param totalFilesCopied
	 * @throws IOException
	 */
	public int CopyDirectory(File sourceLocation, File targetLocation, int totalFilesCopied) throws IOException
	{
		int result = 0;

		//If source is a directory then copy the directory
		if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
            	targetLocation.mkdir();
            }

            String[] children = sourceLocation.list();
            for (int index = 0; index < children.length; index++) {
            	// Skips blank names and the . and .. entries, and no further child is started once
            	// cancelled.
            	if ( !_cancel && (children[index].trim().length() > 0 && 
	    			  (!children[index].equals(".")) &&
	    			  (!children[index].equals(".."))
	    			 )	
	    		   )
	    		{
    				//Recursively copy the children
            		CopyDirectory(new File(sourceLocation, children[index]),
                                 new File(targetLocation, children[index]), 
                                 this.totalFilesCopied);
	    		}
            }	
            // Only this directory's children plus one are added to the passed count; results of
            // the recursive calls are not summed.
            result = totalFilesCopied + (children.length + 1);
        } else if (!_cancel) {
        	//If source is file then copy the file
			try
			{
	    		if (targetLocation.exists())
	    			targetLocation.delete();
			} 
			catch (Exception e)
			{
				LogLib.Instance().insertLog("Deleting backup target file error");
			}
    		InputStream in = new FileInputStream(sourceLocation);
    		try 
    		{
	            targetLocation.createNewFile();
    		}
    		catch(Exception e)
    		{
    			LogLib.Instance().insertLog("Creating backup file error");
    		}
    		OutputStream out = null;
    		try
    		{
    			out = new FileOutputStream(targetLocation);

    			// Transfer bytes from in to out
    			byte[] buf = new byte[1024];
    			int len;
    			while ((len = in.read(buf)) > 0) {
    				out.write(buf, 0, len);
    			}
    		}
    		finally
    		{
    			in.close();
    			if (out != null)
    				out.close();
    		}
        }

		return result;
	}

	/**
	 * This method cancels the process of file copying.
	 */
	public void Cancel()
	{
		// Checked before each child and each file, so a file already being copied finishes first.
		_cancel = true;
	}
}
