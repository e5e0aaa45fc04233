import com.apcc.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class pcbeLinuxShutdownPatch {
	private static final String kShutdownEntry = "ShutdownBehavior.ScheduleShutdown";
	private static final String kPatchApplied = "PCBEPatch.ShutdownApplied";	
	private static final String kBackupConfigFileName = "m11.old";
	private static final String kOverrideCheck = "Override";
	private static final int kMajorVersionMax = 7;
	
	private static ScheduleShutdown theScheduleShutdown;
	
	private static String theConfigFileName;
	private static Hashtable theStorageEntries;
	
	/** The resource base name */
    private static final String kResourceBasename = "com.apcc.m11.components.picard.I18N.picard";
    /** Resources table indexed by locale */
    private static Hashtable theResources = new Hashtable();
    /** Version identifier */
    private static final String kVersion = "ProductVersion";
    
    private static OutputStream theOutput;
    
	public static void main(String args[]) {
		if (args.length >= 1){
		    String filename = args[0];
		    boolean overrideFlag = false;

		    if (args.length >= 2 && args[1].equals(kOverrideCheck))
			overrideFlag = true;		    
		    
		    if(!loadStorage(filename) ) {
				writeData("Error reading m11.cfg file." + "/" + "Patch failed to apply.");
				System.exit(1);
		    }

			        //If the patch should be applied, update the schedules
				if(applyPatch(overrideFlag)) {
		    	updateSchedules();
			}
		}
	}
	
	/**
	 * Checks version and whether patch has been applied to determine
	 * whether patch should be applied.
	 * @param overrideFlag flag to override current flags
	 * @return flag indicating whether to apply patch.
	 */
	private static boolean applyPatch(boolean overrideFlag){
		boolean performPatch = true;
		
		try{
			// A missing, null or non-Boolean flag throws here and is swallowed, leaving
			// performPatch true, so a store without the flag is treated as unpatched.
			performPatch = !((Boolean) theStorageEntries.get(kPatchApplied)).booleanValue();
		}catch(Exception e){
		}

		//Only do all this work if it is needed
		if (performPatch && !overrideFlag){
			try{
			String aProductVersion = getPropertyValue(Locale.getDefault(), kVersion);
			String aMajorVersion = null;
			String aMinorVersion = null;
			String aPatchVersion = null;
			String aVersionPrefix = null;
			String aVersionPostfix = null;
			StringTokenizer st = null;
			
			st = new StringTokenizer(aProductVersion,".");
			if (st.countTokens() == 4) {
				aMajorVersion = st.nextToken();	
				aMinorVersion = st.nextToken();
				aPatchVersion = st.nextToken();				
			}
			
			if (aMajorVersion != null){
				//Only if the major version is below kMajorVersionMax
				if(new Integer(aMajorVersion).intValue() < kMajorVersionMax){
					performPatch = true;
				}else{
					performPatch = false;
				}
			}else{
				writeData("Error reading version.  This patch is only intended for PCBE 6.x customers.");		
				performPatch = false;
			}
			
			if(performPatch == false){		
				//If false, then print message again and abort.
				writeData("This patch is for PowerChute Business Edition v6.x only.  Patch not applied.");
			}
			
			}catch(Exception e){
				writeData("Could not get version information.  This patch is only intended for PCBE 6.x customers.");		
				performPatch = false;
			}
		}else if (!overrideFlag){
			//If false, then print message again and abort.
			writeData("Patch already applied.  Cannot apply twice.");
		}

		return performPatch || overrideFlag;
	}
	
	/**
	 * Retrieves the current shutdown schedule and makes any updates based on the new behavior.
	 */	
	public static void updateSchedules(){
	
	try{
		// The backup is taken from the in-memory table before the shutdown entry is removed, so it
		// still holds the original schedule.
		if (theStorageEntries.containsKey(kShutdownEntry))
			backupConfigFile();

		try{
			// Removing the entry means any later write of the table lacks the old schedule until
			// the rebuilt one is put back.
			theScheduleShutdown = (ScheduleShutdown) theStorageEntries.remove(kShutdownEntry);
		}catch(Exception e){
		}

		ScheduleShutdown scheduleShutdown = new ScheduleShutdown();

		if(theScheduleShutdown != null) {

			ScheduleShutdown.ScheduleEntry scheduleEntry;
			Iterator iter = theScheduleShutdown.iterator();
			while(iter != null && iter.hasNext()) {

				scheduleEntry = (ScheduleShutdown.ScheduleEntry) iter.next();
				int periodicity = scheduleEntry.getPeriodicity();
				// Remap the stored periodicity codes to the new behavior codes
				if( periodicity == 2){
					writeData("Weekly shutdown on " + scheduleEntry.getStartDate() + " is prepared."); 
					writeData("");
					scheduleShutdown.addEntry(scheduleEntry.getEnable(), 1, scheduleEntry.getStartDate(), scheduleEntry.getLengthMinutes());
				} else if(periodicity == 0){
					writeData("Once shutdown on " + scheduleEntry.getStartDate() + " is prepared."); 
					writeData("");
					scheduleShutdown.addEntry(scheduleEntry.getEnable(), 2, scheduleEntry.getStartDate(), scheduleEntry.getLengthMinutes());
				} else if(periodicity == 1){
					writeData("Daily shutdown on " + scheduleEntry.getStartDate() + " is prepared."); 
					writeData("");
					scheduleShutdown.addEntry(scheduleEntry.getEnable(), 0, scheduleEntry.getStartDate(), scheduleEntry.getLengthMinutes());
				}								
			}//while

			writeData("Finished Modifying shutdowns.  Storing data.");
			
			// The applied flag is stored only after the rebuilt schedule is written, so a failed
			// write leaves the store without the flag and the patch can run again.
			if (writeData(kShutdownEntry, scheduleShutdown)){
				writeData(kPatchApplied, new Boolean(true));
			
			}
		}//if scheduleEntry exists
		else{
			// No schedule entry means nothing is written and the applied flag is not set.
			writeData("There are no shutdowns scheduled.  No need to apply patch.");
		}
		
		}catch (Exception e){
			writeData("");
			writeData("An error occurred with the patch.  Please contact APC Support");		
			writeData("");
		}		
		
	}
	
	/**
	 * Perform write of an object in theStorageEntries.
	 */
	public static boolean writeData(String key, Object data) {
		ObjectOutputStream objectOutputStream;
		boolean returnFlag = false;	
		
		// The table is updated in memory before the file write, so it holds the new value even
		// when the write fails.
		theStorageEntries.put(key,data);

		try {
			// Each call rewrites the whole table over the config file rather than appending.
			objectOutputStream = new ObjectOutputStream(new FileOutputStream(theConfigFileName));

			objectOutputStream.writeObject(theStorageEntries);
			objectOutputStream.close();
			
			returnFlag = true;
		}catch(java.io.IOException e){
			writeData("A Write error occurred with the patch.  Please contact APC Support. " + e);
			writeData("");	
		}	
	
		return returnFlag;
	}

	
	  /** 
     * Method to read all names and corresponding objects from a
     * persistent store. 
     *
     * The names and object are stored in theStorageEntries.
     *
     * @param aFilename is the store.
     *
     * @return true when data read and false when not
     */
    static boolean loadStorage (String aFilename) {
	boolean returnFlag = false;
	ObjectInputStream objectInputStream;
	FileInputStream aConfigInput = null;

	theConfigFileName = aFilename;
	// Starts from an empty table so that a failed read leaves no entries from an earlier load.
	theStorageEntries = new Hashtable();
	
	try {
	    aConfigInput = new FileInputStream (theConfigFileName);
	    objectInputStream =
				    new ObjectInputStream (aConfigInput);

	    theStorageEntries=(Hashtable)objectInputStream.readObject();
	    returnFlag = true;
	}catch(Exception e){
		// Read failures of any kind, including a file that is not a serialized Hashtable, end up
		// here and make loadStorage return false.
		writeData("A Read error occurred with the patch.  Please contact APC Support. " + e);
		writeData("");		
	}finally{
		// The config file is closed before the patch rewrites it.
		try{
			if (aConfigInput != null)
				aConfigInput.close();
		}catch(IOException e){
		}
	}

	return returnFlag;	

    }//eof method

	 /**
     * Return I18N version of resource with specified key.
     *
     * @param aSelectedLocale the user's locale
     * @param aKey the resource key
     *
     * @return the resource string, or null if no bundle found
     */
    private static String getPropertyValue (Locale aSelectedLocale,
					    String aKey) {
		String returnValue = null;
		ResourceBundle resourceBundle = getResource(aSelectedLocale);
		if (null != resourceBundle) {
		    // getString throws MissingResourceException for an absent key; applyPatch catches it
		    // as a version read failure.
		    returnValue = resourceBundle.getString(aKey);
		}
		return returnValue;
    }


	/**
      * Return resource for specified locale and add it to the resources
      * table.
      *
      * @param aSelectedLocale the user's locale
      *
      * @return the resource bundle
      */
	private static ResourceBundle getResource (Locale aSelectedLocale) {
		ResourceBundle resource =
		( ResourceBundle )theResources.get( aSelectedLocale );
		if ( null == resource ) {
			resource =
			ResourceBundle.getBundle( kResourceBasename, aSelectedLocale );
			// getBundle throws rather than returning null when no bundle is found, so a missing
			// bundle surfaces as an exception to the caller.
			if (null != resource)
			theResources.put( aSelectedLocale, resource );
		}
		return resource;
	}


	/**
	 * backup m11.cfg file.
	 * Copies the old m11.cfg file before overwriting it with new data.
	 */
	private static void backupConfigFile() {
		try{
			File theFile =  new File(theConfigFileName);
			String parentString = theFile.getParent();
			File backupLocation;
			ObjectOutputStream objectOutputStream;
			
			// A bare filename has no parent, so no backup is made and only a message is printed.
			if (parentString != null){
				// The backup goes next to the config file under a fixed name and overwrites any
				// earlier backup.
				backupLocation = new File(parentString + File.separator + kBackupConfigFileName);
				if(!backupLocation.exists()){
					backupLocation.createNewFile();
				}	
				objectOutputStream = new ObjectOutputStream(new FileOutputStream(backupLocation));
				objectOutputStream.writeObject(theStorageEntries);
				objectOutputStream.close();
				
			}
			else{
				writeData("An error occurred creating a backup to the m11.cfg file.");		
			}	
		}catch (IOException e){
				writeData("An error occurred creating a backup to the m11.cfg file.");		
				writeData("");		
		}		
	}
	
	/**
	 * Writes error string and handles null.
	 * @param aString String to display
	 */
	private static void writeData(String aString){
		try{
			// Null messages are skipped silently instead of printing "null".
			if(aString != null){
				System.out.println(aString);
			}
		}catch(Exception e){
		}
	}
	
}
