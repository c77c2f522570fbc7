/*
 * Pairs one password's clamped 0–100 strength score with how many records use it;
 * PasswordStrengthMeter keys these by password text.
 */
package com.peldenia.keeperdesktop.gui.password;

public class RecordPasswordScoreDTO 
{

	private int score;
	
	private int recordsWithThisPassword;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getRecordsWithThisPassword() {
		return recordsWithThisPassword;
	}

	public void setRecordsWithThisPassword(int recordsWithThisPassword) {
		this.recordsWithThisPassword = recordsWithThisPassword;
	}

}
