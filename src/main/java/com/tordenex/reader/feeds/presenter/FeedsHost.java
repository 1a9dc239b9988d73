package com.tordenex.reader.feeds.presenter;

import c.a.a.a.b.e;

import com.tordenex.main.ResultListener;

public interface FeedsHost extends ResultListener
{
	public void handleAnnotation( e annotation );
	
}
