// Stand-in for the uni-app host's repackaged OkHttp (dc.squareup.okhttp3, not served): the client hands
// each call on to the served okhttp3 client and wraps what comes back.
package dc.squareup.okhttp3;

import java.io.IOException;

public class OkHttpClient {
    private final okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();

    public Call newCall(Request request) {
        final okhttp3.Call call = client.newCall(request.request);
        return new Call() {
            @Override
            public void enqueue(final Callback responseCallback) {
                final Call self = this;
                call.enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call c, IOException e) {
                        responseCallback.onFailure(self, e);
                    }

                    @Override
                    public void onResponse(okhttp3.Call c, okhttp3.Response response) throws IOException {
                        responseCallback.onResponse(self, new Response(response));
                    }
                });
            }
        };
    }
}
