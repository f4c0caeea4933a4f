/*
 * Walks a list of interceptors in order. Each proceed call builds a chain one index further on,
 * carrying the given request, and hands it to the interceptor at the current index. That
 * interceptor may call proceed again or return a result, so the last one reached must return
 * without proceeding.
 */
package app.view.intercept;

import io.github.inflationx.viewpump.InflateRequest;
import io.github.inflationx.viewpump.InflateResult;
import io.github.inflationx.viewpump.Interceptor;

import java.util.List;

/**
 * This is the custom interceptor chain implementation which handles
 * calling through each interceptor in the chain.
 */
public final class InterceptorChain implements Interceptor.Chain {
    public final List<Interceptor> interceptors;
    public final int index;
    public final InflateRequest request;

    public InterceptorChain(List <? extends Interceptor> interceptors, int index, InflateRequest request) {
        // The list is cast and kept as is, not copied, so every chain built from it shares the
        // same list.
        this.interceptors = (List<Interceptor>) interceptors;
        this.index = index;
        this.request = request;
    }

    @Override
    public final InflateResult proceed(InflateRequest request) {
        // Example: with two interceptors, a proceed from the chain at index 2 throws here instead
        // of reading past the end.
        if (this.index >= this.interceptors.size()) {
            throw new AssertionError("no interceptors added to the chain");
        } else {
            InterceptorChain next = new InterceptorChain(
                    this.interceptors,
                    this.index + 1,
                    request
            );

            // Trace with [a, b] at index 0: a gets a chain at index 1; if a proceeds, b gets a
            // chain at index 2.
            return this.interceptors.get(this.index).intercept(next);
        }
    }

    @Override
    public final InflateRequest request() {
        // Returns the request this chain was built with; the request passed to proceed becomes the
        // next chain's request, so an interceptor can replace it.
        return this.request;
    }
}
