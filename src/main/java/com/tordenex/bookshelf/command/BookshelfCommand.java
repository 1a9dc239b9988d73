/*
 * Answers a message by handing a bookshelf view back to the sender. The view is looked up under
 * the key "BookshelfViewMediator" or, when absent, built as a new BookshelfMediator around the
 * message body, then delivered through the body's onResult.
 */
package com.tordenex.bookshelf.command;

import android.app.Activity;

import c.a.a.a.b.e;
import c.a.a.a.b.g;

import com.tordenex.bookshelf.mediator.BookshelfMediator;
import com.tordenex.bookshelf.mediator.BookshelfView;
import com.tordenex.main.ResultListener;

public class BookshelfCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {
    @Override
    public void a(String shelfName) {
        this.a_4 = shelfName;
    }

    @Override
    public void b(g message) {
        c.a.a.a.c.b.a_2 appMediator = R0();
        e bookshelfView;

        // Reuse the registered bookshelf mediator, otherwise create and register a new one
        if (appMediator.c("BookshelfViewMediator")) {
            bookshelfView = (BookshelfView) appMediator.i("BookshelfViewMediator");
            bookshelfView.a();
        } else {
            bookshelfView = new BookshelfMediator((Activity) message.getBody());

            appMediator.a(bookshelfView);
        }

        ((ResultListener) message.getBody()).onResult(bookshelfView);
    }
}
