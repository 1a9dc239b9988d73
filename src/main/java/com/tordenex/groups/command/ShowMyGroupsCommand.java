/*
 * Handles a notification by looking up the "MyGroupsMediator" entry in the registry, or creating
 * and registering a new MyGroupsMediator for the Activity in the notification body. It then passes
 * that mediator back to the same body object as a ResultListener.
 */
package com.tordenex.groups.command;

import android.app.Activity;

import c.a.a.a.b.e;
import c.a.a.a.b.g;

import com.tordenex.groups.mediator.MyGroupsActions;
import com.tordenex.groups.mediator.MyGroupsMediator;
import com.tordenex.main.ResultListener;

public class ShowMyGroupsCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2
{
    @Override
    public void a(String name){
        this.a_4 = name;
    }

    // Reuses the registered mediator or registers a new one, then hands it to the activity.
    @Override
    public void b(g notification) {

        c.a.a.a.c.b.a_2 registry = R0();
        e myGroups;

        if (registry.c("MyGroupsMediator")){
            // On reuse, a() runs the mediator's setup again so it picks up the current proxies and
            // library.
            myGroups = (MyGroupsActions) registry.i("MyGroupsMediator");
            myGroups.a();
        }
        else{
            myGroups = new MyGroupsMediator((Activity)notification.getBody());
            registry.a(myGroups);
        }

        // The body must be both an Activity and a ResultListener, or one of the two casts throws
        // ClassCastException.
        ResultListener resultListener = (ResultListener)notification.getBody();
        resultListener.onResult(myGroups);
    }
}
