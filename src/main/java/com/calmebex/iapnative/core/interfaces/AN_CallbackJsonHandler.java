/*
 * One method the plug-in calls per result, with that result serialized.
 */
package com.calmebex.iapnative.core.interfaces;

/**
 * Handed in by the game: receives each result as JSON.
 */
public interface AN_CallbackJsonHandler {
    void OnResult(String json);
}
