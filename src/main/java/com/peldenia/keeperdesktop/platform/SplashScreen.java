package com.peldenia.keeperdesktop.platform;

import com.peldenia.keeperdesktop.classes.Global;
import com.peldenia.keeperdesktop.classes.LoginLogic;
import com.peldenia.keeperdesktop.classes.StringUtil;
import com.peldenia.keeperdesktop.gui.Fonts;
import com.peldenia.keeperdesktop.gui.Icons;
import com.peldenia.keeperdesktop.gui.MainFrame;
import com.peldenia.keeperdesktop.gui.SimpleDialog;
import com.peldenia.keeperdesktop.gui.UITools;
import com.peldenia.keeperdesktop.util.Logger;
import com.peldenia.keeperdesktop.util.Translation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The About box: an undecorated dialog owned by the main window (a JWindow gets no key focus
 * under X11, and the logging key needs it).
 */
public class SplashScreen extends JDialog {

    private ImageIcon splashIcon;
    private JPanel panel;
    /**
     * Static so the panel's paint code can reach them; each new instance overwrites them with its
     * scaled size, e.g. 500x258 at scaling 1.
     */
    private static int width;
    private static int height;

    public SplashScreen() {
        super(MainFrame.getInstance());
        // Removing decorations has to happen before the dialog becomes displayable, so it is done
        // first.
        setUndecorated(true);
        setBackground(Color.WHITE);
        JPanel content = (JPanel) getContentPane();
        content.setBackground(Color.white);
        width = (int) (500 * Global.getScaling());
        height = (int) (258 * Global.getScaling());
        Point p = MainFrame.getInstance().getLocationOnScreen();
        int x = p.x;
        Rectangle r = MainFrame.getInstance().getBounds();
        // Same centring rule as the DNA window: centred across the frame, with vertical centre
        // raised by 50 px, and only when the frame is larger.
        if (r.width > width)
            x = x + (r.width - width) / 2;
        int y = p.y;
        if (r.height > height)
            y = y + (r.height - height - 50) / 2;
        setBounds(x, y, width, height);
        panel = getPanel();
        content.add(panel);
    }

    public void hideSplash() {
        Logger.log(null, "hide splash screen");
        // Releases the decoded splash pixels; splashIcon is always loaded by getPanel during
        // construction.
        splashIcon.getImage().flush();
        setVisible(false);
        dispose();
    }

    public void showSplashScreen() {
        Logger.log(null, "show splash screen");
        setVisible(true);
        // Key events reach the panel only when it holds focus, and focus can be requested only
        // once the dialog is showing.
        panel.requestFocusInWindow();
    }

    public JPanel getPanel() {
        splashIcon = Icons.getSplashscreenicon();

        JLabel buildDate = UITools.newJLabel(Translation.get("Build_date") + " " + Global.BUILD_DATE);
        buildDate.setFont(Fonts.getSPLASH_SCREEN_BUILD_INFO());
        buildDate.setForeground(Color.WHITE);

        StringBuilder version = new StringBuilder(Translation.get("Version"));
        version.append(' ');
        version.append(Global.versionNumber);
        // Example result: "Version 1.2.3, beta" when a version type is set, "Version 1.2.3" when
        // it is blank.
        if (!StringUtil.isBlank(Global.versionType)) {
            version.append(", ");
            version.append(Global.versionType);
        }

        if (Global.versionNumber.split("\\.").length > 3) {
            version.append(", ");
            version.append(Global.versionBuild);
            version.append(' ');
            version.append(LoginLogic.getSession().getVersionEnvironment());
        }

        JLabel versionLabel = UITools.newJLabel(version.toString());
        versionLabel.setFont(Fonts.getSPLASH_SCREEN_BUILD_INFO());
        versionLabel.setForeground(Color.WHITE);

        int year = Calendar.getInstance().get(Calendar.YEAR);
        JLabel copyRightLabel = UITools.newJLabel("<html>"
                + Translation.get("Splash_copyright1").replace("2015", String.valueOf(year)) + " "
                + Translation.get("Splash_copyright2") + "</html>");
        copyRightLabel.setFont(Fonts.getSPLASH_SCREEN_COPYRIGHT());
        copyRightLabel.setForeground(Color.BLACK);

        Box copyRightBox = Box.createHorizontalBox();
        copyRightBox.add(copyRightLabel);
        copyRightBox.add(UITools.createRigid(250, 1));

        JPanel panel = new JPanel() {
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The source rectangle is the whole image and the destination is 0,0,width,height,
                // so the image is stretched to the dialog size whatever its natural size.
                g2.drawImage(splashIcon.getImage(), 0, 0, width, height, 0, 0, splashIcon.getImage().getWidth(null),
                        splashIcon.getImage().getHeight(null), this);
            }
        };
        // A top inset of 90 px places the labels below the upper part of the image.
        panel.setBorder(UITools.createBorder(90, 15, 2, 15));
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setBackground(Color.WHITE);
        panel.add(UITools.left(buildDate));
        panel.add(UITools.left(versionLabel));
        panel.add(Box.createVerticalGlue());
        panel.add(copyRightBox);
        panel.setVisible(true);

        panel.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                Logger.log(null, "mouse clicked, hiding splash");
                hideSplash();
            }
        });

        // This listener works only because the dialog is made focusable and showSplashScreen
        // requests focus for the panel.
        panel.addKeyListener(new KeyListener() {
            @Override
            public void keyTyped(KeyEvent e) {
                Logger.log(null, "testing: ", (e.getModifiersEx() & KeyEvent.ALT_GRAPH_MASK), ", ",
                        KeyEvent.ALT_GRAPH_MASK, ", ", e.getModifiersEx(), ", ", e.isAltDown(), ", ", e.getKeyChar(),
                        ", ", e.getKeyCode());

                // Matches on the typed character, so it depends on the keyboard layout producing
                // 'l' or '¬'.
                if (e.getKeyChar() == '¬' || e.getKeyChar() == 'l') {
                    Logger.toggleLogging(LoginLogic.getSession());

                    // The property is "Yes" only when logging and file logging are both enabled
                    // after the toggle.
                    String value = Logger.loggingEnabled && Logger.logToFile ? Translation.get("Yes") : Translation
                            .get("No");

                    hideSplash();

                    Global.setProperty("ENABLE_LOGGING", value);

                    // The reported path is "Keeper" plus today's date as MM_dd_yy plus ".log",
                    // resolved against the working directory by getAbsolutePath.
                    SimpleDialog.showSuccessDialog(
                            "Logging",
                            (Logger.loggingEnabled ? Translation.get("Logging enabled") : Translation
                                    .get("Logging disabled"))
                                    + ", "
                                    + Translation.get("File")
                                    + ": "
                                    + new java.io.File("Keeper"
                                            + new java.text.SimpleDateFormat("MM_dd_yy").format(new java.util.Date())
                                            + ".log").getAbsolutePath()

                    );
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
            }

            @Override
            public void keyPressed(KeyEvent e) {
            }
        });

        setFocusable(true);

        return panel;
    }

}
