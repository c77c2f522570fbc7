/*
 * Holds the separate bonuses and deductions from one password check, filled in through setters,
 * and combines them into a clamped total and a Rating. getScore adds the six bonuses and the
 * requirements score, subtracts the eight deductions, and clamps the result to 0-100.
 * getScoreRating then places that total in bands 20 points wide. Fields that are never set stay 0,
 * so a part that did not apply neither adds nor subtracts. Of the fields, only the raw length and
 * the four character-class bonuses have getters, which serve as inputs to the requirements count.
 */
package com.peldenia.keeperdesktop.classes.password;

public class Score {
    /**
     * The order of constants matters: PasswordStrengthMeter.update sets the bar value from
     * ordinal() + 1, so reordering or inserting constants shifts the bar.
     */
    public enum Rating {
        NONE,
        VERY_WEAK,
        WEAK,
        GOOD,
        STRONG,
        VERY_STRONG
    }

    /**
     * The plain password length, kept apart from lenghtScore (length * 4) so the 8-character
     * requirement can be tested.
     */
    private int rawLength;
    private int lenghtScore;
    private int upperCaseScore;
    private int lowerCaseScore;
    private int numberScore;
    private int symbolsScore;
    private int midScore;
    private int requirementsMetScore;
    private int lettersOnlyDeduct;
    private int numbersOnlyDeduct;
    private int repCharDeduct;
    private int conseqUpperCaseDeduct;
    private int conseqLowerCaseDeduct;
    private int conseqNumericDeduct;
    private int seqAlphaDeduct;
    private int seqNumbersDeduct;

    public void setConseqUpperDeduction(int conseqUpperScore) {
        this.conseqUpperCaseDeduct = conseqUpperScore;
    }

    public void setRawLength(int length) {
        this.rawLength = length;
    }

    public void setRequirmentsMetScore(int score) {
        this.requirementsMetScore = score;
    }

    public void setConseqLowerDeduction(int conseqLowerScore) {
        this.conseqLowerCaseDeduct = conseqLowerScore;
    }

    public void setConseqNumericDeduction(int conseqNumericScore) {
        this.conseqNumericDeduct = conseqNumericScore;
    }

    public void setLenghtScore(int lenghtScore) {
        this.lenghtScore = lenghtScore;
    }

    public void setUpperCaseScore(int upperCaseScore) {
        this.upperCaseScore = upperCaseScore;
    }

    public void setLowerCaseScore(int lowerCaseScore) {
        this.lowerCaseScore = lowerCaseScore;
    }

    public void setNumberScore(int numberScore) {
        this.numberScore = numberScore;
    }

    public void setSymbolsScore(int symbolsScore) {
        this.symbolsScore = symbolsScore;
    }

    public void setMidScore(int midScore) {
        this.midScore = midScore;
    }

    public void setLettersOnlyDeduction(int lettersOnlyDeduct) {
        this.lettersOnlyDeduct = lettersOnlyDeduct;
    }

    public void setNumbersOnlyDeduction(int numbersOnlyDeduct) {
        this.numbersOnlyDeduct = numbersOnlyDeduct;
    }

    public void setSeqAlphaScore(int score) {
        this.seqAlphaDeduct = score;
    }

    public void setSeqNumericScore(int score) {
        this.seqNumbersDeduct = score;
    }

    public void setRepeatCharDeduction(int score) {
        this.repCharDeduct = score;
    }

    public int getRawLength() {
        return this.rawLength;
    }

    public int getUpperCaseScore() {
        return upperCaseScore;
    }

    public int getLowerCaseScore() {
        return lowerCaseScore;
    }

    public int getNumberScore() {
        return numberScore;
    }

    public int getSymbolsScore() {
        return symbolsScore;
    }

    /**
     * @return the score points in a 0 - 100 range
     */
    public int getScore() {
        // Bonuses are uncapped before the clamp; for example, a 30-character password earns 120
        // from length alone and ends at 100 unless deductions bring it lower.
        int score = 0;
        score += lenghtScore;
        score += upperCaseScore;
        score += lowerCaseScore;
        score += numberScore;
        score += symbolsScore;
        score += midScore;

        score += requirementsMetScore;
        score -= lettersOnlyDeduct;
        score -= numbersOnlyDeduct;

        score -= repCharDeduct;
        score -= conseqUpperCaseDeduct;
        score -= conseqLowerCaseDeduct;
        score -= conseqNumericDeduct;
        score -= seqAlphaDeduct;
        score -= seqNumbersDeduct;

        // Deductions can push the sum below zero, as with all-letter passwords full of repeats,
        // and such totals become 0.
        if (score > 100)
            score = 100;
        else if (score < 0)
            score = 0;

        return score;
    }

    /**
     * @return The Security Rating for this score
     */
    public Rating getScoreRating() {
        int overallScore = getScore();

        return getScoreRatingFromScore(overallScore);
    }

    /**
     * Determines the Rating of a certain score
     * @param score The integer score to decern a rating for.  NOTE these are interger percentage values (0-100) not Doubles (0-1)
     * @return The Rating for the given score
     */
    public Rating getScoreRatingFromScore(int score) {
        // Zero, including a negative total clamped to zero, rates NONE. The other bands include
        // their lower bound, so 20 is WEAK, 48 is GOOD and 80 is VERY_STRONG.
        if (score <= 0)
            return Rating.NONE;
        else if (score < 20)
            return Rating.VERY_WEAK;
        else if (score < 40)
            return Rating.WEAK;
        else if (score < 60)
            return Rating.GOOD;
        else if (score < 80)
            return Rating.STRONG;
        else
            return Rating.VERY_STRONG;
    }
}
