// Stand-in for the EasyImage picker's result callback: onMediaFilesPicked gets the picked files,
// onImagePickerError the error.
package pl.aprilapps.easyphotopicker;

public abstract class DefaultCallback {
    public abstract void onMediaFilesPicked(MediaFile[] imageFiles);

    public abstract void onImagePickerError(Throwable error);
}
