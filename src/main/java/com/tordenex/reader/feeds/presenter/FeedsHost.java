/*
 * Declares two setters, each taking an object of type e.
 */
package com.tordenex.reader.feeds.presenter;

import c.a.a.a.b.e;

public interface FeedsHost
{
	public void setFeedsMediator( e mediator );

	public void setAnnotationMediator( e mediator );
	
}
