/*
 * Lets a caller receive a running long counter through one progress callback.
 */
package de.ralrito.muctransport;

public interface ConnectionCaller {

	public void progress(long counter);
}
