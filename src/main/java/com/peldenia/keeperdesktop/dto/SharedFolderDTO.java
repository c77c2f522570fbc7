/*
 * A shared folder with its key, revision and a display name that can be changed, sorted by name
 * without regard to case. Equality and hash code come from SharedFolderObject and use only the
 * folder id, so two instances with different names or revisions are still equal even though
 * compareTo may not return 0 for them.
 */
package com.peldenia.keeperdesktop.dto;

import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;

public class SharedFolderDTO extends SharedFolderObject  implements Comparable<SharedFolderDTO>{

    private final byte[] sharedFolderKey;
    private final long revision;
    private String name;

    public SharedFolderDTO(SharedFolderUID sharedFolderUID, byte[] sharedFolderKey, long revision, String name) {
        super(sharedFolderUID);
        this.sharedFolderKey = sharedFolderKey;
        this.revision = revision;
        this.name = name;
    }

    public byte[] getSharedFolderKey() {
        return sharedFolderKey;
    }

    public long getRevision() {
        return revision;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return super.sharedFolderUID + ", revision=" + revision;
    }

    @Override
    public int compareTo(SharedFolderDTO sharedFolderDTO) {
        // The null check on this folder's name comes first. So when both names are null,
        // a.compareTo(b) and b.compareTo(a) both return -1.
        if(name == null)
            return -1;
        if(sharedFolderDTO.getName() == null)
            return 1;

        // Both names are lowercased first, so "alpha" sorts before "Beta".
        return name.toLowerCase().compareTo(sharedFolderDTO.getName().toLowerCase());
    }
}
