// Stand-in for the archive server that hosts the tasks: a prepared statement with its parameters bound in order.
package com.erad.pacs.store;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SmartPreparedStatement implements AutoCloseable {

    private final PreparedStatement statement;

    public SmartPreparedStatement(Connection connection, String sql, Object[] params) throws SQLException {
        statement = connection.prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
    }

    public ResultSet executeQuery() throws SQLException {
        return statement.executeQuery();
    }

    public int executeUpdate() throws SQLException {
        return statement.executeUpdate();
    }

    @Override
    public void close() throws SQLException {
        statement.close();
    }
}
