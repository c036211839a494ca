/*
 * Holds one static method, Null, whose body is empty, so a call has no effect.
 */
package com.vrm.project;

/** The release build's logger: its calls are stripped, so it does nothing by design. */
public class BuildActivity {
	public static void Null() {
	}
}
