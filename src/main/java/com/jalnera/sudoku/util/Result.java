/*
 * A finished game's record holds the level key, the time, the finish date, whether help was used,
 * an upload flag and a competition id, and it round-trips through a dot-separated string written
 * by toString and read by the String constructor. Results that used help are marked uploaded on
 * construction. comparator ranks help-free results before help results and then shorter times
 * first, while compareTo gives the reverse order. The static convert methods turn level keys into
 * cached display strings.
 */
package com.jalnera.sudoku.util;

import android.content.Context;

import com.jalnera.sudoku.R;
import com.jalnera.sudoku.ui.MobileSudoku;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public final class Result implements Comparable<Result>, Serializable {

    public static final Comparator<Result> comparator = new Comparator<Result>() {
        public int compare(Result r1, Result r2) { 
            // Nulls sort after any result.
            if(r1 == null && r2 == null) return 0;
            if(r1 != null && r2 == null) return -1;
            if(r1 == null && r2 != null) return 1;
            if(!r1.helpUsed && r2.helpUsed) return -1;
            if(r1.helpUsed && !r2.helpUsed) return 1;
            // Within the same help status, time is ascending, so the fastest result comes first.
            return (int)(r1.time - r2.time);
        }
    };

    private String level;
    private long time;
    private Date date;
    private boolean helpUsed;
    private boolean isUploaded;
    private int competitionId;

    @Override
    public boolean equals(Object o) {
        if (o instanceof Result) {
            Result other = (Result) o;
            // Equality uses only the finish date and the time and ignores level and flags;
            // hashCode uses only the date, which matches this.
            return date.equals(other.date) && time == other.time;
        }

        return false;
    }

    @Override
    public int hashCode() {
        return (int)date.getTime();
    }

    /**
     * Display-name caches keyed by level; they are filled on first lookup and never cleared, so
     * text resolved with the first context is kept for the process.
     */
    private static HashMap<String, String> levels = new HashMap<String, String>();
    private static HashMap<String, String> levelsUC = new HashMap<String, String>();

    public Result(String toString) {
        // Expects level.time.millis.help.uploaded.competitionId as written by toString, so the
        // level must not contain a dot and fewer than four fields throws. For example,
        // "hard.90000.5000.yes.no.-1" gives help used, uploaded forced to yes and no competition.
        String[] strs = toString.split("\\.");
        boolean isUplData = strs.length >= 5 && strs[4].equals("yes");
        int competitionId = -1;
        // A missing or non-numeric sixth field leaves the id at -1, which isCompetition reads as
        // no competition.
        if (strs.length >= 6) {
            try {
                competitionId = Integer.parseInt(strs[5]);
            } catch (NumberFormatException e) {
            }
        }
        level = strs[0];
        time = Long.parseLong(strs[1]);
        date = new Date(Long.parseLong(strs[2]));
        helpUsed = strs[3].equals("yes");
        isUploaded = isUplData || helpUsed;
        this.competitionId = competitionId;
    }

    public Result(String level, long time, boolean helpUsed, boolean isUploaded, int competitionId) {
        // Stamps the result with the current clock time.
        this(level, time, System.currentTimeMillis(), helpUsed, isUploaded, competitionId);
    }
    public Result(String level, long time, long millis, boolean helpUsed, boolean isUploaded, int competitionId) {
        this.level = level;
        this.time = time;
        date = new Date(millis);
        this.helpUsed = helpUsed;
        this.isUploaded = isUploaded || helpUsed;
        this.competitionId = competitionId;
    }

    public String getLevel() {
        return level;
    }

    public long getTime() {
        return time;
    }

    public Date getDate() {
        return date;
    }

    public boolean isHelpUsed() {
        return helpUsed;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    public void setUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    @Override
    public int compareTo(Result o) {
        if (!helpUsed && o.helpUsed) return 1;
        if (helpUsed && !o.helpUsed) return -1;
        // Opposite of comparator: a help-free result compares greater, and within the same status
        // a shorter time compares greater. For example, this time 60000 against 90000 gives 30000.
        return (int)(o.time - time);
    }

    public static final String convert(Context ctx, String level) {
        String ret = levels.get(level);
        // Any unrecognised key falls through to the "very" string.
        if (ret == null) {
            if (level.equals("easy")) {
                ret = ctx.getResources().getString(R.string.easy_lc);
            } else if (level.equals("medium")) {
                ret = ctx.getResources().getString(R.string.medium_lc);
            } else if (level.equals("hard")) {
                ret = ctx.getResources().getString(R.string.hard_lc);
            } else {
                ret = ctx.getResources().getString(R.string.very_lc);
            }
            // The four-character cut happens before caching, so the flag's value at the first
            // lookup of each level decides the stored text.
            if (MobileSudoku.fullScreenForced && ret.length() > 4) {
                ret = ret.substring(0, 4);
            }
            levels.put(level, ret);
        }
        return ret;
    }

    public static final String convertUC(Context ctx, String level) {
        String ret = levelsUC.get(level);
        if (ret == null) {
            if (level.equals("easy")) {
                ret = ctx.getResources().getString(R.string.easy);
            } else if (level.equals("medium")) {
                ret = ctx.getResources().getString(R.string.medium);
            } else if (level.equals("hard")) {
                ret = ctx.getResources().getString(R.string.hard);
            } else {
                ret = ctx.getResources().getString(R.string.very);
            }
            levelsUC.put(level, ret);
        }

        return ret;
    }

    public int getCompetitionId() {
        return competitionId;
    }

    public boolean isCompetition() {
        return competitionId != -1;
    }

    @Override
    public String toString() {
        return new StringBuilder(level).append('.')
                .append(time).append('.')
                .append(date.getTime()).append('.')
                .append(helpUsed ? "yes" : "no").append('.')
                .append(isUploaded ? "yes" : "no").append('.')
                .append(competitionId).toString();
    }
}
