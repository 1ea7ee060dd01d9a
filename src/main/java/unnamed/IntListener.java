/*
 * Callback that receives integer indices through onIndex and a finishing notice through onDone.
 */
package unnamed;

public interface IntListener {

    void onIndex(int index);

    void onDone();
}
