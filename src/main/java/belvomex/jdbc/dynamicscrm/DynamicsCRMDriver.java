package belvomex.jdbc.dynamicscrm;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import LanveZa.ConnectionContext;
import LanveZa.DynamicsCRMConnection;
import LanveZa.ExpressionUtils;
import LanveZa.KeyChecker;
import LanveZa.LicenseManager;
import LanveZa.SchemaType2;
import LanveZa.StringUtil;
import LanveZa.StringUtils;

/** JDBC driver for URLs "jdbc:dynamicscrm:Name=Value;...": checks the licence, then opens the connection. */
public class DynamicsCRMDriver implements Driver, KeyChecker {
	public static final String URL_PREFIX = "jdbc:dynamicscrm:";

	static {
		try {
			DriverManager.registerDriver(new DynamicsCRMDriver());
		} catch (SQLException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, URL_PREFIX, 0, URL_PREFIX.length());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Hashtable<String, String> props = ExpressionUtils.parseSettings(url.substring(URL_PREFIX.length()));
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				props.put(key, info.getProperty(key));
			}
		}
		ConnectionContext ctx = null;
		try {
			ctx = new ConnectionContext(props.get("Location"), props.get("OAuthClientId"), props.get("OAuthClientSecret"));
			for (Map.Entry<String, String> e : props.entrySet()) {
				ctx.setProperty(e.getKey().replace(" ", ""), e.getValue());
			}
			if (StringUtils.isEmpty(ctx.getProperty("NormalizeQuery"))) {
				ctx.setProperty("NormalizeQuery", "true");
			}
			DoKeyCheck(ctx);
			ctx.open();
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		return new DynamicsCRMConnection(ctx);
	}

	public void DoKeyCheck(ConnectionContext ctx) throws Exception {
		LicenseManager.checkRuntimeKey(0, DynamicsCRMDriver.class, ctx.getProperty("RTK"), new int[1]);
		ctx.trialMode = LicenseManager.checkTrial(0);
	}

	/** The connection properties of sys_connection_props: description, accepted values, and the default or the value url and info set. */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		Hashtable<String, String> props = ExpressionUtils.parseSettings(acceptsURL(url) ? url.substring(URL_PREFIX.length()) : "");
		if (info != null) {
			for (String key : info.stringPropertyNames()) {
				props.put(key, info.getProperty(key));
			}
		}
		List<DriverPropertyInfo> result = new ArrayList<DriverPropertyInfo>();
		try {
			ResultSet rs = (ResultSet) new SchemaType2(null).execute(StringUtil.parse("SELECT * FROM sys_connection_props"), null);
			while (rs.next()) {
				DriverPropertyInfo p = new DriverPropertyInfo(rs.getString("NAME"), rs.getString("DEFAULT"));
				for (Map.Entry<String, String> e : props.entrySet()) {
					if (e.getKey().replace(" ", "").equalsIgnoreCase(p.name.replace(" ", ""))) {
						p.value = e.getValue();
					}
				}
				p.description = rs.getString("TABLE_CATALOG");
				p.choices = StringUtils.isEmpty(rs.getString("VALUES")) ? null : rs.getString("VALUES").split(",");
				result.add(p);
			}
		} catch (Exception e) {
			throw new SQLException(e.getMessage(), e);
		}
		return result.toArray(new DriverPropertyInfo[result.size()]);
	}

	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
