/*
 * Callback that receives an updated Schema object as its single argument.
 */
package info.quavilor.server.services.listeners;

import info.quavilor.pluggable.types.data.Schema;

public interface SchemaUpdateListener {

    void onSchemaUpdate(Schema schema);

}
