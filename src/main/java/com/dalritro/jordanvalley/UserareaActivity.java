/*
 * Runs the personal-area screen, where a user logs in with a phone number and a code. Submitting
 * the number runs SmsRequestTask against profile.php, and on status 1 the screen fades from the
 * phone form to the code form. Filling the OTP view runs ProfileLoginTask with the number and the
 * code. On success it saves the returned hash and names in shared preferences, and openProfile
 * opens the profile page and closes this screen. If a hash and cellphone are already saved,
 * onCreate shows the logged-in panel instead, whose logout button clears them; both tasks share
 * loadingOverlay and apiBaseUrl from onCreate.
 */
package com.dalritro.jordanvalley;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.links.JsonHttpClient;
import app.links.LoadingOverlay;
import app.links.UrlRouter;

import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserareaActivity extends AppCompatActivity {

	/**
	 * Index of the first task argument, where both tasks read the phone number.
	 */
	public static final int ZERO = 0;

	/**
	 * Shared by both tasks: shown in onPreExecute, hidden in onPostExecute, and created in
	 * onCreate before any button can start a task.
	 */
	public LoadingOverlay loadingOverlay;
	public String apiBaseUrl;

	/**
	 * Holds this same activity, so listeners can pass it to UrlRouter as a context.
	 */
	public UserareaActivity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_userarea);

		apiBaseUrl = "https://service.example/api/";

		// Installs the process-wide ViewPump with a Calligraphy interceptor that applies the
		// default font file and reads per-view fonts from the fontPath attribute.
		ViewPump.Builder b = ViewPump.builder();
		b.addInterceptor(new CalligraphyInterceptor(
				new CalligraphyConfig.Builder()
						.setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf")
						.setFontAttrId(R.attr.fontPath)
						.build())
		);
		ViewPump.init(b.build());

		final Toolbar toolbar = findViewById(R.id.toolbar);
		LayoutInflater mInflater = getLayoutInflater();
		// Inflated with no parent, so the layout params of top_bar2's root are dropped and the
		// toolbar's defaults apply.
		View topBar = mInflater.inflate(R.layout.top_bar2, null);
		toolbar.addView(topBar);

		final TextView title = topBar.findViewById(R.id.title);
		View back_button = toolbar.findViewById(R.id.back);

		back_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserareaActivity.this.finish();
			}
		});

		title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UserareaActivity.this.finish();
			}
		});

		activity = this;
		loadingOverlay = new LoadingOverlay(UserareaActivity.this, "טוען...");
		RelativeLayout containerLayout = findViewById(R.id.container);
		containerLayout.addView(loadingOverlay.view);
		loadingOverlay.setVisible(false);
        // Sets the visible title to the Hebrew for "personal area".
        title.setText("אזור אישי");

		SharedPreferences preferences = UrlRouter.getPreferences(activity);

        EditText inputCellphone = findViewById(R.id.input_cellphone);
        // Prefills from the "phone" key, a separate key from the "userarea_cellphone" that login
        // saves.
        String cellPhone = preferences.getString("phone", "");
        inputCellphone.setText(cellPhone);
        Button submitButton = findViewById(R.id.submit);

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
				// Reads the field at click time, so edits made after prefilling count; "1234" is
				// rejected and "12345" is sent.
				String phoneNumber = ((EditText) findViewById(R.id.input_cellphone)).getText().toString();
                if (phoneNumber.length() > 4) {
                    // A new task each click, since an AsyncTask instance can run only once.
                    new SmsRequestTask().execute(phoneNumber);
                } else {
                    Toast.makeText(getApplicationContext(), "יש להזין מספר טלפון נייד תקין", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Counts as logged in only when both hash and cellphone are non-empty; a saved hash with
        // an empty cellphone still shows the login form.
        if (!preferences.getString("userarea_hash", "").equals("") && !preferences.getString("userarea_cellphone", "").equals("")) {

            RelativeLayout containerLogged = findViewById(R.id.container_logged);
            RelativeLayout containerLogin = findViewById(R.id.container_login);

            TextView userTxt = findViewById(R.id.user_txt);
            userTxt.setText("שלום "+preferences.getString("userarea_fname", "")+" "+preferences.getString("userarea_lname", "")+" ,\nמה תרצה/י לעשות?");

            Button logoutBtn = findViewById(R.id.logout_btn);
            Button profileBtn = findViewById(R.id.profile_btn);

            logoutBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					// Clears all four login keys; commit writes synchronously, so the next
					// onCreate sees them empty.
					SharedPreferences.Editor editor = UrlRouter.getPreferences(activity).edit();
                    editor.putString("userarea_cellphone", "");
                    editor.putString("userarea_hash", "");
                    editor.putString("userarea_fname", "");
                    editor.putString("userarea_lname", "");
                    editor.commit();

                    // Fades the logged-in panel out and the login panel in, then focuses the OTP
                    // view for the next code.
                    UserareaActivity.switchViews(findViewById(R.id.container_login), findViewById(R.id.container_logged));
					((OtpView) findViewById(R.id.otp_view)).requestFocus();
                }
            });

            profileBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    UserareaActivity.this.openProfile();
                }
            });

            // At startup the panels swap at once, with no animation.
            containerLogin.setVisibility(View.GONE);
            containerLogged.setVisibility(View.VISIBLE);
        }

		OtpView otpView = findViewById(R.id.otp_view);
		otpView.setItemBackground(ContextCompat.getDrawable(this, R.drawable.pin_code));
		otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
			@Override
			public void onOtpCompleted(String otp) {
				// The phone sent with the code is the number typed for the SMS.
				String phone = ((EditText) findViewById(R.id.input_cellphone)).getText().toString();
				String pin = ((OtpView) findViewById(R.id.otp_view)).getText().toString();
				// Phone goes at index 0 and code at index 1, matching what ProfileLoginTask reads.
				new ProfileLoginTask().execute(phone, pin);
			}
		});

    }

	/**
	 * Fades oldView out over 600 ms, then hides it, shows newView and fades that in over 600 ms,
	 * so a swap takes about 1.2 s; static so both tasks can call it.
	 */
	public static void switchViews(final View newView, final View oldView) {
		Animation fadeOut = new AlphaAnimation(1, 0);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(600);

		AnimationSet animation = new AnimationSet(false); //false means don't use the interpolator associated with this AnimationSet.
		animation.addAnimation(fadeOut);
		oldView.startAnimation(animation);

		// Set after startAnimation but still in time, since the end callback comes later on the UI
		// thread.
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE after the fade, because without fillAfter the old view would snap back to
				// full opacity once the animation ends.
				oldView.setVisibility(View.GONE);
				newView.setVisibility(View.VISIBLE);

				Animation fadeIn = new AlphaAnimation(0, 1);
				fadeIn.setInterpolator(new AccelerateInterpolator());
				fadeIn.setDuration(600);

				AnimationSet fadeInSet = new AnimationSet(false); //false means don't use the interpolator associated with this AnimationSet.
				fadeInSet.addAnimation(fadeIn);

				newView.startAnimation(fadeInSet);
			}
		});
	}

    public void openProfile() {
        SharedPreferences preferences = UrlRouter.getPreferences(activity);
        String hash = preferences.getString("userarea_hash", "");
        String cellphone = preferences.getString("userarea_cellphone", "");
		// Uses the saved cellphone and hash as they are, so with nothing saved both parameters are
		// empty.
		String profileUrl = "https://www.council.example/service-profile/?app=1&cellphone="+cellphone+"&hash="+hash;
        UrlRouter.openUrl(activity, profileUrl);
        // Closes this screen, so going back from the profile page skips the user area.
        finish();
    }

	public class SmsRequestTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingOverlay.show();
		}

		@Override
		protected Integer doInBackground(String... args) {
			String phoneNumber = args[ZERO];
			JsonHttpClient httpClient = new JsonHttpClient();
			HashMap<String, String> params = new HashMap<>();
			// Stays 0 if the response has no readable status, which onPostExecute treats as
			// failure.
			int status = 0;
			params.put("cellphone", phoneNumber);
			String query = apiBaseUrl + "profile.php";

			JSONObject json = httpClient.request(query, "GET", params);
			Log.d("Create Response", json.toString());

			try {
				status = json.getInt("status");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
			loadingOverlay.setVisible(false);

			// Only status 1 counts as success; any other value, including the default 0, shows the
			// error toast.
			if (status == 1) {
                // Fades from the phone form to the code form and focuses the OTP view.
                switchViews(findViewById(R.id.container_sms), findViewById(R.id.container_cellphone));
				((OtpView) findViewById(R.id.otp_view)).requestFocus();
			} else {
				Toast.makeText(getApplicationContext(), "טלפון נייד שגוי או לא קיים במערכת", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Called from ProfileLoginTask.doInBackground, so commit blocks the worker thread, not the UI
	 * thread.
	 */
	private void saveLoginDetailsInPreferences(String phoneNumber, String hash, String firstName, String lastName) {
		SharedPreferences.Editor editor = UrlRouter.getPreferences(activity).edit();
		editor.putString("userarea_cellphone", phoneNumber);
		editor.putString("userarea_hash", hash);
		editor.putString("userarea_fname", firstName);
		editor.putString("userarea_lname", lastName);
		editor.commit();
	}

	public class ProfileLoginTask extends AsyncTask<String, String, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingOverlay.show();
		}

		@Override
		protected Integer doInBackground(String... args) {
			String phoneNumber = args[ZERO];
			String pin = args[1];
			JsonHttpClient httpClient = new JsonHttpClient();
			HashMap<String, String> params = new HashMap<>();
			// Stays 0 if the status is missing or unreadable, so onPostExecute shows the
			// wrong-code toast.
			int status = 0;
			params.put("cellphone", phoneNumber);
			params.put("secret", pin);
			String query = apiBaseUrl + "profile.php";

			JSONObject json = httpClient.request(query, "GET", params);

			try {
				status = json.getInt("status");
				// The login is saved only if the user object and its hash, first_name and
				// last_name all parse; otherwise the JSONException is caught before saving.
				JSONObject user = json.getJSONObject("user");
				saveLoginDetailsInPreferences(args[ZERO], user.getString("hash"), user.getString("first_name"), user.getString("last_name"));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer status) {
            loadingOverlay.setVisible(false);

			if (status == 1) {
                // openProfile reads the preferences committed in doInBackground to build the
                // profile URL.
                openProfile();
			} else {
				Toast.makeText(getApplicationContext(), "קוד שגוי", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
