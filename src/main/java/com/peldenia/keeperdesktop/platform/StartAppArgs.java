/*
 * Parses the command-line arguments once, in the constructor, into two values: whether "noupdate"
 * appears anywhere and the value given by a pixel_url argument. The getters only return these
 * parsed results.
 */
package com.peldenia.keeperdesktop.platform;

public class StartAppArgs {
    private final String[] args;
    private boolean noUpdate;
    private String pixelUrlValue;

    public StartAppArgs(String[] args) {
        super();
        this.args = args;
        processNoUpdateArg();
        processPixelUrlArg();
    }

    public boolean getNoUpdate() {
        return noUpdate;
    }
    
    public String getPixelUrlValue() {
        return pixelUrlValue;
    }
    
    private void processNoUpdateArg() {
        noUpdate = false;
        for(int i = 0; i< args.length; i++) {
            // Exact, case-sensitive match against each argument; the first hit ends the scan.
            if(args[i].equals("noupdate")) {
                noUpdate = true;
                break;
            }
        }            
    }

    private void processPixelUrlArg() {
        pixelUrlValue = null;
        for(int i = 0; i< args.length; i++) {
            // Prefix match taking the text after the first '=', e.g. "pixel_url=abc" gives "abc".
            // Later matches overwrite earlier ones, so the last one wins. Without '=', indexOf
            // returns -1 and substring(0) keeps the whole argument.
            if(args[i].startsWith("pixel_url")) {
                int indexOfEqualsChar = args[i].indexOf("=");
                try {
                    pixelUrlValue = args[i].substring(indexOfEqualsChar + 1);
                } catch(Exception e) {
                    continue;
                }              
            }
        }            
    }
}
