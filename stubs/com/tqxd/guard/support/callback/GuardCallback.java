// Stand-in for the Guard keep-alive library's callback (the library is not served).
package com.tqxd.guard.support.callback;

public interface GuardCallback {
    void doWork(int times);

    void onStop();
}
