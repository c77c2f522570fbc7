/*
 * Builds random passwords from a SecureRandom. Characters are grouped by class, each group is
 * given a random count, the groups are written in order and the array is then shuffled, so the
 * result does not show the grouping.
 */
package com.peldenia.keeperdesktop.classes;

import java.security.SecureRandom;

public class PasswordGenerator
{
	public static final int DEFAULT_PASSWORD_LENGTH = 16;

	private static final SecureRandom RANDOM = new SecureRandom();

	public static String getRandomPassword()
	{
		return getRandomPassword(DEFAULT_PASSWORD_LENGTH, true, true, true);
	}

	public static String getRandomPassword(int passwordLength, boolean useSymbol,
			boolean useDigit, boolean useAlpha)
	{
  		char genPwdChars[] = new char[passwordLength];
  		char punct[] = {'!','@','#','$','%'};
  		char nums[] = {'0','1','2','3','4','5','6','7','8','9'};
  		char caps[] = {'A','B','C','D','E','F','G','H','J','K','L','M',
							'N','P','Q','R','S','T','U','V','W','X','Y','Z'};
  		// Omits l, so each index runs from 0 to 24.
  		char lcase[] = {'a','b','c','d','e','f','g','h','i','j','k',
								'm','n','o','p','q','r','s','t','u','v','w',
									'x','y','z'};

  		int symbols_count = 0;
		if (useSymbol)
		{
	  		// At length 16 the range is 16/4-1 = 3, so between 1 and 4 symbols are used.
	  		symbols_count = (int)Math.round(
									(RANDOM.nextDouble() * ((passwordLength/4)-1))) + 1;
	  	}
		int digits_count = 0;
		if (useDigit)
		{
	  		// With 2 symbols at length 16: 14/3-1 = 3, so 1 to 4 digits.
	  		digits_count = (int)Math.round(
						(RANDOM.nextDouble() * (((passwordLength-symbols_count)/3)-1))) + 1;
		}
		int caps_count = 0;
		if (useAlpha)
		{
 			// With 2 symbols and 3 digits: 11*2/3-1 = 6, so 1 to 7 capitals.
 			caps_count = (int)Math.round(
						(RANDOM.nextDouble() * (((passwordLength-symbols_count-digits_count)*2/3)-1))) + 1;
		}

  		int start = 0;
  		int end = symbols_count;
  		for (int i=start; i<end; i++)
  		{
   			int j = (int)(RANDOM.nextDouble() * 5);
   			genPwdChars[i] = punct[j];
  		}
  		start += symbols_count;
  		end = start + digits_count;
  		for (int i=start; i<end; i++)
  		{
   			int j = (int)(RANDOM.nextDouble() * 10);
   			genPwdChars[i] = nums[j];
  		}
  		start += digits_count;
  		end = start + caps_count;
  		for (int i=start; i<end; i++)
  		{
   			int j = (int)(RANDOM.nextDouble() * 24);
   			genPwdChars[i] = caps[j];
  		}

  		start += caps_count;
  		// Every slot left over is lowercase, even when useAlpha is false.
  		end = start + (passwordLength - symbols_count - digits_count - caps_count);
  		for (int i=start; i<end; i++)
  		{
   			int j = (int)(RANDOM.nextDouble() * 25);
	   			genPwdChars[i] = lcase[j];
  		}
  		// Each of passwordLength rounds swaps slot 0 with a random slot, mixing the grouped
  		// classes.
  		for (int i=0; i<passwordLength; i++)
  		{
   			int j = (int)(RANDOM.nextDouble() * passwordLength);
   			char temp = genPwdChars[0];
   			genPwdChars[0] = genPwdChars[j];
   			genPwdChars[j] = temp;
  		}

  		return String.valueOf(genPwdChars);
  	}
}
