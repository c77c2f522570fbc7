package com.peldenia.keeperdesktop.dto;

/**
 * One master password rule from the server: a regular expression the whole password must match,
 * and the text shown when it does not.
 */
public class RuleDTO {
    private String pattern;
    private String match;
    private String description;

    /**
     * All fields stay null until their setters are called. Nothing checks them.
     */
    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getMatch() {
        return match;
    }

    public void setMatch(String match) {
        this.match = match;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
