/*
 * Abstract base type with no members, extended by the disconnected and ready view classes.
 */
package mx.com.tellalio.coolmanager.View;

public abstract class ViewState  {
	
}
