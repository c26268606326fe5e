/*
 * Checks the frame cache keyed by platform, message id and sequence number. Entries expire after
 * FRAME_KEEP_SECONDS, and each platform keeps at most FRAME_MAX_COUNT frames. now() is overridden
 * to return a field, so time moves only when the test changes it.
 */
package com.zw.eureka809.component;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SystemCacheTest {
    long now = 1_000_000;
    SystemCache cache = new SystemCache() {
        @Override
        long now() {
            return now;
        }
    };

    @Test
    void framesKeptTenMinutesAndAtMostTenThousandPerPlatform() {
        cache.setPlateDataTypeMsgSn("fc", 0x1202, 1, new byte[]{1});
        // An entry read exactly FRAME_KEEP_SECONDS after it was stored is still returned. One
        // second later it is gone, so the limit is inclusive.
        now += SystemCache.FRAME_KEEP_SECONDS;
        assertArrayEquals(new byte[]{1}, cache.getPlateDataTypeMsgSn("fc", 0x1202, 1));
        assertNull(cache.getPlateDataTypeMsgSn("fc", 0x1203, 1));
        now++;
        assertNull(cache.getPlateDataTypeMsgSn("fc", 0x1202, 1));

        // The loop stores sequence numbers 0 through FRAME_MAX_COUNT, which is one frame over the
        // limit, so the first one written is evicted. Entry 1 now holds {1} from this loop,
        // because the earlier entry had expired.
        for (int i = 0; i <= SystemCache.FRAME_MAX_COUNT; i++) {
            cache.setPlateDataTypeMsgSn("fc", 0x1202, i, new byte[]{(byte) i});
        }
        assertNull(cache.getPlateDataTypeMsgSn("fc", 0x1202, 0), "oldest dropped first");
        assertArrayEquals(new byte[]{1}, cache.getPlateDataTypeMsgSn("fc", 0x1202, 1));
        assertNotNull(cache.getPlateDataTypeMsgSn("fc", 0x1202, SystemCache.FRAME_MAX_COUNT));
    }
}
