/*
 * Shows a procedure and its definition in two text fields, and enlarges the host activity's window
 * when the view is created.
 */
package mx.com.tellalio.coolmanager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class FragmentDetail extends Fragment {	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
    	  WindowManager.LayoutParams params = this.getActivity().getWindow().getAttributes();
    	  
    	  // width height
    	  params.height = 1550;
    	  // These sizes are raw pixels, so the window's on-screen size varies with density.
    	  params.width = 1550;
          this.getActivity().getWindow().setAttributes(params);
		
		
		return inflater.inflate(R.layout.fragment_detail, container, false);
	}	
			
	/**
	 * Call this only after onCreateView has returned, because getView() is null before then.
	 */
	public void showDetail(String procedure, String definition) {

		TextView txtDetalle = (TextView) getView().findViewById(R.id.TxtDetalle);
		TextView txtProcedure = (TextView) getView().findViewById(R.id.viewProcedure);
		
		Log.i("procedure", ""+procedure);
		
		txtDetalle.setText(definition);
		txtProcedure.setText(procedure);		
	}

}
