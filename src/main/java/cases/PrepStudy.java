/*
 * For the single study given with -s, rebuilds the study's blobs and, once no other activity on
 * the study is pending, marks it as finalizing. It then may build its herpa cache, reports cooking
 * as done and starts image cache consolidation. runCommand does this while holding a global
 * "BLOB_<study>" lock and, during the blob update, a shared local cache lock. Whenever local or
 * global activity on the study remains, it registers a PREPSTUDY activity and schedules a clone of
 * itself for a future time, and the clone is a quick (-q) one when only global activity is left.
 * The duplicate ID built from the study, together with getCollapsedArguments and delayRunnig, lets
 * the scheduler merge queued runs for one study and postpone them while other local work is
 * active, and cleanup removes a PREPSTUDY activity.
 */
package cases;

import com.erad.pacs.intracom.cmds.AddTask;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskCollapseType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TaskType;
import com.erad.pacs.modules.gwt.descriptors.taskd.TimeType;
import com.erad.pacs.serverrole.Role;
import com.erad.pacs.store.ActiveStudyMgr;
import com.erad.pacs.store.CacheStoreClient;
import com.erad.pacs.store.RegistrationDBConnector;
import com.erad.pacs.store.StudyActivityDB;

import imagemed.dcprocessing.Herpa;
import imagemed.dicom.DicomFile;
import imagemed.exception.IMException;
import imagemed.imsession.IMEnv;
import imagemed.imsession.IMEnvBase;
import imagemed.taskd.Collapsible;
import imagemed.taskd.IMScript;
import imagemed.taskd.IMScriptContext;
import imagemed.taskd.TaskDuplicate;
import imagemed.taskd.Taskd;
import imagemed.types.enumeration.IMTypeps;
import imagemed.util.BenchTimer;
import imagemed.util.GetOpt;
import imagemed.util.Helper;
import imagemed.util.LockSimpleGlobal;
import imagemed.util.LockedResourceShared;
import imagemed.util.StoreState;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * This code prepares blobs and calls caching to a herpa on it.
 *
 * It is called as taskd task. Parameters:
 *
 * -s study
 *
 * Since Herpa creation is resource demanding we may collapse these tasks.
 *
 */
public class PrepStudy extends IMScript implements Collapsible {

    /**
     * Every task for the same study gets the ID "prepstudy_<study>", which lets the scheduler
     * treat them as duplicates and collapse them.
     */
    @Override
    public TaskDuplicate getDuplicateID(Properties args) {
        String study = args.getProperty("study");
        return new TaskDuplicate(PrepStudy.getDuplicateID(study), 0);
    }

    public static String getDuplicateID(String study) {
        return "prepstudy_" + study;
    }

    /**
     * Accepts -s <study>, -p (preserve times) and -q (quick mode). A null argv, an unknown option,
     * a GetOpt error count other than zero or any thrown exception all make it return false; a
     * missing -s is caught later in runCommand, not here.
     */
    @Override
    protected boolean parseArguments(String[] argv, Properties prpArgs) {
        if (argv == null) {
            return false;
        }
        boolean bReturn = true;
        try {
            GetOpt go = new GetOpt(argv, "s:pq");

            String opt = null;
            while (null != (opt = go.getNextOption())) {
                if ("s".equals(opt)) {
                    prpArgs.setProperty("study", go.getArgument());
                } else if ("p".equals(opt)) {
                    prpArgs.setProperty("preserveTimes", "true");
                } else if ("q".equals(opt)) {
                    //quick mode
                    prpArgs.setProperty("quickMode", "true");
                } else {
                    bReturn = false;
                }
            }
            if (0 != go.getError()) {
                bReturn = false;
            }
        } catch (Throwable th) {
            bReturn = false;
        }

        return bReturn;
    }

    /**
     * Configuration key of the blob lock timeout.
     */
    private static final String BLOB_LOCK_TIMEOUT = "blobLockTimeout";
    /**
     * Holds the last raw configuration string and its parsed value, so getBlobLockTimeout parses
     * again only when the string it gets back differs.
     */
    private static String BLOB_LOCK_TIMEOUT_STR = null;
    private static int BLOB_LOCK_TIMEOUT_INT = 15000;

