namespace java vng.captcha.thrift

struct resultToken {
    1: string token,
    2: string image
}

struct resultValidToken {
    1: bool valid
}

service CaptchaService {
    resultToken generateToken(),
    resultValidToken validateToken(1: string token, 2: string captcha)
}
