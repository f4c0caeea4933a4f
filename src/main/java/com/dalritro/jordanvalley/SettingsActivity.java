/*
 * Lets the user edit the stored first name, last name, phone and email. onCreate builds the
 * toolbar and adds a loading overlay that starts hidden, then fills the four fields from the
 * UrlRouter preferences. Submit requires a first name, last name and phone, in that order, and
 * shows a toast for the first one missing. Once they are present it saves all four fields,
 * confirms with a toast and closes.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.LoadingOverlay;
import app.links.UrlRouter;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Compared with text lengths, so a field is missing only when it has zero characters.
	 */
	public static final int defaultValue = 0;

	public SettingsActivity activityInstance;
	/**
	 * Added to the container and hidden straight away in onCreate; nothing in this class shows it
	 * again.
	 */
	public LoadingOverlay loadingDialog;

	@Override
	public final void attachBaseContext(Context newBase) {
		super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);


		// Gives views inflated through the wrapped context from attachBaseContext the default
		// Hebrew font, or the font set by the fontPath attribute.
		ViewPump.Builder viewPumpBuilder=ViewPump.builder();
		viewPumpBuilder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
		ViewPump.init(viewPumpBuilder.build());


		Toolbar toolbar = findViewById(R.id.toolbar);

		View ab_customView = getLayoutInflater().inflate(R.layout.top_bar2, null);

		toolbar.addView(ab_customView);
		// Back and the title both finish the activity.
		View back= toolbar.findViewById(R.id.back);
		final TextView title = ab_customView.findViewById(R.id.title);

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
		loadingDialog = new LoadingOverlay(this, "שולח דיווח...");
		RelativeLayout layout=findViewById(R.id.container);
		layout.addView(loadingDialog.view);
		loadingDialog.hide(false);

		title.setText("פרטים אישיים");

		EditText fname=findViewById(R.id.etFName);
		EditText lname=findViewById(R.id.etLName);
		EditText phone=findViewById(R.id.etPhone);
		EditText email=findViewById(R.id.etEmail);
		// Missing keys give "", so a user with nothing saved sees empty fields.
		SharedPreferences sharedPrefs1 = UrlRouter.getPreferences(activityInstance);
		fname.setText(sharedPrefs1.getString("fname", ""));
		lname.setText(sharedPrefs1.getString("lname", ""));
		phone.setText(sharedPrefs1.getString("phone", ""));
		email.setText(sharedPrefs1.getString("email", ""));

		final TextView submit=findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the text at click time, so the check and the saved values match what is on
				// screen.
				EditText fname=findViewById(R.id.etFName);
				EditText lname=findViewById(R.id.etLName);
				EditText phone=findViewById(R.id.etPhone);
				EditText email=findViewById(R.id.etEmail);
				String sfname = fname.getText().toString();
				String slname = lname.getText().toString();
				String sphone = phone.getText().toString();
				String semail = email.getText().toString();
				// Email is optional. Only the first empty required field gets a toast, so an empty
				// first name hides a missing phone until the next tap.
				if (sfname.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן שם פרטי", Toast.LENGTH_SHORT).show();
				} else if (slname.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן שם משפחה", Toast.LENGTH_SHORT).show();
				} else if (sphone.length() == defaultValue) {
					Toast.makeText(getApplicationContext(), "אנא הזן טלפון", Toast.LENGTH_SHORT).show();
				} else {
					// commit() stores the values synchronously, before the success toast and
					// before finish closes the screen.
					SharedPreferences.Editor editor = UrlRouter.getPreferences(activityInstance).edit();
					editor.putString("fname", sfname);
					editor.putString("lname", slname);
					editor.putString("phone", sphone);
					editor.putString("email", semail);
					editor.commit();

					Toast.makeText(getApplicationContext(), "הפרטים עודכנו בהצלחה!", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		});

	}

	@Override
	public final void onResume() {
		// Only delegates to the superclass; the fields are filled once in onCreate.
		super.onResume();
	}

}
