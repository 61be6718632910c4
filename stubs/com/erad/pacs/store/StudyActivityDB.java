// Stand-in for the archive server that hosts the tasks: the other servers still active on a study.
package com.erad.pacs.store;

import imagemed.exception.IMException;

import java.util.List;

public class StudyActivityDB {

    private final EPDBConnector db;

    StudyActivityDB(EPDBConnector db) {
        this.db = db;
    }

    public SATable getStudyActivities(String study) throws IMException {
        String servers = db.value("select listagg(SERVER, ',') from STUDY_ACTIVITY where STYIUID=?", study);
        return new SATable(servers == null ? List.of() : List.of(servers.split(",")));
    }

    public static class SATable {

        private final List<String> servers;

        SATable(List<String> servers) {
            this.servers = servers;
        }

        public int getCountOtherRecent() {
            return servers.size();
        }

        @Override
        public String toString() {
            return "active on " + servers;
        }
    }
}
