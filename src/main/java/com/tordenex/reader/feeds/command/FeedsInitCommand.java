/*
 * Connects a feeds activity to its two mediators when notification g arrives. Its body is cast to
 * Activity, FeedsActivity and FeedsHost, so it must be all three. For each mediator, the object
 * appM.i returns under its name is reused, with a() called on it, when appM.c reports the name;
 * otherwise a new one is made and passed to appM.a.
 */
package com.tordenex.reader.feeds.command;

import android.app.Activity;

import c.a.a.a.b.e;
import c.a.a.a.b.g;

import com.tordenex.reader.ReaderCallback;
import com.tordenex.reader.annotation.mediator.AnnotationsMediator;
import com.tordenex.reader.feeds.FeedsActivity;
import com.tordenex.reader.feeds.mediator.FeedsMediator;
import com.tordenex.reader.feeds.mediator.FeedsView;
import com.tordenex.reader.feeds.presenter.FeedsHost;

public class FeedsInitCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

    @Override
    public void b(g notification) {

        c.a.a.a.c.b.a_2 appM = R0();
        FeedsView feedProxy;

        if (appM.c("FeedsViewMediator")) {

            feedProxy = (FeedsView) appM.i("FeedsViewMediator");
            feedProxy.a();

        } else {

            feedProxy = new FeedsMediator((Activity) notification.getBody());
            appM.a(feedProxy);
        }

        // The mediator receives the activity before the activity receives the mediator;
        // FeedsMediator.setFeedsActivity builds the filter list at this point.
        feedProxy.setFeedsActivity((FeedsActivity) notification.getBody());

        FeedsHost activity = ((FeedsHost) notification.getBody());
        activity.setFeedsMediator(feedProxy);

        e notesProxy;

        if (appM.c("AnnotationsMediator")) {
            notesProxy = (ReaderCallback) appM.i("AnnotationsMediator");
            notesProxy.a();
        } else {
            notesProxy = new AnnotationsMediator((Activity) notification.getBody());
            appM.a(notesProxy);
        }

        activity.setAnnotationMediator(notesProxy);

    }

    @Override
    public void a(String path) {
        a_4 = path;
    }
}
