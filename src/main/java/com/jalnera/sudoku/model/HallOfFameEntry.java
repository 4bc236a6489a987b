package com.jalnera.sudoku.model;

import android.content.Context;

import com.jalnera.sudoku.ui.MobileSudoku;
import com.jalnera.sudoku.ui.R;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 * A hall-of-fame record. Its text form is level.time.date.helpUsed.flagged.competitionId, split on
 * '.', so a level name must not contain a dot.
 */
public final class HallOfFameEntry implements Serializable, Comparable {
	private String level;
	private long time;
	private Date date;
	private boolean helpUsed;
	private boolean flagged;
	private int competitionId;
	private static HashMap<String, String> shortNameCache;
	private static HashMap<String, String> nameCache;
	public static final Comparator<HallOfFameEntry> COMPARATOR;
	
	static {
		shortNameCache = new HashMap<String, String>();
		nameCache = new HashMap<String, String>();
		// Orders nulls last, then entries made without help before those with help, then by
		// ascending time.
		COMPARATOR = new Comparator() {
			@Override
			public int compare(Object object1, Object object2) {
				return compareEntries((HallOfFameEntry)object1, (HallOfFameEntry)object2);
			}
			
			public int compareEntries(HallOfFameEntry entry1, HallOfFameEntry entry2) {
				int retValue;
				if (entry1 == null && entry2 == null) {
					retValue = 0;
				} else if (entry1 == null || entry2 == null) {
					if (entry2 != null) {
						retValue = 1;
					} else {
						retValue = -1;
					}
				} else if (!entry1.helpUsed && entry2.helpUsed) {
					retValue = -1;
				} else if (!(entry1.helpUsed && !entry2.helpUsed)) {
					retValue = Long.compare(entry1.time, entry2.time);
				} else {
					retValue = 1;
				}
				return retValue;
			}
		};
	}
	
	public HallOfFameEntry(String level, long time, long today, boolean helpUsed, boolean flagged, int competitionId) {
		this.level = level;
		this.time = time;
		this.date = new Date(today);
		this.helpUsed = helpUsed;
		this.flagged = (flagged || helpUsed);
		this.competitionId = competitionId;
	}
	
	public HallOfFameEntry(String level, long time, boolean helpUsed, boolean flagged, int competitionId) {
		this(level, time, System.currentTimeMillis(), helpUsed, flagged, competitionId);
	}
	
	/**
	 * Needs at least four dot-separated fields, and the second and third must be numbers. A
	 * missing or unparseable sixth field leaves the competition id at -1, meaning "not set".
	 */
	public HallOfFameEntry(String data) {
		String[] split = data.split("\\.");
		// The fifth field holds the flag that toString writes, so an entry made with help always
		// reads back as flagged.
		boolean flagged = (split.length >= 5 && split[4].equals("yes"));
		int competitionId = -1;
		if (split.length >= 6) {
			try {
				competitionId = Integer.parseInt(split[5]);
			} catch (NumberFormatException ex) {}
		}
		this.level = split[0];
		this.time = Long.parseLong(split[1]);
		this.date = new Date(Long.parseLong(split[2]));
		this.helpUsed = split[3].equals("yes");
		this.flagged = (flagged || helpUsed);
		this.competitionId = competitionId;
	}
	
	public String getLevel() {
		return this.level;
	}
	
	public long getTime() {
		return this.time;
	}
	
	public Date getDate() {
		return this.date;
	}
	
	public boolean isHelpUsed() {
		return this.helpUsed;
	}
	
	public boolean isFlagged() {
		return this.flagged;
	}
	
	public void setFlagged(boolean b) {
		this.flagged = b;
	}
	
	/**
	 * The opposite order to COMPARATOR: entries made with help first, then the longer time first.
	 */
	public int compareByStatus(HallOfFameEntry other) {
		if (!this.helpUsed && other.helpUsed) {
			return 1;
		}
		if (this.helpUsed && !other.helpUsed) {
			return -1;
		}
		return Long.compare(other.time, time);
	}
	
	/**
	 * Any level other than easy, medium or hard maps to the "very" label. The cache is keyed by
	 * level only, so fullScreenForced at the first call decides whether the label is cut to four
	 * characters for the rest of the run.
	 */
	public final static String getShortLabel(Context context, String level) {
		String label = shortNameCache.get(level);
		if (label == null) {
			if (level.equals("easy")) {
				label = context.getResources().getString(R.string.easy_lc);
			} else if (level.equals("medium")) {
				label = context.getResources().getString(R.string.medium_lc);
			} else if (level.equals("hard")) {
				label = context.getResources().getString(R.string.hard_lc);
			} else {
				label = context.getResources().getString(R.string.very_lc);
			}
			if (MobileSudoku.fullScreenForced && label.length() > 4) {
				label = label.substring(0, 4);
			}
			shortNameCache.put(level, label);
		}
		return label;
	}
	
	public final static String getLabel(Context context, String level) {
		String label = nameCache.get(level);
		if (label == null) {
			if (level.equals("easy")) {
				label = context.getResources().getString(R.string.easy);
			} else if (level.equals("medium")) {
				label = context.getResources().getString(R.string.medium);
			} else if (level.equals("hard")) {
				label = context.getResources().getString(R.string.hard);
			} else {
				label = context.getResources().getString(R.string.very);
			}
			nameCache.put(level, label);
		}
		return label;
	}
	
	public int getCompetitionId() {
		return competitionId;
	}
	
	public boolean isCompetition() {
		return competitionId != -1;
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder(level).append('.')
		  .append(time).append('.')
		  .append(date.getTime()).append('.')
		  .append(helpUsed ? "yes" : "no").append('.')
		  .append(flagged ? "yes" : "no").append('.')
		  .append(competitionId);
		return sb.toString();
	}
	
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof HallOfFameEntry)) {
			return false;
		}
		HallOfFameEntry otherEntry = (HallOfFameEntry)other;
		// Only date and time count, and the hash uses the date alone, which stays consistent
		// with equals.
		return date.equals(otherEntry.date) && time == otherEntry.time;
	}
	
	@Override
	public int hashCode() {
		return (int)date.getTime();
	}

	@Override
	public int compareTo(Object another) {
		return compareByStatus((HallOfFameEntry)another);
	}
}
