/*
 * Stand-in for the host runtime's native component base (the host is served by no registry). The
 * host builds the view through initComponentHostView, then applies properties through the
 * UniComponentProp setters; fireEvent prints the event as JSON and hands it to the instance.
 */
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.ValueFilter;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.lang.reflect.Method;
import java.util.Map;

public abstract class UniComponent<T extends View> {
    /** Long strings (a Base64 photo) are printed cut, with their length. */
    private static final ValueFilter SHORT_STRINGS = (object, name, value) ->
            value instanceof String && ((String) value).length() > 120
                    ? ((String) value).substring(0, 120) + "...(" + ((String) value).length() + " chars)" : value;
    private final UniSDKInstance instance;
    private T hostView;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        this.instance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    /** Called by the host before any property is applied. */
    public T createView() {
        hostView = initComponentHostView(getContext());
        return hostView;
    }

    /** Calls the setter annotated with UniComponentProp(name). */
    public void updateProperty(String name, Object value) throws ReflectiveOperationException {
        for (Method method : getClass().getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && prop.name().equals(name)) {
                method.invoke(this, value);
                return;
            }
        }
        throw new NoSuchMethodException("no property " + name);
    }

    public T getHostView() {
        return hostView;
    }

    public Context getContext() {
        return instance.getContext();
    }

    public void fireEvent(String type, Map<String, Object> data) {
        System.out.println("[event] " + type + " " + JSON.toJSONString(data, SHORT_STRINGS));
        instance.fireEvent(type, data);
    }

    public void onActivityPause() {
    }

    public void onActivityResume() {
    }

    public void onActivityDestroy() {
    }
}
