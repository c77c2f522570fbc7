/*
 * Scores a password by adding up bonuses and deductions in a Score, maps the total to a Rating,
 * and can show that rating on a Swing progress bar. scorePassword fills one fresh Score by calling
 * the static helpers in a fixed order, and each helper writes only its own fields.
 * requirmentsMetScore must run last because it reads the upper, lower, number and symbol bonuses
 * that charactersScore sets. ratePassword returns only the rating, while update also sets the
 * bar's value and colour from it. No state is kept between calls.
 */
package com.peldenia.keeperdesktop.classes.password;

import java.awt.Color;
import java.util.Locale;

import javax.swing.JProgressBar;

import org.apache.http.util.TextUtils;

/**
 * This class is designed to process the user entered password strength
 *
 */
public class PasswordStrengthMeter {
    /**
     * Returns the Rating for a given password
     *
     * @param pwd The password to check
     * @return The Rating of the calculated Security Score
     */
    public Score.Rating ratePassword(String pwd) {

        // Null and empty input both yield NONE without any scoring, because TextUtils.isEmpty
        // treats them alike.
        if (TextUtils.isEmpty(pwd)) {
            return Score.Rating.NONE;
        }

        // For example, "Ab1!" gets 16 for length, 2 mid, 6 upper, 6 lower, 4 number, 6 symbol and
        // 8 for requirements (four of five met, since length is under 8), totalling 48, which
        // rates GOOD.
        return scorePassword(pwd).getScoreRating();
    }
    /**
     * Processes every factor effecting the secrity of the password and adds/subtracts points
     *
     * @param pwd The password to check
     * @return The calculated Security Score
     */
    private static Score scorePassword(String pwd) {
        Score score = new Score();

        // Returns the all-zero Score, whose total is 0 and whose rating is NONE.
        if (TextUtils.isEmpty(pwd)) {
            return score;
        }
        // The raw length is stored on its own because requirmentsMetScore later tests it against
        // the 8-character rule.
        score.setRawLength(pwd.length());
        // All chars len * 4
        lengthScore(pwd, score);

        midScore(pwd, score);
        // Upper letters are present? += (lenght - upperCount * 2)
        // Lower letters are present? +=(lenght - lowerCount * 2)
        // Numbers are present? + digitCout*4
        // Special character are present? + specialcount * 6
         charactersScore(pwd, score);
        // Letters only
        // numbers only
        //Consecutive Upper case letters  Deduct 2 pts per each cds. upper
        //Consecutive Lower case letters Deduct 2 pts per each cds. lower
        //Consecutive numbers Deduct 2 pts per each conseqnumber
        //Sequential Characters 3+ Deduct 3 pts per each sequence
        //repeats (letter or number) Deduct + amount / (lenght - unique count)
         repeatDeductions(pwd,score);
        sequentialAlphaDeduction(pwd, score);
        sequentialNumericDeduction(pwd,score);

        // Must stay after charactersScore, since it counts requirements from the bonuses set
        // there.
        requirmentsMetScore(score);
        return score;
    }

    private static void lengthScore(String pwd, Score score) {
        // Four points per character with no cap here; the sum is only clamped later in
        // Score.getScore.
        score.setLenghtScore(pwd.length() * 4);
    }

    private static void midScore(String pwd, Score score) {
        int count = 0;
        // Only interior characters count, so the first and last are excluded and strings under 3
        // leave midScore at 0. For example, "a1b2" checks '1' and 'b', finds one non-letter and
        // scores 2.
        if(pwd.length() < 3) {
            return;
        }
        for(int i = 1; i < pwd.length() - 1; i++) {
            if (!Character.isLetter(pwd.charAt(i))) {
                count++;
            }
        }
        score.setMidScore(count * 2);
    }

