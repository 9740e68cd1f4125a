// Stand-in of the Cosmic host: kd.bos.servicehelper.user.UserService, only what the write-off module calls.
package kd.bos.servicehelper.user;

public class UserService {
}
