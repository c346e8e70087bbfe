package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

/**
 * Stand-in for the platform: a transaction scope on the stand-in database. Closing it commits the
 * work done on this thread since it was opened, or rolls it back once markRollback was called,
 * and resumes the transaction it suspended.
 */
public class TXHandle implements AutoCloseable {

    private final Connection suspended = DB.beginTransaction();

    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTransaction(rollback, suspended);
    }
}
