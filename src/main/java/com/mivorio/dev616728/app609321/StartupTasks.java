/*
 * Holds a static startup hook, run, whose body is empty.
 */
package com.mivorio.dev616728.app609321;

public class StartupTasks {

	public static void run() {
	}

}
