package com.peldenia.keeperdesktop.server.cookie;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * The JDK cookie manager with the default policy, whose store also lists all cookies through
 * getAllCookies(), so they can be written to the cookie file.
 */
public class CookieManager extends java.net.CookieManager {

    private final Store store;

    public CookieManager() {
        this(new Store());
    }

    /**
     * The private constructor passes the same Store to the superclass and to the field, so
     * getCookieStore returns the instance actually in use.
     */
    private CookieManager(Store store) {
        // A null policy gives CookiePolicy.ACCEPT_ORIGINAL_SERVER.
        super(store, null);
        this.store = store;
    }

    @Override
    public Store getCookieStore() {
        return store;
    }

    /**
     * The JDK's in-memory store, reached through the methods of CookieStore.
     */
    public static class Store implements CookieStore {

        /**
         * A throwaway manager only supplies the JDK's in-memory store. Each Store gets its own.
         */
        private final CookieStore cookies = new java.net.CookieManager().getCookieStore();

        /**
         * The unexpired cookies, like getCookies().
         */
        public List<HttpCookie> getAllCookies() {
            return cookies.getCookies();
        }

        @Override
        public void add(URI uri, HttpCookie cookie) {
            cookies.add(uri, cookie);
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return cookies.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return cookies.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return cookies.getURIs();
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            return cookies.remove(uri, cookie);
        }

        @Override
        public boolean removeAll() {
            return cookies.removeAll();
        }
    }
}
