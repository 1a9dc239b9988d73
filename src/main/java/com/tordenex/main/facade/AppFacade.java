/*
 * Keeps one facade under the key "OpenPageKey". The first getInstance removes that entry from
 * a_2.e and builds the facade, whose a() pairs "INITIALIZE_APP" with a StartupCommand. reset()
 * passes the key to m and clears the instance so the facade can be rebuilt.
 */
package com.tordenex.main.facade;

import c.a.a.a.c.b.a_2;

import com.tordenex.main.startup.StartupCommand;

public class AppFacade extends a_2 {

	private static AppFacade instance;

	private AppFacade(String key) {
		super(key);
	}

	public static AppFacade getInstance() {
		

		if (null == instance) {
				a_2.e.remove("OpenPageKey");

			instance = new AppFacade("OpenPageKey");

			
		} else {
			System.out.print("OLD Facade instance.." + a_2.e.size());
		}

		return instance;
	}

	@Override
	protected void a() {
		super.a();
		a("INITIALIZE_APP", new StartupCommand());
		
	}

	public void reset(){
		a_2.m("OpenPageKey");
		instance = null;
	}
}
