package com.google.androidbrowserhelper.trusted;

/**
 * Stand-in for the browser helper library's session store: the task id serves as the launcher's
 * custom tabs session id.
 */
public final class SessionStore {
    private SessionStore() {}

    public static Integer makeSessionId(int taskId) {
        return taskId;
    }
}
