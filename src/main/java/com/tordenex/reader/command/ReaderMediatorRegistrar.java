/*
 * On b, it handles the names "ReaderViewMediator" and "AnnotationsMediator" in turn, using the
 * object from R0(). When c reports a name as present, the stored object is fetched with i and its
 * a() is called. Otherwise a new mediator is built around the notification body and passed to that
 * object's a. The first result goes to the body's onResult and the second to its attachView, so
 * the body must be both an Activity and an AnnotationsListener.
 */
package com.tordenex.reader.command;

import android.app.Activity;

import c.a.a.a.b.e;
import c.a.a.a.b.g;

import com.tordenex.reader.AnnotationsListener;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.mediator.ReaderViewMediator;

public class ReaderMediatorRegistrar extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2
{
    @Override
    public void a(String p_mediatorName)
    {
        this.a_4 = p_mediatorName;
    }

    @Override
    public void b(g p_notification)
    {
        c.a.a.a.c.b.a_2 appMediator = R0();
        e readerViewMediator;
        Boolean isMediatorFound = appMediator.c("ReaderViewMediator");
        if (isMediatorFound) // mediator is already registered
        {
            readerViewMediator = (com.tordenex.reader.GroupPicker) appMediator.i("ReaderViewMediator");
            readerViewMediator.a();
        }
        else
        {
            // The new mediator is built around the notification body, which therefore must be an
            // Activity.
            readerViewMediator = new ReaderViewMediator((Activity) p_notification.getBody());
            appMediator.a(readerViewMediator);
        }
        // The same body must also implement AnnotationsListener. It receives the reader-view
        // mediator before the annotations mediator is looked up.
        AnnotationsListener objAnnotationListener = (AnnotationsListener) p_notification.getBody();
        objAnnotationListener.onResult(readerViewMediator);
        e annotationsMediator;

        isMediatorFound = appMediator.c("AnnotationsMediator");
        if (isMediatorFound) // mediator is already registered
        {
            annotationsMediator = (com.tordenex.reader.ReaderCallback) appMediator.i("AnnotationsMediator");
            annotationsMediator.a();
        }
        else
        {
            annotationsMediator = new AnnotationsMediator((Activity) p_notification.getBody());
            appMediator.a(annotationsMediator);
        }
        // The annotations mediator reaches the listener only after the reader-view mediator has
        // been delivered through onResult.
        objAnnotationListener.attachView(annotationsMediator);
    }

}
