package kd.epm.eb.ai.helper;

import java.util.concurrent.TimeUnit;

import kd.epm.eb.ai.pojo.EpmToolSessionCachePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.lang3.StringUtils;

/**
 * Session state is kept in the shared cache as JSON under "EPM_TOOL_SESSION#" followed by the
 * session id.
 */
public class EpmToolSessionHelper {

    private static final String CACHE_KEY = "EPM_TOOL_SESSION#";

    public static EpmToolSessionCachePojo getEpmToolSession(final String sessionIdString) {
        if (StringUtils.isBlank(sessionIdString)) {
            // A blank session id or a missing entry gives a new pojo with no defaults filled in,
            // unlike BgmChatbiSessionHelper.
            return new EpmToolSessionCachePojo();
        }

        final String json = Cache.get().get(CACHE_KEY + sessionIdString);
        if (StringUtils.isBlank(json)) {
            return new EpmToolSessionCachePojo();
        }
        return JsonUtils.readValue(json, EpmToolSessionCachePojo.class);
    }

    public static void clearEpmToolSession(final String sessionIdString) {
        if (StringUtils.isBlank(sessionIdString)) {
            return;
        }

        Cache.get().remove(CACHE_KEY + sessionIdString);
    }

    public static void updateEpmToolSession(final String sessionIdString, final EpmToolSessionCachePojo sessionCachePojo) {
        if (StringUtils.isBlank(sessionIdString) || sessionCachePojo == null) {
            return;
        }

        // Written with JsonUtils.getJsonString. Each update restarts the expiry using
        // EPM_TOOL_SESSION_TIMEOUT_MINUTES.
        Cache.get().set(CACHE_KEY + sessionIdString,
                JsonUtils.getJsonString(sessionCachePojo),
                EpmToolHelper.getSessionTimeoutMinuteInteger(),
                TimeUnit.MINUTES);
    }
}