    private static void charactersScore(String pwd, Score score) {
        int uppercaseCount = 0;
        int lowercaseCount = 0;
        int digitCount = 0;
        int symbolCount = 0;
        int letterCount = 0;
        int conseqUppercaseCount = 0;
        int conseqLowercaseCount = 0;
        int conseqDigitCount = 0;

        //Gives us a quick and dirty way to decern the password contents
        char prevChar = (char)0;
        for(char character:pwd.toCharArray()) {
            if (Character.isUpperCase(character))
                uppercaseCount++;
            if (Character.isLowerCase(character))
                lowercaseCount++;
            if (!Character.isLetterOrDigit(character))
                symbolCount++;
            if (Character.isLetter(character))
                letterCount++;
            if (Character.isDigit(character))
                digitCount++;
            if (Character.isUpperCase(character) && Character.isUpperCase(prevChar))
                conseqUppercaseCount++;
            if (Character.isLowerCase(character) && Character.isLowerCase(prevChar))
                conseqLowercaseCount++;
            if (Character.isDigit(character) && Character.isDigit(prevChar))
                conseqDigitCount++;
            prevChar = character;
        }

        // The upper and lower bonuses reward the other characters at (length - count) * 2. They
        // are withheld when that class is absent or makes up the whole password; for example,
        // "ABc" gives upper (3-2)*2 = 2 and lower (3-1)*2 = 4.
        if(uppercaseCount > 0 && uppercaseCount != pwd.length())
            score.setUpperCaseScore((pwd.length() - uppercaseCount) * 2);
        if(lowercaseCount > 0 && lowercaseCount != pwd.length())
            score.setLowerCaseScore((pwd.length() - lowercaseCount)* 2);
        if(digitCount > 0 && digitCount != pwd.length())
            score.setNumberScore(digitCount * 4);
        if(symbolCount > 0)
            score.setSymbolsScore(symbolCount * 6);
        // The letters-only and digits-only deductions equal the full length, so "abcd" loses 4.
        if(letterCount == pwd.length())
            score.setLettersOnlyDeduction(letterCount);
        if(digitCount == pwd.length())
            score.setNumbersOnlyDeduction(digitCount);
        // Each character in the same class as the one before costs 2. The starting NUL prevChar
        // matches no class, so "abc" has two such pairs and loses 4.
        if(conseqUppercaseCount > 0)
            score.setConseqUpperDeduction(conseqUppercaseCount*2);
        if(conseqLowercaseCount > 0)
            score.setConseqLowerDeduction(conseqLowercaseCount*2);
        if(conseqDigitCount > 0)
            score.setConseqNumericDeduction(conseqDigitCount*2);
    }

    private static void requirmentsMetScore(Score score) {
        int count = 0;
        // One point for each of five requirements: length of at least 8, and a nonzero upper,
        // lower, number and symbol bonus; each met requirement is worth 2. Because a class bonus
        // is zero when that class fills the whole password, "ABCDEFGH" meets only the length rule
        // and gets 2.
        count += (score.getRawLength() >= 8) ? 1 : 0;
        count += (score.getUpperCaseScore() >0) ? 1 : 0;
        count += (score.getLowerCaseScore() >0) ? 1 : 0;
        count += (score.getNumberScore() >0) ? 1 : 0;
        count += (score.getSymbolsScore() >0) ? 1 : 0;
        if (count >0)
            score.setRequirmentsMetScore(count * 2);
    }

    private static void repeatDeductions(String pwd, Score score) {
        char[] pwdChars = pwd.toCharArray();
        boolean charExists = false;
        int repeatedCharacters = 0;
        double repeatedDeduction = 0;
        // For each character that occurs elsewhere, pwdChars.length / (y - x) is added per match,
        // and the running sum is then divided by the characters not yet counted as repeated. For
        // example, "aa": x=0 adds 2, unique is 1, so the sum is 2; x=1 adds |2/-1| = 2 for a sum
        // of 4, unique is 0, and the deduction is 4.
        for(int x = 0; x < pwdChars.length;x++) {
            charExists = false;
            for(int y = 0; y < pwdChars.length; y++) {
                // The x != y test skips a character matching itself and keeps y - x from being
                // zero.
                if(pwdChars[x] == pwdChars[y] && x != y) {
                    charExists = true;
                    repeatedDeduction += Math.abs(pwdChars.length / (y-x));
                }
            }
            if(charExists) {
                repeatedCharacters++;
                int uniqueCharacters = pwdChars.length - repeatedCharacters;
                // When every character seen so far is repeated, the unique count is 0, so the sum
                // is only rounded up instead of divided.
                repeatedDeduction = uniqueCharacters > 0 ? Math.ceil(repeatedDeduction / uniqueCharacters) : Math.ceil(repeatedDeduction);
            }
        }

        // Truncating to int loses nothing, since ceil has already produced a whole number.
        score.setRepeatCharDeduction((int)repeatedDeduction);
    }

