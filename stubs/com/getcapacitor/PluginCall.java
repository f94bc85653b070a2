// Stand-in for the plugin runtime: one call from the web page, with its arguments and the way
// back for its answers.
package com.getcapacitor;

public class PluginCall {
    /** Receives each answer: data on a resolve (null when there is none), or an error message and code. */
    public interface Listener {
        void onAnswer(PluginCall call, JSObject data, String errorMessage, String errorCode);
    }

    private final String methodName;
    private final JSObject data;
    private final Listener listener;
    private volatile boolean keepAlive;
    private volatile boolean finished;

    public PluginCall(String methodName, JSObject data, Listener listener) {
        this.methodName = methodName;
        this.data = data;
        this.listener = listener;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        // Any number is cut down to an int here; Capacitor returns the value only when it already
        // is an Integer, else the default.
        return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void setKeepAlive(Boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** True once the call has given its last answer. */
    public boolean isFinished() {
        return finished;
    }

    public void resolve() {
        answer(null, null, null);
    }

    public void resolve(JSObject data) {
        answer(data, null, null);
    }

    public void reject(String message, String code, Exception exception) {
        keepAlive = false;
        // The exception is ignored here, whereas Capacitor logs it with the rejection.
        answer(null, message, code);
    }

    private synchronized void answer(JSObject result, String message, String code) {
        if (finished) {
            return;
        }
        boolean last = !keepAlive;
        listener.onAnswer(this, result, message, code);
        finished = last;
    }
}
