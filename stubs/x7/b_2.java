// Stand-in for the EasyImage picker's error (x7.b_2): wraps what went wrong while picking.
package x7;

public class b_2 extends Exception {
    public b_2(Throwable cause) {
        super(cause);
    }
}
