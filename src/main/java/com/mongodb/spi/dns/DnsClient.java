package com.mongodb.spi.dns;

import com.mongodb.annotations.ThreadSafe;

import java.util.List;

/**
 * An SPI interface for a DNS client.  This does not need to be implemented in most circumstances.
 *
 * <p>Note: implementations of this interface must be thread-safe.</p>
 *
 * @see ThreadSafe
 */
@ThreadSafe
public interface DnsClient {
    /**
     * Gets the resource record data for a given domain.  This data returned is used to configure the driver.
     *
     * @param recordName the name of the record
     * @param recordType the record type
     * @return the resource records as a list of strings
     */
    List<String> getResourceRecordData(String recordName, String recordType);
}
