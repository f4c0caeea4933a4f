/*
 * Ends a ViewPump interceptor chain by building the view itself. It takes the current request from
 * the chain, asks that request's fallback view creator to create the view, and wraps the view in
 * an InflateResult. The chain passed in must be an InterceptorChain, because it is cast to one.
 */
package app.view.intercept;

import android.view.View;

import io.github.inflationx.viewpump.FallbackViewCreator;
import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

/**
 * Creates the view through the request's fallback view creator.
 */
public final class FallbackViewCreationInterceptor implements Interceptor {
    public FallbackViewCreationInterceptor() {
    }

    @Override
    public InflateResult intercept(Interceptor.Chain chain) {
        InflateRequest request = ((InterceptorChain)chain).request();
        FallbackViewCreator f = request.fallbackViewCreator();
        View view = f.onCreateView(request.parent(), request.name(), request.context(), request.attrs());
        // The result's name is the created view's class name, or the requested tag name when the
        // creator returned null.
        return new InflateResult(view, view != null ? view.getClass().getName() : request.name(), request.context(), request.attrs());
    }
}
