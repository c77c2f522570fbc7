/*
 * Carries the outcome of a shared folder update: record metadata, shared folder data and a
 * team-to-folder link. Each part is filled and read through its own setter and getter, and any
 * part left unset stays null.
 */
package com.peldenia.keeperdesktop.db.result;

import com.peldenia.keeperdesktop.dto.BadSharedFolderDTO;
import com.peldenia.keeperdesktop.dto.RecordMetaDataDTO;
import com.peldenia.keeperdesktop.dto.TeamSharedFolderDTO;

public class SharedFolderUpdateDBResult {
    private RecordMetaDataDTO recordMetaDataDTO;
    /**
     * The field holds a BadSharedFolderDTO, not a SharedFolderDTO, even though its accessors are
     * named getSharedFolderDTO and setSharedFolderDTO.
     */
    private BadSharedFolderDTO sharedFolderDTO;
    private TeamSharedFolderDTO teamSharedFolderDTO;

    public RecordMetaDataDTO getRecordMetaDataDTO() {
        return recordMetaDataDTO;
    }

    public void setRecordMetaDataDTO(RecordMetaDataDTO recordMetaDataDTO) {
        this.recordMetaDataDTO = recordMetaDataDTO;
    }

    public BadSharedFolderDTO getSharedFolderDTO() {
        return sharedFolderDTO;
    }

    public void setSharedFolderDTO(BadSharedFolderDTO sharedFolderDTO) {
        this.sharedFolderDTO = sharedFolderDTO;
    }

    public TeamSharedFolderDTO getTeamSharedFolderDTO() {
        return teamSharedFolderDTO;
    }

    public void setTeamSharedFolderDTO(TeamSharedFolderDTO teamSharedFolderDTO) {
        this.teamSharedFolderDTO = teamSharedFolderDTO;
    }
}
