// Stand-in for the uni-app host's page instance: one instance bound to the host Activity. Modules bound
// to it get it as mUniSDKInstance and mWXSDKInstance; the Activity's results and lifecycle reach them.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.util.ArrayList;
import java.util.List;

public class UniSDKInstance extends WXSDKInstance {
    private final List<UniSDKEngine.DestroyableUniModule> modules = new ArrayList<>();
    private final List<UniComponent<?>> components = new ArrayList<>();

    public UniSDKInstance(Context context) {
        super(context);
    }

    /** Host side: hands this instance to a module, as the host does before JS calls it. */
    public <M extends UniSDKEngine.DestroyableUniModule> M bindModule(M module) {
        module.mUniSDKInstance = this;
        module.mWXSDKInstance = this;
        modules.add(module);
        return module;
    }

    public void addComponent(UniComponent<?> component) {
        components.add(component);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (UniSDKEngine.DestroyableUniModule module : new ArrayList<>(modules)) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (UniSDKEngine.DestroyableUniModule module : new ArrayList<>(modules)) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        for (UniComponent<?> component : new ArrayList<>(components)) {
            component.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onActivityResume() {
        for (UniComponent<?> component : new ArrayList<>(components)) component.onActivityResume();
    }

    public void onActivityPause() {
        for (UniComponent<?> component : new ArrayList<>(components)) component.onActivityPause();
    }

    public void onActivityDestroy() {
        for (UniComponent<?> component : new ArrayList<>(components)) component.onActivityDestroy();
        for (UniSDKEngine.DestroyableUniModule module : new ArrayList<>(modules)) module.destroy();
        modules.clear();
        components.clear();
    }
}
