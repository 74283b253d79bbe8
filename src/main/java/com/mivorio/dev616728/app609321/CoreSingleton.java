/*
 * Holder-idiom singleton: INSTANCE is created when Holder is first loaded, and the private
 * constructor blocks other instances.
 */
package com.mivorio.dev616728.app609321;

public class CoreSingleton {

	private CoreSingleton() {
	}

	public static class Holder {
		public static final CoreSingleton INSTANCE = new CoreSingleton();
	}

}
