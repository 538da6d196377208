/*
 * Handles a POST by starting an optimistic transaction and answering 201 Created, with a Location
 * header of "/transaction/" plus the new transaction id and the caching service's bloom filter as
 * the body.
 */
package info.quavilor.server.resource.transaction;

import info.quavilor.rest.Request;
import info.quavilor.rest.Response;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.util.Inject;
import info.quavilor.server.resource.BaseResource;
import info.quavilor.server.services.CachingService;
import info.quavilor.server.transactions.OptimisticTransactionService;

import java.io.IOException;

import org.eclipse.jetty.http.HttpHeader;

public class Transaction extends BaseResource {

    private final OptimisticTransactionService transactions;
    private final CachingService cachingService;

    @Inject
    public Transaction(OptimisticTransactionService transactions, CachingService cachingService
    ) {
        this.transactions = transactions;
        this.cachingService = cachingService;
    }

    public CachingService getCachingService() {
        return cachingService;
    }


    @Override
    public void doPost(Request request, Response response) throws RestException, IOException {
        // The id returned here is the only link between the client and the transaction, because
        // the Location header below is built from it.
        String tid = this.transactions.beginTransaction();
        response.setHeader(HttpHeader.LOCATION.asString(), "/transaction/" + tid);
        response.setStatus(201);
        // The header and status are set first, and the entity is sent last.
        response.sendEntity(this.getCachingService().getBloomFilter());
    }
}
