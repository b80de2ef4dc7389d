// Stand-in for a JS function handed to a module by the uni-app host: each call's data goes to the
// function; after invoke (not kept alive) further calls are dropped, as the host drops the function.
package io.dcloud.feature.uniapp.bridge;

import java.util.function.Consumer;

public class JSFunction implements UniJSCallback {
    private final Consumer<Object> function;
    private boolean released;

    public JSFunction(Consumer<Object> function) {
        this.function = function;
    }

    @Override
    public synchronized void invoke(Object data) {
        if (released) return;
        released = true;
        function.accept(data);
    }

    @Override
    public synchronized void invokeAndKeepAlive(Object data) {
        if (!released) function.accept(data);
    }
}
