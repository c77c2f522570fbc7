/*
 * Carries the aggregate password report: the distinct and total record password counts, the weak
 * and strong counts, and the master password strength. PasswordStrengthMeter fills these fields
 * before sending the report.
 */
package com.peldenia.keeperdesktop.gui.password;

public class UserReportParameters 
{
	private int uniqueRecordPasswords;
	private int totalRecordPasswords;
	private int weakRecordPasswords;
	private int strongRecordPasswords;
	/**
	 * Holds a fraction from 0.0 to 1.0 when set by PasswordStrengthMeter, which divides a 0–100
	 * score by 100.
	 */
	private double  masterPasswordStrength;
		
	public int getUniqueRecordPasswords() {
		return uniqueRecordPasswords;
	}
	
	public void setUniqueRecordPasswords(int uniqueRecordPasswords) {
		this.uniqueRecordPasswords = uniqueRecordPasswords;
	}
	
	public int getTotalRecordPasswords() {
		return totalRecordPasswords;
	}
	
	public void setTotalRecordPasswords(int totalRecordPasswords) {
		this.totalRecordPasswords = totalRecordPasswords;
	}
	
	public int getWeakRecordPasswords() {
		return weakRecordPasswords;
	}
	
	/**
	 * Only this setter rejects negative values, throwing IllegalStateException; the others accept
	 * any int.
	 */
	public void setWeakRecordPasswords(int weakRecordPasswords) {
		if(weakRecordPasswords < 0)
			throw new IllegalStateException("password strength not in range");
		this.weakRecordPasswords = weakRecordPasswords;
	}
	
	public int getStrongRecordPasswords() {
		return strongRecordPasswords;
	}
	
	public void setStrongRecordPasswords(int strongRecordPasswords) {
		this.strongRecordPasswords = strongRecordPasswords;
	}
	
	public double getMasterPasswordStrength() {
		return masterPasswordStrength;
	}
	
	public void setMasterPasswordStrength(double masterPasswordStrength) {
		this.masterPasswordStrength = masterPasswordStrength;
	}
	
}
