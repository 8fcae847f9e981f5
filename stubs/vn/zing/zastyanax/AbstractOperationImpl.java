// Stand-in for VNG's zastyanax library: one call made on a Thrift client of the pool.
package vn.zing.zastyanax;

import org.apache.thrift.TServiceClient;

public abstract class AbstractOperationImpl<R> {
    protected abstract R internalExecute(TServiceClient client) throws Exception;
}
