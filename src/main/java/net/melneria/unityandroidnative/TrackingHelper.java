/*
 * Sends analytics actions requested by Unity through the Analytics class, adding a fixed "events"
 * entry to each action's context data, and can clear the library's queued hits.
 */
package net.melneria.unityandroidnative;

import com.adobe.mobile.Analytics;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Handles method calls from Unity related to analytics tracking
 */

public class TrackingHelper {
    /**
     * Only prints a line; no tracking state is set up here.
     */
    public static void initADBM() {
        System.out.println("init ADBMobile analytics tracking"); 
    }

    public static void trackEvent(String identifier, String value) {
        LinkedHashMap<String, Object> contextData = new LinkedHashMap<String, Object>();
        contextData.put(identifier, value);
        // If identifier is itself "events", this put overwrites the caller's value.
        contextData.put("events", "event16");

        Analytics.trackAction(identifier, contextData);

        System.out.println(String.format("EVENT TRACKING: track event with identifier: %s and value: %s", identifier, value));
    }

    /**
     * The first key in insertion order names the action, and an empty map sends a null action
     * name; the caller's map gets the "events" entry added.
     */
    public static void trackEventWithValues(LinkedHashMap<String, Object> identifiersAndValues) {
        String identifier = null;

        Iterator<String> keysIterator = identifiersAndValues.keySet().iterator();
        if (keysIterator.hasNext())
            identifier = keysIterator.next();

        identifiersAndValues.put("events", "event16");

        Analytics.trackAction(identifier, identifiersAndValues);
    }

    public static void flushEventQueue() {
        Analytics.clearQueue();
    }
}
