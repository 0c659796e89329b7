/**
 * Registers StringTrimXmlAdapter for every String property bound in this package's route entities.
 */
@XmlJavaTypeAdapter(value = StringTrimXmlAdapter.class, type = String.class)
package com.hivemq.extensions.mongodb.config.entity.mqtt2mongo;

import com.hivemq.extensions.mongodb.config.entity.StringTrimXmlAdapter;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
