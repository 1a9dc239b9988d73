/*
 * Runs with a Context as the notification body and sets up the startup objects. If
 * d("LIBRARY_PROXY") returns false, it builds a BookshelfManager with the two resource flags and
 * passes it in. When "ApplicationMediator" is found, its a() is rerun instead of building a new
 * mediator, so repeated startups reuse the existing one.
 */
package com.tordenex.main.startup;

import android.content.Context;
import android.content.res.Resources;

import c.a.a.a.b.g;
import c.a.a.a.c.b.a_2;

import com.taldatra.openpage.R;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.BookshelfManager;

public class StartupCommand  extends c.a.a.a.c.a.a_2 implements c.a.a.a.b.a_2 {

	@Override
	public void b(g notification) {
			
			Context appContext = (Context) notification.getBody();
			a_2 mediator = R0();
			if(!mediator.d("LIBRARY_PROXY")){
				BookshelfManager libProxy = new BookshelfManager("LIBRARY_PROXY");
				Resources resources = ((Context) notification.getBody()).getResources();
				// Configuring resource flags - 1) show secured enrichment or not and 2) send the resource link or not
				libProxy.setResourceFlags(resources.getBoolean(R.bool.op2_showSecuredEnrichment), resources.getBoolean(R.bool.op2_isTOSendResourceLink));
				mediator.a(libProxy);
			}
				if(mediator.c("ApplicationMediator")){
				((ApplicationMediator) mediator.i("ApplicationMediator")).a();
			}
				else{
					ApplicationMediator applicationProxy = new ApplicationMediator(appContext);
			mediator.a(applicationProxy);
				}
			

		
	}
	

	  @Override
	  public void a(String name) {
		    this.a_4 = name;
		  }
}
