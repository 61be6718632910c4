// Stand-in for the archive server that hosts the tasks: a connection to the registration database (the study database here).
package com.erad.pacs.store;

import imagemed.exception.IMException;

import java.sql.SQLException;

public class RegistrationDBConnector implements AutoCloseable {

    private final EPDBConnector studyDB;

    private RegistrationDBConnector(EPDBConnector studyDB) {
        this.studyDB = studyDB;
    }

    public static RegistrationDBConnector instance() throws IMException {
        return new RegistrationDBConnector(new EPDBConnector(EPDBConnector.connect()));
    }

    public EPDBConnector sDB() {
        return studyDB;
    }

    public StudyActivityDB asDB() {
        return new StudyActivityDB(studyDB);
    }

    @Override
    public void close() throws IMException {
        try {
            studyDB.getConnection().close();
        } catch (SQLException e) {
            throw new IMException(e.toString());
        }
    }
}