    /**
     * Returns timeout value for this value in miliseconds. If configuration
     * BLOB_LOCK_TIMEOUT value is not specified, special value 15000 is used as
     * default.
     *
     * @return timeout value for this value in miliseconds.
     */
    public final static synchronized int getBlobLockTimeout() {
        // The check uses != on the String references, not equals, so any new String object is
        // parsed and logged again. While the setting is absent, null matches the initial null and
        // 15000 stays in use. A value that fails to parse is still remembered, so the previous
        // number is kept and the error is logged once per change. The method is synchronized
        // because it updates both statics together.
        String blt = ActiveStudyMgr.REHEAT_CFG.checkAndGetProperty(BLOB_LOCK_TIMEOUT);
        if (blt != BLOB_LOCK_TIMEOUT_STR) {
            BLOB_LOCK_TIMEOUT_STR = blt;
            try {
                BLOB_LOCK_TIMEOUT_INT = Integer.parseInt(blt);
                Helper.INFOLOG("BLOB_LOCK_TIMEOUT changed to " + BLOB_LOCK_TIMEOUT_INT);
            } catch (Throwable th) {
                Helper.ERRORLOG("Value \"" + blt
                        + "\" for setting \"" + BLOB_LOCK_TIMEOUT + "\""
                        + " in \"" + ActiveStudyMgr.REHEAT_CFG
                        + "\" caused: " + Helper.toString(th));
            }
        }

        return BLOB_LOCK_TIMEOUT_INT;
    }

