/*
 * Pairs an event name with a payload, left null by the one-argument constructor.
 */
package app.events;

public class NamedPayload {
	public String name;
	public Object payload;
	
	public NamedPayload(String name_) {
		name = name_;
	}
	public NamedPayload(String name_, Object payload_) {
		name = name_;
		payload = payload_;
	}
}
