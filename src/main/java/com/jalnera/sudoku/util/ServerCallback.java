/*
 * Parses a pipe-separated server reply into a success flag, optional toast text, competition
 * timing and captions, and a downloaded puzzle, and exposes them through getters. Fields are read
 * strictly in order, so a field is set only when every earlier one is present; absent ones stay
 * null, zero, or -1 for the competition id. Competition start and end arrive as offsets and become
 * absolute clock millis at parse time. The parsing constructor does not keep the raw reply;
 * callers store it with setRawResult.
 */
package com.jalnera.sudoku.util;

import java.io.Serializable;

public final class ServerCallback implements Serializable {

    private String rawResult;

    private boolean success = false;

    // if set, it means that the server returned a message to be shown as toast
    private String toastMsg;

    // competition data
    private int competitionId = -1;
    private long start;
    private long end;
    private String upcomingCaption;
    private String upcomingMsg;

    // competition in progress data
    private String inProgRessCaption;
    private String inProgressMsg;

    // downloaded puzzle data
    private String downloadMsg;
    private String description;
    private String level;
    private String puzzle; 

    public ServerCallback() {
    }

    // Parses a '|' separated server response:
    // success|toastMsg (or -1), or
    // success|competitionId|startIn|endIn|upcomingCaption|upcomingMsg|inProgressCaption|inProgressMsg|downloadMsg|description|level|puzzle
    // where any trailing fields may be missing.
    public ServerCallback(String rawResult) {
        // String.split drops trailing empty strings, so empty trailing fields count as missing; an
        // empty reply yields one empty field, which parses as not successful.
        String []line = rawResult.split("\\|");

        int i = 0;

        // which line are we on
        if (line.length > i) {
            // line 1 - trueOrFalse
            this.success = Boolean.parseBoolean(line[i]);
            // parseBoolean accepts only "true", in any case; any other text gives false.
            ++i;

            // Exactly two fields are read as a status reply, not a competition: "-1" means no
            // competition, and any other text becomes the toast message.
            if (line.length == 2) {
                // toast only

                if (line[1].equals("-1")) {
                    // COMPETITION = false
                    this.competitionId = -1;
                } else {
                    // messageToUser
                    this.toastMsg = line[1];
                }
            } else if (line.length > i) {
                // COMPETITION, line 2 - competitionId
                this.competitionId = Integer.parseInt(line[i]);
                // With three or more fields the second must be an integer, or
                // NumberFormatException escapes the constructor.
                ++i;

                if (line.length > i) {
                    // COMPETITION, line 3 - start
                    long now = System.currentTimeMillis();
                    // Both offsets are added to the same now, so end is measured from the reply
                    // time, not from start. For example, "true|7|60000|3600000" gives start = now
                    // + 60000 and end = now + 3600000.
                    long since = Long.parseLong(line[i]);
                    this.start = now + since;
                    ++i;

                    if (line.length > i) {
                        // COMPETITION, line 4 - end
                        long duration = Long.parseLong(line[i]);
                        this.end = now + duration;
                        ++i;

                        if (line.length > i) {
                            // COMPETITION, line 5 - upcomingCaption
                            this.upcomingCaption = line[i];
                            ++i;

                            if (line.length > i) {
                                // COMPETITION, line 6 - upcomingMsg
                                this.upcomingMsg = line[i];
                                ++i;

                                if (line.length > i) {
                                    // COMP IN PROGESS, line 7 - inProgRessCaption
                                    this.inProgRessCaption = line[i];
                                    ++i;

                                    if (line.length > i) {
                                        // COMP IN PROGESS, line 8 - inProgMsg
                                        this.inProgressMsg = line[i];
                                        ++i;

                                        if (line.length > i) {
                                            // DOWNLOAD, line 9 - downloadMsg
                                            this.downloadMsg = line[i];
                                            ++i;

                                            if (line.length > i) {
                                                // DOWNLOAD, line 10 - description
                                                this.description = line[i];
                                                ++i;

                                                if (line.length > i) {
                                                    // DOWNLOAD, line 11 - level
                                                    this.level = line[i];
                                                    ++i;

                                                    // The twelfth field is the last one read; any later
                                                    // fields are ignored.
                                                    if (line.length > i) {
                                                        // DOWNLOAD, line 12 - puzzle
                                                        this.puzzle = line[i];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public String getRawResult() {
        return rawResult;
    }

    public void setRawResult(String rawResult) {
        this.rawResult = rawResult;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isCompetition() {
        // Uses the same -1 sentinel as Result.isCompetition.
        return competitionId != -1;
    }

    public String getToastMsg() {
        return toastMsg;
    }

    public int getCompetitionId() {
        return competitionId;
    }

    /**
     * Absolute millis, or zero when the reply had no start field.
     */
    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getUpcomingCaption() {
        return upcomingCaption;
    }

    public String getUpcomingMsg() {
        return upcomingMsg;
    }

    public String getInProgRessCaption() {
        return inProgRessCaption;
    }

    public String getInProgressMsg() {
        return inProgressMsg;
    }

    public String getDownloadMsg() {
        return downloadMsg;
    }

    public String getDescription() {
        return description;
    }

    public String getLevel() {
        return level;
    }

    public String getPuzzle() {
        return puzzle;
    }
}
