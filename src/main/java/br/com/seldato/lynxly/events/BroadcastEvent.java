/*
 * Bus event for broadcast changes, able to carry Views keyed by name such as HERO.
 */
package br.com.seldato.lynxly.events;

import android.view.View;

import java.util.Map;

public class BroadcastEvent extends BaseEvent {
    public final static String HERO = "hero";
    public final static String CURRENT_CHANGED = "currentChanged";

    /**
     * The Views are held here; both constructors give the superclass null data, and the
     * one-argument form leaves this field null too.
     */
    public Map<String,View> data;

    public BroadcastEvent(String action) {
        super(action, null);
    }

    public BroadcastEvent(String action, Map<String,View> data) {
        super(action, null);
        this.data = data;
    }
}
