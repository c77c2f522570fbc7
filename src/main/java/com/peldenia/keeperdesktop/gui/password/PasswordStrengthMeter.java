/*
 * Rates password strength by adding positive components and subtracting deductions on one Score,
 * shows the rating on a progress bar, and keeps a session map from each record password's text to
 * its score and the number of records sharing it. scorePassword runs the adders first and then the
 * deductions; requirmentsMetScore must follow charactersScore because it reads the values that
 * step sets. When a UserReportEvent arrives for account type 1 or 2, populatePasswordScores
 * rebuilds the map from every record's secret2 field, and insertRecordPasswordScore totals it into
 * UserReportParameters and sends them. verifyAndUpdateRecordPassword patches the same map when one
 * record's password changes.
 */
package com.peldenia.keeperdesktop.gui.password;

import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import com.peldenia.keeperdesktop.db.Record;
import com.peldenia.keeperdesktop.dto.typesafe.RecordUID;
import com.peldenia.keeperdesktop.files.threads.KeeperSession;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.gui.event.UserReportEvent;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.RecordPasswordScoreUtil;
import com.google.common.eventbus.Subscribe;

import java.awt.Color;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JProgressBar;

public class PasswordStrengthMeter
{
    /**
     * Blank input is rated NONE without being scored; otherwise the rating comes from the clamped
     * total, so "Abc1!" scores 49 and rates GOOD.
     */
    public Score.Rating ratePassword( String pwd )
    {   
		if(StringUtil.isBlank(pwd))
			return Score.Rating.NONE;
		
        return scorePassword( pwd ).getScoreRating();
    }

    /**
     * Blank input returns a Score whose fields are all zero, so getScore gives 0. Worked example
     * for "Abc1!": length 20, middle non-letters 2, upper 8, lower 6, digit 4, symbol 6 and
     * requirements 8 add up to 54; the consecutive lowercase pair "bc" takes 2 and the run "abc"
     * takes 3, leaving 49.
     */
    public static Score scorePassword( String pwd )
    {
        Score score = new Score();
        
        if(StringUtil.isBlank(pwd))
        	return score;

        score.setRawLength(pwd.length());
        
        //Additions
        lengthScore( pwd, score );
        midScore( pwd, score );
        charactersScore( pwd, score);
        // Must run after setRawLength and charactersScore, since it reads the length and the four
        // class scores they set.
        requirmentsMetScore( score );

        //Deductions
        repeatDeductions( pwd, score );
        sequentialAlphaDeduction( pwd, score );
        sequentialNumericDeduction( pwd, score );

        return score;
    }

    /**
     * Gives 4 points per character with no upper bound here; only the clamp at 100 in getScore
     * limits it.
     */
    private static void lengthScore( String pwd, Score score )
    {       
        score.setLenghtScore(pwd.length() * 4);
    }

    /**
     * Counts non-letters (digits, symbols, spaces) strictly between the first and last characters,
     * at 2 points each. For "a1b2c" the middle characters '1', 'b' and '2' hold two non-letters,
     * giving 4; strings under 3 characters score nothing.
     */
    private static void midScore( String pwd, Score score )
    {
        int count = 0;
        if(pwd.length() < 3)
        	return;
        for( int i = 1; i < pwd.length() -1; i++ )
        {
                if( !Character.isLetter(pwd.charAt(i)) )
                        count++;
        }
        score.setMidScore(count * 2);
    }

