/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.VoidResult;

import org.jetbrains.annotations.NotNull;

/**
 * Checks the unmarshalled configuration entity before it is transformed.
 */
public interface ConfigurationValidator {

    @NotNull VoidResult validate(@NotNull Object entity);
}
