// Stand-in for the archive server that hosts the tasks. Plain: the cache server is not rebuilt;
// a study in the table gets 0, any other an error code.
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.util.Helper;

public class CacheStoreClient {

    private static final int NO_SUCH_STUDY = -1;

    public static int updateBlobs(String study, boolean preserveTimes, int processMode, RegistrationDBConnector rdbc)
            throws IMException {
        if (rdbc.sDB().value("select STYIUID from " + EPDBConnector.studyTable() + " where STYIUID=?", study) == null) {
            Helper.ERRORLOG("CacheStoreClient", "updateBlobs: no study " + study);
            return NO_SUCH_STUDY;
        }
        Helper.INFOLOG("CacheStoreClient", "updateBlobs " + study + " preserveTimes=" + preserveTimes
                + " processMode=" + processMode);
        return 0;
    }
}