    private static void charactersScore( String pwd, Score score )
    {
        int uppercaseCount   = 0;
        int lowercaseCount  = 0;
        int digitCount     	= 0;
        int symbolCount     = 0;
        int letterCount     = 0;
        
        int conseqUppercaseCount = 0;
        int conseqLowercaseCount = 0;
        int conseqDigitCount	 = 0;
        
        // previousChar starts as 0, which is neither a letter nor a digit, so the first character
        // never counts toward a consecutive run.
        char previousChar = 0;
        char[] characters = pwd.toCharArray();
        
                
        for( char character : characters )
        {
            if( Character.isUpperCase(character) ) uppercaseCount++;
            if( Character.isLowerCase(character) ) lowercaseCount++;
            if( !Character.isLetterOrDigit(character) ) symbolCount++;
            if( Character.isLetter(character) ) letterCount++;
            if( Character.isDigit(character) ) digitCount++;
            
            // Each adjacent pair of the same class adds one, so "ABC" gives 2 consecutive
            // uppercase pairs and a deduction of 4.
            if( Character.isUpperCase(character) &&  Character.isUpperCase( previousChar ) ) conseqUppercaseCount++;
            if( Character.isLowerCase(character) &&  Character.isLowerCase( previousChar ) ) conseqLowercaseCount++;
            if( Character.isDigit(character) && Character.isDigit( previousChar ) ) conseqDigitCount++; 
            
            previousChar = character;
            
        }

        // Uppercase and lowercase earn (length minus their own count) * 2, but only when the class
        // is present and does not fill the whole password. One capital in five characters gives 8;
        // an all-caps or all-lowercase password gets 0 for that class.
        if( uppercaseCount  > 0 &&  uppercaseCount != pwd.length() )
        	score.setUpperCaseScore((pwd.length() - uppercaseCount) * 2);
       
        if( lowercaseCount  > 0 &&  lowercaseCount != pwd.length() )
        	score.setLowerCaseScore((pwd.length() - lowercaseCount) * 2);
        
        // Digits earn 4 each unless every character is a digit, in which case only the
        // numbers-only deduction applies.
        if( digitCount  > 0 && digitCount != pwd.length() ) 
        	score.setNumberScore(digitCount * 4);
        
        if( symbolCount  > 0 ) 
            score.setSymbolsScore(symbolCount * 6);
        
        // Passwords made only of letters, or only of digits, lose one point per character.
        if( letterCount  == pwd.length() ) 
            score.setLettersOnlyDeduction(letterCount);
               
        if( digitCount   == pwd.length() )
            score.setNumbersOnlyDeduction(digitCount);
        
        if( conseqUppercaseCount	> 0 ) 
            score.setConseqUpperDeduction(conseqUppercaseCount * 2 );
        
        if( conseqLowercaseCount 	> 0 ) 
            score.setConseqLowerDeduction(conseqLowercaseCount * 2 );
        
        if( conseqDigitCount 		> 0 ) 
            score.setConseqNumericDeduction(conseqDigitCount * 2 );
        
        return;
    }

    /**
     * Counts five criteria worth 2 each, up to 10: length of at least 8, and nonzero upper, lower,
     * number and symbol scores. Because a class that fills the whole password scores 0, "ABCDEFGH"
     * meets only the length criterion and gets 2.
     */
    private static void requirmentsMetScore( Score score )
    {        	
        int count = 0;
        
        count += (score.getRawLength() >= 8) 	? 1 : 0;
        count += score.getUpperCaseScore() > 0 	? 1 : 0;
        count += score.getLowerCaseScore() > 0 	? 1 : 0;
        count += score.getNumberScore() > 0 	? 1 : 0;
        count += score.getSymbolsScore() > 0 	? 1 : 0;
	
        if( count > 0 ) 
            score.setRequirmentsMetScore(count * 2);
    }

    /**
     * For each character, every other position holding the same character adds |length / distance|
     * using integer division. The running total is then divided by the number of characters not
     * yet marked repeated and rounded up, and it carries over to the next position. For "aab":
     * position 0 adds 3, and 3/2 rounds up to 2; position 1 adds 3 for 5, and 5/1 stays 5; 'b' has
     * no match, so the deduction is 5.
     */
    private static void repeatDeductions( String pwd, Score score )
    {
        char[] pwdChars = pwd.toCharArray();
        boolean charExists = false;
        int repeatedCharacters = 0;
        double repeatedDeduction = 0;
        
        for ( int x = 0; x < pwdChars.length; x++ ){ 
            charExists = false;
            for ( int y = 0; y < pwdChars.length; y++ ) {
                if ( pwdChars[x] == pwdChars[y] && x != y  ) 
                {
                    charExists = true;
                    // The distance y - x is negative for earlier matches, and the integer division
                    // happens before Math.abs, so a distance of -2 in a length of 5 gives 2.
                    repeatedDeduction += Math.abs(pwdChars.length / (y - x));
                }            
            }
            if (charExists){
                repeatedCharacters++;
                int uniqueCharacters = pwdChars.length - repeatedCharacters;
                // Once every character counts as repeated, uniqueCharacters reaches 0 and the
                // total is only rounded, which avoids dividing by zero.
                repeatedDeduction = (uniqueCharacters > 0) ? Math.ceil( repeatedDeduction / uniqueCharacters ) : Math.ceil(repeatedDeduction);
            }
        }       
        score.setRepeatCharDeduction((int) repeatedDeduction);
    }
   
