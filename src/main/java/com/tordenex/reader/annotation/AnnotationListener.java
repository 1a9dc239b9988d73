package com.tordenex.reader.annotation;

import app.model.Annotation;
import com.tordenex.main.ResultListener;

/**
 * Narrows ResultListener to Annotation results.
 */
public interface AnnotationListener extends ResultListener<Annotation> {
	@Override
	void onResult(Annotation annotation);
}
