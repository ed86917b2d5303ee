/*
 * Routes events to handlers through one static map keyed by event type, shared by the whole
 * program.
 */
import java.util.HashMap;
import java.util.Map;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;

public class EventBus {

    private static final Map<EventType<? extends Event>, EventHandler<? extends Event>> handlers = new HashMap<>();

    public static <T extends Event> void addListener(EventType<T> eventType, EventHandler<? super T> handler) {
        // Only one handler is kept per type; adding another for the same type replaces it.
        handlers.put(eventType, handler);
    }

    public static <T extends Event> void removeListener(EventType<T> eventType, EventHandler<? extends Event> handler) {
        // Removes the entry only if it is still mapped to this exact handler.
        handlers.remove(eventType, handler);
    }

    public static <T extends Event> void fireEvent(EventType<T> eventType, T event) {
        // The lookup matches the exact event type; handlers stored for a supertype are not called.
        EventHandler<? extends Event> handler = handlers.get(eventType);
        if (handler != null) {
            handleEvent(handler, event);

        }
    }

    @SuppressWarnings("unchecked")
    private static void handleEvent(EventHandler handler, Event event) {
        handler.handle(event);
    }
}
