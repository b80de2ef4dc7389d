// Stand-in for the uni-app host's repackaged OkHttp (dc.squareup.okhttp3, not served): a call's outcome.
package dc.squareup.okhttp3;

import java.io.IOException;

public interface Callback {
    void onFailure(Call call, IOException e);

    void onResponse(Call call, Response response) throws IOException;
}
