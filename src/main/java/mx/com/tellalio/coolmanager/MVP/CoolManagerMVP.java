/*
 * Declares the nested interfaces of a view, presenter and model. The view can show toasts and
 * alerts. The presenter takes new notes, a replacement view on configuration changes, and destroy
 * calls.
 */
package mx.com.tellalio.coolmanager.MVP;

public class CoolManagerMVP {

	public static interface IRequiredViewCoolManager{
		public void showToast(String msg);
        public void showAlert(String msg);
		
		
	}
	public static interface IViewCoolManager{
		
	}
	interface IRequiredPresenterCoolMnager{
		public void onError(String msg);

	}
	interface IPresenterCoolMnager{
		public void onDestroy(boolean isFinishing);
		public void onConfigurationChanged(IRequiredViewCoolManager view);
		public void newNote(String note);

	}
	interface IModelCoolMnager{
		public void onDestroy();
	}

}
