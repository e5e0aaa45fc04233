/*
 * Exercises pcbeLinuxShutdownPatch.main end to end: each test serializes a Hashtable config to
 * m11.cfg in a temporary folder, runs main on its path with standard output captured, and reads
 * the table back. A successful run must remap each periodicity code (2 to 1, 0 to 2, 1 to 0), drop
 * the entry with code 9, keep other keys, set the applied flag and leave the untouched table in
 * m11.old. A refused run must print a reason and leave the file byte-for-byte unchanged with no
 * backup. "Override" passes both the flag check and the version check.
 */
import com.apcc.m11.ds.services.ShutdownBehavior.ScheduleShutdown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the patch through main on config files written to a temporary folder. The locales "xa"
 * (version 7.0.0.1) and "xb" (version 6.1) have their own version bundles under src/test/resources.
 */
public class pcbeLinuxShutdownPatchTest {
	private static final String kShutdownEntry = "ShutdownBehavior.ScheduleShutdown";
	private static final String kPatchApplied = "PCBEPatch.ShutdownApplied";
	/**
	 * A fixed start date lets entries() assert that patching leaves every start date unchanged.
	 */
	private static final Date kStartDate = new Date(1000000000000L);
	/** The stored shutdowns of writeConfig once patched */
	private static final List kPatchedEntries = Arrays.asList("1 true 10", "2 false 20", "0 true 30");

	@Rule
	public TemporaryFolder theFolder = new TemporaryFolder();

