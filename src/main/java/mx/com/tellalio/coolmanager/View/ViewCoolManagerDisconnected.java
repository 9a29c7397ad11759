/*
 * Concrete ViewState for the disconnected state; it adds no members.
 */
package mx.com.tellalio.coolmanager.View;

public class ViewCoolManagerDisconnected extends ViewState {
	
}
