// Stand-in for the EasyImage picker's result callback (android.support.v4.media.a_2):
// t gets the picked files, s the error.
package android.support.v4.media;

import x7.d_2;

public abstract class a_2 {
    public abstract void t(d_2[] imageFiles);

    public abstract void s(Throwable error);
}
