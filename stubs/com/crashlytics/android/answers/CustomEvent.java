/*
 * Stand-in for Crashlytics Answers' CustomEvent (not rebuilt): keeps the event name and
 * attributes it is given, for Answers to log.
 */
package com.crashlytics.android.answers;

public class CustomEvent extends AnswersEvent<CustomEvent> {
    final String eventName;

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }
}
