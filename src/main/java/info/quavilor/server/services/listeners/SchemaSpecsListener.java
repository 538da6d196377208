/*
 * Callback receiving a list of class specifications whenever they change.
 */
package info.quavilor.server.services.listeners;

import info.quavilor.rest.conversion.ClassSpecification;

import java.util.List;

public interface SchemaSpecsListener {

    void onSpecsChange(List<ClassSpecification> classSpecifications);
}
