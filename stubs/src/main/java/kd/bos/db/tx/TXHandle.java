// Stand-in for the host platform (kd.bos): a transaction handle. The in-memory store has no
// transactions: a rollback is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
    }
}
