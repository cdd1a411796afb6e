/*
 * Collects static helpers around Firebird JDBC connections. They parse and rewrite connection
 * URLs, read and rewrite server config files, and check system tables before creating metadata
 * objects. Others query engine state through the connection handle or map SQL errors to the
 * program's exception types. No state is kept between calls: each method works only from its
 * arguments, the file system or the connection it receives. The config readers share one line
 * parser, so plain files, tagged blocks and /etc/services lines are all split the same way, and a
 * leading '#' marks a line to skip.
 */
package ru.fenrebex.jdbc;

import com.sun.jna.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.firebirdsql.gds.GDSException;
import org.firebirdsql.gds.ISCConstants;
import org.firebirdsql.gds.IscDbHandle;
import org.firebirdsql.gds.impl.GDSFactory;
import org.firebirdsql.gds.impl.GDSHelper;
import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.jca.FBManagedConnectionFactory;
import org.firebirdsql.jdbc.AbstractConnection;
import org.firebirdsql.jdbc.FBConnection;
import org.firebirdsql.jdbc.FBSQLException;
import org.firebirdsql.jdbc.FirebirdConnection;

import ru.fenrebex.exception.DbException;
import ru.fenrebex.exception.IncorrectVersionFormat;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.exception.UniqueKeyViolationException;
import ru.fenrebex.exception.UserException;
import ru.fenrebex.jdbc.statpool.SQLConnection;
import ru.fenrebex.jdbc.statpool.SQLConnectionBase;
import ru.fenrebex.utils.ApplicationConsts;
import ru.fenrebex.utils.CompareUtil;
import ru.fenrebex.utils.DateUtilities;
import ru.fenrebex.utils.FileUtils;
import ru.fenrebex.utils.Pair;
import ru.fenrebex.utils.ResourceKeeper;
import ru.fenrebex.utils.StringUtils;
import ru.fenrebex.utils.VersionUtils;

public class FbUtil{

  /**
   * Key looked up by getRdbHome, first in the passed config map and then in the process
   * environment.
   */
  public static final String CONFIG_FIREBIRD_HOME = "FIREBIRD_HOME";

  /**
   * Splits a config line at the first '=' and swallows whitespace on both sides; readPlainConfig
   * always uses it, and readConfigBlock uses it when no delimiter is passed.
   */
  public static final String DEFAULT_CONFIG_DELIMITER = "\\s*=\\s*";

  /**
   * Namespace names for rdbGetContext and rdbSetContext; those methods accept any namespace
   * string, and these are the ones offered as constants.
   */
  public static final String CTXNS_SYSTEM = "SYSTEM";
  public static final String CTXNS_AUTHDATA = "AUTHDATA";
  public static final String CTXNS_USER_TRANSACTION = "USER_TRANSACTION";
  public static final String CTXNS_USER_SESSION = "USER_SESSION";

  /**
   * One of the error codes that isAccessDenied treats as an access denial.
   */
  public static final int cc_diff_factor_logins = 335544886;

  /**
   * Prefixes the JDBC subprotocol and appends a fixed lc_ctype parameter, e.g. "srv/3050:db"
   * becomes "jdbc:firebirdsql:srv/3050:db?lc_ctype=WIN1251".
   */
  public static String getJdbcURL(String connectionString){
    return "jdbc:firebirdsql:" + connectionString + "?lc_ctype=WIN1251";
  }


  /**
   * Returns the database part of a JDBC URL for the given GDS type; GDSException is rewrapped as
   * SQLException so callers handle a single checked type.
   */
  public static String getDatabaseURL(String jdbcUrl, GDSType type) throws SQLException{
    // remove parameters from URL, if any.
    int qMarkIndex = jdbcUrl.indexOf('?');
    // Parameters are cut off first so that text such as lc_ctype never ends up inside the
    // extracted path.
    if( qMarkIndex != -1 )
      jdbcUrl = jdbcUrl.substring(0, qMarkIndex);

    try{
      // db path JCA-compliant filled,
      // extract url part
      return GDSFactory.getDatabasePath(type, jdbcUrl);
    }catch( GDSException e ){
      throw new SQLException(e);
    }
  }

  /**
   * Извлекает путь к фалу БД из URL
   * <br/>Returns source URL, if it isn't starts with "jdbc:" prefix.<br>
   *
   * @throws java.sql.SQLException
   * @param jdbcUrl строка соединения
   * @return путь к файлу БД
   */
  public static String getDatabaseURL(String jdbcUrl) throws SQLException{
    // A string without the "jdbc:" prefix is treated as already being a database path, so the URL
    // helpers below also accept bare "host/port:file" strings.
    if( !jdbcUrl.startsWith("jdbc:") )
      return jdbcUrl;

    // The GDS type is picked from the URL's protocol prefix and then drives the path extraction.
    GDSType type = GDSFactory.getTypeForProtocol(jdbcUrl);
    return getDatabaseURL(jdbcUrl, type);
  }

  /**
   * Extracts IP port from jdbc URL. Returns default port. if URL doesn't contains port number
   * @param jdbcUrl jdbc connection string
   * @param defaultPort port number that used be default
   * @return port number specified in URL or default value
   */
  public static int getPortFromURL(String jdbcUrl, int defaultPort) throws SQLException{
    // Works on the "host/port:file" form. Example: "srv/3051:C:/db/a.fdb" splits on ':' into
    // "srv/3051", "C", "/db/a.fdb"; the first piece splits on '/' into "srv" and "3051", giving
    // 3051. For "srv:/db/a.fdb" the first piece has no '/', so defaultPort is returned.
    jdbcUrl = getDatabaseURL(jdbcUrl);
    String[] strings = jdbcUrl.split(":");
    // Fewer than two pieces means there is no host separator at all, as with a plain local file
    // path.
    if( strings.length < 2 )
      throw new SystemException("Can't extract port from URL: %s", jdbcUrl);

    strings = strings[0].split("/");
    // A non-numeric port text makes Integer.valueOf throw NumberFormatException.
    return strings.length == 2 ? Integer.valueOf(strings[1]) : defaultPort;
  }

  /**
   * Reads firebird.conf from the given directory as a plain name=value file and returns the value
   * for paramName. The result is null when the name is null or the key is absent; a missing file
   * surfaces as FileNotFoundException from readPlainConfig.
   */
  public static String getConfigParam(String rdbPath, String paramName) throws IOException{
    if( paramName == null )
      return null;

    // Canonicalizing resolves relative segments of rdbPath before the file is opened.
    String configPath = new File(FileUtils.constructPath(rdbPath, "firebird.conf")).getCanonicalPath();
    Map<String, String> confParams = readPlainConfig(configPath);
    return confParams.get(paramName);
  }

  public static int getPortFromConfig(String rdbPath, int defaultPort) throws IOException{
    String remotePortStr = getConfigParam(rdbPath, "RemoteServicePort");
    // A commented-out line such as "#RemoteServicePort = 3051" is skipped by the parser, so the
    // default is returned in that case.
    return remotePortStr == null ? defaultPort : Integer.valueOf(remotePortStr);
  }

