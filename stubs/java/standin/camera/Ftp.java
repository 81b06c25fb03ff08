package standin.camera;

import java.io.Closeable;
import java.util.Arrays;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Stand-in camera: its FTP server on 127.0.0.1:21, handed on to Apache FtpServer. One user, "FTPX" (any password: the
 * app's two code paths send different ones), whose root is the SD card: photos in {@code DCIMC}, and the app may upload
 * {@code vf_order.txt} into {@code DCIMA}. File times are the files' recording times.
 */
final class Ftp implements UserManager {
	private final BaseUser user = new BaseUser();

	private Ftp(StandInCamera cam) {
		user.setName("FTPX");
		user.setHomeDirectory(cam.sd.getAbsolutePath());
		user.setAuthorities(Arrays.asList(new WritePermission(), new ConcurrentLoginPermission(0, 0),
				new TransferRatePermission(0, 0)));
	}

	static Closeable start(StandInCamera cam) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new Ftp(cam));
		FtpServer server = factory.createServer();
		server.start();
		return server::stop;
	}

	@Override
	public User authenticate(Authentication auth) throws AuthenticationFailedException {
		if (auth instanceof UsernamePasswordAuthentication
				&& "FTPX".equals(((UsernamePasswordAuthentication) auth).getUsername())) {
			return user;
		}
		throw new AuthenticationFailedException("unknown user");
	}

	@Override
	public User getUserByName(String name) {
		return "FTPX".equals(name) ? user : null;
	}

	@Override
	public String[] getAllUserNames() {
		return new String[] {"FTPX"};
	}

	/**
	 * Does nothing here, so removing a user through the server has no effect and "FTPX" always
	 * stays; Apache's PropertiesUserManager removes the user from its store.
	 */
	@Override
	public void delete(String name) {
	}

	/**
	 * Does nothing here, so changes to the user are neither stored nor applied; Apache's
	 * PropertiesUserManager writes the user to its store.
	 */
	@Override
	public void save(User u) {
	}

	@Override
	public boolean doesExist(String name) {
		return "FTPX".equals(name);
	}

	@Override
	public String getAdminName() {
		return "admin";
	}

	/**
	 * Always false here, even for the "admin" name that getAdminName gives; Apache's
	 * AbstractUserManager answers true for its admin name.
	 */
	@Override
	public boolean isAdmin(String name) {
		return false;
	}
}