	/**
	 * The default locale is JVM-wide and the tests change it, so it is captured here and restored
	 * after each test.
	 */
	private final Locale theDefaultLocale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(theDefaultLocale);
	}

	/**
	 * Writes m11.cfg with a weekly, a once, a daily and an unknown shutdown and another key.
	 * @param aApplied the applied flag to store, or null for none
	 */
	private File writeConfig(Boolean aApplied) throws Exception {
		ScheduleShutdown aSchedule = new ScheduleShutdown();
		aSchedule.addEntry(true, 2, kStartDate, 10);
		aSchedule.addEntry(false, 0, kStartDate, 20);
		aSchedule.addEntry(true, 1, kStartDate, 30);
		// Code 9 is not remapped: the patch drops this entry, while the backup keeps it.
		aSchedule.addEntry(true, 9, kStartDate, 40);
		Hashtable aTable = new Hashtable();
		aTable.put(kShutdownEntry, aSchedule);
		// A non-shutdown key that the patch must carry over unchanged.
		aTable.put("Other.Key", "kept");
		if (aApplied != null)
			aTable.put(kPatchApplied, aApplied);
		return writeTable(aTable);
	}

	private File writeTable(Hashtable aTable) throws Exception {
		// Every call overwrites the same m11.cfg, so a test can rewrite the config before each
		// run.
		File aFile = new File(theFolder.getRoot(), "m11.cfg");
		try (ObjectOutputStream aOutput = new ObjectOutputStream(new FileOutputStream(aFile))) {
			aOutput.writeObject(aTable);
		}
		return aFile;
	}

	private static Hashtable readTable(File aFile) throws Exception {
		try (ObjectInputStream aInput = new ObjectInputStream(new FileInputStream(aFile))) {
			return (Hashtable) aInput.readObject();
		}
	}

	/**
	 * @return each stored shutdown as "periodicity enable length", checking its start date
	 */
	private static List entries(Hashtable aTable) {
		List aList = new ArrayList();
		Iterator iter = ((ScheduleShutdown) aTable.get(kShutdownEntry)).iterator();
		while (iter.hasNext()) {
			ScheduleShutdown.ScheduleEntry aEntry = (ScheduleShutdown.ScheduleEntry) iter.next();
			assertEquals(kStartDate, aEntry.getStartDate());
			aList.add(aEntry.getPeriodicity() + " " + aEntry.getEnable() + " " + aEntry.getLengthMinutes());
		}
		return aList;
	}

	/**
	 * Runs main and returns what it printed.
	 */
	private static String runPatch(String... aArgs) {
		PrintStream aOut = System.out;
		ByteArrayOutputStream aPrinted = new ByteArrayOutputStream();
		// Output goes to a buffer with autoflush, and the finally block restores System.out even
		// if main throws.
		System.setOut(new PrintStream(aPrinted, true));
		try {
			pcbeLinuxShutdownPatch.main(aArgs);
		} finally {
			System.setOut(aOut);
		}
		return aPrinted.toString();
	}

	@Test
	public void patchRemapsScheduleKeepsBackupAndSetsFlag() throws Exception {
		File aConfig = writeConfig(null);
		String aPrinted = runPatch(aConfig.getPath());

		Hashtable aTable = readTable(aConfig);
		assertEquals(kPatchedEntries, entries(aTable));
		assertEquals("kept", aTable.get("Other.Key"));
		assertEquals(Boolean.TRUE, aTable.get(kPatchApplied));
		assertEquals(Arrays.asList("2 true 10", "0 false 20", "1 true 30", "9 true 40"),
			entries(readTable(new File(theFolder.getRoot(), "m11.old"))));
		// Splitting on the message pattern yields one more piece than there are matches, so three
		// messages are expected: one per kept entry.
		assertEquals(3, aPrinted.split("shutdown on .* is prepared\\.").length - 1);
	}

	@Test
	public void refusalsLeaveConfigAsItWas() throws Exception {
		// A null locale leaves the default in place, so only the stored flag triggers this
		// refusal.
		assertRefused(writeConfig(Boolean.TRUE), null, "Patch already applied");
		assertRefused(writeConfig(null), new Locale("xa"), "v6.x only");
		assertRefused(writeConfig(null), new Locale("xb"), "Error reading version");
		Hashtable aNoSchedule = new Hashtable();
		aNoSchedule.put("Other.Key", "kept");
		// A table without the shutdown key is refused too.
		assertRefused(writeTable(aNoSchedule), null, "no shutdowns scheduled");

		File aNotATable = theFolder.newFile("garbage.cfg");
		Files.write(aNotATable.toPath(), "not a table".getBytes());
		// Content that does not deserialize to a table makes loadStorage return false.
		assertFalse(pcbeLinuxShutdownPatch.loadStorage(aNotATable.getPath()));
	}

	@Test
	public void overridePatchesDespiteFlagAndVersion() throws Exception {
		File aConfig = writeConfig(Boolean.TRUE);
		runPatch(aConfig.getPath(), "Override");
		assertEquals(kPatchedEntries, entries(readTable(aConfig)));

		// A second config under locale "xa" checks that Override also gets past the version
		// refusal.
		Locale.setDefault(new Locale("xa"));
		aConfig = writeConfig(null);
		runPatch(aConfig.getPath(), "Override");
		assertEquals(kPatchedEntries, entries(readTable(aConfig)));
	}

	/**
	 * Runs the patch under aLocale, if given, and checks that it printed aMessage and changed nothing.
	 */
	private void assertRefused(File aConfig, Locale aLocale, String aMessage) throws Exception {
		if (aLocale != null)
			Locale.setDefault(aLocale);
		byte[] aBefore = Files.readAllBytes(aConfig.toPath());
		String aPrinted = runPatch(aConfig.getPath());
		// Resetting at once lets the next call in the same test start from the default locale.
		Locale.setDefault(theDefaultLocale);

		assertTrue(aPrinted, aPrinted.contains(aMessage));
		assertArrayEquals(aBefore, Files.readAllBytes(aConfig.toPath()));
		// Any earlier run that wrote m11.old would also make every later check in
		// refusalsLeaveConfigAsItWas fail.
		assertFalse(new File(theFolder.getRoot(), "m11.old").exists());
	}
}
