// Stand-in for the host platform (kd.bos): a transaction handle. The in-memory store has no
// transactions: a rollback is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
    }
}
