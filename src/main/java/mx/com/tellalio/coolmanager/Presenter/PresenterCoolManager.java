/*
 * Declares package-private presenter hooks for connected, disconnected and ready display,
 * disconnecting, finishing the app and handler setup.
 */
package mx.com.tellalio.coolmanager.Presenter;

public class PresenterCoolManager {
	void ShowControlConnected(){}
	void ShowControlDisConnected(){}
	void ShowControlReady(){}
	void ToDisconnected(){}
	
	void finishApp(){}
	
	void configureHandler(){

	}
	
	
}
