/*
 * Holds no fields; an instance conveys nothing beyond its type.
 */
package com.peldenia.keeperdesktop.gui.event;

public class RequestRefreshWindowEvent {

    public RequestRefreshWindowEvent() {
    }

}
