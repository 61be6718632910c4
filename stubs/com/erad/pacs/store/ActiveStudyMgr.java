// Stand-in for the archive server that hosts the tasks: the activities of this process per study.
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.types.enumeration.IMTypeps;
import imagemed.util.Helper;
import imagemed.util.IMProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActiveStudyMgr {

    public static final IMProperties REHEAT_CFG = new IMProperties(IMEnvBase.getEnv("CONF") + "/reheat.rec");

    public enum Activity {
        PREPSTUDY
    }

    private final Map<String, List<Activity>> activities = new HashMap<>();

    public synchronized void addActivity(String study, Activity activity) throws InterruptedException {
        activities.computeIfAbsent(study, k -> new ArrayList<>()).add(activity);
    }

    public synchronized void removeActivity(String study, Activity activity) {
        List<Activity> registered = activities.get(study);
        if (registered != null) {
            registered.remove(activity);
        }
    }

    /** How many activities are registered for the study. */
    public synchronized int otherLocalActivity(String study) {
        return activities.getOrDefault(study, List.of()).size();
    }

    /** -1: no study is being received here, so its process mode is not known. */
    public int getProcMode(String study, RegistrationDBConnector rdbc) {
        return -1;
    }

    public static void doLog(String tag, String text) {
        Helper.INFOLOG(tag, text);
    }

    public static void cookingDone(String study, RegistrationDBConnector rdbc, int localActivity,
                                   StudyActivityDB.SATable saTable, int processMode) throws IMException {
        rdbc.sDB().setPreparingStatus(study, IMTypeps.PsValue.DONE);
        doLog("ActiveStudyMgr", "cooking done for " + study + " (process mode " + processMode
                + ", local activities " + localActivity + ", " + saTable + ")");
    }
}
