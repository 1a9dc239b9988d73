/*
 * Passes a SearchMediator to the SearchMessage carried in a notification body. If the object from
 * R0() passes the c check for "SearchViewMediator", that object's mediator is attached to the
 * listener and has a() called on it; otherwise a new SearchViewMediator is built from the same
 * body and given to a().
 */
package com.tordenex.reader.search;

import android.app.Activity;

import c.a.a.a.b.g;
import com.tordenex.reader.search.mediator.SearchMediator;
import com.tordenex.reader.search.mediator.SearchViewMediator;

public class SearchCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

    @Override
    public void b(g notification) {
        c.a.a.a.c.b.a_2 mediator = R0();

        SearchMediator searchViewMediator;
        SearchMessage listener = (SearchMessage) notification.getBody();

        if (mediator.c("SearchViewMediator")) {
            searchViewMediator = (SearchMediator) mediator.i("SearchViewMediator");
            searchViewMediator.attach(listener);
            searchViewMediator.a();
        } else {
            // The body was already cast to SearchMessage above, so on this branch it must also be
            // an Activity or the cast throws ClassCastException.
            SearchViewMediator viewMediator = new SearchViewMediator((Activity) notification.getBody());
            mediator.a(viewMediator);
            searchViewMediator = viewMediator;
        }

        listener.onResult(searchViewMediator);

    }

    @Override
    public void a(String cmd) {
        a_4 = cmd;
    }
}
