/*
 * Runs PrepStudy through the task runner on one seeded study, 1.1, and checks its PREPST status,
 * the cache calls it prints, the tasks it queues in the context and the local activity left for
 * the study; other tests call the queue hooks directly. The outcome depends on inputs each test
 * sets: the -p, -q and -s arguments, ProcessMode in the STORE or CONF rec, rows in STUDY_ACTIVITY
 * and GLOBAL_LOCK, and PREPSTUDY activity registered in the static Taskd.activeStudies.
 */
package cases;

import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.store.ActiveStudyMgr;
import imagemed.taskd.IMScriptContext.Task;
import imagemed.taskd.TaskDuplicate;
import imagemed.taskd.Taskd;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Properties;

import static com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType.Normal;
import static com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType.Post;
import static com.erad.pacs.modules.gwt.descriptors.taskd.TaskType.JavaClass;
import static com.erad.pacs.modules.gwt.descriptors.taskd.TimeType.TimeMode.future;
import static com.erad.pacs.modules.gwt.descriptors.taskd.TimeType.TimeMode.normal;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PrepStudyTest extends TaskTestBase {

    /**
     * The consolidation child that a run without -p queues; with -p the same command ends in "
     * -p".
     */
    private static final Task CONSOLIDATE = new Task("child", "CONSOLIDATE_CACHE",
            "cases.ConsolidateImageCache -s \"1.1\"", JavaClass, new TimeType(normal), Normal);

    @BeforeEach
    void oneStudy() throws Exception {
        study("1.1", 90, 0, 0);
    }

    /**
     * study() does not set PREPST and the tests expect it to read as null until a run sets it;
     * get(0) needs the row to exist.
     */
    private static String status() throws Exception {
        return column("select PREPST from STUDY where STYIUID='1.1'").get(0);
    }

    /**
     * Options must end in a space when not empty: "-q " gives cases.PrepStudy -q -s "1.1", while
     * "" gives cases.PrepStudy -s "1.1".
     */
    private static Task clone(String options) {
        return new Task("clone", "PREPSTUDY", "cases.PrepStudy " + options + "-s \"1.1\"", JavaClass,
                new TimeType(future, 2), Post);
    }

    @Test
    void preparesStudyAndQueuesConsolidation() throws Exception {
        assertEquals(0, run("cases.PrepStudy", "-s", "1.1", "-p"));

        assertEquals("DONE", status());
        assertTrue(output().contains("cacheHerpa 1.1 CW4 1 true OBJECT etag=etag-1.1 preserveTimes=true"));
        assertEquals(List.of(new Task("child", "CONSOLIDATE_CACHE", "cases.ConsolidateImageCache -s \"1.1\" -p",
                JavaClass, new TimeType(normal), Normal)), context.getTasks());
        // No activity is left registered for the study once the run ends.
        assertEquals(0, Taskd.activeStudies.otherLocalActivity("1.1"));
    }

    @Test
    void processModeFallsBackToStoreStateThenSelfRec() throws Exception {
        write(STORE, "1.1.rec", "ProcessMode=Copy");
        run("cases.PrepStudy", "-s", "1.1");
        write(STORE, "1.1.rec", "StudyOwner=yes");
        write(CONF, "self.rec", "ProcessMode=Copy");
        run("cases.PrepStudy", "-s", "1.1");

        // Both runs without Process chose process mode 0 and skipped the cache rebuild.
        assertEquals(2, output().split("PrepStudy processing \\(0\\)", -1).length - 1);
        // Checked before the third run, since output() holds everything this test printed.
        assertFalse(output().contains("cacheHerpa"));
        assertEquals("DONE", status());
        assertEquals(List.of(CONSOLIDATE, CONSOLIDATE), context.getTasks());

        // self.rec still says Copy, so the rebuild that follows shows the STORE rec is read before
        // self.rec.
        write(STORE, "1.1.rec", "ProcessMode=Process");
        run("cases.PrepStudy", "-s", "1.1");
        assertTrue(output().contains("cacheHerpa 1.1"));
    }

    @Test
    void otherServersActiveGiveQuickClone() throws Exception {
        // Another server active on the study makes the run mark it FINALIZING and queue a quick
        // (-q) clone instead of rebuilding.
        sql("insert into STUDY_ACTIVITY values ('1.1', 'server2')");

        assertEquals(0, run("cases.PrepStudy", "-s", "1.1"));

        assertEquals("FINALIZING", status());
        assertFalse(output().contains("cacheHerpa"));
        assertEquals(List.of(clone("-q ")), context.getTasks());
        assertEquals(0, Taskd.activeStudies.otherLocalActivity("1.1"));
    }

    @Test
    void quickRunNeedsFinalizingStudy() throws Exception {
        // A quick run on a study not yet FINALIZING returns 0 but changes nothing and queues
        // nothing.
        assertEquals(0, run("cases.PrepStudy", "-q", "-s", "1.1"));
        assertNull(status());
        assertTrue(context.getTasks().isEmpty());

        sql("update STUDY set PREPST='FINALIZING'");
        assertEquals(0, run("cases.PrepStudy", "-q", "-s", "1.1"));
        assertEquals("DONE", status());
        assertEquals(List.of(CONSOLIDATE), context.getTasks());
    }

    @Test
    void localActivityReschedules() throws Exception {
        // Taskd.activeStudies is static and cleanState does not reset it, so the finally block
        // must remove this activity or later tests would see it.
        Taskd.activeStudies.addActivity("1.1", ActiveStudyMgr.Activity.PREPSTUDY);
        try {
            assertEquals(0, run("cases.PrepStudy", "-s", "1.1"));
            assertNull(status());
            assertEquals(List.of(clone("")), context.getTasks());
            // The one activity left is the test's own; the run queued a plain clone instead of
            // working.
            assertEquals(1, Taskd.activeStudies.otherLocalActivity("1.1"));
        } finally {
            Taskd.activeStudies.removeActivity("1.1", ActiveStudyMgr.Activity.PREPSTUDY);
        }
    }

    @Test
    void unknownStudyGivesBlobError() throws Exception {
        assertEquals(-1, run("cases.PrepStudy", "-s", "9.9"));
        assertTrue(context.getTasks().isEmpty());
    }

    @Test
    void heldBlobLockTimesOut() throws Exception {
        // A lock row held by another owner; with a 500 ms timeout the run gives up with 1 after
        // waiting at least that long.
        sql("insert into GLOBAL_LOCK values ('BLOB_1.1', 'other')");
        write(CONF, "reheat.rec", "blobLockTimeout=500");
        long start = System.currentTimeMillis();
        assertEquals(1, run("cases.PrepStudy", "-s", "1.1"));
        long elapsed = System.currentTimeMillis() - start;
        assertTrue(elapsed >= 500 && elapsed < 5000, "waited " + elapsed);

        // A timeout that is not a number is reported, and the run still returns 1 without a long
        // wait.
        write(CONF, "reheat.rec", "blobLockTimeout=soon");
        start = System.currentTimeMillis();
        assertEquals(1, run("cases.PrepStudy", "-s", "1.1"));
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertTrue(output().contains("Value \"soon\" for setting \"blobLockTimeout\""));
        assertNull(status());
    }

    @Test
    void argumentErrors() throws Exception {
        // No arguments return -3, while an unknown option or -s with no value make run return
        // null.
        assertEquals(-3, run("cases.PrepStudy"));
        assertNull(run("cases.PrepStudy", "-x", "-s", "1.1"));
        assertNull(run("cases.PrepStudy", "-s"));
        assertNull(status());
    }

    @Test
    void queueHooks() throws Exception {
        PrepStudy task = new PrepStudy();
        Properties args = new Properties();
        args.setProperty("study", "1.1");
        assertEquals(new TaskDuplicate("prepstudy_1.1", 0), task.getDuplicateID(args));

        String[] quick = {"-q", "-s", "1.1"};
        String[] full = {"-s", "1.1", "-p"};
        // The argument list holding -p wins whichever side it is on; with no surviving list the
        // dying one is kept.
        assertArrayEquals(full, task.getCollapsedArguments(quick, full));
        assertArrayEquals(full, task.getCollapsedArguments(full, quick));
        assertArrayEquals(quick, task.getCollapsedArguments(null, quick));

        // Delay 0 while no activity is registered for the study, 2 once a PREPSTUDY activity is.
        assertEquals(0, task.delayRunnig(quick, 0));
        Taskd.activeStudies.addActivity("1.1", ActiveStudyMgr.Activity.PREPSTUDY);
        assertEquals(2, task.delayRunnig(quick, 0));
        Taskd.activeStudies.removeActivity("1.1", ActiveStudyMgr.Activity.PREPSTUDY);
    }

    @Test
    void tasksDescribeThemselves() throws Exception {
        run("cases.PrepStudy", "-q", "-s", "1.1");
        run("cases.DailyCleanerTask");
        assertTrue(output().contains("Task: Preparing study 1.1"));
        assertTrue(output().contains("Task: Deletes studies/orders older than the configured days"));

        PrepStudy task = new PrepStudy();
        Properties args = new Properties();
        args.setProperty("study", "1.1");
        assertEquals("1.1", task.getProperty("1PST", args));
        assertEquals(List.of("System.DB"), task.getResources(args));
    }
}