    /**
     * Checks each of the 23 three-letter alphabet runs, "abc" through "xyz", forward or reversed,
     * in the lowercased password. Each run found counts once for 3 points, so "abcd" loses 6 and
     * "cba" loses 3.
     */
    private static void sequentialAlphaDeduction( String pwd, Score score)
    {
        int count = 0;
        String sAlphas  = "abcdefghijklmnopqrstuvwxyz";
        String sFwd     = ""; 
        String sRev     = "";
             
        for ( int s = 0; s < 23; s++ ){
            sFwd = sAlphas.substring(s,s+3);
            sRev = strReverse( sFwd );
            if (( pwd.toLowerCase(Locale.getDefault()).indexOf( sFwd ) != -1 ) ||
                    ( pwd.toLowerCase(Locale.getDefault()).indexOf( sRev ) != -1))
                count++;               
        }
        
        if( count >= 0 ) 
            score.setSeqAlphaScore(count * 3);
        
        return;
    }
   
    /**
     * Runs the same check over the 8 digit runs "012" through "789", forward or reversed, at 3
     * points per run found; "1234" loses 6.
     */
    private static void sequentialNumericDeduction( String pwd, Score score)
    {
        int count = 0;
        String sNumerics = "01234567890";
        String sFwd = "";
         String sRev = "";
        
        for ( int s = 0; s < 8; s++ ){
            sFwd = sNumerics.substring(s,s+3);
            sRev = strReverse( sFwd );
            if (( pwd.toLowerCase(Locale.getDefault()).indexOf( sFwd ) != -1 ) ||
                    ( pwd.toLowerCase(Locale.getDefault()).indexOf( sRev ) != -1))
                count++;               
        }
        
        if( count >= 0 )
            score.setSeqNumericScore(count * 3);
        return;
        
    }
    
    /**
     * Builds the reversed string by prepending each character in turn, so "abc" becomes "cba".
     */
    private static String strReverse(String value)
    {
         String newstring = "";
         for ( int s = 0; s < value.length(); s++ ){
             newstring = value.charAt(s) + newstring;
         }
         
        return newstring;
    }

    /**
     * Blank input sets the bar to 0. Otherwise the value is the rating's ordinal plus one, from 2
     * for VERY_WEAK up to 6 for VERY_STRONG, and the colour shifts from red through orange and
     * gold to green.
     */
    public static void update(JProgressBar bar, String password)
    {
        if (StringUtil.isBlank(password))
            bar.setValue(0);
        else
        {
            Score score = PasswordStrengthMeter.scorePassword(password);

            bar.setValue(score.getScoreRating().ordinal() + 1);

            switch (score.getScoreRating())
            {
                case VERY_WEAK:
                    bar.setForeground(new Color(255, 0, 0));
                    break;
                case WEAK:
                    bar.setForeground(new Color(255, 69, 0));
                    break;
                case GOOD:
                    bar.setForeground(new Color(255, 165, 0));
                    break;
                case STRONG:
                    bar.setForeground(new Color(255, 215, 0));
                    break;
                case VERY_STRONG:
                    bar.setForeground(new Color(51, 204, 0));
                    break;               
                // Only NONE reaches here, meaning a non-blank password whose total clamps to 0; it
                // is drawn like VERY_WEAK, red at value 2.
                default:
                    bar.setForeground(new Color(255,0,0));
                    bar.setValue(2);
                    break;
            }
        }
    }
    
