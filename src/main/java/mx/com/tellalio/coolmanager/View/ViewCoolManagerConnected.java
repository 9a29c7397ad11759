/*
 * Keeps the CoolManager passed to setView in a package-visible field.
 */
package mx.com.tellalio.coolmanager.View;

import mx.com.tellalio.coolmanager.CoolManager;

public class ViewCoolManagerConnected {
	
	CoolManager _coolmanagerView;
	
	public void setView(CoolManager coolmanagerView){
		this._coolmanagerView=coolmanagerView;
		
	}

}
