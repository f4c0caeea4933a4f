// Stand-in for the EasyImage picker (pl.aprilapps.easyphotopicker.EasyImage) that MokedActivity
// drives: handlePickedFile copies the picked image into a file of the app's (under its cache dir)
// and hands it to the callback; lastCameraFile is the last camera file, state the state kept for it
// across recreation.
package pl.aprilapps.easyphotopicker;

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

public class EasyImage {
    /** Builder: the context and the picker's saved state. */
    public static class Builder {
        public final Context context;
        public final State state = new State();

        public Builder(Context context) {
            this.context = context;
        }
    }

    /** The picker's saved state; bundle() gives its Bundle. */
    public static class State {
        private final Bundle bundle = new Bundle();

        public Bundle bundle() {
            return bundle;
        }
    }

    public MediaFile lastCameraFile;
    public final State state;
    private final Context context;

    /** Picks one image at a time, whatever allowMultiple says (the app passes false). */
    public EasyImage(Context context, boolean allowMultiple, State state) {
        this.context = context;
        this.state = state;
    }

    /** Starts afresh: forgets the last camera file and the saved state. */
    public void reset() {
        lastCameraFile = null;
        state.bundle().clear();
    }

    /** Copies the image the result points at into the app's cache dir and hands it on. */
    public void handlePickedFile(Intent data, Activity activity, DefaultCallback callbacks) {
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
            callbacks.onMediaFilesPicked(new MediaFile[]{new MediaFile(uri, file)});
        } catch (Throwable e) {
            callbacks.onImagePickerError(new EasyImageException(e));
        }
    }

    /** Hands the last camera file on, if a photo was written to it. */
    public void handleCameraFile(Activity activity, DefaultCallback callbacks) {
        MediaFile file = lastCameraFile;
        lastCameraFile = null;
        if (file != null && file.file.length() > 0) {
            callbacks.onMediaFilesPicked(new MediaFile[]{file});
        } else {
            callbacks.onImagePickerError(new EasyImageException(new FileNotFoundException("no camera file")));
        }
    }

    /** Cleans up after a cancel: drops an empty camera file. */
    public void dropEmptyCameraFile() {
        if (lastCameraFile != null && lastCameraFile.file.length() == 0) lastCameraFile.file.delete();
        lastCameraFile = null;
    }
}
