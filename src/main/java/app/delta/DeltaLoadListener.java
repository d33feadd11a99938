/*
 * Callback that DeltaManager posts on its handler after each refresh.
 */
package app.delta;

public interface DeltaLoadListener {

    void onLoadFinished();

}
