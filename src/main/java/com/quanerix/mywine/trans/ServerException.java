/*
 * Checked exception that carries only a message string.
 */
package com.quanerix.mywine.trans;

public class ServerException extends Exception {

	public ServerException(String message) {
		super(message);
	}
}
