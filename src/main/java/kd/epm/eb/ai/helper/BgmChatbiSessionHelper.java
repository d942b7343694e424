/*
 * Loads, saves and removes chat-BI session state in the shared cache. A read always returns a
 * usable object with its maps initialised. A save uses the timeout minutes from BgmChatbiHelper as
 * the entry's lifetime. Callers read with getSession, change the object, and write it back with
 * updateSession.
 */
package kd.epm.eb.ai.helper;

import com.google.common.collect.HashBiMap;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kd.epm.eb.ai.pojo.BgmChatbiSessionCachePojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.cache.Cache;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Session state is kept in the shared cache as JSON under "BGM_CHATBI_SESSION#" followed by the
 * session id.
 */
public class BgmChatbiSessionHelper {

    private static final String CACHE_KEY = "BGM_CHATBI_SESSION#";

    public static BgmChatbiSessionCachePojo getSession(final String sessionIdString) {
        if (StringUtils.isBlank(sessionIdString)) {
            // A blank session id or a missing entry gives a fresh session with defaults filled in,
            // not null.
            return setDefaultValue(new BgmChatbiSessionCachePojo());
        }

        final String json = Cache.get().get(CACHE_KEY + sessionIdString);
        if (StringUtils.isBlank(json)) {
            return setDefaultValue(new BgmChatbiSessionCachePojo());
        }
        // Values stored as JSON are deserialized first, then passed through the same default
        // filling as a new session.
        return setDefaultValue(JsonUtils.readValue(json, BgmChatbiSessionCachePojo.class));
    }

    /**
     * Mutates and returns the same object. A null item map becomes an empty HashMap. An empty
     * key/id map becomes a new HashBiMap. A non-empty one is copied into a HashBiMap, which Guava
     * rejects with IllegalArgumentException if two keys share a value.
     */
    public static BgmChatbiSessionCachePojo setDefaultValue(final BgmChatbiSessionCachePojo bgmChatbiSessionCachePojo) {
        if (bgmChatbiSessionCachePojo.getBaseRsOrChildItemPojoMap() == null) {
            bgmChatbiSessionCachePojo.setBaseRsOrChildItemPojoMap(new HashMap<>(16));
        }
        if (MapUtils.isEmpty(bgmChatbiSessionCachePojo.getKeyIdMap())) {
            bgmChatbiSessionCachePojo.setKeyIdMap(HashBiMap.create(16));
        } else {
            bgmChatbiSessionCachePojo.setKeyIdMap(HashBiMap.create(bgmChatbiSessionCachePojo.getKeyIdMap()));
        }
        return bgmChatbiSessionCachePojo;
    }

    /**
     * Blank ids are ignored, so no cache entry is touched.
     */
    public static void clearSession(final String sessionIdString) {
        if (StringUtils.isBlank(sessionIdString)) {
            return;
        }

        Cache.get().remove(CACHE_KEY + sessionIdString);
    }

    /**
     * A blank id or null object skips the write, leaving any existing cache entry as it was. Each
     * write sets the entry's lifetime anew from the current timeout parameter.
     */
    public static void updateSession(final String sessionIdString, final BgmChatbiSessionCachePojo sessionCachePojo) {
        if (StringUtils.isBlank(sessionIdString) || sessionCachePojo == null) {
            return;
        }

        Cache.get().set(CACHE_KEY + sessionIdString,
                JsonUtils.getNonNullAndBlankJsonString(sessionCachePojo, false, true),
                BgmChatbiHelper.getSessionTimeoutMinuteInteger(),
                TimeUnit.MINUTES);
    }
}
