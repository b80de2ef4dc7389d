/*
 * Checks that a text handed to ScanFactor.onIDataScanResult goes first to the QR result live data,
 * then to the ScanResultObserve singleton as a ScanResult carrying the same text. The order is
 * fixed by the expected string.
 */
package com.lanlevan.component.qrcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlevan.component.qrcode.result.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanFactorTest {

    @Test
    public void eachScannedTextReachesTheLiveDataAndScanResultObserve() {
        List<String> seen = new ArrayList<>();
        ScanFactor.resetQRResultLiveData().observeForever(text -> seen.add("live:" + text));
        ScanResultObserve.getInstance().observeForever((ScanResult result) -> seen.add("observe:" + result.getText()));
        // Only the application context is given; the other arguments are null, so no camera takes
        // part.
        ScanFactor factor = new ScanFactor().initWithCamera(null, RuntimeEnvironment.getApplication(), null, null);

        factor.onIDataScanResult("6901234567892");
        // Idling delivers anything posted to the main thread before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[live:6901234567892, observe:6901234567892]", seen.toString());
    }
}
