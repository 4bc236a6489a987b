/*
 * Parses a pipe-separated server reply into fields read through getters; being Serializable lets
 * it travel in a Bundle. A reply of exactly two fields holds a status plus either -1 or a text
 * message. Longer replies carry a numeric code, two durations turned into absolute times, and up
 * to eight more text fields taken in order. code stays -1 unless a numeric code was parsed, and
 * hasCode tests for that.
 */
package com.jalnera.sudoku.model;

import java.io.Serializable;

public final class ScoreResult implements Serializable {
	private long cacheUntil;
	private long timeoutAt;
	private boolean success;
	private String param1;
	private String param2;
	private String param3;
	private String param4;
	private String downloadMessage;
	private String description;
	private String level;
	private String puzzle;
	private String message;
	private String body;
	private int code;
	
	public ScoreResult() {
		success = false;
		code = -1;
	}
	
	public ScoreResult(String data) {
		success = false;
		code = -1;
		//success|code|cache_for|expire_in|param1|...|param4|downloadMessage|description|level|puzzle
		String[] split = data.split("\\|");
		int length = split.length;
		if (length > 0) {
			success = Boolean.parseBoolean(split[0]);
			// Example: "false|some text" sets success to false and message to "some text", leaving
			// code at -1.
			if (length == 2) {
				if (split[1].equals("-1")) {
					code = -1;
				} else {
					message = split[1];
				}
			} else if (length > 1) {
				// Throws NumberFormatException when the second field of a longer reply, or either
				// duration, is not a number.
				code = Integer.parseInt(split[1]);
				if (length > 2) {
					long now = System.currentTimeMillis();
					// Durations are added to the parse time; example: a third field of 60000 makes
					// cacheUntil one minute after parsing.
					cacheUntil = now + Long.parseLong(split[2]);
					if (length > 3) {
						timeoutAt = now + Long.parseLong(split[3]);
						if (length > 4) {
							param1 = split[4];
							if (length > 5) {
								param2 = split[5];
								if (length > 6) {
									param3 = split[6];
									if (length > 7) {
										param4 = split[7];
										if (length > 8) {
											downloadMessage = split[8];
											if (length > 9) {
												description = split[9];
												if (length > 10) {
													level = split[10];
													if (length > 11) {
														puzzle = split[11];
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
	
	/**
	 * The network task stores the trimmed response text here as is, without parsing it.
	 */
	public void setBody(String bod) {
		body = bod;
	}
	
	public boolean isSuccess() {
		return success;
	}
	
	public boolean hasCode() {
		return code != -1;
	}
	
	public String getMessage() {
		return message;
	}
	
	public int getCode() {
		return code;
	}
	
	public long getCacheUntil() {
		return cacheUntil;
	}
	
	public long getTimeoutAt() {
		return timeoutAt;
	}
	
	public String getDownloadMessage() {
		return downloadMessage;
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
