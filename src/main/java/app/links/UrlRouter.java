/*
 * Routes every URL that the app's web views try to open. Special schemes and query flags become
 * dialer, messaging, sharing, calendar, clipboard, contact or map intents, or open the app's own
 * screens, and everything else goes to a browser activity. setupWebView configures a WebView so
 * each navigation goes through openUrl instead of loading in place, and adds a camera-or-file
 * chooser for upload fields and pull-to-refresh. State shared across calls sits in static fields:
 * the pending upload callback, the photo path and the share dialog. Saved user details are read
 * from one private preferences file via getPreferences.
 */
package app.links;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalritro.jordanvalley.BrowserActivity;
import com.dalritro.jordanvalley.EmptyActivity;
import com.dalritro.jordanvalley.MainActivity;
import com.dalritro.jordanvalley.MokedActivity;
import com.dalritro.jordanvalley.MokedUserActivity;
import com.dalritro.jordanvalley.R;
import com.dalritro.jordanvalley.SettingsActivity;
import com.dalritro.jordanvalley.Trouble2Activity;
import com.dalritro.jordanvalley.TroubleActivity;
import com.dalritro.jordanvalley.UserareaActivity;
import com.dalritro.jordanvalley.WebbrowserActivity;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UrlRouter {

    // Webview helper variables for camera message event
    public static String photoPath;
    /**
     * Upload callback of the chooser that is currently open, paired with photoPath above. Because
     * it is static, only one request is tracked for the whole process, and onShowFileChooser
     * answers any earlier one with null before replacing it.
     */
    public static ValueCallback<Uri[]> filePathCallback;

    /**
     * Holds the share dialog of the latest Facebook share link; a new one is created on every such
     * link.
     */
    public static ShareDialog shareHelper;

    /**
     * Creates an empty JPEG file in the shared Pictures directory for the camera to write into.
     * The name is img_ plus a yyyyMMdd_HHmmss timestamp and an underscore, then random characters
     * added by createTempFile, then .jpg, so two captures in the same second still get distinct
     * files. Throws IOException when the file cannot be created there.
     */
    public static File createImageFile() throws IOException {
        @SuppressLint("SimpleDateFormat") String timeStamp =
                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "img_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName,  /* prefix */".jpg",     /* suffix */storageDir  /* directory */);
    }

    public static void openUrl(Activity activity, String url) {
        if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
	        activity.startActivity(intent);
        } else if (url.startsWith("whatsapp://")) {
            url = url.replace("?app=1", "?");
            url = url.replace("&app=1", "");
            try {
                Log.d("share whatsapp", url);
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Without an app that handles the scheme, startActivity throws
                // ActivityNotFoundException, and a short toast is shown instead.
                Toast.makeText(activity, "WhatsApp לא מותקנת אפליקציית על המכשיר", Toast.LENGTH_SHORT).show();
            }
        } else if (url.contains("facebook") && url.contains("sharer")) {
            // Sharer links carry the page to share in the u query parameter. That target, not the
            // sharer URL, goes to the native share dialog after the same app=1 cleanup as above.
            String shareUrl = Uri.parse(url).getQueryParameter("u");
	        shareUrl = shareUrl.replace("?app=1", "?");
	        shareUrl = shareUrl.replace("&app=1", "");

            shareHelper = new ShareDialog(activity);
            boolean canShowNative = ShareDialog.canShow(ShareLinkContent.class);
            // canShow reports whether the SDK can present a link share; if not, the original
            // sharer URL is opened with ACTION_VIEW.
            if (canShowNative) {
                ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
                builder.setContentUrl(Uri.parse(shareUrl));
                ShareLinkContent content = builder.build();
                shareHelper.show(content);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(intent);
            }
        } else if ((url.equals("report") || url.contains("app-report")) && url.contains("options=1")) {
            CharSequence[] options = {"פנייה למוקד", "אזור אישי"};

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("מוקד");
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if( item == 0 ){
                        openMokedPage(activity);
                    } else if (item == 1) {
                        openUrl(activity, "https://www.council.example/moked-profile/?app=1&login=1");
                    }
                }
            });
            builder.show();
        } else if (url.equals("report") || (url.contains("app-report"))) {
            openMokedPage(activity);
        } else if (url.contains("moked-profile") && url.contains("login=1")) {
            Intent intent = new Intent(activity, UserareaActivity.class);
	        activity.startActivity(intent);
        } else if (url.contains("app-settings")) {
            Intent intent = new Intent(activity, SettingsActivity.class);
	        activity.startActivity(intent);
        } else if (url.contains("app-red-button")) {
            // This screen needs a first name, a phone and a contact phone. If any of the three
            // saved values is empty, TroubleActivity is opened to collect them; otherwise
            // Trouble2Activity opens.
            SharedPreferences prefs = getPreferences(activity);
            String fname = prefs.getString("fname", "");
            String phone = prefs.getString("phone", "");
            String contactPhone = prefs.getString("etContactPhone1", "");

            Intent intent;
            if( fname.equals("") || phone.equals("") || contactPhone.equals("") ) {
                intent = new Intent(activity, TroubleActivity.class);
            } else {
                intent = new Intent(activity, Trouble2Activity.class);
            }
            activity.startActivity(intent);
        } else if (url.contains("moked-call-app")) {
            // Takes no action. When called from setupWebView's client, shouldOverrideUrlLoading
            // still returns true, so the WebView does not load this URL either.
            return;
        } else if (url.contains("get.events.php")) {
            Uri uri = Uri.parse(url);
            // The id query parameter is fetched in the background by LoadEventsTask, which then
            // opens a prefilled calendar entry.
            String eventId = uri.getQueryParameter("id");
            new LoadEventsTask(activity).execute(eventId);
        } else if (url.contains(".pdf") && !url.contains("drive.google.com") && !url.contains("binaapdf=1")) {
            url = "https://drive.google.com/viewerng/viewer?embedded=true&url="+url;
            openUrl(activity, url);
        } else if (url.contains("closeactivity=1")) {
            activity.finish();
        } else if (url.contains("blank=1")) {
            Intent goUrl = new Intent(Intent.ACTION_VIEW);
            goUrl.setData(Uri.parse(url));
            activity.startActivity(goUrl);
        } else if (url.contains("?blank=")) {
            Uri uri = Uri.parse(url);
            String blankUrl = uri.getQueryParameter("blank");
            Intent goUrl = new Intent(Intent.ACTION_VIEW);
            goUrl.setData(Uri.parse(blankUrl));
            activity.startActivity(goUrl);
        } else if (url.contains("waze://")) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException ex) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.waze"));
                activity.startActivity(intent);
            }
        } else if (url.contains("copytoclipboard=1")) {
            Uri uri = Uri.parse(url);
            // The copy_txt parameter holds the text placed on the clipboard as plain text.
            String textToCopy = uri.getQueryParameter("copy_txt");
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE); 
            android.content.ClipData clip = android.content.ClipData.newPlainText("הועתק", textToCopy);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "הועתק ללוח", Toast.LENGTH_SHORT).show();
        } else if (url.contains("smssent=1")) {
            Uri uri = Uri.parse(url);
            // Opens the messaging app with the sms_to number prefilled through the address extra.
            String sms_to = uri.getQueryParameter("sms_to");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("vnd.android-dir/mms-sms");
            intent.putExtra("address", sms_to);
            activity.startActivity(intent);
        } else if (url.contains("addcontact=1")) {
            String phone, name, email;

            Uri uri = Uri.parse(url);
            // mobile_txt, name_txt and email_txt prefill the insert-contact form; a parameter that
            // is absent comes back null from getQueryParameter.
            phone = uri.getQueryParameter("mobile_txt");
            name = uri.getQueryParameter("name_txt");
            email = uri.getQueryParameter("email_txt");

            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType("vnd.android.cursor.dir/contact");
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phone);
            intent.putExtra(android.provider.ContactsContract.Intents.Insert.EMAIL, email);

            activity.startActivity(intent);
        } else if (url.startsWith("mailto:")) {
            // mailto links get the same app=1 removal as WhatsApp links. Because the contains
            // tests above run first, a mailto link carrying, say, blank=1 is handled by that
            // earlier branch instead.
            url = url.replace("?app=1", "?");
            url = url.replace("&app=1", "");
            Intent intent = new Intent(Intent.ACTION_SENDTO,  Uri.parse(url));
	        activity.startActivity(intent);
        } else if (url.startsWith("blank:")) {
            String[] parts = url.split(":", 2);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(parts[1]));
            activity.startActivity(intent);
        } else if (url.startsWith("geo:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            activity.startActivity(intent);
        } else if (url.startsWith("waze:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
            activity.startActivity(intent);
        } else if (url.contains("webbrowser=1")) {
            // webbrowser=1 and empty_browser=1 open in-app screens, passing the full URL, flags
            // included, in the url extra.
            Intent intent = new Intent(activity, WebbrowserActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        } else if (url.contains("empty_browser=1")) {
            Intent intent = new Intent(activity, EmptyActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        } else if (url.contains("app-push")) {
            // push message click

        } else {
            // Fallback: any URL not matched above opens in BrowserActivity.
            Intent intent = new Intent(activity, BrowserActivity.class);
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }

    /**
     * Chooses the report screen from saved profile data. If the first name, last name or phone is
     * empty, or cityId is still 0 (the default for an unset key), MokedUserActivity opens to
     * collect details; otherwise MokedActivity opens directly.
     */
    public static void openMokedPage(Activity activity) {
        SharedPreferences prefs = getPreferences(activity);
        String fname = prefs.getString("fname", "");
        String lname = prefs.getString("lname", "");
        String phone = prefs.getString("phone", "");
        int cityId = prefs.getInt("cityId", 0);
        Intent intent;

        if( fname.length() == 0 || lname.length() == 0 || phone.length() == 0 || cityId == 0 ){
            intent = new Intent(activity, MokedUserActivity.class);
        } else {
            intent = new Intent(activity, MokedActivity.class);
        }
        activity.startActivity(intent);
    }

    /**
     * Every preference read in this class goes through this one private file, so values saved by
     * other screens are seen here only if written to the same file.
     */
    public static SharedPreferences getPreferences(Activity activity) {
        return activity.getSharedPreferences("HofHasharonDB", Activity.MODE_PRIVATE);
    }

    /**
     * Fetches one event by id off the main thread and turns the reply into a prefilled calendar
     * editor. It must be created and executed on the UI thread. The activity's layout must contain
     * a RelativeLayout with id content_article to host the loading overlay.
     */
    public static final class LoadEventsTask extends AsyncTask<String, Void, JSONObject> {
        public final Activity activity;
        public LoadingOverlay loader;
        
        public LoadEventsTask(Activity a) {
            this.activity = a;
        }
        
        // before making http call
        @Override
        public final void onPreExecute() {
            super.onPreExecute();
            // The overlay is added before the request starts, and onPostExecute marks it loaded
            // whatever the outcome.
            loader = new LoadingOverlay(activity, "טוען את פרטי האירוע...");
            RelativeLayout rLayout = activity.findViewById(R.id.content_article);
            rLayout.addView(loader.view);
        }

        // making http call
        @Override
        public final JSONObject doInBackground(String... args) {
            JsonHttpClient jsonParser = new JsonHttpClient();
            HashMap<String, String> params = new HashMap<>();
            params.put("username", "YOUR_USERNAME");
            params.put("userpass", "YOUR_PASSWORD");
            // args[0] is the event id taken from the link; it is sent alongside the account fields
            // as GET parameters.
            params.put("id", args[0]);

            String urlAddress = "https://www.council.example/app/get.events.php";
            Log.d("events", "url: "+urlAddress);
            Log.d("events", "id: "+args[0]);
            JSONObject json = jsonParser.makeHttpRequest(urlAddress, "GET", params);
            Log.d("Create Response", json.toString());
            return json;
        }

        // add the loaded event to the calendar
        @Override
        public final void onPostExecute(JSONObject json) {
            loader.setLoaded(true);
            boolean errorSave = false;
            try {
                JSONObject item = json.getJSONObject("item");
                String e_time = item.getString("e_time");
                // An event with no time is placed at noon, so the combined string still matches
                // the pattern below: an e_date in yyyy-MM-dd form followed by 12:00.
                if( e_time.equals("") ) {
                    e_time = "12:00";
                }

                String eventDate = item.getString("e_date")+" "+e_time;
                @SuppressLint("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // Parsed in the device's default time zone. A string not matching yyyy-MM-dd HH:mm
                // throws ParseException, which is caught below.
                Date dt = sdf.parse(eventDate);
                long when = dt.getTime();

                Calendar cal = Calendar.getInstance();

                Intent intent = new Intent(Intent.ACTION_EDIT);

                intent.setType("vnd.android.cursor.item/event");
                // Start and end are set to the same instant, and a yearly repeat rule is attached.
                intent.putExtra("beginTime", when);
                intent.putExtra("allDay", false);
                intent.putExtra("rrule", "FREQ=YEARLY");
                intent.putExtra("endTime", when);
                // Html.fromHtml turns markup and entities in the server text into plain text; for
                // example, &amp; becomes &.
                intent.putExtra("eventLocation", Html.fromHtml(item.getString("e_locationName")).toString());
                intent.putExtra("title", Html.fromHtml(item.getString("e_name")).toString());

                activity.startActivity(intent);
                Toast.makeText(activity, "האירוע נשמר ללוח השנה שלך", Toast.LENGTH_SHORT).show();
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                errorSave = true;
            }

            if( errorSave ) Toast.makeText(activity, "לא ניתן לשמור את האירוע ללוח השנה שלך", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prepares a web view for the given activity, whose layout must contain a SwipeRefreshLayout
     * with id swipeContainer. blank must be non-null because it is unboxed in onPageFinished; when
     * true, each loaded page's title is copied into the activity title. Call this before loading a
     * URL, since the refresh indicator is switched on here and is only turned off by
     * onPageFinished.
     */
    public static void setupWebView(WebView webView, Activity activity, Boolean blank) {
        SwipeRefreshLayout.OnRefreshListener swideContainerListener;
        swideContainerListener = () -> {
            webView.reload();
        };

        // Third-party cookies are accepted for this view, and onPageFinished flushes cookies with
        // CookieSyncManager after every page.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);

        //this will allow the webview to access files on the device
        webView.getSettings().setAllowFileAccess(true);

        //a secure page loads no content over an un secure connection
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        /* WebView setup to handle camera messages */
        WebChromeClient wvcc = new WebChromeClient() {
            // Called for file inputs in the page. When camera or storage permission is missing, it
            // requests one of them and returns false, so this attempt gives the page no file and
            // the user must pick again after granting. Camera is checked first, so a device
            // lacking both permissions needs two attempts before the chooser appears.
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {

                // See if permission to access camera and storage granted if not request it.
                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 224);
                    return false;
                } else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 223);
                    return false;
                }

                // Cancel any pending callback before taking the new one
                if(filePathCallback != null) {
                    filePathCallback.onReceiveValue(null);
                }
                // Kept in the static field for the result of the chooser started below with
                // request code 1. Returning true afterwards tells WebView that this callback will
                // be answered.
                filePathCallback = filePath;

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        // Error occurred while creating the File
                        Log.e("ERR", "Image file creation failed", ex);
                    }
                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // photoPath gets a file: prefix on the absolute path of the new image,
                        // while EXTRA_OUTPUT tells the camera app to write the picture into that
                        // same file.
                        photoPath = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra("PhotoPath", photoPath);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        // Dropping the intent removes the camera entry from the chooser when no
                        // file could be created.
                        takePictureIntent = null;
                    }
                }

                // The main chooser target is any openable file of any type; the camera intent,
                // when present, is offered alongside it as an initial intent.
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("*/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                activity.startActivityForResult(chooserIntent, 1);
                return true;
            }
        };
        /* - end webview camera message event setup*/

        webView.setWebChromeClient(wvcc);

        final SwipeRefreshLayout swipeLayout = activity.findViewById(R.id.swipeContainer);
        swipeLayout.setOnRefreshListener(swideContainerListener);
        swipeLayout.setEnabled(true);
        swipeLayout.setRefreshing(true);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each finished page, cookies are flushed and the spinner stops. In
                // MainActivity the splash view is also hidden; this takes effect on the first
                // finished load and has no further effect afterwards.
                CookieSyncManager.getInstance().sync();
                // Stop local refreshing
                swipeLayout.setRefreshing(false);
                // close main splash screen
                 boolean mainScreen = activity instanceof MainActivity;

                 if( blank ) {
                    activity.setTitle(view.getTitle());
                 }

                if( mainScreen ) {
                    activity.findViewById(R.id.splash).setVisibility(View.GONE);
                }

                // Pull-to-refresh is turned off once a URL containing .pdf finishes, such as the
                // Drive viewer links built by openUrl. Nothing in this class turns it back on for
                // later pages in this view.
                if( url.contains(".pdf") ) {
                    swipeLayout.setEnabled(false);
                    swipeLayout.setRefreshing(false);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Show local refreshing
                swipeLayout.setRefreshing(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation, not only special schemes, goes through openUrl and is reported
                // as handled, so this WebView never follows links itself. Links with no special
                // pattern open in a new BrowserActivity.
                UrlRouter.openUrl(activity, url);
                return true;
            }
        });

    }

}
