/*
 * Bundles what is needed to open a database connection: the URL, credentials, role, process name,
 * client identity, certificate, PIN and lock settings. Every constructor ends in the
 * fifteen-argument one. It stores the user name through StringUtils.upcase and tries to derive the
 * client host and port from the URL. The seventeen-argument form then overwrites the host and port
 * with explicit values. The copy constructors and withRole build new instances, while the role and
 * the LDAP flag stay mutable. getUserManager turns the same URL and credentials into a Firebird
 * user manager.
 */
package ru.fenrebex.jdbc;

import java.sql.SQLException;

import org.firebirdsql.management.FBUserManager;
import org.firebirdsql.management.UserManager;

import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.CompareUtil;
import ru.fenrebex.utils.StringUtils;

final public class ConnectionProps {

	private final String jdbcUrl;
	private boolean mfAuth;
	private boolean plain;
	private boolean lockNoWait;
	private final String username;
	private final String password;
	private final String passwordEnc;
	private String role;
	private final String processName;
	private final String clientIP;
	/**
	 * Boxed, but every constructor assigns it from an int parameter, so it is never null;
	 * getLockTimeout and hashCode rely on that.
	 */
	private final Integer lockTimeout;
	private final String certificate;
	private String pinCode;
	private final String clientMAC;
	private final String clientDNS;
	/**
	 * Parsed from jdbcUrl by the main constructor unless the seventeen-argument constructor
	 * supplies them.
	 */
	private String clientHost = null;
	private Integer clientPort = null;
	/**
	 * Set by no constructor and used by neither equals nor hashCode, so every copy starts with
	 * false.
	 */
	private boolean isLdap = false;

	public ConnectionProps(String jdbcUrl, String username, String password, String clientIP,
						   String cert, int lockTimeout, String clientMAC, String clientDNS, String clientHost, Integer clientPort) {
		// Defaults: no encrypted password, no role, mfAuth false, plain true, process name
		// SYS_CORE, no PIN, lockNoWait false; the given host and port replace the parsed ones,
		// even when null.
		this(jdbcUrl, username, password, null, null, false, true, "SYS_CORE", clientIP, cert, null, lockTimeout, false, clientMAC, clientDNS, clientHost, clientPort);
	}

	public ConnectionProps(String jdbcUrl, String username, String password, String clientIP,
						   String cert, int lockTimeout, String clientMAC, String clientDNS) {
		// Same defaults as above, but the host and port come only from parsing the URL.
		this(jdbcUrl, username, password, null, null, false, true, "SYS_CORE", clientIP, cert, null, lockTimeout, false, clientMAC, clientDNS);
	}

	public ConnectionProps(String jdbcUrl, String username, String password, String role, boolean mfAuth, boolean plain,
			String processName, String clientIP, String certificate, String pin) {
		// Uses the factory's ISC_LOCK_TIMEOUT, no encrypted password, lockNoWait false and no
		// client MAC or DNS.
		this(jdbcUrl, username, password, null, role, mfAuth, plain, processName, clientIP, certificate, pin, JdbcConnectionFactory.ISC_LOCK_TIMEOUT, false, null, null);
	}
	
	public ConnectionProps(String jdbcUrl, String username, String password, String passwordEnc, String role,
			boolean mfAuth, boolean plain, String processName, String clientIP, String certificate, String pin,
			int lockTimeout, boolean lockNoWait, String clientMAC, String clientDNS) {

		this.jdbcUrl = jdbcUrl;
		this.username = StringUtils.upcase(username);
		this.passwordEnc = passwordEnc;
		this.processName = processName;
		this.password = password;
		this.role = role;
		this.clientIP = clientIP;
		this.lockTimeout = lockTimeout;
		this.certificate = certificate;
		this.pinCode = pin;
		this.mfAuth = mfAuth;
		this.plain = plain;
		this.lockNoWait = lockNoWait;
		this.clientMAC = clientMAC;
		this.clientDNS = clientDNS;
		// Any parse exception is swallowed: if host parsing throws, both stay null; if only port
		// parsing throws, the host is kept. 3050 is passed as the default port.
		try {
			this.clientHost = FbUtil.getHostFromURL(jdbcUrl);
			this.clientPort = FbUtil.getPortFromURL(jdbcUrl, 3050);
		} catch (Exception e) { }
	}

	public ConnectionProps(String jdbcUrl, String username, String password, String passwordEnc, String role,
						   boolean mfAuth, boolean plain, String processName, String clientIP, String certificate, String pin,
						   int lockTimeout, boolean lockNoWait, String clientMAC, String clientDNS, String clientHost, Integer clientPort) {
		this(jdbcUrl, username, password, passwordEnc, role, mfAuth, plain, processName, clientIP, certificate, pin, lockTimeout, lockNoWait, clientMAC, clientDNS);
		// The explicit values win over the parsed ones even when null.
		this.clientHost = clientHost;
		this.clientPort = clientPort;
	}
	
	public ConnectionProps(ConnectionProps props) {
		this(props, props.isMfAuth() );
	}
	
	/**
	 * Copies every constructor field but lets the caller choose mfAuth; the host and port are
	 * taken from the source rather than parsed again.
	 */
	public ConnectionProps(ConnectionProps props, boolean mfAuth) {
		this(props.getJdbcUrl(), props.getUsername(), props.getPassword(), props.getPasswordEnc(), props.getRole(), mfAuth, props.isPlain(), props.getProcessName(), 
				props.getClientIP(), props.getCertificate(), props.getPinCode(), props.getLockTimeout(), props.isLockNoWait(), props.getClientMAC(), props.getClientDNS(),
				props.getClientHost(), props.getClientPort());
	}

