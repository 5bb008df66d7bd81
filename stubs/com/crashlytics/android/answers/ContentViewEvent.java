/*
 * Stand-in for Crashlytics Answers' ContentViewEvent (not rebuilt): keeps the content name and
 * attributes it is given, for Answers to log.
 */
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    String contentName;

    public ContentViewEvent putContentName(String contentName) {
        this.contentName = contentName;
        return this;
    }
}
