/*
 * Root JAXB mapping of the extension's configuration file, which holds the internal options, the
 * MongoDB connections and the MQTT-to-MongoDB routes as three lists.
 */
package com.hivemq.extensions.mongodb.config.entity;

import com.hivemq.extensions.mongodb.config.entity.mqtt2mongo.MqttToMongoDbRouteEntity;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * With access type NONE, JAXB binds only the annotated fields below and ignores the getters.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "hivemq-mongodb-extension")
public class MongoDbExtensionConfigEntity {

    /**
     * Each list sits under a wrapper element, and XmlElementRef matches its items by their own
     * root element names, e.g. <internal><option>…</option></internal>; the initial empty list
     * remains when a wrapper is absent.
     */
    @NotNull
    @XmlElementWrapper(name = "internal")
    @XmlElementRef(required = false)
    private List<InternalOptionEntity> internalOptionEntities = new ArrayList<>();

    @NotNull
    @XmlElementWrapper(name = "mongodbs", required = true)
    @XmlElementRef(required = false)
    private List<MongoDbEntity> mongoDbEntities = new ArrayList<>();

    @NotNull
    @XmlElementWrapper(name = "mqtt-to-mongodb-routes", required = true)
    @XmlElementRef(required = false)
    private List<MqttToMongoDbRouteEntity> mqttToMongoDbRouteEntities = new ArrayList<>();

    /**
     * The getters return the live lists, so callers see and can change the bound contents.
     */
    public @NotNull List<MqttToMongoDbRouteEntity> getMqttToMongoDbRouteEntities() {
        return mqttToMongoDbRouteEntities;
    }

    public @NotNull List<MongoDbEntity> getMongoDbEntities() {
        return mongoDbEntities;
    }

    public @NotNull List<InternalOptionEntity> getInternalOptionEntities() {
        return internalOptionEntities;
    }

}
