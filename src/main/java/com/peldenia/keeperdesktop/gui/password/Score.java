/*
 * Collects the separate additions and deductions computed by PasswordStrengthMeter and turns them
 * into one score and one rating. Every field starts at 0, so a component that is never set neither
 * adds nor subtracts. getScore sums the seven additions, subtracts the eight deductions and clamps
 * the result to 0–100, and getScoreRating maps that number into bands of 20.
 */
package com.peldenia.keeperdesktop.gui.password;

public class Score
{
    /**
     * Ordinal order matters: PasswordStrengthMeter.update uses the ordinal plus one as the
     * progress bar value, so reordering or inserting constants changes what the bar shows.
     */
    public enum Rating {NONE, VERY_WEAK, WEAK, GOOD, STRONG, VERY_STRONG};
    
    /**
     * Character count, used only for the length-of-8 check in the requirements score; the points
     * for length are held in lenghtScore.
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
		conseqUpperCaseDeduct = conseqUpperScore;
	}
	
	public void setRawLength(int length) {
		rawLength = length;
	}

	public void setRequirmentsMetScore(int score) {
		requirementsMetScore = score;
	}

	public void setConseqLowerDeduction(int conseqLowerScore) {
		conseqLowerCaseDeduct = conseqLowerScore;
	}

	public void setConseqNumericDeduction(int conseqNumericScore) {
		conseqNumericDeduct = conseqNumericScore;		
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
		seqAlphaDeduct = score;		
	}

	public void setSeqNumericScore(int score) {
		seqNumbersDeduct = score;		
	}

	public void setRepeatCharDeduction(int score) 
	{
		repCharDeduct = score;		
	}

	public int getRawLength() {
		return rawLength;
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
	 * Clamping flattens extreme results: a 40-character password earns 160 for length alone yet
	 * reports 100, and heavy deductions floor at 0.
	 */
	public int getScore()
    {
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

        if(score > 100)
        	score = 100;
        else if(score < 0)
        	score = 0;
        
        return score;
    }
	
	public Rating getScoreRating()
    {
        int overallScore = getScore();
        return getScoreRatingFromScore(overallScore);
    }
	
	 /**
	  * Bands: 0 or below is NONE, 1–19 VERY_WEAK, 20–39 WEAK, 40–59 GOOD, 60–79 STRONG, and 80 and
	  * up VERY_STRONG. For example, 49 is GOOD and 80 is VERY_STRONG.
	  */
	 public Rating getScoreRatingFromScore(int score)
	    {
	        if (score <= 0)
	        {
	            return Rating.NONE;
	        }
	        else if (score < 20)
	        {
	            return Rating.VERY_WEAK;
	        }
	        else if (score < 40)
	        {
	            return Rating.WEAK;
	        }
	        else if (score < 60)
	        {
	            return Rating.GOOD;
	        }
	        else if (score < 80)
	        {
	            return Rating.STRONG;
	        }
	        else
	        {
	            return Rating.VERY_STRONG;
	        }
	    }
}
