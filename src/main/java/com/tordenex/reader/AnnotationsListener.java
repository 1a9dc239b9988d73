/*
 * Extends ResultListener with one method, attachView, that takes an e argument.
 */
package com.tordenex.reader;

import c.a.a.a.b.e;

import com.tordenex.main.ResultListener;

public interface AnnotationsListener extends ResultListener  {

	public void attachView(e annotationsViewController);
	
}
