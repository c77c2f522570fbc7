package com.peldenia.keeperdesktop.sync;

import com.peldenia.keeperdesktop.db.KeeperRecord;
import com.peldenia.keeperdesktop.util.Logger;

import java.util.ArrayList;
import java.util.Set;

/**
 * Combines local and remote record sets by one of four winner rules; the result is read from
 * getMergedPasswords.
 */
public class Merge {

	//when merging there are a few options on which one wins when there is the possibility for overwriting data. That might be newest, desktop, remote or both
	
	public static final int WINNER_NEWEST = 0;
	public static final int WINNER_DESKTOP = 1;
	public static final int WINNER_REMOTE = 2;
  public static final int WINNER_BOTH = 3;

  private int winner;
	
	ArrayList<KeeperRecord> mergedPasswords;
	
	public Merge(int winner){
		this.winner = winner;
	}
	

	public boolean execute(Set<KeeperRecord> localPasswords, Set<KeeperRecord> remotePasswords){
		
		
		try{
			if(winner == WINNER_REMOTE){
				return mergeRemote(localPasswords, remotePasswords);
			}
			else if(winner == WINNER_DESKTOP){
				return mergeDesktop(localPasswords, remotePasswords);
			}	
			else if (winner == WINNER_BOTH) {
        return mergeBoth(localPasswords, remotePasswords);
      }
			else{ //newest
				// Any unknown winner value falls back to newest.
				return mergeNewest(localPasswords, remotePasswords);
			}
		}
		catch (Exception e){
			// Any exception turns into false; mergedPasswords may then be partly built.
			return false;
		}
		
	}
	
	private boolean mergeDesktop(Set<KeeperRecord> localPasswords, Set<KeeperRecord> remotePasswords) {
		mergedPasswords = new ArrayList<KeeperRecord>(localPasswords);
		
		return true;
	}

	private boolean mergeRemote(Set<KeeperRecord> localPasswords, Set<KeeperRecord> remotePasswords) {
		mergedPasswords = new ArrayList<KeeperRecord>(remotePasswords);
		return true;
	}
	
	private boolean mergeNewest(Set<KeeperRecord> localPasswords, Set<KeeperRecord> remotePasswords) {
		
		mergedPasswords = new ArrayList<KeeperRecord>(localPasswords);

    Logger.log(null, "Number of local records before merge: "+mergedPasswords.size());
    Logger.log(null, "Number of remote records before merge: "+remotePasswords.size());

		for(KeeperRecord record : remotePasswords){
			KeeperRecord found = findRecord(record, localPasswords);
			if(found == null){
				mergedPasswords.add(record); //it is a new record, so add it.
			}
			else{ //same
				// On a tie the local record stays; the newer remote one is copied into the local
				// object, which is the same one held in the merged list.
				if(record.getLastUsed() > found.getLastUsed()){ //remote record is newer, so overwrite local
					found.overwrite(record);
				}
			}
		}
		return true;
	}
	
	private boolean mergeBoth(Set<KeeperRecord> localPasswords, Set<KeeperRecord> remotePasswords) {
		
		mergedPasswords = new ArrayList<KeeperRecord>(localPasswords);

		for(KeeperRecord record : remotePasswords){
			KeeperRecord found = findRecord(record, localPasswords);
      // Remote records marked for delete are skipped before any matching.
      if (record.isMarkedForDelete()) {
        continue; // ignore records marked for delete
      }
			// found may be null when the remote record has no match.
			if(found == null){
				mergedPasswords.add(record); //it is a new record, so add it.
				continue;
			}
			if(record.isEqualToPassword(found)) {
			  // do nothing
      } else {
  			if(found.isMarkedForDelete()) { //add remote and delete local
          mergedPasswords.remove(found);
          mergedPasswords.add(record);
  			} else { //they both exist and will co-exist
            // Keeping both records needs distinct server ids; 0 marks the remote copy as having no
            // id yet.
            if(record.getServerId() == found.getServerId()) { //same server id - make the remote one unique
              record.setServerId(0);
            }
            mergedPasswords.add(record);
        }
		  }
		}

		return true;
	}

	
	/**
	 * Matches by server id first; otherwise by folder, title and secret, but never between two
	 * records that both have server ids.
	 */
	private KeeperRecord findRecord(KeeperRecord recordToMatch, Set<KeeperRecord> recordsToFindMatchIn){
		if(recordToMatch.getServerId() != 0){
			for(KeeperRecord record : recordsToFindMatchIn){
				if(record.getServerId() != 0 && record.getServerId() == recordToMatch.getServerId()){
					return record;
				}
			}
		}
		for(KeeperRecord record : recordsToFindMatchIn){
			if((recordToMatch.getServerId() != 0 && record.getServerId() != 0) || !record.getFolder().equals(recordToMatch.getFolder())){
				continue; //records that both have server ids only match by id
			}
			if(record.getTitle().equals(recordToMatch.getTitle()) && record.getSecret1().equals(recordToMatch.getSecret1())){
				return record; //just assume that if they have the same name and password, aren't both on the server and are in the same folder, then they are the same.
			}
		}
		return null;
	}
	
	

	
	public ArrayList<KeeperRecord> getMergedPasswords(){
		return mergedPasswords;
	}
	
}
