/*
 * Distress screen that looks up the device's last known location on each resume, turns it into a
 * street address in the background, and on a button press posts the stored details, that address
 * and the coordinates to a server. After the post it starts a call to a fixed number and shows
 * whether the post succeeded. requestLocation fills the location field, ReverseGeocodeTask fills
 * address and its parts, and SosSubmitTask reads them together with the names and phones saved by
 * TroubleActivity. Permission answers and the return from location settings lead back into
 * requestLocation, so the lookup is retried once the user allows it.
 */
package com.dalritro.jordanvalley;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.links.JsonHttpClient;
import app.links.LoadingOverlay;
import app.links.UrlRouter;

import io.github.inflationx.viewpump.ViewPump;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import androidx.core.app.ActivityCompat;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own LocationListener so the updates it asks for can be cancelled with
 * removeUpdates(this) in onPause; the callbacks do nothing, so only cached last known fixes are
 * used.
 */
public class Trouble2Activity extends AppCompatActivity implements LocationListener {

    /**
     * Set in onCreate and never cleared here; dialogs, preference reads and the geocoding key
     * lookup use it as their context.
     */
    public static Trouble2Activity instance;
    /**
     * Last fix found by requestLocation, or null when none; each run overwrites it, so a failed
     * lookup drops an earlier fix.
     */
    public Location location;
    /**
     * address is null until requestLocation or a lookup sets it; the three parts start empty and
     * are filled by ReverseGeocodeTask from its background thread.
     */
    public String address,houseNumber="", streetName="",city="";
    /**
     * Overlay shown while the SOS post runs.
     */
    public LoadingOverlay loadingDialog;
    /**
     * Null until the first requestLocation; false only when neither the GPS nor the network
     * provider is enabled, which is the one case that shows the settings dialog.
     */
    public Boolean locationAvailable;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 99 is the code used when opening location settings; any result, even a cancel, retries
        // the lookup so a provider the user just turned on is picked up.
        if (requestCode == 99) {
            requestLocation();
        }

