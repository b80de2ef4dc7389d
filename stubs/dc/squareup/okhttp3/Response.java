// Stand-in for the uni-app host's repackaged OkHttp (dc.squareup.okhttp3, not served): wraps the served
// okhttp3.Response.
package dc.squareup.okhttp3;

import okhttp3.Headers;
import okhttp3.ResponseBody;

public final class Response {
    private final okhttp3.Response response;

    Response(okhttp3.Response response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public boolean isSuccessful() {
        return response.isSuccessful();
    }

    /**
     * Returns okhttp3's ResponseBody here, where the repackaged library returns its own
     * ResponseBody type.
     */
    public ResponseBody body() {
        return response.body();
    }

    public Headers headers() {
        return response.headers();
    }
}
