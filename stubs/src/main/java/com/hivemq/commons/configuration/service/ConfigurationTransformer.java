/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.Result;

import org.jetbrains.annotations.NotNull;

/**
 * Turns the unmarshalled configuration entity into the configuration that the extension uses.
 */
public interface ConfigurationTransformer {

    @NotNull Result<?> transform(@NotNull Object entity);
}
