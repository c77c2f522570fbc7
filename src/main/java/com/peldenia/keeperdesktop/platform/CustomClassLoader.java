package com.peldenia.keeperdesktop.platform;

/**
 * The loader Desktop starts StartApp through. It loads every class through its parent, so the
 * program runs on the normal class path; libraries that Updater.checkLibraries fetches are picked
 * up by the new JVM it starts.
 */
public class CustomClassLoader extends ClassLoader {

    public CustomClassLoader(ClassLoader parent) {
        // This adds no lookup of its own. Every class comes from the parent given here.
        super(parent);
    }
}
