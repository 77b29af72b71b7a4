/*
 * Gives tests direct JDBC access to the mail tables through the same JNDI data source the code
 * under test uses. They can then set rows up, alter them and read them back. Each helper opens its
 * own connection and closes it in try-with-resources. This keeps the session count meaningful.
 */
package it.objectmethod.mail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Test access to the database that java:comp/env/jdbc/OMEmailDB names (in-memory H2 in tests).
 */
public class TestDatabase {

	/**
	 * Empties both tables. Tests call this first so counts and row order start from nothing.
	 */
	public static void clear() throws Exception {
		update("DELETE FROM om_mailtable");
		update("DELETE FROM om_mail_config");
	}

	/**
	 * Parameters are bound in order to the placeholders, starting at JDBC index 1.
	 */
	public static void update(String sql, Object... params) throws Exception {
		try (Connection con = connect(); PreparedStatement st = con.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setObject(i + 1, params[i]);
			}
			st.executeUpdate();
		}
	}

	/**
	 * Every row of om_mailtable in id order, columns by lower-case name.
	 */
	public static List<Map<String, Object>> mails() throws Exception {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection con = connect();
				ResultSet rs = con.createStatement().executeQuery("SELECT * FROM om_mailtable ORDER BY id")) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					// Lower-casing lets tests use names like "sent" whatever case the database
					// reports for column labels.
					row.put(meta.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Open sessions on the database, this query's own included.
	 */
	public static long sessions() throws Exception {
		// Used to check that DAO calls close their connections. Compare two readings, since each
		// includes its own.
		try (Connection con = connect();
				ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/**
	 * Looks up the data source afresh on every call, and each call returns a new connection.
	 */
	private static Connection connect() throws Exception {
		Context env = (Context) new InitialContext().lookup("java:comp/env");
		return ((DataSource) env.lookup("jdbc/OMEmailDB")).getConnection();
	}
}
