// Stand-in for the EasyImage picker's error: wraps what went wrong while picking.
package pl.aprilapps.easyphotopicker;

public class EasyImageException extends Exception {
    public EasyImageException(Throwable cause) {
        super(cause);
    }
}
