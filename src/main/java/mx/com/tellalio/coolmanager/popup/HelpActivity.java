/*
 * Shows a list of help entries and displays the chosen entry's procedure and definition. onCreate
 * registers the activity as the list fragment's listener. onModelSelect then either fills the
 * FrgDetalle fragment in place when the current layout has one, or starts DetailsActivity with the
 * two strings as extras.
 */
package mx.com.tellalio.coolmanager.popup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import mx.com.tellalio.coolmanager.DetailsActivity;
import mx.com.tellalio.coolmanager.FragmentDetail;
import mx.com.tellalio.coolmanager.FragmentList;
import mx.com.tellalio.coolmanager.R;

public class HelpActivity extends FragmentActivity implements FragmentList.ModelListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		
		FragmentList frgListado;
		
			frgListado = (FragmentList) getSupportFragmentManager().findFragmentById(R.id.FrgListado);
			// findFragmentById returns null when activity_help has no FrgListado fragment, and
			// then this call throws a NullPointerException.
			frgListado.setModelListener(this);
		
		
	}

	@Override
	public void onModelSelect(HelpModel model) {
		boolean hayDetalle;
		FragmentDetail frgDetalle;
		Intent intent;

		
			// Whether the inflated layout contains FrgDetalle decides between showing the detail
			// in place and opening a separate activity.
			hayDetalle = getSupportFragmentManager().findFragmentById(R.id.FrgDetalle) != null;			
		

		if (hayDetalle) { // si existe el fragment de detalle
			frgDetalle = (FragmentDetail) getSupportFragmentManager().findFragmentById(R.id.FrgDetalle);
			frgDetalle.showDetail(model.getProcedure(),model.getDefinition());
		} else { // no existe el fragment de detalle
			intent = new Intent(this, DetailsActivity.class);
			intent.putExtra("PROCEDURE", model.getProcedure());
			intent.putExtra("DEFINITION", model.getDefinition());
			startActivity(intent);
		}
	}
}
