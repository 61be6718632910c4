// Stand-in for the archive server that hosts the tasks: a held local lock, released on close.
package imagemed.util;

import java.util.concurrent.locks.Lock;

public class LockedResourceShared implements AutoCloseable {

    private final Lock lock;

    public LockedResourceShared(Lock lock) {
        this.lock = lock;
    }

    @Override
    public void close() {
        lock.unlock();
    }
}
