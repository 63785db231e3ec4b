/*
 * Shows the solo ranking list on top of RankingFragment, loading idols of type "S" and reloading
 * from the first page when the user scrolls to the end. onScroll sets loadingMore, clears the
 * shared idols list and calls loadData. loadItems then fills idols in the background, posts
 * refreshList to the UI thread and returns the list. handleLoadResult scrolls to the top when
 * asked and clears loadingMore after a short delay, and that flag is what keeps a second reload
 * from starting while one is under way.
 */
package net.ib.mn.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.toolbox.RequestFuture;
import com.exodus.myloveidol.R;

import java.util.List;
import java.util.concurrent.ExecutionException;

import net.ib.mn.model.ConfigModel;
import net.ib.mn.model.IdolModel;

public class SoloRankingFragment extends RankingFragment {

    private ListView listView;

    /**
     * True from the moment onScroll starts a reload until 200 ms after handleLoadResult runs;
     * while it is true, further end-of-list scrolls are ignored.
     */
    private boolean loadingMore = false;

    /**
     * Holds the last state from onScrollStateChanged. onScroll only reloads when this is not idle,
     * so onScroll calls that arrive while the list is at rest, such as after a layout pass, do not
     * start a reload.
     */
    private int currentScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    @Override
    public void onLoadFinished(Loader<List<IdolModel>> loader,
                               List<IdolModel> data) {
        // Loader results go through handleLoadResult so the scroll-to-top and loadingMore handling
        // there runs.
        handleLoadResult(loader, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Here and in initViews the list is looked up and this fragment is set as its scroll
        // listener, so onScroll and onScrollStateChanged receive its events.
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnScrollListener(this);
        refreshList();
    }

    @Override
    public void initViews() {
        if(getView() != null) {
            listView = (ListView) getView().findViewById(android.R.id.list);
            listView.setOnScrollListener(this);

            categoryView = getView().findViewById(R.id.category);
            if (categoryView != null && getActivity() != null) {
                // The category bar is made visible only when the config's gen2 flag is off;
                // otherwise its visibility from the layout is left as it is.
                if (!ConfigModel.getInstance(getActivity()).gen2) {
                    categoryView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        currentScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        // reached the end of the list while the user scrolls: reload from the first page
        if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount != 0
                && currentScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Example: 20 items, first visible 15, 5 visible gives 15 + 5 == 20, so a moving list
            // at its end starts one reload, and later calls see loadingMore set and do nothing.
            if (!loadingMore) {
                loadingMore = true;
                idols.clear();
                page = 0;
                loadData(null);
            }
        }
    }

    @Override
    protected synchronized List<IdolModel> loadItems() {
        RequestFuture.newFuture();
        try {
            synchronized (idols) {
                fetchIdols(idols, "S", sortType, page, 0, handler);

                final Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshList();
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // Past the first page, a single LOADING marker item is appended; the last-item check keeps
        // it from being added twice.
        if (page != 0 && idols.size() > 0) {
            if (!idols.get(idols.size() - 1).getType().equalsIgnoreCase("LOADING")) {
                IdolModel loadingItem = new IdolModel();
                loadingItem.setType("LOADING");
                idols.add(loadingItem);
            }
        }

        return idols;
    }

    @Override
    public void handleLoadResult(Loader<List<IdolModel>> loader,
            List<IdolModel> data) {
        super.handleLoadResult(loader, data);
        // scrollToTop is one-shot. loadingMore is released by this call either way.
        if (scrollToTop) {
            scrollToTop = false;
            listView.setSelection(0);
        }
        if (loadingMore) {
            // short delay before another load may start
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadingMore = false;
                    // The page is reset again here so the next reload also starts from page 0.
                    page = 0;
                }
            }, 200);
        }
    }

    @Override
    protected int getFirstOffset() {
        return 110;
    }

    @Override
    protected int getItemHeight() {
        return 200;
    }

}
