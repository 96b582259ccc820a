package V;

/**
 * Stand-in for the browser helper library's session id helper: the task id serves as the
 * launcher's custom tabs session id.
 */
public final class B_2 {
    private B_2() {}

    public static Integer a(int taskId) {
        return taskId;
    }
}
