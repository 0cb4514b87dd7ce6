/*
 * Callback interface through which a new event of type E is delivered.
 */
package se.zalravia.sonos.event.listener;

import se.zalravia.sonos.event.Event;

public interface OnEventListener<E extends Event> {

	void onNewEvent(E event);

}
