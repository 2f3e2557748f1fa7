package org.jctools.queues.atomic.unpadded;

import java.util.concurrent.atomic.AtomicReferenceArray;

import org.jctools.queues.MessagePassingQueue;
import org.jctools.queues.atomic.AtomicQueueUtil;
import org.jctools.util.Pow2;

/**
 * An SPSC array queue which starts at <i>initialCapacity</i> and grows indefinitely in linked chunks
 * of the initial size. The queue grows only when the current buffer is full and elements are not copied on
 * resize, instead a link to the new buffer is stored in the old buffer for the consumer to follow.<br>
 */
public class SpscUnboundedAtomicUnpaddedArrayQueue<E> extends BaseSpscLinkedAtomicUnpaddedArrayQueue<E>
{
	/**
	 * @param chunkSize The buffer size to be used in the queue.
	 */
	public SpscUnboundedAtomicUnpaddedArrayQueue(int chunkSize)
	{
		// Rounds up to a power of two so indices can be masked, for example 10 becomes 16 and 100
		// becomes 128.
		int p2capacity = Math.max(Pow2.roundToPowerOfTwo(chunkSize), 16); // at least 16 elements
		long mask = p2capacity - 1;
		// The extra slot beyond capacity holds the link to the next chunk.
		AtomicReferenceArray<E> buffer = AtomicQueueUtil.allocateRefArray(p2capacity + 1);
		producerBuffer = buffer;
		producerMask = mask;
		consumerBuffer = buffer;
		consumerMask = mask;
		// we know it's all empty to start with
		producerBufferLimit = mask - 1L; // we know we have at least 2
	}

	/**
	 * Called when pIndex reaches producerBufferLimit. The lookahead step is a quarter of capacity,
	 * for example 4 when capacity is 16.
	 */
	@Override
    final boolean offerColdPath(AtomicReferenceArray<E> buffer, long mask, long pIndex, int offset, E v, Supplier<? extends E> s) {
		// use a fixed lookahead step based on buffer capacity
		final long lookAheadStep = (mask + 1) / 4;
		// go around the buffer or resize if full
		long pBufferLimit = pIndex + lookAheadStep;
		// The consumer frees slots in order, so an empty slot at pIndex+step means every slot
		// before it is free too.
		if (AtomicQueueUtil.lvRefElement(buffer, AtomicQueueUtil.calcCircularRefElementOffset(pBufferLimit, mask)) == null)
		{
			producerBufferLimit = pBufferLimit - 1;
			writeToQueue(buffer, v == null ? s.get() : v, pIndex, offset);
		}
		else // the lookahead slot is taken
		{
			// If only the next slot is free, one element is written without moving the limit.
			if (null == AtomicQueueUtil.lvRefElement(buffer, AtomicQueueUtil.calcCircularRefElementOffset(pIndex + 1, mask)))
			{
				writeToQueue(buffer, v == null ? s.get() : v, pIndex, offset);
			}
			else
			{
				// Both checked slots are taken, so the producer moves to a fresh chunk of the same
				// size plus a link slot.
				AtomicReferenceArray<E> newBuffer = AtomicQueueUtil.allocateRefArray((int) mask + 2);
				producerBuffer = newBuffer;
				producerBufferLimit = pIndex + mask - 1;
				linkOldToNew(pIndex, buffer, offset, newBuffer, offset, v == null ? s.get() : v);
			}
		}
		// Unbounded, so an offer never fails.
		return true;
    }
    @Override
    public int fill(Supplier<E> s) {
        // A single call adds at most capacity minus one elements.
        return fill(s, (int) producerMask);
    }

	@Override
	public int capacity()
	{
		return MessagePassingQueue.UNBOUNDED_CAPACITY;
	}
}
