/*
 * Static store of the application's fonts, all sized as an unscaled point size times
 * Global.getScaling(). The static initializer loads two TrueType icon fonts from the jar, ending
 * the process if either fails, and then calls initialize, which fills per-style maps keyed by
 * unscaled size, builds the password, menu, link and prompt fonts, and installs several defaults
 * in UIManager. Getters are plain map or field reads, so a size that initialize did not put
 * returns null; icon fonts are instead derived on first request per size and cached. initialize
 * can be called again and rebuilds every map from scratch.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

public class Fonts {

    private static String DEFAULT_FONT_NAME = "Dialog";
    /**
     * All of these except DESIGNER_FONT and ICOMOON_FONT are rebuilt by initialize; those two are
     * set once in the static block and serve only as bases for deriveFont.
     */
    private static Font PASSWORDFONT,
            PASSWORDFONT_LARGE, PROMPT_FONT, MENU_BAR, LINKFONT,
            DESIGNER_FONT, ICOMOON_FONT;
    /**
     * Each map's key is the unscaled size and its value the scaled font: with scaling 1.5, key 14
     * holds a 21-point font.
     */
    private static Map<Integer, Font> designerFonts = new HashMap();
    private static Map<Integer, Font> icoMoonFonts = new HashMap();
    private static Map<Integer, Font> normalFonts = new HashMap();
    private static Map<Integer, Font> italicFonts = new HashMap();
    private static Map<Integer, Font> boldFonts = new HashMap();
    private static Map<Integer, Font> monoFonts = new HashMap();
    private static Map<Integer, Font> passwordFontsVisible = new HashMap();
    /**
     * Line height of the 14-point plain font, recomputed on each initialize.
     */
    private static int textHeight;

    public static enum IconType {
        DESIGNER,
        ICOMOON
    }

    static {

        //read font file from JAR
	try {
            // Font.createFont returns a 1-point font, which is why getIconFont always derives the
            // requested size from it.
            DESIGNER_FONT = Font.createFont(Font.TRUETYPE_FONT, Fonts.class.getResourceAsStream("/font/keeper-desktop-app.ttf"));
            ICOMOON_FONT = Font.createFont(Font.TRUETYPE_FONT, Fonts.class.getResourceAsStream("/font/icomoon.ttf"));
	} catch (Exception e) {
            Logger.log(Fonts.class, "can't read fonts. ", e);
            // Exiting here means no code ever runs with a null icon base font.
            System.exit(1);
	}

        //now instantiate all the fonts
        
        initialize();
    }
    
    /**
     * Every map is cleared first, including both icon caches, so after a scaling change each font
     * is derived again at the new scale.
     */
    public static void initialize() {
        
        designerFonts.clear();
        icoMoonFonts.clear();
        normalFonts.clear();
        italicFonts.clear();
        monoFonts.clear();
        boldFonts.clear();
        passwordFontsVisible.clear();

        // Falls back from one installed face to another and finally to the logical Dialog font;
        // size 1 is enough because every use derives the real size.
        Font plain = find( "SanSerif.plain" );
        if( plain == null ) {
            plain = find( "xxxHelvetica" );
            if( plain == null ) {
                plain = new Font( DEFAULT_FONT_NAME, Font.PLAIN, 1 );
            }
        }

        Font bold = find( "SanSerif.bold" );
        if( bold == null ) {
            bold = find("xxxHelvetica-Bold" );
            if( bold == null ) {
                bold = new Font( DEFAULT_FONT_NAME, Font.BOLD, 1 );
            }
        }

        // deriveFont(float) keeps the style and sets a fractional size: with scaling 2.0 this is
        // 28 points.
        final Font DEFAULT = plain.deriveFont( (float)14 * Global.getScaling() );
        
        normalFonts.put( 10, plain.deriveFont( (float)10 * Global.getScaling() ) );
        normalFonts.put( 11, plain.deriveFont( (float)11 * Global.getScaling() ) );
        normalFonts.put( 13, plain.deriveFont( (float)13 * Global.getScaling() ) );
        normalFonts.put( 14, DEFAULT );
        normalFonts.put( 16, plain.deriveFont( (float)16 * Global.getScaling() ) );
        normalFonts.put( 18, plain.deriveFont( (float)18 * Global.getScaling() ) );
		normalFonts.put( 20, plain.deriveFont( (float)20 * Global.getScaling() ) );
        normalFonts.put( 22, plain.deriveFont( (float)22 * Global.getScaling() ) );
        
        italicFonts.put( 16, plain.deriveFont( Font.ITALIC, (float)16 * Global.getScaling() ) );
        
        // These use the int Font constructor, so the scaled size is truncated: with scaling 1.25,
        // 14 becomes 17, whereas deriveFont above keeps 17.5.
        monoFonts.put( 14, new Font( "Monospaced", Font.PLAIN, (int)( (float)14 * Global.getScaling()) ) );
        monoFonts.put( 16, new Font( "Monospaced", Font.PLAIN, (int)( (float)16 * Global.getScaling()) ) );
        monoFonts.put( 20, new Font( "Monospaced", Font.PLAIN, (int)( (float)20 * Global.getScaling()) ) );
        


        
        
        // Only sizes 14 and 20 exist in this map, matching the two visible-password getters.
        putPasswordFont( passwordFontsVisible, 14 );
        putPasswordFont( passwordFontsVisible, 20 );
        
        PASSWORDFONT = new Font( "Dialog", Font.PLAIN, (int)( (float)14 * Global.getScaling() ) );
        PASSWORDFONT_LARGE = new Font( "Dialog", Font.PLAIN, (int)( (float)16 * Global.getScaling() ) );

        MENU_BAR = new Font( "Dialog", Font.PLAIN, (int)( (float)12 * Global.getScaling() ) );
        
        boldFonts.put( 11, bold.deriveFont( (float)11 * Global.getScaling() ) );
        boldFonts.put( 14, bold.deriveFont( (float)14 * Global.getScaling() ) );
		boldFonts.put( 16, bold.deriveFont( (float)16 * Global.getScaling() ) );
		boldFonts.put( 18, bold.deriveFont( (float)18 * Global.getScaling() ) );
		boldFonts.put( 20, bold.deriveFont( (float)20 * Global.getScaling() ) );
        boldFonts.put( 24, bold.deriveFont( (float)24 * Global.getScaling() ) );

        Map<TextAttribute, Object> linkAttributes = new HashMap<TextAttribute, Object>();
        linkAttributes.put( TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON );
        // The link font is the 14-point default with underlining switched on.
        LINKFONT = DEFAULT.deriveFont( linkAttributes );
        
        Map<TextAttribute, Object> promptAttributes = new HashMap<TextAttribute, Object>();
        promptAttributes.put( TextAttribute.FOREGROUND, Color.GRAY );
        
        // getFIELD_TEXT reads normalFonts, so this must run after that map is filled, or it would
        // derive from null.
        PROMPT_FONT = getFIELD_TEXT().deriveFont( promptAttributes );

        // These defaults apply to components that read them when created or when their UI is
        // updated.
        UIManager.put( "OptionPane.messageFont", DEFAULT );
        UIManager.put( "OptionPane.messageFont", DEFAULT );
        UIManager.put( "OptionPane.buttonFont", DEFAULT );
        UIManager.put( "Button.font", DEFAULT );
        UIManager.put( "OptionPane.Font", DEFAULT );
        UIManager.put( "InternalFrame.titleFont", DEFAULT );
        UIManager.put( "TextField.font", DEFAULT );
        UIManager.put( "ComboBox.font", DEFAULT );

        UIManager.put( "Menu.font", MENU_BAR );
        UIManager.put("MenuItem.font", MENU_BAR );
        UIManager.put("MenuItem.acceleratorFont", MENU_BAR );
        
        

        // A bare Canvas supplies FontMetrics without needing a visible component.
        Canvas c = new Canvas();
        textHeight = c.getFontMetrics( DEFAULT ).getHeight();
    }
    
    /**
     * Prefers Consolas, then Monospaced, then Dialog, each with the truncated scaled size; every
     * call scans the installed fonts twice through find.
     */
    private static void putPasswordFont( Map<Integer, Font> map, int size ) {
        Font fontWindows = Fonts.find( "Consolas" );
        Font fontNonWindows = Fonts.find( "Monospaced" );

        if( fontWindows != null ) {
            map.put( size, new Font( "Consolas", Font.PLAIN, (int)( (float)size * Global.getScaling() ) ) );
        } else {
            if( fontNonWindows != null ) {
                map.put( size, new Font( "Monospaced", Font.PLAIN, (int)( (float)size * Global.getScaling() ) ) );
            } else {
                map.put( size, new Font( "Dialog", Font.PLAIN, (int)( (float)size * Global.getScaling() ) ) );
            }
        }
    }

    public static int getTextHeight() {
        return textHeight;
    }

    /**
     *  Used to verify if font is installed
     */
    public static Font find( String name ) {
        // Compares the exact font face name against every font in the local graphics environment
        // and returns the first match, a 1-point instance, or null.
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

        for ( Font f : fonts ) {
            if ( name.equals( f.getName() ) ) {
                return f;
            }
        }
        return null;
    }

    public static void setIcon( JLabel label, String text ) {

        // Labels get the 16-point ICOMOON icon font unless a font is given.
        setIcon( label, text, getIconFont( Fonts.IconType.ICOMOON, 16 ) );
    }

    public static void setIcon( JButton label, String text ) {
        label.setFont( getIconFont( Fonts.IconType.ICOMOON, 16 ) );
        label.setText( text );
    }

    public static JLabel setIcon( JLabel label, String text, Font f ) {

        label.setFont( f );

        label.setText( text );

        return label;
    }

    /**
     * DESIGNER uses its own cache; any other value, null included, uses the ICOMOON cache. E.g.
     * size 16 at scaling 1.5 derives a 24-point font once, stores it under 16, and later calls
     * return that same object.
     */
    public static Font getIconFont( IconType type, int size ) {
		Font result = null;

        if ( type == Fonts.IconType.DESIGNER ) {

            result = designerFonts.get( size );
            if ( result == null ) {

                result = DESIGNER_FONT.deriveFont( Font.PLAIN, (float) size * Global.getScaling() );
                designerFonts.put( size, result );
            }

        } else {

            result = icoMoonFonts.get( size );
            if ( result == null ) {

                result = ICOMOON_FONT.deriveFont( Font.PLAIN, (float) size * Global.getScaling() );
                icoMoonFonts.put( size, result );
            }
        }

		return result;
	}

    /**
     * Keys present are 10, 11, 13, 14, 16, 18, 20 and 22; any other size, such as 12, returns
     * null.
     */
    public static Font getNormal( int size ) {
        return normalFonts.get( size );
    }

    /**
     * Keys present are 14, 16 and 20.
     */
    public static Font getMono( int size ) {
        return monoFonts.get( size );
    }

    /**
     * Keys present are 11, 14, 16, 18, 20 and 24.
     */
    public static Font getBold( int size ) {
        return boldFonts.get( size );
    }

    /**
     * general font for text
     * @return
     */
    public static Font getDEFAULT() {
        // This and the next several named getters all return the same 14-point plain font object.
        return normalFonts.get( 14 );
    }

    /**
     * for buttons
     * @return
     */
    public static Font getBUTTON_TEXT() {
        return normalFonts.get( 14 );
    }

    /**
     * general purpose text field
     * @return
     */
    public static Font getFIELD_TEXT() {
        return normalFonts.get( 14 );
    }

    public static Font getTOP_BAR_LABEL() {
        return normalFonts.get( 14 );
    }

    public static Font getFOLDER_LIST_TAB() {
        return normalFonts.get( 14 );
    }

    /**
     * Use For
     * Presentation of data records in a simple LINK. EG. the list on the
     * search result from a search input typed into the search box.
     * @return
     */
    public static Font getLIST_VIEW() {
        return normalFonts.get( 14 );
    }

    public static Font getFOLDER_VIEW() {
        return normalFonts.get( 14 );
    }

    public static Font getTITLE_FONT() {
        // The title font is one size smaller than the default, 13 points before scaling.
        return normalFonts.get( 13 );
    }

    public static Font getNormal14() {
		return normalFonts.get( 14 );
	}

    public static Font getNormal16() {
		return normalFonts.get(  16 );
	}

	public static Font getNormal18() {
		return normalFonts.get(  18 );
	}

    public static Font getNormal20() {
        return normalFonts.get(  20 );
    }

    public static Font getNormal22() {
        return normalFonts.get(  22 );
    }

    /**
     * The popup-warning, auto-suggest and small getters share the 11-point plain font.
     */
    public static Font getPOPUPWARNING() {
		return normalFonts.get( 11 );
	}

    public static Font getAutoSuggest() {
		return normalFonts.get( 11 );
	}

    public static Font getSmall() {
		return normalFonts.get( 11 );
	}

    /**
     * Both splash screen getters share the 10-point plain font.
     */
    public static Font getSPLASH_SCREEN_BUILD_INFO() {
        return normalFonts.get( 10 );
    }

    public static Font getSPLASH_SCREEN_COPYRIGHT() {

        return normalFonts.get( 10 );
    }

    /**
     * Same object as getMASTER_SYNC_LABEL and getBold14.
     */
    public static Font getDEFAULT_BOLD() {
        return boldFonts.get( 14 );
    }

    
    /**
     * in Screen Text Field Labels
     * @return
     */
    public static Font getFIELD_HEADER() {
        return boldFonts.get( 16 );
    }

    public static Font getMASTER_SYNC_LABEL() {
        return boldFonts.get( 14 );
    }

    public static Font getMONOFONT() {
        return monoFonts.get( 14 );
    }

    /**
     * Always a 14-point Dialog font, truncated after scaling, independent of the Consolas or
     * Monospaced choice used for visible passwords.
     */
    public static Font getPASSWORDFONT() {
        return PASSWORDFONT;
    }

    public static Font getMonoFontLarge() {
        return monoFonts.get( 20 );
    }

    public static Font getPasswordFontLarge() {
        return PASSWORDFONT_LARGE;
    }
    
    /**
     * Comes from putPasswordFont, so the face depends on which fonts are installed.
     */
    public static Font getPasswordFontVisible() {
        return passwordFontsVisible.get( 14 );
    }

    public static Font getPasswordFontVisibleLarge() {
        return passwordFontsVisible.get( 20 );
    }

    public static Font getHEADER_BOLD() {
		return boldFonts.get( 20 );
	}

    /**
     * Each of these goes through the lazy icon cache, so the first call for a size derives and
     * stores the font.
     */
    public static Font getICONFONT16() {
		return getIconFont( IconType.ICOMOON, 16 );
	}

    public static Font getICONFONT18() {
		return getIconFont( IconType.ICOMOON, 18 );
	}

    public static Font getICONFONT13() {
		return getIconFont( IconType.ICOMOON, 13 );
	}

    public static Font getICONFONT30() {
		return getIconFont( IconType.ICOMOON, 30 );
	}

    /**
     * A 14-point plain font carrying a gray foreground attribute.
     */
    public static Font getPROMPT_FONT() {
        return PROMPT_FONT;
    }

    public static Font getLinkFont() {
        return LINKFONT;
    }

    public static Font getBold11() {
        return boldFonts.get( 11 );
    }

    public static Font getBold14() {
        return boldFonts.get( 14 );
    }

    public static Font getBold16() {
        return boldFonts.get( 16 );
    }

    public static Font getBold18() {
		return boldFonts.get( 18 );
	}

    public static Font getBold24() {
		return boldFonts.get( 24 );
	}
}
