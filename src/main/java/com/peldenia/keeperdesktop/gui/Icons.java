/*
 * Central store of the desktop UI's icons: bitmaps are loaded from classpath resources under
 * /images, in a double-resolution @2x variant when one is wanted, and glyph icons are drawn from
 * icon fonts by TextIcon. The static block calls initialize, which first runs checkRes to set
 * highRes and then builds the shared icons; from then on highRes steers every createIcon call that
 * does not pass its own flag. Shared icons live in static fields behind getters, while many
 * getters build a fresh TextIcon or load a fresh image on each call. ImageIconHandlesRetina and
 * TextIcon both scale their sizes by Global.getScaling(), so both follow the configured UI
 * scaling.
 */
package com.peldenia.keeperdesktop.gui;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LockMethod;
import com.peldenia.keeperdesktop.files.threads.ThreadUtilities;
import com.peldenia.keeperdesktop.util.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import java.lang.reflect.Field;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class Icons {

    /**
     * Returns the flag as last set by checkRes; class initialization has already run checkRes once
     * before any caller can reach this method.
     */
    public static boolean isHighRes() {
        return highRes;
    }

    public static final Color GREEN = new Color(0x09B800);  //green
    public static final Color TABCOLOR = new Color(0xB1B1B1);
    private final static Color FOLDERCOLOR = new Color(0xD09F23);
    private final static Color PASSWORDRECORDCOLOR = new Color(0x666666);
    private final static Color ATTACHMENTCOLOR = new Color(0x3D5F97);

    private static Icon saveIcon;
    private static TextIcon searchIcon;
    private static Icon showEyeballIcon;
    private static Icon hideEyeballIcon;
    private static Icon greyShowEyeballIcon;
    private static Icon greyHideEyeballIcon;
    private static Icon settingIcon;
    private static Icon accountIcon;
    private static Icon logoutIcon;
    private static Icon importIcon;
    private static Icon cloudSyncIcon;
    private static Icon backArrowIcon;
    private static Icon redXIcon;

    private static Icon backupIcon;
    private static Icon internetSyncIcon;
    private static Icon wifiSyncIcon;
    private static Icon cloudUpIcon;
    private static Icon cloudDownIcon;
    /**
     * These field initializers run before highRes is assigned further down and before the static
     * block, so they always read highRes as false and load the standard-resolution files;
     * initialize then loads them again with the detected resolution.
     */
    private static ImageIconHandlesRetina logo40 = createIcon("locks/logo-40");
    private static ImageIconHandlesRetina keeper64Icon = createIcon("locks/keeper_64x64_rounded");
    private static ImageIconHandlesRetina successIcon = createIcon("locks/success_icon");
    /**
     * Starts null and is loaded only by initialize, which passes this field in as the current
     * icon.
     */
    private static ImageIconHandlesRetina questionIcon = null;
    private static ImageIconHandlesRetina alertIcon = createIcon("locks/alert_icon");
    private static ImageIconHandlesRetina keeperLogoBlackSmall;
    private static ImageIconHandlesRetina keeperLogoWhiteSmall;
    private static ImageIconHandlesRetina logo;
    private static ImageIconHandlesRetina whitelogo;
    private static ImageIconHandlesRetina encryptionOnIcon;
    private static ImageIconHandlesRetina duoIcon;
    private static ImageIconHandlesRetina rsaIcon;

    private static ImageIconHandlesRetina dnaWaitingIcon;
    private static ImageIconHandlesRetina dnaKeeperLogo;

    private static ImageIconHandlesRetina canManageRecord;
    private static ImageIconHandlesRetina canManageUser;
    private static ImageIconHandlesRetina sharedUserIcon;
    private static ImageIconHandlesRetina newSharedFolderIcon;
    private static ImageIconHandlesRetina deleteButtonIcon;

    private static ImageIconHandlesRetina sharedTeamIcon;
    private static ImageIconHandlesRetina helpIcon;


    private static ImageIconHandlesRetina progressIcon = createIconWithExtension(null, "other/ajax-loader", ".gif", false);

    //fonticons
    public static final String SORT = "\uE616";
    /**
     * CLEAR and CANCELED hold the same glyph, so they render identically.
     */
    public static final String CLEAR = "\uE602";
    public static final String CANCELED = "\uE602";
    public static final String ATTACHMENT = "\uE608";
    public static final String OK = "\uE603";
    public static final String WARNING = "\uE61A";
    public static final String CHECK_TEXT = "\uE620";
    public static final String MINUS = "\uE621";
    public static final String PLUS = "\uE605";

    public static final String KEEPERLOGO_BLACK_SMALL = "keeper/logo-black";
    /**
     * In textual order this assignment runs after the icon initializers above and before the
     * static block, so it resets the flag before checkRes sets the detected value.
     */
    private static boolean highRes = false;


    static {
        // Runs after every static field initializer above it, so the fonts and colors used by
        // initialize are already in place.
        initialize();
    }

    /**
     * checkRes must run first, because every icon loaded below reads highRes; calling this again
     * rebuilds the icons for the current resolution and scaling. The first five calls pass the
     * current icon so its old image is flushed before it is replaced, while the later
     * createIcon(resource) calls simply overwrite their fields.
     */
    public static void initialize() {
        checkRes();

        keeperLogoBlackSmall = createIcon(keeperLogoBlackSmall, KEEPERLOGO_BLACK_SMALL, highRes);
        keeperLogoWhiteSmall = createIcon(keeperLogoWhiteSmall, "keeper/logo-white", highRes);
        logo = createIcon(logo, "keeper/keeper_logo", highRes);
        whitelogo = createIcon(whitelogo, "keeper/keeper_white_logo", highRes);
        encryptionOnIcon = createIcon(encryptionOnIcon, "encryptionOn/encryption_" + Global.getLocale(), highRes);

        // Each TextIcon reads Global.getScaling() in its constructor, so these shared glyph icons
        // keep the scaling that was in effect when initialize last ran.
        saveIcon = new TextIcon("\uE618", new Color(0x303030), Fonts.getICONFONT16(), 22, 0, 1, 0, 0);
        redXIcon = new TextIcon("\uE604", Color.RED, Fonts.getICONFONT16(), 22, 0, 1, 0, 0);
        backArrowIcon = new TextIcon("\uE61B", GREEN, Fonts.getICONFONT18(), 20, 0, 1, 0, 0);
        searchIcon = new TextIcon("\uE60D", Color.BLACK, Fonts.getICONFONT16(), 18, 0, 1, 0, 0);
        showEyeballIcon = new TextIcon("w", GREEN, Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
        hideEyeballIcon = new TextIcon("a", new Color(0xbe181f), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
        greyShowEyeballIcon = new TextIcon("w", new Color(0xEDEDED), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30, 3, 0, 0, 0);
        greyHideEyeballIcon = new TextIcon("a", new Color(0xEDEDED), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30, 3, 0, 0, 0);
        settingIcon = new TextIcon("D", Color.BLACK, Fonts.getIconFont(Fonts.IconType.DESIGNER, 16), 16);
        accountIcon = new TextIcon("\uE609", Color.BLACK, Fonts.getICONFONT16(), 16);
        logoutIcon = new TextIcon("\uE60F", Color.BLACK, Fonts.getICONFONT16(), 16);
        importIcon = new TextIcon("\uE614", Color.BLACK, Fonts.getICONFONT16(), 16);
        cloudSyncIcon = new TextIcon("\uE606", Color.BLACK, Fonts.getICONFONT16(), 16);
        backupIcon = new TextIcon("\uE61D", Color.BLACK, Fonts.getICONFONT16(), 16);
        internetSyncIcon = new TextIcon("\uE606", new Color(0xa0a0a0), Fonts.getIconFont(Fonts.IconType.ICOMOON, 24), 32, 3, 0, 10, 0);
        cloudDownIcon = new TextIcon("\uE601", new Color(0xa0a0a0), Fonts.getICONFONT30(), 32, 0, 0, 10, 4);

        // The six-argument constructor treats 10 and 4 as text shifts and leaves the icon shifts
        // at 0.
        wifiSyncIcon = new TextIcon("\uE615", new Color(0xa0a0a0), Fonts.getICONFONT30(), 32, 10, 4);
        cloudUpIcon = new TextIcon("\uE61D", new Color(0xa0a0a0), Fonts.getICONFONT30(), 32, 10, 4);


        logo40 = createIcon("locks/logo-40");
        keeper64Icon = createIcon("locks/keeper_64x64_rounded");
        successIcon = createIcon("locks/success_icon");
        // Passing the current field lets a second initialize call flush the earlier image before
        // it is replaced.
        questionIcon = createIconWithExtension(questionIcon, "locks/question_icon", ".png", highRes);
        alertIcon = createIcon("locks/alert_icon");
        duoIcon = createIcon("locks/duo-logo");
        rsaIcon = createIcon("locks/RSA_Black");
        dnaWaitingIcon = createIconWithExtension(null, "other/dna-loop", ".gif", highRes);
        dnaKeeperLogo = createIcon("keeper/Web_DNA_logo");
        canManageRecord = createIcon("sharedfolder/mg-records-ico");
        canManageUser = createIcon("sharedfolder/mg-users-ico");
        sharedUserIcon = createIcon("sharedfolder/Shape Copy 3");
        sharedTeamIcon = createIcon("sharedfolder/briefcase");
        helpIcon = createIcon("sharedfolder/help-ico");
        newSharedFolderIcon = createIcon("sharedfolder/share-folder");
        deleteButtonIcon = createIcon("delete-ico");

    }
    

    public static Icon getGreyShowEyeballIcon() {
        return greyShowEyeballIcon;
    }

    public static Icon getGreyHideEyeballIcon() {
        return greyHideEyeballIcon;
    }

    /**
     * Reloads only the locale-dependent encryption icon, under ThreadUtilities.lockAndRun,
     * flushing the previous image through createIcon; all other icons stay as initialize built
     * them.
     */
    public static void refreshColorAndLanguage() {
        ThreadUtilities.lockAndRun(
                new LockMethod<Void>() {
                    @Override
                    public Void run() {
                        encryptionOnIcon = createIcon(encryptionOnIcon, "encryptionOn/encryption_" + Global.getLocale(), highRes);
                        return null;
                    }
                }
                ,null
        );
    }

    /**
     * Decides highRes in two stages: a device scale of exactly 2 wins at once; otherwise the
     * configured scaling decides.
     */
    public static void checkRes() {

        // Check the double-resolution scale reported by the default screen device
        try {
            GraphicsEnvironment env =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice device =
                    env.getDefaultScreenDevice();

            // Reads a private field named scale from the concrete device class by reflection; on a
            // platform whose device class has no such field, getDeclaredField throws and the empty
            // catch passes control to the scaling check.
            Field field = device.getClass().getDeclaredField("scale");

            if (field != null) {
                field.setAccessible(true);
                Object scale = field.get(device);

                // Only an Integer equal to 2 returns early; a scale of 1, a non-Integer value or
                // any exception falls through to the configured scaling.
                if (scale instanceof Integer && ((Integer)scale).intValue() == 2) {
                    highRes = true;
                    return;
                }
            }
        }
        catch (Exception ignored) { }

        // Fall back to the configured scaling
        if ( (Global.getScaling() - 1.0f) > 0.01f) {
            // Reached when the configured scaling exceeds 1 by more than 0.01: 1.25 gives 0.25 and
            // selects @2x files, whereas 1.005 or 0.9 fall through to false.
            highRes = true;
            return;
        }

        // Clearing the flag explicitly means a later call can turn high resolution back off after
        // the scaling drops.
        highRes = false;
    }

    public static Icon getSearchicon() {
        return searchIcon;
    }

    public static Icon getCloudsyncicon() {
        return cloudSyncIcon;
    }

    public static Icon getImporticon() {
        return importIcon;
    }

    public static Icon getLogouticon() {
        return logoutIcon;
    }

    public static Icon getAccounticon() {
        return accountIcon;
    }

    public static Icon getSettingicon() {
        return settingIcon;
    }

    public static Icon getKeeper64Icon() {
        return keeper64Icon;
    }

    public static Icon getBackarrowicon() {
        return backArrowIcon;
    }

    public static Icon getBackupIcon() {
        return backupIcon;
    }

    public static Icon getDuoIcon() {
        return duoIcon;
    }

    public static Icon getRsaIcon() {
        return rsaIcon;
    }


    public static Icon getDnaWaitingIcon() {
        return dnaWaitingIcon;
    }

    public static ImageIcon getDnaKeeperLogo() {
        return dnaKeeperLogo;
    }

    /**
     * This getter and the glyph getters below build a new TextIcon with its own JLabel on each
     * call, so callers never share one instance, and each reads the current scaling when it is
     * created.
     */
    public static Icon getDeleteicon() {
        return new TextIcon("\uE617", Color.RED, Fonts.getIconFont(Fonts.IconType.ICOMOON, 20), 22);
    }

    public static Icon getCopyicon() {
        return new TextIcon("B", Color.BLACK, Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }

    public static Icon getCopyhovericon() {
        return new TextIcon("B", new Color(0x808080), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }

    public static Icon getCopypressedicon() {
        return new TextIcon("B", new Color(0x3b3b3b), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }

    public static Icon getDicenormalicon() {
        return new TextIcon("I", Color.BLACK, Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }
    public static Icon getDropdownicon(){
        return new TextIcon("\uE61E", new Color(0xEDEDED), Fonts.getIconFont(Fonts.IconType.ICOMOON, 24), 30, 3, 0, 0, 0);
    }

    public static Icon getDicehovericon() {
        return new TextIcon("I", new Color(0x808080), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }

    public static Icon getDicepressedicon() {
        return new TextIcon("I", new Color(0x3b3b3b), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 30);
    }

    /**
     * The four zeros leave all shifts at 0, the same result as the four-argument constructor.
     */
    public static Icon getTrashicon() {
        return new TextIcon("A", new Color(0x686565), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 26, 0, 0, 0, 0);
    }

    public static Icon getEditicon() {
        return new TextIcon("z", new Color(0xcd8020), Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 26, 0, 0, 0, 0);
    }

    public static Icon getPlusicon() {
        return new TextIcon(PLUS, GREEN, Fonts.getICONFONT16(), 22, 0, 1, 0, 0);
    }

    public static Icon getFoldericon() {
        return new TextIcon("j", FOLDERCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getFoldertabicon() {
        return new TextIcon("j", TABCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getFoldericonOpen() {
        return new TextIcon("k", FOLDERCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getShareplusicon() {
        return new TextIcon("e", GREEN, Fonts.getIconFont(Fonts.IconType.DESIGNER, 24), 28, 0, 0, 0, 0);
    }

    public static Icon getSharedrecordicon() {
        return new TextIcon("d", GREEN, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getSharedfoldericon() {
        return new TextIcon("H", FOLDERCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getSharedfoldericonOpen() {
        return new TextIcon("k", FOLDERCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getListtabicon() {
        return new TextIcon("n", TABCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 22, 0, 0, 0, 0);
    }

    public static Icon getPasswordRecordIcon() {
        return new TextIcon("s", PASSWORDRECORDCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 16), 18, 0, 0, 0, 0);
    }

    public static Icon getAttachmentIcon() {
        return new TextIcon("i", ATTACHMENTCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 18), 18, 0, 0, 0, 0);
    }

    public static Icon getRecenticon() {
        return new TextIcon("x", TABCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 22), 22, 0, 0, 0, 0);
    }

    public static Icon getExportIcon() {
        return new TextIcon("\uE60C", Color.BLACK, Fonts.getIconFont(Fonts.IconType.ICOMOON, 20), 22, 0, 0, 0, 0);
    }

    public static Icon getDownloadIcon() {
        return new TextIcon("\uE601", Color.BLACK, Fonts.getIconFont(Fonts.IconType.ICOMOON, 20), 22, 0, 0, 0, 0);
    }

    public static Icon getSharedUsertabicon() {
        return new TextIcon("c", TABCOLOR, Fonts.getIconFont(Fonts.IconType.DESIGNER, 22), 22, 0, 0, 0, 0);
    }

    public static Icon getProgressicon() {
        return progressIcon;
    }

    public static Icon getSuccessicon() {
        return successIcon;
    }

    public static Icon getQuestionicon() {
        return questionIcon;
    }

    public static Icon getAlerticon() {
        return alertIcon;
    }

    public static Icon getSaveicon() {
        return saveIcon;
    }

    public static Icon getHideicon() {
        return hideEyeballIcon;
    }

    public static Icon getShowicon() {
        return showEyeballIcon;
    }

    public static Icon getRedxicon() {
        return redXIcon;
    }

    public static Icon getInternetsyncicon() {
        return internetSyncIcon;
    }

    public static Icon getWifiwyncicon() {
        return wifiSyncIcon;
    }

    public static Icon getClouddownicon() {
        return cloudDownIcon;
    }

    public static Icon getCloudupicon() {
        return cloudUpIcon;
    }

    /**
     * Loaded from the classpath again on every call and never cached, so callers receive a
     * separate image each time.
     */
    public static ImageIcon getSplashscreenicon() {
        return createIcon(null, "other/splash", highRes);
    }

    public static Icon getKeeperLogoIcon() {
        return logo;
    }

    public static Icon getLogo40() {
        return logo40;
    }

    public static Icon getKeeperLogoBlackSmall() {
        return keeperLogoBlackSmall;
    }

    public static Icon getKeeperLogoWhiteSmall() {
        return keeperLogoWhiteSmall;
    }

    public static Icon getLogo() {
        return logo;
    }

    public static Icon getBrowserDownload() {
        return createIcon(null, "fastfill/fastfill-img", highRes);
    }

    public static Icon getInternetSyncDescriptiveImage() {
        Icon internetSyncDescriptiveImage = createIcon(null, "other/internet_sync_image", highRes);
        return internetSyncDescriptiveImage;
    }

    public static Image getWindowIcon() {
        if (Global.MAC_OS_X) {
            return createImage("locks/icon_512");
        } else {
            return createImage("locks/128_Lock");
        }
    }

    public static Icon getBeDownloadImage() {
        return createIcon("beDownload/fastfill-img");
    }

    public static Icon getBeChromeImage() {
        return createIcon("beDownload/chrome");
    }

    public static Icon getBeSafariImage() {
        return createIcon("beDownload/safari");
    }

    public static Icon getBeIEImage() {
        return createIcon("beDownload/ie");
    }

    public static Icon getBeFireFoxImage() {
        return createIcon("beDownload/firefox");
    }

    public static ImageIconHandlesRetina getCanManageRecord() {
        return canManageRecord;
    }
    
    public static ImageIconHandlesRetina getCanManageUser() {
        return canManageUser;
    }

    
    public static ImageIconHandlesRetina getSharedUserIcon() {
        return sharedUserIcon;
    }

    public static ImageIconHandlesRetina getSharedTeamIcon() {
        return sharedTeamIcon;
    }
    
    public static ImageIconHandlesRetina getNewSharedFolderIcon() {
        return newSharedFolderIcon;
    }

    /**
     * Unwraps the AWT Image from a standard-resolution icon; when the resource is missing it logs
     * the name and returns null instead of throwing.
     */
    public static Image createImage(final String resource) {
        Image image = null;
        ImageIcon icon = createIcon(null, resource, false);
        if (icon != null) {
            image = icon.getImage();
        } else {
            Logger.log(null, "Error getting image: ", resource);
        }

        return image;
    }

    /**
     * Convenience form that uses the PNG extension and the current highRes, with no existing icon
     * to flush.
     */
    public static ImageIconHandlesRetina createIcon(final String resource) {
        return createIconWithExtension(null, resource, ".png", highRes);
    }

    public static ImageIconHandlesRetina getEncryptionOnIcon() {
        return encryptionOnIcon;
    }

    /**
     * Same as the convenience form, except that the caller picks the resolution and may pass an
     * icon whose image gets flushed first.
     */
    public static ImageIconHandlesRetina createIcon(final ImageIconHandlesRetina currentIcon, final String resource, final boolean doubleSize) {
        return createIconWithExtension(currentIcon, resource, ".png", doubleSize);

    }

    public static ImageIconHandlesRetina createIconWithExtension(final ImageIconHandlesRetina currentIcon, final String resource, final String extension, final boolean doubleSize) {
        ImageIconHandlesRetina image = currentIcon;
        if (image != null) {
            // Flushing releases the cached pixel data of the icon being replaced before its field
            // gets the new icon.
            image.getImage().flush();
        }

        URL url = Global.class.getResource("/images/" + resource + (doubleSize ? "@2x" : "") + extension);
        // When the @2x file is absent, the miss is logged and the plain file is tried; with
        // doubleSize false, the single lookup above is the only one.
        if (url == null && doubleSize) {
            Logger.log(Icons.class, "Error 2x file missing: ", resource);
            url = Global.class.getResource("/images/" + resource + extension);
        }

        // The new icon is built with the doubleSize flag as passed, which fixes its 0.5 or 1 base
        // scale.
        if (url != null) {
            image = new ImageIconHandlesRetina(url, doubleSize);
            Logger.log(Icons.class, "Loaded: ", url);
        } else {
            Logger.log(null, "Icon resource not found: " + resource);
        }

        return image;
    }

    public static Icon getDeleteButtonIcon() {
        return deleteButtonIcon;
    }

    public static ImageIconHandlesRetina getHelpIcon() {
        return helpIcon;
    }

    /**
     * Icon that draws a text glyph through an offscreen JLabel into a square box whose side is the
     * given size times the UI scaling.
     */
    public static class TextIcon implements Icon {

        /**
         * Carries the font, color and text; its size, set in the constructor, is what the icon
         * reports as its width and height.
         */
        JLabel l = new JLabel();

        int size;
        int shiftTextX = 0;
        int shiftTextY = 0;
        int shiftIconX = 0;
        int shiftIconY = 0;

        public TextIcon(String text, Color color, Font font, int size, int shiftIconX, int shiftIconY, int shiftTextX, int shiftTextY) {
            l.setFont(font);
            l.setForeground(color);
            l.setText(text);
            // Rounds half up after scaling: size 22 at scaling 1.5 gives 33.5 and becomes 33, and
            // at 1.25 gives 28.0 and stays 28; the shifts below are rounded the same way.
            this.size = (int) (size * Global.getScaling() + 0.5f);
            l.setSize(this.size, this.size);
            this.shiftTextX = (int) (shiftTextX * Global.getScaling() + 0.5f);
            this.shiftTextY = (int) (shiftTextY * Global.getScaling() + 0.5f);
            this.shiftIconX = (int) (shiftIconX * Global.getScaling() + 0.5f);
            this.shiftIconY = (int) (shiftIconY * Global.getScaling() + 0.5f);
        }

        /**
         * Maps its two shift arguments to the text shifts and sets both icon shifts to 0.
         */
        public TextIcon(String text, Color color, Font font, int size, int textShiftX, int textShiftY) {
            this(text, color, font, size, 0, 0, textShiftX, textShiftY);
        }

        public TextIcon(String text, Color color, Font font, int size) {
            this(text, color, font, size, 0, 0, 0, 0);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // The child Graphics is translated to the shifted position and clipped to the
            // size-by-size box, so the label paints from its own origin and cannot draw outside
            // the box; disposing it leaves the caller's Graphics untouched.
            Graphics2D g2d = (Graphics2D) g.create(x + shiftIconX, y + shiftIconY, size, size);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            l.paint(g2d);
            g2d.dispose();
        }

        @Override
        public int getIconWidth() {
            // Equals the scaled size set in the constructor, unless a caller resizes the label
            // obtained through getLabel.
            return l.getWidth();
        }

        @Override
        public int getIconHeight() {
            return l.getHeight();
        }

        /**
         * Exposes the live label, so changes to it alter what paintIcon draws and what the icon
         * reports as its size.
         */
        public JLabel getLabel() {
            return l;
        }




    }

    public static class ImageIconHandlesRetina extends ImageIcon {

        /**
         * Fixed at construction from the retina flag and the scaling at that moment; it is not
         * recomputed later.
         */
        private double scale;

        public ImageIconHandlesRetina(URL url, boolean retina) {
            super(url);
            // A @2x file of 128 pixels at scaling 1.0 reports 128 × 0.5 = 64; at scaling 1.5 the
            // scale is 0.75 and it reports 96.
            scale = (retina ? 0.5 : 1) * Global.getScaling();
        }

        @Override
        public int getIconWidth() {
            // The cast truncates, so a 75-pixel @2x image at scaling 1.0 reports 37.
            return (int) ((double) getImage().getWidth(null) * scale);
        }

        @Override
        public int getIconHeight() {
            return (int) ((double) getImage().getHeight(null) * scale);

        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            // Prefers an observer set on the icon and otherwise uses the component being painted,
            // so image loading can trigger repaints of that component.
            ImageObserver observer = getImageObserver();
            if (observer == null) {
                observer = c;
            }
            Image image = getImage();
            Graphics2D g2d = (Graphics2D) g;
            // The hints are set on the caller's Graphics itself rather than on a copy, so they
            // stay in effect for later drawing with it.
            g2d.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            int iconWidth = getIconWidth();
            int iconHeight = getIconHeight();

            // Draws the full source image scaled into the icon's computed width and height,
            // anchored at the given x,y.
            g2d.drawImage(image, x, y, x + iconWidth, y + iconHeight, 0, 0, image.getWidth(observer), image.getHeight(observer), observer);

        }

        @Override
        public void finalize() throws Throwable {
            // Releases the image when the icon is garbage-collected by calling dispose.
            dispose();
            super.finalize();
        }

        /**
         * Flushes the pixel data and then drops the image reference; any exception during this is
         * caught and ignored.
         */
        public void dispose() {
            try {
                if (getImage() != null) {
                    getImage().flush();
                }
                setImage(null);
            } catch (Exception e) {
            }
        }

    }



}
