// Stand-in for the uni-app host's repackaged OkHttp (dc.squareup.okhttp3, not served): a call, handed on
// to the served okhttp3.
package dc.squareup.okhttp3;

/**
 * Only enqueue is offered; OkHttp's Call also has execute, cancel and more.
 */
public interface Call {
    void enqueue(Callback responseCallback);
}
