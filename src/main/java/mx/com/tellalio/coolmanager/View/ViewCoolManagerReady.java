/*
 * Concrete ViewState for the ready state; it adds no members.
 */
package mx.com.tellalio.coolmanager.View;

public class ViewCoolManagerReady extends ViewState{
	
}
