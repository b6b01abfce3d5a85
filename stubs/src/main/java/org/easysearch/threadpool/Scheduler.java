/* Stand-in for the host's Scheduler: the handle of a repeating task. */
package org.easysearch.threadpool;

public interface Scheduler {

    interface Cancellable {

        boolean cancel();

        boolean isCancelled();
    }
}