    /**
     * Writes the counts for one password entry only, replacing the object's weak and strong fields
     * rather than adding to them. A score of 60 or more counts all of its records as strong, below
     * 40 counts them as weak, and 40 to 59 counts them as neither; a score of 45 shared by 3
     * records sets both to 0. Callers must sum across entries.
     */
    public static UserReportParameters calulateUserReportParameters(RecordPasswordScoreDTO recordPasswordScoreDTO, UserReportParameters userReportParameters) 
    {
        int recordWithPassword = recordPasswordScoreDTO.getRecordsWithThisPassword();
        int weakRecordPasswords = 0;
        int strongRecordPasswords = 0;
         
        if (recordPasswordScoreDTO.getScore() >= 60) {
        	strongRecordPasswords += recordWithPassword;
        }
        else if (recordPasswordScoreDTO.getScore() < 40) {
        	weakRecordPasswords += recordWithPassword;
        }
        userReportParameters.setWeakRecordPasswords(weakRecordPasswords);
        userReportParameters.setStrongRecordPasswords(strongRecordPasswords);
        
        return userReportParameters;
    }
    
    /**
     * Moves one record from oldRecordPassword's entry to newPassword's; both must be non-null. The
     * old entry's count drops by one and the entry is removed at zero, while the target entry is
     * created with count 1 or incremented, then rescored. If old and new are equal and tracked,
     * nothing changes. Example: "pw1" held by 2 records changing to untracked "pw2" leaves "pw1"
     * at 1 and adds "pw2" at 1.
     */
    public static HashMap<String, RecordPasswordScoreDTO> verifyAndUpdateRecordPassword(KeeperSession session, String oldRecordPassword, String newPassword)
    {
        HashMap<String, RecordPasswordScoreDTO> recordPasswordMap = session.getRecordPasswordScoreMap();
        
        int recordPasswordCount = 0;
        
        RecordPasswordScoreDTO recordPasswordScoreDTO = recordPasswordMap.get(oldRecordPassword);
         
       if(recordPasswordScoreDTO == null) // old password is not tracked in the map
       	{
    	   		// Two empty passwords mean the record had no password and still has none, so the
    	   		// map is returned untouched.
    	   		if (oldRecordPassword.isEmpty() && newPassword.isEmpty())
    	   			return recordPasswordMap;
    	   		recordPasswordScoreDTO = recordPasswordMap.get(newPassword);
	    	   	if(recordPasswordScoreDTO == null)
	    	   	{
	    	   		recordPasswordCount++;
	    	   		recordPasswordScoreDTO = new RecordPasswordScoreDTO();
	    			  recordPasswordScoreDTO.setRecordsWithThisPassword(recordPasswordCount);
	    		   	recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(newPassword).getScore());
	    	   	}
	    	   	else
	    	   	{
	   		   		recordPasswordCount = recordPasswordScoreDTO.getRecordsWithThisPassword();
	   				recordPasswordCount++;
	   				recordPasswordMap.remove(oldRecordPassword);
	   				recordPasswordScoreDTO.setRecordsWithThisPassword(recordPasswordCount);
	   				recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(newPassword).getScore());
	    	   	}
	    		recordPasswordMap.put(newPassword,recordPasswordScoreDTO);
       	}  
       	else if (!oldRecordPassword.equals(newPassword))
       	{
       		recordPasswordScoreDTO = recordPasswordMap.get(newPassword);
       		if(recordPasswordScoreDTO == null)
       		{
       			int newRecordPasswordCount = 0;
       			// An empty new password is never added as an entry here; the record only leaves
       			// its old entry.
       			if(newPassword.isEmpty()) // password removed from the record
       			{
       				recordPasswordScoreDTO = recordPasswordMap.get(oldRecordPassword);
       				newRecordPasswordCount = recordPasswordScoreDTO.getRecordsWithThisPassword();
       				if(newRecordPasswordCount > 0)
       					--newRecordPasswordCount;
       				if(newRecordPasswordCount == 0)
       					recordPasswordMap.remove(oldRecordPassword);
       				else 
       				{
       					recordPasswordScoreDTO.setRecordsWithThisPassword(newRecordPasswordCount);
       					recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(oldRecordPassword).getScore());
       					recordPasswordMap.put(oldRecordPassword,recordPasswordScoreDTO);
       				}
       			}
				else 
				{
       				recordPasswordScoreDTO = new RecordPasswordScoreDTO();
       				recordPasswordCount++;
       				recordPasswordScoreDTO.setRecordsWithThisPassword(recordPasswordCount);
       				recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(newPassword).getScore());
       				recordPasswordMap.put(newPassword,recordPasswordScoreDTO);
       					
       				// Old and new differ, so the old entry is still present after the new one is
       				// put and this lookup finds it.
       				recordPasswordScoreDTO = recordPasswordMap.get(oldRecordPassword);
       				newRecordPasswordCount = recordPasswordScoreDTO.getRecordsWithThisPassword();
       				if(newRecordPasswordCount > 0)
       					--newRecordPasswordCount;
       				if(newRecordPasswordCount == 0)
       					recordPasswordMap.remove(oldRecordPassword);
       				else 
       				{
       					recordPasswordScoreDTO.setRecordsWithThisPassword(newRecordPasswordCount);
       					recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(oldRecordPassword).getScore());
       					recordPasswordMap.put(oldRecordPassword,recordPasswordScoreDTO);
       				}
       			}
       		}
       		else
       		{
	       		recordPasswordCount = recordPasswordScoreDTO.getRecordsWithThisPassword();
	       		recordPasswordCount++;
	       		RecordPasswordScoreDTO oldRecordPasswordScoreDTO = recordPasswordMap.get(oldRecordPassword);
	       		int oldRecordPasswordCount = oldRecordPasswordScoreDTO.getRecordsWithThisPassword();
	       		// A count of one or less removes the entry instead of leaving a zero-count
	       		// password in the map.
	       		if(oldRecordPasswordCount > 1)
	       			oldRecordPasswordScoreDTO.setRecordsWithThisPassword(oldRecordPasswordCount - 1);
	       		else
	       			recordPasswordMap.remove(oldRecordPassword);
	       		recordPasswordScoreDTO.setRecordsWithThisPassword(recordPasswordCount);
	       		recordPasswordScoreDTO.setScore(PasswordStrengthMeter.scorePassword(newPassword).getScore());
	       		recordPasswordMap.put(newPassword,recordPasswordScoreDTO);
       		}       			
       	}
       // Stores the mutated map back in the session so later updates and reports start from it.
       session.setRecordPasswordScoreMap(recordPasswordMap);
       return recordPasswordMap;
             
    }
    
    /**
     * Scores the session's master password as a fraction from 0.0 to 1.0; getScore is clamped to
     * 0–100, so 73 becomes 0.73. It then totals the map: total counts every record, weak and
     * strong sum the per-entry results, and unique is the number of distinct passwords. The map is
     * stored in the session and the parameters are sent through RecordPasswordScoreUtil; any
     * exception is logged and nothing is sent after it.
     */
    private void insertRecordPasswordScore(HashMap<String, RecordPasswordScoreDTO> recordPasswordMap)
    {
	  	UserReportParameters userReportParameters = new UserReportParameters();
		  
		int totalRecordPasswords = 0;
		int weakRecordPasswords = 0;
		int strongRecordPasswords = 0;
		try
		{		
			 KeeperSession session = LoginLogic.getSession();
		
			// An empty master password is passed on as null rather than as an empty string.
			String masterPassword = (session.getMasterPassword().length == 0) ? null : new String(session.getMasterPassword());
		     
			double masterPasswordStrength = PasswordStrengthMeter.scorePassword(masterPassword).getScore();
			
			masterPasswordStrength = masterPasswordStrength / 100;
			
			userReportParameters.setMasterPasswordStrength(masterPasswordStrength);
		      
			for (RecordPasswordScoreDTO recordPasswordScoreDTO : recordPasswordMap.values()) {
			 			
				// Returns the same object with its weak and strong fields overwritten for this
				// entry, and the loop reads them back into its running sums.
				userReportParameters = PasswordStrengthMeter.calulateUserReportParameters(recordPasswordScoreDTO, userReportParameters);
				totalRecordPasswords += recordPasswordScoreDTO.getRecordsWithThisPassword();
				weakRecordPasswords += userReportParameters.getWeakRecordPasswords();
				strongRecordPasswords += userReportParameters.getStrongRecordPasswords();
	     	}		     
			// An empty map leaves the unique count at its default of 0.
			if(!recordPasswordMap.isEmpty())
				userReportParameters.setUniqueRecordPasswords(recordPasswordMap.size());
			userReportParameters.setWeakRecordPasswords(weakRecordPasswords);
			userReportParameters.setStrongRecordPasswords(strongRecordPasswords);
			userReportParameters.setTotalRecordPasswords(totalRecordPasswords);
		  
			session.setRecordPasswordScoreMap(recordPasswordMap);
		  	(new RecordPasswordScoreUtil()).sendSetUserReportParameterCommand(session, userReportParameters);
		 	
		}catch (Exception error) {
			 Logger.log(RecordPasswordScoreDTO.class, "Error during inserting password scores for the record " + error);
	     	}
    }
    
    /**
     * Guava event-bus handler for UserReportEvent. Its work runs inside a LockMethod passed to
     * ThreadUtilities.lockAndRun, and scores are rebuilt only for accounts whose license
     * account_type is 1 or 2.
     */
    @Subscribe
    public void processUserReportParameters(UserReportEvent event)
    {  
    	ThreadUtilities.lockAndRun(new LockMethod<Void>(){
	       	@Override
	       	public Void run() {
	       		  KeeperSession session = com.peldenia.keeperdesktop.classes.LoginLogic.getSession();
	
	  		  if (LoginLogic.getSession() != null){
	  			  try{
	  				  JSONObject accountSummary = session.getAccountInfo();
	  				  if (accountSummary != null){
	  					  int accountType = 0;
	  					JSONObject license = new JSONObject();
	  					try{
	  						// A missing license object throws JSONException, which is caught, and
	  						// a missing account_type gives optInt's 0; either way no scores are
	  						// built.
	  						license = accountSummary.getJSONObject("license");
	  						accountType = license.optInt("account_type");
	  					}catch (JSONException e){}
	  					
	  					if (accountType == 2 || accountType == 1){
	  						PasswordStrengthMeter.this.populatePasswordScores(session);
	  					}
	  					
	  				  }                                                           
	  			  }catch (Exception e) {
	  				  Logger.log(PasswordStrengthMeter.class, "Error during retrieving group object " + e);
	  			  }
	  		  }
			return null;
	       	}
       },null);
    } 
	
    /**
     * Rebuilds the map from scratch from every loaded record's "secret2" field, skipping records
     * with no data or an empty secret2. Records that share a password collapse into one entry
     * whose count is one more than the earlier entry's, so three records with the same password
     * end at count 3. Exceptions are logged and the map is not sent.
     */
    private void populatePasswordScores(KeeperSession session)
    {		
		try
		{
			String secret2 = "";
			Score score =new Score();
			HashMap<String, RecordPasswordScoreDTO> recordPasswordMap = new HashMap<String, RecordPasswordScoreDTO>();
			int recordWithPassword = 0;
			RecordPasswordScoreDTO oldRecordPasswordScoreDTO; 
			
			Map<RecordUID,Record> allOwnedRecords = session.getRecordDAO().loadAllRecords();

			for(com.peldenia.keeperdesktop.db.Record updateRecordDTO : allOwnedRecords.values()) 
			{
				recordWithPassword = 0;
				RecordPasswordScoreDTO passwordScore = new RecordPasswordScoreDTO();
				// optString returns "" when the key is absent, so such records fall into the skip
				// below.
				secret2 = updateRecordDTO.getData() == null ? "" : updateRecordDTO.getData().optString("secret2");
				
				if(!secret2.isEmpty())
				{
					score = PasswordStrengthMeter.scorePassword(secret2);
					passwordScore.setScore(score.getScore());
					oldRecordPasswordScoreDTO = recordPasswordMap.get(secret2);
					if(oldRecordPasswordScoreDTO != null)
					{
						recordWithPassword = oldRecordPasswordScoreDTO.getRecordsWithThisPassword();
						recordWithPassword ++ ;
					}
					else
						recordWithPassword ++ ;
					passwordScore.setRecordsWithThisPassword(recordWithPassword);
					// Each time a password repeats, a fresh DTO replaces the earlier one; only the
					// count carries over.
					recordPasswordMap.put(secret2, passwordScore);
				}
			}
		
			insertRecordPasswordScore(recordPasswordMap);
	
		} catch (Exception e) {
			   Logger.log(PasswordStrengthMeter.class, "Error calculating aggregate password score :"+ e);
		}		
	}
}
