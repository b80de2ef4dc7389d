// Stand-in for the uni-app host's native component base: holds the host view, applies JS properties
// through @UniComponentProp setters and sends fireEvent's events to the page's listeners.
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.layout.ContentBoxMeasurement;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class UniComponent<T extends View> {
    private final UniSDKInstance instance;
    private ContentBoxMeasurement contentBoxMeasurement;
    private T hostView;

    /**
     * The parent and component data are dropped in this stub, so the component keeps no parent or
     * ref, unlike the host's component base, which keeps both.
     */
    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
        instance.addComponent(this);
    }

    protected abstract T initComponentHostView(Context context);

    public UniSDKInstance getInstance() {
        return instance;
    }

    public T getHostView() {
        if (hostView == null) hostView = initComponentHostView(instance.getContext());
        return hostView;
    }

    public View getRealView() {
        return getHostView();
    }

    protected void setContentBoxMeasurement(ContentBoxMeasurement measurement) {
        contentBoxMeasurement = measurement;
    }

    public ContentBoxMeasurement getContentBoxMeasurement() {
        return contentBoxMeasurement;
    }

    /** Host side: applies a JS property through the setter annotated with its name. */
    public boolean updateProperty(String name, Object value) {
        for (Method method : getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop == null || !prop.name().equals(name) || method.getParameterCount() != 1) continue;
            try {
                method.invoke(this, convert(value, method.getParameterTypes()[0]));
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
        return false;
    }

    private static Object convert(Object value, Class<?> type) {
        String text = String.valueOf(value);
        if (type == String.class) return value == null ? null : text;
        if (type == float.class || type == Float.class) return Float.parseFloat(text);
        if (type == int.class || type == Integer.class) return (int) Double.parseDouble(text);
        if (type == double.class || type == Double.class) return Double.parseDouble(text);
        if (type == boolean.class || type == Boolean.class) return Boolean.parseBoolean(text);
        return value;
    }

    public void fireEvent(String type, Map<String, Object> params) {
        instance.fireEvent(type, params);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void notifyAppearStateChange(String wxEventType, String direction) {
    }

    public void onActivityCreate() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityDestroy() {
    }

    public void destroy() {
    }
}
