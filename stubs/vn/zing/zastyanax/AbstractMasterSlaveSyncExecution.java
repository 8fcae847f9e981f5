// Stand-in for VNG's zastyanax library: a sync call, its async form done at once.
package vn.zing.zastyanax;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;

public abstract class AbstractMasterSlaveSyncExecution<R> implements Execution<R> {
    @Override
    public ListenableFuture<OperationResult<R>> executeAsync() throws ConnectionException {
        return Futures.immediateFuture(execute());
    }
}
