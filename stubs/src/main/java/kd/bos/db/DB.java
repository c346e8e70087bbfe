package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.exception.KDException;

/**
 * Stand-in for the platform's database access: one in-process H2 database behind every route.
 * On first use it creates the platform's tables (bos_tables.sql, from the stand-in) and the
 * product's tables (im_tables.sql). The platform form "select top 1,N ... order by ..." (skip N
 * rows, take one) is rewritten to "... limit 1 offset N". A thread with an open transaction
 * (TX.requiresNew) runs its statements on that transaction's connection.
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";

    private static final String[] SCRIPTS = {"bos_tables.sql", "im_tables.sql"};

    private static boolean created;

    private static final ThreadLocal<Connection> TRANSACTION = new ThreadLocal<>();

    private interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    private static synchronized Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(URL);
        if (!created) {
            try (Statement statement = connection.createStatement()) {
                for (String script : SCRIPTS) {
                    statement.execute("RUNSCRIPT FROM 'classpath:/" + script + "'");
                }
            }
            created = true;
        }
        return connection;
    }

    /** Runs the work on the thread's transaction, else on a connection of its own in autocommit. */
    private static <T> T run(Work<T> work) {
        Connection transaction = TRANSACTION.get();
        try {
            if (transaction != null) {
                return work.run(transaction);
            }
            try (Connection connection = connect()) {
                return work.run(connection);
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    /** Starts a transaction for this thread on a new connection; returns the one it suspends, or null. */
    public static Connection beginTransaction() {
        Connection suspended = TRANSACTION.get();
        try {
            Connection connection = connect();
            connection.setAutoCommit(false);
            TRANSACTION.set(connection);
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
        return suspended;
    }

    /** Commits, or rolls back, the thread's transaction and resumes the suspended one. */
    public static void endTransaction(boolean rollback, Connection suspended) {
        try (Connection connection = TRANSACTION.get()) {
            if (rollback) {
                connection.rollback();
            } else {
                connection.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        } finally {
            TRANSACTION.set(suspended);
        }
    }

    static String rewrite(String sql) {
        return sql.trim().replaceFirst("(?is)^select\\s+top\\s+1\\s*,\\s*(\\d+)\\s+(.*?);?$", "select $2 limit 1 offset $1");
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params);
                 ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData meta = resultSet.getMetaData();
                String[] fields = new String[meta.getColumnCount()];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = meta.getColumnLabel(i + 1).toLowerCase();
                }
                List<Object[]> rows = new ArrayList<>();
                while (resultSet.next()) {
                    Object[] row = new Object[fields.length];
                    for (int i = 0; i < fields.length; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return new DataSet(fields, rows);
            }
        });
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, params)) {
                statement.executeUpdate();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return run(connection -> {
            try (PreparedStatement statement = prepare(connection, sql, null)) {
                for (Object[] params : paramsList) {
                    bind(statement, params);
                    statement.addBatch();
                }
                return statement.executeBatch();
            }
        });
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(rewrite(sql));
        bind(statement, params);
        return statement;
    }

    private static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date && !(param instanceof Timestamp)
                    ? new Timestamp(((Date) param).getTime()) : param);
        }
    }
}
