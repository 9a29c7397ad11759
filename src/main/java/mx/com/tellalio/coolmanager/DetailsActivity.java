package mx.com.tellalio.coolmanager;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Shows one help entry, the extras PROCEDURE and DEFINITION, in a FragmentDetail.
 */
public class DetailsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		FragmentDetail detail = (FragmentDetail) getSupportFragmentManager().findFragmentById(R.id.FrgDetalle);
		detail.showDetail(getIntent().getStringExtra("PROCEDURE"), getIntent().getStringExtra("DEFINITION"));
	}
}
