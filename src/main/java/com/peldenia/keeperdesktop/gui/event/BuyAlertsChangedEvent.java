/*
 * Holds no fields, so an instance carries no information beyond its own type.
 */
package com.peldenia.keeperdesktop.gui.event;

public class BuyAlertsChangedEvent {
    
    public BuyAlertsChangedEvent() {}
    
}
