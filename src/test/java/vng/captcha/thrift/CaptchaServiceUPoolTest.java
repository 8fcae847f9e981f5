/*
 * Starts a captcha server on port 19090, then checks that the pool reaches it when the first
 * address has no server, and that generateToken throws TApplicationException when neither address
 * has one.
 */
package vng.captcha.thrift;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.thrift.TApplicationException;
import org.junit.Test;

public class CaptchaServiceUPoolTest {
    @Test
    public void slaveAnswers() throws Exception {
        CaptchaServer.main(new String[] { "19090" });
        CaptchaServiceUPool pool = CaptchaServiceUPool.getInstance("Captcha", "localhost:19091", "localhost:19090");
        assertSame(pool, CaptchaServiceUPool.getInstance("Captcha", "localhost:19091", "localhost:19090"));
        resultToken token = pool.generateToken();
        // The server sends the code itself as the image, so passing the image back as the answer
        // must validate.
        assertTrue(pool.validateToken(token.token, token.image).valid);
    }

    @Test(expected = TApplicationException.class)
    public void noHostAnswers() throws Exception {
        CaptchaServiceUPool.getInstance("Captcha", "localhost:19092", "localhost:19093").generateToken();
    }
}
