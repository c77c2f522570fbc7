/*
 * Keeps one Guice Injector in a static field, null until setInjector stores one.
 */
package com.peldenia.keeperdesktop.classes;

import com.google.inject.Injector;

public class GlobalInjector {
    private static Injector injector;

    public static Injector getInjector() {
        return injector;
    }

    public static void setInjector(Injector injectorInstance) {
        injector = injectorInstance;
    }
}
