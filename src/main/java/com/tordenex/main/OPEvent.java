/*
 * Pairs an event code with an optional payload, which the one-argument constructor leaves null.
 */
package com.tordenex.main;

public class OPEvent {
	public int eventCode;
	public Object eventData;
	
	public OPEvent(int eventCode) {
		this.eventCode = eventCode;
	}

	public OPEvent(int eventCode, Object eventData) {
		this(eventCode);
		this.eventData = eventData;
	}
}