	/**
	 * Copy with a new password; the encrypted password is set to null rather than copied.
	 */
	public ConnectionProps(String pwd, ConnectionProps props) {
		this(props.getJdbcUrl(), props.getUsername(), pwd, null, props.getRole(), props.isMfAuth(), props.isPlain(), props.getProcessName(),
				props.getClientIP(), props.getCertificate(), props.getPinCode(), props.getLockTimeout(), props.isLockNoWait(), props.getClientMAC(), props.getClientDNS(),
				props.getClientHost(), props.getClientPort());
	}

	/**
	 * lockTimeout is unboxed into an int parameter, so it must not be null.
	 */
	public ConnectionProps(ConnectionProps props, String jdbcUrl, String processName, String role, Integer lockTimeout) {
		this(jdbcUrl, props.getUsername(), props.getPassword(), props.getPasswordEnc(), role,
				props.isMfAuth(), props.isPlain(), processName, props.getClientIP(), props.getCertificate(), props.getPinCode(), lockTimeout,
				props.isLockNoWait(), props.getClientMAC(), props.getClientDNS(), props.getClientHost(), props.getClientPort());
	}

	public ConnectionProps withRole(String roleName) {
		// Returns a new instance and leaves this one unchanged, unlike setRole.
		return new ConnectionProps(this, this.jdbcUrl, this.processName, roleName, this.lockTimeout);
	}

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public String getUsername() {
		return username;
	}

	public String getCertificate() {
		return certificate;
	}

	public String getPinCode() {
		return pinCode;
	}
	
	public String getPassword() {
		return password;
	}

	public String getPasswordEnc() {
		return passwordEnc;
	}

	public String getRole() {
		return role;
	}

	public String getProcessName() {
		return processName;
	}

	public int getLockTimeout() {
		return lockTimeout;
	}

	public String getClientMAC() {
		return clientMAC;
	}

	public String getClientDNS() {
		return clientDNS;
	}

	public String getClientHost() {
		return clientHost;
	}

	public Integer getClientPort() {
		return clientPort;
	}

	@Override
	public boolean equals(Object obj) {

		if (obj instanceof ConnectionProps) {

			ConnectionProps props = (ConnectionProps) obj;

			// Compares only the URL, user, password, role, process name, certificate, PIN and lock
			// timeout, so two props that differ only in flags, encrypted password or client
			// address data are equal.
			return CompareUtil.equals(jdbcUrl, props.jdbcUrl)
					&& CompareUtil.equals(username, props.username)
					&& CompareUtil.equals(password, props.password)
					&& CompareUtil.equals(role, props.role)
					&& CompareUtil.equals(processName, props.processName)
					&& CompareUtil.equals(certificate, props.certificate)
					&& CompareUtil.equals(pinCode, props.pinCode)
					&& CompareUtil.equals(lockTimeout, props.lockTimeout);
		}

		return false;
	}
	
	public String getClientIP() {
		return clientIP;
	}

	@Override
	public int hashCode() {

		// XOR of the same fields that equals uses, with 0 for null strings. Because the role is
		// included, calling setRole or clearRole on an instance already used as a hash key changes
		// its bucket.
		return hashCode(jdbcUrl) ^
			   hashCode(username) ^
			   hashCode(password) ^
			   hashCode(role) ^
			   hashCode(processName) ^
			   hashCode(certificate) ^
			   hashCode(pinCode) ^
			   lockTimeout.hashCode();
	}

	public void setRole(String role) {
		this.role = role;
	}

	public void clearRole() {
		role = null;
	}
	
	private int hashCode(String attr) {
		return attr == null ? 0 : attr.hashCode();
	}
	
	public boolean isMfAuth() {
		return mfAuth;
	}

	public boolean isPlain() {
		return plain;
	}
	
	public boolean isLockNoWait() {
		return lockNoWait;
	}

	@Override
	public String toString() {
		// The password, PIN, encrypted password and client MAC, DNS, host and port are left out of
		// this text.
		StringBuilder strb = new StringBuilder();
		strb.append("jdbc: ").append(jdbcUrl).append("\n");
		strb.append("username: ").append(username).append("\n");
		strb.append("role: ").append(role).append("\n");
		strb.append("clientIP: ").append(clientIP).append("\n");
		strb.append("lockTimeout: ").append(lockTimeout).append("\n");
		strb.append("mfAuth: ").append(mfAuth).append("\n");
		strb.append("plain: ").append(plain).append("\n");
		strb.append("processName: ").append(processName).append("\n");
		strb.append("certificate: ").append(certificate).append("\n");
		return strb.toString();
	}

	/**
	 * Builds a new FBUserManager on each call from the URL's host, database and port (3050 by
	 * default) plus this user name and password; an SQLException while parsing becomes a
	 * SystemException.
	 */
	public UserManager getUserManager() {
		UserManager userManager = new FBUserManager();
		String url = jdbcUrl;
		try {
			userManager.setHost(FbUtil.getHostFromURL(url));
			userManager.setDatabase(FbUtil.getDatabaseFromURL(url));
			userManager.setPort(FbUtil.getPortFromURL(url, 3050));
			userManager.setUser(username);
			userManager.setPassword(password);
			return userManager;
		} catch (SQLException e) {
			throw new SystemException(e, "Ошибка создания менеджера пользователей");
		}
	}

	public void setIsLdap(boolean isLdap) {
		this.isLdap = isLdap;
	}

	public boolean getIsLdap() {
		return this.isLdap;
	}
}
