/*
 * Shared folder uid typed as an Id; equals only SharedFolderUID values with that string.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class SharedFolderUID extends Id {
	public SharedFolderUID(String uid) {
		super(uid);
	}
}
