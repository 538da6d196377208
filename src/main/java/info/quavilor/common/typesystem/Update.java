/*
 * Collects update operations under the rule that no two of them touch overlapping paths. Each add
 * goes through hasOperationOnPath first. The varargs constructor throws
 * MultipleUpdateOperationsForbidden on the first operation that breaks the rule.
 */
package info.quavilor.common.typesystem;

import info.quavilor.common.error.MultipleUpdateOperationsForbidden;
import info.quavilor.common.sample.Sample;
import info.quavilor.common.sample.UpdateSample;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@Sample(UpdateSample.class)
public class Update implements Iterable<UpdateOperation> {

    private final Set<UpdateOperation> operations;

    public Update() {
        operations = new HashSet<>();
    }

    public Update(UpdateOperation... operations) throws MultipleUpdateOperationsForbidden {
        this.operations = new HashSet<>(operations.length);
        for (UpdateOperation operation : operations) {
            if (!addOperation(operation)) {
                throw new MultipleUpdateOperationsForbidden(operation.getPath());
            }
        }
    }

    @Override
    public Iterator<UpdateOperation> iterator() {
        return operations.iterator();
    }

    public boolean hasOperationOnPath(final String path) {
        // A trailing dot on both sides makes the match follow segment boundaries: "a" overlaps
        // "a.b" and itself, but not "ab".
        return operations.stream().anyMatch(op ->
                (path + ".").startsWith(op.getPath() + ".") ||
                        (op.getPath() + ".").startsWith(path + "."));
    }

    public boolean addOperation(final UpdateOperation operation) {
        // The overlap check runs first, so an operation equal to one already held is also refused,
        // because its path overlaps itself.
        return !hasOperationOnPath(operation.getPath()) && operations.add(operation);
    }

    public boolean removeOperation(final UpdateOperation operation) {
        return operations.remove(operation);
    }

}
