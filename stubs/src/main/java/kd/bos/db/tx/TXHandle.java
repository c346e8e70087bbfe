package kd.bos.db.tx;

/**
 * Stand-in for the platform: a transaction scope. The stand-in runs in autocommit, so closing
 * it only ends the scope.
 */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
