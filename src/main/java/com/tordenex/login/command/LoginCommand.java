/*
 * Supplies a LoginView to the note's body: if the facade's c check for "LoginViewMediator" passes,
 * it fetches that mediator and calls its a(). Otherwise it builds a new LoginViewMediator and
 * hands it to facade.a. The body is always cast to ResultListener, and also to Activity when a new
 * one is built.
 */
package com.tordenex.login.command;

import android.app.Activity;

import c.a.a.a.b.g;

import com.tordenex.login.presenter.LoginView;
import com.tordenex.login.presenter.LoginViewMediator;
import com.tordenex.main.ResultListener;

public class LoginCommand extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {
	
	@Override
 	public void a(String action) {
 		this.a_4 = action;
 	}
    
	@Override
    public void b(g note) {
		
		c.a.a.a.c.b.a_2 facade=R0();

		LoginView loginView;
		
		if(facade.c("LoginViewMediator")) {
			loginView=(LoginView)facade.i("LoginViewMediator");
			loginView.a();
		} else {
			loginView=(LoginView)new LoginViewMediator((Activity)note.getBody());
			facade.a(loginView);
		}
		
		((ResultListener)note.getBody()).onResult(loginView);
    }
}
