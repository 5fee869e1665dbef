package com.brimevia.services.volley;

import com.google.gson.Gson;

/**
 * The one Gson that reads the update server's answers.
 */
public class GsonInstance {
    private static final GsonInstance instance = new GsonInstance();
    private final Gson gson = new Gson();

    public static GsonInstance getInstance() {
        return instance;
    }

    public Gson getGson() {
        return gson;
    }
}
