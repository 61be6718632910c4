// Stand-in for the archive server that hosts the tasks: the study database (JDBC, DB_URL).
package com.erad.pacs.store;

import imagemed.exception.IMException;
import imagemed.imsession.IMEnvBase;
import imagemed.types.enumeration.IMTypeps;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

public class EPDBConnector {

    private static Connection cachedConnection;
    private final Connection connection;

    public EPDBConnector(Connection connection) {
        this.connection = connection;
    }

    public static Connection connect() throws IMException {
        try {
            return DriverManager.getConnection(IMEnvBase.getEnv("DB_URL"));
        } catch (SQLException e) {
            throw new IMException(e.toString());
        }
    }

    /** The connector on the one connection that the cached statements share. */
    public static synchronized EPDBConnector cached() throws IMException {
        if (cachedConnection == null) {
            cachedConnection = connect();
        }
        return new EPDBConnector(cachedConnection);
    }

    public static SmartPreparedStatement getCachedSpsWithParams(String sql, Object[] params)
            throws IMException, SQLException {
        return new SmartPreparedStatement(cached().connection, sql, params);
    }

    public static String studyTable() {
        return IMEnvBase.getEnv("STUDYTBL");
    }

    /** The first column of the first row, null without rows. */
    public String value(String sql, Object... params) throws IMException {
        try (SmartPreparedStatement sps = new SmartPreparedStatement(connection, sql, params);
             ResultSet rs = sps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new IMException(e.toString());
        }
    }

    public int update(String sql, Object... params) throws IMException {
        try (SmartPreparedStatement sps = new SmartPreparedStatement(connection, sql, params)) {
            return sps.executeUpdate();
        } catch (SQLException e) {
            throw new IMException(e.toString());
        }
    }

    public IMTypeps.PsValue getPreparingStatus(String study) throws IMException {
        String status = value("select PREPST from " + studyTable() + " where STYIUID=?", study);
        return status == null ? null : IMTypeps.PsValue.valueOf(status);
    }

    public void setPreparingStatus(String study, IMTypeps.PsValue status) throws IMException {
        update("update " + studyTable() + " set PREPST=? where STYIUID=?", status.name(), study);
    }

    public String getETAG(String study) throws IMException {
        return value("select ETAG from " + studyTable() + " where STYIUID=?", study);
    }

    Connection getConnection() {
        return connection;
    }
}
