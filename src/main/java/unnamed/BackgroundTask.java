/*
 * A Runnable holding three null fields whose run returns immediately.
 */
package unnamed;

public final class BackgroundTask implements Runnable {
    private Thread worker = null;

    private String taskName = null;

    private String status = null;

    public final void run() {
    }
}
