/*
 * Holds a help entry's de, definition and procedure strings, set once by the constructor and
 * exposed only through getters.
 */
package mx.com.tellalio.coolmanager.popup;

public class HelpModel {
	private String de;
	private String definition;

	private String procedure;

	public HelpModel(String de, String definition,  String procedure) {
		this.de = de;
		this.definition = definition;
		
		this.procedure = procedure;
	}

	public String getDe() {
		return de;
	}

	public String getDefinition() {
		return definition;
	}

	

	public String getProcedure() {
		return procedure;
	}
}
