/*
 * Declares an abstract base type with no members beyond a no-argument constructor.
 */
package mx.com.tellalio.coolmanager;

public abstract class ControlTemperatura {

	public ControlTemperatura() {
		super();
	}

}
