// Stand-in for the maker's analytics library (com.syrenor.libs.analytics), which no registry
// serves. Events are printed and kept in sentEvents instead of being sent to a server.
package com.syrenor.libs.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AnalyticsManager {

    /**
     * One sent event with the headers that the modifiers built for it.
     */
    public static class Event {
        public final String name;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Event(String name, Map<String, String> params, Map<String, String> headers) {
            this.name = name;
            this.params = params;
            this.headers = headers;
        }
    }

    public final List<Event> sentEvents = new CopyOnWriteArrayList<>();
    private final List<AnalyticsHeaderModifier> headerModifiers = new CopyOnWriteArrayList<>();

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        headerModifiers.add(modifier);
    }

    public void sendEvent(String name, Map<String, String> params) {
        Map<String, String> headers = new HashMap<>();
        for (AnalyticsHeaderModifier modifier : headerModifiers) {
            modifier.editHeader(headers);
        }
        Event event = new Event(name, params == null ? new HashMap<String, String>() : new HashMap<>(params), headers);
        System.out.println("analytics: " + name + " " + event.params + " headers " + headers);
        sentEvents.add(event);
    }
}
