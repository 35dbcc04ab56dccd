// Stand-in for the host platform's interface: a named thread pool; here a task runs at once on the caller's thread.
package kd.bos.threads;

public interface ThreadPool {
    void execute(Runnable task);
}
