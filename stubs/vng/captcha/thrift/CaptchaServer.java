// Stand-in for VNG's captcha service: codes kept in memory, no picture (the image is the code).
package vng.captcha.thrift;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TSimpleServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * Serves tokens on the port in args[0] from a background thread; each code validates only once,
 * because validation removes it.
 */
public class CaptchaServer implements CaptchaService.Iface {
    private Map<String, String> codes = new HashMap<String, String>();

    @Override
    public resultToken generateToken() {
        String token = UUID.randomUUID().toString();
        String code = String.valueOf(new Random().nextInt(1000000));
        codes.put(token, code);
        return new resultToken(token, code);
    }

    @Override
    public resultValidToken validateToken(String token, String captcha) {
        String code = codes.remove(token);
        return new resultValidToken(captcha.equals(code));
    }

    public static void main(String[] args) throws Exception {
        TServer server = new TSimpleServer(new TServer.Args(new TServerSocket(Integer.parseInt(args[0])))
                .processor(new CaptchaService.Processor<CaptchaServer>(new CaptchaServer())));
        new Thread(server::serve).start();
    }
}
