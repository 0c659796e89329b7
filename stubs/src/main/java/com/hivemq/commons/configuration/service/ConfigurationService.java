/*
 * Stand-in for the broker maker's commons library (not served by any registry), written from
 * the calls of this extension: only the members that it calls.
 */
package com.hivemq.commons.configuration.service;

import com.hivemq.commons.result.Result;
import com.hivemq.commons.result.VoidResult;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Loads an XML configuration file: unmarshals it with JAXB against its schema, validates the
 * entity, then transforms it into the configuration.
 */
public final class ConfigurationService<C> {

    private final @NotNull Builder<C> settings;

    private ConfigurationService(final @NotNull Builder<C> settings) {
        this.settings = settings;
    }

    public static <E, C> @NotNull Builder<C> builder(
            final @NotNull Class<E> entityClass, final @NotNull Class<C> configClass) {
        return new Builder<>(entityClass, configClass);
    }

    /**
     * Loads the configuration. Every failure completes the future exceptionally, with a message
     * that names the configuration file and says why it could not be loaded.
     */
    public @NotNull CompletableFuture<C> start() {
        try {
            return CompletableFuture.completedFuture(load());
        } catch (final IllegalStateException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    private @NotNull C load() {
        final Path configPath = Objects.requireNonNull(settings.configPath);
        if (!Files.isRegularFile(configPath) || !Files.isReadable(configPath)) {
            throw failure("it does not exist or cannot be read.", null);
        }
        final Object entity;
        try {
            final Unmarshaller unmarshaller = JAXBContext.newInstance(settings.entityClass).createUnmarshaller();
            unmarshaller.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                    .newSchema(Objects.requireNonNull(settings.schemaURL)));
            entity = unmarshaller.unmarshal(configPath.toFile());
        } catch (final JAXBException e) {
            final Throwable reason = e.getLinkedException() != null ? e.getLinkedException() : e;
            throw failure("it does not match the schema: " + reason.getMessage(), null);
        } catch (final SAXException e) {
            throw failure("its schema cannot be read.", e);
        }

        final VoidResult validation = Objects.requireNonNull(settings.validator).validate(entity);
        if (!validation.isSuccess()) {
            throw failure(validation.getMessage(), validation.getCause());
        }
        final Result<?> transformation = Objects.requireNonNull(settings.transformer).transform(entity);
        if (!transformation.isSuccess()) {
            throw failure(transformation.getMessage(), transformation.getCause());
        }
        return settings.configClass.cast(transformation.getValue());
    }

    private @NotNull IllegalStateException failure(final @Nullable String reason, final @Nullable Throwable cause) {
        return new IllegalStateException(String.format("%s: Could not load the configuration file '%s' because %s%s",
                settings.name,
                settings.configPath,
                reason,
                cause != null ? " Reason: " + cause.getMessage() : ""), cause);
    }

    public static final class Builder<C> {

        private final @NotNull Class<?> entityClass;
        private final @NotNull Class<C> configClass;
        private @NotNull String name = "";
        private @Nullable Path configPath;
        private @Nullable URL schemaURL;
        private @Nullable ConfigurationTransformer transformer;
        private @Nullable ConfigurationValidator validator;

        private Builder(final @NotNull Class<?> entityClass, final @NotNull Class<C> configClass) {
            this.entityClass = entityClass;
            this.configClass = configClass;
        }

        public @NotNull Builder<C> name(final @NotNull String name) {
            this.name = name;
            return this;
        }

        public @NotNull Builder<C> configPath(final @NotNull Path configPath) {
            this.configPath = configPath;
            return this;
        }

        public @NotNull Builder<C> schemaURL(final @NotNull URL schemaURL) {
            this.schemaURL = schemaURL;
            return this;
        }

        public @NotNull Builder<C> transformer(final @NotNull ConfigurationTransformer transformer) {
            this.transformer = transformer;
            return this;
        }

        public @NotNull Builder<C> validator(final @NotNull ConfigurationValidator validator) {
            this.validator = validator;
            return this;
        }

        public @NotNull ConfigurationService<C> build() {
            return new ConfigurationService<>(this);
        }
    }
}
