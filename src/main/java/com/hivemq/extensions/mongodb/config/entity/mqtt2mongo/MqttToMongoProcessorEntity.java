/*
 * Holds the document template of a route's processor element. With access type NONE only the
 * annotated document-template field is bound, and the lack of a setter means unmarshalling fills
 * it.
 */
package com.hivemq.extensions.mongodb.config.entity.mqtt2mongo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import org.jetbrains.annotations.NotNull;

@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "processor")
public class MqttToMongoProcessorEntity {

    @XmlElement(name = "document-template", required = true)
    private @NotNull String documentTemplate;

    public @NotNull String getDocumentTemplate() {
        return documentTemplate;
    }

}
