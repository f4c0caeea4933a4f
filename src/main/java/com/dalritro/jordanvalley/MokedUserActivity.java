/*
 * Shows a form for reporting a hazard, prefilled from stored preferences, and on a valid submit
 * saves the entered details and opens MokedActivity. onCreate builds the toolbar, fills the fields
 * and wires the listeners. The city field is not typed: tapping it opens CityActivity, and
 * onResume reloads the stored city each time this screen returns to the front. Submit checks the
 * required fields in a fixed order and shows a toast for the first one that is empty. If all of
 * them are filled, it saves the values, starts MokedActivity and closes this screen.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class MokedUserActivity extends AppCompatActivity {

	/**
	 * Compared with each field's text length, so a field counts as missing only when its length is
	 * 0; a field holding only spaces passes.
	 */
	public static final int defaultValue = 0;

	/**
	 * Holds this activity so the anonymous listeners and onResume can use it as the Context for
	 * intents and preferences; it is set in onCreate, which always runs before either of them.
	 */
	public MokedUserActivity activityInstance;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moked_user);

		// Registers the Calligraphy interceptor, so views inflated through the ViewPump context
		// from attachBaseContext use the default Hebrew font unless the fontPath attribute names
		// another.
		ViewPump.Builder viewPumpBuilder=ViewPump.builder();
		viewPumpBuilder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
		ViewPump.init(viewPumpBuilder.build());


		Toolbar toolbar =  findViewById(R.id.toolbar);

		// The bar is inflated without a parent and then added to the toolbar, so back and title
		// are looked up inside that added view.
		View ab_customView = getLayoutInflater().inflate(R.layout.top_bar2, null);

		toolbar.addView(ab_customView);
		View back= toolbar.findViewById(R.id.back);
		final TextView title = ab_customView.findViewById(R.id.title);
		title.setText("דיווח למוקד על מפגע");

		// Back and the title both close the screen and return to the previous activity.
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


		activityInstance=this;

		// A missing key yields "", so on the first visit the fields start empty instead of holding
		// null.
		SharedPreferences sharedPrefs1 = getSharedPreferences("HofHasharonDB",MODE_PRIVATE);
		EditText fname;
		EditText lname;
		EditText phone;
		EditText home;
		EditText street;
		EditText tz;
		EditText email;
		fname=findViewById(R.id.etFName);
		lname=findViewById(R.id.etLName);
		phone=findViewById(R.id.etPhone);
		home=findViewById(R.id.etHome);
		street=findViewById(R.id.etStreet);
		email=findViewById(R.id.etEmail);
		EditText city=findViewById(R.id.etCity);
		tz=findViewById(R.id.etTz);
		fname.setText(sharedPrefs1.getString("fname", ""));
		lname.setText(sharedPrefs1.getString("lname", ""));
		phone.setText(sharedPrefs1.getString("phone", ""));
		home.setText(sharedPrefs1.getString("home", ""));
		street.setText(sharedPrefs1.getString("street", ""));
		email.setText(sharedPrefs1.getString("email", ""));
		city.setText(sharedPrefs1.getString("city", ""));
		tz.setText(sharedPrefs1.getString("tz", ""));

		// Passes field=city as an extra to CityActivity; the chosen value is shown by onResume
		// when this screen comes back.
		city.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(activityInstance, CityActivity.class);
				i.putExtra("field", "city");
				activityInstance.startActivity(i);
			}
		});


		final TextView submit=findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Looks the views up again when clicked, so the strings below hold the text as it
				// is at submit time.
				EditText fname=findViewById(R.id.etFName);
				EditText lname=findViewById(R.id.etLName);
				EditText phone=findViewById(R.id.etPhone);
				EditText home=findViewById(R.id.etHome);
				EditText street=findViewById(R.id.etStreet);
				EditText email=findViewById(R.id.etEmail);
				EditText city=findViewById(R.id.etCity);
				EditText tz=findViewById(R.id.etTz);
				String sfname = fname.getText().toString();
				String slname = lname.getText().toString();
				String sphone = phone.getText().toString();
				String shome = home.getText().toString();
				String sstreet = street.getText().toString();
				String semail = email.getText().toString();
				String scity = city.getText().toString();
				String stz = tz.getText().toString();
				// Only the first empty required field is reported: with last name and phone both
				// empty, only the last-name toast appears. Home, street, email and tz may stay
				// empty.
				if (sfname.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן שם פרטי", Toast.LENGTH_SHORT).show();
				} else if (slname.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן שם משפחה", Toast.LENGTH_SHORT).show();
				} else if (sphone.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן טלפון נייד", Toast.LENGTH_SHORT).show();
				} else if (scity.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא בחר את היישוב שלך", Toast.LENGTH_SHORT).show();
				} else {
					// commit() writes synchronously, so the values are stored before MokedActivity
					// starts and reads preferences.
					SharedPreferences.Editor editor = UrlRouter.getPreferences(activityInstance).edit();
					editor.putString("fname", sfname);
					editor.putString("lname", slname);
					editor.putString("phone", sphone);
					editor.putString("home", shome);
					editor.putString("street", sstreet);
					editor.putString("email", semail);
					editor.putString("tz", stz);
					editor.commit();
					Intent i = new Intent(activityInstance, MokedActivity.class);
					activityInstance.startActivity(i);
					// Finishing removes the form, so pressing back from MokedActivity does not
					// return here.
					finish();
				}

			}
		});
	}

	@Override
	public final void attachBaseContext(Context newBase) {
		// Wraps the base context so layout inflation goes through ViewPump and its interceptors.
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public final void onResume() {
		super.onResume();
		// Runs on every return to the front, for example after CityActivity, and overwrites the
		// city text set in onCreate.
		SharedPreferences sharedPrefs2 = UrlRouter.getPreferences(activityInstance);
		EditText city = findViewById(R.id.etCity);//Declaring what the EditText is
		city.setText(sharedPrefs2.getString("city", ""));//Putting the value on the screen
	}

}
