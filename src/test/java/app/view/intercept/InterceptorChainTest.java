/*
 * Runs an inflation request through InterceptorChain from different start indexes. The chain holds
 * a renaming lambda followed by FallbackViewCreationInterceptor, which asks the request's fallback
 * creator for a view.
 */
package app.view.intercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

@RunWith(RobolectricTestRunner.class)
public class InterceptorChainTest {
    @Test
    public void requestRunsThroughTheChainToTheFallbackCreator() {
        Context context = RuntimeEnvironment.getApplication();
        // The first interceptor rewrites the name "Unknown" to "TextView" and passes the new
        // request on.
        List<Interceptor> interceptors = Arrays.asList(
                chain -> chain.proceed(chain.request().toBuilder().name("TextView").build()),
                new FallbackViewCreationInterceptor());
        InflateRequest request = InflateRequest.builder().name("Unknown").context(context)
                .fallbackViewCreator((parent, name, c, attrs) -> name.equals("TextView") ? new TextView(c) : null).build();

        InflateResult result = new InterceptorChain(interceptors, 0, request).proceed(request);
        assertTrue(result.view() instanceof TextView);
        // The result names the created view's class, "android.widget.TextView", not the requested
        // "TextView".
        assertEquals(TextView.class.getName(), result.name());
        assertEquals(context, result.context());

        // Starting at index 1 skips the rename, so the fallback gets "Unknown", makes no view, and
        // the name stays.
        InflateResult none = new InterceptorChain(interceptors, 1, request).proceed(request);
        assertNull(none.view());
        assertEquals("Unknown", none.name());

        // Index 2 is past both interceptors, so proceed fails with an AssertionError.
        assertThrows(AssertionError.class, () -> new InterceptorChain(interceptors, 2, request).proceed(request));
    }
}
