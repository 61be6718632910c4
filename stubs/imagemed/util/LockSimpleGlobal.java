// Stand-in for the archive server that hosts the tasks: a global lock, held as a row of the lock table.
package imagemed.util;

import com.erad.pacs.store.EPDBConnector;
import com.erad.pacs.store.RegistrationDBConnector;
import imagemed.exception.IMException;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.LockSupport;

public class LockSimpleGlobal implements AutoCloseable {

    private final EPDBConnector db;
    private final String name;
    private final String owner;

    /** Waits up to timeoutMs for the lock. */
    public LockSimpleGlobal(RegistrationDBConnector rdbc, String name, String owner, long timeoutMs)
            throws TimeoutException, IMException {
        this.db = rdbc.sDB();
        this.name = name;
        this.owner = owner;
        long end = System.currentTimeMillis() + timeoutMs;
        while (db.update("insert into GLOBAL_LOCK(NAME, OWNER) select ?, ? where not exists"
                + " (select 1 from GLOBAL_LOCK where NAME=?)", name, owner, name) == 0) {
            if (System.currentTimeMillis() >= end) {
                throw new TimeoutException("global lock " + name + " is held");
            }
            LockSupport.parkNanos(50_000_000L);
        }
    }

    @Override
    public void close() throws IMException {
        db.update("delete from GLOBAL_LOCK where NAME=? and OWNER=?", name, owner);
    }
}
