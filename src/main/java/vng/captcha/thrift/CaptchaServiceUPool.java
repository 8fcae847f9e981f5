/*
 * Gives callers a master/slave Thrift captcha service behind one shared client object per service
 * name, master host and slave host, kept in a static map. The constructor builds an astyanax pool
 * configuration, a retry policy and a client factory and hands them to a ZAstyanaxContext. Each
 * remote call wraps the Thrift method in an operation that the context's pool runs with failover
 * and retries. Any ConnectionException becomes a TApplicationException, so callers only deal with
 * TException.
 */
package vng.captcha.thrift;

import com.netflix.astyanax.Execution;
import com.netflix.astyanax.connectionpool.Host;
import com.netflix.astyanax.connectionpool.OperationResult;
import com.netflix.astyanax.connectionpool.exceptions.ConnectionException;
import com.netflix.astyanax.connectionpool.impl.ConnectionPoolConfigurationImpl;
import com.netflix.astyanax.retry.RetryNTimes;
import com.netflix.astyanax.retry.RetryPolicy;

import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;

import vn.zing.zastyanax.AbstractMasterSlaveSyncExecution;
import vn.zing.zastyanax.AbstractOperationImpl;
import vn.zing.zastyanax.ZAstyanaxContext;

public class CaptchaServiceUPool {
    public ZAstyanaxContext context;
    public static final int NUM_RETRIES = 2;
    /**
     * Holds pools keyed by mapCode; nothing here removes entries, so the same key keeps returning
     * the same pool.
     */
    private static Map<String, CaptchaServiceUPool> instances = new HashMap<String, CaptchaServiceUPool>();

    private static String mapCode(String serviceName, String master, String slave) {
        // The three strings are joined with no separator, e.g. ("cap", "m1", "s1") gives
        // "capm1s1".
        return serviceName + master + slave;
    }

    /**
     * Builds and stores a pool on the first request for a key, then returns the stored one, so
     * later calls with the same three strings share one context.
     */
    public static CaptchaServiceUPool getInstance(String serviceName, String master, String slave) {
        if (instances.get(mapCode(serviceName, master, slave)) == null) {
            instances.put(mapCode(serviceName, master, slave), new CaptchaServiceUPool(serviceName, master, slave));
        }
        return instances.get(mapCode(serviceName, master, slave));
    }

    public CaptchaServiceUPool() {

    }

    public CaptchaServiceUPool(String serviceName, String master, String slave) {
        // The pool is named after the service plus "Pool"; both failover count and retry policy
        // are bounded by NUM_RETRIES.
        ConnectionPoolConfigurationImpl config = new ConnectionPoolConfigurationImpl(serviceName + "Pool")
                .setMaxConns(100 /* max connections */)
                .setMaxConnsPerHost(100)
                .setInitConnsPerHost(1)
                .setConnectTimeout(1000)
                .setMaxFailoverCount(NUM_RETRIES);
        RetryPolicy retryPolicy = new RetryNTimes(NUM_RETRIES);
        CaptchaService.Client.Factory factory = new CaptchaService.Client.Factory();
        Host masterHost = new Host(master, 88888);
        Host slaveHost = new Host(slave, 88888);
        // Both hosts share one factory, config and retry policy; the call methods read pool and
        // policy back from this context.
        context = new ZAstyanaxContext(factory, config, serviceName, masterHost, slaveHost, retryPolicy);
    }

    public resultToken generateToken() throws TException {
        Execution<resultToken> ex = new AbstractMasterSlaveSyncExecution<resultToken>() {
            @Override
            public OperationResult<resultToken> execute() throws ConnectionException {
                // The pool hands over a TServiceClient, which is cast to CaptchaService.Iface to
                // reach the service method.
                return context.getConnectionPool().executeWithFailover(new AbstractOperationImpl() {
                    @Override
                    protected resultToken internalExecute(TServiceClient client) throws Exception {
                        return ((CaptchaService.Iface) client).generateToken();
                    }
                }, context.getRetryPolicy());
            }
        };
        try {
            return ex.execute().getResult();
        } catch (ConnectionException e) {
            // Only the message is kept; the original exception is not attached as a cause.
            throw new TApplicationException(e.getMessage());
        }
    }

    public resultValidToken validateToken(String token, String captcha) throws TException {
        Execution<resultValidToken> ex = new AbstractMasterSlaveSyncExecution<resultValidToken>() {
            @Override
            public OperationResult<resultValidToken> execute() throws ConnectionException {
                return context.getConnectionPool().executeWithFailover(new AbstractOperationImpl() {
                    @Override
                    protected resultValidToken internalExecute(TServiceClient client) throws Exception {
                        // token and captcha are captured by the anonymous class and passed through
                        // unchanged.
                        return ((CaptchaService.Iface) client).validateToken(token, captcha);
                    }
                }, context.getRetryPolicy());
            }
        };
        try {
            return ex.execute().getResult();
        } catch (ConnectionException e) {
            throw new TApplicationException(e.getMessage());
        }
    }

}