        else if (requestCode == 355) {
            // Dialogs here are built on the given instance; setTitle takes the title text and show()
            // shows it.
            AlertDialog.Builder builder;
            // RESULT_OK picks the success dialog; every other result code shows the failure one.
            if (resultCode == RESULT_OK) {
                builder = new AlertDialog.Builder(instance);
                builder.setTitle("אות המצוקה נשלח בהצלחה!");
                builder.setPositiveButton("אישור", new SuccessDismissListener());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.show();
            } else {
                builder = new AlertDialog.Builder(instance);
                builder.setTitle("אות המצוקה לא נשלח");
                builder.setPositiveButton("אישור", new FailureDismissListener());
                builder.setIcon(android.R.drawable.ic_dialog_info);
                builder.show();
            }
        }
    }


    public void requestLocation() {
        locationAvailable = true;
        LocationManager locationManager;
        Location location = null;

        // Before Android 6 the permission is granted at install, so only newer versions ask at
        // runtime. The request uses code 0xFF, which is 255, so the answer comes back to the 255
        // branch of onRequestPermissionsResult; until then location stays null and
        // locationAvailable stays true, so no settings dialog appears.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0xFF);
        } else {
            // Any exception here, for example a SecurityException if the permission was revoked,
            // is printed and the method goes on with whatever location was found before it.
            try {
                locationManager = (LocationManager) instance.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
                boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                if (gpsEnabled || networkEnabled) {
                    if (gpsEnabled) {
                        // Asks for updates every 10 ms and 1 m, but onLocationChanged ignores
                        // them, so the value used is the provider's cached last known fix, which
                        // can be null.
                        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10, 1, this);
                        Log.d("GPS Enabled", "GPS Enabled");
                        location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }
                    // The network provider is only a fallback: with GPS on and a cached GPS fix,
                    // it is never registered.
                    if (networkEnabled && (location == null)) {
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10, 1, this);
                        Log.d("Network", "Network");
                        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }
                else {
                    locationAvailable = false;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Copies the local result to the field even when it is null, replacing any earlier fix.
        this.location = location;
        if (location != null) {
            // The lookup reads this.location rather than the argument passed here.
            new ReverseGeocodeTask().execute(this.location);
        }else{
            // With locationAvailable still true (permission pending, or providers on but no cached
            // fix) no dialog is shown; only disabled providers prompt the user.
            if(!locationAvailable){
                AlertDialog.Builder builder = new AlertDialog.Builder(instance);
                builder.setTitle("לא ניתן לאתר את מיקומך");
                builder.setMessage("כדי שנוכל לאתר את מיקומך, אנא הפעל את שירותי המיקום.");
                builder.setPositiveButton("הגדרות שרותי המיקום", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Code 99 brings the user back to onActivityResult, which retries the
                        // lookup.
                        startActivityForResult(viewIntent, 99);
                    }
                });
                DismissListener dismissListener = new DismissListener();
                builder.setNegativeButton("סגור", dismissListener);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
            // A fixed placeholder becomes the place sent with the SOS when there is no fix; the
            // street, number and city fields are not cleared here.
            address = "לא ידוע";
        }
    }
    /**
     * Permission results under this code send the SOS on grant and show a toast on denial.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 254;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context routes view inflation through ViewPump, so the font
        // interceptor installed in onCreate can apply.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Walks from v up through its ancestors, turning off child and padding clipping on each
     * ViewGroup so content can draw outside its bounds. A view without a parent is left unchanged
     * and ends the walk; it also stops when the parent is not a View, as at the window root.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
            ((ViewGroup)v).setClipToPadding(false);
        }
        if (v.getParent()instanceof View) {
            disableClipOnParents((View)v.getParent());
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trouble2);
        // Must be set before anything reads instance, including the dialogs requestLocation may
        // open from onResume.
        instance = this;
        
        // Loading overlay
        loadingDialog = new LoadingOverlay(this,"שולח אות מצוקה...");
        RelativeLayout container = findViewById(R.id.container);
        // The overlay's view is added on top of the container and hidden until SosSubmitTask shows
        // it.
        container.addView(loadingDialog.view);

        loadingDialog.setVisible(false);

        //CustomFont
        ViewPump.Builder builder = ViewPump.builder();
        builder.addInterceptor(new CalligraphyInterceptor(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/OpenSansHebrew-Regular.ttf").setFontAttrId(R.attr.fontPath).build()));
        // ViewPump.init sets a process-wide configuration, so every screen wrapped in
        // attachBaseContext gets the default font from the assets path.
        ViewPump.init(builder.build());

        Toolbar toolbar = findViewById(R.id.toolbar);
        View mCustomToolbar = getLayoutInflater().inflate(R.layout.top_bar2, null);
        toolbar.addView(mCustomToolbar);
        TextView title = mCustomToolbar.findViewById(R.id.title);
        title.setText("לחצן מצוקה");
        View backButton = toolbar.findViewById(R.id.back);
        // The toolbar's btn2, made visible here, opens the details form in TroubleActivity and
        // closes this screen.
        Button btn = toolbar.findViewById(R.id.btn2);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TroubleActivity.class);
                startActivity(intent);
                finish();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from settings or another app refreshes the
        // location.
        requestLocation();
        final Button alert = findViewById(R.id.alert);

        alert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSos();
            }
        });

        // The call permission is asked for up front with the same code 0xFF as the location
        // request, so a grant also lands in the 255 branch and reruns requestLocation;
        // onPostExecute later checks this permission to choose between calling and dialing.
        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
            if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0xFF);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The updates asked for on resume stop while the screen is away; the next resume asks again.
        ((LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 255 equals the 0xFF used by both runtime requests; grantResults[0] is the single
        // permission asked for, and an empty array, as when the request is interrupted, does
        // nothing.
        if(requestCode == 255){
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                }
            }
        }
        else {
            if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSos();
                } else {
                    Toast.makeText(instance, "לא ניתן לשלוח הודעה על מיקומך", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * SosSubmitTask reads the stored details and the location fields itself; with no fix the SOS
     * still goes, its place unknown and without coordinates.
     */
    public void sendSos() {
        // Both tasks use execute(), which by default runs tasks one at a time on a shared
        // background thread, so an SOS sent while a lookup runs waits for it and then sees its
        // address.
        new SosSubmitTask().execute();
    }

    /**
     * Turns the current fix into an address with the Google Geocoding web service, storing the
     * parts in the activity's fields and returning the joined text.
     */
    public final class ReverseGeocodeTask extends AsyncTask<Location, Void, String> {

        @Override
        public String doInBackground(Location... loc) {
            String addressText="";
            Location location = Trouble2Activity.this.location;
            // Each lookup starts afresh, so no part of an earlier address is kept.
            houseNumber = "";
            streetName = "";
            city = "";
            JSONObject jsonObject;
            JsonHttpClient client = new JsonHttpClient();
            HashMap<String,String> params = new HashMap<>();
            // Coordinates are joined with a comma, so latitude 31.5 and longitude 35.4 give
            // "31.5,35.4".
            String latlngkey = location.getLatitude() + "," + location.getLongitude();
            params.put("latlng", latlngkey);
            params.put("sensor", "false");
            params.put("language","iw");
            params.put("key",instance.getString(R.string.google_key));
            String url = "https://maps.googleapis.com/maps/api/geocode/json";
            jsonObject = client.request(url,"GET",params);
            JSONArray addressComponents;
            String type;
            String long_name;
            try {
                String status = jsonObject.getString("status");
                // Any status other than OK skips parsing, leaving the parts empty and setting
                // address to the empty string.
                if (status.equals("OK")) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    // Components of all results are scanned in order, so a part missing from the
                    // first result can still come from a later one.
                    for(int i=0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        addressComponents = result.getJSONArray("address_components");
                        for(int j=0; j < addressComponents.length(); j++) {
                            JSONObject addressComponent = addressComponents.getJSONObject(j);
                            long_name = addressComponent.getString("long_name");
                            JSONArray types = addressComponent.getJSONArray("types");
                            // Only the first type of each component is matched; a component whose
                            // first type is something else is ignored.
                            type = types.getString(0);
                            Log.d("addresses", "type: " + type + " long_name:" + long_name);

                            if (!TextUtils.isEmpty(long_name) || !long_name.equals(null) || long_name.length() > 0 || long_name != "") {
                                // The first non-empty value of each component type wins.
                                if (type.equalsIgnoreCase("street_number") && houseNumber.equals("")) {
                                    houseNumber = long_name;
                                } else if (type.equalsIgnoreCase("route") && streetName.equals("")) {
                                    streetName = long_name;
                                } else if (type.equalsIgnoreCase("locality") && city.equals("")) {
                                    city = long_name;
                                }
                            }
                        }
                    }
                    // Joined as street, space, number, comma, city: "Main", "5" and "Town" give
                    // "Main 5, Town", and a missing number gives "Main , Town".
                    address = streetName +" "+ houseNumber +", "+ city;

                    addressText = streetName +" "+ houseNumber +", "+ city;
                    return addressText;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached on a non-OK status or a JSON error: address becomes empty, while the parts
            // keep whatever was filled before the error.
            address = "";

            // Return the text
            return addressText;
        }

        @Override
        public void onPostExecute(String addressText) {
            // Print the resolved address
            System.out.println(addressText);
        }

    }

    /**
     * Posts the SOS on a background thread, then on the UI thread hides the overlay, starts a call
     * and reports the result in a dialog.
     */
    public final class SosSubmitTask extends AsyncTask<String, Void, Boolean> {
        @Override
        public Boolean doInBackground(String... params) {
            // Names and phones come from the preferences TroubleActivity saved under the same
            // keys; a missing key is sent as empty.
            final SharedPreferences prefs = UrlRouter.getPreferences(instance);
            JSONObject jsonObject;
            JsonHttpClient client = new JsonHttpClient();
            String url = "https://www.alerts.example/app/sos.php";
            HashMap<String,String> vals = new HashMap<>();
            vals.put("fname", "" +  prefs.getString("fname", ""));
            vals.put("lname","" + prefs.getString("lname", ""));
            vals.put("place","" + address);
            vals.put("home","" + houseNumber);
            vals.put("city","" + city);
            vals.put("street","" + streetName);
            vals.put("contact1","" + prefs.getString("etContactPhone1", ""));
            vals.put("contact2","" + prefs.getString("etContactPhone2", ""));
            vals.put("contact3","" + prefs.getString("etContactPhone3", ""));
            // Read once: a resume while this runs may look the location up again.
            Location fix = location;
            vals.put("lat", fix == null ? "" : "" + fix.getLatitude());
            vals.put("lon", fix == null ? "" : "" + fix.getLongitude());
            vals.put("phone","" + prefs.getString("phone", ""));
            // The reply must hold a "success" value readable as a boolean; if it is missing or
            // unreadable, the JSONException leaves the result false.
            jsonObject = client.request(url,"POST",vals);
            Log.d("jsonObject",jsonObject.toString());
            Boolean returnVal = false;
            try {
                returnVal = jsonObject.getBoolean("success");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnVal;
        }

        @Override
        public void onPostExecute(Boolean val) {
            loadingDialog.setVisible(false);
            Intent callIntent;
            // On Android 6 and later a call starts right after the post: a direct call when the
            // call permission is granted, otherwise the dialer with the number filled in. Older
            // versions start no call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permissionCheck = getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE);
                if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:025550100"));
                }
                else {
                    callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:025550100"));
                }
                startActivity(callIntent);
            }
            AlertDialog.Builder dialog;
            // A true success value picks the success dialog; false picks the failure one.
            if(val){
                dialog = new AlertDialog.Builder(instance);
                dialog.setTitle("אות המצוקה נשלח בהצלחה!");
                dialog.setPositiveButton("אישור", new NoOpDialogListener());
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
            else {
                dialog = new AlertDialog.Builder(instance);
                dialog.setTitle("אות המצוקה לא נשלח");
                dialog.setPositiveButton("אישור", new NoOpDialogCloseListener());
                dialog.setIcon(android.R.drawable.ic_dialog_info);
                dialog.show();
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the overlay is visible while the
            // post is in flight.
            loadingDialog.show();
        }
    }

    @Override
    public void onLocationChanged(Location location) {}

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

}
