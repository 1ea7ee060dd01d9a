/*
 * Small types of the bundled libraries (coroutines, protobuf, work database) that their pieces in
 * this package build on; each holds only the members those pieces use.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

interface iy {}

interface Joinable {
    void notifyParentCompletion();
}

interface Incomplete {
    NodeList getList();

    boolean isDisposable();
}

interface ConnectionListener {}

class e8 {}

class t70 {
    final String descriptor;

    t70(String descriptor) {
        this.descriptor = descriptor;
    }
}

final class m30 {
    /**
     * Ignores its arguments and returns Unit.INSTANCE at once, so a call never suspends.
     */
    static Object a(m30 owner, Object value, Continuation frame) {
        return Unit.INSTANCE;
    }
}

class vt {}

interface np {
    void c(vt source, Long timeout);
}

abstract class StandaloneCoroutine implements Continuation<Object> {
    final CoroutineContext context;
    /**
     * The last result passed to resumeWith; each resume overwrites it.
     */
    Object state;

    StandaloneCoroutine(CoroutineContext context, boolean active) {
        this.context = context;
    }

    public abstract void onStart();

    @Override
    public final CoroutineContext getContext() {
        return context;
    }

    @Override
    public final void resumeWith(Object result) {
        state = result;
    }
}

final class DispatchedContinuationKt {
    /**
     * Resumes directly on the calling thread, with no dispatch step in between.
     */
    static void resumeCancellableWith(Continuation continuation, Object value) {
        continuation.resumeWith(value);
    }
}

class CoroutineDispatcher {
    /**
     * Runs the block inline on the caller's thread and ignores the context; dispatchYield does the
     * same.
     */
    public void dispatch(CoroutineContext context, Runnable block) {
        block.run();
    }

    public void dispatchYield(CoroutineContext context, Runnable block) {
        block.run();
    }

    /**
     * Returns this dispatcher itself whatever the level, so no limit is applied.
     */
    public CoroutineDispatcher limitedParallelism(int parallelism) {
        return this;
    }
}

final class kb {
    static final kb e = new kb();
    final kb d = this;

    /**
     * Starts a fresh thread for each block; the io and tail flags do not change that.
     */
    void g(Runnable block, boolean io, boolean tail) {
        new Thread(block).start();
    }
}

final class o70 {
    static void f(int parallelism) {
        // Rejects zero and negative levels, e.g. 0 throws with "Expected positive parallelism
        // level, but got 0".
        if (parallelism < 1) throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
    }
}

final class y10 {
    static final int d = 64;
}

final class j50 {
    static final j50 a = new j50();

    /**
     * Returns a new empty array on every call.
     */
    Object[] a() {
        return new Object[0];
    }
}

class mn {
    void onAttached() {}
}

class RemovedItem extends mn {
    /**
     * A new item links to itself; next and removedRef are the fields the updaters below compare
     * and set atomically.
     */
    volatile Object next = this;
    volatile Object removedRef;
    /**
     * newUpdater needs the named fields to be volatile reference fields, which is why next and
     * removedRef are declared volatile Object; a name that does not match fails when the class
     * initialises.
     */
    static final AtomicReferenceFieldUpdater<RemovedItem, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(RemovedItem.class, Object.class, "next");
    static final AtomicReferenceFieldUpdater<RemovedItem, Object> childHandleUpdater =
            AtomicReferenceFieldUpdater.newUpdater(RemovedItem.class, Object.class, "removedRef");
}

class NodeList extends RemovedItem {}

final class EmptyState {}

final class JobStates {
    static final EmptyState emptyState = new EmptyState();
}

class JobSupport {
    /**
     * Every job starts in the single shared emptyState instance, so a state can be compared with
     * it by identity.
     */
    volatile Object state = JobStates.emptyState;
    static final AtomicReferenceFieldUpdater<JobSupport, Object> stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport.class, Object.class, "state");
}

final class Segment_commonKt {
    static String getHexAddress(Object value) {
        // Gives the identity hash in hex, not a memory address, e.g. 255 becomes "ff"; an
        // overridden hashCode does not affect it.
        return Integer.toHexString(System.identityHashCode(value));
    }
}

class FlowOwner {}

class ri {}

class pi {
    final ri config;

    pi(ri config) {
        this.config = config;
    }
}

