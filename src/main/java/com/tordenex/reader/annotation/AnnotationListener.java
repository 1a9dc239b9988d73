/*
 * Narrows ResultListener's onResult to a single annotation argument.
 */
package com.tordenex.reader.annotation;

import com.tordenex.main.ResultListener;

public interface AnnotationListener extends ResultListener {
	@Override
	void onResult(c.a.a.a.b.e annotation);
}
