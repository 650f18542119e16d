/*
 * Declares an adapter type that adds nothing to VirtualDevice.
 */
package fm.icelink;

public class VirtualAdapter extends VirtualDevice {
	
}
