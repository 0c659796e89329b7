/**
 * Registers the trimming adapter for every String property of the entity classes in this package.
 */
@XmlJavaTypeAdapter(value = StringTrimXmlAdapter.class, type = String.class)
package com.hivemq.extensions.mongodb.config.entity;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
