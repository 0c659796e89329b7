package com.mongodb;

import com.mongodb.annotations.ThreadSafe;
import com.mongodb.lang.Nullable;

import javax.security.auth.Subject;

/**
 * A {@code SubjectProvider} provides a {@link Subject} on demand.
 */
@ThreadSafe
public interface SubjectProvider {

    /**
     * Get the {@code Subject} upon need.
     *
     * @return subject instance, or null.
     */
    @Nullable Subject getSubject();
}
