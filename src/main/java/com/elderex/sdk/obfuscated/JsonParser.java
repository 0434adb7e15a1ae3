package com.elderex.sdk.obfuscated;

import com.elderex.sdk.dto.GlobalLimitsResponse;
import com.google.gson.Gson;

/**
 * Parses the application limits answer of the SDK's server.
 */
public final class JsonParser {

    private final Gson gson = new Gson();

    public JsonParser() {
    }

    /**
     * @return a {@link GlobalLimitsResponse}; fields absent from the JSON stay null.
     */
    public Object parse(String json) {
        return gson.fromJson(json, GlobalLimitsResponse.class);
    }
}
