/*
 * Collects a place's address and coordinates in three text fields. done validates them and returns
 * the trimmed text as the result. The second createIntent prefills only the coordinates; the
 * address field is never filled from the intent.
 */
package net.ib.mn.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.exodus.myloveidol.R;

/**
 * Takes the place of a schedule: its address and, optionally, its coordinates. Opened again with
 * the previous coordinates, it shows them. The result carries "address", "latitude" and
 * "longitude".
 */
public class ScheduleWriteLocationActivity extends BaseActivity {
	private EditText addressInput;
	private EditText latitudeInput;
	private EditText longitudeInput;

	public static Intent createIntent(ScheduleWriteActivity context) {
		return new Intent(context, ScheduleWriteLocationActivity.class);
	}

	public static Intent createIntent(ScheduleWriteActivity context, String latitude, String longitude) {
		Intent intent = createIntent(context);
		intent.putExtra("latitude", latitude);
		intent.putExtra("longitude", longitude);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screens_schedule_location);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.schedule_location);
		}

		addressInput = (EditText) findViewById(R.id.screens_address_input);
		latitudeInput = (EditText) findViewById(R.id.screens_latitude_input);
		longitudeInput = (EditText) findViewById(R.id.screens_longitude_input);
		// An absent extra gives null, which leaves the field empty.
		latitudeInput.setText(getIntent().getStringExtra("latitude"));
		longitudeInput.setText(getIntent().getStringExtra("longitude"));

		findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
	}

	private void done() {
		String address = addressInput.getText().toString().trim();
		String latitude = latitudeInput.getText().toString().trim();
		String longitude = longitudeInput.getText().toString().trim();
		if (TextUtils.isEmpty(address)) {
			Toast.makeText(this, R.string.screens_location_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		// Coordinates are optional, but given ones must be numbers within range.
		if (!TextUtils.isEmpty(latitude) || !TextUtils.isEmpty(longitude)) {
			try {
				double lat = Double.parseDouble(latitude);
				double lng = Double.parseDouble(longitude);
				if (lat < -90 || lat > 90 || lng < -180 || lng > 180) {
					// A value out of range is sent down the parse-error path, so both cases show
					// the same message.
					throw new NumberFormatException();
				}
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.screens_location_bad_coordinates, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		Intent data = new Intent();
		data.putExtra("address", address);
		// The coordinates are returned as the trimmed text, and are empty when not given, not as
		// parsed numbers.
		data.putExtra("latitude", latitude);
		data.putExtra("longitude", longitude);
		setResult(RESULT_OK, data);
		finish();
	}
}
