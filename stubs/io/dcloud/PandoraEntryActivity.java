// Stand-in for the uni-app host's entry activity: the Activity a page's instance is bound to; it hands
// activity results, permission results and its lifecycle on to that instance's modules and components.
package io.dcloud;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.feature.uniapp.UniSDKInstance;

public class PandoraEntryActivity extends FragmentActivity {
    private UniSDKInstance instance;

    public UniSDKInstance getUniSDKInstance() {
        if (instance == null) instance = new UniSDKInstance(this);
        return instance;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        getUniSDKInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        getUniSDKInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getUniSDKInstance().onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        getUniSDKInstance().onActivityPause();
    }

    @Override
    protected void onDestroy() {
        getUniSDKInstance().onActivityDestroy();
        super.onDestroy();
    }
}
