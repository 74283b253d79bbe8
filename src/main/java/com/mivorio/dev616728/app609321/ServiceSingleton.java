/*
 * The single instance is created when Holder is first used; the constructor is private.
 */
package com.mivorio.dev616728.app609321;

public class ServiceSingleton {

	private ServiceSingleton() {
	}

	public static class Holder {
		public static final ServiceSingleton INSTANCE = new ServiceSingleton();
	}

}
