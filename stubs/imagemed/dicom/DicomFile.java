// Stand-in for the archive server that hosts the tasks: the per-study lock of the local image cache.
package imagemed.dicom;

import imagemed.util.LockedResourceShared;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DicomFile {

    public static final CacheLock localCacheLock = new CacheLock();

    public static class CacheLock {

        private final Map<String, ReadWriteLock> locks = new HashMap<>();

        public LockedResourceShared lock(String study, boolean shared, long timeoutMs) throws TimeoutException {
            ReadWriteLock studyLock;
            synchronized (locks) {
                studyLock = locks.computeIfAbsent(study, k -> new ReentrantReadWriteLock());
            }
            Lock lock = shared ? studyLock.readLock() : studyLock.writeLock();
            try {
                if (lock.tryLock(timeoutMs, TimeUnit.MILLISECONDS)) {
                    return new LockedResourceShared(lock);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            throw new TimeoutException("local cache lock of " + study);
        }
    }
}
