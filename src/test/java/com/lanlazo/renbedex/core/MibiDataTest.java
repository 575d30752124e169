/*
 * Decodes JSON with SessionInfoSerializer and expects a VoiceSessionInfo whose TotalDuration is 5.
 * It then encodes that object and decodes the output again to confirm the subclass survives the
 * round trip.
 */
package com.lanlazo.renbedex.core;

import static org.junit.Assert.assertEquals;

import kotlinx.serialization.json.Json;

import org.junit.Test;

/** A session info is read back by the type that its Type property names. */
public class MibiDataTest {

    @Test
    public void sessionInfoIsDecodedByItsType() {
        MibiData.SessionInfo info = Json.Default.decodeFromString(MibiData.SessionInfoSerializer.INSTANCE,
                "{\"Type\":\"Voice\",\"TotalDuration\":5,\"Tries\":1}");
        assertEquals(MibiData.VoiceSessionInfo.class, info.getClass());
        assertEquals(5L, info.getTotalDuration());
        // The second decode can only pick the Voice subclass again if the encoded text carries the
        // type itself.
        String written = Json.Default.encodeToString(MibiData.SessionInfoSerializer.INSTANCE, info);
        assertEquals(MibiData.VoiceSessionInfo.class, Json.Default.decodeFromString(MibiData.SessionInfoSerializer.INSTANCE, written).getClass());
    }
}
