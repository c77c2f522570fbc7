/*
 * Carries a password length and three flags that choose symbols, digits and letters. The values
 * are stored without any range or consistency check.
 */
package com.peldenia.keeperdesktop.gui.event;

public class GeneratePasswordEvent {

    public final int passwordLength;
    public final boolean useSymbol;
    public final boolean useDigit;
    public final boolean useAlpha;


    public GeneratePasswordEvent(int passwordLength, boolean useSymbol, boolean useDigit, boolean useAlpha) {
        this.passwordLength = passwordLength;
        this.useSymbol = useSymbol;
        this.useDigit = useDigit;
        this.useAlpha = useAlpha;
    }


}
