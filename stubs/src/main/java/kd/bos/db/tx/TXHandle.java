// Stand-in for the host platform (kd.bos): a transaction handle. The in-memory store has no
// transactions: a rollback does nothing.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
