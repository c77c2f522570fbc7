/*
 * Creates the login command and the shared-folder update command, passing each argument straight
 * to the command's constructor in the same order, with no checks or copies made here.
 */
package com.peldenia.keeperdesktop.factory;

import com.peldenia.keeperdesktop.dto.SharedFolderRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateRecordDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateTeamDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUpdateUserDTO;
import com.peldenia.keeperdesktop.dto.SharedFolderUserDTO;
import com.peldenia.keeperdesktop.dto.TeamDTO;
import com.peldenia.keeperdesktop.dto.typesafe.EmailID;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.dto.typesafe.SharedFolderUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.server.clientencryption.LoginCommand;
import com.peldenia.keeperdesktop.server.clientencryption.SharedFolderUpdateCommand;

import java.util.Collection;

public class CommandFactory {
	
	public LoginCommand getLoginCommand(KeeperSession keeperSession) {
		return new LoginCommand(keeperSession);
	}

	/**
	 * Groups the changes into add, update and remove collections for users, records and teams;
	 * removals identify users by EmailID and records by RecordUID, while teams are removed by
	 * TeamDTO.
	 */
	public SharedFolderUpdateCommand getSharedFolderUpdate(
			KeeperSession session, SharedFolderUID sharedFolderUID,
			byte[] sharedFolderKey, String name, long revision,
			String operation,
			Collection<SharedFolderUpdateUserDTO> addUsers,
			Collection<SharedFolderUserDTO> updateUsers,
			Collection<EmailID> removeUsers,
			Collection<SharedFolderUpdateRecordDTO> addRecords,
			Collection<SharedFolderRecordDTO> updateRecords,
			Collection<RecordUID> removeRecords,
			Collection<SharedFolderUpdateTeamDTO> addTeams,
			Collection<SharedFolderTeamDTO> updateTeams,
			Collection<TeamDTO> removeTeams) {
		
		// Argument order must match the SharedFolderUpdateCommand constructor exactly; name and
		// operation are both Strings, so swapping them would still compile.
		return new SharedFolderUpdateCommand(
				session, sharedFolderUID,
				sharedFolderKey, name, revision,
				operation, addUsers,
				updateUsers, removeUsers,
				addRecords, updateRecords,
				removeRecords, addTeams,
				updateTeams, removeTeams);
	}
}
