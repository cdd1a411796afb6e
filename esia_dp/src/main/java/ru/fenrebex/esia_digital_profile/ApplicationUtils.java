/*
 * Loads permission JSON files as raw bytes and caches them per key, and builds URL query strings.
 * getPermissions takes a base file path from AppProperties: the PERM_DEFAULT key reads that file
 * itself, and any other key reads "<key>.json" from the same directory. Loaded bytes stay in a
 * concurrent map, so a key that loaded once is not read from disk again in this process.
 */
package ru.fenrebex.esia_digital_profile;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import ru.fenrebex.esia_digital_profile.exception.NotFoundFileException;
import ru.fenrebex.exception.SystemException;
import ru.fenrebex.utils.StringUtils;

public class ApplicationUtils {

    /**
     * Formats timestamps like "2024.12.13 14:23:27 +0300", with a numeric zone offset at the end.
     */
    public static final SimpleDateFormat URL_DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss Z");
    public static final String P_CLIENT_ID = "client_id";
    public static final String P_CLIENT_SECRET = "client_secret";
    public static final String P_STATE = "state";
    public static final String P_CLIENT_CERTIFICATE_HASH = "client_certificate_hash";
    public static final String P_TIMESTAMP = "timestamp";
    public static final String P_REDIRECT_URI = "redirect_uri";
    public static final String P_SCOPE = "scope";

    public static final String DEFAULT_ENCODING = "UTF-8";

    public static final String DEF_SCOPE = "openid";

    public static final String HTTP_AUTHORIZATION_PREFIX = "Bearer ";
    public static final String PERM_DEFAULT = "PERM_DEFAULT";
    /**
     * Keyed by permission key; entries are added only after a successful read and are never
     * removed.
     */
    private static Map<String, byte[]> PERMISSIONS = new ConcurrentHashMap<>();
    private static byte[] permission = null;

    /**
     * Synchronized, so the cache check, the file read and the write to the shared static field
     * happen as one step per call.
     */
    public synchronized static byte[] getPermissions(String permKey)  {
        permission = PERMISSIONS.get(permKey);
        if (permission == null) {
            String path = AppProperties.getInstance().getStringProperty(AppProperties.PERMISSIONS_FILE);
            if (!PERM_DEFAULT.equals(permKey)) {
                String newFileName = permKey + ".json";
                Path newFile = Paths.get(newFileName);
                // Rejects keys that would leave the directory: "../x" gives two name elements and
                // "/x" has a root, so both throw before any file is touched.
                if (newFile.getRoot() != null || newFile.getNameCount() != 1
                        || !newFile.getFileName().toString().equals(newFileName)) {
                    throw new SystemException("Invalid permissions key: " + permKey);
                }
                Path parent = Paths.get(path).getParent();
                // If the configured path is a bare file name with no parent, the key file is
                // resolved against the working directory.
                path = parent == null ? newFileName : parent.resolve(newFileName).toString();
            }
            try (FileReader fileReader = new FileReader(path)) {
                permission = IOUtils.toByteArray(fileReader);
                // Failed reads are not cached, so the next call for that key tries the file again.
                PERMISSIONS.put(permKey, permission);
            } catch ( FileNotFoundException e){
                throw new NotFoundFileException(e, "Error reading permissions");
            } catch (IOException e) {
                throw new SystemException(e, "Error reading permissions");
            }
        }
        return permission;
    }

    /**
     * Encodes only the value, with URLEncoder. For example, ("", "scope", "openid") gives
     * "?scope=openid", and passing that back with ("state", "a b") gives
     * "?scope=openid&state=a+b".
     */
    public static String addUrlParam(String data, String param, String value) throws UnsupportedEncodingException {
        String res = param + "=" + URLEncoder.encode(value, DEFAULT_ENCODING);
        return StringUtils.isEmpty(data) ? "?" + res : data + "&" + res;
    }


}
