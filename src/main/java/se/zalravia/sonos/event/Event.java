package se.zalravia.sonos.event;

/**
 * This class encapsulates an event from a sonos box.
 */
public class Event {
    private final String subscriptionId;
    private final String playerId;
    private final String mEvent;

    /**
     * Copies all three values so that a subclass built from a raw event keeps the raw event's
     * subscription id and player id.
     */
    public Event(Event other) {
        subscriptionId = other.getSubscriptionId();
        playerId = other.getPlayerUUID();
        mEvent = other.getEvent();
    }

    /**
     * Any of the values may be null. The receiver passes null when it finds no player id or no
     * body.
     */
    public Event(String subscriptionId, String playerId, String event) {
        this.subscriptionId = subscriptionId;
        this.playerId = playerId;
        mEvent = event;
    }

    /**
     * @return the raw event
     */
    public final String getEvent() {
        return mEvent;
    }

    /**
     * @return the id of the event subscription
     */
    public final String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * @return the UUID of the sonos zone player that this event belongs to
     */
    public final String getPlayerUUID() {
        return playerId;
    }

}
