/*
 * Binds one mqtt-to-mongodb-route XML element to a route that sends messages matching its MQTT
 * topic filters to one MongoDB collection and database, built by the processor child's document
 * template. Fields are bound directly by JAXB field access. The class has no setters, so values
 * come from unmarshalling and are read through the getters.
 */
package com.hivemq.extensions.mongodb.config.entity.mqtt2mongo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XmlRootElement(name = "mqtt-to-mongodb-route")
@XmlType(propOrder = {})
@XmlAccessorType(XmlAccessType.FIELD)
public class MqttToMongoDbRouteEntity {

    @XmlElement(name = "id", required = true)
    private @NotNull String id;

    @XmlElement(name = "mongodb-id", required = true)
    private @NotNull String mongoDbId;

    // The field initializer keeps a route enabled when the enabled element is absent, since JAXB's
    // defaultValue only covers an empty element.
    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    // The filters sit as repeated mqtt-topic-filter elements inside one mqtt-topic-filters
    // wrapper. The list starts empty, so a missing wrapper gives an empty list, not null.
    @XmlElementWrapper(name = "mqtt-topic-filters", required = true)
    @XmlElement(name = "mqtt-topic-filter")
    private @NotNull List<String> mqttTopicFilters = new ArrayList<>();

    @XmlElement(name = "collection", required = true)
    private @NotNull String collection;

    @XmlElement(name = "database", required = true)
    private @NotNull String database;

    // The processor child is matched by MqttToMongoProcessorEntity's root element name, processor.
    @XmlElementRef
    private @NotNull MqttToMongoProcessorEntity mongoProcessor;

    public @NotNull String getId() {
        return id;
    }

    public @NotNull String getMongoDbId() {
        return mongoDbId;
    }

    // Returns the entity's own list, not a copy, so changes to it change the route.
    public @NotNull List<String> getMqttTopicFilters() {
        return mqttTopicFilters;
    }

    public @NotNull String getCollection() {
        return collection;
    }

    public @NotNull String getDatabase() {
        return database;
    }

    public @NotNull MqttToMongoProcessorEntity getProcessor() {
        return mongoProcessor;
    }

    public boolean isEnabled(){
        return enabled;
    }
}