class dn {}

class f70 {}

class o6 {}

interface s3 {}

final class b5 {
    static final b5 a = new b5();
}

class EventLoop {}

final class BlockingEventLoop extends EventLoop {
    final Thread thread;

    BlockingEventLoop(Thread thread) {
        this.thread = thread;
    }
}

final class WorkLogger {
    static String tagFor(String name) {
        // Prefixes the name, e.g. "Processor" becomes "WM-Processor".
        return "WM-" + name;
    }
}

interface SupportSqliteDatabase {}

interface SqliteConnection {}

final class BundledSqliteConnection implements SqliteConnection {
    final SupportSqliteDatabase supportDatabase;

    BundledSqliteConnection(SupportSqliteDatabase supportDatabase) {
        this.supportDatabase = supportDatabase;
    }
}

final class MigrationException extends RuntimeException {
    MigrationException(String message) {
        super(message);
    }
}

final class LifecycleEventCompanion {}

abstract class ArrayByteString {
    final byte[] bytes;

    ArrayByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    static void checkRange(int start, int end, int size) {
        // ORing the four values gives a negative result exactly when one of them is negative:
        // start or end below zero, end before start, or end past size. E.g. (2, 5, 4) has size -
        // end = -1 and throws.
        if ((start | end | (end - start) | (size - end)) < 0) throw new IndexOutOfBoundsException(start + ", " + end + ", " + size);
    }

    public abstract byte byteAt(int index);

    public abstract void copyPrefixTo(int count, byte[] target);

    public abstract int dataOffset();

    public abstract byte rawByteAt(int index);

    public abstract int size();
}

final class Messages {
    static String appendInt(int value, String prefix) {
        return prefix + value;
    }

    static String appendInts(int first, int second, String prefix, String separator) {
        return prefix + first + separator + second;
    }
}

final class ProtoErrors {
    static String invalidWireType() {
        return "Protocol message tag had invalid wire type.";
    }
}

final class ProtoOutput {
    final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();

    /**
     * Counts 7-bit groups: 127 takes 1 byte and 300 takes 2. Because of the unsigned shift a
     * negative value needs all 64 bits and takes 10 bytes.
     */
    static int varint64Size(long value) {
        int size = 1;
        while ((value & ~0x7FL) != 0) {
            value >>>= 7;
            size++;
        }
        return size;
    }

    static int tagSize(int fieldNumber) {
        // The tag puts the field number above the 3 wire-type bits; field 16 gives 128, which
        // takes 2 bytes.
        return varint64Size(fieldNumber << 3);
    }

    static int bytesSize(int fieldNumber, ArrayByteString value) {
        // A length-delimited field is the tag, the varint length and then the bytes; e.g. field 1
        // with 3 bytes is 1 + 1 + 3 = 5.
        return tagSize(fieldNumber) + varint64Size(value.size()) + value.size();
    }

    void writeVarint(long value) {
        while ((value & ~0x7FL) != 0) {
            // Writes the low 7 bits with the continuation bit set, e.g. 300 is written as 0xAC and
            // then 0x02; the unsigned shift makes a negative value end after 10 bytes.
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }

    void writeTag(int fieldNumber, int wireType) {
        // The low three bits carry the wire type: 0 varint, 1 fixed64, 2 length-delimited and 5
        // fixed32, as the writers below use them.
        writeVarint((fieldNumber << 3) | wireType);
    }

    void writeUInt64(int fieldNumber, long value) {
        writeTag(fieldNumber, 0);
        writeVarint(value);
    }

    void writeFixed64(int fieldNumber, long value) {
        writeTag(fieldNumber, 1);
        // Little-endian, least significant byte first; write keeps only the low 8 bits of each int
        // it gets.
        for (int i = 0; i < 8; i++) out.write((int) (value >>> (8 * i)));
    }

    void writeFixed32(int fieldNumber, int value) {
        writeTag(fieldNumber, 5);
        // Same little-endian order as writeFixed64, in 4 bytes.
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
    }

    void writeBytes(int fieldNumber, ArrayByteString value) {
        writeTag(fieldNumber, 2);
        // Length prefix first, then each byte as byteAt returns it.
        writeVarint(value.size());
        for (int i = 0; i < value.size(); i++) out.write(value.byteAt(i));
    }
}
