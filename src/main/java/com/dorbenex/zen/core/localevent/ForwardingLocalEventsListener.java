package com.dorbenex.zen.core.localevent;

/**
 * Listener that forwards every received event to a delegate listener.
 * 
 */
final class ForwardingLocalEventsListener extends LocalEventsListener
{
	final LocalEventsListener delegate;
	
	ForwardingLocalEventsListener(int eventId, String categoryId, LocalEventsListener delegate)
	{
		super(eventId, categoryId);
		this.delegate = delegate;
	}

	@Override
	public void onReceive(String categoryId, Object payload)
	{
		// Category and payload pass through unchanged. A null delegate fails here, not at
		// construction.
		delegate.onReceive(categoryId, payload);
	}
}
