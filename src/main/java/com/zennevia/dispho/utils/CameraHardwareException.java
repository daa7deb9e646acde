/*
 * Turns a runtime failure from a hardware call into a checked exception.
 */
package com.zennevia.dispho.utils;

public class CameraHardwareException extends Exception {

	public CameraHardwareException(Throwable cause) {
		super(cause);
	}
}
