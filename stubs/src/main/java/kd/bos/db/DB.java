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
 * rows, take one) is rewritten to "... limit 1 offset N".
 */
public class DB {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE";

    private static final String[] SCRIPTS = {"bos_tables.sql", "im_tables.sql"};

    private static boolean created;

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
        try (Connection connection = connect();
             PreparedStatement statement = prepare(connection, sql, params);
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
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, params)) {
            statement.executeUpdate();
            return true;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection connection = connect(); PreparedStatement statement = prepare(connection, sql, null)) {
            for (Object[] params : paramsList) {
                bind(statement, params);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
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
