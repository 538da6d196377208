package info.quavilor.server.query.generator;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.server.query.parser.model.OQuery;

import java.util.Optional;

/**
 * @param <T> query language supported by the query generator
 */
public interface QueryGenerator<T> {

    /**
     * Transforms the given parsed {@link OQuery} into another query
     * representation. While the generator implementation is free to change the
     * underlying model on its own, it must not change the meaning of the query.
     *
     * @param bucket Type of resource to retrieve
     * @param query  Parsed query in OQL
     * @return the generated query
     * @throws QueryNotSupported if the generator cannot process the query
     */
    Optional<T> generate(Bucket bucket, OQuery query) throws QueryNotSupported;
}
