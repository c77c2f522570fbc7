/*
 * Team uid typed as an Id; equals only TeamUID values with that string.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class TeamUID extends Id {

	public TeamUID(String uid) {
		super(uid);
	}

}
