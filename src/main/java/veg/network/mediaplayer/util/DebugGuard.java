/*
 * Two constant flags: LOG is off and SEND_LOG is on.
 */
package veg.network.mediaplayer.util;

public class DebugGuard {

	public static final boolean LOG = false;
	public static final boolean SEND_LOG = true;
}
