/*
 * Details form for the distress feature that fills six fields from stored preferences. On submit
 * it checks that first name, last name, own phone and the first contact phone are filled, saves
 * all six, and moves on to Trouble2Activity, which reads them when it sends an SOS. The second and
 * third contact phones are optional and are saved even when empty. A failing check shows a toast
 * for the first empty field only and saves nothing.
 */
package com.dalritro.jordanvalley;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.UrlRouter;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

public class TroubleActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the submit handler uses it to reach the
     * preferences and to start the next screen.
     */
    public static TroubleActivity instance;

    @Override
    public void attachBaseContext(Context newBase) {
        // Routes inflation through ViewPump so the font interceptor applies to this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onDestroy() {
        // The closed form is not kept reachable through the static field.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble);
        instance = this;

        //CustomFont
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
        // Installs the process-wide font configuration; Trouble2Activity installs the same one.
        ViewPump.init(builder.build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        View mCustomToolbar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(mCustomToolbar);
        TextView title = mCustomToolbar.findViewById(R.id.title);
        title.setText("לחצן מצוקה");
        View backButton = mCustomToolbar.findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final Button submit = findViewById(R.id.submit);

        // Reads the fields at click time, so edits made since they were prefilled are what gets
        // checked and saved.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fname = ((EditText) findViewById(R.id.etFName)).getText().toString();
                String lname = ((EditText) findViewById(R.id.etLName)).getText().toString();
                String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
                String phone1 = ((EditText) findViewById(R.id.etContactPhone1)).getText().toString();
                String phone2 = ((EditText) findViewById(R.id.etContactPhone2)).getText().toString();
                String phone3 = ((EditText) findViewById(R.id.etContactPhone3)).getText().toString();

                // Checks run in order and stop at the first empty field: with a first name but no
                // last name, only the last-name toast shows. Only length is checked, so text made
                // of spaces passes.
                if(fname.length()==0) {
                    Toast.makeText(getApplicationContext(), "אנא מלא את שמך הפרטי", Toast.LENGTH_SHORT).show();
                }
                else if(lname.length()==0) {
                    Toast.makeText(getApplicationContext(), "אנא מלא את שם משפחתך", Toast.LENGTH_SHORT).show();
                }
                else if(phone.length()==0){
                    Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד שלך", Toast.LENGTH_SHORT).show();
                }
                else if(phone1.length()==0){
                    Toast.makeText(getApplicationContext(), "אנא הזן מספר טלפון נייד עבור איש קשר אחד לפחות", Toast.LENGTH_SHORT).show();
                }
                else {

                    // Keys must match the ones SosSubmitTask and the prefill below read.
                    final SharedPreferences prefs = UrlRouter.getPreferences(instance);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("fname", fname);
                    editor.putString("lname", lname);
                    editor.putString("phone", phone);
                    editor.putString("etContactPhone1", phone1);
                    editor.putString("etContactPhone2", phone2);
                    editor.putString("etContactPhone3", phone3);
                    // commit writes synchronously before the next screen starts, so its SOS task
                    // finds the new values.
                    editor.commit();


                    Intent intent = new Intent(getApplicationContext(), Trouble2Activity.class);
                    instance.startActivity(intent);
                    // Finishing removes the form from the back stack; Trouble2Activity's second
                    // toolbar button reopens it.
                    finish();
                }

            }
        });

        // Prefill runs on every creation, so saved details show again when the form is reopened;
        // absent keys give empty fields.
        final SharedPreferences prefs = UrlRouter.getPreferences(instance);
        EditText etFName = findViewById(R.id.etFName);
        EditText etLName = findViewById(R.id.etLName);
        EditText etPhone = findViewById(R.id.etPhone);
        EditText etContactPhone1 = findViewById(R.id.etContactPhone1);
        EditText etContactPhone2 = findViewById(R.id.etContactPhone2);
        EditText etContactPhone3 = findViewById(R.id.etContactPhone3);
        etFName.setText(prefs.getString("fname", ""));
        etLName.setText(prefs.getString("lname", ""));
        etPhone.setText(prefs.getString("phone", ""));
        etContactPhone1.setText(prefs.getString("etContactPhone1", ""));
        etContactPhone2.setText(prefs.getString("etContactPhone2", ""));
        etContactPhone3.setText(prefs.getString("etContactPhone3", ""));
    }

}
