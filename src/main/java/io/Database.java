/*
 * Reads one binary value through JDBC. A DB_Messenger bundles the connection URL, user, password
 * and SQL text, and getBlobBytes opens a fresh connection for each call and runs that query once.
 */
package io;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class Database {
    public static class DB_Messenger {
        private String url;
        private String user;
        private String password;
        private String query;

        public DB_Messenger(String url, String user, String password, String query) {
            this.url = url;
            this.user = user;
            this.password = password;
            this.query = query;
        }
    }

    // the first column of the query's first row, or null
    public static byte[] getBlobBytes(DB_Messenger query) {
        // Try-with-resources closes the result set, statement and connection in reverse order, on
        // return and on exception alike.
        try (Connection connection = DriverManager.getConnection(query.url, query.user, query.password);
             Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery(query.query)) {
            return result.next() ? result.getBytes(1) : null;
        } catch (SQLException e) {
            // A failing connection or query gives null, just as an empty result does, so callers
            // see the same value for both.
            return null;
        }
    }
}
