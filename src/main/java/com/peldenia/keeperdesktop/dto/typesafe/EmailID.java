/*
 * Email identifier; equals only other EmailID values with the same string.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class EmailID extends Id {

	public EmailID(String id) {
		super(id);
	}

}
