package LanveZa;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SchemaUtils {
	/** Names of the user tables of the connected database. */
	public static String[] getTableNames(Connection connection) throws SQLException {
		List<String> names = new ArrayList<String>();
		ResultSet rs = connection.getMetaData().getTables(null, null, "%", new String[] { "TABLE" });
		try {
			while (rs.next())
				names.add(rs.getString("TABLE_NAME"));
		} finally {
			rs.close();
		}
		return names.toArray(new String[0]);
	}
}