    /**
     * Returns -3 when the study is missing, 1 on a lock timeout or an IMException, and any nonzero
     * code from updateBlobs or cacheHerpa as it is. It returns 0 on success, on an early
     * quick-mode exit and whenever it has rescheduled itself. Early returns skip the benchmark log
     * lines at the end.
     */
    @Override
    protected int runCommand(Properties prpArgs, int retry, IMScriptContext context) {

        BenchTimer bt = new BenchTimer();
        long starttime = System.nanoTime();

        int returnCode = 0;
        String parStudy = prpArgs.getProperty("study");
        boolean preserveTimes = "true".equals(prpArgs.getProperty("preserveTimes"));
        boolean quickMode = "true".equals(prpArgs.getProperty("quickMode"));
        if (parStudy == null) {
            //missing arguments, cannot be retried!
            Helper.ERRORLOG("PrepStudy", "Missing arguments: [study]");
            return -3;
        }
        Helper.DEBUG("PrepStudy started for " + parStudy);
        bt.benchTime(1);
        try {
            // Both resources close at the end of this block, so the global blob lock is held
            // across updateBlobs, herpa creation and task creation. Its timeout comes from
            // getBlobLockTimeout.
            try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance();
                 LockSimpleGlobal lsg = new LockSimpleGlobal(rdbc, "BLOB_" + parStudy, "PrepStudy", getBlobLockTimeout())) {
                // A quick run goes on only if the study is already FINALIZING. That status is set
                // at the finalize step before a quick clone is scheduled, so the quick clone
                // normally passes this check.
                if (quickMode && rdbc.sDB().getPreparingStatus(parStudy) != IMTypeps.PsValue.FINALIZING) {
                    Helper.INFOLOG("PrepStudy", "quick PrepStudy returning for non-finalizing study " + parStudy);
                    return 0;
                }

                bt.benchTime(2);

                //check for other local activities
                if (0 < Taskd.activeStudies.otherLocalActivity(parStudy)) {
                    Helper.DEBUG("PrepStudy images are still being processed for " + parStudy + " rescheduling self");
                    // reschedule self
                    try {
                        // The activity is registered before the clone task is created; this inline
                        // clone command carries only -s.
                        Taskd.activeStudies.addActivity(parStudy, ActiveStudyMgr.Activity.PREPSTUDY);
                    } catch (InterruptedException e) {
                        throw new IMException("addActivity exception " + parStudy + " " + e.toString());
                    }
                    String cmd = "cases.PrepStudy -s \"" + parStudy + "\"";
                    context.createCloneTask("PREPSTUDY", cmd, TaskType.JavaClass,
                            new TimeType(TimeType.TimeMode.future, 2), TaskCollapseType.Post);
                    return 0;
                }
                int res = 0;
                bt.benchTime(3);
                // A negative value means the mode is unknown. It then falls back to the study's
                // StoreState ProcessMode, and after that to ProcessMode in self.rec with "Process"
                // as the default. "Process" maps to 2, which enables herpa creation below, and any
                // other value maps to 0.
                int processMode = Taskd.activeStudies.getProcMode(parStudy, rdbc);
                // fall back to the store state if the process mode is not known
                if (processMode < 0) {
                    StoreState storestate = new StoreState(parStudy);
                    storestate.load();
                    String studyProcessMode = storestate.getAttribute("ProcessMode", null);
                    if (studyProcessMode == null) {
                        studyProcessMode = IMEnv.getConfigProperty(
                                IMEnvBase.getEnv("CONF") + "/self.rec", "ProcessMode", "Process");
                    }

                    if ("Process".equals(studyProcessMode)) {
                        processMode = 2;
                    } else {
                        processMode = 0;
                    }
                }
                Helper.INFOLOG("PrepStudy", "PrepStudy processing (" + processMode + ") for " + parStudy);

                // The shared local cache lock times out after 15000 ms. On timeout the method
                // returns 1, and leaving the outer block still releases the blob lock.
                try (LockedResourceShared lck = DicomFile.localCacheLock.lock(parStudy, true, 15000L)) {
                    bt.benchTime(4);
                    Helper.DEBUG("PrepStudy update blobs for " + parStudy);
                    res = CacheStoreClient.updateBlobs(parStudy, preserveTimes, processMode, rdbc);
                    if (res != 0) {
                        Helper.INFOLOG("PrepStudy", "PrepStudy updateBlobs returned error " + res + " for " + parStudy);
                        return res;
                    }
                } catch (TimeoutException e) {
                    Helper.ERRORLOG("PrepareStudy (localcache lock) timeout " + parStudy);
                    return 1; // and retry later...
                }
                bt.benchTime(5);

                // We have to recheck if all local activities are done now because updateBlobs may take some time.
                int localActivity = Taskd.activeStudies.otherLocalActivity(parStudy);
                if (0 < localActivity) {
                    ActiveStudyMgr.doLog("PrepStudy", "Local activities (" + localActivity + ") remaining for " + parStudy + " rescheduling self 2");
                    createCloneTask(context, parStudy, false);
                    return 0; // we have re-scheduled self
                }

                try {
                    bt.benchTime(6);
                    // FINALIZING is set before the global activity check, so even when that check
                    // leads to a quick clone, the clone finds the status it needs.
                    rdbc.sDB().setPreparingStatus(parStudy, IMTypeps.PsValue.FINALIZING);
                    StudyActivityDB.SATable saTable = rdbc.asDB().getStudyActivities(parStudy);
                    // Finalizing happens only when the study has no other recent activity;
                    // otherwise a quick clone is scheduled to try again.
                    if (saTable.getCountOtherRecent() == 0) {
                        bt.benchTime(7);
                        Helper.INFOLOG("PrepStudy finalize for study:" + parStudy);
                        if (processMode == 2) {
                            String etag = rdbc.sDB().getETAG(parStudy);
                            res = Herpa.cacheHerpa(parStudy,
                                    Herpa.ThumbnailMode.CW4, 1, true, Herpa.TagType.OBJECT, etag, preserveTimes);
                            if (res != 0) {
                                Helper.ERRORLOG("PrepStudy herpa creation error for study " + parStudy);
                                return res;
                            }
                            bt.benchTime(8);
                        }
                        ActiveStudyMgr.cookingDone(parStudy, rdbc, localActivity, saTable, processMode);
                        bt.benchTime(9);
                        // start cache consolidation, preferably on the registration server
                        {
                            String cmd = "cases.ConsolidateImageCache -s \"" + parStudy + "\"" + (preserveTimes ? " -p" : "");

                            AddTask st = new AddTask(context, "CONSOLIDATE_CACHE", cmd);
                            boolean ccTaskStarted = false;
                            try {
                                // runAt's result is cast to Boolean. Any exception, including
                                // unboxing a null result, leaves ccTaskStarted false, so the task
                                // falls back to a local child task.
                                ccTaskStarted = (Boolean) st.runAt(Role.Registration);
                            } catch (Exception e) {
                                Helper.defaultCatch(e);
                            }
                            if (!ccTaskStarted) {
                                // start the task on this server
                                Helper.INFOLOG("PrepStudy", "Starting cases.ConsolidateImageCache task via LB failed, starting locally");
                                context.createChildTask("CONSOLIDATE_CACHE", cmd,
                                        TaskType.JavaClass, new TimeType(TimeType.TimeMode.normal), TaskCollapseType.Normal);
                            }
                        }
                    } else {
                        ActiveStudyMgr.doLog("PrepStudy", "Global activities remaining for " + parStudy + ": " + saTable + " (scheduling PrepStudy light)");
                        createCloneTask(context, parStudy, true);
                    }
                } catch (IMException e) {
                    // This catch covers only the finalize step. An IMException from the clone
                    // scheduling just before it reaches the outer catch, which also returns 1 but
                    // still logs the benchmarks.
                    Helper.ERRORLOG("PrepStudy",
                            "Failed to set processing status for study " + parStudy + ": " + e.getMessage());
                    return 1;
                }
            }//blob lock
        } catch (IMException e) {
            Helper.ERRORLOG("PrepareStudy exception " + parStudy + ": " + Helper.toString(e));
            returnCode = 1;
        } catch (TimeoutException e) {
            Helper.ERRORLOG("PrepareStudy (blob lock) timeout " + parStudy);
            returnCode = 1;
        }

