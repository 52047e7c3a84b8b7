/*
 * Lifecycle states that the run-mode location server reports.
 */
package com.dradania.casiolib.location;

public enum RunModeLocationServer$State {
	STARTED,
	STOPPED,
	CANNOT_STARTED
}
