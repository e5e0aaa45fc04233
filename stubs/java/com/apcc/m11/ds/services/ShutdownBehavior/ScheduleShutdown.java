/*
 * Stand-in for the UPS agent's own ScheduleShutdown class, which the installed agent supplies in
 * its place. It holds only what pcbeLinuxShutdownPatch calls: the scheduled shutdowns in the order
 * they were added, each with its enable flag, periodicity code, start date and length in minutes.
 */
package com.apcc.m11.ds.services.ShutdownBehavior;

import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class ScheduleShutdown implements Serializable {
	private static final long serialVersionUID = 1L;

	/** The scheduled shutdowns, as ScheduleEntry objects */
	private Vector theEntries = new Vector();

	/**
	 * Adds a scheduled shutdown.
	 * @param aEnable whether the shutdown is enabled
	 * @param aPeriodicity the periodicity code
	 * @param aStartDate the date of the first shutdown
	 * @param aLengthMinutes the length of the shutdown in minutes
	 */
	public void addEntry(boolean aEnable, int aPeriodicity, Date aStartDate, int aLengthMinutes) {
		theEntries.add(new ScheduleEntry(aEnable, aPeriodicity, aStartDate, aLengthMinutes));
	}

	/**
	 * @return an iterator over the ScheduleEntry objects in the order they were added
	 */
	public Iterator iterator() {
		return theEntries.iterator();
	}

	/**
	 * One scheduled shutdown.
	 */
	public static class ScheduleEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		private boolean theEnable;
		private int thePeriodicity;
		private Date theStartDate;
		private int theLengthMinutes;

		ScheduleEntry(boolean aEnable, int aPeriodicity, Date aStartDate, int aLengthMinutes) {
			theEnable = aEnable;
			thePeriodicity = aPeriodicity;
			theStartDate = aStartDate;
			theLengthMinutes = aLengthMinutes;
		}

		public boolean getEnable() {
			return theEnable;
		}

		public int getPeriodicity() {
			return thePeriodicity;
		}

		public Date getStartDate() {
			return theStartDate;
		}

		public int getLengthMinutes() {
			return theLengthMinutes;
		}
	}
}
