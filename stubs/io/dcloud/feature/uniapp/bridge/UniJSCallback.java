// Stand-in for the uni-app host's JS callback: the data goes to the JS side's function.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
