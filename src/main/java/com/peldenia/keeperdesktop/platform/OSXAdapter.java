package com.peldenia.keeperdesktop.platform;

import com.peldenia.keeperdesktop.util.Logger;

import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.lang.reflect.Method;

/**
 * Wires the macOS application menu's Quit and About to methods of a target object, through
 * java.awt.Desktop. Where the desktop does not offer a handler, nothing is wired.
 */
public class OSXAdapter {

    /**
     * The method returns whether the quit may go on: true quits, anything else cancels the request.
     */
    public static void setQuitHandler(final Object target, final Method quitHandler) {
        if (isSupported(java.awt.Desktop.Action.APP_QUIT_HANDLER)) {
            java.awt.Desktop.getDesktop().setQuitHandler((QuitEvent e, QuitResponse response) -> {
                // A failed call returns null here, and null or any non-Boolean result cancels the
                // quit, so an error keeps the application running.
                if (Boolean.TRUE.equals(invoke(target, quitHandler))) {
                    response.performQuit();
                } else {
                    response.cancelQuit();
                }
            });
        }
    }

    public static void setAboutHandler(final Object target, final Method aboutHandler) {
        if (isSupported(java.awt.Desktop.Action.APP_ABOUT)) {
            // The about method's return value is ignored.
            java.awt.Desktop.getDesktop().setAboutHandler(e -> invoke(target, aboutHandler));
        }
    }

    private static boolean isSupported(java.awt.Desktop.Action action) {
        // isDesktopSupported comes first, because getDesktop throws where no desktop is available.
        return java.awt.Desktop.isDesktopSupported() && java.awt.Desktop.getDesktop().isSupported(action);
    }

    /**
     * The method is called with no arguments. Any failure is logged and gives null.
     */
    private static Object invoke(Object target, Method method) {
        try {
            return method.invoke(target);
        } catch (Exception e) {
            Logger.log(OSXAdapter.class, "Error calling ", method.getName(), ": ", e);
            return null;
        }
    }
}
