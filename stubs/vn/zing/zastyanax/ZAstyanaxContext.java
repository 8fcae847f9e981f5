// Stand-in for VNG's zastyanax library: calls the master host, or the slave when it fails.
package vn.zing.zastyanax;

import com.netflix.astyanax.connectionpool.ConnectionPoolConfiguration;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.exceptions.NoAvailableHostsException;
import com.netflix.astyanax.connectionpool.impl.OperationResultImpl;
import com.netflix.astyanax.retry.RetryPolicy;

import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.transport.TSocket;

/**
 * Each failover call opens a new socket to the master, then to the slave, using the
 * configuration's connect timeout, and repeats this while the duplicated retry policy allows;
 * nothing is pooled, and serviceName is ignored.
 */
public class ZAstyanaxContext {
    private TServiceClientFactory<? extends TServiceClient> factory;
    private ConnectionPoolConfiguration config;
    private Host[] hosts;
    private RetryPolicy retryPolicy;

    public ZAstyanaxContext(TServiceClientFactory<? extends TServiceClient> factory, ConnectionPoolConfiguration config,
            String serviceName, Host master, Host slave, RetryPolicy retryPolicy) {
        this.factory = factory;
        this.config = config;
        this.hosts = new Host[] { master, slave };
        this.retryPolicy = retryPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public ConnectionPool getConnectionPool() {
        return new ConnectionPool();
    }

    public class ConnectionPool {
        public <R> OperationResult<R> executeWithFailover(AbstractOperationImpl<R> op, RetryPolicy retry)
                throws ConnectionException {
            retry = retry.duplicate();
            retry.begin();
            while (retry.allowRetry()) {
                for (Host host : hosts) {
                    long start = System.currentTimeMillis();
                    try (TSocket socket = new TSocket(host.getHostName(), host.getPort(), config.getConnectTimeout())) {
                        socket.open();
                        R result = op.internalExecute(factory.getClient(new TBinaryProtocol(socket)));
                        return new OperationResultImpl<R>(host, result, System.currentTimeMillis() - start);
                    } catch (Exception e) {
                        retry.failure(e);
                    }
                }
            }
            throw new NoAvailableHostsException("No host answered");
        }
    }
}
