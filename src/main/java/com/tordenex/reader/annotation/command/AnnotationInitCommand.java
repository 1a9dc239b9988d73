/*
 * Handles a notification whose body must be both an AnnotationListener and an Activity. It reuses
 * the mediator that R0() holds under "AnnotationsMediator", or builds an AnnotationsMediator from
 * that Activity and passes it to a. Either way, the result then goes to the listener's onResult.
 */
package com.tordenex.reader.annotation.command;

import android.app.Activity;

import c.a.a.a.b.e;
import c.a.a.a.b.g;

import com.tordenex.reader.annotation.AnnotationListener;
import com.tordenex.reader.annotation.mediator.AnnotationMediator;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;

public class AnnotationInitCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

    @Override
    public void b(g notification) {
        c.a.a.a.c.b.a_2 appMediator = R0();
        e annotationMediator = null;
        // The same body object is cast twice, so a body that is not an AnnotationListener throws
        // here, and one that is not an Activity throws in the else branch.
        AnnotationListener listener = (AnnotationListener) 
                notification.getBody();
 
        if(appMediator.c("AnnotationsMediator")) {
            //If there is already an AnnotationMediator stored
            //get it
            annotationMediator = 
                    (AnnotationMediator) appMediator.i("AnnotationsMediator");
            annotationMediator.a();
        } else {
            //If there is no AnnotationMediator
            //Create one and register it
            annotationMediator = new AnnotationsMediator((Activity)notification.getBody());
            appMediator.a(annotationMediator);
        }
 
        listener.onResult(annotationMediator);
    }   
}
