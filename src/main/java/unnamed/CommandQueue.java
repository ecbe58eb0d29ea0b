package unnamed;

import java.util.Vector;

// The passport requests, run one at a time in the order they were queued; process() is called every frame.
public final class CommandQueue {
    private static Vector queue = new Vector();
    private static PassportRequest current;

    public static synchronized void push(PassportRequest request) {
        queue.addElement(request);
    }

    public static synchronized void process() {
        if (current == null) {
            if (queue.size() > 0) {
                current = (PassportRequest) queue.elementAt(0);
                queue.removeElementAt(0);
                current.start();
            }
        } else if (current.isDone()) {
            PassportRequest done = current;
            current = null;
            if (done.finish() && done.next >= 0) {
                queue.insertElementAt(new PassportRequest(done.next), 0);
            }
        }
    }
}
