package com.peldenia.keeperdesktop.classes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringUtilTest {

    // ClientConvert picks the database and data conversions by these comparisons, and MainFrame
    // builds the SSO panel only above Java 1.7.
    @Test
    void versionCompareIsNumericPerPart() {
        // As strings "10.10" would sort below "10.9"; compared per part, 10 is greater than 9.
        assertTrue(StringUtil.versionCompare("10.10", "10.9") > 0);
        assertEquals(0, StringUtil.versionCompare("10.3.0", "10.3.0"));
        // A missing trailing part counts as zero.
        assertEquals(0, StringUtil.versionCompare("10.3", "10.3.0"));
        assertTrue(StringUtil.versionCompare("10.3", "10.3.1") < 0);
        assertTrue(StringUtil.versionCompare("1.7", StringUtil.versionTruncateRight("17.0.2", 2)) < 0);
    }

    // The HTML export writes every record value through htmlescape.
    @Test
    void htmlescapeEscapesMarkupAndQuotes() {
        assertEquals("&lt;b title=&quot;x&quot;&gt;Tom &amp; Jerry&#39;s&lt;/b&gt;",
                StringUtil.htmlescape("<b title=\"x\">Tom & Jerry's</b>"));
        // A null value gives an empty string.
        assertEquals("", StringUtil.htmlescape(null));
    }
}