  // Ищет tcp-порт сервиса gds_db или rdb_db в /etc/services.
  // Возвращает null, если файла или такой записи нет.
  public static Integer getLinuxClassicServerPort() throws IOException {
    File servicesFile = new File("/etc/services");
    if(!servicesFile.exists())
      return null;

    // Each line is split on the first whitespace run; the rest of the line must start with digits
    // followed by "/tcp". Example: "gds_db   3050/tcp  # note" yields the pair ("gds_db",
    // "3050/tcp  # note") and the result 3050. The first matching line wins.
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(servicesFile)));
    try {
      String line;
      while((line = reader.readLine()) != null) {
        Pair<String, String> p = parseConfigLine(line, "\\s+");
        if (p != null
                && (p.getLeftValue().equals("gds_db") ||
                p.getLeftValue().equals("rdb_db"))
                && p.getRightValue() != null &&
                p.getRightValue().matches("\\d+/tcp.*")) {
          // The port is the digit run before the '/'.
          int idx = p.getRightValue().indexOf('/');
          return Integer.valueOf(p.getRightValue().substring(0, idx));
        }
      }
      return null;

    } finally {
      // The reader is closed whether a port was found, the file ended, or parsing threw.
      reader.close();
    }
  }

  /**
   * Extracts host name from jdbc URL.
   */
  public static String getHostFromURL(String jdbcUrl) throws SQLException{
    // Uses the same split as getPortFromURL and returns the text before the first '/' of the first
    // piece, so both "srv/3051:/db" and "srv:/db" give "srv".
    jdbcUrl = getDatabaseURL(jdbcUrl);
    String[] strings = jdbcUrl.split(":");
    if( strings.length < 2 )
      throw new SystemException("Can't extract host name from URL: %s", jdbcUrl);

    strings = strings[0].split("/");
    return strings[0];
  }
  /**
   * Returns everything after the first ':' of the database path, rejoined with ':' so that drive
   * letters survive. Example: "srv/3051:C:/db/a.fdb" gives "C:/db/a.fdb".
   */
  public static String getDatabaseFromURL(String jdbcUrl) throws SQLException{
    jdbcUrl = getDatabaseURL(jdbcUrl);
    String[] strings = jdbcUrl.split(":");
    if( strings.length < 2 )
      throw new SystemException("Can't extract database name from URL: %s", jdbcUrl);
    jdbcUrl = buildString(strings, 1, ':');
    // Any remaining '?' part is cut off and only the path before it is kept.
    strings = jdbcUrl.split("\\?");
    return strings[0];
  }

  /**
   * Joins strings[pos..] with the delimiter. pos equal to the array length gives "" through the
   * empty loop, and a larger pos returns "" before the loop.
   */
  private static String buildString(String[] strings, int pos, char delimiter){
    if( pos > strings.length )
      return "";
    StringBuilder buf = new StringBuilder();
    for( ; pos < strings.length; pos++ ){
      if( buf.length() > 0 )
        buf.append(delimiter);
      buf.append(strings[pos]);
    }
    return buf.toString();
  }

  /**
   * A value containing a path separator is canonicalized to an absolute path; a bare name, such as
   * an alias, is used as given.
   */
  public static String replaceDbPath(String jdbcUrl, String newDbPath){
    if( newDbPath.indexOf('\\') >= 0 || newDbPath.indexOf('/') >= 0 ){
      try{
        newDbPath = new File(newDbPath).getCanonicalPath();
      }catch( IOException e ){
        throw new SystemException(e, "Error defining database path: " + e.getMessage());
      }
    }
    String oldDbPath;
    try{
      oldDbPath = getDatabaseFromURL(jdbcUrl);
    }catch( SQLException e ){
      throw new SystemException(e, "Error defining jdbc url");
    }
    // String.replace changes every occurrence of the old path text in the whole URL, not only the
    // database part.
    return jdbcUrl.replace(oldDbPath, newDbPath);
  }

  /**
   * Same textual replacement as replaceDbPath, but the new value is never canonicalized, so
   * aliases and relative names stay as written.
   */
  public static String replaceDbAlias(String jdbcUrl, String newDbAlias){
    String oldDbPath;
    try{
      oldDbPath = getDatabaseFromURL(jdbcUrl);
    }catch( SQLException e ){
      throw new SystemException(e, "Error defining jdbc url");
    }
    return jdbcUrl.replace(oldDbPath, newDbAlias);
  }


  /**
   * Reads sysdba password (ISC_PASSWD) from "SYSDBA.password" file
   * in rdb home directory.
   *
   * @param rdbHome rdb home directory
   * @return sysdba password, or null if the file doesn't exist
   * @throws IOException if password file exists but can't be read
   */
  public static String readSysdbaPassword(String rdbHome) throws IOException{
    // The file is resolved against rdbHome and read as Java properties; null is returned when the
    // file is missing and also when it has no ISC_PASSWD key.
    File f = new File(rdbHome, "SYSDBA.password");
    if( f.exists() && f.isFile() ){
      Properties p = new Properties();
      InputStream is = new FileInputStream(f);
      try{
        p.load(is);
        return p.getProperty("ISC_PASSWD");
      }finally{
        is.close();
      }
    }else{
      return null;
    }
  }

  /**
   * The quick check needs at least four ':'-separated pieces, e.g. "jdbc:firebirdsql:srv:/db" has
   * four. The three extractors are then run only to see whether any throws. Every exception,
   * NumberFormatException from the port included, yields false. The port value itself is
   * discarded.
   */
  public static boolean isValidURL(String url){
    if( StringUtils.isEmpty(url) || url.split(":").length < 4 )
      return false;
    try{
      getDatabaseFromURL(url);
      getHostFromURL(url);
      getPortFromURL(url, 3050);
      return true;
    }catch( Exception e ){
      return false;
    }
  }

  /**
   * Извлекает путь к папке БД
   *
   * @return путь к папке, в которой лежит файл БД
   */
  public static String getDBFilePath(Connection conn) throws SQLException{

    // Asks the server for its DB_NAME context value and returns the absolute parent directory of
    // that name as resolved by java.io.File; no row gives null.
    return new JdbcQuery<String>(conn, "select rdb$get_context('SYSTEM','DB_NAME') from rdb$database"){
      @Override
      protected String processResult(ResultSet rs) throws SQLException{
        if( !rs.next() )
          return null;
        String filePath = rs.getString(1);
        return new File(filePath).getParentFile().getAbsolutePath();
      }
    }.execute();

  }

  /**
   * Извлекает имя файла БД
   *
   * @param cs Источник соединеий с БД
   * @return имя БД
   */
  public static String getDBFileName(DbConnectionSource cs) throws SQLException{
    // Borrows a read-only connection from the source for one query; try-with-resources closes it
    // even when the query fails.
    try ( SQLConnection conn = cs.getReadOnlySQLConnection() ) {
      return getDBFileName(conn);
    }
  }


  /**
   * Извлекает имя БД
   *
   * @param conn соединение с БД
   * @return имя БД
   */
  public static String getDBFileName(Connection conn) throws SQLException{
    // Returns the DB_NAME context value as the server reports it, or null when the query returns
    // no row.
    return new JdbcQuery<String>(conn, "select rdb$get_context('SYSTEM','DB_NAME') from rdb$database"){
      @Override
      protected String processResult(ResultSet rs) throws SQLException{
        if( !rs.next() )
          return null;
        return rs.getString(1);
      }
    }.execute();
  }

  /**
   * Replaces alias in firebird aliases file.<br>
   * Повторные определения того же алиаса удаляются.
   *
   * @param aliasStream  input stream with aliases file content
   * @param resStream    output stream
   * @param alias        alias to register
   * @param dbPath       full database path
   * @return replaced dbPath, or null if not replaced
   * @throws IOException on i/o error
   */
  public static String setAlias(InputStream aliasStream, OutputStream resStream, String alias, String dbPath) throws IOException{
    // Arguments are all checked before any input is read or output written.
    if( aliasStream == null )
      throw new IllegalAccessError("Alias file not specified");

    if( alias == null )
      throw new IllegalAccessError("Alias name not specified");

    if( dbPath == null )
      throw new IllegalAccessError("Path to database for alias " + alias + " not specified");

    // Both streams use the platform default charset; the caller owns them, and this method flushes
    // but never closes them.
    BufferedReader is = new BufferedReader(new InputStreamReader(aliasStream));
    BufferedWriter os = new BufferedWriter(new OutputStreamWriter(resStream));
    String oldDbPath = null;
    String line;
    boolean success = false;

    while( (line = is.readLine()) != null ){
      // Only lines that split into exactly two parts count as alias definitions; blanks, comments
      // and lines with extra '=' signs are copied as they are. split also drops trailing empty
      // parts, so "a=" has one part and is copied unchanged.
      final String[] aliasValue = line.split("=");
      if( aliasValue.length == 2 ){
        String aliasName = aliasValue[0];
        // Names match trimmed and case-insensitively. The first match is rewritten and its old
        // value kept; later matches are dropped. Example: lines "DB = c:/a.fdb" and "db=c:/b.fdb"
        // with alias "DB" and path "d:/n.fdb" produce the single line "DB=d:/n.fdb" and return
        // "c:/a.fdb".
        if( alias.equalsIgnoreCase(aliasName.trim()) )
          if( success )
            continue;
          else{
            oldDbPath = aliasValue[1].trim();
            line = alias + "=" + dbPath;
            success = true;
          }
      }
      os.write(line);
      os.write("\n");
    }
    // No existing definition means the alias is appended and the method returns null.
    if( !success ){ // process adding
      os.write(alias + "=" + dbPath); // new alias floats at the end
      os.write("\n");
    }

    // The flush is required because the BufferedWriter is never closed here, so buffered text
    // would otherwise stay unwritten.
    os.flush();
    return oldDbPath;
  }


  /**
   * Opens the file in "rwd" mode, so content writes are synced to the device. It reads the byte at
   * offset 43, clears only the bit with value 4, and writes the byte back in place. Example: 0x0E
   * becomes 0x0A; a byte with that bit already clear is written unchanged.
   */
  public static void fixupDatabase(String dbFile) throws IOException{

    final RandomAccessFile os = new RandomAccessFile(dbFile, "rwd");
    try{

      final long offset = 43L;
      os.seek(offset);
      byte b = os.readByte();
      int mask = 4;
      byte newValue = (byte) (b & ~mask);
      // The second seek is needed because readByte advanced the file pointer by one.
      os.seek(offset);
      os.write(newValue);
    }finally{
      os.close();
    }
  }

  /**
   * Unwraps a pooled SQLConnection and requires a Jaybird FBConnection underneath. It then sends a
   * one-item database info request through the internal API, with a 1024-byte reply buffer, and
   * parses the reply clusters.
   */
  public static boolean isForcedWritesOn(Connection conn){
    try{
      if( conn instanceof SQLConnection )
        conn = ((SQLConnection) conn).getJDBC();

      if( !(conn instanceof FBConnection) )
        throw new SystemException("Not a Red Database connection: %s", conn.getClass().getName());

      final FBConnection fbConn = (FBConnection) conn;
      IscDbHandle iscDbHandle = fbConn.getIscDBHandle();

      byte[] database_info_block = new byte[1];
      // The request carries just one info item code, so a reply should hold only that item's
      // cluster.
      database_info_block[0] = ISCConstants.isc_info_forced_writes;

      final GDSHelper helper = fbConn.getGDSHelper();
      byte[] info = helper.getInternalAPIHandler().iscDatabaseInfo(iscDbHandle, database_info_block, 1024);
      // Starts at 1, so the method returns true when the reply contains no forced-writes cluster
      // at all.
      int forced_writes = 1;

      int i = 0;
      // Walks the reply until a byte of value 1. Each cluster is a tag byte, a 2-byte VAX-order
      // length and a value of that length. Example: tag, 4, 0, 1, 0, 0, 0, 1 gives length 4 and
      // value 1, so the result is true.
      while( info[i] != 1 ){
        switch( info[i++] ){

          case ISCConstants.isc_info_forced_writes:
            // get the first length
            int len = helper.iscVaxInteger(info, i, 2);
            i += 2;
            forced_writes = helper.iscVaxInteger(info, i, len);
            i += len;
            break;

          default:
            // Any other tag stops parsing with a GDSException, which the catch below rewraps as
            // SystemException.
            throw new GDSException(ISCConstants.isc_dsql_sqlda_err);
        }
      }
      return forced_writes == 1;
    }catch( GDSException e ){
      throw new SystemException(e, "FbUtil::isForcedWritesOn--> " + e.getMessage());
    }
  }

  /**
   * ExtractS message from exception.<br>
   * Returns full message if parse failed
   */
  public static String getExceptionMessage(final String message, String exceptionName){
    // Returns the line that follows exceptionName. Example: message "...SEC_ACCESS_DENIED\nNo
    // rights\n..." gives "No rights". The skip assumes exactly one newline character follows the
    // name. The whole message is returned when either the name or a closing newline is missing.
    int beginIndex = message.indexOf(exceptionName);
    if( beginIndex < 0 )
      return message;
    beginIndex += exceptionName.length() + "\n".length();
    int endIndex = message.indexOf("\n", beginIndex);
    if( endIndex < 0 )
      return message;
    return message.substring(beginIndex, endIndex);
  }


  public static <T extends Comparable<T>> int compareValues(T v1, T v2, String charset){
    // Uses nullsFirst = true.
    return compareValues(v1, v2, charset, true);
  }

  /**
   * Strings are compared by StringUtils with the given charset name; everything else goes to
   * CompareUtil. Both branches get the same nullsFirst flag. A null paired with a String fails the
   * double instanceof test and therefore takes the CompareUtil branch.
   */
  public static <T extends Comparable<T>> int compareValues(T v1, T v2, String charset, boolean nullsFirst){
    if( v1 instanceof String && v2 instanceof String )
      try{
        return StringUtils.compare((String) v1, (String) v2, charset, nullsFirst);
      }catch( UnsupportedEncodingException e ){
        throw new SystemException(e);
      }
    else
      return CompareUtil.compare(v1, v2, nullsFirst);
  }

  /**
   * Runs createSql only when no user domain of that name exists, and returns whether it ran. The
   * lookup upper-cases the name; the check and the DDL run as two separate statements.
   */
  public static boolean createDomain(Connection conn, String domain, String createSql){
    if( domainExists(conn, domain) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }

  /**
   * rdb$system_flag = 0 limits the match to user-defined domains.
   */
  public static boolean domainExists(Connection conn, String domain){
    return JdbcQuery.exists(conn,
            "select null from rdb$fields " +
                    "where rdb$system_flag=0 and rdb$field_name=?",
            domain.toUpperCase());
  }

  /**
   * Runs the DDL only when tableExists finds no table of that name; views do not count.
   */
  public static boolean createTable(Connection conn, String tableName, String createSql) throws SQLException{
    if( tableExists(conn, tableName) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }


  /**
   * Same check-then-create pattern, using triggerExists.
   */
  public static boolean createTrigger(Connection conn, String triggerName, String createSql) throws SQLException{
    if( triggerExists(conn, triggerName) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }

  /**
   * Same check-then-create pattern, using generatorExists.
   */
  public static boolean createGenerator(Connection conn, String generatorName, String createSql) throws SQLException{
    if( generatorExists(conn, generatorName) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }

  /**
   * Unlike the other lookups, this one has no system-flag filter, so system triggers also count as
   * existing.
   */
  private static boolean triggerExists(Connection conn, String triggerName){
    return JdbcQuery.exists(conn,
            "select 1 from rdb$triggers where rdb$trigger_name=?",
            triggerName.toUpperCase());
  }

  /**
   * Same check-then-create pattern, using externalFunctionExists.
   */
  public static boolean declareExternalFunction(Connection conn, String functionName, String createSql) throws SQLException{
    if( externalFunctionExists(conn, functionName) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }

  /**
   * Same check-then-create pattern, using procedureExists.
   */
  public static boolean createProcedure(Connection conn, String procedureName, String createSql) throws SQLException{
    if( procedureExists(conn, procedureName) )
      return false;
    JdbcUpdate.update(conn, createSql);
    return true;
  }

  public static boolean procedureExists(Connection conn, String procedureName) throws SQLException{
    // rdb$package_name is null excludes procedures that live inside packages.
    String sql = "select null from rdb$procedures " +
            "where rdb$system_flag=0 and rdb$procedure_name=? and rdb$package_name is null";
    return JdbcQuery.exists(conn, sql, procedureName.toUpperCase());
  }

  /**
   * Both names are upper-cased; any index counts, system or user, as long as it belongs to that
   * table.
   */
  public static boolean indexExists(Connection conn, String tableName, String indexName) throws SQLException{
    return JdbcQuery.exists(conn,
            "select 1 from rdb$indices i " +
                    "where i.rdb$relation_name=? and i.rdb$index_name=?",
            tableName.toUpperCase(), indexName.toUpperCase());
  }

  private static boolean externalFunctionExists(Connection conn, String functionName) throws SQLException{
    return JdbcQuery.exists(conn,
            "select null from rdb$functions " +
                    "where rdb$system_flag=0 and rdb$function_name=?",
            functionName.toUpperCase());
  }

  private static boolean generatorExists(Connection conn, String generatorName) throws SQLException{
    return JdbcQuery.exists(conn,
            "select null from rdb$generators " +
                    "where rdb$system_flag=0 and rdb$generator_name=?",
            generatorName.toUpperCase());
  }


  /**
   * rdb$view_blr is null excludes views, so a view with this name gives false.
   */
  public static boolean tableExists(Connection conn, String tableName) throws SQLException{
    return JdbcQuery.exists(conn,
            "select null from rdb$relations where " +
                    "rdb$system_flag=0 and rdb$view_blr is null " +
                    "and rdb$relation_name=?", tableName.toUpperCase());
  }

  /**
   * @param configPath имя файла
   * @param blockName  имя блока
   * @return карта: имя свойства -> его значение
   */
  public static Map<String, String> readConfigBlock(
          String configPath, String blockName, String blockAttribute, String delimiterRegexp) throws IOException{

    // A null block name reads the whole file as a plain name=value file.
    if( blockName == null )
      return readPlainConfig(configPath);

    InputStream is = new FileInputStream(configPath);
    final Map<String, String> map = new LinkedHashMap<>();
    try{
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));

      // The opening tag includes the attribute while the closing tag uses only the name. Example:
      // blockName "database" and attribute "main" look for a line starting "<database main>" and
      // stop at "</database>".
      String blockStart = blockName;
      if( !StringUtils.isEmpty(blockAttribute) )
        blockStart += ' ' + blockAttribute;

      try{

        String line;
        boolean isBlockStart = false;
        while( ((line = reader.readLine()) != null) ){
          // A closing tag only ends reading once the wanted block has started, so closing tags of
          // earlier blocks are ignored. Only the first matching block is read.
          if( line.startsWith("</" + blockName + '>') && isBlockStart )
            break;
          // Tags are matched with startsWith on the untrimmed line, so an indented tag is not
          // recognized.
          if( line.startsWith('<' + blockStart + '>') ){
            isBlockStart = true;
            continue;
          }
          // Later duplicate keys overwrite earlier values, while the LinkedHashMap keeps the key's
          // first position.
          if( isBlockStart )
            parseConfigLine(map, line, delimiterRegexp == null ? DEFAULT_CONFIG_DELIMITER : delimiterRegexp);
        }
      }finally{
        reader.close();
      }
    }finally{
      is.close();
    }
    return map;
  }

  public static Map<String, String> readPlainConfig(String configPath) throws IOException{
    // Opens the file and closes it after parsing, even when parsing fails.
    InputStream is = new FileInputStream(configPath);
    try{
      return readPlainConfig(is);
    }finally{
      is.close();
    }
  }

  /**
   * Reads every line with the default delimiter; the stream stays open for the caller, and for
   * repeated keys the last value wins.
   */
  public static Map<String, String> readPlainConfig(InputStream is) throws IOException{
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    final Map<String, String> map = new LinkedHashMap<>();
    String line;
    while((line = reader.readLine()) != null){
      parseConfigLine(map, line, DEFAULT_CONFIG_DELIMITER);
    }
    return map;
  }

  private static void parseConfigLine(Map<String, String> paramsMap, String line, String delimiterRegexp){
    // Lines the parser rejects (no delimiter, commented out) are simply not added.
    final Pair<String, String> p = parseConfigLine(line, delimiterRegexp);
    if( p != null )
      paramsMap.put(p.getLeftValue(), p.getRightValue());
  }

  /**
   * Splits the trimmed line at the first delimiter match only, so the value may contain the
   * delimiter: "a = b = c" gives ("a", "b = c"). A line with no delimiter, or whose name starts
   * with '#', gives null.
   */
  private static Pair<String, String> parseConfigLine(String line, String delimiterRegexp){
          line = line.trim();
          final String[] pair = line.split(delimiterRegexp, 2);
          if( pair.length != 2 )
            return null;
          final String propName = pair[0].trim();
          // строка не закомментирована
          if( propName.charAt(0) != '#' ){
            String propValue = pair[1];
            return Pair.pair(propName, propValue.trim());
          }
    return null;
  }

  /**
   * Сохраняет конфигурацию в файл fileName в виде строк имя=значение
   *
   * @param config   карта - параметры конфигурации
   * @param fileName имя файла
   * @throws IOException ошибки ввода-вывода
   */
  public static void writeConfig(Map<String, String> config, String fileName) throws IOException{
    // The target file is overwritten; the stream is closed even when writing fails.
    final FileOutputStream os = new FileOutputStream(fileName);
    try{
      writeConfig(config, os);
    }finally{
      os.close();
    }
  }

  /**
   * Entries are written in map iteration order, and a null value is written as "key="; the writer
   * is flushed, but the stream stays open.
   */
  public static void writeConfig(Map<String, String> config, OutputStream os) throws IOException{
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
    for( Map.Entry<String, String> entry : config.entrySet() ){
      writer.write(entry.getKey() + '=' + StringUtils.nvl(entry.getValue(), ""));
      writer.newLine();
    }
    writer.flush();
  }

  /**
   * Сохраняет конфигурационный файл fileName в виде блока blockName
   *
   * @param config         карта - содержимое блока
   * @param fileName       имя файла
   * @param blockName      имя ноды блока
   * @param paramsDelimiter разделитель для свойств в строках
   * @throws IOException ошибки ввода-вывода
   */
  public static void writeConfigBlock(Map<String, String> config, String fileName,
                                      String blockName, String paramsDelimiter) throws IOException{

    // Overwrites the file with only this block. Values go through string concatenation, so a null
    // value appears as the text "null", and no newline follows the closing tag.
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
    try{
      writer.write("<" + blockName + ">");
      writer.newLine();
      for( Map.Entry<String, String> e : config.entrySet() ){
        String line = e.getKey() + paramsDelimiter + e.getValue();
        writer.write(line);
        writer.newLine();
      }
      writer.write("</" + blockName + '>');
    }finally{
      writer.close();
    }
  }

  /**
   * Reads the whole file, renames it to a backup name from FileUtils, and rewrites the original
   * path. Inside the first matching block, known keys get new values and unknown ones are
   * commented out. Keys the block lacks are written just before its closing tag. With no such
   * block, a new block is appended.
   */
  public static void updateConfigBlock(
          Map<String, String> config, String fileName,
          String blockName, String blockAttribute, String paramsDelimiter) throws IOException{

    final File file = new File(fileName);
    // The content is read into memory before the rename so it is still available after the file
    // has been moved.
    final InputStream is = new ByteArrayInputStream(FileUtils.getBytesFromFile(file));
    final File bakFile = FileUtils.generateNewFileName(new File(fileName + ".bak"), 0);
    // A failed rename aborts before anything is written, leaving the original file as it was.
    if( !file.renameTo(bakFile) )
      throw new IOException("Can't rename " + file.getCanonicalPath() + " to " + bakFile.getCanonicalPath() + ".bak");

    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    try{

      // The copy tracks keys not yet written; each key is removed once its line is found, and
      // whatever is left is written later.
      Map<String, String> newConfig = new LinkedHashMap<>(config);

      boolean isBlockPart = false;
      boolean isBlockFound = false;
      String line;

      String blockStart = blockName;
      if( !StringUtils.isEmpty(blockAttribute) )
        blockStart += ' ' + blockAttribute;

      while((line = reader.readLine()) != null){
        if( line.startsWith('<' + blockStart + '>') ){
          isBlockPart = true;
          isBlockFound = true;
        }
        // Leftover entries are written before the closing tag line itself is written further down.
        if( isBlockPart && line.startsWith("</" + blockName + '>') ){
          isBlockPart = false;
          // сохраняем содержимое нового блока
          for( Map.Entry<String, String> e : newConfig.entrySet() ){
            String paramLine = e.getKey() + paramsDelimiter + e.getValue();
            writer.write(paramLine);
            writer.newLine();
          }
        }
        if( isBlockPart && !line.startsWith('<' + blockStart + '>') ){
          // Here the delimiter is found by plain indexOf, not as a regex as in the readers; i > 0
          // also skips lines that start with it.
          int i = line.indexOf(paramsDelimiter);
          if( i > 0 ){
            final String propName = line.substring(0, i).trim();
            // строка не закомментирована
            if( propName.charAt(0) != '#' ){
              String propValue = config.get(propName);
              newConfig.remove(propName);
              // Example: delimiter "=", config {a=1, c=3}, block lines "a=0" and "b=5" become
              // "a=1" and "#b=5", then "c=3" is added before the closing tag.
              line = propValue == null ? '#' + line : propName + paramsDelimiter + propValue;
            }
          }
        }
        writer.write(line);
        writer.newLine();
      }

      // The new block gets the attribute in its opening tag and is appended after the last copied
      // line.
      if( !isBlockFound ){
        writer.write("<" + blockStart + '>');
        writer.newLine();
        for( Map.Entry<String, String> e : newConfig.entrySet() ){
          line = e.getKey() + paramsDelimiter + e.getValue();
          writer.write(line);
          writer.newLine();
        }
        writer.write("</" + blockName + '>');
      }

    }finally{
      writer.close();
    }
  }

  /**
   * Same backup-and-rewrite approach as updateConfigBlock, but over the whole file with '=' as the
   * only delimiter. Unknown keys are commented out and missing keys are appended at the end.
   */
  public static void updateConfig(Map<String, String> config, String fileName) throws IOException{

    final File file = new File(fileName);
    final InputStream is = new ByteArrayInputStream(FileUtils.getBytesFromFile(file));
    final File bakFile = FileUtils.generateNewFileName(new File(fileName + ".bak"), 0);
    if( !file.renameTo(bakFile) )
      throw new IOException("Can't rename " + file.getCanonicalPath() + " to " + bakFile.getCanonicalPath() + ".bak");

    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fileName)));
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    try{

      Map<String, String> newConfig = new LinkedHashMap<>(config);

      String line;
      while((line = reader.readLine()) != null){
        int i = line.indexOf('=');
        if( i > 0 ){
          final String propName = line.substring(0, i).trim();
          // строка не закомментирована
          if( propName.charAt(0) != '#' ){
            // The trimmed name is looked up exactly, so case must match the config map.
            String propValue = config.get(propName);
            newConfig.remove(propName);
            line = propValue == null ? '#' + line : propName + '=' + propValue;
          }
        }
        writer.write(line);
        writer.newLine();
      }
      for( Map.Entry<String, String> e : newConfig.entrySet() ){
        line = e.getKey() + '=' + e.getValue();
        writer.write(line);
        writer.newLine();
      }

    }finally{
      writer.close();
    }
  }

  /**
   * Пытается найти параметр paramName или любой параметр из синонимов syn
   * и, если редактируемый блок не содержит таких параметров, добавляет
   * параметр paramName с переданным значением value.
   *
   * @param config    карта - содержимое блока
   * @param paramName имя параметра конфигурации БД
   * @param value     значение параметра конфигурации БД
   * @param syn       имена параметров конфигурации БД
   */
  public static void addConfigParam(Map<String, String> config, String paramName, String value, String... syn){
    // удаляем синонимы, но значение берем, если тот не пуст
    for( String s : syn ){
      // Example: config {old=x, name=""}, paramName "name", value "d", syn "old" gives name=x. The
      // synonym's non-empty value replaces "d", and the empty "name" value is ignored. A non-empty
      // paramName value would have won because it is checked last.
      final String v = config.remove(s);
      if( !StringUtils.isEmpty(v) )
        value = v;
    }
    // не забудем paramName,
    // при необходимости так же возьмем из него значение
    final String v = config.remove(paramName);
    if( !StringUtils.isEmpty(v) )
      value = v;
    // все у нас есть
    if( value != null )
      config.put(paramName, value);
  }

  /**
   * Starts RDB backup mode
   *
   * @param conn database connection
   * @throws java.sql.SQLException on jdbc error
   */
  public static void beginBackup(SQLConnection conn) throws SQLException{
    try{
      // Each DDL is committed at once so it takes effect before the next statement.
      JdbcUpdate.update(conn, "alter database begin backup");
      conn.commit();
    }catch( DbException e ){
      // Both the error code and the message text must match; any other DbException is rethrown
      // unchanged.
      if( e.getErrorCode() == ISCConstants.isc_no_meta_update && e.getMessage().contains("Database is already in the physical backup mode") ){
        // Ends the backup mode already in force and commits, then starts it again so the caller
        // gets a fresh begin.
        endBackup(conn);
        conn.commit();
        JdbcUpdate.update(conn, "alter database begin backup");
        conn.commit();
      }else
        throw e;
    }

  }

  /**
   * Finishes RDB backup mode.
   *
   * @param conn database connection
   * @throws java.sql.SQLException on jdbc error
   */
  public static void endBackup(SQLConnection conn) throws SQLException{
    // Runs the end-backup DDL and commits so it takes effect at once.
    JdbcUpdate.update(conn, "alter database end backup");
    conn.commit();
  }

  /**
   * Parses RDB server product version.<br>To parse string like this: <code>
   * s = Firebird 2.1.3.18185 Firebird 2.1/tcp (...)
   * </code>
   * </p>Returns object {@code Version} containing this information.</p>
   *
   * @param conn database connection
   * @return object {@code Version}, parsed from this string.
   */
  public static VersionUtils.Version getRdbVersion(Connection conn) throws GDSException{
    // Takes the first four-part dotted number from the product version string. Example: "Firebird
    // 2.1.3.18185 Firebird 2.1/tcp" gives "2.1.3.18185". No match gives "".
    final AbstractConnection c = (AbstractConnection) getFirebirdConnection(conn);

    final String productVersion = c.getGDSHelper().getDatabaseProductVersion();
    final Pattern p = Pattern.compile("([1-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
    final Matcher m = p.matcher(productVersion);
    final String versionString = m.find() ? m.group(1) : "";

    VersionUtils.Version v;
    try{
      v = new VersionUtils.Version(versionString);
    }catch( IncorrectVersionFormat ignored ){
      // An unparseable string, the empty one included, gives an all-zero version instead of an
      // exception.
      v = new VersionUtils.Version(0, 0, 0, 0, null);
    }
    return v;
  }

  /**
   * Drops RDB database
   *
   * @param conn database connection
   */
  public static void dropDatabase(SQLConnection conn) throws SQLException{
    // The cast needs a Jaybird FBConnection under the wrapper; the drop goes through the GDS of
    // its managed connection factory, and a GDSException is rewrapped as FBSQLException.
    final FBConnection fbConn = (FBConnection) conn.getJDBC();
    try{
      IscDbHandle handle = fbConn.getIscDBHandle();
      ((FBManagedConnectionFactory) fbConn.getManagedConnection().getManagedConnectionFactory()).getGDS().iscDropDatabase(handle);
    }catch( GDSException e ){
      throw new FBSQLException(e);
    }
    fbConn.commit();
  }

  /**
   * Retrieves jaybird SQL connection
   *
   * @param con connection
   * @return jaybird connection
   */
  public static FirebirdConnection getFirebirdConnection(Connection con){
    // A Jaybird connection is returned as is, and pool wrappers are unwrapped through getJDBC; any
    // other type fails the final cast with ClassCastException.
    if( con instanceof FirebirdConnection )
      return (FirebirdConnection) con;

    if( con instanceof SQLConnectionBase ) // TODO Зачем это здесь?
      return (FirebirdConnection) ((SQLConnectionBase) con).getJDBC();

    return (FirebirdConnection) ((SQLConnection) con).getJDBC();
  }

  private static boolean isPlainConfig(String configPath) throws IOException {
    // A file counts as plain when no line holds a tag-like "<letters" followed by whitespace or
    // '>'. It is read as Cp1251 on Windows and UTF-8 elsewhere.
    final Pattern p = Pattern.compile("<[A-Za-z]+(\\s|>)");
    try (final Stream<String> stream = Files.lines(Paths.get(configPath), Platform.isWindows() ? Charset.forName("Cp1251") :  Charset.forName("UTF-8"))) {
      return stream.noneMatch(s -> p.matcher(s).find());
    }
  }

  /**
   * The config map wins over the environment variable; with neither set, a SystemException is
   * thrown. Any object found is turned into a string with toString.
   */
  public static String getRdbHome(Map<Object, Object> config){
    Object dir = config == null ? null : config.get(CONFIG_FIREBIRD_HOME);
    if( dir == null )
      dir = System.getenv(CONFIG_FIREBIRD_HOME);
    if( dir == null )
      throw new SystemException("Red Database home dir does not specified. Please, specify %s.", CONFIG_FIREBIRD_HOME);

    return dir.toString();
  }


  /**
   * Formats an object as a date or datetime string.
   *
   * @param v object to format
   * @return formatted date, the string itself, or null for null
   */
  public static String formatValue(Object v){
    if( v == null || v instanceof String )
      return (String) v;
    // Timestamp is checked before Date because it extends java.util.Date; reversing the order
    // would drop the time part. Example: a Timestamp gives "yyyy-MM-dd HH:mm:ss.SSS", a plain Date
    // gives "yyyy-MM-dd".
    if( v instanceof Timestamp )
      return DateUtilities.instance().formatDateTime((Date) v, "yyyy-MM-dd HH:mm:ss.SSS");
    else if( v instanceof Date )
      return DateUtilities.instance().formatDateTime((Date) v, "yyyy-MM-dd");
    else
      return String.valueOf(v);
  }

  /**
   * Парсит полное системное имя (с полным путем)
   * и возвращает имя без верхнего родительского каталога.
   *
   * @param fileName имя с путем
   * @return имя с путем без верхнего родительского каталога
   * @see FileUtils#getTopParent(java.io.File)
   */
  public static String getFileName(String fileName){
    // Drops as many leading characters as the top parent's name has, then trims the rest.
    File parent = FileUtils.getTopParent(new File(fileName));
    return fileName.substring(parent.getName().length()).trim();
  }

  /**
   * Checks run in a fixed order: lost connection, cancel, lock errors, implementation limit,
   * duplicate key, then message markers, then a generic fallback. A lost connection also marks the
   * pool factory as dead, when the connection came from a pool.
   */
  public static SystemException processException(Connection conn, SQLException ex){
    String message = ex.getMessage();
    if( isConnectionFailed(ex) ){
      JdbcConnectionFactory factory = getFactory(conn);
      if( factory != null )
        factory.dead();
      return new SystemException("eee 975");
    }
    int errorCode = ex.getErrorCode();

    if( errorCode == ISCConstants.isc_cancelled )
      return new SystemException(ex, "Операция была отменена пользователем");

    if( errorCode == ISCConstants.isc_lock_timeout
            || errorCode == ISCConstants.isc_lock_conflict
            || errorCode == ISCConstants.isc_deadlock ){
      return new SystemException(ex, "Операция была отменена пользователем");
    }

    // All three must hold: the DSQL error code, the SQL code -204 parsed from the text, and the
    // phrase in the message.
    if( errorCode == ISCConstants.isc_dsql_error &&
            getSqlCode(ex) == -204 &&
            ex.getMessage().contains("Implementation limit exceeded") )
      return new UserException(ex, "Слишком сложный фильтр/условие поиска. Измените " +
              "условие поиска и повторите попытку.");

    if( errorCode == ISCConstants.isc_unique_key_violation || errorCode == ISCConstants.isc_no_dup )
      return new UniqueKeyViolationException(ex, "Ошибка выполнения запроса. Запись с " +
              "указанным ключом уже существует");

    // Markers are tested in order; for SYS$EX_USER_EXCEPTION only the text between '#' signs is
    // kept.
    if( !StringUtils.isEmpty(message) ){
      if( message.contains("SYS$EX_USER_EXCEPTION") )
        return new UserException(ex, parseUserException(message));
      else if( message.contains("SEC_ACCESS_DENIED") )
        return new UserException(ex, FbUtil.getExceptionMessage(message, "SEC_ACCESS_DENIED"));
      else if( message.contains("SYS$EX_SDC_") )
        return new UserException(ex, message);
    }

    // The fallback appends the bracketed JDBC URL, or nothing when the connection has no pool
    // factory.
    return new SystemException(ex, "Ошибка выполнения запроса: " + message + "\n" +
            StringUtils.nvl(getJdbcUrl(conn), ""));
  }

  /**
   * Returns the first negative number after "SQL error code = ", e.g. "SQL error code = -204"
   * gives -204; 0 when absent.
   */
  private static int getSqlCode(SQLException ex){
    Pattern p = Pattern.compile("SQL error code = (-[0-9]+)");
    Matcher m = p.matcher(ex.getMessage());
    if( m.find() )
      return Integer.valueOf(m.group(1));
    return 0;
  }

  private static JdbcConnectionFactory getFactory(Connection conn){
    // Only pooled SQLConnection wrappers carry a factory; any other connection gives null.
    if( !(conn instanceof SQLConnection) )
      return null;
    return ((SQLConnection) conn).getConnectionFactory();
  }

  private static String parseUserException(String message){
    String delimiter = "#";
    // DOTALL with greedy .+ spans from the first '#' to the last, across lines; split then yields
    // an empty first part, and result[1] is the text between the first two '#'. Example: "error
    // #Bad input# at 1" gives "Bad input"; "#a#b#" gives "a".
    Pattern p = Pattern.compile(delimiter + ".+" + delimiter, Pattern.DOTALL);
    Matcher m = p.matcher(message);
    if( m.find() ){
      String[] result = m.group(0).split(delimiter);
      return result[1];
    }
    return message;
  }


  public static String getJdbcUrl(Connection conn){
    JdbcConnectionFactory f = getFactory(conn);
    // Example output: "[jdbc:firebirdsql:srv:/db]"; null when the connection has no pool factory.
    return f == null ? null : '[' + f.getConnectionProps().getJdbcUrl() + ']';
  }

  public static boolean isConnectionFailed(SQLException ex){
    // Compares the vendor error code against network and lost-connection codes plus one literal
    // code; processException uses this test to mark the pool factory as dead.
    return ex.getErrorCode() == ISCConstants.isc_net_read_err
            || ex.getErrorCode() == ISCConstants.isc_net_write_err
            || ex.getErrorCode() == ISCConstants.isc_network_error
            || ex.getErrorCode() == ISCConstants.isc_net_connect_err
            || ex.getErrorCode() == ISCConstants.isc_net_connect_listen_err
            || ex.getErrorCode() == ISCConstants.isc_net_event_listen_err
            || ex.getErrorCode() == ISCConstants.isc_lost_db_connection
            || ex.getErrorCode() == ISCConstants.isc_conn_lost
            || ex.getErrorCode() == ISCConstants.isc_unavailable
            || ex.getErrorCode() == 335544856
            || ex.getErrorCode() == ISCConstants.isc_net_event_connect_err;
  }

  public static boolean isEmbedded(Properties props){
    String url = props.getProperty(ApplicationConsts.DB_URL);
    // The GDS type is chosen from the URL prefix and compared by its string name; an empty or
    // missing URL gives false.
    return !StringUtils.isEmpty(url) && "EMBEDDED".equals(GDSFactory.getTypeForProtocol(url).toString());
  }


  /** Adds certificate BEGIN/END headers if they are missing */
  public static String getCertificateBase64(String cert){
    // Detection is a substring test; otherwise the text is wrapped in PEM header and footer lines,
    // each ending in '\n'.
    if( cert.contains("BEGIN CERTIFICATE") )
      return cert;
    else return
              "-----BEGIN CERTIFICATE-----\n" +
              cert + '\n' +
              "-----END CERTIFICATE-----\n";
  }

  public static String rdbGetContext(Connection conn, String namespace, String name) throws SQLException{
    // Namespace and name are bound as parameters; the ResourceKeeper is closed in finally, also
    // when reading fails.
    final ResourceKeeper<ResultSet> rk = JdbcQuery.execute(conn, "select rdb$get_context(?, ?) from rdb$database", namespace, name);
    try{
      ResultSet rs = rk.getResource();
      return rs.next() ? rs.getString(1) : null;
    }finally{
      rk.close();
    }
  }

  public static void rdbSetContext(Connection conn, String namespace, String name, Object value) throws SQLException{
    // The value is bound as an Object; rs.next() fetches the row so the function call is evaluated
    // before the result set is closed.
    ResourceKeeper<ResultSet> rk = JdbcQuery.execute(conn, "select rdb$set_context(?, ?, ?) from rdb$database", namespace, name, value);
    try{
      ResultSet rs = rk.getResource();
      rs.next();
    }finally{
      rk.close();
    }
  }

  /**
   * Returns the file name in the context of the DBMS environment
   * @param dirName DBMS vision of the base directory
   * @param baseDir base directory
   * @param f target file
   * @return the file name in the context of the DBMS environment. null if base directory was not reached
   */
  public static String getRdbFileName(String dirName, File baseDir, File f){
    // Walks up from f to baseDir, prepending names with '/'. Example: baseDir /data, f
    // /data/a/b.fdb, dirName "D:/db" gives "D:/db/a/b.fdb". f equal to baseDir, or reaching the
    // root first, gives null. File.equals compares abstract paths, so a relative f never reaches
    // an absolute baseDir.
    StringBuilder buf = new StringBuilder();
    while( !f.equals(baseDir) ){
      if( buf.length() > 0 )
        buf.insert(0, "/");
      buf.insert(0, f.getName());
      f = f.getParentFile();
      if( f== null )
        return null;
    }
    return buf.length() > 0 ? dirName + '/' + buf.toString() : null;
  }

  public static boolean similarTo(String text, String sqlRegex, Character escapeChar){
    // A null text or pattern gives false; the match is case-sensitive and must cover the whole
    // text.
    if( text == null || sqlRegex == null )
      return false;

    final Pattern p = Pattern.compile(sqlRegexToJavaRegex(sqlRegex, escapeChar, false));
    final Matcher m = p.matcher(text);
    return m.matches();
  }

  /**
   * Translates a SIMILAR TO pattern in three passes. Java-only metacharacters are escaped, escaped
   * SQL characters are turned into octal or quoted literals, and SQL wildcards and character
   * classes are replaced. Null or empty input is returned unchanged.
   */
  public static String sqlRegexToJavaRegex(String sqlRegex, Character escapeChar, boolean ignoreCase){
    String specialCharsSQL = "[]()|^-+*%_?{"; // special chars set of firebird regex.
    String specialCharsJava = "\\.}&"; // chars to be escaped in java regex. That are not keeped in specialCharsSQL.
    if( sqlRegex == null || sqlRegex.isEmpty() )
      return sqlRegex;

    // step 1: escape chars from specialCharsJava
    StringBuilder buf = new StringBuilder(sqlRegex.length() * 2);
    for( int i = 0; i < sqlRegex.length(); i++ ){
      char c = sqlRegex.charAt(i);
      // The escape character is never prefixed here, even when it is itself in specialCharsJava.
      if( escapeChar == null || c != escapeChar )
        if( specialCharsJava.indexOf(c) > -1 )
          buf.append("\\");
      buf.append(c);
    }

    // step 2: quote chars escaped with escapeChar
    // (only the escape char itself and chars from specialCharsSQL may be escaped)
    if( escapeChar != null && escapeChar != '\\' ){
      // Example with escape '!': "50!%" becomes "50\045" here, so the later '%' replacement finds
      // no bare '%' and the regex matches the literal "50%".
      sqlRegex = buf.toString();
      buf.setLength(0);
      for( int i = 0; i < sqlRegex.length(); i++ ){
        char c = sqlRegex.charAt(i);
        if( c == escapeChar ){
          i++;
          if( i == sqlRegex.length() )
            throw new SystemException("Unexpected end of regular expression: %s", sqlRegex);
          char escaped = sqlRegex.charAt(i);
          // A doubled escape character becomes one quoted literal: "!!" turns into \Q!\E.
          if( escaped == escapeChar )// SQL regex may contain several adjacent escape character. It meens escape last single character only
            buf.append(Pattern.quote(String.valueOf(escaped)));
          else if( specialCharsSQL.indexOf(escaped) < 0 )
            throw new SystemException("Escaped char %c, but there is no need to escape the character (regex: %s)", escaped, sqlRegex);
          else // an octal escape such as \045, so that step 3 leaves an escaped % or _ alone
            buf.append("\\0").append(Integer.toOctalString(escaped));
        }else
          buf.append(c);
      }
    }

    sqlRegex = buf.toString();
    // Only the pattern is upper-cased; similarTo passes false, so it matches case-sensitively.
    if( ignoreCase )
      sqlRegex = sqlRegex.toUpperCase();

    // step 3: special sequences substitution
    sqlRegex = sqlRegex.replaceAll("%", ".*");
    // '%' becomes ".*" and '_' becomes "."; literal dots were escaped in step 1, so only these
    // added dots act as wildcards.
    sqlRegex = sqlRegex.replaceAll("_", ".");

    // Class names are found as literal text through \Q...\E, and the doubled backslash puts a
    // single "\p" in the result. Example: "[[:DIGIT:]]" becomes "[\p{Digit}]".
    sqlRegex = sqlRegex.replaceAll("\\Q[:ALPHA:]\\E", "\\\\p{Alpha}"); // An alphabetic character: [\p{Alpha}]
    sqlRegex = sqlRegex.replaceAll("\\Q[:UPPER:]\\E", "\\\\p{Upper}"); // An upper-case alphabetic character:[A–Z]
    sqlRegex = sqlRegex.replaceAll("\\Q[:LOWER:]\\E", "\\\\p{Lower}"); // A lower-case alphabetic character:[a–z]
    sqlRegex = sqlRegex.replaceAll("\\Q[:DIGIT:]\\E", "\\\\p{Digit}"); // A decimal digit character, equivalent to [0-9]

    sqlRegex = sqlRegex.replaceAll("\\Q[:SPACE:]\\E", "\\\\p{Blank}"); // A space or a tab character
    sqlRegex = sqlRegex.replaceAll("\\Q[:WHITESPACE:]\\E", "\\\\p{Space}");// A white space character: [ \t\n\x0B\f\r]

    sqlRegex = sqlRegex.replaceAll("\\Q[:ALNUM:]\\E", "\\\\p{Alnum}"); // An alphanumeric character:[\p{Alpha}\p{Digit}]
    return sqlRegex;
  }

  public static GDSException getFbException(Exception e) {
      // Finds an FBSQLException, either e itself or the cause of a SystemException, and returns
      // its cause when that is a GDSException; otherwise null.
      FBSQLException sourceExc = null;
      if (e instanceof FBSQLException)
          sourceExc = (FBSQLException) e;
      if (e instanceof SystemException && e.getCause() != null && e.getCause() instanceof FBSQLException)
          sourceExc = (FBSQLException) e.getCause();
      if (sourceExc != null) {
        Throwable orgEx = sourceExc.getCause();
        if (orgEx instanceof GDSException)
            return (GDSException) orgEx;
      }
      return null;
  }

  public static boolean isAccessDenied(Exception e) {
      // True only for isc_no_priv, isc_login, cc_diff_factor_logins and one literal code read from
      // the underlying GDSException.
      GDSException gdse = getFbException(e);
      // A missing GDSException maps to 0 and so to false.
      switch (gdse!=null ? gdse.getIntParam(): 0) {
          case ISCConstants.isc_no_priv:
          case ISCConstants.isc_login:
          case cc_diff_factor_logins:
          case 335545106:
              return true;
          default: return false;
      }
  }
  // Не должно быть файлов с именем "Security"
  // Название может быть Security2.fdb, Security3.fdb и т.п.
  private static final String SECURITY_DB_NAME_REGEXP = "(?i)security\\d.fdb";

  public static String getSecurityDbPath(String rdbHome) throws IOException {
    // The unescaped '.' in the pattern matches any character, so names like "security3.fdb" or
    // "SECURITY2xfdb" both match. listFiles returns null when rdbHome is not a readable directory,
    // which also ends in FileNotFoundException.
    File[] files = new File(rdbHome).listFiles((dir, name) -> name.matches(SECURITY_DB_NAME_REGEXP));
    if (files == null || files.length == 0)
      throw new FileNotFoundException(
              String.format("Security DB not found in \"%s\".", rdbHome));

    // With several matches, the one returned depends on listFiles order, which the file system
    // decides.
    return files[0].getCanonicalPath();
  }
}