    private static void sequentialAlphaDeduction(String pwd, Score score) {
        int count = 0;

        String sAlphas = "abcdefghijklmnopqrstuvwxyz";
        String sFwd;
        String sRev;
        // The 23 windows run from "abc" to "xyz". Each window found forwards or reversed counts
        // once, and lowercasing makes "ABC" match too, so "abcd" finds "abc" and "bcd" and loses
        // 6.
        for(int s = 0; s < 23;s++) {
            sFwd = sAlphas.substring(s,s+3);
            sRev = strReverse(sFwd);
            if(pwd.toLowerCase(Locale.getDefault()).indexOf(sFwd) != -1 ||
                    pwd.toLowerCase(Locale.getDefault()).indexOf(sRev) != -1) {
                count++;
            }
        }
        if(count >=0)
            score.setSeqAlphaScore(count * 3);

    }

    private static void sequentialNumericDeduction(String pwd, Score score) {
        int count = 0;

        String sNumerics = "01234567890";
        String sFwd;
        String sRev;
        // The eight windows run from "012" to "789", so "1234" finds "123" and "234" and loses 6.
        for (int s = 0; s < 8; s++) {
            sFwd = sNumerics.substring(s, s + 3);
            sRev = strReverse(sFwd);
            if (pwd.toLowerCase(Locale.getDefault()).indexOf(sFwd) != -1 ||
                    pwd.toLowerCase(Locale.getDefault()).indexOf(sRev) != -1) {
                count++;
            }
        }
        if(count >=0)
            score.setSeqNumericScore(count * 3);
    }

    /**
     * Reverses a string
     * @param value The string to reverse
     * @return A reversed string
     */
    private static String strReverse(String value) {
        // Prepends each character in turn, so "abc" becomes "cba".
        String newstring = "";
        for(int s = 0; s < value.length(); s++) {
            newstring = value.charAt(s) + newstring;
        }
        return newstring;
    }

    /**
     * Blank input (empty or whitespace only) empties the bar. Otherwise the bar value is the
     * rating ordinal plus one, from 2 for VERY_WEAK to 6 for VERY_STRONG, and the colour runs from
     * red through orange and gold to green.
     */
    public static void update(JProgressBar bar, String password) {
        //Determine the color for this score

        if(TextUtils.isBlank(password)) {
            bar.setValue(0);
        } else {
            Score s = PasswordStrengthMeter.scorePassword(password);
            bar.setValue(s.getScoreRating().ordinal() + 1);
            switch (s.getScoreRating()) {
                case VERY_WEAK:
                    bar.setForeground((new Color(0xFF, 0x00, 0x00)));
                    break;
                case WEAK:
                    bar.setForeground((new Color(0xFF, 0x45, 0x00)));
                    break;
                case GOOD:
                    bar.setForeground((new Color(0xFF, 0xA5, 0x00)));
                    break;
                case STRONG:
                    bar.setForeground((new Color(0xFF, 0xD7, 0x00)));
                    break;
                case VERY_STRONG:
                    bar.setForeground((new Color(0x33, 0xCC, 0x00)));
                    break;
                // Reached for NONE, as with "aa": 8 for length minus 2 letters-only, 2
                // consecutive-lower and 4 repeat deductions gives 0. The bar then shows value 2 in
                // red, the same as VERY_WEAK.
                default:
                    bar.setForeground((new Color(0xFF, 0x00, 0x00)));
                    bar.setValue(2);
            }
        }
    }
}
