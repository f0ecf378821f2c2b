package de.eq3.cbcs.lib.remotecommadapter.device.security;

import de.eq3.cbcs.server.core.devicemanagement.ShareableAccessPointBlackListItem;
import de.eq3.cbcs.util.EQ3LoggerFactory;
import de.eq3.cbcs.util.IEQ3Logger;
import de.eq3.cbcs.util.core.ServiceProperties;

import io.vertx.core.AbstractVerticle;
import io.vertx.core.eventbus.Message;
import io.vertx.core.shareddata.LocalMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Verticle that answers "access.point.auth". The body is the Access Point SGTIN taken from the
 * WebSocket upgrade header (uppercase). The reply is Boolean.TRUE when the SGTIN is a well-formed
 * 12-byte SGTIN (24 hex digits, as every later step decodes it that way), is not in the
 * blacklist "server.hmip.core.access.point.blacklist" and is known to this server: a loaded access
 * point ("devicemanagement.hmip.accesspoints") or listed in the file of SGTIN.LocalKey.MappingFile;
 * otherwise Boolean.FALSE.
 */
public class AccessPointAuthorisationHandler extends AbstractVerticle {

    private static IEQ3Logger logger = EQ3LoggerFactory.getLogger(AccessPointAuthorisationHandler.class);

    private static final Pattern SGTIN_PATTERN = Pattern.compile("[0-9A-F]{24}");

    private LocalMap<String, ShareableAccessPointBlackListItem> blackListAccessPoints;

    @Override
    public void start() {
        blackListAccessPoints = vertx.sharedData().getLocalMap("server.hmip.core.access.point.blacklist");
        vertx.eventBus().<Object>consumer("access.point.auth", this::authorise);
    }

    private void authorise(Message<Object> message) {
        Object body = message.body();
        // A body that is not a String is treated as null and refused.
        String sgtin = body instanceof String ? (String) body : null;
        // The whole string must be 24 uppercase hex digits. A lowercase SGTIN or one of another
        // length is refused.
        if (sgtin == null || !SGTIN_PATTERN.matcher(sgtin).matches()) {
            logger.debug("AP {}: not a valid SGTIN, authorisation refused", sgtin);
            // The caller compares the reply with the Boolean.FALSE instance itself.
            message.reply(Boolean.FALSE);
        } else if (blackListAccessPoints.get(sgtin) != null) {
            logger.debug("AP {}: blacklisted, authorisation refused", sgtin);
            message.reply(Boolean.FALSE);
        } else if (vertx.sharedData().getLocalMap("devicemanagement.hmip.accesspoints").get(sgtin) == null && !isListed(sgtin)) {
            logger.debug("AP {}: neither loaded nor listed, authorisation refused", sgtin);
            message.reply(Boolean.FALSE);
        } else {
            message.reply(Boolean.TRUE);
        }
    }

    /**
     * @return whether the SGTIN is a key of the file named by "SGTIN.LocalKey.MappingFile"
     */
    private static boolean isListed(String sgtin) {
        File mappingFile = new File(ServiceProperties.get("SGTIN.LocalKey.MappingFile", ""));
        // An unset property gives File(""), which is not a file, so the SGTIN counts as not
        // listed.
        if (!mappingFile.isFile()) {
            return false;
        }
        Properties listed = new Properties();
        try (InputStream in = new FileInputStream(mappingFile)) {
            listed.load(in);
        } catch (IOException e) {
            logger.warn("Cannot read " + mappingFile, e);
        }
        return listed.containsKey(sgtin);
    }
}
