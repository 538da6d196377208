/*
 * Groups the elements of a wrapped iterator into read-only lists of up to batchSize elements. It
 * can also turn a Stream into a sequential stream of such batches. Each next call pulls elements
 * straight from the wrapped iterator, so the batch contents depend on nothing else advancing it in
 * between.
 */
package info.quavilor.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class BatchedIterator<T> implements Iterator<List<T>> {

    private final Iterator<T> iterator;
    private final int         batchSize;

    public BatchedIterator(Iterator<T> iterator, int batchSize) {
        this.iterator = iterator;
        this.batchSize = batchSize;
    }

    @Override
    public boolean hasNext() {

        return iterator.hasNext();

    }

    @SuppressWarnings("unchecked")
    @Override
    public List<T> next() {

        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Each batch is backed by a fresh Object array. A negative batchSize throws
        // NegativeArraySizeException. A batchSize of zero returns empty lists for as long as the
        // source still has elements.
        T[] array = (T[]) new Object[batchSize];
        int count = 0;
        while (count < batchSize && iterator.hasNext()) {
            array[count++] = iterator.next();
        }
        for (int i = count; i < batchSize; i++) {
            array[i] = null;
        }
        List<T> list = Collections.unmodifiableList(Arrays.asList(array));

        // For example, 10 elements with batchSize 4 give lists of size 4 and 4, then a subList
        // view of size 2.
        return count != batchSize ? list.subList(0, count) : list;
    }
    public static <E> Stream<List<E>> batchStream(Stream<E> stream, int batchSize) {

        Spliterator<E> split = stream.spliterator();
        Iterator<E> it = Spliterators.iterator(split);
        BatchedIterator<E> batches = new BatchedIterator<>(it, batchSize );
        Spliterator<List<E>> batched = Spliterators.spliteratorUnknownSize(batches, split.characteristics());

        // The result is sequential, and the source stream has been consumed through its
        // spliterator, so it cannot be used again.
        return StreamSupport.stream(batched, false);
    }
}
