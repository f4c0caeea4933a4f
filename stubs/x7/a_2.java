// Stand-in for the EasyImage picker (x7.a_2) that MokedActivity drives: b copies the picked image
// into a file of the app's (under its cache dir) and hands it to the callback; a is the last
// camera file, b the state kept for it across recreation.
package x7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class a_2 {
    /** Builder: a is the context, b the picker's saved state. */
    public static class a_3 {
        public final Context a;
        public final State b = new State();

        public a_3(Context context) {
            a = context;
        }
    }

    /** The picker's saved state; a() gives its Bundle. */
    public static class State {
        private final Bundle bundle = new Bundle();

        public Bundle a() {
            return bundle;
        }
    }

    public d_2 a;
    public final State b;
    private final Context context;

    /** Picks one image at a time, whatever allowMultiple says (the app passes false). */
    public a_2(Context context, boolean allowMultiple, State state) {
        this.context = context;
        this.b = state;
    }

    /** Starts afresh: forgets the last camera file and the saved state. */
    public void a() {
        a = null;
        b.a().clear();
    }

    /** Copies the image the result points at into the app's cache dir and hands it on. */
    public void b(Intent data, Activity activity, android.support.v4.media.a_2 callbacks) {
        try {
            Uri uri = data.getData() != null ? data.getData() : data.getClipData().getItemAt(0).getUri();
            File dir = new File(context.getCacheDir(), "EasyImage");
            dir.mkdirs();
            File file = new File(dir, "ei_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = activity.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new FileNotFoundException(uri.toString());
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            callbacks.t(new d_2[]{new d_2(uri, file)});
        } catch (Throwable e) {
            callbacks.s(new b_2(e));
        }
    }

    /** Hands the last camera file on, if a photo was written to it. */
    public void c(Activity activity, android.support.v4.media.a_2 callbacks) {
        d_2 file = a;
        a = null;
        if (file != null && file.c.length() > 0) {
            callbacks.t(new d_2[]{file});
        } else {
            callbacks.s(new b_2(new FileNotFoundException("no camera file")));
        }
    }

    /** Cleans up after a cancel: drops an empty camera file. */
    public void d() {
        if (a != null && a.c.length() == 0) a.c.delete();
        a = null;
    }
}
