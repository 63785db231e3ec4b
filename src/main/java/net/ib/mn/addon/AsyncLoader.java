package net.ib.mn.addon;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * AsyncTaskLoader that keeps its last result and redelivers it when loading starts again.
 */
public abstract class AsyncLoader<D> extends AsyncTaskLoader<D> {

    private D result;

    public AsyncLoader(Context context) {
        super(context);
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result.
            return;
        }
        // Keep the result so it can be redelivered when loading starts again.
        this.result = data;
        super.deliverResult(data);
    }

    @Override
    protected void onStartLoading() {
        // The cached result is handed over at once. A reload happens only if content changed or
        // nothing was cached. A null result counts as nothing cached, so it is loaded again on
        // every start.
        if (result != null) {
            deliverResult(result); // deliver return result if not null
        }

        if (takeContentChanged() || result == null) {
            forceLoad(); // triggers loadInBackground()
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with 'result'
        result = null;
    }
    
}
