package demo.app;

import java.util.concurrent.Executor;

/**
 * An application executor: runs each task on a new thread and waits for it.
 */
public class AppExecutor implements Executor {

    @Override
    public void execute(Runnable command) {
        Thread thread = new Thread(command);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
