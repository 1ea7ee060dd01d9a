/*
 * Contract extending iy with waiting, cancelling with a cause, an iterator and a result getter;
 * DEFAULT holds b5.a.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface Completable extends iy {

    b5 DEFAULT = b5.a;

    Object awaitWith(o6 context);

    void cancelWith(CancellationException condition);

    s3 iterator();

    Object getResult();

}
