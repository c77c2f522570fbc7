/*
 * Folder name typed as an Id; equals only FolderID values with that name.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class FolderID extends Id {

	public FolderID(String folderName) {
		super(folderName);
	}
}
