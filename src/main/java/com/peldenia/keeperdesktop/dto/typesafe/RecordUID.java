/*
 * Record uid typed as an Id; equals only RecordUID values with that string.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class RecordUID extends Id {

	public RecordUID(String uid) {
		super(uid);
	}

}
