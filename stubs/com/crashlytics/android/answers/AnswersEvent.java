/*
 * Stand-in for Crashlytics Answers' AnswersEvent (not rebuilt): keeps the custom attributes
 * an event is given, for Answers to log. Each put returns the event's own type for chaining.
 */
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AnswersEvent<T extends AnswersEvent<T>> {
    final Map<String, Object> customAttributes = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return (T) this;
    }
}
