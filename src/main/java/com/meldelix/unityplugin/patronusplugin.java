/*
 * Reads, writes, checks and deletes files in the private files directory of the package named in
 * sharedPackageName, by opening that package's Context from the calling application. Each public
 * method first calls GetSharedContext and returns early when that package cannot be opened: the
 * three string methods return "", and the write does nothing. Callers must therefore read "" as
 * "could not tell" rather than as false. Results come back as strings, either "true"/"false" or
 * the file's text, and failures are logged instead of thrown.
 */
package com.meldelix.unityplugin;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class patronusplugin {
	private static final String TAG = "PATRONUS_PLUGIN_TAG";
	/**
	 * Package whose files every method acts on; it must be installed on the device, or each call
	 * returns early.
	 */
	private static String sharedPackageName = "com.meldelix.patronus";
	
	public static String DoesSharedFileExist(Application application, String filename) {
		Context sharedContext = GetSharedContext(application.getApplicationContext());
		String returnVal = "";
		
		if (sharedContext == null) return returnVal;
		
		try {
			// getFileStreamPath resolves the name inside the other package's files directory.
			// openFileInput, openFileOutput and deleteFile use that same directory, so all four
			// methods see one set of files.
			File fullPath = sharedContext.getFileStreamPath(filename);
			returnVal = String.valueOf(fullPath.exists());
			Log.e(TAG, "DoesSharedFileExist - " + returnVal);
		}catch(Exception e) {
			Log.e(TAG, "Exception caught attempting to check for shared file");
		}
		
		return returnVal;
	}
	
	public static String RemoveSharedFile(Application application, String filename) {
		Context sharedContext = GetSharedContext(application.getApplicationContext());
		String returnVal = "";
		
		if (sharedContext == null) return returnVal;
		
		try {
			// deleteFile returns false when nothing was removed, which includes a file that never
			// existed, so "false" covers both cases.
			boolean wasDeleted = sharedContext.deleteFile(filename);
			returnVal = String.valueOf(wasDeleted);
			Log.e(TAG, "RemoveSharedFile - returnVal = " + returnVal);
		}catch(Exception e) {
            Log.e(TAG, "Exception caught attempting to remove shared file");
		}
		
		return returnVal;
	}

	public static String ReadFileFromSharedContext(Application application, String filename) {
		Context sharedContext = GetSharedContext(application.getApplicationContext());
		String returnVal = "";
		
		if (sharedContext == null) return returnVal;
		
        try {
        	FileInputStream fis = sharedContext.openFileInput(filename);
        	byte[] buf = new byte[1024];
        	// Reads to the end in chunks of up to 1024 bytes and decodes the whole file at once, so
        	// no character is split. An empty file gives "".
        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        	int len;
        	while ((len = fis.read(buf)) != -1) {
        		bytes.write(buf, 0, len);
        	}
        	fis.close();
        	returnVal = new String(bytes.toByteArray(), "UTF-8");
        	Log.e(TAG, "ReadFileFromSharedContext - returnVal = " + returnVal);
        } catch (Exception e) {
            Log.e(TAG, "Exception caught attempting to read shared file");
        }
        
        return returnVal;
	}
	
	public static void WriteFileToSharedContext(Application application, String filename, String content) {
		Context sharedContext = GetSharedContext(application.getApplicationContext());
		if (sharedContext == null) return;
		
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any existing file rather than appending, so a successful write
			// leaves only content in the file.
			fos = sharedContext.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(content.getBytes());
			fos.close();
	        Log.e(TAG, "WriteFileToSharedContext file written");
		}catch(Exception e) {
			Log.e(TAG, "Exception caught attempting to write to shared file");
			try { if (fos != null) fos.close(); } catch (Exception ignored) { }
		}
	}
	
	protected static Context GetSharedContext(Context context) {
		Context sharedCtx;
		
		try {
        	// createPackageContext throws when the package is not installed; catching it here
        	// turns that into null, the value every caller checks before touching files.
        	sharedCtx = context.createPackageContext(sharedPackageName, Context.CONTEXT_IGNORE_SECURITY);
        }catch(Exception ex) {
        	Log.e(TAG, "Exception caught attempting to fetch shared context!");
        	sharedCtx = null;
        }
		
		return sharedCtx;
	}
}