        bt.benchTime(10);

        Helper.INFOLOG("PrepareStudy benchmark " + parStudy + " times(nanosec): ;" + bt.getNumbers());
        Helper.INFOLOG("PrepareStudy finished for study:" + parStudy + " result:" + returnCode + " duration[ms]" + (System.nanoTime() - starttime) / 1000000L);
        return returnCode;
    }

    /**
     * Registers a PREPSTUDY activity for the study, then queues a clone at a future time of 2 with
     * Post collapsing. isQuick adds -q, and the -p flag is not passed on. An interrupted
     * registration becomes an IMException and no clone is created.
     */
    public void createCloneTask(IMScriptContext context, String parStudy, boolean isQuick) throws IMException
    {
        //reschedule self
        try {
            Taskd.activeStudies.addActivity(parStudy, ActiveStudyMgr.Activity.PREPSTUDY);
        } catch (InterruptedException e) {
            throw new IMException("addActivity exception 2" + parStudy + " " + e.toString());
        }
        String light = isQuick ? "-q " : "";
        String cmd = "cases.PrepStudy " + light + "-s \"" + parStudy + "\"";
        context.createCloneTask("PREPSTUDY", cmd, TaskType.JavaClass, new TimeType(TimeType.TimeMode.future, 2), TaskCollapseType.Post);
    }

    @Override
    protected void cleanup(Properties args) {
        // Failures while removing the activity are only logged, so cleanup never throws; the
        // timing of the removal is logged either way.
        BenchTimer bt = new BenchTimer();
        String study = args.getProperty("study");

        //Remove activity
        try {
            Taskd.activeStudies.removeActivity(study, ActiveStudyMgr.Activity.PREPSTUDY);
            bt.benchTime(1);
        } catch (Exception e) {
            Helper.ERRORLOG("EXCEPTION PrepStudy cleanup: " + e.toString());
        }
        Helper.INFOLOG("PrepStudy cleanup " + study + " times(nanosec): ;" + bt.getNumbers());
    }

    @Override
    protected String getDisplayName(Properties args) {
        return "Prepares study for efficient opening";
    }

    @Override
    protected String toPrintString(Properties args) {
        // Falls back to "UNKNOWN_STUDY" when no study argument was parsed.
        String study = args.getProperty("study", "UNKNOWN_STUDY");
        return "Preparing study " + study;
    }

    @Override
    protected String getProperty(String property, Properties args) {
        // "1PST" is answered with the study ID, and every other key goes to the superclass.
        if ("1PST".equals(property)) {
            return args.getProperty("study", "Unknown study");
        }
        return super.getProperty(property, args);
    }

    @Override
    protected List<String> getResources(Properties args) {
        // Declares "System.DB" as this task's only resource.
        ArrayList<String> resources = new ArrayList<>();
        resources.add("System.DB");
        return resources;
    }

    // Interface imagemed.taskd.Collapsible
    @Override
    public String[] getCollapsedArguments(String[] argRemains, String[] argDies) {
        // If either side is null, the other side is returned. A surviving quick run takes the
        // dying task's arguments. For example, remains ["-q","-s","X"] and dies ["-s","X"] give
        // ["-s","X"], so the merged run becomes a full one; otherwise the surviving arguments are
        // kept.
        if (argRemains == null) {
            return argDies;
        }
        if (argDies == null) {
            return argRemains;
        }
        //a remaining quick run takes over the arguments of the other task:
        for (String arg : argRemains) {
            if ("-q".equals(arg)) {
                Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argDies));
                return argDies;
            }
        }

        Helper.DEBUG("collapsed arguments, result:" + Helper.toString(argRemains));
        return argRemains;
    }

    @Override
    public int delayRunnig(String[] argv, int retry) {
        // Parses the arguments the same way runCommand would. It returns 0, meaning no delay, when
        // parsing fails, when no study is given or when no other local activity is pending.
        Properties args = new Properties();
        if (parseArguments(argv, args)) {
            String parStudy = args.getProperty("study");
            if (parStudy != null) {
                Helper.DEBUG("PrepStudy delayRunning called for " + parStudy);
                // check other local activities
                if (0 < Taskd.activeStudies.otherLocalActivity(parStudy)) {
                    Helper.DEBUG("PrepStudy delayRunning 2 seconds for " + parStudy);
                    return 2; // PrepStudy should wait two seconds
                }
            }
        }

        return 0;
    }
}
